/*
 * Holds one key and its text value, which JAXB binds straight from the fields as XML attributes;
 * the key is required and the value may be absent.
 */
package ru.dorroria.xjob.console;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Свойство консоли вывода: элемент &lt;property key= value=/&gt; в &lt;output-console&gt;.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConsoleProperty")
public class Property {
  @XmlAttribute(required = true)
  private String key;
  @XmlAttribute
  private String value;

  /** Конструктор для JAX-B. */
  public Property() {
  }

  /**
   * Stores the flag as the text "true" or "false", which is the form getValue returns afterwards.
   */
  public Property(String key, boolean value) {
    this.key = key;
    this.value = Boolean.toString(value);
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
