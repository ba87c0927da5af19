package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.BadLocationException;

import ru.dorroria.dict.DtParAttribute;
import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.dict.DtParCallLoop;
import ru.dorroria.dict.DtParComment;
import ru.dorroria.dict.DtParDataBase;
import ru.dorroria.dict.DtParFile;
import ru.dorroria.dict.DtParLibrary;
import ru.dorroria.dict.DtParMenu;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobValueEvent;
import ru.dorroria.xjob.job.JobValueState;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;

/**
 * Parameter sets handle the multivalued parameters.
 * The visual layout depends on the length of the parameter values, and the parameter names can be
 * omitted for secondary values.
 */
public class JSTextParameterSet extends JSTextVisualizer implements JSRefreshableLayout {
    // the point from which long values are kept in their own lines
    private final static int LONG_VALUE_THRESHOLD = 50;

    private JSTextVisualizer title;
    private JSTextVisualizer padding;
    private JSTextVisualizer star;
    private JSTextVisualizer hat;
    private ParameterSetValue firstValue;
    private JSTextValue currentValue;
    private boolean longValueLayout;
    private final boolean allowRepeatDeletes;
    private final boolean displayTitle;
    private final int paramIndex;
    private final JobGroup parentGroup;

    /**
     * Calculate the padding length for each occurrence of a group
     * @param tango true if default-only parameters should be identified within these values
     * @param doc the current job document
     * @param group the parent job group data
     * @return the array of length values (one entry for each occurrence, holding the longest
     * value that is not a long value)
     */
    public static int[] getLongestValues(boolean tango, JSTextJobDocument doc, JobGroup group) {
        // first identify any long-value parameters
        int numParams = group.getOccurences().get(0).getChildren().size();
        // Pass one flags a parameter position as long if its value is long in any occurrence,
        // enabled or not. This needs every occurrence to have the same parameters in the same
        // order, and there must be at least one occurrence.
        boolean[] longValueFlags = new boolean[numParams];
        int numOccurrences = group.getOccurences().size();

        for (int occIndex = 0; occIndex < numOccurrences; occIndex++) {
            JobOccurence occ = group.getOccurences().get(occIndex);
            int pIndex = 0;

            for (JobValue val : occ.getChildren()) {
                JobParameter param = (JobParameter) val;
                String value = JSTextParameter.buildValueString(doc, param);
                // Length rule: a null value counts 1, or 2 if textual. A textual value counts its
                // length plus 2, and a defaulted non-null value adds 2 more. For example, a
                // textual, defaulted value of 47 characters counts 51, which is over the
                // threshold.
                int len = (value == null) ? (JSTextParameter.isTextual(param) ? 2 : 1) :
                        (JSTextParameter.isTextual(param) ? value.length() + 2 : value.length());

                if ((value != null) && JSTextParameter.isDefaulted(tango, doc, param)) {
                    len += 2;
                }

                // File parameters count 2 extra here. The constructor and refreshLayout subtract
                // the same 2 from the padding length they pass to a file value.
                int adjust = param.getDtParameter() instanceof DtParFile ? 2 : 0;
                if (len + adjust > LONG_VALUE_THRESHOLD) {
                    longValueFlags[pIndex] = true;
                }

                pIndex++;
            }
        }

        int [] longestValues = new int[numOccurrences];

        for (int i = 0; i < numOccurrences; i++) {
            JobOccurence occ = group.getOccurences().get(i);
            longestValues[i] = 0;
            int pIndex = 0;

            for (JobValue val : occ.getChildren()) {
                JobParameter param = (JobParameter) val;
                String value = JSTextParameter.buildValueString(doc, param);
                int len = (value == null) ? (JSTextParameter.isTextual(param) ? 2 : 1) :
                        (JSTextParameter.isTextual(param) ? value.length() + 2 : value.length());

                if ((value != null) && JSTextParameter.isDefaulted(tango, doc, param)) {
                    len += 2;
                }

                int adjust = param.getDtParameter() instanceof DtParFile ? 2 : 0;
                int lenAdj = len + adjust;

                // Pass two finds, for each occurrence, the longest value among the positions never
                // flagged as long. If every position is long, the entry stays 0.
                if (!longValueFlags[pIndex]) {
                    if ((lenAdj > longestValues[i]) && (lenAdj <= LONG_VALUE_THRESHOLD)) {
                        longestValues[i] = lenAdj;
                    }
                }

                pIndex++;
            }
        }

        return longestValues;
    }

