/*
 * Wraps a job module as a graph node whose edges are its connected buffers. Each node keeps only
 * the input and output buffers that have at least one opposite buffer, and derives its predecessor
 * and successor nodes from the owners of those opposite buffers. A node stores itself in the
 * module's data object, so the static getNode methods find or create one node per module, and
 * createNode resets an existing node instead of replacing it. Neighbours nested deeper in
 * conditional blocks are mapped to their enclosing block at the node's own level. The loop marker,
 * priority and cached neighbour lists are per-node state that reset clears.
 */
package ru.dorroria.xjob.job.reconstruction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobAuxBuffer;
import ru.dorroria.xjob.job.JobBufferIterator;
import ru.dorroria.xjob.job.JobBufferable;
import ru.dorroria.xjob.job.JobIfthnModule;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobMainBuffer;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobUtilities;

/**
 * Представление модуля задания. В классе хранятся ссылки на буфера.
 */
class JobModuleNode {
	protected List<JobBufferable> inputBuffers = new ArrayList<JobBufferable>();
	protected List<JobBufferable> outputBuffers = new ArrayList<JobBufferable>();
	/**
	 * Built lazily by getPrev/getNext and set back to null by reset so they are rebuilt from the
	 * current buffers.
	 */
	private List<JobModuleNode> prevNodes = null;
	private List<JobModuleNode> nextNodes = null;	
	protected JobModule module;
	private LoopMarker marker = null;
	/**
	 * -1 means no priority assigned; reset restores it.
	 */
	private int priority = -1;
	
	enum CallLoopType {INPUT, OUTPUT}
	
	JobModuleNode(JobModule module) {			
		this.module = module;
		// Registering here is what lets getNode(module, false) return this node later.
		module.getData().obj = this;
		initBufferLists();
	}
	
	boolean isFirst() {
		return getPrev().isEmpty();
	}
	
	LoopMarker getMarker() {
		return marker;
	}
	
	void setMarker(LoopMarker marker) {
		this.marker = marker;
	}
	
	short getLoopMarker() {
		return marker == null ? -1 : marker.getMarker();
	}
	
	/**
	 * Needs a marker set beforehand via setMarker; unlike the getters, there is no null check.
	 */
	void setLoopMarker(short marker) {
		this.marker.setMarker(marker);
	}

	short getLoopNumber() {
		return marker == null ? -1 : marker.getNumber();
	}
	
	void setLoopNumber(short number) {
		marker.setNumber(number);
	}	
	
	int getPriority() {
		return priority;
	}
	
	void setPriority(int priority) {
		this.priority = priority;
	}
	
	/**
	 * Level of the node is the level of the enclosing conditional block, or 0 at top level.
	 */
	short getLevel() {
		return (module.getIfthnParent() == null) ? 
			0 : 
			module.getIfthnParent().getLevel();
	}	
	
	JobIfthnNode getParentNode() {
		return (getLevel() == 0) ? 
			null :
			(JobIfthnNode)getNode(module.getIfthnParent());
	}
	
	/**
	 * A node reaches itself trivially; otherwise the nodes that NodeIterator yields along outputs
	 * are searched for the target.
	 */
	boolean existPathTo(JobModuleNode node) {
		if (this == node) { 
			return true;
		}
		
		NodeIterator iterator = new NodeIterator(this, NodeIterator.Type.OUTPUT);
		JobModuleNode next = iterator.getNode();
		while (next != null) {
			if (next == node) {
				return true;
			}
			next = iterator.getNode();
		}
		return false;
	}
	
	/**
	 * True when any buffer of this module has an opposite buffer that the given block reports as
	 * belonging to the given branch.
	 */
	boolean isConnectedWith(JobIfthnModule ifthn, JobIfthnModule.Branch branch) {
		JobBufferIterator it = new JobBufferIterator(getModule());
		JobBufferable buffer = it.next();
		while (buffer != null) {
			for (JobBufferable opstBuffer : buffer.getOppositeBuffers()) {
				if (ifthn.getBranch(opstBuffer) == branch) {
					return true;
				}
			}
			buffer = it.next();
		}
		return false;
	}	
	
