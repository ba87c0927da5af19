package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import javax.swing.text.BadLocationException;

import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;

/**
 * Visualizer of JobEditor syntax elements
 * 
 */
public class JSTextSyntax extends JSTextVisualizer {
    /**
     * Direction in which focus is passed on: negative to the preceding element,
     * positive to the following one, zero keeps it here
     */
    private final int focusShift;

    /**
     * Constructor of syntactic elements without content
     * 
     * @param parent
     *            parent for this JSTextVisualizer
     * @param focusShift
     *            direction in which focus is passed on
     */
    public JSTextSyntax(final JSTextVisualizer parent, final int focusShift) {
        super(parent);
        this.focusShift = focusShift;
    }

    /**
     * Constructor of syntactic elements
     * 
     * @param parent
     *            parent for this JSTextVisualizer
     * @param focusShift
     *            direction in which focus is passed on
     * @param content
     *            the content of this JSTextVisualizer element
     */
    public JSTextSyntax(final JSTextVisualizer parent, final int focusShift, final String content) {
        super(parent);
        this.focusShift = focusShift;
        try {
            this.getDocument().insertString(this.getStartOffset(), content, null);
        } catch (final BadLocationException ble) {
            System.err.println(ble.getMessage() + " - " + ble.offsetRequested());
            ble.printStackTrace();
        }
        this.setLength(content.length());
        setOwnStyle(document.getColour(JSTextColour.MiscellaneousColour), null, null);
    }

    /**
     * Constructor of syntactic elements
     * 
     * @param parent
     *            parent for this JSTextVisualizer
     * @param focusShift
     *            direction in which focus is passed on
     * @param content
     *            the content of this JSTextVisualizer element
     * @param index
     *            position of this element in its parent
     */
    public JSTextSyntax(final JSTextVisualizer parent, final int focusShift, final String content,
            final int index) {
        super(parent, index);
        this.focusShift = focusShift;
        try {
            this.getDocument().insertString(parent.getElement(index).getStartOffset(), content,
                    null);
        } catch (final BadLocationException ble) {
            System.err.println(ble.getMessage() + " - " + ble.offsetRequested());
            ble.printStackTrace();
        }
        this.setLength(content.length());
        setOwnStyle(document.getColour(JSTextColour.MiscellaneousColour), null, null);
    }

    @Override
    public JSTextVisualizer assignFocus() {
        JSTextVisualizer vis = null;
        if (focusShift < 0) {
            vis = document.getJobElement().getCharacterElement(getStartOffset() - 1);
        } else if (focusShift > 0) {
            vis = document.getJobElement().getCharacterElement(getEndOffset() + 1);
        }
        return vis == null ? super.assignFocus() : vis.assignFocus();
    }
}
