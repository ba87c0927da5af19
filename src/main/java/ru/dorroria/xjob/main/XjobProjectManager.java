/*
 * Shares one project manager for the job editor, created lazily under a lock and reloaded on every
 * call to instance.
 */
package ru.dorroria.xjob.main;

import ru.telbeza.core.foundation.project.ProjectManager;

public class XjobProjectManager {
	private static ProjectManager projectManager = null;

	public static synchronized ProjectManager instance() {
		if (projectManager == null)
			projectManager = new ProjectManager(new String[] { "JobEditor" });
		projectManager.load();
		return projectManager;
	}
}
