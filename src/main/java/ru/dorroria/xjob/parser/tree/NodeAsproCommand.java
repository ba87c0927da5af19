/*
 * Typed node for a maspro command; the constants START, STOP and BLOCK name its type codes. Its
 * presence under a NodeAspro makes that block a condition, and copies duplicate the stream
 * positions so moving one span never moves the other.
 */
package ru.dorroria.xjob.parser.tree;

import javax.xml.bind.annotation.XmlRootElement;

import ru.dorroria.xjob.parser.GSLStreamState;

/**
 * Class NodeAsproCommand.
 *
 */
@XmlRootElement(name = "nodeasprocmd")
public class NodeAsproCommand extends NodeTypified {
    public static final int START = 0;
    public static final int STOP = 1;
    public static final int BLOCK = 2;

    public NodeAsproCommand() {
    }

    public NodeAsproCommand(NodeRoot parent, int type, String value, GSLStreamState start, GSLStreamState stop) {
        super(parent, type, value, start, stop);
    }

    @Override
    public Node getCopy() {
        return new NodeAsproCommand(parent, type, value, new GSLStreamState(start), new GSLStreamState(stop));
    }
}
