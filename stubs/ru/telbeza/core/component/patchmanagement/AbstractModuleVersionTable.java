/*
 * Stand-in for the company platform's module-version (patch) manager, ru.telbeza.core.component.patchmanagement
 * (not available). Only XjobPatchManagementDialog uses it and nothing creates that dialog: just enough to compile.
 */
package ru.telbeza.core.component.patchmanagement;

import javax.swing.JTable;

/**
 * Таблица версий модулей.
 */
@SuppressWarnings("serial")
public abstract class AbstractModuleVersionTable extends JTable {

  protected AbstractModuleVersionTable(ModuleVersionTableModel model) {
    super(model);
  }
}
