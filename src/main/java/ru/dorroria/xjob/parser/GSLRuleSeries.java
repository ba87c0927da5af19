/*
 * Parses one series-valued parameter from the job text into a NodeParameter subtree, trying up to
 * three shapes in fixed order: an interval (left bound, series delimiter, right bound, then an
 * optional "I" step and "G" group value), a list of random values, and a single value. Each bound
 * or value becomes either an Aspro register node or a float-value node, chosen by checkAspro and
 * checkValue. The helpers share the parser's mark stack, where every mark is paired with a rewind
 * or a clear. They also share the inherited node, start and stop fields, which each helper
 * overwrites, while parentRights is recomputed on every match call and eos is reset by
 * matchRandom. A trailing delimiter node is removed whenever its text is handed back to the
 * stream.
 */
package ru.dorroria.xjob.parser;

import java.util.List;

import ru.dorroria.dict.DtParSeries;
import ru.dorroria.dict.DtParValue;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.dict.GSLCode;
import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeAsproRegister;
import ru.dorroria.xjob.parser.tree.NodeLeftPart;
import ru.dorroria.xjob.parser.tree.NodeParameter;
import ru.dorroria.xjob.parser.tree.NodeRightPart;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.dorroria.xjob.parser.tree.NodeSeriesIntervalDelimiter;
import ru.dorroria.xjob.parser.tree.NodeSeriesIntervalLeft;
import ru.dorroria.xjob.parser.tree.NodeSeriesIntervalRight;
import ru.dorroria.xjob.parser.tree.NodeSeriesIntervalStep;
import ru.dorroria.xjob.parser.tree.NodeSeriesRandomValue;

/**
 * Правило парсера для рядов параметров: SIMPLE, GROUP, INC, RND, SGL.
 */
class GSLRuleSeries extends GSLRule {

    /**
     * Set by matchRandomValue to stop the collecting loop in matchRandom. It turns true at module
     * end, on text that is neither a number nor a register, and after a register that is not
     * followed by the delimiter.
     */
    private boolean eos; // end of series flag

    /** Правые части родительских параметров */
    List<String> parentRights = null;

    /**
     * Конструктор с параметрами.
     *
     * @param parent родительское правило
     * @param code ссылка на правило-код
     * @param parser ссылка на парсер
     * @param series ссылка на объект ряд параметров
     * @param delimiter вид разделителя для параметра
     */
    GSLRuleSeries(GSLRule parent, GSLCode code, GSLParser parser, DtParSeries series, String delimiter) {
        super(parent, code, parser, series, delimiter);
    }

    @Override
    protected Node match(NodeRoot root) {
        Node node = null;
        try {
            // Outer mark: any failure below rewinds the whole parameter and success clears it, so
            // the stream moves only when the shape, the option check and the value assignment all
            // succeed.
            parser.mark();

            //найдем правые части родительских параметров
            parentRights = findParentRightPart(root);

            // Shapes are tried in the order interval, random, single, and a later one runs only
            // while node is still null. Each helper rewinds its own input on failure, so the next
            // one starts from the same position.
            if (isInterval()) {
                node = matchInterval(root);
            }
            if (node == null && isRandom()) {
                node = matchRandom(root);
            }
            if (node == null && isSingle()) {
                node = matchSingle(root);
            }
            if (node == null) {
                throw new GSLMatchException();
            }
            // A series that parsed still fails when matchOptions or setJobObjectValue rejects it;
            // both go through the same exception path as a failed parse.
            if (!matchOptions(root, node)) {
                throw new GSLMatchException();
            }
            if (!setJobObjectValue(root, (NodeRoot) node)) {
                throw new GSLMatchException();
            }
        } catch (GSLMatchException exception) {
            // Returns to the mark set at the start of match, giving back all text read for the
            // rejected parameter.
            parser.rewind();
            return null;
        }
        parser.clear();
        return node;
    }

