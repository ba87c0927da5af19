/*
 * Stand-in for the company platform's module-version (patch) manager, ru.telbeza.core.component.patchmanagement
 * (not available). Only XjobPatchManagementDialog uses it and nothing creates that dialog: just enough to compile.
 */
package ru.telbeza.core.component.patchmanagement;

/**
 * Версия модуля: патч (или отмена патча) с меткой.
 */
public class ModuleVersion {

  private final String label_;
  private final boolean unpatch_;

  public ModuleVersion(String label, boolean unpatch) {
    label_ = label;
    unpatch_ = unpatch;
  }

  public String getLabel() {
    return label_;
  }

  /** Отмена патча. */
  public boolean isUnpatch() {
    return unpatch_;
  }
}
