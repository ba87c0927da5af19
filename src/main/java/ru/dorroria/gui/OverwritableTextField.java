package ru.dorroria.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.text.Caret;

import ru.dorroria.xjob.main.Xjob;

/**
 * Текстовое поле, поддерживающее режим замены (переключается клавишей Insert)
 */
public class OverwritableTextField extends JTextField implements OverwritableTextComponent {

  private final Caret insertCaret;
  private final Caret overwriteCaret = new OverwriteCaret();

  /**
   * Конструктор
   */
  public OverwritableTextField() {
    super();
    insertCaret = getCaret();
    ToggleOverwriteAction.putIntoTextComponent(this);
    // режим общий для всех компонент - проверяем его при получении фокуса
    addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        updateCaret();
      }
    });
  }

  /**
   * Установить каретку, соответствующую текущему режиму ввода
   */
  @Override
  public void updateCaret() {
    OverwritableTextArea.switchCaret(this,
        Xjob.getCaretManager().isOverwriting() ? overwriteCaret : insertCaret);
  }

  /**
   * В режиме замены вводимый текст заменяет символы справа от каретки
   */
  @Override
  public void replaceSelection(String content) {
    OverwritableTextArea.selectOverwritten(this, content);
    super.replaceSelection(content);
  }
}
