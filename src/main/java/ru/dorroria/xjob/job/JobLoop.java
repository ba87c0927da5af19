/*
 * Holds a loop's modules in an ordered list and lets callers read them only through an
 * unmodifiable view. Every change goes through addModule, replaceModule or removeModule, which set
 * the module's parent, record undo commands, send JobEvents and then rerun the correctness check.
 * checkViolation reports a loop whose number is repeated in the same job, or a loop that is an
 * orphan. isOrphan looks for the loop in the job's procedures and then for par_call_loop
 * references in other loops' modules. The constructors that take a parent register the new loop in
 * the job straight away.
 */
package ru.dorroria.xjob.job;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import ru.dorroria.xjob.job.undo.JobListCommand;
import ru.dorroria.xjob.job.undo.ReplaceCommand;
import ru.telbeza.utils.Translator;

/* Данный класс является представлением петель документа. Хранит в себе 
 * инструкции.
 */
@JobObjectAnnotation( listsOfChildren = "getModules" )
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType(
    name = "Loop",
    propOrder={ "modules" }
)
public class JobLoop extends JobObjectVisualizable implements JobInstructable {

    @XmlTransient
    private static final long serialVersionUID = 7311538575996583011L;

    // Each module is marshalled under the element name for its runtime class (ifmodule,
    // undefmodule or modul), and that name picks the class again on unmarshalling.
    @XmlElements ({
        @XmlElement(name = "ifmodule",
            namespace = "ru.dorroria.xjob.job",
            type = JobIfthnModule.class),
        @XmlElement(name = "undefmodule",
            namespace = "ru.dorroria.xjob.job",
            type = JobUndefinedModule.class),
        @XmlElement(name = "modul",
            namespace = "ru.dorroria.xjob.job",
            type = JobModule.class)
    })
    private List<JobModule>        modules        = new ArrayList<JobModule>();

    // A read-only view over the same list, so it always shows the current modules. Because callers
    // cannot change it, every change has to go through the methods that record undo and send
    // events.
    @XmlTransient
    private List<JobModule>        modulesWrapper = Collections.unmodifiableList(modules);

    @XmlAttribute
    private long                    color;

    // This number is what par_call_loop values are compared against, what duplicates are checked
    // on and what hashCode returns.
    @XmlAttribute(required=true)
    private short                   number;


    // JAXB uses this no-argument constructor, which leaves the number at 0 and the loop without a
    // parent.
    public JobLoop() {
        super();
    }


    /**
     * 
     * @param parent  job
     * @throws JobException
     */
    public JobLoop(Job parent, short number) throws JobException {
        if (parent == null)
            throw new JobException(Translator.translateJobEditor("JOB_LOOP_WITHOUT_JOB"));
        this.number = number;
        // Passing the current loop count as the index appends the new loop at the end of the job.
        parent.addLoop(parent.getLoops().size(), this);
    }


    /**
     * Создает петлю заданного номера в переданном для неё прогоне и
     * вставляет эту петлю в указанную позицию документа.
     * 
     * @param parent  прогон
     * @param number  номер петли 
     * @param index   позиция петли в документе
     * @throws JobException
     */
    public JobLoop(Job parent, short number, int index) throws JobException {
        if (parent == null)
            throw new JobException(Translator.translateJobEditor("JOB_LOOP_WITHOUT_JOB"));
        this.number = number;
        parent.addLoop(index, this);
    }


    /**
     * Проверяет является ли петля пустой.
     */
    public boolean isEmpty() {
        return modules.isEmpty();
    }

    
    // Does nothing for a loop with no job. The duplicate check runs before the orphan check, so a
    // loop that is both gets DUPLICATE_LOOP.
    public void checkViolation() throws JobViolation {
        Job job = (Job) getParent();

        if (job == null) {
            return;
        }

        // The identity test skips only this loop. If two loops are both numbered 5, each of them
        // reports the duplicate.
        for (JobLoop loop : job.getLoops()) {
            if (loop != this && loop.getNumber() == getNumber()) {
                throw new JobViolation(JobViolation.StateViolation.DUPLICATE_LOOP, this);
            }
        }

        if (isOrphan()) {
            throw new JobViolation(JobViolation.StateViolation.ORPHAN_LOOP, this);
        }
    }


