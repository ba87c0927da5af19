/*
 * Parses the parameters of a patch directive: a required patch name, an optional directory path,
 * and any further words, which are flagged as errors. If parsing raises no offset or extra-word
 * error, it finds the patch directory on disk and hands a patch object from the dictionary to a
 * subclass's load method.
 */
package ru.dorroria.xjob.parser;

import java.io.File;

import ru.dorroria.dict.DtPatch;
import ru.dorroria.dict.DtPatchedDictionary;
import ru.dorroria.xjob.parser.tree.NodeError;
import ru.dorroria.xjob.parser.tree.NodePatchName;
import ru.dorroria.xjob.parser.tree.NodePatchPath;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.telbeza.utils.Translator;

abstract class GSLDirectiveBasePatch extends GSLDirective {
    GSLDirectiveBasePatch(GSLParser p) {
        super(p);
    }

    /**
     * Returns false only when loading fails. A missing name adds an error to the node but still
     * returns true.
     */
    boolean matchParameters(NodeRoot node) {
        boolean flag_load = true;
        String patch_name = matchWord();
        if (patch_name == null) {
            node.add(new GSLError(Translator.translateJobEditor("PATCH_NAME_UNDEFINED")));
            return true;
        }
        int offset = node.getStopPosition();
        NodePatchName referenced = new NodePatchName(node, parser.getText(start, stop), start, stop);
        // A name that begins exactly at the node's stop position gets a BAD_OFFSET error, and no
        // loading is attempted.
        if (offset == start.getPosition()) {
            flag_load = false;
            referenced.add(new GSLError(Translator.translateJobEditor("BAD_OFFSET")));
        }

        String patch_path = matchWord();
        if (patch_path == null) {
            if (flag_load) {
                if (!load(patch_name, null)) {
                    referenced.add(new GSLError(Translator.translateJobEditor("PATCH_LOADING_PROBLEM")));
                    return false;
                }
            }
            return true;
        } 
        new NodePatchPath(node, parser.getText(start,stop), start, stop);

        String tmp;
        // Each extra word gets its own error node with an empty message and turns off loading.
        while ((tmp = matchWord()) != null) {
            flag_load = false;
            NodeError error = new NodeError(node, parser.getText(start, stop), start, stop);
            error.add(new GSLError(""));
        }
        if (flag_load) {
            if (!load(patch_name, patch_path)) {
                referenced.add(new GSLError(Translator.translateJobEditor("PATCH_LOADING_PROBLEM")));
                return false;
            }
        }
        return true;
    }

    protected boolean load(String patch_name, String patch_path){
        try{
            DtPatchedDictionary dict = (DtPatchedDictionary)parser.getDictionary();
            String patch;
            // With no path, the directory is built from the cluster.alt_root system property
            // (empty by default), the dictionary level and "patch"; for example, level 2 and name
            // p give root/lv2/patch/p.
            if(patch_path == null)
                patch = System.getProperty("cluster.alt_root", "") + File.separator +
                                     "lv" + dict.getLevel() + File.separator +
                                            "patch" + File.separator + patch_name;
            else
                patch = patch_path + File.separator + patch_name;
            File dir_patch = new File(patch);
            if(!dir_patch.exists()) return false;
            // A patch the dictionary already knows for this path is reused; otherwise a new one is
            // built for the dictionary's level.
            DtPatch new_patch = dict.getPossiblePatch(patch);
            if(new_patch == null) new_patch = new DtPatch(new File(patch), dict.getLevel());
            load(dict, new_patch);
        }catch(Exception e){
            return false;
        }
        return true;
    }

    protected abstract void load(DtPatchedDictionary dict, DtPatch patch);
}
