/*
 * Leaf for one comment line including its "** " marker; it is created with add false, so callers
 * such as NodeComment append it to the child list themselves.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.parser.GSLStreamState;

public class NodeCommentLine extends NodeLeaf {
	public NodeCommentLine() {
	}

	public NodeCommentLine(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop) {
		super(parent, value, start, stop, false);
	}

	@Override
	public Node getCopy() {
		return new NodeCommentLine(parent, value, new GSLStreamState(start), new GSLStreamState(stop));
	}
}
