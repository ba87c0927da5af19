/*
 * Keeps a flat Swing tree model for a dictionary: a root node with one leaf per module gist, plus
 * an optional READ leaf. The gists come either from library chapters only or from non-library
 * chapters only. constructTree rebuilds the root from the dictionary and keeps the language set on
 * the old root. The onModule and onLibrary callbacks then patch the tree in place through addLeaf
 * and removeLeaf. Each change fires a structure-changed event on the root path.
 */
package ru.dorroria.dict;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeModelEvent;

import ru.dorroria.util.Filter;

/**
 * Дерево модулей (или библиотек) словаря по алфавиту: корень и листья-модули
 */
public class AlphabeticalModulesTreeModel extends ModulesTreeModel {

  /** Лист дерева библиотек для инструкции READ */
  public static final String READ = "READ";

  private static final String ROOT = "Modules";

  private final DtDictionary dict;
  /**
   * Compared with each chapter's isLibrary(), so false means library chapters are left out, not
   * that all chapters are shown.
   */
  private final boolean librariesOnly;
  private final boolean showRead;

  /**
   * @param dict словарь
   * @param librariesOnly только библиотеки (иначе -- модули без библиотек)
   * @param showRead добавить в дерево библиотек лист READ
   */
  public AlphabeticalModulesTreeModel(DtDictionary dict, boolean librariesOnly, boolean showRead) {
    this.dict = dict;
    this.librariesOnly = librariesOnly;
    this.showRead = showRead;
    constructTree();
  }

  /**
   * Копирующий конструктор с фильтрацией листьев
   */
  public AlphabeticalModulesTreeModel(AlphabeticalModulesTreeModel copied, Filter filter) {
    super(copied, filter);
    this.dict = copied.dict;
    this.librariesOnly = copied.librariesOnly;
    this.showRead = copied.showRead;
  }

  /**
   * Строит дерево заново (например, при смене способа именования модулей)
   */
  public void constructTree() {
    // The language is read from the old root before it is replaced, so a rebuild keeps the chosen
    // language; on the first call root is still null and the new root keeps its own default.
    String language = root != null ? root.getLanguage() : null;
    List<DtModuleGist> gists = new ArrayList<>();
    for (DtChapter chapter : dict.getChapters()) {
      if (chapter.isLibrary() == librariesOnly) {
        gists.addAll(chapter.getModules());
      }
    }
    // The size passed is one more than the module count, matching the optional READ leaf inserted
    // below.
    root = new ModulesTreeNode(ROOT, gists.size() + 1, false);
    if (language != null) {
      root.setLanguage(language);
    }
    for (DtModuleGist gist : gists) {
      root.insert(createLeaf(gist));
    }
    // The READ leaf carries a plain String rather than NodeData, so findLeaf never returns it and
    // the module callbacks cannot remove it.
    if (librariesOnly && showRead) {
      root.insert(new ModulesTreeNode(READ, 0, true));
    }
    fireChanged();
  }

  /**
   * Shared with CategoriesModulesTreeModel, so leaves in both trees carry a NodeDataModule with
   * the gist's own short description.
   */
  static ModulesTreeNode createLeaf(DtModuleGist gist) {
    return new ModulesTreeNode(new NodeDataModule(gist, gist.getShortDesc()), 0, true);
  }

  private void fireChanged() {
    // The path holds only the root, so listeners treat the whole tree as changed even when a
    // single leaf was added or removed.
    fireStructureChanged(new TreeModelEvent(this, new Object[] {root}));
  }

  /**
   * Falls back to a gist built from the DtModule when no chapter lists the module, as happens when
   * DtDictionary.link ran without requiring chapters; an id the dictionary does not know gives
   * null.
   */
  private DtModuleGist gistOf(String moduleID) {
    DtModuleGist gist = dict.getModuleGist(moduleID);
    if (gist == null) {
      DtModule module = dict.getModule(moduleID);
      if (module != null) {
        gist = new DtModuleGist(module);
      }
    }
    return gist;
  }

  private void addLeaf(String moduleID) {
    // A module already shown is left as is and fires no event, so a repeated add callback has no
    // effect.
    if (findLeaf(root, moduleID) != null) {
      return;
    }
    DtModuleGist gist = gistOf(moduleID);
    // An id the dictionary does not know is ignored without an event.
    if (gist != null) {
      root.insert(createLeaf(gist));
      fireChanged();
    }
  }

  private void removeLeaf(String moduleID) {
    ModulesTreeNode leaf = findLeaf(root, moduleID);
    if (leaf != null) {
      root.remove(leaf);
      fireChanged();
    }
  }

  /**
   * Лист модуля среди потомков узла или null
   */
  static ModulesTreeNode findLeaf(ModulesTreeNode parent, String moduleID) {
    // Only direct children are scanned, so the category tree calls this on a chapter node, not on
    // its root.
    for (int i = 0; i < parent.getChildCount(); i++) {
      ModulesTreeNode child = parent.getChildAt(i);
      Object data = child.getData();
      // Leaves whose data is not NodeData, such as READ, are skipped.
      if (data instanceof NodeData && ((NodeData) data).getId().equals(moduleID)) {
        return child;
      }
    }
    return null;
  }

  public void onModuleAdded(DtModule module) {
    addLeaf(module.getId());
  }

  public void onModuleAdded(String moduleID) {
    addLeaf(moduleID);
  }

  public void onModuleRemoved(DtModule module) {
    removeLeaf(module.getId());
  }

  public void onModuleRemoved(String moduleID) {
    removeLeaf(moduleID);
  }

  public void onModuleRenamed(DtModule module, String oldName) {
    // The old leaf is found by oldName and the new one is built from the current id; if no leaf
    // had the old name, only the add takes place.
    removeLeaf(oldName);
    addLeaf(module.getId());
  }

  public void onLibraryAdded(DtModule library) {
    addLeaf(library.getId());
  }

  public void onLibraryRemoved(DtModule library) {
    removeLeaf(library.getId());
  }

  public void onLibraryRenamed(DtModule library, String oldName) {
    removeLeaf(oldName);
    addLeaf(library.getId());
  }
}
