package ru.dorroria.dict;

/**
 * Вид связи между параметрами опции
 */
public enum DtEnumTypeOfRelation {
  ALL,
  ALL___DIFFERENT,
  ALL___OR___NONE,
  DEPENDENCY,
  EQUAL,
  GREATER,
  GREATER___OR___EQUAL,
  INVERSION___DEPENDENCY,
  LINK___DEPENDENCY,
  LOWER,
  LOWER___OR___EQUAL,
  MULTIPLE,
  SINGLE,
  SINGLE___OR___GREATER,
  SINGLE___OR___NONE;

  /**
   * Значение, как оно пишется в словаре: "ALL_OR_NONE" или "ALL OR NONE"
   */
  static DtEnumTypeOfRelation fromValue(String value) {
    String key = value.trim().replace("___", " ").replace('_', ' ').replaceAll("\\s+", "___").toUpperCase();
    return valueOf(key);
  }
}
