/*
 * Keeps a job's derived state consistent after edits. performUpdate passes every JobEvent to the
 * visualizers of the event's source. When the manager is unlocked, it also reacts to structural
 * events: it reserves aux buffer names, rebuilds the input-loop flags, rejoins the flow and
 * validates the layout of the objects affected. While such a rebuild runs, the events field is
 * non-null and collects follow-up events, which validateLayout then reads. The patch methods
 * change the job's dictionary, push undo commands and reparse the affected modules with the lock
 * set, so that reparsing does not start a rebuild. Two inner undo commands reverse patch edits and
 * input-loop flag changes.
 */
package ru.dorroria.xjob.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.dict.DtPatch;
import ru.dorroria.xjob.job.reconstruction.FlowConnector;
import ru.dorroria.xjob.job.reconstruction.FlowLayoutManager;
import ru.dorroria.xjob.job.reconstruction.InfiniteLoopException;
import ru.dorroria.xjob.job.undo.JobCommandStack;
import ru.dorroria.xjob.job.undo.JobUndoCommand;
import ru.dorroria.xjob.job.undo.JobUndoManager;

public class JobManager {
    private final Job job;
    /**
     * When true, performUpdate only passes events to visualizers. It starts true, so no rebuild
     * happens until setLock(false) is called.
     */
    private boolean lock;
    /**
     * Maps a loop number to its input-loop flag. updateInputLoops rebuilds it and
     * ChangeInputLoopsCommand flips entries. Keys are only added or reset to false here, never
     * removed.
     */
    private final Map<Short, Boolean> inputLoops = new HashMap<>();
    /**
     * Holds the previous inputLoops values. updateInputLoops fills it at its start and compares it
     * with the new values.
     */
    private final Map<Short, Boolean> bufInputLoops = new HashMap<>();
    /**
     * Non-null only while performUpdate runs a rebuild. It then holds the triggering event plus
     * the follow-up events that validateLayout reads.
     */
    private List<JobEvent> events = null;


    JobManager(Job job) {
        this.job = job;
        lock = true;
    }

    /**
     * Unlocking recomputes the input loops, because they are not kept up to date while locked.
     * Passing the current value again does nothing, so the recompute happens only on a change from
     * true to false.
     */
    public void setLock(boolean newLock) {
        if(lock == newLock)
            return;
        lock = newLock;
        if(!newLock)
            updateInputLoops();
    }

    public boolean getLock() {
        return lock;
    }

    /**
     * A loop number never asked about before is stored as false on the first query, so the map
     * grows with every number queried.
     */
    public boolean isLoopInput(short loopNumber) {
        inputLoops.putIfAbsent(loopNumber, false);
        return inputLoops.get(loopNumber);
    }

