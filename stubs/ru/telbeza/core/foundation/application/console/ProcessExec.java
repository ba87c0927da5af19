/*
 * Stand-in for the company platform's ru.telbeza.core.foundation.application.console.ProcessExec
 * (not available): runs an external command and feeds its standard output to an OutputListConsole.
 */
package ru.telbeza.core.foundation.application.console;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;

/**
 * Запуск внешней команды с передачей стандартного вывода в консоль.
 * <p>
 * Стандартный поток ошибок команды идет в поток ошибок JobEditor.
 */
public class ProcessExec {

  private final OutputListConsole console_;

  public ProcessExec(OutputListConsole console) {
    console_ = console;
  }

  /**
   * Runs a command.
   *
   * @param command the program and its arguments
   * @param directory the working folder, or null for the current one
   * @param wait true: wait for the end of the command and return its exit code;
   *        false: return at once (-1), the output keeps arriving in the console
   * @return the exit code of the command, or -1 when not waiting
   * @throws IOException when the program cannot be started (e.g. it does not exist) or reading its output fails
   */
  public int executeCommand(String[] command, File directory, boolean wait) throws IOException {
    ProcessBuilder builder = new ProcessBuilder(command);
    builder.directory(directory);
    builder.redirectError(ProcessBuilder.Redirect.INHERIT);
    final Process process = builder.start();
    process.getOutputStream().close();
    if (!wait) {
      Thread reader = new Thread(new Runnable() {
        public void run() {
          try {
            readOutput(process.getInputStream());
          } catch (IOException e) {
            System.err.println("Cannot read the output of " + command[0] + ": " + e.getMessage());
          }
        }
      }, "ProcessExec " + command[0]);
      reader.setDaemon(true);
      reader.start();
      return -1;
    }
    readOutput(process.getInputStream());
    try {
      return process.waitFor();
    } catch (InterruptedException e) {
      process.destroy();
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("Interrupted while waiting for " + command[0]);
    }
  }

  private void readOutput(InputStream in) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        console_.addStandardOutput(line);
      }
    } finally {
      reader.close();
    }
  }
}
