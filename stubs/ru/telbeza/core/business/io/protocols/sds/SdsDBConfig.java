/*
 * Stand-in for the company's seismic data-store layer (telbeza core IO, not available outside the company):
 * the stores are a catalogue kept in plain folders, see ru.telbeza.core.foundation.io.DataBaseManager.
 */
package ru.telbeza.core.business.io.protocols.sds;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import ru.telbeza.core.foundation.io.DBConfig;
import ru.telbeza.core.foundation.io.DataBaseManager;
import ru.telbeza.core.foundation.io.IOBuilder;
import ru.telbeza.core.foundation.io.IOProtocol;

/**
 * Хранилище Sds: проект (расположение) на сайте GCT, по умолчанию на сайте "default".
 */
public class SdsDBConfig extends DBConfig {

  private String site = DataBaseManager.DEFAULT_SITE;

  public SdsDBConfig(String project) {
    super(project);
  }

  public String getGctSite() {
    return site;
  }

  public void setSite(String site) {
    this.site = site;
  }

  @Override
  public String getName() {
    return getProtocol().getName() + ":" + site + ":" + getLocation();
  }

  @Override
  public IOProtocol getProtocol() {
    return IOBuilder.instance().getProtocol("Sds");
  }

  @Override
  public File getDirectory() {
    return DataBaseManager.getProjectDirectory(site, getLocation());
  }

  @Override
  public URI getURI(String dataType, String ident, String version) {
    try {
      return new URI("sds", null, "/" + site.trim() + "/" + getLocation().trim() + "/" + dataType + "/" + ident + "/" + version,
          null);
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
