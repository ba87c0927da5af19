/*
 * Stand-in for the company's seismic data-store layer (telbeza core IO, not available outside the company):
 * the stores are a catalogue kept in plain folders, see ru.telbeza.core.foundation.io.DataBaseManager.
 */
package ru.telbeza.core.business.io.protocols.sds;

import java.io.File;

import ru.telbeza.core.foundation.io.URIConfig;

/**
 * Разобранный URI Sds: sds:/&lt;сайт&gt;/&lt;проект&gt;/&lt;тип&gt;/&lt;идентификатор&gt;/&lt;версия&gt;.
 */
public class SdsURIConfig extends URIConfig {

  private final String project;

  public SdsURIConfig(File file, String project, String ident, String version) {
    super(file, ident, version);
    this.project = project;
  }

  public String getProject() {
    return project;
  }
}
