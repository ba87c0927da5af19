/*
 * Shows a repeatable group of Tango option choices as a run of option visualizers, one for each
 * enabled occurrence of the group, and keeps that run in step with the group. The constructor
 * registers with the group and builds the options. update reacts to add, enable, recover and
 * remove events whose source is this group by calling refresh, which destroys and rebuilds every
 * option at the tab position of the first one. The nested option class turns insert, delete, swap,
 * paste and kill actions into changes to the group's occurrence list, moves editing to the
 * affected occurrence and commits one undo step.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import ru.dorroria.dict.DtParMenu;
import ru.dorroria.dict.DtParMenuItem;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobParMenu;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobValueEvent;
import ru.dorroria.xjob.job.JobValueVisualizer;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.telbeza.cluster.xjob.jsTextVisual.JSTextJobViewFactory;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;
import ru.telbeza.utils.Translator;

/**
 * Visualizer of  Tango option which can be choosen several times.
 * It is necessary additionally the <code>JobGroup</code> for
 * addition of new occurence.
 * 
 */
public class JSTextRepeatableTangoOption extends JSTextVisualizer implements JSJobReflecter, JobValueVisualizer {

    /**
     * Group whose occurrences are shown; registered as a visualizer in the constructor and removed
     * again in kill.
     */
    private final JobGroup jobGroup;
    /**
     * Indent given to every option; in GSLCoding naming mode it is replaced by getGSLCodingIndent
     * when that result is not negative.
     */
    private int initialIndent;
    /**
     * When false, only the first option stays on the current line, because each later option is
     * built with nl set by !first.
     */
    private final boolean newline;
    private final boolean repeatMarker;
    private RepeatableOption firstOption;

    public JSTextRepeatableTangoOption(final JSTextVisualizer parent, final JobGroup group,
            final int index, final int indent, final boolean nl, final boolean rm) {
        super(parent, index);
        children = new ArrayList<>();
        jobGroup = group;
        initialIndent = indent;
        newline = nl;
        repeatMarker = rm;
        jobGroup.addVisualizer(this);

        if (document.getNames() == JSTextJobDocument.Names.GSLCoding) {
            final int ind = JSTextParameter.getGSLCodingIndent(jobGroup.getDtObject(),
                    initialIndent);
            if (ind >= 0) {
                initialIndent = ind;
            }
        }
        // The group fields and the indent must be set before this call, since buildElements reads
        // them.
        buildElements();
    }

    /**
     * Each RepeatableOption appends itself at parent.getElementCount(), so options appear in
     * occurrence order. Example: occurrences [enabled, disabled, enabled] give two options; the
     * first gets nl = newline and the second gets nl = true.
     */
    public void buildElements() {
        boolean first = true;
        // One RepeatableOption per enabled occurrence of the group
        for (final JobOccurence occ : jobGroup.getOccurences()) {
            if (occ.isEnable()) {
                final List<? extends JobValue> values = occ.getChildren();
                // Requires the first child of each occurrence to be a JobParMenu; the remaining
                // children are the values that getTangoOptionChoices maps to its menu items.
                final JobParMenu popup = (JobParMenu) (values.get(0));
                final Map<DtParMenuItem, JobValue> options =
                        JSTextGroup.getTangoOptionChoices(
                                ((DtParMenu) popup.getDtParameter()).getItems(), values, 0);
                final RepeatableOption opt = new RepeatableOption(this, popup, options,
                        initialIndent, (newline) || !first, repeatMarker);
                if (first) {
                    firstOption = opt;
                    first = false;
                }
            }
        }
    }

    /**
     * The job listener is locked so the destroy and rebuild do not feed back into update. The tab
     * position is read before firstOption is destroyed, and the new options are inserted there;
     * the position is reset to -1 afterwards.
     */
    public void refresh() {
        getJobDocument().lockJobListener(this);
        final int tabbablePos = document.findTabbable(firstOption);
        // The loop ends only once destroy has taken every element out of this parent.
        while (this.getElementCount() > 0) {
            this.getElement(0).destroy();
        }
        document.setTabbableInsertPos(tabbablePos);
        buildElements();
        document.setTabbableInsertPos(-1);
        paint(true);
        getJobDocument().unlockJobListener(this);
    }

    @Override
    protected void kill() {
        super.kill();
        jobGroup.removeVisualizer(this);
    }

    @Override
    public JobObject getJobObject() {
        return jobGroup;
    }

    /**
     * Previous and next navigation both go to the group's parent, so the repeatable block is
     * passed over as a whole.
     */
    @Override
    public JobObject getPreviousJobObject() {
        return jobGroup.getParent();
    }