	boolean hasCallLoop(CallLoopType type) {
		List<JobBufferable> buffers = null;
		switch (type) {
			case INPUT:
				buffers = inputBuffers;
				break;
			case OUTPUT:
				buffers = outputBuffers;
				break;
		}
		if (buffers == null) return false;
		for (JobBufferable buffer : buffers) {
			if (JobUtilities.hasCallLoop(buffer)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Emptiness is rechecked because buffers may have been disconnected since the lists were
	 * built.
	 */
	boolean hasMainInput() {
		for (JobBufferable buffer : inputBuffers) {
			if (buffer instanceof JobMainBuffer && !isEmpty(buffer)) {
				return true;
			}
		}
		return false;
	}
	
	JobBufferable hasAuxiliaryInput() {		
		for (JobBufferable buffer : inputBuffers) {
			if (buffer instanceof JobAuxBuffer && 
				((JobAuxBuffer)buffer).isInput() && 
				!isEmpty(buffer)) {
				return buffer;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first output buffer that feeds the given node's module, or null.
	 */
	JobBufferable getBuffer(JobModuleNode node) {	
		for (JobBufferable buffer : outputBuffers) {
			for (JobBufferable oppositeBuffers : buffer.getOppositeBuffers()) {
				if (oppositeBuffers.getOwner() == node.getModule()) {
					return buffer;
				}
			}
		}		 
		return null;
	}

	List<JobModuleNode> getPrev() {
		if (prevNodes == null) {
			prevNodes = new ArrayList<JobModuleNode>();
			for (JobBufferable buffer : inputBuffers) {
				addNode(prevNodes, buffer); 
			}
		}
		return prevNodes;
	}
	
	List<JobModuleNode> getNext() {
		if (nextNodes == null) {			
			nextNodes = new ArrayList<JobModuleNode>();
			for (JobBufferable buffer : outputBuffers) {
				addNode(nextNodes, buffer); 
			}			
		}
		return nextNodes;
	}	
	
	// TODO: Сортировка - статическая, без использования this. Куда-то сдвинуть. 
	private void sortNodesByFlowPosition(List<JobModuleNode> nodes) {
		// Any node without a usable position (Integer.MIN_VALUE coordinates) leaves the list
		// unsorted. Otherwise the sort is by X descending, e.g. X values 10, 30, 20 become 30, 20,
		// 10.
		for (JobModuleNode node : nodes) {
			if (node == null || node.getModule() == null ||
				node.getModule().getX() == Integer.MIN_VALUE ||
				node.getModule().getY() == Integer.MIN_VALUE) {
				return;
			}
		}
		nodes.sort(new Comparator<JobModuleNode>() {
			@Override
			public int compare(JobModuleNode node1, JobModuleNode node2) {									
				return -1 * node1.getModule().getX().compareTo(node2.getModule().getX());
			}
		});
	}
	
	JobModule getModule() {
		return module;
	}
	
	JobLoop getLoop() {
		JobObject loop = module.getParent();
		if (loop instanceof JobLoop) {
			return (JobLoop)loop;
		} else {
			return null;
		}
	}
	
	void reset() {
		marker = null;
		inputBuffers.clear();
		outputBuffers.clear();
		prevNodes = null;
		nextNodes = null;
		priority = -1;
		initBufferLists();
	}
	
	/**
	 * Each opposite owner is mapped to the node at this node's level; duplicates are not filtered,
	 * and links that lead back to this node are dropped.
	 */
	protected void addNode(List<JobModuleNode> nodes, JobBufferable buffer) {
		List<JobBufferable> oppositeBuffers = buffer.getOppositeBuffers(); 
		for (JobBufferable oppositeBuffer : oppositeBuffers) {
			JobModuleNode node = getNode(oppositeBuffer.getOwner(), getLevel()); 
			if (node != this) {
				nodes.add(node);
			}
		}
	}
		
	/**
	 * Auxiliary buffers are added first, so the main input and output always come last in their
	 * lists.
	 */
	protected void initBufferLists() {
		for (JobAuxBuffer auxiliaryBuffer : module.getAuxiliaryBuffers()) {
			if (isEmpty(auxiliaryBuffer)) {
				continue;
			}
			if (auxiliaryBuffer.isInput()) {
				inputBuffers.add(auxiliaryBuffer);
			} else {
				outputBuffers.add(auxiliaryBuffer);	
			}
		}
		if (!isEmpty(module.getInput())) {
			inputBuffers.add(module.getInput());
		}
		if (!isEmpty(module.getOutput())) {
			outputBuffers.add(module.getOutput());
		}	
	}
	
	protected boolean isEmpty(JobBufferable buffer) {
		return buffer.getOppositeBuffers().isEmpty();
	}
	
	@Override 
	public String toString() {
		return "Node of module: " + module.toString() + ", level = " + getLevel();
	}
	
	static JobModuleNode getNode(JobModule module) {
		return getNode(module, true);
	}
	
	/**
	 * A module whose parent block is at another level is replaced by its enclosing block of level
	 * + 1. A top-level module matches only level 0; null is returned when neither applies.
	 */
	static JobModuleNode getNode(JobModule module, short level) {
		if (getNode(module) == null) {
			return null;
		}	
		if (module.getIfthnParent() == null) {					
			if (level != 0) {
				return null;
			}
		} else if (module.getIfthnParent().getLevel() != level) {
			module = getIfthnOf(module, (short)(level + 1));
		}
		if (module != null) {
			return getNode(module, true);
		}
		return null;
	}
	
	/**
	 * Only visible top-level modules get nodes here; nested ones are created on demand through
	 * getNode.
	 */
	static void createNodes(Job job) {
		for (JobLoop loop : job.getLoops()) {
			for (JobModule module : loop.getModules()) {	
				if (JobUtilities.isVisible(module) && module.getIfthnParent() == null) {
					createNode(module);
				}
			}
		}		
	}	
	
	/**
	 * Walks up the enclosing blocks and stops at null as soon as it passes below the requested
	 * level.
	 */
	static JobIfthnModule getIfthnOf(JobModule module, short level) {
		JobIfthnModule ifthn = module.getIfthnParent();		
		while (ifthn != null) {
			if (ifthn.getLevel() < level) {
				return null;
			} else if (ifthn.getLevel() == level) {
				return ifthn;
			}			
			ifthn = ifthn.getIfthnParent();
		}
		return null;
	}	
	
	/**
	 * Passing false avoids creating a node just to reset it.
	 */
	static void resetNode(JobModule module) {
		JobModuleNode node = getNode(module, false);
		if (node != null) {
			node.reset();
		}
	}
	
	private static JobModuleNode getNode(JobModule module, boolean create) {
		if (module.getData().obj == null && create) {
			return createNode(module);
		} 
		return ((JobModuleNode)module.getData().obj); 
	}
		
	/**
	 * Compound conditional modules get a JobIfthnNode. An existing node is reset in place, so
	 * references held to it stay valid.
	 */
	private static JobModuleNode createNode(JobModule module) {
		if (JobUtilities.isCompoundIfthn(module)) { 
			if (getNode(module, false) == null) {
				new JobIfthnNode((JobIfthnModule)module);	
			} else {
				getNode(module, false).reset();
			}
		} else if (getNode(module, false) == null) {
			new JobModuleNode(module);
		} else {
			getNode(module, false).reset();
		}
		return getNode(module, false);
	}
}
