/*
 * Matches a call-loop parameter whose value is the longest integer at the current position, with
 * optional left and right parts and a closing delimiter. GSLRuleCommon.match drives the steps.
 * matchValue grows the value one character at a time while checkValue still accepts it as INTEGER.
 * matchRight requires the right part when the code has one, and then a delimiter, end of line or a
 * parent's right part.
 */
package ru.dorroria.xjob.parser;

import ru.dorroria.dict.DtParCallLoop;
import ru.dorroria.dict.DtParValue;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.dict.GSLCode;
import ru.dorroria.xjob.parser.tree.NodeCallLoop;
import ru.dorroria.xjob.parser.tree.NodeLeftPart;
import ru.dorroria.xjob.parser.tree.NodeRightPart;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.dorroria.xjob.parser.tree.NodeValue;

class GSLRuleCallLoop extends GSLRuleCommon {
    GSLRuleCallLoop(GSLRule parent, GSLCode code, GSLParser parser, DtParCallLoop object, String delimiter) {
        super(parent, code, parser, object, delimiter);
    }

    @Override
    protected boolean check() {
        return true;
    }

    @Override
    protected boolean matchLeft() {
        //Если левая часть не установлена, то считаем её сопоставленной
        if (!code.hasLeft())
            return true;
        //Сопоставляем левую часть
        if (!parser.matchString(code.left(), true, start, stop))
            return false;
        //добавляем левую часть в узел node
        new NodeLeftPart(node, code.left(), start, stop);
        return true;
    }

    @Override
    protected boolean matchValue() {
        //Проверка на глубину вызова
        start = parser.getStreamState();
        boolean stage = false;
        while (!parser.isEOL()) {
            // Each character is tried under its own mark, kept with clear if the longer text is
            // still an integer and undone with rewind otherwise; e.g. on "12X" the value becomes
            // "12" and the stream stays before "X".
            parser.mark();
            parser.consume();
            if (checkValue(parser.getText(start, parser.getStreamState()), DtParValue.ValueType.INTEGER)) {
                stage = true;
                stop = parser.getStreamState();
                parser.clear();
            } else {
                parser.rewind();
                break;
            }
        }
        // Text that does not start with an integer character fails the parameter.
        if (!stage)
            return false;
        new NodeValue(node, parser.getText(start, stop), start, stop);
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
            // When a delimiter is defined, its outcome replaces the right-part result, so the
            // delimiter, end of line or a parent's right part must follow.
            result = matchDelimiter(node);
            //Если не сопоставили с разделителем, проверяем конец строки
            if (!result) {
                parser.skipWhitespace();
                result = parser.isEOL();
            }
            //Если не совпало с разделителем и конец строки, проверяем на вхождение с родительскими разделителями
            if (!result) {
                result = matchParentRight();
            }
        }

        return result;
    }

    @Override
    protected void createParameter(NodeRoot root) {
        node = new NodeCallLoop(root, (DtParameter) object, code.getDtCode(), delimiter);
    }

    @Override
    protected boolean matchOptionAsParameter(NodeRoot root) {
        boolean result = false;
        if ((root == null) || (rules == null))
            return false;
        // Every child rule is tried, and each receives this rule's node in place of root; the
        // result is true if any of them matched.
        for (GSLRule rule : rules) {
            if (rule.matchOptionAsParameter(node)) {
                result = true;
            }
        }
        return result;
    }
}
