/*
 * Shows a job parameter's value as a range of editable text in the job document and keeps the two
 * in step. While the value is active, keys go through its own keymap to the actions at the end of
 * the class; they edit the text range and restart a 200 ms timer. When the timer fires, or the
 * value is committed or left, commitValue writes the text into the parameter. Changes made to the
 * parameter elsewhere arrive through update and are redrawn by refresh. Menus, check boxes, loop
 * and library numbers are picked from a popup list or stepped through with scroll rather than
 * typed.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.JTextComponent.KeyBinding;
import javax.swing.text.Keymap;
import javax.swing.text.TextAction;

import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.dict.DtParCallLoop;
import ru.dorroria.dict.DtParCheckBox;
import ru.dorroria.dict.DtParFile;
import ru.dorroria.dict.DtParLibrary;
import ru.dorroria.dict.DtParMenu;
import ru.dorroria.dict.DtParMenuItem;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobLibrary;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobParMenu;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValueEvent;
import ru.dorroria.xjob.job.JobValueState;
import ru.dorroria.xjob.job.JobValueVisualizer;
import ru.dorroria.xjob.job.JobViolation;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.telbeza.cluster.xjob.jsTextVisual.JSTextJobViewFactory;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSMultipleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSSingleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.datatransfer.JSTransferHandler;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextPane;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSAutoCompleteChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSAutoCompleteListener;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSAutoCompleteMenu;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSLibriNumberChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSLoopChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSPopupOptionChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSSuggestedValueChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSProperty;
import ru.telbeza.toolkit.gui.palette.management.PVRFileChooser;
import ru.telbeza.utils.Translator;

/**
 * Визуализатор значения параметра: редактируемый текст значения.
 * Набранный текст записывается в параметр после короткой паузы (или при выходе из значения);
 * значения меню, флажков, номеров циклов и библиотек выбираются из всплывающего списка.
 * Без собственного текста (конструктор без содержимого) служит основой составных визуализаторов значения.
 */
public class JSTextValue extends JSTextVisualizer implements JSBrowser, JobValueVisualizer, JSAutoCompleteListener {

	/**
	 * Each binding maps a key to an action name. loadKeymap in the constructor links a binding to
	 * the action whose name matches, so a new key needs an action with the same name in that
	 * array.
	 */
	private static final KeyBinding[] windowsBindings = {
			new KeyBinding(KeyStroke.getKeyStroke("RIGHT"), "MoveRight"),
			new KeyBinding(KeyStroke.getKeyStroke("LEFT"), "MoveLeft"),
			new KeyBinding(KeyStroke.getKeyStroke("BACK_SPACE"), "Backspace"),
			new KeyBinding(KeyStroke.getKeyStroke("DELETE"), "Delete"),
			new KeyBinding(KeyStroke.getKeyStroke("ENTER"), "Commit"),
			new KeyBinding(KeyStroke.getKeyStroke("ESCAPE"), "Revert"),
			new KeyBinding(KeyStroke.getKeyStroke("control SPACE"), "Choose"),
			new KeyBinding(KeyStroke.getKeyStroke("control T"), "ScrollDown"),
			new KeyBinding(KeyStroke.getKeyStroke("control R"), "ScrollUp"),
			new KeyBinding(KeyStroke.getKeyStroke("control K"), (String) JSTransferHandler.getCutAction().getValue(Action.NAME)),
			new KeyBinding(KeyStroke.getKeyStroke("control DELETE"), (String) JSTransferHandler.getCutAction().getValue(Action.NAME)) };

	/**
	 * Used when the document's key mapping is "emacs". It adds control F, B and D as aliases of
	 * the arrow and delete keys.
	 */
	private static final KeyBinding[] emacsBindings = {
			new KeyBinding(KeyStroke.getKeyStroke("RIGHT"), "MoveRight"),
			new KeyBinding(KeyStroke.getKeyStroke("LEFT"), "MoveLeft"),
			new KeyBinding(KeyStroke.getKeyStroke("control F"), "MoveRight"),
			new KeyBinding(KeyStroke.getKeyStroke("control B"), "MoveLeft"),
			new KeyBinding(KeyStroke.getKeyStroke("BACK_SPACE"), "Backspace"),
			new KeyBinding(KeyStroke.getKeyStroke("DELETE"), "Delete"),
			new KeyBinding(KeyStroke.getKeyStroke("control D"), "Delete"),
			new KeyBinding(KeyStroke.getKeyStroke("ENTER"), "Commit"),
			new KeyBinding(KeyStroke.getKeyStroke("control SPACE"), "Choose"),
			new KeyBinding(KeyStroke.getKeyStroke("control T"), "ScrollDown"),
			new KeyBinding(KeyStroke.getKeyStroke("control R"), "ScrollUp"),
			new KeyBinding(KeyStroke.getKeyStroke("control K"), (String) JSTransferHandler.getCutAction().getValue(Action.NAME)),
			new KeyBinding(KeyStroke.getKeyStroke("control DELETE"), (String) JSTransferHandler.getCutAction().getValue(Action.NAME)) };

