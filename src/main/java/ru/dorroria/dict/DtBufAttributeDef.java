package ru.dorroria.dict;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Атрибут трасс, который модуль читает (тип 0) или пишет (тип 1)
 */
public class DtBufAttributeDef implements Comparable<DtBufAttributeDef> {

  public static final int INPUT = 0;
  public static final int OUTPUT = 1;

  @XmlAttribute(name = "name", required = true)
  protected String attributeName;

  @XmlAttribute(name = "type")
  protected Integer type;

  /** Локальный идентификатор параметра, от которого зависит атрибут */
  @XmlAttribute(name = "parameter")
  protected String parameterRef;

  /** Обязательность: "required", "optional" ... */
  @XmlAttribute(name = "presence")
  protected String presence;

  @XmlAttribute(name = "description")
  protected String description;

  protected DtParameter parameter;

  public String getAttributeName() {
    return attributeName;
  }

  /**
   * 0 -- входной, 1 -- выходной
   */
  public int getType() {
    return type != null ? type : INPUT;
  }

  /**
   * Параметр, от которого зависит атрибут, или null
   */
  public DtParameter getParameter() {
    return parameter;
  }

  public String getPresenceTypeStr() {
    return presence != null ? presence : "";
  }

  public String getDescription() {
    return description != null ? description : "";
  }

  void resolve(DtModule module) throws DictException {
    if (parameterRef != null && !parameterRef.isEmpty()) {
      parameter = module.findLocal(parameterRef, DtParameter.class);
    }
  }

  /**
   * Сначала входные, потом выходные; внутри -- по имени
   */
  @Override
  public int compareTo(DtBufAttributeDef other) {
    if (getType() != other.getType()) {
      return Integer.compare(getType(), other.getType());
    }
    return String.valueOf(attributeName).compareTo(String.valueOf(other.attributeName));
  }
}
