/*
 * Converts between XML text and a Short with DatatypeConverter; JAXB calls unmarshal on read and
 * marshal on write.
 */
package ru.dorroria.xjob.job.adapters;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
  * used in reading/writing .xjob files
  */

public class AdapterForShort extends XmlAdapter<String,Short> {

	@Override
	public Short unmarshal(String value) {
		return javax.xml.bind.DatatypeConverter.parseShort(value);
	}

	@Override
	public String marshal(Short value) {
		return javax.xml.bind.DatatypeConverter.printShort(value);
	}

}
