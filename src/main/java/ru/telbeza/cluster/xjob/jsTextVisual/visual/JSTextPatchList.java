package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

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
import ru.dorroria.xjob.job.reconstruction.FlowOperations;
import ru.dorroria.xjob.job.undo.JobCommandStack;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.job.undo.JobUndoable;
import ru.dorroria.xjob.main.GVTPatchList;
import ru.telbeza.cluster.xjob.jsTextVisual.JSTextJobViewFactory;
import ru.telbeza.cluster.xjob.jsTextVisual.dialogs.JSGeoLibSelector;
import ru.telbeza.cluster.xjob.jsTextVisual.dialogs.JSGeoModSelector;
import ru.telbeza.cluster.xjob.jsTextVisual.dialogs.JSPatchListSelector;
import ru.telbeza.cluster.xjob.jsTextVisual.dialogs.JSPatchSelector;
import ru.telbeza.cluster.xjob.jsTextVisual.margin.JSFoldingPoint;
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
 * JSTextVisualizer representation of a Job Patch List Instruction.
 */
public class JSTextPatchList extends JSTextVisualizer implements JobVisualizer, JSJobReflecter, JSFoldingPoint, JSInformationProvider, JSTextExpandable 
{
    /**
     * the associated JobPatchList.
     */
    private JobPatchList jplist;
    /**
     * the job that contains the PatchList.
     */
    private final Job job;
    /**
     * the visualizer for the title of the PLIST line.
     */
    private JSTextVisualizer title;
    /**
     * the value of the PLIST line.
     */
    private JSTextPatchListPath value;
    /**
     * the first adjacent comment.
     */
    private JSTextVisualizer firstComment;
    /**
     * is the patch list expanded?
     */
    private boolean expanded = false;

    /**
     * data constructor.
     * @param parent the parent visualizer container to hold this.
     * @param plist  the JobPatchList this is a visualizer for.
     */
    public JSTextPatchList(JSTextVisualizer parent, JobPatchList plist)
    {
        super (parent);
        jplist = plist;
        job = plist.getJob();
        jplist.getJob().addVisualizer(this);
        jplist.addVisualizer(this);
        // The child list must exist before buildElements creates child visualizers against this
        // container.
        children = new ArrayList<JSTextVisualizer>();
        setOwnStyle(null, null, null);
        buildElements();
        // Runs after the elements are built because the error highlight uses the offsets of the
        // path value.
        checkViolation();
    }

    /**
     * Build the visualizer elements.
     */
    public void buildElements()
    {
        firstComment = null;
        boolean first = true;
        // Every comment anchored to this list is built, above the PLIST line since they come
        // first, but only the first one is kept as the tab anchor for refresh.
        for (JobCommentBox comment : jplist.getJob().getComments())
        {
            if (comment.getAnchor() == jplist)
            {
                JSTextComment c = new JSTextComment(this, comment, jplist.getJob());
                if (first)
                {
                    firstComment = c;
                    first = false;
                }
            }
        }
        title = new PatchListDeclaration(this, "PLIST", 0);
        new JSTextSyntax(this, 0, " ");
        value = new JSTextPatchListPath(this, jplist);
        
        document.markAsTabbable(value);
        
        if (document.isInstructionExpanded(jplist))
        {
            expanded = true;
            new JSTextSyntax(this, 0, " ");
            new JSTextBrowseButton(this, value);

            new JSTextSyntax(this, -1, "\n");

            for (JobPatch p : jplist.getPatchList())
            {
                // Builds a width-only pattern that pads an empty string, so an indent of 4 gives
                // "%4s" and four spaces. An indent of zero gives "%0s", which Formatter rejects,
                // so the indent is expected to be positive.
                String format = "%" + document.getIfthnIndent() + "s";
                new JSTextSyntax(this, 1, String.format(format, ""));
                new JSTextPatch(this, p);
            }

        }
        else
        {
            expanded = false;
            new JSTextSyntax(this, 0, " ... ");
            new JSTextBrowseButton(this, value);
            new JSTextSyntax(this, -1, "\n");
        }
        // The title was just recreated, so the selection highlight has to be reapplied to it.
        title.setSelected(jplist.isSelected());
    }

    /**
     * Refresh the visualizer.
     */
    public void refresh()
    {
        getJobDocument().lockJobListener(this);

        // buildElements reads the expanded state from the document, not from the field, so the
        // field is recorded there first; without this, setExpanded would rebuild with the old
        // state.
        document.getJobElement().recordExpandedFlag(this.jplist, this.expanded);
        // The tab position is looked up before the old elements are destroyed, because the anchor
        // it is looked up by is one of them. The first adjacent comment is used when there is one,
        // otherwise the path value.
        int tabPos = document.findTabbable((firstComment==null?(JSTextVisualizer)value:firstComment));

        // This loop ends only if destroy removes the element from this container; an element that
        // stays at index 0 would spin forever.
        while (getElementCount() > 0)
            getElement(0).destroy();
        // Child visualizers built while this is set register as tabbables at the saved position;
        // resetting it to -1 afterwards keeps later insertions elsewhere from using it.
        document.setTabbableInsertPos(tabPos);
        buildElements();
        document.setTabbableInsertPos(-1);
        checkViolation();
        paint(true);

        getJobDocument().unlockJobListener(this);
    }

