package ru.telbeza.cluster.xjob.jsTextVisual.menus;

import ru.dorroria.xjob.job.JobBufferable;

/**
 * Menu item that refers to a {@link JobBufferable}, with an optional
 * display text.
 */
public class JSBufferChoice extends JSAutoCompleteChoice {

    /**
     * The buffer that this menu item refers to
     */
    private final JobBufferable buffer;
    /**
     * An override display text, if any
     */
    private final String text;

    /**
     * Constructor.
     */
    public JSBufferChoice(JobBufferable b, String txt) {
        buffer = b;
        text = txt;
    }

    /**
     * Get content
     */
    public JobBufferable getBuffer() {
        return buffer;
    }

    /**
     * Represent this choice as a string on screen
     */
    public String toString() {
        return text == null ? buffer.getValue() : text;
    }
}
