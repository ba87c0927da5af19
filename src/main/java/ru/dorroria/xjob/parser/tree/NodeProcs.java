/*
 * Tree node for a procedure declaration line, holding the declaration keyword leaf and an
 * expression leaf and linked to a JobPROCSInstruction. The job object is built lazily from the
 * expression text, and assignInstruction adds it to the owning Job's procedure list.
 */
package ru.dorroria.xjob.parser.tree;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobPROCSInstruction;
import ru.dorroria.xjob.parser.GSLStreamState;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;

@XmlRootElement(name="nodeprocs")
public class NodeProcs extends NodeReflector {
	
	@XmlTransient
	private JobPROCSInstruction procs;
	
	public NodeProcs() { super(); }
	
	public NodeProcs(NodeRoot parent) {
		super(parent);
	}
	
	public NodeProcs(JobPROCSInstruction procs, NodeRoot parent, int line_no) {
		this.procs = procs;
		// The keyword leaf spans from column 0 to the length of the procedure declaration text;
		// the expression always starts at column 30.
		new NodeInstructionNameProc(this, 
				new GSLStreamState(line_no, 0), 
				new GSLStreamState(line_no, ModuleNaming.procDeclaration().length()));
		String expression = procs.getValue();
		new NodeProcsExpression(this, expression, 
			new GSLStreamState(line_no, 30), 
			new GSLStreamState(line_no, 30 + expression.length()));
		procs.setNode(this);
	}
	
	public void setExpression(String expression) {
		// Edits the existing expression leaf in place, which also moves its end position. If there
		// is none, a new leaf is created at column 30 of this node's start line.
		NodeProcsExpression node = (NodeProcsExpression)find(NodeProcsExpression.class);
		if (node == null)
			new NodeProcsExpression(this, expression, getStartLine());
		else
			node.setValue(expression);
	}
	
	public JobPROCSInstruction createJobObject() {
		// The parent's job object must be a Job.
		Job job = (Job)parent.getJobObject();
		procs = new JobPROCSInstruction(job, getExpression());
		procs.setNode(this);
		return procs;
	}

	String getExpression() {
		NodeProcsExpression node = (NodeProcsExpression)find(NodeProcsExpression.class);
		// Empty string when no expression leaf exists.
		if (node == null) return "";
		return node.getValue();
	}
	
	public JobPROCSInstruction getJobObject() { 
		if (procs == null)
			createJobObject();
		return procs; 
	}
	
	public void setJobObject(JobObject obj) { 
		procs = (JobPROCSInstruction)obj; 
	}
	
	void assignInstruction(JobObject parent, boolean sendEvent) {
		Job job = (Job)parent;
		JobPROCSInstruction procs = getJobObject();
		// The instruction is added to the job's procedure list only when not already present, so
		// repeated assignment does not duplicate it.
		if (!job.getProcs().contains(procs))
			job.getProcs().add(procs);
		getJobObject().addVisualizer(parent.getJob().getBuffer().getVisualizer());
		setInstructionAssigned(true);
	}
	
	public Node getCopy() {
		// Deep-copies and re-parents the children; the instruction itself is not copied.
		NodeProcs copy_node = new NodeProcs(parent);
		for(Node node : nodes) {
			Node copy_leaf = node.getCopy();
			copy_node.nodes.add(copy_leaf);
			copy_leaf.parent = copy_node;
			copy_leaf.root = copy_node.root;
		}
		return copy_node;
	}
}
