/*
 * Subtree for a module switch entry, made of "SW", a numeric value leaf and a comma, bound to a
 * JobSwitch. The job object is created lazily by getJobObject, which parses the value leaf as a
 * short; setValue copies the number back into the leaf and init rebinds to another switch. check
 * validates the number's range and can attach an error to the tree.
 */
package ru.dorroria.xjob.parser.tree;

import javax.xml.bind.annotation.XmlTransient;

import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobSwitch;
import ru.dorroria.xjob.parser.GSLError;
import ru.dorroria.xjob.parser.GSLStreamState;
import ru.telbeza.utils.Translator;

public class NodeModuleSwitch extends NodeRoot
{
	@XmlTransient
	private JobSwitch js;

	public NodeModuleSwitch()
	{
		super();
	}

	public NodeModuleSwitch(final NodeRoot parent)
	{
		super(parent);
	}

	/**
	 * Lays the three leaves end to end starting at sm, then moves sm past the comma, so the
	 * caller's cursor is shared state. From (5,10) with value 12: "SW" spans 10 to 12, "12" spans
	 * 12 to 14, "," spans 14 to 15, and sm ends at (5,15).
	 */
	NodeModuleSwitch(final NodeRoot parent, final JobSwitch js, final GSLStreamState sm)
	{
		super(parent);
		this.js = js;
		final NodeLeaf left = new NodeLeftPart(this, "SW", new GSLStreamState(sm.getLine(), sm.getPosition()),
		        new GSLStreamState(sm.getLine(), sm.getPosition() + "SW".length()));
		final String value = String.valueOf(js.getValue());
		final NodeValue val = new NodeValue(this, value,
			            new GSLStreamState(left.getStopLine(), left.getStopPosition()), 
			            new GSLStreamState(left.getStopLine(), left.getStopPosition() + value.length()));
		final NodeLeaf delim = new NodeDelimiter(this, ",", new GSLStreamState(val.getStopLine(), val.getStopPosition()),
		        new GSLStreamState(val.getStopLine(), val.getStopPosition() + 1));
		sm.setLine(delim.getStopLine());
		sm.setPosition(delim.getStopPosition());
		js.setNode(this);
	}




	@Override
	public JobSwitch getJobObject()
	{
		if(this.js == null) return this.createJobObject();
		return this.js;
	}

	@Override
	public void setJobObject(final JobObject obj)
	{
		this.js = (JobSwitch)obj;
	}

	public JobSwitch createJobObject()
	{
		this.js = new JobSwitch();
		if(this.js == null) return null;
		try
		{
			// A value that is not a short is not set on the new job switch; the node is bound
			// either way.
			this.js.setValue(Short.parseShort(this.getValue()));
		}
		catch (final NumberFormatException ex) { /**/}
		this.js.setNode(this);
		return this.js;
	}

	void setValue(final JobSwitch js)
	{
		final NodeValue node = (NodeValue)find(NodeValue.class);
		if(node == null) return;
		// Writes the leaf's text directly, without moving its stop position.
		node.value = Short.toString(js.getValue());
	}

	void init(final JobSwitch sw)
	{
		this.js = sw;
		try
		{
			sw.setValue(Short.parseShort(this.getValue()));
		}
		catch (final NumberFormatException ex){}
		sw.setNode(this);
	}

	public String getValue()
	{
		final NodeValue node = (NodeValue)find(NodeValue.class);
		// Empty string when no value leaf exists, which the parsing callers treat as a format
		// error.
		if(node == null) return "";
		return node.getValue();
	}

	@Override
	public Node getCopy()
	{
		final NodeModuleSwitch copy_node = new NodeModuleSwitch(this.parent);
		Node copy_leaf;

		for (final Node node : this.nodes) {
			copy_leaf = node.getCopy();
			copy_node.nodes.add(copy_leaf);
			copy_leaf.parent = copy_node;
			// Each child is copied and rewired to the copy, so the two trees share no child nodes.
			copy_leaf.root = copy_node.root;
		}
		return copy_node;
	}

	public boolean check(final boolean set)
	{
		try
		{
			final int sw = Integer.parseInt(this.getValue());
			// Valid switch numbers are 1 through 32 inclusive: "32" passes, while "0", "33" and ""
			// fail.
			if(sw > 0 && sw <= 32)
				return true;
		}
		catch (final Exception ex) { /**/}
		// value is wrong
		if(set){
			Node node = find(NodeValue.class);
			// The error goes on the value leaf, or on the switch itself when there is none.
			if(node == null) node = this;
			node.add(new GSLError(Translator.translateJobEditor("WRONG_SWITCH_NUMBER")));
		}
		return false;
	}
}
