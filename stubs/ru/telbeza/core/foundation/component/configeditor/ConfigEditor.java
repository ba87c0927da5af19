/*
 * Stand-in for the company platform's ru.telbeza.core.foundation.component.configeditor.ConfigEditor
 * (not available): shows a key/value configuration in a two-column table.
 */
package ru.telbeza.core.foundation.component.configeditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import ru.telbeza.core.foundation.common.config.ConfigI;

/**
 * Просмотр конфигурации "ключ - значение" в таблице.
 * <p>
 * Заглушка только показывает конфигурацию: правка не поддерживается, {@link #allowEdition(boolean)} и
 * {@link #setDirectEditionMode(boolean)} принимаются, но таблица остается только для чтения
 * (единственный вызывающий правку и так запрещает).
 */
public class ConfigEditor {

  private final DefaultTableModel model_ = new DefaultTableModel(new Object[] { "Key", "Value" }, 0) {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean isCellEditable(int row, int column) {
      return false;
    }
  };
  private final JPanel gui_ = new JPanel(new BorderLayout());

  /** @param parent окно, из которого открыт просмотр */
  public ConfigEditor(Container parent) {
    JTable table = new JTable(model_);
    table.setFillsViewportHeight(true);
    JScrollPane scroll = new JScrollPane(table);
    scroll.setPreferredSize(new Dimension(450, 300));
    gui_.add(scroll, BorderLayout.CENTER);
  }

  /** Правка не поддерживается заглушкой. */
  public void allowEdition(boolean allow) {
  }

  /** Правка не поддерживается заглушкой. */
  public void setDirectEditionMode(boolean direct) {
  }

  /** Показывает ключи и значения конфигурации (null - пустая таблица). */
  public void setConfig(ConfigI config) {
    model_.setRowCount(0);
    if (config == null) {
      return;
    }
    for (String key : config.getKeys()) {
      model_.addRow(new Object[] { key, config.getValue(key) });
    }
  }

  public void setVisible(boolean visible) {
    gui_.setVisible(visible);
  }

  public Component getGUI() {
    return gui_;
  }
}
