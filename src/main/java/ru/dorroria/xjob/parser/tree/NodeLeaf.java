/*
 * Base leaf of the parse tree: a text value, an optional GSL text and a start/stop stream span,
 * all mapped to XML attributes and elements. Every value constructor funnels into the six-argument
 * one, which copies the given positions and registers the leaf with its parent unless add is
 * false. Callers then relay spans with the position and shift methods, and navigate upward through
 * getOwner and getModule.
 */
package ru.dorroria.xjob.parser.tree;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.parser.GSLStreamState;

public class NodeLeaf extends Node {
	@XmlAttribute(required = true)
	protected String value;

	@XmlAttribute
	protected String gsl_value;

	@XmlElement(name = "start", namespace = "ru.dorroria.xjob.parser")
	protected GSLStreamState  start;
	@XmlElement(name = "stop", namespace = "ru.dorroria.xjob.parser")
	protected GSLStreamState  stop;

	NodeLeaf(){}

	NodeLeaf(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop){
		this(parent, value, null, start, stop, true);
	}

	NodeLeaf(NodeRoot parent, String value, String gsl_value, GSLStreamState start, GSLStreamState stop){
		this(parent, value, gsl_value, start, stop, true);
	}

	NodeLeaf(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop, boolean add){
		this(parent, value, null, start, stop, add);
	}

	/**
	 * Start and stop are stored as fresh GSLStreamState objects built from the arguments, so later
	 * edits to the caller's states do not move this leaf.
	 */
	NodeLeaf(NodeRoot parent, String value, String gsl_value, GSLStreamState start, GSLStreamState stop, boolean add){
		super(parent);
		this.value=value;
		this.gsl_value = gsl_value;
		if (start != null ) this.start = new GSLStreamState(start);
		if (stop != null )  this.stop = new GSLStreamState(stop);
		if (parent != null && add) parent.add(this);
	}

	/**
	 * Start and stop share one object and the leaf has no parent; isKey relies on this sharing.
	 */
	NodeLeaf(GSLStreamState state ){
		start = state;
		stop = state;
	}

	/**
	 * Position getters, shiftLine, expand, shiftPosition and dump with a positive indent read both
	 * fields unguarded, so they need this to hold.
	 */
	boolean isValid() {
		return  (start != null && stop != null);
	}

	void setRoot(NodeJob root) {
		this.root = root;
	}

	public GSLStreamState getStart() {
		return start;
	}

	public int getStartLine() {
		return start.getLine();
	}

	public int getStartPosition() {
		return start.getPosition();
	}

	public GSLStreamState getStop() {
		return stop;
	}

	public int getStopLine() {
		return stop.getLine();
	}

	public int getStopPosition() {
		return stop.getPosition();
	}

	/**
	 * A leaf contributes only itself when leaves are collected into the list.
	 */
	protected void getLeafs(List<NodeLeaf> leafs){
		leafs.add(this);
	}

	public String getValue() {
		return value;
	}

	/**
	 * Falls back to getValue, so subclasses that override getValue also change the GSL text.
	 */
	public String getGSLValue() {
		return (gsl_value == null) ? getValue() : gsl_value ;
	}

	/**
	 * Moves only columns: start becomes position and stop sits after the value, e.g. position 4
	 * with value "abc" gives stop 7; a null value gives zero width.
	 */
	void setPosition(int position){
		if (!isValid()) return;
		start.setPosition(position);
		if (value != null)
			stop.setPosition(position + value.length());
		else
			stop.setPosition(position);
	}

	/**
	 * Places the leaf on the given line, then advances the caller's state to the stop column, so
	 * repeated calls lay leaves end to end; e.g. state (2,0) and value "ab" give span 0..2 and
	 * leave the state at column 2.
	 */
	void setPosition(GSLStreamState position){
		if (!isValid()) return;
		start.setLine(position.getLine());
		start.setPosition(position.getPosition());
		stop.setLine(position.getLine());
		if (value != null)
			stop.setPosition(position.getPosition() + value.length());
		else
			stop.setPosition(position.getPosition());
		position.setPosition(stop.getPosition());
	}

	public void shiftLine(int line){
		start.setLine(start.getLine()+line);
		stop.setLine(stop.getLine()+line);
	}

	/**
	 * Moves only the stop line, so the span grows or shrinks by that many lines.
	 */
	public void expand(int line){
		stop.setLine(stop.getLine()+line);
	}


	/**
	 * Identity test: true when both fields are one object, as the single-state constructor sets
	 * them, or when both are null.
	 */
	boolean isKey() {
		return (start == stop);
	}

	/**
	 * Climbs from this leaf until the next parent is a NodeJob or NodeLoop and returns that child;
	 * with neither ancestor, the topmost node is returned.
	 */
	public Node getOwner() {
		Node parent;
		for (parent = this; parent.parent() != null; parent = parent.parent()) {
			if (parent.parent() instanceof NodeJob)
				break;
			if (parent.parent() instanceof NodeLoop)
				break;
		}
		return parent;
	}

	public Node getCopy() {
		return new NodeLeaf (parent, value, gsl_value, new GSLStreamState(start), new GSLStreamState(stop), false);
	}

	public JobObject getJobObject() {
		return null;
	}

	public void setJobObject(JobObject obj) {}

	public String toString(){ return getValue(); }

	/**
	 * Search starts at the parent, so the nearest NodeModule ancestor or null results.
	 */
	NodeModule getModule() {
		Node node = parent;
		while (node != null) {
			if (node instanceof NodeModule)
				return (NodeModule) node;
			node = node.parent();
		}
		return null;
	}

	/**
	 * Replaces both states with new objects, so a leaf whose start and stop were shared no longer
	 * satisfies isKey afterwards.
	 */
	void shiftPosition(int position){
		start = new GSLStreamState(start.getLine(), start.getPosition()+position);
		stop = new GSLStreamState(stop.getLine(), stop.getPosition()+position);
	}


	public void clearPositions(){

	}

	/**
	 * A positive indent prints padding, class name, value, an asterisk on errors and the
	 * start-to-stop lines; zero or negative prints only the class name and marker.
	 */
	public void dump(int indent){

		if (indent >  0){
			System.out.println(
					String.format("%" + indent + "s"," ") +
					getClass().getSimpleName() +
					" " + toString() +
					((hasErrors() == true) ? " * " : " " )+
					getStartLine() +
					"->" + getStopLine()
			);
		} else {
			System.out.println(
					getClass().getSimpleName() + ((hasErrors() == true) ? "*" : "" )
			);
		}
	}
}
