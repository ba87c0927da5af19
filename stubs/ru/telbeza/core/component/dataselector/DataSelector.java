/*
 * Stand-in for the company platform's ru.telbeza.core.component.dataselector.DataSelector (not available):
 * the browser of the Sds/Xps seismic data catalogues. Those catalogues are not here: the dialog selects nothing.
 */
package ru.telbeza.core.component.dataselector;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import ru.telbeza.core.foundation.io.DBConfig;
import ru.telbeza.core.foundation.io.IOProtocol;
import ru.telbeza.core.foundation.model.event.PropertiesSelectionSignalListener;

/**
 * Выбор наборов данных в каталогах хранилищ.
 * <p>
 * Каталогов Sds/Xps здесь нет: диалог сообщает об этом и ничего не выбирает, поэтому слушатели выбора и
 * создания не получают сигналов.
 */
public class DataSelector {

  private final Container parent_;
  private final DataSelectorConfig config_;
  private DBConfig currentDataStore_;
  private final JLabel message_ = new JLabel();
  private final JPanel gui_ = new JPanel(new BorderLayout());

  /**
   * @param parent окно, над которым показывается диалог
   * @param config что выбирается
   * @param currentDataStore хранилище, открытое сначала (может быть null)
   */
  public DataSelector(Container parent, DataSelectorConfig config, DBConfig currentDataStore) {
    parent_ = parent;
    config_ = config;
    currentDataStore_ = currentDataStore;
    gui_.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    gui_.add(message_, BorderLayout.CENTER);
    update();
  }

  /** Слушатель выбора существующих наборов: выбрать нечего, сигналов не будет. */
  public void connectSelectionListener(PropertiesSelectionSignalListener listener) {
  }

  /** Слушатель выбора имени создаваемого набора: выбрать нечего, сигналов не будет. */
  public void connectCreationListener(PropertiesSelectionSignalListener listener) {
  }

  public void setCurrentDataStore(DBConfig dataStore) {
    currentDataStore_ = dataStore;
  }

  /** Видимость содержимого выбора. */
  public void setVisible(boolean visible) {
    gui_.setVisible(visible);
  }

  /** Обновляет содержимое по текущему хранилищу: каталога нет, выбрать нечего. */
  public void update() {
    StringBuilder protocols = new StringBuilder();
    for (IOProtocol protocol : config_.getProtocols()) {
      protocols.append(protocols.length() == 0 ? "" : ", ").append(protocol);
    }
    message_.setText("<html>No " + (protocols.length() == 0 ? "data store" : protocols + " data store")
        + " catalogue is available here" + (currentDataStore_ != null ? " (" + currentDataStore_.getName() + ")" : "")
        + ": there is no " + config_.getDataType() + " data set to select.</html>");
  }

  /** Показывает модальный диалог выбора над {@code parent} (null - над окном, данным при создании). */
  public void showDialog(Container parent) {
    Container owner = parent != null ? parent : parent_;
    Window window = owner instanceof Window ? (Window) owner
        : owner != null ? SwingUtilities.getWindowAncestor(owner) : null;
    final JDialog dialog = new JDialog(window, JDialog.ModalityType.APPLICATION_MODAL);
    dialog.setTitle(config_.getDataType());
    JButton close = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
    close.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dialog.dispose();
      }
    });
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(close);
    update();
    dialog.getContentPane().add(gui_, BorderLayout.CENTER);
    dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
    dialog.getRootPane().setDefaultButton(close);
    dialog.pack();
    dialog.setLocationRelativeTo(owner);
    dialog.setVisible(true);
    dialog.getContentPane().remove(gui_);
  }
}
