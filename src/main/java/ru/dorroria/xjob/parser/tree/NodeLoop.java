/*
 * Represents one loop block in the parsed job text as a tree node and keeps a JobLoop model object
 * in step with its child nodes. The block is bounded by a NodeLoopBegin and a NodeLoopEnd child,
 * and the begin marker's number serves as the loop number. Adding or removing module and comment
 * nodes also updates the JobLoop's instruction list, comment links and the buffer visualizer.
 * add(JobModule, ...) works out the text line and child position for a module and its anchored
 * comments. assignErrorNodes then checks that the begin and end markers pair up.
 */
package ru.dorroria.xjob.parser.tree;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobCommentBox;
import ru.dorroria.xjob.job.JobCommentable;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.parser.GSLWarning;
import ru.telbeza.utils.Translator;

@XmlRootElement(name = "nodeloop")
public class NodeLoop extends NodeReflector {

    /**
     * Model object for this loop. It is created lazily by getJobObject and is not serialized to
     * XML.
     */
    @XmlTransient
    private JobLoop loop;

    NodeLoop() {
        super();
    }

    NodeLoop(NodeRoot parent) {
        super(parent);
    }

    /**
     * Builds a fresh block for an existing loop: begin marker at line, end marker at line + 1
     * (e.g. 10 and 11), both given this node as parent, and the loop is linked back to this node.
     */
    NodeLoop(JobLoop loop, int line) {
        super();
        this.loop = loop;
        new NodeLoopBegin(this, line, loop.getNumber());
        new NodeLoopEnd(this, line + 1);
        loop.setNode(this);
    }

    @Override
    public JobLoop getJobObject() {
        // Lazy creation; if createJobObject hits a JobException, loop stays null and null is
        // returned.
        if (loop == null) {
            createJobObject();
        }
        return loop;
    }

    @Override
    public void setJobObject(JobObject obj) {
        // Throws ClassCastException for anything that is not a JobLoop.
        loop = (JobLoop) obj;
    }

    /**
     * Picks the node to insert after: nodes[node_index - 1] when node_index is in 1..size, the
     * begin marker when index is 0, otherwise the node of the loop's previous module.
     */
    public boolean add(JobModule module, int index, boolean keepLine, int node_index) {
        Node prev;
        if (node_index > 0 && node_index <= nodes.size()) {
            prev = nodes.get(node_index - 1);
        } else if (index == 0) {
            prev = find(NodeLoopBegin.class);
        } else {
            prev = getJobObject().getModules().get(index - 1).getNode();
        }
        int line = 0;
        // With no previous node, line stays 0 and the caller's index is used unchanged.
        if (prev != null) {
            line = prev.getStopLine() + 1;
            boolean onModule = false;
            // skip lines until one starts with a node belonging to this loop
            do {
                // Only the first leaf of each line is tested because of the break. The line is
                // taken if that leaf lies in a comment anchored to a loop or inside a loop, or
                // outside any comment, read or library node. Lines without leaves are skipped.
                for (NodeLeaf leaf : root.getJob().getBuffer().getLine(line).getLeafs()) {
                    NodeRoot nodec = leaf.parent().findAncestorNodeRoot(NodeComment.class);
                    JobCommentBox comment = nodec == null ? null : ((NodeComment) nodec).getJobObject();
                    JobObject anchor = comment == null ? null : comment.getAnchor();
                    if (nodec != null && (anchor instanceof JobLoop || leaf.parent().findAncestorNodeRoot(NodeLoop.class) != null)) {
                        onModule = true;
                    } else if (leaf.parent().findAncestorNodeRoot(NodeComment.class, NodeRead.class, NodeLibrary.class) == null) {
                        onModule = true;
                    }
                    break;
                }
                if (!onModule) {
                    line++;
                }
            } while (!onModule);
            // Overrides the index argument so the insert lands right after prev in this node's
            // children.
            index = nodes.indexOf(prev) + 1;
        }
        for (JobCommentBox commentBox : module.getComments()) {
            if (commentBox.getAnchor() == module) {
                NodeComment nodeComment = new NodeComment(commentBox, line);
                add(nodeComment, index++);
                line = nodeComment.getStopLine() + 1;
            }
        }
        // An existing node is reused; otherwise a commented-out module gets a NodeCommentedModule.
        NodeModule node = (NodeModule) module.getNode();
        if (node == null) {
            if (module.isCommentedOut()) {
                node = new NodeCommentedModule(module, line);
            } else {
                node = new NodeModule(module, line);
            }
        }
        int node_line = node.getStartLine();
        if (!keepLine && line != node_line) {
            List<NodeLeaf> leafs = new ArrayList<>();
            node.getLeafs(leafs);
            for (NodeLeaf leaf : leafs) {
                leaf.shiftLine(line - node_line);
            }
        }
        add(node, index);
        return true;
    }

