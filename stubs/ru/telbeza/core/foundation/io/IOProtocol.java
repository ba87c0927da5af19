/*
 * Stand-in for the company's seismic data-store layer (telbeza core IO, not available outside the company):
 * the stores are a catalogue kept in plain folders, see DataBaseManager.
 */
package ru.telbeza.core.foundation.io;

/**
 * Протокол ввода-вывода: File, Sds, Xps или Wz.
 */
public class IOProtocol {

  private final String name;

  IOProtocol(String name) {
    this.name = name;
  }

  /** Имя протокола: "File", "Sds", "Xps", "Wz". */
  public String getName() {
    return name;
  }
}