    /**
     * Visualizers always receive the event first; the rest is skipped while locked. Rebuilds do
     * not nest: while one runs, matching events are only appended to the events list.
     */
    void performUpdate(JobEvent event) {
        //=== Send event to visualizers ===//
        sendJobEvent(event);

        //=== If lock is set - the following updating is not nessessary ===//
        if(lock)
            return;

        //=== Cached events ===//
        if(events != null) {
            // Events is non-null only during a rebuild, so this event arrived while one was
            // running. Only the five types that validateLayout reads are queued; all other types
            // are dropped.
            if(event.getType() == JobEvent.Type.Buffer_Name_Changed || event.getType() == JobEvent.Type.Opposite_Buffer_Added ||
               event.getType() == JobEvent.Type.Opposite_Buffer_Removed || event.getType() == JobEvent.Type.Module_Added ||
               event.getType() == JobEvent.Type.Module_Option_Changed) {
                events.add(event);
            }
        }

        //=== Need to reconnect whole flow layout and reserve specific buffer names ===//
        else if(event.getType() == JobEvent.Type.Loop_Added || event.getType() == JobEvent.Type.Loop_Removed ||
                event.getType() == JobEvent.Type.Module_Added || event.getType() == JobEvent.Type.Module_Removed ||
                event.getType() == JobEvent.Type.Module_Replaced || (event.getType() == JobEvent.Type.Module_Option_Changed &&
                event.getJobSource().getParent() instanceof JobLoop) || event.getType() == JobEvent.Type.Buffer_Name_Changed ||
                event.getType() == JobEvent.Type.Call_Loop_Changed || event.getType() == JobEvent.Type.PROCS_Changed) {
            // The triggering event starts the list, so validateLayout sees it together with any
            // events queued during reconnectJob.
            events = new ArrayList<>();
            events.add(event);

            // Arrow-style cases do not fall through. A break inside a case leaves the switch and
            // continues with the reconnect below.
            switch(event.getType()) {
                //=== New loop has been added ===//
                case Loop_Added -> {
                    // For Loop_Added the event data is the loop's index in job.getLoops(). Loop
                    // number 0 is skipped here and in the cases that follow.
                    int index = (Integer)event.getData();
                    JobLoop loop = job.getLoops().get(index);
                    if(loop.getNumber() == 0)
                        break;

                    // Aux buffers whose value is still the literal "TO REMOVE" get a newly
                    // generated name; all others keep their value.
                    for(JobModule m : loop.getModules()) {
                        for(JobAuxBuffer b : m.getAuxiliaryBuffers()) {
                            //=== Reserve name for aux buffer if needed ===//
                            if(Objects.equals(b.getValue(), "TO REMOVE"))
                                b.setValue(job.generateNewNameOfBuffer(true));
                        }
                    }
                }

                //=== Module was added ===//
                case Module_Added -> {
                    // For Module_Added the data is the module's index inside the source loop, not
                    // inside the job.
                    int index = (Integer)event.getData();
                    JobLoop loop = (JobLoop)event.getJobSource();
                    if(loop.getNumber() == 0)
                        break;

                    JobModule module = loop.getModules().get(index);
                    for(JobAuxBuffer b : module.getAuxiliaryBuffers()) {
                        //=== Reserve name for aux buffer if needed ===//
                        if(Objects.equals(b.getValue(), "TO REMOVE"))
                            b.setValue(job.generateNewNameOfBuffer(true));
                    }
                }

                //=== Module was removed ===//
                case Module_Removed -> {
                    // For Module_Removed the data is the removed module object itself, because it
                    // is no longer in the loop.
                    JobModule module = (JobModule)event.getData();
                    JobLoop loop = (JobLoop)event.getJobSource();
                    if(loop.getNumber() == 0)
                        break;

                    //=== First, I should disable all output blocks of module: this can violate current nodes connection ===//
                    List<JobBufferable> obuf = module.getOutput().getOppositeBuffers();
                    // This runs before reconnectJob, while the output's opposite-buffer list still
                    // holds the old connections.
                    for(JobBufferable b : obuf) {
                        b.setX(Integer.MIN_VALUE);
                        b.setY(Integer.MIN_VALUE);
                    }
                }

                //=== Module was replaced ===//
                case Module_Replaced -> processModuleReplaced(event);
            }

            // reconnectJob must come before validateLayout, because follow-up events raised during
            // the reconnect are appended to the same list that validateLayout then reads.
            try {
                reconnectJob();
                validateLayout(events);
            } finally {
                // Clearing in finally stops a failed rebuild from leaving the manager stuck in
                // queue-only mode.
                events = null;
            }
        }
    }

    //=============================================================//
    //=== Patch methods - manage patch removing/adding in job   ===//

    void removePatch(DtPatch dtPatch) {
        removePatch(dtPatch, false);
    }

    /**
     * Steps run in this order: dictionary change, undo command, reparse of the patch's modules,
     * then Dt_Patch_Removed to the job's visualizers. The command stores add = false, so undo adds
     * the patch back.
     */
    void removePatch(DtPatch dtPatch, boolean comesFromPVRMod) {
        job.getDict().removePatch(dtPatch, comesFromPVRMod);
        JobUndoManager.getInstance().addCommand(new PatchListEditCommand(dtPatch, false));
        processPatchAddedOrRemoved(dtPatch);
        sendJobEvent(new JobEvent(job, JobEvent.Type.Dt_Patch_Removed, dtPatch));
    }

