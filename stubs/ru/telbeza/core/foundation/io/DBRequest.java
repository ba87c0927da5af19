/*
 * Stand-in for the company's seismic data-store layer (telbeza core IO, not available outside the company):
 * the stores are a catalogue kept in plain folders, see DataBaseManager.
 */
package ru.telbeza.core.foundation.io;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.telbeza.core.business.common.BusinessTypes;
import ru.telbeza.core.business.io.DataDescription;

/**
 * Запрос к хранилищу: условия равенства на атрибуты набора данных
 * ("Data Type", "Ident", "Version"). Запрос без условий выбирает все наборы.
 */
public class DBRequest {

  private final Map<String, String> criteria = new LinkedHashMap<String, String>();

  public DBRequest() {
  }

  /** Запрос наборов данного типа и данной версии. */
  public static DBRequest fromTypeAndVersion(String type, String version) {
    DBRequest request = new DBRequest();
    request.setEqualityCriterion(DataDescription.DATA_TYPE, type);
    request.setEqualityCriterion(DataDescription.VERSION, version);
    return request;
  }

  /** Атрибут key должен быть равен value (повторный вызов заменяет условие). */
  public void setEqualityCriterion(String key, String value) {
    criteria.put(key, value);
  }

  /**
   * Подходит ли набор под все условия. Тип данных сравнивается по идентификатору или по метке,
   * TYPE_ALL подходит любому типу; условие с null не выполняется никогда.
   */
  public boolean accepts(DataDescription description) {
    for (Map.Entry<String, String> criterion : criteria.entrySet()) {
      String wanted = criterion.getValue();
      String actual = description.getAttribute(criterion.getKey());
      if (wanted == null || actual == null)
        return false;
      if (criterion.getKey().equals(DataDescription.DATA_TYPE)) {
        if (!wanted.equals(BusinessTypes.TYPE_ALL) && !actual.equals(wanted)
            && !actual.equals(BusinessTypes.findIDbyLabel(wanted)))
          return false;
      } else if (!actual.equals(wanted)) {
        return false;
      }
    }
    return true;
  }
}
