/*
 * Keeps a two-level Swing tree model for a dictionary: a root with one node per chapter, library
 * chapters included, each holding the leaves of that chapter's module gists. The constructor
 * builds everything once from DtDictionary.getChapters(). The onChapter and onModule callbacks
 * then edit single nodes in place. Each edit fires a structure-changed event whose path is the
 * root alone or the root and the changed chapter node. Chapter nodes carry the DtChapter itself as
 * data and are found by identity.
 */
package ru.dorroria.dict;

import javax.swing.event.TreeModelEvent;

import ru.dorroria.util.Filter;

/**
 * Дерево модулей словаря по главам: корень, главы, листья-модули
 */
public class CategoriesModulesTreeModel extends ModulesTreeModel {

  private static final String ROOT = "Chapters";

  private final DtDictionary dict;

  public CategoriesModulesTreeModel(DtDictionary dict) {
    this.dict = dict;
    // Every chapter gets a node, even one with no modules.
    root = new ModulesTreeNode(ROOT, dict.getChapters().size(), false);
    for (DtChapter chapter : dict.getChapters()) {
      root.insert(createChapterNode(chapter));
    }
  }

  /**
   * Копирующий конструктор с фильтрацией листьев (пустые главы не попадают)
   */
  public CategoriesModulesTreeModel(CategoriesModulesTreeModel copied, Filter filter) {
    super(copied, filter);
    this.dict = copied.dict;
  }

  private static ModulesTreeNode createChapterNode(DtChapter chapter) {
    ModulesTreeNode node = new ModulesTreeNode(chapter, chapter.getModules().size(), false);
    for (DtModuleGist gist : chapter.getModules()) {
      node.insert(AlphabeticalModulesTreeModel.createLeaf(gist));
    }
    return node;
  }

  private ModulesTreeNode findChapterNode(DtChapter chapter) {
    for (int i = 0; i < root.getChildCount(); i++) {
      ModulesTreeNode child = root.getChildAt(i);
      // Reference comparison: a different DtChapter object with the same id is not matched.
      if (child.getData() == chapter) {
        return child;
      }
    }
    return null;
  }

  private void fireChanged(ModulesTreeNode node) {
    // The two-element path assumes the node is a direct child of the root, which holds for every
    // chapter node.
    Object[] path = node == null || node == root ? new Object[] {root} : new Object[] {root, node};
    fireStructureChanged(new TreeModelEvent(this, path));
  }

  private DtModuleGist gistOf(DtChapter chapter, String moduleID) {
    // Looks first in the given chapter, then in any chapter of the dictionary, and finally builds
    // a gist from the DtModule itself; the result is null only when the dictionary has no such
    // module.
    DtModuleGist gist = chapter != null ? chapter.getModuleGist(moduleID) : null;
    if (gist == null) {
      gist = dict.getModuleGist(moduleID);
    }
    if (gist == null) {
      DtModule module = dict.getModule(moduleID);
      if (module != null) {
        gist = new DtModuleGist(module);
      }
    }
    return gist;
  }

  public void onChapterAdded(DtChapter chapter) {
    // A chapter already shown is not added twice.
    if (chapter == null || findChapterNode(chapter) != null) {
      return;
    }
    root.insert(createChapterNode(chapter));
    fireChanged(root);
  }

  public void onChapterRemoved(DtChapter chapter) {
    ModulesTreeNode node = findChapterNode(chapter);
    if (node != null) {
      root.remove(node);
      fireChanged(root);
    }
  }

  /**
   * Глава переименована: узел ставится на новое место по алфавиту
   */
  public void onChapterRenamed(DtChapter chapter, String oldName) {
    ModulesTreeNode node = findChapterNode(chapter);
    if (node != null) {
      // The same node, with its leaves, is removed and inserted again so that insert can place it
      // for the new name; nothing is rebuilt.
      root.remove(node);
      root.insert(node);
      fireChanged(root);
    }
  }

  /**
   * Список модулей главы изменился: узел главы строится заново
   */
  public void onStructureChanged(DtChapter chapter) {
    ModulesTreeNode node = findChapterNode(chapter);
    if (node != null) {
      // Rebuilds even when no node existed, so this also adds a chapter that was missing from the
      // tree.
      root.remove(node);
    }
    root.insert(createChapterNode(chapter));
    fireChanged(root);
  }

  public void onModuleAdded(DtModule module) {
    // getChapter() is set by DtDictionary.link only when the module's chapter exists, so a module
    // without one gets no leaf.
    onModuleAdded(module.getChapter(), module.getId(), null);
  }

  public void onModuleAdded(DtChapter chapter, String moduleID, String shortDescription) {
    if (chapter == null) {
      return;
    }
    ModulesTreeNode node = findChapterNode(chapter);
    if (node == null) {
      // A chapter not yet in the tree gets an empty node here; it is inserted before the leaf
      // checks, so it stays even if no leaf is added below.
      node = new ModulesTreeNode(chapter, 1, false);
      root.insert(node);
    }
    if (AlphabeticalModulesTreeModel.findLeaf(node, moduleID) != null) {
      return;
    }
    DtModuleGist gist = gistOf(chapter, moduleID);
    if (gist == null) {
      return;
    }
    // An explicit short description wins over the gist's own; null falls back to the gist's.
    String description = shortDescription != null ? shortDescription : gist.getShortDesc();
    node.insert(new ModulesTreeNode(new NodeDataModule(gist, description), 0, true));
    fireChanged(node);
  }

  public void onModuleRemoved(DtModule module) {
    onModuleRemoved(module.getChapter(), module.getId());
  }

  public void onModuleRemoved(DtChapter chapter, String moduleID) {
    // Only the given chapter is searched; a leaf with this id under another chapter stays.
    ModulesTreeNode node = chapter != null ? findChapterNode(chapter) : null;
    if (node == null) {
      return;
    }
    ModulesTreeNode leaf = AlphabeticalModulesTreeModel.findLeaf(node, moduleID);
    if (leaf != null) {
      node.remove(leaf);
      fireChanged(node);
    }
  }

  public void onModuleRenamed(DtModule module, String oldName) {
    // The old chapter is not known, so every chapter node is searched, and each one holding the
    // old name loses that leaf and fires its own event.
    for (int i = 0; i < root.getChildCount(); i++) {
      ModulesTreeNode node = root.getChildAt(i);
      ModulesTreeNode leaf = AlphabeticalModulesTreeModel.findLeaf(node, oldName);
      if (leaf != null) {
        node.remove(leaf);
        fireChanged(node);
      }
    }
    // The new leaf goes under the module's current chapter, reusing the add path with its
    // duplicate check.
    onModuleAdded(module);
  }
}
