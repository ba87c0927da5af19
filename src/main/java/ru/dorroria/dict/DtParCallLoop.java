/*
 * Holds a call-loop switch and the buffers it runs over, listed in dict.xml as local ids. resolve
 * rebuilds the list in that order. MAIN_INPUT and MAIN_OUTPUT become the shared DtParAuxBuffer
 * constants, and every other id becomes the module's own buffer.
 */
package ru.dorroria.dict;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlList;

/**
 * Переключатель "цикл вызова", связанный с буферами
 */
public class DtParCallLoop extends DtParCheckBox {

  /** Локальные идентификаторы буферов, MAIN_INPUT или MAIN_OUTPUT */
  @XmlAttribute(name = "buffers")
  @XmlList
  protected List<String> bufferRefs = new ArrayList<>();

  protected final List<DtParAuxBuffer> buffers = new ArrayList<>();

  /**
   * Буферы цикла; основные буферы -- DtParAuxBuffer.MAIN_INPUT / MAIN_OUTPUT
   */
  public List<DtParAuxBuffer> getBuffers() {
    return buffers;
  }

  @Override
  void resolve() throws DictException {
    buffers.clear();
    for (String ref : bufferRefs) {
      if (DtParAuxBuffer.MAIN_INPUT.getId().equals(ref)) {
        buffers.add(DtParAuxBuffer.MAIN_INPUT);
      } else if (DtParAuxBuffer.MAIN_OUTPUT.getId().equals(ref)) {
        buffers.add(DtParAuxBuffer.MAIN_OUTPUT);
      } else {
        // findLocal throws if the id is unknown or not a buffer, which stops the resolve.
        buffers.add(module.findLocal(ref, DtParAuxBuffer.class));
      }
    }
  }
}
