/*
 * Keeps a parsed job's node tree and its Job model in step, with this node as the tree's root.
 * Model-side edits (adding a loop, instruction, comment box, MASPRO script or PROCS) compute a
 * start line and list position from neighbouring nodes and insert a node there. Node-side edits
 * push the change into the Job first and then update the tree. After parsing, assignInstructions
 * binds PROCS nodes, calls pack to group loop begin/end nodes and their contents into NodeLoop
 * children, then binds the remaining top-level reflectors. Every node registers its leaves in the
 * root's single sorted leaf list, which toString walks to rebuild the text.
 */
package ru.dorroria.xjob.parser.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import ru.dorroria.dict.DtDictionary;
import ru.dorroria.util.Util;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobCommentBox;
import ru.dorroria.xjob.job.JobCommentable;
import ru.dorroria.xjob.job.JobDefinedLibrary;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.JobGeoLib;
import ru.dorroria.xjob.job.JobGeoMod;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobMasproScript;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobPROCSInstruction;
import ru.dorroria.xjob.job.JobPatch;
import ru.dorroria.xjob.job.JobPatchList;
import ru.dorroria.xjob.job.JobREADInstruction;
import ru.dorroria.xjob.parser.GSLError;
import ru.dorroria.xjob.parser.GSLParser;
import ru.dorroria.xjob.visualizers.text.buffer.Buffer;
import ru.telbeza.utils.Translator;

/**
 * Root of the tree: its root field points to itself, and child nodes add and remove their leaves
 * through addLeafs and removeLeafs on it.
 */
@XmlRootElement(name="nodejob")
public class NodeJob extends NodeRoot implements Comments
{
	/**
	 * The Job this tree mirrors; most methods dereference it without a null check, so it must be
	 * set before any add, remove or assign call.
	 */
	@XmlTransient
	private Job job = null;

	/**
	 * Leaves from every node in the tree, kept ordered by start line and then start position by
	 * addLeafs; toString depends on that order.
	 */
	@XmlTransient
	protected List<NodeLeaf> leafs = new ArrayList<>();

//-------------------------------------------------------------------------------
//-------------------------------------------------------------------------------

	public NodeJob()
	{
		super((NodeRoot)null);
		// The superclass received no root, so the node makes itself the root that descendants
		// reach the leaf list through.
		root = this;
	}

	public NodeJob(
		DtDictionary dictionary,
		Buffer buffer,
		GSLParser parser)
	{
		super((NodeRoot)null);
		root = this;

		// A JobException from create is dropped; job then holds whatever create assigned before
		// the failure, possibly still null.
		try
		{
			job = create(dictionary, buffer, parser);
		}
		catch (JobException err)
		{
			// empty
		}
	}

	public NodeJob(Job job)
	{
		super((NodeRoot)null);
		root = this;

		// Unlike create, this does not set the Job's node, buffer or parser.
		this.job = job;
	}

//-------------------------------------------------------------------------------

	public Job getJob()
	{
		return job;
	}
	
	@Override
	public Job getJobObject()
	{
		return job;
	}
	
	@Override
	public void setJobObject(JobObject obj)
	{
		// Throws ClassCastException if obj is not a Job.
		this.job = (Job)obj;
	}
	
//-------------------------------------------------------------------------------
//-------------------------------------------------------------------------------

	public boolean add(JobLoop loop, int index)
	{
		Node prev;
		if (index == 0)
		{
			prev = getPrevNode();
		}
		else
		{
			prev = loop.getJob().getLoops().get(index - 1).getNode();
			if (prev == null)
			{
				return false;
			}
		}
		
		int line = 0;
		index = 0;
		
		if (prev != null)
		{
			line = prev.getStopLine() + 1;
			index = this.nodes.indexOf(prev) + 1;
		}
		
		NodeLoop node = new NodeLoop(loop, line);
		
		this.add(node, index);
		
		return true;
	}
	
