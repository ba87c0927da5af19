package ru.dorroria.dict;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Заплатка словаря: каталог lv&lt;LEVEL&gt;/patch/&lt;ИМЯ&gt; с файлом patch.properties
 * и, если заплатка меняет модули, собственным dict.xml.
 * <p>
 * Ключи patch.properties: Status (OK/OBS/BAD), Module, Library, Developer, Distribution_date,
 * Compiled_date, Required_patch, Xml_exists, Pdf_exists, Detailed, Readme, Description и
 * Default (1 -- заплатка применяется без строки ** PATCH).
 */
public class DtPatch {

  /** Файл свойств заплатки */
  public static final String PROPERTIES_FILE = "patch.properties";

  private static final Comparator<DtPatch> COMPARATOR = new Comparator<DtPatch>() {
    @Override
    public int compare(DtPatch p1, DtPatch p2) {
      int result = p1.getName().compareTo(p2.getName());
      return result != 0 ? result : p1.getDirectory().getPath().compareTo(p2.getDirectory().getPath());
    }
  };

  private final File directory;
  private final String level;
  private final Map<String, String> properties = new TreeMap<>();

  private DtDictionary patchDictionary;
  private boolean loaded = false;

  /**
   * @param directory каталог заплатки
   * @param level уровень словаря, к которому она относится
   */
  public DtPatch(File directory, String level) {
    this.directory = directory.getAbsoluteFile().toPath().normalize().toFile();
    this.level = level;
    readProperties();
  }

  private void readProperties() {
    File file = new File(directory, PROPERTIES_FILE);
    if (!file.isFile()) {
      return;
    }
    Properties p = new Properties();
    try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
      p.load(in);
    } catch (IOException e) {
      System.out.println("Cannot read " + file + ": " + e.getMessage());
      return;
    }
    for (String key : p.stringPropertyNames()) {
      properties.put(key, p.getProperty(key).trim());
    }
  }

  /**
   * Словарь заплатки (её dict.xml) или null
   */
  synchronized DtDictionary getPatchDictionary() {
    if (!loaded) {
      loaded = true;
      File file = new File(directory, DtDictionary.DICT_FILE);
      if (file.isFile()) {
        try {
          DtDictionary dict = DtDictionary.read(file, DtDictionary.class);
          if (dict.getLevel() == null) {
            dict.level = level;
          }
          dict.link(directory, false);
          patchDictionary = dict;
        } catch (DictException e) {
          System.out.println("Patch " + getName() + ": " + e.getMessage());
        }
      }
    }
    return patchDictionary;
  }

  /**
   * Модуль заплатки или null
   */
  DtModule getModule(String id) {
    DtDictionary dict = getPatchDictionary();
    return dict != null ? dict.getModule(id) : null;
  }

  public static Comparator<DtPatch> getComparator() {
    return COMPARATOR;
  }

  /**
   * Имя заплатки -- имя её каталога
   */
  public String getName() {
    return directory.getName();
  }

  /**
   * Идентификатор для справки: первый модуль заплатки, иначе её имя
   */
  public String getId() {
    List<String> names = getAllModuleNames();
    return names.isEmpty() ? getName() : names.get(0);
  }

  public File getDirectory() {
    return directory;
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  /**
   * Применяется без строки ** PATCH
   */
  boolean isDefault() {
    String value = properties.get("Default");
    return value != null && (value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes"));
  }

  /**
   * Заплатка содержит свои описания модулей (dict.xml)
   */
  public boolean containsModules() {
    DtDictionary dict = getPatchDictionary();
    return dict != null && !dict.modules.isEmpty();
  }

  /**
   * Есть документация: каталог xdoc или PDF
   */
  public boolean containsDoc() {
    File xdoc = new File(directory, "xdoc");
    String[] files = xdoc.isDirectory() ? xdoc.list() : null;
    return files != null && files.length > 0 || "1".equals(properties.get("Pdf_exists"));
  }

  /**
   * Модули (без библиотек), которые меняет заплатка
   */
  public List<String> getModuleNames() {
    return names(false);
  }

  /**
   * Модули и библиотеки, которые меняет заплатка
   */
  public List<String> getAllModuleNames() {
    return names(true);
  }

  private List<String> names(boolean withLibraries) {
    List<String> result = new ArrayList<>();
    DtDictionary dict = getPatchDictionary();
    if (dict != null) {
      for (String id : dict.modules.keySet()) {
        if (withLibraries || !id.startsWith("LIB")) {
          result.add(id);
        }
      }
      return result;
    }
    addNames(result, properties.get("Module"), "");
    if (withLibraries) {
      addNames(result, properties.get("Library"), "LIB");
    }
    return result;
  }

  private static void addNames(List<String> result, String list, String prefix) {
    if (list == null) {
      return;
    }
    for (String name : list.split("[,;\\s]+")) {
      if (!name.isEmpty() && !name.equals("NA")) {
        String id = name.startsWith(prefix) ? name : prefix + name;
        if (!result.contains(id)) {
          result.add(id);
        }
      }
    }
  }

  /**
   * Краткое описание
   */
  public String getHelp() {
    String description = properties.get("Description");
    return description != null ? description : "";
  }

  public String getXHTMLHelp() {
    return getHelp();
  }

  /**
   * Подробности (свойство Detailed) или null
   */
  public String getDetails() {
    return properties.get("Detailed");
  }

  /**
   * Свойство Readme или null
   */
  public String getREADME() {
    return properties.get("Readme");
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof DtPatch && ((DtPatch) obj).directory.equals(directory);
  }

  @Override
  public int hashCode() {
    return directory.hashCode();
  }

  @Override
  public String toString() {
    return getName();
  }
}
