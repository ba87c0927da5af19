/*
 * Stand-in for the company's seismic data-store layer (telbeza core IO, not available outside the company):
 * the stores are a catalogue kept in plain folders, see ru.telbeza.core.foundation.io.DataBaseManager.
 */
package ru.telbeza.core.business.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ru.telbeza.core.business.model.ParameterSetData.ParameterSet;
import ru.telbeza.core.foundation.common.io.ReaderI;

/**
 * Читатель набора параметров: файл FILE_NAME в каталоге набора данных, строки "имя = значение"
 * в порядке файла; пустые строки и строки с '#' в начале пропускаются.
 */
public class ParameterSetReader implements ReaderI {

  /** Имя файла параметров в каталоге версии. */
  public static final String FILE_NAME = "parameters.txt";

  private final File file;

  public ParameterSetReader(File file) {
    this.file = file;
  }

  /** Читает параметры; IOException, если файла нет или строка без '='. */
  public ParameterSet read() throws IOException {
    ParameterSet set = new ParameterSet();
    try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
      int number = 0;
      String line;
      while ((line = reader.readLine()) != null) {
        number++;
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("#"))
          continue;
        int equal = text.indexOf('=');
        if (equal <= 0)
          throw new IOException(file + ":" + number + ": expected 'name = value'");
        set.put(text.substring(0, equal).trim(), text.substring(equal + 1).trim());
      }
    }
    return set;
  }
}
