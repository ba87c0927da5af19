/*
 * NodeValue subclass whose constructors forward straight to NodeValue and whose copy is detached.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.parser.GSLStreamState;

public class NodeSeriesIntervalDelimiter extends NodeValue {
    
    /** Конструктор для JAX-B. */
    public NodeSeriesIntervalDelimiter() {
        super();
    }
    
    public NodeSeriesIntervalDelimiter(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop) {
        super(parent, value, start, stop);
    }
    
    public NodeSeriesIntervalDelimiter(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop, boolean add) {
        super(parent, value, start, stop, add);
    }

    public Node getCopy() {
        // The copy gets new position objects and is not added to a parent, so the enclosing node's
        // copy method can attach it.
        return new NodeSeriesIntervalDelimiter(parent, value, new GSLStreamState(start),
                            new GSLStreamState(stop), false);
    }
}
