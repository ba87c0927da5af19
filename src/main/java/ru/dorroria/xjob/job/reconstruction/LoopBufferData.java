/*
 * Builds buffer names from a loop's number, tracking the next letter and whether a main name was
 * given out.
 */
package ru.dorroria.xjob.job.reconstruction;

import ru.dorroria.xjob.job.JobLoop;

class LoopBufferData {
	char currentLetter = 'A';
	boolean loopNamedBuffer = false;
	
	/**
	 * Letters start at B and skip C. For loop 13, successive calls give B3, then D3, then E3.
	 */
	String getNameFor(JobLoop loop) {
		if (currentLetter > 'Z') {
			return null;
		} else if (currentLetter == 'B') {
			currentLetter++;
		}		
		return Character.toString(++currentLetter) + (loop.getNumber() % 10);
	}	
	
	String getMainNameFor(JobLoop loop) {
		loopNamedBuffer = true;
		return (loop.getNumber() < 10) ? 
			"0" + String.valueOf(loop.getNumber()) :
			String.valueOf(loop.getNumber());
	}
}
