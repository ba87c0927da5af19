package ru.dorroria.util;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import ru.dorroria.dict.DictException;
import ru.dorroria.dict.DtDictionary;
import ru.dorroria.dict.DtPatch;
import ru.dorroria.dict.DtPatchedDictionary;
import ru.dorroria.dict.DtPatchedUserDictionary;
import ru.telbeza.core.foundation.common.Status;
import ru.telbeza.toolkit.gct.gvtproject.GVTProject;

/**
 * Словари уровней и словари, открытые пользователем.
 * <p>
 * Корень деревьев уровней -- системное свойство cluster.alt_root:
 * &lt;корень&gt;/lv&lt;LEVEL&gt;/dict/dict.xml -- словарь уровня,
 * &lt;корень&gt;/lv&lt;LEVEL&gt;/patch/&lt;ИМЯ&gt;/ -- его заплатки (patch.properties, dict.xml).
 * Словари читаются один раз и хранятся по уровню (или по каталогу); каждый вызов getDictionary
 * даёт новый DtPatchedDictionary над ними, чтобы у каждого задания были свои заплатки.
 */
public final class DictionariesManager {

  /** Уровень по умолчанию */
  public static final String DEFAULT_LEVEL = "2023";

  private static final DictionariesManager INSTANCE = new DictionariesManager();

  /** Уровни, словари которых читаются сейчас */
  private static final Set<String> LOADING = ConcurrentHashMap.newKeySet();

  private final Map<String, DtDictionary> dictionaries = new HashMap<>();
  private final Set<String> userPaths = new LinkedHashSet<>();
  private DtDictionary currentDictionary;
  private Status startUpStatus;

  private DictionariesManager() {
  }

  public static DictionariesManager getInstance() {
    return INSTANCE;
  }

  /**
   * Корень деревьев уровней (cluster.alt_root)
   */
  public static File getGvrRoot() {
    return new File(System.getProperty("cluster.alt_root", ""));
  }

  private static File getLevelDirectory(String level) {
    return new File(getGvrRoot(), "lv" + level);
  }

  private static File getDictionaryDirectory(String level) {
    return new File(getLevelDirectory(level), "dict");
  }

  /**
   * Уровни, для которых на диске есть lv&lt;LEVEL&gt;/dict/dict.xml
   */
  public static Set<String> getAvailableLevels() {
    Set<String> levels = new TreeSet<>();
    File[] children = getGvrRoot().listFiles();
    if (children == null) {
      return levels;
    }
    for (File child : children) {
      String name = child.getName();
      if (child.isDirectory() && name.startsWith("lv") && name.length() > 2
          && new File(new File(child, "dict"), DtDictionary.DICT_FILE).isFile()) {
        levels.add(name.substring(2));
      }
    }
    return levels;
  }

  /**
   * Для уровня есть словарь на диске
   */
  public static boolean checkLevel(String level) {
    return level != null && getAvailableLevels().contains(level);
  }

  /**
   * Уровень для начала работы: системное свойство cluster.level, затем *Level
   * проекта AltairMSPS (.gvtproject), затем наибольший уровень на диске, затем 2023
   */
  public static String detectLevel() {
    String level = System.getProperty("cluster.level", "").trim();
    if (!level.isEmpty()) {
      return level;
    }
    try {
      GVTProject gvtProject = new GVTProject("AltairMSPS");
      level = gvtProject.getRessourceString("Level");
      if (level != null && !level.trim().isEmpty()) {
        return level.trim();
      }
    } catch (Exception e) {
      // нет проекта: уровень берётся с диска
    }
    Set<String> levels = getAvailableLevels();
    if (!levels.isEmpty()) {
      return ((TreeSet<String>) levels).last();
    }
    return DEFAULT_LEVEL;
  }

  /**
   * Словарь уровня читается сейчас
   */
  public static boolean IsDictloading(String level) {
    return level != null && LOADING.contains(level);
  }

  /**
   * Состояние запуска, в котором показывается ход чтения словаря (может быть null)
   */
  public void setStartUpStatus(Status status) {
    startUpStatus = status;
  }

  /**
   * Уровни на диске и каталоги открытых пользователем словарей
   */
  public synchronized Set<String> getLevels() {
    Set<String> levels = new LinkedHashSet<>(getAvailableLevels());
    levels.addAll(userPaths);
    return levels;
  }

  /**
   * Новый словарь с заплатками уровня (или каталога словаря); null, если его нет или он не читается
   */
  public DtDictionary getDictionary(String key) {
    if (key == null || key.isEmpty()) {
      return null;
    }
    synchronized (this) {
      DtDictionary base = dictionaries.get(key);
      if (base != null) {
        return patched(base, userPaths.contains(key) ? new DtPatchedUserDictionary() : new DtPatchedDictionary());
      }
    }
    if (new File(getDictionaryDirectory(key), DtDictionary.DICT_FILE).isFile()) {
      return loadLevel(key);
    }
    File directory = new File(key);
    if (directory.isDirectory() && new File(directory, DtDictionary.DICT_FILE).isFile()) {
      try {
        return getDictionary(directory);
      } catch (DictException e) {
        System.out.println("Cannot load the dictionary " + key + ": " + e.getMessage());
      }
    }
    return null;
  }

