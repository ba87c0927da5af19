/*
 * Models a conditional (if/else/endif) block. It records which modules sit in its IF and ELSE
 * branches, its ELSE and ENDIF marker modules, its nesting level, and a pseudo buffer that stands
 * for the ELSE side. Every change to the branch lists or markers goes through storeAddCommand,
 * storeRemoveCommand or storeReplaceCommand so it can be undone. Setting the ifthn parent
 * recomputes the level and passes this block down as parent to nested compound blocks. getBranch
 * classifies modules and buffers, and fillModules flattens branches, expanding nested blocks
 * recursively.
 */
package ru.dorroria.xjob.job;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import ru.dorroria.dict.DtModule;
import ru.dorroria.dict.DtOption;
import ru.dorroria.xjob.job.undo.JobListCommand;
import ru.dorroria.xjob.job.undo.ReplaceCommand;
import ru.telbeza.utils.Translator;

@JobObjectAnnotation(
    listsOfChildren = "getGroups",
    singleChildren = { "getInput", "getOutput", "getPseudoBuffer" })
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IfthnModule")
public class JobIfthnModule extends JobModule {

    // NONE covers modules outside both branches and the markers themselves; BOTH is used only by
    // fillModules to walk every module of the block.
    public enum Branch { 
        NONE, BOTH, IF, ELSE 
    }

    // Nesting depth: 1 for a top-level block, otherwise the parent block's level plus 1, as
    // recomputed in setIfthnParent.
    @XmlAttribute
    private short level = 1;

    @XmlAttribute(name = "else")
    @XmlIDREF
    private JobModule elseModule;

    @XmlAttribute(name = "endif")
    @XmlIDREF
    private JobModule endifModule;

    // Mutated only through addModule, replaceModule, removeModule and clearIfthn, so that each
    // change gets an undo record.
    @XmlAttribute
    @XmlIDREF
    private List<JobModule> ifModules = new ArrayList<>();
    // Read-only view over the same list, so it reflects later changes; it is not serialized.
    @XmlTransient
    private List<JobModule> ifModulesWrapper = Collections.unmodifiableList(ifModules);

    @XmlAttribute
    @XmlIDREF
    private List<JobModule> elseModules = new ArrayList<>();
    @XmlTransient
    private List<JobModule> elseModulesWrapper = Collections.unmodifiableList(elseModules);

    // The ELSE-side buffer: getBranch(JobBufferable) maps it to ELSE, and its parent is always set
    // to the owning block.
    @XmlElement(namespace = "ru.dorroria.xjob.job")
    private JobPseudoBuffer pseudoBuffer;

    
    // Empty constructor for JAXB unmarshalling, which fills the fields, including pseudoBuffer,
    // from XML.
    JobIfthnModule() {
    }


    JobIfthnModule(DtModule mod, DtOption first, boolean setDefaultValues) throws JobException {
        super(mod, first, setDefaultValues);

        // Created here so that getPseudoBuffer is non-null for every block built from a dictionary
        // module.
        pseudoBuffer = new JobPseudoBuffer();
        pseudoBuffer.setParent(this);
    }


    /**
     * Копирует модуль вместе с его псевдобуфером.
     */
    @Override
    public JobObject getCopy() {
        JobIfthnModule copyIfthn = (JobIfthnModule) super.getCopy();

        // The superclass may fail to copy; the null is passed on unchanged.
        if (copyIfthn == null) {
            return null;
        }

        // Gives the copy its own copy of the pseudo buffer, parented to the copy rather than to
        // the original.
        copyIfthn.pseudoBuffer = (JobPseudoBuffer) pseudoBuffer.getCopy();
        copyIfthn.pseudoBuffer.setParent(copyIfthn);
        return copyIfthn;
    }


