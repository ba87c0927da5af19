/*
 * Parameter node for a call-loop value, built like NodeAuxBuffer: it links to a JobParCallLoop,
 * keeps its own DtParameter, and reads its value as its NodeValue children trimmed and joined. It
 * is built from parser input or from an existing JobParCallLoop, which is then pointed back at
 * this node.
 */
package ru.dorroria.xjob.parser.tree;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import ru.dorroria.dict.DtGSLCode;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobParCallLoop;
import ru.dorroria.xjob.job.JobParameter;

/**
 * Class NodeCallLoop.
 * 
 */
@XmlRootElement(name = "nodemodauxbuf")
public class NodeCallLoop extends NodeParameter {

	public final static int AUX_INPUT = 0;
	public final static int AUX_OUTPUT = 1;

	@XmlTransient
	private JobParCallLoop loop;
	@XmlTransient
	private DtParameter dtparameter;

	public NodeCallLoop() {
	}

	public NodeCallLoop(NodeRoot parent, DtParameter dtParameter, DtGSLCode code, String delimiter) {
		super(parent, dtParameter, code, delimiter);
		this.dtparameter = dtParameter;
	}

	NodeCallLoop(JobParCallLoop loop) {
		// Code and delimiter come from the loop's definition and its owner's module, so the loop
		// must already have an owner.
		super(loop.getDtGSLCode(), loop.getOwner().getDtModule().getDelimiter());
		this.loop = loop;
		this.dtparameter = loop.getDtParameter();
		this.loop.setNode(this);
	}

	@Override
	public DtParameter getDtParameter() {
		return dtparameter;
	}

	@Override
	public void setJobObject(JobObject jobObject) {
		loop = (JobParCallLoop) jobObject;
	}

	@Override
	public JobParameter createJobObject() {

		// A null result from the superclass leaves loop null and is returned as is.
		this.loop = (JobParCallLoop) super.createJobObject();
		if (loop == null) {
			return null;
		}

		this.loop.setNode(this);
		return this.loop;
	}

	@Override
	public String getValue() {
		StringBuilder str_value = new StringBuilder();

		for (Node node : nodes) {
			if (node instanceof NodeValue) {
				str_value.append(((NodeValue) node).getValue().trim());
			}
		}

		return str_value.toString();
	}

	/**
	 * Unlike the aux buffer, a null or empty value is stored as an empty string rather than a
	 * placeholder, and positions are left unchanged.
	 */
	public void setValue(JobParCallLoop loop) {

		String value = loop.getValue();

		if (value == null || value.isEmpty()) {
			value = "";
		}

		NodeValue node = (NodeValue) find(NodeValue.class);

		if (node == null) {
			return;
		}

		node.value = value;
	}

	@Override
	public JobParCallLoop getJobObject() {
		return loop;
	}

	@Override
	public Node getCopy() {

		// The loop link is not copied, so the copy has no job object until one is set or created;
		// its root stays null.
		NodeCallLoop copy_node = new NodeCallLoop();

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
