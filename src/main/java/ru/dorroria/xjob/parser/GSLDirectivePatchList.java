/*
 * Parses a PLIST block. The header at column 2 holds an optional host before ':', a path and
 * optional attributes up to end of line. It is followed by lines starting with "**" at column 0,
 * parsed as PATCH or UNPATCH, up to a **PLISTEND line or end of data. A closing name node is then
 * added and the children are checked against the job's patch list. addNodeValue copies path, host
 * and patch list into the JobPatchList and sets it as each patch's parent.
 */
package ru.dorroria.xjob.parser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import ru.dorroria.xjob.job.JobPatch;
import ru.dorroria.xjob.job.JobPatchList;
import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeInstructionName;
import ru.dorroria.xjob.parser.tree.NodeJob;
import ru.dorroria.xjob.parser.tree.NodePatch;
import ru.dorroria.xjob.parser.tree.NodePatchList;
import ru.dorroria.xjob.parser.tree.NodePatchListAttributes;
import ru.dorroria.xjob.parser.tree.NodePatchListHost;
import ru.dorroria.xjob.parser.tree.NodePatchListPath;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.telbeza.utils.Translator;

public class GSLDirectivePatchList extends GSLDirective {
    /**
     * Nested recognisers, tried PATCH first, then UNPATCH.
     */
    private final List<GSLDirective> custom_directives = new ArrayList<GSLDirective>();
    
    GSLDirectivePatchList(GSLParser p) {
        super(p);
        custom_directives.add(new GSLDirectivePatch(p));
        custom_directives.add(new GSLDirectiveUnpatch(p));

        names.add("PLIST");
    }

    Node match(GSLStreamState streamstate) {
        boolean res = false;
        parser.skipWhitespace();
        // Same as the inherited match, except that the name must start at column 2 instead of 3.
        if(parser.getColumn() != 2) return null;
        parser.mark();
        for (String key : names) {
            String found = parser.matchWord(start, stop);
            if (found == null) {
                parser.rewind(false);
                continue;
            } else
                res = found.equals(key);
            if (res)
                break;
            else
                parser.rewind(false);
        }
        parser.clear();
        if (!res) return null;

        NodeRoot node = create();
        new NodeInstructionName(node, parser.getText(streamstate, stop), streamstate, stop);
        res = matchParameters(node);
        if(res) 
            if(!addNodeValue(parser.getTree(), node)) {
                parser.rewind();
                return null;
            }
        return node;
    }

    boolean matchParameters(NodeRoot node) {
        String tmp = null;
        parser.mark();
        tmp = matchWord(':');
        int offset = node.getStopPosition();
        Node referenced = null;
        // A missing word, or one containing the platform file separator, is taken as the path:
        // localhost is assumed with a warning and the cursor returns to the mark so the word is
        // read again.
        if (tmp == null || tmp.contains(File.separator)) {
            node.add(new GSLWarning(Translator.translateJobEditor("PATCH_HOST_UNDEFINED")));
            referenced = new NodePatchListHost(node, "localhost", start, stop);
            parser.rewind();
        } else
            referenced = new NodePatchListHost(node, parser.getText(start, stop), start, stop);
        if (offset == start.getPosition())
            referenced.add(new GSLError(Translator.translateJobEditor("BAD_OFFSET")));

        tmp = matchWord();
        if (tmp == null) {
            // Without a path the block is accepted as is and no patch lines are read.
            node.add(new GSLError(Translator.translateJobEditor("PATCH_LIST_PATH_UNDEFINED")));
            return true;
        }

        offset = node.getStopPosition();
        new NodePatchListPath(node, parser.getText(start, stop), start, stop);

        offset = node.getStopPosition();
        parser.skipWhitespace();
        if (!parser.isEOL()) {
            start = parser.getStreamState();
            while (!parser.isEOL())
                parser.consume();
            referenced = new NodePatchListAttributes(node, parser.getText(start, parser.getStreamState()),
                    start, parser.getStreamState());
            if (offset == start.getPosition())
                referenced.add(new GSLError(Translator.translateJobEditor("BAD_OFFSET")));
        }

        // Steps past the header's end of line; the nested match only accepts column 0.
        parser.consume();
        Node plist = match(node);
        // The first line after the header must be a patch directive or **PLISTEND; otherwise the
        // last header node gets BAD_INSTRUCTION and the block is rejected.
        if (plist == null && !parser.matchString("**PLISTEND", false, start, stop)) {
            referenced.add(new GSLError(Translator.translateJobEditor("BAD_INSTRUCTION")));
            return false;
        }
        node.add(plist);

        // Unrecognised text between patch lines is skipped one consume() at a time.
        while (!isPatchListEnd(node) && !parser.isEOD()) {
            plist = match(node);
            if (plist != null) {
                node.add(plist);
            } else {
                parser.consume();
            }
        }
        // "**PLISTEND".length() is 10, so the closing name node spans columns 0 to 10 on the line
        // held in start.
        new NodeInstructionName(node, "**PLISTEND", new GSLStreamState(start.getLine(), 0),
                new GSLStreamState(start.getLine(), "**PLISTEND".length()));
        parser.consume();
        JobPatchList job = (JobPatchList) node.getJobObject();
        // TreeSet compares with JobPatch.getComparator(), so patches it ranks equal collapse into
        // one entry and contains() tests by that comparator, not equals().
        SortedSet<JobPatch> plist_sorted = new TreeSet<JobPatch>(JobPatch.getComparator());
        List<JobPatch> plist_not_sorted = job.getPatchList();
        if (plist_not_sorted == null || plist_not_sorted.isEmpty() ) {
            referenced.add(new GSLError(
                    Translator.translateJobEditor("PATCH_LIST_NOT_EXIST")));
                return false;
        }   
        plist_sorted.addAll(plist_not_sorted);
        // A mismatch is reported, but the block is still accepted.
        if (!checkContents(node, plist_sorted)) {
            referenced.add(new GSLError(
                    Translator.translateJobEditor("PATCH_LIST_NOT_MATCHED")));
            return true;
        }
        return true;
    }

