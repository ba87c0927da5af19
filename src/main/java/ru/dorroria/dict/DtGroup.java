package ru.dorroria.dict;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

/**
 * Группа (возможно, повторяемая) параметров и вложенных групп
 */
public class DtGroup extends DtDrawObject {

  /**
   * "unbounded": число повторений без ограничения словаря (задания на GSL
   * столько и не пишут; значение служит и ёмкостью списка повторений)
   */
  public static final int UNBOUNDED = 999;

  /** Высота заголовка группы на панели параметров */
  static final int HEADER_HEIGHT = 24;

  /** Когда группа пишется в GSL */
  public enum ProcedureType {
    /** всегда, даже пустая */
    ALWAYS,
    /** никогда не пишется сама (пишутся только её параметры) */
    NEVER,
    /** если в ней есть значения */
    IF_FILLED
  }

  @XmlElements({
      @XmlElement(name = "group", type = DtGroup.class),
      @XmlElement(name = "parValue", type = DtParValue.class),
      @XmlElement(name = "parRange", type = DtParRange.class),
      @XmlElement(name = "parText", type = DtParText.class),
      @XmlElement(name = "parFile", type = DtParFile.class),
      @XmlElement(name = "parCheckBox", type = DtParCheckBox.class),
      @XmlElement(name = "parMainBuffer", type = DtParMainBuffer.class),
      @XmlElement(name = "parAuxBuffer", type = DtParAuxBuffer.class),
      @XmlElement(name = "parCallLoop", type = DtParCallLoop.class),
      @XmlElement(name = "parMenu", type = DtParMenu.class),
      @XmlElement(name = "parSeries", type = DtParSeries.class),
      @XmlElement(name = "parLibrary", type = DtParLibrary.class),
      @XmlElement(name = "parDataBase", type = DtParDataBase.class),
      @XmlElement(name = "parComment", type = DtParComment.class),
      @XmlElement(name = "parAttribute", type = DtParAttribute.class)
  })
  protected List<DtDrawObject> children = new ArrayList<>();

  @XmlAttribute(name = "minOccurs")
  protected Integer minOccurs;

  /** Число или "unbounded" */
  @XmlAttribute(name = "maxOccurs")
  protected String maxOccurs;

  @XmlAttribute(name = "procedure")
  protected ProcedureType procedureType;

  /**
   * Параметры и группы в порядке GSL
   */
  public List<DtDrawObject> getChildren() {
    return children;
  }

  public int getMinOccurs() {
    return minOccurs != null ? minOccurs : 1;
  }

  /**
   * Наибольшее число повторений; неограниченное -- UNBOUNDED
   */
  public int getMaxOccurs() {
    if (maxOccurs == null || maxOccurs.trim().isEmpty()) {
      return 1;
    }
    if (maxOccurs.trim().equalsIgnoreCase("unbounded")) {
      return UNBOUNDED;
    }
    try {
      return Integer.parseInt(maxOccurs.trim());
    } catch (NumberFormatException e) {
      return 1;
    }
  }

  public ProcedureType getProcedureType() {
    return procedureType != null ? procedureType : ProcedureType.IF_FILLED;
  }

  /**
   * Индексы потомков от этой группы до объекта (getChildren() на каждом уровне)
   *
   * @throws DictException объект не принадлежит группе
   */
  public List<Integer> getPath(DtDrawObject object) throws DictException {
    List<Integer> path = new ArrayList<>();
    if (!findPath(object, path)) {
      throw new DictException(object.getId() + " is not in group " + getId());
    }
    return path;
  }

  private boolean findPath(DtDrawObject object, List<Integer> path) {
    for (int i = 0; i < children.size(); i++) {
      DtDrawObject child = children.get(i);
      path.add(i);
      if (child == object) {
        return true;
      }
      if (child instanceof DtGroup && ((DtGroup) child).findPath(object, path)) {
        return true;
      }
      path.remove(path.size() - 1);
    }
    return false;
  }

  /**
   * Ищет кодировку группы, левая часть которой начинает текст параметров,
   * и удаляет эту левую часть из текста
   *
   * @return номер кодировки или -1
   */
  public byte matchesLeft(StringBuilder opt910, StringBuilder opt1213, StringBuilder params) {
    String delimiter = module != null ? module.getDelimiter() : ",";
    for (int i = 0; i < codes.size(); i++) {
      DtGSLCode dtCode = codes.get(i);
      GSLCode code = dtCode.code() != null ? dtCode.code() : new GSLCode(dtCode, delimiter);
      if (code.hasOption(0) && DtParameter.matchOption(code.getOption(0), opt910) == null) {
        continue;
      }
      if (code.hasOption(1) && DtParameter.matchOption(code.getOption(1), opt1213) == null) {
        continue;
      }
      if (!code.hasLeft()) {
        return (byte) i;
      }
      String text = params.toString();
      int pos = 0;
      while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
        pos++;
      }
      if (text.startsWith(code.left(), pos)) {
        params.delete(0, pos + code.left().length());
        return (byte) i;
      }
    }
    return -1;
  }

  /**
   * Все потомки заданного класса (на любой глубине)
   */
  public <T> List<T> getAllDrawObjects(Class<T> type) {
    List<T> result = new ArrayList<>();
    collect(type, result);
    return result;
  }

  private <T> void collect(Class<T> type, List<T> result) {
    for (DtDrawObject child : children) {
      if (type.isInstance(child)) {
        result.add(type.cast(child));
      }
      if (child instanceof DtGroup) {
        ((DtGroup) child).collect(type, result);
      }
    }
  }

  @Override
  void link(DtModule module, DtObject parent, String idPrefix) throws DictException {
    super.link(module, parent, idPrefix);
    for (DtDrawObject child : children) {
      child.link(module, this, module.getId());
    }
  }

  @Override
  void resolve() throws DictException {
    for (DtDrawObject child : children) {
      child.resolve();
    }
  }

  /**
   * Группа -- рамка с заголовком, внутри строки потомков
   */
  @Override
  int layout(int x, int y) {
    int height = HEADER_HEIGHT;
    for (DtDrawObject child : children) {
      height += child.layout(0, height);
    }
    rectangle = parseRectangle(rect);
    if (rectangle == null) {
      rectangle = new java.awt.Rectangle(x, y, ROW_WIDTH - x, height + 4);
    }
    return rectangle.height;
  }
}
