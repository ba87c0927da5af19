/*
 * Stand-in for the company platform's ru.telbeza.core.foundation.project.ProjectType (not available):
 * the kind of a platform project, known by its name (e.g. "CUSTOM").
 */
package ru.telbeza.core.foundation.project;

import java.util.HashMap;
import java.util.Map;

/**
 * Тип проекта платформы. Один объект на имя.
 */
public final class ProjectType {

  private static final Map<String, ProjectType> TYPES = new HashMap<String, ProjectType>();

  private ProjectType() {
  }

  /** Тип проекта с данным именем. */
  public static synchronized ProjectType getProjectTypeFromName(String name) {
    ProjectType type = TYPES.get(name);
    if (type == null) {
      type = new ProjectType();
      TYPES.put(name, type);
    }
    return type;
  }
}
