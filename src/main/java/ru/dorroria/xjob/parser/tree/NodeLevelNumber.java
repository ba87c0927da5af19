/*
 * Leaf holding a level number whose stop column is recomputed from the start whenever the value
 * changes.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.parser.GSLStreamState;

public class NodeLevelNumber extends NodeLeaf {
	public NodeLevelNumber(){
		super();
	}

	public NodeLevelNumber(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop){
		this(parent, value, start, stop, true);
	}

	/**
	 * Needs both positions set; e.g. start column 3 and value "12" move stop to column 5, while
	 * null leaves zero width.
	 */
	void setValue(String value){
		this.value = value;
		if (value != null)
			stop.setPosition(start.getPosition() + value.length());
		else
			stop.setPosition(start.getPosition());
	}

	/**
	 * Private add flag lets getCopy build a detached copy while public construction always joins
	 * the parent.
	 */
	private NodeLevelNumber(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop, boolean add){
		super(parent, value, start, stop, add);
	}

	public Node getCopy(){
		return new NodeLevelNumber (parent, value, new GSLStreamState(start), new GSLStreamState(stop), false);
	}
}
