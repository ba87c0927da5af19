/*
 * Keeps the edited module selected while undo or redo acts on the parameterization view. Before
 * each such step, the module owning the affected value, or the module carried by the event,
 * becomes the job's selection. A single instance is created by initInstance and registers itself
 * with the JobUndoManager in its constructor.
 */
package ru.dorroria.xjob.paramVisual;

import java.util.ArrayList;
import java.util.Collection;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.undo.JobUndoEvent;
import ru.dorroria.xjob.job.undo.JobUndoListener;
import ru.dorroria.xjob.job.undo.JobUndoManager;

class ParameterizationUndoListener implements JobUndoListener
{
	private static ParameterizationUndoListener instance;
	
	private ParameterizationUndoListener()
	{
		JobUndoManager.getInstance().addListener(this);
	}
	
	static void initInstance()
	{
		// Repeated calls return early, so the listener is registered with the undo manager at most
		// once through this method.
		if (instance != null) return;

		instance = new ParameterizationUndoListener();
	}
	
	public void undoActionPerformed(JobUndoEvent event)
	{
		JobUndoEvent.Type type = event.getType();
		// Because && binds tighter than ||, the event is ignored unless it is BeforeUndo or
		// BeforeRedo, comes from ParameterizationJobViewFactory and carries data.
		if (type != JobUndoEvent.Type.BeforeUndo && type != JobUndoEvent.Type.BeforeRedo
                || event.getJobViewFactoryClass() != ParameterizationJobViewFactory.class
                || event.getData() == null)
			return;
		
		JobModule module = null;
		if (event.getData() instanceof JobValue)
		{
			module = ((JobValue)event.getData()).getOwner();
		}
		else if (event.getData() instanceof JobModule)
			module = (JobModule) event.getData();
		
		if (module != null)
		{
			// A module that is already selected is left alone, so no selection change is fired.
			if (module.isSelected()) return;
			
			Job job = module.getJob();
			if (job == null) return;
			
			// The module is passed to setSelectedModules as a one-element collection.
			Collection<JobInstruction> selectedInstructions = new ArrayList<JobInstruction>(1);
			selectedInstructions.add(module);
			job.setSelectedModules(selectedInstructions);
		}
	}
}
