/*
 * Stand-in for the company toolkit's ru.telbeza.toolkit.gui.palette.management.PVRFileChooser (not available):
 * factories of the file chooser used across the applications; here a plain JFileChooser.
 */
package ru.telbeza.toolkit.gui.palette.management;

import javax.swing.JFileChooser;

/**
 * Фабрика диалогов выбора файла. Заголовок, тип, фильтры и режим выбора задает вызывающий.
 */
public final class PVRFileChooser {

  private PVRFileChooser() {
  }

  /** Диалог выбора файла, открытый в каталоге пользователя по умолчанию. */
  public static JFileChooser createPVRFileChooser() {
    return new JFileChooser();
  }

  /** Диалог выбора файла, открытый в данном каталоге (null - каталог по умолчанию). */
  public static JFileChooser createPVRFileChooser(String startDir) {
    return new JFileChooser(startDir);
  }
}
