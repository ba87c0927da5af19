/*
 * Provides a numeric parameter text field that screens each insertion, typed or pasted. The
 * insertion is rejected whole with a beep if any character is not allowed for the parameter's
 * type, minimum or current text; otherwise it goes through to the parent field.
 */
package ru.dorroria.xjob.paramVisual;

import java.awt.Toolkit;

import ru.dorroria.dict.DtParValue;
import ru.dorroria.util.SymbolicValue;

/**
 * Класс для визуализации параметров с числовыми значениями
 * TODO: check threads
 */
public class VCValue extends VCTextField {

    // Дополнительные символы для задания параметра серии
     private static final String ASPRO_SYMBOLS = "+-.*#%{}";

    VCValue (DtParValue dtValue, boolean labelAvailable) {
        super( dtValue, labelAvailable );
    }

    @Override
    public void replaceSelection(String content) {
        // 1.  Проверить на допустимость вводимых символов
        if (jobParam != null) {
            DtParValue dtValue= (DtParValue) jobParam.getDtObject();

            boolean dotAccept;              // Можно ли вводить точку '.'? { 0 | 1 }
            boolean minusAccept = false;    // Можно ли вводить минус '-'? { 0 | 1* }
            boolean expoAccept;             // Можно ли вводить символ порядка 'E','e'? { 0 | 1 }
            boolean asproAccept;            // Разрешён ли любой ввод (значение начинается с '{', '#' или '%')? { 0 | 1 }

            dotAccept = dtValue.getType() == DtParValue.ValueType.FLOAT;
            expoAccept = dtValue.getType() == DtParValue.ValueType.FLOAT;

            // A symbolic minimum allows minus outright; otherwise the minimum string, or the
            // negative infinity marker, is parsed, and a string that is neither makes parseFloat
            // throw.
            if (SymbolicValue.isSymbolic( dtValue.getMinValue())) {
                minusAccept = true;
            }
            else {
                float min_value = dtValue.getMinValue().equals( DtParValue.NEGATIVE_INFINITY ) ?
                        Float.NEGATIVE_INFINITY :
                        Float.parseFloat( dtValue.getMinValue() );

                minusAccept = min_value < 0;
            }

            // Once the text starts with '{', '#' or '%', any character is accepted: with text
            // "#a", typing "x" passes, while typing "x" into empty text beeps.
            asproAccept = getText().length() > 0 &&
                    (getText().charAt( 0 ) == '{' || getText().charAt( 0 ) == '#' || getText().charAt( 0 ) == '%');

            for (int i = 0; i < content.length(); i++) {
                if (!Character.isDigit( content.charAt( i ) )) {
                    if (!((dotAccept && content.charAt( i ) == '.') ||
                             (minusAccept && content.charAt( i ) == '-') ||
                             (expoAccept && content.charAt( i ) == 'E') ||
                             (expoAccept && content.charAt( i ) == 'e') ||

                             (ASPRO_SYMBOLS.indexOf( content.charAt( i ) ) >= 0) || asproAccept)) {
                        // One bad character rejects the whole content, so pasting "12x" inserts
                        // nothing.
                        Toolkit.getDefaultToolkit().beep();
                        return;
                    }
                }
            }
        }

        // 2.  Внести в поле ввода
        super.replaceSelection(content);
    }
}
