/*
 * Rebuilds the links between the buffers of a Job's modules. A pass normalizes buffer names, pairs
 * IFTHN, ELSE and ENDIF modules and sorts branch modules into them, splits each loop into subloops
 * wherever a buffer calls another loop, and records those subloops into one merged call sequence
 * in which each subloop keeps only its last call. Buffers are then connected by walking that
 * sequence with a map from buffer name to the latest output or outputs of that name. IF nesting
 * levels, replacingStack and a per-call branch stack decide which outputs stay visible across IF
 * and ELSE branches. The steps use each other's results and run in a fixed order inside joinJob,
 * sharing the current job and per-loop data through fields.
 */
package ru.dorroria.xjob.job.reconstruction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobBufferIterator;
import ru.dorroria.xjob.job.JobBufferable;
import ru.dorroria.xjob.job.JobIfthnModule;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobParCallLoop;
import ru.dorroria.xjob.job.JobPseudoBuffer;
import ru.dorroria.xjob.job.JobUtilities;
import ru.dorroria.xjob.job.JobValueState;

public class FlowConnector {

    /**
     * Lazily created shared instance, returned by getInstance. Its fields carry over from one
     * joinJob to the next, so per-pass state is reset where it is used (loopDataStore.clear,
     * replacingStack.clear).
     */
    private static FlowConnector instance;

    /**
     * The job being processed, set by the public joinJob and read by every private helper, which
     * all assume it is non-null.
     */
    private Job job;
    /**
     * Per-loop bookkeeping: first subloop, recorded subloop-call chain, lock and recorded flags,
     * and called-from-input/output marks. It is cleared before createSubloops runs.
     */
    private final LoopDataStore loopDataStore = new LoopDataStore();
    /**
     * When true, links are kept in each buffer's getData().oppositeBuffers list instead of through
     * addOppositeBuffer; getOppositeBuffers and connectBuffers pick the store from this flag.
     */
    private boolean deferredBufferConnect = false;
    /**
     * One list per open IF depth, at index level - 1: outer outputs overwritten inside a branch,
     * kept locked until the other branch also overwrites them or ENDIF releases them.
     */
    private final ArrayList<ArrayList<JobBufferable>> replacingStack = new ArrayList<>();


    public static FlowConnector getInstance() {

        if(instance == null) {
            instance = new FlowConnector();
        }

        return instance;
    }


    /**
     * Same as the three-argument form with deferred connection off, so links are stored directly
     * on the buffers.
     */
    public void joinJob(Job job, boolean fillLocations) throws InfiniteLoopException  {
        joinJob(job, fillLocations, false);
    }

    /**
     * Stores the job and the link-store mode, then runs the whole pass with the job manager's lock
     * forced on, putting the previous lock value back afterwards.
     */
    public void joinJob(Job job, boolean fillLocations, boolean deferredConnect) throws InfiniteLoopException  {
        this.job = job;
        this.deferredBufferConnect = deferredConnect;

        boolean oldLock = job.getManager().getLock();
        job.getManager().setLock(true);
        joinJob(fillLocations);
        job.getManager().setLock(oldLock);
    }

    /**
     * createSubloops reads getIfthnParent, which putIF resets, so IF linking must come first.
     * Subloops must exist before calls are recorded, and the merged call list that recording
     * produces feeds both connection and coordinates.
     */
    private void joinJob(boolean fillLocations) throws InfiniteLoopException  {

        JobUtilities.resetTempData(job, true);
        prepareBuffers();


        // fill compound IF/ENDIF
        for (JobLoop loop : job.getLoops()) {

            // putIF pairs each IFTHN with its ENDIF first, because fillIF stops at getEndifModule.
            putIF(loop);

            // The index runs from 0 to size - 2, so a compound IF in the last position is never
            // filled. fillIF returns the matching ENDIF's index (or size - 1 when none is found),
            // so the walk resumes after the whole block and nested IFs are filled only through
            // recursion.
            for (int index = -1; ++index < loop.getModules().size() - 1;) {
                JobModule module = loop.getModules().get(index);
                if (JobUtilities.isCompoundIfthn(module)) {
                    index = fillIF(loop, index);
                }
            }
        }

        // prepare list of subloops
        loopDataStore.clear();
        // createSubloops also marks loops as called from an input or an output, which the filters
        // below read, so it must finish for every loop first.
        for (JobLoop loop: job.getLoops()) {
            createSubloops(loop);
        }

        // Head of the merged call sequence; each merge step returns the new head because joining
        // and pruning can change it.
        SubloopCall commonFirst = null;

        // join calls (above the main loop)
        List<JobLoop> procsLoops = JobUtilities.getLoopsFromProcs(job);
        // A backward walk keeps remove(i) from shifting unvisited entries. Procedure loops reached
        // from a buffer are left to be recorded through their caller.
        for (int i = procsLoops.size() - 1; i >= 0; i--) {
            if (getLoopData(procsLoops.get(i)).isCalledFromBuffer()) {
                procsLoops.remove(i);
            }
        }
        for (JobLoop loop : procsLoops) {
            commonFirst = addToCommonCalls(commonFirst, loop, false);
        }

        // Procedure loops are merged first, then loops no buffer calls (notCalled true), then any
        // loop still unrecorded. addToCommonCalls skips a loop once it is recorded, so each loop
        // enters the sequence at most once this way.
        for (JobLoop loop: job.getLoops()) {
            commonFirst = addToCommonCalls(commonFirst, loop, true);
        }
        for (JobLoop loop: job.getLoops()) {
            commonFirst = addToCommonCalls(commonFirst, loop, false);
        }

        // join calls (procs list)
        if (procsLoops.size() > 1) {
            // With more than one procedure loop, their own recorded chains (not copies) are linked
            // end to end in list order, merged into the common sequence and connected once more.
            // Each loop's firstSubloopCall is cleared once its chain has been taken.
            SubloopCall procsFirst = null;
            SubloopCall procsLast = null;
            for (JobLoop loop : procsLoops) {
                LoopData ld = getLoopData(loop);
                if (ld.isCalledFromBuffer()) {
                    continue;
                }
                if (ld.firstSubloopCall != null) {
                    if (procsFirst == null) {
                        procsFirst = ld.firstSubloopCall;
                    }
                    else {
                        procsLast.next = ld.firstSubloopCall;
                    }
                    // getLast finds the tail so the next procedure chain can be appended after it.
                    procsLast = getLast(ld.firstSubloopCall);
                    ld.firstSubloopCall = null;
                }
            }

            commonFirst = joinCallLists(commonFirst, procsFirst);
            connectSubloopCalls(commonFirst);
            commonFirst = removeNotlastCalls(commonFirst);
        }

        // replace ++ with real buffer names
        BufferDesignater.replacePlusPlus(job);


        // if module is commented out - break all connection for auxiliary buffers
        for (JobLoop loop : job.getLoops()) {
            for (JobModule module : loop.getModules()) {
                // Every auxiliary buffer of a commented-out module is disconnected from each
                // buffer it was linked to.
                if (module.isCommentedOut()) {
                    for (JobBufferable aux : module.getAuxiliaryBuffers()) {
                        // The loop runs over a copy, so any change disconnectBuffers makes to the
                        // live list doesn't disturb it.
                        List<JobBufferable> opposites = new ArrayList<>(aux.getOppositeBuffers());
                        for (JobBufferable opp : opposites) {
                            JobUtilities.disconnectBuffers(aux, opp);
                        }
                    }
                }
            }
        }

        // set X and Y coordinates
        if (fillLocations) {
            // Coordinates are derived from the final merged call sequence, so they follow the
            // order in which subloops were connected.
            Coordinater.getInstance().fillCoordinates(job, commonFirst);
        }
    }


