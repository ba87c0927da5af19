/*
 * Per-loop flags set during reconstruction: whether the loop is recorded or locked, whether it is
 * called from an input or output buffer, and its first subloop and call.
 */
package ru.dorroria.xjob.job.reconstruction;

class LoopData {
	boolean recorded = false;
	boolean lock = false;
	private boolean calledFromInput = false;
	private boolean calledFromOutput = false;
	Subloop firstSubloop; // Первым может быть не главный цикл?	
	SubloopCall firstSubloopCall;
	
	void setCalledFromInput() {
		calledFromInput = true;
	}
	
	void setCalledFromOutput() {
		calledFromOutput = true;
	}
	
	boolean isCalledFromBuffer() {
		return calledFromInput || calledFromOutput;
	}
	
	boolean isCalledFromInput() {
		return calledFromInput;
	}
	
	boolean isCalledFromOutput() {
		return calledFromOutput;
	}
}
