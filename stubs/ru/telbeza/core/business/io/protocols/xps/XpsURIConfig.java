/*
 * Stand-in for the company's seismic data-store layer (telbeza core IO, not available outside the company):
 * the stores are a catalogue kept in plain folders, see ru.telbeza.core.foundation.io.DataBaseManager.
 */
package ru.telbeza.core.business.io.protocols.xps;

import java.io.File;

import ru.telbeza.core.foundation.io.URIConfig;

/**
 * Разобранный URI Xps: xps:/&lt;проект&gt;/&lt;тип&gt;/&lt;идентификатор&gt;/&lt;версия&gt;.
 */
public class XpsURIConfig extends URIConfig {

  private final String project;

  public XpsURIConfig(File file, String project, String ident, String version) {
    super(file, ident, version);
    this.project = project;
  }

  public String getProject() {
    return project;
  }
}