    /**
     * Build a set of parameter set visualizers for a particular job group
     * A job group may contain more than one parameter set, one for each parameter position.
     * @param parent the parent visualizer
     * @param group the group being built
     * @param index the position within the parent
     * @param indent the indentation for long-value layout
     * @param nl need a new line before starting this parameter set?
     * @param longestName the length if the longest parameter name including following equals
     * @param star true if a star marker is shown before the title
     * @param repeatMarkers true if repeat markers should be displayed for this parameter set
     * @param showTitle false if the title of this parameter set is never displayed
     * @return the first (or only) parameter set built, for applying tabbable positions (or null if
     * every parameter is a comment or dummy parameter)
     */
    public static JSTextParameterSet build(JSTextVisualizer parent, JobGroup group, int index,
            int indent, boolean nl, int longestName, boolean star, boolean repeatMarkers,
            boolean showTitle) {
        int[] lengths = getLongestValues(parent.tango, parent.document, group);

        JSTextParameterSet firstPS = null;
        List<JobOccurence> occurrences = group.getOccurences();

        if (repeatMarkers) {
            // The 3 is subtracted from the space left after the group title. Zero adds nothing. A
            // positive number pads on the same line. A negative number means the title is too
            // long, so the markers move to a new line indented to indent + longestName.
            int padLength = longestName -
                    JSTextGroup.getTitle(parent.getDocument(), group.getDtGroup()).length() - 3;
            if (padLength > 0) {
                // A "%Ns" format with a single space argument gives N spaces. N must be at least 1
                // for the format to be valid.
                String format = "%" + padLength + "s";
                String padding = String.format(format, " ");
                // Each item added to the parent takes the next index, so the order in the parent
                // is padding, repeat markers, then the parameter sets.
                new JSTextSyntax(parent, 1, padding, index++);
            } else if (padLength < 0) {
                new JSTextSyntax(parent, -1, "\n", index++);
                String format = "%" + (indent + longestName) + "s";
                String padding = String.format(format, " ");
                new JSTextSyntax(parent, 1, padding, index++);
            }

            new JSTextRepeatMarkerSet(parent, occurrences, lengths, index++);
        }

        int numParams = group.getOccurences().get(0).getChildren().size();

        // Comment and dummy parameters get no set, but paramIndex keeps the original position.
        // Every set after position 0 starts on a new line, even if the sets before it were
        // skipped.
        for (int paramIndex = 0; paramIndex < numParams; paramIndex++) {
            JobParameter param = (JobParameter) occurrences.get(0).getChildren().get(paramIndex);

            if (param.getDtParameter() instanceof DtParComment ||
                    JSTextGroup.isDummyJSParameter(param)) {
                continue;
            }

            JSTextParameterSet ps = new JSTextParameterSet(parent, indent,
                    (nl || (paramIndex > 0)), index++, paramIndex, group, longestName, lengths, star,
                    !repeatMarkers, showTitle);

            if (firstPS == null) {
                firstPS = ps;
            }
        }
        return firstPS;
    }

    /**
     * Allow for addition and deletion of parameter set values we need to recalculate the entire
     * layout when a change occurs.
     * @param parent the parent visualizer
     * @param group the job group containing the parameter set
     */
    public static void refreshLayout(JSTextVisualizer parent, JobGroup group) {
        // The lengths are computed once and handed to every refreshable child of the parent, not
        // only to parameter sets.
        int[] valueLengths = getLongestValues(parent.tango, parent.document, group);
        for (JSTextVisualizer vis : parent.children) {
            if (vis instanceof JSRefreshableLayout) {
                ((JSRefreshableLayout) vis).refreshLayout(valueLengths);
            }
        }
    }

