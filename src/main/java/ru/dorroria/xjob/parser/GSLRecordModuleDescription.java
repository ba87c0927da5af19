/*
 * Recognises a module description line: a line at column 0, optionally after one blank line, that
 * begins with Editor.OPTION and does not begin with "**!". Both match methods ignore their
 * arguments and hand the parser's own tree to matchComment, which turns the whole line into one
 * NodeModuleDescription.
 */
package ru.dorroria.xjob.parser;

import java.util.ArrayList;
import java.util.List;

import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeModuleDescription;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.dorroria.xjob.visualizers.text.Editor;

class GSLRecordModuleDescription extends GSLRecord {
    /**
     * Lines whose text after the option marker begins with any of these strings are rejected; the
     * list starts empty.
     */
    protected List<String>      names = new ArrayList<String>();

    GSLRecordModuleDescription(GSLParser parser) {
        super(parser);
    }

    @Override
    public Node match(NodeRoot root) {
        return match(root, -1);
    }
    
    Node match(NodeRoot root, int index) {
        return matchComment(parser.getTree());
    }
    
    
    Node matchComment(NodeRoot root)
    {
    NodeModuleDescription         description = null;
    GSLStreamState                start_comment = null;

        if (parser.getColumn() != 0)
            return null;
        // Mark before skipping a blank line, so a failed consume can rewind to where the parser
        // was.
        parser.mark();
        /* skip an empty line before the comment */
        if (parser.isEOL())
        {
            /* nothing left to consume */
            if (!parser.consume())
            {
                parser.rewind();
                return null;
            }

        }
        // Copied after the blank line is skipped, so the description text starts on the comment
        // line itself.
        start_comment = new GSLStreamState(parser.getStreamState());
        parser.mark();
        // A line starting with "**!" is rejected, and the stream goes back to start_comment.
        if (parser.matchString("**!", true, start, stop)) {
            parser.rewind();
            return null;
        }
        // Drop the second mark once the "**!" check has passed.
        parser.clear();

        if (!parser.matchString(Editor.OPTION, true, start, stop))
         return null;
        parser.skipWhitespace();
        for (String name : names)
            if (parser.matchString(name, false, start, stop))
                return null; 
        while (!parser.isEOL())
            parser.consume();

        // The text runs from start_comment to the end of the line; the node spans column 0 to the
        // text's length on the line of the last matched string.
        String text = parser.getText(start_comment, parser.getStreamState());
        description = new NodeModuleDescription(root, 
                                                text,
                                                new GSLStreamState(start.getLine(),0),
                                                new GSLStreamState(start.getLine(),text.length()),
                                                false
                                                );
        return description;
    }          
}
