/*
 * Node of a singly linked chain of subloop calls, carrying the calling buffer and an old flag that
 * starts false.
 */
package ru.dorroria.xjob.job.reconstruction;

import ru.dorroria.xjob.job.JobBufferable;

class SubloopCall {
	boolean old;
	Subloop subloop;
	SubloopCall next;
	JobBufferable callingBuffer;

	public SubloopCall(Subloop subloop, JobBufferable callingBuffer) {
		this.subloop = subloop;
		this.callingBuffer = callingBuffer;
		this.next = null;
		this.old = false;
	}

	@Override
	public String toString() {
		// Prints the loop number and first module index, then 1 if this call is its subloop's
		// lastCall, else 0.
		return subloop.loop.getNumber() + "." + subloop.firstModule + ": " + (subloop.lastCall == this ? 1 : 0);
	}
}
