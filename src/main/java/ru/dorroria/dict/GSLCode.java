package ru.dorroria.dict;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Разобранный GSL-шаблон объекта словаря.
 * <p>
 * Шаблон делится слева направо на части: \N -- NewLine, \C&lt;n&gt; -- Offset(n-1),
 * первый # -- Value, прочие символы -- Constant. Если последняя постоянная часть
 * кончается разделителем модуля, он выделяется в часть Delimiter.
 * Левая часть -- постоянный текст до значения (весь текст, если значения нет),
 * правая -- постоянный текст после значения без разделителя.
 */
public class GSLCode {

  private final DtGSLCode dtCode;
  private final String delimiter;
  private final List<GSLCodePart> parts = new ArrayList<>();

  private final StringBuilder left = new StringBuilder();
  private final StringBuilder right = new StringBuilder();
  private boolean value = false;
  private boolean hasDelimiter = false;

  public GSLCode(DtGSLCode code, String delimiter) {
    this.dtCode = code;
    this.delimiter = delimiter != null ? delimiter : "";
    parse(code != null ? code.getValue() : "");
  }

  private void parse(String template) {
    StringBuilder constant = new StringBuilder();
    int i = 0;
    while (i < template.length()) {
      char ch = template.charAt(i);
      if (ch == '\\' && i + 1 < template.length()
          && (template.charAt(i + 1) == 'N' || template.charAt(i + 1) == 'C')) {
        flushConstant(constant);
        if (template.charAt(i + 1) == 'N') {
          parts.add(new GSLCodePart(GSLCodePart.Type.NewLine, -1, null));
          i += 2;
          continue;
        }
        int first = i + 2;
        int j = first;
        while (j < template.length() && Character.isDigit(template.charAt(j))) {
          j++;
        }
        if (j > first) {
          parts.add(new GSLCodePart(GSLCodePart.Type.Offset, Integer.parseInt(template.substring(first, j)) - 1, null));
        }
        i = j;
        continue;
      }
      if (ch == '#' && !value) {
        flushConstant(constant);
        parts.add(new GSLCodePart(GSLCodePart.Type.Value, -1, null));
        value = true;
        i++;
        continue;
      }
      constant.append(ch);
      i++;
    }
    flushConstant(constant);

    // разделитель в конце шаблона
    if (!delimiter.isEmpty() && !parts.isEmpty()) {
      GSLCodePart last = parts.get(parts.size() - 1);
      if (last.getType() == GSLCodePart.Type.Constant && last.getConstant().endsWith(delimiter)) {
        String rest = last.getConstant().substring(0, last.getConstant().length() - delimiter.length());
        parts.remove(parts.size() - 1);
        if (!rest.isEmpty()) {
          parts.add(new GSLCodePart(GSLCodePart.Type.Constant, -1, rest));
        }
        parts.add(new GSLCodePart(GSLCodePart.Type.Delimiter, -1, delimiter));
        hasDelimiter = true;
      }
    }

    boolean afterValue = false;
    for (GSLCodePart part : parts) {
      if (part.getType() == GSLCodePart.Type.Value) {
        afterValue = true;
      } else if (part.getType() == GSLCodePart.Type.Constant) {
        (afterValue ? right : left).append(part.getConstant());
      }
    }
  }

  private void flushConstant(StringBuilder constant) {
    if (constant.length() > 0) {
      parts.add(new GSLCodePart(GSLCodePart.Type.Constant, -1, constant.toString()));
      constant.setLength(0);
    }
  }

  public DtGSLCode getDtCode() {
    return dtCode;
  }

  public List<GSLCodePart> getCodeParts() {
    return Collections.unmodifiableList(parts);
  }

  /**
   * Разделитель параметров модуля
   */
  public String delimiter() {
    return delimiter;
  }

  public String left() {
    return left.toString();
  }

  public boolean hasLeft() {
    return left.length() > 0;
  }

  public String right() {
    return right.toString();
  }

  public boolean hasRight() {
    return right.length() > 0;
  }

  /**
   * В шаблоне есть место значения (#)
   */
  public boolean hasValue() {
    return value;
  }

  /**
   * Шаблон кончается разделителем модуля
   */
  public boolean hasDelimiter() {
    return hasDelimiter;
  }

  /**
   * Значение кончается разделителем (правой части нет)
   */
  public boolean isDelimiter() {
    return hasDelimiter && !hasRight();
  }

  /**
   * Конец значения определяется разделителем или правой частью; иначе -- правой
   * частью родительской группы с учётом скобок
   */
  public boolean isTakeIntoAccountDelim() {
    return hasDelimiter || hasRight();
  }

  public boolean hasOption(int index) {
    String option = getOption(index);
    return option != null && !option.isEmpty();
  }

  /**
   * Код колонок 9-10 (index 0) или 12-13 (index 1)
   */
  public String getOption(int index) {
    if (dtCode == null) {
      return null;
    }
    switch (index) {
      case 0:
        return dtCode.getCol910();
      case 1:
        return dtCode.getCol1213();
      default:
        return null;
    }
  }

  public boolean hasOptions() {
    return hasOption(0) || hasOption(1);
  }

  public boolean isEmpty() {
    return parts.isEmpty() && !hasOptions();
  }

  /**
   * Значение без левой и правой частей: подходит любой текст
   */
  public boolean isAny() {
    return value && !hasLeft() && !hasRight();
  }

  public boolean startWithNewLine() {
    return !parts.isEmpty() && parts.get(0).getType() == GSLCodePart.Type.NewLine;
  }

  public boolean endWithNewLine() {
    return !parts.isEmpty() && parts.get(parts.size() - 1).getType() == GSLCodePart.Type.NewLine;
  }

  /**
   * Колонка (с 0), с которой начинается параметр, или -1
   */
  public int parameterOffset() {
    if (!parts.isEmpty() && parts.get(0).getType() == GSLCodePart.Type.Offset) {
      return parts.get(0).getOffset();
    }
    return -1;
  }

  /**
   * Колонка (с 0), с которой начинается значение, или -1
   */
  public int valueOffset() {
    for (int i = 1; i < parts.size(); i++) {
      if (parts.get(i).getType() == GSLCodePart.Type.Value && parts.get(i - 1).getType() == GSLCodePart.Type.Offset) {
        return parts.get(i - 1).getOffset();
      }
    }
    return -1;
  }

  @Override
  public String toString() {
    return dtCode != null ? dtCode.getValue() : "";
  }
}
