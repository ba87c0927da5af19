/*
 * Leaf node for a delimiter string, placed between a start and a stop position in the stream.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.parser.GSLStreamState;

public class NodeDelimiter extends NodeLeaf {
	
	public NodeDelimiter() {}
	
	public NodeDelimiter(NodeRoot _parent, String _string, GSLStreamState _start, GSLStreamState _stop) {
		super(_parent, _string, _start, _stop);
	}

	public NodeDelimiter(NodeRoot _parent, String _string, GSLStreamState _start, GSLStreamState _stop, boolean _addToStream) {
		super(_parent, _string, _start, _stop, _addToStream);
	}

	/**
	 * Works out the stop column from the text length, so start column 10 with ", " gives stop 12.
	 * It then adds itself to the parent, having passed false for the add-to-stream flag.
	 */
	NodeDelimiter(NodeRoot _parent, String _string, GSLStreamState _start) {
		super(_parent, _string, _start, null, false);
		stop = new GSLStreamState(_start.getLine(), _start.getPosition() + _string.length());
		_parent.add(this);
	}

	@Override
	public Node getCopy() {
		return new NodeDelimiter(this.parent, this.value, new GSLStreamState(this.start), new GSLStreamState(this.stop), false);
	}
	
}
