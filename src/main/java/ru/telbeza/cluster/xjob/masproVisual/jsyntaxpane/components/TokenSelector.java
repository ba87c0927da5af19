package ru.telbeza.cluster.xjob.masproVisual.jsyntaxpane.components;

import java.awt.Color;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

import jsyntaxpane.actions.ActionUtils;
import jsyntaxpane.components.SyntaxComponent;
import jsyntaxpane.util.Configuration;

/**
 * A jSyntaxPane SyntaxComponent to handle '|' as a text fragment marker in
 * automatically inserted fragments
 */
public class TokenSelector implements SyntaxComponent, CaretListener {

    /**
     * the {@link SimpleMarker} to use to mark selection tokens
     * Will be configured in the
     * {@link #install(javax.swing.JEditorPane)} method
     */
    private static SimpleMarker marker;

    public static class SimpleMarker extends DefaultHighlighter.DefaultHighlightPainter {

        public SimpleMarker(Color color) {
            super(color);
        }
    }

    /**
     * ensure all tokens delimited with | are inserted as selections, and the rest should be ignored
     */
    public static void insertMagicString(JTextComponent target, int dot, String toInsert) throws BadLocationException {
        // if the string has no '|' char, just insert it
        Document doc = target.getDocument();
        if (toInsert.indexOf('|') >= 0) {
            String insert = toInsert.replace("|", ""); // Remove selection markers for now
            doc.insertString(dot, insert, null);
            dot = target.getCaretPosition(); // the caret position after insertion
            // now find the '|' chars and automatically select them.
            // Since we removed the | from the inserted string, update pointers
            // correctly. For rhs, we must consider previous highlights
            int startAt, offset, offset2;
            offset = startAt = 0;
            int highlights = 0;
            // loop while "|" found in string starting at offset
            while ( (offset = toInsert.indexOf('|', startAt)) >= 0) {
                // look for the closing | char
                offset2 = toInsert.indexOf('|', offset + 1);
                int strLength = insert.length();
                if (offset2 > 0) {  // found a ending | char
                    Highlighter highlighter = target.getHighlighter();
                    highlighter.addHighlight(dot + offset - strLength - 2 * highlights,
                            dot + offset2 - strLength - 1 - 2 * highlights,
                            marker != null ? marker : new SimpleMarker(target.getSelectionColor()));
                    startAt = offset2 + 1;  // continue after last (next char from offset2)
                    highlights += 1;
                    if (highlights == 1)  // position carret if this is first highlight
                        target.setCaretPosition(dot + offset - strLength);
                } else {  // unpaired | char, nothing more to highlight
                    break;
                }

            }
        } else { // if no magic, just insert given string
            doc.insertString(dot, toInsert, null);
        }
    }  // EO InsertMagicString

    /**
     * Selects a marked token when the caret enters it and removes markers
     * left on other lines
     */
    @Override
    public void caretUpdate(CaretEvent e) {
        int pos = e.getDot();
        for(Highlighter.Highlight highlight: pane.getHighlighter().getHighlights()){
            if ((highlight.getPainter() instanceof SimpleMarker) && 
                    (highlight.getStartOffset() <= pos) && pos <= highlight.getEndOffset()) {

                if(current != highlight) {
                    current = highlight;
                    SwingUtilities.invokeLater(new Runnable(){
                        @Override
                        public void run(){
                            select(current);
                        }
                    });
                }
                return;
            }
        }
        current = null;
        try {
            int line = ActionUtils.getLineNumber(pane, pos);
            for(Highlighter.Highlight highlight : pane.getHighlighter().getHighlights()) {
                if((highlight.getPainter() instanceof SimpleMarker) &&
                    ActionUtils.getLineNumber(pane, highlight.getStartOffset()) != line)
                    pane.getHighlighter().removeHighlight(highlight);
            }                
        } catch (BadLocationException ble) {
            ble.printStackTrace();
        }
    }

    void select(Highlighter.Highlight hlt) {
        pane.setCaretPosition(hlt.getEndOffset());
        pane.getCaret().moveDot(hlt.getStartOffset());
    }

    private Highlighter.Highlight current = null;
    private JEditorPane pane;

    public void config(Configuration config) {
    }

    public void install(JEditorPane editor) {
        pane = editor;
        pane.addCaretListener(this);
        marker = new SimpleMarker(pane.getSelectionColor());
    }

    public void deinstall(JEditorPane editor) {
        pane.removeCaretListener(this);
    }
}
