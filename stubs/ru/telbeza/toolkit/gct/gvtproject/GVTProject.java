/*
 * Stand-in for the company toolkit's ru.telbeza.toolkit.gct.gvtproject.GVTProject (not available):
 * reads the platform's project file ".gvtproject", an X-resources-like text of "*Key: value" lines.
 */
package ru.telbeza.toolkit.gct.gvtproject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Файл проекта платформы {@code .gvtproject}.
 * <p>
 * Строки вида {@code *Key: value} или {@code Приложение*Key: value}; строки, начинающиеся с {@code !} или
 * {@code #}, - комментарии. Строки другого приложения пропускаются, строки данного приложения важнее общих.
 */
public class GVTProject {

  private static final String FILE_NAME = ".gvtproject";

  private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)\\}|\\$(\\w+)");

  private final String application_;
  private final File file_;
  /** Ресурсы "*Key" и ресурсы данного приложения "Приложение*Key" (эти важнее). */
  private final Map<String, String> resources_ = new HashMap<String, String>();
  private final Map<String, String> applicationResources_ = new HashMap<String, String>();

  /**
   * Reads the project file of the default location, the current folder.
   *
   * @param application the application whose resources are read (e.g. "AltairMSPS")
   * @throws GVTProjectException when there is no project file there or it cannot be read
   */
  public GVTProject(String application) throws GVTProjectException {
    this(System.getProperty("user.dir"), application);
  }

  /**
   * Reads the project file of a folder.
   * <p>
   * The two numbers look like the application's version (3, 1); the stand-in reads the same file whatever they are.
   *
   * @param directory the folder holding the project file
   * @param application the application whose resources are read (e.g. "AltairMSPS")
   * @throws GVTProjectException when there is no project file there or it cannot be read
   */
  public GVTProject(String directory, String application, int major, int minor) throws GVTProjectException {
    this(directory, application);
  }

  private GVTProject(String directory, String application) throws GVTProjectException {
    application_ = application;
    if (directory == null) {
      throw new GVTProjectException("No folder to look for " + FILE_NAME + " in");
    }
    file_ = new File(directory, FILE_NAME);
    if (!file_.isFile()) {
      throw new GVTProjectException("No " + FILE_NAME + " file in " + directory);
    }
    read();
  }

  /** Путь файла проекта. */
  public String getGVTProjectFilePath() {
    return file_.getAbsolutePath();
  }

  /** Значение ресурса (например "Project", "Home", "Level"), или null, если его нет. */
  public String getRessourceString(String key) {
    String value = applicationResources_.get(key);
    return value != null ? value : resources_.get(key);
  }

  /**
   * Expands a path: a leading {@code ~} becomes the user's home folder, {@code $VAR} and {@code ${VAR}} the
   * environment variable (or the system property of that name). Unknown variables are left as they are.
   *
   * @return the expanded path (null for null)
   */
  public static String analysePath(String path) {
    if (path == null) {
      return null;
    }
    String expanded = path.trim();
    if (expanded.equals("~") || expanded.startsWith("~/")) {
      expanded = System.getProperty("user.home") + expanded.substring(1);
    }
    Matcher matcher = VARIABLE.matcher(expanded);
    StringBuffer result = new StringBuffer();
    while (matcher.find()) {
      String name = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
      String value = System.getenv(name);
      if (value == null) {
        value = System.getProperty(name);
      }
      matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
    }
    matcher.appendTail(result);
    return result.toString();
  }

  private void read() throws GVTProjectException {
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(new FileInputStream(file_), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        parseLine(line.trim());
      }
    } catch (IOException e) {
      throw new GVTProjectException("Cannot read " + file_.getAbsolutePath() + ": " + e.getMessage(), e);
    }
  }

  /** Разбирает строку "[Приложение]*Key: value". */
  private void parseLine(String line) {
    if (line.isEmpty() || line.startsWith("!") || line.startsWith("#")) {
      return;
    }
    int colon = line.indexOf(':');
    int star = line.lastIndexOf('*', colon);
    if (colon < 0 || star < 0) {
      return;
    }
    String owner = line.substring(0, star).trim();
    if (!owner.isEmpty() && !owner.equals(application_)) {
      return;
    }
    String key = line.substring(star + 1, colon).trim();
    if (!key.isEmpty()) {
      (owner.isEmpty() ? resources_ : applicationResources_).put(key, line.substring(colon + 1).trim());
    }
  }
}
