/*
 * Parameter node for an auxiliary buffer. It links to a JobAuxBuffer and keeps its own
 * DtParameter, and its value is read as its NodeValue children trimmed and joined. It is built
 * either from parser input or from an existing JobAuxBuffer, which is then pointed back at this
 * node. Null, empty and "TO REMOVE" values are replaced by Util.getEmptyString(2).
 */
package ru.dorroria.xjob.parser.tree;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import ru.dorroria.dict.DtGSLCode;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.util.Util;
import ru.dorroria.xjob.job.JobAuxBuffer;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.parser.GSLStreamState;

/**
 * Class NodeAuxBuffer.
 * 
 */
@XmlRootElement(name = "nodemodauxbuf")
public class NodeAuxBuffer extends NodeParameter {

	public final static int AUX_INPUT = 0;
	public final static int AUX_OUTPUT = 1;

	@XmlTransient
	private JobAuxBuffer buffer;
	@XmlTransient
	private DtParameter dtparameter;

	public NodeAuxBuffer() {
	}

	public NodeAuxBuffer(NodeRoot parent, DtParameter dtParameter, DtGSLCode code, String delimiter) {
		super(parent, dtParameter, code, delimiter);
		this.dtparameter = dtParameter;
	}

	NodeAuxBuffer(JobAuxBuffer buffer) {
		// Code and delimiter come from the buffer's definition and its owner's module, so the
		// buffer must already have an owner.
		super(buffer.getDtGSLCode(), buffer.getOwner().getDtModule().getDelimiter());
		this.buffer = buffer;
		this.dtparameter = buffer.getDtParameter();
		this.buffer.setNode(this);
	}

	@Override
	public DtParameter getDtParameter() {
		return dtparameter;
	}

	@Override
	public void setJobObject(JobObject jobObject) {
		buffer = (JobAuxBuffer) jobObject;
	}

	/**
	 * Mutates the caller's cursor: shifts it by valueOffset, spans the value on the same line,
	 * then moves it to the value's end so successive calls lay values out left to right. Example:
	 * cursor at column 10, offset 1, value of length 2 gives a node from 11 to 13 and leaves the
	 * cursor at 13.
	 */
	NodeLeaf createValue(String value, GSLStreamState state) {
		if (value == null || value.isEmpty() || value.compareTo("TO REMOVE") == 0) {
			value = Util.getEmptyString(2);
		}

		if (valueOffset() > 0) {
			state.setPosition(state.getPosition() + valueOffset());
		}

		NodeValue node = new NodeValue(this, value, new GSLStreamState(state), //
				new GSLStreamState(state.getLine(), state.getPosition() + value.length()));

		state.setPosition(node.getStopPosition());
		return node;
	}

	@Override
	public JobParameter createJobObject() {
		// The cast requires the parent's job object to be a JobGroup, otherwise
		// ClassCastException.
		JobGroup group = (JobGroup) parent.getJobObject();
		// The superclass builds the job object; a null result leaves buffer null and is returned
		// as is.
		this.buffer = (JobAuxBuffer) super.createJobObject();
		if (buffer == null) {
			return null;
		}

		this.buffer.setNode(this);
		return this.buffer;
	}

	@Override
	public String getValue() {
		StringBuilder str_value = new StringBuilder();

		for (Node node : nodes) {
			if (node instanceof NodeValue) {
				// Padding around each piece is dropped and pieces are joined with no separator.
				str_value.append(((NodeValue) node).getValue().trim());
			}
		}

		return str_value.toString();
	}

	/**
	 * Copies the buffer's value into the NodeValue child returned by find; positions are not
	 * updated, and nothing happens without such a child.
	 */
	public void setValue(JobAuxBuffer buffer) {

		String value = buffer.getValue();

		// In case when value is NULL.
		if (value == null || value.isEmpty() || value.compareTo("TO REMOVE") == 0) {
			value = Util.getEmptyString(2);
		}

		NodeValue node = (NodeValue) find(NodeValue.class);

		if (node == null) {
			return;
		}

		node.value = value;
	}

	@Override
	public JobAuxBuffer getJobObject() {
		return buffer;
	}

	/**
	 * Copies code and dtparameter but not the buffer link, so the copy has no job object until one
	 * is set or created; its root stays null.
	 */
	@Override
	public Node getCopy() {

		NodeAuxBuffer copy_node = new NodeAuxBuffer();

		copy_node.parent = parent;
		copy_node.dtparameter = this.dtparameter;
		copy_node.code = this.code;

		for (Node node : this.nodes) {

			Node copy_leaf = node.getCopy();
			copy_node.nodes.add(copy_leaf);
			copy_leaf.parent = copy_node;
			copy_leaf.root = copy_node.root;

		}

		return copy_node;
	}

	@Override
	void assignInstruction(JobObject parent) {
		setInstructionAssigned(true);
	}
}
