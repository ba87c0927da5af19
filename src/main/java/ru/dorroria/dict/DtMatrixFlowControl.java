package ru.dorroria.dict;

/**
 * Управление матричным потоком: служебный модуль словаря (атрибут matrixFlowControl
 * в dict.xml), чья первая группа добавляется к каждому модулю.
 */
public final class DtMatrixFlowControl {

  private DtMatrixFlowControl() {
  }

  /**
   * Модуль управления матричным потоком (не null; без него -- пустой модуль)
   */
  public static DtModule getModule(DtDictionary dict) {
    return dict != null ? dict.getMatrixFlowControlModule() : null;
  }

  /**
   * Первая группа модуля управления матричным потоком или null
   */
  public static DtGroup getGroup(DtDictionary dict) {
    DtModule module = getModule(dict);
    if (module == null || module.getGroups().isEmpty()) {
      return null;
    }
    return module.getGroups().get(0);
  }
}
