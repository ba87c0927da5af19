package ru.dorroria.dict;

import java.awt.Rectangle;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Параметр модуля
 */
@XmlTransient
public abstract class DtParameter extends DtDrawObject implements Comparable<DtParameter> {

  /** Отступ поля ввода от начала строки параметра по умолчанию */
  static final int LABEL_WIDTH = 160;

  /**
   * Значение, прочитанное из GSL-текста по одной из кодировок параметра
   */
  public static class ValueOfIndexedCode {
    private final byte index;
    private final String value;

    public ValueOfIndexedCode(byte index, String value) {
      this.index = index;
      this.value = value;
    }

    /** Номер кодировки в getCodes() */
    public byte getIndex() {
      return index;
    }

    public String getValue() {
      return value;
    }
  }

  @XmlAttribute(name = "default")
  protected String defaultValue;

  /** Положение поля ввода внутри строки параметра: "x,y,ширина,высота" */
  @XmlAttribute(name = "smallRect")
  protected String smallRect;

  protected Rectangle smallRectangle;

  /**
   * Значение по умолчанию; у меню -- идентификатор пункта
   */
  public String getDefaultValue() {
    return defaultValue;
  }

  /**
   * Положение поля ввода относительно getRectangle()
   */
  public Rectangle getSmallRectangle() {
    return smallRectangle;
  }

  @Override
  int layout(int x, int y) {
    int height = super.layout(x, y);
    smallRectangle = parseRectangle(smallRect);
    if (smallRectangle == null) {
      int labelWidth = Math.min(LABEL_WIDTH, rectangle.width / 2);
      smallRectangle = new Rectangle(labelWidth, 0, Math.max(rectangle.width - labelWidth - 10, 20),
          rectangle.height - 2);
    }
    return height;
  }

  /**
   * Значение -- регистр или макрос ASPRO: #..# или {..}
   */
  public static boolean isAsproOperation(String value) {
    if (value == null) {
      return false;
    }
    String s = value.trim();
    if (s.length() < 2) {
      return false;
    }
    char start = s.charAt(0);
    if (start == '#') {
      return s.indexOf('#', 1) > 0;
    }
    if (start == '{') {
      return s.indexOf('}', 1) > 0;
    }
    return false;
  }

  /**
   * Читает параметр из начала GSL-текста по одной из его кодировок.
   * Прочитанное (коды опций, текст с разделителем) удаляется из буферов.
   *
   * @param opt910 код в колонках 9-10
   * @param opt1213 код в колонках 12-13
   * @param params текст параметров модуля
   * @param parentLimiter правая часть родительской группы (конец значения)
   * @return номер кодировки и значение, или null
   */
  public ValueOfIndexedCode matches(StringBuilder opt910, StringBuilder opt1213, StringBuilder params,
                                    String parentLimiter) {
    String delimiter = module != null ? module.getDelimiter() : ",";
    for (int i = 0; i < codes.size(); i++) {
      DtGSLCode dtCode = codes.get(i);
      GSLCode code = dtCode.code() != null ? dtCode.code() : new GSLCode(dtCode, delimiter);
      String value = matchCode(code, opt910, opt1213, params, parentLimiter);
      if (value != null) {
        return new ValueOfIndexedCode((byte) i, value);
      }
    }
    return null;
  }

  private static String matchCode(GSLCode code, StringBuilder opt910, StringBuilder opt1213, StringBuilder params,
                                  String parentLimiter) {
    if (code.isEmpty()) {
      return null;
    }
    String optionValue = null;
    if (code.hasOption(0)) {
      optionValue = matchOption(code.getOption(0), opt910);
      if (optionValue == null) {
        return null;
      }
    }
    if (code.hasOption(1)) {
      String second = matchOption(code.getOption(1), opt1213);
      if (second == null) {
        return null;
      }
      if (optionValue == null || optionValue.isEmpty()) {
        optionValue = second;
      }
    }

    String text = params != null ? params.toString() : "";
    int pos = 0;
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
      pos++;
    }
    String value;
    if (!code.hasLeft() && !code.hasValue() && !code.hasRight()) {
      // параметр задан только колонками опций
      value = optionValue;
    } else {
      if (code.hasLeft()) {
        if (!text.startsWith(code.left(), pos)) {
          return null;
        }
        pos += code.left().length();
      }
      if (code.hasValue()) {
        int end;
        if (code.hasRight()) {
          end = text.indexOf(code.right(), pos);
          if (end < 0) {
            return null;
          }
        } else {
          end = text.length();
          int d = code.delimiter().isEmpty() ? -1 : text.indexOf(code.delimiter(), pos);
          if (d >= 0) {
            end = d;
          }
          if (parentLimiter != null && !parentLimiter.isEmpty()) {
            int p = text.indexOf(parentLimiter, pos);
            if (p >= 0 && p < end) {
              end = p;
            }
          }
        }
        value = text.substring(pos, end).trim();
        if (value.isEmpty()) {
          return null;
        }
        pos = end + (code.hasRight() ? code.right().length() : 0);
      } else {
        value = code.left();
      }
      if (code.hasDelimiter() && text.startsWith(code.delimiter(), pos)) {
        pos += code.delimiter().length();
      }
      if (params != null) {
        params.delete(0, pos);
      }
    }
    if (code.hasOption(0)) {
      opt910.setLength(0);
    }
    if (code.hasOption(1)) {
      opt1213.setLength(0);
    }
    return value;
  }

  /**
   * Сравнивает код опции с шаблоном (# -- значение)
   *
   * @return значение (пустое, если # нет) или null
   */
  static String matchOption(String pattern, StringBuilder actual) {
    if (actual == null) {
      return null;
    }
    String text = actual.toString().trim();
    String p = pattern.trim();
    int index = p.indexOf('#');
    if (index < 0) {
      return p.equals(text) ? "" : null;
    }
    String prefix = p.substring(0, index);
    String suffix = p.substring(index + 1);
    if (text.length() <= prefix.length() + suffix.length() || !text.startsWith(prefix) || !text.endsWith(suffix)) {
      return null;
    }
    return text.substring(prefix.length(), text.length() - suffix.length());
  }

  /**
   * Сравнение параметров: 0 -- тот же параметр
   */
  @Override
  public int compareTo(DtParameter other) {
    if (other == null) {
      return 2;
    }
    if (getClass() == other.getClass() && getLocalId().equals(other.getLocalId())) {
      return 0;
    }
    return Integer.signum(getLocalId().compareTo(other.getLocalId())) * 2;
  }
}
