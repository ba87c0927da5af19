/*
 * Walks a node graph depth-first in one direction, following next links for OUTPUT or prev links
 * for INPUT. Each step moves to the first neighbour and pushes the others on a stack. When a
 * branch ends, the walk resumes from the most recently pushed node.
 */
package ru.dorroria.xjob.job.reconstruction;

import java.util.List;
import java.util.Stack;

class NodeIterator {

	private JobModuleNode node;

	public enum Type {
		INPUT, OUTPUT;
	}

	private final Stack<JobModuleNode> stack = new Stack<JobModuleNode>();
	private final Type type;

	NodeIterator(JobModuleNode node, Type type) {
		this.node = node;
		this.type = type;
	}

	/**
	 * Returns null once the branch ends and the stack is empty. A popped node is itself returned,
	 * and the following call continues from it.
	 */
	JobModuleNode getNode() {
		switch(type) {
		case INPUT:
			node = getPrev(node);
			break;
		case OUTPUT:
			node = getNext(node);
			break;
		default:
			break;
		}
		if(node != null) {
			return node;
		} else if(!stack.isEmpty()) {
			node = stack.pop();
		}
		return node;
	}

	private JobModuleNode getNext(JobModuleNode node) {
		if(node == null) {
			return null;
		}
		List<JobModuleNode> nodes = node.getNext();
		if(nodes.isEmpty()) {
			return null;
		}
		// Pushing from the last index down to 1 makes index 1 the first popped. Neighbours
		// identical to the first one, or already on the stack, are skipped.
		for(int i = nodes.size() - 1; i > 0; i--) {
			if(nodes.get(0) != nodes.get(i) && !stack.contains(nodes.get(i))) {
				stack.push(nodes.get(i));
			}
		}
		return nodes.get(0);
	}

	private JobModuleNode getPrev(JobModuleNode node) {
		if(node == null) {
			return null;
		}
		List<JobModuleNode> nodes = node.getPrev();
		if(nodes.isEmpty()) {
			return null;
		}
		for(int i = nodes.size() - 1; i > 0; i--) {
			if(nodes.get(0) != nodes.get(i)) {
				stack.push(nodes.get(i));
			}
		}
		return nodes.get(0);
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName()
				+ "[Type = " + type
				+ "; Node = " + node
				+ "; Stack = " + stack + "]";
	}

}
