package ru.dorroria.xjob.parser;

import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeDelimiter;
import ru.dorroria.xjob.parser.tree.NodeLeftPart;
import ru.dorroria.xjob.parser.tree.NodeModuleSwitch;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.dorroria.xjob.parser.tree.NodeValue;

/**
 * Тэг для переключения контекста парсинга опций.
 */
class GSLRuleModuleSwitch extends GSLRule {


    GSLRuleModuleSwitch(GSLRule parent, GSLParser parser, String delim) {

        super(parent, null, parser, null, delim);
    }

    /**
     * Главный метод проверки правила и подправил.
     *
     * @param parent Родительский узел, к которому будет добавлен новый узел.
     */
    @Override
    public Node match(NodeRoot parent) {

        GSLStreamState start = new GSLStreamState();
        GSLStreamState stop = new GSLStreamState();

        parser.mark();
        parser.skipWhitespace();
        if(!parser.matchString("SW", true, start, stop)) {
            parser.rewind();
            return null;
        }
        if(!Character.isDigit(parser.getChar())) {
            parser.rewind();
            return null;
        }
        NodeModuleSwitch node = new NodeModuleSwitch(parent);

        new NodeLeftPart(node, "SW", start, stop);
        boolean matched = false;
        while (!parser.isEOL()) {
            matched = parser.matchString(delimiter);
            if (matched) break;
            parser.consume();
        }
        if (matched) {
            new NodeValue(node, parser.getText(stop, parser.getStreamState()), stop, parser.getStreamState());
            parser.matchString(delimiter, true, start, stop);
            new NodeDelimiter(node, delimiter, start, stop);
        } else {
            new NodeValue(node, parser.getText(stop, parser.getStreamState()), stop, parser.getStreamState());
            matched = true;
        }

        parser.clear();
        node.check(true);
        parent.add(node);

        return node;
    }

    /**
     * Обработка правил, которые могут быть заданы для опций.
     *
     * @param parent Объект, к которому должен быть добавлен узел NodeParameter.
     *
     * @return Всегда возвращает <B>false</B>.
     */
    @Override
    protected boolean matchOptionAsParameter(NodeRoot parent) {

        return false;
    }
}
