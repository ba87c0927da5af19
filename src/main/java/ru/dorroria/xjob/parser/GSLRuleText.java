/*
 * Parses a text parameter of a GSL rule. It optionally matches a fixed left part, then reads the
 * value up to a delimiter, its own right part, or a left or right part of an enclosing rule, and
 * hangs value, delimiter and right-part nodes under the parameter node. matchLeft leaves the
 * stream after the left part, so matchValue starts reading the value there. matchValue also
 * consumes any right part, which is why matchRight does nothing. The inherited start and stop
 * states serve both as value bounds and as output bounds of matched strings.
 * matchOptionAsParameter builds the parameter from the options of the module node at the current
 * position instead of from text.
 */
package ru.dorroria.xjob.parser;

import java.util.List;

import ru.dorroria.dict.DtParameter;
import ru.dorroria.dict.GSLCode;
import ru.dorroria.util.Util;
import ru.dorroria.xjob.parser.tree.NodeDelimiter;
import ru.dorroria.xjob.parser.tree.NodeLeftPart;
import ru.dorroria.xjob.parser.tree.NodeModule;
import ru.dorroria.xjob.parser.tree.NodeModuleOption;
import ru.dorroria.xjob.parser.tree.NodeParameter;
import ru.dorroria.xjob.parser.tree.NodeRightPart;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.dorroria.xjob.parser.tree.NodeValue;

/**
 *
 * Правило разбора текстового параметра
 *
 */
class GSLRuleText extends GSLRuleCommon {
    /** Левая скобка */
    public final static char BEGIN_PAR = '(';
    /** Правая скобка */
    public final static char END_PAR = ')';
    /** Левая квадратная скобка */
    public final static String BEGIN_CROC = "[";
    /** Правая квадратная скобка */
    public final static String END_CROC = "]";
    
    GSLRuleText(GSLRule parent, GSLCode code, GSLParser parser, DtParameter text, String delimiter) {
        super(parent, code, parser, text, delimiter);
    }

    @Override
    protected boolean check() {
        // A code with none of the three parts has nothing to read from text; such codes can still
        // match through module options.
        return (code.hasLeft() || code.hasRight() || code.hasValue());
    }

    @Override
    protected boolean matchLeft() {
        // Without a left part the value simply starts at the current position.
        if (!code.hasLeft()) return true;
        if (!parser.matchString(code.left(), true, start, stop)) return false;
        // The node uses the bounds that matchString wrote into start and stop.
        new NodeLeftPart(node, code.left(), start, stop);
        return true;
    }

