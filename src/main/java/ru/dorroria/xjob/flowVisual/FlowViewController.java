/*
 * Turns mouse, focus, list-selection, hierarchy and drag-and-drop events on flow layout views into
 * edits of the job model. A single ActionMode field acts as a state machine: a press, a
 * drop-target event or a popup action enters a mode, drag events update a DragView drawn by the
 * layout, and a release, press or drop completes the edit through FlowOperations, IfthnOperations
 * or BufferDesignater, followed by a JobUndoManager commit. One controller serves several
 * FlowJobView instances, and setCurrentFlowView resets the mode before switching, so dragView,
 * actionModule, actionCommentBox and copiedModules follow whichever view is current. Popup menus
 * are rebuilt on every right click from lazily created FlowAction objects. A Swing timer scrolls
 * and grows the layout while a dragged shape lies outside the viewport.
 */
package ru.dorroria.xjob.flowVisual;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import ru.dorroria.dict.DtModule;
import ru.dorroria.dict.DtOption;
import ru.dorroria.dict.DtParLibrary;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.gui.resources.JobEditorResourceManager;
import ru.dorroria.util.DictionariesManager;
import ru.dorroria.xjob.console.OutputConsole;
import ru.dorroria.xjob.flowVisual.actions.SetFirstInputModule;
import ru.dorroria.xjob.flowVisual.actions.UnsetFirstInputModule;
import ru.dorroria.xjob.gui.ModuleNameTextField;
import ru.dorroria.xjob.gui.XjobModuleDialog;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobAuxBuffer;
import ru.dorroria.xjob.job.JobBufferable;
import ru.dorroria.xjob.job.JobCommentBox;
import ru.dorroria.xjob.job.JobCommentable;
import ru.dorroria.xjob.job.JobFlowViolation;
import ru.dorroria.xjob.job.JobIfthnModule;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobLibrary;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobMainBuffer;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobSwitch;
import ru.dorroria.xjob.job.JobUtilities;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.reconstruction.BufferDesignater;
import ru.dorroria.xjob.job.reconstruction.FlowConnector;
import ru.dorroria.xjob.job.reconstruction.FlowOperations;
import ru.dorroria.xjob.job.reconstruction.IfthnOperations;
import ru.dorroria.xjob.job.reconstruction.InfiniteLoopException;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.main.Xjob;
import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.dorroria.xjob.main.XjobStatusBar;
import ru.telbeza.utils.Translator;

/**
 * One instance is registered on many components (flow views, their layout views, the procs
 * dialog), so most handlers compare the event source with the current layout view before acting
 * and return early while no view is current.
 */
public class FlowViewController implements MouseListener, MouseMotionListener, FocusListener, ListSelectionListener, HierarchyListener {

    /**
     * Interaction states. NO_ACTIONS_MODE is the idle state that setNoActionsMode always restores;
     * every other mode is entered by a press, a drag start, a drop-target event or a FlowAction,
     * and the mouse handlers and completeDragging switch on it to decide what the next event
     * means.
     */
    private enum ActionMode {

        NO_ACTIONS_MODE, ADD_MODULE_MODE, ADD_UNDEF_MODULE_MODE, MOVE_MODULES_MODE,
        MOVE_EXTERNAL_MODULE_MODE, MOVE_COPIED_MODULES_NODE, CUT_AND_MOVE_MODULES_MODE,
        SELECTION_RECT_MODE, CONNECT_BUFFER_MODE, EDIT_IFTHN_MODE,
        ADD_COMMENT, MOVE_COMMENT, RESIZE_COMMENT, LINK_COMMENT
    }

    /**
     * Built on the first getAction call rather than in the constructor. Keeping one object per
     * ActionType means every popup menu shares the same action, so state such as Paste being
     * enabled after a copy is seen by all menus.
     */
    private Map<ActionType, FlowAction> actionsMap = null;
    /**
     * Written only on the event thread by the handlers and actions below; any code that enters a
     * non-idle mode relies on setNoActionsMode (right click, focus loss, view switch, drag exit)
     * to get back out.
     */
    private ActionMode mode = ActionMode.NO_ACTIONS_MODE;
    /**
     * Shape drawn under the cursor during a drag; null when idle. For the add-undefined-module,
     * paste and add-comment modes it stays null until the first processDragging call, because
     * those modes start from a menu item that has no cursor position yet.
     */
    private DragView dragView = null;
    /**
     * Holds duplicates made at copy, cut or duplicate time. A paste duplicates this list again in
     * completeModuleDragging, so the same clipboard contents can be pasted any number of times
     * without the inserted modules sharing objects.
     */
    private List<JobModule> copiedModules;
    /**
     * Fires every 100 ms while a dragged shape sticks out of the viewport; processDragging starts
     * and stops it, setNoActionsMode stops it, and each tick runs timerActionPerformed to scroll.
     */
    private final Timer moveFlowTimer;
    /**
     * Created on first demand by setProcsDialogVisible and reused afterwards; it is pointed at the
     * current view's job whenever the view changes.
     */
    private FlowProcsDialog procsDialog;

    // holds module to be selected when a mouse-button-released event comes
    private JobModule doublySelectedModule = null;
    // holds module, clicked by right mouse button
    private JobModule actionModule = null;
    /**
     * Comment box targeted by the open comment popup. It survives setNoActionsMode's
     * comment-selection reset so that popup actions can still reach it, and it is cleared only
     * after the popup closes; DeleteModulesAction gives it priority over the module selection.
     */
    private JobCommentBox actionCommentBox = null;
    /**
     * IFTHN module and branch chosen by EditIfthnAction; processIfthnContentEditing reads them on
     * every press while the mode is EDIT_IFTHN_MODE.
     */
    private JobIfthnModule editedIfthn = null;
    private JobIfthnModule.Branch editedBranch;
    /**
     * True only between a press that selects a different comment box and the following release.
     */
    private boolean commentPressed = false;

    /**
     * Source and store of the shared view properties (visibility flags, colours, procs dialog
     * state) read and written throughout this controller.
     */
    private final FlowJobViewFactory jobViewFactory;
    /**
     * The view all handlers act on; null until the first setCurrentFlowView with a view.
     */
    private FlowJobView flowJobView;
    /**
     * Shared listener objects handed out by the getters below so that views can register the same
     * instances.
     */
    private final FocusListener procsFieldFocusListener = new ProcsFieldFocusListener();
    private final ProcsFieldController procsController = new ProcsFieldController();
    private final OutloopViewController outloopController = new OutloopViewController();
    private final LayoutDropTargetListener layoutDropListener = new LayoutDropTargetListener();

