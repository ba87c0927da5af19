/*
 * Shows an optional procedure parameter as text. While the parameter holds no value it draws a
 * bracketed placeholder such as "[*Name()]", which SPACE or the context menu turns into a real
 * procedure. Once it holds a value, it hands drawing to a nested JSTextTangoProcedure, preceded in
 * GSLCoding mode by an optional new line and left-hand title. The constructor builds, paints and
 * then creates the keymap. refresh and update rebuild or repaint as the parameter changes, while
 * startEditing and stopEditing install and remove the keymap around the title element.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.TextAction;

import ru.dorroria.dict.DtGroup;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValueEvent;
import ru.dorroria.xjob.job.JobValueState;
import ru.dorroria.xjob.job.JobValueVisualizer;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.telbeza.cluster.xjob.jsTextVisual.JSTextJobViewFactory;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSSingleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;

/**
 * Pseudo-visualizer of textual representation of optional procedure in Tango mode
 */
public class JSTextTangoOptionalProcedure extends JSTextVisualizer implements JobValueVisualizer {
    /**
     * Registered as a visualizer in the constructor and unregistered in kill, so update receives
     * this parameter's events only while the visualizer is alive.
     */
    private final JobParameter jparam;
    private final JobGroup jgroup;
    /**
     * Layered on the document's default keymap and installed only between startEditing and
     * stopEditing.
     */
    private final Keymap keymap;

    /**
     * Not final because GSLCoding mode may replace the indent passed to the constructor.
     */
    private int initialIndent;
    private JSTextVisualizer title;
    private JSTextVisualizer star;
    /**
     * Null exactly when the placeholder is shown; refresh and enableProcedure use this to tell the
     * two states apart.
     */
    private JSTextVisualizer proc;
    private final boolean newline;
    private final boolean repeatMarker;

    // SPACE key binding that triggers procedure creation
    private final static JTextComponent.KeyBinding[] bindings = {
        new JTextComponent.KeyBinding(
            KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "EnableProcedure")
    };

    /**
     * @param parent
     *            parent visualizer of optional procedure
     * @param param
     *            real optional procedure
     * @param group
     *            procedure parameters
     * @param index
     *            position among parent's elements
     * @param indent
     *            number of spaces for indentation
     * @param nl
     *            whether to start a new line
     * @param rm
     *            whether to place a RepeatMarker before this procedure
     */
    public JSTextTangoOptionalProcedure(final JSTextVisualizer parent, final JobParameter param,
            final JobGroup group, final int index, final int indent, final boolean nl,
            final boolean rm) {
        super(parent, index);
        children = new ArrayList<>();
        initialIndent = indent;
        newline = nl;
        repeatMarker = rm;
        jparam = param;
        jgroup = group;
        jparam.addVisualizer(this);

        // The group's GSLCoding indent wins, with -1 meaning none; otherwise the parameter's is
        // used, falling back to the given indent, and a negative result keeps the given indent.
        if (document.getNames() == JSTextJobDocument.Names.GSLCoding) {
            int ind = JSTextParameter.getGSLCodingIndent(jgroup.getDtObject(), -1);
            if (ind < 0) {
                ind = JSTextParameter.getGSLCodingIndent(jparam.getDtObject(), initialIndent);
            }
            if (ind >= 0) {
                initialIndent = ind;
            }
        }

        buildElements();
        paint(true);

        // The keymap is named, so JTextComponent also keeps it in its shared table of named
        // keymaps.
        keymap = JTextComponent.addKeymap("TangoOptionalProcedureMap", document.getDefaultKeymap());
        JTextComponent.loadKeymap(keymap, bindings, new Action[] {
            new JSSingleAction(new EnableProcedureAction(), document)
        });

    }


