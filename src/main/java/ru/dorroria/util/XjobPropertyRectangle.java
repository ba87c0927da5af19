package ru.dorroria.util;

import java.awt.Rectangle;

/**
 * Прямоугольник (положение и размер окна) для настроек JobEditor.
 * Строковое представление "x,y,width,height" читается конструктором (String),
 * которым XjobPropertyType создаёт значение из файла настроек.
 */
public class XjobPropertyRectangle extends Rectangle {

  private static final long serialVersionUID = 1L;

  public XjobPropertyRectangle(int x, int y, int width, int height) {
    super(x, y, width, height);
  }

  public XjobPropertyRectangle(Rectangle r) {
    super(r);
  }

  /**
   * Прямоугольник из строки "x,y,width,height"
   *
   * @throws IllegalArgumentException строка другого вида
   */
  public XjobPropertyRectangle(String value) {
    super();
    if (value == null) {
      throw new IllegalArgumentException("No rectangle value");
    }
    final String[] parts = value.trim().split("\\s*,\\s*");
    if (parts.length != 4) {
      throw new IllegalArgumentException("Wrong rectangle value: " + value);
    }
    setBounds(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
        Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
  }

  @Override
  public String toString() {
    return x + "," + y + "," + width + "," + height;
  }
}
