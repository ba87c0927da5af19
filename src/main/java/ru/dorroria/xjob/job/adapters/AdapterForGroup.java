/*
 * Lets JAXB store a DtGroup as a link string, using JobReader.parseLinkToDtGroup on read and
 * JobReader.printLinkToDtObject, which the other dictionary adapters share, on write.
 */
package ru.dorroria.xjob.job.adapters;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import ru.dorroria.dict.DtGroup;
import ru.dorroria.xjob.job.JobReader;

/**
  * used in reading/writing .xjob files
  */

public class AdapterForGroup extends XmlAdapter<String,DtGroup> {
    @Override
    public DtGroup unmarshal(String value) {
		return JobReader.parseLinkToDtGroup(value);
    }

    @Override
    public String marshal(DtGroup value) {
		return JobReader.printLinkToDtObject(value);
    }
}
