/*
 * Converts a JobPatch to and from one space-separated string, patched flag, name, then optional
 * path, and builds read patches on JobReader.currentDict, which must be set before unmarshalling.
 */
package ru.dorroria.xjob.job.adapters;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import ru.dorroria.xjob.job.JobPatch;
import ru.dorroria.xjob.job.JobReader;

/**
 * used in reading/writing .xjob files
 */
public class AdapterForPatch extends XmlAdapter<String,JobPatch> {

	@Override
	public String marshal(JobPatch p) throws Exception {
		return p.isPatched() + " " + p.getName() + (p.getPath() != null ? " " + p.getPath() : "");
	}

	@Override
	public JobPatch unmarshal(String v) throws Exception {
		// The limit of 3 keeps spaces inside the path, so "true P1 a b" splits into "true", "P1"
		// and "a b".
		String[] args = v.split(" ", 3);
		JobPatch jp = new JobPatch(JobReader.currentDict, args[0].equalsIgnoreCase("true"));
		if (args.length > 2) {
			jp.setPath(args[2]);
		}
		if (args.length > 1) {
			jp.setName(args[1]);
		}
		return jp;
	}
}
