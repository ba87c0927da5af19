package ru.dorroria.xjob.visualizers.text;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Поле слева от текста редактора (заголовок строк прокрутки): панели информации, номеров строк,
 * патчей и свёртки, выложенные слева направо на всю высоту текста.
 */
public class Gutter extends JPanel {

	private static final long serialVersionUID = 1L;

	private final Editor editor;

	/**
	 * Конструктор
	 * @param editor ссылка на редактор
	 */
	public Gutter(Editor editor) {
		super(null);
		this.editor = editor;
		setBackground(Color.WHITE);
	}

	public Editor getEditor() {
		return editor;
	}

	@Override
	public Dimension getPreferredSize() {
		int w = 0;
		int h = 0;
		for (Component component : getComponents()) {
			if (!component.isVisible())
				continue;
			Dimension size = component.getPreferredSize();
			w += size.width;
			h = Math.max(h, size.height);
		}
		return new Dimension(w, h);
	}

	@Override
	public void doLayout() {
		int x = 0;
		for (Component component : getComponents()) {
			if (!component.isVisible())
				continue;
			int w = component.getPreferredSize().width;
			component.setBounds(x, 0, w, getHeight());
			x += w;
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// число строк или шрифт могли измениться - подогнать размер под текст
		Dimension size = getPreferredSize();
		if (size.width != getWidth() || size.height != getHeight())
			revalidate();
	}
}