    /**
     * Builds a fresh NodeParameter under root and fills it in the fixed order left part, left
     * bound, right bound, optional step, optional group, right part. The first failing step
     * rewinds to the mark below and yields null.
     */
    private Node matchInterval(NodeRoot root) {
        node = new NodeParameter(root, (DtParameter) object, code.getDtCode(), delimiter);
        parser.mark();
        if (!matchLeft()) {
            parser.rewind();
            return null;
        }
        if (!matchIntervalLeft()) {
            parser.rewind();
            return null;
        }
        if (!matchIntervalRight()) {
            parser.rewind();
            return null;
        }
        if (!matchIntervalStep()) {
            parser.rewind();
            return null;
        }
        if (!matchIntervalGroup()) {
            parser.rewind();
            return null;
        }
        if (!matchRight()) {
            parser.rewind();
            return null;
        }

        parser.clear();
        return node;
    }

    /**
     * Scans from the first non-blank character until the series delimiter matches or the line
     * ends; if there is no delimiter on the line, the interval shape fails. The scanned text must
     * be an Aspro register or a float, otherwise the result is false.
     */
    private boolean matchIntervalLeft() {
        boolean matched = false;
        parser.skipWhitespace();
        start = parser.getStreamState();
        while (!parser.isEOL()) {
            matched = parser.matchString(this.getDtSeries().getSeriesDelimiter());
            if (matched) {
                break;
            }
            parser.consume();
        }
        if (!matched) {
            return false;
        }
        // взяли всё что слева до разделителя
        stop = parser.getStreamState();
        String left = parser.getText(start, stop);
        boolean isAspro = checkAspro(left);
        boolean isValue = checkValue(left, DtParValue.ValueType.FLOAT);
        // проверяем если значение NodeAsproRegister
        if (isAspro) {
            new NodeAsproRegister(node, parser.getText(start, stop), start, stop);
        } else if (isValue) {
            new NodeSeriesIntervalLeft(node, parser.getText(start, stop), start, stop);
        } else {
            // не распарсили левую часть
            return false;
        }
        parser.skipWhitespace();
        // пропустить разделитель
        parser.matchString(this.getDtSeries().getSeriesDelimiter(), true, start, stop);
        new NodeSeriesIntervalDelimiter(node, parser.getText(start, stop), start, stop);

        return true;
    }

    /**
     * The right bound runs up to a comma, up to the first character of the code's own right part,
     * or, when the code has none, up to the first character of any parent's right part. For
     * example, with '-' as series delimiter, "1-5," gives left bound "1", and the scan stops at
     * ',' so "5" becomes the right bound.
     */
    private boolean matchIntervalRight() {
        parser.skipWhitespace();
        // запомнить начало
        start = parser.getStreamState();

        boolean matched = false;
        while (!parser.isEOL()) {
            matched = parser.matchChar(',') || (code.hasRight() ? parser.matchChar(code.right()
                    .charAt(0)) : matchParentRightFirstChar());

            if (matched) {
                break;
            }
            parser.consume();
        }
        if (!matched) {
            return false;
        }
        // запомнить конец
        stop = parser.getStreamState();
        String right = parser.getText(start, stop);
        boolean isAspro = checkAspro(right);
        boolean isValue = checkValue(right, DtParValue.ValueType.FLOAT);
        // проверяем если значение NodeAsproRegister
        if (isAspro) {
            new NodeAsproRegister(node, parser.getText(start, stop), start, stop);
        } else if (isValue) {
            new NodeSeriesIntervalRight(node, parser.getText(start, stop), start, stop);
        } else {
            // не распарсили правую часть
            return false;
        }
        return true;
    }

