package ru.dorroria.util;

/**
 * Постоянные языка GSL
 */
public final class GSLConstants {

  private GSLConstants() {
  }

  /** Имена модулей условного перехода; [0] -- модуль IF */
  public static final String[] IFTHN_NAMES = {"IFTHN"};

  /** Начала строк, открывающих блок условия; [0] заменяет "* ELSIF" */
  public static final String[] IFTHN_DECLARATIONS = {"* IFTHN"};
}
