/*
 * Stand-in for the company platform's ru.telbeza.core.foundation.application.console.ExtCommand
 * (not available): runs an external command, waits for it and returns its output lines and exit code.
 */
package ru.telbeza.core.foundation.application.console;

import java.io.IOException;

/**
 * Выполнение внешней команды с ожиданием ее завершения.
 */
public final class ExtCommand {

  private ExtCommand() {
  }

  /** Итог команды: стандартный вывод и код возврата. */
  public static final class ProcessResult {

    /** Строки стандартного вывода. */
    public final OutputListConsole output;
    /** Код возврата команды. */
    public final int status;

    ProcessResult(OutputListConsole output, int status) {
      this.output = output;
      this.status = status;
    }
  }

  /**
   * Runs a command in the current folder and waits for its end.
   *
   * @param command the program and its arguments
   * @return its standard output lines and exit code
   * @throws IOException when the program cannot be started (e.g. it does not exist)
   */
  public static ProcessResult execute(String[] command) throws IOException {
    OutputListConsole output = new OutputListConsole();
    int status = new ProcessExec(output).executeCommand(command, null, true);
    return new ProcessResult(output, status);
  }
}
