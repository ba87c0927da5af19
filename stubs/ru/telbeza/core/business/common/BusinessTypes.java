/*
 * Stand-in for the company's seismic data-store layer (telbeza core IO, not available outside the company):
 * the stores are a catalogue kept in plain folders, see ru.telbeza.core.foundation.io.DataBaseManager.
 */
package ru.telbeza.core.business.common;

/**
 * Бизнес-типы данных: идентификатор (имя каталога типа в хранилище) и метка (как в словаре).
 */
public class BusinessTypes {

  /** Все типы (в запросе подходит любому типу). */
  public static final String TYPE_ALL = "TYPE_ALL";
  /** Метка сеток (grids). */
  public static final String TYPE_GRIDS_L = "Grids";

  private static final String[][] TYPES = {
    { TYPE_ALL, "All" },
    { "TYPE_GRIDS", TYPE_GRIDS_L },
    { "TYPE_HORIZONS", "Horizons" },
  };

  private BusinessTypes() {
  }

  /** Идентификатор типа по метке (без учета регистра); null для неизвестной метки. */
  public static String findIDbyLabel(String label) {
    if (label == null)
      return null;
    for (String[] type : TYPES)
      if (type[1].equalsIgnoreCase(label.trim()))
        return type[0];
    return null;
  }
}