    /**
     * Возвращает true, если данная петля
     * не встречается ни в одной из процедур и не
     * вызвана через par_call_loop ни в одном другом модуле этого документа.
     */
    public boolean isOrphan() {
        Job job = (Job) getParent();
        if (job == null) {
            return true;
        }

        // закомментированную петлю сиротой не считаем
        if (isCommentedOut()) {
            // A loop whose modules are all commented out is never counted as an orphan.
            return false;
        }

        
        //  Проверяем, есть ли такая петля в процедурах.
        boolean orphan = true;
        // If the loop is reached from a procedure, it is not an orphan and no call search is
        // needed.
        for (JobLoop loop : JobUtilities.getLoopsFromProcs(job)) {
            if (loop == this) {
                orphan = false;
                break;
            }
        }

        // Идём и смотрим все вызовы петли
        if (orphan) {
            // Only the modules of other loops are searched, so a loop that calls only itself stays
            // an orphan. Commented-out modules are skipped.
            for (JobLoop loop : job.getLoops()) {
                if (loop == this) {
                    continue;
                }

                for (JobModule m : loop.getModules()) {
                    if (!m.isCommentedOut()
                        && JobValue.passAndDo(m.getGroups(), jv -> {
                            if (jv instanceof JobParCallLoop) {
                                try {
                                    if (Short.parseShort(((JobParCallLoop) jv).getValue()) != getNumber()) {
                                        return false;
                                    } else {
                                        return true;
                                    }
                                } catch (NumberFormatException e) {
                                    return false;
                                }
                            }
                            return false;
                        }, false)) {
                        orphan = false;
                    }

                }
            }
        }
        return orphan;
    }


    public boolean isCommentedOut() {
        // An empty loop counts as not commented out. Otherwise all modules must be commented out:
        // with three modules and one active, the result is false.
        if (isEmpty()) {
            return false;
        }

        for (JobModule m : modules) {
            if (!m.isCommentedOut()) {
                return false;
            }
        }

        return true;
    }

    
    @Override
    void updateCorrect(JobObject changeCorrectObject) {
        // oldCorrect is kept so the parent is told only when this loop's state actually flips.
        boolean oldCorrect = isCorrect();
        boolean newCorrect = true;
        try {
            checkViolation();
        } catch (JobViolation v) {
            newCorrect = false;
        }

        // Учитываем некорректность переданного потомка, у которого
        // изменилось состояние корректности
        if (changeCorrectObject != null
            && changeCorrectObject.getParent() == this
            && !changeCorrectObject.isCorrect()) {

            newCorrect = false;
        }

        // Children are checked only if the loop is correct so far. A null argument means a full
        // recheck, which also refreshes each incorrect child.
        if (newCorrect) {
            for (JobModule module : getModules()) {
                if (!module.isCorrect()) {
                    // при полной проверке обновляем и корректность потомка
                    if (changeCorrectObject == null) {
                        module.updateCorrect(null);
                    }
                    newCorrect = false;
                }
            }
        }

        setCorrect(newCorrect);

        // проверить корректность предка,
        // которая может оказаться неактуальной
        if (changeCorrectObject != null && oldCorrect != isCorrect() && getParent() instanceof JobAbstractObject) {
            ((JobAbstractObject)getParent()).updateCorrect(this);
        }
    }

    /////////////////////////////////////////////////////////////////
    //          Методы интерфейса JobInstructable                  //
    /////////////////////////////////////////////////////////////////
    public void addInstruction(JobInstruction instr) {
        addInstruction(modules.size(), instr);
    }

    public void addInstruction(JobInstruction instr, boolean sendEvent, boolean updateCorrect) {
        addInstruction(modules.size(), instr, sendEvent, updateCorrect);
    }

    public void addInstruction(int index, JobInstruction instr) {
        addInstruction(index, instr, true, true);
    }

    // Anything that is not a JobModule is ignored.
    public void addInstruction(int index, JobInstruction instr, boolean sendEvent, boolean updateCorrect) {
        if (instr instanceof JobModule) {
            addModule(index, (JobModule)instr, sendEvent, updateCorrect);
        }
    }

    public int removeInstruction(JobInstruction instr) {
        return removeInstruction(instr, true, true);
    }

    public int removeInstruction(JobInstruction instr, boolean sendEvent, boolean updateCorrect) {
        if (instr instanceof JobModule) {
            removeModule((JobModule)instr, sendEvent, updateCorrect);
        }
		return 0;
    }

    public List<? extends JobInstruction> getInstructions() {
        return getModules();
    }
    // End of JobInstructable implementation //////////////////////

    public List<JobModule> getModules() {
        return modulesWrapper;
    }

    public long getColor() { return color; }
    
    public void setColor(long value) { 
        // The undo entry is stored with the old color before it is replaced. No event is sent.
        storeReplaceCommand(ReplaceCommand.Type.LoopColor, color, value);
        color = value; 
    }
    
    public short getNumber() { return number; }

