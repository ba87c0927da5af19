/*
 * NodeValue subclass whose constructors forward straight to NodeValue and whose copy is detached.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.parser.GSLStreamState;

public class NodeSeriesIntervalGroup extends NodeValue {
    
    /** Конструктор для JAX-B. */
    public NodeSeriesIntervalGroup() {
        super();
    }
    
    public NodeSeriesIntervalGroup(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop) {
        super(parent, value, start, stop);
    }
    
    public NodeSeriesIntervalGroup(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop, boolean add) {
        super(parent, value, start, stop, add);
    }

    public Node getCopy() {
        // The copy gets new position objects, so changing its positions leaves this node
        // untouched, and it is not added to any parent.
        return new NodeSeriesIntervalGroup(parent, value, new GSLStreamState(start),
                            new GSLStreamState(stop), false);
    }
    
}
