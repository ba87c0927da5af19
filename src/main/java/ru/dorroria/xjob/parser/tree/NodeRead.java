/*
 * Tree node for a "*READ" instruction, holding the keyword leaf and a path leaf. It links to a
 * JobREADInstruction, which is built lazily from the path text and registered with the owning Job
 * as an instruction.
 */
package ru.dorroria.xjob.parser.tree;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobREADInstruction;
import ru.dorroria.xjob.parser.GSLStreamState;

@XmlRootElement(name="noderead")
public class NodeRead extends NodeReflector {
	
	@XmlTransient
	private JobREADInstruction read;
	
	public NodeRead() { super(); }
	
	public NodeRead(NodeRoot parent) {
		super(parent);
	}

	NodeRead(JobREADInstruction read, int line_no) {
		this.read = read;
		new NodeInstructionName(this, "*READ", new GSLStreamState(line_no, 0), 
				new GSLStreamState(line_no, "*READ".length()));
		// "*READ" occupies columns 0 to 5, so the path starts at column 6.
		new NodeReadPath(this, read.getPath(), line_no, "*READ".length() + 1);
		read.setNode(this);
	}
	
	public JobREADInstruction createJobObject() {
		// A node with no parent has no job to build from and yields null.
		if (parent == null) return null;
		Job job = parent.getJobObject().getJob();
		read = new JobREADInstruction(job, getPath());
		read.setNode(this);
		return read;
	}

	public String getPath() {
		NodeReadPath node = (NodeReadPath)find(NodeReadPath.class);
		// Empty string when no path leaf exists, as when the loaded path was empty.
		if (node == null) return "";
		return node.getValue();
	}
	
	public JobREADInstruction getJobObject() { 
		if (read == null)
			createJobObject();
		return read; 
	}
	
	public void setJobObject(JobObject obj) { 
		read = (JobREADInstruction)obj; 
	}
	
	void assignInstruction(JobObject parent, boolean sendEvent) {
		// The job is reached through parent.getJob(), so the parent need not itself be a Job.
		Job job = parent.getJob();
		job.addInstruction(getJobObject());
		getJobObject().addVisualizer(parent.getJob().getBuffer().getVisualizer());
		setInstructionAssigned(true);
	}
	
	public Node getCopy() {
		NodeRead copy_node = new NodeRead(parent);
		for(Node node : nodes) {
			Node copy_leaf = node.getCopy();
			copy_node.nodes.add(copy_leaf);
			copy_leaf.parent = copy_node;
			copy_leaf.root = copy_node.root;
		}
		return copy_node;
	}
}
