package ru.dorroria.dict;

/**
 * Ключевое слово: есть или нет
 */
public class DtParCheckBox extends DtParameter {

  /**
   * Одна из кодировок пустая (выключенное состояние не пишется)
   */
  public boolean isEmptyCoded() {
    for (DtGSLCode code : codes) {
      if (code.isEmpty()) {
        return true;
      }
    }
    return false;
  }
}
