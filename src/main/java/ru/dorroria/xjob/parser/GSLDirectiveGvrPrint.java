/*
 * Recognises GVRPRINT, takes its first following word as a number node and turns each further word
 * on the line into an error node with an empty message.
 */
package ru.dorroria.xjob.parser;

import ru.dorroria.xjob.parser.tree.NodeDirectiveGvrPrint;
import ru.dorroria.xjob.parser.tree.NodeDirectiveGvrPrintNumber;
import ru.dorroria.xjob.parser.tree.NodeError;
import ru.dorroria.xjob.parser.tree.NodeJob;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.telbeza.utils.Translator;

class GSLDirectiveGvrPrint extends GSLDirective {
    
    GSLDirectiveGvrPrint(GSLParser p) {
        super(p);
        names.add("GVRPRINT");
    }

    NodeRoot create() {
        return new NodeDirectiveGvrPrint(parser.getTree());
    }

    boolean matchParameters(NodeRoot node) {
        String tmp = matchWord();
        // With no word after the name the directive is accepted bare.
        if(tmp == null)
            return true;

        int offset = node.getStopPosition();
        NodeDirectiveGvrPrintNumber referenced = new NodeDirectiveGvrPrintNumber(
                node, parser.getText(start, stop), start, stop);

        // A word starting at the node's stop position, touching the name, gets BAD_OFFSET.
        if (offset == start.getPosition())
            referenced.add(new GSLError(Translator.translateJobEditor("BAD_OFFSET")));

        while ((tmp = matchWord()) != null) {
            NodeError error = new NodeError(node, parser.getText(start, stop), start, stop);
            error.add(new GSLError(""));
        }
    
        // Problems are attached to nodes, so both exits return true.
        return true;
    }

    protected boolean addNodeValue(NodeJob job, NodeRoot node) {
        // ничего не надо делать с параметрами
        return true;
    }
}
