package ru.dorroria.dict;

/**
 * Ошибка словаря: файл не читается, ссылки не разрешаются, объект не найден.
 */
public class DictException extends Exception {

  private static final long serialVersionUID = 1L;

  public DictException(String message) {
    super(message);
  }

  public DictException(String message, Throwable cause) {
    super(message, cause);
  }
}
