/*
 * Parse-tree node for a dictionary group that binds lazily to its job-side group object.
 * getJobObject returns the cached JobGroup or resolves it through createJobObject, which looks it
 * up from the module above an option parent or from an enclosing group node. It then links the
 * group back to this node. assignInstruction hands that group to every reflector child.
 */
package ru.dorroria.xjob.parser.tree;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import ru.dorroria.dict.DtGSLCode;
import ru.dorroria.dict.DtGroup;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;

@XmlRootElement(name = "nodegroup")
public class NodeGroup extends NodeGSLCode {
	@XmlTransient
	private JobGroup group = null;
	@XmlTransient
	private DtGroup  dtgroup;

	public NodeGroup(NodeRoot parent, DtGroup _dtgroup, DtGSLCode code, String delimeter) {
		super(parent, code, delimeter);
		dtgroup = _dtgroup;

	}

	/**
	 * Builds the node from an existing job group, taking the code, the owner module's delimiter
	 * and the dictionary group from it.
	 */
	NodeGroup(JobGroup group) {
		super(group.getDtGSLCode(), group.getOwner().getDtModule().getDelimiter());
		this.group = group;
		dtgroup = group.getDtGroup();
	}

	public DtGroup getDtGroup() {
		return dtgroup;
	}

	public JobGroup getJobObject() {
		if (null != group) {
			return group;
		}
		// No cached group yet, so resolve it; the result stays null when the parent matches
		// neither case in createJobObject.
		return createJobObject();
	}

	public void setJobObject(JobObject obj) {
		if (obj instanceof JobGroup) {
			group = (JobGroup) obj;
		} else {
			System.out.println(obj.getClass().getName() + " instead of JobGroup !");
		}
	}

	public JobGroup createJobObject() {
		// Under an option node the grandparent's job object is taken as the module owning this
		// group.
		if (parent instanceof NodeParameterOption && parent.parent.getJobObject() != null) {
			group = ((JobModule) parent.parent.getJobObject()).getGroup(dtgroup);
		} else if (parent instanceof NodeGroup && parent.getJobObject() != null) {
			// Under a group node, the latest occurrence of this group in the parent's job group is
			// picked.
			group = ((JobGroup) parent.getJobObject()).getLastOccurenceGroup(dtgroup);
		}
		if (null != group) {
			group.setNode(this);
		}
		return group;
	}

	/**
	 * Each reflector child gets this node's group, resolved on demand, as its instruction target.
	 */
	void assignInstruction(JobObject p, boolean send) {
		for (Node instr : nodes) {
			if (instr instanceof NodeReflector) {
				((NodeReflector)instr).assignInstruction((JobObject)getJobObject());
			}
		}
		setInstructionAssigned(true);
	}

	/**
	 * The copy shares parent, dictionary group and code but not the cached job group; children are
	 * copied recursively and re-parented to the copy.
	 */
	public Node getCopy() {
		NodeGroup copy_node = new NodeGroup();
		copy_node.parent = parent;
		copy_node.dtgroup = dtgroup;
		copy_node.code = code;
		for (Node node : nodes) {
			Node copy_leaf = node.getCopy();
			copy_node.nodes.add(copy_leaf);
			copy_leaf.parent = copy_node;
			copy_leaf.root = copy_node.root;
		}
		return copy_node;
	}

	public NodeGroup() {
		super();
	}
}
