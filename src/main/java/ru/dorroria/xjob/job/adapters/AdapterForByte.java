/*
 * Converts between XML text and a Byte with DatatypeConverter; JAXB calls unmarshal on read and
 * marshal on write.
 */
package ru.dorroria.xjob.job.adapters;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
  * used in reading/writing .xjob files
  */

public class AdapterForByte extends XmlAdapter<String,Byte> {

	@Override
	public Byte unmarshal(String value) {
		return javax.xml.bind.DatatypeConverter.parseByte(value);
	}

	@Override
	public String marshal(Byte value) {
		return javax.xml.bind.DatatypeConverter.printByte(value);
	}

}
