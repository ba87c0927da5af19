/*
 * Routes help requests from the job text editor to an XjobHelpViewable. The viewer is either
 * looked up lazily from the Xjob that owns the document's job or supplied through setHelpViewer.
 * update() and the module-help methods try that lookup first, but update(JobObject) and
 * update(DtObject) do not, so they show nothing until a viewer exists. Help covers the object
 * behind the active reflecting visualizer or the current module.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.dialogs;

import ru.dorroria.dict.DtObject;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobBufferable;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.main.Xjob;
import ru.dorroria.xjob.main.XjobHelpViewable;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;
import ru.telbeza.cluster.xjob.jsTextVisual.visual.JSJobReflecter;
import ru.telbeza.cluster.xjob.jsTextVisual.visual.JSTextVisualizer;

public class JSHelper {
	
	private final JSTextJobDocument document;
	
	XjobHelpViewable helpViewer;

	public JSHelper(JSTextJobDocument doc) {		
		document = doc;
	}	
	
	public void update(){
		
		initHelpViewer();
		
		JSTextVisualizer vis = document.getActiveVisualizer();
			
		if(vis != null && vis instanceof JSJobReflecter)
			update(((JSJobReflecter)vis).getJobObject());
	}
	
	public void update(JobObject jo){
		
		// The checks run in this order, so an object matching several types gets the first
		// matching view. A JobOccurence shows its parent's help, cast to JobValue, and any other
		// type shows nothing.
		if(helpViewer != null)
			if(jo instanceof JobInstruction)
				helpViewer.viewHelp((JobInstruction)jo);
			else if(jo instanceof JobBufferable)
				helpViewer.viewHelp((JobBufferable)jo);
			else if(jo instanceof JobValue)
				helpViewer.viewHelp((JobValue)jo);
			else if(jo instanceof JobOccurence)
				helpViewer.viewHelp((JobValue)jo.getParent());
	}
	
	public void update(DtObject dto){
		
		if(helpViewer != null)
			helpViewer.viewHelp(dto);
	}
	
	public void displayModuleHelp(){
		
		initHelpViewer();		
		
		JobModule m = document.getCurrentModule();		
		
		if(m != null && helpViewer != null)
			helpViewer.viewExternalHelp(m);
	}
	
	public void displayModuleQEDHelp(){
		
		initHelpViewer();		
		
		JobModule m = document.getCurrentModule();		
		
		if(m != null && helpViewer != null)
			helpViewer.viewQEDHelp(m);
	}
	
	private void initHelpViewer(){
		
		// Only a non-null help view is stored, so each call retries the lookup until one is found.
		// A viewer given to setHelpViewer stops the lookup.
		if(helpViewer == null){
			
			Xjob xjob = Xjob.getXjob((Job) document.getJobElement().getJobObject());
		
			if(xjob != null && xjob.getHelpView((Job) document.getJobElement().getJobObject()) != null)
				helpViewer = xjob.getHelpView((Job) document.getJobElement().getJobObject());
		}
	}
	
	public void setHelpViewer(XjobHelpViewable viewer){
		helpViewer = viewer;
	}
	

}
