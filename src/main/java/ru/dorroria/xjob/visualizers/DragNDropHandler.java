/*
 * Template for dropping onto a job's instruction list. drop() extracts a FlowTransferable, asks
 * the subclass for the job and a target index, then either moves an existing instruction of that
 * job, hands a module or read block to subclass hooks, or inserts a new patch instruction.
 * Accepted drops are committed to the undo manager under the subclass's undo class, followed by
 * doPostScriptum and dropComplete. The instruction field holds the instruction moved or created
 * during the current drop, so subclasses and callers can read it afterwards.
 */
package ru.dorroria.xjob.visualizers;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTargetDropEvent;

import ru.dorroria.dict.DtModule;
import ru.dorroria.dict.DtPatch;
import ru.dorroria.xjob.flowVisual.FlowTransferable;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobPatch;
import ru.dorroria.xjob.job.reconstruction.FlowOperations;
import ru.dorroria.xjob.job.undo.JobUndoManager;

public abstract class DragNDropHandler {
    /**
     * BREAK means the drop was rejected or stopped before commit; SUCCESS means it was applied,
     * committed and completed.
     */
    public enum Result {BREAK, SUCCESS};
    
    public abstract Job getJob();
    public abstract int getIndex(DropTargetDropEvent dtde);
    public abstract Result onReadBlock(Job job, int index);
    public abstract void onModule(Job job, FlowTransferable transfer, int index);
    public abstract void doPostScriptum(Job job, FlowTransferable transfer);
    public abstract DataFlavor[] getAvailableTypes();
    public abstract Class getUndoRedoClass();
        
    /**
     * Set during drop() and by subclass hooks; null when the last drop involved neither a moved
     * nor a created instruction.
     */
    private JobInstruction instruction = null;

    public void setInstruction(JobInstruction instruction) {
        this.instruction = instruction;
    }

    public JobInstruction getInstruction() {
        return instruction;
    }
    
    /**
     * Linear search of getAvailableTypes using equals; an empty array yields false.
     */
    public boolean isAvailable(DataFlavor df) {
        boolean result = false;
        for (DataFlavor type : getAvailableTypes()) {
            if (df.equals(type)) {
                result = true;
                break;
            }
        }

        return result;
    }
    
    public Result drop(DropTargetDropEvent dtde) {
        FlowTransferable transfer = FlowTransferable.tryToGetData(dtde.getTransferable());
        if (transfer == null)
            return Result.BREAK;

        Job job = getJob();
        
        int index = getIndex(dtde);
        // An index equal to the instruction count is allowed and means appending at the end;
        // anything outside 0 to size rejects the drop.
        if (index < 0 || index > job.getInstructions().size())
            return Result.BREAK;

        // Cleared first so a value left over from an earlier drop is not mistaken for this one.
        setInstruction(null);
        if (transfer.getData() instanceof JobInstruction) {
            setInstruction((JobInstruction) transfer.getData());

            // Попытка перетаскивания инструкции
            if (getInstruction().getParent() != job)
                return Result.BREAK;
            
            // Dropping an instruction at its current index is rejected, so nothing is committed to
            // undo.
            if (index == job.getInstructions().indexOf(getInstruction()))
                return Result.BREAK;
            
            job.moveInstruction(getInstruction(), index);
        } else if (transfer.getData() instanceof DtModule) {
            onModule(job, transfer, index);
        } else if (transfer.isDataFlavorSupported(FlowTransferable.NEW_READ)) {
            DragNDropHandler.Result result = onReadBlock(job, index);
            if (result.equals(Result.BREAK))
                return Result.BREAK;
        } else if (transfer.getData() instanceof DtPatch) {
            DtPatch dtPatch = (DtPatch) transfer.getData();

            // Создать патч-инструкцию, не поместить патч в job!
            boolean patched = !job.getDict().getDefaultPatches().contains(dtPatch);
            setInstruction(new JobPatch(job.getDict(), dtPatch, patched));
            FlowOperations.insertInstruction(job, getInstruction(), index);
        } else {
            return Result.BREAK;
        }
        
        // Every BREAK return happens before this point, so rejected drops leave no undo entry and
        // never call dropComplete.
        JobUndoManager.getInstance().commit(job, getUndoRedoClass());
        doPostScriptum(job, transfer);

        dtde.dropComplete(true);
        return Result.SUCCESS;
    }
}