    public void buildElements() {
        final DtGroup spec = jgroup.getDtGroup();
        final String name = JSTextGroup.getTitle(document, spec);
        // For example maxOccurs 3 marks the group repeatable and adds a "*" before the name.
        final boolean repeatable = spec.getMaxOccurs() > 1;
        final boolean required = jparam.getState() == JobValueState.MANDATORY;
        final boolean GSLCodingMode = document.getNames() == JSTextJobDocument.Names.GSLCoding;
        if (jparam.isContainValue()) {
            int idx = 0;
            boolean nl = newline;
            title = null;
            if (GSLCodingMode) {
                // For an indent of 4 the format "%4s" pads " " to four spaces; the new line and
                // padding take two child slots, so idx becomes 2.
                if (nl) { // New line followed by indentation
                    final String format = "%" + initialIndent + "s";
                    final String padding = String.format(format, " ");
                    new JSTextCommentableNewLine(this, jparam.getOwner(), jparam);
                    new JSTextSyntax(this, 1, padding);
                    idx += 2;
                    nl = false;
                }
                final String lh = JSTextParameter.getLeftHandGSLCoding(jparam.getDtParameter());
                if (lh != null && lh.length() > 0) {
                    // idx counts the elements already added so the procedure is inserted after
                    // them.
                    title = new JSTextGSLCoding(this, lh, true, 1);
                    document.markAsTabbable(title);
                    idx++;
                }
            }
            proc = new JSTextTangoProcedure(this, jparam, jgroup, idx, initialIndent, nl, false,
                    repeatMarker);
        } else { // Draw shadow procedure syntax
            proc = null;
            if (newline) {
                final List<JobObject> params = new ArrayList<>();
                params.add(jparam);
                params.add(jgroup);
                // The new line is tied to both the parameter and its group.
                new JSTextCommentableNewLine(this, jparam.getOwner(), params);

                final String format = "%" + initialIndent + "s";
                final String padding = String.format(format, " ");
                new JSTextSyntax(this, 1, padding);
            }
            if (repeatMarker) {
                new JSTextRepeatMarker(this, (JobOccurence) jparam.getParent());
            }
            new JSTextSyntax(this, 0, "[");
            if (repeatable) {
                star = new GroupDeclaration(this, "*");
            }
            title = new GroupDeclaration(this, name);
            new GroupDeclaration(this, "()");
            new JSTextSyntax(this, 0, "]");
            // A mandatory parameter shows its placeholder title, and the star if any, bright.
            if (required) {
                title.setBright(true);
                if (star != null) {
                    star.setBright(true);
                }
            }
            document.markAsTabbable(title);
        }
    }

    public void refresh() {
        // The listener is locked so changes made while rebuilding do not re-enter update; it is
        // unlocked at the end.
        getJobDocument().lockJobListener(this);
        // New tabbable elements are inserted where the current first one sits, keeping tab order,
        // and the position is reset to -1 afterwards.
        document.setTabbableInsertPos(proc == null ? document.findTabbable(title) : document
                .findTabbable(proc));
        // The loop ends only because destroy removes the element from this parent.
        while (this.getElementCount() > 0) {
            this.getElement(0).destroy();
        }
        buildElements();
        document.setTabbableInsertPos(-1);
        paint(true);
        getJobDocument().unlockJobListener(this);
    }


    /** Enables the procedure, or toggles its folding in GSLCoding mode when it is already enabled */
    public void enableProcedure() {
        if (!jparam.isContainValue()) {
            // Read while the placeholder title still exists, so the caret lands where the
            // placeholder was.
            final int newPos = title.getStartOffset();
            // Setting "1" gives the parameter a value, which switches the view from placeholder to
            // procedure.
            jparam.setValue("1");
            jgroup.setUnfolded(true);
            JSTextTangoProcedure.defaultMissingValues(jgroup, false);
            // Recorded and committed as one undo step together with the value, unfolding and
            // defaults above.
            document.noteUndoableObjectMove(jgroup, jgroup);
            document.getTextComponent().setCaretPosition(newPos);
            JobUndoManager.getInstance().commit(jgroup.getJob(), JSTextJobViewFactory.class);
        } else if (document.getNames() == JSTextJobDocument.Names.GSLCoding) {
            // --- switch procedure folding
            proc.toggleProcedure();
        }
    }

