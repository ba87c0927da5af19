package ru.dorroria.gui;

import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextArea;
import javax.swing.text.Caret;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

import ru.dorroria.xjob.main.Xjob;

/**
 * Многострочное текстовое поле, поддерживающее режим замены (переключается клавишей Insert)
 */
public class OverwritableTextArea extends JTextArea implements OverwritableTextComponent {

  private final Caret insertCaret;
  private final Caret overwriteCaret = new OverwriteCaret();
  /** Допустимые для ввода символы (null - любые) */
  private final String allowedChars;

  /**
   * Конструктор
   */
  public OverwritableTextArea() {
    this(null);
  }

  /**
   * Конструктор
   * @param allowedChars символы, которые можно вводить; остальные отвергаются
   */
  public OverwritableTextArea(String allowedChars) {
    super();
    this.allowedChars = allowedChars;
    insertCaret = getCaret();
    installOverwriting(this);
  }

  /**
   * Установить каретку, соответствующую текущему режиму ввода
   */
  @Override
  public void updateCaret() {
    switchCaret(this, Xjob.getCaretManager().isOverwriting() ? overwriteCaret : insertCaret);
  }

  /**
   * Вставить текст: недопустимые символы отвергаются, в режиме замены
   * текст заменяет символы справа от каретки
   */
  @Override
  public void replaceSelection(String content) {
    if (allowedChars != null && content != null) {
      for (int i = 0; i < content.length(); i++) {
        if (allowedChars.indexOf(content.charAt(i)) < 0) {
          Toolkit.getDefaultToolkit().beep();
          return;
        }
      }
    }
    selectOverwritten(this, content);
    super.replaceSelection(content);
  }

  /**
   * Подключить к компоненте переключение режима клавишей Insert; режим общий для всех
   * компонент - каретка проверяется при получении фокуса
   */
  static <T extends JTextComponent & OverwritableTextComponent> void installOverwriting(T comp) {
    ToggleOverwriteAction.putIntoTextComponent(comp);
    comp.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        comp.updateCaret();
      }
    });
  }

  /**
   * Заменить каретку компоненты, сохранив положение и выделение
   */
  static void switchCaret(JTextComponent comp, Caret caret) {
    final Caret old = comp.getCaret();
    if (old == caret) {
      return;
    }
    final int dot = old.getDot();
    final int mark = old.getMark();
    caret.setBlinkRate(old.getBlinkRate());
    comp.setCaret(caret);
    caret.setDot(mark);
    caret.moveDot(dot);
    if (comp.hasFocus()) {
      caret.setVisible(true);
    }
  }

  /**
   * В режиме замены без выделения выделить символы, которые заменит вставляемый текст
   * (не дальше конца строки)
   */
  static void selectOverwritten(JTextComponent comp, String content) {
    if (content == null || content.isEmpty() || !comp.isEditable()
        || !Xjob.getCaretManager().isOverwriting()
        || comp.getSelectionStart() != comp.getSelectionEnd()) {
      return;
    }
    final int pos = comp.getCaretPosition();
    final Element root = comp.getDocument().getDefaultRootElement();
    final Element line = root.getElement(root.getElementIndex(pos));
    // конец строки без символа перевода строки
    final int lineEnd = Math.min(line.getEndOffset() - 1, comp.getDocument().getLength());
    final int end = Math.min(pos + content.length(), lineEnd);
    if (end > pos) {
      comp.setCaretPosition(pos);
      comp.moveCaretPosition(end);
    }
  }
}