    /**
     * Перезаписываем метод родителя, т.к. у условно-компилируемого блока
     * устанавливается уровень, который нужно автоматически менять в зависимости
     * от уровня родителя, в котором этот блок окажется.
     * 
     * @param ifthn  управляющий модуль, который станет родителем
     */
    @Override
    public void setIfthnParent(JobIfthnModule ifthn) {
        super.setIfthnParent(ifthn);
        // The old level is kept so that an undo record is stored only when the level really
        // changes.
        short oldLevel = level;
        // Example: if the new parent has level 2, this block becomes level 3; with no parent it
        // returns to 1.
        level = ifthn == null ? 1 : (short) (ifthn.getLevel() + 1);
        if (level != oldLevel) {
            storeReplaceCommand(ReplaceCommand.Type.IfthnLevel, oldLevel, level);
        }

        // Теперь нужно, если попадутся условно-компилируемые блоки, установить им этот же родительский блок
        JobIfthnIterator ii = new JobIfthnIterator(this);
        // Nested compound blocks get this block as parent again, so their levels are recomputed
        // from the new level, recursively down the tree.
        for (JobModule child = ii.next(); child != null; child = ii.next()) {
            if (JobUtilities.isCompoundIfthn(child)) {
                child.setIfthnParent(this);
            }
        }
    }


    public boolean isCompound() {
        // A block counts as compound only once an ENDIF marker is assigned.
        return getEndifModule() != null;
    }


    public JobPseudoBuffer getPseudoBuffer() {
        return pseudoBuffer;
    }


    public List<JobModule> getIfModules() {
        return ifModulesWrapper;
    }


    public List<JobModule> getElseModules() {
        return elseModulesWrapper;
    }


    public short getLevel() {
        return level;
    }


    public JobModule getEndifModule() {
        return endifModule;
    }


    public void setEndifModule(JobModule value) {
        // Setting the same marker again records nothing and touches no parents.
        if (getEndifModule() == value) {
            return;
        }
        
        // Устанавливаем блоку, который был концом раньше, что он больше не конец.
        if (endifModule != null) {
            // The old ENDIF is detached before the undo record is stored and the new one is
            // attached.
            endifModule.setIfthnParent(null);
        }

        storeReplaceCommand(ReplaceCommand.Type.IfthnEndif, endifModule, value);
        endifModule = value;
        if (endifModule != null) {
            endifModule.setIfthnParent(this);
        }
    }


    public JobModule getElseModule() {
        return elseModule;
    }


    /**
     * Переставить метку else
     * 
     * @param value  то, в какой модуль ее нужно переставить
     */
    public void setElseModule(JobModule value) {
        // Same sequence as setEndifModule: detach the old marker, record the change, then attach
        // the new one.
        if (value == getElseModule()) {
            return;
        }

        if (elseModule != null) {
            elseModule.setIfthnParent(null);
        }

        storeReplaceCommand(ReplaceCommand.Type.IfthnElse, elseModule, value);
        elseModule = value;
        if (elseModule != null) {
            elseModule.setIfthnParent(this);
        }
    }


    /**
     * Определить, в каком условном блоке лежит модуль.
     * 
     * @param module  искомый модуль
     * @return        в какой ветки лежит модуль.
     */
    public Branch getBranch(JobModule module) {
        // The marker modules belong to neither branch.
        if (module == null || module == getElseModule() || module == getEndifModule()) {
            return Branch.NONE;
        }

        // Ищем родительский блок для module,
        // у которого level равен возможному level данного условного блока
        if (module.getIfthnParent() != this) {
            // The branch lists hold only the modules directly inside this block, so a deeper
            // module is replaced by its enclosing block one level below this one, and that block
            // is searched instead.
            module = JobUtilities.getIfthnOf(module, (short) (getLevel() + 1));
        }

        if (ifModules.contains(module)) {
            return Branch.IF;
        }
        if (elseModules.contains(module)) {
            return Branch.ELSE;
        }
        return Branch.NONE;
    }

    
    /**
     * Определить, в каком условном блоке лежит буфер.
     * 
     * @param buffer  буфер
     * @return        в какой ветки лежит буфер.
     */
    public Branch getBranch(JobBufferable buffer) {
        // Checked in order: own input (before the block), output (IF), pseudo buffer (ELSE), then
        // the ENDIF's buffers.
        if (buffer == getInput()) {
            // Находится до блока.
            return Branch.NONE;
        }
        if (buffer == getOutput()) {
            // ЕСЛИ
            return Branch.IF;
        }
        if (buffer == getPseudoBuffer()) {
            // ИНАЧЕ
            return Branch.ELSE;
        }
        // Reaching this check requires an ENDIF marker: its input closes the IF side and its first
        // auxiliary buffer closes the ELSE side.
        if (buffer == getEndifModule().getInput()) {
            return Branch.IF;
        }
        if (buffer == getEndifModule().getAuxiliaryBuffers().get(0)) {
            return Branch.ELSE;
        }
        if (buffer == getEndifModule().getOutput()) {
            // Находится после блока.
            return Branch.NONE;
        }

        // Any other buffer is classified by the module that owns it.
        return getBranch(buffer.getOwner());
    }