    public void setNumber(short value) {
        // Setting the same number again records no undo entry and sends no event.
        if (number == value)
            return;

        // The event is built before the assignment, so it carries the old number.
        JobEvent e = new JobEvent(this, JobEvent.Type.Loop_Number_Changed, Short.valueOf(number));

        storeReplaceCommand(ReplaceCommand.Type.LoopNumber, number, value);
        number = value;

        sendEvent(e);

        // Because this loop is passed as the changed object, a change in its correctness is
        // reported to the job.
        updateCorrect(this);
    }

    public void addModule(JobModule module) {
        if (module == null) return;

        // The module is first detached from the container that holds it now, so it never sits in
        // two containers. The cast expects that container to be a JobInstructable.
        JobInstructable parent = (JobInstructable)module.getParent();
        if (parent != null) {
            parent.removeInstruction(module);
        }
        addModule(modules.size(), module);
    }

    public void addModule(int index, JobModule module) {
        addModule(index, module, true, true);
    }

    // When sendEvent is false, the single event goes to the manager's reconnectJobFromEditor
    // instead, and no correctness update happens.
    public void addModule(int index, JobModule module, boolean sendEvent, boolean updateCorrect) {
        modules.add(index, module);
        module.setParent(this);
        // The undo record stores the insertion index, so an undo can remove the module from the
        // same place.
        storeAddCommand(JobListCommand.Type.ModuleInLoop, module, index);
        JobEvent event = new JobEvent(this, JobEvent.Type.Module_Added, Integer.valueOf(index));
        if (sendEvent) {
            sendEvent(event);
            if (updateCorrect && !module.isCorrect()) {
                updateCorrect(module);
            }
        } else {
            List<JobEvent> events = new ArrayList<JobEvent>();
            events.add(event);
            getJob().getManager().reconnectJobFromEditor(events);
        }
    }

    public void replaceModule(JobModule oldModule, JobModule newModule) {
        replaceModule(oldModule, newModule, true, true);
    }

    public void replaceModule(JobModule oldModule, JobModule newModule, boolean reconnect, boolean updateCorrect) {
        if (oldModule == newModule)
            return;

        // If oldModule is not in the list, indexOf returns -1 and nothing changes.
        int index = modules.indexOf(oldModule);

        if (index < 0 || index >= getModules().size()) return;
        modules.set(index, newModule);
        newModule.setParent(this);

        // A replacement is recorded as a removal and then an addition at the same index.
        storeRemoveCommand(JobListCommand.Type.ModuleInLoop, oldModule, index);
        storeAddCommand(JobListCommand.Type.ModuleInLoop, newModule, index);
        // как бы удаляем старый модуль и добавляем новый
        Object[] data = {index, oldModule, reconnect};
        sendEvent(new JobEvent(this, JobEvent.Type.Module_Replaced, data));

        // The old module's parent is cleared only after the event is sent, so listeners still see
        // it as a child of this loop.
        oldModule.setParent(null);

        // Correctness is rechecked only when the old and new modules differ in correctness.
        if (updateCorrect && oldModule.isCorrect() != newModule.isCorrect()) {
            updateCorrect(newModule);
        }
    }


    public int removeModule(JobModule module) {
        return removeModule(module, true, true);
    }


    public int removeModule(JobModule module, boolean sendEvent, boolean updateCorrect) {
        // Returns -1 if the module is not here, otherwise the index it had before removal.
        int index = getModules().indexOf(module);
        if (index < 0 || index >= getModules().size()) {
            return -1;
        }
        removeModule(index, sendEvent, updateCorrect);
        return index;
    }


    public void removeModule(int index) {
        removeModule(index, true, true);
    }



    public void removeModule(int index, boolean sendEvent, boolean updateCorrect) {
        // An index out of range is ignored with no error.
        if (index < 0 || index >= getModules().size())
            return;
        JobModule module = modules.remove(index);

        storeRemoveCommand(JobListCommand.Type.ModuleInLoop, module, index);
        if (sendEvent) {
            sendEvent(new JobEvent(this, JobEvent.Type.Module_Removed, module));

            if (updateCorrect && !module.isCorrect()) {
                // The parent is cleared before updateCorrect, so the removed incorrect module no
                // longer marks this loop incorrect.
                module.setParent(null);
                updateCorrect(module); 
            }
        }
        // Every removed module is detached, including on the path where no event is sent.
        module.setParent(null);
    }

    @Override
    public int hashCode() {
        // Two loops with the same number get equal hashes, and the hash changes whenever setNumber
        // changes the number.
        return number;
    }

    @Override
    public String toString() {
        // For example, loop 7 prints as "Loop #7".
        return "Loop #" + Short.toString(getNumber());
    }
}