    /**
     * Kill resources associated with this visualizer for tidy removal.
     */
    protected void kill()
    {
        super.kill();
        job.removeVisualizer(this);
        jplist.removeVisualizer(this);
    }

    /**
     * Set the expanded-ness of this PatchList.
     *
     * @param x should this PatchList be expanded?
     */
    public void setExpanded(boolean x)
    {
        // Setting the same value is a no-op, which avoids a needless rebuild.
        if (expanded == x)
            return;
        expanded = x;
        refresh();
    }

    /**
     * Accept a selected state - usually this means highlighting.
     *
     * @param s is the PatchList selected?
     */
    public void setSelected(boolean s)
    {
        title.setSelected(s);
        title.paint(true);
    }

    /**
     * Start editing at one of the child visualizers.
     *
     * @return true: the attempt was successful; false: something else is already
     * being edited!
     */
    public boolean startEditing(JSTextVisualizer newVis)
    {
        JSTextVisualizer current = document.getActiveVisualizer();
        // When the path value is already the active editor, editing simply continues with the
        // caret re-checked; nothing is stopped or restarted.
        if (current == value)
        {
            value.checkCaretPosition(document.getCaretPosition());
            return true;
        }
        if (current != null)
        {
            // If the current editor refuses to stop, this one does not start and the caller gets
            // false.
            if (!current.stopEditing())
                return false;
        }
        title.setUnderlined(true);
        title.paint(true);
        value.beginEdit();
        return true;
    }

    /**
     * Stop editing the current visualizer, committing the edited path.
     *
     * @return true: stop successful; false: the edit could not be committed.
     */
    public boolean stopEditing()
    {
        // On a failed commit the title stays underlined and the edit stays open.
        if (!value.commitEdit())
            return false;
        title.setUnderlined(false);
        title.paint(true);
        return true;
    }

    /**
     * Assign focus.
     * This is a patch list, which is NOT primary focus, so
     * return this.
     *
     * @return this: the element to be focused
     */
    public JSTextVisualizer assignFocus()
    {
        return this;
    }

    /**
     * Check for violations in this Instruction.
     */
    public void checkViolation()
    {
        // Errors and highlight are cleared first so repeated checks do not accumulate marks.
        value.clearErrors();
        removeErrorHighlight();
        if (!jplist.isCorrect())
        {
            value.addError(Translator.translateJobEditor("FILE_DOES_NOT_EXISTS"));
            addErrorHighlight(value.getStartOffset(), value.getEndOffset());
        }
        paint(true);
    }

    /**
     * Handle a mouse click at this point in the document.
     * Select this instruction.
     */
    public void mouseSelect(boolean ctrl)
    {
        // if the element is already selected, an unmodified subsequent click
        // will do nothing
        if (!ctrl && document.getJobElement().isOnlySelected(jplist))
            return;
        // A plain click always selects; a ctrl-click toggles this instruction's selection.
        document.getJobElement().selectInstruction(jplist, !ctrl || !jplist.isSelected(), !ctrl, true);
        document.setCaretPosition(title.getStartOffset(), false);
    }

    /**
     * Handle a mouse click to toggle selection at this point in the document.
     * Toggle the expanded status.
     */
    public void mouseToggle(boolean ctrl, int clickCount)
    {
        toggleExpanded();
    }

    /**
     * Toggle the expanded status, recording the change as an undoable command.
     */
    public void toggleExpanded()
    {
        // Selection drives expansion: a collapsed list is selected and an expanded one deselected,
        // then expansion follows the resulting selection state.
        document.getJobElement().selectInstruction(jplist, !expanded, false, document.isUnfoldSelected());

        // If the selection did not change, nothing is expanded or collapsed and no undo command is
        // recorded.
        if (expanded != jplist.isSelected())
        {
            // The state is captured once so undo and redo always flip between the same two values,
            // whatever the selection is later. Undo restores only the expansion, not the
            // selection.
            final boolean sel = jplist.isSelected();
            setExpanded(sel);
            JobUndoManager.getInstance().addCommand(new JobUndoable() {
                public void undo(JobCommandStack subcommands)
                {
                    setExpanded(!sel);
                }

                public void redo(JobCommandStack subcommands)
                {
                    setExpanded(sel);
                }

                public void die()
                {
                }
            });
            JobUndoManager.getInstance().commit(jplist.getJob(), JSTextJobViewFactory.class);
        }

        // The caret is placed on the title again because the rebuild replaced the elements it was
        // in.
        document.setCaretPosition(title.getStartOffset(), false);
    }

