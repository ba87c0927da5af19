/*
 * Checked exception whose message always starts with "InfiniteLoopException", followed by a colon
 * and any detail given.
 */
package ru.dorroria.xjob.job.reconstruction;

public class InfiniteLoopException extends Exception  {
	public InfiniteLoopException() {
		super("InfiniteLoopException");
	}
	
	public InfiniteLoopException(String message) {
		super("InfiniteLoopException: " + message);
	}	
}
