/*
 * Leaf holding the path text of a read instruction.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.parser.GSLStreamState;

public class NodeReadPath extends NodeLeaf {
	
	/** Конструктор для JAX-B. */
	public NodeReadPath() { super(); }
	
	public NodeReadPath(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop) {
		this(parent, value, start, stop, true);
	}
	
	/** Конструктор для загрузки парсером. */
	NodeReadPath(NodeRead parent, String value, int line_no, int offset) {
		super(parent, value, null, null, false);
		// A null or empty path leaves the leaf detached with no positions. Otherwise it spans
		// offset to offset plus the path length and joins the parent.
		if (value == null || value.isEmpty()) return;
		start = new GSLStreamState(line_no, offset);
		stop = new GSLStreamState(line_no, offset + value.length());
		parent.add(this);
	}
	
	private NodeReadPath(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop, boolean add) {
		super(parent, value, start, stop, add);
	}

	public Node getCopy() {
		// Positions are copied and the copy is left unattached.
		return new NodeReadPath(parent, value, new GSLStreamState(start),
							new GSLStreamState(stop), false);
	}
}
