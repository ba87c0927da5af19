/*
 * Draws a small filled triangle pointing north, south, east or west, centred in an icon of the
 * given size. When asButton is set and the host is a CustomIconCheckBox, it instead paints a
 * shared JButton that carries this icon and copies the check box's background, pressed, armed and
 * enabled state. The triangle's vertices are computed once in the constructor and reused on each
 * paint. Four ready-made black arrows, 18x18 with an 8-pixel side, are provided as constants.
 */
package ru.dorroria.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JButton;

public class ArrowIcon implements Icon {
    
    /** Стрелка направлена вверх */
    public static final int NORTH = 1;
    /** Стрелка направлена вниз */
    public static final int SOUTH = 5;
    /** Стрелка направлена вправо */
    public static final int EAST = 3;
    /** Стрелка направлена влево */
    public static final int WEST = 7;

    // треугольник
    private static final int POINT_COUNT = 3;

    /**
     * One static button is shared by every ArrowIcon and reconfigured before each use, so painting
     * must stay on the Swing event thread.
     */
    private static final JButton button = new JButton();
    /** Простая черная стрелка вверх */
    public static final ArrowIcon SIMPLE_NORTH_ICON = new ArrowIcon(18, 18, 8, NORTH, Color.BLACK, false);
    /** Простая черная стрелка вниз */
    public static final ArrowIcon SIMPLE_SOUTH_ICON = new ArrowIcon(18, 18, 8, SOUTH, Color.BLACK, false);
    /** Простая черная стрелка вправо */
    public static final ArrowIcon SIMPLE_EAST_ICON = new ArrowIcon(18, 18, 8, EAST, Color.BLACK, false);
    /** Простая черная стрелка влево */
    public static final ArrowIcon SIMPLE_WEST_ICON = new ArrowIcon(18, 18, 8, WEST, Color.BLACK, false);

    private final int width;
    private final int height;
    private final Color color;
    private final boolean asButton;
    /**
     * Vertex coordinates are relative to the icon's top-left corner; paintIcon moves the origin to
     * (x, y) before drawing.
     */
    private final int[] xpoints = new int[POINT_COUNT];
    private final int[] ypoints = new int[POINT_COUNT];
    
    /**
     * arrowSide is the length of the triangle's base. The tip lies arrowSide/2 from the base: a
     * sixth of the side falls on the base's side of the centre and a third on the tip's side. A
     * direction other than the four constants leaves every vertex at 0, so nothing visible is
     * drawn.
     */
    public ArrowIcon(int iconWidth, int iconHeight, int arrowSide, int arrowDirection, Color arrowColor, boolean asButton) {

        this.width = iconWidth;
        this.height = iconHeight;
        this.color = arrowColor;
        this.asButton = asButton;

        float fwidth = (float) width;
        float fheight = (float) height;

        if (arrowDirection == NORTH) {
            // For SIMPLE_NORTH_ICON (18x18, side 8) the base runs from (5,10) to (13,10) and the
            // tip is at (9,6).
            xpoints[0] = Math.round(fwidth / 2 - arrowSide / 2.0F);
            ypoints[0] = Math.round(fheight / 2 + arrowSide / 6.0F);
            xpoints[1] = Math.round(fwidth / 2 + arrowSide / 2.0F);
            ypoints[1] = Math.round(fheight / 2 + arrowSide / 6.0F);
            xpoints[2] = Math.round(fwidth / 2);
            ypoints[2] = Math.round(fheight / 2 - arrowSide / 3.0F);
        }

        else if (arrowDirection == SOUTH) {
            xpoints[0] = Math.round(fwidth / 2 - arrowSide / 2.0F);
            // The extra -1 moves the south and east triangles one pixel up or left compared with
            // north and west; for 18x18 with side 8, the south base is at y=7 and its tip at y=11.
            ypoints[0] = Math.round(fheight / 2 - arrowSide / 6.0F - 1);
            xpoints[1] = Math.round(fwidth / 2 + arrowSide / 2.0F);
            ypoints[1] = Math.round(fheight / 2 - arrowSide / 6.0F - 1);
            xpoints[2] = Math.round(fwidth / 2);
            ypoints[2] = Math.round(fheight / 2 + arrowSide / 3.0F - 1);
        }
        
        else if (arrowDirection == EAST) {
            xpoints[0] = Math.round(fwidth / 2 - arrowSide / 6.0F - 1);
            ypoints[0] = Math.round(fheight / 2 + arrowSide / 2.0F);
            xpoints[1] = Math.round(fwidth / 2 - arrowSide / 6.0F - 1);
            ypoints[1] = Math.round(fheight / 2 - arrowSide / 2.0F);
            xpoints[2] = Math.round(fwidth / 2 + arrowSide / 3.0F - 1);
            ypoints[2] = Math.round(fheight / 2);
        }
        
        else if (arrowDirection == WEST) {
            xpoints[0] = Math.round(fwidth / 2 + arrowSide / 6.0F);
            ypoints[0] = Math.round(fheight / 2 + arrowSide / 2.0F);
            xpoints[1] = Math.round(fwidth / 2 + arrowSide / 6.0F);
            ypoints[1] = Math.round(fheight / 2 - arrowSide / 2.0F);
            xpoints[2] = Math.round(fwidth / 2 - arrowSide / 3.0F);
            ypoints[2] = Math.round(fheight / 2);
        }        
    }
    
    /**
     * Возвращает высоту иконки.
     *
     * @return Высота иконки.
     */
    @Override
    public int getIconHeight() {
        return height;
    }    

    /**
     * Возвращает ширину иконки.
     *
     * @return Ширина иконки.
     */
    @Override
    public int getIconWidth() {
        return width;
    }

    /**
     * Рисует иконку
     *
     * @param c Компонента, на которой рисуется иконка.
     * @param g Полотно для рисования.
     * @param x Отступ слева для иконки.
     * @param y Отступ сверху для иконки.
     */
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        
        g.translate(x, y);
        Color gColor = g.getColor();
        
        // The c != button check stops recursion: button.paint draws this icon again with the
        // button as the component, and that call falls through to the plain triangle branch.
        if (asButton && c != button && c instanceof CustomIconCheckBox) {
            CustomIconCheckBox checkBox = (CustomIconCheckBox) c;
            button.setIcon(this);
            button.setBackground(checkBox.getIconBackground());
            button.setOpaque(checkBox.isOpaque());
            button.setSize(width, height);
            // Copying pressed and armed makes the button look pushed while the check box is being
            // clicked.
            button.getModel().setPressed(checkBox.getModel().isPressed());
            button.getModel().setArmed(checkBox.getModel().isArmed());
            button.setEnabled(checkBox.isEnabled());

            button.paint(g);
        }

        else {
            // A disabled host gets a gray arrow whatever color was configured.
            g.setColor(c.isEnabled() ? color : Color.GRAY);
            g.fillPolygon(xpoints, ypoints, POINT_COUNT);
            // The outline is drawn after the fill so the edge pixels are painted too.
            g.drawPolygon(xpoints, ypoints, POINT_COUNT);
        }

        // Restoring the color and the origin leaves the Graphics as it was received, so the
        // caller's later painting is unaffected.
        g.setColor(gColor);      
        g.translate(-x, -y);
    }
}
