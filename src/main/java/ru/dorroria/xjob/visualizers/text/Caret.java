package ru.dorroria.xjob.visualizers.text;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Мигающая каретка текстовой панели. Лежит прозрачным слоем поверх панели и рисует курсор
 * в позиции буфера: узкую черту в режиме вставки, инверсию символа в режиме замены.
 */
public class Caret extends JComponent implements ActionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Период мигания, мс
	 */
	private static final int BLINK_RATE = 500;

	private final TextPane pane;
	private final Timer timer;
	/**
	 * Каретка сейчас видна (фаза мигания)
	 */
	private boolean shown = true;
	/**
	 * Где каретка была нарисована в последний раз
	 */
	private Rectangle last = null;

	/**
	 * Конструктор
	 * @param pane текстовая панель, на которой рисуется каретка
	 */
	public Caret(TextPane pane) {
		this.pane = pane;
		setOpaque(false);
		setFocusable(false);
		pane.add(this);
		pane.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				update();
			}
		});
		timer = new Timer(BLINK_RATE, this);
		timer.start();
	}

	/**
	 * Каретка переместилась: показать её сразу и начать мигание заново.
	 */
	public void update() {
		setBounds(0, 0, pane.getWidth(), pane.getHeight());
		shown = true;
		timer.restart();
		repaintCaret();
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (!pane.isShowing()) {
			return;
		}
		shown = !shown;
		repaintCaret();
	}

	private void repaintCaret() {
		if (last != null) {
			pane.repaint(last);
		}
		Rectangle rect = pane.getEditor().getCaretRect();
		if (rect != null) {
			pane.repaint(rect);
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (isPaintingForPrint()) {
			return;
		}
		Editor editor = pane.getEditor();
		if (editor.getBuffer() == null) {
			return;
		}
		Rectangle rect = editor.getCaretRect();
		if (rect == null) {
			return;
		}
		if (!rect.equals(last)) {
			// каретка сдвинулась - показываем её без паузы мигания
			last = rect;
			shown = true;
			timer.restart();
		}
		if (!shown || !editor.isFocusOwner()) {
			return;
		}
		if (editor.getModeOfEditing() == Editor.ModeOfEditing.INSERT) {
			g.setColor(pane.getForeground());
			g.fillRect(rect.x, rect.y, rect.width, rect.height);
		} else {
			g.setXORMode(Color.WHITE);
			g.setColor(pane.getForeground());
			g.fillRect(rect.x, rect.y, rect.width, rect.height);
			g.setPaintMode();
		}
	}
}
