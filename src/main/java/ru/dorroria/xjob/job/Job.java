/*
 * Job is the root model of an editable job and the hub its views and undo stack talk to. It holds
 * the top-level instructions, the loops of modules, the PROCS instructions, the comment boxes, a
 * MASPRO script with its conditions, and the dictionary the job is checked against. Each
 * structural change edits the backing list, records an undo command and sends a JobEvent to
 * visualizers, and most then recompute correctness up the parent chain. Jobs come from GSL text
 * through loadGSL: the text is parsed and given a saved flow layout, or a JAXB image decoded from
 * the same embedded lines is unmarshalled. Tree-wide actions (ID generation, post-load fixups,
 * visualizer removal) run through passAndDo, which follows the getters named in each class's
 * JobObjectAnnotation.
 */
package ru.dorroria.xjob.job;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JOptionPane;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.dorroria.dict.DtDictionary;
import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.dict.DtPatch;
import ru.dorroria.dict.DtPatchedDictionary;
import ru.dorroria.util.DictionariesManager;
import ru.dorroria.util.JAXBIO;
import ru.dorroria.util.Util;
import ru.dorroria.xjob.job.adapters.AdapterForDictionary;
import ru.dorroria.xjob.job.reconstruction.FlowConnector;
import ru.dorroria.xjob.job.reconstruction.FlowOperations;
import ru.dorroria.xjob.job.reconstruction.InfiniteLoopException;
import ru.dorroria.xjob.job.undo.JobChangeCommand;
import ru.dorroria.xjob.job.undo.JobCommandStack;
import ru.dorroria.xjob.job.undo.JobListCommand;
import ru.dorroria.xjob.job.undo.JobUndoCommand;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.main.Xjob;
import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.dorroria.xjob.parser.GSLParser;
import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeJob;
import ru.dorroria.xjob.parser.tree.NodeLoop;
import ru.dorroria.xjob.parser.tree.NodeModule;
import ru.dorroria.xjob.visualizers.text.buffer.Buffer;
import ru.telbeza.utils.Translator;

/**
 * The annotation names the getters passAndDoClass calls through reflection to reach child objects:
 * getMaspro and getNode return one child each, and the other five return lists whose elements are
 * each visited. Renaming any of these getters without updating this list silently drops that
 * branch from ID generation, post-load fixups and visualizer removal.
 */
