/*
 * Stand-in for the company platform's ru.telbeza.core.component.dataselector.DataSelectorCreationConfig
 * (not available): a data selector that names a data set to create.
 */
package ru.telbeza.core.component.dataselector;

import java.util.List;

import ru.telbeza.core.foundation.io.IOProtocol;

/**
 * Настройка выбора имени создаваемого набора данных.
 */
public class DataSelectorCreationConfig extends DataSelectorConfig {

  /**
   * @param dataType тип данных ("TYPE_ALL" - любой)
   * @param protocols допустимые протоколы
   * @param flag признак режима платформы (заглушке не нужен)
   * @param defaultName имя по умолчанию (может быть null)
   */
  public DataSelectorCreationConfig(String dataType, List<IOProtocol> protocols, boolean flag, String defaultName) {
    super(dataType, protocols);
  }
}
