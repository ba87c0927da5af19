/*
 * Recognises a procedure line: at column 0 the text "* " followed by the name from
 * ModuleNaming.procName(), with the rest of the line kept as an expression. Both match methods
 * ignore their arguments and attach a NodeProcs to the parser's tree, holding an instruction-name
 * child and an expression child.
 */
package ru.dorroria.xjob.parser;

import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeInstructionNameProc;
import ru.dorroria.xjob.parser.tree.NodeProcs;
import ru.dorroria.xjob.parser.tree.NodeProcsExpression;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;

// Record for matching the procedure instruction
class GSLRecordProcs extends GSLRecord {

    GSLRecordProcs(GSLParser parser) {
        super(parser);
    }

    @Override
    public Node match(NodeRoot root) {
        return match(root, -1);
    }

    Node match(NodeRoot root, int index) {
        if (parser.getColumn() != 0)
            return null;

        /* check for "* " followed by the procedure name */
        if (!parser.matchString("* ", true, start, stop))
        {
            return null;
        }
        // Copied before the name match moves start, so the name node spans from "* " to the end of
        // the procedure name.
        GSLStreamState state = new GSLStreamState(start);
        if (!parser.matchString(ModuleNaming.procName(), true, start, stop)){
            return null;
        }
        NodeProcs node = new NodeProcs(parser.getTree());
        new NodeInstructionNameProc(node, state, stop);
        parser.skipWhitespace();
        // Everything after the whitespace up to the end of the line becomes the expression; it is
        // empty if the line ends after the name.
        start = parser.getStreamState();
        while(!parser.isEOL())
            parser.consume();
        new NodeProcsExpression(node, 
                              parser.getText(start, parser.getStreamState()),
                              start, parser.getStreamState());
        return node;
    }
}
