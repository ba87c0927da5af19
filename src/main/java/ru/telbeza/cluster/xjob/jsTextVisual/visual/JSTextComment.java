/*
 * Renders one JobCommentBox as document text: a "#" declaration followed by one JSTextCommentLine
 * per text line, or a lone newline while the comment manager is not displaying comments. It
 * registers as a visualizer on the comment box and its job, and rebuilds its children on refresh
 * or when the number of text lines changes. While active it installs its own keymap: Enter opens a
 * gap for typing a new comment, Ctrl+T and Ctrl+R move the comment among siblings sharing its
 * anchor, and Ctrl+K or Ctrl+Delete cut it. Deleting, pasting, moving and inserting comments
 * change the job model, place the caret and commit the change through JobUndoManager.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.TextAction;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobCommentBox;
import ru.dorroria.xjob.job.JobCommentable;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobIfthnModule;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobVisualizer;
import ru.dorroria.xjob.job.datatransfer.TransferableJobCommentLineList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobCommentList;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.main.Xjob;
import ru.telbeza.cluster.xjob.jsTextVisual.JSTextJobViewFactory;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSMultipleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.datatransfer.JSTransferHandler;
import ru.telbeza.cluster.xjob.jsTextVisual.margin.JSInformationProvider;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSChooser;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSHint;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;
import ru.telbeza.utils.Translator;

/**
 * Display a comment box as part of a job module.
 */
public class JSTextComment extends JSTextVisualizer implements JobVisualizer, JSJobReflecter, JSInformationProvider
{

	/**
	 * Caret offsets assume the text starts prefix.length() + partPrefix.length() characters into
	 * the element, here 1 + 1 = 2.
	 */
	protected static String prefix = "#";
	protected static String partPrefix = " ";
	protected static String blankPrefix = "  ";

	private final JobCommentBox jobCommentBox;

	private final JobCommentable jobCommentable;

	private final Job job;

	/**
	 * Comment text split on newlines with limit -1, so trailing empty lines survive: "a\n" gives
	 * two lines, "a" and "".
	 */
	private String[] commentLines;

	/**
	 * Installed by startEditing and swapped back for the default keymap by stopEditing.
	 */
	private final Keymap keymap;

	public JSTextComment(JSTextVisualizer parent, final JobCommentBox comment, final JobCommentable owner)
	{
		super(parent);

		jobCommentBox = comment;
		jobCommentable = owner;

		job = jobCommentBox.getJob();

		children = new ArrayList<>();

		commentLines = jobCommentBox.getText().split("\\n", -1);

		jobCommentBox.addVisualizer(this);
		jobCommentBox.getJob().addVisualizer(this);

		document.markAsTabbable(this);

		buildElements();

		// The document's default keymap is the parent, so keys not bound here fall through to
		// normal handling.
		keymap = JTextComponent.addKeymap("CommentMap", document.getDefaultKeymap());

		// loadKeymap pairs each binding with the supplied action whose name matches, so the names
		// in bindings must match these actions.
		JTextComponent.loadKeymap(keymap, bindings,
			new Action[] {
			new JSMultipleAction(new ScrollDownAction(), document),
			new JSMultipleAction(new ScrollUpAction(), document),
			new JSMultipleAction(new InsertAction(), document),
			new JSMultipleAction(JSTransferHandler.getCutAction(), document)
			});
	}

	public void buildElements()
	{
		if (Xjob.getCommentManager().isDisplaying())
		{
			// Indentation applies only to modules under an if-then parent when the document
			// indents them, and ELSE, ELSIF and ENDIF sit one level shallower: level 2 with an
			// indent of 4 gives 8, or 4 for ELSE.
			int indent = 0;
			if (document.isIndentIfthns() && jobCommentable instanceof JobModule)
			{
				JobModule owner = (JobModule) jobCommentable;
				JobIfthnModule ifthn = owner.getIfthnParent();
				if (ifthn != null)
				{
					int level = ifthn.getLevel();
					if (JSTextModule.getName(owner).equals("ELSE") || JSTextModule.getName(owner).equals("ELSIF") ||
							JSTextModule.getName(owner).equals("ENDIF"))
						level--;
					indent = document.getIfthnIndent() * level;
				}
			}

			new CommentDeclaration(this, prefix);

			// Comments can have multiple lines
			for (int i = 0; i < commentLines.length; i++)
				new JSTextCommentLine(this, i, commentLines, indent, jobCommentBox, jobCommentable);
		}
		else
			new JSTextSyntax(this, 0, "\n");
	}

