/*
 * Leaf node for an empty line in the stream.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.parser.GSLStreamState;

public class NodeEmptyLine extends NodeLeaf {
	
	public NodeEmptyLine() {}
	
	/**
	 * Public construction always passes true for the add-to-stream flag. Only getCopy reaches the
	 * private constructor, and it passes false.
	 */
	public NodeEmptyLine(NodeRoot _parent, String _string, GSLStreamState _start, GSLStreamState _stop) {
		this(_parent, _string, _start, _stop, true);
	}
	
	private NodeEmptyLine(NodeRoot _parent, String _string, GSLStreamState _start, GSLStreamState _stop, boolean _addtostream) {
		super(_parent, _string, _start, _stop, _addtostream);
	}

	@Override
	public Node getCopy() {
		return new NodeEmptyLine(this.parent, this.value, new GSLStreamState(this.start), new GSLStreamState(this.stop), false);
	}
}
