/*
 * Stand-in for the company's seismic data-store layer (telbeza core IO, not available outside the company):
 * the stores are a catalogue kept in plain folders, see DataBaseManager.
 */
package ru.telbeza.core.foundation.io;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.telbeza.core.business.io.DataDescription;
import ru.telbeza.core.foundation.common.Status;

/**
 * База данных хранилища: перечень наборов данных в каталоге хранилища
 * (тип данных / идентификатор / версия).
 */
public class DataBase {

  private final DBConfig config;

  DataBase(DBConfig config) {
    this.config = config;
  }

  /**
   * Все наборы данных хранилища, подходящие под запрос, по порядку типа, идентификатора и версии.
   * Если каталога хранилища нет, список пуст, а status получает ошибку.
   */
  public List<DataDescription> getCompleteContents(DBRequest request, Status status) {
    List<DataDescription> result = new ArrayList<DataDescription>();
    File directory = config.getDirectory();
    if (directory == null || !directory.isDirectory()) {
      if (status != null)
        status.setFailure("No data store " + config.getName() + " (" + directory + ")", Status.IO_ERROR);
      return result;
    }
    for (File type : folders(directory))
      for (File ident : folders(type))
        for (File version : folders(ident)) {
          DataDescription description = new DataDescription(
              config.getURI(type.getName(), ident.getName(), version.getName()),
              type.getName(), ident.getName(), version.getName());
          if (request == null || request.accepts(description))
            result.add(description);
        }
    return result;
  }

  /** Видимые подкаталоги, по имени. */
  private static List<File> folders(File directory) {
    File[] files = directory.listFiles(file -> file.isDirectory() && !file.getName().startsWith("."));
    if (files == null)
      return new ArrayList<File>();
    Arrays.sort(files);
    return Arrays.asList(files);
  }
}
