/*
 * Holds only a nested enum with the two transaction phases, Start and Finish.
 */
package ru.dorroria.xjob.job;

public class JobTransaction {
	public enum Status {
		Start, Finish
	}
}
