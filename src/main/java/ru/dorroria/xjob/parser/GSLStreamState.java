/*
 * Holds a cursor position in the GSL text as a line number and a position, bound to XML attributes
 * through JAXB field access. Parser code creates and compares these to mark where nodes and
 * matched strings start and stop.
 */
package ru.dorroria.xjob.parser;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Класс положения курсора в потоке.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "state", namespace = "ru.dorroria.xjob.parser")
public class GSLStreamState {
    /** Номер текущей позиции курсора в потоке ( значение кода GSL ) */
    @XmlAttribute(required = true)
    int position = 0;
    /** Номер текущей строки в потоке ( значение кода GSL ) */
    @XmlAttribute(required = true)
    int line = 0;

    public GSLStreamState() {}

    public GSLStreamState(int line, int position) {
        this.line = line;
        this.position = position;
    }

    public GSLStreamState(GSLStreamState state) {
        if (state != null) {
            this.position = state.position;
            this.line = state.line;
        }
    }

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setState(int line, int position) {
        this.line = line;
        this.position = position;
    }

    /**
     * Equal when line and position both match; null is never equal.
     */
    public boolean equals(GSLStreamState state) {
        if (state == null) return false;
        return ((state.line == line) && (state.position == position));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + "Line = "+ line + "; Position = " + position + "]";
    }
}
