/*
 * Leaf node holding a directive print-number string, copied by getCopy onto the same parent with
 * new GSLStreamState objects built from its start and stop.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.parser.GSLStreamState;

public class NodeDirectiveGvrPrintNumber extends NodeLeaf {
	
	public NodeDirectiveGvrPrintNumber() {}
	
	public NodeDirectiveGvrPrintNumber(NodeRoot _parent, String _string, GSLStreamState _start, GSLStreamState _stop) {
		super(_parent, _string, _start, _stop);
	}

	@Override
	public Node getCopy() {
		return new NodeDirectiveGvrPrintNumber(this.parent, this.value, new GSLStreamState(this.start), new GSLStreamState(this.stop));
	}
}
