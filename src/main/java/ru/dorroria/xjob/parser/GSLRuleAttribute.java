/*
 * Matches one attribute parameter: an optional left part, then a value, then a closing stop. The
 * value is an identifier with an optional numeric index. It ends at the delimiter, at a parent's
 * right part, or at the code's own right part. GSLRuleCommon.match calls check, createParameter,
 * matchLeft, matchValue and matchRight in that order, and matchValue does all the value and
 * right-part work, adding NodeValue, NodeRightPart and NodeDelimiter children to the node. At
 * those stops the text is tested against the dictionary through NamesFactory, and option-only
 * codes are built from module options instead.
 */
package ru.dorroria.xjob.parser;

import java.util.List;

import ru.dorroria.dict.DtParAttribute;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.dict.GSLCode;
import ru.dorroria.util.Util;
import ru.dorroria.xjob.attributes.NamesFactory;
import ru.dorroria.xjob.parser.tree.NodeDelimiter;
import ru.dorroria.xjob.parser.tree.NodeLeftPart;
import ru.dorroria.xjob.parser.tree.NodeModule;
import ru.dorroria.xjob.parser.tree.NodeModuleOption;
import ru.dorroria.xjob.parser.tree.NodeParameter;
import ru.dorroria.xjob.parser.tree.NodeRightPart;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.dorroria.xjob.parser.tree.NodeValue;

class GSLRuleAttribute extends GSLRuleCommon {

    @Override
    protected boolean check() {
        // A rule with no left part, right part or value has nothing to find in the text, so match
        // returns null before the stream is marked; such option-only codes are handled by
        // matchOptionAsParameter.
        return code.hasLeft() || code.hasRight() || code.hasValue();
    }

    GSLRuleAttribute(GSLRule parent, GSLCode code, GSLParser parser, DtParameter object,
                     String delimiter) {
        super(parent, code, parser, object, delimiter);
    }

    @Override
    protected boolean matchLeft() {
        // A missing left part counts as matched, so the value may begin the parameter.
        if (!code.hasLeft())
            return true;
        // On a match, start and stop receive the span of the left text, which the NodeLeftPart
        // records.
        if (!parser.matchString(code.left(), true, start, stop))
            return false;
        new NodeLeftPart(node, code.left(), start, stop);
        return true;
    }

