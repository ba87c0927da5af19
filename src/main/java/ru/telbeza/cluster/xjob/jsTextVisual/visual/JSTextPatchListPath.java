package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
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

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobCommentBox;
import ru.dorroria.xjob.job.JobGeoLib;
import ru.dorroria.xjob.job.JobGeoMod;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobPatch;
import ru.dorroria.xjob.job.JobPatchList;
import ru.dorroria.xjob.job.JobREADInstruction;
import ru.dorroria.xjob.job.datatransfer.TransferableJobCommentLineList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobCommentList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobGeoLibList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobGeoModList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobPatchList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobPatchListList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobREADInstructionList;
import ru.dorroria.xjob.job.reconstruction.FlowOperations;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.main.GVTPatchList;
import ru.telbeza.cluster.xjob.jsTextVisual.JSTextJobViewFactory;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSMultipleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSSingleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.datatransfer.JSTransferHandler;
import ru.telbeza.cluster.xjob.jsTextVisual.dialogs.JSPatchListSelector;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextPane;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;

/** Visual representation of relative pathname (and default dictionary host). */
public class JSTextPatchListPath extends JSTextVisualizer implements JSJobReflecter, JSBrowser {
    /**
     * Keymap bindings offering navigation to other parameters for the default (Windows)
     * key mapping.
     */
    private static final JTextComponent.KeyBinding[] windowsBindings
            = new JTextComponent.KeyBinding[]{
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_O,
                                                                 InputEvent.CTRL_DOWN_MASK),
                                          "Toggle"),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0),
                                          "MoveRight"),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0),
                                          "MoveLeft"),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0),
                                          "Backspace"),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
                                          "Delete"),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                                          "InsertListBefore"),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE,
                                                                 InputEvent.CTRL_DOWN_MASK),
                                          "InsertListAfter"),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_W,
                                                                 InputEvent.CTRL_DOWN_MASK),
                                          "InsertDefault"),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_T,
                                                                 InputEvent.CTRL_DOWN_MASK),
                                          "ScrollDown"),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_R,
                                                                 InputEvent.CTRL_DOWN_MASK),
                                          "ScrollUp"),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_K,
                                                                 InputEvent.CTRL_DOWN_MASK),
                                          (String) JSTransferHandler.getCutAction().getValue(
                                                  Action.NAME)),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,
                                                                 InputEvent.CTRL_DOWN_MASK),
                                          (String) JSTransferHandler.getCutAction().getValue(
                                                  Action.NAME)),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_NUMBER_SIGN,
                                                                 InputEvent.CTRL_DOWN_MASK),
                                          "AppendComment"),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_3,
                                                                 InputEvent.CTRL_DOWN_MASK
                                                                         | InputEvent.SHIFT_DOWN_MASK),
                                          "AppendComment") };
    /**
     * Keymap bindings offering navigation to other parameters for the Emacs key mapping.
     */
    private static final JTextComponent.KeyBinding[] emacsBindings
            = new JTextComponent.KeyBinding[]{
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_O,
                                                                 InputEvent.CTRL_DOWN_MASK),
                                          "Toggle"),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0),
                                          "MoveRight"),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0),
                                          "MoveLeft"),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_F,
                                                                 InputEvent.CTRL_DOWN_MASK),
                                          "MoveRight"),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_B,
                                                                 InputEvent.CTRL_DOWN_MASK),
                                          "MoveLeft"),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0),
                                          "Backspace"),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
                                          "Delete"),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_D,
                                                                 InputEvent.CTRL_DOWN_MASK),
                                          "Delete"),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                                          "InsertListBefore"),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE,
                                                                 InputEvent.CTRL_DOWN_MASK),
                                          "InsertListAfter"),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_W,
                                                                 InputEvent.CTRL_DOWN_MASK),
                                          "InsertDefault"),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_T,
                                                                 InputEvent.CTRL_DOWN_MASK),
                                          "ScrollDown"),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_R,
                                                                 InputEvent.CTRL_DOWN_MASK),
                                          "ScrollUp"),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_K,
                                                                 InputEvent.CTRL_DOWN_MASK),
                                          (String) JSTransferHandler.getCutAction().getValue(
                                                  Action.NAME)),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,
                                                                 InputEvent.CTRL_DOWN_MASK),
                                          (String) JSTransferHandler.getCutAction().getValue(
                                                  Action.NAME)),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_NUMBER_SIGN,
                                                                 InputEvent.CTRL_DOWN_MASK),
                                          "AppendComment"),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_3,
                                                                 InputEvent.CTRL_DOWN_MASK
                                                                         | InputEvent.SHIFT_DOWN_MASK),
                                          "AppendComment") };
    /** Patch list associated with this visualizer. */
    private final JobPatchList jplist;
    /** Visual representation of associated value in document. */
    private JSTextVisualizer value;
    /**
     * Key map "ValueMap," used for offering mappings specific to PathValue instances.
     */
    private final Keymap keymap;
    /**
     * Timer used to delay the commitment of a string value to the document model.
     * <p>
     * Committing the string value replaces the patch list and with it this visualizer,
     * so steps which still use this visualizer must run before the timer fires. The
     * commitment is therefore postponed by a short delay to a later run of the event
     * dispatch thread.
     */
    private final Timer commitTimer;
    /**
     * Constructs the path visualizer.
     * @param parent Expression visualizer which will hold this visualizer as a child.
     * @param plist  PatchList associated with the parent expression visualizer.
     */
    public JSTextPatchListPath(JSTextVisualizer parent, JobPatchList plist) {
        super(parent);
        children = new ArrayList<>(1);
        this.jplist = plist;
        buildContent();

        keymap = JTextComponent.addKeymap("ValueMap", document.getDefaultKeymap());
        keymap.setDefaultAction(new DefaultAction());
        JTextComponent.loadKeymap(keymap, Objects.equals(document.getKeyMapping(), "emacs")
                ? emacsBindings : windowsBindings,
                new Action[]{
                        new JSSingleAction(new ToggleAction(), document),
                        new JSMultipleAction(new MoveRightAction(), document),
                        new JSMultipleAction(new MoveLeftAction(), document),
                        new JSMultipleAction(new BackspaceAction(), document),
                        new JSMultipleAction(new DeleteAction(), document),
                        new JSSingleAction(new InsertListBeforeAction(), document),
                        new JSSingleAction(new InsertListAfterAction(), document),
                        new JSMultipleAction(new ScrollDownAction(), document),
                        new JSMultipleAction(new ScrollUpAction(), document),
                        new JSMultipleAction(JSTransferHandler.getCutAction(), document),
                        new JSSingleAction(new AppendCommentAction(), document),
                        new JSSingleAction(new InsertDefaultAction(), document) });

        commitTimer = new Timer(200, e -> commitValue());
        commitTimer.setRepeats(false);
    }

    public void buildContent() {
        value = new PathValue(this, jplist.getPathAndHost());
    }
    @Override
    public JSTextVisualizer assignFocus() {
        return this;
    }
    /**
     * Keeps the caret within this visualizer and takes the {@code document}'s focus.
     * @return true
     */
    public boolean beginEdit() {
        this.setSelected(true);
        paint(true);
        int pos = document.getCaretPosition();
        if (pos < getStartOffset()) {
            document.setCaretPosition(getStartOffset(), true);
        } else if (pos > getEndOffset()) {
            document.setCaretPosition(getEndOffset(), true);
        }

        document.useKeymap(keymap);
        document.setActiveVisualizer(this);
        return true;
    }
    /**
     * Relinquish the {@code document}'s focus.
     * @return true
     */
    public boolean commitEdit() {
        this.setSelected(false);
        paint(true);
        document.useDefaultKeymap();
        return true;
    }

    @Override
    public void checkCaretPosition(int pos) {
        if (document.getActiveVisualizer() == this) {
            if (pos > getEndOffset()) {
                document.setCaretPosition(getEndOffset(), true);
            } else if (pos < getStartOffset()) {
                document.setCaretPosition(getStartOffset(), true);
            }
        }
    }

    @Override
    public Transferable doCut(Transferable t) {
        if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            if (document.getTextComponent().getSelectedText() != null) {
                removeSelectedValueText();
            } else {
                deleteToEnd();
            }
            return t;
        } else if (t.isDataFlavorSupported(TransferableJobPatchListList.JobPatchListListFlavor)) {
            Transferable cutInstructions = document.copyPatchList(jplist);
            delete();
            return cutInstructions;
        } else {
            return null;
        }
    }

    @Override
    public Transferable doCopy(boolean forCut) {
        int pos = document.getCaretPosition();
        int end = value.getEndOffset();
        try {
            if (pos == value.getStartOffset()) {
                if (forCut) {
                    return new TransferableJobPatchListList(jplist);
                }
                List<JobInstruction> instructions = jplist.getJob().getInstructions();
                int index = instructions.indexOf(jplist);
                if (index < instructions.size() - 1) {
                    JSTextVisualizer vis
                            = document.findVisualizer(instructions.get(index + 1));
                    if (vis != null) {
                        document.noteUndoableCaretMove(document.getCaretPosition(),
                                                       vis.getStartOffset());
                        document.setCaretPosition(vis.getStartOffset(), false);
                        JobUndoManager.getInstance().commit(jplist.getJob(),
                                                            JSTextJobViewFactory.class);
                    }
                }
                return document.copyPatchList(jplist);
            } else {
                if (end <= pos) {
                    return null;
                }
                return new StringSelection(document.getText(pos, end - pos));
            }
        } catch (BadLocationException ble) {
            System.err.println(ble.getMessage());
            ble.printStackTrace();
            return null;
        }
    }

    @Override
    public void doPaste(Transferable t) {
        try {
            if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                String pasted = t.getTransferData(DataFlavor.stringFlavor).toString();
                paste(pasted);
            } else if (t.isDataFlavorSupported(
                    TransferableJobREADInstructionList.JobREADInstructionListFlavor)) {
                ArrayList<JobREADInstruction> pasted = (ArrayList<JobREADInstruction>)
                        t.getTransferData(
                        TransferableJobREADInstructionList.JobREADInstructionListFlavor);
                if (parent instanceof JSTextPatchList) {
                    ((JSTextPatchList) parent).pasteReadInstructions(pasted);
                }
            } else if (t.isDataFlavorSupported(
                    TransferableJobPatchList.JobPatchListFlavor)) {
                ArrayList<JobPatch> pasted = (ArrayList<JobPatch>) t.getTransferData(
                        TransferableJobPatchList.JobPatchListFlavor);
                if (parent instanceof JSTextPatchList) {
                    ((JSTextPatchList) parent).pastePatches(pasted);
                }
            } else if (t.isDataFlavorSupported(
                    TransferableJobGeoModList.JobGeoModListFlavor)) {
                ArrayList<JobGeoMod> pasted = (ArrayList<JobGeoMod>) t.getTransferData(
                        TransferableJobGeoModList.JobGeoModListFlavor);

                if (parent instanceof JSTextGeoMod) {
                    ((JSTextGeoMod) parent).pasteGeoMods(pasted);
                }
            } else if (t.isDataFlavorSupported(
                    TransferableJobGeoLibList.JobGeoLibListFlavor)) {
                ArrayList<JobGeoLib> pasted = (ArrayList<JobGeoLib>) t.getTransferData(
                        TransferableJobGeoLibList.JobGeoLibListFlavor);

                if (parent instanceof JSTextGeoLib) {
                    ((JSTextGeoMod) parent).pasteGeoLibs(pasted);
                }
            } else if (t.isDataFlavorSupported(
                    TransferableJobPatchListList.JobPatchListListFlavor)) {
                ArrayList<JobPatchList> pasted = (ArrayList<JobPatchList>) t.getTransferData(
                        TransferableJobPatchListList.JobPatchListListFlavor);

                if (parent instanceof JSTextPatchList) {
                    ((JSTextPatchList) parent).pastePatchLists(pasted);
                }
            } else if (t.isDataFlavorSupported(
                    TransferableJobCommentLineList.JobCommentLineListFlavor)) {
                ArrayList<String> pasted = (ArrayList<String>) t.getTransferData(
                        TransferableJobCommentLineList.JobCommentLineListFlavor);
                document.getJobElement().pasteCommentLines(pasted, jplist);
            } else if (t.isDataFlavorSupported(
                    TransferableJobCommentList.JobCommentListFlavor)) {
                ArrayList<JobCommentBox> pasted = (ArrayList<JobCommentBox>) t.getTransferData(
                        TransferableJobCommentList.JobCommentListFlavor);

                document.getJobElement().pasteComments(pasted, jplist);
            }
        } catch (UnsupportedFlavorException e) {
            /* Ignore attempt to paste unsupported flavour. */
        } catch (IOException ie) {
            ie.printStackTrace();
        }
    }
    /**
     * Inserts a pasted string into the value text element of a parameter visualizer.
     * @param pasted String for insertion.
     */
    public void paste(String pasted) {
        insertStr(pasted);
    }
    /**
     * Removes all characters from the current caret position through the end of the value
     * text element.
     */
    public void deleteToEnd() {
        int pos = document.getCaretPosition();
        document.setCaretPosition(value.getEndOffset(), true);
        document.getTextComponent().getCaret().moveDot(pos);
        removeSelectedValueText();
    }
    /**
     * Deletes this patchlist from the job.
     */
    public void delete() {
        if (parent instanceof JSTextPatchList) {
            ((JSTextPatchList) parent).delete();
        }
    }
    /**
     * Toggles the visual expansion state of this visualizer's parent.
     */
    public void toggle() {
        if (parent instanceof JSTextPatchList) {
            ((JSTextPatchList) parent).toggleExpanded();
        }
    }
    /**
     * Swaps the current instruction (and all child lower down in the visual hierarchy)
     * with the instruction preceding or following it.
     * @param forwards direction of the swap; true if following
     */
    public void swap(boolean forwards) {
        if (parent instanceof JSTextPatchList) {
            ((JSTextPatchList) parent).swap(forwards);
        }
    }
    /**
     * Inserts a new JobPatchList into the job next to this one.
     *
     * @param before inserts the patch list before this parameter if true or after it if false
     */
    public void insert(boolean before) {
        if (parent instanceof JSTextPatchList) {
            ((JSTextPatchList) parent).insert(before);
        }
    }
    /**
     * Replaces the patchlist containing this parameter with the default GVTPatchList and
     * starts editing the new patchlist.
     */
    public void insertDefault() {
        Job job = jplist.getJob();
        int origPos = document.getCaretPosition();
        GVTPatchList gvtPatchList = new GVTPatchList();
        JobPatchList plist = replacePatchList(gvtPatchList.getGVTPatchListFilePath());

        JSTextVisualizer newVis = document.findVisualizer(plist);
        if (newVis != null) {
            newVis.startEditing(newVis);
            document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
        }
        JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
    }
    /**
     * Opens a file chooser allowing the user to redefine the patchlist file associated
     * with this parameter.
     */
    @Override
    public void browse() {
        Job job = jplist.getJob();
        int origPos = document.getCaretPosition();
        File selection = JSPatchListSelector.select(document.getTextComponent());
        if (selection == null) {
            return;
        }
        JobPatchList plist = replacePatchList(selection.getAbsolutePath());
        JSTextVisualizer newVis = document.findVisualizer(plist);
        if (newVis != null) {
            newVis.startEditing(newVis);
            document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
        }
        JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
    }
    /**
     * Replaces the patchlist associated with this parameter with one using the given path,
     * keeping its position in the job and its expansion state.
     * @param path File path for the new dictionary.
     * @return A new JobPatchList in place of this JobPatchList.
     */
    public JobPatchList replacePatchList(String path) {
        Job job = jplist.getJob();
        int index = job.getInstructions().indexOf(jplist);
        boolean unfolded = document.getJobElement().isInstructionExpanded(jplist);
        JobPatchList plist = new JobPatchList(job.getDict());
        plist.setPathAndHost(path);

        FlowOperations.removeInstruction(job, jplist);
        FlowOperations.insertInstruction(job, plist, index);

        if (unfolded) {
            JSTextVisualizer newVis = document.findVisualizer(plist);
            if (newVis != null) {
                ((JSTextPatchList) newVis).setExpanded(true);
            }
        }

        return plist;
    }
    /**
     * Returns true if start and end offsets are within the value range occupied by the
     * expression visualizer (inclusive).
     * @param start start offset
     * @param end   end offset
     * @return true if the {@code start} and {@code end} offsets are between the start and
     * stop offsets (inclusive) of the expression visualizer's value
     */
    @Override
    public boolean isReplaceable(int start, int end) {
        return start >= value.getStartOffset() && start <= value.getEndOffset()
                && end >= value.getStartOffset() && end <= value.getEndOffset();
    }
    /**
     * Inserts a char literal into the value.
     * @param c char to insert
     */
    private void insertChar(char c) {
        insertStr(String.valueOf(c));
    }

    protected void insertStr(String s) {
        insertStr(s, false);
    }
    /**
     * Inserts a string into the value.
     *
     * @param s             String to insert
     * @param currentThread sets the next commitment step (commitValue) to be executed in
     *                      the current thread rather than being postponed by the timer
     * @see JSTextPatchListPath#commitValue
     */
    protected void insertStr(String s, boolean currentThread) {
        getJobDocument().lockJobListener(this);
        try {
            int origPos = getDocument().getTextComponent().getSelectionStart();
            int offset = origPos - value.getStartOffset();
            /* A slashed zero is taken as the digit zero. */
            String currentValue = removeSelectionFromValueText().replaceAll("Ø", "0");
            if ((offset >= 0) && (offset <= getLength())) {
                /*
                 The commit of a new value to the document must be delayed while other
                 actions occur or after these actions there will be a null pointers when
                 they try to access data from the old instruction visualizer, which will be
                 destroyed by the commitment.
                */
                commitTimer.stop();
                int newPos = value.getStartOffset() + offset + s.length();
                String newValue = document.isInsertModeSet()
                        ? new StringBuilder(currentValue).insert(offset, s).toString()
                        : new StringBuilder(currentValue).replace(offset,
                                                                  offset + 1, s).toString();
                document.remove(value.getStartOffset(), value.getLength());
                document.insertString(value.getStartOffset(), newValue, null);
                value.setLength(newValue.length());
                value.paint(true);
                document.noteUndoableCaretMove(origPos, newPos);
                /* Reposition the caret since its location may be affected by (nested)
                   insertions or deletions. */
                getDocument().setCaretPosition(newPos, true);
                /* Commit immediately if requested, otherwise after the timer's delay. */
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
     * Replaces the patchlist with one using the path entered in the value, keeping the
     * caret position. The job listener is locked during the replacement.
     */
    private void commitValue() {
        getJobDocument().lockJobListener(this);
        try {
            int pos = getDocument().getCaretPosition();
            Job job = jplist.getJob();
            String currentValue;
            currentValue = getDocument().getText(value.getStartOffset(), value.getLength());
            JobPatchList plist = replacePatchList(currentValue.replaceAll("Ø", "0"));
            JSTextVisualizer newVis = document.findVisualizer(plist);
            if (newVis != null) {
                newVis.startEditing(newVis);
            }
            getDocument().setCaretPosition(pos, true);
            JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
        } catch (BadLocationException ble) {
            System.err.println(ble.getMessage() + " - " + ble.offsetRequested());
            ble.printStackTrace();
        } catch (NumberFormatException nfe) {
            /* Ignored. */
        }
        getJobDocument().unlockJobListener(this);
    }
    /**
     * Removes any selected text within the PathValue range of the document text area.
     * @return the number of characters removed
     */
    private int removeSelectedValueText() {
        getJobDocument().lockJobListener(this);
        JSTextPane jSTextPane = document.getTextComponent();
        int start = jSTextPane.getSelectionStart();
        int end = jSTextPane.getSelectionEnd();
        if ((start > value.getEndOffset()) || (end < value.getStartOffset())) {
            if (start != end) {
                System.err.println("Ignoring invalid selection range " + start + "," + end
                                           + " within " + value.getStartOffset() + ","
                                           + value.getEndOffset());
            }
            getJobDocument().unlockJobListener(this);
            return 0;
        } else {
            if (start < value.getStartOffset()) {
                start = value.getStartOffset();
            }
            if (end > value.getEndOffset()) {
                end = value.getEndOffset();
            }
            int nBytes = end - start;
            if (nBytes == 0) {
                getJobDocument().unlockJobListener(this);
                return 0;
            }
            try {
                int origPos = getDocument().getCaretPosition();
                int offset = value.getStartOffset();
                String currentValue = getDocument().getText(offset, value.getLength());
                String newValue = new StringBuilder(currentValue).delete(
                        start - offset,
                        end - offset).toString();
                start = value.getStartOffset() + start - offset;
                Job job = jplist.getJob();
                JobPatchList plist = replacePatchList(newValue);
                document.noteUndoableCaretMove(origPos, start);
                JSTextVisualizer newVis = document.findVisualizer(plist);
                if (newVis != null) {
                    newVis.startEditing(newVis);
                }
                getDocument().setCaretPosition(start, true);
                JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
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
    }
    /**
     * Identifies a new String value for the PathValue corresponding to the document text
     * area selection within the range, removing the selection if necessary.
     * @return a String representing the new value; no changes to the document will be
     * made
     */
    private String removeSelectionFromValueText() {
        JSTextPane jSTextPane = document.getTextComponent();
        int start = jSTextPane.getSelectionStart();
        int end = jSTextPane.getSelectionEnd();
        if ((start > value.getEndOffset()) || (end < value.getStartOffset())) {
            if (start != end) {
                System.err.println("Ignoring invalid selection range " + start + "," + end
                                           + " within " + value.getStartOffset() + ","
                                           + value.getEndOffset());
            }
            return null;
        } else {
            try {
                if (start < value.getStartOffset()) {
                    start = value.getStartOffset();
                }
                if (end > value.getEndOffset()) {
                    end = value.getEndOffset();
                }
                int offset = value.getStartOffset();
                String currentValue = getDocument().getText(offset, value.getLength());
                if (end - start == 0) {
                    /* Nothing selected within the value. */
                    return currentValue;
                }
                return new StringBuilder(currentValue).delete(
                        start - offset,
                        end - offset).toString();
            } catch (BadLocationException ble) {
                ble.printStackTrace();
                return null;
            }
        }
    }
    @Override
    public JobObject getJobObject() {
        return jplist;
    }

    @Override
    public JobObject getPreviousJobObject() {
        return ((JSTextPatchList) parent).getPreviousJobObject();
    }

    @Override
    public JobObject getNextJobObject() {
        return ((JSTextPatchList) parent).getNextJobObject();
    }

    @Override
    public boolean canMoveToStart() {
        return document.getCaretPosition() != value.getStartOffset();
    }

    @Override
    public boolean canMoveToEnd() {
        return document.getCaretPosition() != value.getEndOffset();
    }

    @Override
    public void moveToStart() {
        document.setCaretPosition(getStartOffset(), true);
    }

    @Override
    public void moveToEnd() {
        document.setCaretPosition(getEndOffset(), true);
    }
    /**
     * Class extending JSTextDeclaration as a declaration value.
     * @see JSTextDeclaration
     * @see JSTextVisualizer
     */
    private static class PathValue extends JSTextDeclaration implements JSTextInserter {
        PathValue(JSTextVisualizer parent, String content) {
            super(parent, content == null ? "" : content);
            setOwnStyle(document.getColour(JSTextColour.PatchListDetailsColour), null, null);
        }
        @Override
        public boolean isReplaceable(int start, int end) {
            return parent.isReplaceable(start, end);
        }
        @Override
        public void insertStr(String str, boolean currentThread) {
            ((JSTextPatchListPath) parent).insertStr(str, currentThread);
        }
    }
    /** Moves the caret one place left within the value, or to the previous parameter. */
    public class MoveLeftAction extends TextAction {
        public MoveLeftAction() {
            super("MoveLeft");
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            int pos = document.getCaretPosition();
            if (document.getElement(pos - 1) == value) {
                document.setCaretPosition(pos - 1, false);
            } else {
                document.moveToNextParameter(false);
            }
        }
    }
    /** Moves the caret one place right within the value, or to the next parameter. */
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
    /** Adds a comment linked to the current patch list. */
    public class AppendCommentAction extends TextAction {
        public AppendCommentAction() {
            super("AppendComment");
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            document.getJobElement().addComment("",
                                                -1,
                                                jplist,
                                                jplist.getJob());
        }
    }
    /**
     * Replaces the patch list with the default GVTPatchList and moves focus to the new one.
     */
    public class InsertDefaultAction extends TextAction {
        public InsertDefaultAction() {
            super("InsertDefault");
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            insertDefault();
        }
    }
    /** Toggles the expanded bit. */
    public class ToggleAction extends TextAction {
        public ToggleAction() {
            super("Toggle");
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            toggle();
        }
    }
    /** Swaps the current instruction with the one below it. */
    public class ScrollDownAction extends TextAction {
        public ScrollDownAction() {
            super("ScrollDown");
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            swap(true);
        }
    }
    /** Swaps the current instruction with the one above it. */
    public class ScrollUpAction extends TextAction {
        public ScrollUpAction() {
            super("ScrollUp");
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            swap(false);
        }
    }
    /** Inserts a new PatchList before the current one. */
    public class InsertListBeforeAction extends TextAction {
        public InsertListBeforeAction() {
            super("InsertListBefore");
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            insert(true);
        }
    }
    /** Inserts a new PatchList after the current one. */
    public class InsertListAfterAction extends TextAction {
        public InsertListAfterAction() {
            super("InsertListAfter");
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            insert(false);
        }
    }
    /** Remove the character immediately before the caret. */
    public class BackspaceAction extends TextAction {
        public BackspaceAction() {
            super("Backspace");
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            /* First remove any selected text and return, if any. */
            if (removeSelectedValueText() > 0) {
                return;
            }
            int offset = getDocument().getCaretPosition() - value.getStartOffset();
            if (offset > 0) {
                getJobDocument().lockJobListener(this);
                try {
                    /*
                    The commit of a new value to the document must be delayed while other
                    actions occur or after these actions there will be a null pointers when
                    they try to access data from the old instruction visualizer, which will
                    be destroyed by the commitment.
                     */
                    commitTimer.stop();
                    int origPos = document.getCaretPosition();
                    String currentValue = getDocument().getText(value.getStartOffset(),
                                                                value.getLength());
                    String newValue = new StringBuilder(currentValue).deleteCharAt(offset-1).toString();
                    int newPos = value.getStartOffset() + offset - 1;
                    document.remove(value.getStartOffset(), value.getLength());
                    document.insertString(value.getStartOffset(), newValue, null);
                    value.setLength(newValue.length());
                    value.paint(true);

                    document.noteUndoableCaretMove(origPos, newPos);
                    /* Reposition the caret since its location may be affected by (nested)
                       insertions or deletions. */
                    getDocument().setCaretPosition(newPos, true);
                    /*
                     Commit the value after a very short wait in order to postpone this
                     until a later run of the EDT.
                    */
                    commitTimer.restart();
                } catch (BadLocationException ble) {
                    System.err.println(ble.getMessage() + " - " + ble.offsetRequested());
                    ble.printStackTrace();
                }
                getJobDocument().unlockJobListener(this);
            }
        }
    }
    /** Deletes the character immediately after the caret. */
    public class DeleteAction extends TextAction {
        public DeleteAction() {
            super("Delete");
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            /* First remove any selected text and return, if any. */
            if (removeSelectedValueText() > 0) {
                return;
            }
            int offset = getDocument().getCaretPosition() - value.getStartOffset();
            if (offset < value.getLength()) {
                getJobDocument().lockJobListener(this);
                try {
                    /*
                    The commit of a new value to the document must be delayed while other
                    actions occur or after these actions there will be a null pointers when
                    they try to access data from the old instruction visualizer, which will
                    be destroyed by the commitment.
                     */
                    commitTimer.stop();
                    int origPos = document.getCaretPosition();
                    String currentValue = getDocument().getText(value.getStartOffset(),
                                                                value.getLength());
                    String newValue = new StringBuilder(currentValue).deleteCharAt(offset).toString();
                    int newPos = value.getStartOffset() + offset;
                    document.remove(value.getStartOffset(), value.getLength());
                    document.insertString(value.getStartOffset(), newValue, null);
                    value.setLength(newValue.length());
                    value.paint(true);

                    document.noteUndoableCaretMove(origPos, newPos);
                    /* Reposition the caret since its location may be affected by (nested)
                       insertions or deletions. */
                    getDocument().setCaretPosition(newPos, true);
                    /*
                     Commit the value after a very short wait in order to postpone this
                     until a later run of the EDT.
                    */
                    commitTimer.restart();
                } catch (BadLocationException ble) {
                    System.err.println(ble.getMessage() + " - " + ble.offsetRequested());
                    ble.printStackTrace();
                }
                getJobDocument().unlockJobListener(this);
            }
        }
    }
    /**
     * Called for all but special keyboard commands to input character literals into the
     * value entry.
     */
    public class DefaultAction extends TextAction {
        public DefaultAction() {
            super("DefaultAction");
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            if (document.emacsAction) {
                document.emacsAction = false;
                return;
            }
            char c = e.getActionCommand().charAt(0);
            if (Character.isISOControl(c) || ((e.getModifiers() & InputEvent.CTRL_MASK) != 0)) {
                if (((e.getModifiers() & InputEvent.CTRL_MASK) > 0) && (c > 64)) {
                    c = (char) (Character.toUpperCase(c) - 64);
                }
                KeyStroke key = ((e.getModifiers() & InputEvent.CTRL_MASK) > 0)
                        ? KeyStroke.getKeyStroke(c + 64, e.getModifiers())
                        : KeyStroke.getKeyStroke(c, e.getModifiers());
                if (keymap.isLocallyDefined(key)
                        || getDocument().getDefaultKeymap().isLocallyDefined(key)
                        || getDocument().getCurrentKeymap().isLocallyDefined(key)) {
                    // The action is defined in one of the keymaps.
                    return;
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }
                document.multiplyKeyAction = 1;
            } else {
                insertChar(c);
                if (document.multiplyKeyAction > 1) {
                    SwingUtilities.invokeLater(() -> actionPerformed(e));
                    document.multiplyKeyAction --;
                }
            }
        }
    }
}
