/*
 * Describes how a named GSL syntax element is shown, by its colour and font, together with the
 * text span of a node and error and warning flags. Instances are copied with the copy constructor,
 * given a span by setNode, and turned into identifiers with getID.
 */
package ru.dorroria.xjob.parser;

import java.awt.Color;
import java.awt.Font;

import ru.dorroria.xjob.parser.tree.Node;

/**
 * Данный класс описывает атрибут синтаксиса GSL, такой как
 * имя правила, цвет и шрйт по умаолчанию, состояние ошибки.
 *
 */
public class GSLSyntaxAttribute {
	public String name;
	public Color color;
	public Font font;
        public int startLine;
        public int startPos;
        public int stopLine;
        public int stopPos;
        public boolean error;
        public boolean warning;

        GSLSyntaxAttribute(String name) {
            this.name = name;
            this.color = Color.BLACK;
            // Defaults are black text in a plain 13-point monospaced font; the span and flags stay
            // zero and false.
            this.font = new Font("Monospaced", Font.PLAIN, 13);
        }

        GSLSyntaxAttribute(GSLSyntaxAttribute other) {
            // Copies every field; colour and font are shared references, not new objects.
            this.name = other.name;
            this.color = other.color;
            this.font = other.font;
            this.startLine = other.startLine;
            this.startPos = other.startPos;
            this.stopLine = other.stopLine;
            this.stopPos = other.stopPos;
            this.error = other.error;
            this.warning = other.warning;
        }

        void setNode(Node node) {
            // A null node leaves the span unchanged.
            if (node == null) return;
            startLine = node.getStartLine();
            startPos = node.getStartPosition();
            stopLine = node.getStopLine();
            stopPos = node.getStopPosition();
        }

        public static String getID(GSLSyntaxAttribute attribute, String postfix) {
            String id;
            if (attribute == null) return null;
            if (attribute.name == null) return null;
            // Spaces become underscores, and an optional postfix is appended after one more
            // underscore, so "Left part" with "err" gives "Left_part_err". A null attribute or
            // name yields null.
            id = attribute.name.replaceAll(" ", "_");
            if (postfix != null) id = id + "_" + postfix;
            return id;
        }
}
