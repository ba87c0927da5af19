/*
 * Renders one patch instruction of a job as a line of editable text: a dimmed PATCH or UNPATCH
 * keyword, the patch name with an optional path, and the module names of its dictionary patch in
 * brackets, with any comments anchored to the patch placed above it. The visualizer registers on
 * both the job and the patch, so job events rebuild the line, recheck it for errors or refresh its
 * selection colour. While the keyword is active, a patch-specific keymap is installed: Space
 * toggles the patch, Ctrl+T and Ctrl+R move it, Enter opens an insertion gap, and a typed letter
 * opens the patch popup. The insertion choosers create new instructions next to this patch through
 * FlowOperations, activate the new visualizer, record the caret move and commit one undo step.
 * Cut, copy and paste use Transferable flavors and are handed to the parent instructions view or
 * to the job element.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.TextAction;

import ru.dorroria.dict.DtModule;
import ru.dorroria.dict.DtOption;
import ru.dorroria.dict.DtPatch;
import ru.dorroria.dict.DtPatchedDictionary;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobCommentBox;
import ru.dorroria.xjob.job.JobDefinedLibrary;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.JobGeoLib;
import ru.dorroria.xjob.job.JobGeoMod;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobModule;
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
import ru.dorroria.xjob.job.reconstruction.FlowOperations;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.main.GVTPatchList;
import ru.telbeza.cluster.xjob.jsTextVisual.JSTextJobViewFactory;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSSingleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.datatransfer.JSTransferHandler;
import ru.telbeza.cluster.xjob.jsTextVisual.dialogs.JSGeoLibSelector;
import ru.telbeza.cluster.xjob.jsTextVisual.dialogs.JSGeoModSelector;
import ru.telbeza.cluster.xjob.jsTextVisual.dialogs.JSPatchListSelector;
import ru.telbeza.cluster.xjob.jsTextVisual.dialogs.JSPatchSelector;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;
import ru.telbeza.cluster.xjob.jsTextVisual.margin.JSInformationProvider;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSAutoCompleteChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSAutoCompleteListener;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSChooser;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSHint;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSModuleChooser;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSModuleOptionChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;
import ru.telbeza.utils.Translator;

/**
 * Visualizer, job reflecter and margin information source for a single JobPatch. Its title child
 * holds the error messages and the underline that marks the active line.
 */