  private synchronized DtDictionary loadLevel(String level) {
    DtDictionary base = dictionaries.get(level);
    if (base != null) {
      return patched(base, new DtPatchedDictionary());
    }
    LOADING.add(level);
    try {
      if (startUpStatus != null) {
        startUpStatus.setProgress("Loading dictionary of level " + level, 40);
      }
      base = DtDictionary.load(getDictionaryDirectory(level), DtDictionary.class);
      if (base.getLevel() == null || !base.getLevel().equals(level)) {
        throw new DictException(getDictionaryDirectory(level) + ": level " + base.getLevel() + " instead of " + level);
      }
      dictionaries.put(level, base);
      if (startUpStatus != null) {
        startUpStatus.setProgress("Dictionary of level " + level + " loaded", 60);
      }
      return patched(base, new DtPatchedDictionary());
    } catch (DictException e) {
      System.out.println("Cannot load the dictionary of level " + level + ": " + e.getMessage());
      return null;
    } finally {
      LOADING.remove(level);
    }
  }

  /**
   * Новый словарь из каталога, выбранного пользователем (каталог с dict.xml).
   * Заплатки -- уровня, записанного в этом dict.xml.
   */
  public synchronized DtDictionary getDictionary(File directory) throws DictException {
    String key = directory.getAbsoluteFile().toPath().normalize().toString();
    DtDictionary base = dictionaries.get(key);
    if (base == null) {
      base = DtDictionary.load(new File(key), DtDictionary.class);
      dictionaries.put(key, base);
      userPaths.add(key);
    }
    return patched(base, new DtPatchedUserDictionary());
  }

  /**
   * Словарь dict над прочитанным словарём base, с заплатками по умолчанию его уровня
   */
  private DtPatchedDictionary patched(DtDictionary base, DtPatchedDictionary dict) {
    dict.setBase(base);
    if (base.getLevel() != null) {
      dict.setPatchesDirectories(getPatchesDirectories(base.getLevel()));
    }
    return dict;
  }

  /**
   * Текущий словарь (заданный); если он не задан -- словарь уровня detectLevel()
   */
  private synchronized DtDictionary current() {
    if (currentDictionary == null) {
      currentDictionary = getDictionary(detectLevel());
    }
    return currentDictionary;
  }

  /**
   * Новый словарь того же уровня (или каталога), что и текущий: для нового задания
   */
  public synchronized DtDictionary getCurrentDictionary() {
    DtDictionary dict = current();
    if (dict == null) {
      return null;
    }
    return getDictionary(dict instanceof DtPatchedUserDictionary ? dict.getPath() : dict.getLevel());
  }

  public synchronized void setCurrentDictionary(DtDictionary dictionary) {
    currentDictionary = dictionary;
  }

  /**
   * Уровень текущего словаря
   */
  public synchronized String getCurrentLevel() {
    if (currentDictionary != null && currentDictionary.getLevel() != null) {
      return currentDictionary.getLevel();
    }
    return detectLevel();
  }

  /**
   * Каталоги заплаток уровня; [0] -- &lt;корень&gt;/lv&lt;LEVEL&gt;/patch
   */
  public File[] getPatchesDirectories(String level) {
    return new File[] {new File(getLevelDirectory(level), "patch")};
  }

  /**
   * Каталог -- заплатка (в нём есть patch.properties или dict.xml)
   */
  public boolean isPatchDirectory(File directory) {
    return DtPatchedDictionary.isPatchDirectory(directory);
  }

  /**
   * Каталог заплаток текущего уровня, в котором есть заплатка с этим именем, или null
   */
  public String searchPatches(String name) {
    for (File directory : getPatchesDirectories(getCurrentLevel())) {
      if (isPatchDirectory(new File(directory, name))) {
        return directory.getPath();
      }
    }
    return null;
  }

  /**
   * Число заплаток уровня
   */
  public int getPatchesCount(String level) {
    int count = 0;
    for (File directory : getPatchesDirectories(level)) {
      File[] children = directory.listFiles();
      if (children == null) {
        continue;
      }
      for (File child : children) {
        if (isPatchDirectory(child)) {
          count++;
        }
      }
    }
    return count;
  }

  /**
   * Модуль -&gt; заплатки текущего словаря, которые его меняют
   */
  public Map<String, SortedSet<DtPatch>> getPatch4Mod() {
    DtDictionary dict = current();
    if (dict == null) {
      return Collections.emptyMap();
    }
    Map<String, SortedSet<DtPatch>> result = new HashMap<>();
    for (DtPatch patch : dict.getPossiblePatches()) {
      for (String module : patch.getAllModuleNames()) {
        result.computeIfAbsent(module, k -> new TreeSet<>(DtPatch.getComparator())).add(patch);
      }
    }
    return result;
  }
}
