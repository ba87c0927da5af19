/*
 * Matches an auxiliary-buffer parameter: an optional left part, a value, then a right part or
 * delimiter, all recorded on a NodeAuxBuffer. Without an own right part the value is a run of
 * digits and upper-case letters, ended by the code's delimiter or by any other character. With an
 * own right part, the value is everything before it. matchRight then checks the right part and the
 * closing delimiter, falling back to end of line or a parent's right part, and option matching is
 * handed to the child rules.
 */
package ru.dorroria.xjob.parser;

import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.dict.GSLCode;
import ru.dorroria.xjob.parser.tree.NodeAuxBuffer;
import ru.dorroria.xjob.parser.tree.NodeLeftPart;
import ru.dorroria.xjob.parser.tree.NodeRightPart;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.dorroria.xjob.parser.tree.NodeValue;

class GSLRuleAuxBuffer extends GSLRuleCommon{
    GSLRuleAuxBuffer(GSLRule parent, GSLCode code, GSLParser parser, DtParAuxBuffer object, String delimiter) {
        super(parent, code, parser, object, delimiter);
    }

    @Override
    protected boolean check() {
        // Always attempted; whether the text fits is decided by the matching steps.
        return true;
    }

    @Override
    protected boolean matchLeft() {
        if(!code.hasLeft())
            return  true;
        if(!parser.matchString(code.left(),true,start,stop))
            return false;
        new NodeLeftPart(node,code.left(),start,stop);
        return true;
    }

    @Override
    protected boolean matchValue() {
        if (!code.hasRight() || code.isDelimiter()) {
            if (parser.isEOL()) {
                return false;
            } else {
                //проверка на вхождение для субъекта
                char tmp;
                boolean normal = false;
                start = parser.getStreamState();
                stop = parser.getStreamState();
                while (!parser.isEOL()) {
                    stop = parser.getStreamState();

                    // The delimiter ends the value at stop, before the delimiter text.
                    if (parser.matchString(code.delimiter())) {
                        normal = true;

                        new NodeValue(node, parser.getText(start,stop), start, stop);
                        break;
                    }

                    // Проверка на тип действительных значений
                    tmp = parser.getChar();
                    // Character.isDigit and isUpperCase follow Unicode, so non-Latin digits and
                    // capitals also count.
                    if (!Character.isDigit(tmp) && !Character.isUpperCase(tmp)) {
                        break;
                    }
                    parser.consume();
                }
                // When the value ends at end of line or at a foreign character, it runs to the
                // current position and may be empty, which still counts as a match.
                if (!normal) {
                    new NodeValue(node, parser.getText(start,parser.getStreamState()), start, parser.getStreamState());
                }
            }
        } else {
        //Проверка постановка значения
        if (!code.hasRight())
            return false;
        GSLStreamState state = parser.getStreamState();
        // Here any character may belong to the value; the scan runs until the right part matches
        // and fails at end of line.
        while (!parser.isEOL()) {
            stop = parser.getStreamState();
            if (parser.matchString(code.right(), true, start, stop)) {
                new NodeValue(node, parser.getText(state, start), state, start);
                new NodeRightPart(node, parser.getText(start, stop), start, stop);
                return true;
            }
            parser.consume();
        }
        return false;
    }
        return true;
    }

    @Override
    protected boolean matchRight() {
        //Установка начального значения необходима
        boolean result = !code.hasRight();
        parser.skipWhitespace();
        //Проверка на сопоставление правой части
        if (code.hasRight()) {
            if (!parser.matchString(code.right(), true, start, stop))
                return false;
            new NodeRightPart(node, code.right(), start, stop);
            result = true;
        }
        //Проверка на сопоставление разделителей
        if (code.hasDelimiter()) {
            // When a delimiter is defined, its outcome replaces the right-part result: the
            // delimiter must follow, or else the end of line, or else a parent's right part.
            result = matchDelimiter(node);
            //Если не сопоставили с разделителем, проверяем конец строки
            if (!result) {
                parser.skipWhitespace();
                result = parser.isEOL();
                //Если не совпало с разделителем и конец строки, проверяем на вхождение с родительскими разделителями
                if (!result) {
                    result = matchParentRight();
                }
            }
        }

        return result;
    }

    @Override
    protected void createParameter(NodeRoot root) {
        node = new NodeAuxBuffer(root,(DtParameter)object,code.getDtCode(), delimiter);
    }

    @Override
    protected boolean matchOptionAsParameter(NodeRoot root) {
        boolean result = false;
        if ((root == null) || (rules == null))
            return false;
        // Every child rule is tried, even after one succeeds, and each receives this rule's node
        // in place of root.
        for (GSLRule rule : rules) {
            if (rule.matchOptionAsParameter(node)) {
                result = true;
            }
        }
        return result;
    }
}
