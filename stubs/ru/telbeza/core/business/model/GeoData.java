/*
 * Stand-in for the company's seismic data-store layer (telbeza core IO, not available outside the company):
 * the stores are a catalogue kept in plain folders, see ru.telbeza.core.foundation.io.DataBaseManager.
 */
package ru.telbeza.core.business.model;

import java.net.URI;

import ru.telbeza.core.business.io.protocols.file.FileURIConfig;
import ru.telbeza.core.foundation.io.IOBuilder;
import ru.telbeza.core.foundation.io.URIConfig;

/**
 * Геоданные: набор данных хранилища, заданный своим URI.
 */
public class GeoData {

  private final URI uri;

  public GeoData(URI uri) {
    this.uri = uri;
  }

  public URI getURI() {
    return uri;
  }

  /** Имя набора: "идентификатор/версия" (для файла - его путь). */
  public String getDataName() {
    try {
      URIConfig config = IOBuilder.instance().getURIEncoder(uri).decode(uri);
      if (config instanceof FileURIConfig)
        return ((FileURIConfig) config).getFilePath();
      String version = config.getVersion();
      return version == null || version.isEmpty() ? config.getIdent() : config.getIdent() + "/" + version;
    } catch (IllegalArgumentException e) {
      return uri.toString();
    }
  }
}
