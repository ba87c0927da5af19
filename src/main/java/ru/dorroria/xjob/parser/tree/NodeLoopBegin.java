/*
 * Opening marker of a loop in the parse tree: a root node whose children are an instruction-name
 * leaf and a NodeLoopNumber leaf holding the loop's number. The package constructor builds both
 * children on one line, and getNumber and setNumber read or rewrite the number leaf.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.parser.GSLStreamState;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;

public class NodeLoopBegin extends NodeRoot {
    public NodeLoopBegin() {
        super();
    }

    public NodeLoopBegin(NodeJob parent) {
        super(parent);
    }

    /**
     * The name leaf spans from column 0 to the length of the loop-start declaration text, and the
     * number leaf adds itself to this node.
     */
    NodeLoopBegin(NodeLoop parent, int line, int number) {
        super(parent, true);
        new NodeInstructionNameLoopBegin(this,
                new GSLStreamState(line, 0),
                new GSLStreamState(line, ModuleNaming.loopStartDeclaration().length()));
        new NodeLoopNumber(this, line, number);
    }

    @Override
    public JobObject getJobObject() {
        return null;
    }

    @Override
    public void setJobObject(JobObject obj) {
    }

    short getNumber() {
        NodeLoopNumber node = (NodeLoopNumber) find(NodeLoopNumber.class);
        // A marker without a number leaf reports 0.
        if (node == null) {
            return 0;
        }
        return node.getNumber();
    }

    void setNumber(Short number) {
        NodeLoopNumber node = (NodeLoopNumber) find(NodeLoopNumber.class);
        if (node == null) {
            // The new leaf attaches itself through its constructor, so the local is not read
            // again.
            node = new NodeLoopNumber(this, getStartLine(), number.shortValue());
        } else {
            node.setNumber(number);
        }
    }

    @Override
    public Node getCopy() {
        NodeLoopBegin copy_node = new NodeLoopBegin(parent.root());
        // Each child is cloned through its own getCopy and re-pointed at the copy, so the copy and
        // the original share no children.
        for (Node node : nodes) {
            Node copy_leaf = node.getCopy();
            copy_node.nodes.add(copy_leaf);
            copy_leaf.parent = copy_node;
            copy_leaf.root = copy_node.root;
        }
        return copy_node;
    }
}