    /**
     * Handles a pick in the module chooser for the popup's module. Picking the same dictionary
     * module only changes the option, and only if it differs; picking another module replaces it
     * with the chosen module and option. An undo commit follows only a successful change, and a
     * failed replacement beeps.
     */
    private final ActionListener chooseModuleListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (flowJobView == null) {
                return;
            }
            if (actionModule == null) {
                return;
            }
            JobModule module = actionModule;
            Job job = module.getJob();
            ModuleChooseMenu mnChooseModule = (ModuleChooseMenu) e.getSource();
            DtModule dtModule = mnChooseModule.getChosenModule();
            DtOption dtOption = mnChooseModule.getChosenOption();
            // Identity comparison works because the chooser hands back the dictionary's own
            // objects; when the module is unchanged and the option is the same, nothing happens
            // and there is no beep.
            if (module.getDtModule() == dtModule) {
                if ((module.getDtOption() != dtOption) && FlowOperations.changeOption(module, dtOption.getName())) {
                    JobUndoManager.getInstance().commit(module.getJob(), FlowJobViewFactory.class);
                }
            } else if (FlowOperations.replaceModule(module, dtModule.getName(), dtOption.getName())) {
                JobUndoManager.getInstance().commit(job, FlowJobViewFactory.class);
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        }
    };
    /**
     * Changes the option of the popup's module; the option name is read back from the menu item
     * text, which createPopupMenu sets to DtOption.getName().
     */
    private final ActionListener chooseOptionListener = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (actionModule == null) {
                return;
            }
            JobModule module = actionModule;
            JMenuItem miOption = (JMenuItem) e.getSource();
            String optionName = miOption.getText();
            if (FlowOperations.changeOption(module, optionName)) {
                JobUndoManager.getInstance().commit(module.getJob(), FlowJobViewFactory.class);
            }
        }
    };
    /**
     * Applies a font size picked in the comment popup's font submenu to the popup's comment box,
     * commits, and drops the comment selection.
     */
    private final ActionListener chooseCommentFontListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (actionCommentBox == null) {
                return;
            }
            JMenuItem miFont = (JMenuItem) e.getSource();
            try {
                // The item text is one of the sizes listed in createCommentBoxPopupMenu, so "14"
                // gives 14; a text that does not parse is ignored by the empty catch below.
                int fontSize = Integer.parseInt(miFont.getText());
                actionCommentBox.setFontSize(fontSize);
                flowJobView.getLayoutView().repaint();
                JobUndoManager.getInstance().commit(flowJobView.getJob(), FlowJobViewFactory.class);
                flowJobView.getLayoutView().getCommentBoxView().setSelectedCommentBox(null);
                flowJobView.getLayoutView().repaint();
            } catch (NumberFormatException e1) {
            }
        }
    };

    /**
     * Reacts only to showing changes. A flow view that becomes visible becomes current, and the
     * procs dialog is enabled only while the view is showing; when the dialog itself shows or
     * hides, its state is stored in the ProcsDialogVisible property so that setCurrentFlowView can
     * restore it for the next view.
     */
    @Override
    public void hierarchyChanged(HierarchyEvent e) {
        // SHOWING_CHANGED is a bit flag in the change mask; other hierarchy changes (parent,
        // displayability) are ignored.
        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0) {
            return;
        }
        if (e.getComponent() instanceof FlowJobView) {
            FlowJobView flowView = (FlowJobView) e.getComponent();
            if (flowView.isShowing()) {
                setCurrentFlowView(flowView);
            }
            if (procsDialog != null) {
                procsDialog.setEnabled(flowView.isShowing());
            }
        } else if (e.getComponent() == procsDialog) {
            jobViewFactory.putProperty(FlowPropertyType.ProcsDialogVisible, procsDialog.isShowing());
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    /**
     * Opens the module dialog on a left double click in idle mode. Clicks on hidden modules, on
     * empty space or while another mode is active do nothing.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        if (flowJobView == null) {
            return;
        }
        FlowLayoutView layoutView = flowJobView.getLayoutView();
        if (mode == ActionMode.NO_ACTIONS_MODE) {
            if (e.getSource() != layoutView) {
                return;
            }
            if (e.getButton() != MouseEvent.BUTTON1) {
                return;
            }
            if (e.getClickCount() < 2) {
                return;
            }
            JobModule clickedModule = layoutView.getModuleAt(e.getPoint());
            if ((clickedModule == null) || (!JobUtilities.isVisible(clickedModule))) {
                return;
            }
            // An ENDIF module has no dialog of its own, so the dialog is opened for the IFTHN
            // block it closes.
            if (clickedModule.getName().equals("ENDIF")) {
                clickedModule = clickedModule.getIfthnParent();
            }
            // The dialog is a shared instance that may not exist yet or may refuse to open, in
            // which case the click is dropped.
            XjobModuleDialog moduleDialog = XjobModuleDialog.getInstance();
            if (moduleDialog == null) {
                return;
            }
            if (!moduleDialog.canBeShown()) {
                return;
            }
            moduleDialog.setModule(clickedModule);
            moduleDialog.setVisible(true);
        }
    }

    /**
     * Dispatches a press. A press in another view's layout first makes that view current, so that
     * popup menus and actions target it; violation marks from a previous check are then cleared,
     * and a right click during any active mode cancels it.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        Component comp = e.getComponent();
        if (comp instanceof FlowLayoutView  &&  ((FlowLayoutView)comp).getFlowJobView() != flowJobView) {
            setCurrentFlowView(((FlowLayoutView)comp).getFlowJobView()); // need it to create popup menu
        }
        
        if (flowJobView == null) {
            return;
        }
        
        FlowLayoutView layoutView = flowJobView.getLayoutView();
        // Reset on every press; processModuleSelection may set it again below so that
        // mouseReleased can finish a deferred selection.
        doublySelectedModule = null;
        clearViolationSigns();
        if (e.getSource() != layoutView)
        {
            return;
        }
        // Focus is taken so that focusLost on this layout can later cancel a half-finished mode.
        layoutView.requestFocus();


        // Right click is the universal cancel: it leaves the current mode without opening a popup.
        if ((e.getButton() == MouseEvent.BUTTON3) && (mode != ActionMode.NO_ACTIONS_MODE) && (e.getSource() == layoutView)) {
            setNoActionsMode();
            return;
        }

        switch (mode) {
            case NO_ACTIONS_MODE:
                 // The chained conditions call start methods for their side effects; an empty
                 // branch means that handler took the press and the later ones are skipped. Left
                 // presses are offered in order to a comment box, a calling input's return arrow,
                 // a buffer connection point and a buffer name, so a comment lying over a module
                 // wins.
                 if (e.getSource() != layoutView) {
                    return;
                }
                 else if ((e.getButton() == MouseEvent.BUTTON1) && startCommentPressing(e.getPoint())) {
                }
                 else if (e.getButton() == MouseEvent.BUTTON3) {
                    // Right button in idle mode opens the popup matching what lies under the
                    // cursor.
                    processRightButtonPressed(e);
                }
                 else if ((e.getButton() == MouseEvent.BUTTON1) && startCallingInputEditing(e.getPoint())) {
                }
                 else if ((e.getButton() == MouseEvent.BUTTON1) && startBufferConnecting(e.getPoint())) {
                }
                 else if ((e.getButton() == MouseEvent.BUTTON1) && startBufferNameEditing(e.getPoint())) {
                }
                else {

                    // What is left is a press on a module or on empty space: Shift+left on the
                    // label renames, Ctrl+Alt+left with switches shown toggles the switch, and
                    // anything else selects, adding or removing when Ctrl is held instead of
                    // replacing.
                    JobModule pressedModule = layoutView.getModuleAt(e.getPoint());
                    // User try to edit some module name
                    if ((e.getButton() == MouseEvent.BUTTON1) && e.isShiftDown() && startModuleNameEditing(e.getPoint(), pressedModule)) {
                    }
                    else if (e.getButton() == MouseEvent.BUTTON1 && e.isControlDown() && e.isAltDown() && layoutView.isSwitchesVisible()) {
                        processSwitchChange(pressedModule, false, e.getPoint());
                    }
                    // and if all attempts were failed
                    else {
                        // ... just try to select/deselect pressed module
                        processModuleSelection(pressedModule, !e.isControlDown());
                    }
                }
                break;
                
            // Second press of a buffer connection: the first press (startBufferConnecting) and its
            // release (completeBufferConnecting2) have already drawn a line from the chosen
            // buffer.
            case CONNECT_BUFFER_MODE:
                completeBufferConnecting1(e.getPoint());
                break;

            // Each press assigns the pressed module to the edited branch; the mode stays active
            // until a press on empty space or a right click.
            case EDIT_IFTHN_MODE:
                processIfthnContentEditing(e.getPoint());
                break;

            // Press after LinkCommentBoxAction picks the module that receives the selected comment
            // box.
            case LINK_COMMENT:
                completeCommentBoxLinking(e.getPoint());
                break;
        }
    }

    /**
     * Completes drag modes. A press on a layout of another view also switches the current view
     * here, because the drag may end over a different view.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        Component comp = e.getComponent();
        if (comp instanceof FlowLayoutView  &&  ((FlowLayoutView)comp).getFlowJobView() != flowJobView) {
            setCurrentFlowView(((FlowLayoutView)comp).getFlowJobView());
        }
        if (flowJobView == null) {
            return;
        }
        FlowLayoutView layoutView = flowJobView.getLayoutView();
        
        // The flag lasts for one press and release only.
        if (commentPressed)
        {
            commentPressed = false;
        }

        switch (mode) {
            case NO_ACTIONS_MODE:
                // A press on an already selected module postponed its selection change until now;
                // see processDoublySelection.
                if (e.getSource() == layoutView  &&  e.getButton() == MouseEvent.BUTTON1) {
                    // if there are no actions, then it could be doubly selection
                    processDoublySelection();
                }
                break;
                
            // Modes that began with a left drag or a menu item finish on left release;
            // ADD_COMMENT, ADD_UNDEF_MODULE_MODE and the paste mode are placed by moving the mouse
            // and then clicking.
            case ADD_COMMENT:
            case ADD_UNDEF_MODULE_MODE:
            case MOVE_MODULES_MODE:
            case MOVE_COPIED_MODULES_NODE:
            case MOVE_COMMENT:
            case RESIZE_COMMENT:
                if (e.getButton() == MouseEvent.BUTTON1) {
                    completeDragging(e.getPoint());
                }
                break;

            // Cut-and-move is started by a middle-button drag in startDragging, so only the
            // middle-button release ends it.
            case CUT_AND_MOVE_MODULES_MODE:
                if (e.getButton() == MouseEvent.BUTTON2) {
                    completeDragging(e.getPoint());
                }
                break;

            // Holding Ctrl at release adds the framed modules to the current selection instead of
            // replacing it.
            case SELECTION_RECT_MODE:
                if (e.getButton() != MouseEvent.BUTTON1) {
                    break;
                }
                completeRectSelection(!e.isControlDown());
                break;

            // First release after pressing a buffer point turns the highlight into a rubber-band
            // line; the connection is made on the next press.
            case CONNECT_BUFFER_MODE:
                if (e.getButton() != MouseEvent.BUTTON1) {
                    break;
                }
                completeBufferConnecting2(e.getPoint());
                break;
        }
    }

    /**
     * The first drag event in idle mode decides what is dragged; later events only move the
     * existing drag view.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        if (flowJobView == null) {
            return;
        }
        switch (mode) {
            case NO_ACTIONS_MODE:
                // if there are no actions, then start dragging
                startDragging(e.getPoint(), e.getModifiers());
                break;

            case MOVE_MODULES_MODE:
            case MOVE_COMMENT:
            case RESIZE_COMMENT:
            case CUT_AND_MOVE_MODULES_MODE:
            case SELECTION_RECT_MODE:
                processDragging(e.getPoint());
                break;
        }
    }

    /**
     * Updates tooltips, cursor shape and hover highlights in idle mode, and moves the drag view
     * for modes that are placed without a held button. The tooltip is cleared first so that it is
     * set again only when the cursor is over an icon or auxiliary buffer.
     */
    @Override
    public void mouseMoved(MouseEvent e) {
        if (flowJobView == null) {
            return;
        }
        FlowLayoutView layoutView = flowJobView.getLayoutView();
        layoutView.setToolTipText(null);

        switch (mode) {
            case NO_ACTIONS_MODE:
                if (e.getSource() != layoutView) {
                    return;
                } else {
                    JobModule iconModule = layoutView.getModuleAt(e.getPoint());
                    if (iconModule != null) {
                        // Icon checks are tried in order warning, patch, error, option, so only
                        // the first icon hit supplies the tooltip.
                        if (layoutView.isIconWarning(iconModule, e.getPoint())) {
                            String text = outloopController.showModuleWarnings(iconModule);
                            layoutView.setToolTipText(text);
                            // The "postTip" action registered for tooltips is fired, when present,
                            // so the warning text is shown without waiting for the tooltip delay.
                            Action toolTipAction = layoutView.getActionMap().get("postTip");
                            if (toolTipAction != null) {
                                ActionEvent postTip = new ActionEvent(layoutView, ActionEvent.ACTION_PERFORMED, "");
                                toolTipAction.actionPerformed(postTip);
                            }
                        } 
                        else if (layoutView.isIconPatch(iconModule, e.getPoint())) {
                            String text = outloopController.showModulePatch(iconModule);
                            layoutView.setToolTipText(text);
                        } 
                        else if (layoutView.isIconError(iconModule, e.getPoint())) {
                            String text = outloopController.showModuleErrors(iconModule);
                            layoutView.setToolTipText(text);
                         } 
                        else if (layoutView.isIconOption(iconModule, e.getPoint())) {
                            String text = iconModule.getDtOption().toString();
                            layoutView.setToolTipText(text);
                        }
                    }

                    // Hovered return arrow is tracked so the layout can highlight it; repaint
                    // happens only when it changes, not on every move.
                    JobBufferable returnInput = layoutView.getBufferWithReturnArrowAt(e.getPoint());
                    if (returnInput != layoutView.getSelectedReturnInput()) {
                        layoutView.setSelectedReturnInput(returnInput);
                        layoutView.repaint();
                    }

                    // An auxiliary buffer is found either by its connection point or by its drawn
                    // name; only auxiliary buffers get a tooltip, and the status bar is cleared.
                    JobBufferable buffer = layoutView.getBufferAt(e.getPoint());
                    if (buffer == null) {
                        buffer = layoutView.getBufferWithNameAt(e.getPoint());
                    }
                    if (buffer instanceof JobAuxBuffer) {
                        layoutView.setToolTipText(getBufferToolTipText((JobAuxBuffer) buffer));
                        viewInStatusBar("");
                    } 
                    else {
                        // Cursor shape: resize arrow over the selected comment's handle, hand over
                        // a module while Ctrl+Alt are held and switches are shown (a click would
                        // toggle the switch), default otherwise.
                        JobModule module = layoutView.getModuleAt(e.getPoint());
                        JobCommentBox selectedComment = layoutView.getCommentBoxView().getSelectedCommentBox();
                        
                        if (selectedComment != null  &&  layoutView.getCommentBoxView().isPointInHandle(e.getPoint(), selectedComment, layoutView)) {
                            layoutView.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                        }
                        else if (module!=null && e.isControlDown() && e.isAltDown() && layoutView.isSwitchesVisible()) {
                            layoutView.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        } 
                        else {
                            layoutView.setCursor(Cursor.getDefaultCursor());
                        }
                        // Only an ELSE module marks its IFTHN block; any other module is treated
                        // as none.
                        if (module != null  &&  !module.getName().equals("ELSE")) {
                            module = null;
                        }
                        if (layoutView.getMarkedElseIfthn() != module) {
                            layoutView.setMarkedElseIfthn((module != null) ? module.getIfthnParent() : null);
                            layoutView.repaint();
                        }
                    }
                }
                break;

            // These modes have no button held while moving, so mouse moves, not drags, carry the
            // drag view.
            case CONNECT_BUFFER_MODE:
            case ADD_COMMENT:
            case ADD_UNDEF_MODULE_MODE:
            case MOVE_COPIED_MODULES_NODE:
                processDragging(e.getPoint());
                break;
                
            case LINK_COMMENT:
                processCommentBoxLinking(e.getPoint());
        }
    }

    /**
     * Same handling as hierarchyChanged, for focus arriving at a flow view or at the procs dialog.
     */
    @Override
    public void focusGained(FocusEvent e) {
        if (e.getComponent() instanceof FlowJobView) {
            FlowJobView flowView = (FlowJobView) e.getComponent();
            if (flowView.isShowing()) {
                setCurrentFlowView(flowView);
            }
            if (procsDialog != null) {
                procsDialog.setEnabled(flowView.isShowing());
            }
        } else if (e.getComponent() == procsDialog) {
            jobViewFactory.putProperty(FlowPropertyType.ProcsDialogVisible, procsDialog.isShowing());
        }
    }

    /**
     * Losing focus from the layout cancels any active mode so that no drag or connection is left
     * half done.
     */
    @Override
    public void focusLost(FocusEvent e) {
        if (flowJobView == null) {
            return;
        }
        if (e.getSource() == flowJobView.getLayoutView()) {
            setNoActionsMode();
        }
    }

    /**
     * When a switch is chosen in the switches list, every module in every loop that has a switch
     * with that number becomes the selection. For example choosing 3 selects each module whose
     * switches include the value 3.
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        boolean switchesVisible = (Boolean) jobViewFactory.getProperty(FlowPropertyType.SwitchesVisible);
        if (flowJobView == null) {
            return;
        }
        if (switchesVisible && e.getSource() == flowJobView.getSwitchesList()) {
            short switchNum = (short) flowJobView.getSwitchesList().getSelectedSwitchNumber();
            List<JobModule> newSelectedModules = new ArrayList<JobModule>(1);
            for (JobLoop loop : flowJobView.getLayoutView().getJob().getLoops()) {
                for (JobModule module : loop.getModules()) {
                    for (JobSwitch moduleSwitch : module.getSwitches()) {
                        if (moduleSwitch.getValue() == switchNum) {
                            newSelectedModules.add(module);
                        }
                    }
                }
            }
            flowJobView.getJob().setSelectedModules(newSelectedModules);
            flowJobView.getLayoutView().repaint();
        }
    }

    /**
     * Always returns the same object for a type once the map exists; ActionTypes not put in
     * createActionsMap give null.
     */
    public FlowAction getAction(ActionType type) {
        if (actionsMap == null) {
            createActionsMap();
        }
        return actionsMap.get(type);
    }

    /**
     * Order matters: setNoActionsMode runs while flowJobView still holds the old view, so that
     * view's drag state and highlights are cleared. The sub-controllers are then switched, the
     * procs dialog visibility property is applied, and the dialog is pointed at the new job.
     */
    public void setCurrentFlowView(FlowJobView currentFlowView) {
        setNoActionsMode();
        flowJobView = currentFlowView;
        procsController.setCurrentFlowView(currentFlowView);
        if (currentFlowView == null) {
            outloopController.setCurrentOutloopView(null);
        } else {
            outloopController.setCurrentOutloopView(currentFlowView.outloopView);
        }

        boolean procsDialogVisible = (Boolean) jobViewFactory.getProperty(FlowPropertyType.ProcsDialogVisible);
        setProcsDialogVisible(procsDialogVisible);
        if ((procsDialog != null)  &&  (currentFlowView != null)) {
            procsDialog.setJob(currentFlowView.getJob());
        }
    }

    public FocusListener getProcsFieldFocusListener() {
        return procsFieldFocusListener;
    }

    public ProcsFieldController getProcsController() {
        return procsController;
    }

    OutloopViewController getOutloopController() {
        return outloopController;
    }

    DropTargetListener getLayoutDropTargetListener() {
        return layoutDropListener;
    }

    /**
     * Popup for empty space. The checkbox items are created afresh each time and take their state
     * from the factory properties; adding a comment is enabled only while comments are visible.
     */
    private JPopupMenu createFlowEditorPopupMenu() {
        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.add(getAction(ActionType.AddUndefModule));
        popupMenu.add(getAction(ActionType.PasteModules));
        popupMenu.add(getAction(ActionType.AddComment));
        popupMenu.addSeparator();
        popupMenu.add(getAction(ActionType.ArrangeFlowLayout));
        JCheckBoxMenuItem miShowBuffers = new JCheckBoxMenuItem(getAction(ActionType.ShowBuffers));
        miShowBuffers.setSelected((Boolean) jobViewFactory.getProperty(FlowPropertyType.BuffersVisible));
        JCheckBoxMenuItem miShowLibsArea = new JCheckBoxMenuItem(getAction(ActionType.ShowLibsArea));
        miShowLibsArea.setSelected((Boolean) jobViewFactory.getProperty(FlowPropertyType.LibrariesVisible));
        JCheckBoxMenuItem miShowSwitches = new JCheckBoxMenuItem(getAction(ActionType.ShowSwitches));
        miShowSwitches.setSelected((Boolean) jobViewFactory.getProperty(FlowPropertyType.SwitchesVisible));
        JCheckBoxMenuItem miShowAbbreviations = new JCheckBoxMenuItem(getAction(ActionType.ShowAbbreviations));
        miShowAbbreviations.setSelected((Boolean) jobViewFactory.getProperty(FlowPropertyType.AbbreviationsVisible));
        JCheckBoxMenuItem miShowWarnings = new JCheckBoxMenuItem(getAction(ActionType.ShowWarnings));
        miShowWarnings.setSelected((Boolean) jobViewFactory.getProperty(FlowPropertyType.WarningsVisible));
        JCheckBoxMenuItem miShowComments = new JCheckBoxMenuItem(getAction(ActionType.ShowComments));
        miShowComments.setSelected((Boolean) jobViewFactory.getProperty(FlowPropertyType.CommentsVisible));
        JCheckBoxMenuItem miShowLoops = new JCheckBoxMenuItem(getAction(ActionType.ShowLoops));
        miShowLoops.setSelected((Boolean) jobViewFactory.getProperty(FlowPropertyType.LoopsVisible));
        getAction(ActionType.AddComment).setEnabled((Boolean) jobViewFactory.getProperty(FlowPropertyType.CommentsVisible));
        popupMenu.addSeparator();
        popupMenu.add(miShowLibsArea);
        popupMenu.add(miShowBuffers);
        popupMenu.add(miShowSwitches);
        popupMenu.add(miShowAbbreviations);
        popupMenu.add(miShowWarnings);
        popupMenu.add(miShowComments);
        popupMenu.add(miShowLoops);
        return popupMenu;
    }

    /**
     * Popup for a connection line. The selected connection is cleared through invokeLater after
     * the popup hides, so a menu item's action, which reads the selected connection, still finds
     * it.
     */
    JPopupMenu createBuffersConnectionPopupMenu() {
        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.addPopupMenuListener(new PopupMenuListener() {

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                EventQueue.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        flowJobView.getLayoutView().setSelectedConnection(null);
                        flowJobView.getLayoutView().repaint();
                    }
                });
            }
        });

        BuffersConnection connection = flowJobView.getLayoutView().getSelectedConnection();
        // Delete is offered only when the connection has an input that is not inside an IFTHN
        // block.
        if (connection != null && connection.input != null && FlowOperations.getIfthn(connection.input) == null) {
            popupMenu.add(getAction(ActionType.DeleteBuffersConnection));
        }
        popupMenu.add(new ShowInputModuleAction());
        popupMenu.add(new ShowOutputModuleAction());

        return popupMenu;
    }

    /**
     * Popup with only the switch panel, shown on Ctrl+Alt+right click; actionModule is set for the
     * panel and cleared after the popup closes, deferred so that the panel's handling can still
     * read it.
     */
    JPopupMenu createSwitchPopupMenu(JobModule module) {
        actionModule = module;
        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.addPopupMenuListener(new PopupMenuListener() {

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                EventQueue.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        actionModule = null;
                    }
                });
            }
        });

        popupMenu.add(SelectSwitchPanel.getInstance(actionModule, popupMenu));

        return popupMenu;
    }

    /**
     * Popup for a comment box. Unlink is enabled only when the box belongs to a module, and each
     * listed size becomes a font item handled by chooseCommentFontListener.
     */
    JPopupMenu createCommentBoxPopupMenu(JobCommentBox commentBox) {
        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.addPopupMenuListener(new PopupMenuListener() {

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                EventQueue.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        actionCommentBox = null;
                        flowJobView.getLayoutView().requestFocus();
                    }
                });
            }
        });
        popupMenu.add(getAction(ActionType.LinkCommentBox));
        JMenuItem miUnlink = new JMenuItem(getAction(ActionType.UnlinkCommentBox));
        miUnlink.setEnabled(commentBox.getParent() instanceof JobModule);
        popupMenu.add(miUnlink);
        JMenu mnFont = new JMenu(Translator.translateJobEditor("FONT"));
        mnFont.setIcon(JobEditorResourceManager.FONT_ICON_16);
        int[] fontSizes = new int[]{8, 10, 12, 14, 16, 20, 24, 28, 36, 48};
        for (int fontSize : fontSizes) {
            JMenuItem miFontSize = new JMenuItem(String.valueOf(fontSize));
            miFontSize.addActionListener(chooseCommentFontListener);
            mnFont.add(miFontSize);
        }
        popupMenu.add(mnFont);
        popupMenu.add(getAction(ActionType.DeleteModules));
        return popupMenu;
    }

    /**
     * Popup for a module; processRightButtonPressed sets actionModule before calling this, and the
     * switch panel below depends on that. actionModule is cleared after the popup closes, deferred
     * so that a clicked item's action still sees it.
     */
    JPopupMenu createPopupMenu(JobModule module) {
        Job job = flowJobView.getLayoutView().getJob();
        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.addPopupMenuListener(new PopupMenuListener() {

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                EventQueue.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        actionModule = null;
                    }
                });
            }
        });
        // An ELSE module offers only branch editing.
        if (module.getName().equals("ELSE")) {
            popupMenu.add(getAction(ActionType.EditIfthn));
            return popupMenu;
        }
        // The chooser is a shared instance, so the listener is added only if absent; a second
        // registration would run every pick twice. The second argument is 1 for a compound IFTHN
        // module and 0 otherwise.
        ModuleChooseMenu mnChooseModule = ModuleChooseMenu.getInstance(job.getDict(), JobUtilities.isCompoundIfthn(module) ? 1 : 0);
        boolean found = false;
        for (ActionListener al : mnChooseModule.getActionListeners()) {
            if (al == chooseModuleListener) {
                found = true;
                break;
            }
        }
        if (!found) {
            mnChooseModule.addActionListener(chooseModuleListener);
        }
        mnChooseModule.setText(Translator.translateJobEditor("MODULE"));

        JMenu mnOption = new JMenu(Translator.translateJobEditor("OPTION"));
        // One checkbox per option of the module's dictionary entry, with the current option
        // checked.
        for (DtOption option : module.getDtModule().getOptions()) {
            JCheckBoxMenuItem miOption = new JCheckBoxMenuItem(option.getName());
            miOption.setSelected(option == module.getDtOption());
            miOption.addActionListener(chooseOptionListener);
            mnOption.add(miOption);
        }

        // Only one of unset-first and set-first is offered, depending on whether the module is
        // first or may become first.
        if (module.isFirst()) {
            popupMenu.add( getAction(ActionType.UnsetFirstModule) );
            popupMenu.addSeparator();
        } else if (module.canFirst()) {
            popupMenu.add( getAction(ActionType.SetFirstModule) );
            popupMenu.addSeparator();
        }

        JMenu mnSwitch = new JMenu(Translator.translateJobEditor("SWITCH"));
        mnSwitch.add(SelectSwitchPanel.getInstance(actionModule, popupMenu));
        popupMenu.add(getAction(ActionType.RenameModule));
        popupMenu.add(getAction(ActionType.CutModules));
        popupMenu.add(getAction(ActionType.CopyModules));
        popupMenu.add(getAction(ActionType.DuplicateModules));
        popupMenu.add(getAction(ActionType.DeleteModules));

        // Offers comment-out or uncomment according to the module's current state.
        if(module.isCommentedOut())
            popupMenu.add( getAction(ActionType.UncommentModules) );
        else
            popupMenu.add( getAction(ActionType.CommentModules) );
        
        popupMenu.addSeparator();
        if (JobUtilities.isCompoundIfthn(module)) {
            popupMenu.add(getAction(ActionType.EditIfthn));
            popupMenu.addSeparator();
        }
        popupMenu.add(mnChooseModule);
        popupMenu.add(mnOption);
        popupMenu.add(mnSwitch);
        popupMenu.add(getAction(ActionType.ChangeModuleColor));
        popupMenu.add( getAction(ActionType.HighlightLibraries) );
        popupMenu.add( getAction(ActionType.HighlightXPSID) );
        popupMenu.addSeparator();
        popupMenu.add(getAction(ActionType.ViewRepairFacility));
        popupMenu.add(new AddCheckPointModuleAction());
        popupMenu.add(getAction(ActionType.ViewModuleHelp));
        popupMenu.add(getAction(ActionType.ViewModuleQEDHelp));
        popupMenu.add(getAction(ActionType.ViewModuleProperty));
        return popupMenu;
    }

    /**
     * Returns to idle from any mode: clears violation marks, drag view, highlighted buffer,
     * editable-module set, return-arrow highlight and cursor, and stops the scroll timer. The
     * comment selection is kept when it is the popup's comment box, so comment popup actions still
     * see it.
     */
    void setNoActionsMode() {
        if (flowJobView != null) {
            clearViolationSigns();
            FlowLayoutView layoutView = flowJobView.getLayoutView();
            layoutView.setDragView(null);
            layoutView.setSelectedBuffer(null);
            layoutView.setEditableModules(null);
            layoutView.setSelectedReturnInput(null);
            if (layoutView.getCommentBoxView().getSelectedCommentBox() != actionCommentBox) {
                layoutView.getCommentBoxView().setSelectedCommentBox(null);
            }
            layoutView.setCursor(Cursor.getDefaultCursor());
            layoutView.repaint();
        }
        dragView = null;
        if (moveFlowTimer.isRunning()) {
            moveFlowTimer.stop();
        }

        mode = ActionMode.NO_ACTIONS_MODE;
    }

    /**
     * Drop-target variant: a dictionary module enters ADD_MODULE_MODE, a job module dragged from
     * elsewhere enters MOVE_EXTERNAL_MODULE_MODE; any other object leaves dragView null and the
     * mode unchanged.
     */
    DragView startDragging(Object dragObject, ModuleCursorData cursor, Point point) {
        FlowLayoutView layoutView = flowJobView.getLayoutView();
        if (layoutView == null) {
            return null;
        }
        dragView = null;
        if (dragObject instanceof DtModule) {
            dragView = new DragViewModule((DtModule) dragObject, cursor);
            dragView.setCursorLocation(layoutView, point.x, point.y);
            layoutView.setDragView(dragView);
            mode = ActionMode.ADD_MODULE_MODE;
        } else if (dragObject instanceof JobModule) {
            dragView = new DragViewModule((JobModule) dragObject, true, true, cursor);
            dragView.setCursorLocation(layoutView, point.x, point.y);
            layoutView.setDragView(dragView);
            mode = ActionMode.MOVE_EXTERNAL_MODULE_MODE;
        }

        return dragView;
    }

    /**
     * Mouse variant, called on the first drag event in idle mode. Checks run in order: right
     * button ignored, selected comment's resize handle, comment box body, visible module, empty
     * space. Empty space starts a selection rectangle and returns null although the mode changes.
     */
    DragView startDragging(Point point, int mouseModifiers) {
        FlowLayoutView layoutView = flowJobView.getLayoutView();
        if ((mouseModifiers & InputEvent.BUTTON3_MASK) != 0) { // right button
            return null;
        }
        dragView = null;
        JobCommentBox selectedComment = layoutView.getCommentBoxView().getSelectedCommentBox();
        if ((selectedComment != null) && layoutView.getCommentBoxView().isPointInHandle(point, selectedComment, layoutView)) {
            if ((mouseModifiers & InputEvent.BUTTON1_MASK) == 0) {
                return null;
            }
            dragView = new DragViewCommentResize(selectedComment);
            dragView.setCursorLocation(layoutView, point.x, point.y);
            layoutView.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
            layoutView.setDragView(dragView);
            layoutView.repaint();
            layoutView.requestFocus();
            mode = ActionMode.RESIZE_COMMENT;
            return dragView;
        }
        JobCommentBox draggedCommentBox = layoutView.getCommentBoxAt(point);
        if (draggedCommentBox != null) {
            if ((mouseModifiers & InputEvent.BUTTON1_MASK) == 0) {
                return null;
            }
            int height = layoutView.getCommentBoxView().getHeight(draggedCommentBox);
            // The grab offset keeps the box from jumping under the cursor: a box whose left edge
            // is at 200 pressed at x 230 keeps the cursor 30 pixels inside it.
            dragView = new DragViewComment(draggedCommentBox, height,
                    point.x - layoutView.getX(draggedCommentBox.getX()), point.y - layoutView.getY(draggedCommentBox.getY()));
            dragView.setCursorLocation(layoutView, point.x, point.y);
            layoutView.setDragView(dragView);
            layoutView.repaint();
            layoutView.requestFocus();
            mode = ActionMode.MOVE_COMMENT;
            return dragView;
        }
        // Hidden modules are treated like empty space, so dragging over them starts a selection
        // rectangle.
        JobModule draggedModule = layoutView.getModuleAt(point);

        if (draggedModule != null) {

            if (!JobUtilities.isVisible(draggedModule)) {
                draggedModule = null;
            }
        }

        if (draggedModule == null) {
            if ((mouseModifiers & InputEvent.BUTTON1_MASK) == 0) {
                return null;
            }
            dragView = new DragViewSelectionRect(point.x, point.y, layoutView);
            dragView.setCursorLocation(layoutView, point.x, point.y);
            layoutView.setDragView(dragView);
            layoutView.repaint();
            mode = ActionMode.SELECTION_RECT_MODE;
            return null;
        }

        List<JobModule> selectedModules = JobUtilities.getSelectedModules(layoutView.getJob());
        ModuleCursorData cursorData = new ModuleCursorData("module cursor");
        // Left drag moves modules. When exactly one module is selected and the dragged one sits
        // outside any IFTHN block with both input and output unconnected, both flags are true.
        if ((mouseModifiers & InputEvent.BUTTON1_MASK) != 0) { // left button
            boolean emptyInput = draggedModule.getInput().getOppositeBuffers().isEmpty();
            boolean emptyOutput = draggedModule.getOutput().getOppositeBuffers().isEmpty();
            if (selectedModules.size() == 1
                    && draggedModule.getIfthnParent() == null
                    && emptyInput
                    && emptyOutput) {
                dragView = new DragViewModule(draggedModule, true, true, cursorData);
            } else {
                // Otherwise the flags follow the connections: input and output free gives (true,
                // false), input connected and output free gives (false, true), output connected
                // gives (emptyInput, false).
                boolean emptyOutputOnly = emptyOutput && !emptyInput;
                dragView = new DragViewModule(draggedModule, emptyInput, emptyOutputOnly, cursorData);
            }
            layoutView.setDragView(dragView);
            mode = ActionMode.MOVE_MODULES_MODE;
        } else {
            // Middle-button drag cuts the selection and reinserts it; the flags say whether the
            // selection has an external input or output at the dragged module.
            dragView = new DragViewModule(draggedModule, FlowOperations.getExtInput(draggedModule, selectedModules) != null,
                    FlowOperations.getExtOutput(draggedModule, selectedModules) != null, cursorData);
            layoutView.setDragView(dragView);
            mode = ActionMode.CUT_AND_MOVE_MODULES_MODE;
        }
        dragView.setCursorLocation(layoutView, point.x, point.y);

        return dragView;
    }
    
    /**
     * Moves the drag view to the cursor, first creating it for modes entered from a menu item. It
     * also starts the scroll timer when the dragged rectangle leaves the viewport and stops it
     * once the rectangle is fully inside again.
     */
    void processDragging(Point point) {
        
        if (flowJobView == null){
            return;
        }

        FlowLayoutView layoutView = flowJobView.getLayoutView();

        if (mode == ActionMode.ADD_UNDEF_MODULE_MODE && dragView == null) {
            // A dictionary module looked up by this fixed name stands for a new module whose real
            // name is typed after the drop.
            DtModule dtModule = layoutView.getJob().getDict().getModule("XXXXX");
            ModuleCursorData cursorData = new ModuleCursorData("module cursor");
            dragView = new DragViewModule(dtModule, cursorData);
            layoutView.setDragView(dragView);
        }

        // Paste shows the input module of the clipboard list, with flags from the clipboard's
        // external input and output.
        if (mode == ActionMode.MOVE_COPIED_MODULES_NODE && dragView == null) {
            JobModule draggedModule = JobUtilities.getInputModule(copiedModules);
            ModuleCursorData cursorData = new ModuleCursorData("module cursor");
            dragView = new DragViewModule(draggedModule, FlowOperations.getExtInput(draggedModule, copiedModules) != null,
                    FlowOperations.getExtOutput(draggedModule, copiedModules) != null, cursorData);
            layoutView.setDragView(dragView);
        }

        if (mode == ActionMode.ADD_COMMENT && dragView == null) {
            JobCommentBox commentBox = new JobCommentBox();
            int height = layoutView.getCommentBoxView().getHeight(commentBox);
            // A new comment box is held by its centre: offsets of half its width and half its
            // height.
            dragView = new DragViewComment(commentBox, height, commentBox.getWidth() / 2, height / 2);
            layoutView.setDragView(dragView);
        }
        dragView.setCursorLocation(layoutView, point.x, point.y);

        // The layout is expected to sit directly in a viewport; the cast relies on that.
        JViewport viewPort = (JViewport) layoutView.getParent();
        Rectangle draggedRect = dragView.getDraggedRect();
        Rectangle viewRect = viewPort.getViewRect();
        if ((draggedRect.x >= viewRect.x) && (draggedRect.y >= viewRect.y)
                && (draggedRect.x + draggedRect.width <= viewRect.x + viewRect.width)
                && (draggedRect.y + draggedRect.height <= viewRect.y + viewRect.height)) {
            moveFlowTimer.stop();
        } else if (!moveFlowTimer.isRunning()) {
            moveFlowTimer.start();
        }
        layoutView.repaint();
    }

    /**
     * Finishes a drag at the given point. A drop outside the visible part of the viewport or with
     * no drag view cancels; otherwise the mode chooses the edit, and the layout bounds are
     * revalidated before returning to idle.
     */
    public void completeDragging(Point point) {
        if (flowJobView == null) {
            return;
        }
        
        FlowLayoutView layoutView = flowJobView.getLayoutView();
        if (layoutView.getParent() instanceof JViewport) {
            JViewport viewport = (JViewport) layoutView.getParent();
            if (!viewport.getViewRect().contains(point)) {
                setNoActionsMode();
                return;
            }
        }
        if (dragView == null) {
            setNoActionsMode();
            return;
        }

        switch (mode) {
        case ADD_COMMENT:
        {
            JobCommentBox commentBox = ((DragViewComment)dragView).getCommentBox();
            Rectangle dragRect = dragView.getDraggedRect();
            // Pixel positions are turned into fractional grid column and row, so comment boxes
            // need not snap to cells.
            commentBox.setX(layoutView.getFloatColumn(dragRect.x));
            commentBox.setY(layoutView.getFloatRow(dragRect.y));

            // A new comment dropped onto a module icon is attached to that module and placed 10
            // pixels left of the icon: an icon at x 400 with a 120 wide box gives a left edge at
            // 270. Otherwise it becomes a job-level comment.
            JobModule touchedModule = layoutView.getModuleWithIconAt(dragRect);
            if (touchedModule == null) {
                layoutView.getJob().addComment(commentBox);
            } else {
                int iconX = layoutView.getModuleIconBounds(touchedModule).x;
                commentBox.setX(layoutView.getFloatColumn(iconX - commentBox.getWidth() - 10));
                touchedModule.addComment(commentBox);
            }
            JobUndoManager.getInstance().commit(layoutView.getJob(), FlowJobViewFactory.class);
        }
            break;

        case ADD_UNDEF_MODULE_MODE:
        case MOVE_MODULES_MODE:
        case MOVE_COPIED_MODULES_NODE:
        case CUT_AND_MOVE_MODULES_MODE:
        case ADD_MODULE_MODE:
        case MOVE_EXTERNAL_MODULE_MODE:
            completeModuleDragging(point);
            break;

        case MOVE_COMMENT:
        {
            JobCommentBox commentBox = ((DragViewComment)dragView).getCommentBox();
            Rectangle dragRect = dragView.getDraggedRect();
            commentBox.setX(layoutView.getFloatColumn(dragRect.x));
            commentBox.setY(layoutView.getFloatRow(dragRect.y));
            // Selection is dropped so the moved box is not left in its selected state.
            layoutView.getCommentBoxView().setSelectedCommentBox(null);
            JobUndoManager.getInstance().commit(layoutView.getJob(), FlowJobViewFactory.class);
            flowJobView.getLayoutView().getCommentBoxView().setSelectedCommentBox(null);
        }
            break;

        case RESIZE_COMMENT:
        {
            final JobCommentBox commentBox = ((DragViewCommentResize)dragView).getCommentBox();
            int leftX = layoutView.getX(commentBox.getX());
            int rightX = dragView.getCursorX();
            // Resizes only to the right of the box's left edge by more than 10 pixels: left edge
            // 100 and cursor 105 leaves the box unchanged, cursor 250 gives width 150, capped by
            // getMaxWidth.
            if ((leftX + 10) >= rightX) {
                break;
            }
            int width = rightX - leftX;
            int maxWidth = layoutView.getCommentBoxView().getMaxWidth(commentBox);
            if (width > maxWidth) {
                width = maxWidth;
            }
            commentBox.setWidth(width);
            JobUndoManager.getInstance().commit(layoutView.getJob(), FlowJobViewFactory.class);
            // setNoActionsMode below clears the comment selection, so reselecting the resized box
            // is queued to run after it.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    layoutView.getCommentBoxView().setSelectedCommentBox(commentBox);
                    layoutView.repaint();
                }
            });
        }
            break;
        }

        layoutView.validateBounds();
        setNoActionsMode();
    }

    /**
     * Shows or hides the procs dialog. The dialog is created only when showing is requested and a
     * view is current, owned by the view's enclosing frame, and registers this controller as its
     * hierarchy listener so that its show and hide update the ProcsDialogVisible property.
     */
    void setProcsDialogVisible(boolean visible) {
        if (visible) {
            if (procsDialog == null) {
                if (flowJobView == null) {
                    return;
                }
                procsDialog = new FlowProcsDialog(getXjobFrame(), getProcsController());
                procsDialog.addHierarchyListener(this);
                if (flowJobView != null) {
                    procsDialog.setJob(flowJobView.getJob());
                }
            }
            if (!procsDialog.isShowing()) {
                procsDialog.setVisible(true);
            }
        } else {
            if (procsDialog != null) {
                procsDialog.setVisible(false);
            }
        }
    }

    /**
     * Registers one instance per ActionType used by the menus and other callers; the two
     * first-module actions get this controller.
     */
    private void createActionsMap() {
        actionsMap = new HashMap<ActionType, FlowAction>();
        actionsMap.put(ActionType.AddUndefModule, new AddUndefModuleAction());
        actionsMap.put(ActionType.AddComment, new AddCommentAction());
        actionsMap.put(ActionType.RenameModule, new RenameModuleAction());
        actionsMap.put(ActionType.CutModules, new CutModulesAction());
        actionsMap.put(ActionType.CopyModules, new CopyModulesAction());
        actionsMap.put(ActionType.PasteModules, new PasteModulesAction());
        actionsMap.put(ActionType.DeleteModules, new DeleteModulesAction());
        actionsMap.put(ActionType.CommentModules, new CommentModulesAction());
        actionsMap.put(ActionType.UncommentModules, new UncommentModulesAction());
        actionsMap.put(ActionType.DuplicateModules, new DuplicateModulesAction());
        actionsMap.put(ActionType.EditIfthn, new EditIfthnAction());
        actionsMap.put(ActionType.ViewModuleHelp, new ViewModuleHelpAction());
        actionsMap.put(ActionType.ViewModuleQEDHelp, new ViewModuleQEDHelpAction());
        actionsMap.put(ActionType.ViewModuleProperty, new ViewModulePropertyAction());
        actionsMap.put(ActionType.ViewRepairFacility, new ViewRepairFacilityAction());
        actionsMap.put(ActionType.ShowLibsArea, new ShowLibAreaAction());
        actionsMap.put(ActionType.ShowSwitches, new ShowSwitchesAction());
        actionsMap.put(ActionType.ShowBuffers, new ShowBuffersAction());
        actionsMap.put(ActionType.ShowAbbreviations, new ShowAbbreviationsAction());
        actionsMap.put(ActionType.ShowWarnings, new ShowWarningsAction());
        actionsMap.put(ActionType.ShowComments, new ShowCommentsAction());
        actionsMap.put(ActionType.ShowLoops, new ShowLoopsAction());
        actionsMap.put(ActionType.ShowCommented, new ShowCommentedAction());
        actionsMap.put(ActionType.ShowProcsDialog, new ShowProcsDialogAction());
        actionsMap.put(ActionType.CheckJob, new CheckJobAction());
        actionsMap.put(ActionType.OpenHelpAction, new OpenHelpAction());
        actionsMap.put(ActionType.HighlightLibraries, new HighlightLibrariesAction());
        actionsMap.put(ActionType.HighlightXPSID, new HighlightXPSIDAction());
        actionsMap.put(ActionType.DeleteBuffersConnection, new DeleteBuffersConnectionAction());
        actionsMap.put(ActionType.LinkCommentBox, new LinkCommentBoxAction());
        actionsMap.put(ActionType.UnlinkCommentBox, new UnlinkCommentBoxAction());
        actionsMap.put(ActionType.ChangeModuleColor, new ChangeModuleColorAction());
        actionsMap.put(ActionType.ChooseUndefModuleColor, new ChooseUndefModuleColorAction());
        actionsMap.put(ActionType.ChooseModuleWithoutDefaultCodingColor, new ChooseModuleWithoutDefaultCodingColorAction());
        actionsMap.put(ActionType.ChooseModuleHighlightColor, new ChooseModuleHighlightColorAction());
        actionsMap.put(ActionType.ChooseLibraryHighlightColor, new ChooseLibraryHighlightColorAction());
        actionsMap.put(ActionType.DontTouchScrollBar, new DontTouchScrollBarAction());
        actionsMap.put(ActionType.ArrangeFlowLayout, new ArrangeFlowLayoutAction());
        actionsMap.put(ActionType.SetFirstModule, new SetFirstInputModule(this));
        actionsMap.put(ActionType.UnsetFirstModule, new UnsetFirstInputModule(this));
  }

    /**
     * Module targeted by the open module popup, or null; also read by actions outside this class.
     */
    public JobModule getActionModule() {
        return actionModule;
    }
    
    public void repaint(){
        flowJobView.getLayoutView().repaint();
    }

    /**
     * Removes every mark left by CheckJobAction: layout icons, the libraries-area mark, the procs
     * mark and the message. Requires a current view.
     */
    private void clearViolationSigns() {
        flowJobView.getLayoutView().removeAllIcons();
        flowJobView.outloopView.showViolationAt(null);
        flowJobView.setViolationAtProcsVisible(false);
        flowJobView.hideViolationMessage();
        flowJobView.repaint();
    }
    
    /**
     * HTML tooltip with the parameter name and, if present and non-empty, its help text on a
     * second line.
     */
    private String getBufferToolTipText(JobAuxBuffer buffer) {
        DtParameter dtParam = buffer.getDtParameter();
        String text = "<html><BODY>" + dtParam.getName();
        if (dtParam.getHelp() != null && !dtParam.getHelp().equals("")) {
            text += ("<BR>" + dtParam.getHelp());
        }
        text += "</BODY>";        
        return text;
    }

    /**
     * Used by dragOver so the cursor type chosen by the drag source is applied before moving;
     * completeModuleDragging later reads it to decide between inserting one module and a whole
     * IFTHN block.
     */
    private void processDragging(ModuleCursorData cursor, Point point) {
        if (dragView == null) {
            return;
        }
        dragView.setCursor(cursor);
        processDragging(point);
    }

    /**
     * Normalises the rectangle between the press point and the cursor whichever way it was
     * dragged: start (300, 200) and cursor (100, 250) give x 100, y 200, width 200, height 50.
     */
    private void completeRectSelection(boolean clearOldSelection) {
        FlowLayoutView layoutView = flowJobView.getLayoutView();
        DragViewSelectionRect dvSelRect = (DragViewSelectionRect) dragView;
        Rectangle selectionRect = new Rectangle(Math.min(dvSelRect.getCursorX(), dvSelRect.getStartX()),
                Math.min(dvSelRect.getCursorY(), dvSelRect.getStartY()),
                Math.abs(dvSelRect.getCursorX() - dvSelRect.getStartX()),
                Math.abs(dvSelRect.getCursorY() - dvSelRect.getStartY()));
        Collection<JobModule> selectedModules = layoutView.getModulesAt(selectionRect);
        Collection<JobInstruction> newSelectedInstr = new ArrayList<JobInstruction>(selectedModules);
        // Without clearing, the old selection is appended after the newly framed modules.
        if (!clearOldSelection) {
            newSelectedInstr.addAll(JobUtilities.getSelectedInstructions(flowJobView.getJob()));
        }
        flowJobView.getJob().setSelectedModules(newSelectedInstr);
        setNoActionsMode();
    }

    /**
     * A press on an already selected module leaves the selection intact so that the whole
     * selection can be dragged. If the button is released without dragging, the selection
     * collapses to that module, plus its IFTHN parent when it is an ENDIF.
     */
    private void processDoublySelection() {
        if (doublySelectedModule == null) {
            return;
        }
        FlowLayoutView layoutView = flowJobView.getLayoutView();
        ArrayList<JobModule> newSelectedModules = new ArrayList<JobModule>(1);
        newSelectedModules.add(doublySelectedModule);
        if (doublySelectedModule.getName().equals("ENDIF")) {
            newSelectedModules.add(doublySelectedModule.getIfthnParent());
        }
        layoutView.getJob().setSelectedModules(newSelectedModules);
        doublySelectedModule = null;
    }

    /**
     * A press on empty space ends the edit. A press on a selected module that sits in an IFTHN
     * block is assigned one level up: to the branch that holds the edited block inside its parent,
     * or to branch NONE when the block is top-level. Other modules go to the edited branch; after
     * success the editable set is recomputed, failures beep.
     */
    private void processIfthnContentEditing(Point point) {
        FlowLayoutView layoutView = flowJobView.getLayoutView();
        JobModule pressedModule = layoutView.getModuleAt(point);
        if (pressedModule == null) {
            setNoActionsMode();
            return;
        }
        JobIfthnModule ifthn = editedIfthn;
        JobIfthnModule.Branch branch = editedBranch;
        if (pressedModule.isSelected()) {
            if (pressedModule.getIfthnParent() == null) {
                return;
            }
            ifthn = editedIfthn.getIfthnParent();
            branch = (ifthn == null) ? JobIfthnModule.Branch.NONE : ifthn.getBranch(editedIfthn);
        }
        if (IfthnOperations.assign(pressedModule, ifthn, branch)) {
            JobUndoManager.getInstance().commit(layoutView.getJob(), FlowJobViewFactory.class);
            layoutView.setEditableModules(IfthnOperations.startIfthnEdit(editedIfthn, editedBranch));
            layoutView.repaint();
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    private void processCommentBoxLinking(Point point) {
        // nothing to do yet
    }

    /**
     * Moves the selected comment box from its current owner, module or job, to the pressed module,
     * commits and selects that module. A press on empty space or on the current owner only ends
     * the mode.
     */
    private void completeCommentBoxLinking(Point point) {
        FlowLayoutView layoutView = flowJobView.getLayoutView();
        JobCommentBox commentBox = layoutView.getCommentBoxView().getSelectedCommentBox();
        if (commentBox == null) {
            setNoActionsMode();
            return;
        }
        JobModule pressedModule = layoutView.getModuleAt(point);
        if (pressedModule != null && pressedModule != commentBox.getParent()) {
            if (commentBox.getParent() instanceof JobModule) {
                ((JobModule)commentBox.getParent()).removeComment(commentBox);
            } else if (commentBox.getParent() instanceof Job) {
                ((Job)commentBox.getParent()).removeComment(commentBox);
            }
            pressedModule.addComment(commentBox);
            JobUndoManager.getInstance().commit(layoutView.getJob(), FlowJobViewFactory.class);
            setNoActionsMode();
            ArrayList<JobModule> selectedModules = new ArrayList<JobModule>(1);
            selectedModules.add(pressedModule);
            flowJobView.getJob().setSelectedModules(selectedModules);
            return;
        }
        setNoActionsMode();
    }

    /**
     * Starts renaming only when the press is inside the module's label; a null initial value keeps
     * the editor's current text.
     */
    private boolean startModuleNameEditing(Point point, JobModule pressedModule) {
        if (pressedModule == null) {
            return false;
        }
        FlowLayoutView layoutView = flowJobView.getLayoutView();
        Rectangle labelRect = layoutView.getModuleLabelRect(pressedModule);
        if (labelRect != null && labelRect.contains(point)) {
            viewNameEditor(pressedModule, point, null);
            return true;
        }
        return false;
    }

    /**
     * A press on a buffer's name opens the two-character name editor and shows that buffer's help.
     */
    private boolean startBufferNameEditing(Point point) {
        FlowLayoutView layoutView = flowJobView.getLayoutView();
        JobBufferable namePressedBuffer = layoutView.getBufferWithNameAt(point);
        if (namePressedBuffer != null) {
            viewBufferNameEditor(namePressedBuffer, point);
            // Show help for pressed buffer
            Xjob xjob = Xjob.getXjob(flowJobView.getJob());
            if (xjob != null) {
                xjob.getHelpView(flowJobView.getJob()).viewHelp(namePressedBuffer);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * A press outside every comment box clears the comment selection and returns false so the
     * other handlers get the press. A press on an unselected box selects it; on the selected box's
     * handle it only claims the press so a drag can resize; elsewhere on the selected box it opens
     * the text editor.
     */
    private boolean startCommentPressing(Point point) {
        FlowLayoutView layoutView = flowJobView.getLayoutView();
        JobCommentBox commentBox = layoutView.getCommentBoxAt(point);
        if (commentBox == null) {
            layoutView.getCommentBoxView().setSelectedCommentBox(null);
            layoutView.repaint();
            return false;
        }
        if (commentBox == layoutView.getCommentBoxView().getSelectedCommentBox()) {
            if (layoutView.getCommentBoxView().isPointInHandle(point, commentBox, layoutView)) {
                return true;
            } else {
                layoutView.getCommentBoxView().viewCommentEditor(commentBox, layoutView, point);
            }
        } else {
            flowJobView.getJob().setSelectedComment(commentBox);
            commentPressed = true;
            return true;
        }
        return true;
    }

    /**
     * Highlights the pressed buffer point, shows its help and enters CONNECT_BUFFER_MODE; the
     * connection is finished by completeBufferConnecting2 on release and completeBufferConnecting1
     * on the next press.
     */
    private boolean startBufferConnecting(Point point) {
        FlowLayoutView layoutView = flowJobView.getLayoutView();
        JobBufferable pressedBuffer = layoutView.getBufferWithPointAt(point);
        if (pressedBuffer == null) {
            return false;
        }
        layoutView.setSelectedBuffer(pressedBuffer);
        layoutView.repaint();
        // Show help for pressed buffer
        Xjob xjob = Xjob.getXjob(flowJobView.getJob());
        if (xjob != null  &&  xjob.getHelpView(flowJobView.getJob()) != null) {
            xjob.getHelpView(flowJobView.getJob()).viewHelp(pressedBuffer);
        }
        mode = ActionMode.CONNECT_BUFFER_MODE;
        return true;
    }

    /**
     * The calling input's post-processing value is read as a loop number. The selection becomes
     * the modules of that loop and of every loop that calls it, for example loop 5 plus its
     * callers. A value that is not a number, or a loop that does not exist, returns false so the
     * next handler is tried; the help is shown either way.
     */
    private boolean startCallingInputEditing(Point point) {
        FlowLayoutView layoutView = flowJobView.getLayoutView();
        JobBufferable callingInput = layoutView.getBufferWithReturnArrowAt(point);
        if (callingInput == null) {
            return false;
        }
        // Show help for pressed buffer
        Xjob xjob = Xjob.getXjob(flowJobView.getJob());
        if (xjob != null) {
            xjob.getHelpView(flowJobView.getJob()).viewHelp(callingInput);
        }
        // Show modules of calling loops
        try {
            int num = Integer.parseInt(callingInput.getPostProcessingLoop().getValue());
            JobLoop calledLoop = layoutView.getJob().findLoop(num);
            if (calledLoop == null) {
                return false;
            }
            ArrayList<JobLoop> loops = new ArrayList<JobLoop>();
            JobUtilities.fillLoopsCallingFrom(calledLoop, loops);
            loops.add(calledLoop);
            ArrayList<JobModule> selectedModules = new ArrayList<JobModule>();
            for (JobLoop loop : loops) {
                selectedModules.addAll(loop.getModules());
            }
            layoutView.getJob().setSelectedModules(selectedModules);

            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Places the dragged module or modules at the grid cell under the drag centre. The connect
     * buffer and double-connect flag come from the drag view, which tracked them during the drag.
     */
    private void completeModuleDragging(Point point)
    {
        FlowLayoutView layoutView = flowJobView.getLayoutView();
        DragViewModule moduleDragView = (DragViewModule) dragView;
        Job job = layoutView.getJob();

        boolean ins = moduleDragView.isDoubleConnect();
        Point dragCenter = dragView.getDragCenter();
        int mx = layoutView.getColumn(dragCenter.x);
        int my = layoutView.getRow(dragCenter.y);
        // True when the centre lies in the right half of its cell: with cell width 80 and cell
        // left edge 160, a centre at x 210 is 50 in, more than 40, so true.
        boolean ld = (dragCenter.x - layoutView.getX(mx)) > (layoutView.getCellWidth()/2);
        JobBufferable cntBuf = moduleDragView.getConnectBuffer();

        switch (mode)
        {
            case ADD_UNDEF_MODULE_MODE:
            {
                // A new module from the fixed dictionary entry is inserted, then the name editor
                // opens with empty text so the real name can be typed.
                JobModule newModule = FlowOperations.insertModule(job, moduleDragView.getDtModule(), cntBuf, ins, mx, my, ld);
                JobUndoManager.getInstance().commit(job, FlowJobViewFactory.class);
                if (newModule != null) {
                    viewNameEditor(newModule, point, "");
                }
            }
                break;

            case MOVE_MODULES_MODE:
            {
                JobModule jm = moduleDragView.getJobModule();
                // Dropping a module back onto its own cell changes nothing and neither commits nor
                // beeps.
                if (jm.getX() == mx  &&  jm.getY() == my){
                    break;
                }
                // When the module lands on a module that has auxiliary buffers the user is asked
                // first; yes connects the dragged module's output to that module's first auxiliary
                // buffer, no falls back to an ordinary move.
                JobModule module = layoutView.getBufferModuleAt(point, jm);
                if (module != null)
                {
                    int answer = JOptionPane.showOptionDialog(layoutView, Translator.translateJobEditor("ADD_MODULE_TO_MAIN_LOOP"),
                            "", // title
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE, null, // icon
                            null, null);
                    if (answer == JOptionPane.YES_OPTION)
                    {
                        if (FlowOperations.connectBuffers(jm.getOutput(), module.getAuxiliaryBuffers().get(0), true)) {
                            JobUndoManager.getInstance().commit(job, FlowJobViewFactory.class);
                            break;
                        }
                    }
                    else if (FlowOperations.moveModules(jm, JobUtilities.getSelectedModules(job), cntBuf, ins, mx, my, ld))
                    {
                        JobUndoManager.getInstance().commit(job, FlowJobViewFactory.class);
                        break;
                    }
                }
                else
                {
                    if (FlowOperations.moveModules(jm, JobUtilities.getSelectedModules(job), cntBuf, ins, mx, my, ld))
                    {
                        JobUndoManager.getInstance().commit(job, FlowJobViewFactory.class);
                        break;
                    }
                }
                // Reached only when the chosen operation failed, including a failed connection
                // after answering yes.
                Toolkit.getDefaultToolkit().beep();
            }
            break;

            case MOVE_COPIED_MODULES_NODE:
            {
                // The clipboard is duplicated again so that it stays reusable for later pastes.
                List<JobModule> modules = FlowOperations.duplicateModules(copiedModules);
                FlowOperations.insertModules(job, modules, cntBuf, ins, mx, my, ld);
                JobUndoManager.getInstance().commit(job, FlowJobViewFactory.class);
            }
            break;

            case CUT_AND_MOVE_MODULES_MODE:
            {
                JobModule jm = moduleDragView.getJobModule();
                if (jm.getX() == mx && jm.getY() == my) {
                    break;
                }
                FlowOperations.cutAndInsertModules(jm, JobUtilities.getSelectedModules(job), cntBuf, ins, mx, my, ld);
                JobUndoManager.getInstance().commit(job, FlowJobViewFactory.class);
            }
            break;

            case ADD_MODULE_MODE:
            {
                DtModule dtm = moduleDragView.getDtModule();
                JobModule addedModule;
                // An IFTHN dictionary module dragged with the ifthn cursor inserts a whole block;
                // otherwise a single module is inserted. The new module becomes the selection.
                if (JobUtilities.isIFTHN(dtm.getName()) && dragView.getCursor().getType().equals("ifthn cursor")) {
                    addedModule = FlowOperations.insertIfthnBlock(job, dtm, cntBuf, ins, mx, my, ld);
                } else {
                    addedModule = FlowOperations.insertModule(job, dtm, cntBuf, ins, mx, my, ld);
                }
                JobUndoManager.getInstance().commit(job, FlowJobViewFactory.class);
                if (addedModule != null) {
                    ArrayList<JobModule> selectedModules = new ArrayList<JobModule>(1);
                    selectedModules.add(addedModule);
                    job.setSelectedModules(selectedModules);
                }
            }
            break;

            case MOVE_EXTERNAL_MODULE_MODE:
                // A module from outside is moved only when it already belongs to this job: it is
                // removed and inserted again at the drop cell.
                JobModule jm = moduleDragView.getJobModule();
                if (jm.getParent() != job) {
                    break;
                }
                FlowOperations.removeInstruction(job, jm);
                ArrayList<JobModule> moduleList = new ArrayList<JobModule>(1);
                moduleList.add(jm);
                FlowOperations.insertModules(job, moduleList, cntBuf, ins, mx, my, ld);
                JobUndoManager.getInstance().commit(job, FlowJobViewFactory.class);
          break;

            default:
                ;
        } // case

        // Focus returns to the layout so the next keys and a later focus loss are seen here.
        layoutView.requestFocusInWindow();
    }

    /**
     * Connects the buffer where the line started with the pressed buffer if their types differ. A
     * successful connection commits and rearranges comments, a refused one beeps, and a press on a
     * same-type buffer or on nothing just cancels.
     */
    private void completeBufferConnecting1(Point point) {
        FlowLayoutView layoutView = flowJobView.getLayoutView();
        DragViewBufferConnecting dvConnecting = (DragViewBufferConnecting) dragView;
        JobBufferable pressedBuffer = layoutView.getBufferWithPointAt(point);
        if (pressedBuffer != null  &&  pressedBuffer.getType() != dvConnecting.getConnectingBuffer().getType()) {
            if (FlowOperations.connectBuffers(dvConnecting.getConnectingBuffer(), pressedBuffer)) {
                JobUndoManager.getInstance().commit(layoutView.getJob(), FlowJobViewFactory.class);
                layoutView.arrangeComments();
                layoutView.validateBounds();
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        }
        setNoActionsMode();
    }

    /**
     * Replaces the highlight with a rubber-band line from the selected buffer to the cursor.
     */
    private void completeBufferConnecting2(Point point) {
        FlowLayoutView layoutView = flowJobView.getLayoutView();
        dragView = new DragViewBufferConnecting(layoutView.getSelectedBuffer());
        dragView.setCursorLocation(layoutView, point.x, point.y);
        layoutView.setDragView(dragView);
        layoutView.setSelectedBuffer(null);
        layoutView.repaint();
    }

    /**
     * Chooses the right-click popup by what is under the cursor, in order: comment box, module,
     * connection line, empty space. Ctrl+Alt on a module opens the switch panel instead, and an
     * ENDIF gets no menu at all.
     */
    private void processRightButtonPressed(MouseEvent e) {
        FlowLayoutView layoutView = flowJobView.getLayoutView();
        JobCommentBox pressedCommentBox = layoutView.getCommentBoxAt(e.getPoint());
        if (pressedCommentBox != null) {
            layoutView.getCommentBoxView().setSelectedCommentBox(pressedCommentBox);
            layoutView.repaint();
            actionCommentBox = pressedCommentBox;
            createCommentBoxPopupMenu(pressedCommentBox).show(layoutView, e.getPoint().x, e.getPoint().y);
            return;
        }
        JobModule pressedModule = layoutView.getModuleAt(e.getPoint());
        if (pressedModule != null) {
            if (e.isControlDown() && e.isAltDown()) {
                processSwitchChange(pressedModule, true, e.getPoint());
                return;
            }
            // ENDIF clicked
            if (pressedModule.getName().equals("ENDIF")) {
                return;
            }
            actionModule = pressedModule;
            createPopupMenu(pressedModule).show(layoutView, e.getPoint().x, e.getPoint().y);
            return;
        }
        BuffersConnection pressedLink = layoutView.getConnectionAt(e.getPoint());
        if (pressedLink != null) {
            layoutView.setSelectedConnection(pressedLink);
            layoutView.repaint();
            createBuffersConnectionPopupMenu().show(layoutView, e.getPoint().x, e.getPoint().y);
            return;
        }
        // otherwise just show program editor popup menu
        createFlowEditorPopupMenu().show(layoutView, e.getPoint().x, e.getPoint().y);
    }

    /**
     * The name field is a shared instance. If it is still attached elsewhere it is detached and
     * this call is repeated on the next event cycle, so the removal is processed before the field
     * is placed again; each call adds a new NameEditorListener, which removes itself when editing
     * ends.
     */
    private void viewNameEditor(final JobModule module, final Point point, final String initValue) {
        final ModuleNameTextField nameEditor = ModuleNameTextField.getInstance(flowJobView.getJob().getDict());

        // If the editor is already shown somewhere, remove it and show it again later
        if (nameEditor.getParent() != null) {
            Container parent = nameEditor.getParent();
            parent.remove(nameEditor);
            parent.repaint();
            EventQueue.invokeLater(new Runnable() {

                @Override
                public void run() {
                    viewNameEditor(module, point, initValue);
                }
            });
            return;
        }

        flowJobView.getLayoutView().viewModuleNameEditor(module, point, nameEditor);
        // Add listeners to name editor
        NameEditorListener listener = new NameEditorListener(nameEditor,
                flowJobView.getLayoutView(), module);
        nameEditor.addKeyListener(listener);
        nameEditor.addFocusListener(listener);
        if (initValue != null) {
            nameEditor.setText(initValue);
        }
        String msg = Translator.translateJobEditor("ENTER_NEW_NAME");
        viewInStatusBar(msg);
    }

    /**
     * Focus is requested later, after the field has been added, and a JobParameter is notified in
     * a further nested invokeLater so that the notice is queued behind the focus request.
     */
    private void viewBufferNameEditor(final JobBufferable buffer, Point point) {
        final JTextField nameEditor = flowJobView.getLayoutView().viewBufferNameEditor(buffer);
        // Add listeners to name editor
        BufferNameEditorListener listener = new BufferNameEditorListener(nameEditor,
                flowJobView.getLayoutView(), buffer);
        nameEditor.addKeyListener(listener);
        nameEditor.addFocusListener(listener);
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                nameEditor.requestFocus();
                if (buffer instanceof JobParameter) {
                    EventQueue.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            ((JobParameter) buffer).notifyAboutFocused();
                        }
                    });
                }
            }
        });
    }

    /**
     * ELSE and ENDIF modules are skipped. Right click shows the switch panel; Ctrl+Alt+left
     * toggles each switch against the number chosen in the list: with 5 chosen, a switch at 5
     * becomes 0 and a switch at 0 or 3 becomes 5.
     */
    private void processSwitchChange(JobModule module, boolean showPopup, Point point) {
        if (module == null || module.getName().equals("ELSE")
                || module.getName().equals("ENDIF")) {
            return;
        }
        FlowLayoutView layoutView = flowJobView.getLayoutView();
        if (showPopup) {
            createSwitchPopupMenu(module).show(layoutView, point.x, point.y);
        } else // left-button with CTRL+ALT - just invert from current switch number
        {
            short switchNum = (short) flowJobView.getSwitchesList().getSelectedSwitchNumber();
            for (JobSwitch moduleSwitch : module.getSwitches()) {
                if (moduleSwitch.getValue() == switchNum) {
                    moduleSwitch.setValue((short) 0);
                } else {
                    moduleSwitch.setValue(switchNum);
                }
            }
            JobUndoManager.getInstance().commit(flowJobView.getJob(), FlowJobViewFactory.class);
        }
    }

    /**
     * Updates the selection after a plain or Ctrl press. A press on empty space clears the
     * selection unless Ctrl is held. A plain press on an already selected module is postponed to
     * mouseReleased. Ctrl toggles one module, adding it at the front; a plain press selects it
     * alone, widened to a whole IF branch with its ENDIF, an ELSE branch with its ENDIF, or an
     * ENDIF with its IFTHN parent.
     */
    private void processModuleSelection(JobModule selectedModule, boolean clearOldSelection) {
        FlowLayoutView layoutView = flowJobView.getLayoutView();
        if (selectedModule == null) {
            if (clearOldSelection) {
                layoutView.getJob().setSelectedModules(Collections.EMPTY_LIST);
            }
            return;
        }
        // Show help for selected module
        Xjob xjob = Xjob.getXjob(flowJobView.getJob());
        if (xjob != null && xjob.getHelpView(flowJobView.getJob()) != null) {
            xjob.getHelpView(flowJobView.getJob()).viewHelp(selectedModule);
        }

        // Do not change selection yet if one selected module is pressed.
        if (selectedModule.isSelected() && clearOldSelection) {
            doublySelectedModule = selectedModule;
            return;
        }
        List<JobInstruction> jobInstructions = new ArrayList<JobInstruction>();
        if (clearOldSelection) {
            jobInstructions.add(selectedModule);
        } else {
            jobInstructions.addAll(JobUtilities.getSelectedInstructions(layoutView.getJob()));
            if (selectedModule.isSelected()) {
                jobInstructions.remove(selectedModule);
            } else {
                jobInstructions.add(0, selectedModule);
            }
        }
        if (clearOldSelection && JobUtilities.isCompoundIfthn(selectedModule)) {
            JobIfthnModule ifthn = (JobIfthnModule)selectedModule;
            if (!ifthn.isSelected()) {
                ifthn.fillModules(jobInstructions, JobIfthnModule.Branch.IF);
                jobInstructions.add(ifthn.getEndifModule());
            }
        } else if (clearOldSelection && selectedModule.getName().equals("ELSE")) {
            JobIfthnModule ifthn = selectedModule.getIfthnParent();
            ifthn.fillModules(jobInstructions, JobIfthnModule.Branch.ELSE);
            jobInstructions.add(ifthn.getEndifModule());
        } else if (clearOldSelection && selectedModule.getName().equals("ENDIF")) {
            jobInstructions.add(selectedModule.getIfthnParent());
        }
        layoutView.getJob().setSelectedModules(jobInstructions);
    }

    /**
     * Scrolls by at most k pixels per tick: 250 times a 100 ms delay over 1000 gives 25. The step
     * shrinks with how far the rectangle sticks out: a 40 wide rectangle 20 pixels left of the
     * view moves 25 times 0.5, truncated to 12. Scrolling past the left or top edge grows the
     * panel and shifts the layout origin instead of using negative coordinates.
     */
    private void timerActionPerformed() {
        FlowLayoutView layoutView = flowJobView.getLayoutView();
        JViewport viewPort = (JViewport) layoutView.getParent();
        Rectangle draggedRect = dragView.getDraggedRect();
        Rectangle viewRect = viewPort.getViewRect();

        int panelWidth = layoutView.getWidth();
        int panelHeight = layoutView.getHeight();

        int MAX_SCROLL_RATE = 250;
        float k = (MAX_SCROLL_RATE * moveFlowTimer.getDelay() / 1000.0f);
        int newCursorX = dragView.getCursorX();
        int newCursorY = dragView.getCursorY();
        int dx, dy;
        if (draggedRect.x < viewRect.x) {
            dx = viewRect.x - draggedRect.x;
            dx = (int) (k * Math.min(1, (double) dx / draggedRect.getWidth()));
            newCursorX = dragView.getCursorX() - dx;
            viewRect.x -= dx;
            // If the view would start at -12, the panel grows by 12, the origin x0 and the cursor
            // move 12 to the right, and the view stays at 0, so existing content appears to move
            // right.
            if (viewRect.x < 0) {
                panelWidth -= viewRect.x;
                layoutView.x0 -= viewRect.x;
                newCursorX -= viewRect.x;
                viewRect.x = 0;
            }
        } else if (draggedRect.x + draggedRect.width > viewRect.x + viewRect.width) {
            dx = draggedRect.x + draggedRect.width - viewRect.x - viewRect.width;
            dx = (int) (k * Math.min(1, (double) dx / draggedRect.getWidth()));
            newCursorX = dragView.getCursorX() + dx;
            viewRect.x += dx;
            // Scrolling right or down only widens or heightens the panel as far as the new view
            // edge.
            if (viewRect.x + viewRect.width > panelWidth) {
                panelWidth = viewRect.x + viewRect.width;
            }
        }

        if (draggedRect.y < viewRect.y) {
            dy = viewRect.y - draggedRect.y;
            dy = (int) (k * Math.min(1, (double) dy / draggedRect.getHeight()));
            newCursorY = dragView.getCursorY() - dy;
            viewRect.y -= dy;
            if (viewRect.y < 0) {
                panelHeight -= viewRect.y;
                layoutView.y0 -= viewRect.y;
                newCursorY -= viewRect.y;
                viewRect.y = 0;
            }
        } else if (draggedRect.y + draggedRect.height > viewRect.y + viewRect.height) {
            dy = draggedRect.y + draggedRect.height - viewRect.y - viewRect.height;
            dy = (int) (k * Math.min(1, (double) dy / draggedRect.getHeight()));
            newCursorY = dragView.getCursorY() + dy;
            viewRect.y += dy;
            if (viewRect.y + viewRect.height > panelHeight) {
                panelHeight = viewRect.y + viewRect.height;
            }
        }

        // The cursor moves with the view so the dragged shape keeps its place on screen; the panel
        // size is applied before the view position so the new position lies inside the enlarged
        // panel.
        dragView.setCursorLocation(layoutView, newCursorX, newCursorY);
        layoutView.setPreferredSize(new Dimension(panelWidth, panelHeight));
        layoutView.setSize(layoutView.getPreferredSize());
        viewPort.getParent().repaint();
        viewPort.setViewPosition(viewRect.getLocation());

    }

    /**
     * Walks the parent chain of the current view to the first Frame, used as owner of the procs
     * dialog; null without a view or frame.
     */
    private Frame getXjobFrame() {
        if (flowJobView == null) {
            return null;
        }
        Component parent = flowJobView.getParent();
        while (parent != null) {
            if (parent instanceof Frame) {
                return (Frame) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Skips when the bar already shows the same text, which matters because mouseMoved posts an
     * empty message on every move over an auxiliary buffer.
     */
    private void viewInStatusBar(String message) {
        Xjob xjob = Xjob.getXjob(flowJobView.getJob());
        if (xjob == null) {
            return;
        }
        XjobStatusBar statusBar = xjob.getStatusBar();
        if (statusBar == null) {
            return;
        }
        if (!statusBar.getMessage().equals(message)) {
            statusBar.viewMessage(message, 2000);
        }
    }

    /**
     * Keys of actionsMap. The connection-owner actions and the checkpoint action are not listed
     * because the popups create them directly.
     */
    public enum ActionType {
        AddUndefModule, AddComment, RenameModule, CommentModules, UncommentModules,
        CutModules, CopyModules, PasteModules, DuplicateModules, DeleteModules,
        EditIfthn, ViewModuleHelp, ViewModuleQEDHelp, ViewRepairFacility,
        ShowLibsArea, ShowSwitches, ShowBuffers, ShowAbbreviations,
        ShowWarnings, ShowComments, ShowLoops, ShowCommented, ShowProcsDialog, CheckJob,
        OpenHelpAction, HighlightLibraries, HighlightXPSID, DeleteBuffersConnection,
        LinkCommentBox, UnlinkCommentBox,
        ChangeModuleColor, ChooseUndefModuleColor, ChooseModuleHighlightColor,
        ChooseLibraryHighlightColor, DontTouchScrollBar, ArrangeFlowLayout,
        ViewModuleProperty, SetFirstModule, UnsetFirstModule, ChooseModuleWithoutDefaultCodingColor
    }
    /**
     * Enters ADD_UNDEF_MODULE_MODE without a drag view; the shape appears on the next mouse move
     * and is placed by a left click.
     */
    private class AddUndefModuleAction extends FlowAction {

        AddUndefModuleAction() {
            putValue(Action.NAME, Translator.translateJobEditor("NEW_MODULE"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.NEW_ICON_16);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (flowJobView == null) {
                return;
            }
            if (mode != ActionMode.NO_ACTIONS_MODE) {
                return;
            }
            dragView = null;
            flowJobView.getLayoutView().requestFocus();
            mode = ActionMode.ADD_UNDEF_MODULE_MODE;
        }
    }

    /**
     * Enters ADD_COMMENT; a new box follows the mouse from the next move and is placed on left
     * release, and the status bar explains this.
     */
    private class AddCommentAction extends FlowAction {

        AddCommentAction() {
            putValue(Action.NAME, Translator.translateJobEditor("ADD_COMMENT_TEXT"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.TEXT_ICON_16);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (flowJobView == null) {
                return;
            }
            if (mode != ActionMode.NO_ACTIONS_MODE) {
                return;
            }
            dragView = null;
            flowJobView.getLayoutView().requestFocus();
            mode = ActionMode.ADD_COMMENT;
            viewInStatusBar(Translator.translateJobEditor("DRAG_DROP_COMMENT"));
        }
    }

    /**
     * Opens the name editor for the popup's module; a null point is passed because the action
     * comes from a menu.
     */
    private class RenameModuleAction extends FlowAction {

        RenameModuleAction() {
            putValue(Action.NAME, Translator.translateJobEditor("RENAME"));
            putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("SHIFT_MB1"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.RENAME_ICON_16);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (mode != ActionMode.NO_ACTIONS_MODE) {
                return;
            }
            if (actionModule == null) {
                return;
            }
            viewNameEditor(actionModule, null, null);
        }
    }

    /**
     * Target rule shared by the module actions below: the popup's module alone when it is not
     * selected, otherwise the whole selection. Without the first case a right click on an
     * unselected module would act on an unrelated selection.
     */
    private class CommentModulesAction extends FlowAction {

        CommentModulesAction() {
            putValue(Action.NAME, Translator.translateJobEditor("COMMENT"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.COMMENT_BLOCK_ICON_16);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (mode != ActionMode.NO_ACTIONS_MODE) {
                return;
            }
            FlowLayoutView layoutView = flowJobView.getLayoutView();
            List<JobModule> commentModules;
            if (actionModule != null && !actionModule.isSelected()) {
                commentModules = new ArrayList<JobModule>(1);
                commentModules.add(actionModule);
            } else {
                commentModules = JobUtilities.getSelectedModules(flowJobView.getLayoutView().getJob());
            }
            FlowOperations.commentOutInstructions(layoutView.getJob(), commentModules, true);
            JobUndoManager.getInstance().commit(layoutView.getJob(), FlowJobViewFactory.class);
            layoutView.validateBounds();
            layoutView.repaint();
        }
    }

    /**
     * Same targeting as CommentModulesAction, with the comment-out flag false.
     */
    private class UncommentModulesAction extends FlowAction {

        UncommentModulesAction() {
            putValue(Action.NAME, Translator.translateJobEditor("UNCOMMENT"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.UNCOMMENT_BLOCK_ICON_16);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (mode != ActionMode.NO_ACTIONS_MODE) {
                return;
            }
            FlowLayoutView layoutView = flowJobView.getLayoutView();
            List<JobModule> commentModules;
            if (actionModule != null && !actionModule.isSelected()) {
                commentModules = new ArrayList<JobModule>(1);
                commentModules.add(actionModule);
            } else {
                commentModules = JobUtilities.getSelectedModules(flowJobView.getLayoutView().getJob());
            }
            FlowOperations.commentOutInstructions(layoutView.getJob(), commentModules, false);
            JobUndoManager.getInstance().commit(layoutView.getJob(), FlowJobViewFactory.class);
            layoutView.validateBounds();
            layoutView.repaint();
        }
    }

    /**
     * Duplicates the targets before removing them, so the clipboard holds independent copies, and
     * enables Paste.
     */
    private class CutModulesAction extends FlowAction {

        CutModulesAction() {
            putValue(Action.NAME, Translator.translateJobEditor("CUT"));
            putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("CUT"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.CUT_ICON_16);
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (flowJobView == null) {
                return;
            }
            if (mode != ActionMode.NO_ACTIONS_MODE) {
                return;
            }
            FlowLayoutView layoutView = flowJobView.getLayoutView();
            List<JobModule> cutModules;
            if (actionModule != null && !actionModule.isSelected()) {
                cutModules = new ArrayList<JobModule>(1);
                cutModules.add(actionModule);
            } else {
                cutModules = JobUtilities.getSelectedModules(flowJobView.getLayoutView().getJob());
            }
            if (!cutModules.isEmpty()) {
                copiedModules = FlowOperations.duplicateModules(cutModules);
                getAction(ActionType.PasteModules).setEnabled(!copiedModules.isEmpty());
                FlowOperations.removeInstructions(cutModules);
                JobUndoManager.getInstance().commit(layoutView.getJob(), FlowJobViewFactory.class);
                layoutView.validateBounds();
                layoutView.repaint();
            }
        }
    }

    /**
     * Duplicates the targets into the clipboard and enables Paste; the job is not changed, so
     * there is no commit.
     */
    private class CopyModulesAction extends FlowAction {

        CopyModulesAction() {
            putValue(Action.NAME, Translator.translateJobEditor("COPY"));
            putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("COPY"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.COPY_ICON_16);
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (flowJobView == null) {
                return;
            }
            if (mode != ActionMode.NO_ACTIONS_MODE) {
                return;
            }
            List<JobModule> modules;
            if (actionModule != null && !actionModule.isSelected()) {
                modules = new ArrayList<JobModule>(1);
                modules.add(actionModule);
            } else {
                modules = JobUtilities.getSelectedModules(flowJobView.getLayoutView().getJob());
            }
            if (!modules.isEmpty()) {
                copiedModules = FlowOperations.duplicateModules(modules);
                getAction(ActionType.PasteModules).setEnabled(!copiedModules.isEmpty());
            }
        }
    }

    /**
     * Disabled until the first copy. Enters paste mode; the drag view is built on the next move
     * from the clipboard and placed by a left click.
     */
    private class PasteModulesAction extends FlowAction {

        PasteModulesAction() {
            putValue(Action.NAME, Translator.translateJobEditor("PASTE"));
            putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("PASTE"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.PASTE_ICON_16);
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (flowJobView == null) {
                return;
            }
            if (mode != ActionMode.NO_ACTIONS_MODE) {
                return;
            }
            if (copiedModules != null && !copiedModules.isEmpty()) {
                dragView = null;
                flowJobView.getLayoutView().requestFocus();
                mode = ActionMode.MOVE_COPIED_MODULES_NODE;
            }
        }
    }

    /**
     * Copies the targets and enters paste mode at once, so the duplicates follow the mouse until
     * placed.
     */
    private class DuplicateModulesAction extends FlowAction {

        DuplicateModulesAction() {
            putValue(Action.NAME, Translator.translateJobEditor("DUPLICATE"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.COPY_ICON_16);
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (flowJobView == null) {
                return;
            }
            if (mode != ActionMode.NO_ACTIONS_MODE) {
                return;
            }
            List<JobModule> modules;
            if (actionModule != null && !actionModule.isSelected()) {
                modules = new ArrayList<JobModule>(1);
                modules.add(actionModule);
            } else {
                modules = JobUtilities.getSelectedModules(flowJobView.getLayoutView().getJob());
            }
            if (!modules.isEmpty()) {
                copiedModules = FlowOperations.duplicateModules(modules);
                getAction(ActionType.PasteModules).setEnabled(!copiedModules.isEmpty());
                flowJobView.getLayoutView().requestFocus();
                dragView = null;
                mode = ActionMode.MOVE_COPIED_MODULES_NODE;
            }
        }
    }

    /**
     * Deletes the popup's comment box if there is one; otherwise the popup's unselected module;
     * otherwise the selected instructions together with the selected comment box. Nothing targeted
     * means no commit.
     */
    private class DeleteModulesAction extends FlowAction {

        private static final long serialVersionUID = 9011807918217860881L;

        DeleteModulesAction() {
            putValue(Action.NAME, Translator.translateJobEditor("DELETE"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.DELETE_ICON_16);
            KeyStroke k1 = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
            KeyStroke k2 = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0);
            putValue("AcceleratorKeys", k1, k2);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            if ((flowJobView == null) || (mode != ActionMode.NO_ACTIONS_MODE)) {
                return;
            }
            Collection<JobInstruction> jobInstructions = null;
            JobCommentBox commentBoxToRemove = null;

            if (actionCommentBox != null) {
                commentBoxToRemove = actionCommentBox;
            } else if (actionModule != null && !actionModule.isSelected()) {
                jobInstructions = new ArrayList<JobInstruction>(1);
                jobInstructions.add(actionModule);
            } else {
                jobInstructions = JobUtilities.getSelectedInstructions(flowJobView.getLayoutView().getJob());
                commentBoxToRemove = flowJobView.getLayoutView().getCommentBoxView().getSelectedCommentBox();
            }
            if ((jobInstructions == null || jobInstructions.isEmpty()) && commentBoxToRemove == null) {
                return;
            }
            if (jobInstructions != null && !jobInstructions.isEmpty()) {
                FlowOperations.removeInstructions(jobInstructions);
            }
            if (commentBoxToRemove != null && commentBoxToRemove.getParent() instanceof JobCommentable) {
                ((JobCommentable) commentBoxToRemove.getParent()).removeComment(commentBoxToRemove);
            }
            JobUndoManager.getInstance().commit(flowJobView.getJob(), FlowJobViewFactory.class);
            flowJobView.getLayoutView().validateBounds();
            flowJobView.getLayoutView().repaint();
        }
    }

    /**
     * Starts IFTHN branch editing: a compound IFTHN edits its IF branch, an ELSE edits its block's
     * ELSE branch, and any other module is ignored. The layout is told which modules may be edited
     * and the hand cursor shows the mode.
     */
    private class EditIfthnAction extends FlowAction {

        EditIfthnAction() {
            putValue(Action.NAME, Translator.translateJobEditor("EDIT_CONTENT"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (flowJobView == null) {
                return;
            }
            if (mode != ActionMode.NO_ACTIONS_MODE) {
                return;
            }
            if (actionModule == null) {
                return;
            }
            JobIfthnModule ifthn = null;
            JobIfthnModule.Branch branch = JobIfthnModule.Branch.NONE;
            if (JobUtilities.isCompoundIfthn(actionModule)) {
                ifthn = (JobIfthnModule) actionModule;
                branch = JobIfthnModule.Branch.IF;
            } else if (actionModule.getName().equals("ELSE")) {
                ifthn = actionModule.getIfthnParent();
                branch = JobIfthnModule.Branch.ELSE;
            }
            if (ifthn == null) {
                return;
            }
            editedIfthn = ifthn;
            editedBranch = branch;
            flowJobView.getLayoutView().setEditableModules(IfthnOperations.startIfthnEdit(ifthn, branch));
            flowJobView.getLayoutView().repaint();
            flowJobView.getLayoutView().setCursor( Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) );
            flowJobView.getLayoutView().requestFocus();
            mode = ActionMode.EDIT_IFTHN_MODE;
        }
    }

    /**
     * Help for the popup's module, or else the first selected module; the same choice is used by
     * the Wiki and properties actions below.
     */
    private class ViewModuleHelpAction extends FlowAction {

        ViewModuleHelpAction() {
            putValue(Action.NAME, Translator.translateJobEditor("HELP"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.INFORMATION_ICON_16);
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (flowJobView == null) {
                return;
            }
            if (mode != ActionMode.NO_ACTIONS_MODE) {
                return;
            }
            JobModule module;
            if (actionModule != null) {
                module = actionModule;
            } else {
                List<JobModule> modules = JobUtilities.getSelectedModules(flowJobView.getLayoutView().getJob());
                if (modules.isEmpty()) {
                    return;
                }
                module = modules.get(0);
            }
            Xjob xjob = Xjob.getXjob(module.getJob());
            if (xjob != null  &&  xjob.getHelpView(module.getJob()) != null) {
                xjob.getHelpView(module.getJob()).viewExternalHelp(module);
            }
        }
    }

    /**
     * Disabled when constructed; nothing here enables it.
     */
    private class ViewModuleQEDHelpAction extends FlowAction {

        ViewModuleQEDHelpAction() {
            putValue(Action.NAME, "Wiki");
            putValue(Action.SMALL_ICON, JobEditorResourceManager.INFORMATION_ICON_16);
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (flowJobView == null) {
                return;
            }
            if (mode != ActionMode.NO_ACTIONS_MODE) {
                return;
            }
            JobModule module;
            if (actionModule != null) {
                module = actionModule;
            } else {
                List<JobModule> modules = JobUtilities.getSelectedModules(flowJobView.getLayoutView().getJob());
                if (modules.isEmpty()) {
                    return;
                }
                module = modules.get(0);
            }
            Xjob xjob = Xjob.getXjob(module.getJob());
            if (xjob != null  &&  xjob.getHelpView(module.getJob()) != null) {
                xjob.getHelpView(module.getJob()).viewQEDHelp(module);
            }
        }
    }

    private class ViewModulePropertyAction extends FlowAction {

        ViewModulePropertyAction() {
            putValue(Action.NAME, Translator.translateJobEditor("PROPERTIES"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.PROPERTIES_ICON_16);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (flowJobView == null) {
                return;
            }
            if (mode != ActionMode.NO_ACTIONS_MODE) {
                return;
            }
            JobModule module;
            if (actionModule != null) {
                module = actionModule;
            } else {
                List<JobModule> modules = JobUtilities.getSelectedModules(flowJobView.getLayoutView().getJob());
                if (modules.isEmpty()) {
                    return;
                }
                module = modules.get(0);
            }
            Xjob xjob = Xjob.getXjob(module.getJob());
            if (xjob != null  &&  xjob.getHelpView(module.getJob()) != null) {
                xjob.getHelpView(module.getJob()).viewDtHelp(module);
            }
        }
    }

    /**
     * Refreshes the shared repair-facility dialog with the current job before showing it.
     */
    private class ViewRepairFacilityAction extends FlowAction {

        ViewRepairFacilityAction() {
            putValue(Action.NAME, Translator.translateJobEditor("REPAIR_FACILITY"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.CONFIG_ICON_16);
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (flowJobView == null) {
                return;
            }
            if (mode != ActionMode.NO_ACTIONS_MODE) {
                return;
            }
            Xjob.getRepairFacilityDialog().refresh(flowJobView.getJob());
            Xjob.getRepairFacilityDialog().setVisible(true);
        }
    }

    /**
     * Rebuilds the layout through FlowConnector; an InfiniteLoopException is printed and the
     * comments and bounds are still refreshed.
     */
    private class ArrangeFlowLayoutAction extends FlowAction {

        ArrangeFlowLayoutAction() {
            putValue(Action.NAME, Translator.translateJobEditor("ARRANGE_LAYOUT"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.FLOW_CHART_ICON_16);
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (flowJobView == null) {
                return;
            }
            if (mode != ActionMode.NO_ACTIONS_MODE) {
                return;
            }
            try {
                FlowConnector.getInstance().joinJob(flowJobView.getJob(), true);
            } catch (InfiniteLoopException e1) {
                e1.printStackTrace();
            }
            flowJobView.getLayoutView().arrangeComments();
            flowJobView.getLayoutView().validateBounds();
        }
    }

    /**
     * Like the other show actions below, it reacts only when fired by a button and copies that
     * button's selected state into its factory property.
     */
    private class ShowLibAreaAction extends FlowAction {

        ShowLibAreaAction() {
            putValue(Action.NAME, Translator.translateJobEditor("SHOW_LIBRARIES"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            AbstractButton source;
            if (!(e.getSource() instanceof AbstractButton)) {
                return;
            }
            source = (AbstractButton) e.getSource();
            jobViewFactory.putProperty(FlowPropertyType.LibrariesVisible, Boolean.valueOf(source.isSelected()));
        }
    }

    private class ShowSwitchesAction extends FlowAction {

        private static final long serialVersionUID = -3989575723422214466L;

        ShowSwitchesAction() {
            putValue(Action.NAME, Translator.translateJobEditor("SHOW_SWITCHES"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            AbstractButton source;
            if (!(e.getSource() instanceof AbstractButton)) {
                return;
            }
            source = (AbstractButton) e.getSource();
            jobViewFactory.putProperty(FlowPropertyType.SwitchesVisible, Boolean.valueOf(source.isSelected()));
        }
    }

    private class ShowBuffersAction extends FlowAction {

        ShowBuffersAction() {
            putValue(Action.NAME, Translator.translateJobEditor("SHOW_BUFFER_NAMES"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            AbstractButton source;
            if (!(e.getSource() instanceof AbstractButton)) {
                return;
            }
            source = (AbstractButton) e.getSource();
            jobViewFactory.putProperty(FlowPropertyType.BuffersVisible, Boolean.valueOf(source.isSelected()));
        }
    }

    private class ShowAbbreviationsAction extends FlowAction {

        ShowAbbreviationsAction() {
            putValue(Action.NAME, Translator.translateJobEditor("SHOW_OPTION_ABBREVIATIONS"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            AbstractButton source;
            if (!(e.getSource() instanceof AbstractButton)) {
                return;
            }
            source = (AbstractButton) e.getSource();
            jobViewFactory.putProperty(FlowPropertyType.AbbreviationsVisible, Boolean.valueOf(source.isSelected()));
        }
    }

    private class ShowWarningsAction extends FlowAction {

        ShowWarningsAction() {
            putValue(Action.NAME, Translator.translateJobEditor("SHOW_WARNING_SIGNS"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            AbstractButton source;
            if (!(e.getSource() instanceof AbstractButton)) {
                return;
            }
            source = (AbstractButton) e.getSource();
            jobViewFactory.putProperty(FlowPropertyType.WarningsVisible, Boolean.valueOf(source.isSelected()));
        }
    }

    /**
     * This action enables or disables displaying of comment boxes in the flow
     * layout view.
     *
     */
    private class ShowCommentsAction extends FlowAction {

        private static final long serialVersionUID = -1686946368477016868L;

        ShowCommentsAction() {
            putValue(Action.NAME, Translator.translateJobEditor("SHOW_COMMENTS"));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            AbstractButton source;
            if (!(event.getSource() instanceof AbstractButton)) {
                return;
            }
            source = (AbstractButton) event.getSource();
            jobViewFactory.putProperty(FlowPropertyType.CommentsVisible, Boolean.valueOf(source.isSelected()));
        }
    }

    private class ShowLoopsAction extends FlowAction {

        private static final long serialVersionUID = -1686946361477016868L;

        ShowLoopsAction() {
            putValue(Action.NAME, Translator.translateJobEditor("SHOW_LOOPS"));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            AbstractButton source;
            if (!(event.getSource() instanceof AbstractButton)) {
                return;
            }
            source = (AbstractButton) event.getSource();
            jobViewFactory.putProperty(FlowPropertyType.LoopsVisible, Boolean.valueOf(source.isSelected()));
        }
    }

    private class ShowCommentedAction extends FlowAction {

        private static final long serialVersionUID = -1686946361477016868L;

        ShowCommentedAction() {
            putValue(Action.NAME, Translator.translateJobEditor("SHOW_COMMENTED_OUT_MODULES"));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            AbstractButton source;
            if (!(event.getSource() instanceof AbstractButton)) {
                return;
            }
            source = (AbstractButton) event.getSource();
            jobViewFactory.putProperty(FlowPropertyType.CommentedVisible, Boolean.valueOf(source.isSelected()));
        }
    }

    /**
     * Only sets ProcsDialogVisible to true, rather than calling setProcsDialogVisible.
     */
    private class ShowProcsDialogAction extends FlowAction {

        ShowProcsDialogAction() {
            putValue(Action.NAME, Translator.translateJobEditor("EDIT_PROCESS"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            jobViewFactory.putProperty(FlowPropertyType.ProcsDialogVisible, Boolean.TRUE);
        }
    }

    private class DontTouchScrollBarAction extends FlowAction {

        DontTouchScrollBarAction() {
            putValue(Action.NAME, Translator.translateJobEditor("FOCUS_DEPENDENT_LIBRARIES"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            AbstractButton source;
            if (!(e.getSource() instanceof AbstractButton)) {
                return;
            }
            source = (AbstractButton) e.getSource();
            jobViewFactory.putProperty(FlowPropertyType.DontTouchScrollBar, Boolean.valueOf(source.isSelected()));
        }
    }

    /**
     * Looks for the help PDF under the root from the cluster.alt_root system property, the current
     * dictionary level and doc/modules: for root R, level 3 and separator "/" the file is
     * R/lv3/doc/modules/PROCS.pdf. A missing file is only reported on standard output.
     */
    private class OpenHelpAction extends FlowAction {

        OpenHelpAction() {
            // Put an action when someone press an help button.
            // This action must open pdf file with name "PROCS" from folder 'doc/modules'
            putValue(Action.NAME, "");
            putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("OPEN_THE_HELP_FOR_THE_PROCS"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.HELP_ICON_22);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String altRoot = System.getProperty("cluster.alt_root");
            String level = DictionariesManager.getInstance().getCurrentLevel();
            String sep = System.getProperty("file.separator");
            String path = altRoot+sep+"lv"+level+sep+"doc"+sep+"modules"+sep;
            // file name
            final String fileName = "PROCS";
            FilenameFilter fileNameFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.matches(fileName+".*\\.pdf");
                }
            };

            // just PROCS
            if (!new File(path+fileName+".pdf").exists()) {
                System.out.println("Cannot open help file "+path+fileName+".pdf: (there is no such file).");
                System.out.println("Look for a provisional documentation...");
            }
            else{
                path = path+fileName+".pdf";

                // Runs the configured PDF reader with the file path through the output console; an
                // IOException is shown as a violation message.
                try {
                    String[] commandArray = {
                        (String) XjobModel.getInstance().getProperty(XjobPropertyType.PDFReader),
                        path };
                    OutputConsole.getInstance().executeCommand(commandArray, false, true);
                } catch (IOException ex) {
                    flowJobView.showViolationMessage(Translator.translateJobEditor("CANNOT_OPEN_HELP_FILE") + " " + path + ":\n" + ex.getMessage(), false);
                }
            }

        }
    }

    /**
     * Clears old marks, runs job.check and marks the first violation returned. No violation shows
     * the all-clear message; otherwise the violation's type chooses where to mark it and which
     * message to show.
     */
    private class CheckJobAction extends FlowAction {

        CheckJobAction() {
            putValue(Action.NAME, "");
            putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("CHECK_THE_JOB"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.OK_ICON_16);
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            Job job = flowJobView.getJob();
            FlowLayoutView layoutView = flowJobView.getLayoutView();
            layoutView.removeAllIcons();
            layoutView.repaint();
            JobFlowViolation violation = job.check();
            if (violation == null) {
                flowJobView.showViolationMessage(Translator.translateJobEditor("EVERYTHING_IS_OK"), false);
                return;
            }
         

            switch (violation.getType()) {
            case JOB_VALUE_VIOLATION:
            
                // A module held directly by the job is shown in the libraries area, which is made
                // visible first; any other module is marked on the layout.
                JobModule module = (JobModule) violation.getJobObject();
                if (module.getParent() == job) {
                    jobViewFactory.putProperty(FlowPropertyType.LibrariesVisible, Boolean.TRUE);
                    flowJobView.outloopView.showViolationAt((JobInstruction) violation.getJobObject());
                    flowJobView.showViolationMessage(Translator.translateJobEditor("SOME_MODULES_OR_LIBRARIES"), true);
                } else {
                    layoutView.showViolationAt(module);
                    flowJobView.showViolationMessage(Translator.translateJobEditor("SOME_MODULES_HAVE_NOT_BEEN_SET"), true);
                }
                
                break;

            case NON_LINKED_INPUT:
                layoutView.showViolationAt((JobBufferable) violation.getJobObject());
                flowJobView.showViolationMessage(Translator.translateJobEditor("SOME_INPUTS_HAVE_NOT_BEEN"), true);
                break;

            // The data is the loop that must be called; its number is put into the message and the
            // procs field is marked.
            case LOOP_OUT_OF_PROCS:
                JobBufferable buffer = (JobBufferable) violation.getJobObject();
                layoutView.showViolationAt(buffer);
                layoutView.showProcsCallLoop(buffer.getOwner());
                JobLoop loop = (JobLoop) violation.getData();
                flowJobView.showViolationMessage(String.format(Translator.translateJobEditor("LOOP_%S_MUST_APPEAR"), loop.getNumber()), true);
                flowJobView.setViolationAtProcsVisible(true);
                break;

            case BROKEN_LIBRARY:
                jobViewFactory.putProperty(FlowPropertyType.LibrariesVisible, Boolean.TRUE);
                flowJobView.outloopView.showViolationAt((JobInstruction) violation.getJobObject());
                flowJobView.showViolationMessage(Translator.translateJobEditor("SOME_LIBRARIES_HAVE_NOT"), true);
                break;

            case BROKEN_READ:
                jobViewFactory.putProperty(FlowPropertyType.LibrariesVisible, Boolean.TRUE);
                flowJobView.outloopView.showViolationAt((JobInstruction) violation.getJobObject());
                flowJobView.showViolationMessage(Translator.translateJobEditor("SOME_READ_INSTRUCTIONS"), true);
                break;

            case BROKEN_PATCHLIST:
            case BROKEN_PATCH:
                jobViewFactory.putProperty(FlowPropertyType.LibrariesVisible, Boolean.TRUE);
                flowJobView.outloopView.showViolationAt((JobInstruction) violation.getJobObject());
                flowJobView.showViolationMessage(Translator.translateJobEditor("SOME_PATCH_INSTRUCTIONS"), true);
                break;

            case DUPLICATE_PATCH_TYPE:
                jobViewFactory.putProperty(FlowPropertyType.LibrariesVisible, Boolean.TRUE);
                flowJobView.outloopView.showViolationAt((JobInstruction) violation.getJobObject());
                flowJobView.showViolationMessage(Translator.translateJobEditor("DUPLICATE_PATCH_INSTRUCTION"), true);
                break;

            case PROCS_SYNTAX_VIOLATION:
                flowJobView.showViolationMessage(Translator.translateJobEditor("PROCESS_CARD_SYNTAX"), true);
                flowJobView.setViolationAtProcsVisible(true);
                break;

            case WRONG_IFTHN_COMPONENT:
                flowJobView.showViolationMessage(Translator.translateJobEditor("SOME_MODULES_ARE_NOT_ACCEPTED"), true);
                layoutView.showViolationAt((JobModule) violation.getJobObject());
                break;

            // The data holds the output buffer at index 0 and the input buffer at index 1; both
            // owners are named in the message and the input is marked.
            case STORE_MISSED:
                @SuppressWarnings("unchecked")
                List<JobBufferable> buffers = (List<JobBufferable>) violation.getData();
                JobBufferable output = buffers.get(0);
                JobBufferable input = buffers.get(1);
                flowJobView.showViolationMessage(String.format(Translator.translateJobEditor("STORE_IS_NECESSARY"),
                        output.getOwner().getName(), input.getOwner().getName()), true);
                layoutView.showViolationAt(input);
                break;

            }

            flowJobView.repaint();
            layoutView.requestFocus();
        }
    }

    /**
     * Selects the libraries used by the targeted modules together with those modules. Targeting
     * follows CommentModulesAction.
     */
    private class HighlightLibrariesAction extends FlowAction {

        HighlightLibrariesAction() {
            putValue(Action.NAME, Translator.translateJobEditor("LIBRARIES"));
        }

        /**
         * Visitor for job values that collects the instruction of each library referenced by a
         * library parameter; a library that is not itself an instruction contributes its parent
         * instruction.
         */
        class FindLibriAction implements JobValue.JobValueAction {

            Set<JobInstruction> libInstructions = new HashSet<JobInstruction>();

            @Override
            public boolean processJobValue(JobValue jv) throws Exception {
                if (!(jv.getDtObject() instanceof DtParLibrary)) {
                    return false;
                }
                try {
                    // The value is read as a byte, so a non-number or one outside -128..127 such
                    // as "200" throws and is ignored by the empty catch.
                    byte number = Byte.parseByte(((JobParameter) jv).getValue());
                    JobLibrary lib = flowJobView.getJob().findLibrary(((DtParLibrary) jv.getDtObject()).getLIBRI(), number);
                    if (lib == null) {
                        return false;
                    }
                    if (lib instanceof JobInstruction) {
                        libInstructions.add((JobInstruction) lib);
                    } else {
                        if (lib.getParent() instanceof JobInstruction) {
                            libInstructions.add((JobInstruction) lib.getParent());
                        }
                    }
                } catch (NumberFormatException e) {
                }
                return false;
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (flowJobView == null) {
                return;
            }
            if (mode != ActionMode.NO_ACTIONS_MODE) {
                return;
            }
            Collection<JobInstruction> jobInstructions;
            if (actionModule != null && !actionModule.isSelected()) {
                jobInstructions = new ArrayList<JobInstruction>(1);
                jobInstructions.add(actionModule);
            } else {
                jobInstructions = JobUtilities.getSelectedInstructions(flowJobView.getLayoutView().getJob());
            }
            if (jobInstructions.isEmpty()) {
                return;
            }
            FindLibriAction findAction = new FindLibriAction();
            for (JobInstruction instr : jobInstructions) {
                if (instr instanceof JobModule) {
                    JobValue.passAndDo(((JobModule) instr).getGroups(), findAction, false);
                }
            }
            // The source modules join the set, so the selection shows them together with their
            // libraries; the set removes duplicates.
            for (JobInstruction instr : jobInstructions) {
                if (instr instanceof JobModule) {
                    findAction.libInstructions.add(instr);
                }
            }
            flowJobView.getJob().setSelectedModules(findAction.libInstructions);
        }
    }

    /**
     * Replaces the selection with the nearest XPSID module of each targeted module; modules
     * without one add nothing, so the selection may become empty.
     */
    private class HighlightXPSIDAction extends FlowAction {

        HighlightXPSIDAction() {
            putValue(Action.NAME, Translator.translateJobEditor("NEAREST_XPSID"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (flowJobView == null) {
                return;
            }
            if (mode != ActionMode.NO_ACTIONS_MODE) {
                return;
            }
            Collection<JobInstruction> jobInstructions;
            if (actionModule != null && !actionModule.isSelected()) {
                jobInstructions = new ArrayList<JobInstruction>(1);
                jobInstructions.add(actionModule);
            } else {
                jobInstructions = JobUtilities.getSelectedInstructions(flowJobView.getLayoutView().getJob());
            }
            List<JobModule> modules = new ArrayList<JobModule>();
            if (jobInstructions.isEmpty()) {
                return;
            }
            for (JobInstruction instr : jobInstructions) {
                if (instr instanceof JobModule) {
                    JobModule mod = FlowOperations.getNearestXPSIDModule((JobModule)instr);
                    if (mod != null) {
                        modules.add(mod);
                    }
                }
            }
            flowJobView.getJob().setSelectedModules(modules);
        }
    }

    /**
     * Disconnects the connection chosen by the connection popup and commits.
     */
    private class DeleteBuffersConnectionAction extends FlowAction {

        DeleteBuffersConnectionAction() {
            putValue(Action.NAME, Translator.translateJobEditor("DELETE"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.DELETE_ICON_16);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (flowJobView == null) {
                return;
            }
            BuffersConnection buffersConnection = flowJobView.getLayoutView().getSelectedConnection();
            if (buffersConnection == null) {
                return;
            }
            FlowOperations.disconnectBuffers(buffersConnection.getInput(), buffersConnection.getOutput());
            JobUndoManager.getInstance().commit(flowJobView.getJob(), FlowJobViewFactory.class);
            flowJobView.getLayoutView().repaint();
        }
    }

    /**
     * Selects the owner of the selected connection's output buffer.
     */
    private class ShowInputModuleAction extends FlowAction {

        ShowInputModuleAction() {
            putValue(Action.NAME, Translator.translateJobEditor("SHOW_INPUT_MODULE"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (flowJobView == null) {
                return;
            }
            BuffersConnection buffersConnection = flowJobView.getLayoutView().getSelectedConnection();
            if (buffersConnection == null) {
                return;
            }
            Job job = flowJobView.getJob();
            ArrayList<JobInstruction> list = new ArrayList<JobInstruction>(1);
            list.add(buffersConnection.getOutput().getOwner());
            job.setSelectedModules(list);
        }
    }

    /**
     * Selects the owner of the selected connection's input buffer.
     */
    private class ShowOutputModuleAction extends FlowAction {

        ShowOutputModuleAction() {
            putValue(Action.NAME, Translator.translateJobEditor("SHOW_OUTPUT_MODULE"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (flowJobView == null) {
                return;
            }
            BuffersConnection buffersConnection = flowJobView.getLayoutView().getSelectedConnection();
            if (buffersConnection == null) {
                return;
            }
            Job job = flowJobView.getJob();
            List<JobInstruction> list = new ArrayList<JobInstruction>(1);
            list.add(buffersConnection.getInput().getOwner());
            job.setSelectedModules(list);
        }
    }

    /**
     * Inserts the dictionary module with this fixed name at the cell of the first target module,
     * connected after that module's output, and selects it. Targeting follows
     * CommentModulesAction; if the dictionary has no such module nothing happens.
     */
    private class AddCheckPointModuleAction extends FlowAction {

        AddCheckPointModuleAction() {
            putValue(Action.NAME, Translator.translateJobEditor("SET_CHECKPOINT"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.CHECKPOINT_ICON_16);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (flowJobView == null) {
                return;
            }
            Job job = flowJobView.getLayoutView().getJob();
            Collection<JobInstruction> jobInstructions;
            if (actionModule != null && !actionModule.isSelected()) {
                jobInstructions = new ArrayList<JobInstruction>(1);
                jobInstructions.add(actionModule);
            } else {
                jobInstructions = JobUtilities.getSelectedInstructions(job);
            }
            if (jobInstructions.isEmpty()) {
                return;
            }
            int mx = ((JobModule) (jobInstructions.toArray()[0])).getX();
            int my = ((JobModule) (jobInstructions.toArray()[0])).getY();
            boolean ld = false;
            JobMainBuffer jobMainBuffer = ((JobModule) (jobInstructions.toArray()[0])).getOutput();
            DtModule dtm = job.getDict().getModule("CHPNT");
            if (dtm == null) {
                return;
            }
            JobModule newModule = FlowOperations.insertModule(job, dtm, jobMainBuffer, true, mx, my, ld);
            JobUndoManager.getInstance().commit(job, FlowJobViewFactory.class);
            if (newModule != null) {
                List<JobModule> selectedModules = new ArrayList<JobModule>(1);
                selectedModules.add(newModule);
                job.setSelectedModules(selectedModules);
            }
        }
    }

    /**
     * Enters LINK_COMMENT with a hand cursor; the next press in mousePressed chooses the module.
     */
    private class LinkCommentBoxAction extends FlowAction {

        LinkCommentBoxAction() {
            putValue(Action.NAME, Translator.translateJobEditor("LINK_TO_MODULE"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.ATTACH_ICON_16);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if ((flowJobView == null) || (actionCommentBox == null)) {
                return;
            }
            viewInStatusBar(Translator.translateJobEditor("CLICK_THE_MODULE"));
            flowJobView.getLayoutView().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            mode = ActionMode.LINK_COMMENT;
        }
    }

    /**
     * Moves the popup's comment box from its owner to the job level, then commits and drops the
     * comment selection.
     */
    private class UnlinkCommentBoxAction extends FlowAction {

        UnlinkCommentBoxAction() {
            putValue(Action.NAME, Translator.translateJobEditor("UNLINK"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.CUT_ICON_16);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if ((flowJobView == null) || (actionCommentBox == null)) {
                return;
            }
            if (actionCommentBox.getParent() instanceof JobModule) {
                ((JobModule)actionCommentBox.getParent()).removeComment(actionCommentBox);
            } else if (actionCommentBox.getParent() instanceof Job) {
                ((Job)actionCommentBox.getParent()).removeComment(actionCommentBox);
            }
            flowJobView.getJob().addComment(actionCommentBox);
            JobUndoManager.getInstance().commit(flowJobView.getJob(), FlowJobViewFactory.class);
            flowJobView.getLayoutView().getCommentBoxView().setSelectedCommentBox(null);
            flowJobView.getLayoutView().repaint();
        }
    }

    /**
     * Opens the colour chooser at the popup module's colour and applies the chosen colour to all
     * selected modules; cancelling leaves them unchanged.
     */
    private class ChangeModuleColorAction extends FlowAction {

        ChangeModuleColorAction() {
            putValue(Action.NAME, Translator.translateJobEditor("COLOR"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            List<JobModule> modules = JobUtilities.getSelectedModules(flowJobView.getLayoutView().getJob());
            if (modules.isEmpty()) {
                return;
            }
            Color newColor = JColorChooser.showDialog(flowJobView, Translator.translateJobEditor("CHOOSE_MODULE_COLOR"),
                    FlowInstructionIcon.getColor(actionModule));
            if (newColor == null) {
                return;
            }
            for (JobModule module : modules) {
                module.setColor(newColor);
            }
            flowJobView.getLayoutView().repaint();
        }
    }

    /**
     * Colour preference actions below are fired from a JButton: the chosen colour is stored as a
     * factory property and shown as the button's background, and cancelling changes nothing.
     */
    private class ChooseUndefModuleColorAction extends FlowAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            Color oldColor = (Color) jobViewFactory.getProperty(FlowPropertyType.UndefModuleColor);
            Color newColor = JColorChooser.showDialog(null, Translator.translateJobEditor("CHOOSE_NEW_UNDEF"), oldColor);
            if (newColor == null) {
                return;
            }
            jobViewFactory.putProperty(FlowPropertyType.UndefModuleColor, newColor);
            JButton b = (JButton) e.getSource();
            b.setBackground( (Color)jobViewFactory.getProperty(FlowPropertyType.UndefModuleColor));
        }
    }

    private class ChooseModuleWithoutDefaultCodingColorAction extends FlowAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            Color oldColor = (Color) jobViewFactory.getProperty(FlowPropertyType.ModuleWithoutDefaultCoding);
            Color newColor = JColorChooser.showDialog(null, Translator.translateJobEditor("CHOOSE_NEW_MODULE_COLOR"), oldColor);
            if (newColor == null) {
                return;
            }
            jobViewFactory.putProperty(FlowPropertyType.ModuleWithoutDefaultCoding, newColor);
            JButton b = (JButton) e.getSource();
            b.setBackground( (Color)jobViewFactory.getProperty(FlowPropertyType.ModuleWithoutDefaultCoding));
        }
    }

    /**
     * Also reapplies module highlighting so the new colour appears at once; the library variant
     * below does the same for libraries.
     */
    private class ChooseModuleHighlightColorAction extends FlowAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            Color oldColor = (Color) jobViewFactory.getProperty(FlowPropertyType.ModuleHighlightColor);
            Color newColor = JColorChooser.showDialog(null, Translator.translateJobEditor("CHOOSE_NEW_MODULE_HIGHLIGHT_COLOR"), oldColor);
            if (newColor == null) {
                return;
            }
            jobViewFactory.putProperty(FlowPropertyType.ModuleHighlightColor, newColor);
            JButton b = (JButton) e.getSource();
            b.setBackground((Color)jobViewFactory.getProperty(FlowPropertyType.ModuleHighlightColor));
            if (flowJobView == null)
                return;
            flowJobView.getJob().highlightModules(true);
        }
    }

    private class ChooseLibraryHighlightColorAction extends FlowAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            Color oldColor = (Color) jobViewFactory.getProperty(FlowPropertyType.LibraryHighlightColor);
            Color newColor = JColorChooser.showDialog(null, Translator.translateJobEditor("CHOOSE_NEW_LIBRARY"), oldColor);
            if (newColor == null) {
                return;
            }
            jobViewFactory.putProperty(FlowPropertyType.LibraryHighlightColor, newColor);
            JButton b = (JButton) e.getSource();
            b.setBackground( (Color)jobViewFactory.getProperty(FlowPropertyType.LibraryHighlightColor));
            if (flowJobView == null)
                return;
            flowJobView.getJob().highlightLibraries(true);
        }
    }

    /**
     * The timer is created stopped; processDragging starts it.
     */
    public FlowViewController(FlowJobViewFactory factory) {
        jobViewFactory = factory;
        moveFlowTimer = new Timer(100, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                timerActionPerformed();
            }
        });
    }

    /**
     * Focus listener for the procs field. Gaining focus validates the field, shows the loops
     * called from it and lists available loop inputs in the status bar; losing focus hides the
     * loops unless the procs dialog is visible.
     */
    private class ProcsFieldFocusListener implements FocusListener {

        @Override
        public void focusLost(FocusEvent e) {
            if (flowJobView == null) {
                return;
            }
            boolean procsDialogVisible = (Boolean) jobViewFactory.getProperty(FlowPropertyType.ProcsDialogVisible);
            if (procsDialogVisible) {
                return;
            }
            flowJobView.getLayoutView().setProcsCallLoopsVisible(false);
            flowJobView.getLayoutView().repaint();
        }

        @Override
        public void focusGained(FocusEvent e) {
            if (flowJobView == null) {
                return;
            }
            ((ProcsEditor)e.getSource()).processValidation();
            flowJobView.getLayoutView().setProcsCallLoopsVisible(true);
            flowJobView.getLayoutView().repaint();
            StringBuilder statusMessage = new StringBuilder(Translator.translateJobEditor("CURRENTLY_AVAILABLE_LOOPS") + ": ");
            Job job = flowJobView.getJob();
            int count = 0;
            // Loop numbers 1 to 99 are probed; inputs for loops 3 and 7 give a message ending in
            // ": B3, B7." and no inputs give the no-loops message.
            for (short i = 1; i < 100; i++) {
                if (job.getManager().isLoopInput(i)) {
                    if (count == 0) {
                        statusMessage.append("B").append(i);
                    } else {
                        statusMessage.append(", B").append(i);
                    }
                    count++;
                }
            }
            if (count == 0) {
                statusMessage = new StringBuilder(Translator.translateJobEditor("NO_CURRENTLY_AVAILABLE_LOOPS"));
            } else {
                statusMessage.append(".");
            }
            viewInStatusBar(statusMessage.toString());
        }
    }

    /**
     * Ties the shared name field to one module: Enter or focus loss accepts, Escape cancels, and a
     * field moved to another parent just detaches this listener.
     */
    private class NameEditorListener extends KeyAdapter implements FocusListener {

        private final FlowLayoutView flowView;
        private final JobModule module;
        private final JTextField nameEditor;

        NameEditorListener(JTextField nameEditor, FlowLayoutView flowView, JobModule module) {
            this.nameEditor = nameEditor;
            this.flowView = flowView;
            this.module = module;
        }

        /**
         * The listeners are removed before focus goes back to the layout; otherwise the focus loss
         * caused here would call acceptChanges a second time.
         */
        private void removeEditor() {
            // remove listeners from name editor
            nameEditor.removeFocusListener(this);
            nameEditor.removeKeyListener(this);
            // remove it from layout view if necessary
            if (nameEditor.getParent() == flowView) {
                flowView.remove(nameEditor);
                flowView.repaint();
            }
            flowJobView.getLayoutView().requestFocus();
        }


        /**
         * The text is upper-cased and the module is replaced by the dictionary module of that name
         * with no option given; an unknown or refused name beeps.
         */
        private void acceptChanges() {
            removeEditor();
            // Accept entered name
            String moduleName = nameEditor.getText();
            
            Job job = module.getJob();
            if (FlowOperations.replaceModule(module, moduleName.toUpperCase(), null)) {
                JobUndoManager.getInstance().commit(job, FlowJobViewFactory.class);
                flowView.validateBounds();
                flowView.repaint();
            } else {
                Toolkit.getDefaultToolkit().beep();
            }

        }

        @Override
        public void keyReleased(KeyEvent e) {
            if (nameEditor.getParent() != flowView) {
                removeEditor();
            } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                removeEditor();
            } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                acceptChanges();
            }
        }

        @Override
        public void focusGained(FocusEvent e) {
        }

        @Override
        public void focusLost(FocusEvent e) {
            acceptChanges();
        }
    }

    /**
     * Same key and focus handling as NameEditorListener, for a buffer name.
     */
    private class BufferNameEditorListener extends KeyAdapter implements FocusListener {

        private final FlowLayoutView flowView;
        private final JobBufferable buffer;
        private final JTextField nameEditor;

        BufferNameEditorListener(JTextField nameEditor, FlowLayoutView flowView, JobBufferable buffer) {
            this.nameEditor = nameEditor;
            this.flowView = flowView;
            this.buffer = buffer;
        }

        private void removeEditor() {
            // remove listeners from name editor
            nameEditor.removeFocusListener(this);
            nameEditor.removeKeyListener(this);
            // remove it from layout view if necessary
            if (nameEditor.getParent() == flowView) {
                flowView.remove(nameEditor);
                flowView.repaint();
            }
            flowJobView.getLayoutView().requestFocus();
        }

        /**
         * Only a two-character name is accepted; anything else beeps. A valid name renames the
         * buffer together with its dependent buffers and commits.
         */
        private void acceptChanges() {
            removeEditor();
            // Accept entered name
            String newName = nameEditor.getText();
            if (newName.length() != 2) {
                Toolkit.getDefaultToolkit().beep();
            } else {
                BufferDesignater.renameBufferWithDependent(buffer, newName);
                JobUndoManager.getInstance().commit(buffer.getJob(), FlowJobViewFactory.class);
                flowView.repaint();
            }
        }

        @Override
        public void keyReleased(KeyEvent e) {
            if (nameEditor.getParent() != flowView) {
                removeEditor();
            } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                removeEditor();
            } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                acceptChanges();
            }
        }

        @Override
        public void focusGained(FocusEvent e) {
        }

        @Override
        public void focusLost(FocusEvent e) {
            acceptChanges();
        }
    }

    /**
     * Drop target for the layout. Entering selects the target view, shows the libraries area for
     * library, patch and read data, and starts a drag for module data; dragOver starts the drag if
     * needed or moves it, dragExit cancels and drop completes.
     */
    private class LayoutDropTargetListener implements DropTargetListener {

        @Override
        public void dragEnter(DropTargetDragEvent dtde) { // Here we select working job view
            Component comp = dtde.getDropTargetContext().getComponent();
            if (comp instanceof FlowLayoutView  &&  ((FlowLayoutView)comp).getFlowJobView() != flowJobView) {
                setCurrentFlowView(((FlowLayoutView)comp).getFlowJobView());
            }

            // check libraries visibility
            DataFlavor[] flavors = dtde.getTransferable().getTransferDataFlavors();
            for (DataFlavor df : flavors) {
                if (df.equals(FlowTransferable.DT_LIBRARY) ||
                        df.equals(FlowTransferable.DT_PATCH)  ||
                        df.equals(FlowTransferable.NEW_READ)
                        ) {
                    jobViewFactory.putProperty(FlowPropertyType.LibrariesVisible, Boolean.TRUE);
                }
            }

            // Flavors other than modules are rejected; an exception while reading the data is
            // shown in a message dialog.
            if (!isDragOK(dtde)) {
                dtde.rejectDrag();
            } else {
                try {
                    //Here we get a data i.e. Module and starts a dragging
                    FlowTransferable transfer = FlowTransferable.tryToGetData(dtde.getTransferable());
                    if(transfer != null && transfer.getData() != null) {
                        startDragging(transfer.getData(), transfer.getCursorData(dtde.getDropAction()),
                                                dtde.getLocation());
                    }
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(null,e.getMessage());
                }
            }
        }

        @Override
        public void dragExit(DropTargetEvent dte) {
            setNoActionsMode();
        }

        @Override
        public void dragOver(DropTargetDragEvent dtde) {
            if (!isDragOK(dtde)) {
                dtde.rejectDrag();
            } else {
                FlowTransferable transfer = FlowTransferable.tryToGetData(dtde.getTransferable());
                if(transfer != null && transfer.getData() != null) {
                    // The drag is started again when the mode is not one of the two external drag
                    // modes, for example after a right click cancelled it mid-drag.
                    if (mode != ActionMode.ADD_MODULE_MODE && mode != ActionMode.MOVE_EXTERNAL_MODULE_MODE) {
                        startDragging(transfer.getData(), transfer.getCursorData(dtde.getDropAction()),
                                                dtde.getLocation());
                    } else {
                        processDragging(transfer.getCursorData(dtde.getDropAction()), dtde.getLocation());
                    }
                }
            }
        }

        @Override
        public void drop(DropTargetDropEvent dtde) {
            FlowTransferable transfer = FlowTransferable.tryToGetData(dtde.getTransferable());
            if(transfer != null && transfer.getData() != null) {
                completeDragging(dtde.getLocation());
            }
        }

        @Override
        public void dropActionChanged(DropTargetDragEvent dtde) {
        }

        /**
         * Accepts only job or dictionary module flavors, with or without buffers, and the
         * unknown-module flavor.
         */
        private boolean isDragOK(DropTargetDragEvent dtde) {
            DataFlavor[] flavors = dtde.getTransferable().getTransferDataFlavors();
            for (DataFlavor df : flavors) {
                if (df.equals(FlowTransferable.JOB_MODULE_WITH_BUFFERS) || df.equals(FlowTransferable.JOB_MODULE_WITHOUT_BUFFERS)
                        || df.equals(FlowTransferable.DT_MODULE_WITH_BUFFERS) || df.equals(FlowTransferable.DT_MODULE_WITHOUT_BUFFERS)
                        || df.equals(FlowTransferable.DT_MODULE_UNKNOWN)) {
                    return true;
                }
            }
            return false;
        }
    }
}