	public boolean add(JobMasproScript maspro)
	{
		// MASPRO is appended after everything, one line past this root's stop line.
		NodeAspro node = new NodeAspro(maspro, this, this.getStopLine() + 1);
		
		this.add(node);
		
		return true;
	}

	/**
	 * PROCS is appended at the end unless an enabled MASPRO script has a node; then PROCS takes
	 * that node's start line and position so it lands in front of MASPRO.
	 */
	public boolean add(JobPROCSInstruction procs)
	{
		int line = getStopLine() + 1;
		int index = this.getNodes().size();
		
		if (job.isMasproEnabled())
		{
			Node maspro = job.getMaspro().getNode();
			if (maspro != null)
			{
				line = maspro.getStartLine();
				index = this.getNodes().indexOf(maspro);
			}
		}

		NodeProcs node = new NodeProcs(procs, this, line);
		
		this.add(node, index);
		
		return true;
	}
	
	public boolean add(JobInstruction instruction, int index, boolean shiftNode, int node_index)
	{
		Node prev = null;
		// An explicit node_index from 1 to nodes.size() wins and means "insert after
		// nodes[node_index-1]"; values of 0 or less, or past the end, fall through to the
		// instruction-based rules.
		if(node_index > 0 && node_index <= this.nodes.size())
		{
			prev = this.nodes.get(node_index - 1);
		}
		else if (index == 0)
		{
			if(this.nodes.size() > 0)
			{
				if((this.nodes.get(0) instanceof NodeLevel || this.nodes.get(0) instanceof NodeComment))
				{
					prev = this.nodes.get(0);
				}
			}
		}
		else
		{
			prev = instruction.getJob().getInstructions().get(index - 1).getNode();
		}
		
		int line = 0;
		index = 0;
		
		if (prev != null)
		{
			line = prev.getStopLine() + 1;
			index = this.nodes.indexOf(prev) + 1;
		}
		
		NodeRoot node = (NodeRoot)instruction.getNode();
		if (node == null)
		{
			node = createNodeForJobObject(instruction, line);
		}
		else if (shiftNode)
		{
			node.shiftLine(line - node.getStartLine());
		}
		
		// Still null when createNodeForJobObject does not recognise the instruction's type.
		if (node == null)
		{
			return false;
		}
		
		this.add(node, index);
		
		sortRoots(this.nodes);
		
		return true;
	}
	
	public NodeRoot rebuildInstructionNode(JobInstruction instruction)
	{
		NodeRoot node = (NodeRoot)instruction.getNode();
		
		final int index = nodes.indexOf(node);
		
		final int line = node.getStartLine();
		
		List<NodeLeaf> oldLeafs = new ArrayList<>();
		// Old leaves are gathered before the node is replaced so that they can be dropped from the
		// root's leaf list.
		node.getLeafs(oldLeafs);
		
		node = createNodeForJobObject(instruction, line);
		if (node != null)
		{
			removeLeafs(oldLeafs);
			// nodes.set bypasses add, so parent, root and leaf registration are wired by hand
			// here.
			node.parent = this;
			node.setRoot(root);

			if (root != null)
			{
				List<NodeLeaf> leafs = new ArrayList<>();

				node.getLeafs(leafs);

				root.addLeafs(leafs);
			}

			nodes.set(index, node);
			
			instruction.setNode(node);
		}
		
		return node;
	}
	
