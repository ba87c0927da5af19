package ru.dorroria.dict;

/**
 * Данные узла дерева модулей: идентификатор и краткое описание
 */
public abstract class NodeData {

  private final String id;
  private final String shortDescription;

  /**
   * Конструктор
   */
  public NodeData(String id, String shortDescription) {
    this.id = id;
    this.shortDescription = shortDescription != null ? shortDescription : "";
  }

  /**
   * Возвращает идентификатор
   */
  public String getId() {
    return id;
  }

  /**
   * Возвращает краткое описание
   */
  public String getShortDescription() {
    return shortDescription;
  }

  @Override
  public String toString() {
    return id;
  }
}