    /**
     * Paste Patch Instructions into the JobInstructionElement adjacent to this PatchList.
     *
     * @param pasted the JobPatch collection to paste.
     */
    public void pastePatches(ArrayList<JobPatch> pasted)
    {
        // When the parent is not a JSTextInstructions, the paste is silently ignored; this list is
        // passed as the anchor for the pasted instructions.
        if (parent instanceof JSTextInstructions)
            ((JSTextInstructions) parent).pastePatches(pasted, this.jplist);
    }

    /**
     * Paste GeoModule Instructions into the JobInstructionElement adjacent to this PatchList.
     *
     * @param pasted the JobGeoMod collection to paste.
     */
    public void pasteGeoMods(ArrayList<JobGeoMod> pasted)
    {
        if (parent instanceof JSTextInstructions)
            ((JSTextInstructions) parent).pasteGeoMods(pasted, this.jplist);
    }

    /**
     * Paste GeoLibrary Instructions into the JobInstructionElement adjacent to this PatchList.
     *
     * @param pasted the JobGeoLib collection to paste.
     */
    public void pasteGeoLibs(ArrayList<JobGeoLib> pasted)
    {
        if (parent instanceof JSTextInstructions)
            ((JSTextInstructions) parent).pasteGeoLibs(pasted, this.jplist);
    }

    /**
     * Paste PatchList Instructions into the JobInstructionElement adjacent to this PatchList.
     *
     * @param pasted the JobPatchList collection to paste.
     */
    public void pastePatchLists(ArrayList<JobPatchList> pasted)
    {
        if (parent instanceof JSTextInstructions)
            ((JSTextInstructions) parent).pastePatchLists(pasted, this.jplist);
    }

    /**
     * Paste READ Instructions into the JobInstructionElement adjacent to this PatchList.
     *
     * @param pasted the JobREADInstruction collection to paste.
     */
    public void pasteReadInstructions(ArrayList<JobREADInstruction> pasted)
    {
        if (parent instanceof JSTextInstructions)
            ((JSTextInstructions) parent).pasteReadInstructions(pasted, this.jplist);
    }

    /**
     * Delete this PatchList
     */
    public void delete()
    {
        if (parent instanceof JSTextInstructions)
            ((JSTextInstructions) parent).deleteInstruction(jplist);
    }

    /**
     * Request that the given JobPatch is deleted from this JobPatchList.
     *
     * @param jobPatch the JobPatch that is going to be deleted.
     */
    public void deletePatch(JobPatch jobPatch)
    {
        // The list returned by the removal replaces the held one, so later calls here use the
        // result.
        jplist = FlowOperations.removePatchFromPatchList(jplist, jobPatch);
    }

    /**
     * Swap this PatchList with its previous or following sibling.
     *
     * @param forwards is the instruction to be swapped with the next one forwards? False means 'swap with the previous PatchList'
     */
    public void swap(boolean forwards)
    {
        if (parent instanceof JSTextInstructions)
            ((JSTextInstructions) parent).swapInstruction(jplist, forwards, false);
    }