	public void refresh()
	{
		// With this element's job listener locked, children are destroyed from index 0 until none
		// remain, which ends only because destroy drops each one from the list.
		getJobDocument().lockJobListener(this);

		// Remove all children.
		while (getElementCount() > 0)
			getElement(0).destroy();

		// New tabbable elements go right after this one.
		document.setTabbableInsertPos(document.findTabbable(this) + 1);

		// New elements are created by buildElements().
		buildElements();

		// Reset to -1 once rebuilding is done, so the insert position set above applies only to
		// elements built here.
		document.setTabbableInsertPos(-1);

		paint(true);

		getJobDocument().unlockJobListener(this);
	}

	public void deleteComment()
	{
		Job job = jobCommentBox.getJob();

		int index = jobCommentable.getComments().indexOf(jobCommentBox);

		int origPos = document.getCaretPosition();

		JobObject anchor = jobCommentBox.getAnchor();
		jobCommentable.removeComment(jobCommentBox);

		// The comment will have disappeared from the list of possible focuses so make sure we choose a good one instead.
		List<JobCommentBox> remaining = new ArrayList<>();
		// Siblings are the remaining comments with the same anchor, and remIndex is the deleted
		// comment's offset among them. For siblings A, B, C at 0..2, deleting B leaves A and C
		// with start 0 and remIndex 1, so focus goes to C. Deleting C gives remIndex 2, which is
		// out of range, so the last sibling, B, gets focus. With no siblings left, focus goes to
		// the anchor, or to the commentable when there is no anchor.
		int startIndex = -1;

		for (JobCommentBox c : jobCommentable.getComments())
			if (c.getAnchor() == anchor)
			{
				remaining.add(c);
				if (startIndex < 0)
					startIndex = jobCommentable.getComments().indexOf(c);
			}

		int remIndex = index - startIndex;

		JobObject focus = remIndex >= 0 && remIndex < remaining.size() ? remaining.get(remIndex) :
				remaining.size() > 0 ? remaining.get(remaining.size() - 1) :
				anchor == null ? jobCommentable : anchor;

		// With no visualizer for the focus, the caret keeps its old offset only if that still lies
		// inside the shrunken document.
		JSTextVisualizer vis = document.findVisualizer(focus);
		if (vis == null)
		{
			if (origPos < document.getLength())
				document.setCaretPosition(origPos, false);
		}
		else
		{
			vis.startEditing(vis);
			document.noteUndoableCaretMove(origPos, document.getCaretPosition());
		}

		JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
	}

	public void pasteComments(ArrayList<JobCommentBox> pasted)
	{
		int index = jobCommentable.getComments().indexOf(jobCommentBox);

		int i;

		// Pasted boxes go in order before this comment, at index, index+1 and so on, each given
		// this comment's parent and anchor.
		for (i = 0; i < pasted.size(); i ++)
		{
			JobCommentBox comment = pasted.get(i);

			comment.setParent(jobCommentBox.getParent());
			comment.setAnchor(jobCommentBox.getAnchor());

			jobCommentable.insertComment(index + i, comment, true);
		}

		// Comment display is switched on so the pasted comments become visible.
		if (!Xjob.getCommentManager().isDisplaying())
			Xjob.getCommentManager().setDisplaying(true);

		// The first pasted box now sits at index; with an empty paste this is the current comment
		// itself.
		JobCommentBox firstNew = jobCommentable.getComments().get(index);
		JSTextVisualizer newVis = document.findVisualizer(firstNew);

		if (newVis != null)
		{
			newVis.startEditing(newVis);
			document.noteUndoableObjectMove(jobCommentBox, firstNew);
		}

		JobUndoManager.getInstance().commit(jobCommentBox.getJob(), JSTextJobViewFactory.class);
	}

