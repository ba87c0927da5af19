/*
 * Stand-in for the company's seismic data-store layer (telbeza core IO, not available outside the company):
 * the stores are a catalogue kept in plain folders, see DataBaseManager. Data set URIs:
 *   xps:/<project>/<type>/<ident>/<version>
 *   sds:/<site>/<project>/<type>/<ident>/<version>   (wz: the same)
 *   file:/<path>
 */
package ru.telbeza.core.foundation.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.telbeza.core.business.io.ParameterSetReader;
import ru.telbeza.core.business.io.protocols.file.FileURIConfig;
import ru.telbeza.core.business.io.protocols.sds.SdsURIConfig;
import ru.telbeza.core.business.io.protocols.xps.XpsURIConfig;
import ru.telbeza.core.foundation.common.io.ReaderI;
import ru.telbeza.core.foundation.common.io.URIEncoderI;

/**
 * Точка входа ввода-вывода: протоколы, разбор URI наборов данных и их чтение.
 */
public class IOBuilder {

  private static final IOBuilder INSTANCE = new IOBuilder();

  private final Map<String, IOProtocol> protocols = new LinkedHashMap<String, IOProtocol>();

  private IOBuilder() {
    for (IOProtocol protocol : new IOProtocol[] { new IOProtocol("File"), new IOProtocol("Sds"), new IOProtocol("Xps"),
        new IOProtocol("Wz") })
      protocols.put(protocol.getName(), protocol);
  }

  public static IOBuilder instance() {
    return INSTANCE;
  }

  /** Протокол по имени ("File", "Sds", "Xps", "Wz"); null, если такого нет. */
  public IOProtocol getProtocol(String name) {
    return protocols.get(name);
  }

  /** Разборщик URI по его схеме. */
  public URIEncoderI getURIEncoder(URI uri) {
    String scheme = uri.getScheme() == null ? "file" : uri.getScheme().toLowerCase();
    switch (scheme) {
    case "file":
      return IOBuilder::decodeFile;
    case "xps":
      return IOBuilder::decodeXps;
    case "sds":
    case "wz":
      return IOBuilder::decodeSite;
    default:
      throw new IllegalArgumentException("Unknown data protocol: " + uri);
    }
  }

  /**
   * Читатель набора данных. Набор, в каталоге которого есть параметры (ParameterSetReader.FILE_NAME),
   * читает ParameterSetReader; других читателей у заглушки нет.
   */
  public ReaderI getReader(URI uri) throws IOException {
    URIConfig config;
    try {
      config = getURIEncoder(uri).decode(uri);
    } catch (IllegalArgumentException e) {
      throw new IOException(e.getMessage(), e);
    }
    File data = config.getFile();
    if (!data.exists())
      throw new FileNotFoundException("No data " + uri + " (" + data + ")");
    File parameters = new File(data, ParameterSetReader.FILE_NAME);
    if (parameters.isFile())
      return new ParameterSetReader(parameters);
    throw new IOException("No reader for data " + uri);
  }

  private static URIConfig decodeFile(URI uri) {
    File file = uri.getScheme() == null ? new File(uri.getPath()) : new File(uri);
    return new FileURIConfig(file);
  }

  private static URIConfig decodeXps(URI uri) {
    String[] part = split(uri, 4);
    File file = path(DataBaseManager.getProjectDirectory(null, part[0]), part[1], part[2], part[3]);
    return new XpsURIConfig(file, part[0], part[2], part[3]);
  }

  private static URIConfig decodeSite(URI uri) {
    String[] part = split(uri, 5);
    File file = path(DataBaseManager.getProjectDirectory(part[0], part[1]), part[2], part[3], part[4]);
    if (uri.getScheme().equalsIgnoreCase("sds"))
      return new SdsURIConfig(file, part[1], part[3], part[4]);
    return new URIConfig(file, part[3], part[4]);
  }

  /** Части пути URI; их должно быть ровно count, все непустые. */
  private static String[] split(URI uri, int count) {
    String path = uri.getPath();
    String[] part = path == null ? new String[0] : path.replaceFirst("^/+", "").split("/");
    if (part.length != count)
      throw new IllegalArgumentException("Malformed data URI: " + uri);
    for (String p : part)
      if (p.isEmpty())
        throw new IllegalArgumentException("Malformed data URI: " + uri);
    return part;
  }

  private static File path(File directory, String type, String ident, String version) {
    return new File(new File(new File(directory, type), ident), version);
  }
}
