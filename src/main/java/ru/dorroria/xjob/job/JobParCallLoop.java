/*
 * Represents a job parameter holding the number of the loop from which a module is called. The
 * constructor registers this parameter as the post-processing loop of the buffers its dictionary
 * parameter lists. setState and setValue hold the job manager lock while the inherited update
 * runs, then restore the lock's earlier state and send a Call_Loop_Changed event.
 */
package ru.dorroria.xjob.job;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.dict.DtParCallLoop;
import ru.dorroria.dict.DtParMainBuffer;
import ru.dorroria.xjob.job.relation.RelationMember;
import ru.dorroria.xjob.job.undo.ReplaceCommand;

/**
 * класс, содержащий информацию о параметре, содержащего номер цикла, из которого
 * вызывается модуль
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParCallLoop", namespace = "ru.dorroria.xjob.job")
public class JobParCallLoop extends JobParameter {
	/** строка, задающая не определенное значение параметра */
	@XmlTransient
	public static final String UNDEFINED_VALUE = "0";

	/** используется для JAXB - не удалять */
	public JobParCallLoop() {
	};

	/**
	 * конструктор
	 * 
	 * @param parent
	 *            владелец JobParCallLoop
	 * @param dPar
	 *            DtParCallLoop, на котором основан JobParCallLoop
	 * @throws JobException
	 */
	JobParCallLoop(JobOccurence parent, DtParCallLoop dPar)
			throws JobException {
		super(parent, dPar);
		for (DtParAuxBuffer buf : dPar.getBuffers()) {
			if (buf == DtParAuxBuffer.MAIN_INPUT || buf == DtParAuxBuffer.MAIN_OUTPUT) {
				JobObject p = parent;
				// Climbs the parent chain to the nearest enclosing JobModule, whose main input or
				// output buffer receives this loop.
				while (p != null && !(p instanceof JobModule)) {
					p = p.getParent();
				}
				if (buf == DtParAuxBuffer.MAIN_INPUT)
					((JobModule) p).getInput().setPostProcessingLoop(this);
				else
					((JobModule) p).getOutput().setPostProcessingLoop(this);
			} 
			else {
				for (JobValue jobValue : parent.getChildren()) {
					// Sibling buffers are matched by identity: only those whose dictionary
					// parameter names this same dPar as its post-processing loop get linked.
					if(jobValue instanceof JobAuxBuffer && ((DtParAuxBuffer)((JobAuxBuffer)jobValue).getDtParameter()).getPostProcessingLoop() == dPar)
						((JobAuxBuffer)jobValue).setPostProcessingLoop(this);
					if(jobValue instanceof JobMainBuffer && ((DtParMainBuffer)((JobMainBuffer)jobValue).getDtParameter()).getPostProcessingLoop() == dPar)
						((JobMainBuffer)jobValue).setPostProcessingLoop(this);
				}
			}
		}
	}

	@Override
	public void setState(JobValueState st, RelationMember stateProvider) {
		if (st == getState())
			return;
		Job job = getJob();
		// The previous lock state is saved so that a call made while the lock is already held
		// leaves it held afterwards.
		boolean jobManagerLock = false;
		if (job != null) {
			jobManagerLock = job.getManager().getLock();
			job.getManager().setLock(true);
		}
		JobValueState oldState = getState();
		super.setState(st, stateProvider);
		if (job != null)
			job.getManager().setLock(jobManagerLock);
		// An event is sent only when a value is present and the state moved into or out of
		// DISABLED; other state changes stay silent.
		if (oldState != getState() && isContainValue()
				&& (oldState == JobValueState.DISABLED || getState() == JobValueState.DISABLED)) {
			/*
			 * при изменении отключенности параметра посылаем
			 * соответствующее сообщение
			 */
			JobEvent e = new JobEvent(this, JobEvent.Type.Call_Loop_Changed,
					getValue());
			sendEvent(e);
		}

	}

	@Override
	public void setDefaultValue() {
		// default номер цикла будет задаваться как значение (value у параметра, а не defaultValue у DtParameter)
		if (getDtParameter().getDefaultValue() == null
				|| getDtParameter().getDefaultValue().trim().length() == 0
				|| isContainValue())
			return;
		// A non-blank dictionary default only triggers the placeholder "0"; the default text
		// itself is never copied in.
		setValue(UNDEFINED_VALUE);
	}

	@Override
	public void setValue(String value) {
		// если значение не поменялось, то ничего не делаем
		if (value.equals(getValue()))
			return;
		Job job = getJob();
		boolean jobManagerLock = false;
		if (job != null) {
			jobManagerLock = job.getManager().getLock();
			job.getManager().setLock(true);
		}
		// The event is built before the change, so it carries the old value.
		JobEvent e = new JobEvent(this, JobEvent.Type.Call_Loop_Changed,
				getValue());
		setValue(value, ReplaceCommand.Type.CallLoopValue);
		if (job != null)
			job.getManager().setLock(jobManagerLock);
		sendEvent(e);
		// Correctness is recomputed after the listeners have been notified.
		updateCorrect(this);
	}
}