    @Override
    protected void kill() {
        // Unregistering stops events from reaching a destroyed visualizer.
        super.kill();
        jparam.removeVisualizer(this);
    }


    @Override
    public boolean startEditing(final JSTextVisualizer newVis) {
        final JSTextVisualizer current = document.getActiveVisualizer();
        // Editing already active here succeeds without repeating the setup.
        if (current == this) {
            return true;
        }
        // Editing starts only if no visualizer is active or the active one agrees to stop.
        if (current == null || current.stopEditing()) {
            title.setUnderlined(true);
            title.paint(true);
            document.useKeymap(keymap);
            document.setCaretPosition(title.getEndOffset(), true);
            // The title, not this object, becomes the active visualizer; assignFocus still returns
            // this.
            document.setActiveVisualizer(title);
            jparam.notifyAboutFocused();
            return true;
        }
        return false;
    }

    @Override
    public boolean stopEditing() {
        // Always returns true, so starting to edit another visualizer is never blocked here.
        title.setUnderlined(false);
        title.paint(true);
        document.useDefaultKeymap();
        return true;
    }

    @Override
    public JSTextVisualizer assignFocus() {
        return this;
    }


    @Override
    public boolean valueContextMenu(final boolean ctrl) {
        // With ctrl the menu is declined and false is returned; otherwise the procedure is
        // enabled.
        if (ctrl) {
            return false;
        }

        enableProcedure();
        return true;
    }

    @Override
    public void update(final JobValueEvent event) {
        // Content changes rebuild everything first, so the second switch acts on the rebuilt
        // elements.
        switch (event.getType()) {
        case Content_changed:
            refresh();
            break;
        default:
            break;
        }

        switch (event.getType()) {
        case State_changed:
            // Brightness follows the group's state only for the placeholder; a filled procedure
            // just repaints.
            if (proc == null) {
                switch (jgroup.getState()) {
                case MANDATORY:
                    title.setBright(true);
                    if (star != null) {
                        star.setBright(true);
                    }
                    break;
                default:
                    title.setBright(false);
                    if (star != null) {
                        star.setBright(false);
                    }
                    break;
                }
            }
            paint(true);
            break;
        case Value_Focused:
            document.highlight(title);
            break;
        default:
            break;
        }
    }

    /**
     * <code>JSTextDeclaration</code> in the group name colour that
     * reflects the procedure's group.
     */
    private class GroupDeclaration extends JSTextDeclaration implements JSJobReflecter {

        /**
         * Every placeholder part (star, name and "()") is one of these, so clicking any of them
         * acts on the group.
         */
        GroupDeclaration(final JSTextVisualizer parent, final String content) {
            super(parent, content);
            setOwnStyle(document.getColour(JSTextColour.GroupNameColour), null, null);
        }


        @Override
        public JobObject getJobObject() {
            return jgroup;
        }

        /**
         * Previous and next both lead to the group's parent.
         */
        @Override
        public JobObject getPreviousJobObject() {
            return jgroup.getParent();
        }

        @Override
        public JobObject getNextJobObject() {
            return jgroup.getParent();
        }

        @Override
        public void toggleProcedure() {
            // Toggling a placeholder part enables the procedure rather than folding it.
            enableProcedure();
        }
    }

    /**
     * Text action that enables the procedure
     */
    public class EnableProcedureAction extends TextAction {

        /**
         * Creates a new enable procedure action.
         */
        public EnableProcedureAction() {
            // The name matches the SPACE binding's action name, so loadKeymap links SPACE to this
            // action.
            super("EnableProcedure");
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            enableProcedure();
        }
    }
}
