/*
 * Leaf holding the formatted date text of a patch list line.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.parser.GSLStreamState;

public class NodePatchListAttributes extends NodeLeaf {
    
    /** Конструктор для JAX-B. */
    public NodePatchListAttributes() { super(); }
    
    public NodePatchListAttributes(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop) {
        this(parent, value, start, stop, true);
    }
    
    /** Конструктор для загрузки парсером. */
    NodePatchListAttributes(NodePatchList parent, String value, int line_no, int offset) {
        // A null or empty value leaves the leaf detached with no positions. Otherwise it spans
        // offset to offset plus the text length and is added to the parent.
        super(parent, value, null, null, false);
        if (value == null || value.isEmpty()) return;
        start = new GSLStreamState(line_no, offset);
        stop = new GSLStreamState(line_no, offset + value.length());
        parent.add(this);
    }
    
    private NodePatchListAttributes(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop, boolean add) {
        super(parent, value, start, stop, add);
    }

    public Node getCopy() {
        // Positions are copied into new state objects, and the copy is not added to any parent;
        // the enclosing node's getCopy attaches it.
        return new NodePatchListAttributes(parent, value, 
                                new GSLStreamState(start),
                                new GSLStreamState(stop), false);
    }
}
