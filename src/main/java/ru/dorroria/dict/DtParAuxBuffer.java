/*
 * Describes an auxiliary buffer parameter: direction, number, trace attribute definitions and an
 * optional post-processing call loop. resolve swaps the loop's local id for the DtParCallLoop
 * object and resolves each attribute definition. MAIN_INPUT and MAIN_OUTPUT are shared instances
 * that stand for the main buffers, so DtParCallLoop can list them beside real buffers. compareTo
 * orders buffers by direction first, then tells only equal numbers from different ones.
 */
package ru.dorroria.dict;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Вспомогательный буфер модуля
 */
public class DtParAuxBuffer extends DtParCheckBox {

  /** Направление буфера */
  public enum BufferType {
    INPUT, OUTPUT;

    public String value() {
      return name();
    }
  }

  /** Основной входной буфер в списке буферов цикла вызова */
  public static final DtParAuxBuffer MAIN_INPUT = new DtParAuxBuffer("MAIN_INPUT", BufferType.INPUT);
  /** Основной выходной буфер в списке буферов цикла вызова */
  public static final DtParAuxBuffer MAIN_OUTPUT = new DtParAuxBuffer("MAIN_OUTPUT", BufferType.OUTPUT);

  @XmlAttribute(name = "type")
  protected BufferType type;

  @XmlAttribute(name = "number")
  protected Byte number;

  /** Локальный идентификатор параметра parCallLoop */
  @XmlAttribute(name = "postProcessingLoop")
  protected String postProcessingLoopRef;

  @XmlElement(name = "bufAttribute")
  protected List<DtBufAttributeDef> bufAttributes = new ArrayList<>();

  protected DtParCallLoop postProcessingLoop;

  public DtParAuxBuffer() {
  }

  /**
   * Only MAIN_INPUT and MAIN_OUTPUT are built here. Id, local id and name are the same string, the
   * number is 0, and the module stays null.
   */
  private DtParAuxBuffer(String id, BufferType type) {
    this.id = id;
    this.localId = id;
    this.name = id;
    this.type = type;
    this.number = 0;
  }

  public BufferType getType() {
    // An absent type attribute means INPUT.
    return type != null ? type : BufferType.INPUT;
  }

  public byte getNumber() {
    return number != null ? number : 0;
  }

  public boolean isSetPostProcessingLoop() {
    return postProcessingLoop != null;
  }

  public DtParCallLoop getPostProcessingLoop() {
    return postProcessingLoop;
  }

  /**
   * Атрибуты трасс, которые читает или пишет буфер
   */
  public List<DtBufAttributeDef> getListBufAttributes() {
    return bufAttributes;
  }

  @Override
  void resolve() throws DictException {
    if (postProcessingLoopRef != null) {
      // findLocal throws DictException if the id is unknown or is not a DtParCallLoop. Without the
      // attribute the loop stays null.
      postProcessingLoop = module.findLocal(postProcessingLoopRef, DtParCallLoop.class);
    }
    for (DtBufAttributeDef def : bufAttributes) {
      def.resolve(module);
    }
  }

  /**
   * 0 -- тот же тип и номер, 1 -- тот же тип
   */
  @Override
  public int compareTo(DtParameter other) {
    // When the other parameter is not a buffer, DtParameter's ordering applies.
    if (!(other instanceof DtParAuxBuffer)) {
      return super.compareTo(other);
    }
    DtParAuxBuffer buffer = (DtParAuxBuffer) other;
    if (getType() != buffer.getType()) {
      // Different directions give -2 or 2 by enum order, so INPUT against OUTPUT gives -2. With
      // the same direction, INPUT 1 against INPUT 2 gives 1 in either order, so numbers are told
      // apart but not ordered.
      return getType().compareTo(buffer.getType()) < 0 ? -2 : 2;
    }
    return getNumber() == buffer.getNumber() ? 0 : 1;
  }
}
