package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.TextAction;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.datatransfer.TransferableJobOccurenceList;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.telbeza.cluster.xjob.jsTextVisual.JSTextJobViewFactory;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSMultipleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSSingleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.datatransfer.JSTransferHandler;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;
import ru.telbeza.utils.Translator;

/**
 * Repeatable job object marker
 */
public class JSTextRepeatMarker extends JSTextVisualizer implements JSJobReflecter {
    /**
     * Job occurence
     */
    private JobOccurence jobOccurence;
    /**
     * Keymap for this element
     */
    private final Keymap keymap;
    /**
     * Padding Text Visualizer (back-to-back with marker)
     */
    private final JSTextVisualizer pad;
    /**
     * Marker declaration
     */
    private final JSTextVisualizer marker;

    /**
     * Standard keymap bindings for the element
     */
    private static final JTextComponent.KeyBinding[] bindings = {
            // Insert entry before / after
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "InsertBefore"),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, KeyEvent.CTRL_DOWN_MASK), "InsertAfter"),
            // Swap entries down-up
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.CTRL_DOWN_MASK), "ScrollDown"),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_DOWN_MASK), "ScrollUp"),
            // Delete entry
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.CTRL_DOWN_MASK), (String) JSTransferHandler.getCutAction().getValue(Action.NAME)),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_K, KeyEvent.CTRL_DOWN_MASK), (String) JSTransferHandler.getCutAction().getValue(Action.NAME)),
    };

    /**
     * Constructs new marker, with padding length
     *
     * @param parent       Parent Text Visualizer
     * @param occ          Job Occurence
     * @param paddingLength Padding length placed before the marker
     */
    public JSTextRepeatMarker(JSTextVisualizer parent, JobOccurence occ, int paddingLength) {
        super(parent);
        document.markAsTabbable(this);
        children = new ArrayList<>();
        jobOccurence = occ;
        if (paddingLength > 0) {
            // Builds paddingLength spaces, e.g. 3 gives "   ". Only positive lengths reach the
            // format; zero or negative gets an empty pad.
            String padding = String.format("%" + paddingLength + "s", "");
            // The pad is created before the marker declaration so it sits in front of it.
            pad = new JSTextSyntax(this, 0, padding);
        } else {
            pad = new JSTextSyntax(this, 0);
        }
        marker = new MarkerDeclaration(this, "_");
        // Create keymap for the element with default base keymap
        keymap = JTextComponent.addKeymap("MarkerMap", document.getDefaultKeymap());
        // loadKeymap pairs each binding with the action whose Action.NAME equals the binding's
        // string, so the order of this array does not matter. Renaming an action or binding breaks
        // the key. Ctrl+Delete and Ctrl+K both resolve to the one cut action.
        JTextComponent.loadKeymap(keymap, bindings, new Action[] {
                new JSSingleAction(new InsertBeforeAction(), document),
                new JSSingleAction(new InsertAfterAction(), document),
                new JSMultipleAction(new ScrollDownAction(), document),
                new JSMultipleAction(new ScrollUpAction(), document),
                new JSMultipleAction(JSTransferHandler.getCutAction(), document)});
    }

    /**
     * Constructs new marker
     *
     * @param parent  Parent Text Visualizer
     * @param occ     Job Occurence
     */
    public JSTextRepeatMarker(JSTextVisualizer parent, JobOccurence occ) {
        // No padding in front of the marker.
        this(parent, occ, 0);
    }

    /**
     * Refreshes layout of padding, but doesn't change the position of marker
     *
     * @param padLength New padding length
     */
    public void setPaddingLength(int padLength) {
        try {
            // The old padding goes first. The new string is inserted at the same start offset, so
            // the marker only shifts by the length difference, e.g. 4 to 2 moves it two places
            // left. Location errors are printed and the pad length is then left unchanged.
            document.remove(pad.getStartOffset(), pad.getLength());
            if (padLength > 0) {
                String padding = String.format("%" + padLength + "s", "");
                // Actually insert new padding string
                getDocument().insertString(pad.getStartOffset(), padding, null);
                pad.setLength(padLength);
            } else {
                pad.setLength(0);
            }
        } catch (BadLocationException ble) {
            ble.printStackTrace();
        }
    }

    /**
     * Starts editing of the marker - assignes keymap, and select-paint the marker
     *
     * @param newVis Visualizer requesting editing
     */
    @Override
    public boolean startEditing(JSTextVisualizer newVis) {
        // Check active visualizer
        JSTextVisualizer current = document.getActiveVisualizer();
        // Re-entering the active marker does nothing and counts as success.
        if (current == this)
            return true;
        // If the current visualizer refuses to stop, this marker is not selected and the keymap is
        // not touched.
        if (current != null && !current.stopEditing())
            return false;
        // Set selected status, and paint the declaration
        marker.setSelected(true);
        marker.paint(true);
        // Set appropriate keymap
        document.useKeymap(keymap);
        // Set caret position
        document.setCaretPosition(marker.getStartOffset(), true);
        // Set document active visualizer
        document.setActiveVisualizer(this);
        return true;
    }

    /**
     * Stops editing of the marker - restores the default keymap, and paint the declaration
     */
    @Override
    public boolean stopEditing() {
        // Set selected status, and paint the declaration
        marker.setSelected(false);
        // This always succeeds and leaves the document's active visualizer as it is.
        marker.paint(true);
        // Set the default keymap
        document.useDefaultKeymap();
        return true;
    }

    /**
     * Return self. No caret position set.
     *
     */
    @Override
    public JSTextVisualizer assignFocus() {
        // The caret is deliberately left where it is.
        return this;
    }

    /**
     * Cuts this job occurence, and returns to clipboard
     *
     * @param t Transferable to be copied to clipboard
     */
    @Override
    public Transferable doCut(Transferable t) {
        // Only the job-occurrence flavour is cut. For any other flavour the occurrence stays and
        // null is returned. The occurrence is deleted before the copy is made.
        if (t.isDataFlavorSupported(TransferableJobOccurenceList.JobOccurenceListFlavor)) {
            // Delete occurrence, and prepare transferable for copy
            delete();
            return document.copyOccurence(jobOccurence);
        }
        return null;
    }

    /**
     * Copies this job occurence to clipboard
     *
     * @param forCut Flag for Cut operation (validation duty)
     */
    @Override
    public Transferable doCopy(boolean forCut) {
        // The parent is cast to JobGroup, so this marker assumes its occurrence always belongs to
        // a group.
        JobGroup grp = (JobGroup) jobOccurence.getParent();
        List<JobOccurence> occurrences = grp.getOccurences();
        // Returning null refuses the cut. It is allowed only while enabled occurrences exceed
        // minOccurs, e.g. with minOccurs 1 the last enabled one cannot be cut.
        if (forCut) {
            // Validate minimum occurrences condition
            if (JSTextValue.countEnabledOccurences(occurrences) > grp.getDtGroup().getMinOccurs())
                return new TransferableJobOccurenceList(jobOccurence);
            else
                return null;
        }
        else {
            // Try to move the caret shortly before copying
            int occIndex = occurrences.indexOf(jobOccurence);
            // On the last occurrence the caret stays put.
            if (occIndex < occurrences.size()-1) {
                // If possible, move to the next occurrence
                JSTextVisualizer vis = document.findVisualizer(occurrences.get(occIndex+1));
                if (vis != null) {
                    // The move is recorded before the caret is set, and committed at once so it
                    // forms its own undo step.
                    document.noteUndoableCaretMove(document.getCaretPosition(), vis.getStartOffset());
                    document.setCaretPosition(vis.getStartOffset(), false);
                    // Commit the caret move
                    JobUndoManager.getInstance().commit(jobOccurence.getJob(), JSTextJobViewFactory.class);
                }
            }
            return document.copyOccurence(jobOccurence);
        }
    }

    /**
     * Pastes clipboard before this occurence
     *
     * @param t Transferable holding the content
     */
    @Override
    public void doPaste(Transferable t) {
        try {
            if (t.isDataFlavorSupported(TransferableJobOccurenceList.JobOccurenceListFlavor)) {
                // Unchecked cast: the flavour is expected to carry an ArrayList of occurrences.
                List<JobOccurence> pasted = (ArrayList<JobOccurence>) t.getTransferData(TransferableJobOccurenceList.JobOccurenceListFlavor);
                paste(pasted);
            }
        } catch (UnsupportedFlavorException | IOException fe) {
            System.err.println(fe.getMessage());
            fe.printStackTrace();
        }
    }

    /**
     * Inserts content of clipboard into the job
     *
     * @param pasted clipboard contents
     */
    public void paste(List<JobOccurence> pasted) {
        JobGroup grp = (JobGroup) jobOccurence.getParent();

        // Validate if we can paste this job object
        if (JSTextGroup.occurencesMatch(pasted.get(0), jobOccurence)) {
            List<JobOccurence> occurrences = grp.getOccurences();
            // Validate maximum occurrences condition
            if (occurrences.size() < grp.getDtGroup().getMaxOccurs()) {
                try {
                    int occIndex = occurrences.indexOf(jobOccurence);
                    // Insert new empty occurrence on each pasted element
                    for (int i=0; i<pasted.size(); i++) {
                        // Index i + occIndex keeps the pasted order and places everything before
                        // this occurrence. With occIndex 2 and three pasted, they take 2, 3 and 4,
                        // and this one moves to 5.
                        JobOccurence newOcc = grp.addOccurence(i + occIndex, true);
                        newOcc.setEnable(true);
                        JSTextGroup.copyOccurenceValues(pasted.get(i), newOcc);
                    }
                    // Focus first added element
                    JobOccurence firstNew = occurrences.get(occIndex);
                    JSTextVisualizer newVis = document.findVisualizer(firstNew);
                    if (newVis != null) {
                        newVis.startEditing(newVis);
                        // Recorded so undo returns focus from the new occurrence to this one.
                        document.noteUndoableObjectMove(jobOccurence, firstNew);
                    }
                    // Commit the changes
                    JobUndoManager.getInstance().commit(jobOccurence.getJob(), JSTextJobViewFactory.class);
                } catch (JobException je) {
                    System.err.println(je.getMessage());
                    je.printStackTrace();
                }
            }
        } else {
            // The warning names the first child of the first pasted occurrence.
            JOptionPane.showMessageDialog(document.getTextComponent().getAncestorWindow(),
                    String.format(Translator.translateJobEditor("CANNOT_PASTE"),
                            pasted.get(0).getChildren().get(0).getDtObject().getName()),
                    Translator.translateJobEditor("WARNING"), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Insert new occurrence
     *
     * @param before insertion position logic: true - before the occurrence, false - after
     */
    public void insert(boolean before) {
        JobGroup grp = (JobGroup) jobOccurence.getParent();
        List<JobOccurence> occurrences = grp.getOccurences();
        // Validate maximum occurrences condition
        if (occurrences.size() < grp.getDtGroup().getMaxOccurs()) {
            try {
                int occIndex = occurrences.indexOf(jobOccurence);
                // Insert new empty occurrence
                JobOccurence newOcc = grp.addOccurence(occIndex + (before ? 0 : 1), true, true);
                newOcc.setEnable(true);
                // Focus the new element
                JSTextVisualizer newVis = document.findVisualizer(newOcc);
                if (newVis != null) {
                    newVis.startEditing(newVis);
                    document.noteUndoableObjectMove(jobOccurence, newOcc);
                }
                // Commit the changes
                JobUndoManager.getInstance().commit(jobOccurence.getJob(), JSTextJobViewFactory.class);
            } catch (JobException je) {
                System.err.println(je.getMessage());
                je.printStackTrace();
            }
        }
    }

    /**
     * Move occurrence up or down
     *
     * @param down move logic: true - move down, false - move up
     */
    public void swap(boolean down) {
        JobGroup grp = (JobGroup) jobOccurence.getParent();
        List<JobOccurence> occurrences = grp.getOccurences();

        // Try to get new position of occurrence, depending on direction
        int occIndex = occurrences.indexOf(jobOccurence);
        int delta = 0;
        // Moving down from the last or up from the first leaves delta 0, so nothing changes and
        // nothing is committed.
        if (down && occIndex < occurrences.size()-1) {
            delta = 1;
        } else if (!down && occIndex > 0) {
            delta = -1;
        }
        if (delta != 0) {
            // The offset is taken before the move, because removal shifts the text.
            int origPos = getStartOffset();
            // Move occurrence
            jobOccurence = grp.removeOccurence(occIndex);
            grp.recoverOccurence(jobOccurence, occIndex + delta);
            // Focus new occurrence position
            JSTextVisualizer vis = document.findVisualizer(jobOccurence);
            if (vis != null) {
                document.noteUndoableCaretMove(origPos, vis.getStartOffset());
                document.setCaretPosition(vis.getStartOffset(), false);
            }
            // Commit the changes
            JobUndoManager.getInstance().commit(jobOccurence.getJob(), JSTextJobViewFactory.class);
        }
    }

    /**
     * Deletes this occurrence
     */
    public void delete() {
        JobGroup grp = (JobGroup) jobOccurence.getParent();
        List<JobOccurence> occurrences = grp.getOccurences();

        // Validate minimum occurrences condition
        if (JSTextValue.countEnabledOccurences(occurrences) > grp.getDtGroup().getMinOccurs()) {
		    // The index and job are read before removal. The commit below uses the saved job.
		    int occIndex = occurrences.indexOf(jobOccurence);
            Job job = jobOccurence.getJob();
            // Delete one occurrence
            grp.removeOccurence(occIndex);
            // Focus the occurrence in its previous position (or the last one)
            JobOccurence focusOcc = occurrences.get(Math.min(occIndex, occurrences.size()-1));
		    JSTextVisualizer newVis = document.findVisualizer(focusOcc);
            if (newVis != null) {
                document.noteUndoableObjectMove(jobOccurence, focusOcc);
                document.setCaretPosition(newVis.getStartOffset(), false);
            }
            // Commit the changes
            JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
        }
    }

    /**
     * Responses that this element represents JOB OCCURENCE
     *
     * @return Represented job occurence
     */
    @Override
    public JobObject getJobObject() {
        return jobOccurence;
    }

    /**
     * Responses parent group as it's position in the Job
     *
     * @return Parent group, without changes
     */
    @Override
    public JobObject getPreviousJobObject() {
        return jobOccurence.getParent();
    }

    /**
     * Responses parent group as it's position in the Job
     *
     * @return Parent group, without changes
     */
    @Override
    public JobObject getNextJobObject() {
        return jobOccurence.getParent();
    }

    /**
     * Moves caret to the marker end
     */
    @Override
    public void moveToEnd() {
        // Check if we have child element, and focus end marker accordingly
        int index = ((JobGroup) jobOccurence.getParent()).getOccurences().indexOf(jobOccurence) + 1;
        List<JobValue> children = jobOccurence.getChildren();
        if (children.size() > 0) {
            // With children, the end marker is appended after the last child's visualizer.
            // Otherwise it is appended to this marker itself.
            JSTextVisualizer vis = document.findVisualizer(children.get(children.size()-1));
            if (vis != null) {
                JSTextEndMarker end = new JSTextEndMarker(vis, vis.getElementCount(),
                        getJobObject(), getNextJobObject(), String.format("</repeat %d>", index), this);
                document.setCaretPosition(end.getStartOffset(), false);
            }
        } else {
            JSTextEndMarker end = new JSTextEndMarker(this, getElementCount(),
                    getJobObject(), getNextJobObject(), String.format("</repeat %d>", index), this);
            document.setCaretPosition(end.getStartOffset(), false);
        }
    }

    /**
     * Declaration segment, represents job object
     */
    private static class MarkerDeclaration extends JSTextDeclaration {
        /**
         * Constructs new Declaration
         *
         * @param parent  Parent visualizer
         * @param content Content
         */
        MarkerDeclaration(JSTextVisualizer parent, String content) {
            // Colours the "_" declaration with the repeat marker colour.
            super(parent, content);
            // Set coloured style
            setOwnStyle(document.getColour(JSTextColour.RepeatMarkerColour), null, null);
        }
    }

    /**
     * Action for inserting new occurrence before the current one
     */
    public class InsertBeforeAction extends TextAction {
        /**
         * Constructs new action.
         *
         */
        public InsertBeforeAction() {
            // This name must match the "InsertBefore" key binding.
            super("InsertBefore");
        }

        /**
         * Invoked when task's action occurs.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            insert(true);
        }
    }

    /**
     * Action for inserting new occurrence after current one
     */
    public class InsertAfterAction extends TextAction {
        /**
         * Constructs new action.
         *
         */
        public InsertAfterAction() {
            // This name must match the "InsertAfter" key binding.
            super("InsertAfter");
        }

        /**
         * Invoked when task's action occurs.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            insert(false);
        }
    }

    /**
     * Action for moving current occurrence down
     */
    public class ScrollDownAction extends TextAction {
        /**
         * Constructs new action.
         *
         */
        public ScrollDownAction() {
            // This name must match the "ScrollDown" key binding.
            super("ScrollDown");
        }

        /**
         * Invoked when task's action occurs.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            swap(true);
        }
    }

    /**
     * Action for moving current occurrence up
     */
    public class ScrollUpAction extends TextAction {
        /**
         * Constructs new action.
         *
         */
        public ScrollUpAction() {
            // This name must match the "ScrollUp" key binding.
            super("ScrollUp");
        }

        /**
         * Invoked when task's action occurs.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            swap(false);
        }
    }
}
