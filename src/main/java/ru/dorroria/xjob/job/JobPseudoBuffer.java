/*
 * Models a pseudo buffer placed on a module's visual diagram: a named output buffer with screen
 * coordinates and a list of opposite buffers chosen by the user. Each change to the value,
 * coordinates or opposite list first records an undo command through the inherited store*Command
 * helpers. Value and list changes then send a JobEvent to listeners; coordinate changes send none.
 * The opposite list is serialized by JAXB as IDREFs. Callers only ever see a read-only view of it.
 * Post-processing loop support is present only as fixed empty answers.
 */
package ru.dorroria.xjob.job;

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
import ru.dorroria.xjob.job.undo.JobListCommand;
import ru.dorroria.xjob.job.undo.ReplaceCommand;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PseudoBuffer")
public class JobPseudoBuffer
extends JobObjectVisualizable
implements JobBufferable {
	
	@XmlAttribute(name = "oppBufs", required = true)
	@XmlIDREF
	private List oppositeBuffers = new ArrayList(1);
        
        @XmlTransient
	private List<JobBufferable> oppositeBuffersWrapper = Collections.unmodifiableList(oppositeBuffers);
	
	@XmlAttribute(required = true)
	private String value = "";
	// Координаты объекта
	@XmlAttribute(required = true)
	private int x = Integer.MIN_VALUE, y = Integer.MIN_VALUE;		// координаты визуального объекта

	public JobPseudoBuffer() {
	}

	@Override
	public JobObject getCopy() {
		// Copies only the value and coordinates on top of the parent class's copy; the opposite
		// list and data are not copied here.
		JobPseudoBuffer newPseudoBuffer = (JobPseudoBuffer) super.getCopy();
		if (newPseudoBuffer == null) {
			return null;
		}
		newPseudoBuffer.x = getX();
		newPseudoBuffer.y = getY();
		newPseudoBuffer.value = value;
		return newPseudoBuffer;
	}

	@Override
	public String getId() {
		return id;
	}

	/**
	 * возвращает список парных буферов. для данного буфера. Связанного без
         * возможности выбора. а парного так. чтобы пользователь сам выбирал из
         * специального списка.
         */
	@Override
	public List<JobBufferable> getOppositeBuffers() {
		return oppositeBuffersWrapper;
	}

	/**
	 * обеспечивает добавление парного буфера в список парных.
	 * @param buf парный буфер
	 */
	@Override
	public void addOppositeBuffer(JobBufferable buf) {
		oppositeBuffers.add(buf);
		// The new buffer is always appended, so its index is size - 1, and undo removes it from
		// that position.
		storeAddCommand(JobListCommand.Type.OpstInPseudoBuffer, buf, oppositeBuffers.size() - 1);
		sendEvent(new JobEvent(this, JobEvent.Type.Opposite_Buffer_Added, oppositeBuffers.size() -1));
	}

	/**
	 * Обеспечиват удаление парного буфера. из списка парных.
	 * @param buf парный буфер. который требуется удалить
	 */
	@Override
	public void removeOppositeBuffer(JobBufferable buf) {
		int index = oppositeBuffers.indexOf(buf);
		// A buffer that is not in the list is ignored without recording an undo step or sending an
		// event.
		if (index < 0) return;
		oppositeBuffers.remove(index);
		// The original index is saved so undo can reinsert the buffer at the same position.
		storeRemoveCommand(JobListCommand.Type.OpstInPseudoBuffer, buf, index);
		sendEvent(new JobEvent(this, JobEvent.Type.Opposite_Buffer_Removed, buf));
	}

	// методы реадизации собственно интерфейса JobBufferable

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void setValue(String newValue) {
		if (value.equals(newValue)) return;
		// The event is built before the assignment so that it carries the old value.
		JobEvent e = new JobEvent(this, JobEvent.Type.Buffer_Name_Changed, getValue());
		storeReplaceCommand(ReplaceCommand.Type.PseudoBufferValue, getValue(), newValue);
		value = newValue;
		sendEvent(e);
	}

	@Override
	public JobModule getOwner() {
		// Requires the parent to be a JobModule; any other parent makes this cast fail.
		return (JobModule) getParent();
	}

	@Override
	public void generateID() {
		id = "G" + hashCode();
	}

	void setPostProcessingLoop(JobParCallLoop pp) {
	}

	@Override
	public JobParCallLoop getPostProcessingLoop() {
		return null;
	}

	@Override
	public boolean isSetPostProcessingLoop() {
		return false;
	}
	
	@Override
	public String toString() {
		// Needs the owner and its DtModule to be set; it reads both without a null check.
		return "PS of " + getOwner().getDtModule().getId() + " - " + getValue();
	}
	
	@Override
	public DtParAuxBuffer.BufferType getType() {
		return DtParAuxBuffer.BufferType.OUTPUT;
	}

	@Override
	public void findPostrocessingLoop() {
	}

	@Override
	public void setX(int x) {
		// Equal coordinates return early, so moving to the same spot records no undo step.
		if (this.x == x) return;
		storeReplaceCommand(ReplaceCommand.Type.PseudoBufferX, getX(), x);
		this.x = x;
	}

	@Override
	public void setY(int y) {
		if (this.y == y) return;
		storeReplaceCommand(ReplaceCommand.Type.PseudoBufferY, getY(), y);
		this.y = y;
	}
	
	@Override
	public int getX() {
		return x;
	}

	@Override
	public int getY() {
		return y;
	}
        
        @XmlTransient
	private TempBufferData data = new TempBufferData();
        
        @Override
	public TempBufferData getData() {
		return data;
	}        
}
