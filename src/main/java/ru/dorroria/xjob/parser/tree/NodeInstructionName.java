/*
 * Leaf node holding an instruction name with its stream span; copies keep the parent reference but
 * are not added to the parent's children and carry no separate GSL value.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.parser.GSLStreamState;

public class NodeInstructionName extends NodeLeaf {

	public NodeInstructionName() {}

	public NodeInstructionName(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop) {
		super(parent, value, start, stop);
	}

	public NodeInstructionName(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop, boolean add) {
		super(parent, value, start, stop, add);
	}

	public String getValue() {
		return value;
	}

	/**
	 * Passing false for add keeps the copy out of the parent's child list, so copying never alters
	 * the tree being copied.
	 */
	public Node getCopy() {
		return new NodeInstructionName(parent, value, new GSLStreamState(start), new GSLStreamState(stop), false);
	}

}