	// параметр, значение которого показывается
	protected final JobParameter jparam;
	// значение можно удалить вместе с его повторением группы
	private final boolean deleteRepeats;
	// визуализатор показывает текст значения сам
	private final boolean textual;
	/**
	 * Holds one keymap per textual value; it is null for the composite base. beginEdit relies on
	 * that null to refuse editing.
	 */
	private final Keymap keymap;
	/**
	 * Fires once, 200 ms after the last edit, because every edit calls restart. It is null for the
	 * composite base, so code that any instance can reach checks for null first.
	 */
	private final Timer commitTimer;
	// своя запись в параметр: её события не перерисовывают значение
	private boolean committing = false;
	/**
	 * Created on first use by showChoices and reused afterwards, being filled again each time.
	 */
	private JSAutoCompleteMenu popup = null;
	/**
	 * Static, so every value shares one chooser and the last directory stays selected between
	 * uses.
	 */
	private static JFileChooser fileChooser = null;

	/**
	 * Основа составного визуализатора значения: свой текст не показывает
	 */
	protected JSTextValue(JSTextVisualizer parent, JobParameter param, boolean deleteRepeats) {
		// The composite base puts no text into the document and has no keymap or timer. Methods
		// that need either one check textual or null first.
		super(parent);
		this.jparam = param;
		this.deleteRepeats = deleteRepeats;
		this.textual = false;
		this.keymap = null;
		this.commitTimer = null;
		// Registers the visualizer so the parameter's events reach update.
		jparam.addVisualizer(this);
	}

	/**
	 * Визуализатор текста значения
	 * @param content показываемый текст значения
	 */
	public JSTextValue(JSTextVisualizer parent, JobParameter param, boolean deleteRepeats, String content) {
		// Builds the text form: it inserts the content at the visualizer's start offset and
		// records its length, then sets up the keymap and the commit timer.
		super(parent);
		this.jparam = param;
		this.deleteRepeats = deleteRepeats;
		this.textual = true;
		jparam.addVisualizer(this);

		// The insertion runs while the job listener is locked for this visualizer, as every other
		// text change in this class does.
		document.lockJobListener(this);
		try {
			document.insertString(getStartOffset(), content, null);
			setLength(content.length());
		} catch (BadLocationException ble) {
			System.err.println(ble.getMessage() + " - " + ble.offsetRequested());
			ble.printStackTrace();
		}
		document.unlockJobListener(this);
		setOwnStyle(Color.BLACK, null, null);

		// addKeymap gives the map the document's default keymap as its parent, so keys bound in
		// neither array still fall through to it.
		keymap = JTextComponent.addKeymap("ValueMap", document.getDefaultKeymap());
		// Receives every key that no binding handles, and typed characters above all.
		keymap.setDefaultAction(new DefaultAction());
		JTextComponent.loadKeymap(keymap,
				Objects.equals(document.getKeyMapping(), "emacs") ? emacsBindings : windowsBindings,
				new Action[] {
						new JSMultipleAction(new MoveRightAction(), document),
						new JSMultipleAction(new MoveLeftAction(), document),
						new JSMultipleAction(new BackspaceAction(), document),
						new JSMultipleAction(new DeleteAction(), document),
						new JSSingleAction(new CommitAction(), document),
						new JSSingleAction(new RevertAction(), document),
						new JSSingleAction(new ChooseAction(), document),
						new JSMultipleAction(new ScrollAction("ScrollDown", true), document),
						new JSMultipleAction(new ScrollAction("ScrollUp", false), document),
						new JSMultipleAction(JSTransferHandler.getCutAction(), document)
				});

		// The timer does not repeat, so a burst of typing ends in a single write to the parameter.
		commitTimer = new Timer(200, e -> commitValue());
		commitTimer.setRepeats(false);
	}

	/**
	 * Считает включённые повторения группы
	 */
	public static int countEnabledOccurences(List<JobOccurence> occurrences) {
		// Only occurrences with isEnable count. deleteRepeat compares this count with the group's
		// minimum.
		int count = 0;
		for (JobOccurence occ : occurrences)
			if (occ.isEnable())
				++count;
		return count;
	}

