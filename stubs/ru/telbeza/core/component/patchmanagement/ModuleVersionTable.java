/*
 * Stand-in for the company platform's module-version (patch) manager, ru.telbeza.core.component.patchmanagement
 * (not available). Only XjobPatchManagementDialog uses it and nothing creates that dialog: just enough to compile.
 */
package ru.telbeza.core.component.patchmanagement;

/**
 * Таблица версий модулей узла.
 */
@SuppressWarnings("serial")
public class ModuleVersionTable extends AbstractModuleVersionTable {

  public ModuleVersionTable(ModuleVersionTableModel model) {
    super(model);
  }
}
