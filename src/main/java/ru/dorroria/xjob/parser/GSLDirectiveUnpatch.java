/*
 * Handles UNPATCH: path and name from the node are copied into its JobPatch, and load removes a
 * patch from a patched dictionary when both arguments are non-null.
 */
package ru.dorroria.xjob.parser;

import ru.dorroria.dict.DtPatch;
import ru.dorroria.dict.DtPatchedDictionary;
import ru.dorroria.xjob.job.JobPatch;
import ru.dorroria.xjob.parser.tree.NodeJob;
import ru.dorroria.xjob.parser.tree.NodePatch;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.dorroria.xjob.parser.tree.NodeUnpatch;

class GSLDirectiveUnpatch extends GSLDirectiveBasePatch {
    GSLDirectiveUnpatch(GSLParser p) {
        super(p);
        names.add("UNPATCH");
    }

    NodeRoot create() {
        return new NodeUnpatch(parser.getTree());
    }

    protected boolean addNodeValue(NodeJob job, NodeRoot node) {
        JobPatch patch_job = (JobPatch)node.getJobObject();
        patch_job.setPath(((NodePatch)node).getPath());
        patch_job.setName(((NodePatch)node).getName());
        return true;
    }

    /**
     * Same null guard as PATCH, but the patch is removed rather than added.
     */
    protected void load(DtPatchedDictionary dict, DtPatch patch) {
        if (dict != null && patch != null) {
            dict.removePatch(patch);
        }
    }
}
