/*
 * Stand-in for the company platform's module-version (patch) manager, ru.telbeza.core.component.patchmanagement
 * (not available). Only XjobPatchManagementDialog uses it and nothing creates that dialog: just enough to compile.
 */
package ru.telbeza.core.component.patchmanagement;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/**
 * Управление патчами: версии модулей узла по умолчанию и их панель.
 */
public class PatchManagementComponent {

  private final List<ModuleVersion> defaultNodeVersions_;
  private final PatchManagementGUI gui_;

  public PatchManagementComponent(List<ModuleVersion> defaultNodeVersions) {
    defaultNodeVersions_ = new ArrayList<ModuleVersion>(defaultNodeVersions);
    gui_ = new PatchManagementGUI(new ModuleVersionTable(new ModuleVersionTableModel(defaultNodeVersions_)));
  }

  /** Панель ({@link PatchManagementGUI}). */
  public Component getGUI() {
    return gui_;
  }

  /** Версии модулей узла по умолчанию. */
  public List<ModuleVersion> getMyDefaultNodeMVS() {
    return new ArrayList<ModuleVersion>(defaultNodeVersions_);
  }
}
