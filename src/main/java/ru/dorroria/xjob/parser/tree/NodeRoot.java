/*
 * Keeps an ordered list of child nodes and the bookkeeping around it, and is marshalled by JAXB
 * with a distinct element name for each concrete node type. Source positions are derived lazily
 * from the descendant leaves sorted by line and column, cached in start and stop, and dropped by
 * clearPositions after every structural change, across the whole job tree when a NodeJob root is
 * set. Adding, setting or removing a child also registers or unregisters that child's leaves with
 * the root. Comment lookups scan forward through the children and continue in the parent after
 * this node. The replace methods copy values and node links from a freshly built job object onto
 * an existing one of the same shape, and return false as soon as the shapes differ.
 */
package ru.dorroria.xjob.parser.tree;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;

import ru.dorroria.xjob.job.JobBufferable;
import ru.dorroria.xjob.job.JobCommentBox;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobLibrary;
import ru.dorroria.xjob.job.JobMasproScript;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobObjectAnnotation;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobPROCSInstruction;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobPatch;
import ru.dorroria.xjob.job.JobSwitch;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.reconstruction.FlowOperations;
import ru.dorroria.xjob.parser.GSLStreamState;

/**
 * Abstract base for composite nodes; every structural edit should go through add, set or remove so
 * that root leaf registration and cached positions stay consistent.
 */
