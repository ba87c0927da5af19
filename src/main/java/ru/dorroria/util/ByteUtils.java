package ru.dorroria.util;

/**
 * Запись байтов строкой шестнадцатеричных цифр (для хранения в файле настроек) и обратно
 */
public class ByteUtils {

  private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  private ByteUtils() {
  }

  /**
   * Байты - в строку из двух шестнадцатеричных цифр на байт
   */
  public static StringBuffer encodeBytes(byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer(bytes.length * 2);
    for (byte b : bytes) {
      sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
    }
    return sb;
  }

  /**
   * Строку, записанную {@link #encodeBytes(byte[])}, - обратно в байты
   *
   * @return байты или null, если строки нет или она испорчена
   */
  public static byte[] decodeBytes(StringBuffer str) {
    if (str == null || str.length() % 2 != 0) {
      return null;
    }
    byte[] bytes = new byte[str.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      int hi = Character.digit(str.charAt(2 * i), 16);
      int lo = Character.digit(str.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0) {
        return null;
      }
      bytes[i] = (byte) ((hi << 4) | lo);
    }
    return bytes;
  }
}