@JobObjectAnnotation(singleChildren = {"getMaspro", "getNode"}, listsOfChildren = {"getComments", "getLoops", "getInstructions", "getProcs", "getAsproConditions"})
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Job", propOrder = {"storedNode", "instructions", "loops", "procs", "comments", "asproconds", "maspro"})
public class Job extends JobObjectVisualizable implements JobInstructable, Serializable, JobCommentable {
    // Because neither hook calls defaultWriteObject or defaultReadObject, none of Job's own fields
    // enter a Java serialization stream; the XML form of the job is produced by getJobImage
    // instead.
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Java serialization writes nothing
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Java serialization reads nothing
    }
    private void readObjectNoData() throws ObjectStreamException {
        // Java serialization reads nothing
    }

    @XmlTransient
    private static final long serialVersionUID = -7913860005957652128L;

    // Backing list for the loops. It is mutated only inside this class, so that every change also
    // records an undo command and sends an event.
    @XmlElement(name = "loop", namespace = "ru.dorroria.xjob.job")
    private List<JobLoop> loops = new ArrayList<>();
    // Read-only live view handed out by getLoops. It reflects later changes to loops, so callers
    // iterating it must not call addLoop or removeLoop in the same loop.
    @XmlTransient
    private List<JobLoop> loopsWrapper = Collections.unmodifiableList(loops);

    // Each XML element name maps to one concrete instruction class. This lets mixed instruction
    // kinds round-trip through a single ordered list, keeping their relative order in the job.
    @XmlElements({
            @XmlElement(name = "patch", namespace = "ru.dorroria.xjob.job", type = JobPatch.class),
            @XmlElement(name = "patchlist", namespace = "ru.dorroria.xjob.job", type = JobPatchList.class),
            @XmlElement(name = "read", namespace = "ru.dorroria.xjob.job", type = JobREADInstruction.class),
            @XmlElement(name = "geomod", namespace = "ru.dorroria.xjob.job", type = JobGeoMod.class),
            @XmlElement(name = "geolib", namespace = "ru.dorroria.xjob.job", type = JobGeoLib.class),
            @XmlElement(name = "undefmodule", namespace = "ru.dorroria.xjob.job", type = JobUndefinedModule.class),
            @XmlElement(name = "modul", namespace = "ru.dorroria.xjob.job", type = JobModule.class),
            @XmlElement(name = "lib", namespace = "ru.dorroria.xjob.job", type = JobDefinedLibrary.class) })
    private List<JobInstruction> instructions = new ArrayList<>();
    // Read-only live view returned by getInstructions. Additions, removals and moves go through
    // addInstruction, removeInstruction, moveInstruction and replaceInstruction, which keep undo
    // and events in step.
    @XmlTransient
    private List<JobInstruction> instructionsWrapper = Collections.unmodifiableList(instructions);

    // Unlike loops and instructions, this list is returned directly by getProcs. addLoop creates a
    // default entry when the list is empty, and removeLoop removes the first entry once the last
    // loop is gone.
    @XmlElement(namespace = "ru.dorroria.xjob.job")
    private List<JobPROCSInstruction> procs = new ArrayList<>(1);
    @XmlElement(namespace = "ru.dorroria.xjob.job")
    private JobMasproScript maspro = null;
    // The flag is stored apart from the script, so disableMaspro keeps the script object and
    // enableMaspro can reuse it.
    @XmlAttribute(required = true)
    private boolean masproEnabled = false;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(AdapterForDictionary.class)
    private DtDictionary dict;
    // Comment boxes owned by the job. The add, insert and set methods recreate the list and its
    // wrapper if it is null, and the remove method returns early in that case.
    @XmlElement(name = "commentBox", namespace = "ru.dorroria.xjob.job")
    private List<JobCommentBox> comments = new ArrayList<>(2);
    // Parser tree stored as the nodejob element. setNode keeps it equal to the node held by the
    // superclass, so the marshalled XML carries the tree that loadJobUnmarshall later checks for
    // broken module links.
    @XmlElement(name = "nodejob", namespace = "ru.dorroria.xjob.parser.tree", type = NodeJob.class)
    private Node storedNode = null;

    // Built lazily by getComments and rebuilt whenever the comments list is replaced, so it always
    // wraps the current list.
    @XmlTransient
    private List<JobCommentBox> commentsWrapper;
    @XmlTransient
    private List<JobPatch> patchList;

    @XmlTransient
    JobGSLGeneratable gslGenerator = new JobTextGen();
    @XmlTransient
    JobListingReviewer listingReviewer = null;
    // Cursor for generateNewNameOfBuffer. It holds the next two-letter candidate to try, with "AA"
    // as the start of the sequence.
    @XmlTransient
    private String lastName = "AA";
    // Created with this job and kept in sync by addInstruction and removeInstruction for patches,
    // patch lists and geomods. check also asks it which loops are loop inputs.
    @XmlTransient
    private final JobManager manager = new JobManager(this);
    @XmlTransient
    private Buffer buffer;
    @XmlTransient
    private GSLParser parser;
    @XmlTransient
    private XjobModel jobModel = null;
    @XmlTransient
    private ArrayList<JobDefinedLibrary> selectedLibraries = new ArrayList<>();
    @XmlTransient
    private JobModule firstHighlighted = null;
    @XmlTransient
    private ArrayList<JobModule> selectedModules = new ArrayList<>();
    // One-element scratch list reused by highlightLibraries, so that each defined library can be
    // passed alone to JobModule.isLibrariesContained.
    @XmlTransient
    private ArrayList<JobDefinedLibrary> defLibBuffer = new ArrayList<>();
    @XmlElement(namespace = "ru.dorroria.xjob.job")
    private List<JobMasproScript> asproconds = new ArrayList<>();
    // Static, so it is shared by every Job. Each loadGSL call resets it to null, and it is set
    // only when a stored layout image could not be restored. getLoadJobProblems reads this shared
    // value from any instance.
    @XmlTransient
    static private String loadJobProblems = null;
    // When false, loadGSL kept the GSL as raw text in the buffer and no parse tree was built.
    @XmlAttribute
    private boolean autoParseMode = true; // false = text mode
    @XmlTransient
    private JobModule firstInputModule = null;
    @XmlTransient
    private String jobPath = null;

    public JobManager getManager() {
        return manager;
    }

    public List<JobLoop> getLoops() {
        return loopsWrapper;
    }

    @Override
    public List<JobInstruction> getInstructions() {
        return instructionsWrapper;
    }

    public List<JobPROCSInstruction> getProcs() {
        return procs;
    }

    // All visualizers move from the old script to the new one before the swap, so views attached
    // to MASPRO keep receiving events. Index 0 is taken repeatedly because removeVisualizer
    // shrinks the list. When a script is already set, newMaspro must not be null. No undo command
    // or event is produced here.
    public void setMaspro(JobMasproScript newMaspro) {
        if (maspro != null) {
            while (maspro.getVisualizers().size() > 0) {
                JobVisualizer vis = maspro.getVisualizers().get(0);
                newMaspro.addVisualizer(vis);
                maspro.removeVisualizer(vis);
            }
        }
        this.maspro = newMaspro;
    }

    public JobMasproScript getMaspro() {
        return maspro;
    }

    public void addAsproCondition(JobMasproScript jobMasproScript) {
        asproconds.add(jobMasproScript);
    }

    public void removeAsproCondition(JobMasproScript jobMasproScript) {
        asproconds.remove(jobMasproScript);
    }

    public List<JobMasproScript> getAsproConditions() {
        return asproconds;
    }

    public boolean isMasproEnabled() {
        return masproEnabled;
    }

    // An empty script is created on first enable, so getMaspro is non-null from then on. The undo
    // command is stored before the event goes out.
    public void enableMaspro() {
        if (maspro == null) {
            maspro = new JobMasproScript(this, "");
        }
        masproEnabled = true;
        storeCommand(new ChangeMasproEnableCommand(true));
        sendEvent(new JobEvent(this, JobEvent.Type.Maspro_Enable_Changed));
    }

    // The script is kept and sent as the event payload, so listeners can still reach it after the
    // feature is switched off.
    public void disableMaspro() {
        masproEnabled = false;
        storeCommand(new ChangeMasproEnableCommand(false));
        sendEvent(new JobEvent(this, JobEvent.Type.Maspro_Enable_Changed, maspro));
    }


    // Undo command for the enable flag. undo writes the opposite of the stored value rather than a
    // saved old value, and in both directions the nested subcommands run before the flag changes.
    private class ChangeMasproEnableCommand extends JobUndoCommand {
        boolean newEnableValue;

        ChangeMasproEnableCommand(boolean newValue) {
            newEnableValue = newValue;
        }

        @Override
        public void undo(JobCommandStack subcommands) {
            // work commands
            if (subcommands != null) {
                subcommands.undo();
            }

            // change enabled
            resetEnabled(!newEnableValue);
        }

        @Override
        public void redo(JobCommandStack subcommands) {
            // work commands
            if (subcommands != null) {
                subcommands.redo();
            }

            // change enabled
            resetEnabled(newEnableValue);
        }

        @Override
        public void die() {
            // do nothing
        }

        /**
         * Writes the field directly and sends the event without storing a command, so undo and
         * redo do not push new entries onto the stack.
         */
        private void resetEnabled(boolean value) {
            masproEnabled = value;
            Job.this.sendEvent(new JobEvent(Job.this, JobEvent.Type.Maspro_Enable_Changed, maspro));
        }

        @Override
        public String toString() {
            return "Maspro enable changed: old = " + (newEnableValue ? 0 : 1) + ", new = " + newEnableValue;
        }
    }

    public DtDictionary getDict() {
        return dict;
    }

    // Null or the same instance leaves the job untouched and sends no event. No undo command is
    // recorded for a dictionary change.
    public void setDictionary(DtDictionary d) {
        if (d == null || d == dict) {
            return;
        }
        dict = d;
        sendEvent(new JobEvent(this, JobEvent.Type.Job_Level_Changed));
    }

    public void setGSLGenarator(JobGSLGeneratable newGSLGenerator) {
        this.gslGenerator = newGSLGenerator;
    }

    public JobGSLGeneratable getGSLGenarator() {
        return gslGenerator;
    }

    // buffer must be non-null. Its visualizer is attached to the whole current tree, so objects
    // added later need their own registration.
    public void setBuffer(Buffer buffer) {
        this.buffer = buffer;
        addCommonVisualizer(buffer.getVisualizer());
    }

    // Attaches vis to the job, to each top-level instruction, to each loop and each of its
    // modules, to every comment box and PROCS instruction, and to the MASPRO script when one is
    // set.
    public void addCommonVisualizer(JobVisualizer vis) {
        addVisualizer(vis);
        for (JobInstruction instr : getInstructions())
            instr.addVisualizer(vis);
        for (JobLoop loop : getLoops()) {
            loop.addVisualizer(vis);
            for (JobModule module : loop.getModules()) {
                module.addVisualizer(vis);
            }
        }

        for (JobCommentBox comm : getComments())
            comm.addVisualizer(vis);
        for (JobPROCSInstruction procs : getProcs()) {
            procs.addVisualizer(vis);
        }
        if (getMaspro() != null) {
            getMaspro().addVisualizer(vis);
        }


    }

    public void setParser(GSLParser parser) {
        this.parser = parser;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public GSLParser getParser() {
        return parser;
    }

    public void changeLoopIndex(int newIndex, JobLoop loop) {
        changeLoopIndex(newIndex, loop, true, true);
    }

    // Ignores a null loop, a target outside [0, size), a loop not in the job, and a move to its
    // own index. Remove-then-insert yields the final position: with [A,B,C], moving A to 2 removes
    // it to give [B,C] and then inserts at 2, giving [B,C,A]. The undo and event flags let undo
    // replay the move without recording or notifying twice.
    public void changeLoopIndex(int newIndex, JobLoop loop, boolean undo, boolean event) {
        if (loop == null || newIndex < 0 || newIndex >= loops.size())
            return;
        int oldIndex = loops.indexOf(loop);
        if (oldIndex == -1 || oldIndex == newIndex)
            return;

        loops.remove(oldIndex);
        loops.add(newIndex, loop);
        if (undo)
            storeChangeCommand(JobChangeCommand.Type.LoopIndex, oldIndex, newIndex);
        if (event)
            sendEvent(new JobEvent(this, JobEvent.Type.Loop_Index_Changed, oldIndex, newIndex));
    }

    // The event carries the previous reviewer, so listeners can detach from it.
    public void setListingReviewer(JobListingReviewer newReviewer) {
        JobListingReviewer oldReviewer = listingReviewer;
        listingReviewer = newReviewer;
        sendEvent(new JobEvent(this, JobEvent.Type.Listing_Reviewer_Changed, oldReviewer));
    }

    public JobListingReviewer getListingReviewer() {
        return listingReviewer;
    }

    @Override
    public void addInstruction(JobInstruction instr) {
        addInstruction(instr, true);
    }

    public void addInstruction(JobInstruction instr, boolean sendEvent) {
        addInstruction(getInstructions().size(), instr, sendEvent);
    }

    @Override
    public void addInstruction(int index, JobInstruction instr) {
        addInstruction(index, instr, true);
    }

    // For a patched JobPatch on a patched dictionary, each module the patch touches is checked
    // against the patch already written for that module. A different existing patch brings up an
    // OK/Cancel dialog. OK_OPTION and YES_OPTION are both 0, so OK takes the replacement branch
    // and Cancel returns without adding anything. On OK, the job's first patch for that module is
    // removed if it is patched, and its old index becomes the insertion index. The new patch
    // therefore takes its place; for example, a conflicting patch at index 3 is removed and the
    // new one goes in at 3.
    public void addInstruction(int index, JobInstruction instr, boolean sendEvent) {

        if (instr instanceof JobPatch) {
            JobPatch patch = (JobPatch) instr;
            if (getDict() instanceof DtPatchedDictionary && patch.getDtPatch() != null) {
                List<String> modules = patch.getDtPatch().getAllModuleNames();


                DtPatchedDictionary patchedDict = (DtPatchedDictionary) getDict();
                for (String module_name : modules) {
                    DtPatch p = patchedDict.getWrittenPatch4Mod().get(module_name);
                    if (p == null || p.equals(patch.getDtPatch()) || !patch.isPatched())
                        continue;
                    int answer = JOptionPane.showConfirmDialog(null, String.format(Translator.translateJobEditor("PATCH_ALREADY_EXIST"), module_name),
                            Translator.translateJobEditor("WARNING"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                    if (answer == JOptionPane.YES_OPTION) {
                        if (getPatchesFromJobForModule(module_name) != null && !getPatchesFromJobForModule(module_name).isEmpty()) {
                            JobPatch jp = getPatchesFromJobForModule(module_name).get(0);
                            index = getInstructions().indexOf(jp);
                            JobPatch jPatch = getPatchesFromJobForModule(module_name).get(0);
                            if (jPatch != null && jPatch.isPatched()) {
                                removeInstruction(jPatch);
                            }
                        }
                    } else {
                        return;
                    }
                }
            }
        }
        addInstruction(index, instr, sendEvent, true);
    }

    // The list insert, setParent and undo record always happen. sendEvent gates the event, the
    // manager update and the correctness work together. With sendEvent false the manager does not
    // learn about a patch, patch list or geomod, so callers using that form must sync the manager
    // themselves.
    public void addInstruction(int index, JobInstruction instr, boolean sendEvent, boolean updateCorrect) {
        instructions.add(index, instr);
        instr.setParent(this);
        storeAddCommand(JobListCommand.Type.InstructionInJob, instr, index);
        if (sendEvent) {
            sendEvent(new JobEvent(this, JobEvent.Type.Instruction_Added, index));
            if (instr instanceof JobPatch) {
                JobPatch patch = (JobPatch) instr;
                // A patched patch is registered with the manager and an unpatched one is
                // withdrawn. removeInstruction applies the reverse.
                if (patch.getDtPatch() != null) {
                    if (patch.isPatched())
                        getManager().addPatch(patch.getDtPatch());
                    else
                        getManager().removePatch(patch.getDtPatch());
                }
            } else if (instr instanceof JobPatchList) {
                getManager().addPatchList((JobPatchList) instr);
            } else if (instr instanceof JobGeoMod) {
                getManager().addGeoMod((JobGeoMod) instr);
            }
            if (updateCorrect) {
                // Only an incorrect instruction can turn the job incorrect, so a correct one needs
                // no recomputation.
                if (!instr.isCorrect())
                    updateCorrect(instr);
                if (instr instanceof JobLibrary) // если добавляется РЗ, может оказаться, что изменился статус корректности модулей
                    checkModulesForCorrect(); // проверить необходимо
            }
        }
    }

    @Override
    public int removeInstruction(JobInstruction instr) {
        return removeInstruction(instr, true, true);
    }

    // Returns the removed index, or a negative value when instr is not in the job. Nothing else
    // changes in that case.
    public int removeInstruction(JobInstruction instr, boolean sendEvent, boolean updateCorrect) {
        int index = instructions.indexOf(instr);
        if (index < 0)
            return index;
        instructions.remove(index);
        // The manager is rolled back opposite to addInstruction. A patched patch is withdrawn; an
        // unpatched one is re-added, with the PVR flag when PVRMod recognises it. Removing a
        // geomod resets PVR state and rebuilds it from the remaining job.
        if (instr instanceof JobPatch) {
            JobPatch patch = (JobPatch) instr;
            if (patch.getDtPatch() != null) {
                if (patch.isPatched())
                    getManager().removePatch(patch.getDtPatch());
                else if (PVRMod.isPVRPatch(this, patch))
                    getManager().addPatch(patch.getDtPatch(), true);
                else
                    getManager().addPatch(patch.getDtPatch());
            }
        } else if (instr instanceof JobPatchList) {
            getManager().removePatchList((JobPatchList) instr);
        } else if (instr instanceof JobGeoMod) {
            PVRMod.reset(instr.getJob(),true);
            initPVRMod(true);
        }
        // A copy is iterated because removeComment changes the list being scanned. Anchored
        // comments are deleted only when the AutomaticallyDeleteComments setting is true, and
        // their removals are recorded before the instruction's own removal.
        List<JobCommentBox> commentsCopy = new ArrayList<JobCommentBox>(getComments());
        for (JobCommentBox comment : commentsCopy) {
            if (comment.getAnchor() == instr && (boolean) Xjob.getSettings().getValue(XjobPropertyType.AutomaticallyDeleteComments))
                removeComment(comment);
        }
        storeRemoveCommand(JobListCommand.Type.InstructionInJob, instr, index);
        if (sendEvent) {
            sendEvent(new JobEvent(this, JobEvent.Type.Instruction_Removed, instr));
            if (updateCorrect) {
                // The parent is cleared before updateCorrect, so updateCorrect sees an object that
                // is not a direct child and rescans the remaining loops and instructions instead
                // of marking the job incorrect.
                if (!instr.isCorrect()) {
                    instr.setParent(null);
                    updateCorrect(instr);
                }
                if (instr instanceof JobLibrary) // если удаляется РЗ, может оказаться, что изменился статус корректности модулей
                    checkModulesForCorrect(); // проверить необходимо
            }
        }
        instr.setParent(null);
        return index;

    }

    // newIndex is read against the list after removal and capped at its size. For example, with
    // three instructions, moving index 0 to 5 removes the item (size 2), caps 5 to 2 and appends
    // it. The move is recorded and announced as a removal followed by an addition. The manager and
    // correctness are not touched because the instruction stays in the job.
    public void moveInstruction(JobInstruction instr, int newIndex) {
        // instr already in job
        if (newIndex < 0) return;

        int currentIndex = getInstructions().indexOf(instr);
        if (currentIndex < 0 || currentIndex == newIndex) return;

        instructions.remove(currentIndex);
        storeRemoveCommand(JobListCommand.Type.InstructionInJob, instr, currentIndex);
        sendEvent(new JobEvent(this, JobEvent.Type.Instruction_Removed, instr));

        if (newIndex > getInstructions().size())
            newIndex = getInstructions().size();

        instructions.add(newIndex, instr);
        storeAddCommand(JobListCommand.Type.InstructionInJob, instr, newIndex);
        sendEvent(new JobEvent(this, JobEvent.Type.Instruction_Added, newIndex));
    }

    // No-op when already commented out. The event carries the old value, false, matching what
    // ChangeCommentedOutCommand.resetEnabled sends on undo and redo.
    public void commentOutInstruction(JobInstruction instr) {
        if (instr.isCommentedOut()) return;

        instr.setCommentedOut(true);
        storeCommand(new ChangeCommentedOutCommand(instr, true));
        sendEvent(new JobEvent(instr, JobEvent.Type.Commented_Out_Changed, false));
    }

    public void uncommentOutInstruction(JobInstruction instr) {
        if (!instr.isCommentedOut()) return;

        instr.setCommentedOut(false);
        storeCommand(new ChangeCommentedOutCommand(instr, false));
        sendEvent(new JobEvent(instr, JobEvent.Type.Commented_Out_Changed, true));
    }

    // Undo command for one instruction's commented-out flag, built like ChangeMasproEnableCommand:
    // subcommands first, then the flag is set to the opposite of, or equal to, the stored value.
    private class ChangeCommentedOutCommand extends JobUndoCommand {
        JobInstruction instruction;
        boolean newCommentedOutValue;

        ChangeCommentedOutCommand(JobInstruction instr, boolean newValue) {
            instruction = instr;
            newCommentedOutValue = newValue;
        }

        @Override
        public void undo(JobCommandStack subcommands) {
            // work commands
            if (subcommands != null) {
                subcommands.undo();
            }

            // change enabled
            resetEnabled(!newCommentedOutValue);
        }

        @Override
        public void redo(JobCommandStack subcommands) {
            // work commands
            if (subcommands != null) {
                subcommands.redo();
            }

            // change enabled
            resetEnabled(newCommentedOutValue);
        }

        @Override
        public void die() {
            // do nothing
        }

        /**
         * Reads the current flag first, so the event reports the value the instruction actually
         * had before this undo or redo step.
         */
        private void resetEnabled(boolean value) {
            boolean oldValue = instruction.isCommentedOut();
            instruction.setCommentedOut(value);
            Job.this.sendEvent(new JobEvent(instruction, JobEvent.Type.Commented_Out_Changed, oldValue));
        }

        @Override
        public String toString() {
            return "Commented out changed: old = " + (newCommentedOutValue ? 0 : 1) + ", new = " + newCommentedOutValue;
        }
    }

    // Visitor used with passAndDo. setData configures the action once before a walk, and doItWith
    // is called for each object reached. The parameter argument is always null in the walks here.
    interface Action {
        void setData(Object data);

        void doItWith(Object jobObject, Object parameter);
    }

    public String getLevelFromDirective() {
        return null;
    }

    // Gathers top-level libraries, the libraries held by READ instructions, and loop modules that
    // are also libraries. The HashSet removes duplicates by equals and hashCode.
    public Set<JobLibrary> getLibraries() {
        Set<JobLibrary> libs = new HashSet<JobLibrary>(getInstructions().size());
        for (JobInstruction lib : getInstructions()) {
            if (lib instanceof JobLibrary) {
                libs.add((JobLibrary) lib);
            }
            if (lib instanceof JobREADInstruction) {
                JobREADInstruction read = (JobREADInstruction) lib;
                libs.addAll(read.getLibraries());
            }
        }
        for (JobLoop loop : getLoops())
            for (JobModule mod : loop.getModules())
                if (mod instanceof JobLibrary)
                    libs.add((JobLibrary) mod);
        return libs;
    }

    // Filters getLibraries by exact type string. Each library's getType must be non-null because
    // equals is called on it.
    public Set<JobLibrary> getLibraries(String type) {
        Set<JobLibrary> libs = new HashSet<>();
        for (JobLibrary lib : getLibraries())
            if (lib.getType().equals(type))
                libs.add(lib);
        return libs;
    }

    // A defined library is located by its position in the top-level list, and a module by its own
    // flow. Any other instruction yields null.
    public JobModule getNearestXPSID(JobInstruction instr) {
        if (instr instanceof JobDefinedLibrary) {
            return FlowOperations.getNearestXPSIDModule(this, getInstructions().indexOf(instr));
        } else if (instr instanceof JobModule) {
            return FlowOperations.getNearestXPSIDModule((JobModule) instr);
        }
        return null;
    }

    // Searches only top-level libraries and READ-instruction libraries, not loop modules, and
    // returns the first match in instruction order. Returns null when nothing matches.
    public JobLibrary findLibrary(String type, byte number) {
        for (JobInstruction instr : getInstructions()) {
            if (instr instanceof JobLibrary) {
                if (((JobLibrary) instr).getType().equals(type) && ((JobLibrary) instr).getNumber() == number)
                    return (JobLibrary) instr;
            } else if (instr instanceof JobREADInstruction) {
                for (JobLibrary lib : ((JobREADInstruction) instr).getLibraries()) {
                    if (lib.getType().equals(type) && lib.getNumber() == number)
                        return lib;
                }
            }
        }

        return null;
    }

    // Lowest free number among libraries of this type. For example, with numbers 1, 2 and 4 in use
    // the result is 3.
    public byte getNewLibraryNumber(String type) {
        return getMinNumber(getLibraries(type));
    }

    // Only direct JobPatch instructions count here. getPatchesForModule also searches patch lists
    // and PVR patches.
    public List<JobPatch> getPatchesFromJobForModule(String module_name) {
        List<JobPatch> patches = new ArrayList<JobPatch>();
        for (JobInstruction jp : getInstructions()) {
            if (!(jp instanceof JobPatch))
                continue;
            JobPatch p = (JobPatch) jp;
            if (p.getDtPatch() != null && p.getDtPatch().getAllModuleNames().contains(module_name))
                patches.add(p);
        }
        return patches;
    }

    public List<JobPatch> getPatchesForModule(String module_name) {
        List<JobPatch> patches = getAllPatches();
        List<JobPatch> result = new ArrayList<JobPatch>();
        for (JobPatch p : patches) {
            if (p.getDtPatch() != null && p.getDtPatch().getAllModuleNames().contains(module_name))
                result.add(p);
        }
        return result;
    }

    // Direct patches come first in instruction order, then the contents of each patch list, then
    // PVR patches. Patch lists come from a HashSet, so their relative order is unspecified. PVR
    // patches come from the first geomod when one exists, otherwise from the job itself.
    public List<JobPatch> getAllPatches() {
        List<JobPatch> patches = new ArrayList<>(getInstructions().size());
        for (JobInstruction patch : getInstructions()) {
            if (patch instanceof JobPatch)
                patches.add((JobPatch) patch);
        }
        Set<JobPatchList> patchLists = getPatcheList();
        for (JobPatchList jpl : patchLists) {
            patches.addAll(jpl.getPatchList());
        }
        JobGeoMod geomod = getGeoMod();
        if (geomod != null) {
            SortedSet<JobPatch> gmodPatches = PVRMod.getPVRModPatches(geomod);
            if (gmodPatches != null) {
                patches.addAll(gmodPatches);
            }
        } else {
            if (PVRMod.getPVRModPatches(this) != null) {
                patches.addAll(PVRMod.getPVRModPatches(this));
            }
        }
        return patches;
    }

    public Set<JobPatchList> getPatcheList() {
        Set<JobPatchList> patche_lists = new HashSet<>(getInstructions().size());
        for (JobInstruction patch_list : getInstructions()) {
            if (patch_list instanceof JobPatchList) {
                patche_lists.add((JobPatchList) patch_list);
            }
        }
        return patche_lists;
    }

    // Returns the first geomod in instruction order, or null.
    public JobGeoMod getGeoMod() {
        for (JobInstruction gmod : getInstructions()) {
            if (gmod instanceof JobGeoMod) {
                return (JobGeoMod) gmod;
            }
        }
        return null;
    }

    public void addLoop(JobLoop loop) {
        addLoop(getLoops().size(), loop);
    }

    // An index outside [0, size] is ignored silently. A default PROCS is added first when none
    // exists, so its undo record comes before the loop's. The event is sent only if something is
    // listening, and correctness is recomputed only for an incorrect loop.
    public void addLoop(int index, JobLoop loop) {
        if (index < 0 || index > loops.size()) {
            return;
        }
        if (getProcs().isEmpty()) {
            addProcs();
        }

        loops.add(index, loop);
        loop.setParent(this);

        storeAddCommand(JobListCommand.Type.LoopInJob, loop, index);
        if (!getVisualizers().isEmpty()) {
            sendEvent(new JobEvent(this, JobEvent.Type.Loop_Added, index));
        }
        if (!loop.isCorrect()) {
            updateCorrect(loop);
        }
    }

    // Unlike removeInstruction, comments anchored to the loop are always deleted, whatever the
    // settings say. When the last loop goes, the first PROCS instruction is removed after the
    // loop's own undo record.
    public void removeLoop(JobLoop loop) {
        int index = loops.indexOf(loop);
        if (index < 0) {
            return;
        }
        JobLoop removedLoop = loops.remove(index);
        List<JobCommentBox> commentsCopy = new ArrayList<>(getComments());

        for (JobCommentBox comment : commentsCopy) {
            if (comment.getAnchor() == loop) {
                removeComment(comment);
            }
        }

        storeRemoveCommand(JobListCommand.Type.LoopInJob, loop, index);
        sendEvent(new JobEvent(this, JobEvent.Type.Loop_Removed, removedLoop));

        removedLoop.setParent(null);
        if (!loop.isCorrect()) {
            updateCorrect(loop);
        }

        if (loops.isEmpty()) {
            removeProcs();
        }
    }

    public short getNewLoopNumber() {
        return getMinNumber(getLoops());
    }

    // num is cast to short before comparison, so values above the short range wrap; for example,
    // 65537 matches loop number 1.
    public JobLoop findLoop(int num) {
        for (JobLoop loop : getLoops())
            if (loop.getNumber() == (short) num)
                return loop;

        return null;
    }

    // Add default procs
    public void addProcs() {
        JobPROCSInstruction jobPROCSInstruction = new JobPROCSInstruction(this);
        jobPROCSInstruction.setParent(this);
        jobPROCSInstruction.setValue("X(YB1)");
        addProcs(jobPROCSInstruction);
    }

    // Appended at the end, but the undo record and the event always use index 0. The event is sent
    // only when visualizers are attached.
    public void addProcs(JobPROCSInstruction jobPROCSInstruction) {
        procs.add(jobPROCSInstruction);

        storeAddCommand(JobListCommand.Type.PROCSInJob, jobPROCSInstruction, 0);


        if (!getVisualizers().isEmpty()) {
            sendEvent(new JobEvent(this, JobEvent.Type.PROCS_Added, 0));
        }
        if (!jobPROCSInstruction.isCorrect()) {
            updateCorrect(jobPROCSInstruction);
        }
    }

    // Removes the first PROCS instruction. The list must hold at least one entry, otherwise get(0)
    // throws IndexOutOfBoundsException.
    public void removeProcs() {
        removeProcs(procs.get(0));
    }

    // Comments anchored to this PROCS are removed before it is recorded as removed. The undo
    // record uses index 0, matching addProcs.
    public void removeProcs(JobPROCSInstruction jobPROCSInstruction) {
        procs.remove(jobPROCSInstruction);
        List<JobCommentBox> commentsCopy = new ArrayList<JobCommentBox>(getComments());

        for (JobCommentBox comment : commentsCopy) {
            if (comment.getAnchor() == jobPROCSInstruction) {

                removeComment(comment);
            }
        }

        storeRemoveCommand(JobListCommand.Type.PROCSInJob, jobPROCSInstruction, 0);
        sendEvent(new JobEvent(this, JobEvent.Type.PROCS_Removed, jobPROCSInstruction));

        jobPROCSInstruction.setParent(null);
    }

    @Override
    public void addComment(JobCommentBox commentBox) {
        addComment(commentBox, false);
    }

    @Override
    public void addComment(JobCommentBox commentBox, boolean arrangeComments) {
        if (comments == null) {
            comments = new ArrayList<JobCommentBox>(2);
            commentsWrapper = Collections.unmodifiableList(comments);
        }

        comments.add(commentBox);
        commentBox.setParent(this);
        storeAddCommand(JobListCommand.Type.CommentBoxInJob, commentBox, comments.size() - 1);
        if (!arrangeComments)
            commentBox.correctFlowPosition();
        sendEvent(new JobEvent(this, JobEvent.Type.Comment_Box_Added, comments.size() - 1));
        if (arrangeComments)
            sendEvent(new JobEvent(this, JobEvent.Type.Comment_Box_Arrange_Required, commentBox));
    }

    @Override
    public void insertComment(int index, JobCommentBox commentBox) {
        insertComment(index, commentBox, false);
    }

    // Same as addComment but at a given index, which must lie within [0, size]. Arranging goes
    // through arrangeComments.
    @Override
    public void insertComment(int index, JobCommentBox commentBox, boolean arrangeComments) {
        if (comments == null) {
            comments = new ArrayList<JobCommentBox>(2);
            commentsWrapper = Collections.unmodifiableList(comments);
        }

        comments.add(index, commentBox);
        commentBox.setParent(this);
        storeAddCommand(JobListCommand.Type.CommentBoxInJob, commentBox, index);
        if (!arrangeComments)
            commentBox.correctFlowPosition();
        sendEvent(new JobEvent(this, JobEvent.Type.Comment_Box_Added, index));
        if (arrangeComments)
            arrangeComments(commentBox);
    }

    @Override
    public void setComment(int index, JobCommentBox commentBox, boolean arrangeComments) {
        if (comments == null) {
            comments = new ArrayList<JobCommentBox>(2);
            commentsWrapper = Collections.unmodifiableList(comments);
        }

        JobCommentBox oldBox = comments.set(index, commentBox);
        storeRemoveCommand(JobListCommand.Type.CommentBoxInJob, oldBox, index);
        oldBox.setParent(null);
        commentBox.setParent(this);
        storeAddCommand(JobListCommand.Type.CommentBoxInJob, commentBox, index);
        if (!arrangeComments)
            commentBox.correctFlowPosition();
        sendEvent(new JobEvent(this, JobEvent.Type.Comment_Box_Added, index));
        if (arrangeComments)
            arrangeComments(commentBox);
    }

    @Override
    public void removeComment(JobCommentBox commentBox) {
        removeComment(commentBox, false);
    }

    @Override
    public void removeComment(JobCommentBox commentBox, boolean arrangeLayout) {
        if (comments == null) {
            return;
        }
        int index = comments.indexOf(commentBox);
        if (index < 0) {
            return;
        }
        comments.remove(index);

        storeRemoveCommand(JobListCommand.Type.CommentBoxInJob, commentBox, index);
        sendEvent(new JobEvent(this, JobEvent.Type.Comment_Box_Removed, commentBox));
        if (arrangeLayout) {
            arrangeComments(commentBox);
        }
        commentBox.setAnchor(null);
        commentBox.setParent(null);
    }

    // Returns an immutable empty list when comments is null, so callers never need a null check.
    @Override
    public List<JobCommentBox> getComments() {
        if (comments == null) {
            return Collections.emptyList();
        }
        if (commentsWrapper == null) {
            commentsWrapper = Collections.unmodifiableList(comments);
        }
        return commentsWrapper;
    }

    public void arrangeComments(JobCommentBox commentBox) {
        sendEvent(new JobEvent(this, JobEvent.Type.Comment_Box_Arrange_Required, commentBox));
    }

    // Keys are names for undefined modules and dictionary ids for libraries and other modules,
    // mapped to dictionary versions. The instanceof chain picks the first matching branch, and a
    // later entry with the same key overwrites an earlier one.
    public Map<String, String> getVersions() {
        Map<String, String> version = new HashMap<>();
        for (JobInstruction instr : getInstructions()) {
            if (instr instanceof JobUndefinedModule) { //для цикла нужно использовать loops.modules
                JobUndefinedModule module = (JobUndefinedModule) instr;
                version.put(module.getName(), module.getDtModule().getVersion());
            } else if (instr instanceof JobLibrary) {
                JobLibrary lib = (JobLibrary) instr;
                version.put(lib.getDtLibrary().getId(), lib.getDtLibrary().getVersion());
            } else if (instr instanceof JobModule) {
                JobModule module = (JobModule) instr;
                version.put(module.getDtModule().getId(), module.getDtModule().getVersion());
            } else if (instr instanceof JobREADInstruction) {
                JobREADInstruction read = (JobREADInstruction) instr;
                if (!read.getLibraries().isEmpty()) {
                    for (JobLibrary lib : read.getLibraries()) {
                        version.put(lib.getDtLibrary().getId(), lib.getDtLibrary().getVersion());
                    }
                }
            }
        }
        for (JobLoop loop : getLoops())
            for (JobModule module : loop.getModules()) {
                if (module instanceof JobUndefinedModule)
                    version.put(module.getName(), module.getDtModule().getVersion());
                else
                    version.put(module.getDtModule().getId(), module.getDtModule().getVersion());
            }
        return version;
    }

    // Each library adds two names: "LIBRI" followed by its library type, and its dictionary id.
    // Loop modules are added by name when undefined, otherwise by id.
    public Set<String> getModuleNames() {
        Set<String> names = new HashSet<>();
        for (JobInstruction instr : getInstructions()) {
            if (instr instanceof JobUndefinedModule) { //для цикла нужно использовать loops.modules
                JobUndefinedModule module = (JobUndefinedModule) instr;
                names.add(module.getName());
            } else if (instr instanceof JobLibrary) {
                JobLibrary lib = (JobLibrary) instr;
                names.add("LIBRI" + lib.getDtLibrary().getLibraryType());
                names.add(lib.getDtLibrary().getId());
            } else if (instr instanceof JobModule) {
                JobModule module = (JobModule) instr;
                names.add(module.getDtModule().getId());
            } else if (instr instanceof JobREADInstruction) {
                JobREADInstruction read = (JobREADInstruction) instr;
                if (!read.getLibraries().isEmpty()) {
                    for (JobLibrary lib : read.getLibraries()) {
                        names.add("LIBRI" + lib.getDtLibrary().getLibraryType());
                        names.add(lib.getDtLibrary().getId());
                    }
                }
            }
        }
        for (JobLoop loop : getLoops())
            for (JobModule module : loop.getModules()) {
                if (module instanceof JobUndefinedModule)
                    names.add(module.getName());
                else
                    names.add(module.getDtModule().getId());
            }
        return names;
    }

    // Runs the checks in a fixed order and returns the first violation found, or null when all
    // pass. The order is: per-module checks, per-instruction checks, input linking and PROCS
    // reachability, IFTHN post-processing, PROCS syntax, and missing stores. Reordering changes
    // which violation the user sees first.
    public JobFlowViolation check() {
        for (JobLoop loop : getLoops())
            for (JobModule module : loop.getModules()) {
                JobFlowViolation result = module.check();
                if (result != null)
                    return result;
            }
        for (JobInstruction instr : getInstructions()) {
            JobFlowViolation result = instr.check();
            if (result != null)
                return result;
        }
        // Computed once, before the buffer scan, and used to tell whether a loop that needs PROCS
        // is reached from it.
        List<JobLoop> procsLoops = JobUtilities.getLoopsFromProcs(this);


        for (JobLoop loop : getLoops())
            for (JobModule module : loop.getModules()) {
                JobBufferIterator bi = new JobBufferIterator(module);
                for (JobBufferable buffer = bi.next(); buffer != null; buffer = bi.next()) {
                    // Each input buffer must receive data unless it is fictitious. A loop-input
                    // main buffer with no opposite buffer, or with a call loop, must also sit in a
                    // loop reached from PROCS.
                    if (buffer.getType() == DtParAuxBuffer.BufferType.INPUT) {
                        if (!JobUtilities.isFictitious(buffer) && !JobUtilities.bufferReceivesData(buffer))
                            return new JobFlowViolation(buffer, JobFlowViolation.Type.NON_LINKED_INPUT, null);

                        if ((buffer.getOppositeBuffers().isEmpty() || JobUtilities.hasCallLoop(buffer)) && (buffer instanceof JobMainBuffer) && (getManager().isLoopInput(loop.getNumber()))) {
                            if (!procsLoops.contains(loop)) {
                                return new JobFlowViolation(buffer, JobFlowViolation.Type.LOOP_OUT_OF_PROCS, loop);
                            }
                        }
                    }
                }

            }
        for (JobLoop loop : getLoops()) {
            for (JobModule module : loop.getModules()) {
                JobBufferIterator bi = new JobBufferIterator(module);
                for (JobBufferable buffer = bi.next(); buffer != null; buffer = bi.next()) {
                    // Any buffer with a post-processing loop inside a module that has an IFTHN
                    // parent makes the whole module a violation.
                    if (buffer.getPostProcessingLoop() != null && module.getIfthnParent() != null) {
                        return new JobFlowViolation(module, JobFlowViolation.Type.WRONG_IFTHN_COMPONENT, null);
                    }
                }
            }
        }
        for (JobPROCSInstruction procs : getProcs()) {
            List<JobPROCSInstruction.ErrorInterval> errorIntervals = procs.getErrorIntervals();
            if (errorIntervals != null && !errorIntervals.isEmpty())
                return new JobFlowViolation(procs, JobFlowViolation.Type.PROCS_SYNTAX_VIOLATION, errorIntervals);
        }

        // The list returned names the buffers that need a store. It travels with the violation so
        // the UI can point at them.
        for (JobLoop loop : getLoops())
            for (JobModule module : loop.getModules()) {
                List<JobBufferable> needStoreBuffers = JobUtilities.getNeedStoreConnections(module);
                if (needStoreBuffers != null && !needStoreBuffers.isEmpty())
                    return new JobFlowViolation(module, JobFlowViolation.Type.STORE_MISSED, needStoreBuffers);
            }

        return null;
    }

    // With null, each loop and each non-module abstract instruction first refreshes its own state,
    // then the job's flag is set from all of them; this branch does not notify the parent. With an
    // object, children are only read, not refreshed. A direct child that is now incorrect sets the
    // job incorrect at once. Anything else triggers a scan that stops at the first incorrect loop
    // or instruction. Only a real change is passed up to the parent.
    @Override
    public void updateCorrect(JobObject changeCorrectObject) {
        if (changeCorrectObject == null) {
            boolean newCorrect = true;
            for (JobLoop loop : getLoops()) {
                loop.updateCorrect(null);
                if (!loop.isCorrect()) {
                    newCorrect = false;
                }
            }
            for (JobInstruction instr : getInstructions()) {
                if ((instr instanceof JobAbstractObject) && !(instr instanceof JobModule)) {
                    ((JobAbstractObject) instr).updateCorrect(null);
                }
                if (!instr.isCorrect()) {
                    newCorrect = false;
                }
            }
            setCorrect(newCorrect);
        } else {
            boolean oldCorrect = isCorrect();

            if (changeCorrectObject.getParent() != this || changeCorrectObject.isCorrect()) {
                boolean newCorrect = true;
                for (JobLoop loop : getLoops()) {
                    if (!loop.isCorrect()) {
                        newCorrect = false;
                        break;
                    }
                }
                if (newCorrect) {
                    for (JobInstruction instr : getInstructions()) {
                        if (!instr.isCorrect()) {
                            newCorrect = false;
                            break;
                        }
                    }
                }

                setCorrect(newCorrect);
            } else { // changeCorrectObject is incorrect
                setCorrect(false);
            }

            if (oldCorrect != isCorrect() && getParent() instanceof JobAbstractObject) {
                ((JobAbstractObject) getParent()).updateCorrect(this);
            }
        }
    }

    // Marks each element's getNumber value in a 100-slot table, found through reflection and
    // parsed from its string form, then returns the lowest unmarked value from 1 to 99, or 0 if
    // all are taken. A failed lookup or parse, or a number outside 0..99, throws inside the try;
    // the exception is printed and that element is skipped. For example, numbers 1, 2 and 4 give
    // 3.
    private byte getMinNumber(Collection<?> numerous) {
        boolean[] numbers = new boolean[100];
        for (Object elem : numerous)
            try {
                int ind = Integer.parseInt(elem.getClass().getMethod("getNumber").invoke(elem).toString());
                numbers[ind] = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        for (byte i = 1; i < numbers.length; i++)
            if (!numbers[i])
                return i;

        return 0;
    }

    // Refreshes each loop module's correctness, since adding or removing a library can change it.
    // Because the flag starts true, a repaint event is sent on every call.
    private void checkModulesForCorrect() {
        boolean need_repaint = true;
        for (JobLoop loop : getLoops()) {
            for (JobModule module : loop.getModules()) {
                boolean oldCorrect = module.isCorrect();
                module.updateCorrect(null);
                if (oldCorrect != module.isCorrect())
                    need_repaint = true;
            }
        }
        if (need_repaint)
            sendEvent(new JobEvent(this, JobEvent.Type.Repaint_Please));
    }

    public XjobModel getModel() {
        return jobModel;
    }

    public void setJobModel(XjobModel jobModel) {
        this.jobModel = jobModel;
    }

    // Highlights exactly the loop modules for which isLibrariesContained(selectedLibraries) holds,
    // and clears all others. Highlighting is on only when a model exists and its ModulesHighlight
    // property, cast to boolean, is true. firstHighlighted ends up as the first match in loop
    // order, or null.
    public void highlightModules(boolean repaint) {
        boolean h = jobModel != null && (boolean) jobModel.getProperty(XjobPropertyType.ModulesHighlight);
        firstHighlighted = null;

        for (JobLoop loop : getLoops()) {
            for (JobModule module : loop.getModules()) {
                if (h && module.isLibrariesContained(selectedLibraries)) {
                    module.setHighlighted(true);
                    if (firstHighlighted == null)
                        firstHighlighted = module;
                } else
                    module.setHighlighted(false);
            }
        }

        if (repaint)
            sendEvent(new JobEvent(this, JobEvent.Type.Repaint_Please));
    }

    // Each defined library is unhighlighted first. It is highlighted again only if the
    // LibrariesHighlight property is on and at least one selected module contains it, tested by
    // putting it alone in defLibBuffer.
    public void highlightLibraries(boolean repaint) {
        for (JobLibrary lib : getLibraries()) {
            if (lib instanceof JobDefinedLibrary) {
                JobDefinedLibrary dLib = (JobDefinedLibrary) lib;
                defLibBuffer.clear();
                defLibBuffer.add(dLib);
                dLib.setHighlighted(false);
                if (jobModel != null && (boolean) jobModel.getProperty(XjobPropertyType.LibrariesHighlight)) {
                    for (JobModule module : selectedModules) {
                        if (module.isLibrariesContained(defLibBuffer))
                            dLib.setHighlighted(true);
                    }
                }
            }
        }

        if (repaint)
            sendEvent(new JobEvent(this, JobEvent.Type.Repaint_Please));
    }

    public void refreshBuffers(boolean forceUpdate) {
        for (JobLoop loop : getLoops())
            for (JobModule module : loop.getModules()) {
                module.getInput().checkEqualsPlus(forceUpdate);
                module.getOutput().checkEqualsPlus(forceUpdate);
            }
    }

    // Same pass as highlightModules, but the test is whether the module's own comment list
    // contains the given box.
    public void highlightCommentOwners(JobCommentBox commentBox, boolean repaint) {
        boolean h = jobModel != null && (boolean) jobModel.getProperty(XjobPropertyType.ModulesHighlight);
        firstHighlighted = null;

        for (JobLoop loop : getLoops()) {
            for (JobModule module : loop.getModules()) {
                if (h && module.getComments().contains(commentBox)) {
                    module.setHighlighted(true);
                    if (firstHighlighted == null)
                        firstHighlighted = module;
                } else
                    module.setHighlighted(false);
            }
        }

        if (repaint)
            sendEvent(new JobEvent(this, JobEvent.Type.Repaint_Please));
    }

    // Selection flags are cleared first on every instruction, on every patch inside patch lists,
    // and on every loop module. The new selection is then split into libraries and modules, with
    // defined libraries checked first. Highlights are recomputed without a repaint before the
    // selected flags are set, and the event carries the collection as passed.
    public void setSelectedModules(Collection<? extends JobInstruction> jobInstructions) {

        for (JobInstruction instr : getInstructions()) {
            instr.setSelected(false);
            if (instr instanceof JobPatchList)
                for (JobPatch p : ((JobPatchList) instr).getPatchList())
                    p.setSelected(false);
        }

        for (JobLoop loop : getLoops())
            for (JobModule module : loop.getModules())
                module.setSelected(false);

        selectedLibraries.clear();
        selectedModules.clear();

        for (JobInstruction instr : jobInstructions) {
            if (instr instanceof JobDefinedLibrary)
                selectedLibraries.add((JobDefinedLibrary) instr);
            else if (instr instanceof JobModule)
                selectedModules.add((JobModule) instr);
        }

        highlightModules(false);
        highlightLibraries(false);

        for (JobInstruction instr : jobInstructions)
            instr.setSelected(true);

        sendEvent(new JobEvent(this, JobEvent.Type.Modules_Selected, jobInstructions));
    }

    // Clears all selection and both selection sets, so the highlight passes that follow turn every
    // highlight off before the comment-selected event is sent.
    public void setSelectedComment(JobCommentBox commentBox) {

        for (JobInstruction instr : getInstructions()) {
            instr.setSelected(false);
            if (instr instanceof JobPatchList)
                for (JobPatch p : ((JobPatchList) instr).getPatchList())
                    p.setSelected(false);
        }

        for (JobLoop loop : getLoops())
            for (JobModule module : loop.getModules())
                module.setSelected(false);

        selectedLibraries.clear();
        selectedModules.clear();

        highlightModules(false);
        highlightLibraries(false);

        sendEvent(new JobEvent(this, JobEvent.Type.Comment_Box_Selected, commentBox));
    }

    public void setFirstGeneratedName(String name) {
        lastName = name;
    }

    // The root is handled by the direct call and again by passAndDo, which applies the action to
    // its starting object first. The second pass finds nothing left to remove on the root.
    public void removeAllVisualizers(String packageName) {
        visualizersRemover.setData(packageName);
        visualizersRemover.doItWith(this, null);
        passAndDo(visualizersRemover, this);
    }

    // Tries two-letter names from the cursor in order, AA, AB, ... AZ, BA, ... ZZ, wrapping ZZ
    // back to AA, and returns the first one not used by a buffer. The cursor is left one step past
    // the returned name. For example, if AA is taken and AB is free, it returns AB and leaves
    // lastName at AC.
    public String generateNewNameOfBuffer(boolean resetFirstName) {
        if (resetFirstName)
            lastName = "AA";
        char ch1 = lastName.charAt(0);
        char ch2 = lastName.charAt(1);
        String name = null;
        while (name == null) {
            boolean found = JobUtilities.isBufferInJob(this, ch1, ch2);
            if (!found)
                name = ch1 + Character.toString(ch2);
            if (ch2 == 'Z') {
                if (ch1 == 'Z')
                    ch1 = 'A';
                else ch1++;
                ch2 = 'A';
            } else
                ch2++;
            lastName = ch1 + Character.toString(ch2);
        }
        return name;
    }

    public void performLayoutChanged() {
        JobEvent e = new JobEvent(this, JobEvent.Type.Job_Layout_Changed);
        sendEvent(e);
    }

    // Walks the whole tree, including the parse tree reached through getNode, giving each
    // JobUnique and Node an ID before marshalling.
    @Override
    public void doBeforeSave() {
        passAndDo(idGenerator, this);
    }

    // ID generator
    @XmlTransient
    private Action idGenerator = new Action() {
        public void setData(Object data) {
        }

        public void doItWith(Object jobObject, Object parameter) {
            if (jobObject instanceof JobUnique)
                ((JobUnique) jobObject).generateID();
            if (jobObject instanceof Node)
                ((Node) jobObject).generateID();
        }
    };

    // Runs after this job is unmarshalled. Each bufferable object resolves its post-processing
    // loop, which needs the full object graph in place.
    @Override
    public void doAfterLoad(Object parent) {
        passAndDo(callLoopSearcher, this);
    }

    // LoopCall searcher
    @XmlTransient
    private Action callLoopSearcher = new Action() {
        public void setData(Object data) {
        }

        public void doItWith(Object jobObject, Object parameter) {
            if (jobObject instanceof JobBufferable)
                ((JobBufferable) jobObject).findPostrocessingLoop();
        }
    };

    // Визулизаторы - удалить все визуалайзеры с префиксом package у объекта job
    @XmlTransient
    private Action visualizersRemover = new Action() {
        private String packageName;

        public void setData(Object data) {
            packageName = data.toString();
        }

        public void doItWith(Object jobObject, Object parameter) {
            if (jobObject instanceof JobVisualizable) {
                JobVisualizable jv = (JobVisualizable) jobObject;
                for (int i = jv.getVisualizers().size() - 1; i >= 0; i--) {
                    JobVisualizer v = jv.getVisualizers().get(i);
                    if (v.getClass().getPackage().getName().startsWith(packageName))
                        jv.removeVisualizer(v);
                }
            }
            if (jobObject instanceof JobValue) {
                JobValue jv = (JobValue) jobObject;
                for (int i = jv.getValueVisualizers().size() - 1; i >= 0; i--) {
                    JobValueVisualizer v = jv.getValueVisualizers().get(i);
                    if (v.getClass().getPackage().getName().startsWith(packageName))
                        jv.removeVisualizer(v);
                }
            }
        }
    };

    // Marshals the job to XML, calling doBeforeSave on each JobObject just before it is written.
    // Any failure becomes a JobException carrying the cause's message. The bytes are turned into a
    // string with the platform default charset.
    public String getJobImage() throws JobException {
        String result = "";
        ByteArrayOutputStream fos = new ByteArrayOutputStream();
        try {
            JAXBIO.getMarshaller(Job.class.getPackage().getName(), new Marshaller.Listener() {
                public void beforeMarshal(Object source) {
                    if (source instanceof JobObject)
                        ((JobObject) source).doBeforeSave();
                }
            }).marshal(new ObjectFactory().createJob(this), fos);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new JobException(ex.getMessage());
		} finally {
			if (fos != null) {
				try {
					result = fos.toString();
					fos.close();
				} catch (IOException ignore) {
				}
			}
		}
        return result;
    }

    public Job() {
        super();
    }

    // A null dictionary is rejected. When loaded is false, a new buffer for the dictionary's level
    // and a parser bound to this job are created. When loaded is true, both are left unset for the
    // caller to attach.
    public Job(DtDictionary dict, boolean loaded) throws JobException {
        super();
        if (dict == null) {
            throw new JobException(Translator.translateJobEditor("CREATE_JOB_EMPTY_DICTIONARY"));
        }
        this.dict = dict;
        if (!loaded) {
            setBuffer(new Buffer(dict.getLevel()));
            parser = new GSLParser(buffer, this);
        }
    }

    // Same as the dictionary constructor but with a level-less buffer and no dictionary.
    public Job(boolean loaded) throws JobException {
        super();
        if (!loaded) {
            setBuffer(new Buffer());
            parser = new GSLParser(buffer, this);
        }
    }

    // Resolves defaultLevel to a dictionary through DictionariesManager and delegates.
    public static Job loadGSL(File gslFile, String defaultLevel, boolean useLayoutComments, boolean autoParseJob) throws JobException, InfiniteLoopException {
        return loadGSL(gslFile, DictionariesManager.getInstance().getDictionary(defaultLevel), useLayoutComments, autoParseJob);
    }

    // A missing file is reported as a JobException with the file name, not as
    // FileNotFoundException.
    public static Job loadGSL(File gslFile, DtDictionary dict, boolean useLayoutComments, boolean autoParseJob) throws JobException, InfiniteLoopException {
        try {
            return loadGSL(new FileReader(gslFile), dict, useLayoutComments, autoParseJob, false);
        } catch (FileNotFoundException e) {
            throw new JobException(String.format(Translator.translateJobEditor("CANNOT_READ_FILE"), gslFile.getName()));
        }
    }

    public static Job loadGSL(String gslText, DtDictionary dict, boolean useLayoutComments, boolean autoParseJob, boolean holdDictionary) throws JobException, InfiniteLoopException {
        return loadGSL(new StringReader(gslText), dict, useLayoutComments, autoParseJob, holdDictionary);
    }

    // dict must not be null
    public static Job loadGSL(Reader source, DtDictionary dict, boolean useLayoutComments, boolean autoParseJob, boolean holdDictionary) throws JobException, InfiniteLoopException {
        JobUndoManager.getInstance().lock(source);
        try {

            Buffer buffer = null;
            // In auto-parse mode the buffer is read with the dictionary's level before the parser
            // exists. Otherwise the parser starts with a null buffer and is given one below.
            if (autoParseJob) {
                buffer = new Buffer(source, dict.getLevel());
            }

            GSLParser parser = new GSLParser(buffer, dict, holdDictionary);
            Job job = null;
            loadJobProblems = null;

            // Text mode: the source goes into a plain buffer, no parse is run, and the job is
            // marked as not auto-parsed.
            if (!autoParseJob) {
                buffer = new Buffer(source);
                job = new Job(true);
                job.setAutoParseMode(false);
                job.setBuffer(buffer);
                job.setParser(parser);
                parser.setJob(job);

            } else {
                // Flow code types below 2 are parsed and then positioned from the layout string.
                // Types 2 and above are restored from the decoded JAXB image when layout comments
                // are wanted; the buffer's leaf references are then rebound to the parsed tree.
                if (buffer.getFlowCodeType() < 2) {
                    parser.parse();
                    job = parser.getJob();

                    FlowConnector.getInstance().joinJob(job, true);
                    decodeFlowLayout(job, buffer.getFlowCodeLine());

                } else {
                    if (buffer.getFlowCodeType() > 0 && useLayoutComments) {
                        job = loadJobUnmarshall(decodeJobImage(buffer.getFlowCodeLine()));

                        if (job != null) {
                            job.setBuffer(buffer);
                            job.setParser(parser);
                            parser.setJob(job);
                            // assign buffers and opposite buffers with models instances
                            buffer.assignLeafs(parser.getTree());
                        } else {
                            // A null unmarshal result leaves job null, so the fallback parse below
                            // still produces a job; only this message tells the caller the layout
                            // was lost.
                            loadJobProblems = Translator.translateJobEditor("LAYOUT_LOADING_PROBLEM");
                        }
                    }
                }
            }

            // Fallback for image-based code when layout comments are off or the image failed. The
            // job is parsed and joined but gets no stored positions.
            if (job == null) {
                parser.parse();
                job = parser.getJob();

                FlowConnector.getInstance().joinJob(job, true);
            }

            // A full recompute is needed because the job was built without incremental
            // updateCorrect calls.
            if (job != null) {
                job.updateCorrect(null); // update correctness
            }

            return job;
        } finally {
            JobUndoManager.getInstance().unlock(source);
        }
    }

    public String getLoadJobProblems() {
        return loadJobProblems;
    }

    // Returns null on any exception, or when any parse-tree module, top-level or inside a loop
    // node, has lost its link to a job object. The undo manager is locked under a fresh Float key
    // during unmarshalling. IFTHN parents are set on inner modules before the tree check.
    @SuppressWarnings("unchecked")
    private static Job loadJobUnmarshall(String text) {
        Object locker = (float)Math.random();
        JobUndoManager.getInstance().lock(locker);
        try {
            StringReader in = new StringReader(text);
            Job job = null;

            // Each unmarshalled JobObject and Node gets doAfterLoad with its parent as soon as
            // JAXB finishes it.
            job = ((JAXBElement<Job>) JAXBIO.getUnmarshaller(Job.class.getPackage().getName(), new Unmarshaller.Listener() {
                public void afterUnmarshal(Object target, Object parent) {
                    if (target instanceof JobObject)
                        ((JobObject) target).doAfterLoad(parent);
                    if (target instanceof Node)
                        ((Node) target).doAfterLoad(parent);
                }
            }).unmarshal(in)).getValue();

            for (JobLoop loop : job.getLoops())
                for (JobModule module : loop.getModules()) {
                    if (!JobUtilities.isCompoundIfthn(module))
                        continue;
                    JobIfthnModule ifthn = (JobIfthnModule) module;
                    JobIfthnIterator ii = new JobIfthnIterator(ifthn);
                    for (JobModule imodule = ii.next(); imodule != null; imodule = ii.next())
                        imodule.setIfthnParent(ifthn);
                }

            NodeJob tree = (NodeJob) job.getNode();
            if (tree != null) {
                for (Node node : tree.getNodes()) {
                    if (node instanceof NodeModule) {
                        NodeModule module = (NodeModule) node;
                        // Check if job object link is broken
                        if (module.getJobObject() == null)
                            return null;
                    } else if (node instanceof NodeLoop)
                        for (Node cnode : ((NodeLoop) node).getNodes())
                            if (cnode instanceof NodeModule) {
                                NodeModule module = (NodeModule) cnode;
                                // Check if job object link is broken
                                if (module.getJobObject() == null)
                                    return null;
                            }
                }
            }

            return job;
        } catch (Exception jaxbe) {
            jaxbe.printStackTrace();
        } finally {
            JobUndoManager.getInstance().unlock(locker);
        }
        return null;
    }

    // fullStoreSignature starts the header line of a stored layout, and dataStoreSignature
    // prefixes each encoded data line written by codeFlowLayout.
    public static String fullStoreSignature = "** JX@";
    public static String dataStoreSignature = "** JX!";

    @XmlTransient
    private String storedText = null;

    // Serialises positions as comma-terminated key:value pairs. "L<position>:<loop number>" and
    // "M<position>:<module name>" come first. Module X and Y are written only when non-negative,
    // and C holds the RGB int. Buffers follow with index -3 for the pseudo buffer, -2 input, -1
    // output and 0 upward for auxiliaries, each with its X, Y and "O<n>" opposite entries. A loop
    // at position 1 numbered 5 with a module at 40,60 starts "L1:5,M1:<name>,X:40,Y:60,". Values
    // equal to "TO REMOVE" are written empty.
    public String getJobImagePartStore() {
        StringBuilder retstr = new StringBuilder();
        int ln = 1, mn;
        for (JobLoop loop : getLoops()) {
            mn = 1;
            for (JobModule module : loop.getModules()) {
                retstr.append("L").append(ln).append(":").append(loop.getNumber()).append(",");
                retstr.append("M").append(mn).append(":").append(module.getDtModule().getName()).append(",");
                if (module.getX() >= 0) {
                    retstr.append("X").append(":").append(module.getX()).append(",");
                }
                if (module.getY() >= 0) {
                    retstr.append("Y").append(":").append(module.getY()).append(",");
                }
                if (module.getColor() != null) {
                    retstr.append("C").append(":").append(module.getColor().getRGB()).append(",");
                }
                for (int i = -3; i < module.getAuxiliaryBuffers().size(); i++) {
                    JobBufferable b;
                    if (i == -3) b = JobUtilities.getPseudoBuffer(module);
                    else if (i == -2) b = module.getInput();
                    else if ( i == -1) b = module.getOutput();
                    else {
                        b = (JobBufferable) module.getAuxiliaryBuffers().get(i);
                    }

                    if (b != null) {
                        retstr.append("B").append(i).append(":").append(b.getValue().equals("TO REMOVE") ? "" : b.getValue()).append(",");
                        retstr.append("X").append(":").append(b.getX()).append(",");
                        retstr.append("Y").append(":").append(b.getY()).append(",");
                        if (b.getOppositeBuffers() != null) {
                            int onum = 1;
                            for (JobBufferable o : b.getOppositeBuffers()) {
                                retstr.append("O").append(onum).append(":").append(o.getValue().equals("TO REMOVE") ? "" : o.getValue()).append(",");
                                retstr.append("X").append(":").append(o.getX()).append(",");
                                retstr.append("Y").append(":").append(o.getY()).append(",");
                                onum++;
                            }
                        }
                    }

                }

                mn++;
            }
            ln++;
        }
        return retstr.toString();
    }

    // Gzips the layout string, encodes it with Util.mime8str and splits it into
    // Util.mime8len-character chunks, one per data line after the header. An IOException gives an
    // empty string instead of a partial layout.
    public String codeFlowLayout() {
        String result = getJobImagePartStore();
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gz = new GZIPOutputStream(s);
            gz.write(result.getBytes());
            gz.finish();
        } catch (IOException e) {
            return "";
        }

        String resstr = Util.mime8str(s.toByteArray());

        StringBuilder resultstr = new StringBuilder(fullStoreSignature + "The lines below were generated by JobEditor. Please do not modify these lines!\n");
        for (int i = 0; i < resstr.length(); i += Util.mime8len) {
            String str = i + Util.mime8len >= resstr.length() ? resstr.substring(i) : resstr.substring(i, i + Util.mime8len);
            resultstr.append(dataStoreSignature).append(str).append("\n");
        }

        return resultstr.toString();
    }

    // Inverse of codeFlowLayout's encoding: decodes with Util.str2mime8, gunzips and builds a
    // string in 5000-byte reads using the default charset. Any failure empties the builder, so
    // callers get either the whole text or an empty string.
    private static String decodeJobImage(String codestr) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            ByteArrayInputStream toStr = new ByteArrayInputStream(Util.str2mime8(codestr));
            GZIPInputStream gz = new GZIPInputStream(toStr);
            byte[] b = new byte[5000];
            int readed;
            int totalSize = 0;
            while ((readed = gz.read(b)) > 0) {
                stringBuilder.append(new String(b, 0, readed));
                totalSize += readed;
            }
        } catch (Exception e) {
            stringBuilder.setLength(0);
        }
        return stringBuilder.toString();
    }

    // Parses the dictionary's buffer into a new job; test-mode dictionaries use an empty buffer
    // instead. An InfiniteLoopException from joining the flow is printed and the job is still
    // returned, after a full correctness recompute.
    public static Job createJob(DtDictionary dict) throws JobException {
        Buffer buffer;
        if (dict.testMode()) {
            buffer = new Buffer();
        } else {
            buffer = new Buffer(dict.getLevel());
        }
        GSLParser parser = new GSLParser(buffer, dict, true);
        parser.parse();
        Job job = parser.getJob();
        try {
            FlowConnector.getInstance().joinJob(job, true);
        } catch (InfiniteLoopException e) {
            e.printStackTrace();
        }
        job.updateCorrect(null);
        return job;
    }

    // Initialises PVR state for this job and adds its PVR patches. removeInstruction calls this
    // after a geomod is removed.
    public void initPVRMod(boolean sendEvent) {
        PVRMod.init(this);
        PVRMod.addPVRModPatches(this, true);
    }

    // Applies the action to the object first, then walks its class and every superclass. Each
    // annotated class adds its listed children, visited depth-first in pre-order. A child named in
    // more than one class's annotation is visited once per annotation.
    static void passAndDo(Action act, Object jobObject) {
        act.doItWith(jobObject, null);
        Class<?> currentClass = jobObject.getClass();
        do {
            passAndDoClass(act, jobObject, currentClass);
            currentClass = currentClass.getSuperclass();
        } while (currentClass != null);
    }

    // Getters are looked up by name as public no-argument methods. A list getter returning
    // something other than a List is skipped, and null single children are skipped. A reflection
    // failure is printed and ends the walk of that class's remaining getters.
    static void passAndDoClass(Action act, Object jobObject, Class<?> jobClass) {
        JobObjectAnnotation ja = jobClass.getAnnotation(JobObjectAnnotation.class);
        if (ja == null) {
            return;
        }

        try {
            int i;
            for (i = 0; i < ja.singleChildren().length; i++) {
                Method m = jobClass.getMethod(ja.singleChildren()[i]);
                Object child = m.invoke(jobObject);
                if (child != null) {
                    passAndDo(act, child);
                }
            }

            for (i = 0; i < ja.listsOfChildren().length; i++) {
                Method m = jobClass.getMethod(ja.listsOfChildren()[i]);
                Object childs = m.invoke(jobObject);
                if (childs instanceof List<?>) {
                    for (Object child : (List<?>) childs) {
                        passAndDo(act, child);
                    }
                }
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException nse) {
            nse.printStackTrace();
        }

    }

    // Swaps in place and is recorded as removal then addition at the same index. The event payload
    // is {index, newInstruction}. Unlike removeInstruction and addInstruction, the manager and
    // anchored comments are left as they are, and correctness is recomputed only when the two
    // instructions differ in it.
    public void replaceInstruction(JobInstruction oldInstruction, JobInstruction newInstruction) {
        if (oldInstruction == newInstruction)
            return;

        int index = instructions.indexOf(oldInstruction);
        if (index < 0 || index >= getInstructions().size())
            return;

        instructions.set(index, newInstruction);
        newInstruction.setParent(this);
        storeRemoveCommand(JobListCommand.Type.InstructionInJob, oldInstruction, index);
        storeAddCommand(JobListCommand.Type.InstructionInJob, newInstruction, index);
        Object[] data = {index, newInstruction};
        sendEvent(new JobEvent(this, JobEvent.Type.Instruction_Replaced, data));
        oldInstruction.setParent(null);
        if (oldInstruction.isCorrect() != newInstruction.isCorrect())
            updateCorrect(newInstruction);
    }

    @Override
    public String getDtLevel() {
        if (getDict() != null) {
            return getDict().getLevel();
        }
        return null;
    }

    // Keeps storedNode equal to the superclass node so the marshalled XML carries the current
    // parse tree.
    @Override
    public void setNode(Node node) {
        storedNode = node;
        super.setNode(node);
    }

    // PROCS instructions and the MASPRO script are not counted, so a job holding only those is
    // reported as empty.
    public boolean isEmpty() {
        return getInstructions().isEmpty() && getLoops().isEmpty() && getComments().isEmpty();
    }

    public boolean isAutoParseMode() {
        return autoParseMode;
    }

    public void setAutoParseMode(boolean autoParseMode) {
        this.autoParseMode = autoParseMode;
    }

    public String getStoredText() {
        return storedText;
    }

    public void setStoredText(String storedText) {
        this.storedText = storedText;
    }

    JobModule getFirstInputModule() {
        return firstInputModule;
    }

    void setFirstInputModule(JobModule module) {
        firstInputModule = module;
    }

    // Only announces the new level; the job's dictionary and buffer are not changed here.
    public void setLevel(String level) {
        sendEvent(new JobEvent(this, JobEvent.Type.Level_Changed, level));
    }

    // Re-applies a layout string to an already parsed job. Each loop module is found by the same
    // "L<pos>:<num>,M<pos>:<name>," key that getJobImagePartStore writes. Missing modules, buffers
    // or opposites are counted as errors, and a malformed X or Y aborts the whole method before
    // anything is applied. Values are applied only after all objects have been read and, when
    // errors occurred, only if the user agrees.
    public static void decodeFlowLayout(Job job, String codestr)  {

        // MIN_VALUE marks a coordinate that was not found. Only entries with both X and Y read are
        // applied, so a module with one coordinate keeps its current position.
        class JobObjProps {
            int x = Integer.MIN_VALUE;
            int y = Integer.MIN_VALUE;
            Color color = null;

            boolean isValid() {
                return x != Integer.MIN_VALUE && y != Integer.MIN_VALUE;
            }
        }

        Map<JobObject, JobObjProps> jobObjectProps = new HashMap<>();
        String decodedStr = decodeJobImage(codestr);

        // выделить из строки набор объектов {Модуль/Лупер/Буфер}
        if (decodedStr == null || decodedStr.equals(""))
            return;

        int ln = 1, mn;
        int on, pos;
        int error = 0;

        for (JobLoop loop : job.getLoops()) {
            mn = 1;
            for (JobModule module : loop.getModules()) {
                String curModuleId = "L" + ln + ":" + loop.getNumber() + ",M" + mn + ":" + module.getDtModule().getName() + ",";
                JobObjProps modProp = new JobObjProps();
                // Найти в строке {curModuleId}
                // Если не находим, то инкремент счетчика ошибок

                pos = decodedStr.indexOf(curModuleId);
                if (pos < 0) {
                    error++;
                    continue;
                }

                // The module's segment runs to the comma before the next "L" key. When no such key
                // exists, indexOf returns -1 and pos1 becomes 0, which is not past pos, so the
                // segment runs to the end. For example, "L1:5,M1:A,X:4,Y:7,L1:5,M2:..." cuts after
                // "Y:7,".
                int pos1 = decodedStr.indexOf(",L", pos) + 1;
                if (pos1 <= pos) {
                    pos1 = decodedStr.length();
                }
                String moduleId = decodedStr.substring(pos, pos1);

                // indexOf finds the first "X:" in the segment. The value ends at the next comma,
                // so "X:40," yields 40.
                int pos_start = moduleId.indexOf("X:") + 2;
                int pos_stop = moduleId.indexOf(",", pos_start);

                if (pos_start > 0 && pos_stop > pos_start) {
                    try {
                        modProp.x = Integer.parseInt(moduleId.substring(pos_start, pos_stop));
                    } catch (NumberFormatException ex) {
                        return;
                    }
                }

                pos_start = moduleId.indexOf("Y:") + 2;
                pos_stop = moduleId.indexOf(",", pos_start);

                if (pos_start > 0 && pos_stop > pos_start) {
                    try {
                        modProp.y = Integer.parseInt(moduleId.substring(pos_start, pos_stop));
                    } catch (NumberFormatException ex) {
                        return;
                    }
                }

                pos_start = moduleId.indexOf("C:") + 2;
                pos_stop = moduleId.indexOf(",", pos_start);

                // An unparsable color is dropped to null rather than aborting, unlike the
                // coordinates.
                if (pos_start > 0 && pos_stop > pos_start) {
                    try {
                        modProp.color = new Color(Integer.parseInt(moduleId.substring(pos_start, pos_stop)));
                    } catch (NumberFormatException ex) {
                        modProp.color = null;
                    }
                }


                if (modProp.isValid()) {
                    jobObjectProps.put(module, modProp);
                }

                // из модуля проверить размещение буферов (пробуя найти соответствующие значения в строке)
                for (int i = -3; i < module.getAuxiliaryBuffers().size(); i++) {
                    JobBufferable b;
                    if (i == -3) b = JobUtilities.getPseudoBuffer(module);
                    else if (i == -2) b = module.getInput();
                    else if ( i == -1) b = module.getOutput();
                    else {
                        b = (JobBufferable) module.getAuxiliaryBuffers().get(i);
                    }

                    if (b != null) {
                        JobObjProps bufferProp = new JobObjProps();
                        // The buffer key repeats the index convention of getJobImagePartStore: -3
                        // pseudo, -2 input, -1 output, 0 upward auxiliary. The value is written
                        // empty when it is "TO REMOVE".
                        String curBufferId = "B" + i + ":" + (b.getValue().equals("TO REMOVE") ? "" : b.getValue()) + ",";
                        pos = moduleId.indexOf(curBufferId);
                        if (pos < 0) {
                            error++;
                            continue;
                        }

                        // The buffer segment ends before the next ",B" or at the module segment's
                        // end. pos is always positive here because the segment starts with the
                        // module key, so a missing next key gives 0, which is below pos.
                        pos1 = moduleId.indexOf(",B", pos) + 1;
                        if (pos1 < pos) pos1 = moduleId.length();
                        String bufferId = moduleId.substring(pos, pos1);

                        pos_start = bufferId.indexOf("X:") + 2;
                        pos_stop = bufferId.indexOf(",", pos_start);

                        if (pos_start > 0 && pos_stop > pos_start) {
                            try {
                                bufferProp.x = Integer.parseInt(bufferId.substring(pos_start, pos_stop));
                            } catch (NumberFormatException ex) {
                                return;
                            }
                        }

                        pos_start = bufferId.indexOf("Y:") + 2;
                        pos_stop = bufferId.indexOf(",", pos_start);

                        if (pos_start > 0 && pos_stop > pos_start) {
                            try {
                                bufferProp.y = Integer.parseInt(bufferId.substring(pos_start, pos_stop));
                            } catch (NumberFormatException ex) {
                                return;
                            }
                        }

                        if (bufferProp.isValid()) {
                            jobObjectProps.put(b, bufferProp);
                        }

                        if (b.getOppositeBuffers() != null) {
                            on = 1;
                            for (JobBufferable o : b.getOppositeBuffers()) {
                                JobObjProps oppositeBuffer = new JobObjProps();
                                // Opposite buffers are matched by their order under the buffer
                                // ("O1", "O2", ...) plus value. A new opposite inserted before an
                                // old one therefore shifts the numbering and counts as an error.
                                String curOppositeBufferId = "O" + on + ":" + (o.getValue().equals("TO REMOVE") ? "" : o.getValue()) + ",";
                                pos = bufferId.indexOf(curOppositeBufferId);
                                if (pos < 0) {
                                    error++;
                                    continue;
                                }
                                pos1 = bufferId.indexOf(",O", pos) + 1;
                                if (pos1 < pos) pos1 = bufferId.length();
                                String oppositeBufferId = bufferId.substring(pos, pos1);

                                pos_start = oppositeBufferId.indexOf("X:") + 2;
                                pos_stop = oppositeBufferId.indexOf(",", pos_start);
                                if (pos_start > 0 && pos_stop > pos_start) {
                                    try {
                                        oppositeBuffer.x = Integer.parseInt(oppositeBufferId.substring(pos_start, pos_stop));
                                    } catch (NumberFormatException ex) {
                                        return;
                                    }
                                }

                                pos_start = oppositeBufferId.indexOf("Y:") + 2;
                                pos_stop = oppositeBufferId.indexOf(",", pos_start);
                                if (pos_start > 0 && pos_stop > pos_start) {
                                    try {
                                        oppositeBuffer.y = Integer.parseInt(oppositeBufferId.substring(pos_start, pos_stop));
                                    } catch (NumberFormatException ex) {
                                        return;
                                    }
                                }

                                if (oppositeBuffer.isValid()) {
                                    jobObjectProps.put(o, oppositeBuffer);
                                }

                                on++;
                            }

                        }
                    }
                }
                mn++;
            }
            ln++;
        }

        // если ошибка, то спросить пользователя
        int answer = 0;
        // Any mismatch means the text no longer matches the stored layout. The user gets a yes/no
        // dialog, and only YES, which returns 0, lets the collected positions be applied.
        if (error > 0) {
            String message = Translator.translateJobEditor("FILE_MODIFIED_OUTSIDE") + "\n" + Translator.translateJobEditor("RECOVERY_NOT_EXPECTED") + "\n" + Translator.translateJobEditor("DO_YOU_WANT_TO_CONTINUE");
            answer = JOptionPane.showConfirmDialog(null, message, Translator.translate("WARNING"), JOptionPane.YES_NO_OPTION);
        }

        // With no errors answer stays 0, so positions are applied without asking. A module with no
        // stored color gets null, clearing its current color.
        if (0 == answer) {
            for(JobObject jobObj : jobObjectProps.keySet()) {
                JobObjProps props = jobObjectProps.get(jobObj);
                if (props == null) continue;

                if (jobObj instanceof JobModule) {
                    JobModule module = (JobModule)jobObj;
                    module.setX(props.x);
                    module.setY(props.y);
                    module.setColor(props.color);
                } else if (jobObj instanceof JobBufferable) {
                    JobBufferable buffer = (JobBufferable)jobObj;
                    buffer.setX(props.x);
                    buffer.setY(props.y);
                }

            }

        }

    }


}
