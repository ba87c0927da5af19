/*
 * Leaf for a left-hand part, keeping its parent's reference but only joining the child list
 * through the constructors whose add flag stays true.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.parser.GSLStreamState;

public class NodeLeftPart extends NodeLeaf {

	public NodeLeftPart() {}

	public NodeLeftPart(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop) {
		super(parent, value, start, stop);
	}

	public NodeLeftPart(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop, boolean add) {
		super(parent, value, start, stop, add);
	}

	/**
	 * The copy is built with add false, so the parent's children are unchanged.
	 */
	public Node getCopy() {
		return new NodeLeftPart (parent, value, new GSLStreamState(start), new GSLStreamState(stop), false);
	}

}
