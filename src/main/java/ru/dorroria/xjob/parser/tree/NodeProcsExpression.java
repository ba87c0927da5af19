/*
 * Leaf holding the expression text of a procedure declaration, always starting at column 30 of its
 * line.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.parser.GSLStreamState;

public class NodeProcsExpression extends NodeLeaf {
    
    /** Конструктор для JAX-B. */
    public NodeProcsExpression() { super(); }
    
    public NodeProcsExpression(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop) {
        this(parent, value, start, stop, true);
    }
    
    /** Конструктор для загрузки парсером. */
    NodeProcsExpression(NodeRoot parent, String value, int line_no) {
        super(parent, value, null, null, false);
        // A value "A+B" spans columns 30 to 33. The value must not be null here, since its length
        // is read.
        start = new GSLStreamState(line_no, 30);
        stop = new GSLStreamState(line_no, 30 + value.length());
        parent.add(this);
    }
    
    private NodeProcsExpression(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop, boolean add) {
        super(parent, value, start, stop, add);
    }
    
    /**
     * Keeps the start position and moves the end to match the new text; a null value leaves a
     * zero-width span. The stop state is changed in place, so getCopy gives each copy its own
     * state objects.
     */
    void setValue(String value) {
        this.value = value;
        if (value != null)
            stop.setPosition( start.getPosition() + value.length() );
        else
            stop.setPosition( start.getPosition());
    }

    public Node getCopy() {
        // The copy is not attached to any parent.
        return new NodeProcsExpression(parent, value, new GSLStreamState(start),
                            new GSLStreamState(stop), false);
    }
}
