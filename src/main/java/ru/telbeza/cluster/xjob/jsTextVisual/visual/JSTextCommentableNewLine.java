/*
 * Emits a newline and then a JSTextComment for each comment of the holder whose anchor is one of
 * the given anchors, ordered by anchor and then by the holder's comment list. It registers as a
 * visualizer on the holder. It rebuilds all its children whenever the holder reports a comment
 * added or removed under one of those anchors. kill undoes the registration.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.util.ArrayList;
import java.util.List;

import ru.dorroria.xjob.job.JobCommentBox;
import ru.dorroria.xjob.job.JobCommentable;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobVisualizer;

/**
 * Display a new line followed by the comments attached to the given anchors.
 */
public class JSTextCommentableNewLine extends JSTextVisualizer implements JobVisualizer
{
	private final JobCommentable holder;

	private final List<JobObject> anchors;

	public JSTextCommentableNewLine(JSTextVisualizer parent, final JobCommentable owner, final JobObject anchor)
	{
		super(parent);

		anchors = new ArrayList<>();

		holder = owner;
		anchors.add(anchor);

		children = new ArrayList<>();

		holder.addVisualizer(this);

		buildElements();
	}

	public JSTextCommentableNewLine(JSTextVisualizer parent, final JobCommentable owner, final List<JobObject> anchors)
	{
		super(parent);

		this.anchors = new ArrayList<>();

		holder = owner;
		this.anchors.addAll(anchors);

		children = new ArrayList<>();

		holder.addVisualizer(this);

		buildElements();
	}

	public void buildElements()
	{
		new JSTextSyntax(this, -1, "\n");

		// Only display the comments whose anchor is one of ours.
		for (JobObject anchor : anchors)
			for (JobCommentBox c : holder.getComments())
				if (c.getAnchor() == anchor)
					new JSTextComment(this, c, holder);
	}

	public void refresh()
	{
		// Destroys element 0 until none remain, then rebuilds, all with this element's job
		// listener locked.
		getJobDocument().lockJobListener(this);

		// Remove all children.
		while (getElementCount() > 0)
			getElement(0).destroy();

		// New elements are created by buildElements().
		buildElements();

		getJobDocument().unlockJobListener(this);
	}

	// JobListener implementation.
	@Override
	public void update(JobEvent event)
	{
		switch (event.getType())
		{
			case Comment_Box_Added:
				if (event.getJobSource() == holder)
				{
					// For an added box, the event data is its index in the holder's list.
					JobCommentBox box = holder.getComments().get((Integer) event.getData());

					if (anchors.contains(box.getAnchor()))
						refresh();
				}
				break;

			case Comment_Box_Removed:
				if (event.getJobSource() == holder)
				{
					// For a removed box, the event data is the box itself, since it is no longer
					// in the list.
					JobCommentBox box = (JobCommentBox) event.getData();

					if (anchors.contains(box.getAnchor()))
						refresh();
				}
				break;
		}
	}

	// JSTextVisualizer implementation
	@Override
	protected void kill()
	{
		super.kill();

		holder.removeVisualizer(this);
	}
}
