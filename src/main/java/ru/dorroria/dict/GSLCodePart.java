package ru.dorroria.dict;

/**
 * Часть разобранного GSL-шаблона
 */
public class GSLCodePart {

  /** Вид части шаблона */
  public enum Type {
    /** \N */
    NewLine,
    /** \C&lt;n&gt; */
    Offset,
    /** # */
    Value,
    /** постоянный текст */
    Constant,
    /** разделитель модуля в конце шаблона */
    Delimiter
  }

  private final Type type;
  private final int offset;
  private final String constant;

  GSLCodePart(Type type, int offset, String constant) {
    this.type = type;
    this.offset = offset;
    this.constant = constant;
  }

  public Type getType() {
    return type;
  }

  /**
   * Колонка (с 0) для части Offset
   */
  public int getOffset() {
    return offset;
  }

  /**
   * Текст для частей Constant и Delimiter
   */
  public String getConstant() {
    return constant;
  }

  @Override
  public String toString() {
    switch (type) {
      case NewLine:
        return "\\N";
      case Offset:
        return "\\C" + (offset + 1);
      case Value:
        return "#";
      default:
        return constant;
    }
  }
}
