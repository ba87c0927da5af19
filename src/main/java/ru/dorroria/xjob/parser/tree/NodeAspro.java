/*
 * Tree node for a maspro block. It owns a NodeAsproScript child that holds the script text and
 * lazily links to a JobMasproScript built from that text. When instructions are assigned it
 * registers that job object as an aspro condition if a NodeAsproCommand child exists, or otherwise
 * as the job's maspro, and then attaches the job buffer's visualizer.
 */
package ru.dorroria.xjob.parser.tree;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobMasproScript;
import ru.dorroria.xjob.job.JobObject;

/**
 * Class NodeAspro. Supports maspro module.
 *
 */
@XmlRootElement(name = "nodeaspro")
public class NodeAspro extends NodeReflector {
    @XmlTransient private JobMasproScript maspro;

    public NodeAspro() {
    }

    public NodeAspro(NodeRoot parent) {
        super(parent);
    }

    public NodeAspro(JobMasproScript maspro, NodeRoot parent, int line) {
        this(parent);
        // A null or empty script is replaced by a minimal two-line default; the same text sizes
        // the child's span and is written back to the job object.
        String script = maspro.getValue() != null && !maspro.getValue().isEmpty() ? maspro.getValue() : "/MASPRO\n/EOF";
        // The script node's constructor adds itself to this node, so the result needs no
        // assignment.
        new NodeAsproScript(this, script, line);
        maspro.setNode(this);
        maspro.setValue(script);
    }

    /**
     * Updates an existing script child in place, which also moves its stop position; without one,
     * a new child is created at this node's start line.
     */
    public void setScript(String script) {
        NodeAsproScript node = (NodeAsproScript) find(NodeAsproScript.class);

        if (node == null) {
            new NodeAsproScript(this, script, this.getStartLine());
            return;
        }

        node.setValue(script);
    }

    @Override
    public JobMasproScript createJobObject() {
        // Requires the parent node to have a job object; each call replaces any earlier
        // JobMasproScript.
        Job job = parent.getJobObject().getJob();
        maspro = new JobMasproScript(job, getScript());
        maspro.setNode(this);
        return maspro;
    }

    /**
     * Gives an empty string when no script child exists.
     */
    String getScript() {
        NodeAsproScript node = (NodeAsproScript) find(NodeAsproScript.class);
        if (node == null) {
            return "";
        }

        return node.getValue();
    }

    @Override
    public JobMasproScript getJobObject() {
        // Built on first access; the same object is then returned until setJobObject replaces it.
        if (maspro == null) {
            createJobObject();
        }

        return maspro;
    }

    @Override
    public void setJobObject(JobObject jobObject) {
        this.maspro = (JobMasproScript) jobObject;
    }

    private boolean isAsproCondition() {
        return find(NodeAsproCommand.class) != null;
    }

    @Override
    void assignInstruction(JobObject parent, boolean sourceCode) {
        Job job = parent.getJob();

        // A NodeAsproCommand child marks this block as a condition.
        if (isAsproCondition()) {
            job.addAsproCondition(getJobObject());
        } else {
            job.setMaspro(getJobObject());
            job.enableMaspro();
        }

        // Here parent is the JobObject argument, which shadows the node's parent field.
        getJobObject().addVisualizer(parent.getJob().getBuffer().getVisualizer());
        setInstructionAssigned(true);
    }

    @Override
    public Node getCopy() {

        // The copy uses the no-arg constructor, so its root and maspro stay null; it is not added
        // to the parent's list, and its children are deep copies re-parented to it.
        NodeAspro copy_node = new NodeAspro();

        copy_node.parent = parent;


        for (Node node : this.nodes) {

            Node copy_leaf = node.getCopy();
            copy_node.nodes.add(copy_leaf);
            copy_leaf.parent = copy_node;
            copy_leaf.root=copy_node.root;

        }

        return copy_node;
    }
}
