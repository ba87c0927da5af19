package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.util.ArrayList;
import java.util.Objects;

import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobValueEvent;
import ru.dorroria.xjob.job.JobValueState;
import ru.dorroria.xjob.job.JobValueVisualizer;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;

/**
 * Shows a repeatable group as an argument: an optional repeat marker, optional left and right GSL
 * codings around it, and the parameter set.
 */
public class JSTextRepeatableTangoArgument extends JSTextVisualizer implements JSJobReflecter, JobValueVisualizer {
    /**
     * Repeatable job group
     */
    private final JobGroup jgroup;
    /**
     * Indenting spaces number
     */
    private int initialIndent;
    /**
     * Flag to start a new line
     */
    private boolean newline;

    private final boolean repeatMarker;
    // Parameter Set
    private JSTextParameterSet ps;

    private ArrayList<JSTextVisualizer> gsl;

    public JSTextRepeatableTangoArgument (final JSTextVisualizer parent, final JobGroup group,
            final int index, final int indent, final boolean nl, final boolean rm) {
        super(parent, index);
        children = new ArrayList<>();
        jgroup = group; // Set job object

        initialIndent = indent;
        newline = nl;
        repeatMarker = rm;

        // Paired with removeVisualizer in kill, so group events stop once this is destroyed.
        jgroup.addVisualizer(this);

        // Alter GSL-coded values
        if (document.getNames() == JSTextJobDocument.Names.GSLCoding) {
            // Fetch the specific parameter indent
            int ind = JSTextParameter.getGSLCodingIndent(jgroup.getDtObject(), initialIndent);
            // A negative result means no specific indent, and the given indent is kept.
            if (ind >= 0)
                initialIndent = ind;
        }

        buildElements();
    }

    /**
     * Builds internal visualizers from scratch
     */
    public void buildElements() {
        int idx=0;
        int indent = initialIndent;
        boolean GSLCodingMode = document.getNames() == JSTextJobDocument.Names.GSLCoding;
        gsl = new ArrayList<>(2);
        // Add repeat marker
        if (repeatMarker) {
            // The marker belongs to the group's parent occurrence. It takes one index slot and
            // deepens the indent by one.
            new JSTextRepeatMarker(this, (JobOccurence) jgroup.getParent());
            indent++;
            idx++;
        }
        String name;
        boolean GSLCoded = false;
        if (GSLCodingMode) {
            // Check Left-hand GSL Coding is defined (tag is not missing)
            String lh = JSTextParameter.getLeftHandGSLCoding(jgroup.getDtGroup());
            if (lh != null && lh.length() > 0) {
                // A leading \N in the GSL code starts a new line
                if (jgroup.getDtGSLCode().getValue().startsWith("\\N")) {
                    // Gives a padding of indent characters, e.g. 4 gives four. Indent must be
                    // positive here.
                    String format = "%" + indent + "s";
                    String padding = String.format(format, " ");
                    // Move to the new line
                    new JSTextCommentableNewLine(this, jgroup.getOwner(), jgroup);
                    // Keep the indent
                    new JSTextSyntax(this, 1, padding);
                    // The new line and the padding take two index slots.
                    idx += 2;
                }
                gsl = new ArrayList<>(2);
                gsl.add(new JSTextGSLCoding(this, lh, false, 1));
                idx++;
                // The left-hand GSL coding replaces the group name
                newline = false;
                name = lh;
                GSLCoded = true;
            } else {
                // Otherwise use the group title
                name = JSTextGroup.getTitle(document, jgroup.getDtGroup());
            }
        } else
            // Use the group title
            name = JSTextGroup.getTitle(document, jgroup.getDtGroup());
        // Only GSL-coded groups skip the name, and the name's length is used for alignment.
        ps = JSTextParameterSet.build(this, jgroup, idx, indent, newline, name.length(),
                true, false, !GSLCoded);

        if (GSLCodingMode) {
            // Check Right-hand GSL Coding is defined (tag is not missing)
            String rh = JSTextParameter.getRightHandGSLCoding(jgroup.getDtGroup());
            if (rh!= null && rh.length() > 0)
                gsl.add(new JSTextGSLCoding(this, rh, false, -1));
        }
        // Set brightness in case input we have mandatory parameter
        if (GSLCoded && Objects.requireNonNull(jgroup.getOccurences().get(0).getChildren().get(0)
                .getState()) == JobValueState.MANDATORY) {
            for (JSTextVisualizer vis : gsl)
                vis.setBright(true);
        }
    }

    /**
     * Refreshes job parameter
     */
    public void refresh() {
        // Don't respond to inner changes
        getJobDocument().lockJobListener(this);
        // Read before the elements are destroyed, so the rebuilt tabbables return to the same
        // place. The value -1 then ends that override.
        int tabbablePos = ps.getFirstTabbablePos();
        // Each destroy must remove the element, or this loop never ends.
        while (getElementCount() > 0) {
            getElement(0).destroy();
        }
        document.setTabbableInsertPos(tabbablePos);
        buildElements();
        document.setTabbableInsertPos(-1);
        paint(true);
        getJobDocument().unlockJobListener(this);
    }

    /**
     * Kill method - remove itself from the group visualizers
     */
    @Override
    protected void kill() {
        super.kill();
        // Remove visualizer
        jgroup.removeVisualizer(this);
    }

    /**
     * Responds the repeatable job group
     *
     * @return Repeat group
     */
    @Override
    public JobObject getJobObject() {
        return jgroup;
    }

    /**
     * Responses parent group as it's position in the Job
     *
     * @return Parent group, without changes
     */
    @Override
    public JobObject getPreviousJobObject() {
        return jgroup.getParent();
    }

    /**
     * Responses parent group as it's position in the Job
     *
     * @return Parent group, without changes
     */
    @Override
    public JobObject getNextJobObject() {
        return jgroup.getParent();
    }

    /**
     * Occurences changed - refresh the group visualization
     *
     * @param event Job Value Event to be processed
     */
    @Override
    public void update(JobValueEvent event) {
        switch (event.getType()) {
            case Content_changed:
                // Content changes only re-lay out the parameters. Occurrence changes rebuild
                // everything, but only when they come from this group itself.
                JSTextParameterSet.refreshLayout(this, jgroup);
                break;
            case Occur_Added:
            case Occur_Enable_changed:
            case Occur_Recovered:
            case Occur_Removed:
                if (event.getSource() == jgroup)
                    refresh();
                break;
            default:
                break;
        }
    }
}
