/*
 * Editor-side drop handling that always appends to the end of the job, accepts read blocks without
 * doing anything, and turns dropped modules into instructions. Library modules, either a
 * JobDefinedLibrary or a DtModule whose chapter is a library, become numbered library instructions
 * inserted at the drop index and committed to undo; other modules go through
 * FlowOperations.insertModule. Subclasses still supply the job and the undo class.
 */
package ru.dorroria.xjob.visualizers;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTargetDropEvent;

import ru.dorroria.dict.DtModule;
import ru.dorroria.xjob.flowVisual.FlowTransferable;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobDefinedLibrary;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.reconstruction.FlowOperations;
import ru.dorroria.xjob.job.undo.JobUndoManager;

public abstract class EditorDragNDropHandler extends DragNDropHandler {
    @Override
    public int getIndex(DropTargetDropEvent dtde) {
        Job job = getJob();
        // Always the current instruction count, so every drop appends and passes the range check
        // in drop().
        return job.getInstructions().size();
    }

    @Override
    public Result onReadBlock(Job job, int index) {
        // Accepts without inserting anything, so drop() still commits and completes the drop.
        return DragNDropHandler.Result.SUCCESS;
    }

    private void onLibraryDo(Job job, FlowTransferable transfer, int index) throws JobException {
        // Stores the created instruction in the shared instruction field; the next line casts it
        // to JobDefinedLibrary.
        setInstruction(JobModule.create((DtModule)transfer.getData(), null, true));
        JobDefinedLibrary libri = (JobDefinedLibrary)getInstruction();

        // The number comes from the job for this library's type, so each dropped library receives
        // a new number.
        libri.setNumber(job.getNewLibraryNumber(libri.getType()));
        FlowOperations.insertInstruction(job, getInstruction(), index);

        JobUndoManager.getInstance().commit(job, getUndoRedoClass());
    }
    
    @Override
    public void onModule(Job job, FlowTransferable transfer, int index) {
        try {
            if (transfer.getData() instanceof JobDefinedLibrary) {
                onLibraryDo(job, transfer, index);
            } else {
                DtModule module = (DtModule)transfer.getData();
                if (module.getChapter().isLibrary()) {
                    onLibraryDo(job, transfer, index);
                } else {
                    // Non-library modules are inserted with fixed arguments and do not use the
                    // drop index.
                    FlowOperations.insertModule(job, module, null, false, 0, 0, false);
                    JobUndoManager.getInstance().commit(job, getUndoRedoClass());
                }
            }
        } catch (JobException ex) {
            // A JobException is only printed to stderr; drop() then goes on to commit and report
            // success.
            System.err.println("Cannot create instruction: " + ex.getMessage());
        }
    }
    
    @Override
    public void doPostScriptum(Job job, FlowTransferable transfer) {
    }

    @Override
    public DataFlavor[] getAvailableTypes() {
        // Seven flavors: job and dictionary modules with and without buffers, unknown dictionary
        // modules, libraries and patches.
        return new DataFlavor[] {
            FlowTransferable.JOB_MODULE_WITH_BUFFERS,
            FlowTransferable.JOB_MODULE_WITHOUT_BUFFERS,
            FlowTransferable.DT_MODULE_WITH_BUFFERS,
            FlowTransferable.DT_MODULE_WITHOUT_BUFFERS,
            FlowTransferable.DT_MODULE_UNKNOWN,
            FlowTransferable.DT_LIBRARY,
            FlowTransferable.DT_PATCH
        };
    }
}
