/*
 * Shows and edits the file path of one READ instruction as an inline field in a job text document.
 * The constructor registers this visualizer with the instruction, builds a single ReadValue child
 * that holds the path text, and installs a keymap that sends keystrokes to typing, deletion, caret
 * movement, clipboard and instruction-level actions. Typing and Backspace/Delete rewrite the
 * document text at once, but the instruction only gets the new path when commitValue runs, either
 * immediately or from a 200 ms single-shot timer. Removing a selection and browsing write the path
 * to the instruction straight away. The text-changing methods lock the job document's listener for
 * this object around each edit and unlock it afterwards, and update rebuilds the child when the
 * value is changed elsewhere.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.TextAction;

import ru.dorroria.xjob.gui.XJobShowReadContentDialog;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobCommentBox;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobGeoLib;
import ru.dorroria.xjob.job.JobGeoMod;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobPatch;
import ru.dorroria.xjob.job.JobPatchList;
import ru.dorroria.xjob.job.JobREADInstruction;
import ru.dorroria.xjob.job.JobVisualizer;
import ru.dorroria.xjob.job.datatransfer.TransferableJobCommentLineList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobCommentList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobGeoLibList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobGeoModList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobPatchList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobPatchListList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobREADInstructionList;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.telbeza.cluster.xjob.jsTextVisual.JSTextJobViewFactory;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSMultipleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSSingleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.datatransfer.JSTransferHandler;
import ru.telbeza.cluster.xjob.jsTextVisual.dialogs.JSPatchListSelector;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextPane;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;

public class JSTextReadValue extends JSTextVisualizer implements JobVisualizer, JSJobReflecter, JSBrowser {
	public JSTextReadValue(JSTextVisualizer parent, JobREADInstruction instr) {
		super(parent);
		// Sized for one child, because buildContent creates a single ReadValue.
		children = new ArrayList<>(1);
		jreadi = instr;
		// Registration lets update receive the instruction's JobEvents; kill removes it again.
		jreadi.addVisualizer(this);
		buildContent();
		// The document's default keymap is the parent, so keys not bound here fall through to it;
		// unbound typed keys reach DefaultAction.
		keymap = JTextComponent.addKeymap("ValueMap", document.getDefaultKeymap());
		keymap.setDefaultAction(new DefaultAction());
		// loadKeymap matches bindings to actions by action name, so each string in the binding
		// tables must equal a TextAction name given below. Any mapping other than "emacs",
		// including null (Objects.equals is null-safe), selects the windows table.
		JTextComponent.loadKeymap(keymap, Objects.equals(document.getKeyMapping(), "emacs") ? emacsBindings : windowsBindings, new Action[] {
				new JSSingleAction(new ToggleContentAction(), document),
				new JSMultipleAction(new MoveRightAction(), document),
				new JSMultipleAction(new MoveLeftAction(), document),
				new JSMultipleAction(new BackspaceAction(), document),
				new JSMultipleAction(new DeleteAction(), document),
				new JSSingleAction(new InsertReadBeforeAction(), document),
				new JSSingleAction(new InsertReadAfterAction(), document),
				new JSMultipleAction(new ScrollDownAction(), document),
				new JSMultipleAction(new ScrollUpAction(), document),
				new JSMultipleAction(JSTransferHandler.getCutAction(), document),
				new JSSingleAction(new AppendCommentAction(), document)
		} );
		// Each keystroke restarts this timer, so a burst of typing is committed once, 200 ms after
		// the last key.
		commitTimer = new Timer(200, e -> commitValue());
		commitTimer.setRepeats(false);
	}
	
	public void buildContent() {
		// Replaces the child with a fresh ReadValue that shows the instruction's current path;
		// update destroys the old elements before calling this.
		value = new ReadValue(this, jreadi.getPath());
	}
	
	public JSTextVisualizer assignFocus() {
		return this;
	}

	protected void kill() {
		super.kill();
		jreadi.removeVisualizer(this);
	}
	
	/**
	 * Note that edit mode has been entered.
	 * @return If true, edit mode will be entered.  If false, edit mode will not be entered
	 */
	public boolean beginEdit() {
		// Clamps the caret into this element's range before switching keymaps. For example, with
		// the range 10..18, a caret at 5 moves to 10 and a caret at 25 moves to 18.
		setSelected(true);
		paint(true);
		int pos = document.getCaretPosition();
		if (pos < getStartOffset())
			document.setCaretPosition(getStartOffset(), true);
		else if (pos > getEndOffset())
			document.setCaretPosition(getEndOffset(), true);
		document.useKeymap(keymap);
		document.setActiveVisualizer(this);
		return true;
	}

	/**
	 * Note that edit mode has been exited.
	 * @return If true, edit mode will be exited.  If false, edit mode will not be exited
	 */
	public boolean commitEdit() {
		setSelected(false);
		paint(true);
		document.useDefaultKeymap();
		return true;
	}
	
	/**
	 * Acts only while this is the active visualizer, and pulls a caret that left the range back to
	 * the nearer end.
	 */
	public void checkCaretPosition(int pos) {
		if ( document.getActiveVisualizer() == this ) {
			if ( pos > getEndOffset() )
				document.setCaretPosition(getEndOffset(), true);
			else if ( pos < getStartOffset() )
				document.setCaretPosition(getStartOffset(), true);
		}
	}

	public void toggleContent() {
		// The dialog is built once and afterwards only shown or hidden. update clears it, so the
		// next toggle builds a dialog for the new path.
		if ( contentDialog == null ) {
			contentDialog = new XJobShowReadContentDialog(document.getTextComponent().getAncestorWindow(), true, false, jreadi);
			contentDialog.showDialog();
		} else {
			contentDialog.setVisible( !contentDialog.getGUI().isVisible() );
		}
	}
	
	/**
	 * Plain-text cuts remove the selection or, with no selection, the text from the caret to the
	 * value's end, and return t unchanged. An instruction-list cut copies the instruction before
	 * deleting it. Any other flavor returns null.
	 */
	public Transferable doCut(Transferable t) {
		if ( t.isDataFlavorSupported(DataFlavor.stringFlavor) ) {
			if ( document.getTextComponent().getSelectedText() != null )
				removeSelectedValueText();
			else
				deleteToEnd();
			return t;
		}
		if ( t.isDataFlavorSupported(TransferableJobREADInstructionList.JobREADInstructionListFlavor) ) {
			Transferable cutInstructions = document.copyReadInstruction(jreadi);
			delete();
			return cutInstructions;
		}
		return null;
	}
	
	/**
	 * A caret at the value's start copies the whole instruction. Otherwise the text from the caret
	 * to the value's end is copied: with the value at 10..18 and the caret at 13, the 5 characters
	 * from 13 are copied. A caret at or past the end gives null.
	 */
	public Transferable doCopy(boolean forCut) {
		int pos = document.getCaretPosition();
		int end = value.getEndOffset();
		try {
			if ( pos == value.getStartOffset() ) {
				// A cut returns the instruction without moving the caret, because the instruction
				// is about to be deleted.
				if ( forCut )
					return new TransferableJobREADInstructionList(jreadi);
				// Move the caret on to the following instruction before copying this one
				List<JobInstruction> instructions = jreadi.getJob().getInstructions();
				int index = instructions.indexOf(jreadi);
				if ( index < instructions.size() - 1 ) 
				{
					// With no visualizer for the next instruction, or when this is the last
					// instruction, the caret stays put.
					JSTextVisualizer vis = document.findVisualizer(instructions.get(index + 1));
					if ( vis != null )
					{
						// The caret move is recorded and committed as its own undo step before the
						// copy is returned.
						document.noteUndoableCaretMove(document.getCaretPosition(), vis.getStartOffset());
						document.setCaretPosition(vis.getStartOffset(), false);
						JobUndoManager.getInstance().commit(jreadi.getJob(), JSTextJobViewFactory.class);							
					}
				}
				return document.copyReadInstruction(jreadi);				
			}
			if (end <= pos) {
				return null;
			}
			return new StringSelection ( document.getText(pos, end - pos) );
		} catch (BadLocationException ble) {
			// On a bad offset the trace is printed and the method falls through to return null.
			System.err.println( ble.getMessage() );
			ble.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Checks flavors in a fixed order and handles only the first one supported, so plain text wins
	 * over any job-object list. Each list is passed on only when the parent has the matching type;
	 * otherwise the paste does nothing. Comment lines and comment boxes go to the job element with
	 * this instruction as the anchor.
	 */
	public void doPaste(Transferable t) {
		try {
			if ( t.isDataFlavorSupported(DataFlavor.stringFlavor) ) {
				String pasted = t.getTransferData(DataFlavor.stringFlavor).toString();
				paste(pasted);
			} else if ( t.isDataFlavorSupported(TransferableJobREADInstructionList.JobREADInstructionListFlavor) ) {
				@SuppressWarnings("unchecked")
				ArrayList<JobREADInstruction> pasted = (ArrayList<JobREADInstruction>) t.getTransferData(TransferableJobREADInstructionList.JobREADInstructionListFlavor);
				if ( parent instanceof JSTextReadInstruction )
					((JSTextReadInstruction)parent).pasteReadInstructions(pasted);				
			} else if ( t.isDataFlavorSupported(TransferableJobPatchList.JobPatchListFlavor) ) {
				@SuppressWarnings("unchecked")
				ArrayList<JobPatch> pasted = (ArrayList<JobPatch>) t.getTransferData(TransferableJobPatchList.JobPatchListFlavor);
				if ( parent instanceof JSTextReadInstruction )
					((JSTextReadInstruction)parent).pastePatches(pasted);				
			} else if ( t.isDataFlavorSupported(TransferableJobGeoModList.JobGeoModListFlavor) ) {
				@SuppressWarnings("unchecked")
				ArrayList<JobGeoMod> pasted = (ArrayList<JobGeoMod>) t.getTransferData(TransferableJobGeoModList.JobGeoModListFlavor);
				if ( parent instanceof JSTextGeoMod )
					((JSTextGeoMod)parent).pasteGeoMods(pasted);				
			} else if ( t.isDataFlavorSupported(TransferableJobGeoLibList.JobGeoLibListFlavor) ) {
				@SuppressWarnings("unchecked")
				ArrayList<JobGeoLib> pasted = (ArrayList<JobGeoLib>) t.getTransferData(TransferableJobGeoLibList.JobGeoLibListFlavor);
				if ( parent instanceof JSTextGeoLib )
					((JSTextGeoLib)parent).pasteGeoLibs(pasted);				
			} else if (t.isDataFlavorSupported(TransferableJobPatchListList.JobPatchListListFlavor)) {
				@SuppressWarnings("unchecked")
				ArrayList<JobPatchList> pasted = (ArrayList<JobPatchList>) t.getTransferData(TransferableJobPatchListList.JobPatchListListFlavor);
				if ( parent instanceof JSTextPatchList )
					((JSTextPatchList) parent).pastePatchLists(pasted);
			} else if (t.isDataFlavorSupported(TransferableJobCommentLineList.JobCommentLineListFlavor)) {
				@SuppressWarnings("unchecked")
				ArrayList<String> pasted = (ArrayList<String>) t.getTransferData(TransferableJobCommentLineList.JobCommentLineListFlavor);
				document.getJobElement().pasteCommentLines(pasted, jreadi);
			} else if (t.isDataFlavorSupported(TransferableJobCommentList.JobCommentListFlavor)) {
				@SuppressWarnings("unchecked")
				ArrayList<JobCommentBox> pasted = (ArrayList<JobCommentBox>) t.getTransferData(TransferableJobCommentList.JobCommentListFlavor);
				document.getJobElement().pasteComments(pasted, jreadi);
			}
		} catch(UnsupportedFlavorException e) {
		} catch(IOException ie) {
			System.err.println( ie.getMessage() );
			ie.printStackTrace();
		}
	}

	/**
	 * Goes through insertStr, so a paste follows the same insert/overwrite rules and commit timing
	 * as typing.
	 */
	public void paste(String pasted) {
		insertStr(pasted);
	}

	/**
	 * Cancelling the file selector leaves everything unchanged. A chosen file's absolute path is
	 * set directly on the instruction, the caret moves to this element's start, and both changes
	 * are committed as one undo step.
	 */
	@Override
	public void browse() {
		Job job = jreadi.getJob();
		int origPos = document.getCaretPosition();
		File selection = JSPatchListSelector.select(document.getTextComponent());
		if (selection == null)
			return;
		jreadi.setPath(selection.getAbsolutePath());
		document.setCaretPosition(getStartOffset(), false);
		document.noteUndoableCaretMove(origPos,  getStartOffset());
		JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);		
	}
	
	/**
	 * Builds a selection from the caret to the value's end by moving the caret to the end and then
	 * dragging the dot back to pos. removeSelectedValueText then deletes exactly that range; for
	 * example, a caret at 13 in 10..18 removes 13..18.
	 */
	public void deleteToEnd() {
		int pos = document.getCaretPosition();
		document.setCaretPosition(value.getEndOffset(), true);
		document.getTextComponent().getCaret().moveDot(pos);
		removeSelectedValueText();
	}
	
	/**
	 * delete, swap and insert act only when the parent is a JSTextReadInstruction, and are no-ops
	 * otherwise.
	 */
	public void delete() {
		if ( parent instanceof JSTextReadInstruction )
			((JSTextReadInstruction)parent).deleteInstruction();		
	}
	
	public void swap(boolean forwards) {
		if ( parent instanceof JSTextReadInstruction )
			((JSTextReadInstruction)parent).swapInstruction(forwards);		
	}
	
	public void insert(boolean before) {
		if ( parent instanceof JSTextReadInstruction )
			((JSTextReadInstruction)parent).insertInstruction(before);		
	}

	/**
	 * Both ends are inclusive, so a range that touches the value's start or end still counts as
	 * inside it; ReadValue relies on this check.
	 */
	public boolean isReplaceable(int p0, int p1) {
		return (p0 >= value.getStartOffset() && p0 <= value.getEndOffset() && p1 >= value.getStartOffset() && p1 <= value.getEndOffset());
	}
	
	private void insertChar(char c) {
		insertStr(String.valueOf(c));
	}
	
	protected void insertStr(String s) {
		insertStr(s, false);
	}
	
	/**
	 * Any selection is removed first, and that removal commits its own change. In insert mode the
	 * string goes in at the caret. Otherwise it overwrites one character: with "abc" and offset 1,
	 * typing "X" gives "aXbc" or "aXc", and the caret ends at start+2. At the end of the text,
	 * overwrite simply appends, because StringBuilder.replace clamps its end.
	 */
	protected void insertStr(String s, boolean currentThread) {
		getJobDocument().lockJobListener(this);
		try {
			removeSelectedValueText();
			String currentValue = getDocument().getText(value.getStartOffset(), value.getLength());
			currentValue = currentValue.replaceAll("\u00d8", "0");
			int origPos = getDocument().getCaretPosition();
			int offset = origPos - value.getStartOffset();
			// Offsets outside 0..getLength() are ignored without changing anything.
			if ( offset >= 0 && offset <= getLength() ) {
				commitTimer.stop();
				String newValue = document.isInsertModeSet() ? new StringBuilder(currentValue).insert(offset, s).toString() :
								new StringBuilder(currentValue).replace(offset, offset + 1, s).toString();
				// The whole value text is replaced, and the child's length is updated to match
				// before it is repainted.
				document.remove(value.getStartOffset(), value.getLength());
				document.insertString(value.getStartOffset(), newValue, null);
				value.setLength( newValue.length() );
				value.paint(true);
				int newPos = value.getStartOffset() + offset + s.length();
				document.noteUndoableCaretMove(origPos, newPos);
				getDocument().setCaretPosition(newPos, true);
				// currentThread commits at once, for example for a paste that must reach the
				// instruction before the call returns; normal typing defers the commit to the
				// timer.
				if ( currentThread )
					commitValue();
				else
					commitTimer.restart();
			}
		} catch (BadLocationException ble) {
			System.err.println( ble.getMessage() + " - " + ble.offsetRequested() );
			ble.printStackTrace();
		}
		getJobDocument().unlockJobListener(this);		
	}
	
	/**
	 * Called by the timer or directly from insertStr. It writes the displayed text to the
	 * instruction and puts the caret back at the same offset from the value's start, then commits
	 * one undo step.
	 */
	private void commitValue() {
		getJobDocument().lockJobListener(this);
		try {
			int pos = getDocument().getCaretPosition();
			int offset = pos - value.getStartOffset();
			String currentValue = getDocument().getText(value.getStartOffset(), value.getLength());
			jreadi.setPath(currentValue.replaceAll("\u00d8", "0"));
			getDocument().setCaretPosition(value.getStartOffset() + offset, true);
			JobUndoManager.getInstance().commit(jreadi.getJob(), JSTextJobViewFactory.class);
		} catch (BadLocationException ble) {
			System.err.println( ble.getMessage() + " - " + ble.offsetRequested() );
			ble.printStackTrace();
		}		
		getJobDocument().unlockJobListener(this);		
		
	}
	
	/**
	 * Returns the number of characters removed, or 0 when the selection is empty, lies outside the
	 * value, or has no overlap once clamped. The lock is released on every return path.
	 */
	private int removeSelectedValueText() {
		getJobDocument().lockJobListener(this);
		JSTextPane jSTextPane = document.getTextComponent();
		int start = jSTextPane.getSelectionStart();
		int end = jSTextPane.getSelectionEnd();
		// A selection entirely outside the value is reported only if it is non-empty; a bare caret
		// outside is silently ignored.
		if (start > value.getEndOffset() || end < value.getStartOffset()) {
			if ( start != end )
				System.err.println("Ignoring invalid selection range " + start + "," + end + " within " + value.getStartOffset() + "," + value.getEndOffset() );
			getJobDocument().unlockJobListener(this);		
			return 0;
		}
		// Clamps a selection that spills over the value's ends. For example, 8..14 against 10..20
		// becomes 10..14, so 4 characters go and the caret lands on 10.
		if ( start < value.getStartOffset() )
			start = value.getStartOffset();
		if ( end > value.getEndOffset() )
			end = value.getEndOffset();
		int nBytes = end - start;
		if ( nBytes == 0 ) {
			getJobDocument().unlockJobListener(this);		
			return 0;
		}
		try {
			int origPos = getDocument().getCaretPosition();
			int offset = value.getStartOffset();
			String currentValue = getDocument().getText(offset, value.getLength());
			String newValue = new StringBuilder(currentValue).delete(start-offset, end-offset).toString();
			start = value.getStartOffset() + start - offset;
			// Unlike typing, this writes the shortened path to the instruction straight away and
			// commits it as an undo step.
			jreadi.setPath(newValue);
			document.noteUndoableCaretMove(origPos, start);
			getDocument().setCaretPosition(start, true);
			JobUndoManager.getInstance().commit(jreadi.getJob(), JSTextJobViewFactory.class);
		} catch (BadLocationException ble) {
			System.err.println( ble.getMessage() + " - " + ble.offsetRequested() );
			ble.printStackTrace();
		} catch (StringIndexOutOfBoundsException be) {
			System.err.println( be.getMessage() );
			be.printStackTrace();
		}
		getJobDocument().unlockJobListener(this);		
		return nBytes;
	}
	
	@Override
	public JobObject getJobObject() {
		return jreadi;
	}

	/**
	 * Both neighbour lookups cast the parent to JSTextReadInstruction, so they assume that parent
	 * type.
	 */
	@Override
	public JobObject getPreviousJobObject() {
		return ((JSTextReadInstruction)parent).getPreviousJobObject();
	}
	
	@Override
	public JobObject getNextJobObject() {
		return ((JSTextReadInstruction)parent).getNextJobObject();
	}	

	@Override
	public boolean canMoveToStart() {
		// These compare against the child value's offsets, while moveToStart and moveToEnd use
		// this element's own offsets.
		return (document.getCaretPosition() != value.getStartOffset());
	}

	@Override
	public boolean canMoveToEnd() {
		return (document.getCaretPosition() != value.getEndOffset());		
	}

	@Override
	public void moveToStart() {
		document.setCaretPosition(getStartOffset(), true);		
	}

	@Override
	public void moveToEnd() {
		document.setCaretPosition(getEndOffset(), true);
	}
	
	@Override
	public void update(JobEvent event) {
		// Only External_Instruction_Value_Changed is handled, and a null event type throws from
		// requireNonNull. The children are destroyed and rebuilt from the instruction's path, and
		// the dialog is dropped so it is rebuilt for the new value.
		if (Objects.requireNonNull(event.getType()) == JobEvent.Type.External_Instruction_Value_Changed) {
			getJobDocument().lockJobListener(this);
			while ( getElementCount() > 0 )
				getElement(0).destroy();
			buildContent();
			contentDialog = null;
			paint(true);
			getJobDocument().unlockJobListener(this);		
		}
	}	
	
	/**
	 * The instruction whose path is shown; fixed for the life of this visualizer.
	 */
	private final JobREADInstruction jreadi;
	private XJobShowReadContentDialog contentDialog;
	/**
	 * The child that holds the editable path text; it is replaced by each buildContent call.
	 */
	private JSTextVisualizer value;
	private final Keymap keymap;
	private final Timer commitTimer;
	
	/**
	 * Shows the path in the read-details colour and sends its replaceability checks and insertions
	 * back to the owning JSTextReadValue, so text entered through the child takes the same
	 * insertStr path. The cast holds because buildContent always passes this as the parent.
	 */
	private static class ReadValue extends JSTextDeclaration implements JSTextInserter {
		ReadValue(JSTextVisualizer parent, String content) {
			super(parent, content);
			setOwnStyle( document.getColour(JSTextColour.ReadDetailsColour), null, null );
		}
		
		@Override
		public boolean isReplaceable(int p0, int p1) {
			return parent.isReplaceable(p0, p1);
		}
		
		@Override
		public void insertStr(String str, boolean currentThread) {
			((JSTextReadValue)parent).insertStr(str, currentThread);
		}
	}
	
	public class ToggleContentAction extends TextAction {
		public ToggleContentAction() {super("ToggleContent");}
		public void actionPerformed(ActionEvent e) {
			toggleContent();
		}
	}
	
	public class MoveLeftAction extends TextAction { 
		public MoveLeftAction() { super("MoveLeft"); }

		public void actionPerformed(ActionEvent e) {
			int pos = document.getCaretPosition();
			// Steps left while the character before the caret belongs to the value; otherwise it
			// jumps to the previous parameter.
			if ( document.getElement( pos-1 ) == value )
				document.setCaretPosition(pos-1, false);
			else
				document.moveToNextParameter(false);
		}
	}

	public class MoveRightAction extends TextAction { 
		public MoveRightAction() { super("MoveRight"); }

		public void actionPerformed(ActionEvent e) {
			int pos = document.getCaretPosition();
			// Steps right while the character at the caret belongs to the value; otherwise it
			// jumps to the next parameter.
			if ( document.getElement(pos) == value )
				document.setCaretPosition(pos+1, false);
			else
				document.moveToNextParameter(true);
		}
	}
	
	public class AppendCommentAction extends TextAction {
		public AppendCommentAction() { super("AppendComment"); }
		public void actionPerformed(ActionEvent e) {
			// Adds an empty comment anchored to this instruction within its job.
			document.getJobElement().addComment("", -1, jreadi, jreadi.getJob());
		}
	}
	
	public class ScrollDownAction extends TextAction {
		public ScrollDownAction() { super("ScrollDown"); }
		public void actionPerformed(ActionEvent e) {
			// Swaps this instruction forwards; ScrollUp swaps it backwards.
			swap(true);
		}
	}

	public class ScrollUpAction extends TextAction {
		public ScrollUpAction() { super("ScrollUp"); }
		public void actionPerformed(ActionEvent e) {
			swap(false);
		}
	}
	
	public class InsertReadBeforeAction extends TextAction {
		public InsertReadBeforeAction() { super("InsertReadBefore"); }
		public void actionPerformed(ActionEvent e) {
			insert(true);
		}
	}

	public class InsertReadAfterAction extends TextAction {
		public InsertReadAfterAction() { super("InsertReadAfter"); }
		public void actionPerformed(ActionEvent e) {
			insert(false);
		}
	}

	public class BackspaceAction extends TextAction { 
		public BackspaceAction() { super("Backspace"); }

		public void actionPerformed(ActionEvent e) { 
			// A non-empty selection is deleted instead of a single character. Otherwise the
			// character before the caret goes: with "abc" and offset 2 the text becomes "ac" and
			// the caret moves to start+1. Offset 0 does nothing.
			if ( removeSelectedValueText() > 0 )
				return;
			int offset = JSTextReadValue.this.getDocument().getCaretPosition() - value.getStartOffset();
			if ( offset > 0 ) {
				JSTextReadValue.this.getJobDocument().lockJobListener(this);
				try {
					JSTextReadValue.this.commitTimer.stop();
					int origPos = document.getCaretPosition();
					String currentValue = JSTextReadValue.this.getDocument().getText(value.getStartOffset(), value.getLength());
					String newValue = new StringBuilder(currentValue).deleteCharAt(offset-1).toString();
					int newPos = value.getStartOffset()+offset-1;
					document.remove(value.getStartOffset(), value.getLength());
					document.insertString(value.getStartOffset(), newValue, null);
					value.setLength( newValue.length() );
					value.paint(true);
					document.noteUndoableCaretMove(origPos, newPos);
					JSTextReadValue.this.getDocument().setCaretPosition(newPos, true);
					// The instruction is not updated here; the restarted timer commits the
					// shortened text later.
					commitTimer.restart();
				} catch (BadLocationException ble) {
					System.err.println( ble.getMessage() + " - " + ble.offsetRequested() );
					ble.printStackTrace();
				}
				JSTextReadValue.this.getJobDocument().unlockJobListener(this);
			}
		}
    }
	
	public class DeleteAction extends TextAction { 
		public DeleteAction() { super("Delete"); }

		public void actionPerformed(ActionEvent e) { 
			// With no selection, the character under the caret is removed while the caret stays at
			// the same offset. At the end of the value nothing happens.
			if ( removeSelectedValueText() > 0 )
				return;
			int offset = JSTextReadValue.this.getDocument().getCaretPosition() - value.getStartOffset();
			if ( offset < value.getLength() ) {
				JSTextReadValue.this.getJobDocument().lockJobListener(this);
				try {
					JSTextReadValue.this.commitTimer.start();
					int origPos = document.getCaretPosition();
					String currentValue = JSTextReadValue.this.getDocument().getText(value.getStartOffset(), value.getLength());
					String newValue = new StringBuilder(currentValue).deleteCharAt(offset).toString();
					int newPos = value.getStartOffset() + offset;
					document.remove(value.getStartOffset(), value.getLength());
					document.insertString(value.getStartOffset(), newValue, null);
					value.setLength( newValue.length() );
					value.paint(true);
					document.noteUndoableCaretMove(origPos, newPos);
					JSTextReadValue.this.getDocument().setCaretPosition(newPos, true);
					commitTimer.restart();
				} catch (BadLocationException ble) {
					System.err.println( ble.getMessage() + " - " + ble.offsetRequested() );
					ble.printStackTrace();
				}
				JSTextReadValue.this.getJobDocument().unlockJobListener(this);
			}
		}
    }

	/**
	 * Handles keys that no bound action claims. A pending emacs flag swallows exactly one event
	 * and is cleared.
	 */
	public class DefaultAction extends TextAction {
		public DefaultAction() { super("DefaultAction"); }
		
		public void actionPerformed(ActionEvent e) {
			if ( document.emacsAction ){
				document.emacsAction = false;
				return;
			}
			char c = e.getActionCommand().charAt(0);
			// Printable keys without Ctrl are inserted. With multiplyKeyAction at 3, the first
			// call inserts and schedules a repeat (count 2), the second does the same (count 1),
			// and the third only inserts, so the key is typed three times.
			if ( !Character.isISOControl(c) && (e.getModifiers() & ActionEvent.CTRL_MASK) == 0 ) {
				insertChar(c);
				if ( document.multiplyKeyAction > 1 ) {
					// Use invokeLater so that the refresh above can complete 
					SwingUtilities.invokeLater(() -> actionPerformed(e));
					document.multiplyKeyAction--;
				}
			} else {
				// For Ctrl keys the keystroke is looked up by letter. Ctrl+a: 'a' is 97, upper
				// case 65, minus 64 gives 1, and the key code 1+64=65 is rebuilt. A character that
				// is already a control code (not above 64) skips the mapping and gets the same
				// +64.
				if ( (e.getModifiers() & ActionEvent.CTRL_MASK) > 0 )
					if ( c > 64 )
						c = (char) (Character.toUpperCase(c)-64);	// Map a letter to its control code; the key code below adds 64 back
				KeyStroke key = (e.getModifiers() & ActionEvent.CTRL_MASK) > 0 ? KeyStroke.getKeyStroke(c+64, e.getModifiers()) : KeyStroke.getKeyStroke(c, e.getModifiers()); 
				// A beep is given only when none of the three keymaps defines the keystroke; it
				// also resets the repeat count to 1 so a pending repeat stops.
				if ( !keymap.isLocallyDefined(key) && 
						!getDocument().getDefaultKeymap().isLocallyDefined(key) && 
						!getDocument().getCurrentKeymap().isLocallyDefined(key) ) {
					Toolkit.getDefaultToolkit().beep();
					document.multiplyKeyAction = 1;
				}
			}
		}
	}
	
	/**
	 * Cut is bound by the cut action's own NAME so loadKeymap pairs it with the JSTransferHandler
	 * cut action passed in the constructor. AppendComment has two bindings, Ctrl+# and
	 * Ctrl+Shift+3.
	 */
	private static final JTextComponent.KeyBinding[] windowsBindings = {
			new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_DOWN_MASK), "ToggleContent"),
			new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "MoveRight"),
			new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "MoveLeft"),
			new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "Backspace"),
			new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "Delete"),
			new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "InsertReadBefore"),
			new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, KeyEvent.CTRL_DOWN_MASK), "InsertReadAfter"),
			new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.CTRL_DOWN_MASK), "ScrollDown"),
			new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_DOWN_MASK), "ScrollUp"),
			new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_K, KeyEvent.CTRL_DOWN_MASK), (String)JSTransferHandler.getCutAction().getValue(Action.NAME)),
			new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.CTRL_DOWN_MASK), (String)JSTransferHandler.getCutAction().getValue(Action.NAME)),
		new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_NUMBER_SIGN, KeyEvent.CTRL_DOWN_MASK), "AppendComment"),
		new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_3, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK), "AppendComment")

	};
	/**
	 * Same as the windows table, plus Ctrl+F, Ctrl+B and Ctrl+D for right, left and delete.
	 */
	private static final JTextComponent.KeyBinding[] emacsBindings = {
			new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_DOWN_MASK), "ToggleContent"),
			new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "MoveRight"),
			new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "MoveLeft"),
			new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK), "MoveRight"),
			new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.CTRL_DOWN_MASK), "MoveLeft"),
			new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "Backspace"),
			new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "Delete"),
			new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.CTRL_DOWN_MASK), "Delete"),
			new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "InsertReadBefore"),
			new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, KeyEvent.CTRL_DOWN_MASK), "InsertReadAfter"),
			new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.CTRL_DOWN_MASK), "ScrollDown"),
			new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_DOWN_MASK), "ScrollUp"),
			new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_K, KeyEvent.CTRL_DOWN_MASK), (String)JSTransferHandler.getCutAction().getValue(Action.NAME)),
			new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.CTRL_DOWN_MASK), (String)JSTransferHandler.getCutAction().getValue(Action.NAME)),
		new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_NUMBER_SIGN, KeyEvent.CTRL_DOWN_MASK), "AppendComment"),
		new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_3, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK), "AppendComment")
	};
}
