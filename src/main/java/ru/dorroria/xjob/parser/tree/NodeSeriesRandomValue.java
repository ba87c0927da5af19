/*
 * A NodeValue subtype with no added state; its constructors defer entirely to NodeValue, and
 * getCopy produces another NodeSeriesRandomValue so copies keep their node type.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.parser.GSLStreamState;

public class NodeSeriesRandomValue extends NodeValue {

    public NodeSeriesRandomValue() {
        super();
    }

    public NodeSeriesRandomValue(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop) {
        super(parent, value, start, stop);
    }

    public NodeSeriesRandomValue(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop, boolean add) {
        super(parent, value, start, stop, add);
    }

    @Override
    public Node getCopy() {
        // Parent and value carry over unchanged, while start and stop become fresh GSLStreamState
        // instances made from the original ones; add is false.
        return new NodeSeriesRandomValue(parent, value, new GSLStreamState(start), new GSLStreamState(stop), false);
    }
}
