/*
 * Draws a small return-arrow glyph ending at a given point (x0, y0), and hit-tests a point against
 * it. The glyph is a vertical stub rising 12 px, a 225-degree loop arc, and a 45-degree diagonal
 * with an arrowhead stopping just up-left of the point. All geometry comes from constants derived
 * from a 45-degree return angle.
 */
package ru.dorroria.xjob.flowVisual;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;

public class FlowReturnArrow {
       
    // параметры рисования
    private final static double RETURN_ANGLE = Math.PI / 4;
    /**
     * 180 + 45 = 225 degrees of sweep, so an arc starting at the east point ends on the 45-degree
     * down-left diagonal where the return segment begins.
     */
    private final static int ARC_ANGLE = 180 + (int)Math.round(RETURN_ANGLE * 180 / Math.PI);
    private final static double SIN_RETURN_ANGLE = Math.sin(RETURN_ANGLE);
    private final static double COS_RETURN_ANGLE = Math.cos(RETURN_ANGLE);
    private final static int STRAIGHT_LENGTH = 12;
    /**
     * 12 * tan(22.5°) ≈ 4.97 rounds to 5, giving a diameter of 10.
     */
    private final static int ARC_RADIUS = (int)Math.round(STRAIGHT_LENGTH * Math.tan(RETURN_ANGLE / 2));
    private final static int ARC_DIAMETER = 2 * ARC_RADIUS;
    private final static int POINT_RADIUS = 2;
    private final static int TIP_LENGTH = 5;
    private final static double TIP_ANGLE = RETURN_ANGLE / 2;
    private final static Stroke USUAL_STROKE = new BasicStroke();
    private final static Stroke BOLD_STROKE = new BasicStroke(2);
    
    // проверяет, находится ли точка возле кривой возвратной стрелки, координаты которой заданы
    static boolean isPointNear(Point p, int x0, int y0) {
        // прямоугольник, ограничивающий кривую возвратной стрелки
        int xArc = x0 - ARC_DIAMETER;
        // With radius 5 the box top is y0-17, so the circle centre is (x0-5, y0-12) and its east
        // point coincides with the top of the straight stub.
        int yArc = y0 - STRAIGHT_LENGTH - ARC_RADIUS;
        // The hit area spans x0-12..x0-2 and y0-17..y0-2 (width 10, height 15); Rectangle.contains
        // excludes the right and bottom edges.
        Rectangle smallRect = new Rectangle(xArc - POINT_RADIUS, yArc, ARC_DIAMETER,
                STRAIGHT_LENGTH + ARC_RADIUS - POINT_RADIUS);
        return smallRect.contains(p);
    }

    // рисует возвратную стрелку, оканчивающуюся точкой с координатами -- возможно, жирную
    static void draw(Graphics2D g2, int x0, int y0, boolean bold) {
        if(!bold)
            draw(g2, x0, y0, Color.BLACK, new BasicStroke(1));
        else {      // жирная стрелка с тенью
            // The two light-gray thick passes, one shifted down a pixel, form a shadow; the gray
            // thin passes offset down and left thicken it, and the black pass comes last so it
            // stays on top.
            draw(g2, x0, y0, Color.LIGHT_GRAY, BOLD_STROKE);
            draw(g2, x0, y0 + 1, Color.LIGHT_GRAY, BOLD_STROKE);
            draw(g2, x0, y0 + 1, Color.GRAY, USUAL_STROKE);
            draw(g2, x0 - 1, y0, Color.GRAY, USUAL_STROKE);
            draw(g2, x0, y0, Color.BLACK, USUAL_STROKE);
        }
    }
    
    // рисует возвратную стрелку заданным цветом и стилем пера, соблюдая смысл координат
    private static void draw(Graphics2D g2, int x0, int y0, Color color, Stroke stroke) {
        // The caller's stroke and colour are saved here and restored at the end, so the shared
        // Graphics2D is left as it was found.
        Stroke oldStroke = g2.getStroke();
        g2.setStroke(stroke);
        Color oldColor = g2.getColor();
        g2.setColor(color);

        // прямую часть
        g2.drawLine(x0, y0, x0, y0 - STRAIGHT_LENGTH);
        // дугу: сначала прямоугольник, охватывающий окружность
        int xArc = x0 - ARC_DIAMETER;
        int yArc = y0 - STRAIGHT_LENGTH - ARC_RADIUS;
        // Sweeping 225 degrees counterclockwise from east ends near (x0-8.5, y0-8.5).
        g2.drawArc(xArc, yArc, ARC_DIAMETER, ARC_DIAMETER, 0, ARC_ANGLE);
        // оконечность
        int xArrowBegin = x0 - (int)Math.round(STRAIGHT_LENGTH * SIN_RETURN_ANGLE);
        // This gives (x0-8, y0-8), next to where the arc ends.
        int yArrowBegin = y0 - (int)Math.round(STRAIGHT_LENGTH * COS_RETURN_ANGLE);
        int xArrowEnd = x0 - (int)Math.round(POINT_RADIUS * SIN_RETURN_ANGLE) - POINT_RADIUS; 
        // This gives (x0-3, y0-3), so the tip stops short of the point itself.
        int yArrowEnd = y0 - (int)Math.round(POINT_RADIUS * COS_RETURN_ANGLE) - POINT_RADIUS;
        g2.drawLine(xArrowBegin, yArrowBegin, xArrowEnd, yArrowEnd);
        // стрелка конца оконечности
        int xTip1 = xArrowEnd - (int)Math.round(TIP_LENGTH * Math.sin(TIP_ANGLE));
        // round(5·sin 22.5°)=2 and round(5·cos 22.5°)=5 put the first barb at (x0-5, y0-8).
        int yTip1 = yArrowEnd - (int)Math.round(TIP_LENGTH * Math.cos(TIP_ANGLE));
        int xTip2 = xArrowEnd - (int)Math.round(TIP_LENGTH * Math.sin(RETURN_ANGLE + TIP_ANGLE));
        // The second barb lands at (x0-8, y0-5), mirroring the first across the diagonal.
        int yTip2 = yArrowEnd - (int)Math.round(TIP_LENGTH * Math.cos(RETURN_ANGLE + TIP_ANGLE));
        g2.drawLine(xTip1, yTip1, xArrowEnd, yArrowEnd);
        g2.drawLine(xTip2, yTip2, xArrowEnd, yArrowEnd);
        
        // возвращаем стиль
        g2.setStroke(oldStroke);
        g2.setColor(oldColor);
    }

}