    /**
     * Each patch still gets its own undo command. Module names from all patches go into one sorted
     * set, so a module shared by several patches is reparsed only once. One Dt_Patches_Removed
     * event is sent before the single reparse.
     */
    void removePatches(SortedSet<JobPatch> patches, boolean comesFromPVRMod) {
        //=== Patched modules removing ===//
        SortedSet<String> moduleNames = new TreeSet<>();

        for(JobPatch patch : patches) {
            DtPatch dtPatch = patch.getDtPatch();
            job.getDict().removePatch(dtPatch, comesFromPVRMod);
            JobUndoManager.getInstance().addCommand(new PatchListEditCommand(dtPatch, false));
            moduleNames.addAll(dtPatch.getAllModuleNames());
        }

        sendJobEvent(new JobEvent(job, JobEvent.Type.Dt_Patches_Removed, patches));
        processModulesAddedOrRemoved(new ArrayList<>(moduleNames));
    }

    void addPatch(DtPatch dtPatch) {
        addPatch(dtPatch, false);
    }

    /**
     * Mirrors removePatch: the command stores add = true, and Dt_Patch_Added is sent after the
     * reparse.
     */
    void addPatch(DtPatch dtPatch, boolean comesFromPVRMod) {
        job.getDict().addPatch(dtPatch, comesFromPVRMod);
        JobUndoManager.getInstance().addCommand(new PatchListEditCommand(dtPatch, true));
        processPatchAddedOrRemoved(dtPatch);
        sendJobEvent(new JobEvent(job, JobEvent.Type.Dt_Patch_Added, dtPatch));
    }

    /**
     * Mirrors removePatches and gathers names with getAllModuleNames. addGeoMod also calls it,
     * with comesFromPVRMod set to true.
     */
    public void addPatches(SortedSet<JobPatch> patches, boolean comesFromPVRMod) {
        //=== Patched modules adding ===//
        SortedSet<String> moduleNames = new TreeSet<>();

        for(JobPatch p : patches) {
            DtPatch dtPatch = p.getDtPatch();
            job.getDict().addPatch(dtPatch, comesFromPVRMod);
            JobUndoManager.getInstance().addCommand(new PatchListEditCommand(dtPatch, true));
            moduleNames.addAll(dtPatch.getAllModuleNames());
        }
        sendJobEvent(new JobEvent(job, JobEvent.Type.Dt_Patches_Added, patches));
        processModulesAddedOrRemoved(new ArrayList<>(moduleNames));
    }

    //==============================================================//
    //=== Internal library methods - refresh patched modules list  ===//

    private void processPatchAddedOrRemoved(DtPatch dtPatch) {
        // Uses getModuleNames, whereas the batch methods collect getAllModuleNames.
        processModulesAddedOrRemoved(dtPatch.getModuleNames());
    }

    private void processModulesAddedOrRemoved(List<String> moduleNames) {
        //=== There is no modules - there is no call to reparse ===//
        if(moduleNames == null || moduleNames.isEmpty())
            return;
        // With no job buffer there is nothing to reparse.
        if(job.getBuffer() == null)
            return;

        //=== Reparse modules with lock set ===//
        boolean oldLock = getLock();
        // While locked, events raised by the reparse still reach visualizers but do not start
        // rebuilds. Restoring false makes setLock run updateInputLoops; restoring true does
        // nothing.
        setLock(true);
        job.getBuffer().reparseModules(job, moduleNames);
        setLock(oldLock);
        return;
    }

