/*
 * Leaf node holding a directive command string; getCopy makes a new node on the same parent with
 * new GSLStreamState objects for start and stop.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.parser.GSLStreamState;

public class NodeDirectiveGvrCommand extends NodeLeaf {
	
	public NodeDirectiveGvrCommand() {}

	public NodeDirectiveGvrCommand(NodeRoot _parent, String _string, GSLStreamState _start, GSLStreamState _stop) {
		super(_parent, _string, _start, _stop);
	}

	@Override
	public Node getCopy() {
		return new NodeDirectiveGvrCommand(this.parent, this.value, new GSLStreamState(this.start), new GSLStreamState(this.stop));
	}
}
