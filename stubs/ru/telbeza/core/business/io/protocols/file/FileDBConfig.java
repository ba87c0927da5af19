/*
 * Stand-in for the company's seismic data-store layer (telbeza core IO, not available outside the company):
 * the stores are a catalogue kept in plain folders, see ru.telbeza.core.foundation.io.DataBaseManager.
 */
package ru.telbeza.core.business.io.protocols.file;

import java.io.File;
import java.net.URI;

import ru.telbeza.core.foundation.io.DBConfig;
import ru.telbeza.core.foundation.io.DataBaseManager;
import ru.telbeza.core.foundation.io.IOBuilder;
import ru.telbeza.core.foundation.io.IOProtocol;

/**
 * Файловое хранилище: каталог с типами данных. Относительный путь считается от корня хранилищ,
 * по умолчанию - текущий каталог.
 */
public class FileDBConfig extends DBConfig {

  public FileDBConfig() {
    super(System.getProperty("user.dir"));
  }

  @Override
  public IOProtocol getProtocol() {
    return IOBuilder.instance().getProtocol("File");
  }

  @Override
  public File getDirectory() {
    String location = getLocation();
    if (location == null || location.trim().isEmpty())
      return null;
    File directory = new File(location.trim());
    return directory.isAbsolute() ? directory : new File(DataBaseManager.getRoot(), location.trim());
  }

  @Override
  public URI getURI(String dataType, String ident, String version) {
    return new File(new File(new File(getDirectory(), dataType), ident), version).getAbsoluteFile().toURI();
  }
}
