/*
 * Lets JAXB store a DtParameter as a link string, using JobReader.parseLinkToDtParameter on read
 * and the shared JobReader.printLinkToDtObject on write.
 */
package ru.dorroria.xjob.job.adapters;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import ru.dorroria.dict.DtParameter;
import ru.dorroria.xjob.job.JobReader;

/**
  * used in reading/writing .xjob files
  */

public class AdapterForParameter extends XmlAdapter<String,DtParameter> {
    @Override
    public DtParameter unmarshal(String value) {
		return JobReader.parseLinkToDtParameter(value);
    }

    @Override
    public String marshal(DtParameter value) {
		return JobReader.printLinkToDtObject(value);
    }
}
