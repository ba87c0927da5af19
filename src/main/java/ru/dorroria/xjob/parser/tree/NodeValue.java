/*
 * A text-valued leaf that can be copied and whose value can be replaced in place. setValue keeps
 * source positions consistent: when the new text differs in length, it asks the enclosing module
 * for all its leaves and shifts those that start later on the same line by the difference.
 */
package ru.dorroria.xjob.parser.tree;

import java.util.ArrayList;
import java.util.List;

import ru.dorroria.xjob.parser.GSLStreamState;

public class NodeValue extends NodeLeaf {

    public NodeValue() {
        super();
    }
    
    public NodeValue(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop) {
        super(parent, value, start, stop);
    }
    
    public NodeValue(NodeRoot parent, String value, String gsl_value, GSLStreamState start, GSLStreamState stop) {
        super(parent, value, gsl_value, start, stop);
    }
    
    public NodeValue(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop, boolean add) {
        // This form passes null for gsl_value, unlike the six-argument constructor.
        super(parent, value, null, start, stop, add);
    }
    
    public NodeValue(NodeRoot parent, String value, String gsl_value, GSLStreamState start, GSLStreamState stop, boolean add) {
        super(parent, value, gsl_value, start, stop, add);
    }

    @Override
    public Node getCopy() {
        // The copy keeps value and gsl_value, gets new start and stop states built from the
        // originals, and passes false for add.
        return new NodeValue(parent, value, gsl_value, new GSLStreamState(start), new GSLStreamState(stop), false);
    }
    
    /**
     * Returns false without changing anything when either the old or the new value is null, or
     * when the length changes and no module is found.
     */
    boolean setValue(String value) {
        if (this.value == null || value == null)
            return false;
        
        // Positive when the text grows, e.g. replacing "10" with "1000" gives 2; a shift of 0
        // needs no neighbour moves, so the value is swapped directly.
        int shift = value.length() - this.value.length();
        if (shift == 0) {
            this.value = value;
            return true;
        }

        // A length change needs the module's leaf list to move neighbours, so without a module the
        // value is left as it was.
        NodeModule module = getModule();
        if (module == null)
            return false;

        this.value = value;
        // Position is reapplied from a fresh copy of the current start after the new text is
        // stored.
        setPosition(new GSLStreamState(start));
        // Shift the following leaves on the same line by the change in length
        List<NodeLeaf> leafs = new ArrayList<>();
        module.getLeafs(leafs);
        // Only leaves starting strictly after this one on its start line move; this node, earlier
        // leaves and leaves on other lines keep their positions.
        for (NodeLeaf leaf : leafs)
            if (leaf.getStartLine() == getStartLine())
                if (leaf.getStartPosition() > getStartPosition())
                    leaf.shiftPosition(shift);
        
        return true;
    }
}
