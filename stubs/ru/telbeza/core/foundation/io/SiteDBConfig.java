/*
 * Stand-in for the company's seismic data-store layer (telbeza core IO, not available outside the company):
 * the stores are a catalogue kept in plain folders, see DataBaseManager.
 */
package ru.telbeza.core.foundation.io;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Хранилище на сайте GCT (Sds, Wz): проект (расположение) на сайте, по умолчанию на сайте "default".
 * URI наборов: &lt;схема&gt;:/&lt;сайт&gt;/&lt;проект&gt;/&lt;тип&gt;/&lt;идентификатор&gt;/&lt;версия&gt;,
 * схема - имя протокола строчными буквами.
 */
public abstract class SiteDBConfig extends DBConfig {

  private final String protocol;
  private String site = DataBaseManager.DEFAULT_SITE;

  protected SiteDBConfig(String protocol, String project) {
    super(project);
    this.protocol = protocol;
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
    return IOBuilder.instance().getProtocol(protocol);
  }

  @Override
  public File getDirectory() {
    return DataBaseManager.getProjectDirectory(site, getLocation());
  }

  @Override
  public URI getURI(String dataType, String ident, String version) {
    try {
      return new URI(protocol.toLowerCase(), null,
          "/" + site.trim() + "/" + getLocation().trim() + "/" + dataType + "/" + ident + "/" + version, null);
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
