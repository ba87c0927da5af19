/*
 * Accepts only inserted text that Integer.valueOf can parse, up to an optional maximum document
 * length, and beeps instead of applying any rejected insert or replace. Replacing with empty text,
 * which is a deletion, is always allowed.
 */
package ru.dorroria.gui;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class IntegerDocumentFilter extends DocumentFilter {
    
    /**
     * Maximum document length in characters; zero or a negative value means no limit.
     */
    private final int len;
    
    /**
     * Конструктор
     */
    public IntegerDocumentFilter(int len) {
        super();
        this.len = len;
    }

    /**
     * Вставить строку
     */
    @Override
    public void insertString(DocumentFilter.FilterBypass bypass, int offset, String text,
            AttributeSet attributes) throws BadLocationException {
        
        // Empty insertions are dropped silently, without a beep.
        if (text.length() > 0) {
            try {
                // Only the inserted piece is parsed, not the resulting text: "12" passes, "1a"
                // beeps, and a piece beyond the int range, such as "9999999999", also beeps.
                Integer.valueOf(text);
                
                if (len > 0 && bypass.getDocument().getLength() + text.length() > len) {
                    Toolkit.getDefaultToolkit().beep();
                } else {
                    super.insertString(bypass, offset, text, attributes);
                }
                
            } catch (NumberFormatException e) {
                Toolkit.getDefaultToolkit().beep();
            }
        }
    }
    
    /**
     * Заменить текст
     */
    @Override
    public void replace(DocumentFilter.FilterBypass bypass, int offset, int length, String text,
            AttributeSet attributes) throws BadLocationException {
        
        if (text.length() > 0) {
            try {
                Integer.valueOf(text);
                
                // The replaced length is subtracted: with len 4 and text "1234", selecting 2
                // characters and typing "56" gives 4+2-2=4, which is allowed.
                if (len > 0 && bypass.getDocument().getLength() + text.length() - length > len) {
                    Toolkit.getDefaultToolkit().beep();
                } else {
                    super.replace(bypass, offset, length, text, attributes);
                }
            } catch (NumberFormatException e) {
                Toolkit.getDefaultToolkit().beep();
            }
        } else {
            // Empty replacement text is a deletion, so it is neither parsed nor checked against
            // the length limit.
            super.replace(bypass, offset, length, text, attributes);
        }
    }
}