	private NodeRoot createNodeForJobObject(JobInstruction instruction, int line)
	{
		NodeRoot node = null;
		
		if (instruction instanceof JobPatch)
		{
			if (((JobPatch)instruction).isPatched())
			{
				node = new NodePatch((JobPatch)instruction, line);
			}
			else
			{
				node = new NodeUnpatch((JobPatch)instruction, line);
			}
		}
		else if (instruction instanceof JobREADInstruction)
		{
			node = new NodeRead((JobREADInstruction)instruction, line);
		}
		else if (instruction instanceof JobGeoMod)
		{
			node = new NodeGeoMod((JobGeoMod)instruction, line);
		}
		else if (instruction instanceof JobGeoLib)
		{
			node = new NodeGeoLib((JobGeoLib)instruction, line);
		}
		else if (instruction instanceof JobPatchList)
		{
			node = new NodePatchList((JobPatchList)instruction, line);
		}
		else if (instruction instanceof JobDefinedLibrary)
		{
			if (instruction.isCommentedOut())
			{
				node = new NodeCommentedLibrary((JobDefinedLibrary)instruction, line);
			}
			else
			{
				node = new NodeLibrary((JobDefinedLibrary)instruction, line);
			}
		}
		else if (instruction instanceof JobModule)
		{
			if (instruction.isCommentedOut())
			{
				node = new NodeCommentedModule((JobModule)instruction, line);
			}
			else
			{
				node = new NodeModule((JobModule)instruction, line);
			}
		}

		return node;
	}
	
	@Override
	public boolean add(JobCommentBox commentBox, int index)
	{
		JobObject nextObj = commentBox.getAnchor();
		// index < size-1 keeps index+1 inside the comments list.
		if(nextObj == null && index >= 0 && index <  this.getJobObject().getComments().size() - 1)
		{
			nextObj = this.getJobObject().getComments().get(index + 1);
		}
		if(nextObj == null && this.getJobObject().getInstructions().size() > 0)
		{
			nextObj = this.getJobObject().getInstructions().get(0);
		}
		if (nextObj == null && this.getJobObject().getLoops().size() > 0)
		{
			nextObj = this.getJobObject().getLoops().get(0);
		}
		if(nextObj == null)
		{
			return false;
		}
		Node nextNode = nextObj.getNode();
		
		if (nextNode == null)
		{
			return false;
		}
		
		int cur_comm = this.nodes.indexOf(nextNode);
		// An anchor that is not a direct child, such as one nested in a loop, puts the comment at
		// position 0 while keeping the anchor's line.
		if(cur_comm < 0)
		{
			cur_comm = 0;
		}
		
		int line = nextNode.getStartLine();
		
		NodeRoot node = (NodeRoot)commentBox.getNode();
		if (node == null)
		{
			node = new NodeComment(commentBox, line);
		}
		
		if (node == null)
		{
			return false;
		}
		
		this.add(node, cur_comm);
		
		return true;
	}
	
//-------------------------------------------------------------------------------
//-------------------------------------------------------------------------------

	public int remove(JobObject instruction)
	{
		Node node = instruction.getNode();
		if (node == null)
		{
			return -1;
		}
		
		int index = nodes.indexOf(node);
		if (index == -1)
		{
			return -1;
		}

		List<NodeLeaf> leafs = new ArrayList<>();

		// The leaves leave the root's list as well, or toString would still print the removed
		// text.
		node.getLeafs(leafs);

		removeLeafs(leafs);

		this.nodes.remove(index);

		for (Node chnode: this.nodes)
		{
			if (chnode instanceof NodeComment)
			{
				NodeComment nodeComment = (NodeComment)chnode;
				JobCommentBox comment = nodeComment.getJobObject();
				if ((comment != null) && (comment.getAnchor() == instruction))
				{
					nodeComment.setInstructionAssigned(false);
				}
			}
		}
		
		return index;
	}
	