    /**
     * Passes only header nodes, **PLIST or **PLISTEND name nodes, and NodePatch children whose job
     * object is in the sorted set; the first other node fails the check.
     */
    private boolean checkContents(NodeRoot root, SortedSet<JobPatch> job_patch_list_sorted) {
        List<Node> children = root.getNodes();
        for (Node node : children) {
            if (node instanceof NodePatchListPath || node instanceof NodePatchListAttributes || node instanceof NodePatchListHost) {
                continue;
            } else if (node instanceof NodeInstructionName) {
                if (!ru.dorroria.util.Util.compare(((NodeInstructionName) node).getValue(), "**PLIST") &&
                        !ru.dorroria.util.Util.compare(((NodeInstructionName) node).getValue(), "**PLISTEND")) {
                    return false;
                }
            } else if (node instanceof NodePatch) {
                if (!job_patch_list_sorted.contains(node.getJobObject())) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * At column 0 this requires "**", then lets each nested directive try from one mark, passing
     * the position before "**" so name nodes include that prefix.
     */
    public Node match(NodeRoot node) {
        if(parser.getColumn() != 0) return null;
        GSLStreamState start_ss = parser.getStreamState();
        if(!parser.matchString("**", true, start, stop)) 
            return null; //  то это не наш парсер
        Node matched = null;
        parser.mark();
        for (GSLDirective r : custom_directives) {
            matched = r.match(start_ss);
            if (matched != null)
                break;
            parser.rewind(false);
        }
        parser.clear();
        return matched;
    }

    /**
     * True when the cursor is at end of line and either nothing more can be consumed or the next
     * line starts with **PLISTEND; the cursor is then rewound so the terminator stays unread.
     */
    protected boolean isPatchListEnd(NodeRoot node) {
        if(!parser.isEOL()) return false;
        parser.mark();
        if(parser.consume() && !parser.matchString("**PLISTEND", false, start, stop)) {
            parser.clear();
            return false;
        }
        parser.rewind();
        return true;
    }

    boolean addNodeValue(NodeJob job, NodeRoot node) {
        JobPatchList plist_job = (JobPatchList) node.getJobObject();
        plist_job.setPath(((NodePatchList) node).getPath());
        plist_job.setHost(((NodePatchList) node).getHost());
        plist_job.setListPatch(((NodePatchList) node).getJobPatchList());
        // Links every patch in the list back to this list as its parent.
        for (JobPatch p : plist_job.getPatchList()) 
            p.setParent(plist_job);

        return true;
    }

    NodeRoot create() {
        return new NodePatchList(parser.getTree());
    }
}
