/*
 * Pairs an input buffer with an output buffer; the constructor stores both, and the two getters
 * return them unchanged.
 */
package ru.dorroria.xjob.flowVisual;

import ru.dorroria.xjob.job.JobBufferable;

class BuffersConnection {
	JobBufferable input;
	JobBufferable output;

	BuffersConnection(JobBufferable input, JobBufferable output) {
		this.input = input;
		this.output = output;
	}

	JobBufferable getInput() {
		return input;
	}

	JobBufferable getOutput() {
		return output;
	}
}