    /**
     * Normalizes names loop by loop before any linking. The sentinel "TO REMOVE" marks a buffer
     * with no name to use, missing names are generated, longer names are cut to two characters
     * ("ABC" becomes "AB"), and "==" is resolved to a neighbouring name.
     */
    private void prepareBuffers() {
        // Seeds name generation with "AA" before any buffer asks for a generated name.
        job.setFirstGeneratedName("AA");

        for (JobLoop loop: job.getLoops()) {
            // Output name of the latest named output in this loop. The sentinel means there is
            // none yet, which makes an "==" input fall back to the loop's default buffer name.
            String lastOutputName = "TO REMOVE";

            for (JobModule module : loop.getModules()) {

                // A module for which hasBuffers(0) is false gets a sentinel input, and also a
                // sentinel output when hasBuffers(1) is false, so the buffer walk below skips
                // them.
                if (!module.hasBuffers(0)) {
                    module.getInput().setValue("TO REMOVE");
                    if (!module.hasBuffers(1)) {
                        module.getOutput().setValue("TO REMOVE");
                    }
                }

                JobBufferIterator bi = new JobBufferIterator(module);
                JobBufferable buffer;
                while ((buffer = bi.next()) != null) {
                    String value = buffer.getValue();
                    if (value != null && value.equals("TO REMOVE")) {
                        continue;
                    }
                    // Null and one-character values get a fresh generated name; an empty string
                    // lands here too.
                    if (value == null || value.length() < 2) {
                        buffer.setValue(job.generateNewNameOfBuffer(false));
                    } else if (value.length() > 2) {
                        buffer.setValue(value.substring(0, 2));
                    } else if (buffer.getValue().equals("==")) {
                        if (buffer.getType() == DtParAuxBuffer.BufferType.OUTPUT) {
                            buffer.setValue(module.getInput().getValue());
                        } else if (Objects.equals(lastOutputName, "TO REMOVE")) {
                            buffer.setValue(JobUtilities.getBufferName(loop));
                        } else {
                            buffer.setValue(lastOutputName);
                        }
                    }
                }

                // Commented-out modules, and modules for which hasBuffers(1) is false, pass their
                // input name through as their output, so the next "==" sees the name that actually
                // continues.
                if (module.isCommentedOut() || !module.hasBuffers(1)) {
                    module.getOutput().setValue(module.getInput().getValue());
                }

                // Sentinel outputs don't overwrite lastOutputName, so "==" always refers to the
                // latest named output.
                if (!Objects.equals(module.getOutput().getValue(), "TO REMOVE")) {
                    lastOutputName = module.getOutput().getValue();
                }
            }
        }
    }

    private LoopData getLoopData(JobLoop loop) {
        return loopDataStore.getLoopData(loop);
    }


    // поиск цикла по значению параметра DtParCallLoop
    private JobLoop findLoop(JobParCallLoop callLoop) {
        // Gives null when there is no call parameter or it is disabled; otherwise resolves its
        // value as a loop number.
        if (callLoop == null) {
            return null;
        }
        if (callLoop.getState() == JobValueState.DISABLED) {
            return null;
        }
        return findLoop(callLoop.getValue());
    }

    // поиск цикла по номеру
    private JobLoop findLoop(String loopNumber) {
        // Only the numbers 1 to 99 are looked up. Zero, negatives, 100 and above, non-numeric text
        // and null (parseInt throws NumberFormatException for it) all give null.
        try {
            int num = Integer.parseInt(loopNumber);
            if (num <= 0 || num >= 100) {
                return null;
            }
            return job.findLoop(num);
        }
        catch (NumberFormatException e) {
            return null;
        }
    }


    // compose multiplatform branches
    private void putIF(JobLoop loop) {

        // Holds open IFTHN modules with the innermost on top, so each ENDIF closes the most recent
        // unclosed IF.
        Stack<JobIfthnModule> ifStack = new Stack<>();

        for (JobModule module : loop.getModules()) {
            // Every module's parent link is reset before relinking, so a previous pass leaves no
            // stale branch membership.
            module.setIfthnParent(null);
            String name = module.getName();
            if (module instanceof JobIfthnModule) {
                JobIfthnModule jobIfthnModule = (JobIfthnModule) module;
                jobIfthnModule.clearIfthn();
                ifStack.push(jobIfthnModule);
            }
            else if (name.equals("ENDIF") && !ifStack.empty()) {
                JobIfthnModule ifthn = ifStack.pop();
                ifthn.setEndifModule(module);
                // The first child of the ENDIF's first group occurrence is taken as its auxiliary
                // input and given the sentinel, so name-based walks skip it until
                // processEndifConnection names and links it.
                JobBufferable auxInput = (JobBufferable) module.getGroups().get(0)
                        .getOccurences().get(0).getChildren().get(0);
                auxInput.setValue("TO REMOVE");
            }
        }
    }

    /**
     * Assigns the modules after the IF at index to its IF or ELSE branch until the matching ENDIF,
     * and returns that ENDIF's index so the caller continues past the block.
     */
    private int fillIF(JobLoop loop, int index) {

        JobIfthnModule ifthn = (JobIfthnModule) loop.getModules().get(index);
        JobIfthnModule.Branch branch = JobIfthnModule.Branch.IF;
        while (++index < loop.getModules().size()) {
            JobModule module = loop.getModules().get(index);

            // Identity comparison with the ENDIF that putIF paired with this IF, so another ENDIF
            // can't end the block.
            if (module == ifthn.getEndifModule()) {
                return index;
            }
            else if (module.getName().equals("ELSE")) {
                // Only the first ELSE switches branches; a later one is skipped and added to
                // neither branch.
                if (ifthn.getElseModule() != null) {
                    continue;
                }
                ifthn.setElseModule(module);
                branch = JobIfthnModule.Branch.ELSE;
            }
            else {
                // A nested compound IF is added to the current branch itself, then filled
                // recursively. The returned index jumps over its contents, so inner modules belong
                // only to the inner IF.
                ifthn.addModule(module, branch);
                if (JobUtilities.isCompoundIfthn(module)) {
                    index = fillIF(loop, index);
                }
            }
        }
        // If the walk runs off the end without meeting the ENDIF, index equals size; stepping back
        // to size - 1 makes the caller's walk stop.
        index--;

        return index;
    }



    // ------------------------------------------------------- Subloop calls -----------------------------------------

    private SubloopCall removeNotlastCalls(SubloopCall first) {

        // Keeps only the last occurrence of each subloop in the list. updateLastCalls points every
        // subloop at its final call, then earlier calls are unlinked. Example: A, B, A' becomes B,
        // A'. The result is returned because dropping the first node changes the head.
        updateLastCalls(first);
        SubloopCall prev = null;
        // curr.next is still read after curr is unlinked; unlinking only rewires prev or first, so
        // curr's own next stays valid.
        for (SubloopCall curr = first; curr != null; curr = curr.next) {
            if (isLastCall(curr)) {
                prev = curr;
            }
            else if (prev == null) {
                first = curr.next;
            }
            else {
                prev.next = curr.next;
            }
        }

        return first;
    }

