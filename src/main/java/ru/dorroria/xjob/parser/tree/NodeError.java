/*
 * Leaf node carrying error text at a stream position.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.parser.GSLStreamState;

public class NodeError extends NodeLeaf {
	
	public NodeError() {}
	
	/**
	 * The four-argument form passes true for the add-to-stream flag. getCopy uses the
	 * five-argument form with false.
	 */
	public NodeError(NodeRoot _parent, String _string, GSLStreamState _start, GSLStreamState _stop) {
		super(_parent, _string, _start, _stop, true);
	}

	public NodeError(NodeRoot _parent, String _string, GSLStreamState _start, GSLStreamState _stop, boolean _addtostream) {
		super(_parent, _string, _start, _stop, _addtostream);
	}

	@Override
	public Node getCopy() {
		return new NodeError(this.parent, this.value, new GSLStreamState(this.start), new GSLStreamState(this.stop), false);
	}
}
