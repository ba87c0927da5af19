/*
 * Menu action that clears the first-module mark on the module the flow controller is acting on and
 * records an undo step for the job.
 */
package ru.dorroria.xjob.flowVisual.actions;

import java.awt.event.ActionEvent;

import ru.dorroria.xjob.flowVisual.FlowAction;
import ru.dorroria.xjob.flowVisual.FlowJobViewFactory;
import ru.dorroria.xjob.flowVisual.FlowViewController;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.telbeza.utils.Translator;

public class UnsetFirstInputModule extends FlowAction {

	private static final long serialVersionUID = -198345253685226350L;

	public UnsetFirstInputModule(FlowViewController controller) {
		super(controller);

		putValue(NAME, Translator.translateJobEditor("UNSET_THE_FIRST_MODULE"));
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		JobModule module = controller.getActionModule();
		
		// With no target module nothing changes, but the view is still repainted.
		if(module != null) {
			module.setFirst(false);
			JobUndoManager.getInstance().commit(module.getJob(), FlowJobViewFactory.class);
		}
		
		controller.repaint();
	}

}
