package ru.dorroria.util;

/**
 * Сравнение последовательностей символов без создания строк
 */
public class CharSequenceComparator {

  private CharSequenceComparator() {
  }

  /**
   * Начинается ли последовательность с указанной строки
   *
   * @param sequence последовательность (например, ещё не разобранный код)
   * @param prefix искомое начало
   */
  public static boolean includes(CharSequence sequence, String prefix) {
    if (sequence == null || prefix == null || sequence.length() < prefix.length()) {
      return false;
    }
    for (int i = 0; i < prefix.length(); i++) {
      if (sequence.charAt(i) != prefix.charAt(i)) {
        return false;
      }
    }
    return true;
  }
}
