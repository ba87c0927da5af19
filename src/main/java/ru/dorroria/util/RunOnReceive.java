package ru.dorroria.util;

import ru.dorroria.xjob.gui.XjobMainFrame;
import ru.dorroria.xjob.main.XjobModel;

/**
 * Running  Xjob method on receiving request form an external sources (listeners).
 * <p>
 * If the Xjob frame exists, it is displayed and a job is added for each of the
 * giving parameters; an empty job is added when Xjob still has no job.
 *
 */

public class RunOnReceive implements Runnable {
	private final XjobMainFrame mainFrame;
	private String[] parameters;

	public RunOnReceive(XjobMainFrame frame) {
		this.mainFrame = frame;
	}

	@Override
	public void run() {
		// add element in current xjob and display
		if (mainFrame != null) {
			if (!mainFrame.isVisible())
				mainFrame.setVisible(true);

			XjobModel activeModel = mainFrame.getXjobModel();

			if (parameters != null) {
				for (String arg : parameters)
					activeModel.addJobFromFile(arg);
			}

			if (activeModel.getJobCount() == 0)
				// if xjob still have no jobs after application of the
				// incoming parameters an empty job is created
				activeModel.addJob();

			mainFrame.toFront();
		} 
	}

	public void setParameters(String[] args) {
		this.parameters = args;
	}

}
