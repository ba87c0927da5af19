/*
 * Recognizes a "**!" marker at column 0 and returns it, together with any whitespace after it, as
 * a NodeInstructionName. The match succeeds only if the line ends right after the marker or
 * whitespace separates the marker from the text that follows. Text glued to the marker is refused,
 * and the stream is rewound.
 */
package ru.dorroria.xjob.parser;

import java.util.List;

import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeInstructionName;
import ru.dorroria.xjob.parser.tree.NodeRoot;

public class GSLRecordCommentedModuleContinuation extends GSLRecord {

	public GSLRecordCommentedModuleContinuation(GSLParser parser) {
		super(parser);
	}

	@Override
	Node match(NodeRoot root) {
		return this.match(root, -1);
	}

	Node match(NodeRoot root, int i) {
		return this.matchCommentedModuleInstruction(this.parser.getTree());
	}

	NodeInstructionName matchCommentedModuleInstruction(NodeRoot root) {
		if (this.parser.getColumn() != 0)
			return null;
		GSLStreamState start_comment = new GSLStreamState(this.parser.getStreamState());
		this.parser.mark();
		if (!this.parser.matchString("**!", true, start, stop)) {
			this.parser.rewind();
			return null;
		}
		this.parser.skipWhitespace();
		// Example: "**!" then end of line matches; "**!  X" matches because skipWhitespace moved
		// the column past 3; "**!X" is refused because the column stays at 3.
		if (!this.parser.isEOL() && this.parser.getColumn() == "**!".length()) {
			this.parser.rewind();
			return null;
		}
		this.parser.clear();
		// The node covers only the marker and the skipped whitespace, not the rest of the line.
		return new NodeInstructionName(root, this.parser.getText(start_comment, this.parser.getStreamState()),
				start_comment, this.parser.getStreamState());
	}

	boolean matchNodesList(List<Node> nodes) {
		// With a null root the node lives only in the caller's list.
		NodeInstructionName commentHeader = matchCommentedModuleInstruction(null);
		if (commentHeader != null) {
			nodes.add(commentHeader);
			return true;
		}
		return false;
	}
}
