/*
 * Parse-tree node for a *GEOMOD instruction that ties an optional host leaf and a path leaf to a
 * JobGeoMod, and gathers the job objects of its NodePatch descendants. The package constructor
 * builds the leaves from an existing JobGeoMod. Otherwise getJobObject creates the JobGeoMod
 * lazily from getPath and getHost. Either way setNode points the job object back at this node.
 * assignInstruction registers the job object with the owning Job and attaches that Job's buffer
 * visualizer.
 */
package ru.dorroria.xjob.parser.tree;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobGeoMod;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobPatch;
import ru.dorroria.xjob.parser.GSLStreamState;

@XmlRootElement(name = "nodegeomod")
public class NodeGeoMod extends NodeReflector {
	
	
	@XmlTransient
	private JobGeoMod geomod;
	
	@XmlTransient 
	private static DateFormat FORMATER = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	
	public NodeGeoMod() {}

	public NodeGeoMod(NodeRoot _parent) {
		super(_parent);
	}

	NodeGeoMod(JobGeoMod _geomod, int lineNumber) {
		
		geomod = _geomod;
		
		new NodeInstructionName(this, 
				"*GEOMOD", 
				new GSLStreamState(lineNumber, 0), 
				new GSLStreamState(lineNumber, "*GEOMOD".length() ));
		
		// The keyword is 7 characters plus a space, so offset starts at 8; host "srv" gives leaf
		// "srv:" at 8 to 12, and the path begins at 12.
		int offset = "*GEOMOD".length() + 1;
		
		String host = _geomod.getHost();
		// No leaf for localhost, since getHost falls back to it when the host leaf is missing.
		if (host != null && ! host.equals("localhost")) {
			new NodeGeoModHost(this, _geomod.getHost() + ":", lineNumber, offset);
			offset += host.length() + 1;
		}
		
		
		String path = _geomod.getPath();
		if (path != null) {
			new NodeGeoModPath(this, _geomod.getPath(), lineNumber, offset);
			offset += path.length() + 1;
		}
		
		_geomod.setNode(this);
	}
	
	@Override
	public JobGeoMod createJobObject() {
		// Without a parent there is no Job or dictionary, so nothing is created.
		if (parent == null) return null;
		Job job = parent.getJobObject().getJob();	
		geomod = new JobGeoMod(job, job.getDict(), getPath(), getHost());
		geomod.setNode(this);
		return geomod;
	}
	
	
	public String getPath() {
		NodeGeoModPath sh = (NodeGeoModPath)find(NodeGeoModPath.class);
		if (sh == null) return "";
		else return sh.getValue();
	}
	
	
	public List<JobPatch> getJobPatchList() {
		// Each NodePatch found adds its job object cast to JobPatch; if none are found the list is
		// empty.
		List<Node> nds = finds(NodePatch.class);
		List<JobPatch> patches= new ArrayList<JobPatch>();
		for(Node n : nds) {
			patches.add((JobPatch)n.getJobObject());
		}
		return patches;
	}
	
	@Override
	public JobGeoMod getJobObject() {
		if (geomod == null) createJobObject();
		return geomod;
	}

	@Override
	public void setJobObject(JobObject _object) {
		geomod = (JobGeoMod) _object;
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
		NodeGeoMod copy_node = new NodeGeoMod(this.parent);
		// Leaf copies still reference this node, so each one is re-parented to the copy and given
		// its root.
		for( Node node : this.nodes) {
			Node copy_leaf = node.getCopy();
			copy_node.nodes.add(copy_leaf);
			copy_leaf.parent = copy_node;
			copy_leaf.root = copy_node.root;
		}
		return copy_node;
	}
	
	public String getHost() {
		NodeGeoModHost sh = (NodeGeoModHost)find(NodeGeoModHost.class);
		if (sh == null) return "localhost";
		else return sh.getValue().replace(":", "");
	}
}