    /**
     * Constructor for single parameter sets is used by the overall set constructor,
     * @param parent the parent visualizer
     * @param indent the indentation for long-value layout
     * @param nl need a new line before starting this parameter set?
     * @param index the position within the parent
     * @param pIndex parameter position for the group
     * @param group the group being built
     * @param longestName the length if the longest parameter name including following equals
     * @param longestValues the length of the longest value in any occurrence
     * @param showStar true if a star marker is shown before the title
     * @param repeatDeletes true if values may be deleted as repeats
     * @param showTitle false if the title of this parameter set is never displayed
     */
    public JSTextParameterSet(JSTextVisualizer parent,  int indent, boolean nl, int index,
            int pIndex, JobGroup group, int longestName, int[] longestValues, boolean showStar,
            boolean repeatDeletes, boolean showTitle) {
        super(parent, index);
        children = new ArrayList<JSTextVisualizer>();
        paramIndex = pIndex;
        parentGroup = group;
        // This must follow the paramIndex and parentGroup assignments, because checkForLongValues
        // reads both. longValueLayout, allowRepeatDeletes and displayTitle must all be set before
        // the values below are built, because ParameterSetValue reads them.
        longValueLayout = checkForLongValues();
        allowRepeatDeletes = repeatDeletes;
        displayTitle = showTitle;

        int valIndex = 0;
        int numOccurrences = parentGroup.getOccurences().size();
        int lineLength = 0;

        if (nl) {
            List<JobObject> params = new ArrayList<JobObject>();
            for (int i = 0; i < numOccurrences; i++) {
                JobOccurence occ = parentGroup.getOccurences().get(i);
                // Disabled occurrences get no value visualizer, so valIndex counts only enabled
                // occurrences. longestValues is still indexed by occIndex, the occurrence
                // position.
                if (occ.isEnable()) {
                    params.add(occ.getChildren().get(paramIndex));
                }
            }
            new JSTextCommentableNewLine(this, parentGroup.getOwner(), params);

            String format = "%" + indent + "s";
            String padding = String.format(format, " ");
            new JSTextSyntax(this, 1, padding);
        }

        for (int occIndex = 0; occIndex < numOccurrences; occIndex++) {
            JobOccurence occ = parentGroup.getOccurences().get(occIndex);

            if (occ.isEnable()) {
                JobParameter param = (JobParameter) occ.getChildren().get(paramIndex);
                // set up primary value information
                if (showTitle && (valIndex == 0)) {
                    String name = JSTextGroup.getTitle(document, param.getDtObject());
                    if (showStar) {
                        star = new ParameterSetDeclaration(this, param, "*");
                    }
                    title = new ParameterSetDeclaration(this, param, name);

                    if ((param.getDtParameter() instanceof DtParMenu &&
                            !JSTextValue.isTangoBooleanParameter(param.getDtParameter()))
                            || param.getDtParameter() instanceof DtParAuxBuffer
                            || param.getDtParameter() instanceof DtParCallLoop
                            || param.getDtParameter() instanceof DtParAttribute
                            || param.getDtParameter() instanceof DtParLibrary
                            || param.getDtParameter() instanceof DtParDataBase) {
                        // A hat marker is added for menu parameters that are not Tango booleans,
                        // and for aux buffer, call loop, attribute, library and database
                        // parameters.
                        hat = new ParameterSetDeclaration(this, param, "\u21A7");
                    }

                    // This right-aligns "=" so that the values line up. For example, with
                    // longestName 10 and a 6-character name, the format is "%5s", giving 4 spaces
                    // and "=". The width comes out as at least 1 only when the name is no longer
                    // than longestName.
                    String format = "%" + (longestName - name.length() + 1) + "s";
                    String syntax = String.format(format, "=");

                    padding = new JSTextSyntax(this, 0, syntax);
                }

                boolean GSLCodingMode = document.getNames() == JSTextJobDocument.Names.GSLCoding;

                int adjust = param.getDtParameter() instanceof DtParFile ? -2 : 0;
                ParameterSetValue value = new ParameterSetValue(this, param,
                        JSTextParameter.buildValueString(document, param),
                        GSLCodingMode ? 0 : longestValues[occIndex] + adjust, valIndex++,
                        indent + longestName + 1);
                lineLength += value.getLength();

                switch (param.getState()) {
                    case MANDATORY:
                        // valIndex has already been incremented, so 1 means this is the first
                        // enabled value. The markers take its state. padding exists only when the
                        // title does.
                        if (valIndex == 1) {
                            if (title != null) {
                                title.setBright(true);
                                padding.setBright(true);
                            }
                            if (star != null) {
                                star.setBright(true);
                            }
                            if (hat != null) {
                                hat.setBright(true);
                            }
                        }
                        value.setBright(true);
                        break;
                    case DISABLED:
                        if (valIndex == 1) {
                            if (title != null) {
                                title.setDim(true);
                                padding.setDim(true);
                            }
                            if (star != null) {
                                star.setDim(true);
                            }
                            if (hat != null) {
                                hat.setDim(true);
                            }
                        }
                        value.setDim(true);
                        // A value that starts disabled hides its browse button from the start.
                        value.checkBrowse();
                        break;
                    default:
                        break;
                }

                // firstValue stays null when no occurrence is enabled. assignFocus then returns
                // null.
                if (valIndex == 1) {
                    firstValue = value;
                }
            }
        }
    }

