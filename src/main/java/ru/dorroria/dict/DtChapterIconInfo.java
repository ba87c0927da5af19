package ru.dorroria.dict;

import java.io.File;

import javax.swing.ImageIcon;

/**
 * Значок и форма модулей главы на схеме задания
 */
public class DtChapterIconInfo {

  /** Форма значка */
  public enum ShapeType {
    OVAL, RECTANGLE, RHOMB
  }

  private final File iconFile;
  private final ShapeType shape;
  private ImageIcon icon;
  private boolean loaded = false;

  DtChapterIconInfo(File iconFile, ShapeType shape) {
    this.iconFile = iconFile;
    this.shape = shape != null ? shape : ShapeType.RECTANGLE;
  }

  /**
   * Картинка главы или null, если файла нет
   */
  public synchronized ImageIcon getIcon() {
    if (!loaded) {
      loaded = true;
      if (iconFile != null && iconFile.isFile()) {
        icon = new ImageIcon(iconFile.getAbsolutePath());
      }
    }
    return icon;
  }

  public ShapeType getShape() {
    return shape;
  }
}
