/*
 * Stand-in for the company platform's ru.telbeza.core.foundation.model.event.PropertiesSelectionSignalEvent
 * (not available): a selection signal whose selection is a set of properties (e.g. "URI_LIST").
 */
package ru.telbeza.core.foundation.model.event;

import java.util.Properties;

/**
 * Сигнал выбора: выбранное передается свойствами (например, "URI_LIST" - список URI).
 */
@SuppressWarnings("serial")
public class PropertiesSelectionSignalEvent extends SignalEvent {

  private final Properties selection_;

  public PropertiesSelectionSignalEvent(Object source, String name, Properties selection) {
    super(source, name);
    selection_ = selection;
  }

  /** Выбранное. */
  public Properties getSelection() {
    return selection_;
  }
}
