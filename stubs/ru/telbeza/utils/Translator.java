/*
 * Stand-in for the company platform's ru.telbeza.utils.Translator (not available outside the company):
 * looks UI strings up in the .properties bundles shipped with the program.
 */
package ru.telbeza.utils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Перевод строк интерфейса по ключу.
 * <p>
 * {@link #translateJobEditor(String)} читает пакет строк JobEditor, {@link #translate(String)} - общий пакет
 * платформы. Ключ, которого нет в пакете (или нет самого пакета), возвращается как есть.
 */
public final class Translator {

  private static final String JOB_EDITOR_BUNDLE = "ru/telbeza/utils/JobEditor";
  private static final String COMMON_BUNDLE = "ru/telbeza/utils/Common";

  private Translator() {
  }

  /** Строка JobEditor для ключа (или сам ключ). */
  public static String translateJobEditor(String key) {
    return lookUp(JobEditorHolder.BUNDLE, key);
  }

  /** Общая строка платформы для ключа (или сам ключ). */
  public static String translate(String key) {
    return lookUp(CommonHolder.BUNDLE, key);
  }

  private static String lookUp(ResourceBundle bundle, String key) {
    if (bundle == null || key == null) {
      return key;
    }
    try {
      return bundle.getString(key);
    } catch (MissingResourceException e) {
      return key;
    }
  }

  private static ResourceBundle load(String baseName) {
    try {
      return ResourceBundle.getBundle(baseName);
    } catch (MissingResourceException e) {
      System.err.println("Translator: bundle " + baseName + " not found, keys are shown as they are");
      return null;
    }
  }

  /** Пакеты загружаются один раз, при первом обращении. */
  private static final class JobEditorHolder {
    static final ResourceBundle BUNDLE = load(JOB_EDITOR_BUNDLE);
  }

  private static final class CommonHolder {
    static final ResourceBundle BUNDLE = load(COMMON_BUNDLE);
  }
}
