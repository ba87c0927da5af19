/*
 * Translates user input on an instruction-list view of a Job into edits of that job. Mouse
 * presses, double-clicks, drag and drop, and popup-menu actions resolve a row index from the
 * current FlowOutloopView, usually its focused cell. The change is then applied through
 * FlowOperations and committed to JobUndoManager under FlowJobViewFactory.class. The view comes
 * from setCurrentOutloopView and is shared by every handler. Menu actions are built lazily in one
 * map and reused across popups, and two shared JFileChooser instances keep their state between
 * actions. The class also builds the HTML tooltip, warning, error and patch texts that the view
 * shows for each instruction kind.
 */
package ru.dorroria.xjob.flowVisual;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileFilter;

import ru.dorroria.dict.DtChapter;
import ru.dorroria.dict.DtDictionary;
import ru.dorroria.dict.DtModule;
import ru.dorroria.dict.DtModuleGist;
import ru.dorroria.dict.DtOption;
import ru.dorroria.dict.DtParLibrary;
import ru.dorroria.dict.DtPatch;
import ru.dorroria.dict.DtPatchedDictionary;
import ru.dorroria.gui.resources.JobEditorResourceManager;
import ru.dorroria.gui.resources.ResourceManager;
import ru.dorroria.util.DictionariesManager;
import ru.dorroria.util.ExtentionFileFilter;
import ru.dorroria.util.Util;
import ru.dorroria.xjob.gui.XJobShowReadContentDialog;
import ru.dorroria.xjob.gui.XjobModuleDialog;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobDefinedLibrary;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.JobGeoLib;
import ru.dorroria.xjob.job.JobGeoMod;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobLibrary;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobPatch;
import ru.dorroria.xjob.job.JobPatchList;
import ru.dorroria.xjob.job.JobREADInstruction;
import ru.dorroria.xjob.job.JobUndefinedModule;
import ru.dorroria.xjob.job.JobUtilities;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobViolation;
import ru.dorroria.xjob.job.reconstruction.FlowOperations;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.main.XJobContext;
import ru.dorroria.xjob.main.Xjob;
import ru.dorroria.xjob.main.XjobStatusBar;
import ru.dorroria.xjob.visualizers.DragNDropHandler;
import ru.telbeza.toolkit.gui.palette.management.PVRFileChooser;
import ru.telbeza.utils.Translator;

/**
 * One instance serves the view and its parent viewport as a mouse listener and also supplies the
 * drag and drop listeners. Most handlers start by returning when no view has been set. All row
 * indexes here are positions in job.getInstructions(). A value equal to the list size means the
 * slot after the last instruction, and -1 means no focused cell.
 */
class OutloopViewController extends MouseAdapter implements MouseMotionListener {
    /**
     * Keys for actionsMap. Only the values that createActionsMap puts get an action; getAction
     * returns null for any other value, because it reads straight from the HashMap.
     */
    enum ActionType {DeleteInstructions, AddLoadedLibrary, AddRead, AddPatch, AddGeoMod, AddGeoLib, AddGeoModGeoLib, AddDefaultPatchList, CutLibraries, CopyLibraries, PasteLibraries, DuplicateLibraries, SearchPathPatch, ChangeWithInversePatch, ChangeWithLoadedLibrary, ChangeWithRead, ViewInstrEditor, HighlightDependModules, HighlightNearestXPSID, ViewRepairFacility, ViewInstrHelp, ViewInstrQEDHelp, ViewInstrProperty, CommentLibraries, UncommentLibraries, ShowReadContent}

    /**
     * Stays null until the first getAction call builds every action at once, so the action objects
     * are created only when a menu or key binding first asks for one.
     */
    private HashMap<ActionType, FlowAction> actionsMap = null;

    /**
     * Shared by the READ, library and geo file actions and by the READ editor. Each use calls
     * initFileChooser first because the chooser keeps its filters, directory and selected file
     * from the previous action.
     */
    private final JFileChooser fileChooser = PVRFileChooser.createPVRFileChooser();
    /**
     * Added to the file chooser's top panel only while a geo action's dialog is open. Its click
     * listener, added in initFileChooser, moves the chooser to Util.getProjectPath().
     */
    private final JButton goToPersonDir = new JButton(JobEditorResourceManager.PVR_LOGO_ICON);
    /**
     * Chooses directories only. It is configured once by initPatchChooser in the constructor. Its
     * current selection is also the input that setPatchLocation reads, so the selection must be
     * fresh when that method runs.
     */
    private final JFileChooser patchChooser = PVRFileChooser.createPVRFileChooser();

    private FlowOutloopView outloopView;
    /**
     * Clipboard for cut, copy and paste. It holds the list returned by
     * FlowOperations.duplicateInstructions at cut or copy time and stays null until then, which is
     * why the paste action starts disabled.
     */
    private List<JobInstruction> copiedInstructions;
    /**
     * Both drag helpers are inner classes, so they read outloopView through this controller and
     * see whichever view was set most recently.
     */
    private final OutloopDropTargetListener dropListener = new OutloopDropTargetListener();
    private final OutloopDragListener dragListener = new OutloopDragListener();

    /**
     * These three listeners are built once in the constructor and shared by every popup, so each
     * popup adds the same object to its fresh menu items instead of making new listeners.
     */
    private final ActionListener createNewLibriListener;
    private final ActionListener createNewModuleListener;
    private final ActionListener chooseOptionListener;
    // MOUSE LISTENER
    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseClicked(final MouseEvent e) {
        // Clicks can arrive before a view is attached; without a view there is no job to edit.
        if (outloopView == null)
            return;
        // Only clicks on the list itself open an editor. Clicks in the empty viewport area below
        // the rows are ignored here, unlike in mousePressed.
        if (e.getSource() != outloopView)
            return;
        // For example, a click count of 1 returns here and a count of 2 or more opens the editor
        // for the row under the pointer.
        if (e.getClickCount() < 2)
            return;
        // Returns null when the point lies outside every instruction row, so a double-click on
        // blank space does nothing.
        final JobInstruction instr = outloopView.getInstructionAt(e.getPoint());
        if (instr == null)
            return;
        viewInstrEditor(instr);
    }

