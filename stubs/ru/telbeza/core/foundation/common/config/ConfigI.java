/*
 * Stand-in for the company platform's ru.telbeza.core.foundation.common.config.ConfigI (not available):
 * a key/value configuration, such as the parameters of a data-store parameter set.
 */
package ru.telbeza.core.foundation.common.config;

import java.util.List;

/**
 * Конфигурация "ключ - значение".
 */
public interface ConfigI {

  /** Ключи конфигурации, в их порядке. */
  List<String> getKeys();

  /** Значение ключа, или null, если ключа нет. */
  String getValue(String key);
}
