package ru.dorroria.dict;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.transform.stream.StreamSource;

/**
 * Словарь модулей одного уровня (dict.xml).
 * Заплатки (патчи) поддерживает DtPatchedDictionary; здесь их нет.
 */
@XmlRootElement(name = "dictionary")
public class DtDictionary {

  /** Имя файла словаря в каталоге словаря */
  public static final String DICT_FILE = "dict.xml";

  /** Каталог картинок глав рядом с dict.xml */
  static final String ICONS_DIR = "icons";

  private static JAXBContext context;

  @XmlAttribute(name = "level")
  protected String level;

  /** Идентификатор модуля, несущего управление матричным потоком */
  @XmlAttribute(name = "matrixFlowControl")
  protected String matrixFlowControl;

  /** Словарь для проверки словарей */
  @XmlAttribute(name = "testMode")
  protected Boolean testMode;

  @XmlElement(name = "chapter")
  protected List<DtChapter> chapters = new ArrayList<>();

  @XmlElement(name = "module")
  protected List<DtModule> moduleList = new ArrayList<>();

  protected final Map<String, DtModule> modules = new LinkedHashMap<>();
  protected String path;
  protected DtModule matrixFlowControlModule;

  /**
   * Читает словарь из каталога (файл dict.xml) и связывает его
   *
   * @param directory каталог словаря
   * @param type класс словаря (DtDictionary или его наследник)
   * @throws DictException файл не читается или словарь противоречив
   */
  public static <T extends DtDictionary> T load(File directory, Class<T> type) throws DictException {
    T dict = read(new File(directory, DICT_FILE), type);
    dict.link(directory, true);
    return dict;
  }

  static synchronized <T extends DtDictionary> T read(File file, Class<T> type) throws DictException {
    if (!file.isFile()) {
      throw new DictException(file + ": no such file");
    }
    try {
      if (context == null) {
        context = JAXBContext.newInstance(DtDictionary.class, DtPatchedDictionary.class,
            DtPatchedUserDictionary.class);
      }
      Unmarshaller unmarshaller = context.createUnmarshaller();
      return unmarshaller.unmarshal(new StreamSource(file), type).getValue();
    } catch (JAXBException | RuntimeException e) {
      String reason = e.getMessage();
      if (reason == null && e instanceof JAXBException && ((JAXBException) e).getLinkedException() != null) {
        reason = ((JAXBException) e).getLinkedException().getMessage();
      }
      throw new DictException(file + ": " + reason, e);
    }
  }

  /**
   * Связывает прочитанный словарь: модули, главы, служебный модуль матричного потока
   *
   * @param directory каталог словаря
   * @param requireChapters каждый модуль должен ссылаться на существующую главу
   */
  void link(File directory, boolean requireChapters) throws DictException {
    path = directory.getPath();
    String file = new File(directory, DICT_FILE).getPath();
    modules.clear();
    for (DtChapter chapter : chapters) {
      chapter.clearModules();
      chapter.setIconDirectory(new File(directory, ICONS_DIR));
    }
    for (DtModule module : moduleList) {
      module.link(this, file);
      if (modules.put(module.getId(), module) != null) {
        throw new DictException(file + ": duplicate module " + module.getId());
      }
      DtChapter chapter = findChapter(module.getChapterId());
      if (chapter == null) {
        if (requireChapters) {
          throw new DictException(file + ": module " + module.getId() + " names unknown chapter "
              + module.getChapterId());
        }
      } else {
        module.setChapter(chapter);
        chapter.addModule(new DtModuleGist(module));
      }
    }
    matrixFlowControlModule = matrixFlowControl != null ? modules.get(matrixFlowControl) : null;
    if (matrixFlowControl != null && matrixFlowControlModule == null && requireChapters) {
      throw new DictException(file + ": no matrix flow control module " + matrixFlowControl);
    }
    if (matrixFlowControlModule == null) {
      // пустой модуль: ссылки модуль:объект в задании никогда не указывают на него
      matrixFlowControlModule = new DtModule();
      matrixFlowControlModule.id = "";
      matrixFlowControlModule.localId = "";
      matrixFlowControlModule.setDict(this);
    }
  }

  DtChapter findChapter(String id) {
    for (DtChapter chapter : chapters) {
      if (chapter.getId().equals(id)) {
        return chapter;
      }
    }
    return null;
  }

  /**
   * Модуль, несущий управление матричным потоком (не null)
   */
  DtModule getMatrixFlowControlModule() {
    return matrixFlowControlModule;
  }

  /**
   * Уровень: ключ, по которому словарь находит DictionariesManager
   */
  public String getLevel() {
    return level;
  }

  /**
   * Каталог, из которого прочитан словарь
   */
  public String getPath() {
    return path;
  }

  public boolean testMode() {
    return testMode != null && testMode;
  }

  /**
   * Модуль по имени или null
   */
  public DtModule getModule(String id) {
    return id != null ? modules.get(id) : null;
  }

  /**
   * Библиотека заданного типа ("LIB" + тип)
   */
  public DtModule getLibrary(String type) {
    return getModule("LIB" + type);
  }

  public boolean isModuleExists(String id) {
    return getModule(id) != null;
  }

  /**
   * Есть ли библиотека: имя модуля LIBxx или тип xx
   */
  public boolean isLibraryExists(String name) {
    if (name == null) {
      return false;
    }
    DtModule module = name.startsWith("LIB") ? getModule(name) : getLibrary(name);
    return module != null && module.getId().startsWith("LIB");
  }

  public List<DtChapter> getChapters() {
    return chapters;
  }

  /**
   * Глава библиотек или null
   */
  public DtChapter getLibrariesChapter() {
    for (DtChapter chapter : chapters) {
      if (chapter.isLibrary()) {
        return chapter;
      }
    }
    return null;
  }

  public DtChapter getChapterOfModule(String id) {
    for (DtChapter chapter : chapters) {
      if (chapter.getModuleGist(id) != null) {
        return chapter;
      }
    }
    DtModule module = getModule(id);
    return module != null ? module.getChapter() : null;
  }

  public DtModuleGist getModuleGist(String id) {
    DtChapter chapter = getChapterOfModule(id);
    return chapter != null ? chapter.getModuleGist(id) : null;
  }

  // --- заплатки: в словаре без заплаток их нет ---

  public void addPatch(DtPatch patch) {
    addPatch(patch, false);
  }

  public void addPatch(DtPatch patch, boolean fromPVRMod) {
  }

  public void removePatch(DtPatch patch) {
    removePatch(patch, false);
  }

  public void removePatch(DtPatch patch, boolean fromPVRMod) {
  }

  /**
   * Заплатка применена сейчас
   */
  public boolean containsPatch(DtPatch patch) {
    return false;
  }

  public boolean isUsedPatch(DtPatch patch) {
    return containsPatch(patch);
  }

  public boolean isComingFromPVRModPatch(DtPatch patch) {
    return false;
  }

  /**
   * Заплатки, применяемые без строки ** PATCH
   */
  public Set<DtPatch> getDefaultPatches() {
    return Collections.emptySet();
  }

  /**
   * Все заплатки уровня
   */
  public Set<DtPatch> getPossiblePatches() {
    return Collections.emptySet();
  }

  @Override
  public String toString() {
    return level != null ? level : path;
  }
}
