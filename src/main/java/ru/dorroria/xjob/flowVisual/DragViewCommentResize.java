/*
 * Drag state for resizing a comment box by its handle. The dragged rectangle is a 20x20 area
 * around the cursor, and paint previews the box from its fixed left edge to the cursor at the
 * box's current height.
 */
package ru.dorroria.xjob.flowVisual;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import ru.dorroria.xjob.job.JobCommentBox;

/**
 * Используется для определения параметров, которые определяют изменение размера комментария.
 */
class DragViewCommentResize extends DragView {
	private static final int VIRTUAL_WIDTH = 20;
	private static final int VIRTUAL_HEIGHT = 20;

	private final JobCommentBox commentBox;

	/**
	 * 
	 * @param commentBox
	 *            Блок комментария, размеры которого изменяются.
	 */
	DragViewCommentResize(JobCommentBox commentBox) {
		this.commentBox = commentBox;
	}

	@Override
	Point getDragCenter() {
		return new Point(getCursorX(), getCursorY());
	}

	@Override
	Rectangle getDraggedRect() {
		return new Rectangle(getCursorX() - VIRTUAL_WIDTH / 2, getCursorY() - VIRTUAL_HEIGHT / 2,
				VIRTUAL_WIDTH, VIRTUAL_HEIGHT);
	}

	@Override
	void paint(Graphics2D g2, FlowLayoutView layoutView) {
		g2.setColor(Color.GRAY);
		int x = layoutView.getX(commentBox.getX());
		int y = layoutView.getY(commentBox.getY());
		// Clamped at zero when the cursor passes left of the box; e.g. a box at x 50 with the
		// cursor at 180 draws 130 wide.
		int width = Math.max(0, getCursorX() - x);
		// The height is measured at the box's current width, not the preview width. drawRect
		// covers height + 1 rows, hence height - 1.
		int height = layoutView.getCommentBoxView().getHeight(commentBox);
		g2.drawRect(x, y, width, height - 1);
	}

	JobCommentBox getCommentBox() {
		return commentBox;
	}

	public String toString() {
		return "x = " + getCursorX() + ", y = " + getCursorY() + ", box = " + commentBox;
	}
}