    /**
     * Each entry is acted on according to its isPatched flag: patched entries are removed from the
     * dictionary and unpatched ones are added. Entries without a DtPatch are skipped. Each entry
     * is reparsed on its own, and the union of their module names is reparsed once more at the
     * end.
     */
    void removePatchList(JobPatchList plist) {
        //=== Patched modules removing ===//
        Set<String> moduleNames = new HashSet<>();

        for(JobPatch patch : plist.getPatchList()) {
            DtPatch dtPatch = patch.getDtPatch();
            if(dtPatch == null)
                continue;

            if(patch.isPatched()) {
                job.getDict().removePatch(dtPatch, false);
                JobUndoManager.getInstance().addCommand(new PatchListEditCommand(dtPatch, false));
                processPatchAddedOrRemoved(dtPatch);
                sendJobEvent(new JobEvent(job, JobEvent.Type.Dt_Patch_Removed, dtPatch));
            }
            else {
                job.getDict().addPatch(dtPatch, false);
                JobUndoManager.getInstance().addCommand(new PatchListEditCommand(dtPatch, true));
                processPatchAddedOrRemoved(dtPatch);
                sendJobEvent(new JobEvent(job, JobEvent.Type.Dt_Patch_Added, dtPatch));
            }

            moduleNames.addAll(dtPatch.getModuleNames());
        }

        processModulesAddedOrRemoved(new ArrayList<>(moduleNames));
    }

    /**
     * For each entry this makes the opposite dictionary call to removePatchList: patched entries
     * are added and unpatched ones removed. The per-entry reparse and the final reparse of all
     * names work the same way.
     */
    void addPatchList(JobPatchList plist) {
        //=== Patched modules adding ===//
        Set<String> moduleNames = new HashSet<>();

        for(JobPatch patch : plist.getPatchList()) {
            DtPatch dtPatch = patch.getDtPatch();
            if(dtPatch == null)
                continue;

            if(patch.isPatched()) {
                job.getDict().addPatch(dtPatch, false);
                JobUndoManager.getInstance().addCommand(new PatchListEditCommand(dtPatch, true));
                processPatchAddedOrRemoved(dtPatch);
                sendJobEvent(new JobEvent(job, JobEvent.Type.Dt_Patch_Added, dtPatch));
            }
            else {
                job.getDict().removePatch(dtPatch, false);
                JobUndoManager.getInstance().addCommand(new PatchListEditCommand(dtPatch, false));
                processPatchAddedOrRemoved(dtPatch);
                sendJobEvent(new JobEvent(job, JobEvent.Type.Dt_Patch_Removed, dtPatch));
            }

            moduleNames.addAll(dtPatch.getModuleNames());
        }

        processModulesAddedOrRemoved(new ArrayList<>(moduleNames));
    }

    //===================================================================//
    //=== Geo methods - manage geo patch adding in job                ===//

    void addGeoMod(JobGeoMod plist) {
        // Geo patches go through the batch path of addPatches with comesFromPVRMod set.
        addPatches(plist.getPatchList(), true);
    }

    //==============================================================//
    //=== Internal library methods - layout validation reasons   ===//

