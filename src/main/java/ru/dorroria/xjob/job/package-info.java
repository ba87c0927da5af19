/**
 * Sets the XML namespace that JAXB applies to this package's mapped classes.
 */
@XmlSchema(namespace = "ru.dorroria.xjob.job")
package ru.dorroria.xjob.job;

import javax.xml.bind.annotation.XmlSchema;
