/*
 * Contract for a status line that shows messages with an optional severity and delay.
 */
package ru.dorroria.xjob.main;

public interface XjobStatusBar {
  enum Type {
    PLAIN, INFORMATION, WARNING
  }

  String getMessage();
  void viewMessage(String msg);
  void viewMessage(String msg, int delay);
  void viewMessage(String msg, Type type);
  void viewMessage(String msg, Type type, int delay);
}
