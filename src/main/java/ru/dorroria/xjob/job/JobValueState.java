/*
 * Defines three job value states, each bound to an XML string by JAXB annotations; value() returns
 * that string and fromValue maps a string back to its constant.
 */
package ru.dorroria.xjob.job;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * JobValue state.
 */
@XmlEnum
public enum JobValueState implements Comparable<JobValueState> {
    /** JobValue enabled state. */
    @XmlEnumValue(value = "Enabled")
    ENABLED("Enabled"),
    /** JobValue mandatory state. */
    @XmlEnumValue(value = "Mandatory")
    MANDATORY("Mandatory"),
    /** JobValue disabled state. */
    @XmlEnumValue(value = "Disabled")
    DISABLED("Disabled");

    private final String value;
    
    JobValueState(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static JobValueState fromValue(String v) {
        // Matching is exact and case-sensitive, so "enabled" finds nothing; a null or unmatched
        // string falls through to the exception.
        for (JobValueState c: JobValueState.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
