/*
 * Converts between XML text and a Long with DatatypeConverter; JAXB calls unmarshal on read and
 * marshal on write.
 */
package ru.dorroria.xjob.job.adapters;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
  * used in reading/writing .xjob files
  */

public class AdapterForLong extends XmlAdapter<String,Long> {

	@Override
	public Long unmarshal(String value) {
		return javax.xml.bind.DatatypeConverter.parseLong(value);
	}

	@Override
	public String marshal(Long value) {
		return javax.xml.bind.DatatypeConverter.printLong(value);
	}

}
