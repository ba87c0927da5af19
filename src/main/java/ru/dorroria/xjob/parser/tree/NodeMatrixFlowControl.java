/*
 * Group node for matrix flow control, built either from parsed code or from a
 * JobMatrixFlowControl, which is then pointed back at the node.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.dict.DtGSLCode;
import ru.dorroria.dict.DtGroup;
import ru.dorroria.xjob.job.JobMatrixFlowControl;

public class NodeMatrixFlowControl extends NodeGroup {

    public NodeMatrixFlowControl() {
        super();
    }

    public NodeMatrixFlowControl(NodeRoot parent, DtGroup dtgroup,
                                 DtGSLCode code, String delimiter) {
        super(parent, dtgroup, code, delimiter);
    }

    public NodeMatrixFlowControl(JobMatrixFlowControl flow) {
        super(flow);
        flow.setNode(this);
    }

    @Override
    public Node getCopy() {
        // The copy is rebuilt under the same parent with this node's group, code and delimiter,
        // and each child is cloned and re-pointed at it.
        NodeMatrixFlowControl copy_node = new NodeMatrixFlowControl(this.parent, this.getDtGroup(), this.code.getDtCode(), this.code.delimiter());
        for (Node node : nodes) {
            Node copy_leaf = node.getCopy();
            copy_node.nodes.add(copy_leaf);
            copy_leaf.parent = copy_node;
            copy_leaf.root = copy_node.root;
        }
        return copy_node;

    }

}