    /**
     * Looks up parent right parts from the current node, whereas match uses root, and reports
     * whether the next character equals the first character of any of them. An empty list gives
     * false.
     */
    private boolean matchParentRightFirstChar() {
        List<String> rights = findParentRightPart(node);

        for (String right : rights) {
            if (parser.matchChar(right.charAt(0))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only INC and GRP series take a step. For other kinds, and when no parameter delimiter
     * follows, the method returns true with the stream restored, so a missing step never fails the
     * interval.
     */
    private boolean matchIntervalStep() {
        parser.mark();
        parser.skipWhitespace();
        if (!needStep()) {
            parser.rewind();
            return true; // надо возвращать true; это не обязательная часть
        }

        // Once the step is required, reaching module end means the series is cut off, so the
        // interval fails.
        if (isModuleEnd(node)) {
            parser.rewind();
            return false;
        }
        if (!parser.matchString(delimiter, true, start, stop)) {
            parser.rewind();
            return true; // надо возвращать true; это не обязательная часть
        }
        parser.skipWhitespace();
        if (isModuleEnd(node)) {
            parser.rewind();
            return false;
        }
        new NodeSeriesIntervalDelimiter(node, parser.getText(start, stop), start, stop);
        // Without the "I" marker, the delimiter was not a step prefix. The stream is rewound and
        // the delimiter node added just above is removed; otherwise the tree would keep a node for
        // text that has been handed back.
        if (!parser.matchString("I", true, start, stop)) {
            parser.rewind();
            rollBackLastSeriesDelimiter();
            return true; // надо возвращать true; это не обязательная часть
        }
        new NodeSeriesIntervalDelimiter(node, parser.getText(start, stop), start, stop);

        // взяли всё что справа без пробелов
        boolean matched = false;
        // The step value starts at the position held in stop right after "I" matched, because stop
        // itself is reassigned once the scan ends.
        GSLStreamState state = new GSLStreamState(stop);

        // Consumes characters until it meets a comma, the first character of the code's right
        // part, or a character at which matchNumber fails.
        while (!parser.isEOL()) {
            matched = parser.matchChar(',') || code.hasRight() && parser.matchChar(code
                    .right().charAt(0)) || !parser.matchNumber();
            if (matched) {
                break;
            }
            parser.consume();
        }
        // Reaching end of line without a terminator fails the whole interval, unlike the optional
        // exits above.
        if (!matched) {
            parser.rewind();
            return false; //ошибка
        }
        stop = parser.getStreamState();
        String step = parser.getText(state, stop);
        boolean isAspro = checkAspro(step);
        boolean isValue = checkValue(step, DtParValue.ValueType.FLOAT);
        // проверяем если значение NodeAsproRegister
        if (isAspro) {
            new NodeAsproRegister(node, parser.getText(state, stop), state, stop);
        } else if (isValue) {
            new NodeSeriesIntervalStep(node, parser.getText(state, stop), state, stop);
        } else {
            // не распарсили правую часть
            parser.rewind();
            return false;
        }
        parser.clear();
        return true;
    }

    /**
     * Follows the same scheme as matchIntervalStep, but only for GRP series and with the "G"
     * marker. The value after the marker is recorded as a NodeSeriesIntervalStep or an Aspro
     * register.
     */
    private boolean matchIntervalGroup() {
        parser.mark();
        parser.skipWhitespace();
        if (!needGroup()) {
            parser.rewind();
            return true; // надо возвращать true; это не обязательная часть
        }

        if (isModuleEnd(node)) {
            parser.rewind();
            return false;
        }
        if (!parser.matchString(delimiter, true, start, stop)) {
            parser.rewind();
            return true; // надо возвращать true; это не обязательная часть
        }
        new NodeSeriesIntervalDelimiter(node, parser.getText(start, stop), start, stop);
        parser.skipWhitespace();
        if (isModuleEnd(node)) {
            parser.rewind();
            return false;
        }
        if (!parser.matchString("G", true, start, stop)) {
            // The delimiter node is removed before the rewind so the tree matches the text that
            // goes back to the stream, as in matchIntervalStep.
            rollBackLastSeriesDelimiter();
            parser.rewind();
            return true; // надо возвращать true; это не обязательная часть
        }
        new NodeSeriesIntervalDelimiter(node, parser.getText(start, stop), start, stop);

        // взяли всё что справа без пробелов
        boolean matched = false;
        GSLStreamState state = new GSLStreamState(stop);

        while (!parser.isEOL()) {
            matched = parser.matchChar(',') || code.hasRight() && parser.matchChar(code
                    .right().charAt(0)) || !parser.matchNumber();
            if (matched) {
                break;
            }
            parser.consume();
        }
        if (!matched) {
            parser.rewind();
            return false; //ошибка
        }
        stop = parser.getStreamState();
        String group = parser.getText(state, stop);
        boolean isAspro = checkAspro(group);
        boolean isValue = checkValue(group, DtParValue.ValueType.FLOAT);
        // проверяем если значение NodeAsproRegister
        if (isAspro) {
            new NodeAsproRegister(node, parser.getText(state, stop), state, stop);
        } else if (isValue) {
            new NodeSeriesIntervalStep(node, parser.getText(state, stop), state, stop);
        } else {
            // не распарсили правую часть
            parser.rewind();
            return false;
        }
        parser.clear();
        return true;
    }

    /**
     * Single-value shape: an optional left part, one number or register, then a look-ahead that
     * requires the parameter delimiter or, if any are known, a parent's right part. The value
     * itself is stored as a NodeSeriesRandomValue.
     */
    private Node matchSingle(NodeRoot root) {
        node = new NodeParameter(root, (DtParameter) object, code.getDtCode(), delimiter);
        parser.mark();
        if (!matchLeft()) {
            parser.rewind();
            return null;
        }

        parser.skipWhitespace();

        boolean matched = false;
        GSLStreamState state = parser.getStreamState();

        while (!parser.isEOL()) {
            matched = parser.matchChar(',') || code.hasRight() && parser.matchChar(code
                    .right().charAt(0)) || !parser.matchNumber();
            if (matched) {
                break;
            }
            parser.consume();
        }
        if (!matched) {
            parser.rewind();
            return null; //ошибка
        }
        stop = parser.getStreamState();
        String single = parser.getText(state, stop);
        boolean isAspro = checkAspro(single);
        boolean isValue = checkValue(single, DtParValue.ValueType.FLOAT);
        // проверяем если значение NodeAsproRegister
        if (isAspro) {
            new NodeAsproRegister(node, parser.getText(state, stop), state, stop);
        } else if (isValue) {
            new NodeSeriesRandomValue(node, parser.getText(state, stop), state, stop);
        } else {
            // не распарсили правую часть
            parser.rewind();
            return null;
        }
        parser.skipWhitespace();
        // после значения должен идти разделитель или правая часть родителя
        parser.mark();
        if (!parser.matchString(delimiter, true, start, stop)) {
           
           GSLStreamState startDelimiter = parser.getStreamState();
           GSLStreamState stopDelimiter = parser.getStreamState();
           
           // An empty parentRights list lets the value end without a delimiter. When a parent
           // right part is required and absent, the two rewinds pop this look-ahead mark and the
           // mark set before matchLeft.
           if(parentRights.size() != 0 && !parser.matchStrings(parentRights, true, startDelimiter, stopDelimiter)) {
              
              parser.rewind();
              parser.rewind();
              return null;
           }
        }
        parser.rewind();
        if (!matchRight()) {
            parser.rewind();
            return null;
        }
        parser.clear();
        return node;
    }

    /**
     * Collects values separated by the parameter delimiter until matchRandomValue sets eos. Each
     * attempt has its own mark, cleared on success and rewound on failure, so a failed attempt
     * leaves the stream after the last accepted value. At least one value must be accepted.
     */
    private Node matchRandom(NodeRoot root) {
        node = new NodeParameter(root, (DtParameter) object, code.getDtCode(), delimiter);
        parser.mark();
        if (!matchLeft()) {
            parser.rewind();
            return null;
        }

        parser.skipWhitespace();
        // сбор значений вплоть до левой границы, если она задана
        boolean matched = false;
        eos = false;
        while (!eos) {
            parser.mark();
            if (matchRandomValue()) { // итеративные заходы с одним чаровым символом delimiter
                // или (левая граница не задана и больше делимитеров не встретится)
                matched = true;
                parser.clear();
            } else {
                parser.rewind();
            }
        }
        if (!matched) {
            parser.rewind();
            return null;
            // отличить левую границу не удалось или ни одного значения
        }
        // The delimiter after the last value belongs to what follows, so its node is dropped and
        // the stream is moved back to its start for matchRight. For example, with delimiter ','
        // and "5,7," followed by a non-value, the nodes 5, ',', 7, ',' are built, the last ','
        // node is removed, and matchRight starts at that comma.
        Node last_node = rollBackLastSeriesDelimiter();
        if(last_node != null)
            parser.setStreamState(last_node.getStartLine(), last_node.getStartPosition());
        if (!matchRight()) {
            parser.rewind();
            return null;
        }

        parser.clear();
        return node;
    }

    /**
     * Reads one value into node, plus the delimiter after it if one is present. It returns true
     * for an accepted value and false otherwise, and sets eos whenever the series must stop.
     */
    private boolean matchRandomValue() {
        // проверка на конец модуля
        if (isModuleEnd(node)) {
            eos = true;
            return false;
        }
        parser.mark();
        parser.skipWhitespace();
        // запомнить начало
        start = parser.getStreamState();
        boolean matched = false;
        boolean isAspro = false;
        // считываем первый символ
        char ch = parser.getChar();
        // Numbers are read one character at a time while the text since start is still a float or
        // exactly "-", so a leading minus survives its first step. For example, "-12," grows as
        // "-", "-1", "-12"; adding ',' fails, so that character is rewound and "-12" is kept.
        if (!isAsproStart(ch)) {
            // читаем символы,
            // которые являются числом,
            // diff(PR1, PR2)
            // diff(PR1-1,PR2+1)
            // diff(-PR1,PR2)
            // пока не встретится не число, которое будет следующим разделителем
            while (!parser.isEOL()) {
                parser.mark();
                parser.consume();
                if ( //не число или минус
                        !checkValue(parser.getText(start, parser.getStreamState()),
                                DtParValue.ValueType.FLOAT)
                        && !parser.getText(start, parser.getStreamState()).equals("-")) {
                    parser.rewind();
                    break;
                } else {
                    matched = true;
                    // запомнить конец
                    stop = parser.getStreamState();
                    parser.clear();
                }
            }
        } else {
            // проверка на аспро
            matched = matchAspro(ch);
            if (matched) {
                parser.clear();
                isAspro = true;
            } // распарсили аспро - успешно выходим
            else {
                parser.rewind();
            } // не смогли распарсить аспро
        }
        // проверили на числа и аспро
        if (!matched) {
            eos = true; // значение не распознали, нормальный выход из цикла
            parser.rewind();
            return false;
        }
        // запомнить конец для числа
        stop = parser.getStreamState();
        if (!isAspro) {
            // проверка на число и создание узла по значению
            String random = parser.getText(start, stop);
            // This re-check catches text that was accepted only as "-", which is not a float on
            // its own.
            if (!checkValue(random, DtParValue.ValueType.FLOAT)) {
                // не сошлось с регулярным выражением
                eos = true; // нормальный выход из цикла
                parser.rewind();
                return false;
            }
            new NodeSeriesRandomValue(node, random, start, stop);
            parser.skipWhitespace();
            // For numbers the delimiter is optional: a value without one still returns true, and
            // the loop goes on until the next attempt sets eos.
            if (parser.matchString(delimiter, true, start, stop)) {
                // заносим разделитель
                new NodeSeriesIntervalDelimiter(node, parser.getText(start, stop), start, stop);
                parser.skipWhitespace();
            }
            parser.clear();
            return true;
        } else {
            // выбираем разделитель значений
            parser.skipWhitespace();
            // For a register, a missing delimiter ends the series. If parent right parts exist but
            // none follows, the last value or register node is removed and the attempt fails;
            // otherwise the register is kept as the final value.
            if (!parser.matchString(delimiter, true, start, stop)) {
                
                GSLStreamState startDelimiter = parser.getStreamState();
                GSLStreamState stopDelimiter = parser.getStreamState();
                
                if(parentRights.size() != 0 && !parser.matchStrings(parentRights, true, startDelimiter, stopDelimiter)){
                   
                   rollBackLastSeriesRandomValue();
                   eos = true;
                   parser.rewind();
                   return false;
                }
                
                eos = true;
                parser.clear();
                return true; // не разделитель - выходим
                
            }
            // заносим разделитель
            new NodeSeriesIntervalDelimiter(node, parser.getText(start, stop), start, stop);
            parser.skipWhitespace();
            // к следующей итерации
            parser.clear();
            return true;
        }
    }

    /**
     * With no left part in the code this always succeeds; otherwise the left text must match and
     * is recorded as a NodeLeftPart.
     */
    private boolean matchLeft() {
        if (!code.hasLeft()) {
            return true;
        }
        if (!parser.matchString(code.left(), true, start, stop)) {
            return false;
        }
        new NodeLeftPart(node, code.left(), start, stop);
        return true;
    }

    /**
     * Succeeds at once when the code has neither a right part nor a delimiter, and a required
     * right part must match. When the code has a delimiter and matchDelimiter fails, the parameter
     * may still end at end of line or at a parent's right part. Any failure rewinds the whole
     * check.
     */
    private boolean matchRight() {
        boolean matched = !code.hasRight();
        parser.mark();
        parser.skipWhitespace();
        if (code.hasRight()) {
            if (!parser.matchString(code.right(), true, start, stop)) {
                parser.rewind();
                return false;
            }
            new NodeRightPart(node, code.right(), start, stop);
            matched = true;
        }
        if (code.hasDelimiter()) {
            matched = matchDelimiter(node);
            if (!matched) { // проверка на разделитель не удалась
                // - значит он должен или отсутствовать (выражение закончилось)
                // или это EOL
                parser.skipWhitespace();
                matched = parser.isEOL() || matchParentRight();
            }
        }
        if (matched) {
            parser.clear();
        } else {
            parser.rewind();
        }
        return matched;
    }

    /**
     * SIMPLE, INC and GRP all share the interval shape. needStep and needGroup below decide which
     * optional tails it reads: INC reads a step, GRP reads a step and a group.
     */
    private boolean isInterval() {
        DtParSeries series = (DtParSeries) object;
        return (series.isSeriesSimple() || series.isSeriesInc() || series.isSeriesGrp());
    }

    private boolean isRandom() {
        DtParSeries series = (DtParSeries) object;
        return series.isRandom();
    }

    private boolean isSingle() {
        DtParSeries series = (DtParSeries) object;
        return series.isUnique();
    }

    private boolean needStep() {
        DtParSeries series = (DtParSeries) object;
        return (series.isSeriesInc() || series.isSeriesGrp());
    }

    private boolean needGroup() {
        DtParSeries series = (DtParSeries) object;
        return series.isSeriesGrp();
    }

    /**
     * Every child rule is tried, without stopping at the first success, and each is given the node
     * field built by the last match. The result is true if any of them matched.
     */
    @Override
    protected boolean matchOptionAsParameter(NodeRoot root) {
        boolean matched = false;
        if (root == null || rules == null) {
            return false;
        }

        for (GSLRule rule : rules) {
            if (rule.matchOptionAsParameter(node)) {
                matched = true;
            }
        }
        return matched;
    }

    public DtParSeries getDtSeries() {
        return (DtParSeries) object;
    }
    
    
    /**
     * Removes and returns the last child of node only when it is a random-value or register node.
     * Otherwise, or when there is no node or no children, it returns null and leaves the tree
     * unchanged.
     */
    public Node rollBackLastSeriesRandomValue() {
       if (node != null && node.getNodes().size() > 0) {
          Node nodeChild = node.getNodes().get(node.getNodes().size() - 1);
          
          if (nodeChild instanceof NodeSeriesRandomValue || nodeChild instanceof NodeAsproRegister) {
             node.getNodes().remove(nodeChild);
             return nodeChild;
          }
       }
       return null;
    }
    
    /**
     * Works like the method above, but for a trailing delimiter node; matchRandom uses the
     * returned node's start position to move the stream back.
     */
    public Node rollBackLastSeriesDelimiter() {
       if (node != null && node.getNodes().size() > 0) {
          Node nodeChild = node.getNodes().get(node.getNodes().size() - 1);
          
          if (nodeChild instanceof NodeSeriesIntervalDelimiter) {
             node.getNodes().remove(nodeChild);
             return nodeChild;
          }
       }
       return null;
    }
    
}
