/*
 * A patch node for an unpatch instruction, specialising NodePatch in three places. Its
 * instruction-name leaf carries the fixed label "** UNPATCH". createJobObject builds a JobPatch
 * from the parent's job object, which is either a Job or otherwise treated as a JobPatchList,
 * stores it in the patch field, links it back to this node and returns it. getCopy duplicates the
 * child nodes and repoints them at the copy.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobPatch;
import ru.dorroria.xjob.job.JobPatchList;
import ru.dorroria.xjob.parser.GSLStreamState;

public class NodeUnpatch extends NodePatch {

    public NodeUnpatch() {
        super();
    }
    
    public NodeUnpatch(NodeRoot parent) {
        super(parent);
    }
    
    NodeUnpatch(JobPatch patch, int line) {
        super(patch, line);
    }

    @Override
    protected NodeLeaf createInstructionName(int line) {
        // The leaf spans column 0 up to the label length on the given line, e.g. columns 0 to 10
        // for "** UNPATCH".
        return new NodeInstructionName(this, "** UNPATCH", new GSLStreamState(line, 0), new GSLStreamState(line, "** UNPATCH".length()));
    }
    
    @Override
    public JobPatch createJobObject() {
        // Under a Job the patch takes the job's dictionary with false as its flag and is given no
        // parent list.
        if (parent.getJobObject() instanceof Job) {
            Job job = (Job)parent.getJobObject();
            patch = new JobPatch(job.getDict(), false);
            patch.setPath(getPath());
            patch.setName(getName());
            patch.setNode(this);
            return patch;
        }
        
        // Any other parent job object is cast to JobPatchList, so a different type throws
        // ClassCastException and a null one fails on getDictionary; here the flag is true and the
        // list becomes the patch's parent.
        JobPatchList patchlist = (JobPatchList)parent.getJobObject();
        patch = new JobPatch(patchlist.getDictionary(), true);
        patch.setPath(getPath());
        patch.setName(getName());
        patch.setParent(patchlist);
        patch.setNode(this);
        return patch;
    }
    
    @Override
    public Node getCopy() {
        NodeUnpatch copy_node = new NodeUnpatch(parent);
        
        // Each child is copied through its own getCopy, then its parent and root are repointed to
        // the copy so the new subtree does not refer back to the original node.
        for (Node node : nodes) {
            Node copy_leaf = node.getCopy();
            copy_node.nodes.add(copy_leaf);
            copy_leaf.parent = copy_node;
            copy_leaf.root = copy_node.root;
        }
        
        return copy_node;
    }
}
