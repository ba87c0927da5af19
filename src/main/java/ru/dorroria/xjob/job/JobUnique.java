package ru.dorroria.xjob.job;

public interface JobUnique {

  /**
   * Получить уникальный идентификатор JobObject
   */
  public String getId();

  /**
   * Генерация уникального идентификатора JobObject
   */
  public void generateID();

}