    private SubloopCall updateLastCalls(SubloopCall first) {
        // Later calls overwrite earlier ones, so each subloop ends up pointing at its last call in
        // this list. The head is returned unchanged.
        for (SubloopCall sc = first; sc != null; sc = sc.next) {
            sc.subloop.lastCall = sc;
        }

        return first;
    }

    private SubloopCall getLast(SubloopCall first) {
        // Tail of the chain, or null for an empty chain.
        for (SubloopCall sc = first; sc != null; sc = sc.next) {
            if (sc.next == null) {
                return sc;
            }
        }
        return null;
    }



    private boolean isLastCall(SubloopCall subloopCall) {
        // Depends on the latest updateLastCalls; every caller runs it first on the list it is
        // walking.
        return subloopCall.subloop.lastCall == subloopCall;
    }



    private boolean isLastCallWithBuffer(SubloopCall subloopCall) {

        if (subloopCall.callingBuffer == null) {
            return true;
        }
        JobBufferable buffer = subloopCall.callingBuffer;
        while ((subloopCall = subloopCall.next) != null) {
            if (subloopCall.callingBuffer == buffer) {
                return false;
            }
        }

        return true;
    }


    // insert firstCall2 in firstCall1 behind the find corresponding call
    private SubloopCall joinCallLists(SubloopCall first1, SubloopCall first2) {

        // Merges list2 into list1. Each list1 node whose subloop has its last call in list2 is
        // replaced by the run of list2 up to and including that call, and the rest of list2 is
        // appended. Example: list1 A, B, C and list2 X, B', Y give A, X, B', C, Y.
        updateLastCalls(first2);
        SubloopCall prevRef1 = null;
        for (SubloopCall currRef1 = first1; currRef1 != null; currRef1 = prevRef1.next) {
            // Every visited list1 node is flagged old; connectSubloopCalls only replays the
            // outputs of such calls into its name map instead of linking them again.
            currRef1.old = true;
            SubloopCall findRef2 = first2;
            // Only a subloop's last call in list2 can match, so an earlier repeat of that subloop
            // in list2 travels along inside the inserted run.
            while (findRef2 != null && (!isLastCall(findRef2) || currRef1.subloop != findRef2.subloop))  {
                findRef2 = findRef2.next;
            }
            if (findRef2 == null) {
                prevRef1 = currRef1;
            }
            else {
                if (prevRef1 == null) {
                    first1 = first2;
                }
                else {
                    prevRef1.next = first2;
                }
                // The matched list2 node takes currRef1's place: list2 resumes after it, and it
                // now links to currRef1's successor.
                first2 = findRef2.next;
                findRef2.next = currRef1.next;
                prevRef1 = findRef2;
            }
        }
        // Leftover list2 calls go to the end; when list1 is empty, the result is list2 itself.
        if (prevRef1 == null) {
            first1 = first2;
        }
        else {
            prevRef1.next = first2;
        }

        return first1;
    }

    /**
     * Builds a fresh chain with the same subloops and calling buffers, so joinCallLists can relink
     * the copy without changing the chain kept in LoopData. A null head gives null.
     */
    private SubloopCall copy(SubloopCall first) {
        SubloopCall copyRf = null;
        SubloopCall copyFirst = null;
        for (SubloopCall rf = first; rf != null; rf = rf.next) {
            if (copyRf == null) {
                copyRf = new SubloopCall(rf.subloop, rf.callingBuffer);
                copyFirst = copyRf;
            }
            else {
                copyRf.next = new SubloopCall(rf.subloop, rf.callingBuffer);
                copyRf = copyRf.next;
            }
        }
        return copyFirst;
    }


    private SubloopCall addToCommonCalls(SubloopCall commonFirst, JobLoop loop, boolean notCalled) {
        // Records one loop's subloop calls and merges them into the common sequence. A loop is
        // taken only if it has modules, has no chain yet and was not already recorded through
        // another loop. With notCalled true, loops called from a buffer are also left for a later
        // pass. Each merge is followed by linking buffers along the whole merged list and keeping
        // only each subloop's last call.
        LoopData ld = getLoopData(loop);
        if (!loop.getModules().isEmpty() && (!notCalled || !ld.isCalledFromBuffer()) && !ld.recorded && ld.firstSubloopCall == null) {
            LinkedList<LoopQueueEntry> loopsQueue = new LinkedList<>();
            // Starting with no previous call makes recordSubloops set this loop's
            // firstSubloopCall. Loops queued by multichannel outputs are then drained in FIFO
            // order, each appended after the latest call.
            SubloopCall lastCall = recordSubloops(loop, null, loopsQueue, null);
            while (!loopsQueue.isEmpty()) {
                lastCall = loopsQueue.poll().recordSubloopsFor(lastCall, loopsQueue);
            }
            if (commonFirst == null) {
                commonFirst = copy(ld.firstSubloopCall);
            }
            else {
                SubloopCall copyFirst = copy(ld.firstSubloopCall);
                commonFirst = joinCallLists(commonFirst, copyFirst);
            }
            connectSubloopCalls(commonFirst);
            commonFirst = removeNotlastCalls(commonFirst);
        }

        return commonFirst;
    }


    private void setLoopCalled(JobLoop loop, DtParAuxBuffer.BufferType bufferType) {
        // Any buffer type other than INPUT counts as a call from an output.
        if (loop != null) {
            LoopData ld = getLoopData(loop);
            if (bufferType == DtParAuxBuffer.BufferType.INPUT) {
                ld.setCalledFromInput();
            }
            else {
                ld.setCalledFromOutput();
            }
        }
    }


    private void createSubloops(JobLoop loop) {

        // Splits a loop into subloops chained through next, each starting at a module index. A
        // subloop starts at the first top-level module, at a module whose input buffer calls a
        // loop, and right after a module whose output buffer calls one. Example: in five modules,
        // module 1 calls from an input and module 3 from an output, so subloops start at 0, 1 and
        // 4.
        LoopData ld = getLoopData(loop);

        // расчленяем цикл на подциклы в местах присутствия вызова другого цикла.
        // составляем иерархию цикла по вызываемым циклам.
        Subloop lastSubloop = null;
        boolean outputCallLoopFound = false;
        for (int m = 0; m < loop.getModules().size(); m++) {

            // This flag is raised by the previous module, and only after the first subloop exists,
            // so lastSubloop is non-null here. The split happens even when the current module is
            // inside an IF branch.
            if (outputCallLoopFound) {
                Subloop subloop = new Subloop(loop, m);
                lastSubloop.next = subloop;
                lastSubloop = subloop;
            }

            outputCallLoopFound = false;
            boolean inputCallLoopFound = false;
            JobModule module = loop.getModules().get(m);

            // Modules inside an IF branch neither split the loop nor mark called loops; they stay
            // in the index range of the surrounding subloop.
            if (module.getIfthnParent() == null) {

                // A commented-out module's calls are ignored, though it can still start the first
                // subloop.
                if (!module.isCommentedOut()) {
                    JobBufferIterator bi = new JobBufferIterator(module);
                    JobBufferable buffer;
                    while ((buffer = bi.next()) != null) {
                        JobLoop calledLoop = findLoop(buffer.getPostProcessingLoop());
                        if (calledLoop != null) {
                            if (buffer.getType() == DtParAuxBuffer.BufferType.INPUT) {
                                inputCallLoopFound = true;
                            }
                            else {
                                outputCallLoopFound = true;
                            }
                            setLoopCalled(calledLoop, buffer.getType());
                        }
                    }
                }

                // When the previous module's output call has already opened a subloop at m, an
                // input call on m doesn't open a second one.
                if (lastSubloop == null || (inputCallLoopFound && lastSubloop.firstModule != m)) {
                    Subloop subloop = new Subloop(loop, m);
                    if (lastSubloop == null) {
                        ld.firstSubloop = subloop;
                    }
                    else {
                        lastSubloop.next = subloop;
                    }
                    lastSubloop = subloop;
                }

            }
        }

    }



