/*
 * Orders a list of module nodes so that each node comes after the nodes in its prev list that also
 * belong to the list. Nodes that share a successor keep that successor's prev order. sort builds
 * one Dependence per list node and one per outside successor. It then repeatedly places nodes
 * whose prerequisites are already placed. The placement order becomes each node's priority, and
 * the list is sorted by it in place.
 */
package ru.dorroria.xjob.job.reconstruction;

import java.util.ArrayList;
import java.util.List;

public class ModuleSorter {

	private static ModuleSorter instance = null;

	/**
	 * Rebuilt on each sort call and read by the helper methods, which is why sort is synchronized
	 * on the single instance.
	 */
	private final List<Dependence> dependences = new ArrayList<Dependence>();
	private final Comparator comparator = new Comparator();

	static ModuleSorter getInstance() {
		if(instance == null) {
			instance = new ModuleSorter();
		}
		return instance;
	}

	synchronized List<JobModuleNode> sort(List<JobModuleNode> nodes) {
		dependences.clear();

		// A null or empty input is returned as it is, after the shared list has been cleared.
		if(nodes == null || nodes.isEmpty()) {
			return nodes;
		}

		for(JobModuleNode node : nodes) {
			dependences.add(new Dependence(node, nodes));
			for(JobModuleNode next : node.getNext()) {
				// Successors outside the list also get a Dependence, so their prev order still
				// constrains the list; the lookup keeps it to one per node.
				if(!nodes.contains(next) && getDependence(next) == null) {
					dependences.add(new Dependence(next, nodes));
				}
			}
		}

		List<JobModuleNode> sorted = new ArrayList<JobModuleNode>();
		boolean resolved;

		// Passes stop when one places nothing, as with a cycle, or when every list node is placed.
		do {
			resolved = false;
			for(Dependence dependence : dependences) {
				if(dependence.isResolved()) {
					continue;
				} else if(checkDependence(dependence, sorted)) {
					resolved = true;
					dependence.setResolved(true);
					if(nodes.contains(dependence.getNode())) {
						sorted.add(dependence.getNode());
					}
				}
			}
		} while(resolved && sorted.size() != nodes.size());

		// If some node stayed unplaced, priorities and order are left untouched and the same list
		// object comes back. Example: R, A and B with A.prev = B.prev = [R], and an outside D with
		// D.prev = [B, A]. A must wait until B is placed, so the result is R, B, A with priorities
		// 0, 1, 2.
		if(sorted.size() == nodes.size()) {
			int priority = 0;
			for(JobModuleNode node : sorted) {
				node.setPriority(priority++);
			}
			nodes.sort(comparator);
		}

		return nodes;
	}

	private Dependence getDependence(JobModuleNode node) {
		for(Dependence dependence : dependences) {
			if(dependence.getNode() == node) {
				return dependence;
			}
		}
		return null;
	}

	private boolean checkDependence(Dependence dependence, List<JobModuleNode> list) {
		List<JobModuleNode> nodes = dependence.getDependencies();
		// A dependence without prerequisites is accepted without the sibling-order check below.
		if(nodes.isEmpty()) {
			return true;
		}
		for(JobModuleNode node : nodes) {	//Если хотя бы одна зависимость ещё не отсортирована, то возвращаем false
			if(!list.contains(node)) {
				return false;
			}
		}
		return checkDependence(dependence.getNode(), list);
	}

	/**
	 * Checks each unresolved dependence that lists node among its prerequisites: all prerequisites
	 * listed before node must already be placed, and the same must hold recursively for that
	 * dependence's own node.
	 */
	private boolean checkDependence(JobModuleNode node, List<JobModuleNode> list) {
		List<JobModuleNode> nodes;
		int index;
		for(Dependence dependence : dependences) {
			if(dependence.isResolved()) {
				continue;
			}
			nodes = dependence.getDependencies();
			index = nodes.indexOf(node);
			if(index == -1) {
				continue;
			}
			for(int i = 0; i < index; i++) {
				if(!list.contains(nodes.get(i))) {
					return false;
				}
			}
			if(!checkDependence(dependence.getNode(), list)) {
				return false;
			}
		}
		return true;
	}


	private static class Dependence {
		private final JobModuleNode node;
		private final List<JobModuleNode> dependencies = new ArrayList<JobModuleNode>();
		private boolean resolved = false;

		Dependence(JobModuleNode node, List<JobModuleNode> nodes) {
			this.node = node;
			if(node != null) {
				for(JobModuleNode prev : node.getPrev()) {
					if(nodes.contains(prev)) {
						dependencies.add(prev);
					}
				}
			}
		}

		JobModuleNode getNode() {
			return node;
		}

		List<JobModuleNode> getDependencies() {
			return dependencies;
		}

		boolean isResolved() {
			return resolved;
		}

		void setResolved(boolean resolved) {
			this.resolved = resolved;
		}

		@Override
		public String toString() {
			StringBuilder str = new StringBuilder(this.node.getModule() + ": ");
			for(JobModuleNode node : dependencies) {
				str.append(node.getModule());
				str.append(", ");
			}
			return str.toString();
		}
	}


	private static class Comparator implements java.util.Comparator<JobModuleNode> {
		@Override
		public int compare(JobModuleNode node1, JobModuleNode node2) {
			return Integer.compare(node1.getPriority(), node2.getPriority());
		}
	}

}
