/*
 * Draws fold marks in a narrow column beside the text and folds or unfolds lines on a click. A
 * click's y coordinate becomes a line index, and toggle asks the buffer to expand or collapse that
 * line; the editor is repainted only when the buffer reports a change. The paint method draws just
 * the lines inside the clip rectangle.
 */
package ru.dorroria.xjob.visualizers.text;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import ru.dorroria.xjob.visualizers.text.buffer.Buffer;
import ru.dorroria.xjob.visualizers.text.buffer.Line;

/**
 * Поле свёртки: у строк, под которыми можно спрятать текст, рисуется знак "-"
 * (свёрнутые - "+"); щелчок сворачивает или разворачивает строки.
 */
public class FoldingPane extends AbstractPane {

	private static final long serialVersionUID = 1L;

	/**
	 * Размер знака свёртки
	 */
	private static final int MARK_SIZE = 8;

	private final Color markColor = new Color(128, 128, 128);

	/**
	 * Конструктор
	 * @param editor ссылка на редактор
	 */
	public FoldingPane(Editor editor) {
		super(editor);
		// With MARK_SIZE 8 the column is 14 px wide, so paint centres the mark at left = (14 - 8)
		// / 2 = 3.
		width = MARK_SIZE + 6;
		height = MARK_SIZE;
		setBackground(Color.WHITE);
		setCursor(new Cursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// A click below the last line gives -1, which getLineByIndex turns into null, so
				// toggle does nothing.
				toggle(getLineIndex(event.getY()));
			}
		});
	}

	/**
	 * Свернуть или развернуть строки под строкой index.
	 */
	private void toggle(int index) {
		Line line = getLineByIndex(index);
		if (line == null)
			return;
		Buffer buffer = getBuffer();
		boolean changed;
		// The collapsed state is checked first, so a folded line can still be unfolded even if
		// canCollapse is false for it.
		if (line.isCollapsed())
			changed = buffer.expand(index);
		else if (line.canCollapse())
			changed = buffer.collapse(index);
		else
			return;
		if (changed)
			editor.repaint();
	}

	@Override
	protected void paint(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(getBackground());
		graphics.fillRect(x, y, width, height);

		int startLine = getLineIndex(y);
		// A clip that starts below the text falls back to the last line; for an empty buffer both
		// ends are -1 and the loop never runs.
		if (startLine == -1)
			startLine = getLastLineIndex();
		int stopLine = getLineIndex(y + height);
		if (stopLine == -1)
			stopLine = getLastLineIndex();

		final int lineHeight = getLineHeight();
		// This centres the mark vertically, e.g. lineHeight 16 gives shift 4.
		final int shift = (lineHeight - MARK_SIZE) / 2;
		final int left = (this.width - MARK_SIZE) / 2;

		for (int i = Math.max(0, startLine); i <= stopLine; ++i) {
			Line line = getLineByIndex(i);
			if (line == null || (!line.canCollapse() && !line.isCollapsed()))
				continue;
			int top = 1 + i * lineHeight + shift;
			graphics.setColor(getBackground());
			graphics.fillRect(left, top, MARK_SIZE, MARK_SIZE);
			graphics.setColor(markColor);
			graphics.drawRect(left, top, MARK_SIZE, MARK_SIZE);
			// The horizontal bar alone is "-"; a collapsed line also gets the vertical bar, which
			// makes "+".
			graphics.drawLine(left + 2, top + MARK_SIZE / 2, left + MARK_SIZE - 2, top + MARK_SIZE / 2);
			if (line.isCollapsed())
				graphics.drawLine(left + MARK_SIZE / 2, top + 2, left + MARK_SIZE / 2, top + MARK_SIZE - 2);
		}
	}
}
