/*
 * Matches a check-box parameter, which is present when its option text, the left part, appears in
 * the line, and which uses that same text as its value. After the left part, matchValue requires
 * the delimiter, the end of line or a parent's right part to follow. It only looks ahead for the
 * parent's right part and does not consume it. Codes made of options alone are built from the
 * module's option values by matchOptionAsParameter instead.
 */
package ru.dorroria.xjob.parser;

import java.util.List;

import ru.dorroria.dict.DtParCheckBox;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.dict.GSLCode;
import ru.dorroria.util.Util;
import ru.dorroria.xjob.parser.tree.NodeModule;
import ru.dorroria.xjob.parser.tree.NodeModuleOption;
import ru.dorroria.xjob.parser.tree.NodeParameter;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.dorroria.xjob.parser.tree.NodeValue;

class GSLRuleCheckBox extends GSLRuleCommon {
    GSLRuleCheckBox(GSLRule parent, GSLCode code, GSLParser parser, DtParCheckBox object, String delimiter) {
        super(parent, code, parser, object, delimiter);
    }

    @Override
    protected boolean check() {
        // A check box without a left part has no text to look for, so the rule is skipped.
        return code.hasLeft();
    }

    @Override
    protected boolean matchLeft() {
        // No NodeLeftPart is added here; the span left in start and stop is reused for the value
        // node.
        return parser.matchString(code.left(), true, start, stop);
    }

    @Override
    protected boolean matchValue() {
        boolean result;
        //Для чекбокса значением служит имя опции
        new NodeValue(node, code.left(), start, stop);
        //Если проверка на разделитель не требуется, значение сопоставлено
        if (!code.hasDelimiter())
            return true;
        // Checking what follows stops a longer word from matching, e.g. with delimiter "," the
        // left part "AB" is rejected in "ABC," because "C" follows.
        result = matchDelimiter(node);
        if (!result) {
            parser.skipWhitespace();
            result = parser.isEOL();
        }
        //Если не конец строки, проверяем на наличие родительского разделителя
        if (!result) {
            List<String> parentRightParts = findParentRightPart(node);
            for (String parentRight : parentRightParts) {
                // mark and rewind around each try leave the parent's right part unconsumed; the
                // loop stops at the first one that matches.
                parser.mark();
                if (parser.matchString(parentRight, true, start, stop)) {
                    result = true;
                }
                parser.rewind();
                if (result)
                    break;
            }
        }
        return result;
    }

    @Override
    protected boolean matchRight() {
        //Правая часть у чекбокса не сопоставляется
        return true;
    }

    @Override
    protected void createParameter(NodeRoot root) {
        node = new NodeParameter(root, (DtParameter)object,code.getDtCode(), delimiter);
    }

    /**
     * Определение параметра из опций описания модуля
     *
     * @param root  узел тулса
     * @return  true если получилось определить параметры
     */
    @Override
    protected boolean matchOptionAsParameter(NodeRoot root) {
        // ok_op1 records that the node was already made for option 0, so option 1 adds its value
        // to that same node.
        boolean ok_op1 = false;

        if ((root == null) || !code.hasOptions())
            return false;
        // Only codes made of options alone are taken from module options.
        if (code.hasLeft() || code.hasValue() || code.hasRight())
            return false;

        NodeModule tulz = getNodeModule(root);
        if (tulz == null) {
            return false;
        }

        NodeModuleOption op1 = null;
        NodeModuleOption op2 = null;
        if (code.hasOption(0)) {
            op1 = tulz.getOption(0);
            // The module option must equal the option the code expects; the value node keeps the
            // option's source line and position.
            if (op1 == null || !Util.compare(code.getOption(0), op1.getValue())) {
                return false;
            }
            node = new NodeParameter(root, (DtParameter) object, code.getDtCode(), delimiter);
            new NodeValue(node, op1.getValue(),
                    new GSLStreamState(op1.getStartLine(), op1.getStartPosition()),
                    new GSLStreamState(op1.getStopLine(), op1.getStopPosition()));
            ok_op1 = true;
        }
        if (code.hasOption(1)) {
            op2 = tulz.getOption(1);
            if (op2 == null || !Util.compare(code.getOption(1), op2.getValue())) {
                return false;
            }
            if (!ok_op1) {
                node = new NodeParameter(root, (DtParameter) object, code.getDtCode(), delimiter);
            }
            new NodeValue(node, op2.getValue(),
                    new GSLStreamState(op2.getStartLine(), op2.getStartPosition()),
                    new GSLStreamState(op2.getStopLine(), op2.getStopPosition()));
        }

        // The options are linked only after the value is stored in the job object.
        if (!setJobObjectValue(root, node)) {
            return false;
        }
        if (op1 != null) {
            op1.addLink(node);
        }

        if (op2 != null) {
            op2.addLink(node);
        }
        return true;
    }
}