    @Override
    protected boolean matchValue() {
        GSLStreamState startDelimiter, stopDelimiter;
        boolean hasDelimiter = false;
        int count_par = 0; // Текущий балланс левых и правых скобок.

        // значение параметра не определено
        if (!code.hasRight() || code.isDelimiter()) {
            // When there is no right part, or the code is a delimiter code, the value ends at a
            // delimiter, at an enclosing rule's left or right part, or at end of line. An empty
            // line fails at once.
            if (parser.isEOL()) return false;
            List<String> parentRights = findParentRightPart(node);
            List<String> parentLefts = findParentLeftPart(this);

            // Both states begin at the value start. stop is then moved on each pass to the
            // position before skipped whitespace, so for "abc , d" with delimiter "," the value is
            // "abc".
            start = parser.getStreamState();
            stop = parser.getStreamState();
            
            while (!parser.isEOL()) {
                stop = parser.getStreamState();
                parser.skipWhitespace();
                if (code.isTakeIntoAccountDelim()) { // разделитель учитывать
                    if (code.isDelimiter()) {        // проверяем разделитель

                        // разделитель указан в рамках правила
                        // проверяем конец данных по наличию разделителя
                        startDelimiter = parser.getStreamState();
                        stopDelimiter = parser.getStreamState();
                        if (parser.matchString(delimiter, true, startDelimiter, stopDelimiter)) {
                            // проверяем, чтобы разделитель не шел первым без указания левой части
                            if (parser.getText(start, stop).equals("")) return false;
                            // A value that is empty or starts with an option left part is
                            // rejected, so a leading delimiter or option is not taken as this
                            // parameter's value.
                            if (parser.checkStarts(start, stop, GSLRuleOption.leftParts)) return false;
                            hasDelimiter = true;
                            new NodeValue(node, parser.getText(start, stop), start, stop);
                            // Only delimiter codes record the delimiter as its own node; the
                            // branch below consumes it without one.
                            new NodeDelimiter(node, delimiter, startDelimiter, stopDelimiter);
                            parser.skipWhitespace();
                            break;
                        }

                    } else {
                        // проверка на окончание разбора параметра по символу разделителя.
                        if (parser.matchString(delimiter)) {
                            // проверяем, чтобы разделитель не шел первым без указания левой части
                            if (parser.getText(start, stop).equals("")) return false;
                            if (parser.checkStarts(start, stop, GSLRuleOption.leftParts)) return false;
                            hasDelimiter = true;
                            new NodeValue(node, parser.getText(start, stop), start, stop);
                            parser.skipWhitespace();
                            break;
                        };
                    }
                } else {
                    // проверка учета количества левых и правых скобок
                    if (!parser.getCurrentLine().contains("(") && !parser.getCurrentLine().contains(")")) {
                        // -1 lets the enclosing right part be checked at every position of a line
                        // without parentheses.
                        count_par = -1;
                    } else {
                        // matchChar only looks at the current character, as the separate skip
                        // after matchChar('+') below shows, so the same character is still tested
                        // against the right parts.
                        if (parser.matchChar(GSLRuleText.BEGIN_PAR)) count_par++;
                        if (parser.matchChar(GSLRuleText.END_PAR)) count_par--;
                    }
                }

                GSLStreamState start_left = parser.getStreamState();
                GSLStreamState stop_left = parser.getStreamState();
                
                // проверка на совпадение с левые частями других значений и параметров.
                if (!code.hasDelimiter() && !parser.getText(start, stop).equals("")) {
                    // For codes without a delimiter, a non-empty value ends where a left part of
                    // an enclosing rule begins. That text is left unread, and the value is stored
                    // after the loop.
                    if (parser.matchStrings(parentLefts, true, start_left, stop_left)) break;
                }
                // проверка на окончание разбора параметра по конструкции правой части
                // значения. Левая часть может отсутствовать
                
                GSLStreamState start_right = parser.getStreamState();
                GSLStreamState stop_right = parser.getStreamState();
                
                // учитываем количество вложенности скобок
                if (!code.isTakeIntoAccountDelim()) {
                    // The enclosing right part is sought only while count_par is -1. That holds on
                    // a line with no parentheses, or once one more ')' than '(' has been seen, so
                    // in "f(x))" the first ')' rebalances the count and only the second can close
                    // the enclosing rule.
                    if (count_par == -1) {
                        if (parser.matchStrings(parentRights, true, start_right, stop_right)){
                            // An empty value before an enclosing right part fails the rule.
                            if (parser.getText(start, stop).equals("")) return false;
                            new NodeValue(node, parser.getText(start, stop), start, stop);
                            hasDelimiter = true;
                            return true;
                        }
                    }
                } else {
                    if (parser.matchStrings(parentRights, true, start_right, stop_right)) {
                        if (parser.getText(start, stop).equals("")) return false;
                        new NodeValue(node, parser.getText(start, stop), start, stop);
                        hasDelimiter = true;
                        return true;
                    }
                }
                // Each pass that does not end the value advances one character, so the loop always
                // moves forward.
                parser.consume();
            }
            
            if (!hasDelimiter) {
                // Reached at end of line or after a left-part break; the value runs from start to
                // the current position.
                new NodeValue(node, parser.getText(start, parser.getStreamState()), start, parser.getStreamState());
            }
            
            return true;
        }

        // значение параметра ограничено правой частью
        if (code.hasRight()) {
            // state keeps the value start, because matchString overwrites start and stop with the
            // bounds of the right part.
            GSLStreamState state = parser.getStreamState();
            boolean splitWithPlus = false;
            while (!parser.isEOL()) {
                stop = parser.getStreamState();
                // перенос значения на следующую строку по символу '+' в конце строки
                if (!code.right().contains("+") && parser.matchChar('+')) {
                    // A '+' that ends a line continues the value on the next line, unless the
                    // right part itself contains '+'. The match fails if the module ends there,
                    // and the flag is passed to getText for the value.
                    parser.skip('+');
                    if (parser.isEOL(true)) {
                        if (isModuleEnd(node)) return false;
                        splitWithPlus = true;
                    }
                }
                if (parser.matchString(code.right(), true, start, stop)) {
                    // The value spans from state up to where the right part begins; for right part
                    // "]" on "abc]" the value is "abc".
                    new NodeValue(node, parser.getText(state, start, splitWithPlus), state, start);
                    new NodeRightPart(node, parser.getText(start, stop), start, stop);
                    parser.skipWhitespace();
                    startDelimiter = parser.getStreamState();
                    stopDelimiter = parser.getStreamState();
                    // An optional delimiter after the right part is recorded as well.
                    if (parser.matchString(delimiter, true, startDelimiter, stopDelimiter)) {
                        new NodeDelimiter(node, delimiter, startDelimiter, stopDelimiter);
                        parser.skipWhitespace();
                    }
                    return true;
                }
                parser.consume();
            }
            // Reaching end of line without the right part fails the rule.
            return false;
        }

        return false;
    }

