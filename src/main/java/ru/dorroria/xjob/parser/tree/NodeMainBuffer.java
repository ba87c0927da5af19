/*
 * Main-buffer parameter in the parse tree, tied to a JobMainBuffer job object. Built from an
 * existing buffer, the node points that buffer back at itself; createJobObject instead looks the
 * buffer up through the parent group. createValue lays out the value leaf in the text stream, and
 * getValue and setValue read and replace that text.
 */
package ru.dorroria.xjob.parser.tree;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import ru.dorroria.dict.DtGSLCode;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.util.Util;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobMainBuffer;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.parser.GSLStreamState;

@XmlRootElement(name = "nodemodauxbuf")
public class NodeMainBuffer extends NodeParameter {

    public static final int MAIN_INPUT = 0;
    public static final int MAIN_OUTPUT = 1;

    /**
     * Excluded from XML; set by the buffer constructor, setJobObject or createJobObject.
     */
    @XmlTransient
    private JobMainBuffer buffer;
    @XmlTransient
    private DtParameter dtparameter;

    public NodeMainBuffer() {
        super();
    }

    public NodeMainBuffer(NodeRoot parent, DtParameter dtparam, DtGSLCode code, String delimiter) {
        super(parent, dtparam, code, delimiter);
        this.dtparameter = dtparam;
    }

    /**
     * The delimiter comes from the module of the buffer's owner.
     */
    NodeMainBuffer(JobMainBuffer buffer) {
        super(buffer.getDtGSLCode(), buffer.getOwner().getDtModule().getDelimiter());
        this.buffer = buffer;
        this.dtparameter = buffer.getDtParameter();
        this.buffer.setNode(this);
    }

    @Override
    public DtParameter getDtParameter() {
        return dtparameter;
    }

    @Override
    public void setJobObject(JobObject obj) {
        buffer = (JobMainBuffer) obj;
    }

    NodeLeaf createValue(String value, GSLStreamState state) {
        // Null, empty or "TO REMOVE" input becomes Util.getEmptyString(2).
        if (value == null || value.isEmpty() || value.compareTo("TO REMOVE") == 0) {
            value = Util.getEmptyString(2);
        }
        if (valueOffset() > 0) {
            state.setPosition(state.getPosition() + valueOffset());
        }
        NodeValue node = new NodeValue(this, value, new GSLStreamState(state), new GSLStreamState(state.getLine(), state.getPosition() + value.length()));
        // The shared state moves past any positive valueOffset and then to the leaf's stop, so the
        // caller continues after the value; from position 10 with offset 1 and a four-character
        // value, the leaf spans 11 to 15.
        state.setPosition(node.getStopPosition());
        return node;
    }

    @Override
    public JobParameter createJobObject() {
        // The cast requires the parent's job object to be a JobGroup. When the group has no
        // occurrence for this parameter, null is returned and no link is made.
        JobGroup group = (JobGroup) parent.getJobObject();
        buffer = (JobMainBuffer) group.getOccurenceParameter(dtparameter);
        if (buffer == null) {
            return null;
        }
        buffer.setNode(this);
        return buffer;
    }

    @Override
    public String getValue() {
        StringBuilder str_value = new StringBuilder();
        for (Node node : nodes) {
            if (node instanceof NodeValue) {
                // free spaces from any instructions before and after value
                str_value.append(((NodeValue) node).getValue().trim());
            }
        }
        return str_value.toString();
    }

    public void setValue(JobMainBuffer buffer) {
        String value = buffer.getValue();
        if (value == null || value.isEmpty() || value.compareTo("TO REMOVE") == 0) {
            value = Util.getEmptyString(2);
        }
        // Only the leaf returned by find changes, and its start and stop stay as they were.
        NodeValue node = (NodeValue) find(NodeValue.class);
        if (node == null) {
            return;
        }
        node.value = value;
    }

    @Override
    public JobMainBuffer getJobObject() {
        return buffer;
    }

    @Override
    public Node getCopy() {
        // The copy shares parent, dtparameter and code with this node but gets no buffer; each
        // child is cloned and re-pointed at the copy.
        NodeMainBuffer copy_node = new NodeMainBuffer();
        copy_node.parent = this.parent;
        copy_node.dtparameter = this.dtparameter;
        copy_node.code = this.code;
        for (Node node : nodes) {
            Node copy_leaf = node.getCopy();
            copy_node.nodes.add(copy_leaf);
            copy_leaf.parent = copy_node;
            copy_leaf.root = copy_node.root;
        }
        return copy_node;
    }

    @Override
    void assignInstruction(JobObject parent) {
        setInstructionAssigned(true);
    }

}
