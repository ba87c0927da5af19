package ru.dorroria.dict;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Имя атрибута трассы
 */
public class DtParAttribute extends DtParameter {

  /** Можно ли вводить имена, которых нет в списке атрибутов */
  public enum AttributeType {
    EDITABLE, FIXED;

    public String value() {
      return name();
    }
  }

  @XmlAttribute(name = "type")
  protected AttributeType type;

  public AttributeType getType() {
    return type != null ? type : AttributeType.EDITABLE;
  }
}
