/*
 * Stand-in for the company platform's ru.telbeza.core.foundation.project.ProjectManager (not available):
 * the platform keeps its projects on disk; here they live in memory for the run, one project per name.
 */
package ru.telbeza.core.foundation.project;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.telbeza.core.foundation.common.Status;

/**
 * Проекты платформы для данных приложений.
 * <p>
 * Заглушка хранит проекты в памяти: {@link #load()} ничего не читает, {@link #dump()} ничего не пишет.
 */
public class ProjectManager {

  private final Map<String, Project> projects_ = new LinkedHashMap<String, Project>();

  /** @param applications приложения, чьи проекты ведутся (например "JobEditor") */
  public ProjectManager(String[] applications) {
  }

  /** Загрузка проектов: сохраненных проектов нет, известные остаются. */
  public void load() {
  }

  /** Проект данного типа и имени, или null. */
  public synchronized Project getProjectFromName(ProjectType type, String name) {
    Project project = projects_.get(name);
    return project != null && project.getType() == type ? project : null;
  }

  /** Создает проект (или возвращает уже созданный проект того же типа и имени). */
  public synchronized Project createProject(ProjectType type, String name) {
    Project project = getProjectFromName(type, name);
    if (project == null) {
      project = new Project(type);
      projects_.put(name, project);
    }
    return project;
  }

  /** Сохранение проектов: хранить негде, успех. */
  public Status dump() {
    return Status.fromSuccess();
  }
}
