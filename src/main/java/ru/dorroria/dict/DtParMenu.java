/*
 * Menu parameter whose items are linked as its children. Its default value is rewritten to the
 * matching item's full id. link passes the menu's id to each item as a prefix. resolve then finds
 * the default by full or local id and stores the full one.
 */
package ru.dorroria.dict;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Выбор одного из пунктов
 */
public class DtParMenu extends DtParameter {

  @XmlElement(name = "item")
  protected List<DtParMenuItem> items = new ArrayList<>();

  /** Скрипт, дающий пункты меню (обычное меню -- null) */
  @XmlAttribute(name = "script")
  protected String scriptName;

  public List<DtParMenuItem> getItems() {
    return items;
  }

  public String getScriptName() {
    return scriptName;
  }

  /**
   * Пункт по умолчанию или null
   */
  public DtParMenuItem getDefaultItem() {
    if (defaultValue == null) {
      return null;
    }
    for (DtParMenuItem item : items) {
      // The default may be given as either the item's full id or its local id.
      if (item.getId().equals(defaultValue) || item.getLocalId().equals(defaultValue)) {
        return item;
      }
    }
    return null;
  }

  @Override
  void link(DtModule module, DtObject parent, String idPrefix) throws DictException {
    // The items are linked only after super.link, with the menu's id at that point as their
    // prefix.
    super.link(module, parent, idPrefix);
    for (DtParMenuItem item : items) {
      item.link(module, this, getId());
    }
  }

  @Override
  void resolve() throws DictException {
    if (defaultValue != null && !defaultValue.isEmpty()) {
      DtParMenuItem item = getDefaultItem();
      if (item == null) {
        // A non-empty default that matches no item fails. An empty or absent default is left
        // untouched.
        throw new DictException("Menu " + getId() + ": no item " + defaultValue);
      }
      // значение меню в задании -- полный идентификатор пункта
      defaultValue = item.getId();
    }
  }

  @Override
  int layout(int x, int y) {
    int height = super.layout(x, y);
    for (DtParMenuItem item : items) {
      // Items are laid out at the menu's own position and their heights are not added, so only the
      // menu's height is returned.
      item.layout(x, y);
    }
    return height;
  }
}
