/*
 * Stand-in for the company platform's ru.telbeza.core.foundation.io.config.IOConfigBuilder (not available):
 * knows where the user's data-store (IO) configuration is kept.
 */
package ru.telbeza.core.foundation.io.config;

import java.io.File;

import ru.telbeza.core.SettingsDirPath;

/**
 * Пользовательская конфигурация ввода-вывода платформы.
 */
public final class IOConfigBuilder {

  private static final String IO_CONFIG_DIR_NAME = "IOConfig";
  private static final IOConfigBuilder INSTANCE = new IOConfigBuilder();

  private IOConfigBuilder() {
  }

  public static IOConfigBuilder instance() {
    return INSTANCE;
  }

  /**
   * The folder of the user's IO configuration ({@code IOConfig} in the platform settings folder),
   * or null when the user has none.
   */
  public File getRoot() {
    File root = new File(SettingsDirPath.getSettingsDirPath(), IO_CONFIG_DIR_NAME);
    return root.isDirectory() ? root : null;
  }
}
