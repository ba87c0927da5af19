/*
 * Paints a small downward arrow for one switch. It draws a filled, outlined arrowhead in the
 * switch's colour, a shaft that fades to transparent towards the top, and the switch number beside
 * the tip. All coordinates come from the size constants, counted from the top-left corner of the
 * given bounds.
 */
package ru.dorroria.xjob.flowVisual;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class SwitchArraw {

	static final int WIDTH = 4;
	static final int HEIGHT = 20;
	static final int TIP_HEIGHT = 5;
	static final int TIP_D = 3;
	static final int RECT_WIDTH = 10;
	private static final Font VALUE_FONT = new Font("Dialog", Font.PLAIN, 10);

	/**
	 * Relative to the bounds (x, y), points 0 to 6 form the head: (3,15), (0,12), (0,15), (5,20),
	 * (10,15), (10,12), (7,15), with the tip at (5,20). Points 8 and 7, at (3,0) and (7,0), are
	 * the top ends of the shaft edges.
	 */
	void paint(Graphics2D g2, Rectangle arrowBounds, short switchNumber) {
		int xPoints[] = new int[9];
		xPoints[8] = arrowBounds.x + TIP_D;
		xPoints[0] = xPoints[8];
		xPoints[1] = xPoints[0] - TIP_D;
		xPoints[2] = xPoints[1];
		xPoints[3] = xPoints[8] + WIDTH / 2;
		xPoints[4] = xPoints[8] + WIDTH + TIP_D;
		xPoints[5] = xPoints[4];
		xPoints[6] = xPoints[8] + WIDTH;
		xPoints[7] = xPoints[8] + WIDTH;

		int yPoints[] = new int[9];
		yPoints[8] = arrowBounds.y;
		yPoints[0] = yPoints[8] + HEIGHT - TIP_HEIGHT;
		yPoints[1] = yPoints[0] - TIP_D;
		yPoints[2] = yPoints[1] + TIP_D;
		yPoints[3] = yPoints[8] + HEIGHT;
		yPoints[4] = yPoints[2];
		yPoints[5] = yPoints[1];
		yPoints[6] = yPoints[0];
		yPoints[7] = yPoints[8];


		Color color = FlowSwitchesList.getSwitchColor(switchNumber);

		// The fill and the outline use only the first seven points, the head; points 7 and 8 serve
		// the shaft below.
		g2.setColor(color);
		// fill arrow
		g2.fillPolygon(xPoints, yPoints, 7);

		g2.setColor(color.darker());
		// draw arrow contour
		g2.drawPolyline(xPoints, yPoints, 7);

		// draw arrow line gradient
		g2.setPaint(new GradientPaint(xPoints[0] + 2, yPoints[0], color, xPoints[8] + 2, yPoints[8], new Color(color.getRed(), color.getGreen(), color.getBlue(), 0)));
		// The shaft is a 4 by 15 rectangle whose gradient is opaque where it meets the head and
		// transparent at the top.
		g2.fillRect(xPoints[0], yPoints[8], WIDTH, HEIGHT - TIP_HEIGHT);

		// draw arrow contour gradient
		color = color.darker();
		g2.setPaint(new GradientPaint(xPoints[0] + 2, yPoints[0], color, xPoints[8] + 2, yPoints[8], new Color(color.getRed(), color.getGreen(), color.getBlue(), 0)));
		g2.drawLine(xPoints[8], yPoints[8], xPoints[0], yPoints[0]);
		g2.drawLine(xPoints[7], yPoints[7], xPoints[6], yPoints[6]);

		// draw switch number
		String strNumber = String.valueOf(switchNumber);
		int w = g2.getFontMetrics(VALUE_FONT).stringWidth(strNumber);
		int h = g2.getFontMetrics(VALUE_FONT).getAscent();
		g2.setColor(Color.BLACK);
		g2.setFont(VALUE_FONT);
		// The text is right-aligned to the tip's x, with its baseline one ascent below the tip, so
		// it sits below and to the left of the arrow.
		int sx = xPoints[3] - w;
		int sy = yPoints[3] + h;
		g2.drawString(strNumber, sx, sy);
	}
}
