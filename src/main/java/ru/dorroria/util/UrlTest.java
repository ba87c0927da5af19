package ru.dorroria.util;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Проверка доступности адреса (например, страницы wiki модуля) перед открытием в браузере
 */
public class UrlTest {

  /**
   * Connect and read timeouts, in milliseconds, applied separately, so one check can take up to
   * about 10 s.
   */
  private static final int TIMEOUT = 5000;

  private UrlTest() {
  }

  /**
   * Существует ли ресурс по адресу: для file: - файл есть, для http(s) - сервер
   * отвечает кодом меньше 400, для прочих - соединение открывается
   *
   * @param url адрес
   */
  public static boolean test(String url) {
    if (url == null || url.trim().isEmpty()) {
      return false;
    }
    try {
      final URI uri = new URI(url.trim());
      if (uri.getScheme() == null) {
        return false;
      }
      if ("file".equalsIgnoreCase(uri.getScheme())) {
        return new File(uri).exists();
      }
      final URL u = uri.toURL();
      final URLConnection connection = u.openConnection();
      connection.setConnectTimeout(TIMEOUT);
      connection.setReadTimeout(TIMEOUT);
      if (connection instanceof HttpURLConnection) {
        final HttpURLConnection http = (HttpURLConnection) connection;
        http.setRequestMethod("HEAD");
        http.setInstanceFollowRedirects(true);
        try {
          // Codes below 400 count as present, so a redirect that is not followed, such as http to
          // https, still passes.
          return http.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST;
        } finally {
          http.disconnect();
        }
      }
      connection.connect();
      return true;
    } catch (URISyntaxException | IllegalArgumentException | IOException e) {
      return false;
    }
  }
}
