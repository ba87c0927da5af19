/*
 * Leaf holding an entire maspro script as one multi-line value, with start and stop positions
 * derived from the text so the span covers every line.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.parser.GSLStreamState;

/**
 * Class NodeAsproScript.
 *
 */
public class NodeAsproScript extends NodeLeaf {
    NodeAsproScript() {
    }

    NodeAsproScript(NodeRoot parent, String value, int line) {
        // Null positions go to the leaf constructor and are filled in just after.
        this(parent, value, null, null, true);
        start = new GSLStreamState(line, 0);
        stop = new GSLStreamState(line + value.split("\\n").length - 1, "/EOF".length());
        parent.add(this);
    }

    public NodeAsproScript(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop) {
        this(parent, value, start, stop, true);
    }

    private NodeAsproScript(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop, boolean add) {
        super(parent, value, start, stop, add);
    }

    void setValue(String value) {
        this.value = value;
        if (value != null) {
            String[] split = value.split("\\n");
            stop.setLine(start.getLine() + split.length - 1);
            stop.setPosition(split[split.length - 1].length());
        } else {
            stop.setLine(start.getLine());
            stop.setPosition(start.getPosition());
        }
    }

    @Override
    public Node getCopy() {
        // Built with add false, so the copy is not inserted into the parent; positions are fresh
        // objects.
        return new NodeAsproScript(parent, value, new GSLStreamState(start), new GSLStreamState(stop), false);
    }
}
