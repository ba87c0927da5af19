package ru.dorroria.dict;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

/**
 * Объект словаря: модуль, опция, группа или параметр.
 * Идентификатор в dict.xml локальный; после загрузки у всех объектов,
 * кроме модуля, он полный: &lt;модуль&gt;.&lt;локальный&gt;.
 */
@XmlTransient
public abstract class DtObject {

  /** Локализованное имя */
  public static class Label {
    @XmlAttribute(name = "lang")
    String lang;
    @XmlValue
    String text;

    public Label() {
    }

    Label(String lang, String text) {
      this.lang = lang;
      this.text = text;
    }
  }

  @XmlAttribute(name = "id", required = true)
  protected String id;

  @XmlAttribute(name = "name")
  protected String name;

  @XmlElement(name = "label")
  protected List<Label> labels = new ArrayList<>();

  @XmlElement(name = "help")
  protected String help;

  @XmlElement(name = "xhtmlHelp")
  protected String xhtmlHelp;

  /** Идентификатор, как он записан в dict.xml */
  protected String localId;

  protected DtModule module;

  public String getId() {
    return id;
  }

  /**
   * Локальная часть идентификатора (после последней точки)
   */
  String getLocalId() {
    return localId != null ? localId : id;
  }

  public String getName() {
    return name != null ? name : "";
  }

  /**
   * Имя на заданном языке ("en", "ru", "english", "russian" ...);
   * если перевода нет -- обычное имя
   */
  public String getName(String language) {
    String lang = normalizeLanguage(language);
    for (Label label : labels) {
      if (normalizeLanguage(label.lang).equals(lang) && label.text != null && !label.text.isEmpty()) {
        return label.text;
      }
    }
    return getName();
  }

  /**
   * Записывает имя на заданном языке
   */
  public void setName(String language, String text) {
    String lang = normalizeLanguage(language);
    for (Label label : labels) {
      if (normalizeLanguage(label.lang).equals(lang)) {
        label.text = text;
        return;
      }
    }
    labels.add(new Label(lang, text));
  }

  static String normalizeLanguage(String language) {
    if (language == null || language.length() < 2) {
      return "en";
    }
    return language.substring(0, 2).toLowerCase();
  }

  /**
   * Простой текст справки (подсказка)
   */
  public String getHelp() {
    return help != null ? help.trim() : "";
  }

  /**
   * Справка в XHTML (с префиксом xhtml:) или простым текстом
   */
  public String getXHTMLHelp() {
    if (xhtmlHelp != null && !xhtmlHelp.trim().isEmpty()) {
      return xhtmlHelp.trim();
    }
    return getHelp();
  }

  /**
   * Модуль, которому принадлежит объект
   */
  public DtModule getModule() {
    return module;
  }

  /**
   * Переводит локальный идентификатор в полный: prefix.localId
   */
  void setFullId(String prefix) {
    if (localId == null) {
      localId = id;
    }
    id = prefix == null ? localId : prefix + "." + localId;
  }

  @Override
  public String toString() {
    return getName().isEmpty() ? getId() : getName();
  }
}
