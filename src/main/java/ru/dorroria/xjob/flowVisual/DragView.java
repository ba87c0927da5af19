package ru.dorroria.xjob.flowVisual;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Представление перемещаемых объектов на графе потока заданий.
 */
abstract class DragView {
	private int cx = Integer.MIN_VALUE;
	private int cy = Integer.MIN_VALUE;
	ModuleCursorData cursorData;

	abstract Point getDragCenter();

	abstract Rectangle getDraggedRect();

	/**
	 * Отображение перемещаемого объекта.
	 * 
	 * @param g2
	 *            Дескриптор графического контекста.
	 * @param layoutView
	 *            Вид компоновки.
	 */
	abstract void paint(Graphics2D g2, FlowLayoutView layoutView);

	ModuleCursorData getCursor() {
		return cursorData;
	}

	void setCursor(ModuleCursorData cursor) {
		cursorData = cursor;
	}

	int getCursorX() {
		return cx;
	}

	int getCursorY() {
		return cy;
	}

	void setCursorLocation(FlowLayoutView layoutView, int cursorX, int cursorY) {
		cx = cursorX;
		cy = cursorY;
	}
}
