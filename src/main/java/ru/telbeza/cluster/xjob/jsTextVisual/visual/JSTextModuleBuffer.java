/*
 * Shows an input or output buffer of a module as a coloured text span and passes choose keys to
 * the owning module's chooseInput or chooseOutput. Both the constructor and update compute an
 * editable flag from the owning module and build the span text with buildValueString. The span is
 * dimmed when the buffer is not editable and takes the coding colour in GSLCoding names mode. A
 * keymap, installed by startEditing and removed by stopEditing, handles the Choose, ToggleModule
 * and AppendComment keys, with plain letters going through the default action. update rebuilds the
 * span on buffer-name or equals-plus changes.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;
import javax.swing.text.JTextComponent.KeyBinding;
import javax.swing.text.Keymap;
import javax.swing.text.TextAction;

import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.util.Util;
import ru.dorroria.xjob.job.JobBufferable;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobMainBuffer;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobUtilities;
import ru.dorroria.xjob.job.JobVisualizer;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSSingleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;

public class JSTextModuleBuffer extends JSTextVisualizer implements JSJobReflecter,
                                                                    JobVisualizer {

    private final JobBufferable jbuf;
    private final Keymap keymap;
    private JSTextVisualizer title;
    private boolean editable;
    /**
     * Read once when the object is built, so the span style chosen from it does not follow later
     * changes to the document's names setting.
     */
    private final boolean GSLCodingMode = document.getNames() == JSTextJobDocument.Names.GSLCoding;
    private static final KeyBinding[] bindings = {
        new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "Choose"),
        new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK), "Choose"),
        new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK), "Choose"),
        new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK), "ToggleModule"),
        new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "AppendComment"),
        new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_NUMBER_SIGN, InputEvent.CTRL_DOWN_MASK), "AppendComment")
    };

    public JSTextModuleBuffer(JSTextVisualizer par, JobBufferable buf) {
        super(par, par.getElementCount());
        document.markAsTabbable(this);
        jbuf = buf;
        children = new ArrayList<>(1);
        // Editability rule: an owner that is commented out makes the buffer read-only. Otherwise
        // an INPUT buffer checks hasBuffers(0) and any other type checks hasBuffers(1).
        if (jbuf.getOwner().isCommentedOut()) {
            editable = false;
        } else if (jbuf.getType() == DtParAuxBuffer.BufferType.INPUT) {
            editable = jbuf.getOwner().hasBuffers(0);
        } else {
            editable = jbuf.getOwner().hasBuffers(1);
        }
        if (GSLCodingMode) {
            title = new BufferCoding(this, buildValueString());
        } else {
            title = new BufferDeclaration(this, buildValueString());
        }
        // Non-editable buffers are drawn dim.
        title.setDim(!editable);
        jbuf.addVisualizer(this);
        keymap = JTextComponent.addKeymap("BufferMap", document.getDefaultKeymap());
        keymap.setDefaultAction(new DefaultAction());
        JTextComponent.loadKeymap(keymap, bindings, new Action[]{
            new JSSingleAction(new ChooseAction(), document),
            new JSSingleAction(new ToggleModuleAction(), document),
            new JSSingleAction(new AppendCommentAction(), document)
        });
    }

    /**
     * Picks the span text in three ways. With no opposite buffers and a call loop, the
     * post-processing loop value is padded to two digits ("7" gives "07"). Otherwise, when the
     * model's UseEqualsPlusBuffers property is on, the choice depends on editability and
     * canUseEqualsPlus. In all other cases the buffer's own value is used.
     */
    private String buildValueString() {
        String val = "TO REMOVE";
        if (jbuf.getOppositeBuffers().isEmpty() && JobUtilities.hasCallLoop(jbuf)) {
            try {
                // Parsing is base 10; text such as "12" stays "12", while non-numeric text throws
                // and leaves the placeholder.
                val = String.format("%02d", Integer.parseInt(jbuf.getPostProcessingLoop().getValue(), 10));
            } catch (NumberFormatException e) {
                // not a number: the placeholder stays and is shown as blanks
            }
        } else if ((boolean) jbuf.getJob().getModel().getProperty(XjobPropertyType.UseEqualsPlusBuffers)) {
            // A non-editable buffer gets Util.getEmptyString(2) rather than its value.
            if (!editable) {
                val = Util.getEmptyString(2);
            } else if (((JobMainBuffer) jbuf).canUseEqualsPlus()) {
                // INPUT buffers show "==" and all other types show "++".
                val = jbuf.getType() == DtParAuxBuffer.BufferType.INPUT ? "==" : "++";
            } else {
                val = jbuf.getValue();
            }
        } else {
            val = jbuf.getValue();
        }
        // Any result equal to the placeholder text becomes two spaces.
        return val.equals("TO REMOVE") ? "  " : val;
    }

    /**
     * Requires the parent to be a JSTextModule; the key is passed on as starting text, with a
     * space meaning none.
     */
    public void chooseBuffer(char key) {
        if (jbuf.getType() == DtParAuxBuffer.BufferType.INPUT) {
            ((JSTextModule) parent).chooseInput(key);
        } else {
            ((JSTextModule) parent).chooseOutput(key);
        }
    }

    @Override
    public void kill() {
        super.kill();
        // Unregistering stops the buffer from reaching this visualizer afterwards.
        jbuf.removeVisualizer(this);
    }

    @Override
    public boolean startEditing(JSTextVisualizer newVis) {
        JSTextVisualizer current = document.getActiveVisualizer();
        // If this is already active, it returns true without stopping itself or repainting.
        if (current == this) {
            return true;
        }
        // If the active visualizer refuses to stop, activation is abandoned and false is returned.
        if (current != null && !current.stopEditing()) {
            return false;
        }
        setUnderlined(true);
        paint(true);
        document.useKeymap(keymap);
        // The caret is placed at the start of the buffer span.
        document.setCaretPosition(getStartOffset(), true);
        document.setActiveVisualizer(this);
        return true;
    }

    @Override
    public boolean stopEditing() {
        setUnderlined(false);
        paint(true);
        document.useDefaultKeymap();
        return true;
    }

    @Override
    public JSTextVisualizer assignFocus() {
        return this;
    }

    @Override
    public boolean valueContextMenu(boolean ctrl) {
        // With Ctrl held, this returns false; otherwise the parent's chooser opens with no
        // starting text. The editable flag is not consulted here.
        if (ctrl) {
            return false;
        }
        chooseBuffer(' ');
        return true;
    }

    @Override
    public JobObject getJobObject() {
        return jbuf;
    }

    @Override
    public JobObject getPreviousJobObject() {
        // Both neighbours return the buffer's parent, so moving back or forward from a buffer
        // lands on the same object.
        return jbuf.getParent();
    }

    @Override
    public JobObject getNextJobObject() {
        return jbuf.getParent();
    }

    @Override
    public void update(JobEvent event) {
        // Only these two event types trigger a rebuild. The editable flag is recomputed with the
        // constructor's rule before the span text is built, because buildValueString reads it.
        if (event.getType() == JobEvent.Type.Buffer_Name_Changed ||
                event.getType() == JobEvent.Type.MainBuffer_UseEqualsPlus_Changed) {
            getJobDocument().lockJobListener(this);
            title.destroy();
            if (jbuf.getOwner().isCommentedOut()) {
                editable = false;
            } else if (jbuf.getType() == DtParAuxBuffer.BufferType.INPUT) {
                editable = jbuf.getOwner().hasBuffers(0);
            } else {
                editable = jbuf.getOwner().hasBuffers(1);
            }
            if (GSLCodingMode) {
                title = new BufferCoding(this, buildValueString());
            } else {
                title = new BufferDeclaration(this, buildValueString());
            }
            title.setDim(!editable);
            title.paint(true);
            // The rebuild is bracketed by lockJobListener and unlockJobListener for this
            // visualizer, and the unlock pairs with the lock above.
            getJobDocument().unlockJobListener(this);
        }
    }

    private static class BufferDeclaration extends JSTextDeclaration {

        BufferDeclaration(JSTextVisualizer parent, String content) {
            // Empty content becomes two spaces, so the span never has zero length.
            super(parent, content.length() > 0 ? content : "  ");
            setOwnStyle(document.getColour(JSTextColour.BufferNameColour), null, null);
        }

    }

    private static class BufferCoding extends JSTextDeclaration {

        BufferCoding(JSTextVisualizer parent, String content) {
            // Same two-space rule as BufferDeclaration, but drawn in the coding colour.
            super(parent, content.length() > 0 ? content : "  ");
            setOwnStyle(document.getColour(JSTextColour.BufferCodingColour), null, null);
        }

    }

    public class ChooseAction extends TextAction {

        public ChooseAction() {
            super("Choose");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The keyboard choice does nothing while the buffer is not editable.
            if (editable) {
                chooseBuffer(' ');
            }
        }
    }

    public class ToggleModuleAction extends TextAction {

        public ToggleModuleAction() {
            super("ToggleModule");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The instanceof guard makes the key a no-op under any parent that is not a module.
            if (parent instanceof JSTextModule) {
                ((JSTextModule) parent).toggleExpanded();
            }
        }
    }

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
            if (document.getLayout() != JSTextJobDocument.Layout.Threads) {
                // Letters, not digits, open the chooser here, and only outside the Threads layout.
                // The modifier test accepts only no modifiers or Shift alone.
                if (Character.isLetter(c)) {
                    if ((e.getModifiers() | 1) == 1) {
                        chooseBuffer(c);
                    }
                }
            }
        }

    }

    public class AppendCommentAction extends TextAction {

        public AppendCommentAction() {
            super("AppendComment");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Asks the parent module to add a comment with index -1 and empty text; nothing
            // happens under other parents.
            if (parent instanceof JSTextModule) {
                ((JSTextModule) parent).addComment(-1, "");
            }
        }
    }

}
