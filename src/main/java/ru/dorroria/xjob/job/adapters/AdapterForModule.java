/*
 * Lets JAXB store a DtModule as a link string, using JobReader.parseLinkToDtModule on read and the
 * shared JobReader.printLinkToDtObject on write.
 */
package ru.dorroria.xjob.job.adapters;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import ru.dorroria.dict.DtModule;
import ru.dorroria.xjob.job.JobReader;

/**
  * used in reading/writing .xjob files
  */

public class AdapterForModule extends XmlAdapter<String,DtModule> {
    @Override
    public DtModule unmarshal(String value) {
		return JobReader.parseLinkToDtModule(value);
    }

    @Override
    public String marshal(DtModule value) {
		return JobReader.printLinkToDtObject(value);
    }
}