    @Override
    public void mousePressed(final MouseEvent e) {
        if (outloopView == null)
            return;
        // The Control state is stored before the source check, so the view learns about it even
        // when the event comes from another component this listener is attached to.
        outloopView.setControlDown(e.isControlDown());
        // Accepts presses on the list and on its parent viewport. The viewport case covers the
        // blank area below the last row.
        if (e.getSource() != outloopView && e.getSource() != outloopView.getParent())
            return;

        Point p = e.getPoint();
        // getRowNumberAt works in the view's own coordinates, so a point from the viewport must be
        // converted first. Otherwise the row lookup would be off by the scroll offset.
        if (e.getSource() == outloopView.getParent())
            p = SwingUtilities.convertPoint(outloopView.getParent(), p, outloopView);

        int index = outloopView.getRowNumberAt(p);
        // A press outside any row focuses the insertion slot after the last instruction. For
        // example, with 5 instructions a click below them gives index 5, so add and paste actions
        // append there.
        if (index < 0)
            index = outloopView.getJob().getInstructions().size();
        final int focusedIndex = index;

        // The focus change and repaint are queued on the event thread to run after the current
        // mouse event is handled. focusedIndex is a final copy because the anonymous Runnable
        // needs an effectively final value.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                outloopView.setFocusedCell(focusedIndex);
                outloopView.repaint();
            }
        });

        // A right-button press opens the context menu at the view-space point p. showPopupMenu
        // converts it back to the parent's coordinates before showing.
        if (e.getButton() == MouseEvent.BUTTON3)
            showPopupMenu(p);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }

    @Override
    public void mouseDragged(MouseEvent e) {
    }

    void setCurrentOutloopView(FlowOutloopView outloopView) {
        this.outloopView = outloopView;
    }

    /**
     * Creates all actions on first use. Later calls return the same instances, so enabling or
     * disabling one, as cut and copy do for paste, affects every menu that shows it.
     */
    FlowAction getAction(ActionType type) {
        if (actionsMap == null)
            createActionsMap();
        return actionsMap.get(type);
    }

    DropTargetListener getDropTargetListener() {
        return dropListener;
    }

    DragGestureListener getDragGestureListener() { return dragListener;}

    OutloopViewController() {
        // Fired by the per-library items of the "create new library" submenu. The focused index
        // may equal the list size, meaning append; a negative or larger index cancels the
        // insertion.
        createNewLibriListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (outloopView == null)
                    return;

                Job job = outloopView.getJob();
                int index = outloopView.getFocusedCellNumber();
                if (index < 0 || index > job.getInstructions().size())
                    return;

                // This listener is attached only to DModuleGistMenuItem items in showPopupMenu, so
                // the event source carries the dictionary gist of the chosen library.
                DModuleGistMenuItem miLibri = (DModuleGistMenuItem) e.getSource();
                DtModuleGist moduleGist = miLibri.getModuleGist();

                String libriName = moduleGist.getModuleID();
                try {
                    DtModule dtLibri = job.getDict().getModule(libriName);
                    // The module is looked up by the gist's ID and created with no option. A new
                    // library gets its number from job.getNewLibraryNumber for its own type before
                    // it is inserted, so the number is set when the insertion is committed.
                    JobDefinedLibrary libri = (JobDefinedLibrary) JobModule.create(dtLibri, null, true);
                    libri.setNumber(job.getNewLibraryNumber(libri.getType()));
                    FlowOperations.insertInstruction(job, libri, index);
                    // The commit runs only after a successful insertion. A JobException is printed
                    // to stderr, and no commit happens.
                    JobUndoManager.getInstance().commit(job, FlowJobViewFactory.class);
                } catch (JobException exc) {
                    System.err.println("Cannot create new library: " + exc.getMessage());
                }
            }
        };

        // Fired by the shared ModuleChooseMenu. The menu, not the event, holds the chosen module
        // and option, so they are read from the source after the user picks an entry. The same
        // append-or-cancel index rule as for libraries applies.
        createNewModuleListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (outloopView == null)
                    return;

                Job job = outloopView.getJob();
                int index = outloopView.getFocusedCellNumber();
                if (index < 0 || index > job.getInstructions().size())
                    return;

                ModuleChooseMenu mnChooseModule = (ModuleChooseMenu) e.getSource();

                DtModule dtModule = mnChooseModule.getChosenModule();
                DtOption dtOption = mnChooseModule.getChosenOption();

                try {
                    JobModule module = JobModule.create(dtModule, dtOption, true);
                    FlowOperations.insertInstruction(job, module, index);

                    JobUndoManager.getInstance().commit(job, FlowJobViewFactory.class);

                } catch (JobException exc) {
                    System.err.println("Cannot create new module: " + exc.getMessage());
                }
            }
        };

        // Fired by the option items built in extendMenuForModule. The focused index must point at
        // an existing row holding a JobModule; the slot after the last row is rejected here.
        chooseOptionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Job job = outloopView.getJob();
                int index = outloopView.getFocusedCellNumber();
                if (index < 0 || index >= job.getInstructions().size())
                    return;
                if (!(job.getInstructions().get(index) instanceof JobModule))
                    return;

                JobModule module = (JobModule) job.getInstructions().get(index);

                JMenuItem miOption = (JMenuItem) e.getSource();
                // The item's text is taken as the option name, which works because
                // extendMenuForModule labels each item with DtOption.getName().
                String optionName = miOption.getText();

                // A commit is made only when changeOption returns true; a false result leaves the
                // undo history unchanged.
                if (FlowOperations.changeOption(module, optionName))
                    JobUndoManager.getInstance().commit(job, FlowJobViewFactory.class);
            }
        };
        // The patch chooser is set up once here. The general file chooser is instead reconfigured
        // before every use.
        initPatchChooser();
    }

    /**
     * Drag source for the list: it wraps the instruction under the drag origin in a
     * FlowTransferable whose flavor names its kind. Its source-side callbacks keep no state.
     */
    private class OutloopDragListener implements DragGestureListener, DragSourceListener {
        public void dragGestureRecognized(DragGestureEvent dge) {
            Point origin = dge.getDragOrigin();
            // Blank space below the rows gives null, which matches no branch below, so no drag
            // starts there.
            JobInstruction instr = outloopView.getInstructionAt(origin);
            FlowTransferable transfer;
            // The checks run in order and the first match decides the flavor. A JobLibrary that is
            // also a JobModule is therefore dragged with the library flavor, not the module one.
            if (instr instanceof JobLibrary)
                transfer = new FlowTransferable(instr, FlowTransferable.JOB_LIBRARY, new ModuleCursorData("module cursor"));
            else if (instr instanceof JobModule)
                    transfer = new FlowTransferable(instr, FlowTransferable.JOB_MODULE_WITHOUT_BUFFERS, new ModuleCursorData("module cursor"));
            else if (instr instanceof JobREADInstruction)
                transfer = new FlowTransferable(instr, FlowTransferable.JOB_READ, new ModuleCursorData("module cursor"));
            else if (instr instanceof JobGeoMod)
                transfer = new FlowTransferable(instr, FlowTransferable.JOB_GEOMOD, new ModuleCursorData("module cursor"));
            else if (instr instanceof JobGeoLib)
                transfer = new FlowTransferable(instr, FlowTransferable.JOB_GEOLIB, new ModuleCursorData("module cursor"));
            else if (instr instanceof JobPatchList)
                transfer = new FlowTransferable(instr, FlowTransferable.JOB_PATCHLIST, new ModuleCursorData("module cursor"));
            else if (instr instanceof JobPatch)
                transfer = new FlowTransferable(instr, FlowTransferable.JOB_PATCH, new ModuleCursorData("module cursor"));
            else return;
            // The drag image and hotspot come from the transferable's ModuleCursorData. This
            // listener is passed as the DragSourceListener for the rest of the drag.
            dge.startDrag(null, transfer.getCursorData().image.getImage(), transfer.getCursorData().hotSpot, transfer, this);
        }

        public void dragDropEnd(DragSourceDropEvent dragSourceDropEvent) {
            int index = outloopView.getFocusedCellNumber();
            if (index == -1)
                return;
        }


        public void dragEnter(DragSourceDragEvent dragSourceDragEvent) {
            Transferable transfer = dragSourceDragEvent.getDragSourceContext().getTransferable();
            FlowTransferable flowTrans = FlowTransferable.tryToGetData(transfer);
            if (flowTrans == null)
                return;
        }

        public void dragExit(DragSourceEvent dse) {
        }

        public void dragOver(DragSourceDragEvent dragSourceDragEvent) {
            Transferable transfer = dragSourceDragEvent.getDragSourceContext().getTransferable();
            FlowTransferable flowTrans = FlowTransferable.tryToGetData(transfer);
            if (flowTrans == null)
                return;
        }

        public void dropActionChanged(DragSourceDragEvent dragSourceDragEvent) {
        }
    }

    /**
     * Drop target for the list and its viewport. It checks flavors while the pointer moves and
     * tells the view which row to highlight and what cursor data to draw. The actual drop is
     * delegated to a DragNDropHandler configured for this view.
     */
    private class OutloopDropTargetListener implements DropTargetListener {
        /**
         * The overrides give the shared drop logic this view's job, its row index, the undo class,
         * and creation steps for READ and module drops. setInstruction records the created
         * instruction so doPostScriptum can select it afterwards.
         */
        private final DragNDropHandler dragNDropHandler = new DragNDropHandler() {
            @Override
            public Job getJob() {
                return outloopView.getJob();
            }

            @Override
            public int getIndex(DropTargetDropEvent dropTargetDropEvent) {
                // Uses the same row mapping as dragOver, so the row highlighted during the drag is
                // the one the handler receives.
                return getCellRowNum(dropTargetDropEvent.getLocation(), dropTargetDropEvent.getDropTargetContext().getComponent());
            }

            @Override
            public Result onReadBlock(Job job, int index) {
                // A dropped READ block has no file yet, so the user picks one. Cancelling returns
                // BREAK and nothing is inserted.
                initFileChooser(Translator.translateJobEditor("SELECT_FILE_LINKED_WITH_READ"), null);
                int returnVal = fileChooser.showOpenDialog(outloopView);
                if (returnVal != JFileChooser.APPROVE_OPTION)
                    return Result.BREAK;
                // The new READ is stored with setInstruction before insertion so doPostScriptum
                // can select it after the drop finishes.
                setInstruction(new JobREADInstruction(job, fileChooser.getSelectedFile().getAbsolutePath()));
                FlowOperations.insertInstruction(job, getInstruction(), index);
                return Result.SUCCESS;
            }

            @Override
            public void doPostScriptum(Job job, FlowTransferable transfer) {
                // Makes the dropped instruction the job's only selected one. A defined library
                // created from a dictionary DtModule then gets the edit/replace popup straight
                // away.
                ArrayList<JobInstruction> jobInstructions = new ArrayList<JobInstruction>(1);
                jobInstructions.add(getInstruction());
                job.setSelectedModules(jobInstructions);
                if (getInstruction() instanceof JobDefinedLibrary && transfer.data instanceof DtModule)
                    showPopupOnNewLibri((JobLibrary) getInstruction());
            }

            @Override
            public void onModule(Job job, FlowTransferable transfer, int index) {
                try {
                    // Dictionary modules are created with no option, the same as the context-menu
                    // path. A defined library is numbered for its type before insertion, as in
                    // createNewLibriListener.
                    setInstruction(JobModule.create((DtModule) transfer.getData(), null, true));
                    if (getInstruction() instanceof JobDefinedLibrary) {
                        JobDefinedLibrary libri = (JobDefinedLibrary) getInstruction();
                        libri.setNumber(job.getNewLibraryNumber(libri.getType()));
                    }
                    FlowOperations.insertInstruction(job, getInstruction(), index);
                } catch (JobException exc) {
                    // On failure the error goes to stderr and nothing is inserted by this call.
                    System.err.println("Cannot create instruction: " + exc.getMessage());
                }
            }

            @Override
            public Class getUndoRedoClass() {
                return FlowJobViewFactory.class;
            }

            @Override
            public DataFlavor[] getAvailableTypes() {
                // The flavors this view accepts. isDragOK asks the handler whether any flavor
                // offered by a drag is available, so a flavor left out of this list makes that
                // kind of drag be rejected.
                return new DataFlavor[]{
                        FlowTransferable.JOB_MODULE_WITHOUT_BUFFERS, FlowTransferable.DT_MODULE_WITHOUT_BUFFERS,
                        FlowTransferable.DT_MODULE_UNKNOWN, FlowTransferable.JOB_LIBRARY, FlowTransferable.JOB_GEOMOD,
                        FlowTransferable.JOB_GEOLIB, FlowTransferable.JOB_PATCHLIST, FlowTransferable.DT_LIBRARY,
                        FlowTransferable.JOB_READ, FlowTransferable.NEW_READ, FlowTransferable.JOB_PATCH,
                        FlowTransferable.DT_PATCH};
            }
        };

        @Override
        public void dragEnter(DropTargetDragEvent dropTargetDragEvent) {
            // An unsupported drag is rejected on entry, so the view shows no drop feedback for it.
            if (!isDragOK(dropTargetDragEvent)) {
                dropTargetDragEvent.rejectDrag();
                return;
            }
            dropTargetDragEvent.acceptDrag(dropTargetDragEvent.getDropAction());
        }

        @Override
        public void dragExit(DropTargetEvent dte) {
            // Leaving the list removes the row highlight and the drawn drag image. The focus is
            // reset only when one is set, to avoid a needless change.
            if (outloopView.getFocusedCellNumber() != -1)
                outloopView.setFocusedCell(-1);
            outloopView.setDraggedData(null, null);
            outloopView.repaint();
        }

        @Override
        public void dragOver(DropTargetDragEvent dropTargetDragEvent) {
            if (!isDragOK(dropTargetDragEvent)) {
                dropTargetDragEvent.rejectDrag();
                return;
            }
            // The drop action the user chose (move, copy and so on) is accepted unchanged.
            dropTargetDragEvent.acceptDrag(dropTargetDragEvent.getDropAction());
            int instrNum = getCellRowNum(dropTargetDragEvent.getLocation(), dropTargetDragEvent.getDropTargetContext().getComponent());
            // The highlight moves only when the pointer crosses to another row. Over the viewport
            // it sits on the last row, and elsewhere it is -1.
            if (outloopView.getFocusedCellNumber() != instrNum)
                outloopView.setFocusedCell(instrNum);

            FlowTransferable transfer = FlowTransferable.tryToGetData(dropTargetDragEvent.getTransferable());
            // A transferable that is not a FlowTransferable gives null. In that case the previous
            // drag image data is left as it was.
            if (transfer != null)
                outloopView.setDraggedData(dropTargetDragEvent.getLocation(), transfer.cursorData);

            outloopView.repaint();
        }

        @Override
        public void drop(DropTargetDropEvent dropTargetDragEvent) {
            // The highlight and drag image are cleared before delegating, because the handler may
            // open a modal file chooser for a READ drop and the view should not keep drag feedback
            // behind it.
            outloopView.setFocusedCell(-1);
            outloopView.setDraggedData(null, null);
            dragNDropHandler.drop(dropTargetDragEvent);
        }

        @Override
        public void dropActionChanged(DropTargetDragEvent dropTargetDragEvent) {
        }

        /**
         * Drops on the viewport below the rows map to the last row. For example, a model of 4 rows
         * gives index 3, and an empty model gives -1. Points on the list map through
         * getRowNumberAt; any other component gives -1.
         */
        private int getCellRowNum(Point location, Component source) {
            if (source == outloopView.getParent() && source instanceof JViewport)
                return outloopView.getModel().getSize() - 1;

            if (source == outloopView) {
                Point p = new Point(location.x, location.y);
                return outloopView.getRowNumberAt(p);
            }
            return -1;
        }

        private boolean isDragOK(DropTargetDragEvent dropTargetDragEvent) {
            // A drag is accepted when at least one of its offered flavors is available in the
            // handler; an empty flavor array is rejected.
            DataFlavor[] flavors = dropTargetDragEvent.getTransferable().getTransferDataFlavors();
            for (DataFlavor df : flavors) {
                if (dragNDropHandler.isAvailable(df))
                    return true;
            }
            return false;
        }
    }

    private void createActionsMap() {
        // Each ActionType that has an action gets exactly one instance here. Menus, key bindings
        // and the enabling of paste all share these instances.
        actionsMap = new HashMap<>();
        actionsMap.put(ActionType.DeleteInstructions, new DeleteInstructionsAction());
        actionsMap.put(ActionType.AddRead, new AddReadAction());
        actionsMap.put(ActionType.ShowReadContent, new ShowReadContentAction());
        actionsMap.put(ActionType.AddLoadedLibrary, new AddLoadedLibraryAction());
        actionsMap.put(ActionType.AddGeoMod, new AddGeoModAction());
        actionsMap.put(ActionType.AddGeoLib, new AddGeoLibAction());
        actionsMap.put(ActionType.AddGeoModGeoLib, new AddGeoModGeoLibAction());
        actionsMap.put(ActionType.AddPatch, new AddPatchAction());
        actionsMap.put(ActionType.CutLibraries, new CutInstructionsAction());
        actionsMap.put(ActionType.CopyLibraries, new CopyInstructionsAction());
        actionsMap.put(ActionType.PasteLibraries, new PasteInstructionsAction());
        actionsMap.put(ActionType.DuplicateLibraries, new DuplicateInstructionsAction());
        actionsMap.put(ActionType.CommentLibraries, new CommentInstructionsAction());
        actionsMap.put(ActionType.UncommentLibraries, new UncommentInstructionsAction());
        actionsMap.put(ActionType.SearchPathPatch, new SearchPathPatchAction());
        actionsMap.put(ActionType.ChangeWithLoadedLibrary, new ReplaceWithLoadedLibraryAction());
        actionsMap.put(ActionType.ChangeWithRead, new ReplaceWithReadAction());
        actionsMap.put(ActionType.ChangeWithInversePatch, new ReplaceWithInversePatchAction());
        actionsMap.put(ActionType.ViewInstrEditor, new ViewInstrEditorAction());
        actionsMap.put(ActionType.HighlightDependModules, new HighlightDependModulesAction());
        actionsMap.put(ActionType.HighlightNearestXPSID, new HighlightXPSIDAction());
        actionsMap.put(ActionType.ViewRepairFacility, new ViewRepairFacilityAction());
        actionsMap.put(ActionType.ViewInstrHelp, new ViewInstrHelpAction());
        actionsMap.put(ActionType.ViewInstrQEDHelp, new ViewInstrQEDHelpAction());
        actionsMap.put(ActionType.ViewInstrProperty, new ViewInstrPropertyAction());
    }

    // create action listeners
    private class DeleteInstructionsAction extends FlowAction {
        private static final long serialVersionUID = -9086265379793946138L;

        /**
         * Two keystrokes, Delete and Backspace, are handed to FlowAction under the
         * "AcceleratorKeys" key, besides the name and icon.
         */
        DeleteInstructionsAction() {
            putValue(Action.NAME, Translator.translateJobEditor("DELETE"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.DELETE_ICON_16);
            putValue("AcceleratorKeys", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
                    KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            if (outloopView == null)
                return;
            Job job = outloopView.getJob();
            int index = outloopView.getFocusedCellNumber();

            Collection<JobInstruction> jobInstructions;
            // Selection rule shared with the other edit actions. For example, with rows 0 to 4 and
            // rows 1 and 3 selected: focus on 3 deletes rows 1 and 3, focus on 2 deletes only row
            // 2, and focus -1 or 5 deletes rows 1 and 3.
            if ((index < 0) || (index >= job.getInstructions().size()) || ((job.getInstructions().get(index)).isSelected()))
                jobInstructions = JobUtilities.getSelectedInstructions(job);
            else {
                jobInstructions = new ArrayList<JobInstruction>(1);
                jobInstructions.add(job.getInstructions().get(index));
            }

            // With nothing to delete, the method returns before any commit, so no empty undo step
            // is recorded.
            if (jobInstructions.isEmpty())
                return;

            FlowOperations.removeInstructions(jobInstructions);
            JobUndoManager.getInstance().commit(job, FlowJobViewFactory.class);
        }
    }

    /**
     * Links a file through a new READ instruction, inserted at the focused row or appended when
     * nothing is focused.
     */
    private class AddReadAction extends FlowAction {
        AddReadAction() {
            putValue(Action.NAME, Translator.translateJobEditor("LINK_TO_FILE_WITH_READ"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (outloopView == null)
                return;
            Job job = outloopView.getJob();
            int index = outloopView.getFocusedCellNumber();
            if (index < 0)
                index = job.getInstructions().size();
            // A null library type makes initFileChooser activate the all-libraries filter rather
            // than a single-type one.
            initFileChooser(Translator.translateJobEditor("SELECT_FILE_LINKED_WITH_READ"), null);
            int returnVal = fileChooser.showOpenDialog(outloopView);

            if (returnVal != JFileChooser.APPROVE_OPTION)
                return;
            JobREADInstruction jobRead = new JobREADInstruction(job, fileChooser.getSelectedFile().getAbsolutePath());
            FlowOperations.insertInstruction(job, jobRead, index);
            JobUndoManager.getInstance().commit(job, FlowJobViewFactory.class);
        }
    }

    /**
     * Opens a read-content dialog for the focused instruction when it is a READ.
     */
    private class ShowReadContentAction extends FlowAction {
        ShowReadContentAction() {
            putValue(Action.NAME, Translator.translateJobEditor("SHOW_READ_CONTENT"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (outloopView == null)
                return;
            final Job job = outloopView.getJob();
            XJobContext context = Xjob.getXjobContext();
            int index = outloopView.getFocusedCellNumber();
            // With no focus the index becomes the list size, and the next check then returns. In
            // effect a real focused row is required; for example, 3 rows and focus -1 gives 3,
            // which fails 3 >= 3.
            if (index < 0)
                index = job.getInstructions().size();
            if (index >= job.getInstructions().size())
                return;
            if (!(job.getInstructions().get(index) instanceof JobREADInstruction))
                return;
            JobREADInstruction readInstr = (JobREADInstruction) job.getInstructions().get(index);
            XJobShowReadContentDialog dialog = new XJobShowReadContentDialog(context.getContainer(), true, false, readInstr);
            dialog.showDialog();
        }
    }

    /**
     * Swaps a library for a READ that points at a chosen file. The dialog filter is preset to the
     * library's own type.
     */
    private class ReplaceWithReadAction extends FlowAction {
        ReplaceWithReadAction() {
            putValue(Action.NAME, Translator.translateJobEditor("LINK_TO_FILE_WITH_READ"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (outloopView == null)
                return;
            Job job = outloopView.getJob();
            int index = outloopView.getFocusedCellNumber();
            if (index < 0 || index >= job.getInstructions().size())
                return;
            if (!(job.getInstructions().get(index) instanceof JobLibrary))
                return;

            JobLibrary removedLibri = (JobLibrary) job.getInstructions().get(index);

            // Passing the library's type makes the single-type filter active, while the
            // all-libraries filter stays in the list.
            initFileChooser(Translator.translateJobEditor("SELECT_FILE_LINKED_WITH_READ"), removedLibri.getType());
            int returnVal = fileChooser.showOpenDialog(outloopView);

            if (returnVal != JFileChooser.APPROVE_OPTION)
                return;
            JobREADInstruction jobRead = new JobREADInstruction(job, fileChooser.getSelectedFile().getAbsolutePath());
            // The library is removed and the READ is inserted at the same index, so the READ takes
            // the library's place. A single commit follows both steps.
            FlowOperations.removeInstruction(job, job.getInstructions().get(index));
            FlowOperations.insertInstruction(job, jobRead, index);
            JobUndoManager.getInstance().commit(job, FlowJobViewFactory.class);
        }
    }

    /**
     * Unlike the other add actions, this one uses no row index. The whole file text is sent to the
     * job's manager as an External_Instruction_Added event, and this action makes no insertion or
     * commit itself.
     */
    private class AddLoadedLibraryAction extends FlowAction {
        AddLoadedLibraryAction() {
            putValue(Action.NAME, Translator.translateJobEditor("LOAD_TEXT_FILE"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (outloopView == null)
                return;
            Job job = outloopView.getJob();

            initFileChooser(Translator.translateJobEditor("SELECT_LIBRI_TEXT_FILE"), null);
            int returnVal = fileChooser.showOpenDialog(outloopView);

            if (returnVal != JFileChooser.APPROVE_OPTION)
                return;

            try {
                // new String(byte[]) decodes with the platform default charset, and the whole file
                // is read into memory at once.
                String content = new String(Files.readAllBytes(Paths.get(fileChooser.getSelectedFile().getAbsolutePath())));
                JobEvent jobEvent = new JobEvent(job, JobEvent.Type.External_Instruction_Added, content);
                job.getManager().sendJobEvent(jobEvent);
            } catch (IOException ex) {
                // A read failure shows a status-bar warning naming the path; the job is not
                // changed.
                viewWarning(Translator.translateJobEditor("NO_LIBRARY_CAN_BE_LOADED_FROM") + " " + fileChooser.getSelectedFile().getAbsolutePath());
            }
        }
    }

    /**
     * Replaces the focused library with the contents of a text file of the same type. This needs a
     * focused row that holds a JobLibrary.
     */
    private class ReplaceWithLoadedLibraryAction extends FlowAction {
        ReplaceWithLoadedLibraryAction() {
            putValue(Action.NAME, Translator.translateJobEditor("LOAD_TEXT_FILE"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (outloopView == null)
                return;
            Job job = outloopView.getJob();
            int index = outloopView.getFocusedCellNumber();
            if (index < 0 || index >= job.getInstructions().size())
                return;
            if (!(job.getInstructions().get(index) instanceof JobLibrary))
                return;

            JobLibrary removedLibri = (JobLibrary) job.getInstructions().get(index);

            initFileChooser(Translator.translateJobEditor("SELECT_LIBRI") + " " + removedLibri.getType() + " " + Translator.translateJobEditor("FILE"), removedLibri.getType());
            int returnVal = fileChooser.showOpenDialog(outloopView);

            if (returnVal != JFileChooser.APPROVE_OPTION)
                return;

            // The library is removed and committed before the file is read. The replacement text
            // then goes out as an External_Instruction_Added event, which carries no index.
            FlowOperations.removeInstruction(job, job.getInstructions().get(index));
            JobUndoManager.getInstance().commit(job, FlowJobViewFactory.class);

            try {
                String content = new String(Files.readAllBytes(Paths.get(fileChooser.getSelectedFile().getAbsolutePath())));
                JobEvent jobEvent = new JobEvent(job, JobEvent.Type.External_Instruction_Added, content);
                job.getManager().sendJobEvent(jobEvent);
            } catch (IOException ex) {
                viewWarning(Translator.translateJobEditor("NO_LIBRARY_CAN_BE_LOADED_FROM") + " " + fileChooser.getSelectedFile().getAbsolutePath());
            }
        }
    }

    /**
     * Adds a patch from a directory picked in the patch chooser. It is inserted at the focused row
     * or appended.
     */
    private class AddPatchAction extends FlowAction {
        AddPatchAction() {
            putValue(Action.NAME, Translator.translateJobEditor("NEW_PATCH"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.PATCH_ICON_16);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (outloopView == null)
                return;
            Job job = outloopView.getJob();
            int index = outloopView.getFocusedCellNumber();
            if (index < 0)
                index = job.getInstructions().size();

            // Only before the first selection does the chooser start in the first patches root for
            // the dictionary's patch level. After that it reopens where the user last was.
            if (patchChooser.getSelectedFile() == null) {
                String level = ((DtPatchedDictionary) job.getDict()).getPatchesLevel();
                File[] patchesRoots = DictionariesManager.getInstance().getPatchesDirectories(level);
                if (patchesRoots != null && patchesRoots.length > 0)
                    patchChooser.setCurrentDirectory(patchesRoots[0]);
            }

            int returnVal = patchChooser.showOpenDialog(outloopView);

            if (returnVal != JFileChooser.APPROVE_OPTION)
                return;

            // Passing null makes setPatchLocation build a new JobPatch from the chooser's current
            // selection.
            JobPatch jobPatch = setPatchLocation(null, patchChooser.getSelectedFile());
            FlowOperations.insertInstruction(job, jobPatch, index);
            JobUndoManager.getInstance().commit(job, FlowJobViewFactory.class);
        }
    }

    /**
     * Adds a geo mod instruction from a chosen file, inserted at the focused row or appended. The
     * project-folder button is shown only while its dialog is open.
     */
    private class AddGeoModAction extends FlowAction {
        AddGeoModAction() {
            putValue(Action.NAME, Translator.translateJobEditor("ADD_GEOMOD_INSTRUCTION"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.PATCH_ICON_16);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (outloopView == null)
                return;
            Job job = outloopView.getJob();
            int index = outloopView.getFocusedCellNumber();
            if (index < 0)
                index = job.getInstructions().size();
            JobGeoMod jobtMod;
            try {
                // The button is added inside try so that finally removes it on every exit,
                // including the cancel return below. Otherwise it would stay in the shared chooser
                // for later actions.
                addFileChooserExtraButtons(fileChooser, new JButton[]{goToPersonDir});
                initFileChooser(Translator.translateJobEditor("CHOOSE_GEOVATION_MOD_FILE"), null);
                // The "_mod" filter and the patches-root directory are set only while the shared
                // chooser has no selected file. Once a file has been picked, later calls keep the
                // filters and directory set by initFileChooser.
                if (fileChooser.getSelectedFile() == null) {
                    String level = ((DtPatchedDictionary) job.getDict()).getPatchesLevel();
                    File[] patchesRoots = DictionariesManager.getInstance().getPatchesDirectories(level);
                    if (patchesRoots != null && patchesRoots.length > 0)
                        fileChooser.setCurrentDirectory(patchesRoots[0]);
                    // Matches any name containing "_mod", wherever it appears. For example,
                    // "a_mod.dat" and "x_model.txt" both pass, while "amod.dat" does not.
                    FileFilter f = new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.getName().contains("_mod");
                        }

                        @Override
                        public String getDescription() {
                            return Translator.translateJobEditor("GEOVATION_MOD_FILE");
                        }
                    };
                    // The currently active filter is removed so that only the "_mod" filter set
                    // next is active.
                    fileChooser.removeChoosableFileFilter(fileChooser.getFileFilter());
                    fileChooser.setFileFilter(f);
                }
                int returnVal = fileChooser.showOpenDialog(outloopView);
                if (returnVal != JFileChooser.APPROVE_OPTION)
                    return;
                String path = fileChooser.getSelectedFile().getPath();
                jobtMod = new JobGeoMod(job, job.getDict(), path);
                FlowOperations.insertInstruction(job, jobtMod, index);
            } finally {
                removeFileChooserExtraButtons(fileChooser, new JButton[]{goToPersonDir});
            }
            // The commit runs only when the insertion happened. A cancel returns from inside try,
            // which runs finally but skips this line.
            JobUndoManager.getInstance().commit(job, FlowJobViewFactory.class);
        }
    }

    /**
     * Same flow as the geo mod action, but the filter matches names containing "_lib" and a
     * JobGeoLib is inserted.
     */
    private class AddGeoLibAction extends FlowAction {
        AddGeoLibAction() {
            putValue(Action.NAME, Translator.translateJobEditor("ADD_GEOLIB_INSTRUCTION"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.PATCH_ICON_16);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (outloopView == null)
                return;
            Job job = outloopView.getJob();
            int index = outloopView.getFocusedCellNumber();
            if (index < 0)
                index = job.getInstructions().size();
            JobGeoLib jobGeoLib;
            try {
                addFileChooserExtraButtons(fileChooser, new JButton[]{goToPersonDir});
                initFileChooser(Translator.translateJobEditor("CHOOSE_GEOVATION_LIB_FILE"), null);
                if (fileChooser.getSelectedFile() == null) {
                    String level = ((DtPatchedDictionary) job.getDict()).getPatchesLevel();
                    File[] patchesRoots = DictionariesManager.getInstance().getPatchesDirectories(level);
                    if (patchesRoots != null && patchesRoots.length > 0)
                        fileChooser.setCurrentDirectory(patchesRoots[0]);
                    // The active filter is removed before the "_lib" filter takes over. For
                    // example, "b_lib.dat" passes and "blib.dat" does not.
                    fileChooser.removeChoosableFileFilter(fileChooser.getFileFilter());
                    fileChooser.setFileFilter(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.getName().contains("_lib");
                        }

                        @Override
                        public String getDescription() {
                            return Translator.translateJobEditor("GEOVATION_LIB_FILE");
                        }
                    });
                }
                int returnVal = fileChooser.showOpenDialog(outloopView);
                if (returnVal != JFileChooser.APPROVE_OPTION)
                    return;
                String path = fileChooser.getSelectedFile().getPath();
                jobGeoLib = new JobGeoLib(job, job.getDict(), path);
                FlowOperations.insertInstruction(job, jobGeoLib, index);
            } finally {
                removeFileChooserExtraButtons(fileChooser, new JButton[]{goToPersonDir});
            }
            JobUndoManager.getInstance().commit(job, FlowJobViewFactory.class);
        }
    }

    /**
     * Inserts a geo mod chosen by the user together with the matching geo lib file taken from the
     * same directory.
     */
    private class AddGeoModGeoLibAction extends FlowAction {
        AddGeoModGeoLibAction() {
            putValue(Action.NAME, Translator.translateJobEditor("ADD_GEOMOD_GEOLIB"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.PATCH_ICON_16);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (outloopView == null)
                return;
            Job job = outloopView.getJob();
            int index = outloopView.getFocusedCellNumber();
            if (index < 0)
                index = job.getInstructions().size();
            JobGeoMod jobGeoMod;
            JobGeoLib jobGeoLib;
            try {
                addFileChooserExtraButtons(fileChooser, new JButton[]{goToPersonDir});
                initFileChooser(Translator.translateJobEditor("CHOOSE_GEOVATION_MOD"), null);
                if (fileChooser.getSelectedFile() == null) {
                    String level = ((DtPatchedDictionary) job.getDict()).getPatchesLevel();
                    File[] patchesRoots = DictionariesManager.getInstance().getPatchesDirectories(level);
                    if (patchesRoots != null && patchesRoots.length > 0)
                        fileChooser.setCurrentDirectory(patchesRoots[0]);
                    fileChooser.removeChoosableFileFilter(fileChooser.getFileFilter());
                    fileChooser.setFileFilter(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.getName().contains("_mod");
                        }

                        @Override
                        public String getDescription() {
                            return Translator.translateJobEditor("GEOVATION_MOD_FILE");
                        }
                    });
                }
                int returnVal = fileChooser.showOpenDialog(outloopView);
                if (returnVal != JFileChooser.APPROVE_OPTION)
                    return;
                // The absolute path is used here, so both instructions get full paths.
                String geomod_path = fileChooser.getSelectedFile().getAbsolutePath();
                jobGeoMod = new JobGeoMod(job, job.getDict(), geomod_path);
                FlowOperations.insertInstruction(job, jobGeoMod, index);
                String geomod_name = fileChooser.getSelectedFile().getName();
                // The lib file name is made by replacing every "mod" with "lib". For example,
                // "/d/x_mod.dat" gives "/d/x_lib.dat", and "mod_mod.dat" gives "lib_lib.dat".
                String geomod_lib = geomod_name.replace("mod", "lib");
                String geolib_path = fileChooser.getSelectedFile().getParent() + File.separator + geomod_lib;
                jobGeoLib = new JobGeoLib(job, job.getDict(), geolib_path);
                // Both instructions go in at the same index, the lib second, and a single commit
                // after finally covers both insertions.
                FlowOperations.insertInstruction(job, jobGeoLib, index);
            } finally {
                removeFileChooserExtraButtons(fileChooser, new JButton[]{goToPersonDir});
            }
            JobUndoManager.getInstance().commit(job, FlowJobViewFactory.class);
        }
    }

    /**
     * Uses the same selection rule as delete. The chosen instructions are duplicated into
     * copiedInstructions before they are removed, so the clipboard still holds them after removal.
     */
    private class CutInstructionsAction extends FlowAction {
        CutInstructionsAction() {
            putValue(Action.NAME, Translator.translateJobEditor("CUT"));
            putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("CUT"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.CUT_ICON_16);
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (outloopView == null)
                return;
            Job job = outloopView.getJob();
            int index = outloopView.getFocusedCellNumber();

            Collection<JobInstruction> jobInstructions;
            if ((index >= 0) && (index < job.getInstructions().size()))
                if (job.getInstructions().get(index).isSelected())
                    jobInstructions = JobUtilities.getSelectedInstructions(job);
                else {
                    jobInstructions = new ArrayList<JobInstruction>(1);
                    jobInstructions.add(job.getInstructions().get(index));
                }
            else
                jobInstructions = JobUtilities.getSelectedInstructions(job);
            if (jobInstructions.isEmpty())
                return;

            copiedInstructions = FlowOperations.duplicateInstructions(jobInstructions);
            // The shared paste action is enabled only when the clipboard is non-empty, and every
            // menu showing it sees the change.
            getAction(ActionType.PasteLibraries).setEnabled(!copiedInstructions.isEmpty());
            FlowOperations.removeInstructions(jobInstructions);

            JobUndoManager.getInstance().commit(job, FlowJobViewFactory.class);
        }
    }

    /**
     * Same selection rule as cut. It fills copiedInstructions and enables paste but leaves the job
     * unchanged, so no commit is needed.
     */
    private class CopyInstructionsAction extends FlowAction {
        CopyInstructionsAction() {
            putValue(Action.NAME, Translator.translateJobEditor("COPY"));
            putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("COPY"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.COPY_ICON_16);
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (outloopView == null)
                return;
            Job job = outloopView.getJob();
            int index = outloopView.getFocusedCellNumber();

            Collection<JobInstruction> jobInstructions;
            if ((index >= 0) && (index < job.getInstructions().size()))
                if (job.getInstructions().get(index).isSelected())
                    jobInstructions = JobUtilities.getSelectedInstructions(job);
                else {
                    jobInstructions = new ArrayList<JobInstruction>(1);
                    jobInstructions.add(job.getInstructions().get(index));
                }
            else
                jobInstructions = JobUtilities.getSelectedInstructions(job);
            if (jobInstructions.isEmpty())
                return;

            copiedInstructions = FlowOperations.duplicateInstructions(jobInstructions);
            getAction(ActionType.PasteLibraries).setEnabled(!copiedInstructions.isEmpty());
        }
    }

    /**
     * Starts disabled because copiedInstructions is null until a cut or copy. Once enabled, it can
     * paste the same clipboard more than once.
     */
    private class PasteInstructionsAction extends FlowAction {
        PasteInstructionsAction() {
            putValue(Action.NAME, Translator.translateJobEditor("PASTE"));
            putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("PASTE"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.PASTE_ICON_16);
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (outloopView == null)
                return;
            Job job = outloopView.getJob();
            int index = outloopView.getFocusedCellNumber();
            // With no focused row the pasted block is appended after the last instruction.
            if (index < 0)
                index = job.getInstructions().size();

// duplicate copied instructions to save them in buffer
            List<JobInstruction> instructions = FlowOperations.duplicateInstructions(copiedInstructions);
            FlowOperations.insertInstructions(job, instructions, index);

            JobUndoManager.getInstance().commit(job, FlowJobViewFactory.class);
        }
    }

    /**
     * Copies the chosen instructions and inserts the copies at the focused index, using the same
     * selection rule as cut and copy.
     */
    private class DuplicateInstructionsAction extends FlowAction {
        DuplicateInstructionsAction() {
            putValue(Action.NAME, Translator.translateJobEditor("DUPLICATE"));
            putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("DUPLICATE"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.COPY_ICON_16);
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (outloopView == null)
                return;
            Job job = outloopView.getJob();
            int index = outloopView.getFocusedCellNumber();

            Collection<JobInstruction> jobInstructions;
            if ((index >= 0) && (index < job.getInstructions().size()))
                if (job.getInstructions().get(index).isSelected())
                    jobInstructions = JobUtilities.getSelectedInstructions(job);
                else {
                    jobInstructions = new ArrayList<JobInstruction>(1);
                    jobInstructions.add(job.getInstructions().get(index));
                }
            else
                jobInstructions = JobUtilities.getSelectedInstructions(job);

            // Copies are made only when something was chosen; the commit below runs either way.
            if (!jobInstructions.isEmpty()) {
                List<JobInstruction> instructions = FlowOperations.duplicateInstructions(jobInstructions);
                FlowOperations.insertInstructions(job, instructions, index);
            }

            JobUndoManager.getInstance().commit(job, FlowJobViewFactory.class);
        }
    }


    /**
     * Marks the chosen instructions as commented out by passing true; the selection rule is the
     * same as for cut.
     */
    private class CommentInstructionsAction extends FlowAction {
        CommentInstructionsAction() {
            putValue(Action.NAME, Translator.translateJobEditor("COMMENT"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.COMMENT_BLOCK_ICON_16);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (outloopView == null)
                return;
            Job job = outloopView.getJob();
            int index = outloopView.getFocusedCellNumber();

            Collection<JobInstruction> jobInstructions;
            if ((index >= 0) && (index < job.getInstructions().size()))
                if (job.getInstructions().get(index).isSelected())
                    jobInstructions = JobUtilities.getSelectedInstructions(job);
                else {
                    jobInstructions = new ArrayList<JobInstruction>(1);
                    jobInstructions.add(job.getInstructions().get(index));
                }
            else
                jobInstructions = JobUtilities.getSelectedInstructions(job);

            // The collection is cast to List for commentOutInstructions. The single-item branch
            // above builds an ArrayList.
            if (!jobInstructions.isEmpty())
                FlowOperations.commentOutInstructions(job, (List<JobInstruction>) jobInstructions, true);

            JobUndoManager.getInstance().commit(job, FlowJobViewFactory.class);
        }
    }

    /**
     * Mirror of the comment action: it passes false to clear the commented-out state on the chosen
     * instructions.
     */
    private class UncommentInstructionsAction extends FlowAction {
        UncommentInstructionsAction() {
            putValue(Action.NAME, Translator.translateJobEditor("UNCOMMENT"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.UNCOMMENT_BLOCK_ICON_16);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (outloopView == null)
                return;
            Job job = outloopView.getJob();
            int index = outloopView.getFocusedCellNumber();

            Collection<JobInstruction> jobInstructions;
            if ((index >= 0) && (index < job.getInstructions().size()))
                if (job.getInstructions().get(index).isSelected())
                    jobInstructions = JobUtilities.getSelectedInstructions(job);
                else {
                    jobInstructions = new ArrayList<JobInstruction>(1);
                    jobInstructions.add(job.getInstructions().get(index));
                }
            else
                jobInstructions = JobUtilities.getSelectedInstructions(job);

            if (!jobInstructions.isEmpty())
                FlowOperations.commentOutInstructions(job, (List<JobInstruction>) jobInstructions, false);

            JobUndoManager.getInstance().commit(job, FlowJobViewFactory.class);
        }
    }

    /**
     * Fills in a missing directory for the focused patch by searching the known patch locations
     * for its name.
     */
    private class SearchPathPatchAction extends FlowAction {
        SearchPathPatchAction() {
            putValue(Action.NAME, Translator.translateJobEditor("SEARCH_PATCH_AND_ADD"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.SEARCH_ICON_16);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (outloopView == null)
                return;
            Job job = outloopView.getJob();
            int index = outloopView.getFocusedCellNumber();
            // With no focus, the index becomes the list size and the next check returns, so a real
            // focused row is required.
            if (index < 0)
                index = job.getInstructions().size();
            if (index >= job.getInstructions().size())
                return;
            if (!(job.getInstructions().get(index) instanceof JobPatch))
                return;
            JobPatch patch = (JobPatch) job.getInstructions().get(index);
            // A patch that already has a path is left alone. Only unresolved patches are searched.
            if (patch.getPath() != null)
                return;

            String path = DictionariesManager.getInstance().searchPatches(patch.getName());
            if (path == null)
                return;
            patch.setPath(path);
        }
    }

    /**
     * Replaces the focused patch with its inverse through FlowOperations and commits the change. A
     * focused JobPatch row is required.
     */
    private class ReplaceWithInversePatchAction extends FlowAction {
        ReplaceWithInversePatchAction() {
            putValue(Action.NAME, Translator.translateJobEditor("TOGGLE_PATCH_WITHOUT_PARAM"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.REPLACE_ICON_16);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (outloopView == null)
                return;
            Job job = outloopView.getJob();
            int index = outloopView.getFocusedCellNumber();

            if (index < 0)
                index = job.getInstructions().size();

            if (index >= job.getInstructions().size())
                return;

            if (!(job.getInstructions().get(index) instanceof JobPatch))
                return;

            JobPatch patchToInverse = (JobPatch) job.getInstructions().get(index);

            FlowOperations.replacePatchWithInverse(patchToInverse);
            JobUndoManager.getInstance().commit(job, FlowJobViewFactory.class);
        }
    }

    /**
     * Opens the editor that fits the focused instruction; see viewInstrEditor.
     */
    private class ViewInstrEditorAction extends FlowAction {
        ViewInstrEditorAction() {
            putValue(Action.NAME, Translator.translateJobEditor("EDIT"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (outloopView == null)
                return;
            Job job = outloopView.getJob();
            int index = outloopView.getFocusedCellNumber();
            if (index < 0 || index >= job.getInstructions().size())
                return;
            viewInstrEditor(job.getInstructions().get(index));
        }
    }

    /**
     * Selects the chosen libraries and READ instructions together with every module that uses
     * them, so they show up in the job.
     */
    private class HighlightDependModulesAction extends FlowAction {
        HighlightDependModulesAction() {
            putValue(Action.NAME, Translator.translateJobEditor("MODULES_LIBRARIES"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (outloopView == null)
                return;
            Job job = outloopView.getJob();
            Collection<JobInstruction> jobInstructions = null;

            int index = outloopView.getFocusedCellNumber();
            // With no valid focus, or focus on a selected row, the library and READ instructions
            // in the selection are used. Focus on an unselected library or READ uses only that
            // row. Any other unselected row leaves the list null, and the method returns.
            if ((index < 0) || (index >= job.getInstructions().size()))
                jobInstructions = getLibInstructions(JobUtilities.getSelectedInstructions(job));
            else if ((job.getInstructions().get(index)).isSelected())
                jobInstructions = getLibInstructions(JobUtilities.getSelectedInstructions(job));
            else if ((job.getInstructions().get(index) instanceof JobLibrary) ||
                    (job.getInstructions().get(index) instanceof JobREADInstruction)) {
                jobInstructions = new ArrayList<JobInstruction>(1);
                jobInstructions.add(job.getInstructions().get(index));
            }

            if ((jobInstructions == null) || (jobInstructions.isEmpty()))
                return;

            highlightDependModules(jobInstructions);
        }
    }

    /**
     * Applies the same gating as the dependent-module action, then selects the module that
     * FlowOperations.getNearestXPSIDModule finds for the focused index.
     */
    private class HighlightXPSIDAction extends FlowAction {
        HighlightXPSIDAction() {
            putValue(Action.NAME, Translator.translateJobEditor("NEAREST_XPSID"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (outloopView == null)
                return;
            Job job = outloopView.getJob();
            Collection<JobInstruction> jobInstructions = null;

            int index = outloopView.getFocusedCellNumber();
            if ((index < 0) || (index >= job.getInstructions().size()))
                jobInstructions = getLibInstructions(JobUtilities.getSelectedInstructions(job));
            else if ((job.getInstructions().get(index)).isSelected())
                jobInstructions = getLibInstructions(JobUtilities.getSelectedInstructions(job));
            else if ((job.getInstructions().get(index) instanceof JobLibrary) ||
                    (job.getInstructions().get(index) instanceof JobREADInstruction)) {
                jobInstructions = new ArrayList<JobInstruction>(1);
                jobInstructions.add(job.getInstructions().get(index));
            }

            if ((jobInstructions == null) || (jobInstructions.isEmpty()))
                return;

            List<JobModule> modules = new ArrayList<JobModule>();
            JobModule mod = FlowOperations.getNearestXPSIDModule(job, index);
            if (mod != null)
                modules.add(mod);
            // The job's selection becomes the found module or, when none is found, an empty list.
            job.setSelectedModules(modules);
        }
    }

    /**
     * Shows external help for the focused instruction or, without a valid focus, for the first
     * instruction the selection collection yields.
     */
    private class ViewInstrHelpAction extends FlowAction {
        ViewInstrHelpAction() {
            putValue(Action.NAME, Translator.translateJobEditor("HELP"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.INFORMATION_ICON_16);
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (outloopView == null)
                return;
            Job job = outloopView.getJob();
            JobInstruction instr;
            int index = outloopView.getFocusedCellNumber();
            if ((index < 0) || (index >= job.getInstructions().size())) {
                Collection<JobInstruction> jobInstructions = JobUtilities.getSelectedInstructions(job);
                if (jobInstructions.isEmpty())
                    return;
                instr = jobInstructions.iterator().next();
            } else
                instr = job.getInstructions().get(index);

            if (instr == null)
                return;
            Xjob xjob = Xjob.getXjob(job);
            // The help view is looked up per job. Without an Xjob or a help view for the job, the
            // action does nothing.
            if ((xjob!=null) && (xjob.getHelpView(instr.getJob()) != null))
                xjob.getHelpView(instr.getJob()).viewExternalHelp(instr);
        }
    }

    /**
     * Same instruction choice as the help action, but opens the QED help view.
     */
    private class ViewInstrQEDHelpAction extends FlowAction {
        ViewInstrQEDHelpAction() {
            putValue(Action.NAME, Translator.translateJobEditor("WIKI_HELP"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.INFORMATION_ICON_16);
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (outloopView == null)
                return;
            Job job = outloopView.getJob();
            JobInstruction instr;
            int index = outloopView.getFocusedCellNumber();
            if ((index < 0) || (index >= job.getInstructions().size())) {
                Collection<JobInstruction> jobInstructions = JobUtilities.getSelectedInstructions(job);
                if (jobInstructions.isEmpty())
                    return;
                instr = jobInstructions.iterator().next();
            } else
                instr = job.getInstructions().get(index);

            if (instr == null)
                return;
            Xjob xjob = Xjob.getXjob(job);
            if ((xjob!=null) && (xjob.getHelpView(instr.getJob()) != null))
                xjob.getHelpView(instr.getJob()).viewQEDHelp(instr);
            // The focus is cleared in a queued task so it runs after the help view has been
            // opened.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    outloopView.setFocusedCell(-1);
                    outloopView.repaint();
                }
            });
        }
    }

    /**
     * Same instruction choice as the help action; the help view is asked for the dictionary help
     * of the instruction.
     */
    private class ViewInstrPropertyAction extends FlowAction {

        ViewInstrPropertyAction() {
            putValue(Action.NAME, Translator.translateJobEditor("PROPERTIES"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.PROPERTIES_ICON_16);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (outloopView == null)
                return;
            Job job = outloopView.getJob();
            JobInstruction instr;
            int index = outloopView.getFocusedCellNumber();
            if ((index < 0) || (index >= job.getInstructions().size())) {
                Collection<JobInstruction> jobInstructions = JobUtilities.getSelectedInstructions(job);
                if (jobInstructions.isEmpty())
                    return;
                instr = jobInstructions.iterator().next();
            } else
                instr = job.getInstructions().get(index);

            if (instr == null)
                return;
            Xjob xjob = Xjob.getXjob(job);
            if ((xjob!=null) && (xjob.getHelpView(instr.getJob()) != null))
                xjob.getHelpView(instr.getJob()).viewDtHelp(instr);
        }
    }

    private class ViewRepairFacilityAction extends FlowAction {
        ViewRepairFacilityAction() {
            putValue(Action.NAME, Translator.translateJobEditor("REPAIR_FACILITY"));
            putValue(Action.SMALL_ICON, JobEditorResourceManager.CONFIG_ICON_16);
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (outloopView == null)
                return;
            Job job = outloopView.getJob();
            // The shared dialog is refreshed with this job before it is shown, so it reflects the
            // job's current state.
            Xjob.getRepairFacilityDialog().refresh(job);
            Xjob.getRepairFacilityDialog().setVisible(true);
        }
    }

    /**
     * A library that is also a JobModule gets the module tooltip with its violations. Other
     * libraries show their dictionary help, plus a not-loaded warning when isCorrect is false.
     */
    private String getLibraryToolTipText(JobLibrary libri) {
        if (libri instanceof JobModule)
            return getModuleToolTipText((JobModule) libri);

        if (libri.isCorrect())
            return getToolTipText(libri.getDtLibrary().getHelp(), null);

        return getToolTipText(libri.getDtLibrary().getHelp(), Translator.translateJobEditor("THE_LIBRARY_IS_NOT_LOADED"));
    }

    /**
     * Shows the READ path, and adds a warning when isCorrect is false.
     */
    private String getREADToolTipText(JobREADInstruction read) {
        if (read.isCorrect())
            return getToolTipText(read.getPath(), null);

        return getToolTipText(read.getPath(), Translator.translateJobEditor("THERE_IS_NO_LIBRARY_LOADED"));
    }

    /**
     * Checks run in order: a correct patch shows only its name, a duplicate gets the duplicate
     * warning, and anything else is reported as unknown.
     */
    private String getPatchToolTipText(JobPatch patch) {
        if (patch.isCorrect())
            return getToolTipText(patch.getName(), null);

        if (patch.isDuplicate())
            return getToolTipText(patch.getName(), Translator.translateJobEditor("DUPLICATE_PATCH"));

        return getToolTipText(patch.getName(), Translator.translateJobEditor("UNKNOWN_PATCH"));
    }



    /**
     * Builds one file extension for each library in the dictionary's libraries chapter: "l" plus
     * the last two characters of the module ID in lower case. For example, ID "ABC12" gives "l12".
     */
    private ExtentionFileFilter createLibrariesFilter() {
        DtDictionary dict = outloopView.getJob().getDict();

        DtChapter libChapter = dict.getLibrariesChapter();
        String[] libs = new String[libChapter.getModules().size()];
        for (int i = 0; i < libs.length; i++) {
            String libName = libChapter.getModules().get(i).getModuleID();
            libs[i] = "l" + libName.substring(libName.length() - 2).toLowerCase();
        }
        return new ExtentionFileFilter(Translator.translateJobEditor("PVR_JOB_EDITOR_LIBRI_FILE"), libs);
    }

    private ExtentionFileFilter createLibraryFilter(String libName) {
        String[] libs = new String[1];
        // The type is the last two characters of the name. For example, "XYZQR" gives type "QR",
        // extension "lqr" and a description formatted with "QR".
        String libType = libName.substring(libName.length() - 2);
        libs[0] = "l" + libType.toLowerCase();
        return new ExtentionFileFilter(String.format(Translator.translateJobEditor("PVR_JOBEDITOR_LIBRI"), libType.toUpperCase()), libs);
    }

    /**
     * Opens the short edit/replace menu centered on a library's row. It is called after a defined
     * library has been dropped from the dictionary. A library that is not in the job's list gets
     * no menu.
     */
    public void showPopupOnNewLibri(final JobLibrary libri) {
        final Job job = outloopView.getJob();
        int index = job.getInstructions().indexOf(libri);
        if (index < 0)
            return;

        // The library's row is focused so the edit and replace actions, which read the focused
        // cell, act on it.
        outloopView.setFocusedCell(index);
        outloopView.repaint();

        JPopupMenu popupMenu = new JPopupMenu();

        popupMenu.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuCanceled(PopupMenuEvent e) {
            }

            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            // When the menu closes by any route, the row focus is cleared in a queued task so the
            // view stops highlighting that row.
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        outloopView.setFocusedCell(-1);
                        outloopView.repaint();
                    }
                });
            }
        });

        // The shared editor action is wrapped in a new JMenuItem so the label can be changed for
        // this menu only, without renaming the action.
        JMenuItem miEditLibri = new JMenuItem(getAction(ActionType.ViewInstrEditor));
        miEditLibri.setText(Translator.translateJobEditor("EDIT_LIBRI"));
        popupMenu.add(miEditLibri);
        popupMenu.add(getAction(ActionType.ChangeWithLoadedLibrary));
        popupMenu.add(getAction(ActionType.ChangeWithRead));

        // The menu is placed at the center of the cell. For example, bounds (0, 40, 200, 20) give
        // the point (100, 50).
        Rectangle rect = outloopView.getCellBounds(index, index);
        popupMenu.show(outloopView, rect.x + rect.width / 2, rect.y + rect.height / 2);
    }

    /**
     * Builds a fresh context menu on every call. Shared items come first, then edit items or
     * paste, depending on whether a row was hit, then items for the instruction's own type.
     */
    private void showPopupMenu(Point point) {
        Job job = outloopView.getJob();
        JPopupMenu popupMenu = new JPopupMenu();

        // Same index rule as mousePressed: a point below the rows focuses the append slot.
        int index = outloopView.getRowNumberAt(point);
        if (index < 0)
            index = job.getInstructions().size();
        final int focusedIndex = index;

        // Null when the point is not on a row, which switches the menu to its paste-only edit
        // section.
        JobInstruction instr = outloopView.getInstructionAt(point);
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                outloopView.setFocusedCell(focusedIndex);
                outloopView.repaint();
            }
        });

        // add listener to repaint (close the selected) the list of modules when the popup is no visible
        popupMenu.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuCanceled(PopupMenuEvent e) {
            }

            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        outloopView.setFocusedCell(-1);
                        outloopView.repaint();
                    }
                });
            }
        });

        // create menu item to create new library for each libri
        JMenu mnCreateNewLibri = new JMenu(Translator.translateJobEditor("CREATE_NEW_LIBRARY"));
        // One item per library gist in the dictionary's libraries chapter. Every item shares
        // createNewLibriListener, which reads the gist from the clicked item.
        DtChapter libChapter = job.getDict().getLibrariesChapter();
        for (DtModuleGist moduleGist : libChapter.getModules()) {
            DModuleGistMenuItem miLibri = new DModuleGistMenuItem(moduleGist);
            miLibri.addActionListener(createNewLibriListener);
            mnCreateNewLibri.add(miLibri);
        }

        JMenu mnNewLibri = new JMenu(Translator.translateJobEditor("NEW_LIBRARY"));
        mnNewLibri.setIcon(JobEditorResourceManager.NEW_ICON_16);
        mnNewLibri.add(mnCreateNewLibri);
        mnNewLibri.add(getAction(ActionType.AddLoadedLibrary));
        mnNewLibri.add(getAction(ActionType.AddRead));

        // create menu item to create new module for each module

        ModuleChooseMenu mnChooseModule = ModuleChooseMenu.getInstance(job.getDict(), 2);
        mnChooseModule.setText(Translator.translateJobEditor("NEW_MODULE"));
        mnChooseModule.setIcon(JobEditorResourceManager.NEW_ICON_16);

        // The listener is added only when it is not already registered, so it stays on this menu
        // at most once even when getInstance hands back an object used by earlier popups. One
        // choice then inserts one module.
        ActionListener[] listeners = mnChooseModule.getListeners(ActionListener.class);
        boolean found = false;
        for (ActionListener listener : listeners)
            if (listener == this.createNewModuleListener) {
                found = true;
                break;
            }
        if (!found) {
            mnChooseModule.addActionListener(this.createNewModuleListener);
        }

        popupMenu.add(mnNewLibri);
        popupMenu.add(mnChooseModule);

        popupMenu.add(getAction(ActionType.AddGeoMod));
        popupMenu.add(getAction(ActionType.AddGeoLib));
        popupMenu.add(getAction(ActionType.AddGeoModGeoLib));
        popupMenu.add(getAction(ActionType.AddPatch));

        popupMenu.addSeparator();
        // Cut, copy, duplicate, delete and the comment toggle appear only over a row. Paste
        // appears only over blank space.
        if (instr != null) {
            popupMenu.add(getAction(ActionType.CutLibraries));
            popupMenu.add(getAction(ActionType.CopyLibraries));
            popupMenu.add(getAction(ActionType.DuplicateLibraries));
            popupMenu.add(getAction(ActionType.DeleteInstructions));

            // Shows whichever of comment or uncomment applies to the clicked instruction's current
            // state.
            if (instr.isCommentedOut())
                popupMenu.add(getAction(ActionType.UncommentLibraries));
            else
                popupMenu.add(getAction(ActionType.CommentLibraries));
        } else {
            popupMenu.add(getAction(ActionType.PasteLibraries));
        }

        popupMenu.addSeparator();
        popupMenu.add(getAction(ActionType.ViewRepairFacility));
        popupMenu.add(getAction(ActionType.ViewInstrHelp));
        popupMenu.add(getAction(ActionType.ViewInstrQEDHelp));
        popupMenu.add(getAction(ActionType.ViewInstrProperty));

        // Type-specific items follow. JobDefinedLibrary is tested before JobModule, so a defined
        // library gets the library items.
        if (instr != null) {
            if (instr instanceof JobDefinedLibrary)
                extendMenuForDefinedLibrary(popupMenu, (JobDefinedLibrary) instr);
            else if (instr instanceof JobREADInstruction)
                extendMenuForREAD(popupMenu, (JobREADInstruction) instr);
            else if (instr instanceof JobModule)
                extendMenuForModule(popupMenu, (JobModule) instr);
            else if (instr instanceof JobPatch)
                extendMenuForPatch(popupMenu, (JobPatch) instr);
            else if (instr instanceof JobGeoMod)
                extendMenuForGeoMod(popupMenu, (JobGeoMod) instr);
            else if (instr instanceof JobGeoLib)
                extendMenuForGeoLib(popupMenu, (JobGeoLib) instr);
        }

        // The point is in view coordinates, but the menu is shown on the parent, so it is
        // converted back first.
        Point showPoint = SwingUtilities.convertPoint(outloopView, point, outloopView.getParent());
        popupMenu.show(outloopView.getParent(), showPoint.x, showPoint.y);
    }

    /**
     * Adds a number submenu holding a SelectLibriNumberPanel, which gets the popup as well, and
     * the highlight and replace actions for libraries.
     */
    private void extendMenuForDefinedLibrary(JPopupMenu menu, JobDefinedLibrary libri) {
        menu.add(new JSeparator());

        JMenu mnNumber = new JMenu(Translator.translateJobEditor("NUMBER"));
        mnNumber.add(SelectLibriNumberPanel.getInstance(libri, menu));
        menu.add(mnNumber);

        menu.add(getAction(ActionType.HighlightDependModules));
        menu.add(getAction(ActionType.HighlightNearestXPSID));
        menu.add(getAction(ActionType.ChangeWithLoadedLibrary));
        menu.add(getAction(ActionType.ChangeWithRead));
    }

    /**
     * The editor action is relabeled here because, for a READ, viewInstrEditor opens a file
     * chooser to choose the linked file.
     */
    private void extendMenuForREAD(JPopupMenu menu, JobREADInstruction jobRead) {
        menu.add(new JSeparator());

        JMenuItem miSelectFile = new JMenuItem(getAction(ActionType.ViewInstrEditor));
        miSelectFile.setText(Translator.translateJobEditor("SELECT_LINKED_FILE"));
        menu.add(miSelectFile);

        menu.add(getAction(ActionType.HighlightDependModules));
        menu.add(getAction(ActionType.ShowReadContent));
    }

    /**
     * One item per option of the module's dictionary definition. Each item's text is the option
     * name that chooseOptionListener reads back.
     */
    private void extendMenuForModule(JPopupMenu menu, JobModule module) {
        menu.add(new JSeparator());

        JMenu mnOption = new JMenu(Translator.translateJobEditor("OPTION"));
        for (DtOption option : module.getDtModule().getOptions()) {
            JMenuItem miOption = new JMenuItem(option.getName());
            miOption.addActionListener(chooseOptionListener);
            mnOption.add(miOption);
        }
        menu.add(mnOption);
    }

    /**
     * Patch rows get the toggle-to-inverse and path-search actions.
     */
    private void extendMenuForPatch(JPopupMenu menu, JobPatch patch) {
        menu.add(new JSeparator());
        menu.add(getAction(ActionType.ChangeWithInversePatch));
        menu.add(getAction(ActionType.SearchPathPatch));
    }

    /**
     * Geo mod rows get the editor action under the "select linked file" label.
     */
    private void extendMenuForGeoMod(JPopupMenu menu, JobGeoMod jobGeoMod) {
        menu.add(new JSeparator());
        JMenuItem miSelectFile = new JMenuItem(getAction(ActionType.ViewInstrEditor));
        miSelectFile.setText(Translator.translateJobEditor("SELECT_LINKED_FILE"));
        menu.add(miSelectFile);
    }

    /**
     * Geo lib rows get the same relabeled editor item as geo mod rows.
     */
    private void extendMenuForGeoLib(JPopupMenu menu, JobGeoLib jobGeoLib) {
        menu.add(new JSeparator());
        JMenuItem miSelectFile = new JMenuItem(getAction(ActionType.ViewInstrEditor));
        miSelectFile.setText(Translator.translateJobEditor("SELECT_LINKED_FILE"));
        menu.add(miSelectFile);
    }

    /**
     * Resets the shared chooser to open single files. It starts in the job model's libraries path
     * and rebuilds the filter list, so no setting from the previous action carries over, except
     * the selected file and whatever extra buttons are present.
     */
    private void initFileChooser(String title, String libriType) {
        fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        fileChooser.setDialogTitle(title);
        fileChooser.setApproveButtonText(Translator.translateJobEditor("SELECT"));
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setMultiSelectionEnabled(false);
        // The dialog is sized 800 by 600 through both the preferred and actual size.
        fileChooser.setPreferredSize(new Dimension(800, 600));
        fileChooser.setSize(fileChooser.getPreferredSize());
        fileChooser.setCurrentDirectory(new File(outloopView.getJob().getModel().getLibrariesPath()));

        // Every choosable filter is removed, working from the last index. The array is fetched
        // again on each pass, so index i is always the last remaining entry.
        for (int i = fileChooser.getChoosableFileFilters().length - 1; i >= 0; --i)
            fileChooser.removeChoosableFileFilter(fileChooser.getChoosableFileFilters()[i]);

        ExtentionFileFilter allLibrariesFilter = createLibrariesFilter();
        // JFileChooser.setFileFilter also adds a filter to the choosable list when it is not there
        // yet, so these calls register the GSL and, without a type, the all-files filters, and the
        // last call sets the active one. With a type, the choices are that type, all libraries and
        // GSL, with the type active.
        if (libriType != null) {
            ExtentionFileFilter filter = createLibraryFilter(libriType);
            fileChooser.addChoosableFileFilter(filter);
            fileChooser.addChoosableFileFilter(allLibrariesFilter);
            fileChooser.setFileFilter(Xjob.GSL_FILE_FILTER);
            fileChooser.setFileFilter(filter);
        } else {
            fileChooser.addChoosableFileFilter(allLibrariesFilter);
            fileChooser.setFileFilter(Xjob.GSL_FILE_FILTER);
            fileChooser.setFileFilter(new AllFileFilter());
            fileChooser.setFileFilter(allLibrariesFilter);
        }

        // Clicking the extra button moves the chooser to Util.getProjectPath(); the tooltip shows
        // that path.
        goToPersonDir.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fileChooser.setCurrentDirectory(new File(Util.getProjectPath()));
            }

        });
        goToPersonDir.setToolTipText(String.format(Translator.translateJobEditor("GO_TO"), Util.getProjectPath()));
        goToPersonDir.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        goToPersonDir.setBorderPainted(true);

    }

    /**
     * Configures the patch chooser for a single directory, with translated title and approve text,
     * and sizes it 800 by 600.
     */
    private void initPatchChooser() {
        patchChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        patchChooser.setDialogTitle(Translator.translateJobEditor("SELECT_PATCH_DIRECTORY"));
        patchChooser.setApproveButtonText(Translator.translateJobEditor("SELECT"));
        patchChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        patchChooser.setMultiSelectionEnabled(false);
        patchChooser.setPreferredSize(new Dimension(800, 600));
        patchChooser.setSize(patchChooser.getPreferredSize());
    }

    /**
     * Points a patch at the chooser's current selection. The parent becomes the path and the
     * directory name becomes the name; for example, "/p/lvl/P7" gives path "/p/lvl" and name "P7".
     * It must run right after the patch chooser was approved.
     */
    private JobPatch setPatchLocation(JobPatch patch, File patchDir) {
        Job job = outloopView.getJob();
        String path = patchChooser.getSelectedFile().getParent();
        String name = patchChooser.getSelectedFile().getName();
        DtPatch dtPatch = null;
        if (job.getDict() instanceof DtPatchedDictionary) {
            DtPatchedDictionary dict = (DtPatchedDictionary) job.getDict();
            dtPatch = dict.getPossiblePatch(patchChooser.getSelectedFile());
            // A directory the patched dictionary already knows keeps only its name, because the
            // path is set to null. An unknown directory gets a new DtPatch built for the
            // dictionary's level.
            if (dtPatch != null)
                path = null;
            else
                dtPatch = new DtPatch(patchChooser.getSelectedFile(), job.getDict().getLevel());
        }

        // An existing patch is updated in place. Otherwise a new JobPatch is built, using the bare
        // constructor only when no DtPatch was found, which happens with a dictionary that is not
        // a DtPatchedDictionary.
        if (patch != null)
            patch.setPathAndName(path, name);
        else if (dtPatch == null) {
            patch = new JobPatch(job.getDict(), true);
            patch.setPathAndName(path, name);
        } else {
            // A patch counts as patched when it is not one of the dictionary's default patches.
            boolean patched = !job.getDict().getDefaultPatches().contains(dtPatch);
            patch = new JobPatch(job.getDict(), dtPatch, patched);
            patch.setPathAndName(path, name);
        }

        return patch;
    }

    /**
     * Picks the editor by instruction type: the module dialog for modules, and the file or patch
     * chooser for READ and patch instructions. Other types open nothing.
     */
    private void viewInstrEditor(final JobInstruction instr) {
        if (instr instanceof JobModule) {
            XjobModuleDialog moduleDialog = XjobModuleDialog.getInstance();
            // The module dialog is shared. It is left as it is when it refuses to be shown or is
            // already visible, so an open edit is not switched to another module.
            if (!moduleDialog.canBeShown())
                return;
            if (!moduleDialog.isVisible()) {
                JobModule module = (JobModule) instr;
                moduleDialog.setModule(module);
                moduleDialog.setVisible(true);
            }
        } else if (instr instanceof JobREADInstruction) {
            JobREADInstruction jobRead = (JobREADInstruction) instr;

            initFileChooser(Translator.translateJobEditor("SELECT_FILE_LINKED_WITH_READ"), null);

            // The current file is preselected only when it exists on disk; otherwise the chooser
            // keeps its last selection.
            File file = new File(jobRead.getPath());
            if (file.exists())
                fileChooser.setSelectedFile(file);
            int returnVal = fileChooser.showOpenDialog(outloopView);

            if (returnVal != JFileChooser.APPROVE_OPTION)
                return;

            jobRead.setPath(fileChooser.getSelectedFile().getAbsolutePath());
            JobUndoManager.getInstance().commit(instr.getJob(), FlowJobViewFactory.class);
        } else if (instr instanceof JobPatch) {
            JobPatch jobPatch = (JobPatch) instr;
            // An explicit path plus name is preselected first. Otherwise the dictionary patch's
            // directory is used, and failing both, the chooser keeps its last selection.
            if (jobPatch.getPath() != null && jobPatch.getName() != null)
                patchChooser.setSelectedFile(new File(jobPatch.getPath() + System.getProperty("file.separator") + jobPatch.getName()));
            else if (jobPatch.getDtPatch() != null && jobPatch.getDtPatch().getDirectory() != null)
                patchChooser.setSelectedFile(jobPatch.getDtPatch().getDirectory());

            int returnVal = patchChooser.showOpenDialog(outloopView);

            if (returnVal != JFileChooser.APPROVE_OPTION)
                return;

            setPatchLocation(jobPatch, patchChooser.getSelectedFile());
            JobUndoManager.getInstance().commit(instr.getJob(), FlowJobViewFactory.class);
        }
    }

    /**
     * A visitor for JobValue.passAndDo that reports whether a value is a library parameter naming
     * a given library type and number.
     */
    static class FindModuleAction implements JobValue.JobValueAction {
        byte findNumber;
        String findType;

        FindModuleAction(byte number, String type) {
            findNumber = number;
            findType = type;
        }

        public boolean processJobValue(JobValue jv) {
            if (!(jv.getDtObject() instanceof DtParLibrary))
                return false;
            // The parameter's LIBRI type must equal the library type, and its value must parse as
            // a byte equal to the library number. For example, type match and value "12" against
            // number 12 gives true; "300" is out of byte range, throws, and gives false.
            if (!((DtParLibrary) jv.getDtObject()).getLIBRI().equals(findType))
                return false;
            try {
                byte number = Byte.parseByte(((JobParameter) jv).getValue());
                if (number != findNumber)
                    return false;
            } catch (NumberFormatException e) {
                return false;
            }
            return true;
        }
    }

    /**
     * Adds every module whose parameter groups refer to the library's type and number. Top-level
     * instructions are scanned first, then the modules inside each loop. A module that matches
     * several libraries is appended once per library.
     */
    private void addDependModules(JobLibrary lib, Collection<JobInstruction> jobInstructions) {
        Job job = outloopView.getJob();
        FindModuleAction findAction = new FindModuleAction(lib.getNumber(), lib.getType());

        for (JobInstruction instr : job.getInstructions())
            if (instr instanceof JobModule &&
                    JobValue.passAndDo(((JobModule)instr).getGroups(), findAction, false))
                jobInstructions.add(instr);

        for (JobLoop loop : job.getLoops())
            for (JobModule module : loop.getModules())
                if (JobValue.passAndDo(module.getGroups(), findAction, false))
                    jobInstructions.add(module);
    }

    /**
     * The job's selection becomes each library, each READ, and the modules that depend on them.
     * For a READ, the search uses the libraries it holds, while the READ itself is selected as one
     * entry.
     */
    private void highlightDependModules(Collection<JobInstruction> libInstructions) {
        Job job = outloopView.getJob();

        ArrayList<JobInstruction> jobInstructions = new ArrayList<JobInstruction>();
        for (JobInstruction libInstr : libInstructions) {
            if (libInstr instanceof JobLibrary) {
                jobInstructions.add(libInstr);
                addDependModules((JobLibrary) libInstr, jobInstructions);
            } else if (libInstr instanceof JobREADInstruction) {
                jobInstructions.add(libInstr);
                for (JobLibrary lib : ((JobREADInstruction) libInstr).getLibraries()) {
                    addDependModules(lib, jobInstructions);
                }
            }
        }
        job.setSelectedModules(jobInstructions);
    }

    /**
     * Keeps only library and READ instructions in their original order; for example, [module,
     * libA, read] gives [libA, read].
     */
    private Collection<JobInstruction> getLibInstructions(Collection<JobInstruction> jobInstructions) {
        List<JobInstruction> libInstructions = new ArrayList<JobInstruction>(jobInstructions.size());
        for (JobInstruction instr : jobInstructions)
            if ((instr instanceof JobLibrary) || (instr instanceof JobREADInstruction))
                libInstructions.add(instr);
        return libInstructions;
    }

    /**
     * Warnings go to the job's status bar when one exists. The same message is not posted again
     * while it is already displayed; 5 * 1000 is passed as the last argument.
     */
    private void viewWarning(String message) {
        Xjob xjob = Xjob.getXjob(outloopView.getJob());
        if (xjob == null)
            return;
        XjobStatusBar statusBar = xjob.getStatusBar();
        if (statusBar == null)
            return;
        if (!statusBar.getMessage().equals(message))
            statusBar.viewMessage(message, XjobStatusBar.Type.WARNING, 5 * 1000);
    }

    /**
     * Flattens a violation tree depth first. Each additional violation, and in turn its own
     * additional ones, follows a <BR> and the warning icon when that resource is found.
     */
    private static String getFullToolTipTextForViolations(JobViolation v) {
        StringBuilder res = new StringBuilder(v.getFullMessage());
        if (v.getAddViols() != null) {
            ListIterator<JobViolation> lit = v.getAddViols().listIterator();
            URL imageURL = ResourceManager.class.getResource("/icons/warning11.png");
            while (lit.hasNext()) {
                res.append("<BR>");
                if (imageURL != null)
                    res.append("<IMG SRC=").append(imageURL).append(" ALIGN=LEFT HSPACE=2>");
                res.append(getFullToolTipTextForViolations(lit.next()));
            }
        }
        return res.toString();
    }

    /**
     * Returns "" when both parts are null or empty. For example, help "H" and warning "W" give
     * <html><BODY>H<BR>, the icon tag, then W</BODY>. An empty non-null warning still gets the
     * <BR> and icon, because only null skips that branch.
     */
    static String getToolTipText(String help, String warning) {
        if ((help == null || help.equals("")) && (warning == null || warning.equals("")))
            return "";
        String text = "<html><BODY>";
        if (help != null && !help.equals(""))
            text = text + help;
        if (warning != null) {
            if (help != null && !help.equals(""))
                text = text + "<BR>";
            URL imageURL = ResourceManager.class.getResource("/icons/warning11.png");
            if (imageURL != null)
                text = text + "<IMG SRC=" + imageURL + " ALIGN=LEFT HSPACE=2>";
            text = text + warning;
        }
        text = text + "</BODY>";
        return text;
    }

    static String getModuleToolTipText(JobModule module) {
        // if module is correct and has not warnings, return just help if it exists
        if (module.isCorrect())
            return getToolTipText(module.getDtModule().getHelp(), null);

        // A violation, when present, is expanded in full under the help text. Otherwise a generic
        // parameters message is shown.
        JobViolation violation = module.getViolation();
        if (violation != null) {
            return getToolTipText(module.getDtModule().getHelp(), getFullToolTipTextForViolations(violation));
        }

        return getToolTipText(module.getDtModule().getHelp(), Translator.translateJobEditor("SOME_PARAMETERS_ARE_SET"));
    }

    /**
     * Modules show only their full violation list and get "" when there is none. Modules are
     * tested first, so a library that is also a module never reaches the library branch.
     */
    public String showModuleWarnings(JobInstruction instr) {
        if (instr instanceof JobModule) {
            JobModule module = (JobModule) instr;
            final JobViolation violation = module.getAllViolations();
            if (violation != null) {
                return getToolTipText("", getFullToolTipTextForViolations(violation));
            }
        } else if (instr instanceof JobLibrary){
            return getLibraryToolTipText((JobLibrary) instr);
        } else if (instr instanceof JobREADInstruction) {
            return getREADToolTipText((JobREADInstruction) instr);
        } else if (instr instanceof JobPatch) {
            return getPatchToolTipText((JobPatch) instr);
        }
        return "";
    }

    /**
     * Only undefined modules yield an error, which is their name followed by a
     * dictionary-not-found message.
     */
    public String showModuleErrors(JobInstruction instr) {
        if (instr instanceof JobUndefinedModule) {
            return ((JobUndefinedModule) instr).getName() + " " + Translator.translateJobEditor("DICTIONARY_NOT_FOUND");
        }
        return "";
    }

    /**
     * Returns the module's patch name. When an Xjob and a dictionary view exist, it also selects
     * that patch in the dictionary view and shows its help, as a side effect of the call.
     */
    public String showModulePatch(JobInstruction instr) {
        if (instr instanceof JobModule) {
            JobModule module = (JobModule) instr;
            JobPatch p = module.getPatch();
            Xjob xjob = Xjob.getXjob(module.getJob());
            if (p != null) {
                if (xjob!=null && xjob.getDictionaryView(instr.getJob()) != null) {
                    xjob.getDictionaryView(instr.getJob()).selectPatch(p);
                    xjob.getHelpView(instr.getJob()).viewHelp(p);
                }
                return p.getName();
            }
        }
        return "";
    }

    /**
     * Reaches into the chooser's own layout: the first child panel, then its first child, gets the
     * buttons. When the first child is not a JPanel, nothing is added.
     */
    private void addFileChooserExtraButtons(JFileChooser fileChooser, JButton[] comps) {
        if (fileChooser.getComponent(0) instanceof JPanel) {
            JPanel topPanel = (JPanel) fileChooser.getComponent(0);
            JPanel topRightPanel = (JPanel) topPanel.getComponent(0);
            for (JComponent comp : comps)
                topRightPanel.add(comp);
        }
    }

    /**
     * Walks the same layout path as addFileChooserExtraButtons, so it removes exactly what that
     * method added.
     */
    private void removeFileChooserExtraButtons(JFileChooser fileChooser, JButton[] comps) {
        if (fileChooser.getComponent(0) instanceof JPanel) {
            JPanel topPanel = (JPanel) fileChooser.getComponent(0);
            JPanel topRightPanel = (JPanel) topPanel.getComponent(0);
            for (JComponent comp : comps)
                topRightPanel.remove(comp);
        }
    }
}
