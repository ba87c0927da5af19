package ru.dorroria.dict;

/**
 * Параметр словаря, значение которого можно проверить.
 */
public interface Checkable {

  /**
   * Результат проверки значения
   */
  enum Result {
    Everything_is_OK,
    Out_of_range,
    Bad_value,
    Bad_type_of_value,
    Bad_direction,
    Bad_increment,
    Bad_group,
    Bad_length;

    /**
     * Текст результата (имя константы словами)
     */
    public String getMessage() {
      return name().replace('_', ' ');
    }
  }

  /**
   * Проверяет значение параметра
   *
   * @param value значение из задания
   * @return результат проверки
   */
  Result checkValue(String value);
}
