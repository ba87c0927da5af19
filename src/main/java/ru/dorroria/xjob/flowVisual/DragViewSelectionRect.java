/*
 * Tracks a rubber-band selection drag by remembering the press point and the layout origin (x0,
 * y0) at that moment. The start point is then shifted by however far that origin has moved, so the
 * outline stays anchored to the same content. The black outline spans from the shifted start to
 * the current cursor. For drag-center and dragged-rect queries, only a fixed 20x20 box centred on
 * the cursor is reported, not the whole outline.
 */
package ru.dorroria.xjob.flowVisual;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

class DragViewSelectionRect extends DragView {
	private static final int VIRTUAL_WIDTH = 20;
	private static final int VIRTUAL_HEIGHT = 20;
	private final int startX;
	private final int startY;
	private final FlowLayoutView layoutView;

	private final int startLayoutX0;
	private final int startLayoutY0;

	DragViewSelectionRect(int x, int y, FlowLayoutView layoutView) {
		startX = x;
		startY = y;
		this.layoutView = layoutView;
		startLayoutX0 = layoutView.x0;
		startLayoutY0 = layoutView.y0;
	}

	@Override
	Point getDragCenter() {
		return new Point(getCursorX(), getCursorY());
	}

	@Override
	Rectangle getDraggedRect() {
		return new Rectangle(getCursorX() - VIRTUAL_WIDTH / 2, getCursorY() - VIRTUAL_HEIGHT / 2, VIRTUAL_WIDTH, VIRTUAL_HEIGHT);
	}

	@Override
	void paint(Graphics2D g2, FlowLayoutView layoutView) {
		g2.setColor(Color.BLACK);
		// Taking min for the corner and abs for the size lets the outline draw correctly whichever
		// direction the cursor moves from the start.
		g2.drawRect(Math.min(getCursorX(), getStartX()), Math.min(getCursorY(), getStartY()), Math.abs(getCursorX() - getStartX()),
				Math.abs(getCursorY() - getStartY()));
	}

	int getStartX() {
		// For example, startX 100 with x0 moving from 0 to -30 gives 70.
		return startX + (this.layoutView.x0 - startLayoutX0);
	}

	int getStartY() {
		return startY + (this.layoutView.y0 - startLayoutY0);
	}

	@Override
	public String toString() {
		return "x = " + getCursorX() + ", y = "
				+ getCursorY() + ", startX = " + startX + ", startY = " + startY;
	}
}