    /**
     * Insert an adjacent element: an instruction or a comment.
     */
    public void insert(boolean before)
    {
        ArrayList<JSChooser> choosers = new ArrayList();

        choosers.add(new PatchChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_PATCH"), null), this.jplist, before));
        choosers.add(new GeoModChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_GEOMOD"), null), this.jplist, before));
        choosers.add(new GeoLibChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_GEOLIB"), null), this.jplist, before));
        choosers.add(new PatchListChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_PATCH_LIST"), null), this.jplist, before));
        choosers.add(new LibriChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_LIBRI_OUT"), null), this.jplist, before));
        choosers.add(new ReadCreator(new JSHint(Translator.translateJobEditor("HINT_NEW_READ"), null), this.jplist, before));
        choosers.add(new CommentCreator(new JSHint(Translator.translateJobEditor("HINT_NEW_COMMENT"), null)));

        // The gap goes at index 0 when inserting before and after the last element otherwise.
        JSTextGap insertGap = new JSTextGap(this, (before ? 0 : getElementCount()), "\n", choosers, true);
        insertGap.paint(true);
        document.setCaretPosition(insertGap.getStartOffset(), false);
    }

    /**
     * Accept a notification from someone that the job has changed.
     *
     * @param event the JobEvent that has happened.
     */
    public void update(JobEvent event)
    {
        switch (event.getType())
        {
        case PatchList_Content_Changed:
        {
            getJobDocument().lockJobListener(this);
            // Unlike refresh, this rebuild neither records the expanded flag nor restores the tab
            // position, so expansion comes from whatever the document already holds.
            while (getElementCount() > 0)
                getElement(0).destroy();
            buildElements();
            // Deferred to the event queue, so the error marks are applied after this rebuild and
            // the pending handlers have finished; the check runs against the rebuilt path value.
            SwingUtilities.invokeLater(this::checkViolation);

            paint(true);
            getJobDocument().unlockJobListener(this);
            break;
        }
        case Modules_Selected:
            title.setSelected(jplist.isSelected());
            title.paint(true);
            break;
        case External_Instruction_State_Changed:
            checkViolation();
            paint(true);
            break;
        default:
            break;
        }
    }

    /**
     * @return the associated JobObject.
     */
    public JobObject getJobObject()
    {
        return jplist;
    }

    /**
     * @return the previous instruction in the Job, or the Job itself if this
     * is the first instruction.
     */
    public JobObject getPreviousJobObject()
    {
        Job job = jplist.getJob();
        int index = job.getInstructions().indexOf(jplist);
        // Index 0, and -1 when this list is not among the instructions, both return the job
        // itself.
        return (index > 0 ? job.getInstructions().get(index - 1) : job);
    }

    /**
     * @return the next instruction in the Job; otherwise the first loop, or
     * the Job itself if there are no loops. This ALWAYS exists.
     */
    public JobObject getNextJobObject()
    {
        Job job = jplist.getJob();
        List<JobInstruction> instructions = job.getInstructions();
        // indexOf gives -1 when this list is not among the instructions; with at least one
        // instruction that passes the test below and the first instruction is returned.
        int index = instructions.indexOf(jplist);
        // With three instructions and this one at index 2, 2 < 2 fails, so the first loop is
        // returned, or the job when there are no loops. An empty instruction list also falls
        // through to here.
        if (index < instructions.size() - 1)
            return instructions.get(index + 1);
        return (job.getLoops().size() > 0 ? job.getLoops().get(0) : job);
    }

    /**
     * Cursor handling: move cursor to beginning.
     */
    public void moveToStart()
    {
        document.setCaretPosition(title.getStartOffset(), false);
    }

    /**
     * Cursor handling: move cursor to end.
     */
    public void moveToEnd()
    {
        // Each call adds a new end marker at the end of this container and moves the caret onto
        // it.
        JSTextEndMarker end = new JSTextEndMarker(this, getElementCount(), getJobObject(), getNextJobObject(), "</PLIST>");
        document.setCaretPosition(end.getStartOffset(), false);
    }

    /**
     * Is this an 'fold-able' object?
     *
     * @return true: yes.
     */
    public boolean isUnfoldable()
    {
        return true;
    }

    /**
     * Get any status text.
     *
     * @return the status text.
     */
    public String getStatus()
    {
        return null;
    }

    /**
     * Are the element's children unfolded?
     *
     * @return true: yes.
     */
    public boolean isUnfolded()
    {
        return expanded;
    }

    /**
     * Toggle the folded-ness of the element's children.
     */
    public void toggleFolded()
    {
        toggleExpanded();
    }

    /**
     * Does this have an error condition?
     *
     * @return true: yes...
     */
    public boolean hasError()
    {
        // Mirrors the condition that checkViolation uses to add the error.
        return !(jplist.isCorrect());
    }

    /**
     * Does this have a warning condition?
     *
     * @return true: yes..
     */
    public boolean hasWarning()
    {
        return false;
    }

    /**
     * Does this have an explanatory comment?
     *
     * @return true yes..
     */
    public boolean hasComment()
    {
        return false;
    }

    /**
     * Get any caption text.
     *
     * @return the caption text.
     */
    public String getMessage()
    {
        // Returns the first error message of the path value, as set by checkViolation.
        return (value.findError(0));
    }

    /**
     * JSTextDeclaration inner class for holding the PatchList declaration.
     */
    private static class PatchListDeclaration extends JSTextDeclaration {

        /**
         * where focus is shifted: negative to the previous element, positive to the next, zero to this.
         */
        int focusShift;

        PatchListDeclaration(JSTextVisualizer parent, String content, int focusShift) {
            super(parent, content);
            this.focusShift = focusShift;
            setOwnStyle(document.getColour(JSTextColour.PatchListInstructionColour), null, null);
        }

        /** use these instead of the default assignFocus().
         * @return the visualizer where the focus should be assigned.
         */
        public JSTextVisualizer assignFocus() {
            JSTextVisualizer vis = null;

            // Zero keeps focus on this declaration; when no neighbouring element exists at the
            // shifted offset the default focus is used.
            if (focusShift < 0) {
                vis = document.getJobElement().getCharacterElement(this.getStartOffset() - 1);
            } else if (focusShift > 0) {
                vis = document.getJobElement().getCharacterElement(this.getEndOffset() + 1);
            }

            return (vis == null ? super.assignFocus() : vis.assignFocus());
        }
    }

    /**
     * Chooser for new Patches.
     */
    private class PatchChooser extends JSModuleChooser implements JSAutoCompleteListener,JSBrowser {

        private final JobPatchList context;
        private final boolean before;

        public PatchChooser(JSHint hint, JobPatchList context, boolean before) {
            super(hint, JSTextPatchList.this);
            hint.setBrowser(this);
            this.context = context;
            this.before = before;
        }

        public Color getColour() {
            return document.getColour(JSTextColour.InsertHintColour);
        }

        public void choose(char c) {
            try {
            Rectangle menuPos = document.getTextComponent().modelToView(document.getCaretPosition());
            // The popup opens level with the caret and is prefilled with the typed character. On a
            // BadLocationException the trace is printed and no popup is shown.
            document.getJobElement().getPatchPopup().display(this, document.getTextComponent(), 0, menuPos.y, "", Character.toString(c), null, -1);
            } catch (BadLocationException ble) {
                ble.printStackTrace();
            }
        }
        /**
         * Selection has been made from an auto-complete menu.
         *
         * @param selection the selected menu item.
         * @param code selection currently has no Enum
         * @param data selection currently has no associated data
         */
        public void selectionMade(JSAutoCompleteChoice selection, Enum code, Object data)
        {
            Job job = jplist.getJob();
            // A null selection, a comment choice or a dictionary that is not a DtPatchedDictionary
            // end here with nothing inserted and nothing committed.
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
            
            DtPatchedDictionary dict = (DtPatchedDictionary)job.getDict();
			DtPatch dtPatch = dict.getPossiblePatch(patchName);
            // A patch counts as patched only when it is not one of the dictionary's default
            // patches.
            boolean patched = !job.getDict().getDefaultPatches().contains(dtPatch);
			JobPatch patch = new JobPatch(job.getDict(), dtPatch, patched);

            int idx = job.getInstructions().indexOf(context);
            // With the context at index 2, before inserts at 2 and pushes the context to 3; after
            // inserts at 3.
            FlowOperations.insertInstruction(job, patch, (before ? idx : idx + 1));

            JSTextVisualizer newVis = document.findVisualizer(patch);
            if (newVis != null) {
                // The caret position is taken before editing starts so the recorded move can be
                // undone back to it.
                int origPos = document.getCaretPosition();
                newVis.startEditing(newVis);
                document.noteUndoableCaretMove(origPos, newVis.getStartOffset());

                // if we are inserting JSTextModules, unfold according to default
                if ((newVis instanceof JSTextModule) && (document.isUnfoldInserted())) {
                    ((JSTextModule) newVis).selectAndExpand(false);
                }
            }

            JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
        }

        /**
         * Really browse, bypassing the autocomplete.
         */
        public void browse()
        {
            Job job = jplist.getJob();
        	File selection = JSPatchSelector.select(document.getTextComponent());
                if (selection == null)
                    return;
                String path = selection.getParent();
                String name = selection.getName();
                DtPatch dtPatch = null;
                if (job.getDict() instanceof DtPatchedDictionary) {
	                DtPatchedDictionary dict = (DtPatchedDictionary)job.getDict();
	                dtPatch = dict.getPossiblePatch(selection);
	                if(dtPatch != null){
	                    // A file the dictionary recognises is referred to by its dictionary entry,
	                    // so the directory is dropped.
	                    path = null;
	                }
                }
                JobPatch patch;
                // A file the dictionary does not recognise becomes a patch built from its
                // directory and name and is always marked patched.
                if(dtPatch == null){
                    patch = new JobPatch(job.getDict(), true);
                    patch.setPathAndName(path, name);
                }else{
	                boolean patched = !job.getDict().getDefaultPatches().contains(dtPatch);
	                patch = new JobPatch(job.getDict(), dtPatch, patched);
                }

                int idx = job.getInstructions().indexOf(context);
                FlowOperations.insertInstruction(job, patch, (before ? idx : idx + 1));

                JSTextVisualizer newVis = document.findVisualizer(patch);
                if (newVis != null) {
                    int origPos = document.getCaretPosition();
                    newVis.startEditing(newVis);
                    document.noteUndoableCaretMove(origPos, newVis.getStartOffset());

                    // if we are inserting JSTextModules, unfold according to default
                    if ((newVis instanceof JSTextModule) && (document.isUnfoldInserted())) {
                        ((JSTextModule) newVis).selectAndExpand(false);
                    }
                }

                JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
            }
        }

    /**
     * Chooser for the type of PatchList to insert.
     */
    private class PatchListChooser extends JSChooser implements JSBrowser,JSDefaulter {

        /** the JobPatchList object we will relate this instruction to */
        JobPatchList context;
        /** context relationship */
        boolean before;

        /**
         * Basic constructor.
         * @param hint the hint object to paint with the view.
         */
        public PatchListChooser(JSHint hint, JobPatchList context, boolean before) {
            super(hint, JSTextPatchList.this);
            this.context = context;
            this.before = before;
            hint.setBrowser(this);
            hint.setDefaulter(this);
        }

    /**
     * Painted colour of the hint.
     * @return the insert hint colour.
     */
    public Color getColour()
    {
        return document.getColour(JSTextColour.InsertHintColour);
    }

        /**
         * Does this chooser handle the recieved character?
         * @param key the received character.
         * @return true if the chooser should choose().
         */
        public boolean accepts(char key) {
            // Never accepts typed characters, so this chooser is reached only through browse or
            // the default action.
            return false;
        }

        /**
         * Actually selects the correct chooser to use.
         * @param c the recieved character. 
         */
        public void choose(char c) {
        }

    /**
     * Really browse, bypassing the autocomplete.
     */
    public void browse()
    {
        File selection = JSPatchListSelector.select(document.getTextComponent());
        if (selection == null)
            return;
        String path;
        path = selection.getAbsolutePath();
        File patchListFile = new File(path);

            // A missing or unreadable file ends here with nothing inserted and nothing committed.
            if (!patchListFile.exists() || !patchListFile.canRead())
                return;

            Job job = jplist.getJob();
            JobPatchList plist = new JobPatchList(job.getDict(), path);
    
            int idx = job.getInstructions().indexOf(context);
            FlowOperations.insertInstruction(job, plist, (before ? idx : idx + 1));
    
            JSTextVisualizer newVis = document.findVisualizer(plist);
            if (newVis != null) {
                int origPos = document.getCaretPosition();
                newVis.startEditing(newVis);
                document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
            }

            JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
        }

            public void defau1t() {
                GVTPatchList gvtPatchList = new GVTPatchList();
                String path = gvtPatchList.getGVTPatchListFilePath();
                // Without a configured path nothing is inserted.
                if(path == null)
                    return;

                File patchListFile = new File(path);

                if (!patchListFile.exists() || !patchListFile.canRead())
                    return;

                Job job = jplist.getJob();
                JobPatchList plist = new JobPatchList(job.getDict(), path);

                int idx = job.getInstructions().indexOf(context);
                FlowOperations.insertInstruction(job, plist, (before ? idx : idx + 1));

                JSTextVisualizer newVis = document.findVisualizer(plist);
                if (newVis != null) {
                    int origPos = document.getCaretPosition();
                    newVis.startEditing(newVis);
                    document.noteUndoableCaretMove(origPos, newVis.getStartOffset());

                }

                JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);

    }}
    
    /**
     * Chooser for a GeoMod to insert.
     */
    private class GeoModChooser extends JSChooser implements JSBrowser{

    	JobPatchList context;
        boolean before;

        /**
         * Basic constructor.
         * @param hint the hint object to paint with the view.
         */
        public GeoModChooser(JSHint hint, JobPatchList context, boolean before) {
            super(hint, JSTextPatchList.this);
            this.context = context;
            this.before = before;
            hint.setBrowser(this);
        }

        /**
         * Painted colour of the hint.
         * @return the insert hint colour.
         */
        public Color getColour()
        {
            return document.getColour(JSTextColour.InsertHintColour);
        }

        /**
         * Does this chooser handle the recieved character?
         * @param key the received character.
         * @return true if the chooser should choose().
         */
        public boolean accepts(char key) {
            // Never accepts typed characters; only browse inserts a GeoMod.
            return false;
        }

        /**
         * Actually selects the correct chooser to use.
         * @param c the recieved character.
         */
        public void choose(char c) {}

        /**
         * Really browse, bypassing the autocomplete.
         */
        public void browse()
        {
            File selection = JSGeoModSelector.select(document.getTextComponent());
            if (selection == null)
                return;
            String path;
            path = selection.getAbsolutePath();
            File patchListFile = new File(path);
    
                if (!patchListFile.exists() || !patchListFile.canRead())
                    return;
    
                Job job = jplist.getJob();
                JobGeoMod plist = new JobGeoMod(job, job.getDict(), path);
        
                int idx = job.getInstructions().indexOf(context);
                FlowOperations.insertInstruction(job, plist, (before ? idx : idx + 1));
        
                JSTextVisualizer newVis = document.findVisualizer(plist);
                if (newVis != null) {
                    int origPos = document.getCaretPosition();
                    newVis.startEditing(newVis);
                    document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
                }
    
                JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
            }
     }

    /**
     * Chooser for the type of GeoLibrary to insert.
     */
    private class GeoLibChooser extends JSChooser implements JSBrowser {

        /**
         * the JobPatchList object we will relate this instruction to
         */
        JobPatchList context;
        /**
         * context relationship
         */
        boolean before;

        /**
         * Basic constructor.
         *
         * @param hint the hint object to paint with the view.
         */
        public GeoLibChooser(JSHint hint, JobPatchList context, boolean before) {
            super(hint, JSTextPatchList.this);
            this.context = context;
            this.before = before;
            hint.setBrowser(this);
        }

        /**
         * Painted colour of the hint.
         *
         * @return the insert hint colour.
         */
        public Color getColour() {
            return document.getColour(JSTextColour.InsertHintColour);
        }

        /**
         * Does this chooser handle the recieved character?
         *
         * @param key the received character.
         * @return true if the chooser should choose(). no
         */
        public boolean accepts(char key) {
            // Never accepts typed characters; only browse inserts a GeoLib.
            return false;
        }

        /**
         * Actually selects the correct chooser to use.
         *
         * @param c the recieved character.
         */
        public void choose(char c) {
        }

        /**
         * Really browse, bypassing the autocomplete.
         */
        public void browse() {
            File selection = JSGeoLibSelector.select(document.getTextComponent());
            if (selection == null) {
                return;
            }
            String path;
            path = selection.getAbsolutePath();
            File patchListFile = new File(path);

            if (!patchListFile.exists() || !patchListFile.canRead()) {
                return;
            }

            Job job = jplist.getJob();
            JobGeoLib plist = new JobGeoLib(job, job.getDict(), path);

            int idx = job.getInstructions().indexOf(context);
            FlowOperations.insertInstruction(job, plist, (before ? idx : idx + 1));

            JSTextVisualizer newVis = document.findVisualizer(plist);
            if (newVis != null) {
                int origPos = document.getCaretPosition();
                newVis.startEditing(newVis);
                document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
            }

            JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
        }
    }

    /**
     * Creator for READ instructions.
     */
    private class ReadCreator extends JSChooser implements JSBrowser {

        /**
         * the JobPatchList object we will relate this instruction to
         */
        private final JobPatchList context;
        /**
         * context relationship
         */
        private final boolean before;

        /**
         * Basic constructor.
         *
         * @param hint the hint object to paint with the view.
         */
        public ReadCreator(JSHint hint, JobPatchList context, boolean before) {
            super(hint, JSTextPatchList.this);
            this.context = context;
            this.before = before;
            hint.setBrowser(this);
        }

        /**
         * Painted colour of the hint.
         *
         * @return the insert hint colour.
         */
        public Color getColour() {
            return document.getColour(JSTextColour.InsertHintColour);
        }

        /**
         * Does this chooser handle the recieved character?
         *
         * @param key the received character.
         * @return true if the chooser should choose().
         */
        public boolean accepts(char key) {
            // Accepts any non-control character, as CommentCreator does.
            return !Character.isISOControl(key);
        }

        /**
         * Create a READ instruction starting with the received character.
         *
         * @param c the recieved character.
         */
        public void choose(char c) {
            Job job = jplist.getJob();

            // Taken before the insertion, which shifts the document text.
            int origPos = document.getCaretPosition();
            JobREADInstruction ins = new JobREADInstruction();
            // The typed character becomes the start of the READ path.
            ins.setPath(String.valueOf(c));
            int idx = job.getInstructions().indexOf(context);
            FlowOperations.insertInstruction(job, ins, (before ? idx : idx + 1));

            JSTextVisualizer vis = document.findVisualizer(ins);
            if (vis != null) {
                // The caret goes six characters past the start of the new visualizer.
                int newPos = vis.getStartOffset() + 6;
                document.setCaretPosition(newPos, false);
                document.noteUndoableCaretMove(origPos, newPos);
            }

            JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
        }

        /**
         * Really browse, bypassing the autocomplete.
         */
        public void browse() {
            Job job = jplist.getJob();
            File selection = JSPatchListSelector.select(document.getTextComponent());
            if (selection == null)
                return;
            String path;
            path = selection.getAbsolutePath();
            File readFile = new File(path);

            // A missing or unreadable file ends here with nothing inserted and nothing committed.
            if (!readFile.exists() || !readFile.canRead())
                return;

            JobREADInstruction ins = new JobREADInstruction();
            ins.setPath(path);
            int idx = job.getInstructions().indexOf(context);
            FlowOperations.insertInstruction(job, ins, (before ? idx : idx + 1));

            JSTextVisualizer newVis = document.findVisualizer(ins);
            if (newVis != null) {
                int origPos = document.getCaretPosition();
                newVis.startEditing(newVis);
                document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
            }

            JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
        }
    }

    /**
     * Chooser for a Libri to insert.
     */
    private class LibriChooser extends JSModuleChooser implements JSAutoCompleteListener {

        /** the JobPatchList we will relate this instruction to */
        private final JobPatchList context;
        /** context relationship */
        private final boolean before;

        /**
         * Basic constructor.
         * @param hint the hint object to paint with the view.
         */
        public LibriChooser(JSHint hint, JobPatchList context, boolean before) {
            super(hint, JSTextPatchList.this);
            this.context = context;
            this.before = before;
        }

        /**
         * Painted colour of the hint.
         * @return the insert hint colour.
         */
        public Color getColour()
        {
            return document.getColour(JSTextColour.InsertHintColour);
        }

        /**
         * Show the Libri popup, prefilled from the received character.
         * @param c the recieved character.
         */
        public void choose(char c) {
            try {
            Rectangle menuPos = document.getTextComponent().modelToView(document.getCaretPosition());
            // Typing l or L prefills "LIB"; any other character is appended, so x gives "LIBx".
            document.getJobElement().getLibriPopup().display(this, document.getTextComponent(), 0, menuPos.y, "", ((c == 'l')||(c == 'L') ? "LIB" : "LIB" + c), null, -1);
            } catch (BadLocationException ble) {
                ble.printStackTrace();
            }
        }
        /**
         * Selection has been made from an auto-complete menu.
         *
         * @param selection the selected menu item.
         * @param code selection currently has no Enum
         * @param data selection currently has no associated data
         */
        public void selectionMade(JSAutoCompleteChoice selection, Enum code, Object data) {
            try {
                DtOption opt = null;
                Job job = jplist.getJob();

                DtModule spec;
                // An option choice carries its module; otherwise the module is looked up by the
                // chosen name, and an unknown name ends here.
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

                // only accepts JobDefinedLibrary or modules allowed outside a loop
                if ((!(newLibri instanceof JobDefinedLibrary)) && !spec.canOutOfLoop()) {
                    // The module already created is dropped here; nothing is inserted or
                    // committed.
                    return;
                }

                // if we are inserting JobLibraries, get the next number
                if (newLibri instanceof JobDefinedLibrary) {
                    JobDefinedLibrary libri = (JobDefinedLibrary) newLibri;
                    // The library number is assigned before insertion so the inserted instruction
                    // already carries it.
                    libri.setNumber(job.getNewLibraryNumber(libri.getType()));
                }

                FlowOperations.insertInstruction(job, newLibri, (before ? idx : idx + 1));

                // if we have to, set the correct option
                if (opt != null) {
                    // The option is set only after the module is in the job.
                    newLibri.setDtOption(opt);
                }

                JSTextVisualizer newVis = document.findVisualizer(newLibri);
                if (newVis != null) {
                    int origPos = document.getCaretPosition();
                    // The caret is moved without starting an edit, unlike the other choosers.
                    JSTextPatchList.this.getDocument().setCaretPosition(newVis.getStartOffset(), false);
                    document.noteUndoableCaretMove(origPos, newVis.getStartOffset());

                    // if we are inserting JSTextModules, unfold according to default
                    if ((newVis instanceof JSTextModule) && (document.isUnfoldInserted())) {
                        ((JSTextModule) newVis).selectAndExpand(false);
                    }
                }

                JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
            } catch (JobException je) {
                // When the exception comes after the insertion, the commit is skipped.
                je.printStackTrace();
            }
        }
    }

    /**
     * Chooser for the type of Comment to create.
     */
    private class CommentCreator extends JSChooser {

        /**
         * Basic constructor.
         * @param hint the hint object to paint with the view.
         */
        public CommentCreator(JSHint hint) {
            super(hint, JSTextPatchList.this);
        }

        /**
         * Painted colour of the hint.
         * @return the insert hint colour.
         */
        public Color getColour()
        {
            return document.getColour(JSTextColour.InsertHintColour);
        }

        /**
         * Does this chooser handle the recieved character?
         * @param key the received character.
         * @return true if the chooser should choose().
         */
        public boolean accepts(char key) {
            return !Character.isISOControl(key);
        }

        /**
         * Create a comment starting with the received character.
         * @param c the recieved character.
         */
        public void choose(char c) {
            // The typed character starts a new comment anchored to this list.
            document.getJobElement().addComment(String.valueOf(c), 0, jplist, jplist.getJob());
        }

        /** 
         * Perform any paste operation on this field.
         * @param t the Transferable representing the pasted data.
         */
        public void doPaste(Transferable t) {
            if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {

                try {
                    String pasted = t.getTransferData(DataFlavor.stringFlavor).toString();
                    // The pasted text becomes the whole comment; an IOException prints the trace
                    // and adds no comment.
                    document.getJobElement().addComment(pasted, 0, jplist, jplist.getJob());
                } catch (UnsupportedFlavorException e) {
                } catch (IOException ie) {
                    ie.printStackTrace();
                }

            } else {
                // Data without a string flavour is left to the default paste handling.
                super.doPaste(t);
            }
        }

    }
}
