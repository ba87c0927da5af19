/*
 * Keeps a StringBuilder as plain XML text: marshal writes its current contents, and unmarshal
 * builds a new builder from the string.
 */
package ru.dorroria.xjob.job.adapters;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class AdapterForStringBuilder extends XmlAdapter<String,StringBuilder> {

	@Override
	public String marshal(StringBuilder v) throws Exception {
		return v.toString();
	}

	@Override
	public StringBuilder unmarshal(String v) throws Exception {
		return new StringBuilder(v);
	}

}
