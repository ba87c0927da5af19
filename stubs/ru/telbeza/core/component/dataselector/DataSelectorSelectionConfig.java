/*
 * Stand-in for the company platform's ru.telbeza.core.component.dataselector.DataSelectorSelectionConfig
 * (not available): a data selector that picks existing data sets.
 */
package ru.telbeza.core.component.dataselector;

import java.util.List;

import ru.telbeza.core.foundation.io.IOProtocol;

/**
 * Настройка выбора существующих наборов данных.
 */
public class DataSelectorSelectionConfig extends DataSelectorConfig {

  /**
   * @param dataType тип данных ("TYPE_ALL" - любой)
   * @param protocols допустимые протоколы
   * @param flag признак режима платформы (заглушке не нужен)
   * @param count число выбираемых наборов
   */
  public DataSelectorSelectionConfig(String dataType, List<IOProtocol> protocols, boolean flag, int count) {
    super(dataType, protocols);
  }
}
