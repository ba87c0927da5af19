/*
 * Error message attached to parse nodes, serialised by JAXB as a message attribute and shown with
 * an error icon.
 */
package ru.dorroria.xjob.parser;

import javax.xml.bind.annotation.XmlAttribute;

public class GSLError {
    @XmlAttribute
    protected String message;

    public GSLError() {
    }

    public GSLError(String message) {
        this.message = message;
    }

    public String message() {
        return message;
    }

    public String getImageName() {
        return "icons/error.png";
    }
}
