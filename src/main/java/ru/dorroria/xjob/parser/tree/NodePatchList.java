/*
 * Tree node for a patch list instruction, which may carry a host, a path and a date. When
 * expanded, it encloses one patch per line between an opening keyword and "**PLISTEND". The
 * loading constructor lays these out as child leaves from a JobPatchList and links the list back
 * to this node; otherwise createJobObject rebuilds a JobPatchList from the path and host leaves.
 * getJobPatchList collects the job objects of the NodePatch children.
 */
package ru.dorroria.xjob.parser.tree;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobPatch;
import ru.dorroria.xjob.job.JobPatchList;
import ru.dorroria.xjob.parser.GSLStreamState;

/** Описатель одного или нескольких патчей. */
@XmlRootElement(name="nodepatchlist")
public class NodePatchList extends NodeReflector {
	
	@XmlTransient
	private JobPatchList plist;
	
	/**
	 * Shared formatter producing the date attribute text as day.month.year hours:minutes:seconds.
	 */
	@XmlTransient private static DateFormat FORMATER = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	
	public NodePatchList() { super(); }
	
	/** Конструктор с указанием родительского узла. */
	public NodePatchList(NodeRoot parent) {
		super(parent);
	}
	
	/** Дополнительный конструктор для заполнения узла при загрузке из файла. */
	NodePatchList(JobPatchList plist, int line_no) {
		this.plist = plist;
		int offset;
		// The expanded form uses "**PLIST" and the collapsed form "*PLIST". The next leaf starts
		// one column past the keyword, at 8 or 7.
		if (plist.isExpanded()) {
			new NodeInstructionName(this, "**PLIST", new GSLStreamState(line_no, 0),
					new GSLStreamState(line_no, "**PLIST".length()));
			offset = (("**PLIST").length() + 1);
		} else {
			new NodeInstructionName(this, "*PLIST", new GSLStreamState(line_no, 0),
					new GSLStreamState(line_no, "*PLIST".length()));
			offset = (("*PLIST").length() + 1);
		}
		
		String host = plist.getHost();
		// A localhost host is not written. Otherwise the leaf text ends with a colon and the
		// offset moves by its length: host "srv" at offset 8 spans 8 to 12, and the next leaf
		// starts at 12.
		if (host != null && ! host.equals("localhost")) {
			new NodePatchListHost(this, plist.getHost() + ":", line_no, offset);
			offset += (host.length() + 1);
		}
		
		String path = plist.getPath();
		if (path != null) {
			new NodePatchListPath(this, plist.getPath(), line_no, offset);
			// Moves past the path and one separating column.
			offset += (path.length() + 1);
		}
		
		if (plist.getDate() != null)
			new NodePatchListAttributes(this, FORMATER.format(plist.getDate()), line_no, offset);
		
		if (plist.isExpanded()) {
			line_no++;
			for(JobPatch p : plist.getPatchList()) {
				new NodePatch(this, p, line_no);
				line_no++;
			}
			new NodeInstructionName(this, "**PLISTEND", new GSLStreamState(line_no, 0),
					new GSLStreamState(line_no, "**PLISTEND".length()));
		}
		plist.setNode(this);
	}
	
	public JobPatchList createJobObject() {
		// A node without a parent yields null. Otherwise the list is built from the job's
		// dictionary and the current path and host leaves.
		if (parent == null) return null;
		Job job = parent.getJobObject().getJob();
		plist = new JobPatchList(job.getDict(), getPath(), getHost());
		plist.setNode(this);
		return plist;
	}
	
	public String getPath() {
		NodePatchListPath node = (NodePatchListPath)find(NodePatchListPath.class);
		// Empty string when no path leaf exists.
		if (node == null) return "";
		return node.getValue();
	}
	
	public List<JobPatch> getJobPatchList() {
		// Reading each child's job object may create it lazily.
		List<Node> nds = finds(NodePatch.class);
		List<JobPatch> patches = new ArrayList<JobPatch>();
		for(Node n : nds)
			patches.add((JobPatch)n.getJobObject());
		return patches;
	}
	
	public JobPatchList getJobObject() { 
		if (plist == null)
			createJobObject();
		return plist; 
	}

	public void setJobObject(JobObject obj) { 
		plist = (JobPatchList)obj; 
	}
	
	void assignInstruction(JobObject parent, boolean sendEvent) {
		Job job = parent.getJob();
		// Reaches the Job through parent.getJob(), so the parent need not itself be a Job.
		job.addInstruction(getJobObject());
		getJobObject().addVisualizer(parent.getJob().getBuffer().getVisualizer());
		setInstructionAssigned(true);
	}
	
	public Node getCopy() {
		NodePatchList copy_node = new NodePatchList(parent);
		for(Node node : nodes) {
			Node copy_leaf = node.getCopy();
			copy_node.nodes.add(copy_leaf);
			copy_leaf.parent = copy_node;
			copy_leaf.root = copy_node.root;
		}
		return copy_node;
	}

	public String getHost() {
		NodePatchListHost node = (NodePatchListHost)find(NodePatchListHost.class);
		// Defaults to "localhost" when no host leaf exists, which is the case the loading
		// constructor skips. All colons are removed, undoing the one appended there.
		if (node == null) return "localhost";
		return node.getValue().replace(":", "");
	}
}
