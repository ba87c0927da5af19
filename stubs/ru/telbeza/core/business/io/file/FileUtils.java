/*
 * Stand-in for the company platform's ru.telbeza.core.business.io.file.FileUtils (not available): file helpers.
 */
package ru.telbeza.core.business.io.file;

import java.io.File;
import java.nio.file.Files;

/**
 * Вспомогательные функции для файлов.
 */
public final class FileUtils {

  private FileUtils() {
  }

  /** Является ли файл символической ссылкой. */
  public static boolean isSymLink(File file) {
    return Files.isSymbolicLink(file.toPath());
  }
}
