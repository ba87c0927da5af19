package ru.telbeza.cluster.xjob.jsTextVisual.menus;

/**
 * Comment to separate sections in buffer menu
 */
public class JSBufferChoiceComment extends JSBufferChoice {

    /**
     * Constructor
     */
    public JSBufferChoiceComment(String text) {
        super(null, text);
        comment = true;
    }
}
