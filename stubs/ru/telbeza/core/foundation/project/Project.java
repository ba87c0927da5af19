/*
 * Stand-in for the company platform's ru.telbeza.core.foundation.project.Project (not available):
 * a platform project and the data stores it knows, kept in memory.
 */
package ru.telbeza.core.foundation.project;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.telbeza.core.foundation.io.DBConfig;

/**
 * Проект платформы: тип и хранилища данных, известные по имени.
 */
public class Project {

  private final ProjectType type_;
  private final Map<String, DBConfig> datastores_ = new LinkedHashMap<String, DBConfig>();

  Project(ProjectType type) {
    type_ = type;
  }

  ProjectType getType() {
    return type_;
  }

  /** Известно ли проекту хранилище с данным именем. */
  public synchronized boolean containsDatastore(String name) {
    return datastores_.containsKey(name);
  }

  /** Добавляет хранилище (заменяет хранилище с тем же именем). */
  public synchronized void addDatastore(DBConfig datastore) {
    datastores_.put(datastore.getName(), datastore);
  }
}
