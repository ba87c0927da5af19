/*
 * Supplies a PopupMenuListener whose show, hide and cancel callbacks do nothing, so a subclass
 * overrides only the popup events it needs.
 */
package ru.dorroria.util;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Пустая реализация PopupMenuListener: наследники переопределяют нужные методы
 */
public class PopupMenuAdapter implements PopupMenuListener {

  @Override
  public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
  }

  @Override
  public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
  }

  @Override
  public void popupMenuCanceled(PopupMenuEvent e) {
  }
}
