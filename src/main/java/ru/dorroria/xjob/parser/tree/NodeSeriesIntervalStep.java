/*
 * A plain NodeValue subtype whose constructors forward every argument to NodeValue; it exists as a
 * separate node kind, and getCopy returns that same kind rather than a generic NodeValue.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.parser.GSLStreamState;

public class NodeSeriesIntervalStep extends NodeValue {

    public NodeSeriesIntervalStep() {
        super();
    }

    public NodeSeriesIntervalStep(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop) {
        super(parent, value, start, stop);
    }

    public NodeSeriesIntervalStep(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop, boolean add) {
        super(parent, value, start, stop, add);
    }

    @Override
    public Node getCopy() {
        // Builds the copy with the same parent and value, new start and stop state objects derived
        // from the originals, and add set to false.
        return new NodeSeriesIntervalStep(parent, value, new GSLStreamState(start), new GSLStreamState(stop), false);
    }
}
