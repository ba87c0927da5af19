/*
 * Runs the shared match sequence for most parameter rules under one parser mark: check,
 * createParameter, matchOptions, matchLeft, matchValue, matchRight and setJobObjectValue, in that
 * order. Any failing step throws GSLMatchException, which rewinds the stream to the mark and
 * yields null. On success the mark is cleared and the node returned.
 */
package ru.dorroria.xjob.parser;

import ru.dorroria.dict.DtParameter;
import ru.dorroria.dict.GSLCode;
import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeRoot;

abstract class GSLRuleCommon extends GSLRule {

    @Override
    protected Node match(NodeRoot root) {
        // check runs before the mark, so a rejected rule never touches the stream.
        if (!check())
            return null;
        try {
            // createParameter must come first because the later steps attach their children to
            // node.
            parser.mark();

            //добавляем узел
            createParameter(root);

            //Проверка на сопоставление опций, группы опций и определение значения параметра в опции
            if (!matchOptions(root, node)) {
                throw new GSLMatchException();
            }

            //Проверка на левую часть
            if (!matchLeft()) {
                throw new GSLMatchException();
            }

            //Проверка на значение
            if (!matchValue()) {
                throw new GSLMatchException();
            }

            //Проверка на правую часть
            if (!matchRight()) {
                throw new GSLMatchException();
            }

            //Записываем значение в объект задания
            if (!setJobObjectValue(root, node)) {
                throw new GSLMatchException();
            }
        } catch (GSLMatchException ex) {
            parser.rewind();
            return null;
        }
        parser.clear();

        return node;
    }

    /**
     * matchLeft, matchValue and matchRight share start and stop, and each reads the stream from
     * where the previous step stopped.
     */
    protected abstract boolean check();
    protected abstract boolean matchLeft();
    protected abstract boolean matchValue();
    protected abstract boolean matchRight();
    protected abstract void createParameter(NodeRoot root);

    GSLRuleCommon(GSLRule parent, GSLCode code, GSLParser parser, DtParameter object, String delimiter) {
        super(parent, code, parser, object, delimiter);
    }
}
