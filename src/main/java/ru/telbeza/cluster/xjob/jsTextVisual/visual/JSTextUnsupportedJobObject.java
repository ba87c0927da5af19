/*
 * Shows a job object that has no dedicated editor view as a placeholder. Comments anchored to the
 * object appear as child comment views, followed by one gap that offers two choosers. The first
 * chooser only displays an "unsupported" hint and ignores input. The second turns a typed
 * printable character or pasted plain text into a new comment on the object. Focus goes to the
 * gap, and comment lines or comment boxes pasted on the view itself are passed to the job element
 * with this object as target.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.dorroria.xjob.job.JobCommentBox;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.datatransfer.TransferableJobCommentLineList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobCommentList;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSChooser;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSHint;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSModuleChooser;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;
import ru.telbeza.utils.Translator;

public class JSTextUnsupportedJobObject extends JSTextVisualizer implements JSJobReflecter
{
	private final JobObject jobObject;
	private JSTextVisualizer gap;

	public JSTextUnsupportedJobObject(JSTextVisualizer parent, JobObject obj)
	{
		super(parent);
		// Created before buildContent, which constructs child views with this object as their
		// parent.
		children = new ArrayList<JSTextVisualizer>();
		this.jobObject = obj;
		buildContent();
	}

	public void buildContent()
	{
		int numComments = 0;
		for(JobCommentBox comment : jobObject.getJob().getComments())
		{
			// Identity comparison, so only comments anchored to this exact instance are shown.
			if(comment.getAnchor() == jobObject)
			{
				new JSTextComment(this, comment, jobObject.getJob());
				numComments++;
			}
		}

		ArrayList<JSChooser> choosers = new ArrayList<JSChooser>();
		choosers.add(
				new DummyChooser(
						new JSHint(String.format(
								                 Translator.translateJobEditor("HINT_TODO_WILL_GO"),
								                 jobObject.getClass().getSimpleName()), null))

		            );
		choosers.add(
				new CommentCreator(
						new JSHint(String.format(
								                 Translator.translateJobEditor("HINT_ATTACH_COMMENT"),
								                 jobObject.getClass().getSimpleName()), null))

		            );

		// Kept in a field so assignFocus can hand the cursor to the choosers.
		gap = new JSTextGap(this, "\n", choosers, false);
	}

	@Override
	public JSTextVisualizer assignFocus()
	{
		return gap;
	}

	@Override
	public void doPaste(Transferable t)
	{
		try
		{
			// Comment lines are checked first, so a transferable offering both flavours is pasted
			// as lines.
			if(t.isDataFlavorSupported(TransferableJobCommentLineList.JobCommentLineListFlavor))
			{
				List<String> pasted = (ArrayList<String>)t.getTransferData(TransferableJobCommentLineList.JobCommentLineListFlavor);
				document.getJobElement().pasteCommentLines(pasted, jobObject);
			}
			else if(t.isDataFlavorSupported(TransferableJobCommentList.JobCommentListFlavor))
			{
				List<JobCommentBox> pasted = (ArrayList<JobCommentBox>)t.getTransferData(TransferableJobCommentList.JobCommentListFlavor);
				document.getJobElement().pasteComments(pasted, jobObject);
			}
		}
		catch(UnsupportedFlavorException | IOException fe)
		{
			// A failed read is only printed, and nothing is pasted.
			System.err.println(fe.getMessage());
			fe.printStackTrace();
		}
	}

	private class CommentCreator extends JSChooser
	{
		public CommentCreator(JSHint hint)
		{
			super(hint, JSTextUnsupportedJobObject.this);
		}

		@Override
		public Color getColour()
		{
			return JSTextUnsupportedJobObject.this.document.getColour(JSTextColour.InsertHintColour);
		}

		@Override
		public boolean accepts(char key)
		{
			// Rejects control characters such as Enter, Tab and Backspace, so only visible input
			// starts a comment.
			return !Character.isISOControl(key);
		}

		@Override
		public void choose(char c)
		{
			// The typed character becomes the whole initial text of the new comment on this
			// object.
			JSTextUnsupportedJobObject.this.document.getJobElement().addComment(String.valueOf(c), -1, JSTextUnsupportedJobObject.this.jobObject, JSTextUnsupportedJobObject.this.jobObject.getJob());
		}

		@Override
		public void doPaste(Transferable t)
		{
			// Plain text becomes a comment, and any other flavour falls back to the chooser's
			// default paste.
			if(t.isDataFlavorSupported(DataFlavor.stringFlavor))
			{
				try
				{
					String pasted = t.getTransferData(DataFlavor.stringFlavor).toString();

					JSTextUnsupportedJobObject.this.document.getJobElement().addComment(pasted, 0, JSTextUnsupportedJobObject.this.jobObject, JSTextUnsupportedJobObject.this.jobObject.getJob());
				}
				catch(UnsupportedFlavorException e)
				{
					;
				}
				catch(IOException ie)
				{
					ie.printStackTrace();
				}
			}
			else
				super.doPaste(t);
		}
	}

	private class DummyChooser extends JSModuleChooser
	{
		public DummyChooser(JSHint hint)
		{
			super(hint, JSTextUnsupportedJobObject.this);
		}

		@Override
		public Color getColour()
		{
			return JSTextUnsupportedJobObject.this.document.getColour(JSTextColour.UnsupportedColour);
		}

		/**
		 * Selecting the hint does nothing, because this chooser only exists to show the message.
		 */
		@Override
		public void choose(char c)
		{
			//do nothing here
		}
	}

	@Override
	public JobObject getJobObject()
	{
		return jobObject;
	}

	@Override
	public JobObject getPreviousJobObject()
	{
		// Previous and next both return the parent, so moving in either direction leaves to the
		// enclosing object.
		return jobObject.getParent();
	}

	@Override
	public JobObject getNextJobObject()
	{
		return jobObject.getParent();
	}
}
