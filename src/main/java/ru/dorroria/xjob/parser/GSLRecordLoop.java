/*
 * Recognises loop-begin and loop-end lines that start at column zero with "* " and builds a
 * NodeLoopBegin or NodeLoopEnd subtree on the parser's tree. Both branches match a keyword from
 * the ModuleNaming lists and turn each trailing word into an error node. The begin branch also
 * reads a loop number and checks its length and position. All matching moves the shared start and
 * stop positions.
 */
package ru.dorroria.xjob.parser;

import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeError;
import ru.dorroria.xjob.parser.tree.NodeInstructionNameLoopBegin;
import ru.dorroria.xjob.parser.tree.NodeInstructionNameLoopEnd;
import ru.dorroria.xjob.parser.tree.NodeLoopBegin;
import ru.dorroria.xjob.parser.tree.NodeLoopEnd;
import ru.dorroria.xjob.parser.tree.NodeLoopNumber;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;
import ru.telbeza.utils.Translator;

class GSLRecordLoop extends GSLRecord {
	GSLRecordLoop(GSLParser parser) {
		super(parser);
	}

	@Override
	public Node match(NodeRoot root) {
		return this.match(root, -1);
	}

	/**
	 * Begin keywords are tried before end keywords, and null means the line is not a loop line.
	 */
	Node match(NodeRoot root, int ignored) {
		if (this.parser.getColumn() != 0)
			return null;
		if (!this.parser.matchString("* ", true, this.start, this.stop))
			return null;
		Node node = null;
		if ((node = this.matchStart()) != null)
			return node;
		if ((node = this.matchStop()) != null)
			return node;
		return node;
	}

	private Node matchStart() {
		// The state built from start before the keyword loop marks where the instruction-name node
		// begins; stop after the match marks where it ends.
		GSLStreamState state = new GSLStreamState(this.start);
		boolean matched = false;
		// The first matching name wins, so list order matters when one name is a prefix of
		// another.
		for (String name : ModuleNaming.startNames()) {
			matched = this.parser.matchString(name, true, this.start, this.stop);
			if (matched)
				break;
		}
		if (!matched)
			return null;
		NodeLoopBegin root = new NodeLoopBegin(this.parser.getTree());
		NodeInstructionNameLoopBegin name = new NodeInstructionNameLoopBegin(root, state, this.stop);
		this.parser.skipWhitespace();
		String parameter = this.parser.matchWord(this.start, this.stop);
		// With no word after the keyword, the error goes on the name node and no number node is
		// created.
		if (parameter == null) {
			name.add(new GSLError(Translator.translateJobEditor("LOOP_NUMBER_MISSING")));
			return root;
		}
		String number = this.parser.getText(this.start, this.stop);
		NodeLoopNumber numberNode = new NodeLoopNumber(root, number, this.start, this.stop);
		// A one-character number may sit at position 19 or 20, and two or three characters must
		// start at 19. For example, "5" at 20 passes but "12" at 20 gets LOOP_NUMBER_OFFSET. Four
		// or more characters get WRONG_LOOP_NUMBER whatever their position.
		if (number.length() == 1) {
			if (this.start.getPosition() != 19 && this.start.getPosition() != 20)
				numberNode.add(new GSLError(Translator.translateJobEditor("LOOP_NUMBER_OFFSET")));
		} else if (number.length() <= 3) {
			if (this.start.getPosition() != 19)
				numberNode.add(new GSLError(Translator.translateJobEditor("LOOP_NUMBER_OFFSET")));
		} else
			numberNode.add(new GSLError(Translator.translateJobEditor("WRONG_LOOP_NUMBER")));
		// Every further word becomes an error node with an empty message.
		while ((parameter = this.parser.matchWord(this.start, this.stop)) != null) {
			NodeError error = new NodeError(root, this.parser.getText(this.start, this.stop), this.start, this.stop);
			error.add(new GSLError(""));
		}
		return root;
	}

	private Node matchStop() {
		GSLStreamState state = new GSLStreamState(this.start);
		boolean matched = false;
		for (String name : ModuleNaming.stopNames()) {
			matched = this.parser.matchString(name, true, this.start, this.stop);
			if (matched)
				break;
		}
		if (!matched)
			return null;
		NodeLoopEnd root = new NodeLoopEnd(this.parser.getTree());
		// End lines take no number, so any word after the keyword is an error.
		new NodeInstructionNameLoopEnd(root, state, this.stop);
		while (this.parser.matchWord(this.start, this.stop) != null) {
			NodeError error = new NodeError(root, this.parser.getText(this.start, this.stop), this.start, this.stop);
			error.add(new GSLError(""));
		}
		return root;
	}
}
