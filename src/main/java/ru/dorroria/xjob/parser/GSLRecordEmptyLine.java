/*
 * Matches a line that holds only whitespace from column 0 to its end. It returns a NodeEmpty under
 * the parser's tree that holds a NodeEmptyLine with that whitespace as its text.
 */
package ru.dorroria.xjob.parser;

import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeEmpty;
import ru.dorroria.xjob.parser.tree.NodeEmptyLine;
import ru.dorroria.xjob.parser.tree.NodeRoot;

public class GSLRecordEmptyLine extends GSLRecord {

	GSLRecordEmptyLine(GSLParser parser) {
		super(parser);
	}

	@Override
	public Node match(NodeRoot root) {
		if (this.parser.getColumn() != 0)
			return null;
		GSLStreamState start = new GSLStreamState(this.parser.getStreamState());
		this.parser.skipWhitespace();
		if (!this.parser.isEOL())
			return null;
		NodeEmpty nodeEmpty = new NodeEmpty(this.parser.getTree());
		// The line node is attached through its parent argument, so no reference to it is kept
		// here.
		new NodeEmptyLine(nodeEmpty, this.parser.getText(start, this.parser.getStreamState()), start,
				this.parser.getStreamState());
		return nodeEmpty;
	}
}
