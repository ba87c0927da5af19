/*
 * Stand-in for the company platform's ru.telbeza.core.foundation.component.menumanager.MenuBuilder
 * (not available): builds a menu or a popup menu from a list of entry builders.
 */
package ru.telbeza.core.foundation.component.menumanager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import ru.telbeza.core.foundation.command.ContextI;

/**
 * Строитель меню по списку строителей пунктов.
 * <p>
 * Пункты строятся заново при каждом построении меню, в порядке списка.
 */
public class MenuBuilder {

  private final List<MenuEntryBuilderI> entryBuilders_ = new ArrayList<MenuEntryBuilderI>();

  public MenuBuilder() {
  }

  /** Задает строителей пунктов (заменяет прежних). */
  public void setEntryBuilders(List<MenuEntryBuilderI> entryBuilders) {
    entryBuilders_.clear();
    if (entryBuilders != null) {
      entryBuilders_.addAll(entryBuilders);
    }
  }

  /** Добавляет в меню пункты, построенные для контекста. */
  public void buildMenu(ContextI context, JMenu menu) {
    for (JMenuItem entry : buildEntries(context)) {
      menu.add(entry);
    }
  }

  /** Строит всплывающее меню из пунктов, построенных для контекста. */
  public JPopupMenu buildPopupMenu(ContextI context) {
    JPopupMenu popup = new JPopupMenu();
    for (JMenuItem entry : buildEntries(context)) {
      popup.add(entry);
    }
    return popup;
  }

  private List<JMenuItem> buildEntries(ContextI context) {
    List<JMenuItem> entries = new ArrayList<JMenuItem>();
    for (MenuEntryBuilderI builder : entryBuilders_) {
      JMenuItem entry = builder.buildMenuEntry(context);
      if (entry != null) {
        entries.add(entry);
      }
    }
    return entries;
  }
}
