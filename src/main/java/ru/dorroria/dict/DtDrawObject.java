package ru.dorroria.dict;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Объект словаря, который кодируется в GSL и рисуется на панели параметров:
 * группа или параметр.
 */
@XmlTransient
public abstract class DtDrawObject extends DtObject {

  /** Высота строки панели параметров по умолчанию */
  static final int ROW_HEIGHT = 24;
  /** Ширина строки панели параметров по умолчанию */
  static final int ROW_WIDTH = 420;

  @XmlElement(name = "gsl")
  protected List<DtGSLCode> codes = new ArrayList<>();

  /** Положение на панели: "x,y,ширина,высота" */
  @XmlAttribute(name = "rect")
  protected String rect;

  protected DtObject parent;
  protected Rectangle rectangle;

  /**
   * GSL-кодировки объекта; список не бывает пустым
   */
  public List<DtGSLCode> getCodes() {
    return codes;
  }

  /**
   * Кодировка, явно отмеченная default="true", иначе первая основная, иначе первая
   */
  public DtGSLCode getDefaultGSLCode() {
    for (DtGSLCode code : codes) {
      if (code.isMarkedDefault()) {
        return code;
      }
    }
    for (DtGSLCode code : codes) {
      if (code.isDefault()) {
        return code;
      }
    }
    return codes.isEmpty() ? null : codes.get(0);
  }

  /**
   * Модуль (для групп верхнего уровня), группа или меню, содержащие объект
   */
  public DtObject getParent() {
    return parent;
  }

  /**
   * Положение объекта на панели параметров
   */
  public Rectangle getRectangle() {
    return rectangle;
  }

  /**
   * Связывает объект с модулем и родителем после чтения dict.xml
   */
  void link(DtModule module, DtObject parent, String idPrefix) throws DictException {
    this.module = module;
    this.parent = parent;
    if (id == null || id.isEmpty()) {
      throw new DictException("Object without id in module " + module.getId());
    }
    setFullId(idPrefix);
    if (codes.isEmpty()) {
      codes.add(new DtGSLCode(""));
    }
    module.register(this);
  }

  /**
   * Разрешает ссылки на другие объекты модуля (локальные идентификаторы)
   */
  void resolve() throws DictException {
  }

  /**
   * Раскладывает объект на панели: строка с вершиной y
   *
   * @return высота, занятая объектом
   */
  int layout(int x, int y) {
    rectangle = parseRectangle(rect);
    if (rectangle == null) {
      rectangle = new Rectangle(x, y, ROW_WIDTH - x, ROW_HEIGHT);
    }
    return rectangle.height;
  }

  static Rectangle parseRectangle(String text) {
    if (text == null || text.trim().isEmpty()) {
      return null;
    }
    String[] tokens = text.trim().split("\\s*,\\s*");
    if (tokens.length != 4) {
      return null;
    }
    try {
      return new Rectangle(Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]),
          Integer.parseInt(tokens[2]), Integer.parseInt(tokens[3]));
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
