/*
 * Stand-in for the company platform's ru.telbeza.core.foundation.model.event.SignalEvent (not available):
 * a named signal sent by a platform component.
 */
package ru.telbeza.core.foundation.model.event;

import java.util.EventObject;

/**
 * Именованный сигнал компонента.
 */
@SuppressWarnings("serial")
public class SignalEvent extends EventObject {

  private final String name_;

  public SignalEvent(Object source, String name) {
    super(source);
    name_ = name;
  }

  /** Имя сигнала. */
  public String getName() {
    return name_;
  }
}