	@Override
	public int remove(Node node, boolean removeInstruction)
	{
		if (removeInstruction &&
			(node instanceof NodeRoot) &&
			(node.getJobObject() != null))
		{
			if (node.getJobObject() instanceof JobLoop)
			{
				job.removeLoop((JobLoop) node.getJobObject());
				return remove(node.getJobObject());
			}
			else if (node.getJobObject() instanceof JobInstruction)
			{
				JobInstruction instruction = (JobInstruction)node.getJobObject();
				
				job.removeInstruction(instruction, true, false);
				
				instruction.removeVisualizer(job.getBuffer().getVisualizer());
				
				return remove(node.getJobObject());
			}
			else if (node.getJobObject() instanceof JobCommentBox)
			{
				JobCommentBox ins = (JobCommentBox)node.getJobObject();
				
				if (ins.getParent() instanceof JobCommentable)
				{
					((JobCommentable)ins.getParent()).removeComment(ins);
				}
				
				return super.remove(node, removeInstruction);
			}
			else if(node.getJobObject() instanceof JobMasproScript)
			{
				job.disableMaspro();
				return super.remove(node, removeInstruction);
			}
			else if(node.getJobObject() instanceof JobPROCSInstruction)
			{
				JobPROCSInstruction procs = ((JobPROCSInstruction)node.getJobObject());
				
				procs.addVisualizer(job.getBuffer().getVisualizer());
				job.removeProcs(procs);
				
				return super.remove(node, removeInstruction);
			}
		}
		
		// The layout event is sent only when removeInstruction is set and no typed branch above
		// returned.
		if (removeInstruction)
		{
			job.getManager().sendJobEvent(new JobEvent(job, JobEvent.Type.Text_Layout_Changed));
		}
		
		return super.remove(node, removeInstruction);
	}

	@Override
	public boolean add(Node node, int index, boolean assignInstruction)
	{
		if (node == null)
		{
			return false;
		}

		JobObject object = node.getJobObject();
		int objectIndex = 0;

		if (assignInstruction &&
			(node instanceof NodeRoot) &&
			(object != null))
		{
			try
			{
				if (object instanceof JobLoop)
				{
					NodeRoot prev = findPreviousNodeRoot(index, NodeLoop.class);
					
					if (prev != null)
					{
						objectIndex = job.getLoops().indexOf(prev.getJobObject()) + 1;
					}
					
					job.addLoop(objectIndex, (JobLoop)object);

					return add((JobLoop) object, objectIndex);
				}
				else if (object instanceof JobInstruction)
				{
					NodeRoot prev = findPreviousNodeRoot(
						index,
						NodePatchList.class,
						NodePatch.class,
						NodeModule.class,
						NodeRead.class,
						NodeGeoMod.class
					);
					
					if (prev != null)
					{
						objectIndex = job.getInstructions().indexOf(prev.getJobObject()) + 1;
					}
					
					job.addInstruction(objectIndex, (JobInstruction)object, true, false);
					
					((JobInstruction)object).addVisualizer(job.getBuffer().getVisualizer());

					// node_index -1 turns off the explicit-position rule, and shiftNode false
					// keeps the node's own lines.
					return add((JobInstruction) object, objectIndex, false, -1);
				}
				else if(object instanceof JobMasproScript)
				{
					job.setMaspro((JobMasproScript)object);
					
					job.enableMaspro();
				}
				else if(object instanceof JobPROCSInstruction)
				{
					job.addProcs((JobPROCSInstruction)object);
					
					((JobPROCSInstruction)object).addVisualizer(job.getBuffer().getVisualizer());
				}
				else 
				{
					// Serves as a local jump: unrecognised object types skip registration and take
					// the generic path below.
					throw new UndefinedJobObjectException();
				}
				
				return super.add(node, index, assignInstruction);
			}
			catch (UndefinedJobObjectException err) {}
		}

		if (assignInstruction)
		{
			job.getManager().sendJobEvent(new JobEvent(job, JobEvent.Type.Text_Layout_Changed));
		}
		
		return super.add(node, index, assignInstruction);
	}

//-------------------------------------------------------------------------------
//-------------------------------------------------------------------------------

	public Job create(
		DtDictionary dictionary,
		Buffer buffer,
		GSLParser parser)
	throws
		JobException
	{
		job = new Job(dictionary, true);
		job.setNode(this);
		job.setBuffer(buffer);
		job.setParser(parser);

		return job;
	}

//-------------------------------------------------------------------------------
//-------------------------------------------------------------------------------

	public Job assignInstructions()
	throws
		JobException
	{
		return assignInstructions(true);
	}

