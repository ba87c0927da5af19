/*
 * Leaf node holding a library path string at a line position.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.parser.GSLStreamState;

public class NodeGeoLibPath extends NodeLeaf {

	public NodeGeoLibPath() {}
	
	public NodeGeoLibPath(NodeRoot _parent, String _string, GSLStreamState _start, GSLStreamState _stop) {
		this(_parent, _string, _start, _stop, true);
	}
	
	/**
	 * A null or empty value returns early, which leaves start and stop null and the node not added
	 * to the parent. Otherwise the node spans offset to offset plus the value's length, so offset
	 * 8 with "lib" gives 8 to 11.
	 */
	NodeGeoLibPath(NodeGeoLib _parent, String _value, int _lineNumber, int offset) {
		super(_parent, _value, null, null, false);
		if (_value == null || _value.isEmpty()) return;
		start = new GSLStreamState(_lineNumber, offset);
		stop = new GSLStreamState(_lineNumber, offset + _value.length());
		_parent.add(this);
	}
	
	private NodeGeoLibPath(NodeRoot _parent, String _string, GSLStreamState _start, GSLStreamState _stop, boolean _addToStream) {
		super(_parent, _string, _start, _stop, _addToStream);
	}

	@Override
	public Node getCopy() {
		return new NodeGeoLibPath(this.parent, this.value, new GSLStreamState(this.start), new GSLStreamState(this.stop), false);
	}
	
}