    @Override
    public JobObject getNextJobObject() {
        return jobGroup.getParent();
    }

    @Override
    public void update(final JobValueEvent event) {
        switch (event.getType()) {
        case Occur_Added:
        case Occur_Enable_changed:
        case Occur_Recovered:
        case Occur_Removed:
            // Events from any other object, such as a nested value, are ignored here.
            if (event.getSource() == jobGroup) {
                refresh();
            }
            break;
        default:
            break; // ignore everything else
        }
    }



    /**
     * Visualization of one group repeatable tango option
     */
    private static class RepeatableOption extends JSTextTangoOption {
        public RepeatableOption(final JSTextVisualizer parent, final JobParMenu popup,
                final Map<DtParMenuItem, JobValue> options, final int indent,
                final boolean nl, final boolean rm) {
            super(parent, popup, options, parent.getElementCount(), indent, nl, true, rm);
        }

        /**
         * Adds an empty occurrence right after this one while the group is below maxOccurs.
         * Example: with two occurrences, max 3 and this one at index 0, the new one goes to index
         * 1 and the old index 1 moves to 2. The new occurrence is read back from the list fetched
         * before the call, so that list must show the insertion.
         */
        @Override
        public void insertRepeat() {
            final JobOccurence thisOcc = (JobOccurence) jparam.getParent();
            if (thisOcc.getParent() instanceof JobGroup) {
                final JobGroup grp = (JobGroup) (thisOcc.getParent());
                final List<JobOccurence> occurrences = grp.getOccurences();
                if (occurrences.size() < grp.getDtGroup().getMaxOccurs()) {
                    try {
                        final int occIndex = occurrences.indexOf(thisOcc);
                        grp.addOccurence(occIndex + 1, true);
                        final JobOccurence newOcc = occurrences.get(occIndex + 1);
                        newOcc.setEnable(true);
                        final JobValue focusP = newOcc.getChildren().get(0);
                        final JSTextVisualizer newVis = document.findVisualizer(focusP);
                        if (newVis != null) {
                            // Editing starts on the new occurrence's menu, and the focus move is
                            // recorded before the commit so that undo restores it.
                            newVis.startEditing(newVis);
                            document.noteUndoableObjectMove(jparam, focusP);
                        }
                        // Commits the queued changes as one undo step, tagged with the view
                        // factory class.
                        JobUndoManager.getInstance().commit(jparam.getJob(),
                                JSTextJobViewFactory.class);
                    } catch (final JobException je) {
                        // On a JobException the error is only printed, and no undo step is
                        // committed.
                        System.err.println(je.getMessage());
                        je.printStackTrace();
                    }
                }
            }
        }

        /**
         * Runs only when more than one occurrence is enabled. Focus then goes to the occurrence
         * now at the same index, or to the last one. Example: with three occurrences, removing
         * index 2 leaves size 2, so focus goes to min(2, 1) = 1.
         */
        @Override
        public void deleteRepeat() {
            if (jparam.getParent() instanceof JobOccurence) {
                final JobOccurence thisOcc = (JobOccurence) (jparam.getParent());
                if (thisOcc.getParent() instanceof JobGroup) {
                    final JobGroup grp = (JobGroup) (thisOcc.getParent());
                    final List<JobOccurence> occurrences = grp.getOccurences();
                    if (JSTextValue.countEnabledOccurences(occurrences) > 1) {
                        final int occIndex = occurrences.indexOf(thisOcc);
                        // The job is taken while this occurrence is still in the group.
                        final Job job = jparam.getJob();
                        grp.removeOccurence(occIndex);
                        final JobOccurence focusOcc = occurrences
                                .get(Math.min(occIndex, occurrences.size() - 1));
                        final JobValue focusP = focusOcc.getChildren().get(0);
                        final JSTextVisualizer newVis = document.findVisualizer(focusP);
                        if (newVis != null) {
                            newVis.startEditing(newVis);
                            document.noteUndoableObjectMove(jparam, focusP);
                        }
                        JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
                    }
                }
            }
        }

