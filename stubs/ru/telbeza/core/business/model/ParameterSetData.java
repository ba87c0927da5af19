/*
 * Stand-in for the company's seismic data-store layer (telbeza core IO, not available outside the company):
 * the stores are a catalogue kept in plain folders, see ru.telbeza.core.foundation.io.DataBaseManager.
 */
package ru.telbeza.core.business.model;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.telbeza.core.foundation.common.config.ConfigI;

/**
 * Геоданные, содержимое которых - набор параметров "имя = значение".
 */
public class ParameterSetData extends GeoData {

  private ParameterSet parameterSet = new ParameterSet();

  public ParameterSetData(URI uri) {
    super(uri);
  }

  /** Набор параметров (пустой, пока данные не загружены). */
  public ParameterSet getParameterSet() {
    return parameterSet;
  }

  protected void setParameterSet(ParameterSet parameterSet) {
    this.parameterSet = parameterSet;
  }

  /**
   * Набор параметров в порядке чтения.
   */
  public static class ParameterSet {

    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public void put(String name, String value) {
      values.put(name, value);
    }

    /** Параметры как настройка (для просмотра в ConfigEditor). */
    public ConfigI asConfig() {
      return new ConfigI() {
        @Override
        public List<String> getKeys() {
          return new ArrayList<String>(values.keySet());
        }

        @Override
        public String getValue(String key) {
          return values.get(key);
        }
      };
    }
  }
}
