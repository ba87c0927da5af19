/*
 * Stand-in for the company platform's ru.telbeza.core.foundation.application.console.OutputListConsole
 * (not available): keeps the standard output lines of a command in a list.
 */
package ru.telbeza.core.foundation.application.console;

import java.util.ArrayList;
import java.util.List;

/**
 * Консоль, собирающая строки стандартного вывода команды в список.
 */
public class OutputListConsole {

  private final List<String> standardOutput_ = new ArrayList<String>();

  public OutputListConsole() {
  }

  /** Строка стандартного вывода (вызывается {@link ProcessExec}). */
  synchronized void addStandardOutput(String line) {
    standardOutput_.add(line);
  }

  /** Строки стандартного вывода, собранные до сих пор (копия). */
  public synchronized List<String> getStandardOutput() {
    return new ArrayList<String>(standardOutput_);
  }
}
