/*
 * Stand-in for the company's seismic data-store layer (telbeza core IO, not available outside the company):
 * the stores are a catalogue kept in plain folders, see ru.telbeza.core.foundation.io.DataBaseManager.
 */
package ru.telbeza.core.business.io;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Описание набора данных хранилища: URI и атрибуты "Data Type", "Ident", "Version".
 */
public class DataDescription {

  public static final String DATA_TYPE = "Data Type";
  public static final String IDENT = "Ident";
  public static final String VERSION = "Version";

  private final URI uri;
  private final Map<String, String> attributes = new LinkedHashMap<String, String>();

  public DataDescription(URI uri, String dataType, String ident, String version) {
    this.uri = uri;
    attributes.put(DATA_TYPE, dataType);
    attributes.put(IDENT, ident);
    attributes.put(VERSION, version);
  }

  public URI getURI() {
    return uri;
  }

  public String getIdent() {
    return attributes.get(IDENT);
  }

  public String getVersion() {
    return attributes.get(VERSION);
  }

  /** Значение атрибута; null, если такого атрибута нет. */
  public String getAttribute(String key) {
    return attributes.get(key);
  }
}
