/*
 * Stand-in for the company's seismic data-store layer (telbeza core IO, not available outside the company):
 * the stores are a catalogue kept in plain folders, see ru.telbeza.core.foundation.io.DataBaseManager.
 */
package ru.telbeza.core.business.io.protocols.xps;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import ru.telbeza.core.foundation.io.DBConfig;
import ru.telbeza.core.foundation.io.DataBaseManager;
import ru.telbeza.core.foundation.io.IOBuilder;
import ru.telbeza.core.foundation.io.IOProtocol;

/**
 * Хранилище Xps; расположение - имя проекта (задается setLocation).
 */
public class XpsDBConfig extends DBConfig {

  public XpsDBConfig() {
    super(null);
  }

  @Override
  public IOProtocol getProtocol() {
    return IOBuilder.instance().getProtocol("Xps");
  }

  @Override
  public File getDirectory() {
    return DataBaseManager.getProjectDirectory(null, getLocation());
  }

  @Override
  public URI getURI(String dataType, String ident, String version) {
    try {
      return new URI("xps", null, "/" + getLocation().trim() + "/" + dataType + "/" + ident + "/" + version, null);
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
