package ru.dorroria.dict;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * Одна GSL-кодировка объекта словаря: шаблон (# -- значение, \N -- перевод строки,
 * \C&lt;n&gt; -- переход к колонке n) и коды колонок 9-10 / 12-13.
 */
public class DtGSLCode {

  @XmlValue
  protected String value;

  @XmlAttribute(name = "col910")
  protected String col910;

  @XmlAttribute(name = "col1213")
  protected String col1213;

  @XmlAttribute(name = "default")
  protected Boolean defaultCode;

  /** Разобранный шаблон (заполняется пользователями) */
  private GSLCode code;

  public DtGSLCode() {
  }

  DtGSLCode(String value) {
    this.value = value;
  }

  public String getValue() {
    return value != null ? value : "";
  }

  /**
   * Шаблон без разметки строк и колонок (\N, \C&lt;n&gt;)
   */
  public String getBriefValue() {
    String template = getValue();
    StringBuilder result = new StringBuilder(template.length());
    int i = 0;
    while (i < template.length()) {
      char ch = template.charAt(i);
      if (ch == '\\' && i + 1 < template.length()) {
        char next = template.charAt(i + 1);
        if (next == 'N') {
          i += 2;
          continue;
        }
        if (next == 'C') {
          i += 2;
          while (i < template.length() && Character.isDigit(template.charAt(i))) {
            i++;
          }
          continue;
        }
      }
      result.append(ch);
      i++;
    }
    return result.toString();
  }

  public String getCol910() {
    return col910;
  }

  public String getCol1213() {
    return col1213;
  }

  public boolean isSetCol910() {
    return col910 != null;
  }

  public boolean isSetCol1213() {
    return col1213 != null;
  }

  /**
   * Кодировка основная: атрибут default не задан или true.
   * Запасные кодировки отмечаются default="false" (модуль, записанный ими, получает предупреждение)
   */
  public boolean isDefault() {
    return defaultCode == null || defaultCode;
  }

  /**
   * Атрибут default="true" задан явно
   */
  boolean isMarkedDefault() {
    return defaultCode != null && defaultCode;
  }

  /**
   * Пустой шаблон и нет кодов колонок
   */
  public boolean isEmpty() {
    return getValue().isEmpty() && (col910 == null || col910.isEmpty()) && (col1213 == null || col1213.isEmpty());
  }

  public GSLCode code() {
    return code;
  }

  public void setCode(GSLCode code) {
    this.code = code;
  }

  @Override
  public String toString() {
    return getValue();
  }
}
