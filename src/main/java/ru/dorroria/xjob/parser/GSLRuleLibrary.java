/*
 * Matches a library parameter: an optional left part, then either a value handled by matchAspro or
 * a run of characters that stays a valid integer, then an optional right part followed by a
 * delimiter, the end of line or the parent's right part. The matched pieces are attached to the
 * NodeParameter made by createParameter.
 */
package ru.dorroria.xjob.parser;

import ru.dorroria.dict.DtParLibrary;
import ru.dorroria.dict.DtParValue;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.dict.GSLCode;
import ru.dorroria.xjob.parser.tree.NodeLeftPart;
import ru.dorroria.xjob.parser.tree.NodeParameter;
import ru.dorroria.xjob.parser.tree.NodeRightPart;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.dorroria.xjob.parser.tree.NodeValue;

class GSLRuleLibrary extends GSLRuleCommon {
	GSLRuleLibrary(GSLRule parent, GSLCode code, GSLParser parser, DtParLibrary library, String delimiter) {
		super(parent, code, parser, library, delimiter);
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
		this.start = this.parser.getStreamState();
		boolean matched = false;
		this.parser.mark();
		char ch = this.parser.getChar();
		// A value that opens like an aspro value is left wholly to matchAspro; the position is
		// kept on success and restored on failure.
		if (isAsproStart(ch)) {
			matched = matchAspro(ch);
			if (matched) {
				this.parser.clear();
			} else {
				this.parser.rewind();
			}
			return matched;
		}
		this.parser.rewind();
		// Otherwise the value grows one character at a time while its text still checks as
		// INTEGER, and the breaking character is given back: with "12," the prefixes "1" and "12"
		// pass and "12," fails, so the value is "12". At least one character must pass.
		while (!this.parser.isEOL()) {
			this.parser.mark();
			this.parser.consume();
			if (!checkValue(this.parser.getText(this.start, this.parser.getStreamState()),
					DtParValue.ValueType.INTEGER)) {
				this.parser.rewind();
				break;
			}
			matched = true;
			this.stop = this.parser.getStreamState();
			this.parser.clear();
		}
		if (!matched)
			return false;
		new NodeValue(this.node, this.parser.getText(this.start, this.stop), this.start, this.stop);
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
		// When a delimiter is required it alone decides the result, with the end of line or the
		// parent's right part accepted instead.
		if (this.code.hasDelimiter()) {
			matched = matchDelimiter(this.node);
			if (!matched) {
				this.parser.skipWhitespace();
				matched = this.parser.isEOL() || matchParentRight();
			}
		}
		return matched;
	}

	@Override
	protected void createParameter(NodeRoot root) {
		this.node = new NodeParameter(root, (DtParameter) this.object, this.code.getDtCode(), this.delimiter);
	}

	@Override
	protected boolean matchOptionAsParameter(NodeRoot root) {
		boolean matched = false;
		if (root == null || this.rules == null)
			return matched;
		for (GSLRule rule : this.rules) {
			// Child rules receive this rule's own node rather than root.
			if (rule.matchOptionAsParameter(this.node))
				matched = true;
		}
		return matched;
	}
}
