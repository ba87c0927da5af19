package ru.dorroria.util;

import java.util.regex.Pattern;

import ru.dorroria.dict.NodeDataModule;

/**
 * Фильтр по имени модуля: имя должно содержать образец (без учёта регистра);
 * в образце '*' - любая последовательность символов, '?' - любой символ
 */
public class NameMatchFilter implements Filter {

  private final Pattern pattern;

  /**
   * Конструктор
   * @param wildcard образец имени
   */
  public NameMatchFilter(String wildcard) {
    this.pattern = compileWildcard(wildcard);
  }

  @Override
  public boolean filter(Object data) {
    if (data == null) {
      return false;
    }
    if (pattern.matcher(data.toString()).find()) {
      return true;
    }
    // модуль находится и по идентификатору, если он показан под другим именем
    return data instanceof NodeDataModule
        && pattern.matcher(((NodeDataModule) data).getModule().getModuleID()).find();
  }

  /**
   * Перевести образец с '*' и '?' в регулярное выражение
   */
  static Pattern compileWildcard(String wildcard) {
    final StringBuilder regex = new StringBuilder();
    final String str = wildcard == null ? "" : wildcard.trim();
    int start = 0;
    for (int i = 0; i < str.length(); i++) {
      final char c = str.charAt(i);
      if (c == '*' || c == '?') {
        if (i > start) {
          regex.append(Pattern.quote(str.substring(start, i)));
        }
        regex.append(c == '*' ? ".*" : ".");
        start = i + 1;
      }
    }
    if (start < str.length()) {
      regex.append(Pattern.quote(str.substring(start)));
    }
    return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
  }
}
