/*
 * Stand-in for the company platform's ru.telbeza.core.foundation.component.genericdialog.GenericDialog
 * (not available): the window of a SimpleDialog, a content area above a row of action buttons.
 */
package ru.telbeza.core.foundation.component.genericdialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Окно диалога: содержимое и ряд кнопок действий снизу. Закрытие (и Escape) скрывает окно.
 */
@SuppressWarnings("serial")
public class GenericDialog extends JDialog {

  private static final String CLOSE_ACTION = "close";

  private final JPanel contentPanel_ = new JPanel(new BorderLayout());
  private final JPanel buttonPanel_ = new JPanel(new FlowLayout(FlowLayout.RIGHT));

  public GenericDialog(Window owner, boolean modal) {
    super(owner, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
    setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
    contentPanel_.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(contentPanel_, BorderLayout.CENTER);
    getContentPane().add(buttonPanel_, BorderLayout.SOUTH);

    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), CLOSE_ACTION);
    getRootPane().getActionMap().put(CLOSE_ACTION, new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
      }
    });
  }

  /** Заменяет содержимое окна. */
  void setContent(Component content) {
    contentPanel_.removeAll();
    if (content != null) {
      contentPanel_.add(content, BorderLayout.CENTER);
    }
    contentPanel_.revalidate();
    contentPanel_.repaint();
  }

  /** Заменяет кнопки действий; первая становится кнопкой по умолчанию. */
  void setButtons(List<JButton> buttons) {
    buttonPanel_.removeAll();
    for (JButton button : buttons) {
      buttonPanel_.add(button);
    }
    getRootPane().setDefaultButton(buttons.isEmpty() ? null : buttons.get(0));
    buttonPanel_.revalidate();
    buttonPanel_.repaint();
  }
}
