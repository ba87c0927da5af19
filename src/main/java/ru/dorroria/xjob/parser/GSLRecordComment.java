/*
 * Recognizes runs of consecutive comment lines that start with "**" at column 0 and groups them
 * into one NodeComment. matchComment loops over lines and calls matchCommentLine for each one. A
 * line is refused if it starts with "**!" or Editor.OPTION, or if its first word after "**" and
 * whitespace is one of the listed names; this leaves those lines for other records. Each line is
 * tried between parser mark and rewind or clear, so a refused line leaves the stream at its start.
 */
package ru.dorroria.xjob.parser;

import java.util.ArrayList;
import java.util.List;

import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeComment;
import ru.dorroria.xjob.parser.tree.NodeCommentLine;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.dorroria.xjob.visualizers.text.Editor;

class GSLRecordComment extends GSLRecord {
	/**
	 * A "**" line whose text after the whitespace begins with any of these words is refused as a
	 * comment.
	 */
	protected List<String> names = new ArrayList<String>();

	GSLRecordComment(GSLParser parser) {
		super(parser);
		names.add("GVRPA@");
		names.add("GVRAX@");
		names.add("GVRXC@");
		names.add("GVRPX@");
		names.add("GVRPP@");
		names.add("GVRPRINT");
		names.add("LEVEL");
		names.add("PATCH");
		names.add("UNPATCH");
		names.add("PLIST");
		names.add("PLISTEND");
	}

	@Override
	public Node match(NodeRoot root) {
		return this.match(root, -1);
	}

	/**
	 * The root and index arguments are ignored; the parser's tree is always the parent.
	 */
	Node match(NodeRoot root, int i) {
		return this.matchComment(this.parser.getTree());
	}

	Node matchComment(NodeRoot root) {
		if (this.parser.getColumn() != 0)
			return null;
		NodeComment comment = null;
		while (!this.parser.isEOD()) {
			this.parser.mark();
			// A line end that cannot be consumed ends the block, and the stream is restored to the
			// mark.
			if (this.parser.isEOL() && !this.parser.consume()) {
				this.parser.rewind();
				break;
			}
			NodeCommentLine comment_line = this.matchCommentLine(comment);
			if (comment_line == null) {
				this.parser.rewind();
				break;
			}
			// The first line is attached to the new block through setParent; each later line goes
			// in through add.
			if (comment == null) {
				comment = new NodeComment(root);
				comment_line.setParent(comment);
			} else
				comment.add(comment_line);
			// Dropping the mark once a line is accepted means a later rewind only goes back to the
			// start of the next line.
			this.parser.clear();
		}
		return comment;
	}

	NodeCommentLine matchCommentLine(NodeRoot root) {
		if (this.parser.getColumn() != 0)
			return null;
		GSLStreamState start_comment = new GSLStreamState(this.parser.getStreamState());
		this.parser.mark();
		if (this.parser.matchString("**!", true, start, stop)
				|| this.parser.matchString(Editor.OPTION, true, start, stop)) {
			this.parser.rewind();
			return null;
		}
		this.parser.clear();
		if (!this.parser.matchString("**", true, start, stop))
			return null;
		this.parser.skipWhitespace();
		// Returns null here without rewinding; matchComment's rewind restores the line start.
		for (String name : names) {
			if (this.parser.matchString(name, false, start, stop))
				return null;
		}
		while (!this.parser.isEOL()) {
			this.parser.consume();
		}
		// The text runs from column 0, so it includes the "**" prefix.
		return new NodeCommentLine(root, this.parser.getText(start_comment, this.parser.getStreamState()), start_comment,
				this.parser.getStreamState());
	}

	boolean matchNodesList(List<Node> nodes) {
		// The block is built with a null root and is only appended to the caller's list.
		NodeComment comment = (NodeComment) this.matchComment(null);
		if (comment != null) {
			nodes.add(comment);
			return true;
		}
		return false;
	}
}
