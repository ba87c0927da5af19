/*
 * Parameter that stands for a main buffer. Its direction defaults to INPUT, and resolve turns an
 * optional post-processing loop id into the DtParCallLoop object.
 */
package ru.dorroria.dict;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Основной буфер модуля, заданный как параметр
 */
public class DtParMainBuffer extends DtParCheckBox {

  @XmlAttribute(name = "type")
  protected DtParAuxBuffer.BufferType type;

  /** Локальный идентификатор параметра parCallLoop */
  @XmlAttribute(name = "postProcessingLoop")
  protected String postProcessingLoopRef;

  protected DtParCallLoop postProcessingLoop;

  public DtParAuxBuffer.BufferType getType() {
    return type != null ? type : DtParAuxBuffer.BufferType.INPUT;
  }

  public DtParCallLoop getPostProcessingLoop() {
    return postProcessingLoop;
  }

  @Override
  void resolve() throws DictException {
    if (postProcessingLoopRef != null) {
      // Throws DictException if the id is missing from the module or is not a DtParCallLoop.
      // Without the attribute the loop stays null.
      postProcessingLoop = module.findLocal(postProcessingLoopRef, DtParCallLoop.class);
    }
  }
}