	public Job assignInstructions(boolean sendEvent)
	throws
		JobException
	{
		List<Node> nodesWrapper = Collections.unmodifiableList(nodes);
		for (Node node: nodesWrapper)
		{
			if (node instanceof NodeProcs)
			{
				((NodeProcs)node).assignInstruction(job, sendEvent);
			}
		}

		pack();

		// pack moves nodes into loops and inserts loop nodes, so the view is taken again; only
		// nodes still at top level are visited in the second pass.
		nodesWrapper = Collections.unmodifiableList(nodes);
		for (Node node: nodesWrapper)
		{
			if (node instanceof NodeReflector &&
					!(node instanceof NodeProcs))
			{
				((NodeReflector)node).assignInstruction(job, sendEvent);
			}
		}

		return job;
	}

	public void assignInstructionsNew()
	{
		List<Node> nodesWrapper = Collections.unmodifiableList(nodes);
		for (Node node: nodesWrapper)
		{
			if (node instanceof NodeReflector)
			{
				((NodeReflector)node).assignInstruction();
			}
		}
	}

//-------------------------------------------------------------------------------
//-------------------------------------------------------------------------------

	public void assignErrorNodes()
	throws
		JobException
	{
		// The Job's correctness is updated before loops attach error nodes; only NodeLoop children
		// are visited.
		job.updateCorrect(null);

		for (Node node: nodes)
		{
			if (node instanceof NodeLoop)
			{
				((NodeLoop)node).assignErrorNodes();
			}
		}
	}

//-------------------------------------------------------------------------------
//-------------------------------------------------------------------------------

	public List<NodeLeaf> getLeafs()
	{
		return leafs;
	}

	public void clearLeafs()
	{
		leafs.clear();
	}

//-------------------------------------------------------------------------------
//-------------------------------------------------------------------------------

	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder();
		
		int line = 0;
		int offset = 0;
		for (NodeLeaf leaf: leafs)
		{
			for (int i = line; i < leaf.getStartLine(); i++)
			{
				offset = 0;
				buffer.append('\n');
			}

			if (offset < leaf.getStartPosition())
			{
				buffer.append(Util.getEmptyString(leaf.getStartPosition() - offset));
			}

			buffer.append(leaf.getValue());

			line = leaf.getStopLine();
			offset = leaf.getStopPosition();
		}

		return buffer.toString();
	}

//-------------------------------------------------------------------------------
//-------------------------------------------------------------------------------

	public void addLeafs(List<NodeLeaf> leafs)
	{
		// Cached bounds are cleared because the set of leaves changes.
		this.stop = null;
		this.start=null;
		
		for (NodeLeaf leaf: leafs)
		{
			// contains uses equals, so duplicates are skipped; each check scans the whole list.
			if (!this.leafs.contains(leaf))
			{
				this.leafs.add(leaf);
			}
		}

		// List.sort is stable, so leaves sharing a line and position keep their insertion order.
		this.leafs.sort(
			(leaf1, leaf2) -> {
				final int line1 = leaf1.getStartLine();
				final int line2 = leaf2.getStartLine();

				if (line1 < line2)
				{
					return -1;
				}
				else if (line1 > line2)
				{
					return 1;
				}

				final int pos1 = leaf1.getStartPosition();
				final int pos2 = leaf2.getStartPosition();

				return Integer.compare(pos1, pos2);
			});
	}

	void removeLeafs(List<NodeLeaf> leafs)
	{
		// Each call removes only the first matching entry; the remaining order is unchanged.
		this.stop = null;
		this.start=null;
		
		for (NodeLeaf leaf: leafs)
		{
			this.leafs.remove(leaf);
		}
	}

