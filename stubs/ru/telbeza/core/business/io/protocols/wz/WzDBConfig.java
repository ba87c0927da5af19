/*
 * Stand-in for the company's seismic data-store layer (telbeza core IO, not available outside the company):
 * the stores are a catalogue kept in plain folders, see ru.telbeza.core.foundation.io.DataBaseManager.
 */
package ru.telbeza.core.business.io.protocols.wz;

import ru.telbeza.core.foundation.io.SiteDBConfig;

/**
 * Хранилище Wz: проект (расположение) на сайте GCT, по умолчанию на сайте "default".
 */
public class WzDBConfig extends SiteDBConfig {

  public WzDBConfig(String project) {
    super("Wz", project);
  }
}
