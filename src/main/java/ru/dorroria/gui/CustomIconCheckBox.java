/*
 * A check box that switches between two given icons as its selected state changes, and that
 * carries an extra background color which ArrowIcon reads when it paints itself as a button. A
 * change listener installed in the constructor does the switch, so calling setSelected alone keeps
 * the icon in step.
 */
package ru.dorroria.gui;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CustomIconCheckBox extends JCheckBox {
    
    private final Icon iconSelected;
    private final Icon iconUnselected;
    /**
     * Starts as the check box's own background; setIconBackground repaints so a new color shows at
     * once.
     */
    private Color iconBackground;
    
    /**
     * Конструктор
     */
    public CustomIconCheckBox(Icon iconSelected, Icon iconUnselected) {
        
        super();
        this.iconSelected = iconSelected;
        this.iconUnselected = iconUnselected;
        iconBackground = getBackground();

        // The listener runs on every model change, including pressed and rollover changes, and
        // re-applies the icon that matches isSelected.
        addChangeListener(new ArrowCheckBoxChangeAdapter());
        setIcon(iconUnselected);
        setSelected(false);
        // Puts a 15-pixel gap between the icon and the text.
        setIconTextGap(15);
    }

    /**
     * Устанавливает цвет фона иконки
     */
    public void setIconBackground(Color color) {
        iconBackground = color;
        repaint();
    }
    
    /**
     * Возвращает цвет фона иконки
     */
    public Color getIconBackground() {
        return iconBackground;
    }

    /**
     * Адаптер для переключения иконок
     */
    class ArrowCheckBoxChangeAdapter implements ChangeListener {

        @Override
        public void stateChanged(ChangeEvent e) {
            
            CustomIconCheckBox chBox = (CustomIconCheckBox)e.getSource();
            if (chBox.isSelected()) {
                chBox.setIcon(iconSelected);
            } else {
                chBox.setIcon(iconUnselected);
            }
        }
    }
}
