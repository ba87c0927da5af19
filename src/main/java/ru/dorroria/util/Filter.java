package ru.dorroria.util;

/**
 * Фильтр данных узлов дерева модулей
 */
public interface Filter {

  /**
   * @param data данные узла
   * @return true, если узел проходит через фильтр
   */
  boolean filter(Object data);
}