    /**
     * Removes the module's anchored comment nodes before the module node. Returns -1 when the
     * module has no node, otherwise the index reported by the inherited remove.
     */
    public int remove(JobModule module) {
        for (JobCommentBox commentBox : module.getComments()) {
            if (commentBox.getAnchor() == module) {
                Node nodeComment = commentBox.getNode();
                if (nodeComment != null) {
                    remove(nodeComment);
                }
            }
        }
        Node node = module.getNode();
        if (node == null) {
            return -1;
        }
        return remove(node);
    }

    @Override
    public int remove(Node node, boolean removeInstruction) {
        // When removeInstruction is set, the model follows the tree. A module is taken out of the
        // loop, its comments' nodes are marked unassigned and its visualizer is detached. A
        // comment box is removed from its commentable parent.
        if (removeInstruction) {
            JobLoop loop = getJobObject();
            if (loop != null && node instanceof NodeRoot && node.getJobObject() != null) {
                if (node.getJobObject() instanceof JobModule) {
                    JobModule ins = (JobModule) node.getJobObject();
                    loop.getInstructions().indexOf(ins);
                    loop.removeInstruction(ins, true, false);
                    for (JobCommentBox comment : ins.getComments()) {
                        ((NodeComment) comment.getNode()).setInstructionAssigned(false);
                    }
                    ins.removeVisualizer(root.getJob().getBuffer().getVisualizer());
                } else if (node.getJobObject() instanceof JobCommentBox) {
                    JobCommentBox ins = (JobCommentBox) node.getJobObject();
                    if (ins.getParent() instanceof JobCommentable) {
                        ((JobCommentable) ins.getParent()).removeComment(ins);
                    }
                    ins.removeVisualizer(root.getJob().getBuffer().getVisualizer());
                }
            }
        }
        return super.remove(node, removeInstruction);
    }

    @Override
    public boolean add(Node node, int index, boolean assignInstruction) {
        // For a module node, the loop position is one past the instruction of the nearest
        // preceding NodeModule, or 0 if there is none. For example, a previous module at
        // instruction 2 puts the new one at 3. The loop is marked unassigned first.
        if (assignInstruction) {
            JobLoop loop = getJobObject();
            if (loop != null && node instanceof NodeRoot && node.getJobObject() != null) {
                setInstructionAssigned(false);
                // adding instruction
                if (node.getJobObject() instanceof JobModule) {
                    NodeRoot ins_node = findPreviousNodeRoot(index, NodeModule.class);
                    int obj_index = 0;
                    if (ins_node != null) {
                        obj_index = loop.getInstructions().indexOf(ins_node.getJobObject()) + 1;
                    }
                    JobModule module = (JobModule) node.getJobObject();
                    loop.addModule(obj_index, module, true, false);
                    module.addVisualizer(root.getJob().getBuffer().getVisualizer());
                    return super.add(node, index, true);
                }
            }
        }
        // Non-module nodes, or calls without assignInstruction, go to the inherited add unchanged.
        return super.add(node, index, assignInstruction);
    }

    @Override
    public JobLoop createJobObject() {
        // The number comes from the begin marker via getNumber. On JobException the message is
        // printed and loop keeps its previous value.
        Job job = parent.root().getJobObject();
        try {
            loop = new JobLoop(job, getNumber());
            loop.setNode(this);
            loop.addVisualizer(job.getBuffer().getVisualizer());
        } catch (JobException exception) {
            System.out.println(exception.getMessage());
        }
        return loop;
    }

    @Override
    void assignInstruction(JobObject parent, boolean sendEvent) {
        // Assigns every reflector child to this loop, then attaches the visualizer of the given
        // parent's job buffer, then marks the loop assigned; the parameter shadows the parent
        // field.
        for (Node node : nodes) {
            if (node instanceof NodeReflector) {
                ((NodeReflector) node).assignInstruction(getJobObject());
            }
        }
        getJobObject().addVisualizer(parent.getJob().getBuffer().getVisualizer());
        setInstructionAssigned(true);
    }

