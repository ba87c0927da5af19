/*
 * Leaf node holding a module's description text; its copy and value update keep the start state as
 * it is.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.parser.GSLStreamState;

public class NodeModuleDescription extends NodeLeaf
{

	public NodeModuleDescription(final NodeRoot parent, final String value, final GSLStreamState start, final GSLStreamState stop)
	{
		super(parent, value, start, stop);
	}

	public NodeModuleDescription(final NodeRoot parent, final String value, final GSLStreamState start, final GSLStreamState stop, final boolean add)
	{
		super(parent, value, start, stop, add);
	}

	public void setValue(String value)
	{
		// Null is ignored; otherwise the stop position becomes the text length itself, so "Pump"
		// sets it to 4 whatever the start position is.
		if(value == null) return;
		this.value = value;
		this.stop.setPosition(value.length());
	}

	@Override
	public Node getCopy()
	{
		return new NodeModuleDescription(this.parent, this.value, new GSLStreamState(this.start), new GSLStreamState(this.stop), false);
	}
}
