/*
 * Stand-in for the company platform's ru.telbeza.core.SettingsDirPath (not available):
 * the root folder of the user's platform settings, where each application keeps its own folder.
 */
package ru.telbeza.core;

import java.io.File;

/**
 * Корневой каталог пользовательских настроек платформы.
 */
public final class SettingsDirPath {

  private static final String SETTINGS_DIR_NAME = ".telbeza";

  private SettingsDirPath() {
  }

  /**
   * Returns the settings root, {@code ${user.home}/.telbeza/}, ending with a file separator so that an application
   * name can be appended. The folder is created when it does not exist yet.
   */
  public static String getSettingsDirPath() {
    File dir = new File(System.getProperty("user.home"), SETTINGS_DIR_NAME);
    if (!dir.isDirectory() && !dir.mkdirs()) {
      System.err.println("Cannot create the settings folder " + dir.getAbsolutePath());
    }
    return dir.getAbsolutePath() + File.separator;
  }
}
