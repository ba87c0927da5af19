/*
 * Shows one module switch's short value as an editable run of text in the job document and turns
 * keystrokes into edits of that switch and its module. Construction registers with the switch,
 * builds one child element for the value and loads a private keymap that beginEdit installs and
 * commitEdit removes. Typing, Backspace and Delete rewrite the text at once and restart a 200 ms
 * one-shot timer; when it fires, commitValue parses the text into the switch and commits an undo
 * step. Clipboard operations act on value text or, by data flavour, on whole switches, and copying
 * an empty value yields the switch itself.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.JTextComponent.KeyBinding;
import javax.swing.text.Keymap;
import javax.swing.text.TextAction;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobSwitch;
import ru.dorroria.xjob.job.JobVisualizer;
import ru.dorroria.xjob.job.datatransfer.TransferableJobSwitchList;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.telbeza.cluster.xjob.jsTextVisual.JSTextJobViewFactory;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSMultipleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSSingleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.datatransfer.JSTransferHandler;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextPane;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;

public class JSTextModuleSwitchValue extends JSTextVisualizer implements JobVisualizer
{
	/**
	 * Default key bindings, matched to actions by name when the keymap is loaded; Ctrl-K and
	 * Ctrl-Delete both name the transfer handler's cut action, and each digit key names
	 * InsertDigit.
	 */
	private static final KeyBinding[] windowsBindings = new KeyBinding[]
			{new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,0),"MoveRight"),
			        new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,0),"MoveLeft"),
			        new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "Backspace"),
			        new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "Delete"),
			        new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "Repeat"),
			        new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_K, InputEvent.CTRL_DOWN_MASK),
					(String) JSTransferHandler.getCutAction().getValue(Action.NAME)),
				    new KeyBinding (KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.CTRL_DOWN_MASK),
			         (String) JSTransferHandler.getCutAction().getValue(Action.NAME)),
					new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_NUMBER_SIGN,InputEvent.CTRL_DOWN_MASK),
					"AppendComment"),
					new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_3,
					InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "AppendComment"),
					new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_0, 0), "InsertDigit"),
					new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_1, 0), "InsertDigit"),
					new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_2, 0), "InsertDigit"),
					new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_3, 0), "InsertDigit"),
					new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_4, 0), "InsertDigit"),
					new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_5, 0), "InsertDigit"),
					new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_6, 0), "InsertDigit"),
					new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_7, 0), "InsertDigit"),
					new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_8, 0), "InsertDigit"),
					new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_9, 0), "InsertDigit")};

	/**
	 * Chosen when the document's key mapping equals "emacs"; the same as the default set plus
	 * Ctrl-F, Ctrl-B and Ctrl-D as alternatives for MoveRight, MoveLeft and Delete.
	 */
	private static final KeyBinding[] emacsBindings = new KeyBinding[]
			{new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,0),"MoveRight"),
			        new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,0),"MoveLeft"),
			        new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_F,
					InputEvent.CTRL_DOWN_MASK),"MoveRight"),
			        new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_B,
					InputEvent.CTRL_DOWN_MASK),"MoveLeft"),
			        new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "Backspace"),
			        new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "Delete"),
				    new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK), "Delete"),
			        new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "Repeat"),
			        new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_K, InputEvent.CTRL_DOWN_MASK),
					(String) JSTransferHandler.getCutAction().getValue(Action.NAME)),
				    new KeyBinding (KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.CTRL_DOWN_MASK),
			         (String) JSTransferHandler.getCutAction().getValue(Action.NAME)),
					new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_NUMBER_SIGN,InputEvent.CTRL_DOWN_MASK),
					"AppendComment"),
					new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_3,
					InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "AppendComment"),
					new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_0, 0), "InsertDigit"),
					new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_1, 0), "InsertDigit"),
					new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_2, 0), "InsertDigit"),
					new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_3, 0), "InsertDigit"),
					new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_4, 0), "InsertDigit"),
					new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_5, 0), "InsertDigit"),
					new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_6, 0), "InsertDigit"),
					new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_7, 0), "InsertDigit"),
					new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_8, 0), "InsertDigit"),
					new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_9, 0), "InsertDigit")};

	/**
	 * Installed by beginEdit while this switch is edited; its parent is the document's default
	 * keymap, so keys not bound here resolve there.
	 */
	private final Keymap keymap;
	/**
	 * The switch whose value is shown; this visualizer is registered on it in the constructor and
	 * unregistered in kill.
	 */
	private final JobSwitch jobSwitch;
	/**
	 * Owner of the switch, used to find this switch's index when switches are inserted, pasted or
	 * deleted.
	 */
	private final JobModule module;
	/**
	 * Child element holding the value text; buildElements replaces it, so its offsets must be read
	 * afresh after any refresh.
	 */
	private JSTextVisualizer value;
	/**
	 * Debounce for text edits: each edit stops and restarts it, so the switch is set and an undo
	 * step committed only after 200 ms pass with no further edit.
	 */
	private final Timer commitTimer;

	public JSTextModuleSwitchValue(JSTextVisualizer parent, JobModule m, JobSwitch s)
	{
		super(parent);
		module = m;
		jobSwitch = s;
		// Sized for the single value element that buildElements adds.
		children = new ArrayList<>(1);
		jobSwitch.addVisualizer(this);
		buildElements();
		keymap = JTextComponent.addKeymap("SwitchValueMap", document.getDefaultKeymap());
		// loadKeymap pairs each binding with the action in this array whose Action.NAME equals the
		// binding's action name.
		JTextComponent.loadKeymap(keymap, Objects.equals(document.getKeyMapping(),"emacs")?
				        emacsBindings : windowsBindings,
				new Action[]{new JSMultipleAction(new MoveRightAction(), document),
						new JSMultipleAction(new MoveLeftAction(), document),
						new JSMultipleAction(new BackspaceAction(), document),
						new JSMultipleAction(new DeleteAction(), document),
						new JSMultipleAction(new RepeatAction(), document),
						new JSMultipleAction(JSTransferHandler.getCutAction(), document),
						new JSSingleAction(new InsertDigitAction(), document)});
		commitTimer = new Timer(200, e -> commitValue());
		// Without this the timer would fire every 200 ms instead of once per restart.
		commitTimer.setRepeats(false);
	}

	public void buildElements()
	{
		boolean GSLCodingMode = document.getNames() == JSTextJobDocument.Names.GSLCoding;
		// A value of 0 is shown as empty text; commitValue and removeSelectedValueText map empty
		// text back to 0.
		String val = jobSwitch.getValue() == 0 ? "" : String.valueOf(jobSwitch.getValue());
		if (GSLCodingMode)
			value = new JSTextGSLCoding(this, val, true, 0);
		else value = new SwitchValue(this, val);
	}

	public void refresh()
	{
		// Destroys the current children and builds them again from the switch's value, so the text
		// follows the model after an outside change.
		getJobDocument().lockJobListener(this);
		while (getElementCount() > 0) getElement(0).destroy();

		// rebuild after number change
		buildElements();
		paint(true);
		getJobDocument().unlockJobListener(this);
	}

	/**
	 * Clips the text selection to the value's range, deletes those characters and stores the
	 * result straight into the switch, then commits an undo step; the document text is not
	 * rewritten here. Returns the count of characters covered, or 0 when the selection is empty or
	 * lies outside the value. Example: value "1234" at offsets 10 to 14 with selection 11 to 13
	 * leaves "14", sets the switch to 14, puts the caret at 11 and returns 2.
	 */
	private int removeSelectedValueText()
	{
		getJobDocument().lockJobListener(this);
		JSTextPane jSTextPane = document.getTextComponent();
		int start = jSTextPane.getSelectionStart();
		int end = jSTextPane.getSelectionEnd();
		// A selection wholly outside the value is ignored, with a warning only if it is non-empty;
		// the lock is released before each early return.
		if (start > value.getEndOffset() || end < value.getStartOffset())
		{
			if (start != end)
				System.err.println("Ignoring invalid selection range " + start
						+ "," + end + " within " + value.getStartOffset() + "," +
						value.getEndOffset());
			getJobDocument().unlockJobListener(this);
			return 0;
		}

		// Example: selection 8 to 12 against a value at 10 to 14 becomes 10 to 12.
		if (start < value.getStartOffset()) start = value.getStartOffset();
		if (end > value.getEndOffset()) end = value.getEndOffset();
		int nBytes = end - start;
		if (nBytes == 0)
		{
			getJobDocument().unlockJobListener(this);
			return 0;
		}

		try
		{
			int origPos = getDocument().getCaretPosition();
			int offset = value.getStartOffset();
			String currentValue = getDocument().getText(offset, value.getLength());
			// Selection bounds are made relative to the value's start before deleting.
			String newValue = new StringBuilder(currentValue).delete(start - offset, end - offset).toString();
			// If the remaining text is not a valid short, NumberFormatException skips the rest of
			// the block, yet nBytes is still returned, so callers treat the selection as handled.
			jobSwitch.setValue(newValue.isEmpty() ? 0 : Short.valueOf(newValue));
			// keep caret offset after the change
			start = value.getStartOffset() + start - offset;
			document.noteUndoableCaretMove(origPos, start);
			getDocument().setCaretPosition(start, true);
			JobUndoManager.getInstance().commit(jobSwitch.getJob(), JSTextJobViewFactory.class);

		}
		catch (BadLocationException ble)
		{
			System.err.println(ble.getMessage() + " - " + ble.offsetRequested());
			ble.printStackTrace();
		}
		catch (StringIndexOutOfBoundsException be)
		{
			System.err.println(be.getMessage());
			be.printStackTrace();
		}
		catch (NumberFormatException ignored) {}

		getJobDocument().unlockJobListener(this);
		return nBytes;
	}

	private void insertChar(char c)
	{
		insertStr(String.valueOf(c));
	}

	/**
	 * Deletes any selection, then inserts s at the caret, or overwrites the character under it
	 * when insert mode is off, and writes the text back only if the result parses as a short.
	 * Example: "123" with the caret after "1" gives "1423" when inserting and "143" when
	 * overwriting; "32769" is out of range and leaves the text unchanged.
	 */
	public void insertStr(String s)
	{
		getJobDocument().lockJobListener(this);
		try
		{
			removeSelectedValueText();
			String currentValue = getDocument().getText(value.getStartOffset(), value.getLength());
			int origPos = getDocument().getCaretPosition();
			int offset = origPos - value.getStartOffset();
			// The caret must lie within this element; an offset equal to the length appends.
			if (offset >= 0 && offset <= getLength())
			{
				commitTimer.stop();
				String newValue;
				if (document.isInsertModeSet())
				newValue = new StringBuilder(currentValue).insert(offset, s).toString();
				else newValue = new StringBuilder(currentValue).replace(offset, offset+1, s).toString();
				try
				{
					// Parsed only to validate: "-12" passes, while letters or numbers outside
					// -32768 to 32767 throw and the edit is dropped.
					Short.valueOf(newValue);
					document.remove(value.getStartOffset(), value.getLength());

					document.insertString(value.getStartOffset(), newValue, null);
					// The element's length must match the rewritten text or later offsets read
					// from it would be wrong.
					value.setLength(newValue.length());
					value.paint(true);
					// Places the caret just after the inserted text.
					int newPos = value.getStartOffset() + offset + s.length();
					document.noteUndoableCaretMove(origPos, newPos);
					getDocument().setCaretPosition(newPos, true);
					commitTimer.restart();
				}
				catch (NumberFormatException ignored) {}
			}

		}
		catch (BadLocationException ble)
		{
			System.err.println(ble.getMessage() + " - " + ble.offsetRequested());
			ble.printStackTrace();
		}
		getJobDocument().unlockJobListener(this);
	}

	/**
	 * Timer callback that reads the value text and sets the switch, treating empty text as 0 and
	 * each "Ø" character as "0", then puts the caret back at the same distance from the value's
	 * start and commits an undo step. Unparsable text such as a lone "-" leaves the switch
	 * unchanged.
	 */
	private void commitValue()
	{
		getJobDocument().lockJobListener(this);
		try
		{
			int pos = getDocument().getCaretPosition();
			int offset = pos - value.getStartOffset();
			String currentValue = getDocument().getText(value.getStartOffset(), value.getLength());
			if (currentValue.isEmpty()) jobSwitch.setValue((short)0);
			else jobSwitch.setValue(Short.parseShort(currentValue.replaceAll("Ø","0")));
			getDocument().setCaretPosition(value.getStartOffset() + offset,true);
			JobUndoManager.getInstance().commit(jobSwitch.getJob(), JSTextJobViewFactory.class);
		}
		catch (BadLocationException ble)
		{
			System.err.println(ble.getMessage() + " - " + ble.offsetRequested());
			ble.printStackTrace();
		}
		catch (NumberFormatException ignored) {}

		getJobDocument().unlockJobListener(this);
	}

	/**
	 * Inserts the pasted switches in order starting at this switch's index, which places them
	 * before it; the first pasted switch then sits at that index and receives the editing focus.
	 * Example: [a, b] with this being b and pasted [x, y] becomes [a, x, y, b] with focus on x.
	 */
	public void pasteSwitches(ArrayList<JobSwitch> pasted)
	{
		List<JobSwitch> switches = module.getSwitches();
		int index = switches.indexOf(jobSwitch);
		int insertAt = index;
		for (JobSwitch sw : pasted)
			module.insertSwitch(sw, insertAt++);
		JobSwitch firstNew = switches.get(index);
		JSTextVisualizer newVis = document.findVisualizer(firstNew);
		if (newVis != null)
		{
			newVis.startEditing(newVis);
			document.noteUndoableObjectMove(jobSwitch, firstNew);
		}
		JobUndoManager.getInstance().commit(jobSwitch.getJob(), JSTextJobViewFactory.class);
	}

	/**
	 * Adds an empty switch right after this one and moves editing to it; Enter reaches this
	 * through RepeatAction.
	 */
	public void insertSwitch()
	{
		try
		{
			int index = module.getSwitches().indexOf(jobSwitch);
			JobSwitch newSwitch = new JobSwitch(module);
			module.insertSwitch(newSwitch, index + 1);
			JobSwitch focus = module.getSwitches().get(index + 1);
			JSTextVisualizer newVis = document.findVisualizer(focus);
			if (newVis != null)
			{
				newVis.startEditing(newVis);
				document.noteUndoableObjectMove(jobSwitch, focus);
			}
			JobUndoManager.getInstance().commit(jobSwitch.getJob(), JSTextJobViewFactory.class);
		}
		catch (JobException e) { e.printStackTrace(); }
	}

	/**
	 * Removes this switch and moves the caret to a neighbour: the switch that moved into its
	 * index, else the new last switch, else the module itself when none remain. Example: deleting
	 * c from [a, b, c] gives index 2 past the end, so min(2, 1) picks b.
	 */
	public void deleteSwitch()
	{
		List<JobSwitch> switches = module.getSwitches();
		int index = switches.indexOf(jobSwitch);
		// Read while the switch is still in its module; the final undo commit uses it.
		Job job = jobSwitch.getJob();
		module.removeSwitch(jobSwitch);
		JobObject jobModule;
		if (switches.size()>0)
			jobModule = switches.get(Math.min(index, switches.size()-1));
		else jobModule = module;
		JSTextVisualizer newVis = document.findVisualizer(jobModule);
		if (newVis != null)
		{
			document.noteUndoableObjectMove(jobSwitch, jobModule);
			document.setCaretPosition(newVis.getStartOffset(), false);
		}
		JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
	}

	/**
	 * Selects from the caret to the value's end by putting the dot at the end and moving it back
	 * to the caret, then removes that selection; doCut uses this when nothing is selected.
	 */
	public void deleteToEnd()
	{
		int pos = document.getCaretPosition();
		document.setCaretPosition(value.getEndOffset(), true);
		document.getTextComponent().getCaret().moveDot(pos);
		removeSelectedValueText();
	}

	protected void kill()
	{
		super.kill();
		jobSwitch.removeVisualizer(this);
	}

	/**
	 * This visualizer takes focus itself rather than passing it to its child.
	 */
	public JSTextVisualizer assignFocus()
	{
		return this;
	}

	/**
	 * Marks this switch as selected, pulls the caret into its range, installs its keymap and makes
	 * it the document's active visualizer.
	 */
	public boolean beginEdit()
	{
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
	 * Reverses beginEdit's selection highlight and keymap.
	 */
	public boolean commitEdit()
	{
		setSelected(false);
		paint(true);
		document.useDefaultKeymap();
		return true;
	}

	/**
	 * Pulls a caret that left this element back to its nearest end, but only while this visualizer
	 * is the active one.
	 */
	public void checkCaretPosition(int pos)
	{
		if (document.getActiveVisualizer() == this)
		{
			if (pos > getEndOffset())
				document.setCaretPosition(getEndOffset(), true);
			else if (pos < getStartOffset())
				document.setCaretPosition(getStartOffset(), true);
		}
	}

	/**
	 * Text flavour removes the selection, or the text from caret to end if there is none;
	 * switch-list flavour deletes the whole switch; other flavours return null.
	 */
	public Transferable doCut(Transferable t)
	{
		if (t.isDataFlavorSupported(DataFlavor.stringFlavor))
		{
			if (document.getTextComponent().getSelectedText()!=null)
				removeSelectedValueText();
			else deleteToEnd();
			return t;
		}
		if (t.isDataFlavorSupported(TransferableJobSwitchList.JobSwitchListFlavor))
		{
			deleteSwitch();
			return t;
		}
		return null;
	}

	/**
	 * An empty value copies the whole switch, through copySwitch when cutting; otherwise it copies
	 * from the caret to the value's end, regardless of selection. Example: "1234" at 10 to 14 with
	 * the caret at 12 gives "34"; a caret at or past 14 gives null.
	 */
	public Transferable doCopy(boolean forCut)
	{
		int pos = document.getCaretPosition();
		int end = value.getEndOffset();
		try
		{
			if (value.getLength() == 0) return forCut ?
					document.copySwitch(jobSwitch) : new TransferableJobSwitchList(jobSwitch);
			else
				if (end <= pos) return null;
				else return new StringSelection(document.getText(pos, end - pos));
		}
		catch (BadLocationException ble)
		{
			System.err.println(ble.getMessage());
			ble.printStackTrace();
		}
		return null;
	}

	/**
	 * Pasted text goes through insertStr, so it is kept only if the resulting value parses as a
	 * short; pasted switch lists go before this switch.
	 */
	public void doPaste(Transferable t)
	{
		try
		{
			if (t.isDataFlavorSupported(DataFlavor.stringFlavor))
			{
				String pasted = t.getTransferData(DataFlavor.stringFlavor).toString();
				insertStr(pasted);
			}
			else if (t.isDataFlavorSupported(TransferableJobSwitchList.JobSwitchListFlavor))
			{
				@SuppressWarnings("unchecked")
				ArrayList<JobSwitch> pasted = (ArrayList<JobSwitch>) t.getTransferData(TransferableJobSwitchList.JobSwitchListFlavor);
				pasteSwitches(pasted);
			}
		}
		catch (IOException ie) { ie.printStackTrace(); }
		catch (UnsupportedFlavorException ignored) {}
	}

	public void update(JobEvent event)
	{
		// Only Switch_Changed rebuilds the text; other event types are ignored.
		switch (event.getType())
		{
			case Switch_Changed:
				refresh();
				break;

			default:
				break;
		}
	}

	/**
	 * Plain value element in the module switch colour, used when the document's names mode is not
	 * GSLCoding.
	 */
	private static class SwitchValue extends JSTextDeclaration
	{
		SwitchValue(JSTextVisualizer parent, String content)
		{
			super(parent, content);
			setOwnStyle(document.getColour(JSTextColour.ModuleSwitchColour), null, null);
		}
	}

	/**
	 * Steps the caret back one character while the character before it belongs to the value; at
	 * the value's start it moves on to the previous parameter instead.
	 */
	public class MoveLeftAction extends TextAction
	{
		public MoveLeftAction()
		{
			super("MoveLeft");
		}

		public void actionPerformed(ActionEvent e)
		{
			int pos = document.getCaretPosition();
			if (document.getElement(pos - 1) == value)
				document.setCaretPosition(pos - 1, false);
			else document.moveToNextParameter(false);
		}
	}

	public class MoveRightAction extends TextAction {
		public MoveRightAction() {
			super("MoveRight");
		}

		/**
		 * Steps forward while the character at the caret belongs to the value; at the end it moves
		 * to the next parameter.
		 */
		public void actionPerformed(ActionEvent e) {
			int pos = document.getCaretPosition();
			if (document.getElement(pos) == value)
				document.setCaretPosition(pos + 1, false);
			else document.moveToNextParameter(true);
		}
	}

	public class BackspaceAction extends TextAction {
		public BackspaceAction() {
			super("Backspace");
		}

		/**
		 * A selection is removed first and ends the action; otherwise the character before the
		 * caret is deleted, e.g. "123" with the caret after "2" becomes "13" with the caret after
		 * "1". The result is not validated here; commitValue ignores text it cannot parse.
		 */
		public void actionPerformed(ActionEvent e) {
			if (removeSelectedValueText() > 0) return;

			int offset = getDocument().getCaretPosition() - value.getStartOffset();
			// Offset 0 means the caret is at the value's start, with nothing before it to delete.
			if (offset <= 0 || offset > value.getLength()) return;

			getJobDocument().lockJobListener(this);
			try
			{
				commitTimer.stop();
				int origPos = document.getCaretPosition();
				String currentValue = getDocument().getText(value.getStartOffset(), value.getLength());
				String newValue = new StringBuilder(currentValue).deleteCharAt(offset - 1).toString();
			    document.remove(value.getStartOffset(), value.getLength());
				document.insertString(value.getStartOffset(), newValue, null);
				value.setLength(newValue.length());
				value.paint(true);
				int newPos = value.getStartOffset() + offset - 1;
				document.noteUndoableCaretMove(origPos, newPos);
				getDocument().setCaretPosition(newPos, true);
				commitTimer.restart();
			}
			catch (BadLocationException ble)
			{
				System.err.println(ble.getMessage() + " - " + ble.offsetRequested());
				ble.printStackTrace();
			}
			getJobDocument().unlockJobListener(this);
		}
	}

	public class DeleteAction extends TextAction {
		public DeleteAction() {
			super("Delete");
		}

		/**
		 * Like Backspace but deletes the character at the caret, which stays put; an offset equal
		 * to the length means the caret is at the end, so nothing happens.
		 */
		public void actionPerformed(ActionEvent e)
		{
			if (removeSelectedValueText() > 0) return;
		    int offset = getDocument().getCaretPosition() - value.getStartOffset();
			if (offset < 0 || offset >= value.getLength()) return;

			getJobDocument().lockJobListener(this);
			try
			{
				commitTimer.stop();
				int origPos = document.getCaretPosition();
				String currentValue = getDocument().getText(value.getStartOffset(), value.getLength());
				String newValue = new StringBuilder(currentValue).deleteCharAt(offset).toString();
				document.remove(value.getStartOffset(), value.getLength());
				document.insertString(value.getStartOffset(), newValue, null);
				value.setLength(newValue.length());
				value.paint(true);
				int newPos = value.getStartOffset() + offset;
				document.noteUndoableCaretMove(origPos, newPos);
				getDocument().setCaretPosition(newPos, true);
				commitTimer.restart();
			}
			catch (BadLocationException ble)
			{
				System.err.println(ble.getMessage() + " - " + ble.offsetRequested());
				ble.printStackTrace();
			}
			getJobDocument().unlockJobListener(this);
		}
	}

	public class InsertDigitAction extends TextAction
	{
		public InsertDigitAction()
		{
			super("InsertDigit");
		}

		public void actionPerformed(ActionEvent e)
		{
			// Inserts the first character of the action command through the same path as pasted
			// text.
			insertChar(e.getActionCommand().charAt(0));
		}
	}

	public class RepeatAction extends TextAction {
		public RepeatAction() {
			super("Repeat");
		}

		/**
		 * Enter adds a new empty switch after this one rather than editing the value.
		 */
		public void actionPerformed(ActionEvent e) {
			insertSwitch();
		}
	}
}
