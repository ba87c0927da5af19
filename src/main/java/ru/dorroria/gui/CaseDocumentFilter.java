package ru.dorroria.gui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Фильтр документа, переводящий вводимый текст в верхний (или нижний) регистр
 */
public class CaseDocumentFilter extends DocumentFilter {

  private final boolean upperCase;

  /**
   * Конструктор
   * @param upperCase true - текст переводится в верхний регистр, false - в нижний
   */
  public CaseDocumentFilter(boolean upperCase) {
    super();
    this.upperCase = upperCase;
  }

  /**
   * Вставить строку
   */
  @Override
  public void insertString(DocumentFilter.FilterBypass bypass, int offset, String text,
      AttributeSet attributes) throws BadLocationException {
    super.insertString(bypass, offset, convert(text), attributes);
  }

  /**
   * Заменить текст
   */
  @Override
  public void replace(DocumentFilter.FilterBypass bypass, int offset, int length, String text,
      AttributeSet attributes) throws BadLocationException {
    super.replace(bypass, offset, length, convert(text), attributes);
  }

  private String convert(String text) {
    if (text == null) {
      return null;
    }
    return upperCase ? text.toUpperCase() : text.toLowerCase();
  }
}