	/**
	 * Меню Tango с двумя пунктами "истина" и "ложь" работает как флажок
	 */
	public static boolean isTangoBooleanParameter(DtParameter spec) {
		// Skips items with a null or empty name and the translated "none" hint. Every other item
		// must be a true or false name, and the result is true only when exactly two were counted.
		// For example, the items "", TRUE and FALSE give a count of 2 and so true.
		if (!(spec instanceof DtParMenu))
			return false;
		int named = 0;
		for (DtParMenuItem item : ((DtParMenu) spec).getItems()) {
			String name = item.getName();
			if (name == null || name.isEmpty() || name.equals(Translator.translateJobEditor("HINT_NONE")))
				continue;
			if (!isTrueName(name) && !isFalseName(name))
				return false;
			++named;
		}
		return named == 2;
	}

	/**
	 * Accepts the configured true value or "TRUE", with case ignored, so "true" also matches.
	 */
	private static boolean isTrueName(String name) {
		return name.equalsIgnoreCase(JSProperty.TRUE_VALUE) || name.equalsIgnoreCase("TRUE");
	}

	private static boolean isFalseName(String name) {
		return name.equalsIgnoreCase(JSProperty.FALSE_VALUE) || name.equalsIgnoreCase("FALSE");
	}

	public JobParameter getParameter() {
		return jparam;
	}

	// значение выбирается из списка, а не набирается
	private boolean isChoice() {
		// Typed text is never stored for these parameters: commitValue restores the value and
		// typing opens the list instead.
		DtParameter spec = jparam.getDtParameter();
		return spec instanceof DtParMenu || isCheckBox();
	}

	private boolean isCheckBox() {
		DtParameter spec = jparam.getDtParameter();
		// Specs that are also DtParAuxBuffer or DtParCallLoop do not count as check boxes, even
		// though they pass the DtParCheckBox test.
		return spec instanceof DtParCheckBox && !(spec instanceof DtParAuxBuffer) && !(spec instanceof DtParCallLoop);
	}

	/**
	 * Typing and deleting need a text range and a parameter that is not disabled; otherwise the
	 * insert and delete methods beep.
	 */
	private boolean isEditable() {
		return textual && jparam.getState() != JobValueState.DISABLED;
	}

	private String getText() throws BadLocationException {
		return document.getText(getStartOffset(), getLength());
	}

	/**
	 * Заменяет показываемый текст
	 */
	private void replaceText(String text) throws BadLocationException {
		// Removes the old range and inserts the new text at the same start offset, then resets the
		// length so the end offset follows the new text.
		document.remove(getStartOffset(), getLength());
		document.insertString(getStartOffset(), text, null);
		setLength(text.length());
		paint(true);
	}

	/**
	 * Перечитывает значение из параметра
	 */
	public void refresh() {
		// A dead visualizer no longer owns a range in the document, so it is not rewritten.
		if (!textual || dead)
			return;
		String val = JSTextParameter.buildValueString(document, jparam);
		// A parameter without a displayable value shows as an empty range.
		if (val == null)
			val = "";
		getJobDocument().lockJobListener(this);
		try {
			// Rewrites the text only when it differs. This leaves the caret and the selection
			// alone on events that change nothing visible.
			if (!val.equals(getText())) {
				// The caret is clamped into the new range. For example, a caret at 20 with the
				// value now spanning 10 to 14 lands on 14.
				int pos = document.getCaretPosition();
				replaceText(val);
				if (document.getActiveVisualizer() == this)
					document.setCaretPosition(Math.max(getStartOffset(), Math.min(pos, getEndOffset())), true);
			}
		} catch (BadLocationException ble) {
			ble.printStackTrace();
		}
		getJobDocument().unlockJobListener(this);
	}

	public boolean beginEdit() {
		// Only the composite base has no keymap, and it cannot be edited this way.
		if (keymap == null)
			return false;
		setSelected(true);
		paint(true);
		// Moves the caret into the value if it lies outside it: before the start it goes to the
		// start, past the end it goes to the end.
		int pos = document.getCaretPosition();
		if (pos < getStartOffset())
			document.setCaretPosition(getStartOffset(), true);
		else if (pos > getEndOffset())
			document.setCaretPosition(getEndOffset(), true);
		document.useKeymap(keymap);
		document.setActiveVisualizer(this);
		return true;
	}

	public boolean commitEdit() {
		// Writes any text still waiting on the timer before the keymap is swapped back, so the
		// last keystrokes are not lost.
		if (commitTimer != null && commitTimer.isRunning()) {
			commitTimer.stop();
			commitValue();
		}
		setSelected(false);
		paint(true);
		document.useDefaultKeymap();
		return true;
	}