    /**
     * Decide if a new layout is called for (based on the presence or absence of very long values).
     * Long values do not participate in padding of other values, and are displayed on lines of
     * their own.
     * @return true if any enabled value is a long value
     */
    public boolean checkForLongValues() {
        int numOccurrences = parentGroup.getOccurences().size();
        boolean longValues = false;

        // Unlike getLongestValues, this looks only at enabled occurrences and only at this set's
        // parameter position. It stops at the first long value.
        for (int occIndex = 0; occIndex < numOccurrences; occIndex++) {
            JobOccurence occ = parentGroup.getOccurences().get(occIndex);

            if (occ.isEnable()) {
                JobParameter param = (JobParameter) occ.getChildren().get(paramIndex);
                String value = JSTextParameter.buildValueString(document, param);
                int len = (value == null) ? (JSTextParameter.isTextual(param) ? 2 : 1) :
                        (JSTextParameter.isTextual(param) ? value.length() + 2 : value.length());

                if ((value != null) && JSTextParameter.isDefaulted(tango, document, param)) {
                    len += 2;
                }

                int adjust = param.getDtParameter() instanceof DtParFile ? 2 : 0;
                if (len + adjust > LONG_VALUE_THRESHOLD) {
                    longValues = true;
                    break;
                }
            }
        }

        return longValues;
    }

    @Override
    public void refreshLayout(int[] lengths) {
        // Listener updates for this set are locked out while values are rewritten, and unlocked at
        // the end.
        getJobDocument().lockJobListener(this);
        int occIndex = 0;
        longValueLayout = checkForLongValues();

        for (JSTextVisualizer child : children) {
            if (child instanceof ParameterSetValue) {
                ParameterSetValue value = (ParameterSetValue) child;
                JobParameter param = value.getParameter();
                // Skip occurrences that have no value visualizer here, such as disabled ones, so
                // that occIndex matches the occurrence of this value. The children are in
                // occurrence order, and each value's parameter must still be at paramIndex in some
                // later occurrence, or the search runs past the end of the list.
                while (parentGroup.getOccurences().get(occIndex).getChildren().get(paramIndex)
                        != param) {
                    occIndex++;
                }
                int adjust = param.getDtParameter() instanceof DtParFile ? -2 : 0;
                boolean GSLCodingMode = document.getNames() == JSTextJobDocument.Names.GSLCoding;
                value.refresh(JSTextParameter.buildValueString(document, param),
                        longValueLayout || GSLCodingMode ? -1 : lengths[occIndex++] + adjust,
                        longValueLayout);
            }
        }
        getJobDocument().unlockJobListener(this);
    }

    /**
     * @return the tabbable position of the first value
     */
    public int getFirstTabbablePos() {
        return firstValue.getTabbablePos();
    }

