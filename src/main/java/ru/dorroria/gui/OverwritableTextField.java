package ru.dorroria.gui;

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
    OverwritableTextArea.installOverwriting(this);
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
