/*
 * Matches a comment parameter by its tag, the value of its dictionary code, and stores it in the
 * job object. The class extends GSLRule directly, so match does its own mark, rewind and clear
 * instead of the GSLRuleCommon steps. The tag is recorded as a NodeLeftPart and no value node is
 * added.
 */
package ru.dorroria.xjob.parser;

import ru.dorroria.dict.DtGSLCode;
import ru.dorroria.dict.DtParComment;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.dict.GSLCode;
import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeLeftPart;
import ru.dorroria.xjob.parser.tree.NodeParameter;
import ru.dorroria.xjob.parser.tree.NodeRoot;

public class GSLRuleComment extends GSLRule {

    GSLRuleComment(GSLRule parent, GSLCode code, GSLParser parser, DtParComment object,
                   String delimiter) {
        super(parent, code, parser, object, delimiter);
    }

    @Override
    protected Node match(NodeRoot root) {
        //определение тега комментария
        String tag = getDtCode().getValue();
        //Пустой тег не сопоставляется
        if (tag == null || tag.trim().isEmpty())
            return null;
        //добавлем компонент
        node = new NodeParameter(root, (DtParameter)object, getDtCode(),
                delimiter);
        //Сопоставляем тэг
        parser.mark();
        // Both failure paths rewind to the mark, so the stream is left as it was before the
        // attempt.
        if (!parser.matchString(tag, true, start, stop)) {
            parser.rewind();
            return null;
        }
        //Сохраняем тэг в узле
        new NodeLeftPart(node, tag, start, stop);

        //Записываем значение в объект задания
        if (!setJobObjectValue(root, node)) {
            parser.rewind();
            return null;
        }

        parser.clear();

        return node;
    }

    @Override
    protected boolean matchOptionAsParameter(NodeRoot root) {
        // Comments are never taken from module options.
        return false;
    }

    private DtGSLCode getDtCode() {
        return code.getDtCode();
    }
}
