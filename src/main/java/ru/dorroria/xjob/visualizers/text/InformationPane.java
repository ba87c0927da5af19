/*
 * Paints an error or warning mark beside each line that has one, and on mouse movement builds a
 * tooltip listing that line's messages. Both the painting and the tooltip depend on the Line flags
 * and on the leaves produced by parsing. Messages are collected from the line's leaves, with
 * duplicates dropped, HTML-escaped and joined into a single HTML tooltip. The other mouse events
 * are ignored.
 */
package ru.dorroria.xjob.visualizers.text;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import ru.dorroria.xjob.parser.GSLError;
import ru.dorroria.xjob.parser.GSLWarning;
import ru.dorroria.xjob.parser.tree.NodeLeaf;
import ru.dorroria.xjob.visualizers.text.buffer.Line;

/**
 * Поле с отметками ошибок и предупреждений разбора на строках;
 * подсказка над отметкой перечисляет сообщения строки.
 */
public class InformationPane extends AbstractPane implements MouseListener, MouseMotionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Размер отметки
	 */
	private static final int MARK_SIZE = 12;

	private final Color errorColor = new Color(220, 40, 40);
	private final Color warningColor = new Color(230, 190, 0);

	/**
	 * Конструктор
	 * @param editor ссылка на редактор
	 */
	public InformationPane(Editor editor) {
		super(editor);
		// The 12 px mark plus a 1 px margin on each side, since marks are drawn at x = 1.
		width = MARK_SIZE + 2;
		height = MARK_SIZE;
		setBackground(Color.WHITE);
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	@Override
	protected void paint(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(getBackground());
		graphics.fillRect(x, y, width, height);

		int startLine = getLineIndex(y);
		// As in the folding column, a clip below the text clamps to the last line, and an empty
		// buffer leaves the loop with nothing to do.
		if (startLine == -1)
			startLine = getLastLineIndex();
		int stopLine = getLineIndex(y + height);
		if (stopLine == -1)
			stopLine = getLastLineIndex();

		final int lineHeight = getLineHeight();
		// With lineHeight 16 this gives (16 - 12) / 2 = 2; a line shorter than 12 px makes the
		// shift negative and the mark overlaps the line above.
		final int shift = (lineHeight - MARK_SIZE) / 2;

		for (int i = Math.max(0, startLine); i <= stopLine; ++i) {
			Line line = getLineByIndex(i);
			if (line == null)
				continue;
			int top = 1 + i * lineHeight + shift;
			// The else-if means at most one mark per line, and an error hides a warning on the
			// same line.
			if (line.hasError())
				paintError(graphics, 1, top);
			else if (line.hasWarning())
				paintWarning(graphics, 1, top);
		}
	}

	/**
	 * Отметка ошибки: красный круг с восклицательным знаком
	 */
	private void paintError(Graphics g, int x, int y) {
		g.setColor(errorColor);
		// The oval spans 11 px so that it stays inside the 12 px mark square.
		g.fillOval(x, y, MARK_SIZE - 1, MARK_SIZE - 1);
		g.setColor(Color.WHITE);
		// With MARK_SIZE 12, the stem starts at x + 5, is 2 px wide and runs from y + 2 for 5 px;
		// the dot is a 2x2 square at y + 8.
		g.fillRect(x + MARK_SIZE / 2 - 1, y + 2, 2, MARK_SIZE - 7);
		g.fillRect(x + MARK_SIZE / 2 - 1, y + MARK_SIZE - 4, 2, 2);
	}

	/**
	 * Отметка предупреждения: жёлтый треугольник с восклицательным знаком
	 */
	private void paintWarning(Graphics g, int x, int y) {
		// The apex is at x + 5 (integer 11 / 2) and the base runs from x to x + 11 along y + 11.
		int[] xs = { x + (MARK_SIZE - 1) / 2, x + MARK_SIZE - 1, x };
		int[] ys = { y, y + MARK_SIZE - 1, y + MARK_SIZE - 1 };
		g.setColor(warningColor);
		g.fillPolygon(xs, ys, 3);
		g.setColor(Color.BLACK);
		// The stem starts at y + 3 and is 4 px high; the dot is 1 px high at y + 9.
		g.fillRect(x + MARK_SIZE / 2 - 1, y + 3, 2, MARK_SIZE - 8);
		g.fillRect(x + MARK_SIZE / 2 - 1, y + MARK_SIZE - 3, 2, 1);
	}

	@Override
	public void mouseMoved(MouseEvent event) {
		// The tooltip is cleared first, so moving past the text or onto an unmarked line leaves
		// none.
		setToolTipText(null);

		int index = getLineIndex(event.getY());
		if (index == -1)
			return;
		Line line = getLineByIndex(index);
		// The line's flags are tested before its leaves are scanned, so unmarked lines cost
		// nothing.
		if (line == null || (!line.hasError() && !line.hasWarning()))
			return;

		List<String> messages = new ArrayList<>();
		// Messages keep their first-seen order: each leaf's errors, then its warnings, leaf by
		// leaf; contains drops a repeated text.
		for (NodeLeaf leaf : line.getLeafs()) {
			if (leaf.hasErrors())
				for (GSLError error : leaf.getErrors())
					if (!messages.contains(error.message()))
						messages.add(error.message());
			if (leaf.hasWarnings())
				for (GSLWarning warning : leaf.getWarnings())
					if (!messages.contains(warning.message()))
						messages.add(warning.message());
		}
		// If the flags are set but no leaf yields a message, no tooltip is shown.
		if (messages.isEmpty())
			return;

		// The HTML wrapper lets the Swing tooltip show one message per line through the br breaks.
		StringBuilder text = new StringBuilder("<html>");
		for (int i = 0; i < messages.size(); i++) {
			if (i > 0)
				text.append("<br>");
			text.append(escape(messages.get(i)));
		}
		text.append("</html>");
		setToolTipText(text.toString());
	}

	/**
	 * A null message becomes an empty string; & is replaced first so that the &lt; and &gt; added
	 * afterwards are not escaped a second time.
	 */
	private static String escape(String text) {
		if (text == null)
			return "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * These empty handlers only satisfy the listener interfaces; mouseMoved is the only one that
	 * does work.
	 */
	@Override
	public void mouseDragged(MouseEvent event) {
	}

	@Override
	public void mouseClicked(MouseEvent event) {
	}

	@Override
	public void mousePressed(MouseEvent event) {
	}

	@Override
	public void mouseReleased(MouseEvent event) {
	}

	@Override
	public void mouseEntered(MouseEvent event) {
	}

	@Override
	public void mouseExited(MouseEvent event) {
	}
}
