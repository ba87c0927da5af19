/*
 * Checks the comma-separated values typed for a series in the series dialog and finds the first
 * faulty span. It can also strip blanks or read such a list from a file. getErrorPosition returns
 * null when the text is acceptable, and otherwise an Interval that holds positions in the text and
 * a translated message. For a non-random series the whole text is treated as one number that must
 * lie within the series range. For a random series each comma-separated token is parsed, and the
 * strict flag decides whether empty tokens and out-of-range values count as errors.
 * readRandomValues gives the text of a stream, or null if any token there fails to parse.
 */
package ru.dorroria.xjob.paramVisual;

import java.io.FileInputStream;
import java.io.IOException;

import ru.dorroria.dict.DtParSeries;
import ru.telbeza.utils.Translator;

/**
* Вспомогательный класс, работающий с набором случайных значений,
*      вносимым в поле ввода в диалоговом окне SeriesDialog.
*
*/
class SeriesRandomValues
{

    static class Interval
    {

        int start, end;
        String message;

        Interval(int start, int end, String message)
        {
            this.start = start;
            this.end = end;
            this.message = message;
        }

        public String  toString()
        {
            return "(" + start + ", " + end + ")";
        }
    }   //end of class Interval

    static Interval getErrorPosition(DtParSeries series, String randomValues, boolean strict)
    {   
        int ch, numBegin = 0;
        double prev = Double.NaN;

        
        // A non-random series holds a single value, so the whole trimmed text is checked as one
        // number.
        if (!series.isRandom())
        {
            if (randomValues.equals(""))
            {
                return null;
            }
            try{
               if (SeriesDialog.isAsproValue(randomValues))
                    return null;
               double v = Double.parseDouble(randomValues.trim());
               if (v < series.getMinValue() || v > series.getMaxValue())
               {
                   return new Interval(0, randomValues.length() - 1,  Translator.translateJobEditor("OUT_OF_RANGE_2"));
               }
                return null;
            }
            catch(NumberFormatException exc)
            {
                return new Interval(0, randomValues.length() - 1, Translator.translateJobEditor("WRONG_VALUE"));

            }
        }

        // The loop runs one step past the end so that the last token is also closed and checked.
        for (int i = 0; i <= randomValues.length(); i++)
        {
            // At the end a virtual comma is used, so for "1,2" the step at i=3 checks "2".
            ch = (i == randomValues.length()? ',': randomValues.charAt(i));

            // A newline at the start of a token just moves the token start past it.
            if ((char)ch == '\n' && numBegin == i){
                numBegin = i + 1;
                continue;
            }
            
            if ((char)ch != ',')
                continue;

            double check;
            
            if (numBegin == i){ //ничего не ввели
                // An empty token is an error only in strict mode and only when it is not the last
                // one, so "1,2," passes, while "1,,3" gives (2, 2) at the second comma.
                if (strict && i != randomValues.length()){//пропущено не последнее значение
                    return new Interval(i, i, Translator.translateJobEditor("VALUE_IS_MISSING"));                    
                }
                numBegin = i + 1;
                continue;
            }
            
            // Here the token has only blanks, as in "1, ,3".
            String strNum = randomValues.substring(numBegin, i).trim();
            if (strNum.equals("")){
                if (strict)
                    return new Interval(numBegin, i, Translator.translateJobEditor("VALUE_IS_MISSING"));
                numBegin = i + 1;
                continue;
            }                
            try{
                // Values accepted by SeriesDialog.isAsproValue are skipped without parsing or
                // range check.
                if (SeriesDialog.isAsproValue(strNum)){
                    numBegin = i + 1;
                    continue;
                }
                check = Double.parseDouble(strNum);
                // The range is checked only in strict mode, so a lenient check accepts any number
                // that parses.
                if (strict)                	
                	if (check < series.getMinValue() || check > series.getMaxValue())
                    	return new Interval(numBegin, i - 1, Translator.translateJobEditor("OUT_OF_RANGE_2"));
                prev = check;
            }
            catch (NumberFormatException exc)
            {
                // For "1,abc" the token starts at 2 and the comma is the virtual one at 5, which
                // gives (2, 4).
                return new Interval(numBegin, i - 1, Translator.translateJobEditor("WRONG_VALUE"));
            }
               
            numBegin = i + 1;
        }
        return null;
    }       

    /**
     * Only spaces and newlines are dropped, and other whitespace such as tabs stays in the result.
     */
    static String removeSpaces(String randomValues)
    {
        StringBuilder temp = new StringBuilder(randomValues.length());
        for (int i = 0; i < randomValues.length(); i++)
        {
            char c = randomValues.charAt(i);
            if (c == ' ' || c == '\n')
                continue;
            temp.append(c);
        }
        return new String(temp);
    }

    static String readRandomValues(FileInputStream fis) throws IOException
    {
        int ch, numBegin = 0;
        StringBuilder b = new StringBuilder();

        while (true)
        {
            ch = fis.read();
            // Newlines are dropped from the result and never end a token.
            if (ch == '\n' )
                continue;

            // A comma or the end of the stream closes the token that runs from numBegin to the end
            // of the buffer.
            if (ch == ',' || ch == -1)
            {
                if (numBegin != b.length())
                {
                    try
                    {
                        String num = b.substring(numBegin, b.length()).trim();
                        // Empty or blank tokens are allowed and are not parsed.
                        if (!num.equals(""))
                            Double.parseDouble(num);
                    }
                    catch (NumberFormatException exc)
                    {
                        // One bad token makes the whole read return null, so for "1,x" the result
                        // is null.
                        return null;
                    }
                }
                // The comma is added to the buffer just after this, so the next token starts one
                // place past the current length.
                numBegin = b.length() + 1;
            }

            if (ch == -1)
            {
                // At the end of the stream the text is returned without adding anything for the
                // end marker.
                return new String(b);
            }
            b.append((char) ch);
        }
    }
}   //end of class SeriesRandomValues
