/*
 * Stand-in for the company's seismic data-store layer (telbeza core IO, not available outside the company):
 * the stores are a catalogue kept in plain folders, see ru.telbeza.core.foundation.io.DataBaseManager.
 */
package ru.telbeza.core.business.io.protocols.file;

import java.io.File;

import ru.telbeza.core.foundation.io.URIConfig;

/**
 * Разобранный URI файла: идентификатор - имя файла, версии нет.
 */
public class FileURIConfig extends URIConfig {

  public FileURIConfig(File file) {
    super(file, file.getName(), "");
  }

  /** Абсолютный путь файла. */
  public String getFilePath() {
    return getFile().getAbsolutePath();
  }
}