    @Override
    protected boolean matchValue() {
        // This branch handles values closed by the delimiter, a parent's right part or the end of
        // the line; it is taken when the code has no right part of its own or is itself a
        // delimiter code.
        if (!code.hasRight() || code.isDelimiter()) {
            if (parser.isEOL()) {
                return false;
            } else {
                // lastTab marks that the delimiter path already added the NodeValue, so the
                // fallback after the loop does not add a second one; indexFound and indexValue
                // track a bracketed index such as [12].
                boolean lastTab = false;
                boolean firstCharacter = true;
                boolean indexFound = false;
                String indexValue = "";
                // These are the right parts of enclosing rules, used below as a second way to end
                // the value.
                List<String> parentRight = findParentRightPart(node);
                start = parser.getStreamState();
                stop = parser.getStreamState();
                while (!parser.isEOL()) {
                    // stop is taken before whitespace is skipped, so the value span leaves out
                    // blanks in front of a delimiter.
                    stop = parser.getStreamState();
                    parser.skipWhitespace();
                    GSLStreamState startDelimiter = parser.getStreamState();
                    GSLStreamState stopDelimiter = parser.getStreamState();
                    if (parser.matchString(delimiter, true, startDelimiter, stopDelimiter)) {
                        //пустое значение или начало другого атрибута не подходят
                        if (parser.getText(start, stop).equals("") ||
                                parser.checkStarts(start, stop, GSLRuleOption.leftPartsForAttributes)) {
                            return false;
                        }
                        lastTab = true;
                        //по объекту, и значению проверяем как по справочнику
                        boolean tmp = NamesFactory.checkParsedAttribute(parser.getDictionary(),
                                (DtParAttribute) object, parser.getText(start, stop));
                        if (!tmp) {
                            return false;
                        }
                        // An index was opened with '[' but never closed, so the stream is rewound
                        // to the mark at the '[' and only the text before it is kept; e.g. "ABC[1
                        // ," yields "ABC", with no delimiter node.
                        if (indexFound) {
                            parser.rewind();
                            new NodeValue(node, parser.getText(start, parser.getStreamState()),
                                    start, parser.getStreamState());
                        } else {
                            new NodeValue(node, parser.getText(start, stop), start, stop);
                            new NodeDelimiter(node, delimiter, startDelimiter, stopDelimiter);
                            parser.skipWhitespace();
                        }
                        break;
                    }
                    GSLStreamState start_right = parser.getStreamState();
                    GSLStreamState stop_right = parser.getStreamState();
                    // A parent's right part also ends the value, but no node is added for that
                    // right part here.
                    if (parser.matchStrings(parentRight, true, start_right, stop_right)) {
                        if (parser.getText(start, stop).equals("")) {
                            return false;
                        }

                        boolean tmp = NamesFactory.checkParsedAttribute(parser.getDictionary(),
                                (DtParAttribute) object, parser.getText(start, stop));
                        if (!tmp) {
                            return false;
                        }
                        // Without an open index the value start..stop is final and the method
                        // returns at once, skipping the fallback after the loop.
                        if (!indexFound) {
                            new NodeValue(node, parser.getText(start, stop), start, stop);
                            lastTab = true;
                            return true;
                        } else {
                            parser.rewind();
                            new NodeValue(node, parser.getText(start, parser.getStreamState()),
                                    start, parser.getStreamState());
                            break;
                        }
                    } else {
                        // Neither stop matched, so the next character decides whether the value
                        // grows.
                        char s = parser.getChar();
                        if (indexFound) {
                            //внутри [] допускаются только цифры
                            if (s >= '0' && s <= '9') {
                                indexValue += s;
                            } else if (s == ']' && indexValue.length() > 0) {
                                parser.consume();
                                parser.clear();
                                break;
                            } else {
                                // Any other character inside the brackets abandons the index: the
                                // stream goes back to the '[' and the value ends before it.
                                parser.rewind();
                                break;
                            }
                        } else if ((s < 'A' || s > 'Z') && (!(s == '_') && !(s >= '0' && s <= '9') || firstCharacter)) {
                            if (s == '[') {
                                indexFound = true;
                                // The mark sits on the '[' so that a bad index can be rewound back
                                // to it; the '[' itself is consumed below.
                                parser.mark();
                            } else {
                                break;
                            }

                        }

                        firstCharacter = false;
                        parser.consume();
                    }
                }
                // The scan stopped at end of line or at a foreign character: any non-empty text
                // that does not begin like another attribute's left part is accepted.
                if (!parser.getText(start, parser.getStreamState()).equals("") &&
                        !parser.checkStarts(start, stop, GSLRuleOption.leftPartsForAttributes)) {

                    // After the delimiter path the NodeValue already exists, so lastTab prevents a
                    // duplicate.
                    if (!lastTab)
                        new NodeValue(node, parser.getText(start, parser.getStreamState()),
                                start, parser.getStreamState());
                    return true;
                }
                return false;
            }
        } else {
            //Проверка постановка значения
            if (!code.hasRight())
                return false;
            // This branch is for codes with their own right part: everything before that right
            // part is the value, beginning at state.
            GSLStreamState state = parser.getStreamState();
            boolean firstCharacter = true;
            boolean indexFound = false;
            StringBuilder indexValue = new StringBuilder();
            while (!parser.isEOL()) {
                stop = parser.getStreamState();
                // Reaching the delimiter before the right part fails the match.
                if (parser.matchString(delimiter, true, start, stop)) {
                    return false;
                }
                // On a match, start..stop is the right part's span and state..start the value
                // before it.
                if (parser.matchString(code.right(), true, start, stop)) {
                    boolean tmp = NamesFactory.checkParsedAttribute(parser.getDictionary(),
                            (DtParAttribute) object, parser.getText(start, stop));
                    if (!tmp) {
                        return false;
                    }
                    if (indexFound) {
                        //индекс вида [число]
                        boolean valid = false;
                        // indexValue always begins with '['; it is valid only as '[', digits, ']',
                        // so "[12]" (length 4, inner "12") passes while "[]" (length 2) and "[1a]"
                        // fail.
                        if (indexValue.toString().endsWith("]") && indexValue.length() > 2) {
                            valid = true;
                            for (byte b : indexValue.substring(1, indexValue.length() - 1).getBytes()) {
                                if (!Character.isDigit((char) b)) {
                                    valid = false;
                                    break;
                                }
                            }
                        }
                        // An invalid index is cut off at the mark on the '[', and no right-part or
                        // delimiter node is added; e.g. "AB[x]" before the right part yields the
                        // value "AB".
                        if (!valid) {
                            parser.rewind();
                            new NodeValue(node, parser.getText(state, parser.getStreamState()), state,
                                    parser.getStreamState());
                            return true;
                        }
                        // A valid index stays in the value; dropping the mark keeps the stream
                        // past the right part.
                        parser.clear();
                    }
                    new NodeValue(node, parser.getText(state, start), state, start);
                    //добавляем правую часть
                    new NodeRightPart(node, parser.getText(start, stop), start, stop);
                    // A delimiter after the right part is optional and is recorded when present.
                    parser.skipWhitespace();
                    GSLStreamState startDelimiter = parser.getStreamState();
                    GSLStreamState stopDelimiter = parser.getStreamState();
                    if (parser.matchString(delimiter, true, startDelimiter, stopDelimiter)) {
                        new NodeDelimiter(node, delimiter, startDelimiter, stopDelimiter);
                        parser.skipWhitespace();
                    }
                    return true;
                }
                char s = parser.getChar();
                // Once '[' is seen, every character up to the right part goes into indexValue and
                // is checked only when the right part is found.
                if (indexFound) {
                    indexValue.append(s);
                } else {
                    // The same identifier rule as the first branch applies, but any character
                    // other than '[' outside it fails the whole match.
                    if ((s < 'A' || s > 'Z') && (!(s == '_') && !(s >= '0' && s <= '9') || firstCharacter)) {
                        if (s != '[') {
                            return false;
                        }
                        indexFound = true;
                        indexValue.append('[');
                        parser.mark();
                    }
                    firstCharacter = false;
                }
                parser.consume();
            }
        }
        return false;
    }

    @Override
    protected boolean matchRight() {
        //Правая часть сопоставляется в matchValue
        return true;
    }

    /**
     * This creates the node that every later step attaches children to; GSLRuleCommon.match calls
     * it before matchLeft.
     */
    @Override
    protected void createParameter(NodeRoot root) {
        node = new NodeParameter(root, (DtParameter)object, code.getDtCode(), delimiter);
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
        // Only codes made of options alone are taken from module options; a code with any text
        // part is matched against the text instead.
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
            // The option on the module must equal the one the code expects, or the parameter is
            // rejected; the value node reuses the option's line and position.
            if (op1 == null || !Util.compare(code.getOption(0), op1.getValue())) {
                return false;
            }
            node = new NodeParameter(root, (DtParameter) object,
                    code.getDtCode(), delimiter);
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
                node = new NodeParameter(root, (DtParameter) object,
                        code.getDtCode(), delimiter);
            }
            new NodeValue(node, op2.getValue(),
                    new GSLStreamState(op2.getStartLine(), op2.getStartPosition()),
                    new GSLStreamState(op2.getStopLine(), op2.getStopPosition()));
        }

        // The options are linked only after the value is stored in the job object, so a rejected
        // parameter leaves them unlinked.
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
