package ru.dorroria.util;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.telbeza.toolkit.gct.gvtproject.GVTProject;
import ru.telbeza.toolkit.gct.gvtproject.GVTProjectException;

/**
 * Разные вспомогательные методы
 */
public class Util {

  /**
   * Длина строки закодированных данных, которую помещают в строку задания
   * после подписи "** JX!" (6 символов), так чтобы строка не превышала 80 символов
   */
  public static final int mime8len = 74;

  /** Регистр аспро: '#', необязательная 'C', цифры, '#', например #12# или #C3# */
  private static final Pattern ASPRO_REGISTER = Pattern.compile("#(C?[0-9]+)#");

  /** Имя проекта Altair MSPS в файле .gvtproject */
  private static final String GVT_PROJECT = "AltairMSPS";

  private Util() {
  }

  /**
   * Сравнивает строки с учётом null (две null-строки равны)
   */
  public static boolean compare(String s1, String s2) {
    if (s1 == null) {
      return s2 == null;
    }
    return s1.equals(s2);
  }

  /**
   * Возвращает строку из указанного числа пробелов (пустую при count <= 0)
   */
  public static String getEmptyString(int count) {
    if (count <= 0) {
      return "";
    }
    StringBuilder sb = new StringBuilder(count);
    for (int i = 0; i < count; i++) {
      sb.append(' ');
    }
    return sb.toString();
  }

  public static boolean isEven(int value) {
    return value % 2 == 0;
  }

  public static boolean isOdd(int value) {
    return value % 2 != 0;
  }

  /**
   * Существует ли файл с указанным путём
   */
  public static boolean isFileExists(String path) {
    return path != null && !path.isEmpty() && new File(path).exists();
  }

  /**
   * Имя текущего проекта (ресурс "Project" файла .gvtproject) или null
   */
  public static String getProjectName() {
    try {
      return new GVTProject(GVT_PROJECT).getRessourceString("Project");
    } catch (GVTProjectException e) {
      return null;
    }
  }

  /**
   * Каталог текущего проекта (ресурс "Home" файла .gvtproject) или null
   */
  public static String getProjectPath() {
    try {
      String home = new GVTProject(GVT_PROJECT).getRessourceString("Home");
      return home == null ? null : GVTProject.analysePath(home);
    } catch (GVTProjectException e) {
      return null;
    }
  }

  /**
   * Экранирует строку для использования в качестве замены в String.replaceAll
   */
  public static String prepareForReplaceAll(String value) {
    return value == null ? "" : Matcher.quoteReplacement(value);
  }

  /**
   * Кодирует байты в печатные символы (base64), пригодные для строки задания
   */
  public static String mime8str(byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }

  /**
   * Декодирует строку, полученную {@link #mime8str(byte[])}; пробелы и переводы строк пропускаются
   */
  public static byte[] str2mime8(String str) {
    return Base64.getMimeDecoder().decode(str);
  }

  /**
   * Строковое представление цвета, обратное {@link #valueOf(Class, String, Object)}
   */
  public static String toString(Color color) {
    return ColorUtils.getNameForColor(color);
  }

  /**
   * Значение указанного класса из строки. Цвета разбираются {@link ColorUtils},
   * остальные классы - статическим методом valueOf(String) или конструктором (String).
   *
   * @param c класс значения
   * @param s строка
   * @param def значение, если строка пустая или не разбирается
   */
  public static <T> T valueOf(Class<T> c, String s, T def) {
    if (s == null) {
      return def;
    }
    try {
      if (Color.class.isAssignableFrom(c)) {
        Color color = ColorUtils.getColorFor(s);
        return color == null ? def : c.cast(color);
      }
      if (c == String.class) {
        return c.cast(s);
      }
      try {
        Method method = c.getMethod("valueOf", String.class);
        if (Modifier.isStatic(method.getModifiers()) && c.isAssignableFrom(method.getReturnType())) {
          return c.cast(method.invoke(null, s.trim()));
        }
      } catch (NoSuchMethodException e) {
        // нет valueOf - пробуем конструктор
      }
      Constructor<T> constructor = c.getConstructor(String.class);
      return constructor.newInstance(s);
    } catch (Exception e) {
      return def;
    }
  }

  /**
   * Номера регистров аспро (без '#'), встречающихся в файле задания, в порядке появления
   */
  public static List<String> getRegisterNumberListForJob(String jobPath) {
    return new ArrayList<String>(readRegisters(jobPath).keySet());
  }

  /**
   * Описания регистров аспро файла задания (строка, где регистр встретился впервые);
   * порядок тот же, что у {@link #getRegisterNumberListForJob(String)}
   */
  public static List<String> getRegisterListForJob(String jobPath) {
    return new ArrayList<String>(readRegisters(jobPath).values());
  }

  private static Map<String, String> readRegisters(String jobPath) {
    Map<String, String> registers = new LinkedHashMap<String, String>();
    if (jobPath == null || !new File(jobPath).isFile()) {
      return registers;
    }
    try (BufferedReader reader = new BufferedReader(new FileReader(jobPath))) {
      String line;
      while ((line = reader.readLine()) != null) {
        Matcher m = ASPRO_REGISTER.matcher(line);
        while (m.find()) {
          if (!registers.containsKey(m.group(1))) {
            registers.put(m.group(1), line.trim());
          }
        }
      }
    } catch (IOException e) {
      System.err.println("Cannot read registers from " + jobPath + ": " + e.getMessage());
    }
    return registers;
  }
}
