/*
 * Describes a text parameter checked only by length: null passes, and any longer string fails with
 * Bad_length.
 */
package ru.dorroria.dict;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Текстовый параметр
 */
public class DtParText extends DtParameter implements Checkable {

  /** Длина по умолчанию: поле параметров строки GSL (колонки 31-80) */
  static final int DEFAULT_MAX_LENGTH = 50;

  @XmlAttribute(name = "maxLength")
  protected Integer maxLength;

  public int getMaxLength() {
    // A missing, zero or negative maxLength falls back to 50, so maxLength="0" allows 50
    // characters and not none.
    return maxLength != null && maxLength > 0 ? maxLength : DEFAULT_MAX_LENGTH;
  }

  @Override
  public Result checkValue(String value) {
    if (value == null) {
      return Result.Everything_is_OK;
    }
    return value.length() > getMaxLength() ? Result.Bad_length : Result.Everything_is_OK;
  }
}
