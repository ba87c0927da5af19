/*
 * Handles PATCH: the node's name and path are copied into its JobPatch, and load adds a patch to a
 * patched dictionary, doing nothing when either argument is null.
 */
package ru.dorroria.xjob.parser;

import ru.dorroria.dict.DtPatch;
import ru.dorroria.dict.DtPatchedDictionary;
import ru.dorroria.xjob.job.JobPatch;
import ru.dorroria.xjob.parser.tree.NodeJob;
import ru.dorroria.xjob.parser.tree.NodePatch;
import ru.dorroria.xjob.parser.tree.NodeRoot;

class GSLDirectivePatch extends GSLDirectiveBasePatch {
    GSLDirectivePatch(GSLParser p) {
        super(p);
        names.add("PATCH");
    }

    NodeRoot create() {
        return new NodePatch(parser.getTree());
    }

    protected boolean addNodeValue(NodeJob job, NodeRoot node) {
        // The casts expect a JobPatch job object and a NodePatch node.
        JobPatch patch = (JobPatch)node.getJobObject();
        patch.setName(((NodePatch)node).getName());
        patch.setPath(((NodePatch)node).getPath());
        return true;
    }

    protected void load(DtPatchedDictionary dict, DtPatch patch) {
        if (dict != null && patch != null) {
            dict.addPatch(patch);
        }
    }
}
