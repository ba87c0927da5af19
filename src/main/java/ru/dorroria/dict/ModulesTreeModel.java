/*
 * Adapts a tree of ModulesTreeNode objects to the Swing TreeModel interface, passing every
 * structural query to the node it is given and keeping its own list of listeners. The copy
 * constructor builds a new root from an existing model's root and a Filter, and copies that
 * model's listeners, so views registered on the original also receive events fired by the copy.
 * The model fires nothing by itself: outside code must call the fire methods after it changes the
 * tree. Language is read from and written to the root, so root must be set before setLanguage or
 * getLanguage is called.
 */
package ru.dorroria.dict;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import ru.dorroria.util.Filter;

public class ModulesTreeModel implements TreeModel {

  /**
   * Stays null with the empty constructor; getRoot then returns null, and setLanguage or
   * getLanguage throws NullPointerException.
   */
  ModulesTreeNode root = null;
  /**
   * Created on the first add, or by the copy constructor, so a model with no listeners holds no
   * list; every fire method checks for null first.
   */
  Collection<TreeModelListener> listeners = null;

  /**
   * Пустой конструктор
   */
  public ModulesTreeModel() {
  }

  /**
   * Копирующий конструктор
   */
  public ModulesTreeModel(ModulesTreeModel copied, Filter wildcard) {

    // The copy gets its own list, so later add or remove calls on either model do not affect the
    // other.
    if (copied.listeners != null) {
      listeners = new ArrayList<>();
      listeners.addAll(copied.listeners);
    }
    // The copy gets a new root node built from the original root and the wildcard; which nodes it
    // keeps is decided by the ModulesTreeNode constructor.
    root = new ModulesTreeNode(copied.root, wildcard);
  }

  /**
   * Возвращает узел с указанным индексом
   */
  @Override
  public Object getChild(Object parent, int index) {
    // Every node argument is cast to ModulesTreeNode; any other object throws ClassCastException.
    return ((ModulesTreeNode) parent).getChildAt(index);
  }

  /**
   * Возвращает кол-во потомков узла
   */
  @Override
  public int getChildCount(Object parent) {
    return ((ModulesTreeNode) parent).getChildCount();
  }

  /**
   * Возвращает индекс потомка Child для предка Parent
   */
  @Override
  public int getIndexOfChild(Object parent, Object child) {
    return ((ModulesTreeNode) parent).getIndex(child);
  }

  /**
   * Возвращает корень в дереве
   */
  @Override
  public Object getRoot() {
    return root;
  }

  /**
   * Возвращает натуру узла
   */
  @Override
  public boolean isLeaf(Object node) {
    return ((ModulesTreeNode) node).isLeaf();
  }

  /**
   * Добавляет слушателя
   *
   * @param l Новый слушатель
   */
  @Override
  public void addTreeModelListener(TreeModelListener l) {

    if (listeners == null) {
      listeners = new ArrayList<>();
    }

    // Duplicates are ignored, so a listener is notified only once per event.
    if (listeners.contains(l)) {
      return;
    }

    listeners.add(l);
  }

  /**
   * Удаляет слушателя
   *
   * @param l Удаляемый слушатель
   */
  @Override
  public void removeTreeModelListener(TreeModelListener l) {

    if (listeners == null) {
      return;
    }

    listeners.remove(l);
  }

  /**
   * Edits made through the view are discarded and no event is fired.
   */
  @Override
  public void valueForPathChanged(TreePath path, Object newValue) {
  }

  public void fireNodesChanged(TreeModelEvent e) {

    if (listeners == null) {
      return;
    }

    // Listeners are called in registration order on the caller's thread.
    for (TreeModelListener l : listeners) {
      l.treeNodesChanged(e);
    }
  }

  public void fireNodesInserted(TreeModelEvent e) {

    if (listeners == null) {
      return;
    }

    for (TreeModelListener l : listeners) {
      l.treeNodesInserted(e);
    }
  }

  public void fireNodesRemoved(TreeModelEvent e) {

    if (listeners == null) {
      return;
    }

    for (TreeModelListener l : listeners) {
      l.treeNodesRemoved(e);
    }
  }

  public void fireStructureChanged(TreeModelEvent e) {

    if (listeners == null) {
      return;
    }

    for (TreeModelListener l : listeners) {
      l.treeStructureChanged(e);
    }
  }

  /**
   * The model holds no language state of its own.
   */
  public void setLanguage(String language) {
    root.setLanguage(language);
  }

  public String getLanguage() {
    return root.getLanguage();
  }
}
