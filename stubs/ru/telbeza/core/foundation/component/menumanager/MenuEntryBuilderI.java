/*
 * Stand-in for the company platform's ru.telbeza.core.foundation.component.menumanager.MenuEntryBuilderI
 * (not available): builds one entry of a menu for a context.
 */
package ru.telbeza.core.foundation.component.menumanager;

import javax.swing.JMenuItem;

import ru.telbeza.core.foundation.command.ContextI;

/**
 * Строитель одного пункта меню (пункта или подменю).
 */
public interface MenuEntryBuilderI {

  /**
   * Builds the entry for the context: a {@link JMenuItem}, or a {@link javax.swing.JMenu} for a submenu.
   *
   * @return the entry, or null when it has nothing to offer in this context
   */
  JMenuItem buildMenuEntry(ContextI context);
}