@JobObjectAnnotation(listsOfChildren = "getNodes")
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class NodeRoot extends Node {

    /**
     * JAXB resolves each element name to the listed subclass when reading the polymorphic list, so
     * a node type missing from this table cannot be written to or read back from XML as a child.
     */
    @XmlElements({
            @XmlElement(name = "nodeaspro", namespace = "ru.dorroria.xjob.parser.tree", type = NodeAspro.class),
            @XmlElement(name = "nodeasprocmd", namespace = "ru.dorroria.xjob.parser.tree", type = NodeAsproCommand.class),
            @XmlElement(name = "nodeasproscr", namespace = "ru.dorroria.xjob.parser.tree", type = NodeAsproScript.class),
            @XmlElement(name = "nodeauxbuf", namespace = "ru.dorroria.xjob.parser.tree", type = NodeAuxBuffer.class),
            @XmlElement(name = "nodecomm", namespace = "ru.dorroria.xjob.parser.tree", type = NodeComment.class),
            @XmlElement(name = "nodecommentedlib", namespace = "ru.dorroria.xjob.parser.tree", type = NodeCommentedLibrary.class),
            @XmlElement(name = "nodecommentedmodule", namespace = "ru.dorroria.xjob.parser.tree", type = NodeCommentedModule.class),
            @XmlElement(name = "nodecommline", namespace = "ru.dorroria.xjob.parser.tree", type = NodeCommentLine.class),
            @XmlElement(name = "nodedelim", namespace = "ru.dorroria.xjob.parser.tree", type = NodeDelimiter.class),
            @XmlElement(name = "nodegvr", namespace = "ru.dorroria.xjob.parser.tree", type = NodeDirectiveGvr.class),
            @XmlElement(name = "nodegvrcmd", namespace = "ru.dorroria.xjob.parser.tree", type = NodeDirectiveGvrCommand.class),
            @XmlElement(name = "nodegvrprn", namespace = "ru.dorroria.xjob.parser.tree", type = NodeDirectiveGvrPrint.class),
            @XmlElement(name = "nodegvrprnnum", namespace = "ru.dorroria.xjob.parser.tree", type = NodeDirectiveGvrPrintNumber.class),
            @XmlElement(name = "nodeerr", namespace = "ru.dorroria.xjob.parser.tree", type = NodeError.class),
            @XmlElement(name = "nodegrp", namespace = "ru.dorroria.xjob.parser.tree", type = NodeGroup.class),
            @XmlElement(name = "nodeintrname", namespace = "ru.dorroria.xjob.parser.tree", type = NodeInstructionName.class),
            @XmlElement(name = "nodejob", namespace = "ru.dorroria.xjob.parser.tree", type = NodeJob.class),
            @XmlElement(name = "nodeleftpart", namespace = "ru.dorroria.xjob.parser.tree", type = NodeLeftPart.class),
            @XmlElement(name = "nodelevel", namespace = "ru.dorroria.xjob.parser.tree", type = NodeLevel.class),
            @XmlElement(name = "nodelevelnum", namespace = "ru.dorroria.xjob.parser.tree", type = NodeLevelNumber.class),
            @XmlElement(name = "nodelib", namespace = "ru.dorroria.xjob.parser.tree", type = NodeLibrary.class),
            @XmlElement(name = "nodeloop", namespace = "ru.dorroria.xjob.parser.tree", type = NodeLoop.class),
            @XmlElement(name = "nodeloopbeg", namespace = "ru.dorroria.xjob.parser.tree", type = NodeLoopBegin.class),
            @XmlElement(name = "nodeloopend", namespace = "ru.dorroria.xjob.parser.tree", type = NodeLoopEnd.class),
            @XmlElement(name = "nodeloopnum", namespace = "ru.dorroria.xjob.parser.tree", type = NodeLoopNumber.class),
            @XmlElement(name = "nodemodule", namespace = "ru.dorroria.xjob.parser.tree", type = NodeModule.class),
            @XmlElement(name = "nodebuffer", namespace = "ru.dorroria.xjob.parser.tree", type = NodeModuleBuffer.class),
            @XmlElement(name = "nodemodopt", namespace = "ru.dorroria.xjob.parser.tree", type = NodeModuleOption.class),
            @XmlElement(name = "nodemodswt", namespace = "ru.dorroria.xjob.parser.tree", type = NodeModuleSwitch.class),
            @XmlElement(name = "nodemxctl", namespace = "ru.dorroria.xjob.parser.tree", type = NodeMatrixFlowControl.class),
            @XmlElement(name = "nodeparam", namespace = "ru.dorroria.xjob.parser.tree", type = NodeParameter.class),
            @XmlElement(name = "nodeoption", namespace = "ru.dorroria.xjob.parser.tree", type = NodeParameterOption.class),
            @XmlElement(name = "nodepatch", namespace = "ru.dorroria.xjob.parser.tree", type = NodePatch.class),
            @XmlElement(name = "nodepatchname", namespace = "ru.dorroria.xjob.parser.tree", type = NodePatchName.class),
            @XmlElement(name = "nodepatchpatch", namespace = "ru.dorroria.xjob.parser.tree", type = NodePatchPath.class),
            @XmlElement(name = "nodeprocs", namespace = "ru.dorroria.xjob.parser.tree", type = NodeProcs.class),
            @XmlElement(name = "nodeprocexpr", namespace = "ru.dorroria.xjob.parser.tree", type = NodeProcsExpression.class),
            @XmlElement(name = "noderead", namespace = "ru.dorroria.xjob.parser.tree", type = NodeRead.class),
            @XmlElement(name = "nodereadpath", namespace = "ru.dorroria.xjob.parser.tree", type = NodeReadPath.class),
            @XmlElement(name = "nodepatchlist", namespace = "ru.dorroria.xjob.parser.tree", type = NodePatchList.class),
            @XmlElement(name = "nodegeomod", namespace = "ru.dorroria.xjob.parser.tree", type = NodeGeoMod.class),
            @XmlElement(name = "nodepatchlistpath", namespace = "ru.dorroria.xjob.parser.tree", type = NodePatchListPath.class),
            @XmlElement(name = "nodepatchlistattributes", namespace = "ru.dorroria.xjob.parser.tree", type = NodePatchListAttributes.class),
            @XmlElement(name = "noderight", namespace = "ru.dorroria.xjob.parser.tree", type = NodeRightPart.class),
            @XmlElement(name = "nodeserid", namespace = "ru.dorroria.xjob.parser.tree", type = NodeSeriesIntervalDelimiter.class),
            @XmlElement(name = "nodeserig", namespace = "ru.dorroria.xjob.parser.tree", type = NodeSeriesIntervalGroup.class),
            @XmlElement(name = "nodeseril", namespace = "ru.dorroria.xjob.parser.tree", type = NodeSeriesIntervalLeft.class),
            @XmlElement(name = "nodeserir", namespace = "ru.dorroria.xjob.parser.tree", type = NodeSeriesIntervalRight.class),
            @XmlElement(name = "nodeseris", namespace = "ru.dorroria.xjob.parser.tree", type = NodeSeriesIntervalStep.class),
            @XmlElement(name = "nodeserrv", namespace = "ru.dorroria.xjob.parser.tree", type = NodeSeriesRandomValue.class),
            @XmlElement(name = "nodeunkn", namespace = "ru.dorroria.xjob.parser.tree", type = NodeUnknownParameter.class),
            @XmlElement(name = "nodeunpatch", namespace = "ru.dorroria.xjob.parser.tree", type = NodeUnpatch.class),
            @XmlElement(name = "nodevalue", namespace = "ru.dorroria.xjob.parser.tree", type = NodeValue.class),
            @XmlElement(name = "nodeempty", namespace = "ru.dorroria.xjob.parser.tree", type = NodeEmpty.class),
            @XmlElement(name = "nodeemptylin", namespace = "ru.dorroria.xjob.parser.tree", type = NodeEmptyLine.class)
    })
    protected List<Node> nodes = new ArrayList<>();
    /**
     * Cached first and last positions of this subtree; null means not yet computed, and every
     * structural change resets them to null.
     */
    protected GSLStreamState start = null;
    protected GSLStreamState stop = null;
    /**
     * FIRST selects the earliest leaf in getLeaf; any other value, LAST included, selects the
     * latest.
     */
    protected static final int FIRST = 0;
    protected static final int LAST = 1;
    protected static final int DOWN = 0;
    protected static final int UP = 1;

    /**
     * Excluded from XML; holds the parameters whose values were filled in through this node, so
     * that cleanAssignedParameters can blank them again.
     */
    @XmlTransient
    private List<JobParameter> assignedParameters = new ArrayList<>();

    /**
     * Only links the parent; this node is not inserted into the parent's child list.
     */
    public NodeRoot(NodeRoot parent) {
        super(parent);
    }

    /**
     * With add set, appends this node to the end of the parent's list through add(Node), which
     * registers its leaves and clears cached positions.
     */
    public NodeRoot(NodeRoot parent, boolean add) {
        super(parent);
        if (parent != null && add)
            parent.add(this);
    }

    /**
     * Looks only at direct children, so a node whose children are themselves empty still reports
     * false.
     */
    public boolean isEmpty() {
        return nodes.isEmpty();
    }

    /**
     * Returns the live list itself, so edits made on it skip leaf registration and cache clearing.
     */
    public List<Node> getNodes() {
        return nodes;
    }

    /**
     * Built from the start of the earliest leaf and cached; with no leaves it returns null and
     * caches nothing, so the scan is repeated on every call.
     */
    public GSLStreamState getStart() {
        if (start == null) {
            NodeLeaf leaf = getLeaf(FIRST);
            if (leaf == null) {
                return null;
            } else {
                start= new GSLStreamState(leaf.start);
            }
        }
        return start;
    }

    @Override
    public int getStartLine() {
        GSLStreamState state = getStart();
        if (state == null)
            return 0;
        return state.getLine();
    }

    @Override
    public int getStartPosition() {
        GSLStreamState state = getStart();
        if (state == null)
            return 0;
        return state.getPosition();
    }

    /**
     * The last leaf is picked by start order, so its stop is used even if an earlier-starting leaf
     * stops later.
     */
    public GSLStreamState getStop() {
        if (stop == null) {
            NodeLeaf leaf = getLeaf(LAST);
            if (leaf == null) {
                return null;
            } else {
                stop = new GSLStreamState(leaf.stop);
            }
        }
        return stop;
    }

    /**
     * Returns 0 when there are no leaves, mirroring getStartLine.
     */
    @Override
    public int getStopLine() {
        GSLStreamState state = getStop();
        if (state == null)
            return 0;
        return state.getLine();
    }

    @Override
    public int getStopPosition() {
        GSLStreamState state = getStop();
        if (state == null)
            return 0;
        return state.getPosition();
    }

    public int getIndexForInsert(NodeRoot root) {
        int index = 0;
        int line = root.getStartLine();
        for (Node node : nodes) {
            if (node.getStartLine() >= line)
                return index;
            index++;
        }
        return index;
    }

    /**
     * The boolean is passed through, but the result is always an append at the end.
     */
    public boolean add(Node node, boolean assignInstruction) {
        return add(node, nodes.size(), assignInstruction);
    }

    public boolean add(Node node) {
        return add(node, nodes.size(), false);
    }

    public boolean add(Node node, int index) {
        return add(node, index, false);
    }

    /**
     * Appends the leaf at the end; the overload exists so a NodeLeaf argument resolves here
     * instead of to add(Node).
     */
    public void add(NodeLeaf node) {
        add(node, nodes.size());
    }

    /**
     * The index must lie between 0 and the size. The node's parent is overwritten without removing
     * it from its old parent's list, so callers must detach it first. The method always returns
     * true.
     */
    public boolean add(Node node, int index, boolean assignInstruction) {
        node.parent = this;
        node.setRoot(root);

        // Every leaf in the inserted subtree is registered with the job root so it can be found
        // from there.
        if (root != null) {
            List<NodeLeaf> leafs = new ArrayList<>();
            node.getLeafs(leafs);
            root.addLeafs(leafs);
        }
        nodes.add(index, node);
        // Any insertion can move the first or last leaf of any ancestor, so the caches of the
        // whole tree are cleared, not just this node's.
        if (root == null)
            clearPositions();
        else
            root.clearPositions();

        return true;
    }

    /**
     * Replaces the child at an existing index. Only the new node's leaves are registered; the
     * displaced child is not touched here.
     */
    public boolean set(Node node, int index) {
        node.parent = this;
        node.setRoot(root);

        if (root != null) {
            List<NodeLeaf> leafs = new ArrayList<>();
            node.getLeafs(leafs);
            root.addLeafs(leafs);
        }
        nodes.set(index, node);
        if (root == null)
            clearPositions();
        else
            root.clearPositions();

        return true;
    }

    /**
     * Recursive, so the whole subtree recomputes positions on the next getStart or getStop.
     */
    @Override
    public void clearPositions() {
        stop = null;
        start = null;
        for (Node n : nodes) {
            n.clearPositions();
        }
    }

    /**
     * Adopts the node as a child for parent, root and leaf purposes without putting it in the
     * child list, so it is not serialized or walked as a child; only this node's own caches are
     * cleared.
     */
    public boolean assign(Node node) {
        stop = null;
        start = null;

        node.parent = this;
        node.setRoot(root);

        if (root != null) {
            List<NodeLeaf> leafs = new ArrayList<>();
            node.getLeafs(leafs);
            root.addLeafs(leafs);
        }

        return true;
    }

    public int remove(Node node) {
        return remove(node, false);
    }

    /**
     * Returns the index the child held, or -1 for null or for a node that is not a direct child;
     * the lookup uses indexOf, so equals decides the match. The boolean has no effect on the
     * outcome.
     */
    public int remove(Node node, boolean removeInstruction) {
        if (node == null)
            return -1;

        int index = nodes.indexOf(node);
        if (index == -1)
            return -1;

        // Leaves are collected before the child leaves the list, and are unregistered only when a
        // root is set.
        List<NodeLeaf> leafs = new ArrayList<>();
        node.getLeafs(leafs);
        if (root != null)
            root.removeLeafs(leafs);

        nodes.remove(index);

        if (root == null)
            clearPositions();
        else
            root.clearPositions();

        return index;
    }

    /**
     * Unregisters the given subtree's leaves from the root without detaching the subtree; nothing
     * happens when there is no root. The method always returns true.
     */
    public boolean removeLeafs(NodeRoot node) {
        if (root != null) {
            List<NodeLeaf> leafs = new ArrayList<>();
            node.getLeafs(leafs);
            root.removeLeafs(leafs);
        }
        return true;
    }

    /**
     * Pushes the job root down to every descendant so that later add and remove calls register
     * leaves with the same root.
     */
    @Override
    void setRoot(NodeJob root) {
        this.root = root;
        // Guards against a child list that has not been set yet.
        if (nodes == null)
            return;
        for (Node node : nodes) {
            node.setRoot(root);
        }
    }

    /**
     * Collects all descendant leaves, sorts them by line and column, and picks an end; it returns
     * null when the subtree has no leaves.
     */
    protected NodeLeaf getLeaf(int type) {
        List<NodeLeaf> leafs = new ArrayList<>();
        getLeafs(leafs);
        if (leafs.size() == 0)
            return null;
        sortLeafs(leafs);
        if (type == FIRST)
            return leafs.get(0);
        else
            return leafs.get(leafs.size() - 1);
    }

    /**
     * Depth-first in child order, appending to the caller's list; the result follows tree order,
     * not position order.
     */
    @Override
    public void getLeafs(List<NodeLeaf> leafs) {
        if (nodes == null)
            return;
        for (Node node : nodes) {
            node.getLeafs(leafs);
        }
    }

    /**
     * Checks direct children only and returns the first instance of the class or a subclass, or
     * null.
     */
    public Node find(Class<? extends Node> nodeClass) {
        for (Node node : nodes) {
            if (nodeClass.isInstance(node))
                return node;
        }
        return null;
    }

    public List<Node> finds(Class<? extends Node> nodeClass) {
        List<Node> result = new ArrayList<>();
        for (Node node : nodes) {
            if (nodeClass.isInstance(node))
                result.add(node);
        }
        return result;
    }

    /**
     * Scans backwards from the child just before the index, clamped to the list size, and returns
     * the nearest child that matches any of the classes. Example: index 5 with 3 children starts
     * at child 2.
     */
    NodeRoot findPreviousNodeRoot(int index, Class<? extends NodeRoot>... classes) {
        int i = Math.min(index, nodes.size());
        while (--i >= 0) {
            for (Class<? extends NodeRoot> c: classes) {
                if (c.isInstance(nodes.get(i))) {
                    return (NodeRoot) nodes.get(i);
                }
            }
        }
        return null;
    }

    /**
     * The search starts with this node itself, then moves up through the parents.
     */
    public NodeRoot findAncestorNodeRoot(Class<? extends NodeRoot>... classes) {
        for (NodeRoot p = this; p != null; p = p.parent()) {
            for (Class<? extends NodeRoot> c: classes) {
                if (c.isInstance(p)) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Nearest comment child before the index, with the index clamped to the size; null if there is
     * none.
     */
    NodeComment findPreviousNodeComment(int index) {
        NodeComment ins_node = null;
        int i = index;
        if (i > nodes.size())
            i = nodes.size();
        while (i-- > 0) {
            if (nodes.get(i) instanceof NodeComment) {
                ins_node = (NodeComment) nodes.get(i);
                break;
            }
        }
        return ins_node;
    }

    /**
     * Finds the job object that a comment at this index belongs to: the next child that is not a
     * comment and has a job object. A negative index gives null.
     */
    JobObject findCommentAnchor(int index) {
        if (index < 0)
            return null;
        Node next_node = null;
        for (int i = index; i < nodes.size(); i++) {
            if (!(nodes.get(i) instanceof NodeComment) && nodes.get(i).getJobObject() != null) {
                next_node = nodes.get(i);
                break;
            }
        }
        // A child without direct leaves is entered from its first child. If nothing is found
        // inside it, the search comes back to this node after that child.
        if (next_node != null) {
            // Проверяем, есть ли в этой ноде листики. Пустые ноды (для групп) пропускаем
            if ((next_node instanceof NodeRoot) && (!((NodeRoot) next_node).hasLeafs()))
                return ((NodeRoot) next_node).findCommentAnchor(0);
            return next_node.getJobObject();
        } else if (parent != null) {
            // Continues in the parent just after this node. If this node is not in the parent's
            // list, indexOf gives -1 and the scan starts over at 0.
            return parent.findCommentAnchor(parent.nodes.indexOf(this) + 1);
        }
        return null;
    }

    /**
     * Same walk as findCommentAnchor, but it returns the owning node instead of its job object.
     */
    Node findCommentOwner(int index) {
        if (index < 0)
            return null;
        Node next_node = null;
        for (int i = index; i < nodes.size(); i++) {
            if (!(nodes.get(i) instanceof NodeComment) && nodes.get(i).getJobObject() != null) {
                next_node = nodes.get(i);
                break;
            }
        }
        if (next_node != null) {

            // Проверяем, есть ли в этой ноде листики. Пустые ноды (для групп) пропускаем
            if ((next_node instanceof NodeRoot) && (!((NodeRoot) next_node).hasLeafs()))
                return ((NodeRoot) next_node).findCommentOwner(0);
            return next_node;
        } else if (parent != null) {
            return parent.findCommentOwner(parent.nodes.indexOf(this) + 1);
        }
        return null;
    }

    /**
     * Checks direct children only; loop begin and end markers count as leaves here even though the
     * check treats them apart from NodeLeaf.
     */
    boolean hasLeafs() {
        boolean has_leafs = false;
        for (Node chnod: nodes) {
            if (chnod instanceof NodeLeaf || chnod instanceof NodeLoopBegin || chnod instanceof NodeLoopEnd) {
                has_leafs = true;
                break;
            }
        }
        return has_leafs;
    }

    /**
     * Removes the node from this loop, then moves all remaining children to the end of the nearest
     * NodeLoop that comes before this one in the root's list. When there is no such loop, the
     * children are spliced into the root where this loop stands. Finally the loop is removed from
     * the root, and its former index is returned. A root must be set.
     */
    public int joinCurrentLoopToPrevious(Node node) {
        remove(node);
        // Находим предыдущий цикл
        NodeLoop prev_loop = null;
        // Only NodeLoop entries are considered, and the scan stops at this node, so prev_loop is
        // the closest loop above it.
        for (Node prev_node: root.nodes) {
            if (!(prev_node instanceof NodeLoop))
                continue;
            if (prev_node == this)
                break;
            else
                prev_loop = (NodeLoop) prev_node;
        }
        if (prev_loop != null) {
            // В предыдущий цикл переносятся все дочерние элементы текущего цикла

            ArrayList <Node> to_remove = new ArrayList<>(nodes.size());
            to_remove.addAll(nodes);
            for (Node int_node: to_remove) {
                remove(int_node, true);
                prev_loop.add(int_node, true);
            }

         } else {
            // Нет предыдущего цикла, значит, весь текущий цикл перемещается наверх, под текущим уровнем

            ArrayList <Node> to_remove = new ArrayList<>(nodes.size());
            to_remove.addAll(nodes);
            // The index grows with each insert to keep the children in order. Example: this at 3
            // with two children puts them at 3 and 4 and pushes this loop to 5, which root.remove
            // then drops.
            int index = root.nodes.indexOf(this);
            for (Node int_node: to_remove) {
                remove(int_node, true);
                root.add(int_node, index++, true);
            }
        }
        // Удаляем текущий цикл
        return root.remove(this, true);
    }

    /**
     * Creates a loop right after this one in the root, with the given node first. The following
     * children, from node_index up to the next nested loop or PROCS node, are moved into it. The
     * method always returns true.
     */
    public boolean splitCurrentLoopFromNode(Node node, int node_index) {
        int loop_index = root.nodes.indexOf(this);
        loop_index++;

        // Создаём новый цикл
        NodeLoop new_loop = new NodeLoop(root);
        // The node is added before the new loop is placed under the root.
        new_loop.add(node);
        root.add(new_loop, loop_index);

        ArrayList <Node> to_remove = new ArrayList<>(nodes.size());
        // В новый цикл переносятся все дочерние элементы после указанного до конца цикла
        for (int i = node_index; i < nodes.size(); i++) {
            Node inode = nodes.get(i);
            // Collection stops at the first nested loop or PROCS node, so those and everything
            // after them stay in this loop.
            if (inode instanceof NodeLoop || inode instanceof NodeProcs)
                break;
            to_remove.add(inode);
        }
        for (Node int_node: to_remove) {
            remove(int_node, true);
            new_loop.add(int_node, true);
        }
        return true;
    }

    public int findPreviousNodeIndex(int lineIndex) {
        int retval = -1;
        for (Node node: nodes) {
            if (node instanceof NodeRoot && node.getStopLine() < lineIndex)
                retval = nodes.indexOf(node);
        }
        return retval;
    }

    /**
     * Rebuilds source text from the sorted leaves: line gaps become newlines and column gaps
     * become spaces. No leaves give an empty string.
     */
    public String getText() {
        StringBuilder result_str = new StringBuilder();
        List<NodeLeaf> leafs = new ArrayList<>();
        getLeafs(leafs);
        sortLeafs(leafs);
        int cur_pos = 0;
        int cur_line = -1;
        for (NodeLeaf leaf : leafs) {
            // The first leaf fixes the starting line, so the text never begins with blank lines.
            if (cur_line == -1)
                cur_line = leaf.getStartLine();
            for (int i = cur_line; i < leaf.getStartLine(); i++) {
                result_str.append("\n");
                cur_pos = 0;
            }
            // After a line change cur_pos is 0, so only a leaf that overlaps an earlier leaf on
            // the same line is skipped.
            if (leaf.getStartPosition() < cur_pos) {
                continue;
            }
            // Pads from the previous stop column. Example: a leaf stopping at column 4 followed by
            // one starting at column 6 on the same line gives two spaces.
            for (int i = cur_pos; i < leaf.getStartPosition(); i++) {
                result_str.append(" ");
            }
            result_str.append(leaf.getGSLValue());
            cur_pos = leaf.getStopPosition();
            cur_line = leaf.getStopLine();
        }
        return result_str.toString();
    }

    /**
     * Orders leaves by start line, then start column. List.sort is stable, so leaves with equal
     * positions keep their tree order.
     */
    public void sortLeafs(List<NodeLeaf> leafs) {
        leafs.sort((o1, o2) -> {
            if (o1.getStartLine() < o2.getStartLine())
                return -1;
            if (o1.getStartLine() > o2.getStartLine())
                return 1;
            return Integer.compare(o1.getStartPosition(), o2.getStartPosition());
        });
    }

    /**
     * Sorts the argument, not this node's children, because the parameter shadows the field with
     * the same name.
     */
    public void sortRoots(List<Node> nodes) {
        nodes.sort((node1, node2) -> {
            if (node1.getStartLine() < node2.getStartLine())
                return -1;
            if (node1.getStartLine() > node2.getStartLine())
                return 1;
            return Integer.compare(node1.getStartPosition(), node2.getStartPosition());
        });
    }

    /**
     * Rebuilds the full text each time, so it costs a collect and a sort on every call.
     */
    public String toString() {
        return getText();
    }

    /**
     * Returns false here for any input.
     */
    public boolean replace(Node node_for_remove, Node node_for_insert) {
        return false;
    }

    /**
     * Merges a newly parsed instruction into an existing one. Patches take the new path, name and
     * node. Modules must match in descriptor, auxiliary buffer count and group count, and then are
     * updated piece by piece. A false return can leave the pieces handled before it already
     * updated.
     */
    protected boolean replaceInstruction(JobInstruction instr_for_remove, JobInstruction instr_for_insert) {
        if (instr_for_remove instanceof JobPatch && instr_for_insert instanceof JobPatch) {
            JobPatch patch_for_remove = (JobPatch) instr_for_remove;
            JobPatch patch_for_insert = (JobPatch) instr_for_insert;
            patch_for_remove.setPathAndName(patch_for_insert.getPath(), patch_for_insert.getName());
            // When the patched flag differs, the existing patch is turned into its inverse through
            // FlowOperations rather than by copying the flag.
            if (patch_for_remove.isPatched() != patch_for_insert.isPatched())
                FlowOperations.replacePatchWithInverse(patch_for_remove);
            patch_for_remove.setNode(patch_for_insert.getNode());
            return true;
        } else if (instr_for_remove instanceof JobModule && instr_for_insert instanceof JobModule) {
            JobModule mod_for_remove = (JobModule) instr_for_remove;
            JobModule mod_for_insert = (JobModule) instr_for_insert;
            // The module descriptor is compared by reference, so two equal but separate descriptor
            // objects count as a mismatch.
            if (mod_for_remove.getDtModule() != mod_for_insert.getDtModule() ||
                    mod_for_remove.getAuxiliaryBuffers().size() != mod_for_insert.getAuxiliaryBuffers().size() ||
                    mod_for_remove.getGroups().size() != mod_for_insert.getGroups().size()
            )
                return false;
            if (!replaceBuffer(mod_for_remove.getInput(), mod_for_insert.getInput()))
                return false;
            if (!replaceBuffer(mod_for_remove.getOutput(), mod_for_insert.getOutput()))
                return false;
            if (!replaceOptions(mod_for_remove, mod_for_insert))
                return false;
            if (!replaceSwitches(mod_for_remove, mod_for_insert))
                return false;
            for (int i = 0; i < mod_for_remove.getAuxiliaryBuffers().size(); i++) {
                if (!replaceBuffer(mod_for_remove.getAuxiliaryBuffers().get(i), mod_for_insert.getAuxiliaryBuffers().get(i)))
                    return false;
            }
            for (int i = 0; i < mod_for_remove.getGroups().size(); i++) {
                JobGroup group_for_remove = mod_for_remove.getGroups().get(i);
                JobGroup group_for_insert = mod_for_insert.getGroups().get(i);
                if (!replaceGroup(group_for_remove, group_for_insert))
                    return false;
            }
            // Both module nodes are expected to be NodeModule; any other node type throws
            // ClassCastException at this cast.
            List<JobCommentBox> remove_comments = ((NodeModule)mod_for_remove.getNode()).getModulesComments();
            List<JobCommentBox> insert_comments = ((NodeModule)mod_for_insert.getNode()).getModulesComments();
            if (remove_comments.size() != insert_comments.size())
                return false;
            for (int j = 0; j < remove_comments.size(); j++) {
                JobCommentBox comment_for_remove = remove_comments.get(j);
                JobCommentBox comment_for_insert = insert_comments.get(j);
                if (!replaceComment(comment_for_remove, comment_for_insert))
                    return false;
            }
            // The matrix flow control group is merged only when both sides enable it; a difference
            // in the enabled state is ignored.
            if (mod_for_remove.isMatrixFlowControlEnabled() && mod_for_insert.isMatrixFlowControlEnabled()) {
                if (!replaceGroup(mod_for_remove.getMatrixFlowControl(), mod_for_insert.getMatrixFlowControl()))
                    return false;
            }
            // The node link is moved only after every part has merged, so the existing module
            // points at the new tree only on success.
            mod_for_remove.setNode(mod_for_insert.getNode());
            return true;
        }
        return false;
    }

    /**
     * Buffer types must be identical for the merge to go ahead. The value is copied only when
     * equals reports a difference, and the node link is always taken from the new buffer.
     */
    private boolean replaceBuffer(JobBufferable buffer_for_remove, JobBufferable buffer_for_insert) {
        if (buffer_for_remove.getType() != buffer_for_insert.getType())
            return false;
        if (!buffer_for_remove.getValue().equals(buffer_for_insert.getValue()))
            buffer_for_remove.setValue(buffer_for_insert.getValue());
        buffer_for_remove.setNode(buffer_for_insert.getNode());
        return true;
    }

    /**
     * Only library numbers are copied; every other instruction passes unchanged, and the result is
     * always true.
     */
    private boolean replaceOptions(JobInstruction instr_for_remove, JobInstruction instr_for_insert) {
        if (instr_for_remove instanceof JobLibrary && instr_for_insert instanceof JobLibrary) {
            JobLibrary lib_for_remove = (JobLibrary) instr_for_remove;
            JobLibrary lib_for_insert = (JobLibrary) instr_for_insert;
            if (lib_for_remove.getNumber() != lib_for_insert.getNumber())
                lib_for_remove.setNumber(lib_for_insert.getNumber());
        }
        return true;
    }

    /**
     * Switch counts must match. Values are compared with != and copied pairwise by position.
     */
    private boolean replaceSwitches(JobInstruction instr_for_remove, JobInstruction instr_for_insert) {
        if (instr_for_remove instanceof JobModule && instr_for_insert instanceof JobModule) {
            JobModule mod_for_remove = (JobModule) instr_for_remove;
            JobModule mod_for_insert = (JobModule) instr_for_insert;
            if (mod_for_remove.getSwitches().size() != mod_for_insert.getSwitches().size())
                return false;
            for (int i = 0; i < mod_for_remove.getSwitches().size(); i++) {
                JobSwitch sw_for_remove = mod_for_remove.getSwitches().get(i);
                JobSwitch sw_for_insert = mod_for_insert.getSwitches().get(i);
                if (sw_for_remove.getValue() != sw_for_insert.getValue())
                    sw_for_remove.setValue(sw_for_insert.getValue());
            }
        }
        return true;
    }

    /**
     * Recursive merge: descriptors must be the same object, and occurrence and child counts must
     * match at every level. Parameters take their value and node, sub-groups recurse, and other
     * values are only checked by descriptor.
     */
    private boolean replaceGroup(JobGroup group_for_remove, JobGroup group_for_insert) {
        if (group_for_remove.getDtObject() != group_for_insert.getDtObject())
            return false;
        if (group_for_remove.getOccurences().size() != group_for_insert.getOccurences().size())
            return false;
        for (int i = 0; i < group_for_remove.getOccurences().size(); i++) {
            JobOccurence occ_for_remove = group_for_remove.getOccurences().get(i);
            JobOccurence occ_for_insert = group_for_insert.getOccurences().get(i);
            if (occ_for_remove.getChildren().size() != occ_for_insert.getChildren().size())
                return false;
            for (int j = 0; j < occ_for_remove.getChildren().size(); j++) {
                JobValue val_for_remove = occ_for_remove.getChildren().get(j);
                JobValue val_for_insert = occ_for_insert.getChildren().get(j);
                if (val_for_remove.getDtObject() != val_for_insert.getDtObject())
                    return false;
                // The insert side is cast on the grounds that a matching descriptor implies the
                // same value class.
                if (val_for_remove instanceof JobParameter) {
                    JobParameter par_for_remove = (JobParameter) val_for_remove;
                    JobParameter par_for_insert = (JobParameter) val_for_insert;
                    if (!par_for_remove.getValue().equals(par_for_insert.getValue()))
                        par_for_remove.setValue(par_for_insert.getValue());
                    par_for_remove.setNode(par_for_insert.getNode());
                } else if (val_for_remove instanceof JobGroup) {
                    JobGroup sub_group_for_remove = (JobGroup) val_for_remove;
                    JobGroup sub_group_for_insert = (JobGroup) val_for_insert;
                    if (!replaceGroup(sub_group_for_remove, sub_group_for_insert))
                        return false;
                }
            }

        }
        // Runs only after all occurrences merged, like the node move for modules.
        group_for_remove.setNode(group_for_insert.getNode());
        return true;
    }

    /**
     * Copies the text only when it differs, always takes the new node, and returns true.
     */
    protected boolean replaceComment(JobCommentBox comment_for_remove, JobCommentBox comment_for_insert) {
        if (!comment_for_insert.getText().equals(comment_for_remove.getText()))
            comment_for_remove.setText(comment_for_insert.getText(), true);
        comment_for_remove.setNode(comment_for_insert.getNode());
        return true;
    }

    /**
     * Same pattern for scripts: the value is copied on difference, the node is always taken, and
     * the result is true.
     */
    protected boolean replaceMasproScript(JobMasproScript script_for_remove, JobMasproScript script_for_insert) {
        if (!script_for_insert.getValue().equals(script_for_remove.getValue()))
            script_for_remove.setValue(script_for_insert.getValue());
        script_for_remove.setNode(script_for_insert.getNode());
        return true;
    }

    /**
     * Same pattern for PROCS instructions.
     */
    protected boolean replacePROCSInstruction(JobPROCSInstruction instr_for_remove, JobPROCSInstruction instr_for_insert) {
        if (!instr_for_insert.getValue().equals(instr_for_remove.getValue()))
            instr_for_remove.setValue(instr_for_insert.getValue());
        instr_for_remove.setNode(instr_for_insert.getNode());
        return true;
    }

    /**
     * Returns the first leaf in the given list that is an instance of the class; a null list or
     * class gives null.
     */
    public static NodeLeaf find(List<NodeLeaf> leafs, Class<? extends NodeLeaf> c) {
        if (leafs == null || c == null)
            return null;
        for (NodeLeaf leaf : leafs) {
            if (c.isInstance(leaf))
                return leaf;
        }
        return null;
    }

    /**
     * A shift of zero does nothing. Otherwise the caches are cleared first so that later positions
     * come from the shifted leaves.
     */
    @Override
    public void shiftLine(int number) {
        if (number == 0)
            return;
        clearPositions();
        for (Node node : nodes) {
            node.shiftLine(number);
        }
    }

    /**
     * No-argument constructor, as JAXB needs when reading from XML; no parent or root is set.
     */
    public NodeRoot() {
    }

    public void addAssignedParameter(JobParameter assignedParameter) {
        assignedParameters.add(assignedParameter);
    }

    /**
     * Shares the same parameter objects with the other node rather than copies of them, so a later
     * clean here blanks them for both nodes.
     */
    public void addAllAssignedParameters(NodeRoot node) {
        assignedParameters.addAll(node.assignedParameters);
    }

    /**
     * Sets every recorded parameter's value to an empty string and then forgets them.
     */
    public void cleanAssignedParameters() {
        for (JobParameter matched_parameter : assignedParameters) {
            matched_parameter.setValue("");
        }
        assignedParameters.clear();
    }

    /**
     * Forgets the recorded parameters without changing their values, unlike
     * cleanAssignedParameters.
     */
    public void initAssignedParameters() {
        assignedParameters.clear();
    }

    /**
     * Delegates to count with NodeUnknownParameter.
     */
    public int getUnrecognised() {
        return count(NodeUnknownParameter.class);
    }

    /**
     * Halved by integer division for text-only nodes. Example: 7 parameter nodes count as 3.
     */
    public int getRecognised() {
        return count(NodeParameter.class)/(isTextOnlyBased()?2:1);
    }

    /**
     * Returns false here, so getRecognised does not divide.
     */
    public boolean isTextOnlyBased() { return false; }

    public int indexOf(NodeRoot node) {
        return nodes.indexOf(node);
    }

    /**
     * Prints this subtree to standard output, one node per line, with an asterisk when errors
     * exist; children are indented four more spaces.
     */
    @Override
    public void dump(final int indent) {
        // A width of 0 would not form a valid format, so the top level is printed without padding
        // and without line numbers.
        if (indent > 0) {
            System.out.println(String.format("%" + indent + "s"," ") + getClass().getSimpleName() + (hasErrors()?" * ":" ")+getStartLine()+"->"+getStopLine());
        } else {
            System.out.println(getClass().getSimpleName() + (hasErrors()?"*":""));
        }
        for (Node child: nodes) {
            child.dump(indent + 4);
        }
    }
}
