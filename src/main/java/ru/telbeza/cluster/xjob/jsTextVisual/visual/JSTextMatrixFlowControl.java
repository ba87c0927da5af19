/*
 * Shows a module's matrix flow control as a group whose title line can be activated, toggled, cut
 * or disabled. The constructor builds a keymap that maps Space and Ctrl+O to ToggleGroup, Home to
 * NumPadToggleGroup, Ctrl+Delete and Ctrl+K to the transfer handler's cut action, and Alt+Shift+M
 * to DisableMatrix. startEditing and stopEditing install and remove that keymap and switch the
 * title's underline. A cut of a job group and the DisableMatrix key both end in disableMatrix,
 * which removes the control from its module and commits an undo step.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;
import javax.swing.text.JTextComponent.KeyBinding;
import javax.swing.text.Keymap;
import javax.swing.text.TextAction;

import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobMatrixFlowControl;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.datatransfer.TransferableJobGroup;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.telbeza.cluster.xjob.jsTextVisual.JSTextJobViewFactory;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSSingleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.datatransfer.JSTransferHandler;

public class JSTextMatrixFlowControl extends JSTextGroup {

    private final Keymap keymap;
    /**
     * Binding names must equal the Action names given to loadKeymap. The cut entries read the cut
     * action's own NAME, so they resolve to that action.
     */
    private static final KeyBinding[] bindings = {
        new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "ToggleGroup"),
        new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK), "ToggleGroup"),
        new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "NumPadToggleGroup"),
        new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.CTRL_DOWN_MASK),
                       (String) JSTransferHandler.getCutAction().getValue(Action.NAME)),
        new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_K, InputEvent.CTRL_DOWN_MASK),
                       (String) JSTransferHandler.getCutAction().getValue(Action.NAME)),
        new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK),
                       "DisableMatrix")
    };

    public JSTextMatrixFlowControl(JSTextVisualizer parent, JobMatrixFlowControl flow, int index, int indent) {
        super(parent, flow, index, indent, true, false, false);
        keymap = JTextComponent.addKeymap("MatrixFlowControlMap", document.getDefaultKeymap());
        // loadKeymap pairs bindings with actions by name, so the order of this array has no
        // effect.
        JTextComponent.loadKeymap(keymap, bindings, new Action[]{
            new JSSingleAction(new ToggleGroupAction(), document),
            new JSSingleAction(new NumPadToggleGroupAction(), document),
            new JSSingleAction(JSTransferHandler.getCutAction(), document),
            new JSSingleAction(new DisableMatrixAction(), document)
        });
    }

    @Override
    public boolean startEditing(JSTextVisualizer newVis) {
        JSTextVisualizer current = document.getActiveVisualizer();
        // If this is already active, it returns true without stopping itself or repainting the
        // title.
        if (current == this) {
            return true;
        }
        if (current != null && !current.stopEditing()) {
            return false;
        }
        title.setUnderlined(true);
        title.paint(true);
        document.useKeymap(keymap);
        document.setActiveVisualizer(this);
        // The caret goes to the end of the title line.
        document.setCaretPosition(title.getEndOffset(), true);
        return true;
    }

    @Override
    public boolean stopEditing() {
        title.setUnderlined(false);
        title.paint(true);
        document.useDefaultKeymap();
        return true;
    }

    @Override
    public Transferable doCut(Transferable t) {
        // Only a transfer carrying a job group disables the matrix; that same transferable is
        // returned. Any other flavour returns null and leaves the module unchanged.
        if (t.isDataFlavorSupported(TransferableJobGroup.JobGroupFlavor)) {
            disableMatrix();
            return t;
        } else {
            return null;
        }
    }

    public void disableMatrix() {
        // The caret position is captured before the module changes, so the recorded caret move
        // starts where the user was.
        int origPos = document.getCaretPosition();
        JobModule module = ((JobGroup) getJobObject()).getOwner();
        module.disableMatrixFlowControl();
        int newPos = title.getStartOffset();
        document.setCaretPosition(newPos, false);
        // The caret move from the original position to the title start is recorded before the
        // commit.
        document.noteUndoableCaretMove(origPos, newPos);
        JobUndoManager.getInstance().commit(module.getJob(), JSTextJobViewFactory.class);
    }

    public class DisableMatrixAction extends TextAction {

        public DisableMatrixAction() {
            super("DisableMatrix");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            disableMatrix();
        }

    }

}
