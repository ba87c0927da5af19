package ru.dorroria.dict;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Числовой параметр, показываемый бегунком
 */
public class DtParRange extends DtParValue {

  @XmlAttribute(name = "scale")
  protected Float scale;

  /** Нижнюю границу можно передвигать */
  @XmlAttribute(name = "freeMin")
  protected Boolean freeMin;

  /** Верхнюю границу можно передвигать */
  @XmlAttribute(name = "freeMax")
  protected Boolean freeMax;

  /**
   * Шаг бегунка
   */
  public float getScale() {
    return scale != null && scale > 0 ? scale : 1f;
  }

  public boolean isFreeMin() {
    return freeMin != null && freeMin;
  }

  public boolean isFreeMax() {
    return freeMax != null && freeMax;
  }

  /**
   * Переписывает нижнюю границу (для свободной границы)
   */
  public void overwriteMinValue(String value) {
    minValue = value;
  }

  /**
   * Переписывает верхнюю границу (для свободной границы)
   */
  public void overwriteMaxValue(String value) {
    maxValue = value;
  }
}
