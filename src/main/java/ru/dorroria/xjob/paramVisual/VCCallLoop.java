/*
 * A bold-italic checkbox for a call-loop parameter: a click calls FlowOperations.switchCallLoop
 * with the new checked state and then records an undo step for the job, instead of setting the
 * value directly.
 */
package ru.dorroria.xjob.paramVisual;

import java.awt.Font;

import ru.dorroria.dict.DtParCallLoop;
import ru.dorroria.dict.DtParCheckBox;
import ru.dorroria.xjob.job.JobParCallLoop;
import ru.dorroria.xjob.job.reconstruction.FlowOperations;
import ru.dorroria.xjob.job.undo.JobUndoManager;

class VCCallLoop extends VCCheckBox{

	
	private static final Font CALL_LOOP_FONT = new Font("Dialog", Font.BOLD | Font.ITALIC, 12);
	
	VCCallLoop(DtParCallLoop dtCallLoop, boolean label) {
		super((DtParCheckBox) dtCallLoop, label);
		setFont(CALL_LOOP_FONT);
		// updateJobValue overwrites this value with the parameter's own value whenever that value
		// differs from falseValue.
		trueValue = "0";
	}
	
	void checkBoxActionPerformed(){
		if (lock == false && jobParam != null){
			FlowOperations.switchCallLoop((JobParCallLoop) jobParam, isSelected());
			JobUndoManager.getInstance().commit(
					jobParam.getJob(), ParameterizationJobViewFactory.class, jobParam);
		}
			
	}

}
