/*
 * Value node for a maspro register, defining only constructors over NodeValue's text and start and
 * stop positions.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.parser.GSLStreamState;

public class NodeAsproRegister extends NodeValue {

    public NodeAsproRegister() {
    }

    public NodeAsproRegister(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop) {
        super(parent, value, start, stop);
    }
}
