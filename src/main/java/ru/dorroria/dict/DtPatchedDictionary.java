package ru.dorroria.dict;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Словарь уровня с заплатками. Применённая заплатка подменяет модули, которые она описывает:
 * getModule(id) возвращает модуль последней применённой заплатки, содержащей id.
 * У каждого задания свой такой словарь (свои заплатки) над общим словарём уровня (setBase).
 */
public class DtPatchedDictionary extends DtDictionary {

  /** Имя главы модулей, которые добавляют заплатки */
  public static final String PATCHES_CHAPTER = "Patches";

  /** Каталоги, в которых лежат заплатки уровня */
  private File[] patchesDirectories = new File[0];

  /** Все найденные заплатки, по каталогу */
  private final Map<File, DtPatch> possible = new LinkedHashMap<>();
  /** Применённые заплатки в порядке применения */
  private final LinkedHashSet<DtPatch> applied = new LinkedHashSet<>();
  private final Set<DtPatch> fromPVRMod = new LinkedHashSet<>();
  private final Map<String, DtPatch> written = new HashMap<>();
  private final Set<File> seenDefaults = new LinkedHashSet<>();

  private final DtChapter patchesChapter = new DtChapter("PATCHES", PATCHES_CHAPTER, false);

  /**
   * Берёт модули и главы прочитанного словаря; их getDict() остаётся base,
   * так что getDict() -- DtPatchedDictionary только у модулей заплаток
   */
  public void setBase(DtDictionary base) {
    level = base.level;
    testMode = base.testMode;
    chapters = base.chapters;
    modules.putAll(base.modules);
    path = base.path;
    matrixFlowControlModule = base.matrixFlowControlModule;
  }

  /**
   * Задаёт каталоги заплаток уровня; заплатки по умолчанию применяются сразу
   */
  public synchronized void setPatchesDirectories(File[] directories) {
    patchesDirectories = directories != null ? directories.clone() : new File[0];
    scanPatches();
  }

  /**
   * Уровень, заплатки которого применяются к словарю
   */
  public String getPatchesLevel() {
    return getLevel();
  }

  /**
   * Перечитывает каталоги заплаток (сохраняя уже созданные объекты DtPatch)
   */
  private synchronized void scanPatches() {
    Set<File> found = new LinkedHashSet<>();
    for (File directory : patchesDirectories) {
      File[] children = directory != null ? directory.listFiles() : null;
      if (children == null) {
        continue;
      }
      List<File> sorted = new ArrayList<>();
      Collections.addAll(sorted, children);
      Collections.sort(sorted);
      for (File child : sorted) {
        if (!isPatchDirectory(child)) {
          continue;
        }
        File key = normalize(child);
        found.add(key);
        DtPatch patch = possible.get(key);
        if (patch == null) {
          patch = new DtPatch(key, getLevel());
          possible.put(key, patch);
        }
        if (patch.isDefault() && seenDefaults.add(key)) {
          apply(patch, false);
        }
      }
    }
    possible.keySet().retainAll(found);
  }

  /**
   * Каталог -- заплатка: в нём есть patch.properties или dict.xml
   */
  public static boolean isPatchDirectory(File directory) {
    return directory != null && directory.isDirectory()
        && (new File(directory, DtPatch.PROPERTIES_FILE).isFile() || new File(directory, DICT_FILE).isFile());
  }

  private static File normalize(File file) {
    return file.getAbsoluteFile().toPath().normalize().toFile();
  }

  /**
   * Объект заплатки этого словаря, равный данному (или сам данный)
   */
  private DtPatch canonical(DtPatch patch) {
    if (patch == null) {
      return null;
    }
    DtPatch known = possible.get(patch.getDirectory());
    if (known != null) {
      return known;
    }
    for (DtPatch p : applied) {
      if (p.equals(patch)) {
        return p;
      }
    }
    return patch;
  }

  @Override
  public synchronized Set<DtPatch> getPossiblePatches() {
    scanPatches();
    return new LinkedHashSet<>(possible.values());
  }

  @Override
  public synchronized Set<DtPatch> getDefaultPatches() {
    scanPatches();
    Set<DtPatch> result = new LinkedHashSet<>();
    for (DtPatch patch : possible.values()) {
      if (patch.isDefault()) {
        result.add(patch);
      }
    }
    return result;
  }

