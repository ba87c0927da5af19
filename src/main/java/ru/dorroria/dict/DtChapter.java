/*
 * Holds one chapter read from dict.xml by JAXB: its id, optional name and translated labels, icon
 * and shape, and library flag. It also keeps a list of module gists that DtDictionary.link clears
 * and refills. link calls setIconDirectory as well, which turns the icon attribute into the
 * DtChapterIconInfo returned by getIcon.
 */
package ru.dorroria.dict;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Глава словаря: группа модулей (или библиотек)
 */
public class DtChapter {

  @XmlAttribute(name = "id", required = true)
  protected String id;

  @XmlAttribute(name = "name")
  protected String name;

  @XmlElement(name = "label")
  protected List<DtObject.Label> labels = new ArrayList<>();

  /** Файл картинки в каталоге icons/ рядом с dict.xml */
  @XmlAttribute(name = "icon")
  protected String icon;

  @XmlAttribute(name = "shape")
  protected DtChapterIconInfo.ShapeType shape;

  /** Глава библиотек LIBxx */
  @XmlAttribute(name = "library")
  protected Boolean library;

  private final List<DtModuleGist> modules = new ArrayList<>();
  /**
   * Until setIconDirectory runs, the icon has no file and the default shape.
   */
  private DtChapterIconInfo iconInfo = new DtChapterIconInfo(null, null);

  public DtChapter() {
  }

  DtChapter(String id, String name, boolean library) {
    this.id = id;
    this.name = name;
    this.library = library;
  }

  String getId() {
    return id;
  }

  public String getName() {
    // A chapter without a name attribute shows its id.
    return name != null ? name : id;
  }

  /**
   * Имя на заданном языке; если перевода нет -- обычное имя
   */
  public String getName(String language) {
    String lang = DtObject.normalizeLanguage(language);
    for (DtObject.Label label : labels) {
      // Both sides are normalized before comparing, and a label with empty text is skipped so the
      // untranslated name is used instead.
      if (DtObject.normalizeLanguage(label.lang).equals(lang) && label.text != null && !label.text.isEmpty()) {
        return label.text;
      }
    }
    return getName();
  }

  public boolean isLibrary() {
    return library != null && library;
  }

  public DtChapterIconInfo getIcon() {
    return iconInfo;
  }

  /**
   * Модули главы в порядке словаря
   */
  public List<DtModuleGist> getModules() {
    // The live list is returned, so a change made through it changes the chapter.
    return modules;
  }

  public DtModuleGist getModuleGist(String moduleID) {
    for (DtModuleGist gist : modules) {
      if (gist.getModuleID().equals(moduleID)) {
        return gist;
      }
    }
    return null;
  }

  void addModule(DtModuleGist gist) {
    modules.add(gist);
  }

  void clearModules() {
    modules.clear();
  }

  void setIconDirectory(File directory) {
    // There is no file when either the icon attribute or the directory is missing; for icon a.png
    // and directory dict/icons the file is dict/icons/a.png.
    File file = icon != null && directory != null ? new File(directory, icon) : null;
    iconInfo = new DtChapterIconInfo(file, shape);
  }

  @Override
  public String toString() {
    return getName();
  }
}