    /**
     * Start editing the value newVis, first closing any value currently being edited.
     * @return true if editing started
     */
    @Override
    public boolean startEditing(JSTextVisualizer newVis) {
        JSTextVisualizer current = document.getActiveVisualizer();
        // If this value is already being edited, only the caret is rechecked. An active visualizer
        // is assumed to exist in this case.
        if (newVis == currentValue) {
            current.checkCaretPosition(document.getCaretPosition());
            return true;
        }
        // If the active editor refuses to stop, for example because its commit fails, the new edit
        // does not start.
        if ((current != null) && !current.stopEditing()) {
            return false;
        }
        // The title stays underlined while any value in the set is being edited.
        if (title != null) {
            title.setUnderlined(true);
            title.paint(true);
        }
        currentValue = (JSTextValue)newVis;
        currentValue.beginEdit();
        return true;
    }

    /**
     * Close any currently open value within the group and remove the title underline
     * @return false only if the value could not be closed successfully
     */
    @Override
    public boolean stopEditing() {
        if (currentValue != null) {
            // A failed commit leaves currentValue and the underline in place, so editing stays
            // open.
            if (!currentValue.commitEdit()) {
                return false;
            }
        }
        currentValue = null;
        if (title != null) {
            title.setUnderlined(false);
            title.paint(true);
        }
        return true;
    }

    /**
     * The focus is assigned to the first value in the set
     */
    @Override
    public JSTextVisualizer assignFocus() {
        return firstValue;
    }

    /**
     * Declaration text of a parameter set (the title, star or hat marker), drawn in the
     * parameter name colour.
     */
    private class ParameterSetDeclaration extends JSTextDeclaration {
        private final JobParameter jobParameter;
        ParameterSetDeclaration(JSTextVisualizer parent, JobParameter param, String content) {
           super(parent, content);
           setOwnStyle(document.getColour(JSTextColour.ParameterNameColour), null, null);
           jobParameter = param;
        }

        /**
         * Focus on any declaration marker goes to the first value.
         */
        @Override
        public JSTextVisualizer assignFocus() {
            return firstValue;
        }

        @Override
        public String getToolTipText(int offset) {
            // An error at the offset takes precedence. Otherwise, only in the GSL names modes, the
            // tooltip shows the parameter's dictionary name, and null means no tooltip.
            if (findError(offset) != null) {
                return super.getToolTipText(offset);
            } else {
                if ((document.getNames() == JSTextJobDocument.Names.GSLOnly) ||
                        (document.getNames() == JSTextJobDocument.Names.GSLCoding)) {
                    return jobParameter.getDtParameter().getName();

                }
            }
            return null;
        }
    }

    /**
     * Printable area for primary and secondary values in a parameter set.
     * Secondary values must be preceded by a separator. In multi-line mode, the separator starts
     * a new line.
     */
    private class ParameterSetValue extends JSTextPaddedValue implements JSJobReflecter {
        private final int index;
        private String nlPadding;
        private JSTextSyntax nl;
        private JSTextSyntax pad;
        private JSTextBrowseButton browse;

        ParameterSetValue(JSTextVisualizer parent, JobParameter param, String content, int length,
                int idx, int indent) {
            super(parent, param, allowRepeatDeletes, content,
                    (!longValueLayout && displayTitle ? length : -1), !displayTitle);

            // Without a title, the value shows its left-hand and right-hand GSL coding text
            // instead.
            if (!displayTitle) {
                String lh = JSTextParameter.getLeftHandGSLCoding(jparam.getDtParameter());
                if ((lh != null) && lh.length() > 0) {
                    new JSTextGSLCoding(this, lh, 0, false, 0);
                }

                String rh = JSTextParameter.getRightHandGSLCoding(jparam.getDtParameter());
                if ((rh != null) && rh.length() > 0) {
                    new JSTextGSLCoding(this, rh, false, -1);
                }
            }

            if (jparam.getDtObject() instanceof DtParFile) {
                browse = new JSTextBrowseButton(this, value);
            }
            index = idx;

            // Secondary values always get newline and padding items at child positions 1 and 2,
            // even when these are empty. This lets refresh switch layouts by editing the text in
            // place. The "," separator comes only when the title is displayed.
            if (index > 0) {
                String format = "%" + indent + "s";
                nlPadding = String.format(format, ' ');
                if (displayTitle) {
                    new JSTextSyntax(this, -1, ",", 0);
                }
                nl = new JSTextSyntax(this, -1, (longValueLayout ? "\n" : ""), 1);
                pad = new JSTextSyntax(this, 1, (longValueLayout ? nlPadding : ""), 2);
            }
        }

