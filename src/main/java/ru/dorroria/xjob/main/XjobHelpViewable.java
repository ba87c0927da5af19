/*
 * Declares help-display entry points for a job instruction, JobValue, JobBufferable, a string or a
 * DtObject, plus separate external, Dt and QED help for an instruction.
 */
package ru.dorroria.xjob.main;

import ru.dorroria.dict.DtObject;
import ru.dorroria.xjob.job.JobBufferable;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobValue;

public interface XjobHelpViewable {
	public void viewExternalHelp(JobInstruction fragment);
	public void viewHelp(JobInstruction fragment);
	public void viewHelp(JobValue value);
	public void viewHelp(JobBufferable buffer);
	public void viewHelp(String buffer);
	public void viewHelp(DtObject object);
	public void viewDtHelp(JobInstruction frag);
	public void viewQEDHelp(JobInstruction frag);
}
