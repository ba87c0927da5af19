package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.TextAction;

import ru.dorroria.dict.DtGroup;
import ru.dorroria.dict.DtParComment;
import ru.dorroria.util.SymbolicValue;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobParMenu;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobValueEvent;
import ru.dorroria.xjob.job.JobValueState;
import ru.dorroria.xjob.job.JobValueVisualizer;
import ru.dorroria.xjob.job.JobViolation;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.telbeza.cluster.xjob.jsTextVisual.JSTextJobViewFactory;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSSingleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;
import ru.telbeza.cluster.xjob.jsTextVisual.margin.JSFoldingPoint;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;

/**
 * Visualizer of a procedure in Tango mode: the chosen item of an option (or an enabled optional
 * procedure) written as a call, its name followed by its arguments in brackets,
 * {@code NAME(ARG=value, ...)}. The arguments are the parameters of the item's group, or the
 * single value of the item; an item without arguments shows its name only.
 */
public class JSTextTangoProcedure extends JSTextVisualizer implements JobValueVisualizer, JSFoldingPoint {

    // SPACE folds or unfolds the arguments of an enabled optional procedure
    private static final JTextComponent.KeyBinding[] bindings = {
        new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "ToggleProcedure")
    };

    /** The option or the optional procedure switch */
    private final JobParameter jparam;
    /** What the procedure shows: a group, a parameter or the option item itself */
    private final JobValue content;
    /** The content when it is a group */
    private final JobGroup group;

    private final int initialIndent;
    private final boolean newline;
    private final boolean hideTitle;
    private final boolean repeatMarker;

    private JSTextVisualizer title;
    /** The value shown when the content is a single parameter */
    private JSTextValue value;
    private Keymap keymap = null;

    /**
     * @param parent the option or optional procedure visualizer
     * @param param the option or the optional procedure switch
     * @param content the group or the parameter of the chosen item, or the item itself
     * @param index position among parent's elements
     * @param indent number of spaces before the arguments put on their own lines
     * @param nl whether to start a new line
     * @param hide whether the name of the procedure is hidden
     * @param rm whether to place a repeat marker before the procedure
     */
    public JSTextTangoProcedure(JSTextVisualizer parent, JobParameter param, JobValue content, int index,
            int indent, boolean nl, boolean hide, boolean rm) {
        super(parent, index);
        children = new ArrayList<>();
        this.jparam = param;
        this.content = content;
        this.group = content instanceof JobGroup ? (JobGroup) content : null;
        this.initialIndent = indent;
        this.newline = nl;
        this.hideTitle = hide;
        this.repeatMarker = rm;

        if (group != null)
            group.addVisualizer(this);

        buildElements();
        checkViolation();
    }

    /**
     * @return true when the content is the chosen option item itself (an item without arguments)
     */
    private boolean isBareItem() {
        return jparam instanceof JobParMenu && ((JobParMenu) jparam).getChildren().contains(content);
    }

    public void buildElements() {
        boolean GSLCodingMode = document.getNames() == JSTextJobDocument.Names.GSLCoding;
        boolean bare = isBareItem();
        title = null;
        value = null;

        if (newline) {
            new JSTextCommentableNewLine(this, jparam.getOwner(), content);
            new JSTextSyntax(this, 1, String.format("%" + Math.max(1, initialIndent) + "s", " "));
        }
        if (repeatMarker)
            new JSTextRepeatMarker(this, (JobOccurence) jparam.getParent());

        if (!hideTitle) {
            if (GSLCodingMode) {
                // the coding of the option item is already written by the option
                String lh = bare ? null : JSTextParameter.getLeftHandGSLCoding(content.getDtObject());
                if (lh != null && lh.length() > 0)
                    title = new JSTextGSLCoding(this, lh, false, -1);
            } else {
                if (group != null && group.getDtGroup().getMaxOccurs() > 1)
                    new ProcedureDeclaration(this, "*");
                title = new ProcedureDeclaration(this, JSTextGroup.getTitle(document, content.getDtObject()));
            }
        }
        if (bare)
            return;

        if (!GSLCodingMode)
            new JSTextSyntax(this, -1, "(");

        if (group != null) {
            if (group.isUnfolded()) {
                DtGroup spec = group.getDtGroup();
                boolean repeatable = spec.getMaxOccurs() > 1;
                int idx = getElementCount();
                boolean first = true;
                for (JobOccurence occ : group.getOccurences()) {
                    if (occ.isEnable())
                        idx = JSTextGroup.buildOccurenceElements(this, group.getOwner(), group, occ.getChildren(), idx,
                                initialIndent + document.getParamIndent(), first, title == null, title != null && GSLCodingMode,
                                repeatable, false);
                    first = false;
                }
            } else {
                new ProcedureDeclaration(this, "...");
            }
        } else {
            JobParameter param = (JobParameter) content;
            String val = JSTextParameter.buildValueString(document, param);
            value = new JSTextValue(this, param, false, val == null ? "" : val);
            document.markAsTabbable(value);
            if (param.getState() == JobValueState.DISABLED)
                value.setDim(true);
        }

        if (GSLCodingMode) {
            String rh = JSTextParameter.getRightHandGSLCoding(content.getDtObject());
            if (rh != null && rh.length() > 0)
                new JSTextGSLCoding(this, rh, false, -1);
        } else {
            new JSTextSyntax(this, -1, ")");
        }

        if (content.getState() == JobValueState.DISABLED)
            setDim(true);
    }

    /**
     * Clears and rebuilds the procedure
     */
    public void refresh() {
        getJobDocument().lockJobListener(this);
        int tabPos = findTabbablePos();
        while (getElementCount() > 0)
            getElement(0).destroy();
        document.setTabbableInsertPos(tabPos);
        buildElements();
        document.setTabbableInsertPos(-1);
        checkViolation();
        paint(true);
        getJobDocument().unlockJobListener(this);
    }

    @Override
    protected void kill() {
        super.kill();
        if (group != null)
            group.removeVisualizer(this);
    }

    /**
     * Marks the title when the group of the procedure is not correct
     */
    public void checkViolation() {
        if (title == null)
            return;
        title.clearErrors();
        removeErrorHighlight();
        if (content.getState() == JobValueState.DISABLED || content.isCorrect())
            return;
        try {
            content.checkViolation();
        } catch (JobViolation v) {
            title.addError(v.getMessage());
            addErrorHighlight(title.getStartOffset(), title.getEndOffset());
        }
    }

    /**
     * @return true when this procedure has the focus itself: an enabled optional procedure shows
     * no title of its own (but in GSL coding), the procedure's title stands for it
     */
    private boolean isFocusedProcedure() {
        return value == null && title != null && parent instanceof JSTextTangoOptionalProcedure
                && document.getNames() != JSTextJobDocument.Names.GSLCoding;
    }

    @Override
    public boolean startEditing(JSTextVisualizer newVis) {
        if (isFocusedProcedure()) {
            JSTextVisualizer current = document.getActiveVisualizer();
            if (current == this)
                return true;
            if (current != null && !current.stopEditing())
                return false;
            if (keymap == null) {
                keymap = JTextComponent.addKeymap("TangoProcedureMap", document.getDefaultKeymap());
                JTextComponent.loadKeymap(keymap, bindings, new Action[] {
                    new JSSingleAction(new ToggleProcedureAction(), document)
                });
            }
            title.setUnderlined(true);
            title.paint(true);
            document.useKeymap(keymap);
            document.setActiveVisualizer(this);
            document.setCaretPosition(title.getEndOffset(), true);
            jparam.notifyAboutFocused();
            return true;
        }
        if (value == null)
            return super.startEditing(newVis);
        JSTextVisualizer current = document.getActiveVisualizer();
        if (current == value) {
            value.checkCaretPosition(document.getCaretPosition());
            return true;
        }
        if (current != null && !current.stopEditing())
            return false;
        if (title != null) {
            title.setUnderlined(true);
            title.paint(true);
        }
        return value.beginEdit();
    }

    @Override
    public boolean stopEditing() {
        if (isFocusedProcedure()) {
            title.setUnderlined(false);
            title.paint(true);
            document.useDefaultKeymap();
            return true;
        }
        if (value == null)
            return super.stopEditing();
        if (!value.commitEdit())
            return false;
        if (title != null) {
            title.setUnderlined(false);
            title.paint(true);
        }
        return true;
    }

    /**
     * A procedure with a single value is edited as that value, an enabled optional procedure has
     * the focus itself; otherwise the option has the focus
     */
    @Override
    public JSTextVisualizer assignFocus() {
        return value != null || isFocusedProcedure() ? this : super.assignFocus();
    }

    public boolean isUnfoldable() {
        return group != null && group.getState() != JobValueState.DISABLED;
    }

    public boolean isUnfolded() {
        return group == null || group.isUnfolded();
    }

    /**
     * Folds or unfolds the arguments of the procedure
     */
    public void toggleFolded() {
        if (!isUnfoldable())
            return;
        group.setUnfolded(!group.isUnfolded());
        document.noteUndoableObjectMove(jparam, jparam);
        JobUndoManager.getInstance().commit(group.getJob(), JSTextJobViewFactory.class);
    }

    @Override
    public void toggleProcedure() {
        toggleFolded();
    }

    @Override
    public void update(JobValueEvent event) {
        switch (event.getType()) {
            case Group_Unfolded_Changed:
            case Occur_Added:
            case Occur_Enable_changed:
            case Occur_Recovered:
            case Occur_Removed:
                if (event.getSource() == group)
                    refresh();
                break;
            case Content_changed:
            case Correct_Changed:
                checkViolation();
                if (title != null)
                    title.paint(true);
                break;
            case State_changed:
                if (event.getSource() == group) {
                    setDim(group.getState() == JobValueState.DISABLED);
                    paint(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Gives the parameters of a group their default values.
     * @param group the group whose parameters (nested groups included) are defaulted
     * @param reset true to reset every parameter, false to default only the parameters without value
     */
    public static void defaultMissingValues(JobGroup group, boolean reset) {
        for (JobOccurence occ : group.getOccurences()) {
            for (JobValue val : occ.getChildren()) {
                if (val instanceof JobGroup)
                    defaultMissingValues((JobGroup) val, reset);
                else
                    defaultMissingValue((JobParameter) val, reset);
            }
        }
    }

    /**
     * Gives a parameter its default value.
     * @param param the parameter
     * @param reset true to reset the parameter even when it has a value (it is cleared when it
     *              has no usable default), false to default it only when it has no value
     */
    public static void defaultMissingValue(JobParameter param, boolean reset) {
        if (param.getDtParameter() instanceof DtParComment)
            return;
        if (!reset && param.isContainValue())
            return;
        String defaultValue = param.getDtParameter().getDefaultValue();
        if (defaultValue != null && !defaultValue.isEmpty() && !SymbolicValue.isSymbolic(defaultValue))
            param.setDefaultValue();
        else if (reset && param.isContainValue())
            param.setValue("");
    }

    /**
     * Copies the values of the previous choice of an option into the new one, wherever a
     * parameter of the same name exists in both.
     * @param from the value of the previous choice
     * @param to the value of the new choice
     */
    public static void copyMatchingValues(JobValue from, JobValue to) {
        if (from instanceof JobParameter && to instanceof JobParameter) {
            JobParameter fparam = (JobParameter) from;
            JobParameter tparam = (JobParameter) to;
            if (fparam.getDtParameter().getName().equalsIgnoreCase(tparam.getDtParameter().getName())
                    && fparam.isContainValue() && !fparam.isDefaulted())
                tparam.setValue(fparam.getValue());
            return;
        }
        for (JobValue fval : firstOccurenceValues(from)) {
            for (JobValue tval : firstOccurenceValues(to)) {
                if (fval == tval || fval.getClass() != tval.getClass()
                        || !fval.getDtObject().getName().equalsIgnoreCase(tval.getDtObject().getName()))
                    continue;
                if (fval instanceof JobGroup && JSTextGroup.groupsMatch(((JobGroup) fval).getDtGroup(), ((JobGroup) tval).getDtGroup()))
                    JSTextGroup.copyGroupOccurences((JobGroup) fval, (JobGroup) tval);
                else
                    copyMatchingValues(fval, tval);
                break;
            }
        }
    }

    private static List<JobValue> firstOccurenceValues(JobValue val) {
        if (val instanceof JobGroup) {
            List<JobOccurence> occs = ((JobGroup) val).getOccurences();
            return occs.isEmpty() ? Collections.emptyList() : occs.get(0).getChildren();
        }
        return Collections.singletonList(val);
    }

    private class ToggleProcedureAction extends TextAction {
        ToggleProcedureAction() {
            super("ToggleProcedure");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            toggleFolded();
        }
    }

    /**
     * Name of the procedure, in the group name colour
     */
    private static class ProcedureDeclaration extends JSTextDeclaration {
        ProcedureDeclaration(JSTextVisualizer parent, String content) {
            super(parent, content);
            setOwnStyle(document.getColour(JSTextColour.GroupNameColour), null, null);
        }
    }
}
