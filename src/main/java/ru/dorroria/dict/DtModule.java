package ru.dorroria.dict;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Модуль GSL ("* FILTR ..."), библиотека ("LIBxx") или служебный модуль (XXXXX, ENDIF ...).
 * Идентификатор модуля -- его имя в GSL.
 */
public class DtModule extends DtObject {

  /** Начало идентификатора библиотеки: "LIB" + тип */
  public static final String LIBRARY_PREFIX = "LIB";

  /** Инструкция GSL, определяющая библиотеку */
  public static final String LIBRARY_INSTRUCTION = "LIBRI";

  /** Краткое описание модуля */
  public static class Description {
    @XmlElement(name = "shorthelp")
    protected String shorthelp;

    public String getShorthelp() {
      return shorthelp;
    }
  }

  /** Идентификатор главы (DtChapter) */
  @XmlAttribute(name = "chapter", required = true)
  protected String chapterId;

  @XmlAttribute(name = "version")
  protected String version;

  @XmlAttribute(name = "author")
  protected String author;

  /** Модуль неизвестен (как XXXXX): параметры не проверяются */
  @XmlAttribute(name = "undefined")
  protected Boolean undefined;

  /** Модуль может стоять вне цикла DLOOP ... ENDLP */
  @XmlAttribute(name = "canOutOfLoop")
  protected Boolean canOutOfLoop;

  /** Разделитель параметров в GSL */
  @XmlAttribute(name = "delimiter")
  protected String delimiter;

  /** Имена модуля в других системах обозначений (ModuleNaming) */
  @XmlAttribute(name = "aslId")
  protected String aslId;

  @XmlAttribute(name = "aslExtId")
  protected String aslExtId;

  @XmlAttribute(name = "gslExtId")
  protected String gslExtId;

  @XmlAttribute(name = "cyrillicId")
  protected String cyrillicId;

  @XmlElement(name = "description")
  protected Description description;

  @XmlElement(name = "group")
  protected List<DtGroup> groups = new ArrayList<>();

  @XmlElement(name = "option")
  protected List<DtOption> options = new ArrayList<>();

  protected DtDictionary dict;
  protected DtChapter chapter;
  protected String modulePath;

  private final Map<String, DtObject> children = new HashMap<>();
  private final Map<String, DtDrawObject> locals = new HashMap<>();
  private final List<DtGroup> optionGroups = new ArrayList<>();

  /**
   * Имя инструкции в GSL: идентификатор модуля, у библиотек -- LIBRI
   * ("* LIBRI FW 01" определяет библиотеку LIBFW)
   */
  @Override
  public String getName() {
    return id != null && id.startsWith(LIBRARY_PREFIX) ? LIBRARY_INSTRUCTION : id;
  }

  @Override
  public DtModule getModule() {
    return this;
  }

  public String getVersion() {
    return version != null ? version : "";
  }

  public String getAuthor() {
    return author;
  }

  public boolean isUndefinedModule() {
    return undefined != null && undefined;
  }

  public boolean canOutOfLoop() {
    return canOutOfLoop != null && canOutOfLoop;
  }

  public String getDelimiter() {
    return delimiter != null ? delimiter : ",";
  }

  public Description getDescription() {
    return description;
  }

  /**
   * Глава словаря, к которой относится модуль
   */
  public DtChapter getChapter() {
    return chapter;
  }

  void setChapter(DtChapter chapter) {
    this.chapter = chapter;
  }

  String getChapterId() {
    return chapterId;
  }

  /**
   * Имя главы
   */
  public String getCategory() {
    return chapter != null ? chapter.getName() : chapterId;
  }

  public DtDictionary getDict() {
    return dict;
  }

  public void setDict(DtDictionary dict) {
    this.dict = dict;
  }

  public String getLevel() {
    return dict != null ? dict.getLevel() : null;
  }

  /**
   * Тип библиотеки: идентификатор без "LIB" (для модулей -- пустая строка)
   */
  public String getLibraryType() {
    return id != null && id.startsWith(LIBRARY_PREFIX) ? id.substring(LIBRARY_PREFIX.length()) : "";
  }

  /**
   * Файл, из которого прочитан модуль
   */
  public String getModulePath() {
    return modulePath;
  }

  public List<DtOption> getOptions() {
    return options;
  }

  /**
   * Группы верхнего уровня, как они записаны в словаре
   */
  List<DtGroup> getGroups() {
    return groups;
  }

  /**
   * Группы, используемые опциями (без повторов, по порядку)
   */
  public List<DtGroup> getOptionGroups() {
    return optionGroups;
  }

  /**
   * Опция, группа, параметр или пункт меню по полному идентификатору
   */
  public DtObject getChild(String fullId) {
    return children.get(fullId);
  }

  String getASLID() {
    return aslId;
  }

  String getASLextID() {
    return aslExtId;
  }

  String getGSLextID() {
    return gslExtId;
  }

  String getCyrillicID() {
    return cyrillicId;
  }

  void register(DtDrawObject object) throws DictException {
    if (children.put(object.getId(), object) != null) {
      throw new DictException("Module " + id + ": duplicate id " + object.getId());
    }
    String key = object.getLocalId();
    if (object instanceof DtParMenuItem) {
      key = ((DtDrawObject) object.getParent()).getLocalId() + "." + key;
    }
    locals.put(key, object);
  }

  void registerOption(DtOption option) throws DictException {
    if (children.put(option.getId(), option) != null) {
      throw new DictException("Module " + id + ": duplicate id " + option.getId());
    }
  }

  /**
   * Объект модуля по локальному идентификатору из dict.xml
   */
  <T> T findLocal(String localId, Class<T> type) throws DictException {
    DtDrawObject object = locals.get(localId);
    if (object == null && localId.startsWith(id + ".")) {
      object = locals.get(localId.substring(id.length() + 1));
    }
    if (object == null) {
      throw new DictException("Module " + id + ": no object " + localId);
    }
    if (!type.isInstance(object)) {
      throw new DictException("Module " + id + ": " + localId + " is not " + type.getSimpleName());
    }
    return type.cast(object);
  }

  /**
   * Связывает модуль после чтения dict.xml: полные идентификаторы, родители,
   * ссылки, раскладка панели параметров
   */
  void link(DtDictionary dict, String path) throws DictException {
    if (id == null || id.trim().isEmpty()) {
      throw new DictException(path + ": module without id");
    }
    this.dict = dict;
    this.modulePath = path;
    this.module = this;
    this.localId = id;
    children.clear();
    locals.clear();
    for (DtGroup group : groups) {
      group.link(this, this, id);
    }
    if (options.isEmpty()) {
      throw new DictException(path + ": module " + id + " has no option");
    }
    optionGroups.clear();
    for (DtOption option : options) {
      option.link(this);
      for (DtGroup group : option.getGroups()) {
        if (!optionGroups.contains(group)) {
          optionGroups.add(group);
        }
      }
    }
    for (DtGroup group : groups) {
      group.resolve();
    }
    for (DtOption option : options) {
      option.resolve(this);
    }
    int y = 0;
    for (DtGroup group : groups) {
      y += group.layout(0, y);
    }
  }

  @Override
  public String toString() {
    return id;
  }
}
