/*
 * Matches a main-buffer parameter into a NodeMainBuffer. A code with a right part that is not a
 * delimiter takes everything up to that right part as the value. Otherwise the value is a run of
 * digits and upper-case letters ending at the delimiter or at the first other character, and
 * without a left part it must begin at a fixed column. The right side then needs the right part if
 * any, plus a delimiter, the end of line or the parent's right part.
 */
package ru.dorroria.xjob.parser;

import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.dict.DtParMainBuffer;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.dict.GSLCode;
import ru.dorroria.xjob.parser.tree.NodeLeftPart;
import ru.dorroria.xjob.parser.tree.NodeMainBuffer;
import ru.dorroria.xjob.parser.tree.NodeRightPart;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.dorroria.xjob.parser.tree.NodeValue;

class GSLRuleMainBuffer extends GSLRuleCommon {
	GSLRuleMainBuffer(GSLRule parent, GSLCode code, GSLParser parser, DtParMainBuffer auxBuffer, String delimiter) {
		super(parent, code, parser, auxBuffer, delimiter);
	}

	@Override
	protected boolean check() {
		return true;
	}

	@Override
	protected boolean matchLeft() {
		if (!this.code.hasLeft())
			return true;
		if (!this.parser.matchString(this.code.left(), true, this.start, this.stop))
			return false;
		new NodeLeftPart(this.node, this.code.left(), this.start, this.stop);
		return true;
	}

	@Override
	protected boolean matchValue() {
		// Text from the current position to the first match of the right part becomes the value,
		// and the right part node is created here as well; reaching the end of line without it
		// fails.
		if (this.code.hasRight() && !this.code.isDelimiter()) {
			if (this.code.hasRight()) {
				GSLStreamState state = this.parser.getStreamState();
				while (!this.parser.isEOL()) {
					this.stop = this.parser.getStreamState();
					if (this.parser.matchString(this.code.right(), true, this.start, this.stop)) {
						new NodeValue(this.node, this.parser.getText(state, this.start), state,
								this.start);
						new NodeRightPart(this.node, this.parser.getText(this.start, this.stop), this.start,
								this.stop);
						return true;
					}
					this.parser.consume();
				}
				return false;
			}
			return false;
		}


		if (this.parser.isEOL())
			return false;
		boolean hasDelimiter = false;
		this.start = this.parser.getStreamState();
		this.stop = this.parser.getStreamState();
		// With no left part to anchor it, the value must start at a set position: the code's
		// valueOffset when it is not -1, otherwise 14 for an INPUT buffer and 22 for any other
		// type.
		if (!this.code.hasLeft()) {
			int offset = this.code.valueOffset();
			if (offset != -1) {
				if (this.start.position != offset)
					return false;
			} else if (((DtParMainBuffer) this.object).getType() == DtParAuxBuffer.BufferType.INPUT) {
				if (this.start.position != 14)
					return false;
			} else if (this.start.position != 22) {
				return false;
			}
		}
		// Digits and upper-case letters are consumed until the delimiter appears: with delimiter
		// "," and "AB1,x" at the start column, A, B and 1 are taken and the value is "AB1", ending
		// before the comma.
		while (!this.parser.isEOL()) {
			this.stop = this.parser.getStreamState();
			if (this.parser.matchString(this.code.delimiter())) {
				hasDelimiter = true;
				new NodeValue(this.node, this.parser.getText(this.start, this.stop), this.start, this.stop);
				break;
			}
			char c = this.parser.getChar();
			if (!Character.isDigit(c) && !Character.isUpperCase(c))
				break;
			this.parser.consume();
		}

		// Without a delimiter the value ends at the first other character or the end of line; it
		// may be empty and still count as matched.
		if (!hasDelimiter)
			new NodeValue(this.node, this.parser.getText(this.start, this.parser.getStreamState()), this.start,
					this.parser.getStreamState());
		return true;
	}

	@Override
	protected boolean matchRight() {
		boolean matched = !this.code.hasRight();
		this.parser.skipWhitespace();
		if (this.code.hasRight()) {
			if (!this.parser.matchString(this.code.right(), true, this.start, this.stop))
				return false;
			new NodeRightPart(this.node, this.code.right(), this.start, this.stop);
			matched = true;
		}
		// A required delimiter decides the result; the end of line or the parent's right part is
		// accepted in its place.
		if (this.code.hasDelimiter()) {
			matched = matchDelimiter(this.node);
			if (!matched) {
				this.parser.skipWhitespace();
				matched = this.parser.isEOL();
				if (!matched)
					matched = matchParentRight();
			}
		}
		return matched;
	}

	@Override
	protected void createParameter(NodeRoot root) {
		this.node = new NodeMainBuffer(root, (DtParameter) this.object, this.code.getDtCode(), this.delimiter);
	}

	@Override
	protected boolean matchOptionAsParameter(NodeRoot root) {
		boolean matched = false;
		if (root == null || this.rules == null)
			return matched;
		for (GSLRule rule : this.rules) {
			if (rule.matchOptionAsParameter(this.node))
				matched = true;
		}
		return matched;
	}
}
