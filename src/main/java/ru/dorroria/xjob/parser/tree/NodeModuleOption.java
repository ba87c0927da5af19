/*
 * Typed node for a module option (OPTION1 or OPTION2) that also keeps a list of linked nodes.
 * Links live in a private list: addLink skips null and duplicates, setLinks and getLinks copy so
 * callers never share the list, and removeLinks drops the links lying under a given root.
 * Positions come either from the caller or from the fixed offsets of the line-based constructor.
 */
package ru.dorroria.xjob.parser.tree;

import java.util.ArrayList;
import java.util.List;

import ru.dorroria.xjob.parser.GSLStreamState;

public class NodeModuleOption extends NodeTypified
{
	/**
	 * linked nodes
	 */
	private List<Node> links = new ArrayList<>(0);

	public static final int OPTION1 = 0;
	public static final int OPTION2 = 1;

	public NodeModuleOption()
	{
		super();
	}

	public NodeModuleOption(final NodeRoot parent, final int type, final String value, final GSLStreamState start, final GSLStreamState stop)
	{
		super(parent, type, value, start, stop);
	}

	public NodeModuleOption(final NodeRoot parent, final int type, final String value, final GSLStreamState start, final GSLStreamState stop, final boolean add)
	{
		super(parent, type, value, start, stop, add);
	}

	public boolean isLinked()
	{
		return !this.links.isEmpty();
	}

	public void addLink(final Node node)
	{
		if(node == null) return;
		if(!this.links.contains(node))
			this.links.add(node);
	}

	public void setLinks(final List<Node> links)
	{
		if(links == null)
			this.links = new ArrayList<>(0);
		else
			this.links = new ArrayList<>(links);
	}

	public List<Node> getLinks()
	{
		return new ArrayList<>(this.links);
	}

	public void clearLinks()
	{
		this.links.clear();
	}

	public void removeLinks(final NodeRoot top)
	{
		// Matches are collected first and removed afterwards, because removing from links while
		// iterating over it would throw ConcurrentModificationException.
		final List<Node> for_remove = new ArrayList<>();
		for (final Node node : this.links)
			if(node.hasParent(top))
				for_remove.add(node);

		for (final Node node : for_remove) this.links.remove(node);
	}

	NodeModuleOption(final NodeRoot parent, final int type, final String value, final int line)
	{
		super(parent, type, value);
		final int offset;
		// Any type other than OPTION1 uses offset 11, so OPTION2 with value "X1" spans positions
		// 11 to 13.
		if(type == OPTION1)
			offset = 8;
		else
			offset = 11;
		this.start = new GSLStreamState(line, offset);
		this.stop = new GSLStreamState(line, offset + value.length());
		parent.add(this);
	}




	void setValue(final String value)
	{
		this.value = value;
		// Start stays put and stop moves to start plus the new length.
		this.stop.setPosition(this.start.getPosition() + value.length());
	}

	@Override
	public Node getCopy()
	{
		return new NodeModuleOption(this.parent, this.type, this.value, new GSLStreamState(this.start), new GSLStreamState(this.stop), false);
	}
}