    /**
     * Smart validation of layout when there was some incoming update from visualizable objects (buffers and modules)
     */
    private void validateLayout(List<JobEvent> events) {
        // Each event adds at most one object, so the event count is enough as the initial
        // capacity.
        ArrayList<JobObject> shadyObjects = new ArrayList<>(events.size());

        //=== I should analyze the source events and setup local shady objects ===//
        for(JobEvent e : events) {
            switch(e.getType()) {

                //=== Module was added to some loop ===//
                case Module_Added -> {
                    // Uses the same index rule as performUpdate. Modules that JobUtilities reports
                    // as not visible are not added.
                    Integer index = (Integer)e.getData();
                    JobLoop loop = (JobLoop)e.getJobSource();
                    if(loop.getNumber() == 0)
                        break;

                    JobModule addedModule = loop.getModules().get(index);
                    if(JobUtilities.isVisible(addedModule)) {
                        shadyObjects.add(addedModule);
                    }
                }

                //=== Opposite buffer was added/deleted for some buffer ===//
                case Opposite_Buffer_Added, Opposite_Buffer_Removed -> {
                    //=== Obtain root owner of buffer - module ===//
                    JobModule owner = ((JobBufferable)e.getJobSource()).getOwner();
                    // A buffer whose module has no parent, or whose module is not in its loop's
                    // module list, is skipped. The cast below assumes that the parent is a
                    // JobLoop.
                    if(owner.getParent() == null)
                        break;
                    JobLoop loop = (JobLoop)owner.getParent();
                    //=== This is not the real modules, we are in copying progress ===//
                    if(!loop.getModules().contains(owner))
                        break;

                    //=== Main buffer - full module way ===//
                    if(e.getJobSource() instanceof JobMainBuffer) {
                        shadyObjects.add(owner);
                    }

                    //=== Aux buffer - the buffer itself ===//
                    else if(e.getJobSource() instanceof JobAuxBuffer) {
                        shadyObjects.add(e.getJobSource());
                    }

                    //=== Any other buffer - the buffer itself ===//
                    else {
                        shadyObjects.add(e.getJobSource());
                    }
                }

                //=== Buffer name was changed for some buffer ===//
                case Buffer_Name_Changed -> {
                    //=== Only Aux buffer is handled here, main buffer is ignored ===//
                    if(e.getSource() instanceof  JobAuxBuffer) {
                        //=== Obtain root owner of buffer - module ===//
                        JobModule owner = ((JobBufferable)e.getJobSource()).getOwner();
                        // This case tests getSource rather than getJobSource, and it also requires
                        // the owner's parent to be a JobLoop.
                        if(owner.getParent() == null)
                            break;
                        if(owner.getParent() instanceof JobLoop) {
                            JobLoop loop = (JobLoop)owner.getParent();
                            //=== This is not the real modules, we are in copying progress ===//
                            if(!loop.getModules().contains(owner))
                                break;

                            shadyObjects.add((JobAuxBuffer)e.getSource());
                        }
                    }
                }

                //=== Some module was changed, and we have to change buffers layout ===//
                case Module_Option_Changed -> {
                    JobModule module = (JobModule)e.getSource();
                    // Only modules that have aux buffers are added; an option change on a module
                    // without them adds nothing.
                    if(!module.getAuxiliaryBuffers().isEmpty())
                        shadyObjects.add(module);
                }
            }
        }

        //=== Now, just validate flow if something strange has been received ===//
        if(!shadyObjects.isEmpty()) {
            // Skipped when no event produced an object. The third argument is passed as null.
            FlowLayoutManager.getInstance().validateFlow(job, shadyObjects, null);
        }
    }

    //===============================================================//
    //=== Internal library methods - layout table reconnect part  ===//

    /**
     * Recalculates which loops are input loops and stores an undoable command if any of them changed
     */
    private void updateInputLoops() {
        // First, the old flags are saved into bufInputLoops and every known loop is reset to
        // false, so a loop that lost all its modules ends up false.
        bufInputLoops.clear();
        for(Short i : inputLoops.keySet()) {
            bufInputLoops.put(i, inputLoops.get(i));
            inputLoops.put(i, false);
        }

        //=== Set actual loop values ===//
        for(JobLoop loop : job.getLoops()) {
            // Next, any loop with at least one module is marked as an input loop.
            if(!loop.getModules().isEmpty())
                inputLoops.put(loop.getNumber(), true);
        }

        //=== Set loop values from procedure calls ===//
        for(JobLoop loop : job.getLoops()) {
            // This pass runs after the one above so it can override it: a loop named in any
            // buffer's post-processing loop as a call target is not an input loop. Example: loop 2
            // has modules and is set to true, but a buffer calls "2", so it ends up false.
            for(JobModule module : loop.getModules()) {
                JobBufferIterator bi = new JobBufferIterator(module);
                for(JobBufferable b = bi.next(); b != null; b = bi.next()) {
                    if(JobUtilities.hasCallLoop(b)) {
                        //=== I don't want to show exception if smth weird with loops numbering ===//
                        try {
                            // Values that do not parse as a short are ignored and leave the flags
                            // as they are.
                            short num = Short.parseShort(b.getPostProcessingLoop().getValue());
                            inputLoops.put(num, false);
                        }
                        catch(Exception e) {
                        }
                    }

                }
            }
        }

        //=== Refresh PROCS IF UPDATED ===//
        for(Short i : inputLoops.keySet()) {
            // Values are boxed with Boolean.valueOf, so != compares values here, and a loop seen
            // for the first time has null in bufInputLoops and counts as changed. Example: loop 5
            // gets its first module; old null against new true gives one PROCS_Changed event and
            // one command.
            if(inputLoops.get(i) != bufInputLoops.get(i)) {
                // If the job has no PROCS instruction, no event and no undo command is produced.
                if(job.getProcs().isEmpty())
                    break;

                JobPROCSInstruction procs = job.getProcs().get(0);
                sendJobEvent(new JobEvent(procs, JobEvent.Type.PROCS_Changed, procs.getValue()));
                // The loop stops at the first difference, so one call gives at most one event and
                // one command; the command compares the two maps itself to find every changed
                // loop.
                job.storeCommand(new ChangeInputLoopsCommand(bufInputLoops, inputLoops));
                break;
            }
        }
    }

