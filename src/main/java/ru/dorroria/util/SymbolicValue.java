package ru.dorroria.util;

/**
 * Символьное значение словаря: имя в угловых скобках, например &lt;NTR&gt;.
 * Оно означает величину, известную только при счёте (число трасс, шаг дискретизации ...),
 * поэтому в задание не копируется и числом не проверяется.
 */
public final class SymbolicValue {

  private SymbolicValue() {
  }

  /**
   * Значение символьное: &lt;имя&gt;
   */
  public static boolean isSymbolic(String value) {
    if (value == null) {
      return false;
    }
    String s = value.trim();
    return s.length() > 2 && s.charAt(0) == '<' && s.charAt(s.length() - 1) == '>';
  }
}
