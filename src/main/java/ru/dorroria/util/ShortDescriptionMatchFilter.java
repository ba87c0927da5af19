package ru.dorroria.util;

import java.util.Locale;

import ru.dorroria.dict.NodeDataModule;

/**
 * Фильтр по краткому описанию модуля: описание должно содержать все слова
 * строки поиска (без учёта регистра)
 */
public class ShortDescriptionMatchFilter implements Filter {

  private final String[] keywords;

  /**
   * Конструктор
   * @param content строка поиска, слова разделяются пробелами
   */
  public ShortDescriptionMatchFilter(String content) {
    final String str = content == null ? "" : content.trim().toLowerCase(Locale.ROOT);
    this.keywords = str.isEmpty() ? new String[0] : str.split("\\s+");
  }

  @Override
  public boolean filter(Object data) {
    if (!(data instanceof NodeDataModule)) {
      return false;
    }
    final String desc = ((NodeDataModule) data).getModule().getShortDesc();
    if (desc == null) {
      return keywords.length == 0;
    }
    final String text = desc.toLowerCase(Locale.ROOT);
    for (String keyword : keywords) {
      if (!text.contains(keyword)) {
        return false;
      }
    }
    return true;
  }
}
