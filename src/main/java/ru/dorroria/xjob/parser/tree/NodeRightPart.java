/*
 * Leaf holding a text value with start and end positions; its copies are detached and own their
 * position objects.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.parser.GSLStreamState;

public class NodeRightPart extends NodeLeaf {

	/** Конструктор для JAX-B. */
	public NodeRightPart() { super(); }
	
	public NodeRightPart(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop) {
		super(parent, value, start, stop);
	}
	
	/**
	 * The add flag is passed to NodeLeaf unchanged.
	 */
	public NodeRightPart(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop, boolean add) {
		super(parent, value, start, stop, add);
	}

	public Node getCopy() {
		return new NodeRightPart(parent, value, new GSLStreamState(start),
					new GSLStreamState(stop), false);
	}
}
