/*
 * Exposes a job object plus previous and next ones; JSTextComment returns the anchor's parent for
 * both.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import ru.dorroria.xjob.job.JobObject;

public interface JSJobReflecter
{

	JobObject getJobObject();
	
	JobObject getPreviousJobObject ();
	JobObject getNextJobObject ();
}