    public void fillModules(Collection<JobInstruction> listToFill, Branch branch) {
        // IF and ELSE read the stored lists, BOTH walks the block with JobIfthnIterator, and NONE
        // adds nothing.
        switch (branch) {
            case IF: {
                for (JobModule jobModule : getIfModules()) {
                    fillModulesWith(listToFill, jobModule);
                }
                break;
            }
            case ELSE: {
                for (JobModule jobModule : getElseModules()) {
                    fillModulesWith(listToFill, jobModule);
                }
                break;
            }
            case BOTH: {
                JobIfthnIterator ii = new JobIfthnIterator(this);
                for (JobModule module = ii.next(); module != null; module = ii.next()) {
                    fillModulesWith(listToFill, module);
                }
                break;
            }
            case NONE:
            default:
                break;
        }
    }


    public void addModule(JobModule module, Branch branch) {
        if (branch == Branch.IF) {
            ifModules.add(module);
            // The index of the appended element (last position) is recorded so that undo knows
            // where it went.
            storeAddCommand(JobListCommand.Type.ModuleInIfBranch, module, ifModules.size() - 1);
            module.setIfthnParent(this);
        }
        else if (branch == Branch.ELSE) {
            // The first module put into the ELSE branch creates the ELSE marker if it is absent.
            if (getElseModule() == null) {
                addElseModule();
            }

            elseModules.add(module);
            storeAddCommand(JobListCommand.Type.ModuleInElseBranch, module, elseModules.size() - 1);
            module.setIfthnParent(this);
        }
    }


    public void addModules(List<JobModule> modules, Branch branch) {
        for (JobModule module : modules) {
            addModule(module, branch);
        }
    }
    // Looks in the IF list first, then the ELSE list; if oldModule is in neither, nothing changes.
    public void replaceModule(JobModule oldModule, JobModule newModule) {
        JobListCommand.Type listType = null;

        int index = ifModules.indexOf(oldModule);
        if (index >= 0) {
            listType = JobListCommand.Type.ModuleInIfBranch;
        } else {
            index = elseModules.indexOf(oldModule);
            if (index >= 0) {
                listType = JobListCommand.Type.ModuleInElseBranch;
            }
        }

        if (listType == null) {
            return;
        }

        List<JobModule> list = (listType == JobListCommand.Type.ModuleInIfBranch) ? ifModules : elseModules;
        // set keeps the same position; undo sees a remove followed by an add at that index.
        list.set(index, newModule);

        storeRemoveCommand(listType, oldModule, index);
        storeAddCommand(listType, newModule, index);

        oldModule.setIfthnParent(null);
        newModule.setIfthnParent(this);
    }

    // The IF list is searched first; a module found in neither list is ignored.
    public void removeModule(JobModule module) {
        int index = ifModules.indexOf(module);

        if (index >= 0) {
            ifModules.remove(index);
            storeRemoveCommand(JobListCommand.Type.ModuleInIfBranch, module, index);
            return;
        }

        index = elseModules.indexOf(module);
        if (index < 0) {
            return;
        }

        elseModules.remove(index);
        storeRemoveCommand(JobListCommand.Type.ModuleInElseBranch, module, index);
    }


