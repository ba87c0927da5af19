package ru.dorroria.dict;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Номер библиотеки LIBRI заданного типа
 */
public class DtParLibrary extends DtParameter {

  @XmlAttribute(name = "LIBRI")
  protected String libri;

  /**
   * Тип библиотеки (две буквы, как в "* LIBRI FW 01")
   */
  public String getLIBRI() {
    return libri;
  }
}
