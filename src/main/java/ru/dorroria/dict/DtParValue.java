/*
 * Describes a numeric parameter and checks a typed value against it. checkValue lets blank values,
 * ASPRO registers or macros and symbolic values through unchecked. It parses the rest according to
 * getType() and then compares the result with the bounds. bound() turns the infinity markers and
 * non-numeric bounds into null, and the range test treats null as no limit.
 */
package ru.dorroria.dict;

import javax.xml.bind.annotation.XmlAttribute;

import ru.dorroria.util.SymbolicValue;

/**
 * Числовой параметр
 */
public class DtParValue extends DtParameter implements Checkable {

  public static final String NEGATIVE_INFINITY = "-Infinity";
  public static final String POSITIVE_INFINITY = "Infinity";

  /** Тип числа */
  public enum ValueType {
    FLOAT, INTEGER, ODD, EVEN;

    public String value() {
      return name();
    }
  }

  @XmlAttribute(name = "type")
  protected ValueType type;

  @XmlAttribute(name = "minValue")
  protected String minValue;

  @XmlAttribute(name = "maxValue")
  protected String maxValue;

  @XmlAttribute(name = "unit")
  protected String unit;

  public ValueType getType() {
    return type != null ? type : ValueType.FLOAT;
  }

  /**
   * Нижняя граница: число, символьное значение или NEGATIVE_INFINITY
   */
  public String getMinValue() {
    return minValue != null && !minValue.trim().isEmpty() ? minValue.trim() : NEGATIVE_INFINITY;
  }

  /**
   * Верхняя граница: число, символьное значение или POSITIVE_INFINITY
   */
  public String getMaxValue() {
    return maxValue != null && !maxValue.trim().isEmpty() ? maxValue.trim() : POSITIVE_INFINITY;
  }

  public String getUnit() {
    return unit != null ? unit : "";
  }

  @Override
  public Result checkValue(String value) {
    if (value == null || value.trim().isEmpty() || isAsproOperation(value) || SymbolicValue.isSymbolic(value)) {
      return Result.Everything_is_OK;
    }
    String s = value.trim();
    double number;
    try {
      switch (getType()) {
        case INTEGER:
          // Integer.parseInt also throws on overflow, such as "3000000000", so an over-large
          // integer is reported as Bad_type_of_value rather than Out_of_range.
          number = Integer.parseInt(s);
          break;
        case ODD:
          number = Integer.parseInt(s);
          // Java's % keeps the sign of the dividend, so -3 % 2 is -1. Math.abs makes negative odd
          // numbers pass.
          if (Math.abs((int) number) % 2 != 1) {
            return Result.Bad_type_of_value;
          }
          break;
        case EVEN:
          number = Integer.parseInt(s);
          // Here no abs is needed: -4 % 2 is 0, while -3 % 2 is -1 and is rejected.
          if ((int) number % 2 != 0) {
            return Result.Bad_type_of_value;
          }
          break;
        default:
          // The value is parsed with float precision and then widened to double. "Infinity"
          // parses, and "NaN" is rejected explicitly.
          number = Float.parseFloat(s);
          if (Double.isNaN(number)) {
            return Result.Bad_type_of_value;
          }
      }
    } catch (NumberFormatException e) {
      return Result.Bad_type_of_value;
    }
    Double min = bound(getMinValue());
    Double max = bound(getMaxValue());
    // Both bounds are inclusive. With min "1" and max "10", the value 10 passes and 10.5 returns
    // Out_of_range.
    if (min != null && number < min || max != null && number > max) {
      return Result.Out_of_range;
    }
    return Result.Everything_is_OK;
  }

  /**
   * Числовое значение границы или null (бесконечность, символьное значение)
   */
  static Double bound(String text) {
    // A null result means the bound does not restrict the value, either because it is infinite or
    // because it is symbolic text.
    if (text == null || NEGATIVE_INFINITY.equals(text) || POSITIVE_INFINITY.equals(text)) {
      return null;
    }
    try {
      return Double.valueOf(text);
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