	public void pasteCommentLines(ArrayList<String> pasted)
	{
		// Take this comment's lines and add the pasted lines before them
		StringBuilder newLines = new StringBuilder();
		int i;

		// Each pasted line is followed by a newline, then the existing lines are joined: pasted
		// ["x"] and lines ["a","b"] give "x\na\nb".
		for (i = 0; i < pasted.size(); i++)
			newLines.append(pasted.get(i)).append("\n");

		for (i = 0; i < commentLines.length; i++)
		{
			newLines.append(commentLines[i]);

			if (i < commentLines.length - 1)
				newLines.append("\n");
		}

		int origPos = document.getCaretPosition();
		// The caret goes to the first text character after "#" and the space, i.e. start offset +
		// 2.
		int newPos = getStartOffset() + prefix.length() + partPrefix.length();

		jobCommentBox.setText(newLines.toString());

		document.setCaretPosition(newPos, false);
		document.noteUndoableCaretMove(origPos, newPos);
		JobUndoManager.getInstance().commit(jobCommentBox.getJob(), JSTextJobViewFactory.class);
	}

	public void swapComment(final boolean forwards)
	{
		List<JobCommentBox> comments = jobCommentable.getComments();

		// A comment can only be swapped with the comments that share its anchor.
		int index = -1;
		// firstSiblingIndex is the first comment sharing this anchor and siblingCount counts the
		// others; siblings at 2, 3 and 4 allow targets 2..4.
		int firstSiblingIndex = -1;
		int siblingCount = 0;

		for (int i = 0; i < comments.size(); i++)
		{
			JobCommentBox c = comments.get(i);
			if (c == jobCommentBox) index = i;
			if (c.getAnchor() == jobCommentBox.getAnchor())
			{
				if (firstSiblingIndex < 0)
					firstSiblingIndex = i;
				else
					siblingCount++;
			}
		}

		// This should never happen
		if (index < 0)
			return;

		int to = index + (forwards ? 1 : -1);

		// A move past either end of the list, or out of the sibling range, returns without
		// committing anything.
		if (to < 0 || to >= comments.size())
			return;

		if (to < firstSiblingIndex || to > firstSiblingIndex + siblingCount)
			return;

		int origPos = document.getCaretPosition();

		// Removing first shifts later indices down by one, so inserting at to places the comment
		// just past its neighbour in the chosen direction.
		jobCommentable.removeComment(jobCommentBox);
		jobCommentable.insertComment(to, jobCommentBox, true);

		// The visualizer is looked up again after the move, and the caret is put at its start.
		JSTextVisualizer vis = document.findVisualizer(jobCommentBox);
		if (vis != null)
		{
			document.setCaretPosition(vis.getStartOffset(), false);
			document.noteUndoableCaretMove(origPos, vis.getStartOffset());
		}

		JobUndoManager.getInstance().commit(jobCommentBox.getJob(), JSTextJobViewFactory.class);
	}

	public void insertComment()
	{
		// The chooser turns the first printable key typed in the gap into a new comment through
		// insertComment(String).
		ArrayList<JSChooser> choosers = new ArrayList<>();
		choosers.add(new CommentCreator(new JSHint(Translator.translateJobEditor("HINT_NEW_COMMENT"), null)));

		JSTextGap gap = new JSTextGap(this, 0, "\n", choosers, true);
		gap.paint(true);
		document.setCaretPosition(gap.getStartOffset(), false);
	}

	public void insertComment(final String text)
	{
		int origPos = document.getCaretPosition();

		JobCommentBox comment = new JobCommentBox();
		comment.setText(text);
		comment.setAnchor(jobCommentBox.getAnchor());

		// Inserted at this comment's index, so the new comment comes just before it and shares its
		// anchor.
		jobCommentable.insertComment(jobCommentable.getComments().indexOf(jobCommentBox), comment, true);

		JSTextVisualizer vis = document.findVisualizer(comment);

		if (vis != null)
		{
			// The caret lands after the typed text, at start + 1 + 1 + text length; one character
			// gives start + 3.
			int newPos = vis.getStartOffset() + prefix.length() + partPrefix.length() + text.length();
			document.setCaretPosition(newPos, false);
			document.noteUndoableCaretMove(origPos, newPos);
		}

		JobUndoManager.getInstance().commit(jobCommentBox.getJob(), JSTextJobViewFactory.class);
	}

	private class CommentCreator extends JSChooser
	{
		public CommentCreator(final JSHint hint)
		{
			super(hint, JSTextComment.this);
		}

		@Override
		public Color getColour()
		{
			return JSTextComment.this.document.getColour(JSTextColour.InsertHintColour);
		}

		@Override
		public boolean accepts(final char key)
		{
			// Control characters such as Enter or Tab are refused, so they cannot start a comment.
			return !Character.isISOControl(key);
		}

