/*
 * An abstract, package-private leaf base that attaches an integer type code to a NodeLeaf. Every
 * constructor first forwards to the matching NodeLeaf constructor and only then stores the type,
 * which type() returns; the shorter constructors leave start and stop null and pass false for add.
 */
package ru.dorroria.xjob.parser.tree;

import javax.xml.bind.annotation.XmlAttribute;

import ru.dorroria.xjob.parser.GSLStreamState;

abstract class NodeTypified extends NodeLeaf {
    /**
     * Required as an XML attribute when the tree is bound through JAXB; the no-argument
     * constructor leaves it at 0 until unmarshalling fills it in.
     */
    @XmlAttribute(required = true)
    protected int type;
    
    /**
     * Never use this constructor
     */
    NodeTypified() {
        super();
    }
    
    NodeTypified(NodeRoot parent, int type, String value, GSLStreamState start, GSLStreamState stop) {
        super(parent, value, start, stop);
        this.type = type;
    }
    
    NodeTypified(NodeRoot parent, int type, String value, GSLStreamState start, GSLStreamState stop, boolean add) {
        super(parent, value, start, stop, add);
        this.type = type;
    }

    /**
     * Never use this constructor
     */
    NodeTypified(NodeRoot parent, int type) {
        // Creates a leaf with no value and null start and stop positions, with add false, keeping
        // only the parent and the type.
        super(parent, null, null, null, false);
        this.type = type;
    }

    /**
     * Never use this constructor
     */
    NodeTypified(NodeRoot parent, int type, String value) {
        // Same as the two-argument form but keeps the given value; positions are still null.
        super(parent, value, null, null, false);
        this.type = type;
    }
    
    public int type() {
        return type;
    }
}