    /**
     * Из обоих ветвей убирает все блоки.
     */
    public void clearIfthn() {
        int i;
        // Every module is detached before any undo records are made.
        for (i = ifModules.size() - 1; i >= 0; i--) {
            ifModules.get(i).setIfthnParent(null);
        }

        // Removals are recorded from the highest index down, so each recorded index is valid once
        // the later items are gone.
        for (i = ifModules.size() - 1; i >= 0; i--) {
            storeRemoveCommand(JobListCommand.Type.ModuleInIfBranch, ifModules.get(i), i);
        }
        ifModules.clear();

        for (i = elseModules.size() - 1; i >= 0; i--) {
            elseModules.get(i).setIfthnParent(null);
        }

        for (i = elseModules.size() - 1; i >= 0; i--) {
            storeRemoveCommand(JobListCommand.Type.ModuleInElseBranch, elseModules.get(i), i);
        }
        elseModules.clear();

        // The markers are reset last; their setters detach them and record their own undo entries.
        setElseModule(null);
        setEndifModule(null);
    }


    /**
     * Заменить все аттрибуты в этом условном блоке таким же образом, как в ifthn
     * 
     * @param ifthn  блок с которым происходит замена
     */
    public void resetModulesWith(JobIfthnModule ifthn) {
        clearIfthn();
        // Markers are copied before the branch modules, so adding to ELSE creates a new marker
        // only when ifthn has none.
        setElseModule(ifthn.getElseModule());
        setEndifModule(ifthn.getEndifModule());

        addModules(ifthn.getIfModules(), Branch.IF);
        addModules(ifthn.getElseModules(), Branch.ELSE);
    }


    /**
     * Добавить в условный блок метку ELSE, после которой будет пустая else-ветвь.
     */
    private void addElseModule() {
        // An ELSE marker is inserted only once, and only into a block that already has an ENDIF.
        if (elseModule != null) {
            return;
        }
        if (endifModule == null) {
            return;
        }

        try {
            // The block's parent must be a JobLoop whose parent is a Job; otherwise a JobException
            // is raised and handled below.
            JobLoop loop = (JobLoop) getParent();
            
            if (loop == null) {
                throw new JobException(Translator.translateJobEditor("CANNOT_PARENT_LOOP"));
            }

            Job job = (Job) loop.getParent();
            if (job == null) {
                throw new JobException(Translator.translateJobEditor("CANNOT_TAKE_JOB"));
            }
            
            // The ELSE module is built from the job's dictionary.
            JobModule newElseModule = create(job.getDict(), "ELSE", null, true);

            // Необходимо расставить метку инструкции else
            setElseModule(newElseModule);
            // на время вставки временно включаем блокировку менеджера
            boolean jobManagerLock = job.getManager().getLock();
            // The manager lock is forced on for the insertion and then set back to its previous
            // value.
            job.getManager().setLock(true);
            // ставим добавляемый модуль перед endif-модулем
            loop.addModule(loop.getModules().indexOf(getEndifModule()), elseModule);
            job.getManager().setLock(jobManagerLock);

        } catch (JobException e) {
            // Failures are reported to stderr and not rethrown, so the calling addModule still
            // adds the module to elseModules.
            System.err.println("CANNOT INSERT ELSE: " + e.getMessage());
            e.printStackTrace();
        }
    }


    private void fillModulesWith(Collection<JobInstruction> listToFill, JobModule module) {
        // Each module is added before its nested contents, which gives a pre-order listing.
        listToFill.add(module);
        if (JobUtilities.isCompoundIfthn(module)) {
            ((JobIfthnModule) module).fillModules(listToFill, Branch.BOTH);
        }
    }

    
    @Override
    public String toString() {
        return super.toString();
    }

}
