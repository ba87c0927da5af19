/*
 * Subtree for a dictionary option inside a parameter line, holding the nodes of its parameters. It
 * owns no job object: createJobObject returns null, setJobObject ignores its argument and
 * getJobObject delegates to the parent. isTextOnlyBased tells whether the option consists only of
 * text parameters, and assignInstruction forwards to the reflector children.
 */
package ru.dorroria.xjob.parser.tree;

import javax.xml.bind.annotation.XmlTransient;

import ru.dorroria.dict.DtDrawObject;
import ru.dorroria.dict.DtGroup;
import ru.dorroria.dict.DtOption;
import ru.dorroria.dict.DtParText;
import ru.dorroria.xjob.job.JobObject;

public class NodeParameterOption extends NodeReflector
{
	/**
	 * dict options
	 */
	@XmlTransient
	private DtOption dtoption;

	public NodeParameterOption()
	{
		super();
	}

	public NodeParameterOption(final NodeRoot parent, final DtOption option)
	{
		super(parent);
		this.dtoption = option;
	}

	NodeParameterOption(final DtOption option)
	{
		super();
		this.dtoption = option;
	}




	/**
	 * check option (text based or parametrized)
	 * @return true is text based, false is parametrized
	 */
	@Override
	public boolean isTextOnlyBased()
	{
		// True only if every group, searched recursively, holds nothing but DtParText objects; an
		// option without groups, or with only empty groups, counts as text-only.
		final DtOption option = this.getDtOption();
		for (final DtGroup group : option.getGroups())
			if(!this.isTextOnlyBased(group))
				return false;
		return true;
	}

	private boolean isTextOnlyBased(final DtGroup group)
	{
		// for group and nested groups
		for (final DtDrawObject obj : group.getChildren())
		{
			// A nested group is checked with the same rule, and one non-text object anywhere below
			// it makes the whole option parametrized.
			if(obj instanceof DtGroup) {
				if(!this.isTextOnlyBased((DtGroup)obj)) return false;
			}
			else if(!(obj instanceof DtParText)) return false;
		}
		return true;
	}

	@Override
	public JobObject createJobObject()
	{
		return null;
	}

	@Override
	void assignInstruction(final JobObject parent, final boolean sendEvent)
	{
		// Each NodeReflector child receives the parent through its one-argument assignInstruction;
		// sendEvent is not passed on.
		for (final Node node : this.nodes) if(node instanceof NodeReflector)
			((NodeReflector)node).assignInstruction(parent);
	}

	public DtOption getDtOption()
	{
		return this.dtoption;
	}

	@Override
	public JobObject getJobObject()
	{
		return this.parent.getJobObject();
	}

	@Override
	public void setJobObject(final JobObject obj)
	{/**/}

	@Override
	public Node getCopy()
	{
		final NodeParameterOption copy_node = new NodeParameterOption(this.parent, this.dtoption);
		Node copy_leaf;

		// Children are copied and re-parented to the copy, while the dictionary option is shared
		// with the original.
		for (final Node node : this.nodes) {
			copy_leaf = node.getCopy();
			copy_node.nodes.add(copy_leaf);
			copy_leaf.parent = copy_node;
			copy_leaf.root = copy_node.root;
		}
		return copy_node;
	}
}