		@Override
		public void choose(final char c)
		{
			JSTextComment.this.insertComment(String.valueOf(c));
		}

		@Override
		public void doPaste(Transferable t)
		{
			// Pasted plain text becomes one new comment, newlines included; other flavours go to
			// the inherited paste.
			if (t.isDataFlavorSupported(DataFlavor.stringFlavor))
			{
				try
				{
					String pasted = t.getTransferData(DataFlavor.stringFlavor).toString();

					JSTextComment.this.insertComment(pasted);
				}
				catch (UnsupportedFlavorException fe) {return;}
				catch (IOException ie)
				{
					System.err.println (ie.getMessage());
					ie.printStackTrace();
				}
			}
			else
				super.doPaste(t);
		}
	}

	// JSTextVisualizer implementation.
	@Override
	protected void kill()
	{
		super.kill();

		jobCommentBox.removeVisualizer(this);
		job.removeVisualizer(this);
	}

	// JSTextVisualizer implementation
	@Override
	public boolean startEditing(final JSTextVisualizer newVis)
	{
		// If this comment is already active, nothing changes. Otherwise the current visualizer
		// must agree to stop; if it refuses, false is returned and this one does not take over.
		JSTextVisualizer current = document.getActiveVisualizer();
		if (current == this)
			return true;

		if (current == null || current.stopEditing())
		{
			setBold(true);
			paint(true);
			document.setCaretPosition(getStartOffset(), true);
			document.useKeymap(keymap);
			document.setActiveVisualizer(this);

			return true;
		}
		return false;
	}

	@Override
	public boolean stopEditing()
	{
		// Never refuses; it unbolds, repaints and restores the default keymap, but does not change
		// the document's active visualizer.
		setBold(false);
		paint(true);
		document.useDefaultKeymap();
		return true;
	}

	// JSTextVisualizer implementation.
	@Override
	public JSTextVisualizer assignFocus()
	{
		return this;
	}

	@Override
	public void mouseSelect(final boolean ctrl)
	{
		jobCommentBox.getJob().setSelectedComment(jobCommentBox);
	}

	// JSTextVisualizer implementation.  Only the prefix is focusable.
	@Override
	public int getFocusableLength()
	{
		return prefix.length();
	}