    /**
     * Handles a Module_Replaced event: takes over the old module's layout and buffers into the new one
     */
    private void processModuleReplaced(JobEvent event) {
        if(event.getType() != JobEvent.Type.Module_Replaced)
            return;

        // Module_Replaced data is an Object[] of {index of the new module in the loop, old module,
        // reconnect flag}. The new module is already in the loop at that index.
        Object[] eventData = (Object[])event.getData();
        JobLoop loop = (JobLoop)event.getJobSource();

        int index = (Integer)eventData[0];
        JobModule newModule = loop.getModules().get(index);
        JobModule oldModule = (JobModule)eventData[1];
        boolean reconnect = (Boolean)eventData[2];

        processModuleReplaced(oldModule, newModule, reconnect);
    }

    private void processModuleReplaced(JobModule oldModule, JobModule newModule, boolean reconnect) {
        // Saved here and restored at the end.
        boolean curLock = getLock();

        //=== Join at this point buffers of modules - replace input/output ===//
        if(reconnect) {
            // With reconnect set, the new module takes over the old one's position, its input and
            // output values and coordinates, and its post-processing loop values where both
            // modules have one.
            newModule.setX(oldModule.getX());
            newModule.setY(oldModule.getY());

            newModule.getInput().setValue(oldModule.getInput().getValue());
            newModule.getInput().setX(oldModule.getInput().getX());
            newModule.getInput().setY(oldModule.getInput().getY());
            if(newModule.getInput().getPostProcessingLoop() != null && oldModule.getInput().getPostProcessingLoop() != null)
                newModule.getInput().getPostProcessingLoop().setValue(oldModule.getInput().getPostProcessingLoop().getValue());

            //=== Just copy module data ===//
            newModule.getOutput().setValue(oldModule.getOutput().getValue());
            newModule.getOutput().setX(oldModule.getOutput().getX());
            newModule.getOutput().setY(oldModule.getOutput().getY());
            if(newModule.getOutput().getPostProcessingLoop() != null && oldModule.getOutput().getPostProcessingLoop() != null)
                newModule.getOutput().getPostProcessingLoop().setValue(oldModule.getOutput().getPostProcessingLoop().getValue());

            // The job's first generated name is set to "AA" before any new aux buffer is named
            // below.
            job.setFirstGeneratedName("AA");
            for(JobAuxBuffer newAuxBuffer : newModule.getAuxiliaryBuffers()) {
                for(JobAuxBuffer oldAuxBuffer : oldModule.getAuxiliaryBuffers()) {
                    // An old aux buffer matches when both its type and its DtParAuxBuffer number
                    // are equal. Only the first match is copied.
                    if(newAuxBuffer.getType() == oldAuxBuffer.getType() &&
                            ((DtParAuxBuffer)newAuxBuffer.getDtParameter()).getNumber() == ((DtParAuxBuffer)oldAuxBuffer.getDtParameter()).getNumber()) {
                        //=== Just copy aux buffer data ===//
                        newAuxBuffer.setValue(oldAuxBuffer.getValue());
                        newAuxBuffer.setX(oldAuxBuffer.getX());
                        newAuxBuffer.setY(oldAuxBuffer.getY());
                        if(newAuxBuffer.getPostProcessingLoop() != null && oldAuxBuffer.getPostProcessingLoop() != null)
                            newAuxBuffer.getPostProcessingLoop().setValue(oldAuxBuffer.getPostProcessingLoop().getValue());
                        break;
                    }
                }

                //=== Aux buffer didn't exist in old module - set smart name on it ===//
                if(newAuxBuffer.getValue().equals("TO REMOVE"))
                    newAuxBuffer.setValue(job.generateNewNameOfBuffer(false));
            }
        }

        //=== Remove all modules' data (disconnect buffers) ===//
        else {
            //=== First, I should disable all output blocks of module: this can violate current nodes connection ===//
            List<JobBufferable> obuf = oldModule.getOutput().getOppositeBuffers();
            for(JobBufferable b : obuf) {
                b.setX(Integer.MIN_VALUE);
                b.setY(Integer.MIN_VALUE);
            }
        }

        // Restores the lock read at entry; setLock does nothing when the value is unchanged.
        setLock(curLock);
    }

