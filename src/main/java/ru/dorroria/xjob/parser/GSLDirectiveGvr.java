/*
 * Recognises the GVR directive under five alternative names and stores the rest of the line
 * verbatim as one command node; nothing is copied into the job.
 */
package ru.dorroria.xjob.parser;

import ru.dorroria.xjob.parser.tree.NodeDirectiveGvr;
import ru.dorroria.xjob.parser.tree.NodeDirectiveGvrCommand;
import ru.dorroria.xjob.parser.tree.NodeJob;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.telbeza.utils.Translator;

class GSLDirectiveGvr extends GSLDirective {
    GSLDirectiveGvr(GSLParser p) {
        super(p);
        names.add("GVRPA@");
        names.add("GVRAX@");
        names.add("GVRXC@");
        names.add("GVRPX@");
        names.add("GVRPP@");
    }

    NodeRoot create() {
        return new NodeDirectiveGvr(parser.getTree());
    }

    boolean matchParameters(NodeRoot node) {
        parser.skipWhitespace();
        // An empty command only warns and still counts as a successful parse.
        if(parser.isEOL()) {
            node.add(new GSLWarning(Translator.translateJobEditor("NOT_COMMAND")));
            return true;
        }
        int offset = node.getStopPosition();
        
        start = parser.getStreamState();
        // Consumes every character up to end of line, so spaces inside the command are kept.
        while(!parser.isEOL())
            parser.consume();
        NodeDirectiveGvrCommand referenced = new NodeDirectiveGvrCommand(node, parser.getText(start, parser.getStreamState()), start, parser.getStreamState());
        // A command that starts exactly at the node's current stop position, with no gap after the
        // name, is flagged BAD_OFFSET.
        if (offset == start.getPosition())
            referenced.add(new GSLError(Translator.translateJobEditor("BAD_OFFSET")));
        
        return true;
    }

    protected boolean addNodeValue(NodeJob job, NodeRoot node) {
        // ничего не надо делать с параметрами
        return true;
    }
}
