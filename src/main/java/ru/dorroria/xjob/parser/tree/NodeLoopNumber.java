/*
 * Keeps a loop's number as text in a leaf placed at column 19 of its line, and converts it to and
 * from a short.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.parser.GSLStreamState;

public class NodeLoopNumber extends NodeLeaf {

    public NodeLoopNumber() {
    }

    public NodeLoopNumber(NodeRoot parent, String value, GSLStreamState start, GSLStreamState stop) {
        super(parent, value, start, stop);
    }

    NodeLoopNumber(NodeLoopBegin parent, int line, int number) {
        super(parent, Integer.toString(number), null, null, false);
        start = new GSLStreamState(line, 19);
        stop = new GSLStreamState(line, 19 + value.length());
        parent.add(this);
    }

    short getNumber() {
        int integer;
        try {
            // Text that is not an integer yields 0, and the cast keeps only the low 16 bits, so
            // 70000 becomes 4464.
            integer = Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            integer = 0;
        }
        return (short) integer;
    }

    void setNumber(Short number) {
        String newValue = number.toString();
        if (newValue.equals(value)) {
            return;
        }
        // A value of equal length fits the existing span, so start and stop stay put. Otherwise
        // the span is rebuilt from column 19; changing 5 to 12 moves stop from 20 to 21.
        if (newValue.length() == value.length()) {
            value = newValue;
            return;
        }
        start = new GSLStreamState(start.getLine(), 19);
        stop = new GSLStreamState(stop.getLine(), 19 + newValue.length());
        value = newValue;
    }

    @Override
    public Node getCopy() {
        return new NodeLoopNumber(parent, value, new GSLStreamState(start), new GSLStreamState(stop));
    }
}
