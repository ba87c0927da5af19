/*
 * Stand-in for the company platform's ru.telbeza.core.foundation.command.ContextI (not available):
 * the application context handed to the platform's menu and command builders.
 */
package ru.telbeza.core.foundation.command;

import java.awt.Container;

/**
 * Контекст приложения для команд и строителей меню.
 */
public interface ContextI {

  /** Главное окно приложения (родитель диалогов команд). */
  Container getContainer();
}