    /**
     * Deferred recording of a loop called from a multichannel module's output. The constructor
     * snapshots the numbers of the loops locked at that moment, which are the loops being recorded
     * on the current path, so the entry can reinstate those locks later, after that recursion has
     * returned.
     */
    private class LoopQueueEntry {
        private final JobLoop entryLoop;
        private final JobBufferable callingBuffer;
        private short[] lockedLoops;

        LoopQueueEntry(JobLoop entryLoop, JobBufferable callingBuffer) {
            this.entryLoop = entryLoop;
            this.callingBuffer = callingBuffer;
            // The first pass counts locked loops to size the array and the second fills it;
            // lockedLoops stays null when no loop is locked.
            int count = 0;
            for (JobLoop loop: job.getLoops()) {
                if (getLoopData(loop).lock) {
                    count++;
                }
            }
            if (count == 0) {
                return;
            }
            lockedLoops = new short[count];
            count = 0;
            for (JobLoop loop: job.getLoops()) {
                if (getLoopData(loop).lock) {
                    lockedLoops[count++] = loop.getNumber();
                }
            }
        }

        /**
         * Reinstates the snapshot locks and locks the entry loop so recursion can't re-enter any
         * of them. It then records the entry loop after lastCall with callingBuffer attached,
         * clears the lock of every loop in the job, and returns the new last call.
         */
        SubloopCall recordSubloopsFor(SubloopCall lastCall, LinkedList<LoopQueueEntry> loopsQueue) {

            if (lockedLoops != null) {
                for (short aLockedLoop : lockedLoops) {
                    loopDataStore.getLoopData(aLockedLoop).lock = true;
                }
            }

            getLoopData(entryLoop).lock = true;
            SubloopCall result = recordSubloops(entryLoop, lastCall, loopsQueue, callingBuffer);

            for (JobLoop loop: job.getLoops()) {
                getLoopData(loop).lock = false;
            }

            return result;
        }
    }


    /**
     * Appends this loop's subloop calls after lastCall, recursing into called loops, and returns
     * the last call appended. Input calls on a subloop's first module are recorded before that
     * subloop. Output calls on its last module are recorded right after it, or queued in
     * loopsQueue when that module is multichannel. A locked loop is never entered, which stops
     * cycles along the current path.
     */
    private SubloopCall recordSubloops(JobLoop loop, SubloopCall lastCall, LinkedList<LoopQueueEntry> loopsQueue, JobBufferable callingBuffer) {

        // An empty loop adds nothing.
        if (loop.getModules().isEmpty()) {
            return lastCall;
        }


        LoopData ld = getLoopData(loop);
        JobBufferable buffer;

        // recorded stays true after return, which keeps addToCommonCalls from recording this loop
        // again on its own.
        ld.lock = true;
        ld.recorded = true;

        // обходим подциклы
        Subloop subloop = ld.firstSubloop;
        while (subloop != null) {

            // t. mult. (одна из входящих линий)
            JobModule firstModule = loop.getModules().get(subloop.firstModule);
            JobBufferIterator bi = new JobBufferIterator(firstModule);
            while ((buffer = bi.next()) != null) {
                if (buffer.getType() == DtParAuxBuffer.BufferType.INPUT) {
                    JobLoop calledLoop = findLoop(buffer.getPostProcessingLoop());
                    // Empty called loops and loops locked on this path are skipped.
                    if (calledLoop != null && !calledLoop.getModules().isEmpty()  && !getLoopData(calledLoop).lock) {
                        // The called loop's own queued multichannel calls go into a separate
                        // queue, drained right after it, so they land before this subloop's call.
                        LinkedList<LoopQueueEntry> innerLoopsQueue = new LinkedList<>();
                        if (lastCall != null) {
                            // строим отдельно последовательность вызовов, соответствующую этой линии
                            lastCall = recordSubloops(calledLoop, lastCall, innerLoopsQueue, null);
                        } else {
                            // t. mult. (т. ответвления)
                            // если внутри вызванного цикла есть циклический вызов t. mult., которая не является основной,
                            // то вся полученная последовательность вызовов помещается в подцикл как первое ответвление.
                            lastCall = this.recordSubloops(calledLoop, lastCall, innerLoopsQueue, null);
                            // With no previous call, the called loop's chain becomes the head of
                            // this loop's chain. The called loop gives it up, so only this loop
                            // holds it.
                            LoopData calledLoopData = getLoopData(calledLoop);
                            ld.firstSubloopCall = calledLoopData.firstSubloopCall;
                            calledLoopData.firstSubloopCall = null;
                        }
                        while (!innerLoopsQueue.isEmpty()) {
                            lastCall = innerLoopsQueue.poll().recordSubloopsFor(lastCall, innerLoopsQueue);
                        }
                    }
                }
            }


            // включение подцикла в последовательность вызовов
            SubloopCall subloopCall = new SubloopCall(subloop, callingBuffer);
            // Every subloop of this loop gets the same callingBuffer, which is non-null only when
            // recording came from a queued multichannel entry.
            if (lastCall == null) {
                ld.firstSubloopCall = subloopCall;
            }
            else {
                lastCall.next = subloopCall;
            }
            lastCall = subloopCall;


            // t. mult. (исходящие линии)
            JobModule lastModule = loop.getModules().get(subloop.next == null ? loop.getModules().size() - 1 : subloop.next.firstModule - 1);
            bi = new JobBufferIterator(lastModule);
            while ((buffer = bi.next()) != null) {
                if (buffer.getType() == DtParAuxBuffer.BufferType.OUTPUT) {
                    JobLoop calledLoop = findLoop(buffer.getPostProcessingLoop());
                    if (calledLoop != null && !calledLoop.getModules().isEmpty() && !getLoopData(calledLoop).lock) {
                        // Multichannel outputs queue their loop with the output as calling buffer,
                        // to be recorded once the caller drains the queue; a single-channel output
                        // records its loop in place.
                        if (JobUtilities.isMultichannel(lastModule)) {
                            loopsQueue.addLast(new LoopQueueEntry(calledLoop, buffer));
                        } else {
                            lastCall = this.recordSubloops(calledLoop, lastCall, loopsQueue, null);
                        }
                    }
                }
            }

            subloop = subloop.next;
        }

        // Unlocking lets other paths enter this loop later, while recorded still keeps it from
        // being merged again on its own.
        ld.lock = false;

        return lastCall;
    }


    private List<JobBufferable> getOppositeBuffers(JobBufferable buffer) {
        // Reads links from the store chosen by deferredBufferConnect; in deferred mode the list is
        // null for a buffer never linked.
        if (deferredBufferConnect) {
            return buffer.getData().oppositeBuffers;
        }
        else {
            return buffer.getOppositeBuffers();
        }
    }

