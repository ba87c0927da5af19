/*
 * A read-only label showing a comment parameter's dictionary name. Its only link to the bound
 * parameter is the enabled state, which follows whether the parameter is DISABLED; the icon,
 * module and focus hooks are empty.
 */
package ru.dorroria.xjob.paramVisual;

import javax.swing.Icon;
import javax.swing.JLabel;

import ru.dorroria.dict.DtParComment;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobValueEvent;
import ru.dorroria.xjob.job.JobValueState;

class VCComment extends JLabel implements VisualizerComponent{
	
	/**<b>jobParam</b><br>
	 * Комментарий, с которым связан компонент.
	 */
	private JobParameter jobParam = null;
	
	VCComment(DtParComment dtComment){
		setText(dtComment.getName());
		setJobValue(null);
	}
	
	public void update(JobValueEvent event){
		// Events about other values are ignored, and there is no lock because the label never
		// writes to the parameter.
		if (event.getJobValue() == jobParam){
			updateJobValue();
		}
	}

	public JobValue getJobValue() {
		return jobParam;
	}

	public void setJobValue(JobValue jobValue) {
		jobParam = (JobParameter) jobValue;
		updateJobValue();
	}

	public JLabel getVisualizerLabel(){
		return null;
	}
	
	public void setVCModule(VCModule vcModule){
	}

	public void removeIcon(Icon icon) {
	}

	public void addIcon(Icon icon, int x, int y) {
	}

	public void focusGained() {
	}

	public void focusLost() {
		
	}

	public void updateJobValue(){
		// With no parameter bound the enabled state is left unchanged, so a fresh label stays
		// enabled.
		if (jobParam != null)
			setEnabled(jobParam.getState() != JobValueState.DISABLED);
	}

}
