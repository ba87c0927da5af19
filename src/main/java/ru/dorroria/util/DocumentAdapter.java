/*
 * Supplies a DocumentListener whose three callbacks do nothing, so a subclass overrides only the
 * document events it handles.
 */
package ru.dorroria.util;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Пустая реализация DocumentListener: наследники переопределяют нужные методы
 */
public class DocumentAdapter implements DocumentListener {

  @Override
  public void insertUpdate(DocumentEvent e) {
  }

  @Override
  public void removeUpdate(DocumentEvent e) {
  }

  @Override
  public void changedUpdate(DocumentEvent e) {
  }
}
