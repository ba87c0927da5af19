/*
 * A NodeValue subtype that adds no fields or behaviour; all three constructors forward to
 * NodeValue, and getCopy rebuilds the same subclass so the node kind survives copying.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.parser.GSLStreamState;

public class NodeSeriesIntervalRight extends NodeValue {

    public NodeSeriesIntervalRight() {
        super();
    }

    public NodeSeriesIntervalRight(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop) {
        super(parent, value, start, stop);
    }

    public NodeSeriesIntervalRight(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop, boolean add) {
        super(parent, value, start, stop, add);
    }

    @Override
    public Node getCopy() {
        // Start and stop are rebuilt through the GSLStreamState copy constructor instead of being
        // shared, and add is passed as false for the copy.
        return new NodeSeriesIntervalRight(parent, value, new GSLStreamState(start), new GSLStreamState(stop), false);
    }
}
