/*
 * Popup panel that shows which switch numbers a job module carries and edits them when a number is
 * picked. One shared instance is rebound to a module and popup menu on each getInstance call.
 * setModule preselects the module's current switch values, and numberSelected adds or removes
 * switches, records an undo step per change and hides the menu.
 */
package ru.dorroria.xjob.flowVisual;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;

import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobSwitch;
import ru.dorroria.xjob.job.undo.JobUndoManager;

public class SelectSwitchPanel extends SelectMultiNumberPanel {

	private JobModule jobModule;
	private JPopupMenu popupMenu;
	private static SelectSwitchPanel instance = null;
	
	/**
	 * Each call rebinds the same instance, so the panel edits whichever module was passed last.
	 */
	public static SelectSwitchPanel getInstance(JobModule module, JPopupMenu menu) {
		if(instance == null)
			instance = new SelectSwitchPanel();
		
		instance.setModule(module);
		instance.setPopupMenu(menu);
		
		return instance;
	}
	
	private SelectSwitchPanel() {
		super(32);
	}
	
	private void setPopupMenu(JPopupMenu menu) {
		popupMenu = menu;
	}
	
	private void setModule(JobModule module) {
		jobModule = module;
		
		List<Integer> selNums = new ArrayList<Integer>();
		for (JobSwitch moduleSwitch : module.getSwitches()) {
			selNums.add((int)moduleSwitch.getValue());
		}
		
		setCurrentNumbers(selNums, null);
	}

	@Override
	protected void numberSelected(int number) {
		short switchNum = (short)number;
		
		// A non-zero number toggles: an existing switch with that value is removed, otherwise a
		// new one is added. Zero removes the switches one by one, committing an undo step after
		// each removal.
		if(number != 0) {
			boolean to_add = true;
			for (JobSwitch moduleSwitch : jobModule.getSwitches()) {
				if(moduleSwitch.getValue() == switchNum) {
					to_add = false;
					break;
				}
			}
			if(to_add) {
				try {
					// If JobException is thrown, nothing is committed and the menu still closes.
					JobSwitch new_switch = new JobSwitch(jobModule);
					new_switch.setValue(switchNum);
					jobModule.addSwitch(new_switch);
					JobUndoManager.getInstance().commit(jobModule.getJob(), FlowJobViewFactory.class);
				} catch (JobException e) {}
				
			} else{
				for (JobSwitch moduleSwitch : jobModule.getSwitches()) {
					if(moduleSwitch.getValue() == switchNum) {
						jobModule.removeSwitch(moduleSwitch);
						JobUndoManager.getInstance().commit(jobModule.getJob(), FlowJobViewFactory.class);
						break;
					}
				}
			}
		} else {
			for (JobSwitch moduleSwitch : jobModule.getSwitches()) {
				jobModule.removeSwitch(moduleSwitch);
				JobUndoManager.getInstance().commit(jobModule.getJob(), FlowJobViewFactory.class);
			}
		}
		
		// The menu is hidden after any pick, so each popup makes a single change.
		if(popupMenu != null)
			popupMenu.setVisible(false);
	}

}