        public void refresh(String content, int length, boolean lineFeed) {
            // longValueLayout overrides the given length. In long layout, values are never padded.
            refresh(content, longValueLayout ? -1 : length);

            if (index > 0) {
                try {
                    // A non-empty newline item means the value is in long-value layout. Text is
                    // inserted or removed only when the layout has actually changed.
                    if (nl.getLength() > 0) {
                        if (!longValueLayout) {
                            // remove the line break and its indentation
                            document.remove(nl.getStartOffset(), 1);
                            nl.setLength(0);
                            document.remove(pad.getStartOffset(), nlPadding.length());
                            pad.setLength(0);
                            paint(true);
                        }
                    } else {
                        if (longValueLayout) {
                            // The newline is inserted, then padding of indent + longestName + 1
                            // spaces, so the value lines up under the first value.
                            document.insertString(nl.getStartOffset(), "\n", null);
                            nl.setLength(1);
                            document.insertString(pad.getStartOffset(), nlPadding, null);
                            pad.setLength(nlPadding.length());
                            paint(true);
                        }
                    }
                } catch (BadLocationException ble) {
                    ble.printStackTrace();
                }
            }
        }


        @Override
        public void update(JobValueEvent e) {
            switch(e.getType()) {
                case State_changed:
                    // the primary value (index 0) also controls the display status of the
                    // title, star and hat markers
                    switch (jparam.getState()) {
                        case MANDATORY:
                            setBright(true);
                            setDim(false);
                            if (index == 0) {
                                if (title != null) {
                                    title.setBright(true);
                                    title.setDim(false);
                                    JSTextParameterSet.this.padding.setBright(true);
                                    JSTextParameterSet.this.padding.setDim(false);
                                }
                                if (star != null) {
                                    star.setBright(true);
                                    star.setDim(false);
                                }
                                if (hat != null) {
                                    hat.setBright(true);
                                    hat.setDim(false);
                                }
                            }
                            break;
                        case DISABLED:
                            setBright(false);
                            setDim(true);
                            if (index == 0) {
                                if (title != null) {
                                    title.setBright(false);
                                    title.setDim(true);
                                    JSTextParameterSet.this.padding.setBright(false);
                                    JSTextParameterSet.this.padding.setDim(true);
                                }
                                if (star != null) {
                                    star.setBright(false);
                                    star.setDim(true);
                                }
                                if (hat != null) {
                                    hat.setBright(false);
                                    hat.setDim(true);
                                }
                            }
                             break;
                        default:
                            setBright(false);
                            setDim(false);
                            if (index == 0) {
                                if (title != null) {
                                    title.setBright(false);
                                    title.setDim(false);
                                    JSTextParameterSet.this.padding.setBright(false);
                                    JSTextParameterSet.this.padding.setDim(false);
                                }
                                if (star != null) {
                                    star.setBright(false);
                                    star.setDim(false);
                                }
                                if (hat != null) {
                                    hat.setBright(false);
                                    hat.setDim(false);
                                }
                            }
                             break;
                    }
                    checkViolation();
                    checkBrowse();
                    paint(true);
                    if (index == 0) {
                        if (title != null) {
                            title.paint(true);
                            JSTextParameterSet.this.padding.paint(true);
                        }
                        if (star != null) {
                            star.paint(true);
                        }
                        if (hat != null) {
                            hat.paint(true);
                        }
                    }
                    break;
                // Focus changes change no state, but still reach the title highlight below.
                case Value_Focused:
                    break;
                default:
                    // Only state and focus events reach the title highlight.
                    return; // no other status change is relevant to the group header
            }
            document.highlight(title);
        }

        /**
         * The browse button exists only for file parameters, and is hidden while the parameter is
         * disabled.
         */
        public void checkBrowse() {
            if (browse == null) {
                return;
            }
            if (jparam.getState() == JobValueState.DISABLED) {
                browse.hide();
            } else {
                browse.show();
            }
        }
    }
}
