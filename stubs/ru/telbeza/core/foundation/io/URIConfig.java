/*
 * Stand-in for the company's seismic data-store layer (telbeza core IO, not available outside the company):
 * the stores are a catalogue kept in plain folders, see DataBaseManager.
 */
package ru.telbeza.core.foundation.io;

import java.io.File;

/**
 * Разобранный URI набора данных: идентификатор, версия и место набора на диске.
 */
public class URIConfig {

  private final File file;
  private final String ident;
  private final String version;

  public URIConfig(File file, String ident, String version) {
    this.file = file;
    this.ident = ident;
    this.version = version;
  }

  /** Каталог (или файл) набора данных. */
  public File getFile() {
    return file;
  }

  public String getIdent() {
    return ident;
  }

  public String getVersion() {
    return version;
  }
}
