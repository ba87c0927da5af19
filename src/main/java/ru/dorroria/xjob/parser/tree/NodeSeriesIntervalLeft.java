/*
 * A NodeValue subtype that adds no state of its own; its constructors pass straight through to
 * NodeValue, and getCopy keeps the concrete type so a copy is still a NodeSeriesIntervalLeft.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.parser.GSLStreamState;

public class NodeSeriesIntervalLeft extends NodeValue {

    public NodeSeriesIntervalLeft() {
        super();
    }

    public NodeSeriesIntervalLeft(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop) {
        super(parent, value, start, stop);
    }

    public NodeSeriesIntervalLeft(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop, boolean add) {
        super(parent, value, start, stop, add);
    }

    @Override
    public Node getCopy() {
        // The copy shares parent and value but gets new GSLStreamState objects built from start
        // and stop, and passes false for add.
        return new NodeSeriesIntervalLeft(parent, value, new GSLStreamState(start), new GSLStreamState(stop), false);
    }
}