//-------------------------------------------------------------------------------
//-------------------------------------------------------------------------------

	// Groups the flat list of top-level nodes into loops (loop begin .. loop end)
	// and attaches structural errors to misplaced nodes.
	public void pack()
	{
		// Only the first root or comment node may be a level; later levels get an error and stay
		// at top level.
		boolean first = true;
		NodeLoop     loop = null;
		
		Set<Short> _loopNumbers = new TreeSet<>();
		
		int index = 0;
		Node node = null;
		
		while(index < nodes.size())
		{
			node = nodes.get(index);
			
			// Nodes that are neither roots nor comments are skipped and never moved into loops.
			if(!(node instanceof NodeRoot) && !(node instanceof NodeComment))
			{
				index++;
				continue;
			}
			
			if (node instanceof NodeLoop)
			{
				// An already built NodeLoop becomes the open loop, so following modules, empties
				// and libraries are pulled into it.
				loop = (NodeLoop)node;
			}

			if (!first && (node instanceof NodeLevel))
			{
				node.add(new GSLError(Translator.translateJobEditor("LEVEL_MUST_FIRST")));
				
				index++;
				continue;
			}
			else if(node instanceof NodeLoopBegin)
			{
				if (loop != null)
				{
					loop.add(new GSLError(Translator.translateJobEditor("LOOP_WITHOUT_END")));
				}

				// The new loop takes the begin node's position, pushing the begin node to index+1;
				// reparent then removes it, and the loop is left at index.
				loop = new NodeLoop(this);
				loop.setRoot(this);

				add(loop, index);
				
				// Loop numbers already seen mark the begin node's second leaf with a duplicate
				// error.
				if(_loopNumbers.contains(loop.getNumber()))
				{
					((NodeLoopBegin)node).getLeaf(1).add(new GSLError(Translator.translateJobEditor("DUPLICATE_LOOP_NUMBER")));
				}
				else
				{
					_loopNumbers.add(loop.getNumber());
				}
				
				reparent(node, loop);
			}
			else if (node instanceof NodeLoopEnd)
			{
				if (loop == null)
				{
					node.add(new GSLError(Translator.translateJobEditor("END_LOOP_WITHOUT_BEGIN")));
				}
				else
				{
					reparent(node, loop);
					
					// reparent removed the end node, so the element after it slid into index; this
					// decrement cancels the index++ below and the loop does not skip it.
					index--;
				}

				loop = null;
			}
			else if ((node instanceof NodeProcs) && (loop != null))
			{
				// A PROCS node closes any open loop with a missing-end error.
				loop.add(new GSLError(Translator.translateJobEditor("LOOP_WITHOUT_END")));
				loop = null;
			}

			if (loop != null)
			{
				if ((node instanceof NodeModule) ||
						(node instanceof NodeEmpty) ||
						(node instanceof NodeLibrary))
				{
					// Reparenting removes the node from nodes, so index is not advanced: the next
					// element has moved into this position.
					reparent(node, loop);
				}
				else if (node instanceof NodeComment &&
						index < nodes.size() - 1)
				{
					// A comment directly before a read stays at top level with that read; a
					// comment as the last element also stays.
					if (!(nodes.get(index + 1) instanceof NodeRead))
					{
						reparent(node, loop);
					}
					else
					{
						index++;
					}
				}
				else
				{
					index++;
				}
			}
			else
			{
				index++;
			}

			first = false;
		}
	}

	@Override
	public boolean splitCurrentLoopFromNode(Node node, int node_index)
	{
		NodeLoop new_loop = new NodeLoop(root);
		new_loop.add(node);
		root.add(new_loop, node_index);
		
		List<Node> to_remove = new ArrayList<>(nodes.size());
		for (int i = node_index + 1; i < nodes.size(); i++)
		{
			Node inode = nodes.get(i);
			if ((inode instanceof NodeLoop) || (inode instanceof NodeProcs))
			{
				break;
			}
			
			to_remove.add(inode);
		}
		
		for (Node int_node: to_remove)
		{
			remove(int_node, true);
			new_loop.add(int_node, true);
		}
		
		return true;
	}

	public Node findNearestKeyNode(int lineIndex)
	{
		for (Node node: nodes)
		{
			if (node instanceof NodeLoop)
			{
				NodeLoop loop = (NodeLoop)node;

				for (Node lnode: loop.nodes)
				{
					if (lnode.getStartLine() <= lineIndex && lnode.getStopLine() >= lineIndex)
					{
						return lnode;
					}
				}
			}
			else if (node instanceof NodeRoot
					&& node.getStartLine() <= lineIndex
					&& node.getStopLine() >= lineIndex)
			{
				return node;
			}
		}

		return null;
	}

	public Node findPreviousKeyNode(int lineIndex)
	{
		Node retval = null;

		for (Node node: nodes)
		{
			if (node instanceof NodeLoop)
			{
				NodeLoop loop = (NodeLoop)node;

				for (Node lnode: loop.nodes)
				{
					if (lnode.getStopLine() < lineIndex)
					{
						retval = lnode;
					}
				}
			}
			else if (node instanceof NodeRoot
					&& node.getStopLine() < lineIndex)
			{
				retval = node;
			}
		}

		return retval;
	}

	private void reparent(Node node, NodeLoop loop)
	{
		this.nodes.remove(node);
		
		loop.nodes.add(node);
		node.parent = loop;
	}
	
	@Override
	public Node getCopy()
	{
		NodeJob copy_node = new NodeJob(job.getDict(), job.getBuffer(), job.getParser());
		for (Node node : nodes)
		{
			Node copy_leaf = node.getCopy();
			copy_node.nodes.add(copy_leaf);
			
			copy_leaf.parent = copy_node;
			copy_leaf.root = copy_node.root;
		}
		
		return copy_node;
	}

	public NodeRoot findParentFor(Node child, int lineIndex)
	{
		if (child instanceof NodeProcs)
		{
			return this;
		}
		
		NodeRoot parent = this;

		for (Node node: nodes)
		{
			if (node instanceof NodeLoop)
			{
				NodeLoop loop = (NodeLoop)node;
				if (loop.getStartLine() < lineIndex)
				{
					parent = loop;
				}
			}
			else if(node instanceof NodeProcs)
			{
				NodeProcs procs = (NodeProcs)node;
				if (procs.getStartLine() < lineIndex)
				{
					parent = this;
				}
			}
		}

		return parent;
	}
	
	@Override
	public boolean replace(Node node_for_remove, Node node_for_insert)
	{
		if (node_for_remove.getJobObject() != null &&
			node_for_insert.getJobObject() != null)
		{
			if ((node_for_remove.getJobObject() instanceof JobInstruction) &&
					(node_for_insert.getJobObject() instanceof JobInstruction))
			{
				if (replaceInstruction(
					(JobInstruction)node_for_remove.getJobObject(),
					(JobInstruction)node_for_insert.getJobObject()))
				{
					int index = remove(node_for_remove);
					if (index >= 0)
					{
						add(node_for_insert, index);
					}
					
					return true;
				}
			}
			else if ((node_for_remove.getJobObject() instanceof JobCommentBox) &&
					(node_for_insert.getJobObject() instanceof JobCommentBox))
			{
				if (replaceComment(
					(JobCommentBox)node_for_remove.getJobObject(),
					(JobCommentBox)node_for_insert.getJobObject()))
				{
					int index = remove(node_for_remove);
					if (index >= 0)
					{
						add(node_for_insert, index);
					}
					
					return true;
				}
			}
			else if((node_for_remove.getJobObject() instanceof JobMasproScript) &&
					(node_for_insert.getJobObject() instanceof JobMasproScript))
			{
				if(replaceMasproScript(
					(JobMasproScript)node_for_remove.getJobObject(), 
					(JobMasproScript)node_for_insert.getJobObject()))
				{
					int index = remove(node_for_remove);
					if(index >= 0)
					{
						add(node_for_insert, index); 
					}
					return true;
				}
			}
			else if((node_for_remove.getJobObject() instanceof JobPROCSInstruction) &&
					(node_for_insert.getJobObject() instanceof JobPROCSInstruction))
			{
				if(replacePROCSInstruction(
					(JobPROCSInstruction)node_for_remove.getJobObject(), 
					(JobPROCSInstruction)node_for_insert.getJobObject()))
				{
					int index = remove(node_for_remove);
					if(index >= 0)
					{
						add(node_for_insert, index); 
					}
					
					return true;
				}
			}
		}
		
		return false;
	}

