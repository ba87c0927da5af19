/*
 * Lets JAXB store a DtOption as a link string, using JobReader.parseLinkToDtOption on read and the
 * shared JobReader.printLinkToDtObject on write.
 */
package ru.dorroria.xjob.job.adapters;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import ru.dorroria.dict.DtOption;
import ru.dorroria.xjob.job.JobReader;

/**
  * used in reading/writing .xjob files
  */

public class AdapterForOption extends XmlAdapter<String, DtOption> {
    @Override
    public DtOption unmarshal(String value) {
		return JobReader.parseLinkToDtOption(value);
    }

    @Override
    public String marshal(DtOption value) {
		return JobReader.printLinkToDtObject(value);
    }
}