    private void connectBuffers(JobBufferable buffer1, JobBufferable buffer2) {
        // Links two buffers in both directions, once only. The presence check looks only at
        // buffer1's list, which matches buffer2's because this method always adds both sides
        // together.
        if (deferredBufferConnect) {
            if (buffer1.getData().oppositeBuffers == null) {
                buffer1.getData().oppositeBuffers = new ArrayList<>();
            }
            if (buffer2.getData().oppositeBuffers == null) {
                buffer2.getData().oppositeBuffers = new ArrayList<>();
            }
            if (!buffer1.getData().oppositeBuffers.contains(buffer2)) {
                buffer1.getData().oppositeBuffers.add(buffer2);
                buffer2.getData().oppositeBuffers.add(buffer1);
            }
        }
        else {
            if (!buffer1.getOppositeBuffers().contains(buffer2)) {
                buffer1.addOppositeBuffer(buffer2);
                buffer2.addOppositeBuffer(buffer1);
            }
        }
    }



    private short getLevel(JobBufferable buffer) {

        // Returns the IF depth that governs replacement of this buffer. For the output of a
        // compound IF being walked it is that IF's own level; otherwise it is the level of the
        // innermost enclosing IF marked inRecursion, or 0 outside any active branch. The byte cast
        // narrows the level to -128..127 before widening.
        JobModule owner = buffer.getOwner();
        if (buffer.getType() == DtParAuxBuffer.BufferType.OUTPUT && owner.getData().inRecursion && JobUtilities.isCompoundIfthn(owner)) {
            return (short) (byte) ((JobIfthnModule) owner).getLevel();
        } else
            for (JobIfthnModule jobIfthnModule = owner.getIfthnParent(); jobIfthnModule != null; jobIfthnModule = jobIfthnModule.getIfthnParent()) {
                if (jobIfthnModule.getData().inRecursion) {
                    return (short) (byte) jobIfthnModule.getLevel();
                }
            }

        return (short) 0;
    }



    private void lockBuffers(Map<String, Object> map, short level, boolean lock) {
        // Sets or clears the lock flag on every mapped output at level or deeper, whether it is a
        // single entry or part of a collision list; map values are only ever a JobBufferable or an
        // ArrayList of them.
        for (Object value : map.values()) {
            if (value instanceof JobBufferable) {
                JobBufferable buffer = (JobBufferable) value;
                if (getLevel(buffer) >= level) {
                    buffer.getData().lock = lock;
                }
            }
            else {
                ArrayList<JobBufferable> buffers = (ArrayList<JobBufferable>) value;
                for (JobBufferable buffer : buffers) {
                    if (getLevel(buffer) >= level) {
                        buffer.getData().lock = lock;
                    }
                }
            }

        }
    }



    // проверка возможности присоединения буфера
    private boolean checkConnect(JobBufferable input, Map<String, Object> map) {
        // Screens inputs for the final retry: a "++" name, or an owner for which hasBuffers(0) is
        // false, is refused. A name with no map entry passes, though attemptConnect then has
        // nothing to link.
        String val = input.getValue();

        if (val.equals("++")) {
            return false;
        }
        if (!input.getOwner().hasBuffers(0)) {
            return false;
        }
        Object value = map.get(val);
        if (value == null) {
            return true;
        }

        // if ++ - select the List
        if (value instanceof JobBufferable) {
            // A single output is refused if its owner has no output buffers, if it shares the
            // input's module, or if its owner's input already links to the input owner's output,
            // which would close a two-module loop.
            JobBufferable output = (JobBufferable) value;
            if (!output.getOwner().hasBuffers(1)) {
                return false;
            } else if (output.getOwner() == input.getOwner()) {
                return false;
            } else if (output.getOwner().getInput().getOppositeBuffers().contains(input.getOwner().getOutput())) {
                return false;
            } else {
                return true;
            }
        }


        ArrayList<JobBufferable> outputs = (ArrayList<JobBufferable>) value;
        // Among colliding outputs, any one owned by the input's own module blocks the link.
        for (JobBufferable output: outputs) {
            if (output.getOwner() == input.getOwner()) {
                return false;
            }
        }


        return true;
    }

    // присоединение буфера (по map)
    private boolean attemptConnect(JobBufferable input, Map<String, Object> map) {
        // Links the input to every unlocked output mapped under its name, unless both ends have a
        // post-processing loop set. Returns true if at least one link was made, which decides
        // whether the input is deferred.
        boolean rtn = false;
        Object value = map.get(input.getValue());
        if (value != null) {

            // if ++ - select the List
            if (value instanceof JobBufferable) {
                JobBufferable output = (JobBufferable) value;
                if (!output.getData().lock) {
                    if (!input.isSetPostProcessingLoop() || !output.isSetPostProcessingLoop()) {
                        connectBuffers(input, output);
                        rtn = true;
                    }
                }
            }
            else { // List<JobBufferable>

                ArrayList<JobBufferable> outputs = (ArrayList<JobBufferable>) value;
                for (JobBufferable output: outputs) {
                    if (!output.getData().lock) {
                        if (!input.isSetPostProcessingLoop() || !output.isSetPostProcessingLoop()) {
                            connectBuffers(input, output);
                            rtn = true;
                        }
                    }
                }
            }
        }

        return rtn;
    }


    private void performReplace(JobBufferable buffer, short level) {

        // Decides whether an output shadowed inside an IF is really replaced. At its own level it
        // is unlocked. From an outer level, the first replacement records it in replacingStack and
        // locks it, so the other branch still sees it; a second replacement at that depth removes
        // the record and retries one level out. Example: a level-0 output is replaced in the IF
        // branch and locked, then replaced in the ELSE branch and unlocked at level 0.
        short bufferLevel = getLevel(buffer);
        if (bufferLevel == level) {
            buffer.getData().lock = false;
        } else {
            ArrayList<JobBufferable> deletedOutputs = replacingStack.get(level - 1);
            if (deletedOutputs.contains(buffer)) {
                // удаляем буфер только во внешних ветках
                deletedOutputs.remove(buffer);
                performReplace(buffer, (short) (level - 1));
            } else {
                // запоминаем, чтобы заменить эту пару во внешних ветках
                deletedOutputs.add(buffer);
                buffer.getData().lock = true;
            }
        }
    }


