/*
 * Stand-in for the company platform's ru.telbeza.core.component.dataselector.DataSelectorConfig (not available):
 * what a data selector offers (data type, protocols) and in which platform project.
 */
package ru.telbeza.core.component.dataselector;

import java.util.ArrayList;
import java.util.List;

import ru.telbeza.core.foundation.io.IOProtocol;
import ru.telbeza.core.foundation.project.Project;

/**
 * Настройка выбора данных: тип данных и допустимые протоколы.
 */
public abstract class DataSelectorConfig {

  private final String dataType_;
  private final List<IOProtocol> protocols_;

  protected DataSelectorConfig(String dataType, List<IOProtocol> protocols) {
    dataType_ = dataType;
    protocols_ = protocols != null ? new ArrayList<IOProtocol>(protocols) : new ArrayList<IOProtocol>();
  }

  /** Проект, в хранилищах которого идет выбор (каталогов здесь нет, заглушке не нужен). */
  public void setProject(Project project) {
  }

  String getDataType() {
    return dataType_;
  }

  List<IOProtocol> getProtocols() {
    return protocols_;
  }
}
