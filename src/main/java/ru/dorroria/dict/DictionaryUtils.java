package ru.dorroria.dict;

/**
 * Вспомогательные функции словаря
 */
public final class DictionaryUtils {

  private DictionaryUtils() {
  }

  /**
   * Группа верхнего уровня (дочерняя для модуля), содержащая параметр, или null
   */
  public static DtGroup getTopGroupOf(DtParameter parameter) {
    DtDrawObject current = parameter;
    while (current != null) {
      DtObject parent = current.getParent();
      if (parent instanceof DtModule) {
        return current instanceof DtGroup ? (DtGroup) current : null;
      }
      current = parent instanceof DtDrawObject ? (DtDrawObject) parent : null;
    }
    return null;
  }
}
