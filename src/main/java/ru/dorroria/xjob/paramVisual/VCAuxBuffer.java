/*
 * A bold-italic checkbox for an auxiliary-buffer parameter: a click does not write trueValue or
 * falseValue into the parameter as the base class does, but calls FlowOperations.switchBuffer with
 * the new checked state and then records an undo step for the parameter's job.
 */
package ru.dorroria.xjob.paramVisual;

import java.awt.Font;

import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.dict.DtParCheckBox;
import ru.dorroria.xjob.job.JobAuxBuffer;
import ru.dorroria.xjob.job.reconstruction.FlowOperations;
import ru.dorroria.xjob.job.undo.JobUndoManager;

class VCAuxBuffer extends VCCheckBox{

	private static final long serialVersionUID = -7325873100476626958L;
	
	private static final Font AUX_BUFFER_FONT = new Font("Dialog", Font.BOLD | Font.ITALIC, 12);
	
	VCAuxBuffer(DtParAuxBuffer dtAuxBuffer, boolean label) {
		super((DtParCheckBox) dtAuxBuffer, label);
		setFont(AUX_BUFFER_FONT);
		trueValue = "TO REMOVE";
	}
	
	void checkBoxActionPerformed(){
		if (lock == false && jobParam != null){
			// The lock test keeps a click that happens during updateJobValue from reaching
			// FlowOperations. jobParam must be a JobAuxBuffer here, or the cast fails.
			FlowOperations.switchBuffer((JobAuxBuffer)jobParam, isSelected());
			JobUndoManager.getInstance().commit(
					jobParam.getJob(), ParameterizationJobViewFactory.class, jobParam);
		}
	}

}