    // замещение буфера (по map). При recursively(lastCall)== false - просто удаляем.
    private void attemptReplace(JobBufferable buffer, Map<String, Object> map, short level, boolean lastCall) {
        // Registers an output as the newest producer of its name. lastCall tells whether the
        // current call is its subloop's last; when false, the name is cleared rather than
        // reassigned. At level 0 the entry is simply overwritten or removed.
        if (level == 0) {
            if (lastCall) {
                map.put(buffer.getValue(), buffer);
            }
            else {
                map.remove(buffer.getValue());
            }
            return;
        }

        Object value = map.get(buffer.getValue());
        // With nothing under the name, a non-last call leaves it absent.
        if (value == null) {
            if (lastCall) {
                map.put(buffer.getValue(), buffer);
            }
            return;
        }

        // if ++ - select the List
        if (value instanceof JobBufferable) {
            JobBufferable output = (JobBufferable) value;
            if (!output.getData().lock) {
                // An old output that performReplace leaves locked is kept beside the new one in a
                // collision list, so later inputs are linked to every unlocked producer.
                performReplace(output, level);
            }
            if (!output.getData().lock) {
                if (lastCall) {
                    map.put(buffer.getValue(), buffer);
                } else {
                    map.remove(buffer.getValue());
                }
            } else {
                // colliding
                if (lastCall) {
                    ArrayList<JobBufferable> outputs = new ArrayList<>(2);
                    outputs.add(output);
                    outputs.add(buffer);
                    map.put(buffer.getValue(), outputs);
                }
            }
        }
        else { // List<JobBufferable>
            ArrayList<JobBufferable> outputs = (ArrayList<JobBufferable>) value;
            // The walk goes backwards so remove(b) skips nothing. Outputs that performReplace
            // leaves unlocked are dropped; locked ones stay.
            for (int b = outputs.size() - 1; b >= 0; b--) {
                JobBufferable output = outputs.get(b);
                if (!output.getData().lock) {
                    performReplace(output, level);
                    if (!output.getData().lock) {
                        outputs.remove(b);
                    }
                }
            }

            // If every old output was dropped, the entry shrinks back to the single new buffer;
            // otherwise the new buffer joins the list. With lastCall false, an emptied list
            // removes the name.
            if (lastCall) {
                if (outputs.isEmpty()) {
                    map.put(buffer.getValue(), buffer);
                }
                else {
                    outputs.add(buffer);
                }
            } else if (outputs.isEmpty()) {
                map.remove(buffer.getValue());
            }
        }

    }


    private JobBufferable getRealOutput(JobBufferable output, JobModule lastModule) {
        // Follows the line upstream from output's owner, one input link at a time, to the buffer
        // owned by lastModule. Each input on the way must have exactly one link. With lastModule
        // set, a module on the way for which hasBuffers(1) is true gives null. With lastModule
        // null, it returns the buffer linked to the owner's input after a single step.
        JobModule module = output.getOwner();
        while (module != lastModule) {
            // !!! not actual after module pop-up
            if (lastModule != null && module.hasBuffers(1)) {
                return null;
            }
            // !!! only one line considered
            List<JobBufferable> opstBuffers = this.getOppositeBuffers(module.getInput());
            if (opstBuffers == null || opstBuffers.size() != 1) {
                return null;
            }
            output = opstBuffers.get(0);
            if (lastModule == null) {
                return output;
            }
            module = output.getOwner();
        }
        return output;
    }


    // replace fictitious paired buffers ( alias_input, alias_output of the IFTHN )
    // return TO REMOVE as connected instead
    private void replaceIfBuffers(JobIfthnModule ifthn, Map<String, Object> map) {
        // Acts only when the IF's output name maps to a collision list; a single or missing entry
        // needs no tidying.
        Object value = map.get(ifthn.getOutput().getValue());
        if (value == null || value instanceof JobBufferable) {
            return;
        }

        ArrayList<JobBufferable> outputs = (ArrayList<JobBufferable>) value;

        // Buffers linked to the IF's input are unlocked first so they can be reconsidered below.
        if (this.getOppositeBuffers(ifthn.getInput()) != null) {
            for (JobBufferable buffer : this.getOppositeBuffers(ifthn.getInput())) {
                buffer.getData().lock = false;
            }
        }

        JobBufferable output1 = null;
        JobBufferable output2 = null;

        for (JobBufferable output: outputs) {
            JobModule owner = output.getOwner();
            // Only outputs owned by the IF or one of its direct branch modules are examined.
            // output1 traces upstream to the IF's output, meaning the IF branch passed the stream
            // through; output2 traces to the pseudo buffer, meaning the ELSE branch did.
            if (owner != ifthn && owner.getIfthnParent() != ifthn) {
                continue;
            }

            if (getRealOutput(output, ifthn) == ifthn.getOutput()) {
                output1 = output;
            }
            else if (getRealOutput(output, ifthn) == ifthn.getPseudoBuffer()) {
                output2 = output;
            }
        }


        // With no ELSE, output1 alone is dropped; with an ELSE, both are dropped only when both
        // branches passed the stream through.
        if (output1 != null) {
            if (ifthn.getElseModule() == null) {
                outputs.remove(output1);
                return;
            }
            else if (output2 != null) {
                outputs.remove(output1);
                outputs.remove(output2);
                return;
            }
        }

        // Otherwise, buffers linked to the IF's input that are still in the list go through
        // performReplace at the IF's level and leave the list if they end up unlocked.
        if (this.getOppositeBuffers(ifthn.getInput()) != null) {
            for (JobBufferable buffer : this.getOppositeBuffers(ifthn.getInput())) {
                if (outputs.contains(buffer)) {
                    performReplace(buffer, ifthn.getLevel());
                    if (!buffer.getData().lock) {
                        outputs.remove(buffer);
                    }
                }
            }
        }


    }



