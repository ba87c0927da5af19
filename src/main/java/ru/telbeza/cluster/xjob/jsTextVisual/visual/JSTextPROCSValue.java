/*
 * Shows a PROCS instruction's value as an editable coloured span inside the job text document and
 * keeps that span and the JobPROCSInstruction model in step. While the span is being edited,
 * beginEdit swaps in a private keymap whose actions rewrite the span's text in place. A 200 ms
 * one-shot timer then pushes the text into the model and commits an undo step, so a burst of
 * typing becomes a single model change. Model changes come back through update, which rebuilds the
 * span and re-marks error intervals. Cut, copy, paste and the suggestion popup all route their
 * edits through the same insert and remove helpers.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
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
import javax.swing.text.JTextComponent.KeyBinding;
import javax.swing.text.Keymap;
import javax.swing.text.TextAction;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobCommentBox;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobPROCSInstruction;
import ru.dorroria.xjob.job.JobVisualizer;
import ru.dorroria.xjob.job.datatransfer.TransferableJobCommentLineList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobCommentList;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.telbeza.cluster.xjob.jsTextVisual.JSTextJobViewFactory;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSMultipleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSSingleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.datatransfer.JSTransferHandler;
import ru.telbeza.cluster.xjob.jsTextVisual.dialogs.JSSuggestionDialog;
import ru.telbeza.cluster.xjob.jsTextVisual.dialogs.JSSuggestionInserter;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextPane;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;

/**
 * Visualizer for the value part of one PROCS instruction; it owns exactly one child, the
 * PROCSValue span held in value.
 */