  /**
   * Заплатка по имени или по пути к её каталогу; null, если такой нет среди найденных
   */
  public synchronized DtPatch getPossiblePatch(String nameOrPath) {
    if (nameOrPath == null) {
      return null;
    }
    if (nameOrPath.contains(File.separator) || nameOrPath.contains("/")) {
      return getPossiblePatch(new File(nameOrPath));
    }
    for (DtPatch patch : getPossiblePatches()) {
      if (patch.getName().equals(nameOrPath)) {
        return patch;
      }
    }
    return null;
  }

  /**
   * Заплатка по каталогу; null, если такой нет среди найденных
   */
  public synchronized DtPatch getPossiblePatch(File directory) {
    if (directory == null) {
      return null;
    }
    scanPatches();
    return possible.get(normalize(directory));
  }

  @Override
  public synchronized void addPatch(DtPatch patch, boolean fromPVRMod) {
    DtPatch p = canonical(patch);
    if (p == null) {
      return;
    }
    apply(p, !p.isDefault());
    if (fromPVRMod) {
      this.fromPVRMod.add(p);
    } else {
      this.fromPVRMod.remove(p);
    }
  }

  private void apply(DtPatch patch, boolean writtenInJob) {
    applied.remove(patch);
    applied.add(patch);
    DtDictionary patchDict = patch.getPatchDictionary();
    if (patchDict != null) {
      for (DtModule module : patchDict.modules.values()) {
        attach(module);
      }
    }
    if (writtenInJob) {
      for (String name : patch.getAllModuleNames()) {
        written.put(name, patch);
      }
    }
  }

  /**
   * Привязывает модуль заплатки к этому словарю и его главе
   */
  private void attach(DtModule module) {
    module.setDict(this);
    DtChapter chapter = findChapter(module.getChapterId());
    if (chapter == null) {
      DtModule base = modules.get(module.getId());
      chapter = base != null ? base.getChapter() : patchesChapter;
    }
    module.setChapter(chapter);
  }

  @Override
  public synchronized void removePatch(DtPatch patch, boolean fromPVRMod) {
    DtPatch p = canonical(patch);
    if (p == null) {
      return;
    }
    applied.remove(p);
    this.fromPVRMod.remove(p);
    written.values().removeIf(value -> value.equals(p));
  }

  @Override
  public synchronized boolean containsPatch(DtPatch patch) {
    return patch != null && applied.contains(canonical(patch));
  }

  @Override
  public synchronized boolean isComingFromPVRModPatch(DtPatch patch) {
    return patch != null && fromPVRMod.contains(canonical(patch));
  }

  /**
   * Применённая заплатка, которая сейчас даёт модуль, или null
   */
  public synchronized DtPatch getUsedPatch(String moduleId) {
    List<DtPatch> list = new ArrayList<>(applied);
    for (int i = list.size() - 1; i >= 0; i--) {
      if (list.get(i).getModule(moduleId) != null) {
        return list.get(i);
      }
    }
    return null;
  }

  /**
   * Модуль -&gt; заплатка для заплаток, записанных в задании (не применяемых по умолчанию)
   */
  public synchronized Map<String, DtPatch> getWrittenPatch4Mod() {
    return written;
  }

  @Override
  public synchronized DtModule getModule(String id) {
    DtPatch patch = getUsedPatch(id);
    if (patch != null) {
      DtModule module = patch.getModule(id);
      if (module.getDict() != this) {
        attach(module);
      }
      return module;
    }
    return super.getModule(id);
  }

  /**
   * Глава модулей, которые добавляют применённые заплатки (их нет в словаре уровня)
   */
  public synchronized DtChapter getPatchesChapter() {
    patchesChapter.clearModules();
    Set<String> ids = new TreeSet<>();
    for (DtPatch patch : applied) {
      DtDictionary patchDict = patch.getPatchDictionary();
      if (patchDict == null) {
        continue;
      }
      for (DtModule module : patchDict.modules.values()) {
        if (!modules.containsKey(module.getId()) && ids.add(module.getId())) {
          patchesChapter.addModule(new DtModuleGist(module));
        }
      }
    }
    return patchesChapter;
  }

  @Override
  public DtChapter getChapterOfModule(String id) {
    DtChapter chapter = super.getChapterOfModule(id);
    if (chapter == null && getPatchesChapter().getModuleGist(id) != null) {
      return patchesChapter;
    }
    return chapter;
  }
}
