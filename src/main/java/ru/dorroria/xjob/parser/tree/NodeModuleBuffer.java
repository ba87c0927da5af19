/*
 * Tree node that links a parsed buffer token to a JobMainBuffer, keeping the buffer's raw text in
 * realValue and showing either that text or an "==" / "++" marker through getValue. Nodes are made
 * either from parsed text with positions or from an existing buffer, which places them on a given
 * line at a fixed column and adds them to the parent's sorted children. The buffer setters keep
 * the node and buffer linked both ways.
 */
package ru.dorroria.xjob.parser.tree;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.util.Util;
import ru.dorroria.xjob.job.JobMainBuffer;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.dorroria.xjob.parser.GSLStreamState;

@XmlRootElement(name = "nodemodbuf")
public class NodeModuleBuffer extends NodeTypified
{
	@XmlTransient
	private JobMainBuffer buffer;
	public static final int BUFFER1 = 0;
	public static final int BUFFER2 = 1;

	@XmlTransient
	private String realValue = "  ";

	public NodeModuleBuffer(final NodeRoot parent, final int type, final String value, final GSLStreamState start, final GSLStreamState stop)
	{
		super(parent, type, value, start, stop);
		this.realValue = value;
	}

	public NodeModuleBuffer(final NodeRoot parent, final int type, final String value, final GSLStreamState start, final GSLStreamState stop, final boolean add)
	{
		super(parent, type, value, start, stop, add);
		this.realValue = value;
	}

	public NodeModuleBuffer(final NodeRoot parent, final int type, final JobMainBuffer buffer, final int line)
	{
		super(parent, type);

		this.buffer = buffer;
		buffer.setNode(this);
		this.value = buffer.getValue();
		this.realValue = buffer.getValue();

		// Null, empty or "TO REMOVE" text becomes Util.getEmptyString(2), so the node still spans
		// some text.
		if(this.value == null || this.value.isEmpty() || this.value.compareTo("TO REMOVE") == 0)
			this.value = this.realValue = Util.getEmptyString(2);

		// BUFFER1 starts at column 14 and any other type at column 22; a 3-character value on
		// BUFFER1 spans columns 14 to 17.
		final int offset = type == BUFFER1 ? 14 : 22;
		this.start = new GSLStreamState(line, offset);
		this.stop = new GSLStreamState(line, offset + this.value.length());

		parent.add(this);
		// Re-sorting places the new node by its position among its siblings.
		parent.sortRoots(parent.nodes);
	}

	@Override
	public String getValue()
	{
		boolean useEqualsPlus = false;
		// If the root, job or model is missing, the NullPointerException is swallowed and the raw
		// text is shown.
		try
		{
			useEqualsPlus = (boolean)this.root().getJob().getModel().getProperty(XjobPropertyType.UseEqualsPlusBuffers);
		}
		catch (final NullPointerException ignored){}

		if(useEqualsPlus && this.buffer.canUseEqualsPlus())
			this.value = this.buffer.getType() == DtParAuxBuffer.BufferType.INPUT ? "==" : "++";
		else
			this.value = this.realValue;
		return this.value;
	}

	public void setValue(final JobMainBuffer buffer)
	{
		if(this.buffer != buffer) { this.buffer = buffer; buffer.setNode(this); }
		this.realValue = buffer.getValue();
		if(this.realValue == null || this.realValue.isEmpty() || this.realValue.compareTo("TO REMOVE") == 0)
			this.value = this.realValue = Util.getEmptyString(2);
	}

	public void init(final JobMainBuffer buffer)
	{
		this.buffer = buffer;
		// Pushes the node's text into the buffer, the reverse of setValue, which reads it from the
		// buffer.
		buffer.setValue(this.realValue);
		buffer.setNode(this);
	}

	@Override
	public JobMainBuffer getJobObject()
	{
		return this.buffer;
	}

	@Override
	public void setJobObject(final JobObject obj)
	{
		// A job object that is not a JobMainBuffer throws ClassCastException here.
		this.buffer = (JobMainBuffer)obj;
		this.realValue = this.buffer.getValue();
		if(this.realValue == null || this.realValue.isEmpty() || this.realValue.compareTo("TO REMOVE") == 0)
			this.value = this.realValue = Util.getEmptyString(2);
	}

	@Override
	public Node getCopy()
	{
		// The copy keeps the displayed value but passes false for add and has no buffer attached.
		return new NodeModuleBuffer(this.parent, this.type, this.value, new GSLStreamState(this.start), new GSLStreamState(this.stop), false);
	}

	public NodeModuleBuffer()
	{}
}
