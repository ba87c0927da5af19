/*
 * Checked exception whose message constructor prefixes the text with the translated JOB_EXCEPTION
 * label and a colon.
 */
package ru.dorroria.xjob.job;

import ru.telbeza.utils.Translator;

public class JobException extends Exception {
    public JobException() {
        super("JobException");
    }

    public JobException(String message) {
        super(Translator.translateJobEditor("JOB_EXCEPTION") + ": " + message);
    }
}