    @Override
    public void assignErrorNodes() {
        // begin and end record whether the last marker seen was a begin or an end. end starts true
        // so a first begin is valid. Begin, begin flags the second begin; an end with no open
        // begin is flagged too. Old warnings are cleared, and the leaves of every touched marker
        // are collected.
        boolean begin = false;
        boolean end = true;
        List<NodeLeaf> leafs = new ArrayList<>();
        for (Node node : nodes) {
            if (node instanceof NodeLoopBegin) {
                NodeInstructionName node_name = (NodeInstructionName) ((NodeRoot) node).find(NodeInstructionName.class);
                if (node_name != null && node_name.hasWarnings()) {
                    node_name.getWarnings().clear();
                    node.getLeafs(leafs);
                }
                if (!end && node_name != null) {
                    node_name.add(new GSLWarning(Translator.translateJobEditor("LOOP_WITHOUT_END")));
                    node.getLeafs(leafs);
                }
                begin = true;
                end = false;
            } else if (node instanceof NodeLoopEnd) {
                NodeInstructionName node_name = (NodeInstructionName) ((NodeRoot) node).find(NodeInstructionName.class);
                if (node_name != null && node_name.hasWarnings()) {
                    node_name.getWarnings().clear();
                    node.getLeafs(leafs);
                }
                if (!begin && node_name != null) {
                    node_name.add(new GSLWarning(Translator.translateJobEditor("END_LOOP_WITHOUT_BEGIN")));
                    node.getLeafs(leafs);
                }
                begin = false;
                end = true;
            }
        }
        // A block still open after the scan is reported on the first begin marker found.
        if (!end) {
            NodeLoopBegin node = (NodeLoopBegin) find(NodeLoopBegin.class);
            NodeInstructionName node_name = (NodeInstructionName) node.find(NodeInstructionName.class);
            if (node_name != null) {
                node_name.add(new GSLWarning(Translator.translateJobEditor("LOOP_WITHOUT_END")));
                node.getLeafs(leafs);
            }
        }
        // Hands the collected leaves of all changed markers to the root in one call.
        root.addLeafs(leafs);
    }

    short getNumber() {
        // Falls back to a begin marker found through the parent, and returns 0 when neither
        // exists.
        NodeLoopBegin node = (NodeLoopBegin) find(NodeLoopBegin.class);
        if (node == null) {
            node = (NodeLoopBegin) parent.find(NodeLoopBegin.class);
        }
        if (node == null) {
            return 0;
        }
        return node.getNumber();
    }

    public void setNumber(Short number) {
        // Does nothing without a begin marker; only the marker's number is changed here.
        NodeLoopBegin node = (NodeLoopBegin) find(NodeLoopBegin.class);
        if (node == null) {
            return;
        }
        node.setNumber(number);
    }

    @Override
    public Node getCopy() {
        NodeLoop copy_node = new NodeLoop(parent);
        for (Node node : nodes) {
            Node copy_leaf = node.getCopy();
            copy_node.nodes.add(copy_leaf);
            copy_leaf.parent = copy_node;
            copy_leaf.root = copy_node.root;
        }
        return copy_node;
    }

    @Override
    public boolean replace(Node node_for_remove, Node node_for_insert) {
        // Swapping begin markers keeps the marker's position and pushes the new number into the
        // loop if one exists.
        if (node_for_remove instanceof NodeLoopBegin && node_for_insert instanceof NodeLoopBegin) {
            int index = remove(node_for_remove);
            if (index >= 0) {
                add(node_for_insert, index);
            }
            if (loop != null) {
                loop.setNumber(((NodeLoopBegin) node_for_insert).getNumber());
            }
            return true;
        } else if (node_for_remove.getJobObject() != null && node_for_insert.getJobObject() != null) {
            // Instruction or comment swaps only take place when replaceInstruction or
            // replaceComment succeeds. Otherwise, or when either node lacks a job object, false is
            // returned.
            if (node_for_remove.getJobObject() instanceof JobInstruction
                    && node_for_insert.getJobObject() instanceof JobInstruction) {
                if (replaceInstruction((JobInstruction) node_for_remove.getJobObject(),
                        (JobInstruction) node_for_insert.getJobObject())) {
                    int index = remove(node_for_remove);
                    if (index >= 0) {
                        add(node_for_insert, index);
                    }
                    return true;
                }
            } else if (node_for_remove.getJobObject() instanceof JobCommentBox
                    && node_for_insert.getJobObject() instanceof JobCommentBox) {
                if (replaceComment((JobCommentBox) node_for_remove.getJobObject(),
                        (JobCommentBox) node_for_insert.getJobObject())) {
                    int index = remove(node_for_remove);
                    if (index >= 0) {
                        add(node_for_insert, index);
                    }
                    return true;
                }
            }
        }
        return false;
    }

}