        /**
         * Moves this occurrence one step down or up by removing it and recovering it at the
         * neighbouring index. Example: index 1 of 3 with down gives delta 1, so it is recovered at
         * 2. At either end delta stays 0 and nothing changes.
         */
        @Override
        public void swapRepeat(final boolean down) {
            if (jparam.getParent() instanceof JobOccurence) {
                JobOccurence thisOcc = (JobOccurence) (jparam.getParent());
                if (thisOcc.getParent() instanceof JobGroup) {
                    final int origPos = document.getCaretPosition();
                    final JobGroup grp = (JobGroup) (thisOcc.getParent());
                    final List<JobOccurence> occurrences = grp.getOccurences();
                    final int occIndex = occurrences.indexOf(thisOcc);
                    int delta = 0;
                    if (down && occIndex < occurrences.size() - 1) {
                        delta = 1;
                    } else if (!down && occIndex > 0) {
                        delta = -1;
                    }
                    if (delta != 0) {
                        thisOcc = grp.removeOccurence(occIndex);
                        grp.recoverOccurence(thisOcc, occIndex + delta);
                        final JobValue focusP = thisOcc.getChildren().get(0);
                        final JSTextVisualizer newVis = document.findVisualizer(focusP);
                        if (newVis != null) {
                            newVis.startEditing(newVis);
                            // The caret is placed one past the position where editing starts, and
                            // the move from the original caret position is recorded for undo.
                            final int newPos = document.getCaretPosition() + 1;
                            document.noteUndoableCaretMove(origPos, newPos);
                            document.getTextComponent().setCaretPosition(newPos);
                        }
                        JobUndoManager.getInstance().commit(jparam.getJob(),
                                JSTextJobViewFactory.class);
                    }
                }
            }
        }

        /**
         * Accepted only if the pasted group matches one of this menu's option values. A new
         * occurrence is then built, its menu is set to the item whose name equals the pasted
         * group's name, and the pasted occurrences are copied into the option child of the same
         * name. When maxOccurs is reached nothing happens; a mismatch shows a warning naming the
         * group.
         */
        @Override
        public void paste(final JobGroup pasted) {
            final String pastedName = pasted.getDtGroup().getName();
            if (JSTextGroup.groupMatchesOptions(pasted, new ArrayList<>(jvalueMap.values()))) {
                final JobOccurence occ = (JobOccurence) (jparam.getParent());
                final JobGroup grp = (JobGroup) (occ.getParent());
                final List<JobOccurence> occurrences = grp.getOccurences();
                if (occurrences.size() < grp.getDtGroup().getMaxOccurs()) {
                    try {
                        final int occIndex = occurrences.indexOf(occ);
                        // Inserted at occIndex, so the pasted occurrence goes before this one.
                        final JobOccurence newOcc = grp.addOccurence(occIndex, true);
                        newOcc.setEnable(true);
                        final JobParMenu newParam = (JobParMenu) (newOcc.getChildren().get(0));
                        for (final DtParMenuItem item : ((DtParMenu) newParam.getDtParameter())
                                .getItems()) {
                            if (item.getName().equals(pastedName)) {
                                newParam.setValue(item.getId());
                                break;
                            }
                        }
                        // Starting the sublist at 1 skips the menu parameter, which is child 0.
                        for (final JobValue opt : newOcc.getChildren()
                                .subList(1, newOcc.getChildren().size())) {
                            if (opt.getDtObject().getName().equals(pastedName)) {
                                JSTextGroup.copyGroupOccurences(pasted, (JobGroup) opt);
                                final JSTextVisualizer newVis = document.findVisualizer(opt);
                                if (newVis != null) {
                                    newVis.startEditing(newVis);
                                    document.noteUndoableObjectMove(jparam, opt);
                                }
                                break;
                            }
                        }
                        JobUndoManager.getInstance().commit(jparam.getJob(),
                                JSTextJobViewFactory.class);
                        // Returns early so that a successful paste does not reach the warning
                        // branch.
                        return;
                    } catch (final JobException je) {
                        System.err.println(je.getMessage());
                        je.printStackTrace();
                    }
                }
            } else {
                JOptionPane.showMessageDialog(document.getTextComponent().getAncestorWindow(),
                        String.format(Translator.translateJobEditor("CANNOT_PASTE"), pastedName),
                        Translator.translateJobEditor("WARNING"), JOptionPane.WARNING_MESSAGE);
            }
        }

        /**
         * Deletes the occurrence only while more than max(1, minOccurs) are enabled. Example: with
         * minOccurs 2 and two enabled, 2 > 2 is false, so the base killOption runs instead; with
         * minOccurs 0 and two enabled, 2 > 1, so deleteRepeat runs.
         */
        @Override
        public void killOption() {
            final JobGroup grp = (JobGroup) (jparam.getParent().getParent());
            final List<JobOccurence> occurrences = grp.getOccurences();
            if (JSTextValue.countEnabledOccurences(occurrences)
                    > Math.max(1, grp.getDtGroup().getMinOccurs())) {
                deleteRepeat();
            } else {
                super.killOption();
            }
        }
    }
}
