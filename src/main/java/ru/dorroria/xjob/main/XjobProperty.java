package ru.dorroria.xjob.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Свойство настроек: элемент &lt;property key= value=/&gt; в XjobSettings и XjobPlugin.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XjobProperty")
public class XjobProperty {
  @XmlAttribute(required = true)
  String key;
  @XmlAttribute
  String value;

  /** Конструктор для JAX-B. */
  public XjobProperty() {
  }

  public XjobProperty(String key, String value) {
    this.key = key;
    this.value = value;
  }
}