    /**
     * Synchronized on the manager, so concurrent callers deliver their events one at a time.
     */
    public synchronized void sendJobEvent(JobEvent event) {
        int vCount = event.getJobSource().getVisualizers().size();    //Copy first, since a visualizer may remove/add a listener in update
        JobVisualizer[] bufVisualizers = new JobVisualizer[vCount];

        for(int i = 0; i < vCount; i++) {
            bufVisualizers[i] = event.getJobSource().getVisualizers().get(i);
        }

        //=== Update all visualizers with event ===//
        for(int i = 0; i < vCount; i++) {
            // The manager itself is skipped if it is among the visualizers. An exception from one
            // visualizer is printed, and the remaining visualizers still get the event.
            if(bufVisualizers[i] != this) {
                try {
                    bufVisualizers[i].update(event);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs the same reconnect-then-validate sequence as performUpdate with an event list supplied
     * by the caller, without the lock check or event queuing.
     */
    public void reconnectJobFromEditor(List<JobEvent> events) {
        reconnectJob();
        validateLayout(events);
    }

    /**
     * After reconnecting, this validates the whole flow through validateFlowFromParser instead of
     * checking objects event by event.
     */
    public void reconnectJobFromParser() {
        reconnectJob();
        FlowLayoutManager.getInstance().validateFlowFromParser(job);
    }

    private void reconnectJob() {
        //=== To join, we need to setup input loops ===//
        updateInputLoops();
        // An InfiniteLoopException from joinJob is printed and swallowed, so the opposite-buffer
        // sync below still runs.
        try {
            FlowConnector.getInstance().joinJob(job, false, true);
        }
        catch(InfiniteLoopException e) {
            e.printStackTrace();
        }

        //=== Synchronize opposite buffers after reconnect ===//
        for(JobLoop loop : job.getLoops()) {
            for(JobModule module : loop.getModules()) {
                JobBufferIterator bi = new JobBufferIterator(module);
                for(JobBufferable obuf = bi.next(); obuf != null; obuf = bi.next()) {
                    // getData().oppositeBuffers is the target list. The list returned by
                    // getOppositeBuffers is brought in line with it one add or remove call at a
                    // time, never replaced.
                    List<JobBufferable> dq = obuf.getData().oppositeBuffers;
                    if(dq == null) {
                        //=== No synchronization needed, just clear old opposite buffers ===//
                        for(int i = obuf.getOppositeBuffers().size() - 1; i >= 0; --i) {
                            obuf.removeOppositeBuffer(obuf.getOppositeBuffers().get(i));
                        }
                        continue;
                    }
                    //=== Remove unnecessary buffers ===//
                    for(int i = obuf.getOppositeBuffers().size() - 1; i >= 0; --i) {
                        JobBufferable oldBuf = obuf.getOppositeBuffers().get(i);
                        if(!dq.contains(oldBuf)) {
                            obuf.removeOppositeBuffer(oldBuf);
                        }
                    }
                    //=== Add new buffers ===//
                    for(JobBufferable nb : dq) {
                        if(!obuf.getOppositeBuffers().contains(nb))
                            obuf.addOppositeBuffer(nb);
                    }
                }
            }
        }
    }


    //=========================================================//
    //=== Interior classes - undo commands                  ===//


    private class PatchListEditCommand extends JobUndoCommand {
        /**
         * Undo record for one dictionary patch change; add is true if the recorded action added
         * the patch and false if it removed it.
         */
        private final DtPatch dtPatch;
        private final boolean add;

        PatchListEditCommand(DtPatch dtPatch, boolean add) {
            this.dtPatch = dtPatch;
            this.add = add;
        }

        //=== When after undo patch was added/removed, I need to restore listSelection ===//

        @Override
        public void undo(JobCommandStack subcommands) {
            // The selection is captured before the dictionary changes and applied again
            // afterwards, unless it was null or empty.
            List<JobModule> modules = JobUtilities.getSelectedModules(job);
            // Undo makes the opposite dictionary call to the recorded action; redo repeats the
            // recorded action.
            if(add)
                removePatch();
            else
                addPatch();
            if(!(modules == null || modules.isEmpty()))
                job.setSelectedModules(modules);
        }

        @Override
        public void redo(JobCommandStack subcommands) {
            List<JobModule> modules = JobUtilities.getSelectedModules(job);
            if(add)
                addPatch();
            else
                removePatch();
            if(!(modules == null || modules.isEmpty()))
                job.setSelectedModules(modules);
        }

        @Override
        public void die() {
        }

        /**
         * These helpers use the one-argument dictionary calls and push no new
         * PatchListEditCommand, so undo and redo do not add patch commands of their own.
         */
        private void addPatch() {
            job.getDict().addPatch(dtPatch);
            processPatchAddedOrRemoved(dtPatch);
            sendJobEvent(new JobEvent(job, JobEvent.Type.Dt_Patch_Added, dtPatch));
        }

        private void removePatch() {
            job.getDict().removePatch(dtPatch);
            processPatchAddedOrRemoved(dtPatch);
            sendJobEvent(new JobEvent(job, JobEvent.Type.Dt_Patch_Removed, dtPatch));
        }

        @Override
        public String toString() {
            return "PatchListEditCommand: add = " + add + ", patch name = " + (dtPatch.getName() == null ? "null" : dtPatch.getName());
        }
    }

    /**
     * Stores only loop numbers: each flag is a boolean, so undo and redo are the same flip.
     */
    private class ChangeInputLoopsCommand extends JobUndoCommand {
        private final short[] changedLoops;

        ChangeInputLoopsCommand(Map<Short, Boolean> oldValue, Map<Short, Boolean> newValue) {
            int count = 0;
            // Works in two passes: the first counts differing loops to size the array, the second
            // fills it. Only keys of the old map are checked. Example: old {1:true, 2:false} and
            // new {1:false, 2:false} give changedLoops = [1].
            for(Short i : oldValue.keySet()) {
                if(oldValue.get(i) != newValue.get(i))
                    count++;
            }

            //=== Realize change of loop values ===//
            changedLoops = new short[count];
            count = 0;
            for(Short i : oldValue.keySet()) {
                if(oldValue.get(i) != newValue.get(i))
                    changedLoops[count++] = i;
            }
        }

        @Override
        public void undo(JobCommandStack subcommands) {
            turnValues();
        }

        @Override
        public void redo(JobCommandStack subcommands) {
            turnValues();
        }

        @Override
        public void die() {
        }

        /**
         * Each recorded flag is inverted in place in inputLoops, so applying the flip twice
         * restores the earlier state. Then the first PROCS instruction's visualizers are notified.
         */
        private void turnValues() {
            for(short changedLoop : changedLoops) {
                inputLoops.put(changedLoop, !inputLoops.get(changedLoop));
            }

            JobPROCSInstruction procs = job.getProcs().get(0);
            sendJobEvent(new JobEvent(procs, JobEvent.Type.PROCS_Changed, procs.getValue()));
        }

        @Override
        public String toString() {
            // Every number is followed by ", ", the last one included.
            StringBuilder text = new StringBuilder("ChangeInputLoopsCommand: loop numbers = ");
            for(short changedLoop : changedLoops) {
                text.append(changedLoop).append(", ");
            }
            return text.toString();
        }
    }
}