	/**
	 * Записывает набранный текст в параметр
	 */
	private void commitValue() {
		// The timer can fire after the visualizer has been destroyed; a dead one writes nothing.
		if (dead)
			return;
		String text;
		try {
			// Slashed zeroes shown on screen are turned back into plain zeroes before storing.
			text = getText().replaceAll("Ø", "0");
		} catch (BadLocationException ble) {
			ble.printStackTrace();
			return;
		}
		String old = jparam.getValue();
		// Nothing is written when the text matches the stored value. The exception is a parameter
		// holding no value while non-empty text shows, where the text is written so the parameter
		// gets it.
		if (text.equals(old == null ? "" : old) && (jparam.isContainValue() || text.isEmpty()))
			return;
		// For menus and check boxes, typed non-empty text is dropped and the stored value is shown
		// again. Empty text still clears the parameter.
		if (isChoice() && !text.isEmpty()) {
			refresh();
			return;
		}
		setParameterValue(text);
	}

	private void setParameterValue(String text) {
		// While this flag is set, update ignores the event caused by this write, so the text being
		// typed is not redrawn from the parameter. The finally block clears the flag even when
		// setValue throws.
		committing = true;
		try {
			jparam.setValue(text);
		} finally {
			committing = false;
		}
		// Each write is one undo step.
		JobUndoManager.getInstance().commit(jparam.getJob(), JSTextJobViewFactory.class);
	}

	@Override
	public void checkCaretPosition(int pos) {
		// Confines the caret to the value only while this value is the active one.
		if (document.getActiveVisualizer() != this)
			return;
		if (pos > getEndOffset())
			document.setCaretPosition(getEndOffset(), true);
		else if (pos < getStartOffset())
			document.setCaretPosition(getStartOffset(), true);
	}

	/**
	 * Проверяет значение параметра и помечает ошибку
	 */
	public void checkViolation() {
		// Old errors and the highlight are cleared first, so a value that has become correct shows
		// no mark. Disabled parameters are not checked.
		clearErrors();
		removeErrorHighlight();
		if (jparam.getState() == JobValueState.DISABLED)
			return;
		try {
			jparam.checkViolation();
		} catch (JobViolation violation) {
			addError(violation.getMessage());
			addErrorHighlight(getStartOffset(), getEndOffset());
		}
	}

	@Override
	public boolean isReplaceable(int start, int end) {
		// Only edits that lie wholly inside the value's own range can replace text.
		return textual && start >= getStartOffset() && end <= getEndOffset();
	}

	private void insertChar(char c) {
		insertStr(String.valueOf(c));
	}

	protected void insertStr(String s) {
		if (!isEditable()) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		// Any selection inside the value is removed first, so typed text replaces it.
		getJobDocument().lockJobListener(this);
		removeSelectedValueText();
		int offset = document.getCaretPosition() - getStartOffset();
		// A caret outside the value inserts nothing.
		if (offset >= 0 && offset <= getLength()) {
			commitTimer.stop();
			if (document.isSlashedZeroes())
				s = s.replace('0', 'Ø');
			// In insert mode the range is empty. In overwrite mode it covers as many characters as
			// are typed, cut short at the end. For example, "1234" with the caret at 1 and "ab"
			// typed becomes "1ab234" in insert mode and "1ab4" in overwrite mode.
			replaceValueText(offset, document.isInsertModeSet() ? offset : Math.min(offset + s.length(), getLength()), s);
		}
		getJobDocument().unlockJobListener(this);
	}

	/**
	 * Заменяет символы значения с from по to (не включая) строкой s, ставит курсор за ней
	 * и перезапускает таймер записи в параметр
	 */
	private void replaceValueText(int from, int to, String s) {
		getJobDocument().lockJobListener(this);
		try {
			int origPos = document.getCaretPosition();
			// Works on a copy of the current text and replaces the whole range with the result.
			replaceText(new StringBuilder(getText()).replace(from, to, s).toString());
			// The caret goes just after the inserted text, and the move is recorded for undo.
			int newPos = getStartOffset() + from + s.length();
			document.noteUndoableCaretMove(origPos, newPos);
			document.setCaretPosition(newPos, true);
			// Restarts the 200 ms wait, so writing happens only after typing pauses.
			commitTimer.restart();
		} catch (BadLocationException ble) {
			System.err.println(ble.getMessage() + " - " + ble.offsetRequested());
			ble.printStackTrace();
		}
		getJobDocument().unlockJobListener(this);
	}

