/*
 * Tree node for a patch instruction. It holds child leaves for the instruction keyword, the patch
 * name and the patch path, and links to a JobPatch job object. The loading constructors build
 * those leaves from an existing JobPatch and point the patch back at this node. Otherwise the
 * JobPatch is built lazily from the leaves' text on the first getJobObject call, and
 * assignInstruction registers it with the owning Job.
 */
package ru.dorroria.xjob.parser.tree;

import javax.xml.bind.annotation.XmlTransient;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobPatch;
import ru.dorroria.xjob.job.JobPatchList;
import ru.dorroria.xjob.parser.GSLStreamState;

public class NodePatch extends NodeReflector {
	
	/**
	 * Cached job object, excluded from JAXB serialization. It stays null until a loading
	 * constructor, setJobObject or createJobObject fills it.
	 */
	@XmlTransient
	protected JobPatch patch = null;
	
	/** Конструктор с указанием родительского узла. */
	public NodePatch(NodeRoot parent) {
		super(parent);
	}
	
	/** 
	 * Дополнительный конструктор для заполнения узла при загрузке из файла.
	 * @param patch Патч-пример
	 * @param line_no номер строки патч-примера
	 */
	NodePatch(JobPatch patch, int line_no) {
		this.patch = patch;
		NodeLeaf tmp;
		int offset = 0;
		// Leaves are laid out left to right on one line, each starting one column after the
		// previous one stops. If the keyword leaf stops at column 8, the name starts at 9.
		tmp = createInstructionName(line_no);
		offset = tmp.getStopPosition() + 1;
		tmp = new NodePatchName(this, patch.getName(), line_no, offset);
		// An invalid name leaf ends construction here, so no path leaf is built and the patch is
		// not linked back to this node.
		if (!tmp.isValid()) return;
		offset = tmp.getStopPosition() + 1;
		tmp = new NodePatchPath(this, patch.getPath(), line_no, offset);
		patch.setNode(this);
	}
	
	/**
	 * Конструктор для заполнения узла при загрузке списка патчей из файла.
	 * @param nodePatchList  Узел, которому текущий будет дочерним.
	 * @param patch Патч-пример.
	 * @param line_no Номер строки патча.
	 */
	public NodePatch(NodePatchList nodePatchList, JobPatch patch, int line_no) {
		// Sets the parent first, then lays out the same leaves as the package-private constructor.
		// The node joins the list only when the name leaf is valid.
		this(nodePatchList);
		this.patch = patch;
		NodeLeaf tmp;
		int offset = 0;
		tmp = createInstructionName(line_no);
		offset = tmp.getStopPosition() + 1;
		tmp = new NodePatchName(this, patch.getName(), line_no, offset);
		if (!tmp.isValid()) return;
		offset = tmp.getStopPosition() + 1;
		tmp = new NodePatchPath(this, patch.getPath(), line_no, offset);
		patch.setNode(this);
		nodePatchList.add(this);
	}
	
	protected NodeLeaf createInstructionName(int line_no) {
		// The keyword "** PATCH" spans columns 0 to 8 of the given line.
		return new NodeInstructionName(this, "** PATCH", 
					new GSLStreamState(line_no, 0),
					new GSLStreamState(line_no, "** PATCH".length()));
	}
	
	public JobPatch createJobObject() {
		// When the parent holds a Job, the patch uses the job's dictionary. Otherwise the parent's
		// job object is cast to a JobPatchList, whose dictionary is used and which becomes the
		// patch's parent.
		if (parent.getJobObject() instanceof Job) {
			Job job = (Job)parent.getJobObject();
			patch = new JobPatch(job.getDict(), true);
			patch.setName(getName());
			patch.setPath(getPath());
			patch.setNode(this);
			return patch;
		}
		
		JobPatchList patchlist = (JobPatchList)parent.getJobObject();
		patch = new JobPatch(patchlist.getDictionary(), true);
		patch.setPath(getPath());
		patch.setName(getName());
		patch.setParent(patchlist);
		patch.setNode(this);
		return patch;
	}
	
	public String getPath() {
		// Returns null when no path leaf exists, for example when construction stopped at an
		// invalid name.
		NodePatchPath node = (NodePatchPath)find(NodePatchPath.class);
		if (node == null) return null;
		return node.getValue();
	}
	
	public String getName() {
		NodePatchName node = (NodePatchName)find(NodePatchName.class);
		if (node == null) return null;
		return node.getValue();
	}
	
	/**
	 * Creates the job object on first use from the current name and path leaves; later calls
	 * return the same instance until setJobObject replaces it.
	 */
	public JobPatch getJobObject() { 
		if (patch == null)
			createJobObject();
		return patch; 
	}
	
	public void setJobObject(JobObject obj) { 
		patch = (JobPatch)obj; 
	}

	/**
	 * The parent must be a Job. The patch is added as an instruction, given the job buffer's
	 * visualizer, and the node is marked as assigned.
	 */
	void assignInstruction(JobObject parent, boolean sendEvent) {
		Job job = (Job)parent;
		job.addInstruction(getJobObject());
		getJobObject().addVisualizer(parent.getJob().getBuffer().getVisualizer());
		setInstructionAssigned(true);
	}
	
	public Node getCopy() {
		// Children are deep-copied, re-parented to the copy and given its root. The patch field is
		// not copied, so the copy builds its own job object on demand.
		NodePatch copy_node = new NodePatch(parent);
		for(Node node : nodes) {
			Node copy_leaf = node.getCopy();
			copy_node.nodes.add(copy_leaf);
			copy_leaf.parent = copy_node;
			copy_leaf.root = copy_node.root;
		}
		return copy_node;
	}
	
	/**
	 * No-argument constructor; patch stays null.
	 */
	public NodePatch() { }
}
