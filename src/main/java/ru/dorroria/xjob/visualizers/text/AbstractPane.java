package ru.dorroria.xjob.visualizers.text;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;

import ru.dorroria.xjob.visualizers.text.buffer.Buffer;
import ru.dorroria.xjob.visualizers.text.buffer.Line;

/**
 * Основа панелей редактора: компонент, который рисует строки буфера построчно
 * (по одной строке текста на высоту строки шрифта редактора).
 */
public abstract class AbstractPane extends JComponent {

	private static final long serialVersionUID = 1L;

	/**
	 * Редактор, которому принадлежит панель
	 */
	protected final Editor editor;
	/**
	 * Ширина панели (для панелей полей - ширина значка)
	 */
	protected int width = 0;
	/**
	 * Высота значка, рисуемого на строке
	 */
	protected int height = 0;

	/**
	 * Конструктор
	 * @param editor ссылка на редактор
	 */
	public AbstractPane(Editor editor) {
		this.editor = editor;
		setOpaque(true);
	}

	/**
	 * Отрисовка области панели.
	 * @param g графический контекст
	 * @param x левая граница области
	 * @param y верхняя граница области
	 * @param width ширина области
	 * @param height высота области
	 */
	protected abstract void paint(Graphics g, int x, int y, int width, int height);

	/**
	 * Отрисовка области панели при печати (по умолчанию - как на экране).
	 */
	protected void print(Graphics g, int x, int y, int width, int height) {
		paint(g, x, y, width, height);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Rectangle clip = g.getClipBounds();
		if (clip == null)
			clip = new Rectangle(0, 0, getWidth(), getHeight());
		paint(g, clip.x, clip.y, clip.width, clip.height);
	}

	@Override
	protected void printComponent(Graphics g) {
		Rectangle clip = g.getClipBounds();
		Rectangle bounds = new Rectangle(0, 0, getWidth(), getHeight());
		if (clip != null)
			bounds = bounds.intersection(clip);
		if (bounds.isEmpty())
			return;
		print(g, bounds.x, bounds.y, bounds.width, bounds.height);
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet())
			return super.getPreferredSize();
		int lines = getBuffer() == null ? 0 : getBuffer().size();
		int h = getLineHeight() * lines + 1;
		if (editor != null)
			h = Math.max(h, editor.getPreferredHeight());
		return new Dimension(width, h);
	}

	public Editor getEditor() {
		return editor;
	}

	/**
	 * Буфер редактора (может быть null, пока задание не назначено)
	 */
	public Buffer getBuffer() {
		return editor == null ? null : editor.getBuffer();
	}

	/**
	 * Метрика шрифта панели (шрифт редактора, если свой ещё не назначен)
	 */
	protected FontMetrics getPaneFontMetrics() {
		Font font = getFont();
		if (font == null && editor != null)
			font = editor.getFont();
		if (font == null)
			font = new Font(Font.MONOSPACED, Font.PLAIN, 12);
		return getFontMetrics(font);
	}

	/**
	 * Высота строки текста в пикселях
	 */
	public int getLineHeight() {
		return Math.max(1, getPaneFontMetrics().getHeight());
	}

	/**
	 * Ширина символа (шрифт моноширинный)
	 */
	public int getFontWidth() {
		return Math.max(1, getPaneFontMetrics().charWidth('W'));
	}

	/**
	 * Смещение базовой линии текста от верха строки
	 */
	public int getLineAscent() {
		return getPaneFontMetrics().getAscent();
	}

	/**
	 * Номер строки по вертикальной координате.
	 * @param y координата в пикселях
	 * @return номер строки (с 0) или -1, если координата ниже последней строки
	 */
	public int getLineIndex(int y) {
		Buffer buffer = getBuffer();
		if (buffer == null || buffer.size() == 0)
			return -1;
		int index = Math.max(0, y) / getLineHeight();
		if (index >= buffer.size())
			return -1;
		return index;
	}

	/**
	 * Номер последней строки буфера (-1, если строк нет)
	 */
	public int getLastLineIndex() {
		Buffer buffer = getBuffer();
		if (buffer == null)
			return -1;
		return buffer.size() - 1;
	}

	/**
	 * Строка буфера по номеру.
	 * @param index номер строки (с 0)
	 * @return строка или null
	 */
	public Line getLineByIndex(int index) {
		Buffer buffer = getBuffer();
		if (buffer == null || index < 0 || index >= buffer.size())
			return null;
		return buffer.getLine(index);
	}
}
