/*
 * Lets the user edit one line of a multi-line comment box in a Swing text view, where each line of
 * the comment is shown as its own visualizer. Typed characters change only the document text at
 * once; a 200 ms single-shot timer then writes the whole comment back into the JobCommentBox and
 * commits an undo step. Structural edits (split, join, swap, delete, paste) instead rebuild the
 * comment text from commentLines and call setText plus an undo commit right away. While the line
 * is being edited, startEditing installs a per-instance keymap whose actions call back into those
 * methods, and update() re-reads the box text when it changes.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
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
import ru.dorroria.xjob.job.JobCommentable;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobVisualizer;
import ru.dorroria.xjob.job.datatransfer.TransferableJobCommentLineList;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.telbeza.cluster.xjob.jsTextVisual.JSTextJobViewFactory;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSMultipleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.datatransfer.JSTransferHandler;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextPane;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;

public class JSTextCommentLine extends JSTextVisualizer implements JobVisualizer {

    /**
     * Model object shared by every line visualizer of the same comment; all edits end up as
     * setText calls on it.
     */
    private final JobCommentBox jobCommentBox;
    private final JobCommentable jobOwner;
    /**
     * Zero-based position of this visualizer's line within commentLines.
     */
    private final int lineIndex;
    /**
     * Snapshot of the box text split on newlines; replaced only in update() when the line count is
     * unchanged.
     */
    private String[] commentLines;
    private final int indentation;
    private final Keymap keymap;
    /**
     * Element holding the editable text of this line; its start offset and length anchor all caret
     * arithmetic in this class.
     */
    private JSTextVisualizer value;
    /**
     * Delays writing typed text into the model until typing pauses; restart() on each key pushes
     * the deadline back.
     */
    private final Timer commitTimer;

    /**
     * Default bindings: arrows move, Enter splits, Ctrl+T and Ctrl+R swap this line down or up,
     * and Ctrl+K or Ctrl+Delete run the cut action under its own name.
     */
    private static final KeyBinding[] windowsBindings =
        {
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "MoveRight"),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "MoveLeft"),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "Backspace"),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "Delete"),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "Split"),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK), "ScrollDown"),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK), "ScrollUp"),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_K, InputEvent.CTRL_DOWN_MASK),
                    (String)JSTransferHandler.getCutAction().getValue(Action.NAME)),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.CTRL_DOWN_MASK),
                    (String)JSTransferHandler.getCutAction().getValue(Action.NAME)),
        };

    /**
     * Same as the default set plus Ctrl+F, Ctrl+B and Ctrl+D as aliases for right, left and
     * delete.
     */
    private static final KeyBinding[] emacsBindings =
        {
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "MoveRight"),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "MoveLeft"),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), "MoveRight"),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_DOWN_MASK), "MoveLeft"),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "Backspace"),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "Delete"),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK), "Delete"),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "Split"),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK), "ScrollDown"),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK), "ScrollUp"),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_K, InputEvent.CTRL_DOWN_MASK),
                    (String)JSTransferHandler.getCutAction().getValue(Action.NAME)),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.CTRL_DOWN_MASK),
                    (String)JSTransferHandler.getCutAction().getValue(Action.NAME)),
        };

    /**
     * Registers with the comment box and the tab order, then builds the four display elements
     * before the keymap and timer are made, so value exists before any action can run.
     */
    public JSTextCommentLine(JSTextVisualizer parent, int idx, String[] lines, int indent, JobCommentBox comment, JobCommentable owner) {
        super(parent);
        jobCommentBox = comment;
        jobOwner = owner;
        lineIndex = idx;
        commentLines = lines;
        indentation = indent;
        children = new ArrayList<>();

        jobCommentBox.addVisualizer(this);
        document.markAsTabbable(this);
        buildElements();

        // create the keymap
        keymap = JTextComponent.addKeymap("CommentLineMap", document.getDefaultKeymap());
        keymap.setDefaultAction(new DefaultAction());
        // loadKeymap pairs each binding's action name with the action whose NAME matches, so the
        // names in the binding arrays must match the TextAction constructors below.
        JTextComponent.loadKeymap(keymap,
                Objects.equals(document.getKeyMapping(), "emacs") ? emacsBindings : windowsBindings,
                new Action[]{
                        new JSMultipleAction(new MoveRightAction(), document),
                        new JSMultipleAction(new MoveLeftAction(), document),
                        new JSMultipleAction(new BackspaceAction(), document),
                        new JSMultipleAction(new DeleteAction(), document),
                        new JSMultipleAction(new ScrollDownAction(), document),
                        new JSMultipleAction(new ScrollUpAction(), document),
                        new JSMultipleAction(new SplitAction(), document),
                        new JSMultipleAction(JSTransferHandler.getCutAction(), document)
                });

        // set up commit timer
        commitTimer = new Timer(200, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                commitValue();
            }
        });
        // Single shot: one commit per pause in typing rather than one every 200 ms.
        commitTimer.setRepeats(false);
    }

    /**
     * Lays out the row as indent padding, a prefix, the editable value and a trailing newline;
     * only the value is editable.
     */
    public void buildElements() {
        String indentPadding = "";
        if (indentation > 0) {
            // A width-only format pads the empty string, so an indentation of 4 yields four
            // spaces.
            indentPadding = String.format("%" + indentation + "s", "");
        }
        new JSTextSyntax(this, 0, indentPadding);
        // The first line gets the part prefix and later lines the blank prefix; several caret
        // calculations below add blankPrefix.length() assuming a continuation line.
        new CommentDeclaration(this, lineIndex > 0 ? JSTextComment.blankPrefix : JSTextComment.partPrefix);
        value = new CommentDeclaration(this, commentLines[lineIndex]);
        new JSTextSyntax(this, -1, "\n");
    }

    /**
     * Rewrites the value's document text from commentLines[lineIndex] and resizes the element to
     * match, between lock and unlock calls on the job document.
     */
    public void refresh() {
        getJobDocument().lockJobListener(this);
        try {
            String text = commentLines[lineIndex];
            document.remove(value.getStartOffset(), value.getLength());
            document.insertString(value.getStartOffset(), text, null);
            value.setLength(text.length());
        } catch (BadLocationException ble) {
            ble.printStackTrace();
        }
        getJobDocument().unlockJobListener(this);

        paint(true);
    }

    /**
     * True only when both ends lie inside the value span, ends inclusive, so edits cannot reach
     * the prefix or padding.
     */
    @Override
    public boolean isReplaceable(int start, int end) {
        return (start >= value.getStartOffset() &&
                start <= value.getEndOffset() &&
                end >= value.getStartOffset() &&
                end <= value.getEndOffset());
    }

    private void insertChar(char c) {
        insertStr(String.valueOf(c));
    }

    protected void insertStr(String s) {
        insertStr(s, false);
    }

    /**
     * Puts s at the caret inside the value. With currentThread the model is updated at once;
     * otherwise the timer defers it. Example: value "abc", caret offset 1, s "x": insert mode
     * gives "axbc", overwrite gives "axc", caret ends at start+2.
     */
    protected void insertStr(String s, boolean currentThread) {
        getJobDocument().lockJobListener(this);
        try {
            // Any selection inside the value is deleted first, which also commits that deletion to
            // the model.
            removeSelectedValueText();
            String currentValue = getDocument().getText(value.getStartOffset(), value.getLength());
            int origPos = getDocument().getCaretPosition();
            int offset = origPos - value.getStartOffset();
            // Check if caret inside value
            if ((offset >= 0) && (offset <= getLength())) {
                commitTimer.stop();
                // In overwrite mode at the very end of the value, replace(offset, offset+1) clamps
                // to the length and simply appends.
                String newValue = document.isInsertModeSet() ?
                        new StringBuilder(currentValue).insert(offset, s).toString() :
                        new StringBuilder(currentValue).replace(offset, offset+1, s).toString();
                document.remove(value.getStartOffset(), value.getLength());
                document.insertString(value.getStartOffset(), newValue, null);
                value.setLength(newValue.length());
                value.paint(true);

                int newPos = value.getStartOffset() + offset + s.length();
                document.noteUndoableCaretMove(origPos, newPos);
                getDocument().setCaretPosition(newPos, true);
                if (currentThread) {
                    commitValue();
                } else {
                    commitTimer.restart();
                }
            }
        } catch (BadLocationException ble) {
            System.err.println(ble.getMessage() + " - " + ble.offsetRequested());
            ble.printStackTrace();
        }
        getJobDocument().unlockJobListener(this);
    }

    /**
     * Reads the value's current document text and writes it into the model through
     * updateCommentLine, then restores the caret to the same offset within the value and commits
     * an undo step.
     */
    private void commitValue() {
        getJobDocument().lockJobListener(this);
        try {
            int pos = getDocument().getCaretPosition();
            int offset = pos - value.getStartOffset();
            String currentValue = getDocument().getText(value.getStartOffset(), value.getLength());

            // Each "Ø" in the line is stored as "0".
            updateCommentLine(currentValue.replaceAll("Ø", "0"));
            getDocument().setCaretPosition(value.getStartOffset() + offset, true);
            JobUndoManager.getInstance().commit(jobCommentBox.getJob(), JSTextJobViewFactory.class);
        } catch (BadLocationException ble) {
            System.err.println(ble.getMessage() + " - " + ble.offsetRequested());
            ble.printStackTrace();
        }
        getJobDocument().unlockJobListener(this);
    }

    /**
     * Joins all lines with "\n", using lineText in place of this line. Example: lines ["a","b"],
     * lineIndex 1, lineText "x" gives "a\nx". A lineText holding "\n" adds lines to the box.
     */
    private void updateCommentLine(String lineText) {
        StringBuilder newValue = new StringBuilder();
        for (int i = 0; i < commentLines.length; i++) {
            if (i > 0) {
                newValue.append("\n");
            }
            newValue.append(i == lineIndex ? lineText : commentLines[i]);
        }
        jobCommentBox.setText(newValue.toString());
    }

    /**
     * Deletes the part of the current selection that overlaps the value and returns how many
     * characters went. Example: value spans 10..15, selection 8..12 clamps to 10..12 and returns
     * 2. A selection wholly outside returns 0, and is reported only when non-empty.
     */
    private int removeSelectedValueText() {
        getJobDocument().lockJobListener(this);
        JSTextPane jSTextPane = document.getTextComponent();
        int start = jSTextPane.getSelectionStart();
        int end = jSTextPane.getSelectionEnd();
        if (start > value.getEndOffset() || end < value.getStartOffset()) {
            if (start != end) {
                System.err.println("Ignoring invalid selection range " + start + "," + end +
                        " within " + value.getStartOffset() + "," + value.getEndOffset());
            }
            getJobDocument().unlockJobListener(this);
            return 0;
        }
        if (start < value.getStartOffset()) start = value.getStartOffset();
        if (end > value.getEndOffset()) end = value.getEndOffset();
        int nBytes = (end - start);
        if (nBytes == 0) {
            getJobDocument().unlockJobListener(this);
            return 0;
        }

        try {
            int origPos = getDocument().getCaretPosition();
            int offset = value.getStartOffset();
            String currentValue = getDocument().getText(offset, value.getLength());
            // Offsets are made relative to the value start before deleting from the string copy of
            // the value text.
            String newValue = new StringBuilder(currentValue).delete(start-offset, end-offset).toString();
            start = value.getStartOffset() + start - offset;
            // Unlike typing, the removal goes straight to the model and an undo commit, not
            // through the timer.
            updateCommentLine(newValue);
            document.noteUndoableCaretMove(origPos, start);
            getDocument().setCaretPosition(start, true);
            JobUndoManager.getInstance().commit(jobCommentBox.getJob(), JSTextJobViewFactory.class);
        } catch (BadLocationException ble) {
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
     * Exchanges this line with the next (forwards) or previous one and moves the caret to the
     * start of the moved line's value. Out-of-range targets return without change.
     */
    public void swapLine(boolean forwards) {
        int origPos = document.getCaretPosition();
        int offset = origPos - value.getStartOffset();
        // newPos is the value start, since offset was measured from it.
        int newPos = origPos - offset;
        int to = lineIndex + (forwards ? 1 : -1);
        if (to < 0 || to >= commentLines.length) return;
        StringBuilder newLines = new StringBuilder();
        if (forwards) {
            for (int i = 0; i < commentLines.length; i++) {
                if (i < lineIndex) {
                    newLines.append(commentLines[i]);
                } else if (i == lineIndex) {
                    newLines.append(commentLines[i+1]).append("\n");
                    // The post-increment skips the neighbour already written, and the following
                    // newline check then uses the skipped index.
                    newLines.append(commentLines[i++]);
                } else {
                    newLines.append(commentLines[i]);
                }
                if (i < commentLines.length-1) {
                    newLines.append("\n");
                }
            }
            // Moving down one row shifts the caret by the next line's length, its newline and the
            // blank prefix; for a next line "abc" that is 3 + 1 + blankPrefix.length().
            newPos += commentLines[to].length() + 1 + JSTextComment.blankPrefix.length();
        } else {
            for (int i = 0; i < commentLines.length; i++) {
                if (i < to) {
                    newLines.append(commentLines[i]);
                } else if (i == to) {
                    newLines.append(commentLines[i+1]).append("\n");
                    newLines.append(commentLines[i++]);
                } else {
                    newLines.append(commentLines[i]);
                }
                if (i < commentLines.length-1) {
                    newLines.append("\n");
                }
            }
            newPos -= commentLines[to].length() + 1 + JSTextComment.blankPrefix.length();
        }
        jobCommentBox.setText(newLines.toString());
        document.setCaretPosition(newPos, false);
        document.noteUndoableCaretMove(origPos, newPos);
        JobUndoManager.getInstance().commit(jobCommentBox.getJob(), JSTextJobViewFactory.class);
    }

    /**
     * Splits this line at the caret by putting "\n" into the line text and storing the whole
     * comment; in overwrite mode the character at the caret is replaced by the break.
     */
    public void splitLine() {
        try {
            removeSelectedValueText();
            String currentValue = getDocument().getText(value.getStartOffset(), value.getLength());
            currentValue = currentValue.replaceAll("Ø", "0");
            int origPos = getDocument().getCaretPosition();
            int offset = origPos - value.getStartOffset();
            if ((offset < 0) || (offset > getLength())) return;

            // The caret lands after the new newline and the blank prefix of the new row.
            int newPos = value.getStartOffset() + offset + JSTextComment.blankPrefix.length() + 1;
            updateCommentLine(document.isInsertModeSet() ?
                    new StringBuilder(currentValue).insert(offset, "\n").toString() :
                    new StringBuilder(currentValue).replace(offset, offset + 1, "\n").toString());
            document.noteUndoableCaretMove(origPos, newPos);
            getDocument().setCaretPosition(newPos, false);
            JobUndoManager.getInstance().commit(jobCommentBox.getJob(), JSTextJobViewFactory.class);
        } catch (BadLocationException ble) {
            System.err.println(ble.getMessage() + " - " + ble.offsetRequested());
            ble.printStackTrace();
        }
    }

    /**
     * Cuts the comment box in two at the caret: this box keeps the text before, and a new box with
     * the same anchor and the text after is inserted right after it.
     */
    public void splitComment() {
        int origPos = document.getCaretPosition();
        int offset = origPos - value.getStartOffset();
        // Turns the line offset into an offset in the whole text. Example: lines ["ab","cde"],
        // lineIndex 1, caret 2 into "cde" gives 2 + 3 = 5, so "ab\ncd" stays and "e" moves.
        for (int i = 0; i < lineIndex; i++) {
            offset += commentLines[i].length() + 1;
        }

        String before = jobCommentBox.getText().substring(0, offset);
        String after = jobCommentBox.getText().substring(offset);
        int index = jobOwner.getComments().indexOf(jobCommentBox);
        jobCommentBox.setText(before);

        JobCommentBox comment = new JobCommentBox();
        comment.setText(after);
        comment.setAnchor(jobCommentBox.getAnchor());

        jobOwner.insertComment(index+1, comment, true);
        JSTextVisualizer vis = document.findVisualizer(comment);
        if (vis != null) {
            document.setCaretPosition(vis.getStartOffset(), false);
            document.noteUndoableCaretMove(origPos, vis.getStartOffset());
        }
        JobUndoManager.getInstance().commit(jobCommentBox.getJob(), JSTextJobViewFactory.class);
    }

    /**
     * Removes the newline in front of this line. The caret shift assumes the caret starts at the
     * value start, as BackspaceAction ensures.
     */
    public void joinToPreviousLine() {
        int origPos = document.getCaretPosition();
        int offset = 0;
        // offset ends as this line's start in the full text, so offset - 1 is the preceding "\n".
        // Example: ["ab","cd"], lineIndex 1 gives 3, deleting index 2 yields "abcd".
        for (int i = 0; i < lineIndex; i++) {
            offset += commentLines[i].length() + 1;
        }
        int newPos = origPos - JSTextComment.blankPrefix.length() - 1;
        jobCommentBox.setText(new StringBuilder(jobCommentBox.getText()).deleteCharAt(offset - 1).toString());
        document.noteUndoableCaretMove(origPos, newPos);
        getDocument().setCaretPosition(newPos, false);
        JobUndoManager.getInstance().commit(jobCommentBox.getJob(), JSTextJobViewFactory.class);
    }

    /**
     * Appends the given comment's text to the comment listed before it in the owner, removes the
     * given comment and puts the caret at the join point. The given comment must have a
     * predecessor.
     */
    public void joinToPreviousComment(JobCommentBox comment) {
        int origPos = document.getCaretPosition();
        Job job = comment.getJob();
        // Append the given comment's text to the comment before it
        int index = jobOwner.getComments().indexOf(comment);
        JobCommentBox prevComment = jobOwner.getComments().get(index-1);
        // The old length of the previous text marks where the joined text begins, measured after
        // the prefix.
        int offset = prevComment.getText().length();
        prevComment.setText(prevComment.getText() + comment.getText());
        jobOwner.removeComment(comment);
        JSTextVisualizer vis = document.findVisualizer(prevComment);
        if (vis != null) {
            int newPos = vis.getStartOffset() + offset + JSTextComment.prefix.length();
            document.setCaretPosition(newPos, false);
            document.noteUndoableCaretMove(origPos, newPos);
        }
        JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
    }

    public void joinToPreviousComment() {
        joinToPreviousComment(jobCommentBox);
    }

    /**
     * Deletes the newline after this line. Example: ["ab","cd"], lineIndex 0 gives offset 2, the
     * "\n", yielding "abcd"; the caret position number is kept.
     */
    public void joinToNextLine() {
        int origPos = document.getCaretPosition();
        int offset = 0;
        for (int i = 0; i < lineIndex; i++) {
            offset += commentLines[i].length() + 1;
        }
        offset += commentLines[lineIndex].length();
        jobCommentBox.setText(new StringBuilder(jobCommentBox.getText()).deleteCharAt(offset).toString());
        document.noteUndoableCaretMove(origPos, origPos);
        getDocument().setCaretPosition(origPos, false);
        JobUndoManager.getInstance().commit(jobCommentBox.getJob(), JSTextJobViewFactory.class);
    }

    /**
     * Merges the following comment into this one by reusing the backward join on it; a following
     * comment must exist.
     */
    public void joinToNextComment() {
        int index = jobOwner.getComments().indexOf(jobCommentBox);
        joinToPreviousComment(jobOwner.getComments().get(index+1));
    }

    /**
     * Builds a selection from the caret to the value end (caret placed at the end, dot moved back)
     * and then removes it as a selection.
     */
    public void deleteToEnd() {
        int pos = document.getCaretPosition();
        document.setCaretPosition(value.getEndOffset(), true);
        document.getTextComponent().getCaret().moveDot(pos);
        removeSelectedValueText();
    }

    /**
     * Removes this comment box from its owner and moves the caret to the comment that took its
     * place, else the new last comment, else the owner itself.
     */
    public void deleteComment() {
        Job job = jobCommentBox.getJob();
        int index = jobOwner.getComments().indexOf(jobCommentBox);
        int origPos = document.getCaretPosition();
        jobOwner.removeComment(jobCommentBox);

        // move caret to the following comment if there is one, otherwise the last comment or the owner
        List<JobCommentBox> remaining = jobOwner.getComments();
        JobObject focus = index < remaining.size() ?
                remaining.get(index) :
                remaining.size() > 0 ?
                        remaining.get(remaining.size()-1) :
                        jobOwner;
        JSTextVisualizer vis = document.findVisualizer(focus);
        // With no visualizer found, the old caret position is kept only while it is still inside
        // the shortened document.
        if (vis == null) {
            if (origPos < document.getLength()) {
                document.setCaretPosition(origPos, false);
            }
        } else {
            document.setCaretPosition(vis.getStartOffset(), false);
            document.noteUndoableCaretMove(origPos, vis.getStartOffset());
        }
        JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
    }

    /**
     * Rebuilds the comment text from every line except this one and stores it, leaving the caret
     * position number unchanged.
     */
    public void deleteLine() {
        int origPos = document.getCaretPosition();
        StringBuilder newValue = new StringBuilder();
        for (int i = 0; i < commentLines.length; i++) {
            if (i != lineIndex) {
                if (newValue.length() > 0) {
                    newValue.append("\n");
                }
                newValue.append(commentLines[i]);
            }
        }
        jobCommentBox.setText(newValue.toString());
        document.noteUndoableCaretMove(origPos, origPos);
        getDocument().setCaretPosition(origPos, false);
        JobUndoManager.getInstance().commit(jobCommentBox.getJob(), JSTextJobViewFactory.class);
    }

    /**
     * Also detaches from the comment box so it stops sending updates to a discarded visualizer.
     */
    @Override
    protected void kill() {
        super.kill();
        jobCommentBox.removeVisualizer(this);
    }

    /**
     * Becomes the active visualizer only after the current one agrees to stop editing; a refusal
     * leaves things unchanged and returns false.
     */
    @Override
    public boolean startEditing(JSTextVisualizer newVis) {
        JSTextVisualizer current = document.getActiveVisualizer();
        if (current == this) return true;
        if (current != null && !current.stopEditing()) return false;

        // show value in bold while editing
        value.setBold(true);
        value.paint(true);

        // ensure caret is within value
        int pos = document.getCaretPosition();
        // Clamps the caret into the value span so the first keystroke edits the value.
        if (pos < value.getStartOffset()) {
            document.setCaretPosition(value.getStartOffset(), true);
        } else if (pos > value.getEndOffset()) {
            document.setCaretPosition(value.getEndOffset(), true);
        }
        // The line keymap is active only while editing; stopEditing puts the default keymap back.
        document.useKeymap(keymap);
        document.setActiveVisualizer(this);
        return true;
    }

    @Override
    public boolean stopEditing() {
        value.setBold(false);
        value.paint(true);
        document.useDefaultKeymap();
        return true;
    }

    @Override
    public JSTextVisualizer assignFocus() {
        return this;
    }

    @Override
    public void mouseSelect(boolean ctrl) {
        jobCommentBox.getJob().setSelectedComment(jobCommentBox);
    }

    /**
     * Plain text cuts remove the selection, or without one everything from caret to the value end;
     * comment-line cuts remove the whole line. Other flavors return null.
     */
    @Override
    public Transferable doCut(Transferable t) {
        if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            if (document.getTextComponent().getSelectedText() != null) {
                removeSelectedValueText();
            } else {
                deleteToEnd();
            }
            return t;
        } else if (t.isDataFlavorSupported(TransferableJobCommentLineList.JobCommentLineListFlavor)) {
            deleteLine();
            return t;
        }
        return null;
    }

    /**
     * With the caret at the value start the whole line is copied as a comment line; otherwise the
     * text from caret to value end is copied as a string, or null when nothing lies after the
     * caret.
     */
    @Override
    public Transferable doCopy(boolean forCut) {
        int pos = document.getCaretPosition();
        int end = value.getEndOffset();
        try {
            if (pos == value.getStartOffset()) {
                // Caret at start of value: copy the whole line
                if (!forCut && lineIndex < commentLines.length-1) {
                    document.noteUndoableCaretMove(getStartOffset(), getEndOffset() + 1);
                    document.setCaretPosition(getEndOffset() + 1, false);
                    JobUndoManager.getInstance().commit(jobCommentBox.getJob(), JSTextJobViewFactory.class);
                }
                return document.copyCommentLine(jobCommentBox, lineIndex);
            }
            if (end <= pos) return null;
            return new StringSelection(document.getText(pos, end - pos));
        } catch (BadLocationException ble) {
            System.err.println(ble.getMessage());
            ble.printStackTrace();
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void doPaste(Transferable t) {
        // Plain text goes through paste(); a comment-line list goes through pasteCommentLines(). A
        // missing string flavor is ignored without output.
        if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            try {
                String pasted = t.getTransferData(DataFlavor.stringFlavor).toString();
                paste(pasted);
            } catch (UnsupportedFlavorException ufe) {
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        } else if (t.isDataFlavorSupported(TransferableJobCommentLineList.JobCommentLineListFlavor)) {
            try {
                if (t.isDataFlavorSupported(TransferableJobCommentLineList.JobCommentLineListFlavor)) {
                    ArrayList<String> pasted = (ArrayList<String>)t.getTransferData(TransferableJobCommentLineList.JobCommentLineListFlavor);
                    pasteCommentLines(pasted);
                }
            } catch (UnsupportedFlavorException | IOException fe) {
                fe.printStackTrace();
            }
        }
    }

    /**
     * Inserts the pasted text at the caret within this line; embedded newlines become new lines
     * through updateCommentLine.
     */
    public void paste(String pasted) {
        removeSelectedValueText();
        int origPos = document.getCaretPosition();
        int newPos = origPos;
        int offset = origPos - value.getStartOffset();
        StringBuilder newLines = new StringBuilder(commentLines[lineIndex].substring(0, offset));
        // String.split drops trailing empty strings, so a final newline in the pasted text adds no
        // empty line.
        String[] pastedLines = pasted.split("\\n");
        for (int i = 0; i < pastedLines.length; i++) {
            // Each pasted line advances the caret by its length, and each later line also by the
            // newline and blank prefix. Example: "ab\ncd" at P ends at P + 2 + 2 + 1 +
            // blankPrefix.length().
            newPos += pastedLines[i].length();
            if (i > 0) {
                newLines.append("\n").append(pastedLines[i]);
                newPos += JSTextComment.blankPrefix.length() + 1;
            } else {
                newLines.append(pastedLines[i]);
            }
        }
        newLines.append(commentLines[lineIndex].substring(offset));
        updateCommentLine(newLines.toString());
        document.noteUndoableCaretMove(origPos, newPos);
        getDocument().setCaretPosition(newPos, false);
        JobUndoManager.getInstance().commit(jobCommentBox.getJob(), JSTextJobViewFactory.class);
    }

    /**
     * Inserts the pasted lines, each followed by a newline, ahead of this line; the caret position
     * number is kept.
     */
    public void pasteCommentLines(List<String> pasted) {
        int origPos = document.getCaretPosition();
        StringBuilder newLines = new StringBuilder();
        for (String line : pasted) {
            newLines.append(line).append("\n");
        }
        newLines.append(commentLines[lineIndex]);
        updateCommentLine(newLines.toString());
        document.noteUndoableCaretMove(origPos, origPos);
        getDocument().setCaretPosition(origPos, false);
        JobUndoManager.getInstance().commit(jobCommentBox.getJob(), JSTextJobViewFactory.class);
    }

    /**
     * Inserting at index + i keeps the pasted boxes in order ahead of this comment; editing then
     * moves to the first of them.
     */
    public void pasteComments(ArrayList<JobCommentBox> pasted) {
        int index = jobOwner.getComments().indexOf(jobCommentBox);
        for (int i = 0; i < pasted.size(); i++) {
            jobOwner.insertComment(index + i, pasted.get(i), true);
        }
        JobCommentBox firstNew = jobOwner.getComments().get(index);
        JSTextVisualizer newVis = document.findVisualizer(firstNew);
        if (newVis != null) {
            newVis.startEditing(newVis);
            document.noteUndoableObjectMove(jobCommentBox, firstNew);
        }
        JobUndoManager.getInstance().commit(jobCommentBox.getJob(), JSTextJobViewFactory.class);
    }

    @Override
    public boolean canMoveToStart() {
        return (document.getCaretPosition() != value.getStartOffset());
    }

    @Override
    public boolean canMoveToEnd() {
        return (document.getCaretPosition() != value.getEndOffset());
    }

    @Override
    public void moveToEnd() {
        document.setCaretPosition(value.getEndOffset(), true);
    }

    /**
     * Only a text change with the same line count is taken in here, by adopting the new lines and
     * refreshing the value; other changes leave this visualizer as it is.
     */
    @Override
    public void update(JobEvent event) {
        switch (event.getType()) {
            case Comment_Box_Text_Changed: {
                // The -1 limit keeps trailing empty lines, so "a\n" counts as two lines, matching
                // how updateCommentLine joins them.
                String[] lines = jobCommentBox.getText().split("\\n", -1);
                if (lines.length != commentLines.length) break;
                commentLines = lines;
                refresh();
                break;
            }
        }
    }

    /**
     * Comment-coloured element that passes replace checks and typed input up to the owning line,
     * so edits land in insertStr.
     */
    private static class CommentDeclaration extends JSTextDeclaration implements JSTextInserter {

        CommentDeclaration(JSTextVisualizer parent, String content, int index) {
            super(parent, content, index);
            setOwnStyle(document.getColour(JSTextColour.CommentColour), null, null);
        }

        CommentDeclaration(JSTextVisualizer parent, String content) {
            // Adds the element after those already present in the parent.
            this(parent, content, parent.getElementCount());
        }

        @Override
        public boolean isReplaceable(int start, int end) {
            return parent.isReplaceable(start, end);
        }

        @Override
        public void insertStr(String str, boolean currentThread) {
            ((JSTextCommentLine)parent).insertStr(str, currentThread);
        }

    }

    /**
     * Steps left within the value; when the character before the caret is not part of the value,
     * it goes to the previous parameter instead.
     */
    public class MoveLeftAction extends TextAction {

        public MoveLeftAction() {
            super("MoveLeft");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int pos = document.getCaretPosition();
            if (document.getElement(pos-1) == value) {
                document.setCaretPosition(pos - 1, false);
            } else {
                document.moveToNextParameter(false);
            }
        }

    }

    /**
     * Steps right within the value; when the character at the caret is not part of the value, it
     * goes to the next parameter.
     */
    public class MoveRightAction extends TextAction {

        public MoveRightAction() {
            super("MoveRight");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int pos = document.getCaretPosition();
            if (document.getElement(pos) == value) {
                document.setCaretPosition(pos + 1, false);
            } else {
                document.moveToNextParameter(true);
            }
        }

    }

    /**
     * Deletes the character before the caret; at the value start it joins with the line above, or
     * deletes a comment whose only line is empty.
     */
    public class BackspaceAction extends TextAction {

        public BackspaceAction() {
            super("Backspace");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Removing a non-empty selection counts as the whole backspace.
            if (removeSelectedValueText() > 0) {
                return;
            }

            int offset = getDocument().getCaretPosition() - value.getStartOffset();
            if (offset == 0) {
                if (lineIndex > 0) {
                    commitTimer.stop();
                    // Pending typed text must reach the model first, since the join rebuilds from
                    // the box text.
                    commitValue();
                    joinToPreviousLine();
                } else if (commentLines.length == 1 && value.getLength() == 0) {
                    commitTimer.stop();
                    deleteComment();
                }
                return;
            }
            if (offset > value.getLength()) return;

            getJobDocument().lockJobListener(this);
            try {
                commitTimer.stop();
                int origPos = document.getCaretPosition();
                String currentValue = getDocument().getText(value.getStartOffset(), value.getLength());
                // Only the document changes here; the model update waits for the commit timer like
                // typing.
                String newValue = new StringBuilder(currentValue).deleteCharAt(offset - 1).toString();
                int newPos = value.getStartOffset() + offset - 1;
                document.remove(value.getStartOffset(), value.getLength());
                document.insertString(value.getStartOffset(), newValue, null);
                value.setLength(newValue.length());
                value.paint(true);
                document.noteUndoableCaretMove(origPos, newPos);
                getDocument().setCaretPosition(newPos, true);
                commitTimer.restart();
            } catch (BadLocationException ble) {
                System.err.println(ble.getMessage() + " - " + ble.offsetRequested());
                ble.printStackTrace();
            }
            getJobDocument().unlockJobListener(this);
        }
    }

    /**
     * Deletes the character at the caret; at the value end it joins the next line, or deletes a
     * comment whose only line is empty.
     */
    public class DeleteAction extends TextAction {

        public DeleteAction() {
            super("Delete");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (removeSelectedValueText() > 0) {
                return;
            }

            int offset = getDocument().getCaretPosition() - value.getStartOffset();
            if (offset == value.getLength()) {
                if (lineIndex < commentLines.length - 1) {
                    commitTimer.stop();
                    // Commits pending typed text before joinToNextLine reads the box text.
                    commitValue();
                    joinToNextLine();
                } else if (commentLines.length == 1 && value.getLength() == 0) {
                    commitTimer.stop();
                    deleteComment();
                }
                return;
            }
            if (offset < 0) return;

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
            } catch (BadLocationException ble) {
                System.err.println(ble.getMessage() + " - " + ble.offsetRequested());
                ble.printStackTrace();
            }
            getJobDocument().unlockJobListener(this);
        }
    }

    public class ScrollUpAction extends TextAction {
        public ScrollUpAction() {
            super("ScrollUp");
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            swapLine(false);
        }
    }

    public class ScrollDownAction extends TextAction {
        public ScrollDownAction() {
            super("ScrollDown");
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            swapLine(true);
        }
    }

    public class SplitAction extends TextAction {

        public SplitAction() {
            super("Split");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            splitLine();
        }

    }

    /**
     * Catches keys the keymap does not bind: printable characters are inserted, control keys beep
     * when no keymap defines them.
     */
    public class DefaultAction extends TextAction {

        public DefaultAction() {
            super("DefaultAction");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // A set emacsAction flag consumes exactly one key event and is cleared.
            if (document.emacsAction) {
                document.emacsAction = false;
                return;
            }
            char c = e.getActionCommand().charAt(0);
            if (Character.isISOControl(c) || (e.getModifiers() & ActionEvent.CTRL_MASK) != 0) {
                // Ctrl plus a letter is turned into its control code. Example: 'a' becomes 'A'
                // (65) minus 64, i.e. 1, and the KeyStroke is rebuilt from 1 + 64, i.e. 'A'.
                if ((e.getModifiers() & ActionEvent.CTRL_MASK) > 0 && c > '@') {
                    c = (char) (Character.toUpperCase(c) - 64);
                }
                KeyStroke key = (e.getModifiers() & ActionEvent.CTRL_MASK) > 0 ?
                        KeyStroke.getKeyStroke((int) c + 64, e.getModifiers()) :
                        KeyStroke.getKeyStroke((int) c, e.getModifiers());
                if (!keymap.isLocallyDefined(key) &&
                        !getDocument().getDefaultKeymap().isLocallyDefined(key) &&
                        !getDocument().getCurrentKeymap().isLocallyDefined(key)
                ) {
                    Toolkit.getDefaultToolkit().beep();
                    // An unbound control key also resets the pending repeat count.
                    document.multiplyKeyAction = 1;
                }
                return;
            }
            insertChar(c);
            // Repeats the insert later on the event thread until the count runs out. Example: a
            // count of 3 gives three inserts, as the count drops to 2, then 1.
            if (document.multiplyKeyAction > 1) {
                SwingUtilities.invokeLater(() -> actionPerformed(e));
                --document.multiplyKeyAction;
            }
        }

    }

}