	/**
	 * Удаляет выделенную часть значения
	 * @return число удалённых символов
	 */
	private int removeSelectedValueText() {
		JSTextPane pane = document.getTextComponent();
		// Clamps the selection to the value. For example, a value spanning 10 to 15 with 8 to 12
		// selected loses its first two characters, offsets 0 to 2 within the value, and the method
		// returns 2.
		int start = Math.max(pane.getSelectionStart(), getStartOffset());
		int end = Math.min(pane.getSelectionEnd(), getEndOffset());
		if (end <= start)
			return 0;
		replaceValueText(start - getStartOffset(), end - getStartOffset(), "");
		return end - start;
	}

	/**
	 * Удаляет символ до (backwards) или после курсора
	 */
	private void deleteChar(boolean backwards) {
		if (!isEditable()) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		// With a selection, Backspace and Delete remove only the selection.
		if (removeSelectedValueText() > 0)
			return;
		// Backspace removes the character before the caret and Delete the one after it. At the
		// start, Backspace gives offset -1, and at the end, Delete gives offset equal to the
		// length; both do nothing.
		int offset = document.getCaretPosition() - getStartOffset() - (backwards ? 1 : 0);
		if (offset < 0 || offset >= getLength())
			return;
		commitTimer.stop();
		replaceValueText(offset, offset + 1, "");
	}

	/**
	 * Удаляет значение от курсора до конца
	 */
	public void deleteToEnd() {
		int pos = document.getCaretPosition();
		// Places the caret at the end, then moves the dot back to where it was. This selects from
		// the old caret to the end, and that selection is then removed.
		document.setCaretPosition(getEndOffset(), true);
		document.getTextComponent().getCaret().moveDot(pos);
		removeSelectedValueText();
	}

	/**
	 * Удаляет повторение группы, которому принадлежит значение (если повторений больше минимума)
	 */
	private boolean deleteRepeat() {
		// Only values built with deleteRepeats whose parameter sits in an occurrence of a group
		// can remove their repeat.
		if (!deleteRepeats || !(jparam.getParent() instanceof JobOccurence))
			return false;
		JobOccurence occ = (JobOccurence) jparam.getParent();
		if (!(occ.getParent() instanceof JobGroup))
			return false;
		JobGroup grp = (JobGroup) occ.getParent();
		List<JobOccurence> occurrences = grp.getOccurences();
		// The repeat stays while the enabled count is at or below the group's minimum. For
		// example, with a minimum of 1 and two enabled occurrences, one is removed.
		if (countEnabledOccurences(occurrences) <= grp.getDtGroup().getMinOccurs())
			return false;
		Job job = jparam.getJob();
		// The job is read before the occurrence is removed, and that job is used for the undo
		// commit afterwards.
		grp.removeOccurence(occurrences.indexOf(occ));
		JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
		return true;
	}

	@Override
	public Transferable doCut(Transferable t) {
		if (!t.isDataFlavorSupported(DataFlavor.stringFlavor))
			return null;
		// Cutting an empty value tries to remove its repeat and returns the transferable either
		// way.
		if (getLength() == 0) {
			deleteRepeat();
			return t;
		}
		if (!isEditable())
			return null;
		// Without a selection, a cut takes the text from the caret to the end.
		if (document.getTextComponent().getSelectedText() != null)
			removeSelectedValueText();
		else
			deleteToEnd();
		return t;
	}

	@Override
	public Transferable doCopy(boolean forCut) {
		if (!textual)
			return null;
		int pos = document.getCaretPosition();
		try {
			// For an empty value, only a cut with deleteRepeats gets a selection, and it is empty;
			// a copy gets null.
			if (getLength() == 0)
				return forCut && deleteRepeats ? new StringSelection("") : null;
			// With the caret outside the value or at its end, the whole value is copied; otherwise
			// only the part from the caret to the end. Slashed zeroes become plain zeroes in both
			// cases.
			if (pos < getStartOffset() || pos >= getEndOffset())
				return new StringSelection(getText().replaceAll("Ø", "0"));
			return new StringSelection(document.getText(pos, getEndOffset() - pos).replaceAll("Ø", "0"));
		} catch (BadLocationException ble) {
			System.err.println(ble.getMessage());
			ble.printStackTrace();
			return null;
		}
	}

