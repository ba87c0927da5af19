/*
 * Stand-in for the company's seismic data-store layer (telbeza core IO, not available outside the company):
 * the stores are a catalogue kept in plain folders, see DataBaseManager.
 */
package ru.telbeza.core.foundation.io;

import java.io.File;
import java.net.URI;

/**
 * Настройка хранилища данных: протокол и расположение (проект, для файлового хранилища - каталог).
 */
public abstract class DBConfig {

  private String location;

  protected DBConfig(String location) {
    this.location = location;
  }

  /** Расположение хранилища (имя проекта или каталог). */
  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  /** Имя хранилища: протокол и расположение. */
  public String getName() {
    return getProtocol().getName() + ":" + location;
  }

  /** Протокол хранилища. */
  public abstract IOProtocol getProtocol();

  /** Каталог, в котором лежат типы данных хранилища (null, если расположение не задано). */
  public abstract File getDirectory();

  /** URI набора данных этого хранилища. */
  public abstract URI getURI(String dataType, String ident, String version);
}
