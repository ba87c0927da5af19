/*
 * Pairs an integer kind code with the module it applies to.
 */
package ru.dorroria.xjob.job.reconstruction;

import ru.dorroria.xjob.job.JobModule;

class LockData {
	int kind;
	JobModule module;
	
	public LockData(int kind, JobModule module) {
		this.kind = kind;
		this.module = module;
	}
}
