/*
 * Abstract base of the parse tree. Each node keeps links to its enclosing job root and its parent
 * container, lazily created error and warning lists, an XML id and a delete flag. Subclasses
 * supply positions, copying, leaf collection and the linked job object. The recursive helpers
 * count and findAll walk down through NodeRoot children, while hasParent walks up through parent
 * links.
 */
package ru.dorroria.xjob.parser.tree;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.parser.GSLError;
import ru.dorroria.xjob.parser.GSLWarning;

/**
 * Fields are bound directly for XML; root, parent, idseq and deleted are marked transient, so of
 * this class only errors, warnings and id are written.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "node")
public abstract class Node {
    @XmlTransient
    protected NodeJob root;
    @XmlTransient
    protected NodeRoot parent;
    @XmlElement(name = "errors", namespace = "ru.dorroria.xjob.parser")
    protected List<GSLError> errors;
    @XmlElement(name = "warnings", namespace = "ru.dorroria.xjob.parser")
    protected List<GSLWarning> warnings;
    @XmlTransient
    protected static int idseq = 1;
    @XmlAttribute(name = "id")
    @XmlID
    String id = null;
    @XmlTransient
    protected boolean deleted;

    public Node() {
    }

    public Node(NodeRoot parent) {
        this.parent = parent;
    }

    String getId() {
        return id;
    }

    public void setId(String _id) {
        id = _id;
    }

    public void generateID() {
        // Example: with idseq at 5, id becomes Nd5 and the counter moves to 6.
        id = "Nd" + idseq++;
    }

    /**
     * Routes by runtime type: a GSLWarning goes to the warning list, any other error to the error
     * list.
     */
    public void add(GSLError err) {
        if (err instanceof GSLWarning) {
            addWarning((GSLWarning) err);
        } else {
            addError(err);
        }
    }

    /**
     * Does not assign the field itself; it calls the new parent's add with its current child count
     * as index, appending at the end, and a null argument throws NullPointerException.
     */
    public void setParent(NodeRoot parent) {
        parent.add(this, parent.nodes.size());
    }

    public abstract int getStartLine();

    public abstract int getStartPosition();

    public abstract int getStopLine();

    public abstract int getStopPosition();

    abstract void setRoot(NodeJob root);

    public abstract void shiftLine(int quantity);

    protected abstract void getLeafs(List<NodeLeaf> list);

    public abstract Node getCopy();

    public abstract JobObject getJobObject();

    public abstract void setJobObject(JobObject jobObject);

    boolean isRoot() {
        return this instanceof NodeRoot;
    }

    boolean isLeaf() {
        return this instanceof NodeLeaf;
    }

    public NodeJob root() {
        return root;
    }

    public NodeRoot parent() {
        return parent;
    }

    /**
     * Depth-first tally: counts this node if it is an instance of cn, so subclasses match too,
     * then adds the counts of all children when this is a NodeRoot.
     */
    protected int count(Class<? extends Node> cn) {
        int count = 0;
        if (cn.isInstance(this)) {
            ++count;
        }
        if (this instanceof NodeRoot) {
            for (Node node : ((NodeRoot) this).nodes) {
                count += node.count(cn);
            }
        }
        return count;
    }

    /**
     * Results come in pre-order: this node first, then each child's matches in child order; a new
     * list is built at every level.
     */
    public List<Node> findAll(Class<? extends Node> cn) {
        List<Node> nodes = new ArrayList<Node>();
        if (cn.isInstance(this)) {
            nodes.add(this);
        }
        if (this instanceof NodeRoot) {
            for (Node node : ((NodeRoot) this).nodes) {
                nodes.addAll(node.findAll(cn));
            }
        }
        return nodes;
    }

    private void addWarning(GSLWarning warning) {
        if (warnings == null) {
            warnings = new ArrayList<GSLWarning>();
        }
        warnings.add(warning);
    }

    private void addError(GSLError error) {
        if (errors == null) {
            errors = new ArrayList<GSLError>();
        }
        errors.add(error);
    }

    public boolean hasErrors() {
        return errors != null && errors.size() > 0;
    }

    public boolean hasWarnings() {
        return warnings != null && warnings.size() > 0;
    }

    /**
     * Lists are created on first add, so this and getWarnings return null until then; hasErrors
     * and hasWarnings are the empty-safe checks.
     */
    public List<GSLError> getErrors() {
        return errors;
    }

    public List<GSLWarning> getWarnings() {
        return warnings;
    }

    /**
     * Wires this node to the given object: a NodeRoot adopts it through assign, a JobObject
     * records it as its node, and any other type is ignored.
     */
    public void doAfterLoad(Object ob) {
        if (ob instanceof NodeRoot) {
            ((NodeRoot) ob).assign(this);
        } else if (ob instanceof JobObject) {
            ((JobObject) ob).setNode(this);
        }
    }

    /**
     * Also true when the argument is this node itself; otherwise climbs parent links until a
     * match, and a null argument or reaching a node with no parent gives false.
     */
    public boolean hasParent(Node parent) {
        if (parent == null) {
            return false;
        }
        if (this == parent) {
            return true;
        }
        if (this.parent == null) {
            return false;
        }
        return this.parent.hasParent(parent);
    }

    public abstract void dump(int level);

    public abstract void clearPositions();

    /**
     * Only flags the node; it stays in its parent's child list.
     */
    public void markForDelete() {
        deleted = true;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
