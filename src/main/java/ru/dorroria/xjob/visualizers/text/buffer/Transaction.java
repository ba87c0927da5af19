/*
 * Nesting counter for a single module; the count starts at 1. start and finish change it only for
 * the owning module. finish reports true once the count reaches zero.
 */
package ru.dorroria.xjob.visualizers.text.buffer;

import ru.dorroria.xjob.job.JobModule;

class Transaction {

	private final JobModule module;
	private int count = 1;

	Transaction(JobModule module) {
		this.module = module;
	}

	boolean isLocked(JobModule module) {
		return this.module == module;
	}

	void start(JobModule module) {
		if (isLocked(module)) {
			count++;
		}
	}

	boolean finish(JobModule module) {
		if (isLocked(module)) {
			count--;
		}
		return count == 0;
	}
}
