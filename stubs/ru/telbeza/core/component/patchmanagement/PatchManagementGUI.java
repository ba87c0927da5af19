/*
 * Stand-in for the company platform's module-version (patch) manager, ru.telbeza.core.component.patchmanagement
 * (not available). Only XjobPatchManagementDialog uses it and nothing creates that dialog: just enough to compile.
 */
package ru.telbeza.core.component.patchmanagement;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Панель управления патчами: таблица версий модулей узла.
 */
@SuppressWarnings("serial")
public class PatchManagementGUI extends JPanel {

  private final ModuleVersionTable node_;

  public PatchManagementGUI(ModuleVersionTable node) {
    super(new BorderLayout());
    node_ = node;
    add(new JScrollPane(node), BorderLayout.CENTER);
  }

  /** Таблица версий модулей узла. */
  public ModuleVersionTable getNode() {
    return node_;
  }
}
