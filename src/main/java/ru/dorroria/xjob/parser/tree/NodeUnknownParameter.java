/*
 * A NodeLeaf subtype, not a NodeValue, with no state of its own; its constructors forward to
 * NodeLeaf and getCopy returns a new NodeUnknownParameter so the node kind is kept.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.parser.GSLStreamState;

public class NodeUnknownParameter extends NodeLeaf {

    public NodeUnknownParameter() {
        super();
    }
    
    public NodeUnknownParameter(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop) {
        super(parent, value, start, stop);
    }
    
    public NodeUnknownParameter(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop, boolean add) {
        super(parent, value, start, stop, add);
    }

    @Override
    public Node getCopy() {
        // The copy reuses parent and value, builds new start and stop states from the originals
        // and passes false for add.
        return new NodeUnknownParameter(parent, value, new GSLStreamState(start), new GSLStreamState(stop), false);
    }
}
