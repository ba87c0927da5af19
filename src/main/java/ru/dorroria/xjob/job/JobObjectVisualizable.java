/*
 * Keeps a lazily created list of visualizers for a job object and reports changes in correctness
 * as events. Visualizers are added without nulls or duplicates and removed by equality. They are
 * exposed through one read-only view over the same backing list, so later additions show through
 * it. Both fields are XmlTransient, so with field access they stay out of the XML form.
 */
package ru.dorroria.xjob.job;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class JobObjectVisualizable extends JobAbstractObject implements JobVisualizable, Serializable {

	public void addVisualizer(JobVisualizer vis) {
		if(jobVisualizers == null)
			jobVisualizers = new ArrayList<JobVisualizer>(3);
		if(vis != null && !jobVisualizers.contains(vis))
			jobVisualizers.add(vis);
	}
	public void removeVisualizer(JobVisualizer vis) {
		if(jobVisualizers == null)
			return;
		int index = jobVisualizers.indexOf(vis);
		if(index < 0)
			return;
		jobVisualizers.remove(index);
	}
	public List<JobVisualizer> getVisualizers() {
		// The view is built at most once and wraps the live list, so the list is created here
		// first; addVisualizer then never replaces the list under it.
		if(jobVisualizersWrapper == null) {
			if(jobVisualizers == null)
				jobVisualizers = new ArrayList<JobVisualizer>(3);
			jobVisualizersWrapper = Collections.unmodifiableList(jobVisualizers);
		}
		return jobVisualizersWrapper;
	}

	/**При изменении корректности отсылает событие Correct_Changed
	 * со старым значением корректности*/
	@Override
	void setCorrect(boolean value) {
		// An unchanged value sends no event; after super.setCorrect the old value is the negation
		// of the new one, which is why the event carries !isCorrect().
		if(value == isCorrect())
			return;
		super.setCorrect(value);
		sendEvent(new JobEvent(this, JobEvent.Type.Correct_Changed, !isCorrect()));
	}
	@XmlTransient
	private List<JobVisualizer> jobVisualizers = null;
	@XmlTransient
	private List<JobVisualizer> jobVisualizersWrapper = null;
	private void writeObject(ObjectOutputStream out) throws IOException {}
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {}
	private void readObjectNoData() throws ObjectStreamException {}

}
