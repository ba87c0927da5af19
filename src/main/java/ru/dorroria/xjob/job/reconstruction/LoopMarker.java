/*
 * Mutable marker for a group of loop nodes: marker code, number and priority, where -1 means
 * unset, plus the nodes that carry this marker.
 */
package ru.dorroria.xjob.job.reconstruction;

import java.util.ArrayList;
import java.util.List;

class LoopMarker {
	private short marker = -1;
	private short number = -1;
	private int priority = -1;
	private final List<JobModuleNode> nodes = new ArrayList<JobModuleNode>();
	
	LoopMarker() {
	}
	
	LoopMarker(short marker) {
		this.marker = marker;
	}	
	
	LoopMarker(short marker, short number) {
		this.marker = marker;
		this.number = number;
	}
	
	short getMarker() {
		return marker;
	}
	
	void setMarker(short marker) {
		this.marker = marker;
	}
	
	short getNumber() {
		return number;
	}
	
	void setNumber(short number) {
		this.number = number;
	}
	
	int getPriority() {
		return priority;
	}
	
	void setPriority(int priority) {
		this.priority = priority;
	}
	
	List<JobModuleNode> getNodes() {
		return nodes;
	}
	
	/**
	 * Adds only nodes whose getMarker() returns this very object, each at most once, so the list
	 * never holds duplicates.
	 */
	void add(JobModuleNode node) {
		if (node.getMarker() == this && !nodes.contains(node)) {
			nodes.add(node);
		}
	}
	
	/**
	 * Returns to the unset state of the no-argument constructor so the object can be reused.
	 */
	void reset() {
		marker = -1;
		number = -1;
		priority = -1;
		nodes.clear();
	}	
}
