package ru.dorroria.util;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * Фильтр файлов по расширениям (без учёта регистра); каталоги пропускаются,
 * чтобы по ним можно было перемещаться в диалоге выбора файла
 */
public class ExtentionFileFilter extends FileFilter {

  private final String description;
  private final String[] extentions;

  /**
   * Конструктор
   * @param description описание фильтра
   * @param extentions расширения без точки; первое - расширение по умолчанию
   */
  public ExtentionFileFilter(String description, String[] extentions) {
    this.description = description;
    this.extentions = extentions.clone();
  }

  /**
   * Подходит ли файл под фильтр
   */
  @Override
  public boolean accept(File f) {
    if (f == null) {
      return false;
    }
    if (f.isDirectory()) {
      return true;
    }
    final String name = f.getName();
    final int dot = name.lastIndexOf('.');
    if (dot < 0) {
      return false;
    }
    final String ext = name.substring(dot + 1);
    for (String e : extentions) {
      if (e.equalsIgnoreCase(ext)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Описание фильтра со списком расширений
   */
  @Override
  public String getDescription() {
    StringBuilder sb = new StringBuilder(description == null ? "" : description);
    sb.append(" (");
    for (int i = 0; i < extentions.length; i++) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append("*.").append(extentions[i].toLowerCase(Locale.ROOT));
    }
    return sb.append(')').toString();
  }

  /**
   * Расширение, добавляемое к имени файла без расширения
   */
  public String getDefaultExtention() {
    return extentions.length > 0 ? extentions[0] : "";
  }
}
