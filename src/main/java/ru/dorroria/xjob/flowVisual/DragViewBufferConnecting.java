/*
 * Drag state while a connection is drawn out of a buffer. It paints a line from that buffer's
 * point to the cursor. As the cursor moves, the buffer under it is selected as a drop target only
 * if its type differs from the dragged buffer's.
 */
package ru.dorroria.xjob.flowVisual;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import ru.dorroria.xjob.job.JobBufferable;

class DragViewBufferConnecting extends DragView {
	/**
	 * The dragged rectangle is a fixed 20x20 area centred on the cursor.
	 */
	private static final int VIRTUAL_WIDTH = 20;
	private static final int VIRTUAL_HEIGHT = 20;

	private final JobBufferable connectingBuffer;

	DragViewBufferConnecting(JobBufferable connectingBuffer) {
		this.connectingBuffer = connectingBuffer;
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
		Point bp = layoutView.getBufferPoint(connectingBuffer);
		g2.setColor(Color.BLACK);
		g2.drawLine(bp.x, bp.y, getCursorX(), getCursorY());
	}

	JobBufferable getConnectingBuffer() {
		return connectingBuffer;
	}

	@Override
	void setCursorLocation(FlowLayoutView layoutView, int cursorX, int cursorY) {
		// An unchanged position skips the buffer lookup and the selection update.
		if (getCursorX() == cursorX && getCursorY() == cursorY) {
			return;
		}
		super.setCursorLocation(layoutView, cursorX, cursorY);
		JobBufferable buffer = layoutView.getBufferWithPointAt(new Point(cursorX, cursorY));
		// e.g. a buffer of the same type as the dragged one clears the selection, so it is never
		// shown as a target.
		if (buffer != null && buffer.getType() != connectingBuffer.getType()) {
			layoutView.setSelectedBuffer(buffer);
		} else {
			layoutView.setSelectedBuffer(null);
		}
	}

	public String toString() {
		return "x = " + getCursorX() + ", y = " + getCursorY() + ", connectingBuffer = " + connectingBuffer;
	}
}
