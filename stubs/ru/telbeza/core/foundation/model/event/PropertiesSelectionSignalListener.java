/*
 * Stand-in for the company platform's ru.telbeza.core.foundation.model.event.PropertiesSelectionSignalListener
 * (not available): receives the selection signals of a platform component.
 */
package ru.telbeza.core.foundation.model.event;

import java.util.EventListener;

/**
 * Слушатель сигналов выбора.
 */
public interface PropertiesSelectionSignalListener extends EventListener {

  /** Сделан выбор. */
  void propertiesSelected(PropertiesSelectionSignalEvent event);

  /** Иной сигнал компонента. */
  void signalPerformed(SignalEvent event);
}
