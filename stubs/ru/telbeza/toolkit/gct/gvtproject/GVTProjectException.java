/*
 * Stand-in for the company toolkit's ru.telbeza.toolkit.gct.gvtproject.GVTProjectException (not available):
 * the platform's project file (.gvtproject) cannot be found or read.
 */
package ru.telbeza.toolkit.gct.gvtproject;

/**
 * Файл проекта платформы (.gvtproject) не найден или не читается.
 */
public class GVTProjectException extends Exception {

  private static final long serialVersionUID = 1L;

  public GVTProjectException(String message) {
    super(message);
  }

  public GVTProjectException(String message, Throwable cause) {
    super(message, cause);
  }
}
