/*
 * Node of a singly linked chain of subloops, each tied to a loop and the index of its first
 * module, with a lastCall reference to a SubloopCall.
 */
package ru.dorroria.xjob.job.reconstruction;

import ru.dorroria.xjob.job.JobLoop;

class Subloop {
	Subloop next;
	JobLoop loop;
	int firstModule;
	SubloopCall lastCall;

	public Subloop(JobLoop loop, int firstModuleIndex) {
		firstModule = firstModuleIndex;
		this.loop = loop;
		next = null;
	}

	@Override
	public String toString() {
		return "subloop of loop " + loop.getNumber() + ", begin = " + firstModule;
	}
}
