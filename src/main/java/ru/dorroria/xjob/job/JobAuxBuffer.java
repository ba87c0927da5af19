package ru.dorroria.xjob.job;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.xjob.job.relation.RelationMember;
import ru.dorroria.xjob.job.undo.JobListCommand;
import ru.dorroria.xjob.job.undo.ReplaceCommand;

/**
 * Вспомогательный буфер модуля. Хранит список противоположных буферов,
 * координаты в редакторе и ссылку на постпроцессорную петлю
 * {@link JobParCallLoop}, если она задана в справочнике.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AuxiliaryBuffer")
public class JobAuxBuffer extends JobParameter implements JobBufferable {

    /**
     * Идентификаторы противоположных буферов.
     */
    @XmlAttribute(name = "oppBufs", required = true)
    @XmlIDREF
    private List oppositeBuffers = new ArrayList<>();

    @XmlTransient
    private List<JobBufferable> oppositeBuffersWrapper = Collections.unmodifiableList(oppositeBuffers);

    /**
     * X координата вспомогательных буферов.
     */
    @XmlAttribute(required = true)
    private int x = Integer.MIN_VALUE;

    /**
     * Y координата вспомогательных буферов.
     */
    @XmlAttribute(required = true)
    private int y = Integer.MIN_VALUE;

    /**
     * Постпроцессорная петля вспомогательного буфера
     */
    @XmlTransient
    private JobParCallLoop postProcLoop = null;

    @XmlTransient
    private TempBufferData data = new TempBufferData();

    /**
     * Создаёт новую пустую оболочку, не связанную ни с каким каталогом
     * переменных.
     */
    JobAuxBuffer() {
    }

    /**
     * Создаёт новый вспомогательный буфер.
     *
     * @param parent Ссылка на объект-владелец.
     * @throws JobException Генерируется при ошибке установки словарных
     * параметров.
     */
    public JobAuxBuffer(JobOccurence parent, DtParAuxBuffer dPar) throws JobException {
        super(parent, dPar);
        findPostrocessingLoop();
    }

    /**
     * Получает копию выделенного вспомогательного буфера (копию JobAuxBuffer)
     *
     * @return JobAuxBuffer
     */
    @Override
    public JobObject getCopy() {
        JobAuxBuffer copyAuxBuffer = (JobAuxBuffer) super.getCopy();

        if (copyAuxBuffer == null)
            return null;

        copyAuxBuffer.x = getX();
        copyAuxBuffer.y = getY();

        return copyAuxBuffer;
    }

    /**
     * Проверяет, является ли данный буфер входным.
     *
     * @return true, если буфер входной, false - в противном случае.
     * @see BufferType
     */
    public boolean isInput() {
        return getType() == DtParAuxBuffer.BufferType.INPUT;
    }

    /**
     * Проверяет, является ли данный буфер выходным.
     *
     * @return true, если буфер выходной, false - в противном случае.
     * @see BufferType
     */
    public boolean isOutput() {
        return getType() == DtParAuxBuffer.BufferType.OUTPUT;
    }

    /**
     * Заносит буфер в список вспомогательных буферов модуля-владельца, если
     * у буфера есть значение и он не отключён, иначе удаляет его оттуда
     */
    private void putIntoAuxiliaryBuffers() {
        if (getValue().length() == 0 || getState() == JobValueState.DISABLED) {
            if (getOwner().getAuxiliaryBuffers().contains(this)) {
                getOwner().removeAuxBuffer(this);
                for (int i = getOppositeBuffers().size() - 1; i >= 0; i--)
                    getOppositeBuffers().get(i).removeOppositeBuffer(this);

                // сохраняем команды отмены для оставшихся связей
                for (int i = oppositeBuffers.size() - 1; i >= 0; i--)
                    storeRemoveCommand(
                            JobListCommand.Type.OpstInAuxBuffer,
                            oppositeBuffers.get(i),
                            i
                    );

                oppositeBuffers.clear();
            }
        } else {
            if (!getOwner().getAuxiliaryBuffers().contains(this))
                getOwner().addAuxBuffer(this);

        }
    }

    /**
     * Устанавливает состояние буфера и при включении или отключении
     * обновляет список вспомогательных буферов владельца
     *
     * @param st Новое состояние.
     * @param stateProvider Источник состояния.
     */
    @Override
    public void setState(JobValueState st, RelationMember stateProvider) {
        if (st == getState()) {
            return;
        }

        Job job = getJob();
        boolean jobManagerLock = false;

        if (job != null) {
            jobManagerLock = job.getManager().getLock();
            job.getManager().setLock(true);
        }

        JobValueState oldst = getState();

        super.setState(st, stateProvider);

        if (job != null) {
            job.getManager().setLock(jobManagerLock);
        }

        if (
                oldst != getState() &&
                        isContainValue() && (
                        oldst == JobValueState.DISABLED ||
                                getState() == JobValueState.DISABLED
                )
        ) {
            JobEvent e = new JobEvent(this, JobEvent.Type.Buffer_Name_Changed, getValue());
            putIntoAuxiliaryBuffers();
            sendEvent(e);
        }

    }

    /**
     * Устанавливает значение буфера; при этом буфер заносится в список
     * вспомогательных буферов владельца или удаляется из него
     */
    @Override
    public void setValue(String value) {

        if (value.equals(getValue())) {
            putIntoAuxiliaryBuffers();
            return;
        }

        Job job = getJob();
        boolean jobManagerLock = false;

        if (job != null) {
            jobManagerLock = job.getManager().getLock();
            job.getManager().setLock(true);
        }

        JobEvent e = new JobEvent(this, JobEvent.Type.Buffer_Name_Changed, getValue());
        setValue(value, ReplaceCommand.Type.AuxBufferValue);
        putIntoAuxiliaryBuffers();

        if (job != null) {
            job.getManager().setLock(jobManagerLock);
        }

        sendEvent(e);
        if (isSetPostProcessingLoop()) {
            getPostProcessingLoop().updateCorrect(this);
        }
        updateCorrect(this);
    }

    /**
     * Если в справочнике задано значение по умолчанию, а буфер пуст,
     * устанавливает ему неопределённое значение
     */
    @Override
    public void setDefaultValue() {

        if (getDtParameter().getDefaultValue() != null
                && getDtParameter().getDefaultValue().trim().length() != 0
                && !isContainValue()) {
            setValue(JobBufferable.UNDEFINED);
            if (getState() != JobValueState.DISABLED)
                unfoldParentGroups();
        }
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Получает список противоположных буферов.
     *
     * @return Список противоположных буферов.
     */
    @Override
    public List<JobBufferable> getOppositeBuffers() {
        return oppositeBuffersWrapper;
    }

    /**
     * Добавляет новый противоположный буфер.
     *
     * @param buf Новый противоположный буфер.
     */
    @Override
    public void addOppositeBuffer(JobBufferable buf) {
        oppositeBuffers.add(buf);
        storeAddCommand(JobListCommand.Type.OpstInAuxBuffer, buf, oppositeBuffers.size() - 1);
        sendEvent(new JobEvent(this, JobEvent.Type.Opposite_Buffer_Added, oppositeBuffers.size() - 1));
    }

    /**
     * Удаляет противоположные буфер.
     *
     * @param buf Буфер, который надо удалить.
     */
    @Override
    public void removeOppositeBuffer(JobBufferable buf) {
        int index = oppositeBuffers.indexOf(buf);
        if (index < 0)
            return;
        oppositeBuffers.remove(index);
        storeRemoveCommand(JobListCommand.Type.OpstInAuxBuffer, buf, index);
        sendEvent(new JobEvent(this, JobEvent.Type.Opposite_Buffer_Removed, buf));
    }

    /**
     * Находит среди значений родительского вхождения постпроцессорную петлю,
     * заданную для буфера в справочнике
     */
    @Override
    public void findPostrocessingLoop() {
        if (!((DtParAuxBuffer) getDtParameter()).isSetPostProcessingLoop()) {
            return;
        }

        JobOccurence occur = (JobOccurence) getParent();

        for (JobValue jval : occur.getChildren()) {
            if (jval.getDtObject() == ((DtParAuxBuffer) getDtParameter()).getPostProcessingLoop()) {
                postProcLoop = (JobParCallLoop) jval;
                break;
            }
        }
    }

    /**
     * Устанавливает новую постпроцессорную петлю
     *
     * @param p - постпроцессорная петля
     */
    void setPostProcessingLoop(JobParCallLoop p) {
        postProcLoop = p;
    }

    /**
     * Возвращает постпроцессорную петлю данного вспомогательного буфера
     *
     * @return JobParCallLoop
     */
    @Override
    public JobParCallLoop getPostProcessingLoop() {
        return postProcLoop;
    }

    /**
     * Установлена ли постпроцессорная петля для данного вспомогательного
     * буфера
     *
     * @return boolean
     */
    @Override
    public boolean isSetPostProcessingLoop() {
        return postProcLoop != null;
    }

    /**
     * Содержит ли буфер значение
     *
     * @return true - буфер содержит значение, false - значение отсутствует
     */
    @Override
    public boolean isContainValue() {
        return super.isContainValue() && !getValue().equals(JobBufferable.UNDEFINED);
    }

    /**
     * Генерирует ID из типа и номера буфера и координат модуля-владельца
     */
    @Override
    public void generateID() {
        JobModule par = getOwner();
        DtParAuxBuffer dtp = (DtParAuxBuffer) getDtParameter();

        id = dtp.getType().toString() + dtp.getNumber() + "." + par.getX() + "." + par.getY();
    }

    /**
     * Возвращает тип вспомогательного буфера. Тип определяется согласно типу
     * соответствующей переменной в справочнике, поэтому если переменная входная
     * в справочнике, то буфер также называет входным.
     *
     * @return Тип вспомогательного буфера
     * @see BufferType
     */
    @Override
    public DtParAuxBuffer.BufferType getType() {
        return ((DtParAuxBuffer) getDtParameter()).getType();
    }

    /**
     * Координата X вспомогательного буфера в редакторе.
     *
     * @param x Координата X вспомогательного буфера в редакторе.
     */
    @Override
    public void setX(int x) {
        if (this.x == x)
            return;
        storeReplaceCommand(ReplaceCommand.Type.AuxBufferX, getX(), x);
        this.x = x;
    }

    /**
     * Координата Y вспомогательного буфера в редакторе.
     *
     * @param y Координата Y вспомогательного буфера в редакторе.
     */
    @Override
    public void setY(int y) {
        if (this.y == y)
            return;
        storeReplaceCommand(ReplaceCommand.Type.AuxBufferY, getY(), y);
        this.y = y;
    }

    /**
     * Координата X вспомогательного буфера в редакторе.
     *
     * @return Координата X вспомогательного буфера в редакторе.
     */
    @Override
    public int getX() {
        return x;
    }

    /**
     * Координата Y вспомогательного буфера в редакторе.
     *
     * @return Координата Y вспомогательного буфера в редакторе.
     */
    @Override
    public int getY() {
        return y;
    }

    public void setId(String value) {
        id = value;
    }

    /**
     * Преобразует в строку. Имеет место при использовании в списках.
     *
     * @return Строковое представление вспомогательного буфера
     */
    @Deprecated
    @Override
    public String toString() {
        return getOwner().getName() + " - " + getValue() + " Aux" + (getType() == DtParAuxBuffer.BufferType.INPUT ? "In#" : "Out#")
                + ((DtParAuxBuffer) getDtParameter()).getNumber();
    }

    /**
     * Записывает в .xjj файл информацию о вспомогательном буфере.
     *
     * @param xjj Выходной поток в .xjj файл
     * @throws IOException Возникает при ошибке записи в поток
     */
    @Deprecated
    @Override
    public void writeToXJJ(BufferedWriter xjj, String xjjFileName)
            throws IOException {

        String value = isContainValue() ? "1" : "0";

        xjj.write("P " + getDtParameter().getId().substring(getDtParameter().getId().lastIndexOf(".") + 1) + " 0 \"" + value + "\"\n");
    }

    @Override
    public TempBufferData getData() {
        return this.data;
    }

}
