package ru.dorroria.gui;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

/**
 * Вспомогательные методы для окон
 */
public class JXUtilities {

  private JXUtilities() {
  }

  /**
   * Расположить окно посередине экрана, на котором оно находится
   * (без учёта панелей задач рабочего стола)
   *
   * @param window окно
   */
  public static void centreWindow(Window window) {
    final Rectangle screen = getUsableScreenBounds(window);
    final Dimension size = window.getSize();

    int x = screen.x + (screen.width - size.width) / 2;
    int y = screen.y + (screen.height - size.height) / 2;

    // окно больше экрана - прижать к левому верхнему углу
    x = Math.max(x, screen.x);
    y = Math.max(y, screen.y);
    window.setLocation(x, y);
  }

  private static Rectangle getUsableScreenBounds(Window window) {
    GraphicsConfiguration gc = window.getGraphicsConfiguration();
    if (gc == null) {
      gc = GraphicsEnvironment.getLocalGraphicsEnvironment()
          .getDefaultScreenDevice().getDefaultConfiguration();
    }
    final Rectangle bounds = new Rectangle(gc.getBounds());
    final Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
    bounds.x += insets.left;
    bounds.y += insets.top;
    bounds.width -= insets.left + insets.right;
    bounds.height -= insets.top + insets.bottom;
    return bounds;
  }
}
