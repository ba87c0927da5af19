/*
 * Tree node with no job object: getJobObject returns null, setJobObject ignores its argument, and
 * copies keep only the parent.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.job.JobObject;

public class NodeEmpty extends NodeRoot {
	
	public NodeEmpty() {}

	public NodeEmpty(NodeRoot _parent) {
		super(_parent);
	}

	@Override
	public JobObject getJobObject() {
		return null;
	}

	@Override
	public void setJobObject(JobObject _object) {}

	@Override
	public Node getCopy() {
		return new NodeEmpty(this.parent);
	}
}
