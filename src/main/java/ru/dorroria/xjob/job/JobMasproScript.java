/*
 * Holds one required script string, exposed as an XML attribute, inside a job's tree. Each real
 * change records an undoable replace and then sends a change event.
 */
package ru.dorroria.xjob.job;

import javax.xml.bind.annotation.XmlAttribute;

import ru.dorroria.xjob.job.undo.ReplaceCommand;

public class JobMasproScript extends JobObjectVisualizable {
    @XmlAttribute(name="value", required = true)
    private String value = "";

    public JobMasproScript() {
    }

    public JobMasproScript(Job parent, String value) {
        setParent(parent);
        setValue(value);
    }

    //================================================================//
    //=======     Variables access definition begins here     ========//
    //================================================================//

    public String getValue() {
        return value;
    }

    public void setValue(String newValue) {
        // Null or unchanged values return early, so a no-op adds no undo entry and fires no event.
        if(newValue == null || newValue.equals(getValue())) {
            return;
        }
        // The event is built before the assignment so it carries the old value, not the new one.
        JobEvent e = new JobEvent(this, JobEvent.Type.Maspro_Script_Changed, getValue());
        storeReplaceCommand(ReplaceCommand.Type.MasproScript, getValue(), newValue);
        value = newValue;

        //=== Send event that value is changed ===//
        sendEvent(e);
    }
}