public class JSTextPatch extends JSTextVisualizer implements JobVisualizer, JSJobReflecter, JSInformationProvider {
    private final JobPatch jpatch;
    private final Job job;
    private final Keymap keymap;
    private final JSModuleChooser defaultChooser;
    /**
     * The keyword piece created by buildContent. It is replaced on every rebuild, and
     * startEditing, checkViolation, getMessage, moveToStart and mouseSelect all read its offsets
     * or errors, so it must exist before any of them runs.
     */
    private JSTextVisualizer title;
    /**
     * Key strokes mapped to action names. JTextComponent.loadKeymap pairs each binding with a
     * supplied action by name, so every name here needs a matching action in the constructor.
     * AppendComment is bound twice, to Ctrl+# and to Ctrl+Shift+3, so the shortcut works whether
     * the key reports itself as # or as Shift+3.
     */
    private static final JTextComponent.KeyBinding[] bindings = new JTextComponent.KeyBinding[]{
        new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "TogglePatch"),
        new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_K, KeyEvent.CTRL_DOWN_MASK), (String) JSTransferHandler.getCutAction().getValue(Action.NAME)),
        new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.CTRL_DOWN_MASK), "ScrollDown"),
        new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_DOWN_MASK), "ScrollUp"),
        new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "InsertPatch"),
        new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_NUMBER_SIGN, KeyEvent.CTRL_DOWN_MASK), "AppendComment"),
        new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_3, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK), "AppendComment"),
    };

    public JSTextPatch(JSTextVisualizer parent, JobPatch patch) {
        super(parent);
        this.jpatch = patch;
        this.job = patch.getJob();
        // Registering on both the job and the patch lets update receive job-wide events such as
        // selection changes as well as changes to this patch. kill undoes both registrations.
        patch.getJob().addVisualizer(this);
        patch.addVisualizer(this);
        // The child list has to exist before buildContent, which creates every text piece with
        // this visualizer as its parent.
        this.children = new ArrayList<>();
        setOwnStyle(null, null, null);
        // buildContent must run before checkViolation because the error highlight uses the title's
        // start and end offsets.
        buildContent();
        checkViolation();
        // Used by DefaultAction when a letter is typed on the keyword. With before set to false,
        // the chosen patch goes in directly after this one.
        defaultChooser = new PatchChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_PATCH"), null), jpatch, false);
        // The keymap's parent is the document's default keymap, so keys without a binding here
        // still reach the ordinary document handling. Each instance keeps its own reference even
        // when Swing's named table entry is replaced by a later instance.
        keymap = JTextComponent.addKeymap("PatchMap", document.getDefaultKeymap());
        // Typed characters with no binding arrive at DefaultAction, which can open the patch
        // popup.
        keymap.setDefaultAction(new DefaultAction());
        JTextComponent.loadKeymap(keymap, bindings, new Action[]{
                    new JSSingleAction(new TogglePatchAction(), document),
                    new JSSingleAction(new ScrollDownAction(), document),
                    new JSSingleAction(new ScrollUpAction(), document),
                    new JSSingleAction(JSTransferHandler.getCutAction(), document),
                    new JSSingleAction(new InsertPatchAction(), document),
                    new JSSingleAction(new AppendCommentAction(), document),
                });
    }

    public void buildContent() {
        int numComments = 0;
        // The check uses object identity, so only comment boxes anchored to this exact patch
        // object are drawn, and they come before the keyword in the text.
        for (JobCommentBox comment : jpatch.getJob().getComments()) {
            if (comment.getAnchor() == jpatch) {
                new JSTextComment(this, comment, jpatch.getJob());
                numComments++;
            }
        }
        // The keyword shows the patch state: a patched patch reads PATCH, otherwise UNPATCH.
        title = new DimPatchDeclaration(this, jpatch.isPatched() ? "PATCH" : "UNPATCH");
        // Marking the title as tabbable makes Tab navigation stop on the keyword rather than on
        // the detail text.
        document.markAsTabbable(title);
        title.setSelected(jpatch.isSelected());
        String path = jpatch.getPath();
        // With no path, only the name follows the keyword. For example, name A gives " A", and
        // name A with path /p gives " A /p". Patches that the dictionary recognises in
        // PatchChooser.browse have their path cleared, so they show only the name.
        if (path == null) {
            new PatchDetailsDeclaration(this, String.format(" %s", jpatch.getName()));
        } else {
            new PatchDetailsDeclaration(this, String.format(" %s %s", jpatch.getName(), jpatch.getPath()));
        }
        if (jpatch.getDtPatch() != null) {
            List<String> modules = jpatch.getDtPatch().getModuleNames();
            // Modules m1 and m2 are emitted as " [", "m1", ",", "m2" and "]", which reads "
            // [m1,m2]". The comma is plain syntax, not detail-coloured text, and an empty module
            // list produces no brackets at all.
            if (modules.size() > 0) {
                new PatchDetailsDeclaration(this, " [");
                for (int i = 0; i < modules.size(); i++) {
                    if (i > 0) {
                        new JSTextSyntax(this, 0, ",");
                    }
                    new PatchDetailsDeclaration(this, modules.get(i));
                }
                new PatchDetailsDeclaration(this, "]");
            }
        }
        // The closing newline ends this instruction's line, so the next visualizer starts on a new
        // line.
        new JSTextSyntax(this, 0, "\n");
    }

    public void toggle() {
        // Toggling works only for top-level instructions. A patch inside a patch list is left as
        // it is.
        if (this.parent instanceof JSTextInstructions) {
            // The patch is replaced in the job flow by its inverse, so this visualizer's content
            // no longer matches, and the view that now shows the inverse is found by looking it
            // up.
            JobPatch inversePatch = FlowOperations.replacePatchWithInverse(jpatch);
            JSTextVisualizer newVis = document.findVisualizer(inversePatch);
            // When the inverse has a view, it becomes active and the object move is recorded for
            // undo. The undo commit below runs either way, so the replacement can always be
            // undone.
            if (newVis != null) {
                newVis.startEditing(newVis);
                document.noteUndoableObjectMove(this.jpatch, inversePatch);
            }
            JobUndoManager.getInstance().commit(inversePatch.getJob(), JSTextJobViewFactory.class);
        }
    }

    public void delete() {
        // The parent type decides which collection loses the patch. Under any other parent, delete
        // does nothing.
        if (this.parent instanceof JSTextInstructions) {
            ((JSTextInstructions) this.parent).deleteInstruction(jpatch);
        } else if (this.parent instanceof JSTextPatchList) {
            ((JSTextPatchList) this.parent).deletePatch(jpatch);
        }
    }

    public void swap(boolean forwards) {
        // Only top-level instructions can be moved. forwards is true for ScrollDownAction (Ctrl+T)
        // and false for ScrollUpAction (Ctrl+R).
        if (this.parent instanceof JSTextInstructions) {
            ((JSTextInstructions) this.parent).swapInstruction(jpatch, forwards, false);
        }
    }

    public void insert() {
        // The insertion gap is offered only among top-level instructions, because each chooser
        // inserts into the job's instruction list next to this patch.
        if (this.parent instanceof JSTextInstructions) {
            ArrayList<JSChooser> choosers = new ArrayList<JSChooser>();
            // Every instruction chooser gets before set to true, so whatever is chosen lands
            // directly before this patch. CommentCreator instead anchors a new comment to the
            // patch.
            choosers.add(new PatchChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_PATCH"), null), jpatch, true));
            choosers.add(new GeoModChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_GEOMOD"), null), jpatch, true));
            choosers.add(new GeoLibChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_GEOLIB"), null), jpatch, true));
            choosers.add(new PatchListChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_PATCH_LIST"), null), jpatch, true));
            choosers.add(new LibriChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_LIBRI_OUT"), null), jpatch, true));
            choosers.add(new ReadCreator(new JSHint(Translator.translateJobEditor("HINT_NEW_READ"), null), jpatch, true));
            choosers.add(new CommentCreator(new JSHint(Translator.translateJobEditor("HINT_NEW_COMMENT"), null)));
            // The gap is placed at element index 0 of this visualizer, at the start of its text,
            // which matches the insert-before choice above. The caret moves into the gap so the
            // next keystroke reaches its choosers.
            JSTextGap insertGap = new JSTextGap(this, 0, "\n", choosers, true);
            insertGap.paint(true);
            document.setCaretPosition(insertGap.getStartOffset(), false);
        }
    }

    @Override
    protected void kill() {
        // After kill, removing both registrations stops job and patch events from reaching a
        // destroyed visualizer.
        super.kill();
        job.removeVisualizer(this);
        jpatch.removeVisualizer(this);
    }

    @Override
    public boolean startEditing(JSTextVisualizer newVis) {
        JSTextVisualizer current = document.getActiveVisualizer();
        // Returns true at once when this visualizer is already the active one, so it is not
        // reinitialised.
        if (current == this) {
            return true;
        }
        if (current != null) {
            // When the current editor refuses to stop, activation is abandoned and false is
            // returned, leaving that editor active.
            if (!current.stopEditing()) {
                return false;
            }
        }
        title.setUnderlined(true);
        title.paint(true);
        // The patch keymap applies only while the keyword is active. stopEditing restores the
        // document's default keymap.
        document.useKeymap(keymap);
        document.setCaretPosition(title.getStartOffset(), true);
        // The title, not this visualizer, is registered as the active element, and the caret sits
        // at its start.
        document.setActiveVisualizer(title);
        return true;
    }

    @Override
    public boolean stopEditing() {
        // Stopping always succeeds. It only removes the underline and restores the default keymap.
        title.setUnderlined(false);
        title.paint(true);
        document.useDefaultKeymap();
        return true;
    }

    @Override
    public JSTextVisualizer assignFocus() {
        return this;
    }

    // Graphics Functions ---------------------------------------------
    public void checkViolation() {
        // Existing errors and the highlight are cleared first, so repeated checks do not pile up
        // messages.
        title.clearErrors();
        removeErrorHighlight();
        if (!jpatch.isCorrect()) {
            // A duplicate patch gets the duplicate message. Any other incorrect patch gets the
            // loading-problem message.
            if (jpatch.isDuplicate()) {
                title.addError(Translator.translateJobEditor("MULTIPLE_PATCH_PROBLEM"));
            } else {
                title.addError(Translator.translateJobEditor("PATCH_LOADING_PROBLEM"));
            }
            // The error highlight covers only the keyword, not the name or the module list.
            addErrorHighlight(title.getStartOffset(), title.getEndOffset());
        }
        paint(true);
    }

    @Override
    public void mouseSelect(boolean ctrl) {
        // A plain click on a patch that is already the only selection changes nothing. For a plain
        // click, the second and third arguments are both true. For a Ctrl-click on an already
        // selected patch, the second is false and the third is false.
        if (ctrl || !document.getJobElement().isOnlySelected(jpatch)) {
            document.getJobElement().selectInstruction(jpatch, !ctrl || !jpatch.isSelected(), !ctrl, true);
            document.setCaretPosition(title.getStartOffset(), false);
        }
    }

    // ----------------------------------------------------------------
    @Override
    public Transferable doCut(Transferable t) {
        // Cutting reacts only when the pending transfer carries the patch-list flavor. It copies
        // this patch, then deletes it, and returns the copy. In every other case it returns null
        // and nothing is removed.
        if (t.isDataFlavorSupported(TransferableJobPatchList.JobPatchListFlavor)) {
            Transferable cutPatches = document.copyPatch(jpatch);
            delete();
            return cutPatches;
        }
        return null;
    }

    @Override
    public Transferable doCopy(boolean forCut) {
        // On the cut path, the patch is wrapped as it is, without moving the caret, because delete
        // will follow.
        if (forCut) {
            return new TransferableJobPatchList(jpatch);
        }
        //Move caret to next element before copying
        if (this.jpatch.getParent() == this.jpatch.getJob()) {
            List<JobInstruction> instructions = this.jpatch.getJob().getInstructions();
            int index = instructions.indexOf(jpatch);
            if (index < instructions.size() - 1) {
                JSTextVisualizer vis = document.findVisualizer(instructions.get(index + 1));
                if (vis != null) {
                    document.noteUndoableCaretMove(this.document.getCaretPosition(), vis.getStartOffset());
                    document.setCaretPosition(vis.getStartOffset(), false);
                    JobUndoManager.getInstance().commit(this.jpatch.getJob(), JSTextJobViewFactory.class);
                }
            }
        } else {
            // Any patch whose parent is not the job is treated as a member of a JobPatchList. Its
            // next sibling is the following patch in that list.
            JobPatchList plist = (JobPatchList) this.jpatch.getParent();
            List<JobPatch> patches = plist.getPatchList();
            int index = patches.indexOf(jpatch);
            if (index < patches.size() - 1) {
                JSTextVisualizer vis = document.findVisualizer(patches.get(index + 1));
                if (vis != null) {
                    document.noteUndoableCaretMove(this.document.getCaretPosition(), vis.getStartOffset());
                    document.setCaretPosition(vis.getStartOffset(), false);
                    JobUndoManager.getInstance().commit(this.jpatch.getJob(), JSTextJobViewFactory.class);
                }
            }
        }
        return document.copyPatch(jpatch);
    }

    @Override
    public void doPaste(Transferable t) {
        try {
            // Flavors are tested in a fixed order and only the first match is pasted. Patches,
            // patch lists, geo modules, geo libraries and READ instructions are inserted relative
            // to this patch, but only under an instructions parent.
            if (t.isDataFlavorSupported(TransferableJobPatchList.JobPatchListFlavor)) {
                ArrayList<JobPatch> pasted = (ArrayList<JobPatch>) t.getTransferData(TransferableJobPatchList.JobPatchListFlavor);
                if (this.parent instanceof JSTextInstructions) {
                    ((JSTextInstructions) this.parent).pastePatches(pasted, jpatch);
                }
            } else if (t.isDataFlavorSupported(TransferableJobPatchListList.JobPatchListListFlavor)) {
                ArrayList<JobPatchList> pasted = (ArrayList<JobPatchList>) t.getTransferData(TransferableJobPatchListList.JobPatchListListFlavor);
                if (this.parent instanceof JSTextInstructions) {
                    ((JSTextInstructions) this.parent).pastePatchLists(pasted, jpatch);
                }
            } else if (t.isDataFlavorSupported(TransferableJobGeoModList.JobGeoModListFlavor)) {
                ArrayList<JobGeoMod> pasted = (ArrayList<JobGeoMod>) t.getTransferData(TransferableJobGeoModList.JobGeoModListFlavor);
                if (this.parent instanceof JSTextInstructions) {
                    ((JSTextInstructions) this.parent).pasteGeoMods(pasted, jpatch);
                }
            } else if (t.isDataFlavorSupported(TransferableJobGeoLibList.JobGeoLibListFlavor)) {
                ArrayList<JobGeoLib> pasted = (ArrayList<JobGeoLib>) t.getTransferData(TransferableJobGeoLibList.JobGeoLibListFlavor);
                if (this.parent instanceof JSTextInstructions) {
                    ((JSTextInstructions) this.parent).pasteGeoLibs(pasted, jpatch);
                }
            } else if (t.isDataFlavorSupported(TransferableJobREADInstructionList.JobREADInstructionListFlavor)) {
                ArrayList<JobREADInstruction> pasted = (ArrayList<JobREADInstruction>) t.getTransferData(TransferableJobREADInstructionList.JobREADInstructionListFlavor);
                if (this.parent instanceof JSTextInstructions) {
                    ((JSTextInstructions) this.parent).pasteReadInstructions(pasted, jpatch);
                }
            } else if (t.isDataFlavorSupported(TransferableJobCommentLineList.JobCommentLineListFlavor)) {
                // Comment lines and comment boxes go to the job element with this patch as anchor,
                // whatever the parent is.
                ArrayList<String> pasted = (ArrayList<String>) t.getTransferData(TransferableJobCommentLineList.JobCommentLineListFlavor);
                document.getJobElement().pasteCommentLines(pasted, jpatch);
            } else if (t.isDataFlavorSupported(TransferableJobCommentList.JobCommentListFlavor)) {
                ArrayList<JobCommentBox> pasted = (ArrayList<JobCommentBox>) t.getTransferData(TransferableJobCommentList.JobCommentListFlavor);
                document.getJobElement().pasteComments(pasted, jpatch);
            }
        } catch (UnsupportedFlavorException fe) {
            System.err.println(fe.getMessage());
            fe.printStackTrace();
        } catch (IOException fe) {
            System.err.println(fe.getMessage());
            fe.printStackTrace();
        }
    }

    // ----------------------------------------------------------------
    @Override
    public boolean hasError() {
        // This is the same condition that checkViolation uses to add an error.
        return !jpatch.isCorrect();
    }

    @Override
    public boolean hasWarning() {
        // Patches never report warnings or comments to the margin, and they have no status text.
        return false;
    }

    @Override
    public boolean hasComment() {
        return false;
    }

    @Override
    public String getStatus() {
        return null;
    }

    @Override
    public String getMessage() {
        // Returns the title's first error, either the duplicate or the loading-problem message, so
        // it matches what checkViolation added.
        return title.findError(0);
    }

    // ----------------------------------------------------------------
    // JSJobReflecter implementation
    @Override
    public JobObject getJobObject() {
        return jpatch;
    }

    @Override
    public JobObject getPreviousJobObject() {
        Job job = jpatch.getJob();
        // For the instructions [a, p, b], the patch p gives a. The first instruction, or one that
        // indexOf does not find (-1), gives the job itself.
        if (jpatch.getParent() == job) {
            List<JobInstruction> instructions = job.getInstructions();
            int i = instructions.indexOf(jpatch);
            return i > 0 ? (JobObject) instructions.get(i - 1) : job;
        }
        JobPatchList plist = (JobPatchList) jpatch.getParent();
        List<JobPatch> patches = plist.getPatchList();
        int index = patches.indexOf(jpatch);
        // Inside a patch list, the previous patch is returned, and the first patch returns the
        // list.
        return (index > 0) ? (JobObject) patches.get(index - 1) : plist;
    }

    @Override
    public JobObject getNextJobObject() {
        Job job = jpatch.getJob();
        if (jpatch.getParent() == job) {
            List<JobInstruction> instructions = job.getInstructions();
            int i = instructions.indexOf(jpatch);
            // For the instructions [a, p, b], the patch p gives b. The last instruction falls
            // through to the job's first loop, or to the job when there are no loops.
            if (i < instructions.size() - 1) {
                return (JobObject) instructions.get(i + 1);
            }
            return (job.getLoops().size() > 0) ? (JobObject) job.getLoops().get(0) : job;
        }
        JobPatchList plist = (JobPatchList) jpatch.getParent();
        List<JobPatch> patches = plist.getPatchList();
        int index = patches.indexOf(jpatch);
        if (index < patches.size() - 1) {
            return (JobObject) patches.get(index + 1);
        }
        // The last patch of a patch list leads back to its list.
        return plist;
    }

    @Override
    public void moveToStart() {
        document.setCaretPosition(title.getStartOffset(), false);
    }

    @Override
    public void moveToEnd() {
        // An end marker is created as the last element and labelled with the patch name, for
        // example </A>. It links this patch to the next job object, and the caret is placed on the
        // marker.
        JSTextEndMarker end = new JSTextEndMarker(this, this.getElementCount() - 1,
                getJobObject(), getNextJobObject(), String.format("</%s>", jpatch.getName()));
        document.setCaretPosition(end.getStartOffset(), false);
    }

    // ----------------------------------------------------------------
    // JobVisualizer implementation
    @Override
    public void update(JobEvent event) {
        switch (event.getType()) {
            case External_Instruction_Value_Changed:
                // The listener is locked during the rebuild, so destroying and recreating the text
                // pieces does not send events back into this visualizer.
                this.getJobDocument().lockJobListener(this);
                // Elements are destroyed from index 0 until none remain, and buildContent then
                // creates the comments, title and details again.
                while (getElementCount() > 0) {
                    getElement(0).destroy();
                }
                buildContent();
                this.getJobDocument().unlockJobListener(this);

            // With no break, Value_Changed falls through into these cases, so a rebuilt line is
            // also checked for errors. The check is queued with invokeLater, while the repaint
            // happens at once.
            case External_Instruction_State_Changed:
            case External_Instruction_Duplicate_Changed:
                SwingUtilities.invokeLater(this::checkViolation);
                paint(true);
                break;

            case Modules_Selected:
                // A selection change only recolours the keyword. Event types not listed here are
                // ignored.
                title.setSelected(jpatch.isSelected());
                title.paint(true);
                break;
        }
    }

    // ----------------------------------------------------------------
    // Inner classes -------------------------------------------------
    private static class PatchDeclaration extends JSTextDeclaration implements JSJobReflecter {

        PatchDeclaration(JSTextVisualizer parent, String content) {
            // Empty content is replaced by two spaces, so the piece always has visible length.
            super(parent, content.length() > 0 ? content : "  ");
            setOwnStyle(document.getColour(JSTextColour.PatchInstructionColour), null, null);
        }

        @Override
        public Transferable doCut(Transferable t) {
            return parent.doCut(t);
        }

        @Override
        public Transferable doCopy(boolean forCut) {
            return parent.doCopy(forCut);
        }

        @Override
        public void doPaste(Transferable t) {
            parent.doPaste(t);
        }

        @Override
        public JobObject getJobObject() {
            return ((JSJobReflecter) parent).getJobObject();
        }

        @Override
        public JobObject getNextJobObject() {
            return ((JSJobReflecter) parent).getNextJobObject();
        }

        @Override
        public JobObject getPreviousJobObject() {
            return ((JSJobReflecter) parent).getPreviousJobObject();
        }
    }

    /**
     * Like PatchDeclaration, but drawn in a dimmed version of the patch colour. It is used for the
     * PATCH or UNPATCH keyword.
     */
    private static class DimPatchDeclaration extends JSTextDeclaration implements JSJobReflecter {

        DimPatchDeclaration(JSTextVisualizer parent, String content) {
            super(parent, content.length() > 0 ? content : "  ");
            setOwnStyle(JSTextColour.makeDim(document.getColour(JSTextColour.PatchInstructionColour)), null, null);
        }

        @Override
        public Transferable doCut(Transferable t) {
            return parent.doCut(t);
        }

        @Override
        public Transferable doCopy(boolean forCut) {
            return parent.doCopy(forCut);
        }

        @Override
        public void doPaste(Transferable t) {
            parent.doPaste(t);
        }

        @Override
        public JobObject getJobObject() {
            return ((JSJobReflecter) parent).getJobObject();
        }

        @Override
        public JobObject getNextJobObject() {
            return ((JSJobReflecter) parent).getNextJobObject();
        }

        @Override
        public JobObject getPreviousJobObject() {
            return ((JSJobReflecter) parent).getPreviousJobObject();
        }
    }

    /**
     * Holds the name, path and module text in the patch-details colour. It has no clipboard
     * overrides.
     */
    private static class PatchDetailsDeclaration extends JSTextDeclaration {

        PatchDetailsDeclaration(JSTextVisualizer parent, String content) {
            super(parent, content.length() > 0 ? content : "  ");
            setOwnStyle(document.getColour(JSTextColour.PatchDetailsColour), null, null);
        }
    }

    /**
     * Offers dictionary patches through a popup or a file dialog. The new patch goes at the
     * context's index when before is true, and one position after it otherwise.
     */
    private class PatchChooser extends JSModuleChooser implements JSAutoCompleteListener, JSBrowser {
        private final JobPatch context;
        private final boolean before;

        public PatchChooser(JSHint hint, JobPatch context, boolean before) {
            super(hint, JSTextPatch.this);
            hint.setBrowser(this);
            this.context = context;
            this.before = before;
        }

        @Override
        public Color getColour() {
            return document.getColour(JSTextColour.InsertHintColour);
        }

        @Override
        public void choose(char c) {
            try {
                // The popup opens at the caret's vertical position, with the typed character as
                // its initial text.
                Rectangle menuPos = document.getTextComponent().modelToView(document.getCaretPosition());
                document.getJobElement().getPatchPopup().display(this, document.getTextComponent(),
                        0, menuPos.y, "", Character.toString(c), null, -1);
            } catch (BadLocationException ble) {
                ble.printStackTrace();
            }
        }

        @Override
        public void selectionMade(JSAutoCompleteChoice selection, Enum code, Object data) {
            Job job = jpatch.getJob();
            // Nothing is inserted for a missing selection, for a comment choice, or when the job's
            // dictionary is not a DtPatchedDictionary that can resolve patch names.
            if (selection == null) {
                return;
            }
            if (selection.isComment()) {
                return;
            }
            if (!(job.getDict() instanceof DtPatchedDictionary)) {
                return;
            }
            String patchName = selection.toString();
            DtPatchedDictionary dict = (DtPatchedDictionary) job.getDict();
            DtPatch dtPatch = dict.getPossiblePatch(patchName);
            // A patch from the dictionary's default set is created unpatched and shows UNPATCH.
            // Any other patch is created patched.
            boolean patched = !job.getDict().getDefaultPatches().contains(dtPatch);
            JobPatch patch = new JobPatch(job.getDict(), dtPatch, patched);
            int idx = job.getInstructions().indexOf(context);
            // The context is looked up among the job's top-level instructions. For an index of 3,
            // before gives 3 and after gives 4.
            FlowOperations.insertInstruction(job, patch, (before) ? idx : idx + 1);
            JSTextVisualizer newVis = document.findVisualizer(patch);
            if (newVis != null) {
                int origPos = document.getCaretPosition();
                // The new line becomes active, the caret move is recorded for undo, and a module
                // view is expanded when the document unfolds inserted items. The commit below
                // closes the step whether or not a view was found.
                newVis.startEditing(newVis);
                document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
                if (newVis instanceof JSTextModule && document.isUnfoldInserted()) {
                    ((JSTextModule) newVis).selectAndExpand(false);
                }
            }
            JobUndoManager.getInstance().commit(job,JSTextJobViewFactory.class);
        }

        @Override
        public void browse() {
            Job job = jpatch.getJob();
            File selection = JSPatchSelector.select(document.getTextComponent());
            if (selection == null) {
                return;
            }
            // The chosen file is split into its directory and file name, for example /d/x gives /d
            // and x.
            String path = selection.getParent();
            String name = selection.getName();
            DtPatch dtPatch = null;
            if (job.getDict() instanceof DtPatchedDictionary) {
                DtPatchedDictionary dict = (DtPatchedDictionary) job.getDict();
                dtPatch = dict.getPossiblePatch(selection);
                // When the dictionary recognises the file as a patch, the path is cleared, so the
                // line shows only the name.
                if (dtPatch != null) {
                    path = null;
                }
            }
            JobPatch patch;
            // If there was no dictionary, or the patch is not found in the dictionary
            if (dtPatch == null) {
                // A file the dictionary does not know becomes a patched patch that keeps its own
                // path and name.
                patch = new JobPatch(job.getDict(), true);
                patch.setPathAndName(path, name);
            } else {
                boolean patched = !job.getDict().getDefaultPatches().contains(dtPatch);
                patch = new JobPatch(job.getDict(), dtPatch, patched);
            }
            int idx = job.getInstructions().indexOf(context);
            FlowOperations.insertInstruction(job, patch, (before) ? idx : idx + 1);
            JSTextVisualizer newVis = document.findVisualizer(patch);
            if (newVis != null) {
                int origPos = document.getCaretPosition();
                newVis.startEditing(newVis);
                document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
                if (newVis instanceof JSTextModule && document.isUnfoldInserted()) {
                    ((JSTextModule) newVis).selectAndExpand(false);
                }
            }
            JobUndoManager.getInstance().commit(job,JSTextJobViewFactory.class);
        }
    }

    /**
     * Inserts a patch list from a file dialog, or from the default path supplied by GVTPatchList.
     * Typed keys are never accepted.
     */
    private class PatchListChooser extends JSChooser implements JSBrowser, JSDefaulter {
        JobPatch context;
        boolean before;

        public PatchListChooser(JSHint hint, JobPatch context, boolean before) {
            super(hint, JSTextPatch.this);
            this.context = context;
            this.before = before;
            hint.setBrowser(this);
            hint.setDefaulter(this);
        }

        @Override
        public Color getColour() {
            return document.getColour(JSTextColour.InsertHintColour);
        }

        @Override
        public boolean accepts(char key) {
            return false;
        }

        @Override
        public void choose(char c) {
        }

        @Override
        public void browse() {
            File selection = JSPatchListSelector.select(document.getTextComponent());
            if (selection == null) {
                return;
            }
            // The file must exist and be readable. Otherwise browse does nothing, and no undo step
            // is committed.
            String path = selection.getAbsolutePath();
            File patchListFile = new File(path);
            if (patchListFile.exists() && patchListFile.canRead()) {
                Job job = jpatch.getJob();
                JobPatchList plist = new JobPatchList(job.getDict(), path);
                int idx = job.getInstructions().indexOf(context);
                FlowOperations.insertInstruction(job, plist, (before) ? idx : idx + 1);
                JSTextVisualizer newVis = document.findVisualizer(plist);
                if (newVis != null) {
                    int origPos = document.getCaretPosition();
                    newVis.startEditing(newVis);
                    document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
                }
                JobUndoManager.getInstance().commit(job,JSTextJobViewFactory.class);
            }
        }

        @Override
        public void defau1t() {
            GVTPatchList gvtPatchList = new GVTPatchList();
            String path = gvtPatchList.getGVTPatchListFilePath();
            // Nothing happens when no default patch-list path is available.
            if (path == null) {
                return;
            }
            File patchListFile = new File(path);
            if (patchListFile.exists() && patchListFile.canRead()) {
                Job job = jpatch.getJob();
                JobPatchList plist = new JobPatchList(job.getDict(), path);
                int idx = job.getInstructions().indexOf(context);
                FlowOperations.insertInstruction(job, plist, (before) ? idx : idx + 1);
                JSTextVisualizer newVis = document.findVisualizer(plist);
                if (newVis != null) {
                    int origPos = document.getCaretPosition();
                    newVis.startEditing(newVis);
                    document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
                }
                JobUndoManager.getInstance().commit(job,JSTextJobViewFactory.class);
            }
        }
    }

    /**
     * Inserts a geo module, built from the job, its dictionary and the chosen file, next to the
     * context patch. Typed keys are never accepted.
     */
    private class GeoModChooser extends JSChooser implements JSBrowser {
        JobPatch context;
        boolean before;

        public GeoModChooser(JSHint hint, JobPatch context, boolean before) {
            super(hint, JSTextPatch.this);
            this.context = context;
            this.before = before;
            hint.setBrowser(this);
        }

        @Override
        public Color getColour() {
            return document.getColour(JSTextColour.InsertHintColour);
        }

        @Override
        public boolean accepts(char key) {
            return false;
        }

        @Override
        public void choose(char c) {
        }

        @Override
        public void browse() {
            File selection = JSGeoModSelector.select(document.getTextComponent());
            if (selection == null) {
                return;
            }
            String path = selection.getAbsolutePath();
            File patchListFile = new File(path);
            if (patchListFile.exists() && patchListFile.canRead()) {
                Job job = jpatch.getJob();
                JobGeoMod geoMod = new JobGeoMod(job, job.getDict(), path);
                int idx = job.getInstructions().indexOf(context);
                FlowOperations.insertInstruction(job, geoMod, (before) ? idx : idx + 1);
                JSTextVisualizer newVis = document.findVisualizer(geoMod);
                if (newVis != null) {
                    int origPos = document.getCaretPosition();
                    newVis.startEditing(newVis);
                    document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
                }
                JobUndoManager.getInstance().commit(job,JSTextJobViewFactory.class);
            }
        }
    }

    /**
     * Inserts a geo library, built the same way as the geo module, next to the context patch. Only
     * file browsing is offered.
     */
    private class GeoLibChooser extends JSChooser implements JSBrowser {
        JobPatch context;
        boolean before;

        public GeoLibChooser(JSHint hint, JobPatch context, boolean before) {
            super(hint, JSTextPatch.this);
            this.context = context;
            this.before = before;
            hint.setBrowser(this);
        }

        @Override
        public Color getColour() {
            return document.getColour(JSTextColour.InsertHintColour);
        }

        @Override
        public boolean accepts(char key) {
            return false;
        }

        @Override
        public void choose(char c) {
        }

        @Override
        public void browse() {
            File selection = JSGeoLibSelector.select(document.getTextComponent());
            if (selection == null) {
                return;
            }
            String path = selection.getAbsolutePath();
            File patchListFile = new File(path);
            if (patchListFile.exists() && patchListFile.canRead()) {
                Job job = jpatch.getJob();
                JobGeoLib geoLib = new JobGeoLib(job, job.getDict(), path);
                int idx = job.getInstructions().indexOf(context);
                FlowOperations.insertInstruction(job, geoLib, (before) ? idx : idx + 1);
                JSTextVisualizer newVis = document.findVisualizer(geoLib);
                if (newVis != null) {
                    int origPos = document.getCaretPosition();
                    newVis.startEditing(newVis);
                    document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
                }
                JobUndoManager.getInstance().commit(job,JSTextJobViewFactory.class);
            }
        }
    }

    /**
     * Creates a READ instruction, either from a typed character or from a file chosen in the
     * patch-list selector dialog.
     */
    private class ReadCreator extends JSChooser implements JSBrowser {
        private final JobInstruction context;
        private final boolean before;

        public ReadCreator(JSHint hint, JobInstruction context, boolean before) {
            super(hint, JSTextPatch.this);
            this.context = context;
            this.before = before;
            hint.setBrowser(this);
        }

        @Override
        public Color getColour() {
            return document.getColour(JSTextColour.InsertHintColour);
        }

        @Override
        public boolean accepts(char key) {
            // Any non-control character starts a new READ instruction.
            return !Character.isISOControl(key);
        }

        @Override
        public void choose(char c) {
            Job job = jpatch.getJob();
            int origPos = document.getCaretPosition();
            JobREADInstruction instr = new JobREADInstruction();
            // The typed character becomes the initial path, so typing continues the path in place.
            instr.setPath(String.valueOf(c));
            int idx = job.getInstructions().indexOf(this.context);
            FlowOperations.insertInstruction(job, instr, (this.before) ? idx : idx + 1);
            JSTextVisualizer vis = document.findVisualizer(instr);
            if (vis != null) {
                // The caret is placed at the new line's start plus 6, and that position is
                // recorded for undo.
                int newPos = vis.getStartOffset() + 6;
                document.setCaretPosition(newPos, false);
                document.noteUndoableCaretMove(origPos, newPos);
            }
            JobUndoManager.getInstance().commit(job,JSTextJobViewFactory.class);
        }

        @Override
        public void browse() {
            Job job = jpatch.getJob();
            File selection = JSPatchListSelector.select(document.getTextComponent());
            if (selection == null) {
                return;
            }
            String path = selection.getAbsolutePath();
            File readFile = new File(path);
            if (readFile.exists() && readFile.canRead()) {
                JobREADInstruction instr = new JobREADInstruction();
                instr.setPath(path);
                int idx = job.getInstructions().indexOf(this.context);
                FlowOperations.insertInstruction(job, instr, (this.before) ? idx : idx + 1);
                JSTextVisualizer newVis = document.findVisualizer(instr);
                if (newVis != null) {
                    int origPos = document.getCaretPosition();
                    newVis.startEditing(newVis);
                    document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
                }
                JobUndoManager.getInstance().commit(job,JSTextJobViewFactory.class);
            }
        }
    }

    /**
     * Inserts a library module chosen from the library popup next to the context patch.
     */
    private class LibriChooser extends JSModuleChooser implements JSAutoCompleteListener {
        private final JobInstruction context;
        private final boolean before;

        public LibriChooser(JSHint hint, JobInstruction context, boolean before) {
            super(hint, JSTextPatch.this);
            this.context = context;
            this.before = before;
        }

        @Override
        public Color getColour() {
            return document.getColour(JSTextColour.InsertHintColour);
        }

        @Override
        public void choose(char c) {
            try {
                Rectangle menuPos = document.getTextComponent().modelToView(document.getCaretPosition());
                // The popup filter starts as LIB when l or L is typed, and as LIB followed by the
                // character otherwise. For example, typing x gives LIBx.
                document.getJobElement().getLibriPopup().display(this, document.getTextComponent(), 0, menuPos.y,
                        "", (c == 'l' || c == 'L') ? "LIB" : "LIB" + c, null, -1);
            } catch (BadLocationException ble) {
                ble.printStackTrace();
            }
        }

        @Override
        public void selectionMade(JSAutoCompleteChoice selection, Enum index, Object data) {
            try {
                Job job = jpatch.getJob();
                DtModule spec;
                DtOption opt = null;
                // An option choice supplies both the option and its module. Otherwise the module
                // is looked up by name in the dictionary, and a missing module ends the call.
                if (selection instanceof JSModuleOptionChoice) {
                    opt = ((JSModuleOptionChoice) selection).getOption();
                    spec = opt.getModule();
                } else {
                    spec = job.getDict().getModule(selection.getName());
                }
                if (spec == null) {
                    return;
                }
                JobModule newLibri = JobModule.create(spec, null, true);
                int idx = job.getInstructions().indexOf(context);
                // A module that is not a defined library is inserted only if its spec allows it
                // outside a loop.
                if (!(newLibri instanceof JobDefinedLibrary) && !spec.canOutOfLoop()) {
                    return;
                }
                if (newLibri instanceof JobDefinedLibrary) {
                    JobDefinedLibrary libri = (JobDefinedLibrary) newLibri;
                    // Each defined library takes the next library number for its type before it is
                    // inserted.
                    libri.setNumber(job.getNewLibraryNumber(libri.getType()));
                }
                FlowOperations.insertInstruction(job, newLibri, (this.before) ? idx : idx + 1);
                if (opt != null) {
                    // The chosen option is applied only after the module is in the job.
                    newLibri.setDtOption(opt);
                }
                JSTextVisualizer newVis = document.findVisualizer(newLibri);
                if (newVis != null) {
                    int origPos = document.getCaretPosition();
                    // Unlike the other choosers, this one moves the caret to the new module
                    // without making it the active editor.
                    getDocument().setCaretPosition(newVis.getStartOffset(), false);
                    document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
                    if (newVis instanceof JSTextModule && document.isUnfoldInserted()) {
                        ((JSTextModule) newVis).selectAndExpand(false);
                    }
                }
                JobUndoManager.getInstance().commit(job,JSTextJobViewFactory.class);
            } catch (JobException je) {
                je.printStackTrace();
            }
        }
    }

    /**
     * Starts a comment anchored to this patch, from a typed character or from pasted text.
     */
    private class CommentCreator extends JSChooser {

        public CommentCreator(JSHint hint) {
            super(hint, JSTextPatch.this);
        }

        @Override
        public Color getColour() {
            return document.getColour(JSTextColour.InsertHintColour);
        }

        @Override
        public boolean accepts(char key) {
            return !Character.isISOControl(key);
        }

        @Override
        public void choose(char c) {
            // The typed character becomes the comment's first text, at position 0.
            document.getJobElement().addComment(String.valueOf(c), 0, jpatch, jpatch.getJob());
        }

        @Override
        public void doPaste(Transferable t) {
            // Plain text becomes a new comment. Any other flavor goes to the default chooser
            // handling.
            if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                try {
                    String pasted = t.getTransferData(DataFlavor.stringFlavor).toString();
                    document.getJobElement().addComment(pasted, 0, jpatch, jpatch.getJob());
                } catch (UnsupportedFlavorException fe) {
                } catch (IOException ie) {
                    System.err.println(ie.getMessage());
                    ie.printStackTrace();
                }
            } else {
                super.doPaste(t);
            }
        }
    }

    // Actions --------------------------------------------------------

    public class TogglePatchAction extends TextAction {

        public TogglePatchAction() {
            super("TogglePatch");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            toggle();
        }
    }

    /**
     * Bound to Ctrl+T. It moves the patch with forwards set to true.
     */
    public class ScrollDownAction extends TextAction {

        public ScrollDownAction() {
            super("ScrollDown");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            swap(true);
        }
    }

    /**
     * Bound to Ctrl+R. It moves the patch with forwards set to false.
     */
    public class ScrollUpAction extends TextAction {

        public ScrollUpAction() {
            super("ScrollUp");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            swap(false);
        }
    }

    /**
     * Bound to Enter. It opens the insertion gap above this patch.
     */
    public class InsertPatchAction extends TextAction {

        public InsertPatchAction() {
            super("InsertPatch");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            insert();
        }
    }

    public class AppendCommentAction extends TextAction {

        public AppendCommentAction() {
            super("AppendComment");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Adds an empty comment at position -1, anchored to this patch.
            document.getJobElement().addComment("", -1, jpatch, jpatch.getJob());
        }
    }

    public class DefaultAction extends TextAction {

        public DefaultAction() {
            super("DefaultAction");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // A set emacsAction flag consumes exactly one keystroke and clears the flag, so that
            // key is not handled twice.
            if (document.emacsAction) {
                document.emacsAction = false;
                return;
            }
            char c = e.getActionCommand().charAt(0);
            // Only letters typed with no modifier other than Shift, outside the Threads layout,
            // open the patch popup. Shift+a gives SHIFT_MASK OR SHIFT_MASK, which equals
            // SHIFT_MASK and passes, while Ctrl+a gives CTRL_MASK plus SHIFT_MASK, which fails.
            if (document.getLayout() != JSTextJobDocument.Layout.Threads && Character.isLetter(c) &&
                    (e.getModifiers() | KeyEvent.SHIFT_MASK) == KeyEvent.SHIFT_MASK) {
                defaultChooser.choose(c);
            }
        }
    }
}
