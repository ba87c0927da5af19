/*
 * Parses LEVEL and its level word. When the directive is well formed, comes before any instruction
 * and the job buffer is still empty, the word is passed to parser.setDictionary.
 */
package ru.dorroria.xjob.parser;

import ru.dorroria.xjob.parser.tree.NodeError;
import ru.dorroria.xjob.parser.tree.NodeJob;
import ru.dorroria.xjob.parser.tree.NodeLevel;
import ru.dorroria.xjob.parser.tree.NodeLevelNumber;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.telbeza.utils.Translator;

class GSLDirectiveLevel extends GSLDirective {
    GSLDirectiveLevel(GSLParser p) {
        super(p);
        names.add("LEVEL");
    }

    NodeRoot create() {
        return new NodeLevel(parser.getTree());
    }

    boolean matchParameters(NodeRoot node) {
        boolean flag_correct_level = true;
        String tmp = matchWord();
        if(tmp == null) {
            flag_correct_level = false;
            // A missing level is reported on the directive node, but the directive is still
            // accepted.
            node.add(new GSLError(Translator.translateJobEditor("LEVEL_NAME_UNDEFINED")));
            return true;
        }

        int offset = node.getStopPosition();
        String level_text = parser.getText(start, stop);
        NodeLevelNumber referenced = new NodeLevelNumber(node, level_text, start, stop);
        // A level touching the name is flagged and no longer qualifies for dictionary selection.
        if (offset == start.getPosition()) {
            flag_correct_level = false;
            referenced.add(new GSLError(Translator.translateJobEditor("BAD_OFFSET")));
        }

        // Any extra word also blocks dictionary selection.
        while ((tmp = matchWord()) != null) {
            NodeError error = new NodeError(node, parser.getText(start, stop), start, stop);
            error.add(new GSLError(""));
            flag_correct_level = false;
        }

        // Example: "LEVEL X" with no earlier instructions and an empty buffer selects X; "LEVEL X
        // Y" does not.
        if(flag_correct_level && !parser.getTree().hasInstructions()
                && parser.getJob().getBuffer().getText().isEmpty())
            parser.setDictionary(level_text);
        return true;
    }

    protected boolean addNodeValue(NodeJob job, NodeRoot node) {
        // ничего не надо делать с параметрами
        return true;
    }
}