	@Override
	public void doPaste(Transferable t) {
		if (!t.isDataFlavorSupported(DataFlavor.stringFlavor))
			return;
		try {
			String pasted = t.getTransferData(DataFlavor.stringFlavor).toString();
			// Each run of line breaks becomes one space and the ends are trimmed, so a multi-line
			// paste fits in a single value.
			pasted = pasted.replaceAll("[\\r\\n]+", " ").trim();
			// For menus and check boxes, the pasted text filters the list of choices instead of
			// being inserted.
			if (isChoice())
				showChoices(pasted);
			else if (!pasted.isEmpty())
				insertStr(pasted);
		} catch (UnsupportedFlavorException fe) {
			// unsupported data is ignored
		} catch (IOException ie) {
			System.err.println(ie.getMessage());
			ie.printStackTrace();
		}
	}

	@Override
	public void mouseToggle(boolean ctrl, int clickCount) {
		if (isChoice())
			valueContextMenu(ctrl);
	}

	@Override
	public boolean valueContextMenu(boolean ctrl) {
		// Returns false when no list applies (control held, or the base form). A disabled
		// parameter returns true without a list, so ChooseAction does not beep.
		if (ctrl || !textual)
			return false;
		if (jparam.getState() == JobValueState.DISABLED)
			return true;
		return showChoices(null);
	}

	/**
	 * Собирает варианты значения параметра
	 */
	private ArrayList<JSAutoCompleteChoice> getChoices() {
		ArrayList<JSAutoCompleteChoice> choices = new ArrayList<>();
		DtParameter spec = jparam.getDtParameter();
		Job job = jparam.getJob();
		// The parameter's kind is tested in order: menu items, the two check-box values, the job's
		// loops, the job's libraries of the spec's kind, then suggested values. Loops and
		// libraries need a job.
		if (spec instanceof DtParMenu) {
			for (DtParMenuItem item : ((DtParMenu) spec).getItems())
				choices.add(new JSPopupOptionChoice(item, (JobParMenu) jparam, document));
		} else if (isCheckBox()) {
			choices.add(new JSSuggestedValueChoice(JSProperty.TRUE_VALUE));
			choices.add(new JSSuggestedValueChoice(JSProperty.FALSE_VALUE));
		} else if (spec instanceof DtParCallLoop && job != null) {
			for (JobLoop loop : job.getLoops())
				choices.add(new JSLoopChoice(loop, null));
		} else if (spec instanceof DtParLibrary && job != null) {
			// The libraries are copied before sorting by number, so the job's own list keeps its
			// order.
			List<JobLibrary> libraries = new ArrayList<>(job.getLibraries(((DtParLibrary) spec).getLIBRI()));
			libraries.sort(Comparator.comparingInt(JobLibrary::getNumber));
			for (JobLibrary lib : libraries)
				choices.add(new JSLibriNumberChoice(lib.getNumber(), null));
		} else if (JSTextParameter.isSuggestingParameter(jparam)) {
			choices.addAll(JSTextParameter.getSuggestedValues(jparam));
		}
		return choices;
	}

	/**
	 * Показывает список вариантов значения
	 * @param filter начальный фильтр списка или null
	 * @return false, если у параметра нет вариантов
	 */
	private boolean showChoices(String filter) {
		ArrayList<JSAutoCompleteChoice> choices = getChoices();
		if (choices.isEmpty())
			return false;
		// The popup opens at the value's start. It gets the current text, with slashed zeroes
		// restored, and the optional filter.
		if (popup == null)
			popup = new JSAutoCompleteMenu(null, false, false, true, false, null);
		popup.populate(choices);
		try {
			JSTextPane comp = document.getTextComponent();
			Rectangle pos = comp.modelToView(getStartOffset());
			String current = getText().replaceAll("Ø", "0");
			popup.display(this, comp, pos.x, pos.y, current, filter, null, -1);
		} catch (BadLocationException ble) {
			ble.printStackTrace();
		}
		return true;
	}

	@Override
	public void selectionMade(JSAutoCompleteChoice selection, Enum code, Object data) {
		// Comment rows, a null choice and a disabled parameter change nothing; a disabled menu
		// item is also ignored.
		if (selection == null || selection.isComment() || jparam.getState() == JobValueState.DISABLED)
			return;
		String newValue;
		if (selection instanceof JSPopupOptionChoice) {
			if (((JSPopupOptionChoice) selection).isDisabled())
				return;
			// The stored value depends on the choice: the option id for menus, the number for
			// loops and libraries, "1" or an empty string for check boxes, and the choice's text
			// for everything else.
			newValue = ((JSPopupOptionChoice) selection).getOption().getId();
		} else if (selection instanceof JSLoopChoice) {
			newValue = Short.toString(((JSLoopChoice) selection).getLoop().getNumber());
		} else if (selection instanceof JSLibriNumberChoice) {
			newValue = ((JSLibriNumberChoice) selection).getNumber().toString();
		} else if (isCheckBox()) {
			newValue = selection.toString().equals(JSProperty.TRUE_VALUE) ? "1" : "";
		} else {
			newValue = selection.toString();
		}
		// Stops the timer so typed text still waiting cannot overwrite the choice just made.
		if (commitTimer != null)
			commitTimer.stop();
		int origPos = document.getCaretPosition();
		jparam.setValue(newValue);
		refresh();
		// The caret returns to the value's start, the move is recorded, and the change becomes one
		// undo step.
		document.noteUndoableCaretMove(origPos, getStartOffset());
		document.setCaretPosition(getStartOffset(), false);
		JobUndoManager.getInstance().commit(jparam.getJob(), JSTextJobViewFactory.class);
	}

