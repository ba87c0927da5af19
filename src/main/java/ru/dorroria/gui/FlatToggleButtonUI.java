/*
 * A Swing UI delegate that keeps toggle buttons flat until they are used. A button that is neither
 * pressed nor selected is painted with the panel background and no border, and gets a
 * focus-colored line border while the mouse is over it. Pressed or selected buttons get the usual
 * button border and standard Metal painting. One shared instance serves all buttons.
 */
package ru.dorroria.gui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.metal.MetalToggleButtonUI;

/**
 * ToggleButton без заливки поверхности
 */
public class FlatToggleButtonUI extends MetalToggleButtonUI {

    /**
     * Created on first request without synchronization, so getInstance must be called from one
     * thread (the event thread) to get a single instance.
     */
    private static FlatToggleButtonUI instance = null;
    /**
     * Colors and borders are read from UIManager when the instance is created, so a later
     * look-and-feel change does not reach them.
     */
    private final Color background = new Color(UIManager.getColor("Panel.background").getRGB());
    private final Border usualBorder = UIManager.getBorder("Button.border");
    private final Border rolloverBorder = BorderFactory.createLineBorder(UIManager.getColor("Button.focus"));
    
    /**
     * Возвращает экземпляр класса
     */
    public static FlatToggleButtonUI getInstance() {
        
        if (instance == null) {
            instance = new FlatToggleButtonUI();
        }
        
        return instance;
    }

    /**
     * Оверрайд родительского метода, не закрашивающий кнопку
     *
     * @param g Объект для рисования
     * @param c Перерисовываемая компонента
     */
    @Override
    public void update(Graphics g, JComponent c) {
        
        AbstractButton b = (AbstractButton)c;
        
        if (b.getModel().isPressed() || b.getModel().isSelected()) {       
            b.setBorder(usualBorder);        
            super.update(g, c);
            
        } else {
            // The button's own background is swapped for the panel color only for this paint and
            // restored straight after, so getBackground still returns the caller's color.
            Color cc = b.getBackground();
            b.setBackground(background);     
            
            if (b.getModel().isRollover()) {
                b.setBorder(rolloverBorder);
            } else {
                // Having no border at rest makes the button blend into the panel.
                b.setBorder(null);
            }
            
            super.update(g, c);
            b.setBackground(cc);
        }
    }    
}