//-------------------------------------------------------------------------------
//-------------------------------------------------------------------------------
	
	public boolean hasInstructions()
	{
		for (Node node: nodes)
		{
			if (node instanceof NodeComment)
			{
				continue;
			}
			else
			{
				return true;
			}
		}
		
		return false;
	}

	public boolean changeIndex(NodeLoop nodeLoop, int oldIndex, int newIndex)
	{
		if (oldIndex == newIndex)
		{
			return false;
		}
		
		Node prev;
		if (newIndex > 0)
		{
			prev = job.getLoops().get(newIndex - 1).getNode();
			if (prev == null)
			{
				return false;
			}
		}
		else
		{
			prev = getPrevNode();
		}
		
		int index = 0;
		
		final int oldLine = nodeLoop.getStartLine();
		
		int newLine = 0;
		
		int shiftNode = nodeLoop.getStopLine() - oldLine + 1;
		int shiftLoop;
		int start;
		int stop;
		
		if (prev != null)
		{
			newLine = prev.getStopLine() + 1;
			index = this.nodes.indexOf(prev);
		}
		
		// Moving down, the loop was before prev, so after removing it prev sits at index-1 and
		// inserting at index lands just after it.
		if (newIndex > oldIndex)
		{
			shiftLoop = newLine - oldLine - shiftNode;
			shiftNode = -shiftNode;
			start = oldLine + 1;
			stop = newLine - 1;
		}
		else
		{
			shiftLoop = newLine - oldLine;
			if (prev != null)
			{
				// Moving up, prev keeps its position, so the loop goes one past it.
				index++;
			}
			start = newLine;
			stop = oldLine - 1;
		}

		this.nodes.remove(nodeLoop);
		nodeLoop.shiftLine(shiftLoop);

		for (Node node: this.nodes)
		{
			final int line = node.getStartLine();
			if (line >= start && line <= stop)
			{
				node.shiftLine(shiftNode);
			}
		}

		this.nodes.add(index, nodeLoop);
		
		return true;
	}

	public boolean changeIndex(NodeRoot root, int oldIndex, int newIndex)
	{
		if (oldIndex == newIndex ||
			oldIndex < 0 ||
			newIndex < 0 ||
			oldIndex >= nodes.size() ||
			newIndex >= nodes.size())
		{
			return false;
		}

		final int oldLine = root.getStartLine();
		
		final int newLine = nodes.get(newIndex).getStartLine();
		
		int shiftNode = root.getStopLine() - oldLine + 1;
		int shiftRoot;
		int start, stop;
		
		if (newIndex > oldIndex)
		{
			shiftRoot = newLine - oldLine - shiftNode;
			shiftNode = -shiftNode;
			start = oldLine + 1;
			stop = newLine - 1;
		}
		else
		{
			shiftRoot = newLine - oldLine;
			start = newLine;
			stop = oldLine - 1;
		}
		
		this.nodes.remove(oldIndex);
		
		root.shiftLine(shiftRoot);

		for (Node node: this.nodes)
		{
			final int line = node.getStartLine();
			if (line >= start && line <= stop)
			{
				node.shiftLine(shiftNode);
			}
		}
		
		this.nodes.add(newIndex, root);
		
		return true;
	}

//-------------------------------------------------------------------------------
	
	private Node getPrevNode()
	{
		Node prev = null;
		for (Node node: this.nodes)
		{
			if (node instanceof NodeLoop ||
				node instanceof NodeProcs)
			{
				break;
			}
			else if (node instanceof NodeComment)
			{
				continue;
			}
			else
			{
				prev = node;
			}
		}
		
		return prev;
	}
	
//-------------------------------------------------------------------------------
//-------------------------------------------------------------------------------

	private static class UndefinedJobObjectException extends Exception
	{
		private static final long serialVersionUID = 2608480454141456370L;
	}

//-------------------------------------------------------------------------------
	
	public void dump()
	{
		System.out.println("======================================");
		this.dump(0);
	}
	
}
