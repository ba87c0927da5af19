/*
 * Shows a main-buffer parameter as a bold italic checkbox. It is ticked when the value differs
 * from falseValue and the parameter is not disabled. Toggling it hands the change to
 * FlowOperations.switchMainBuffer and then commits an undo step.
 */
package ru.dorroria.xjob.paramVisual;

import java.awt.Font;

import ru.dorroria.dict.DtParCheckBox;
import ru.dorroria.dict.DtParMainBuffer;
import ru.dorroria.xjob.job.JobBufferable;
import ru.dorroria.xjob.job.JobValueState;
import ru.dorroria.xjob.job.reconstruction.FlowOperations;
import ru.dorroria.xjob.job.undo.JobUndoManager;

class VCMainBuffer extends VCCheckBox {

    private static final Font AUX_BUFFER_FONT = new Font("Dialog", Font.BOLD | Font.ITALIC, 12);
    
	VCMainBuffer(DtParMainBuffer dtMainBuffer, boolean labelAvailable) {
		super((DtParCheckBox) dtMainBuffer, labelAvailable);
		this.setFont(AUX_BUFFER_FONT);

		// A placeholder that updateJobValue replaces with the parameter's actual value whenever
		// that value is not falseValue.
		this.trueValue = "TO REMOVE";
		
	}

	@Override
	public void updateJobValue() {
        // Returns at once if called while an update is already running, so setSelected cannot
        // re-enter it.
        if (lock)
        	return;
        lock = true;
        if (jobParam == null)
            this.setSelected(false);
        else {
        	if (jobParam.getValue().equals(falseValue))
        		this.setSelected(false);
        	else {
        		// Any value other than falseValue counts as "on" and is remembered as trueValue.
        		trueValue = jobParam.getValue();
        		this.setSelected(jobParam.getState() != JobValueState.DISABLED);
        	}
            this.setEnabled(jobParam.getState() != JobValueState.DISABLED);
            this.repaint();
        }
        lock = false;
	}

	@Override
	void checkBoxActionPerformed() {
        if (lock || jobParam == null)
            return;
        // The buffer switch is applied first, so the undo commit records the parameter after the
        // change.
        FlowOperations.switchMainBuffer((JobBufferable) jobParam, this.isSelected());
        JobUndoManager.getInstance().commit(jobParam.getJob(), 
                ParameterizationJobViewFactory.class, jobParam);
	}
}
