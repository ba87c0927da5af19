/*
 * Represents one main input or output buffer of a job module: its links to opposite buffers,
 * canvas coordinates, an optional post-processing call loop and a computed "=+" flag. The links
 * and coordinates are written to XML through JAXB; the loop, temporary data and flag are not. Each
 * change records an undo command through the inherited store methods, and link changes also send a
 * JobEvent. checkEqualsPlus decides the flag from this module's neighbours in the same loop. Where
 * a neighbour has no main buffer of its own, it asks checkConnectedInputEqualsPlus or
 * checkConnectedOutputEqualsPlus to walk further along the chain.
 */
package ru.dorroria.xjob.job;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.dict.DtParCallLoop;
import ru.dorroria.dict.DtParMainBuffer;
import ru.dorroria.xjob.job.undo.JobListCommand;
import ru.dorroria.xjob.job.undo.ReplaceCommand;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.telbeza.utils.Translator;

/**
 * Класс, представляющий основной буфер модуля
 * @see JobBufferable
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MainBuffer")
public class JobMainBuffer extends JobParameter implements JobBufferable {
    @XmlTransient
    private static final long serialVersionUID = 168639794132657724L;

    /**
     * Список противоположных буферов
     * @see JobBufferable
     */
    @XmlAttribute(name = "oppBufs", required = true)
    @XmlIDREF
    private List oppositeBuffers = new ArrayList(1);

    /**
     * Параметр описывающий цикл постобработки основного выхода
     * @see JobParCallLoop
     */
    @XmlTransient
    private JobParCallLoop postProcLoop = null;

    /**
     * Координата X
     * @see JobBufferable
     */
    @XmlAttribute(required = true)
    private int x = Integer.MIN_VALUE;

    /**
     * Координата Y
     * @see JobBufferable
     */
    @XmlAttribute(required = true)
    private int y = Integer.MIN_VALUE;

    /**
     * Временные данные буфера
     * @see TempBufferData
     */
    @XmlTransient
    private TempBufferData data = new TempBufferData();

    /**
     * Cигнатура кода "=+"
     *
     */
    @XmlTransient
    private boolean useEqualsPlus = false;

    /**
     * Конструктор создания основного буфера модуля
     * @param par
     * @throws JobException
     */
    JobMainBuffer(JobModule par) throws JobException
    {
        // A null parent is rejected before setParent. This way getOwner has a module to find for a
        // buffer built by this constructor.
        if (par == null)
            throw new JobException(Translator.translateJobEditor("EMPTY_PARENT_MODULE"));

        setParent(par);
        // No descriptor is passed here. Whenever getDtParameter returns null, getType works out
        // the direction by comparing this buffer with the owner's input and output.
        setDefaulted(true);
    }

    /**
     * Конструктор создания основного буфера модуля
     * @param parent
     * @param dPar
     * @throws JobException
     */
    public JobMainBuffer(JobOccurence parent, DtParMainBuffer dPar) throws JobException
    {
        super(parent, dPar);

        // The default value comes first. findPostrocessingLoop then calls getType, which relies on
        // the descriptor given to super, and walks the owner's groups.
        setDefaultValue();
        findPostrocessingLoop();
    }

    /**
     * Возвращвет копию буфера
     * @see JobObject
     * @return
     */
    @Override
    public JobObject getCopy()
    {
        JobMainBuffer copyMainBuffer = (JobMainBuffer)super.getCopy();

        // A failed superclass copy is passed on as null, so there is nothing left to fill in.
        if (copyMainBuffer == null)
            return null;

        copyMainBuffer.x = getX();
        copyMainBuffer.y = getY();

        // The post-processing loop is copied through its own getCopy, so the copy does not point
        // to the original's loop object.
        if (isSetPostProcessingLoop())
            copyMainBuffer.setPostProcessingLoop((JobParCallLoop)getPostProcessingLoop().getCopy());

        return copyMainBuffer;
    }

    /**
     * Возвращает идентифекационный код
     * @return
     */
    @Override
    public String getId()
    {
        return id;
    }

    /**
     * Устанавливает идентифекационный код
     * @param value идентифекационный код
     */
    public void setId(String value)
    {
        this.id = value;
    }

    /**
     * Возвращает истина если идентифекационный код установлен
     * @return
     */
    public boolean isSetId()
    {
        return id != null;
    }

    /**
     * Возвращает истина если установлен указатель на дескриптор
     * @return
     */
    public boolean isParameter()
    {
        return getDtParameter() != null;
    }

    /**
     * Возвращает список сторонних буферов
     * @see JobBufferable
     * @return
     */
    @Override
    public List<JobBufferable> getOppositeBuffers()
    {
        // Sorting a new list leaves the stored link order unchanged, and callers that change the
        // result do not change the links.
        List<JobBufferable> oppositeBuffersWrapper = new ArrayList<JobBufferable>(oppositeBuffers);
        oppositeBuffersWrapper.sort((buf1, buf2) ->
        {
            int buf1_index = 0;
            int buf2_index = 0;

            JobModule buf1_owner = buf1.getOwner();

            if (buf1_owner != null && buf1_owner.getLoop() != null)
                buf1_index = buf1_owner.getLoop().getModules().indexOf(buf1_owner);

            JobModule buf2_owner = buf2.getOwner();

            if (buf2_owner != null && buf2_owner.getLoop() != null)
                buf2_index = buf2_owner.getLoop().getModules().indexOf(buf2_owner);

            // Sorts by the index of each owner module in its loop, highest first: an owner at
            // index 3 comes before one at index 1. A buffer with no owner or no loop counts as 0.
            // An owner missing from its loop's list gives -1 and sorts last.
            return Integer.compare(buf2_index, buf1_index);
        });

        return oppositeBuffersWrapper;
    }

    /**
     * Добавит в список буфер
     * @see JobBufferable
     * @param buf сторонний буфер
     */
    @Override
    public void addOppositeBuffer(JobBufferable buf)
    {
        oppositeBuffers.add(buf);
        // The recorded index is the position of the entry just appended, size minus one. Undo can
        // remove exactly that entry, and the event carries the same index.
        storeAddCommand(JobListCommand.Type.OpstInMainBuffer, buf, oppositeBuffers.size() - 1);
        sendEvent(new JobEvent(this, JobEvent.Type.Opposite_Buffer_Added, oppositeBuffers.size() - 1));
    }

    /**
     * Удаляет указанный буфер из списка если он присыутствует
     * @see JobBufferable
     * @param buf удалемый буфер
     */
    @Override
    public void removeOppositeBuffer(JobBufferable buf)
    {
        // indexOf compares with equals, so only the first matching entry is removed. An absent
        // buffer returns early with no undo command and no event.
        int index = oppositeBuffers.indexOf(buf);

        if (index < 0)
            return;

        oppositeBuffers.remove(index);
        storeRemoveCommand(JobListCommand.Type.OpstInMainBuffer, buf, index);
        // Unlike the add event, the removal event carries the buffer itself rather than its index.
        sendEvent(new JobEvent(this, JobEvent.Type.Opposite_Buffer_Removed, buf));
    }

    /**
     * Задаст имя буфера
     * @param value имя буфера
     */
    @Override
    public void setValue(String value)
    {
        Job job = getJob();

        // A null value throws here. An unchanged name returns without an undo entry or an event.
        if (value.equals(getValue()))
            return;

        boolean jobManagerLock = false;

        if (job != null)
        {
            // The manager's previous lock state is saved and restored afterwards rather than
            // cleared. This keeps a lock that a caller already holds.
            jobManagerLock = job.getManager().getLock();
            job.getManager().setLock(true);
        }

        // The event is built before the change so it holds the old name. It is sent only after the
        // lock has been restored.
        JobEvent e = new JobEvent(this, JobEvent.Type.Buffer_Name_Changed, getValue());
        setValue(value, ReplaceCommand.Type.MainBufferValue);

        // A null job, a missing property (unboxing null) or a null link inside checkEqualsPlus all
        // raise a NullPointerException. It is caught here, so the "=+" recheck is simply skipped.
        try
        {
            if ((Boolean)job.getModel().getProperty(XjobPropertyType.UseEqualsPlusBuffers))
                checkEqualsPlus(false);
        }
        catch (NullPointerException ex)
        {
        }

        if (job != null)
            job.getManager().setLock(jobManagerLock);

        sendEvent(e);
    }

    /**
     * Пересчитывает признак использования "=+" для буфера и при изменении
     * (или принудительно) сохраняет команду отмены и рассылает событие
     * @param forceUpdate обновить даже если признак не изменился
     */
    public void checkEqualsPlus(boolean forceUpdate)
    {
        boolean oldFlag = useEqualsPlus;
        // The flag starts as true and is cleared by the first rule that fails.
        boolean newFlag = true;

        JobModule module = getOwner();
        JobLoop loop = module.getLoop();
        // The name of the main input of the loop's first module. This step assumes the owner has a
        // loop with at least one module.
        String loopBuffer = loop.getModules().get(0).getInput().getValue();

        // Common disqualifiers: more than one link, a single partner that has more than one link
        // itself, an auxiliary partner, or an IFTHN module or a module nested under one.
        if (oppositeBuffers.size() > 1 || (oppositeBuffers.size() > 0 && ((JobBufferable)oppositeBuffers.get(0)).getOppositeBuffers().size() > 1))
            newFlag = false;
        else if (oppositeBuffers.size() > 0 && oppositeBuffers.get(0) instanceof JobAuxBuffer)
            newFlag = false;
        else if (JobUtilities.isIFTHN(module.getName()) || module.getIfthnParent() != null)
            newFlag = false;

        if (newFlag)
        {
            if (isInput())
            {
                // The owner of the buffer feeding this input, or null when this input has no link.
                JobModule inputModule = oppositeBuffers.isEmpty() ? null : ((JobBufferable)oppositeBuffers.get(0)).getOwner();

                // Example: this input "A" is fed by the same-loop output "A" of a module whose own
                // flag is true. That passes the name and flag tests and goes on to
                // checkConnectedInputEqualsPlus. If the feeder has no main output, its output's
                // downstream chain decides instead.
                if (!module.getDtOption().hasMainInputBuffer())
                    newFlag = false;
                else if (inputModule != null && (JobUtilities.isIFTHN(inputModule.getName()) || inputModule.getIfthnParent() != null))
                    newFlag = false;
                else if (loopBuffer.equals(getValue()) && (inputModule == null || (inputModule != null && inputModule.getLoop() != module.getLoop())))
                    newFlag = false;
                else if (inputModule != null && !inputModule.getOutput().getValue().equals(getValue()))
                    newFlag = false;
                else if (inputModule != null && inputModule.getDtOption().hasMainOutputBuffer() && !inputModule.getOutput().canUseEqualsPlus())
                    newFlag = false;
                else if (!checkConnectedInputEqualsPlus())
                    newFlag = false;
                else if (inputModule != null && !inputModule.getDtOption().hasMainOutputBuffer())
                    newFlag = inputModule.getOutput().checkConnectedOutputEqualsPlus();
                else
                    newFlag = true;
            }
            else
            {
                // For an output, the module it feeds must exist, not be IFTHN-related, sit in the
                // same loop and come right after this one. For example, if this module is at index
                // 2, the next one must be at index 3.
                JobModule outputModule = oppositeBuffers.isEmpty() ? null : ((JobBufferable)oppositeBuffers.get(0)).getOwner();

                if (!module.getDtOption().hasMainOutputBuffer())
                    newFlag = false;

                else if (outputModule == null)
                    newFlag = false;

                else if (JobUtilities.isIFTHN(outputModule.getName()) || outputModule.getIfthnParent() != null)
                    newFlag = false;

                else if (outputModule.getLoop() != loop)
                    newFlag = false;

                else if (loop.getModules().indexOf(outputModule) != loop.getModules().indexOf(module) + 1)
                    newFlag = false;

                else if (!outputModule.getDtOption().hasMainOutputBuffer())
                    newFlag = outputModule.getOutput().checkConnectedOutputEqualsPlus();

                else
                    newFlag = true;
            }
        }

        // With forceUpdate, the undo command and event are produced even when the flag has not
        // changed.
        if (forceUpdate || newFlag != oldFlag)
        {
            boolean jobManagerLock = false;
            Job job = getJob();

            if (job != null)
            {
                jobManagerLock = job.getManager().getLock();
                job.getManager().setLock(true);
            }

            JobEvent e = new JobEvent(this, JobEvent.Type.MainBuffer_UseEqualsPlus_Changed, getValue());
            // The undo command gets the old and new flags before the field is assigned.
            storeReplaceCommand(ReplaceCommand.Type.MainBufferUseEqualsPlus, oldFlag, newFlag);
            useEqualsPlus = newFlag;

            if (job != null)
                job.getManager().setLock(jobManagerLock);

            sendEvent(e);
        }
    }

    /**
     * Проверяет, допускает ли цепочка связанных входов использование "=+"
     * @return
     */
    public boolean checkConnectedInputEqualsPlus()
    {
        JobModule module = getOwner();
        JobLoop loop = module.getLoop();

        // Uses the same fan-in and IFTHN rules as checkEqualsPlus. A linked partner must also be a
        // non-auxiliary buffer in the same loop, placed exactly one index before this module.
        if (oppositeBuffers.size() > 1 || (oppositeBuffers.size() > 0 && ((JobBufferable)oppositeBuffers.get(0)).getOppositeBuffers().size() > 1))
            return false;
        else if (JobUtilities.isIFTHN(module.getName()) || module.getIfthnParent() != null)
            return false;
        else if(oppositeBuffers.size() > 0)
        {
            JobBufferable oppositeOutput = (JobBufferable)oppositeBuffers.get(0);
            JobModule oppositeModule = oppositeOutput.getOwner();

            if (oppositeOutput instanceof JobAuxBuffer)
                return false;

            else if (oppositeModule.getLoop() != loop)
                return false;

            else if (loop.getModules().indexOf(oppositeModule) != loop.getModules().indexOf(module) - 1)
                return false;
        }

        JobModule inputModule = oppositeBuffers.isEmpty() ? null : ((JobBufferable)oppositeBuffers.get(0)).getOwner();

        // An unlinked input ends the chain and allows "=+".
        if (inputModule == null)
            return true;

        // An upstream module with a main input ends the walk with a stored flag. It uses the flag
        // of its output if it has one, otherwise the flag of its input; nothing is recomputed.
        if (inputModule.getDtOption().hasMainInputBuffer())
            return inputModule.getDtOption().hasMainOutputBuffer() ?
                    inputModule.getOutput().canUseEqualsPlus() :
                    inputModule.getInput().canUseEqualsPlus();

        // Otherwise the walk moves to the upstream module's input. Each step requires an index
        // exactly one lower, so the recursion moves backwards through the loop and ends.
        return inputModule.getInput().checkConnectedInputEqualsPlus();
    }

    /**
     * Проверяет, допускает ли цепочка связанных выходов использование "=+"
     * @return
     */
    public boolean checkConnectedOutputEqualsPlus()
    {
        JobModule module = getOwner();
        JobLoop loop = module.getLoop();

        // Mirrors the input check, except that the partner must sit exactly one index after this
        // module.
        if (oppositeBuffers.size() > 1 || (oppositeBuffers.size() > 0 && ((JobBufferable)oppositeBuffers.get(0)).getOppositeBuffers().size() > 1))
            return false;
        else if (JobUtilities.isIFTHN(module.getName()) || module.getIfthnParent() != null)
            return false;
        else if (oppositeBuffers.size() > 0)
        {
            JobBufferable oppositeInput = (JobBufferable)oppositeBuffers.get(0);
            JobModule oppositeModule = oppositeInput.getOwner();

            if (oppositeInput instanceof JobAuxBuffer)
                return false;

            if (oppositeModule.getLoop() != loop)
                return false;

            if (loop.getModules().indexOf(oppositeModule) != loop.getModules().indexOf(module) + 1)
                return false;
        }

        JobModule outputModule = oppositeBuffers.isEmpty() ? null : ((JobBufferable)oppositeBuffers.get(0)).getOwner();

        if (outputModule == null)
            return true;

        // A downstream module with a main output ends the chain with true without checking its
        // flag, unlike the input walk.
        if (outputModule.getDtOption().hasMainOutputBuffer())
            return true;

        // Each step requires an index exactly one higher, so this recursion moves forward through
        // the loop and ends.
        return outputModule.getOutput().checkConnectedOutputEqualsPlus();
    }

    /**
     * Возвращает владельца
     * @see JobObject
     * @return
     */
    @Override
    public JobModule getOwner()
    {
        JobObject parent = getParent();

        // Подниматься по родителям, пока не встретится модуль
        while (parent != null && !(parent instanceof JobModule))
            parent = parent.getParent();

        // Returns null when no ancestor is a module. generateID, toString and getType call methods
        // on the result without checking for null.
        return (JobModule)parent;
    }

    /**
     * Зададим идентифекационный код
     * @see JobObject
     */
    @Override
    public void generateID()
    {
        // Uses the owner's coordinates, not the buffer's own x and y. The input of a module at
        // (10, 20) gets "MI.10.20"; any other buffer gets "MO.10.20".
        id = (getOwner().getInput() == this ? "MI" : "MO") + "." +
                getOwner().getX() + "." +
                getOwner().getY();
    }

    /**
     * Устанавливает параметр описывающий цикл постобработки основного выхода
     * @param pp параметр описывающий цикл постобработки основного выхода
     * @see JobParCallLoop
     */
    void setPostProcessingLoop(JobParCallLoop pp)
    {
        // Package-private and records no undo command, unlike setX and setY.
        postProcLoop = pp;
    }

    /**
     * Возвращает параметр описывающий цикл постобработки основного выхода
     * @return
     * @see JobParCallLoop
     */
    @Override
    public JobParCallLoop getPostProcessingLoop()
    {
        return postProcLoop;
    }

    /**
     * Возвращает истина если параметр описывающий цикл постобработки основного выхода установлен
     * @return
     * @see JobParCallLoop
     */
    @Override
    public boolean isSetPostProcessingLoop()
    {
        return postProcLoop != null;
    }

    /**
     * Переопредение
     * @see JobObject
     * @return
     */
    @Override
    public String toString()
    {
        // Only INPUT is labelled "(in)"; every other type is shown as "(out)".
        if (getType() == DtParAuxBuffer.BufferType.INPUT)
            return getOwner().getDtModule().getId() + "(in) - " + getValue();
        else
            return getOwner().getDtModule().getId() + "(out) - " + getValue();
    }

    /**
     * Возвращает тип дескриптора
     * @see DtParAuxBuffer
     * @return
     */
    @Override
    public DtParAuxBuffer.BufferType getType()
    {
        // A descriptor's type always takes precedence over comparing identity with the owner.
        if (getDtParameter() != null)
            return ((DtParMainBuffer)getDtParameter()).getType();

        // Without a descriptor, a buffer that is neither the owner's input nor its output still
        // reports OUTPUT.
        if (getOwner().getInput() == this)
            return DtParAuxBuffer.BufferType.INPUT;
        else if (getOwner().getOutput() == this)
            return DtParAuxBuffer.BufferType.OUTPUT;
        else
            return DtParAuxBuffer.BufferType.OUTPUT;
    }

    /**
     * Находит цикл постобработки для буфера
     * @see JobMainBuffer
     */
    @Override
    public void findPostrocessingLoop()
    {
        // Picks the shared MAIN_INPUT or MAIN_OUTPUT descriptor constant to match this buffer's
        // direction.
        DtParAuxBuffer DT_REPRESENT = getType() == DtParAuxBuffer.BufferType.INPUT ? DtParAuxBuffer.MAIN_INPUT : DtParAuxBuffer.MAIN_OUTPUT;

        // Обход групп владельца в поисках цикла постобработки
        passAndDo(
                getOwner().getGroups(),
                (jv) ->
                {
                    if (jv.getDtObject() instanceof DtParCallLoop)
                    {
                        // Цикл, обрабатывающий представление основного буфера или
                        // сам дескриптор буфера, считается циклом постобработки
                        if (((DtParCallLoop)jv.getDtObject()).getBuffers().contains(DT_REPRESENT))
                        {
                            // The callback stores the matching call loop and returns true.
                            // Non-loop objects and loops that list neither the shared constant nor
                            // this buffer's own descriptor return false. If nothing matches,
                            // postProcLoop keeps its previous value.
                            postProcLoop = (JobParCallLoop)jv;
                            return true;
                        }

                        if (getDtParameter() != null && ((DtParCallLoop)jv.getDtObject()).getBuffers().contains(getDtParameter()))
                        {
                            postProcLoop = (JobParCallLoop)jv;
                            return true;
                        }

                    }

                    return false;
                },
                true
        );
    }

    /**
     * Задает координату X
     * @see JobBufferable
     * @param x координата X
     */
    @Override
    public void setX(int x)
    {
        if (this.x == x)
            return;

        // The old coordinate is recorded before assignment. Setting the same value records
        // nothing, and no event is sent.
        storeReplaceCommand(ReplaceCommand.Type.MainBufferX, getX(), x);
        this.x = x;
    }

    /**
     * Задает координату Y
     * @see JobBufferable
     * @param y координата Y
     */
    @Override
    public void setY(int y)
    {
        if (this.y == y)
            return;

        // Same as setX: an unchanged value is skipped, and the old Y is recorded before it is
        // replaced.
        storeReplaceCommand(ReplaceCommand.Type.MainBufferY, getY(), y);
        this.y = y;
    }

    @Override
    public int getX()
    {
        return x;
    }

    @Override
    public int getY()
    {
        return y;
    }

    @Override
    public TempBufferData getData()
    {
        // The temporary data is marked XmlTransient, so JAXB does not write it, and each buffer
        // gets its own instance when created.
        return data;
    }

    public boolean isInput()
    {
        // Both direction checks follow getType, so they depend on a descriptor or on the owner's
        // input and output references.
        return getType() == DtParAuxBuffer.BufferType.INPUT;
    }

    public boolean isOutput()
    {
        return getType() == DtParAuxBuffer.BufferType.OUTPUT;
    }

    public boolean canUseEqualsPlus()
    {
        // Returns the last computed flag without recomputing it. The field is not serialized, so a
        // buffer built through the JAXB constructor reports false until checkEqualsPlus runs.
        return useEqualsPlus;
    }

    // Для JAXB
    JobMainBuffer() { }
}
