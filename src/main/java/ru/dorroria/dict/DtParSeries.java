/*
 * Checks text entered for a series parameter against the forms and limits set in dict.xml.
 * checkValue accepts empty text and anything accepted by isAsproOperation or
 * SymbolicValue.isSymbolic. Text that contains the series delimiter, when any interval form is
 * enabled, is read as min, delimiter, max, with an optional ",I" step and ",G" group. Anything
 * else is read as a comma list or a single value. Every bound or list value must lie between the
 * minimum and the maximum and follow the direction.
 */
package ru.dorroria.dict;

import java.text.MessageFormat;
import java.text.ParseException;

import javax.xml.bind.annotation.XmlAttribute;

import ru.dorroria.util.SymbolicValue;

/**
 * Ряд значений: интервал (мин&lt;разд&gt;макс[,I шаг[,G группа]]), список или одно значение
 */
public class DtParSeries extends DtParameter implements Checkable {

  /** Направление ряда */
  public enum Direction {
    INCREASE, DECREASE, NONE;

    public String value() {
      return name();
    }
  }

  @XmlAttribute(name = "minValue")
  protected Float minValue;

  @XmlAttribute(name = "maxValue")
  protected Float maxValue;

  @XmlAttribute(name = "unit")
  protected String unit;

  @XmlAttribute(name = "direction")
  protected Direction direction;

  /** Разделитель границ интервала */
  @XmlAttribute(name = "seriesDelimiter")
  protected String seriesDelimiter;

  /** Разрешён произвольный список */
  @XmlAttribute(name = "random")
  protected Boolean random;

  /** Разрешено одно значение */
  @XmlAttribute(name = "unique")
  protected Boolean unique;

  /** Интервал без шага */
  @XmlAttribute(name = "simple")
  protected Boolean seriesSimple;

  /** Интервал с шагом */
  @XmlAttribute(name = "inc")
  protected Boolean seriesInc;

  /** Интервал с шагом и группой */
  @XmlAttribute(name = "grp")
  protected Boolean seriesGrp;

  public float getMinValue() {
    // With no limits set, any finite number passes the range check.
    return minValue != null ? minValue : Float.NEGATIVE_INFINITY;
  }

  public float getMaxValue() {
    return maxValue != null ? maxValue : Float.POSITIVE_INFINITY;
  }

  public String getUnit() {
    return unit != null ? unit : "";
  }

  public Direction getDirection() {
    return direction != null ? direction : Direction.NONE;
  }

  public String getSeriesDelimiter() {
    // A null or empty delimiter gives "/".
    return seriesDelimiter != null && !seriesDelimiter.isEmpty() ? seriesDelimiter : "/";
  }

  public boolean isRandom() {
    return random != null && random;
  }

  public boolean isUnique() {
    return unique != null && unique;
  }

  public boolean isSeriesSimple() {
    return seriesSimple != null && seriesSimple;
  }

  public boolean isSeriesInc() {
    return seriesInc != null && seriesInc;
  }

  public boolean isSeriesGrp() {
    return seriesGrp != null && seriesGrp;
  }

  @Override
  public Result checkValue(String value) {
    // Text of only spaces counts as empty and passes.
    if (value == null || value.trim().isEmpty() || isAsproOperation(value) || SymbolicValue.isSymbolic(value)) {
      return Result.Everything_is_OK;
    }
    String s = value.trim();
    String d = getSeriesDelimiter();

    // интервал
    if ((isSeriesSimple() || isSeriesInc() || isSeriesGrp()) && s.contains(d)) {
      // The longest pattern is tried first. The last argument of a shorter pattern takes the rest
      // of the text, so under the three-part pattern "0/10,I2,G3" would yield the step "2,G3".
      Object[] parts = parse(s, "{0}" + d + "{1},I{2},G{3}", 4);
      if (parts == null) {
        parts = parse(s, "{0}" + d + "{1},I{2}", 3);
      }
      if (parts == null) {
        parts = parse(s, "{0}" + d + "{1}", 2);
      }
      if (parts == null) {
        return Result.Bad_value;
      }
      // Every part must parse as a float, so "a/10" gives Bad_value.
      float[] numbers = new float[parts.length];
      for (int i = 0; i < parts.length; i++) {
        try {
          numbers[i] = Float.parseFloat(parts[i].toString().trim());
        } catch (NumberFormatException e) {
          return Result.Bad_value;
        }
      }
      // A step needs inc or grp, and a group needs grp. With only simple enabled, "0/10,I2" gives
      // Bad_value.
      if (parts.length > 2 && !isSeriesInc() && !isSeriesGrp() || parts.length > 3 && !isSeriesGrp()) {
        return Result.Bad_value;
      }
      // Only the two bounds are range-checked. The step and group have their own rules below.
      Result range = checkRange(numbers[0]);
      if (range == Result.Everything_is_OK) {
        range = checkRange(numbers[1]);
      }
      if (range != Result.Everything_is_OK) {
        return range;
      }
      // The bounds must follow the direction, so INCREASE rejects "10/0".
      if (!checkDirection(numbers[0], numbers[1])) {
        return Result.Bad_direction;
      }
      if (parts.length > 2) {
        float step = numbers[2];
        // The step must be positive and no larger than the span, unless the bounds are equal.
        // "0/10,I20" gives Bad_increment, while "5/5,I20" passes.
        if (step <= 0 || step > Math.abs(numbers[1] - numbers[0]) && numbers[1] != numbers[0]) {
          return Result.Bad_increment;
        }
      }
      // The group must be a whole number of at least 1, so "G2.5" and "G0" give Bad_group.
      if (parts.length > 3 && (numbers[3] < 1 || numbers[3] != Math.rint(numbers[3]))) {
        return Result.Bad_group;
      }
      return Result.Everything_is_OK;
    }

    // список или одно значение
    String[] tokens = s.split(",");
    // Several values need random, and one value needs unique or random. With only unique set,
    // "1,2,3" gives Bad_value.
    if (tokens.length > 1 && !isRandom() || tokens.length == 1 && !isUnique() && !isRandom()) {
      return Result.Bad_value;
    }
    float previous = 0;
    for (int i = 0; i < tokens.length; i++) {
      float number;
      try {
        number = Float.parseFloat(tokens[i].trim());
      } catch (NumberFormatException e) {
        return Result.Bad_value;
      }
      Result range = checkRange(number);
      if (range != Result.Everything_is_OK) {
        return range;
      }
      // Each value is compared with the one before it. INCREASE accepts "1,1,2" and rejects
      // "1,3,2".
      if (i > 0 && !checkDirection(previous, number)) {
        return Result.Bad_direction;
      }
      previous = number;
    }
    return Result.Everything_is_OK;
  }

  private Result checkRange(float number) {
    return number < getMinValue() || number > getMaxValue() ? Result.Out_of_range : Result.Everything_is_OK;
  }

  private boolean checkDirection(float first, float second) {
    switch (getDirection()) {
      case INCREASE:
        return first <= second;
      case DECREASE:
        return first >= second;
      default:
        return true;
    }
  }

  private static Object[] parse(String text, String pattern, int count) {
    try {
      MessageFormat format = new MessageFormat(pattern);
      Object[] values = format.parse(text);
      if (values.length != count) {
        return null;
      }
      // разбор должен покрыть весь текст
      if (!format.format(values).equals(text)) {
        return null;
      }
      return values;
    } catch (ParseException | IllegalArgumentException e) {
      // A pattern that does not fit the text gives null, so the caller moves on to the next
      // shorter pattern.
      return null;
    }
  }
}
