package ru.dorroria.util;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Метка, показывающая ход длительной операции полосой и процентами
 */
public class ProgressLabel extends JLabel {

  private static final Color BAR_COLOR = new Color(120, 170, 230, 120);

  /** Процент выполнения; -1 - операция не идёт */
  private int progress = -1;

  public ProgressLabel() {
    super("", SwingConstants.CENTER);
  }

  /**
   * Задать ход операции (можно вызывать не из потока AWT)
   *
   * @param percent процент 0..100, отрицательное значение - операция закончена
   */
  public void setProgress(int percent) {
    final int value = percent < 0 ? -1 : Math.min(percent, 100);
    if (SwingUtilities.isEventDispatchThread()) {
      applyProgress(value);
    } else {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          applyProgress(value);
        }
      });
    }
  }

  private void applyProgress(int value) {
    progress = value;
    setText(progress < 0 ? "" : progress + "%");
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g) {
    if (progress >= 0) {
      final Insets insets = getInsets();
      final int width = getWidth() - insets.left - insets.right;
      final int height = getHeight() - insets.top - insets.bottom;
      g.setColor(BAR_COLOR);
      g.fillRect(insets.left, insets.top, width * progress / 100, height);
    }
    super.paintComponent(g);
  }
}
