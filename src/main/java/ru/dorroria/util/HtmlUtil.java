package ru.dorroria.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Перевод фрагментов HTML в XHTML справки (элементы с префиксом "xhtml:")
 */
public class HtmlUtil {

  /** Пространство имён XHTML задаётся в документе справки префиксом "xhtml" */
  private static final String PREFIX = "xhtml:";

  /** Элементы HTML без содержимого, в XHTML они закрываются сразу */
  private static final String EMPTY_ELEMENTS = "|br|hr|img|input|meta|link|area|col|base|param|";

  private static final Pattern TAG = Pattern.compile("<(/?)([A-Za-z][A-Za-z0-9]*)([^>]*?)(/?)>");

  private HtmlUtil() {
  }

  /**
   * Переводит фрагмент HTML в XHTML: имена элементов в нижнем регистре с префиксом
   * "xhtml:", пустые элементы закрыты, &amp;nbsp; заменён числовой ссылкой,
   * переводы строк - элементы br
   */
  public static String html2xhtml(String html) {
    if (html == null) {
      return null;
    }
    final Matcher m = TAG.matcher(html);
    final StringBuffer sb = new StringBuffer(html.length() + 16);
    while (m.find()) {
      final boolean closing = !m.group(1).isEmpty();
      final String name = m.group(2).toLowerCase();
      final boolean empty = EMPTY_ELEMENTS.contains("|" + name + "|");
      final String tag;
      if (closing) {
        // у пустых элементов закрывающих тэгов нет
        tag = empty ? "" : "</" + PREFIX + name + ">";
      } else {
        final String attrs = m.group(3);
        tag = "<" + PREFIX + name + attrs + (empty || !m.group(4).isEmpty() ? "/>" : ">");
      }
      m.appendReplacement(sb, Matcher.quoteReplacement(tag));
    }
    m.appendTail(sb);
    return sb.toString()
        .replace("&nbsp;", "&#160;")
        .replace("\r\n", "\n")
        .replace("\n", "<" + PREFIX + "br/>");
  }
}