	/**
	 * Ctrl+K and Ctrl+Delete take the cut action's own name, so loadKeymap matches them to it.
	 */
	private static final JTextComponent.KeyBinding[] bindings = new JTextComponent.KeyBinding[]
	{
		new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "Insert"),
		new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.CTRL_DOWN_MASK), "ScrollDown"),
		new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_DOWN_MASK), "ScrollUp"),
		new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_K, KeyEvent.CTRL_DOWN_MASK),
				(String) JSTransferHandler.getCutAction().getValue(TextAction.NAME)),
		new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.CTRL_DOWN_MASK),
				(String) JSTransferHandler.getCutAction().getValue(TextAction.NAME))
	};

	/**
	 * Ctrl+R moves the comment one place earlier among its siblings.
	 */
	public class ScrollUpAction extends TextAction
	{
		public ScrollUpAction()
		{
			super("ScrollUp");
		}

		@Override
		public void actionPerformed(final ActionEvent e)
		{
			swapComment(false);
		}
	}

	/**
	 * Ctrl+T moves the comment one place later among its siblings.
	 */
	public class ScrollDownAction extends TextAction
	{
		public ScrollDownAction()
		{
			super("ScrollDown");
		}

		@Override
		public void actionPerformed(final ActionEvent e)
		{
			swapComment(true);
		}
	}

	public class InsertAction extends TextAction
	{
		public InsertAction()
		{
			super("Insert");
		}

		@Override
		public void actionPerformed(final ActionEvent e)
		{
			insertComment();
		}
	}

	@Override
	public Transferable doCut(final Transferable t)
	{
		// Only a comment-list cut is handled: the comment is deleted and a copy of it is returned;
		// any other flavour yields null.
		if (t.isDataFlavorSupported(TransferableJobCommentList.JobCommentListFlavor))
		{
			deleteComment();
			return document.copyComment(jobCommentBox);
		}
		else
			return null;
	}

	@Override
	public Transferable doCopy(final boolean forCut)
	{
		// For a cut, a transferable of this box alone is built and the caret stays put.
		if (forCut)
			return new TransferableJobCommentList(jobCommentBox);
		else
		{
			// Move the caret to the next comment before copying.
			List<JobCommentBox> comments = jobCommentable.getComments();

			int index = comments.indexOf(jobCommentBox);

			// Otherwise the caret moves to the next comment in the commentable's list, whatever
			// its anchor, and the move is committed as an undo step; for the last comment the
			// caret stays where it is.
			if (index < comments.size() - 1)
			{
				JSTextVisualizer vis = document.findVisualizer(comments.get(index + 1));
				if (vis != null)
				{
					document.noteUndoableCaretMove(document.getCaretPosition(), vis.getStartOffset());
					document.setCaretPosition(vis.getStartOffset(), false);
					JobUndoManager.getInstance().commit(jobCommentBox.getJob(), JSTextJobViewFactory.class);
				}
			}

			return document.copyComment(jobCommentBox);
		}
	}

	@Override
	public void doPaste(final Transferable t)
	{
		// Whole comments are inserted before this one, comment lines are prepended to its text,
		// and other flavours are ignored.
		if (t.isDataFlavorSupported(TransferableJobCommentList.JobCommentListFlavor))
		{
			try
			{
				if (t.isDataFlavorSupported(TransferableJobCommentList.JobCommentListFlavor))
				{
					ArrayList<JobCommentBox> pasted =
						(ArrayList) t.getTransferData(TransferableJobCommentList.JobCommentListFlavor);
					pasteComments(pasted);
				}
			}
			catch (UnsupportedFlavorException | IOException fe)
			{
				System.err.println (fe.getMessage());
				fe.printStackTrace();
			}
		}
		else if (t.isDataFlavorSupported(TransferableJobCommentLineList.JobCommentLineListFlavor))
		{
			try
			{
				if (t.isDataFlavorSupported(TransferableJobCommentLineList.JobCommentLineListFlavor))
				{
					ArrayList<String> pasted =
						(ArrayList) t.getTransferData(TransferableJobCommentLineList.JobCommentLineListFlavor);
					pasteCommentLines(pasted);
				}
			}
			catch (UnsupportedFlavorException | IOException fe)
			{
				System.err.println (fe.getMessage());
				fe.printStackTrace();
			}
		}
	}

	@Override
	public String getMessage()
	{
		// Each line gets a "# " marker and lines are joined with <br>: "a\nb" gives "# a<br># b".
		return "# " + jobCommentBox.getText().replaceAll("\\n", "<br># ");
	}

	@Override
	public boolean hasError()
	{
		return false;
	}

	@Override
	public String getStatus()
	{
		return null;
	}

	@Override
	public boolean hasWarning()
	{
		return false;
	}

	@Override
	public boolean hasComment()
	{
		// True only while inline comments are hidden.
		return !Xjob.getCommentManager().isDisplaying();
	}

	@Override
	public void update(JobEvent event)
	{
		switch (event.getType())
		{
			case Comment_Box_Text_Changed:
			{
				// Children are rebuilt only when the line count changes; with the same count, only
				// the stored array is replaced.
				String[] lines = jobCommentBox.getText().split("\\n", -1);

				if (lines.length != commentLines.length)
				{
					this.commentLines = lines;
					refresh();
				}
				else
				{
					this.commentLines = lines;
				}

				break;
			}

			case Comment_Box_Selected:
				// Selected when the event names this box and deselected otherwise, then repainted.
				setSelected(event.getData() == jobCommentBox);
				paint(true);
				break;
		}
	}

	private static class CommentDeclaration extends JSTextDeclaration
	{
		CommentDeclaration(final JSTextVisualizer parent, final String content)
		{
			// Appended at the parent's current element count, after any existing children, in the
			// comment colour.
			super(parent, content, parent.getElementCount());

			setOwnStyle(document.getColour(JSTextColour.CommentColour), null, null);
		}
	}

	@Override
	public JobObject getJobObject()
	{
		return this.jobCommentBox;
	}

	@Override
	public JobObject getPreviousJobObject()
	{
		// Both neighbours resolve to the anchor's parent, or to the box's own parent when it has
		// no anchor.
		return jobCommentBox.getAnchor() != null ? jobCommentBox.getAnchor().getParent() : jobCommentBox.getParent();
	}

	@Override
	public JobObject getNextJobObject()
	{
		return jobCommentBox.getAnchor() != null ? jobCommentBox.getAnchor().getParent() : jobCommentBox.getParent();
	}
}
