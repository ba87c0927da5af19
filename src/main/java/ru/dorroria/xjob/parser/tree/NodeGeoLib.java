/*
 * Parse-tree node for a *GEOLIB instruction that ties an optional host leaf and a path leaf to a
 * JobGeoLib. The package constructor builds the leaves from an existing JobGeoLib. Otherwise
 * getJobObject creates the JobGeoLib lazily, reading the leaves through getPath and getHost. In
 * both directions setNode links the job object back to this node. assignInstruction adds the job
 * object to the owning Job and attaches that Job's buffer visualizer.
 */
package ru.dorroria.xjob.parser.tree;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobGeoLib;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.parser.GSLStreamState;

@XmlRootElement(name = "nodegeomod")
public class NodeGeoLib extends NodeReflector {
	
	@XmlTransient
	private JobGeoLib geolib;
	
	public NodeGeoLib() {
		super();
	}
	public NodeGeoLib(NodeRoot _parent) {
		super(_parent);
	}

	NodeGeoLib(JobGeoLib _geolib, int _lineNumber ) {
		
		geolib = _geolib;
		
		new NodeInstructionName(this, 
				"*GEOLIB", 
				new GSLStreamState(_lineNumber, 0), 
				new GSLStreamState(_lineNumber, "*GEOLIB".length() ));
		
		// Columns after the 7-character keyword and a space start at 8; host "srv" gives leaf
		// "srv:" spanning 8 to 12, and the path then starts at 12.
		int offset = "*GEOLIB".length() + 1;
		
		String host = _geolib.getHost();
		// Localhost gets no leaf, because getHost returns it when the host leaf is absent.
		if (host != null && ! host.equals("localhost")) {
			new NodeGeoLibHost(this, _geolib.getHost() + ":", _lineNumber, offset);
			offset += host.length() + 1;
		}
		
		
		String path = _geolib.getPath();
		if (path != null) {
			new NodeGeoLibPath(this, _geolib.getPath(), _lineNumber, offset);
			offset += path.length() + 1;
		}
		
		
		_geolib.setNode(this);
	}
	
	@Override
	public JobGeoLib createJobObject() {
		// A detached node has no Job to take the dictionary from, so it stays without a job
		// object.
		if (parent == null) return null;
		Job job = parent.getJobObject().getJob();	
		geolib = new JobGeoLib(job, job.getDict(), getPath(), getHost());
		geolib.setNode(this);
		return geolib;
	}
	
	
	public String getPath() {
		NodeGeoLibPath sh = (NodeGeoLibPath)find(NodeGeoLibPath.class);
		if (sh == null) return "";
		else return sh.getValue();
	}
	
	@Override
	public JobGeoLib getJobObject() {
		if (geolib == null) createJobObject();
		return geolib;
	}

	@Override
	public void setJobObject(JobObject _object) {
		geolib = (JobGeoLib) _object;
	}

	@Override
	void assignInstruction(JobObject _objectToAssign, boolean sendEvent) {
		Job job = _objectToAssign.getJob();
		job.addInstruction(this.getJobObject(), sendEvent);
		getJobObject().addVisualizer(_objectToAssign.getJob().getBuffer().getVisualizer());
		this.setInstructionAssigned(true);
		
	}
	
	@Override
	public Node getCopy() {
		NodeGeoLib copy_node = new NodeGeoLib(this.parent);
		// Each child copy still points at this node, so it is re-parented and given the copy's
		// root.
		for( Node node : this.nodes) {
			Node copy_leaf = node.getCopy();
			copy_node.nodes.add(copy_leaf);
			copy_leaf.parent = copy_node;
			copy_leaf.root = copy_node.root;
		}
		return copy_node;
	}
	
	public String getHost() {
		NodeGeoLibHost sh = (NodeGeoLibHost)find(NodeGeoLibHost.class);
		if (sh == null) return "localhost";
		else return sh.getValue().replace(":", "");
	}

}
