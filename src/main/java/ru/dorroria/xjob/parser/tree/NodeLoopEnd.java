/*
 * Closing marker of a loop: a root node whose child, built here, is an instruction-name leaf
 * spanning from column 0 to the length of the loop-end declaration text on the given line.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.parser.GSLStreamState;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;

public class NodeLoopEnd extends NodeRoot {

    public NodeLoopEnd() {
        super();
    }

    public NodeLoopEnd(NodeJob parent) {
        super(parent);
    }

    NodeLoopEnd(NodeLoop parent, int line) {
        super(parent, true);
        new NodeInstructionNameLoopEnd(this,
                new GSLStreamState(line, 0),
                new GSLStreamState(line, ModuleNaming.loopEndDeclaration().length()));
    }

    /**
     * Loop markers carry no job object, so this returns null and setJobObject discards its
     * argument.
     */
    @Override
    public JobObject getJobObject() {
        return null;
    }

    @Override
    public void setJobObject(JobObject obj) {
    }

    @Override
    public Node getCopy() {
        NodeLoopEnd copy_node = new NodeLoopEnd(parent.root());
        for (Node node : nodes) {
            Node copy_leaf = node.getCopy();
            copy_node.nodes.add(copy_leaf);
            copy_leaf.parent = copy_node;
            copy_leaf.root = copy_node.root;
        }
        return copy_node;
    }

}
