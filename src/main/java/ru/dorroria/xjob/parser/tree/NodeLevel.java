/*
 * Branch node whose level text lives in a NodeLevelNumber child, located by find on every get or
 * set call.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.job.JobObject;

public class NodeLevel extends NodeRoot {

	public NodeLevel(){
		super();
	}

	public NodeLevel(NodeRoot parent){
		super(parent);
	}

	public JobObject getJobObject() {	return null;	}

	public void setJobObject(JobObject obj) {}

	/**
	 * Returns false and changes nothing when no NodeLevelNumber child is found.
	 */
	public boolean setLevel(String level){
		NodeLevelNumber number = (NodeLevelNumber)find(NodeLevelNumber.class);
		if (number == null) return false;
		number.setValue(level);
		return true;
	}

	public String getLevel(){
		NodeLevelNumber number = (NodeLevelNumber)find(NodeLevelNumber.class);
		if (number == null) return null;
		return number.getValue();
	}

	/**
	 * Children are copied and pushed straight into the list, each rewired to the copy as parent
	 * and given its root, so the original level keeps its own children.
	 */
	public Node getCopy(){
		NodeLevel copy_node = new NodeLevel(parent);
		for (Node node : nodes){
			Node copy_leaf = node.getCopy();
			copy_node.nodes.add(copy_leaf);
			copy_leaf.parent = copy_node;
			copy_leaf.root = copy_node.root;
		}
		return copy_node;
	}
}