    private void connectSubloopCalls(SubloopCall firstSubloopCall) {

        // Walks the call sequence in order, linking each input to the latest outputs of the same
        // name. The map is built afresh on every call of this method. IF nesting is tracked
        // through currentLevel, replacingStack and ifBfrStack, while ELSE and ENDIF modules go to
        // their helpers. Inputs with no producer are retried at the end, and alias links made to
        // fill missing inputs are pruned.
        updateLastCalls(firstSubloopCall);
        replacingStack.clear();
        Map<String, Object> map = new HashMap<>();
        // Buffers of modules with neither input nor output buffers met before any stream name is
        // known; they are named once a later module has a named input.
        ArrayList<JobBufferable> undefinedBuffers = null;
        // Output name of the previous module in the current call, or the sentinel when there is
        // none; it is reset after each call.
        String lastBufferName = "TO REMOVE";
        // First named output seen in the whole walk, never reset; it names a missing input in the
        // subloop of the first call.
        String firstDefinedBufferName = "TO REMOVE";

        SubloopCall currentSubloopCall = firstSubloopCall;
        List<JobBufferable> deferredConnections = new ArrayList<>();
        List<JobBufferable> fictitiousInputs = new ArrayList<>();

        while (currentSubloopCall != null) {
            // Calls kept from earlier merges (old), and non-last calls while nothing has been
            // produced yet, are not linked; their outputs only enter the map so later calls can
            // link to them.
            if (currentSubloopCall.old || (!isLastCall(currentSubloopCall) && map.isEmpty())) {
                Subloop callSubloop = currentSubloopCall.subloop;
                int lastIndex = callSubloop.next == null ? callSubloop.loop.getModules().size() - 1 : callSubloop.next.firstModule - 1;
                for (int m = callSubloop.firstModule; m <= lastIndex; m++) {
                    JobModule module = callSubloop.loop.getModules().get(m);
                    JobBufferIterator bi = new JobBufferIterator(module);
                    JobBufferable buffer;
                    while ((buffer = bi.next()) != null) {
                        if (Objects.equals(buffer.getValue(), "TO REMOVE")) {
                            continue;
                        }
                        if (buffer.getType() == DtParAuxBuffer.BufferType.OUTPUT) {
                            map.put(buffer.getValue(), buffer);
                        }
                    }
                }
                currentSubloopCall = currentSubloopCall.next;
                continue;
            }


            Stack<JobBufferable> ifBfrStack = null;
            short currentLevel = (short) 0;

            Subloop subloop = currentSubloopCall.subloop;
            int lastModule = subloop.next == null ? subloop.loop.getModules().size() - 1 : subloop.next.firstModule - 1;

            LoopData loopData = getLoopData(subloop.loop);
            if (loopData.firstSubloop == subloop && !loopData.isCalledFromOutput()) {
                lastBufferName = "TO REMOVE";
            }

            // A call recorded from a multichannel output first registers that output, so this
            // loop's inputs of that name link back to it.
            if (currentSubloopCall.callingBuffer != null) {
                attemptReplace(currentSubloopCall.callingBuffer, map, currentLevel, true);
            }

            for (int m = subloop.firstModule; m <= lastModule; m++) {
                JobModule module = subloop.loop.getModules().get(m);

                // if-branches processing
                if (module.getName().equals("ELSE")) {
                    // ELSE and ENDIF modules go only through their helpers and skip the generic
                    // buffer handling below.
                    processElseConnection(module, currentSubloopCall, map, ifBfrStack, currentLevel);
                    continue;
                } else if (module.getName().equals("ENDIF")) {
                    currentLevel = processEndifConnection(module, currentSubloopCall, map, ifBfrStack, currentLevel);
                    continue;
                }


                // if no input or no output buffer - foll the last buffer name
                if (!module.hasBuffers(0)) {
                    // A module with output buffers but a sentinel input gets a name: the loop's
                    // default name when no stream is known, firstDefinedBufferName in the first
                    // call's subloop, or else the previous output name, which is kept as a
                    // fictitious input for later pruning.
                    if (module.hasBuffers(1)) {
                        if (Objects.equals(module.getInput().getValue(), "TO REMOVE")) {
                            // if output buffer defined
                            if (Objects.equals(lastBufferName, "TO REMOVE")) {
                                module.getInput().setValue(JobUtilities.getBufferName(subloop.loop));
                            }
                            else {
                                if (subloop == firstSubloopCall.subloop) {
                                    module.getInput().setValue(firstDefinedBufferName);
                                }
                                else {
                                    module.getInput().setValue(lastBufferName);
                                    fictitiousInputs.add(module.getInput());
                                }
                            }
                        }
                    }
                    else {
                        // A module with neither kind of buffer passes the current stream name
                        // through on both sides; with no stream yet, both stay sentinels and are
                        // parked in undefinedBuffers.
                        if (Objects.equals(lastBufferName, "TO REMOVE")) {
                            if (undefinedBuffers == null) {
                                undefinedBuffers = new ArrayList<>();
                            }
                            module.getInput().setValue("TO REMOVE");
                            module.getOutput().setValue("TO REMOVE");
                            undefinedBuffers.add(module.getInput());
                            undefinedBuffers.add(module.getOutput());
                        }
                        else {
                            if (Objects.equals(module.getInput().getValue(), "TO REMOVE")) {
                                module.getInput().setValue(lastBufferName);
                            }
                            if (Objects.equals(module.getOutput().getValue(), "TO REMOVE")) {
                                module.getOutput().setValue(lastBufferName);
                            }
                        }
                    }
                }

                if (Objects.equals(firstDefinedBufferName, "TO REMOVE") &&
                   !Objects.equals(module.getOutput().getValue(), "TO REMOVE")) {
                    firstDefinedBufferName = module.getOutput().getValue();
                }
                // Becomes this module's output name, possibly the sentinel, for the next module to
                // inherit.
                lastBufferName = module.getOutput().getValue(); // might be "TO REMOVE"

                //--- IF, endif etc.

                if (JobUtilities.isCompoundIfthn(module)) {
                    // Entering a compound IF: inRecursion makes getLevel treat its branch modules
                    // as inside it, and its output opens a stack entry whose top tracks the tail
                    // of the active branch.
                    JobIfthnModule ifthn = (JobIfthnModule) module;
                    ifthn.getData().inRecursion = true;
                    if (ifBfrStack == null) {
                        ifBfrStack = new Stack<>();
                    }
                    // If this IF consumes the stream the enclosing branch is tracking, that branch
                    // continues from this IF's ENDIF output.
                    if (!ifBfrStack.empty() && ifthn.getInput().getValue().equals(ifBfrStack.peek().getValue())) {
                        ifBfrStack.set(ifBfrStack.size() - 1, ifthn.getEndifModule().getOutput());
                    }
                    ifBfrStack.push(ifthn.getOutput());
                    // The pseudo buffer carries the IF's output name; processElseConnection
                    // registers it as the stream entering the ELSE branch.
                    ifthn.getPseudoBuffer().setValue(ifthn.getOutput().getValue());
                    currentLevel = (short) (currentLevel + 1);
                    // replacingStack gains a list the first time a depth is reached, and that list
                    // is cleared on every entry at that depth, dropping records left by an earlier
                    // IF at the same depth.
                    if (replacingStack.size() < currentLevel) {
                        replacingStack.add(new ArrayList<>());
                    }
                    replacingStack.get(currentLevel - 1).clear();
                }


                // lines_Above_Modules_NoInput
                if (undefinedBuffers != null && !Objects.equals(module.getInput().getValue(), "TO REMOVE")) {
                    for (JobBufferable jobBufferable : undefinedBuffers) {
                        // At the first module with a named input: if it opens this subloop, each
                        // parked buffer takes its own loop's default name. Otherwise parked
                        // buffers take this module's input name and are linked like ordinary
                        // buffers, outputs replacing map entries and inputs connecting to them.
                        if (m == subloop.firstModule) {
                            jobBufferable.setValue(JobUtilities.getBufferName(jobBufferable.getOwner().getLoop()));
                        }
                        else {
                            jobBufferable.setValue(module.getInput().getValue());
                            if (jobBufferable instanceof JobPseudoBuffer) {
                                continue;
                            }
                            if (Objects.equals(jobBufferable.getValue(), "TO REMOVE")) {
                                continue;
                            }
                            if (jobBufferable.getType() == DtParAuxBuffer.BufferType.OUTPUT) {
                                attemptReplace(jobBufferable, map, currentLevel, true);
                            } else {
                                attemptConnect(jobBufferable, map);
                                if (ifBfrStack != null && !ifBfrStack.empty() && jobBufferable.getValue().equals(ifBfrStack.peek().getValue())) {
                                    ifBfrStack.set(ifBfrStack.size() - 1, module.getOutput());
                                }
                            }
                        }
                    }
                    undefinedBuffers = null;
                }


                // properly module buffers
                JobBufferIterator bi = new JobBufferIterator(module);
                JobBufferable buffer;
                while ((buffer = bi.next()) != null) {

                    // Pseudo buffers and sentinel-named buffers take no part in name matching
                    // here.
                    if (buffer instanceof JobPseudoBuffer || Objects.equals(buffer.getValue(), "TO REMOVE")) {
                        continue;
                    }

                    if (buffer.getType() == DtParAuxBuffer.BufferType.OUTPUT) {
                        // Outputs from a call that is not its subloop's last don't register
                        // themselves as producers; attemptReplace clears or skips the name
                        // instead.
                        attemptReplace(buffer, map, currentLevel, isLastCall(currentSubloopCall));

                    } else {
                        // Inputs with no unlocked producer yet are kept for the final retry.
                        if ( !attemptConnect(buffer, map)) {
                            deferredConnections.add(buffer);
                        }

                        // An input that consumes the name on top of ifBfrStack makes this module's
                        // output the new tail of the branch's line.
                        if (ifBfrStack != null && !ifBfrStack.empty() && buffer.getValue().equals(ifBfrStack.peek().getValue())) {
                            ifBfrStack.set(ifBfrStack.size() - 1, module.getOutput());
                        }
                    }
                }

            }


            currentSubloopCall = currentSubloopCall.next;
            lastBufferName = "TO REMOVE";
        }


        // connect buffers after their connection is deferred because prev. not defined.
        for (JobBufferable buffer: deferredConnections) {
            if (checkConnect(buffer, map)) {
                attemptConnect(buffer, map);
            }
        }


        // delete buffers-aliases
        for (JobBufferable input: fictitiousInputs) {
            // A fictitious input is unlinked from its first linked output when that output also
            // has other links, so the alias survives only where it is the sole link.
            List<JobBufferable> inputOpposites = getOppositeBuffers(input);
            if (inputOpposites == null || inputOpposites.isEmpty()) {
                continue;
            }
            JobBufferable output = inputOpposites.get(0);
            List<JobBufferable> outputOpposites = getOppositeBuffers(output);
            if (outputOpposites != null && outputOpposites.size() > 1) {
                if (deferredBufferConnect) {
                    outputOpposites.remove(input);
                    inputOpposites.remove(output);
                }
                else {
                    output.removeOppositeBuffer(input);
                    input.removeOppositeBuffer(output);
                }
            }
        }

    }


