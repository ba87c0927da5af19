package ru.dorroria.util;

/**
 * Фильтр, пропускающий модули, подходящие и по имени, и по краткому описанию
 */
public class NameAndContentMatchFilter implements Filter {

  private final NameMatchFilter nameFilter;
  private final ShortDescriptionMatchFilter contentFilter;

  /**
   * Конструктор
   * @param wildcard образец имени (см. {@link NameMatchFilter})
   * @param content слова описания (см. {@link ShortDescriptionMatchFilter})
   */
  public NameAndContentMatchFilter(String wildcard, String content) {
    this.nameFilter = new NameMatchFilter(wildcard);
    this.contentFilter = new ShortDescriptionMatchFilter(content);
  }

  @Override
  public boolean filter(Object data) {
    return nameFilter.filter(data) && contentFilter.filter(data);
  }
}