    @Override
    protected boolean matchRight() {
        // Nothing is left to match, since matchValue has already consumed any right part.
        return true;
    }

    @Override
    protected void createParameter(NodeRoot root) {
        node = new NodeParameter(root, (DtParameter) object, code.getDtCode(), delimiter);
    }

    @Override
    protected boolean matchOptionAsParameter(NodeRoot root) {
        NodeModuleOption option1 = null;
        NodeModuleOption option2 = null;
        NodeModule module;
        boolean matched = false;

        if (root == null) return false;
        // Only codes made of options alone, with no left part, value or right part, take this
        // path.
        if (!code.hasOptions() || code.hasLeft() || code.hasValue() || code.hasRight()) return false;

        // на текущую позицию нет соответсвующего модуля
        module = getNodeModule(root);
        if (module == null) return false;
        
        // коды GSL должны совпадать по значению
        if (code.hasOption(0)) {
            option1 = module.getOption(0);
            if (option1 == null) return false;
            // A mismatch in either option, by Util.compare, fails the whole match.
            if (!Util.compare(code.getOption(0), option1.getValue())) return false;

            // создаем новую ноду параметра
            node = new NodeParameter(root, (DtParameter) object, code.getDtCode(), delimiter);
            // Value positions are copied from the option node, so the parameter points at the
            // option's text in the source.
            new NodeValue(node, option1.getValue(),
                          new GSLStreamState(option1.getStartLine(), option1.getStartPosition()),
                          new GSLStreamState(option1.getStopLine(), option1.getStopPosition()));
            matched = true;
        }

        if (code.hasOption(1)) {
            option2 = module.getOption(1);
            if (option2 == null) return false;
            if (!Util.compare(code.getOption(1), option2.getValue())) return false;

            // The parameter node is created here only if option 0 has not created it, so both
            // values end up under one parameter.
            if (!matched) node = new NodeParameter(root, (DtParameter) object, code.getDtCode(), delimiter);
            new NodeValue(node, option2.getValue(),
                          new GSLStreamState(option2.getStartLine(), option2.getStartPosition()),
                          new GSLStreamState(option2.getStopLine(), option2.getStopPosition()));
        }

        // устанавливаем данные
        if (!setJobObjectValue(root, node)) return false;
        // Options are linked to the parameter only after setJobObjectValue succeeds.
        if (option1 != null) option1.addLink(node);
        if (option2 != null) option2.addLink(node);
        return true;
    }
}
