/*
 * Directives are recognised through one shared match flow. After whitespace is skipped, a name
 * must begin at column 3 and equal an entry of names. The node from create() then gets an
 * instruction-name child, matchParameters parses the rest, and on success addNodeValue copies node
 * data into the job. start and stop are shared cursors that each matchWord call overwrites, so
 * subclasses read the last word's span from them.
 */
package ru.dorroria.xjob.parser;

import java.util.ArrayList;
import java.util.List;

import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeInstructionName;
import ru.dorroria.xjob.parser.tree.NodeJob;
import ru.dorroria.xjob.parser.tree.NodeRoot;

/** Базовый класс директив: ищет имя директивы в потоке и сохраняет найденное
  * в узле дерева разбора типа NodeRoot, после чего разбирает параметры директивы
  */
abstract class GSLDirective {
    /**
     * Accepted names, filled by subclass constructors; they are compared in insertion order.
     */
    protected List<String> names = new ArrayList<String>();
    protected GSLParser parser;
    protected GSLStreamState start = new GSLStreamState();
    protected GSLStreamState stop = new GSLStreamState();

    GSLDirective(GSLParser p) {
        parser = p;
    }

    Node match(GSLStreamState streamstate) {
        boolean res = false;
        parser.skipWhitespace();
        if(parser.getColumn() != 3) return null;
        parser.mark();
        for (String key : names) {
            // Each candidate re-reads the same word from the mark, so several names are compared
            // against one word in turn.
            String found = parser.matchWord(start, stop);
            if (found == null) {
                parser.rewind(false);
                continue;
            } else
                res = found.equals(key);
            if (res)
                break;
            else
                parser.rewind(false);
        }
        parser.clear();
        if (!res) return null;

        NodeRoot node = create();
        // The name node spans from the caller's streamstate to the end of the word, so any prefix
        // before the name is included.
        new NodeInstructionName(node, parser.getText(streamstate, stop), streamstate, stop);
        res = matchParameters(node);
        if(res) 
            if(!addNodeValue(parser.getTree(), node)) {
                // A value that addNodeValue refuses undoes the parse and reports no match.
                parser.rewind();
                return null;
            }
        return node;
    }

    /** Метод выполняет парсинг данных начиная с позиции, непосредственно за 
        именем директивы*/
    abstract boolean matchParameters(NodeRoot node);

    abstract NodeRoot create();
    abstract boolean addNodeValue(NodeJob job, NodeRoot node);

    String matchWord() {
        parser.skipWhitespace();
       return parser.matchWord(start, stop);
    }

    String matchWord(char sep) {
        parser.skipWhitespace();
        return parser.matchWord(start, stop, sep);
    }
}
