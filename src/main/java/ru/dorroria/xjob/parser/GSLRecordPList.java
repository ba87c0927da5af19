/*
 * Parses a *PLIST instruction line into a NodePatchList with instruction-name, host, path and
 * optional attribute children. Once "*PLIST" has matched, a node is always returned, and problems
 * are attached to it as warnings or errors. Host and path are copied onto the node's JobPatchList
 * as they are parsed. Both match and matchNodesList run matchPList and then add each non-null
 * DtPatch of that job object to the parser's dictionary. match uses the parser's tree as root;
 * matchNodesList passes null and collects the node into the given list.
 */
package ru.dorroria.xjob.parser;

import java.util.List;

import ru.dorroria.dict.DtPatch;
import ru.dorroria.dict.DtPatchedDictionary;
import ru.dorroria.xjob.job.JobPatch;
import ru.dorroria.xjob.job.JobPatchList;
import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeInstructionName;
import ru.dorroria.xjob.parser.tree.NodePatchList;
import ru.dorroria.xjob.parser.tree.NodePatchListAttributes;
import ru.dorroria.xjob.parser.tree.NodePatchListHost;
import ru.dorroria.xjob.parser.tree.NodePatchListPath;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.telbeza.utils.Translator;

// Record for matching *PLIST
class GSLRecordPList extends GSLRecord {
    /**
     * Keyword matched right after "*"; the instruction-name node text is "*" plus the matched
     * text.
     */
    private static final String name = "PLIST";

    GSLRecordPList(GSLParser parser) {
        super(parser);
    }


    @Override
    public Node match(NodeRoot root) {
        return match(root, -1);
    }
    /**
     * Look for the following lines
     * <PRE>
     *  *PLIST <HOST>:<PATH>
     *  *PLIST  <PATH>
     * </PRE>
     * and registers the found patches in the parser's dictionary.
     * @param root - root node of parser's tree
     * @param index - passed to matchPList
     * @return PLIST node of parsed tree. If bad format - node will contain
     * errors and warnings
     */
    Node match(NodeRoot root, int index) {
        NodePatchList plist = matchPList(parser.getTree(), index);
        if (plist != null) {
            JobPatchList jobPatchList = plist.getJobObject();
            List<JobPatch> unsortedPatches = jobPatchList.getPatchList();
            // The dictionary is cast to DtPatchedDictionary; if it is null, registration is
            // skipped but the node is still returned.
            DtPatchedDictionary dictionary = (DtPatchedDictionary)parser.getDictionary();
            for( JobPatch jp: unsortedPatches) {
                DtPatch patch = jp.getDtPatch();
                if( dictionary != null && patch != null) {
                    dictionary.addPatch(jp.getDtPatch());
                }
            }
        }
        return plist;
    }

    NodePatchList matchPList(NodeRoot root, int index) {
        int         position;

        if (parser.getColumn() != 0)
            return null;

        /* check for *PLIST */
        if (!parser.matchString("*", true, start, stop))
            return null;
        // Copy where "*" began before the keyword match overwrites start, so the name node covers
        // both.
        GSLStreamState state = new GSLStreamState(start);
        if (!parser.matchString(name, true, start, stop))
            return null;
        NodePatchList node = new NodePatchList(root);
        new NodeInstructionName(node, "*"+parser.getText(start, stop), state, stop);
        parser.skipWhitespace();
        // Mark after the whitespace so a rejected host can rewind and the same text is read again
        // as the path.
        parser.mark();
//-------------------------HOST:---------------------------
        String parameter = parser.matchWord(start, stop, ':'); // word up to ':'
        position = node.getStopPosition();
        // A missing word, or one holding '/' or '\\' such as "dir/file", is taken as no host: a
        // warning is added, the host defaults to localhost and the stream is rewound to the mark.
        if ((parameter==null) || (parameter.contains("\\")) || (parameter.contains("/"))){
             node.add(new GSLWarning(Translator.translateJobEditor("PATCH_HOST_UNDEFINED")));
             parameter = "localhost";
             new NodePatchListHost(node, parameter , start, stop);
             // rewind to correct parsing PATH
             parser.rewind();
        } else {
                new NodePatchListHost(node, parser.getText(start, stop), start, stop);
                if (node!=null){
                    // The host is read back from the node after its child was added, so the job
                    // object receives the node's value.
                    JobPatchList jobPatchList = node.getJobObject();
                    if( jobPatchList != null) {
                        jobPatchList.setHost(node.getHost());
                    }
                }
        }
        // The host must not begin exactly at the node's stop position taken before the host was
        // added; if it does, BAD_OFFSET is added.
        if (position == start.getPosition()) {
            node.add( new GSLError(Translator.translateJobEditor("BAD_OFFSET")));
        }
        
//-------------------------========PATCH's FILE =============------------------------------------
        parameter = parser.matchWord(start, stop);

        // A missing path is an error, but the node is still returned, so its patches are
        // registered and it counts as a match.
        if (parameter == null){
            node.add(new GSLError(Translator.translateJobEditor("PATH_NOT_DEFINED")));
        } else {
            // Recaptured before the path child is added; it is compared below with where trailing
            // attributes begin.
            position = node.getStopPosition();
            new NodePatchListPath(node, parser.getText(start, stop), start, stop);
            if (node!=null){
                JobPatchList jobPatchList = node.getJobObject();
                if( jobPatchList != null) {
                    jobPatchList.setPath(node.getPath());
                }
            }
            if (!parser.isEOL()){
                // NOTE: the following will eat the rest of the line.
                start = parser.getStreamState();
                while (!parser.isEOL())
                    parser.consume();
                new NodePatchListAttributes(node, 
                                            parser.getText(start,parser.getStreamState()),
                                            start, 
                                            parser.getStreamState());
                if (position == start.getPosition()) {
                    node.add( new GSLError(Translator.translateJobEditor("BAD_OFFSET")));
                }
            }
        }
        return node;
    }
   boolean matchNodesList(List<Node> nodes, NodeRoot root) {
        // A null root is passed; the node goes into the caller's list, and true reports that a
        // PLIST line was consumed.
        NodePatchList plist = matchPList (null, -1);
        if(plist != null) {
            JobPatchList jobPatchList = plist.getJobObject();
            if( jobPatchList != null) {
                List<JobPatch> unsortedPatches = jobPatchList.getPatchList();
                DtPatchedDictionary dictionary = (DtPatchedDictionary)parser.getDictionary();
                for( JobPatch jp: unsortedPatches) {
                    DtPatch patch = jp.getDtPatch();
                    if( dictionary != null && patch != null) {
                        dictionary.addPatch(jp.getDtPatch());
                    }
                }
            }
            nodes.add( plist);
            return true;
        }
        return false;
    }
}
