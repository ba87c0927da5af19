/*
 * Converts colours to and from the strings kept in the settings file. getColorFor accepts a
 * standard name, an R,G,B triple or anything Color.decode reads. getNameForColor writes a name
 * when the RGB matches a standard colour and #RRGGBB otherwise, so its output parses back.
 */
package ru.dorroria.util;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Перевод цветов в строки для файла настроек и обратно.
 * Стандартные цвета java.awt.Color записываются именем ("red"), остальные - "#RRGGBB".
 */
public class ColorUtils {

  /**
   * Insertion order is the scan order for both lookups. The keys are mixed case, so a lookup by
   * name scans with equalsIgnoreCase instead of calling get.
   */
  private static final Map<String, Color> NAMED_COLORS = new LinkedHashMap<String, Color>();

  static {
    NAMED_COLORS.put("black", Color.BLACK);
    NAMED_COLORS.put("white", Color.WHITE);
    NAMED_COLORS.put("red", Color.RED);
    NAMED_COLORS.put("green", Color.GREEN);
    NAMED_COLORS.put("blue", Color.BLUE);
    NAMED_COLORS.put("yellow", Color.YELLOW);
    NAMED_COLORS.put("cyan", Color.CYAN);
    NAMED_COLORS.put("magenta", Color.MAGENTA);
    NAMED_COLORS.put("orange", Color.ORANGE);
    NAMED_COLORS.put("pink", Color.PINK);
    NAMED_COLORS.put("gray", Color.GRAY);
    NAMED_COLORS.put("lightGray", Color.LIGHT_GRAY);
    NAMED_COLORS.put("darkGray", Color.DARK_GRAY);
  }

  private ColorUtils() {
  }

  /**
   * Цвет по строке: имя стандартного цвета (без учёта регистра), "#RRGGBB",
   * "0xRRGGBB" или "R,G,B"
   *
   * @throws IllegalArgumentException строка не описывает цвет
   */
  public static Color getColorFor(String name) {
    if (name == null) {
      throw new IllegalArgumentException("No colour name");
    }
    final String str = name.trim();
    for (Map.Entry<String, Color> entry : NAMED_COLORS.entrySet()) {
      if (entry.getKey().equalsIgnoreCase(str)) {
        return entry.getValue();
      }
    }
    // The index must be above zero, so a leading comma skips this branch and fails in
    // Color.decode. "255, 128, 0" gives Color(255,128,0), while "1,2" or a component outside
    // 0..255 throws IllegalArgumentException.
    if (str.indexOf(',') > 0) {
      final String[] parts = str.split(",");
      if (parts.length == 3) {
        return new Color(Integer.parseInt(parts[0].trim()),
            Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
      }
      throw new IllegalArgumentException("Wrong colour: " + name);
    }
    try {
      return Color.decode(str);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Wrong colour: " + name, e);
    }
  }

  /**
   * Строка для цвета, разбираемая {@link #getColorFor(String)} (прозрачность не сохраняется)
   */
  public static String getNameForColor(Color color) {
    if (color == null) {
      return null;
    }
    // The mask drops alpha: Color(255,0,0,128) matches "red", and Color(255,128,0) has no name and
    // becomes "#FF8000".
    final int rgb = color.getRGB() & 0xFFFFFF;
    for (Map.Entry<String, Color> entry : NAMED_COLORS.entrySet()) {
      if ((entry.getValue().getRGB() & 0xFFFFFF) == rgb) {
        return entry.getKey();
      }
    }
    return String.format("#%06X", rgb);
  }
}
