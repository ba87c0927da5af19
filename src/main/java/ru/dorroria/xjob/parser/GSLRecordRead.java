/*
 * Parses a *READ instruction line into a NodeRead holding the instruction name, one path and an
 * error node for each extra word. Once "*READ" has matched, a node is always returned, with errors
 * attached for a missing or badly placed path. match parses against the parser's tree.
 * matchNodesList passes a null root, appends the node to a list and leaves the path uncopied into
 * the job object.
 */
package ru.dorroria.xjob.parser;

import java.util.List;

import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeError;
import ru.dorroria.xjob.parser.tree.NodeInstructionName;
import ru.dorroria.xjob.parser.tree.NodeRead;
import ru.dorroria.xjob.parser.tree.NodeReadPath;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.telbeza.utils.Translator;

class GSLRecordRead extends GSLRecord {

    private static final String name = "READ";
    GSLRecordRead(GSLParser parser) {
        super(parser);
    }

    @Override
    public Node match(NodeRoot root) {
        return match(root, -1);
    }

    Node match(NodeRoot root, int index) {
        return matchRead(parser.getTree(), index);
    }
    
    NodeRead matchRead(NodeRoot root, int index) {
        if (parser.getColumn() != 0)
            return null;

        if (!parser.matchString("*", true, start, stop))
            return null;
        // Saved before the keyword match moves start, so the name node covers "*" as well as the
        // keyword.
        GSLStreamState state = new GSLStreamState(start);
        if (!parser.matchString(name, true, start, stop))
            return null;

        NodeRead node = new NodeRead(root);
        new NodeInstructionName(node, "*"+parser.getText(start, stop), state, stop);
        parser.skipWhitespace();
        String parameter = parser.matchWord(start, stop);
        if (parameter == null)
        {
            node.add(new GSLError(Translator.translateJobEditor("PATH_NOT_DEFINED")));
            // A missing path still returns the node, so callers treat the line as a READ carrying
            // an error.
            return node;
        }
        // The node's stop position before the path is added; a path that starts exactly there gets
        // a BAD_OFFSET error.
        int position = node.getStopPosition();
        NodeReadPath path = new NodeReadPath(node, parser.getText(start, stop), start, stop);
        if (position == start.getPosition()) {
            path.add(new GSLError(Translator.translateJobEditor("BAD_OFFSET")));
        }

        // Add any specified extra attributes as an error
        while (true) {
            parameter = parser.matchWord(start, stop);
            if (parameter == null)
                break;
            NodeError error = new NodeError(node, parser.getText(start, stop), start, stop);
            error.add(new GSLError(""));
        }

        // The path is copied into the job object only when a root was given, so matchNodesList's
        // null root skips it.
        if (root != null) { 
            node.getJobObject().setPath(node.getPath());
        }
        return node;
    }
    
    boolean matchNodesList(List<Node> nodes, NodeRoot root) {
        NodeRead read = matchRead (null, -1);
        if(read != null) {
            nodes.add( read);
            return true;
        }
        return false;
    }
}
