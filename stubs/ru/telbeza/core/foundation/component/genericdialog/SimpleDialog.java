/*
 * Stand-in for the company platform's ru.telbeza.core.foundation.component.genericdialog.SimpleDialog
 * (not available): a dialog made of a title, a content component and named action buttons.
 */
package ru.telbeza.core.foundation.component.genericdialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Простой диалог: заголовок, содержимое и кнопки действий ("Ok", "Cancel"), каждая из которых закрывает окно.
 * <p>
 * Окно ({@link GenericDialog}) создается в конструкторе, если {@code initialize}, иначе при первом обращении.
 */
public class SimpleDialog {

  private static final String OK = "Ok";
  private static final String CANCEL = "Cancel";

  private final Container parent_;
  private final boolean modal_;
  private GenericDialog dialog_;
  private String title_ = "";
  private Component content_;
  private List<String> visibleActions_ = Arrays.asList(OK, CANCEL);

  public SimpleDialog(Container parent, boolean initialize, boolean modal) {
    parent_ = parent;
    modal_ = modal;
    if (initialize) {
      getGUI();
    }
  }

  /** Оставляет видимыми только названные действия, в заданном порядке. */
  public void setVisibleActions(String[] actions) {
    visibleActions_ = new ArrayList<String>(Arrays.asList(actions));
    if (dialog_ != null) {
      dialog_.setButtons(createButtons());
    }
  }

  public void setTitle(String title) {
    title_ = title;
    if (dialog_ != null) {
      dialog_.setTitle(title);
    }
  }

  public void setContent(Component content) {
    content_ = content;
    if (dialog_ != null) {
      dialog_.setContent(content);
    }
  }

  /** Окно диалога ({@link GenericDialog}). */
  public Component getGUI() {
    if (dialog_ == null) {
      Window owner = parent_ instanceof Window ? (Window) parent_
          : parent_ != null ? SwingUtilities.getWindowAncestor(parent_) : null;
      dialog_ = new GenericDialog(owner, modal_);
      dialog_.setTitle(title_);
      dialog_.setContent(content_);
      dialog_.setButtons(createButtons());
    }
    return dialog_;
  }

  public void setVisible(boolean visible) {
    getGUI().setVisible(visible);
  }

  private List<JButton> createButtons() {
    List<JButton> buttons = new ArrayList<JButton>();
    for (String action : visibleActions_) {
      JButton button = new JButton(label(action));
      button.setActionCommand(action);
      button.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          dialog_.setVisible(false);
        }
      });
      buttons.add(button);
    }
    return buttons;
  }

  private static String label(String action) {
    String label = null;
    if (OK.equalsIgnoreCase(action)) {
      label = UIManager.getString("OptionPane.okButtonText");
    } else if (CANCEL.equalsIgnoreCase(action)) {
      label = UIManager.getString("OptionPane.cancelButtonText");
    }
    return label != null ? label : action;
  }
}