public class JSTextPROCSValue extends JSTextVisualizer
                                implements JobVisualizer, JSJobReflecter,
    JSSuggestionInserter
{
    /**
     * Key bindings used when the document's key mapping is anything other than "emacs"; action
     * names are matched against the actions passed to loadKeymap in the constructor.
     */
    private static final KeyBinding[] windowsBindings = {
            new KeyBinding(KeyStroke.getKeyStroke("RIGHT"), "MoveRight"),
            new KeyBinding(KeyStroke.getKeyStroke("LEFT"), "MoveLeft"),
            new KeyBinding(KeyStroke.getKeyStroke("BACK_SPACE"), "Backspace"),
            new KeyBinding(KeyStroke.getKeyStroke("DELETE"), "Delete"),
            new KeyBinding(KeyStroke.getKeyStroke("ENTER"), "InsertReadBefore"),
            new KeyBinding(KeyStroke.getKeyStroke("control SPACE"), "InsertReadAfter"),
            new KeyBinding(KeyStroke.getKeyStroke("control T"), "ScrollDown"),
            new KeyBinding(KeyStroke.getKeyStroke("control R"), "ScrollUp"),
            new KeyBinding(KeyStroke.getKeyStroke("control K"), (String) JSTransferHandler.getCutAction().getValue("Name")),
            new KeyBinding(KeyStroke.getKeyStroke("control DELETE"), (String) JSTransferHandler.getCutAction().getValue("Name")),
            new KeyBinding(KeyStroke.getKeyStroke("control NUMBER_SIGN"), "AppendComment"),
            new KeyBinding(KeyStroke.getKeyStroke("control shift 3"), "AppendComment") };

    /**
     * Emacs-style bindings: control F, B and D repeat the arrow and delete actions; both cut keys
     * use the name reported by the shared cut action.
     */
    private static final KeyBinding[] emacsBindings = {
            new KeyBinding(KeyStroke.getKeyStroke("RIGHT"), "MoveRight"),
            new KeyBinding(KeyStroke.getKeyStroke("LEFT"), "MoveLeft"),
            new KeyBinding(KeyStroke.getKeyStroke("control F"), "MoveRight"),
            new KeyBinding(KeyStroke.getKeyStroke("control B"), "MoveLeft"),
            new KeyBinding(KeyStroke.getKeyStroke("BACK_SPACE"), "Backspace"),
            new KeyBinding(KeyStroke.getKeyStroke("DELETE"), "Delete"),
            new KeyBinding(KeyStroke.getKeyStroke("control D"), "Delete"),
            new KeyBinding(KeyStroke.getKeyStroke("control K"), (String) JSTransferHandler.getCutAction().getValue("Name")),
            new KeyBinding(KeyStroke.getKeyStroke("control DELETE"), (String) JSTransferHandler.getCutAction().getValue("Name")),
            new KeyBinding(KeyStroke.getKeyStroke("control NUMBER_SIGN"), "AppendComment"),
            new KeyBinding(KeyStroke.getKeyStroke("control shift 3"), "AppendComment") };

    /**
     * The model instruction being shown; this visualizer registers itself with it and removes
     * itself again in kill.
     */
    private final JobPROCSInstruction jprocs;

    /**
     * The coloured text span holding the value; it is replaced on every buildContent, so offsets
     * must be re-read from it after a rebuild.
     */
    private JSTextVisualizer value;

    /**
     * Private keymap installed by beginEdit and swapped back out by commitEdit.
     */
    private final Keymap keymap;

    /**
     * One-shot debounce timer; each edit restarts it, so the model is only written once editing
     * pauses for 200 ms.
     */
    private final Timer commitTimer;

    public JSTextPROCSValue(JSTextVisualizer parent, JobPROCSInstruction procs) {
        super(parent);

        // Capacity 1 because the only child is the value span.
        children = new ArrayList<>(1);

        jprocs = procs;
        jprocs.addVisualizer(this);

        buildContent();

        // The keymap's parent is the document's default keymap, so keys not bound here fall
        // through to the normal bindings.
        keymap = JTextComponent.addKeymap("ValueMap", document.getDefaultKeymap());
        // Typed characters reach DefaultAction, which inserts printable keys and beeps for unbound
        // control keys.
        keymap.setDefaultAction(new DefaultAction());
        // Actions are wrapped in JSMultipleAction, except AppendComment, which uses
        // JSSingleAction; the binding set follows the document's key-mapping setting.
        JTextComponent.loadKeymap(keymap,
                Objects.equals(document.getKeyMapping(), "emacs") ? emacsBindings : windowsBindings,
                new Action[] {
                        new JSMultipleAction(new MoveRightAction(), document),
                        new JSMultipleAction(new MoveLeftAction(), document),
                        new JSMultipleAction(new BackspaceAction(), document),
                        new JSMultipleAction(new DeleteAction(), document),
                        new JSMultipleAction(JSTransferHandler.getCutAction(), document),
                        new JSSingleAction(new AppendCommentAction(), document)
                });

        // Deferred to the event queue so error highlighting runs after construction and any
        // pending document changes have finished.
        SwingUtilities.invokeLater(this::checkViolation);

        commitTimer = new Timer(200, e -> commitValue());
        commitTimer.setRepeats(false);
    }

    public void buildContent() {
        // Creates a fresh span from the model's current text; callers must first destroy the old
        // child, as update does.
        value = new PROCSValue(this, jprocs.getValue());
    }

    @Override
    protected void kill() {
        super.kill();
        jprocs.removeVisualizer(this);
    }

    /**
     * Clamps the caret into this visualizer's range, for example a caret at 3 with a start offset
     * of 10 moves to 10, then routes keystrokes to the private keymap.
     */
    public boolean beginEdit() {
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

    public boolean commitEdit() {
        setSelected(false);
        paint(true);

        // Restores normal key handling; the pending commit timer is not stopped here.
        document.useDefaultKeymap();
        return true;
    }

    @Override
    public boolean isReplaceable(int start, int end) {
        // True only when both ends lie inside the value span, bounds included, so an edit touching
        // text outside the span is refused.
        return ((start >= value.getStartOffset()) &&
                (start <= value.getEndOffset()) &&
                (end >= value.getStartOffset()) &&
                (end <= value.getEndOffset()));
    }

    private void insertChar(char c) { insertStr(String.valueOf(c)); }

    protected void insertStr(String s) {
        insertStr(s, false);
    }

    /**
     * Rewrites the whole span with s placed at the caret, then commits at once when currentThread
     * is true, or else through the debounce timer. The job listener is locked throughout so the
     * document's own edits are not echoed back as model events.
     */
    protected void insertStr(String s, boolean currentThread) {
        getJobDocument().lockJobListener(this);
        try {
            // Any selection inside the span is removed first, so typing over a selection replaces
            // it.
            removeSelectedValueText();
            String currentValue = getDocument().getText(value.getStartOffset(), value.getLength());
            // Each "Ø" in the span is read back as "0" before the new text is built.
            currentValue = currentValue.replaceAll("Ø", "0");
            int origPos = getDocument().getCaretPosition();
            int offset = origPos - value.getStartOffset();
            // The caret must lie within the span; otherwise nothing changes, but the listener lock
            // is still released on this early return.
            if ((offset < 0) || (offset > getLength())) {
                getJobDocument().unlockJobListener(this);
                return;
            }
            commitTimer.stop();
            // Insert mode adds s at the caret; overwrite mode replaces one character. Example:
            // "12345" with offset 2 and s "9" gives "129345" when inserting and "12945" when
            // overwriting. At the end of the text, replace has nothing to cover and so appends.
            String newValue = (document.isInsertModeSet()) ?
                    new StringBuilder(currentValue).insert(offset, s).toString() :
                    new StringBuilder(currentValue).replace(offset, offset + 1, s).toString();
            // The span is replaced as a whole and its length is reset to match, so later offset
            // arithmetic stays valid.
            document.remove(value.getStartOffset(), value.getLength());
            document.insertString(value.getStartOffset(), newValue, null);
            value.setLength(newValue.length());
            value.paint(true);
            int newPos = value.getStartOffset() + offset + s.length();
            // Recording the caret move lets undo put the caret back at origPos.
            document.noteUndoableCaretMove(origPos, newPos);
            getDocument().setCaretPosition(newPos, true);
            if (currentThread) {
                commitValue();
            } else {
                commitTimer.restart();
            }
        } catch (javax.swing.text.BadLocationException ble) {
            System.err.println(ble.getMessage() + " - " + ble.offsetRequested());
            ble.printStackTrace();
        }
        getJobDocument().unlockJobListener(this);
    }

    /**
     * Writes the span's current text into the model, with each "Ø" written as "0", then restores
     * the caret at the same offset from the span start and closes one undo step for the job.
     */
    private void commitValue() {
        getJobDocument().lockJobListener(this);
        try {
            int pos = getDocument().getCaretPosition();
            int offset = pos - value.getStartOffset();
            String currentValue = getDocument().getText(value.getStartOffset(), value.getLength());
            jprocs.setValue(currentValue.replaceAll("Ø", "0"));
            // The span start is read again after setValue, so the caret keeps its relative offset
            // even if the span moved.
            getDocument().setCaretPosition(value.getStartOffset() + offset, true);

            JobUndoManager.getInstance().commit(jprocs.getJob(), JSTextJobViewFactory.class);
        } catch (javax.swing.text.BadLocationException ble) {
            System.err.println(ble.getMessage() + " - " + ble.offsetRequested());
            ble.printStackTrace();
        }
        getJobDocument().unlockJobListener(this);
    }

    /**
     * Deletes the part of the text selection that falls inside the span and returns how many
     * characters were removed, or 0 when there was nothing to remove.
     */
    private int removeSelectedValueText() {
        getJobDocument().lockJobListener(this);

        JSTextPane jSTextPane = document.getTextComponent();
        int start = jSTextPane.getSelectionStart();
        int end = jSTextPane.getSelectionEnd();

        // A selection entirely outside the span is ignored; an empty caret outside the span is
        // ignored silently.
        if ((start > value.getEndOffset()) || (end < value.getStartOffset())) {
            if (start != end)
                System.err.println(
                        "Ignoring invalid selection range " + start + "," + end +
                                " within " + value.getStartOffset() + "," + value.getEndOffset());
            getJobDocument().unlockJobListener(this);
            return 0;
        }
        // Clamping keeps only the overlap. Example: span 10..15 and selection 8..12 give 10..12,
        // so nBytes is 2.
        if (start < value.getStartOffset())
            start = value.getStartOffset();
        if (end > value.getEndOffset())
            end = value.getEndOffset();

        int nBytes = end - start;
        if (nBytes == 0) {
            getJobDocument().unlockJobListener(this);
            return nBytes;
        }

        try {
            int origPos = getDocument().getCaretPosition();
            int offset = value.getStartOffset();
            String currentValue = getDocument().getText(offset, value.getLength());
            // Indices are made relative to the span start before deleting from the text.
            String newValue = new StringBuilder(currentValue).delete(start - offset, end - offset).toString();
            start = value.getStartOffset() + start - offset;
            // Unlike insertStr, the result goes straight to the model, and an undo step is
            // committed at once rather than through the timer.
            jprocs.setValue(newValue);
            document.noteUndoableCaretMove(origPos, start);
            getDocument().setCaretPosition(start, true);
            JobUndoManager.getInstance().commit(jprocs.getJob(), JSTextJobViewFactory.class);
        } catch (javax.swing.text.BadLocationException ble) {
            System.err.println(ble.getMessage() + " - " + ble.offsetRequested());
            ble.printStackTrace();
        } catch (StringIndexOutOfBoundsException be) {
            System.err.println(be.getMessage());
            be.printStackTrace();
        }

        getJobDocument().unlockJobListener(this);
        return nBytes;
    }

    /**
     * Clears old markers and re-marks every error interval the model reports, but only when this
     * visualizer has text.
     */
    public void checkViolation() {
        clearErrors();

        removeErrorHighlight();
        if ((getLength() > 0) && !jprocs.getErrorIntervals().isEmpty()) {
            StringBuilder msg = new StringBuilder();
            boolean first = true;
            for (JobPROCSInstruction.ErrorInterval interval : jprocs.getErrorIntervals()) {
                if (first) {
                    first = false;
                } else {
                    msg.append(", ");
                }
                msg.append(interval.prompt);
                // Interval ends are inclusive: start 2 and end 4 highlight span start plus 2 up to
                // span start plus 5, a length of 3.
                addErrorHighlight(value.getStartOffset() + interval.start,
                        value.getStartOffset() + interval.end + 1);
                value.addError(interval.start, interval.end - interval.start + 1, interval.prompt);
            }
        }
    }

    /**
     * Looks at the character just typed before the caret and opens a popup of follow-up tokens for
     * it.
     */
    public void checkForSuggestions() {
        final char BR_OPEN = '(';
        final char BR_CLOSE = ')';

        int pos = document.getCaretPosition();
        char c;
        try {
            // At caret position 0 the read at -1 throws, and the method returns without
            // suggesting.
            c = getDocument().getText(pos - 1, 1).charAt(0);
        } catch (javax.swing.text.BadLocationException ble) {
            ble.printStackTrace();
            return;
        }

        String[] choices = null;
        switch (c) {
            // An opening bracket gets its closing bracket inserted, and the caret goes back
            // between the two. With no break, control then falls into the '+' case, so the same X,
            // Y, B choices are offered.
            case BR_OPEN:
                insertChar(BR_CLOSE);
                document.setCaretPosition(pos, true);
            case '+':
                choices = new String[] { "X", "Y", "B" };
                break;

            // After 'B' the choices are the numbers of the job's loops; with no loops, no popup
            // appears.
            case 'B':
                List<JobLoop> loops = jprocs.getJob().getLoops();
                if (loops.size() > 0) {
                    choices = new String[loops.size()];
                    for (int i = 0; i < loops.size(); i++) {
                        choices[i] = String.valueOf(loops.get(i).getNumber());
                    }
                }
                break;

            case 'X':
                choices = new String[] { "Y", "B" };
                break;

            case 'Y':
                choices = new String[] { "B" };
                break;
        }

        if (choices != null) {
            suggest(choices);
        }
    }

    /**
     * Opens a suggestion dialog owned by the text pane's window, positioned at the caret; a chosen
     * entry comes back through insertSuggestion.
     */
    public void suggest(String[] choices) {
        JSTextPane textPane = document.getTextComponent();

        // getting JSTextPane ancestor Window
        Window owner = textPane.getAncestorWindow();

        JSSuggestionDialog dlg = new JSSuggestionDialog(owner, this, choices);
        // This centring is overridden below once the caret's location is known, and it is kept
        // only when that lookup fails.
        dlg.setLocationRelativeTo(owner);

        Rectangle rt;
        try {
            // getting position of caret
            rt = textPane.modelToView(document.getCaretPosition());
            Point loc = new Point(rt.x, rt.y);

            // making caret position relative to the owner Window
            loc = SwingUtilities.convertPoint(textPane, loc, owner);
            // the same but in Screen coordinate system, not Window's only
            SwingUtilities.convertPointToScreen(loc, owner);

            // and finally, put the left top corner of dialog Window at the caret
            dlg.setLocation(loc);

            // The dialog uses the editor's font, so suggestions look like the document text.
            dlg.setFonts(textPane.getFont());

            dlg.setText("");
            dlg.setVisible(true);
        } catch (BadLocationException ble) {
            ble.printStackTrace();
        }
    }

    @Override
    public void insertSuggestion(String suggestion) {
        if ((suggestion != null) && !suggestion.isEmpty()) {
            insertStr(suggestion);
            checkForSuggestions();
        }
    }

    @Override
    public Transferable doCut(Transferable t) {
        if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            if (document.getTextComponent().getSelectedText() != null)
                removeSelectedValueText();
            else
                deleteToEnd();
        } else
            return null;

        return t;
    }

    @Override
    public Transferable doCopy(boolean forCut) {
        int pos = document.getCaretPosition();
        int end = value.getEndOffset();
        try {
            if ((pos < value.getStartOffset()) || (pos >= end))
                return null;
            else
                return new StringSelection(document.getText(pos, end - pos));
        } catch (javax.swing.text.BadLocationException ble) {
            System.err.println(ble.getMessage());
            ble.printStackTrace();
            return null;
        }
    }

    @Override
    public void doPaste(Transferable t) {
        try {
            if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {  // text
                String pasted = t.getTransferData(DataFlavor.stringFlavor).toString();
                paste(pasted);
            } else if (t.isDataFlavorSupported(TransferableJobCommentLineList.JobCommentLineListFlavor)) {
                ArrayList<String> pasted = (ArrayList<String>)
                        t.getTransferData(TransferableJobCommentLineList.JobCommentLineListFlavor);
                document.getJobElement().pasteCommentLines(pasted, jprocs);
            } else if (t.isDataFlavorSupported(TransferableJobCommentList.JobCommentListFlavor)) {
                ArrayList<JobCommentBox> pasted = (ArrayList<JobCommentBox>)
                        t.getTransferData(TransferableJobCommentList.JobCommentListFlavor);
                document.getJobElement().pasteComments(pasted, jprocs);
            }
        } catch (UnsupportedFlavorException fe) {
            // unsupported data is ignored
        } catch (IOException ie) {
            System.err.println(ie.getMessage());
            ie.printStackTrace();
        }
    }

    public void paste(String pasted) {
        insertStr(pasted);
    }

    /**
     * Selects from the caret to the span end, by placing the dot at the end and dragging it back
     * to the caret, then reuses removeSelectedValueText.
     */
    public void deleteToEnd() {
        int pos = document.getCaretPosition();
        document.setCaretPosition(value.getEndOffset(), true);
        document.getTextComponent().getCaret().moveDot(pos);
        removeSelectedValueText();
    }

    @Override
    public JobObject getJobObject() { return jprocs; }

    @Override
    public JobObject getPreviousJobObject() {
        Job job = jprocs.getJob();

        List<JobLoop> loops = job.getLoops();
        if (loops.size() > 0) {
            return loops.get(loops.size() - 1);
        } else {
            List<JobInstruction> instructions = job.getInstructions();
            return (instructions.size() > 0) ?
                    instructions.get(instructions.size() - 1) :
                    job;
        }
    }

    @Override
    public JobObject getNextJobObject() { return jprocs.getParent(); }

    @Override
    public boolean canMoveToStart() { return document.getCaretPosition() != value.getStartOffset(); }

    @Override
    public boolean canMoveToEnd() { return document.getCaretPosition() != value.getEndOffset(); }

    @Override
    public void moveToStart() { document.setCaretPosition(getStartOffset(), true); }

    @Override
    public void moveToEnd() { document.setCaretPosition(getEndOffset(), true); }

    @Override
    public void update(JobEvent event) {
        switch (event.getType()) {
            case PROCS_Changed:
                getJobDocument().lockJobListener(this);
                while (getElementCount() > 0)
                    getElement(0).destroy();
                buildContent();
                paint(true);
                getJobDocument().unlockJobListener(this);
                // Run after unlocking, so error markers are placed on the new span.
                checkViolation();
                break;
        }
    }

    /**
     * The span type itself. It takes the PROCS details colour and forwards replaceability checks
     * and inserts to the enclosing visualizer, so edits made through the span follow the same
     * rules.
     */
    private static class PROCSValue extends JSTextDeclaration implements JSTextInserter {
        PROCSValue(JSTextVisualizer parent, String content) {
            super(parent, content);
            setOwnStyle(document.getColour(JSTextColour.PROCSDetailsColour), null, null);
        }

        @Override
        public boolean isReplaceable(int start, int end) {
            return parent.isReplaceable(start, end);
        }

        @Override
        public void insertStr(String str, boolean currentThread) {
            ((JSTextPROCSValue) parent).insertStr(str, currentThread);
        }
    }

    /**
     * Moves the caret back one character while it stays inside the value, and otherwise jumps to
     * the previous parameter in the document.
     */
    public class MoveLeftAction extends TextAction {
        public MoveLeftAction() {
            super("MoveLeft");
        }

        public void actionPerformed(ActionEvent e) {
            int pos = document.getCaretPosition();
            if (document.getElement(pos - 1) == value)
                document.setCaretPosition(pos - 1, false);
            else
                document.moveToNextParameter(false);
        }
    }

    /**
     * Mirror of MoveLeftAction: moves forward inside the value, or jumps to the next parameter.
     */
    public class MoveRightAction extends TextAction {
        public MoveRightAction() {
            super("MoveRight");
        }

        public void actionPerformed(ActionEvent e) {
            int pos = document.getCaretPosition();
            if (document.getElement(pos + 1) == value)
                document.setCaretPosition(pos + 1, false);
            else
                document.moveToNextParameter(true);
        }
    }

    /**
     * Deletes the selection if there is one; otherwise removes the character before the caret.
     * Example: "ABC" with the caret at offset 2 gives "AC" with the caret at offset 1. At offset 0
     * nothing happens.
     */
    public class BackspaceAction extends TextAction {
        public BackspaceAction() {
            super("Backspace");
        }

        public void actionPerformed(ActionEvent e) {
            if (removeSelectedValueText() > 0)
                return;

            int offset = getDocument().getCaretPosition() - value.getStartOffset();
            if (offset > 0) {
                getJobDocument().lockJobListener(this);
                try {
                    commitTimer.stop();
                    int origPos = document.getCaretPosition();
                    String currentValue = getDocument().getText(value.getStartOffset(), value.getLength());
                    String newValue = new StringBuilder(currentValue).deleteCharAt(offset - 1).toString();
                    int newPos = value.getStartOffset() + offset - 1;
                    document.remove(value.getStartOffset(), value.getLength());
                    document.insertString(value.getStartOffset(), newValue, null);
                    value.setLength(newValue.length());
                    value.paint(true);
                    document.noteUndoableCaretMove(origPos, newPos);
                    getDocument().setCaretPosition(newPos, true);
                    commitTimer.restart();
                } catch (javax.swing.text.BadLocationException ble) {
                    System.err.println(ble.getMessage() + " - " + ble.offsetRequested());
                    ble.printStackTrace();
                }
                getJobDocument().unlockJobListener(this);
            }
        }
    }

    /**
     * Deletes the selection if there is one; otherwise removes the character under the caret,
     * leaving the caret where it is. At the end of the value nothing happens.
     */
    public class DeleteAction extends TextAction {
        public DeleteAction() {
            super("Delete");
        }

        public void actionPerformed(ActionEvent e) {
            if (removeSelectedValueText() > 0)
                return;

            int offset = getDocument().getCaretPosition() - value.getStartOffset();
            if (offset < value.getLength()) {
                getJobDocument().lockJobListener(this);
                try {
                    commitTimer.stop();
                    int origPos = document.getCaretPosition();
                    String currentValue = getDocument().getText(value.getStartOffset(), value.getLength());
                    String newValue = new StringBuilder(currentValue).deleteCharAt(offset).toString();
                    int newPos = value.getStartOffset() + offset;
                    document.remove(value.getStartOffset(), value.getLength());
                    document.insertString(value.getStartOffset(), newValue, null);
                    value.setLength(newValue.length());
                    value.paint(true);
                    document.noteUndoableCaretMove(origPos, newPos);
                    getDocument().setCaretPosition(newPos, true);
                    commitTimer.restart();
                } catch (javax.swing.text.BadLocationException ble) {
                    System.err.println(ble.getMessage() + " - " + ble.offsetRequested());
                    ble.printStackTrace();
                }
                getJobDocument().unlockJobListener(this);
            }
        }
    }

    /**
     * Handles every key with no explicit binding in the keymap.
     */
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
            // Printable characters typed without Ctrl are inserted, then the suggestion check
            // runs.
            if (!Character.isISOControl(c) && ((e.getModifiers() & InputEvent.CTRL_MASK) == 0)) {
                insertChar(c);
                checkForSuggestions();
                // A repeat count N causes N insertions: each run decrements the count and queues
                // itself again until the count reaches 1.
                if (document.multiplyKeyAction > 1) {
                    SwingUtilities.invokeLater(() -> actionPerformed(e));
                    --document.multiplyKeyAction;
                }
            } else {
                // Ctrl with a letter is mapped to its control code, for example 'k' becomes 'K',
                // 75, minus 64 giving 11, so the keystroke is rebuilt from the same letter plus
                // the modifiers.
                if (((e.getModifiers() & InputEvent.CTRL_MASK) > 0) && (c > '@'))
                    c = (char) (Character.toUpperCase(c) - '@');
                KeyStroke key = ((e.getModifiers() & InputEvent.CTRL_MASK) > 0) ?
                        KeyStroke.getKeyStroke(c + '@', e.getModifiers()) :
                        KeyStroke.getKeyStroke(c, e.getModifiers());

                // Beeps only when no keymap in play binds the key.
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

    /**
     * Adds an empty comment to the job, attached to this instruction.
     */
    public class AppendCommentAction extends TextAction {
        public AppendCommentAction() {
            super("AppendComment");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            document.getJobElement().addComment("", -1, jprocs, jprocs.getJob());
        }
    }
}
