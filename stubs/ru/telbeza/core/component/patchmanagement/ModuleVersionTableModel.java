/*
 * Stand-in for the company platform's module-version (patch) manager, ru.telbeza.core.component.patchmanagement
 * (not available). Only XjobPatchManagementDialog uses it and nothing creates that dialog: just enough to compile.
 */
package ru.telbeza.core.component.patchmanagement;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Модель таблицы версий модулей: метка и признак отмены.
 */
@SuppressWarnings("serial")
public class ModuleVersionTableModel extends AbstractTableModel {

  private final List<ModuleVersion> versions_;

  public ModuleVersionTableModel(List<ModuleVersion> versions) {
    versions_ = new ArrayList<ModuleVersion>(versions);
  }

  public ModuleVersion get(int row) {
    return versions_.get(row);
  }

  @Override
  public int getRowCount() {
    return versions_.size();
  }

  @Override
  public int getColumnCount() {
    return 2;
  }

  @Override
  public Object getValueAt(int row, int column) {
    ModuleVersion version = versions_.get(row);
    return column == 0 ? version.getLabel() : (Object) Boolean.valueOf(version.isUnpatch());
  }
}
