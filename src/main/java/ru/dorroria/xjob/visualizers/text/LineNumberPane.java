/*
 * Draws a column of line numbers for a text editor. Each number is right-aligned, and the caret's
 * line is bold in the foreground colour while the other lines are grey. The width is recomputed
 * from the digit count at construction, on every preferred-size query and on every property
 * change. A change to the "font" property also makes the pane adopt the editor's new font.
 * Painting walks only the lines that fall inside the clip area.
 */
package ru.dorroria.xjob.visualizers.text;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ru.dorroria.xjob.visualizers.text.buffer.Buffer;

/**
 * Поле с номерами строк; номер строки с курсором выделяется.
 * Слушает свойства редактора, чтобы следовать за его шрифтом.
 */
public class LineNumberPane extends AbstractPane implements PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Отступы слева и справа от номера
	 */
	private static final int PADDING = 4;

	private final Color numberColor = new Color(140, 140, 140);
	private final Color separatorColor = new Color(214, 214, 214);

	/**
	 * Конструктор
	 * @param editor ссылка на редактор
	 */
	public LineNumberPane(Editor editor) {
		super(editor);
		setBackground(Color.WHITE);
		setForeground(Color.BLACK);
		updateWidth();
	}

	/**
	 * Подогнать ширину под число цифр в номере последней строки.
	 */
	private void updateWidth() {
		// Uses at least 1 line and at least 3 digits, so the column never shrinks below three
		// digits. With 50 lines, max(3, 2) gives 3 digits. With 1234 lines it gives 4 digits. At a
		// font width of 7, that is 4 * 7 + 2 * 4 = 36 pixels.
		int lines = Math.max(1, getLastLineIndex() + 1);
		int digits = Math.max(3, String.valueOf(lines).length());
		int w = digits * getFontWidth() + 2 * PADDING;
		// A new layout is requested only when the width really changes, so repeated calls with the
		// same line count cost nothing.
		if (w != width) {
			width = w;
			revalidate();
		}
	}

	@Override
	public Dimension getPreferredSize() {
		// The width is refreshed first, so the size returned already accounts for lines added or
		// removed since the last layout.
		updateWidth();
		return super.getPreferredSize();
	}

	@Override
	protected void paint(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(getBackground());
		graphics.fillRect(x, y, width, height);
		graphics.setColor(separatorColor);
		// One-pixel separator in the rightmost column of the pane.
		graphics.fillRect(getWidth() - 1, y, 1, height);

		// A -1 result means the position lies below the last line, so it is clamped to the last
		// line. If the start is still negative, nothing is drawn.
		int startLine = getLineIndex(y);
		if (startLine == -1)
			startLine = getLastLineIndex();
		int stopLine = getLineIndex(y + height);
		if (stopLine == -1)
			stopLine = getLastLineIndex();
		if (startLine < 0)
			return;

		Buffer buffer = getBuffer();
		// Line of the caret, or -1 when the buffer has no current position, in which case no
		// number is bold.
		int current = buffer.getCurrentPosition() == null ? -1 : buffer.getCurrentPosition().getLineIndex();

		Font font = getFont() != null ? getFont() : editor.getFont();
		Font bold = font.deriveFont(Font.BOLD);
		final int lineHeight = getLineHeight();
		final int ascent = getLineAscent();
		final int right = getWidth() - PADDING;

		for (int i = startLine; i <= stopLine; ++i) {
			String number = String.valueOf(i + 1);
			if (i == current) {
				graphics.setFont(bold);
				graphics.setColor(getForeground());
			} else {
				graphics.setFont(font);
				graphics.setColor(numberColor);
			}
			FontMetrics metrics = graphics.getFontMetrics();
			// The number is right-aligned by subtracting its width from the right edge. The
			// baseline is ascent + i * lineHeight, so with a line height of 16 and an ascent of
			// 12, line index 2 sits at y = 44.
			graphics.drawString(number, right - metrics.stringWidth(number), ascent + i * lineHeight);
		}
		// Leaves the plain font set after the loop, whichever font the last number used.
		graphics.setFont(font);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Only the "font" property replaces the font, but every property change still recomputes
		// the width and repaints.
		if ("font".equals(event.getPropertyName()) && event.getNewValue() instanceof Font)
			setFont((Font) event.getNewValue());
		updateWidth();
		repaint();
	}
}