    /**
     * At ELSE, the IF branch's tail is linked into ENDIF, whose input, output and first auxiliary
     * buffer take the tail's name. Outputs at this depth or deeper are then locked so the ELSE
     * branch can't link to them. Outer outputs recorded as replaced at this depth are unlocked
     * again unless they carry the IF's output name. The pseudo buffer is registered last and
     * becomes the tracked tail of the ELSE branch.
     */
    private void processElseConnection(JobModule moduleElse, SubloopCall currentSubloopCall, Map<String, Object> map, Stack<JobBufferable> ifBfrStack, short currentLevel) {
        if (ifBfrStack == null || ifBfrStack.empty()) {
            return;
        }

        JobIfthnModule ifthn = moduleElse.getIfthnParent();
        if (ifthn == null) {
            return;
        }
        JobModule endif = ifthn.getEndifModule();
        JobBufferable lastMainBuffer = ifBfrStack.peek();
        endif.getInput().setValue(lastMainBuffer.getValue());
        endif.getOutput().setValue(lastMainBuffer.getValue());
        endif.getAuxiliaryBuffers().get(0).setValue(lastMainBuffer.getValue());

        this.connectBuffers(lastMainBuffer, endif.getInput());

        attemptConnect(endif.getInput(), map);

        lockBuffers(map, currentLevel, true);

        ArrayList<JobBufferable> replacedBuffers = replacingStack.get(currentLevel - 1);
        for (JobBufferable buffer : replacedBuffers) {
            if (!buffer.getValue().equals(ifthn.getOutput().getValue())) {
                buffer.getData().lock = false;
            }
        }

        attemptReplace(ifthn.getPseudoBuffer(), map, currentLevel, isLastCall(currentSubloopCall));
        ifBfrStack.set(ifBfrStack.size() - 1, ifthn.getPseudoBuffer());

    }



    /**
     * At ENDIF, pops the tail of the last branch. With an ELSE, that tail feeds ENDIF's auxiliary
     * input and outputs at this depth or deeper are unlocked. Without one, ENDIF takes the IF
     * branch's tail as its main input and the pseudo buffer feeds the auxiliary input as the empty
     * other branch. Then replaced records are released, collisions on the IF's output name are
     * tidied, and the IF leaves recursion.
     */
    private short processEndifConnection(JobModule endif, SubloopCall currentSubloopCall, Map<String, Object> map, Stack<JobBufferable> ifBfrStack, short currentLevel) {
        if (ifBfrStack == null || ifBfrStack.empty()) {
            return currentLevel;
        }

        JobIfthnModule ifthn = endif.getIfthnParent();
        JobBufferable lastMainBuffer = ifBfrStack.pop();

        JobBufferable auxInput = endif.getAuxiliaryBuffers().get(0);

        if (ifthn.getElseModule() != null) {
            connectBuffers(lastMainBuffer, auxInput);
            auxInput.setValue(lastMainBuffer.getValue());
            attemptConnect(auxInput, map);
            lockBuffers(map, currentLevel, false);
        } else { // ELSE не было
            // changing REAL buffers
            endif.getOutput().setValue(lastMainBuffer.getValue());
            endif.getInput().setValue(lastMainBuffer.getValue());
            auxInput.setValue(lastMainBuffer.getValue());

            // linking buffers
            this.connectBuffers(lastMainBuffer, endif.getInput());
            this.connectBuffers(ifthn.getPseudoBuffer(), auxInput);
        }

        // separating recursive buffer from branches
        ArrayList<JobBufferable> replacedBuffers = replacingStack.get(currentLevel - 1);
        for (JobBufferable buffer : replacedBuffers) {
            buffer.getData().lock = false;
        }

        // processing the main outgoing buffer from on the left
        // deleting from output map fictitious outputs
        replaceIfBuffers(ifthn, map);

        // dereferencing branches
        ifthn.getData().inRecursion = false;

        // The level drops before the ENDIF output is registered, so it replaces names at the
        // enclosing depth; the lower level is returned to the caller's walk.
        currentLevel = (short) (currentLevel - 1);
        attemptReplace(endif.getOutput(), map, currentLevel, isLastCall(currentSubloopCall));

        return currentLevel;
    }









// --------- debugging ----------------------------------------------------------------------------------------------


    private void outJob() {

        for (JobLoop loop: job.getLoops() ) {
            for (JobModule module: loop.getModules() ) {
                System.out.println("========== " + module.getDtModule().getName() + ", loop " + loop.getNumber() +" ==========================" );

                if (module.getIfthnParent() != null) {
                    System.out.println("Owner = " + module.getIfthnParent().getDtModule().getName() + " #" +
                            ((JobLoop) module.getIfthnParent().getParent()).getModules().indexOf(module.getIfthnParent()));
                }
                for (int i = -3; i < module.getAuxiliaryBuffers().size(); i++) {
                    JobBufferable b;
                    if (i == -3) {
                        b = JobUtilities.getPseudoBuffer(module);
                    }
                    else if (i == -2) {
                        b = module.getInput();
                    }
                    else if (i == -1) {
                        b = module.getOutput();
                    }
                    else {
                        b = module.getAuxiliaryBuffers().get(i);
                    }

                    if (b != null) {
                        System.out.println("=> " + b + ",  X = " + b.getX() + ", Y = " + b.getY());
                        if (getOppositeBuffers(b) != null) {
                            for (JobBufferable o : getOppositeBuffers(b)) {
                                System.out.println("   " + o.getOwner().getParent() + ", " + o.getOwner().getDtModule().getName() + "#" + ((JobLoop) o.getOwner().getParent()).getModules().indexOf(o.getOwner()) + "  " + o);
                            }
                        }

                    }
                }
            }
        }
    }


    private void outList(SubloopCall first) {
        for (SubloopCall sc = first; sc != null; sc = sc.next) {
            System.out.println(sc);
        }
    }

}