	/**
	 * Переходит к следующему (или предыдущему) варианту меню или флажка
	 */
	private void scroll(boolean down) {
		if (jparam.getState() == JobValueState.DISABLED)
			return;
		String newValue;
		if (jparam.getDtParameter() instanceof DtParMenu) {
			List<DtParMenuItem> items = ((DtParMenu) jparam.getDtParameter()).getItems();
			if (items.isEmpty())
				return;
			// Finds the stored item, or -1 if none matches, then steps with wrap-around. For
			// example, with three items: down from index 2 gives 3 % 3 = 0, up from 0 or from -1
			// gives 2, and down from -1 gives 0.
			int index = -1;
			for (int i = 0; i < items.size(); i++)
				if (items.get(i).getId().equals(jparam.getValue()))
					index = i;
			index = down ? index + 1 : (index <= 0 ? items.size() - 1 : index - 1);
			newValue = items.get(index % items.size()).getId();
		} else if (isCheckBox()) {
			// A check box switches between empty and "1". Any other kind of parameter beeps.
			newValue = jparam.isContainValue() ? "" : "1";
		} else {
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		jparam.setValue(newValue);
		refresh();
		document.setCaretPosition(getStartOffset(), false);
		JobUndoManager.getInstance().commit(jparam.getJob(), JSTextJobViewFactory.class);
	}

	/**
	 * Выбор файла для файлового параметра; для других параметров - список вариантов
	 */
	@Override
	public void browse() {
		if (jparam.getState() == JobValueState.DISABLED)
			return;
		// Parameters that are not files get the list of choices instead of the chooser.
		if (!(jparam.getDtParameter() instanceof DtParFile)) {
			showChoices(null);
			return;
		}
		if (fileChooser == null)
			fileChooser = PVRFileChooser.createPVRFileChooser();
		String current = jparam.getValue();
		// The chooser starts in the current value's directory, or in the folder that holds the
		// current file.
		if (current != null && !current.isEmpty()) {
			File file = new File(current);
			fileChooser.setCurrentDirectory(file.isDirectory() ? file : file.getParentFile());
		}
		// Cancelling the dialog or selecting no file leaves the parameter unchanged.
		if (fileChooser.showDialog(document.getTextComponent(), Translator.translateJobEditor("SELECT")) != JFileChooser.APPROVE_OPTION)
			return;
		File selection = fileChooser.getSelectedFile();
		if (selection == null)
			return;
		int origPos = document.getCaretPosition();
		jparam.setValue(selection.getAbsolutePath());
		refresh();
		document.noteUndoableCaretMove(origPos, getStartOffset());
		document.setCaretPosition(getStartOffset(), false);
		JobUndoManager.getInstance().commit(jparam.getJob(), JSTextJobViewFactory.class);
	}

	@Override
	protected void kill() {
		// Stopping the timer and unregistering keep a destroyed value from writing to the
		// parameter or getting its events.
		super.kill();
		if (commitTimer != null)
			commitTimer.stop();
		jparam.removeVisualizer(this);
	}

	public JobObject getJobObject() {
		return jparam;
	}

	public JobObject getPreviousJobObject() {
		return jparam.getParent();
	}

	public JobObject getNextJobObject() {
		return jparam.getParent();
	}

	@Override
	public void update(JobValueEvent event) {
		// Ignores the base form, its own writes while committing, and events from other objects.
		// Only content or defaulted changes redraw the text.
		if (!textual || committing || event.getSource() != jparam)
			return;
		switch (event.getType()) {
			case Content_changed:
			case Defaulted_changed:
				refresh();
				break;
			default:
				break;
		}
	}

	public class MoveLeftAction extends TextAction {
		public MoveLeftAction() {
			super("MoveLeft");
		}

		public void actionPerformed(ActionEvent e) {
			// At the value's start, Left moves to the previous parameter instead of leaving the
			// caret between values.
			int pos = document.getCaretPosition();
			if (pos > getStartOffset())
				document.setCaretPosition(pos - 1, true);
			else
				document.moveToNextParameter(false);
		}
	}

	public class MoveRightAction extends TextAction {
		public MoveRightAction() {
			super("MoveRight");
		}

		public void actionPerformed(ActionEvent e) {
			// At the value's end, Right moves to the next parameter.
			int pos = document.getCaretPosition();
			if (pos < getEndOffset())
				document.setCaretPosition(pos + 1, true);
			else
				document.moveToNextParameter(true);
		}
	}

	public class BackspaceAction extends TextAction {
		public BackspaceAction() {
			super("Backspace");
		}

		public void actionPerformed(ActionEvent e) {
			deleteChar(true);
		}
	}

	public class DeleteAction extends TextAction {
		public DeleteAction() {
			super("Delete");
		}

		public void actionPerformed(ActionEvent e) {
			deleteChar(false);
		}
	}

	public class CommitAction extends TextAction {
		public CommitAction() {
			super("Commit");
		}

		public void actionPerformed(ActionEvent e) {
			// Enter writes the text at once, without waiting for the timer, then moves to the next
			// parameter.
			commitTimer.stop();
			commitValue();
			document.moveToNextParameter(true);
		}
	}

	public class RevertAction extends TextAction {
		public RevertAction() {
			super("Revert");
		}

		public void actionPerformed(ActionEvent e) {
			// Escape drops the pending write and shows the stored value again.
			commitTimer.stop();
			refresh();
		}
	}

	public class ChooseAction extends TextAction {
		public ChooseAction() {
			super("Choose");
		}

		public void actionPerformed(ActionEvent e) {
			if (!valueContextMenu(false))
				Toolkit.getDefaultToolkit().beep();
		}
	}

	public class ScrollAction extends TextAction {
		private final boolean down;

		public ScrollAction(String name, boolean down) {
			super(name);
			this.down = down;
		}

		public void actionPerformed(ActionEvent e) {
			scroll(down);
		}
	}

	public class DefaultAction extends TextAction {
		public DefaultAction() {
			super("DefaultAction");
		}

		public void actionPerformed(ActionEvent e) {
			//--------------
			// SPECIAL HACK : skip actions started with EMACS mode shortcuts
			if (document.emacsAction) {
				document.emacsAction = false;
				return;
			}
			//--------------

			char c = e.getActionCommand().charAt(0);
			// A printable character with no control key held is treated as typed text.
			if (!Character.isISOControl(c) && ((e.getModifiers() & InputEvent.CTRL_MASK) == 0)) {
				if (jparam.getState() == JobValueState.DISABLED) {
					Toolkit.getDefaultToolkit().beep();
					return;
				}
				// On a check box, space toggles the value. On a menu, space opens the full list
				// and any other character opens a list filtered by that character.
				if (isChoice()) {
					if (c == ' ' && isCheckBox())
						scroll(true);
					else
						showChoices(c == ' ' ? null : String.valueOf(c));
					return;
				}
				insertChar(c);
				// While the document's repeat count is above 1, the same key is scheduled again
				// and the count is lowered, so a count of 3 inserts the character three times.
				if (document.multiplyKeyAction > 1) {
					SwingUtilities.invokeLater(() -> actionPerformed(e));
					--document.multiplyKeyAction;
				}
			} else {
				// With control held, a letter is turned into its control code and then back into a
				// key stroke. For example, 'a' becomes 'A' minus '@', which is 1, and 1 plus '@'
				// gives 'A' again for the lookup.
				if (((e.getModifiers() & InputEvent.CTRL_MASK) > 0) && (c > '@'))
					c = (char) (Character.toUpperCase(c) - '@');
				KeyStroke key = ((e.getModifiers() & InputEvent.CTRL_MASK) > 0) ?
						KeyStroke.getKeyStroke(c + '@', e.getModifiers()) :
						KeyStroke.getKeyStroke(c, e.getModifiers());

				// The key is checked in this value's keymap, the default keymap and the current
				// keymap. A key defined in none of them beeps.
				if (!keymap.isLocallyDefined(key) &&
						!getDocument().getDefaultKeymap().isLocallyDefined(key) &&
						!getDocument().getCurrentKeymap().isLocallyDefined(key)) {
					Toolkit.getDefaultToolkit().beep();

					// SPECIAL HACK : cancel the repeat count for a key that is not defined
					document.multiplyKeyAction = 1;
				}
			}
		}
	}
}
