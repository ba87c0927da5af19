/*
 * Builds a rule tree from a dictionary group and matches it against the parser stream, producing a
 * NodeGroup. The constructor turns each child draw object into one child rule per GSL code of that
 * object. match() runs the left part, child parameters, right part, options and job value in that
 * order, and any failure rolls the group back through cleanNodeGroup. The fields node and skipLeft
 * persist between matches, so a later match can reuse the previous node and accept a missing left
 * part. Text that no child rule accepts inside a bracketed group is kept as an unknown-parameter
 * node with a warning.
 */
package ru.dorroria.xjob.parser;

import java.util.List;

import ru.dorroria.dict.DtDrawObject;
import ru.dorroria.dict.DtGSLCode;
import ru.dorroria.dict.DtGroup;
import ru.dorroria.dict.DtParAttribute;
import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.dict.DtParCallLoop;
import ru.dorroria.dict.DtParCheckBox;
import ru.dorroria.dict.DtParComment;
import ru.dorroria.dict.DtParDataBase;
import ru.dorroria.dict.DtParLibrary;
import ru.dorroria.dict.DtParMainBuffer;
import ru.dorroria.dict.DtParMenu;
import ru.dorroria.dict.DtParSeries;
import ru.dorroria.dict.DtParText;
import ru.dorroria.dict.DtParValue;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.dict.GSLCode;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeDelimiter;
import ru.dorroria.xjob.parser.tree.NodeGroup;
import ru.dorroria.xjob.parser.tree.NodeLeftPart;
import ru.dorroria.xjob.parser.tree.NodeModule;
import ru.dorroria.xjob.parser.tree.NodeModuleOption;
import ru.dorroria.xjob.parser.tree.NodeRightPart;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.dorroria.xjob.parser.tree.NodeUnknownParameter;
import ru.telbeza.utils.Translator;

class GSLRuleGroup extends GSLRule {
	/**
	 * Becomes true once a left part that carries no value has been matched, together with its
	 * delimiter when the code requires one; it is never reset here.
	 */
	private boolean skipLeft = false;

	GSLRuleGroup(GSLRule parent, GSLCode code, GSLParser parser, DtGroup group, String delimiter) {
		super(parent, code, parser, group, delimiter);
		this.maximum = group.getMaxOccurs();
		// Child rules are added in the order of getChildren(), and matchParameters tries them in
		// that order; a child of a type not tested below gets no rule.
		List<DtDrawObject> objects = group.getChildren();
		for (DtDrawObject object : objects) {
			List<DtGSLCode> dtCodes = object.getCodes();
			if (object instanceof DtGroup) {
				for (DtGSLCode dtGSLCode : dtCodes) {
					add(new GSLRuleGroup(this, new GSLCode(dtGSLCode, delimiter), parser, (DtGroup) object, delimiter));
				}
			} else if (object instanceof DtParSeries) {
				for (DtGSLCode dtGSLCode : dtCodes) {
					add(new GSLRuleSeries(this, new GSLCode(dtGSLCode, delimiter), parser, (DtParSeries) object,
							delimiter));
				}
			} else if (object instanceof DtParValue) {
				for (DtGSLCode dtGSLCode : dtCodes) {
					add(new GSLRuleValue(this, new GSLCode(dtGSLCode, delimiter), parser, (DtParValue) object,
							delimiter));
				}
			} else if (object instanceof DtParText) {
				for (DtGSLCode dtGSLCode : dtCodes) {
					add(new GSLRuleText(this, new GSLCode(dtGSLCode, delimiter), parser, (DtParameter) object,
							delimiter));
				}
			} else if (object instanceof DtParAttribute) {
				for (DtGSLCode dtGSLCode : dtCodes) {
					add(new GSLRuleAttribute(this, new GSLCode(dtGSLCode, delimiter), parser, (DtParameter) object,
							delimiter));
				}
			} else if (object instanceof DtParDataBase) {
				for (DtGSLCode dtGSLCode : dtCodes) {
					add(new GSLRuleDataBase(this, new GSLCode(dtGSLCode, delimiter), parser, (DtParameter) object,
							delimiter));
				}
			} else if (object instanceof DtParMenu) {
				for (DtGSLCode dtGSLCode : dtCodes) {
					add(new GSLRuleMenu(this, new GSLCode(dtGSLCode, delimiter), parser, (DtParMenu) object, delimiter));
				}
			} else if (object instanceof DtParCallLoop) {
				for (DtGSLCode dtGSLCode : dtCodes) {
					add(new GSLRuleCallLoop(this, new GSLCode(dtGSLCode, delimiter), parser, (DtParCallLoop) object,
							delimiter));
				}
			} else if (object instanceof DtParMainBuffer) {
				for (DtGSLCode dtGSLCode : dtCodes) {
					add(new GSLRuleMainBuffer(this, new GSLCode(dtGSLCode, delimiter), parser, (DtParMainBuffer) object,
							delimiter));
				}
			} else if (object instanceof DtParAuxBuffer) {
				for (DtGSLCode dtGSLCode : dtCodes) {
					add(new GSLRuleAuxBuffer(this, new GSLCode(dtGSLCode, delimiter), parser, (DtParAuxBuffer) object,
							delimiter));
				}
			} else if (object instanceof DtParCheckBox) {
				for (DtGSLCode dtGSLCode : dtCodes) {
					add(new GSLRuleCheckBox(this, new GSLCode(dtGSLCode, delimiter), parser, (DtParCheckBox) object,
							delimiter));
				}
			} else if (object instanceof DtParLibrary) {
				for (DtGSLCode dtGSLCode : dtCodes) {
					add(new GSLRuleLibrary(this, new GSLCode(dtGSLCode, delimiter), parser, (DtParLibrary) object,
							delimiter));
				}
			} else if (object instanceof DtParComment) {
				for (DtGSLCode dtGSLCode : dtCodes) {
					add(new GSLRuleComment(this, new GSLCode(dtGSLCode, delimiter), parser, (DtParComment) object,
							delimiter));
				}
			}
		}

	}

	@Override
	protected void clear() {
		if (this.node != null)
			this.node.isEmpty();
		if (this.rules != null) {
			// Resets every child rule as well, down the whole rule tree.
			for (GSLRule rule : this.rules) {
				rule.clear();
			}
		}

	}

	@Override
	protected Node match(NodeRoot root) {
		// A group with an empty code and no child rules cannot match anything.
		if (this.code.isEmpty() && this.rules == null)
			return null;
		// A node left by an earlier match is reused: its options must still hold before the new
		// round, and its assigned parameters are reset.
		if (this.node != null) {
			if (!matchOptions(root, this.node))
				return null;
			this.node.initAssignedParameters();
		}
		this.parser.skipWhitespace();
		// The steps stop at the first failure; the exception only carries control to the rollback
		// below.
		try {
			if (!matchLeft(root))
				throw new GSLMatchException();
			if (!matchParameters())
				throw new GSLMatchException();
			if (!matchRight())
				throw new GSLMatchException();
			if (!matchOptions(root, this.node))
				throw new GSLMatchException();
			if (!setJobObjectValue(root, this.node))
				throw new GSLMatchException();
		} catch (GSLMatchException exception) {
			// Undoes what the failed attempt recorded on the group node before reporting no match.
			cleanNodeGroup(this.node);
			return null;
		}


		return node;
	}

	protected boolean matchLeft(NodeRoot root) {
		// Without a left part the group node is created at once and no text is consumed.
		if (!this.code.hasLeft()) {
			this.node = createNode(root);
			return true;
		}
		this.parser.mark();
		if (!this.parser.matchString(this.code.left(), true, this.start, this.stop)) {
			this.parser.rewind();
			// если левая часть уже была найдена ранее, считаем код найденным
			return skipLeft;
		}
		this.node = createNode(root);
		// The left part node records the text actually matched between start and stop.
		new NodeLeftPart(this.node, this.parser.getText(this.start, this.stop), this.start, this.stop);
		// A left part that carries no value must be followed by its delimiter when the code has
		// one, and only then is skipLeft set.
		if (!this.code.hasValue()) {
			if (this.code.hasDelimiter() && !matchDelimiter(this.node)) {
				this.parser.rewind();
				// если левая часть уже была найдена ранее, считаем код найденным
				return skipLeft;
			}
			this.skipLeft = true;
		}
		this.parser.clear();
		return true;
	}

	protected boolean matchParameters() {
		// A group with no child rules has nothing to match and succeeds.
		if (this.rules == null)
			return true;
		boolean retCode = false;
		// Each pass tries every child rule once; a rule that matches leaves its node under
		// this.node, and the next rule continues from the new position.
		while (!isModuleEnd(this.node)) {
			boolean matched = false;
			GSLStreamState startedAt = this.parser.getStreamState();
			for (GSLRule rule : this.rules) {
				if (this.parser.isEOL() && isModuleEnd(this.node))
					break;
				this.parser.mark();
				Node rule_node = rule.match(this.node);
				if (rule_node != null) {
					matched = true;
					retCode = true;
					this.parser.clear();
					continue;
				}
				this.parser.rewind();
			}
			if (!matched)
				matched = matchGroupUnknownParameter(this.node);
			if (!matched)
				return retCode;


			// A pass that consumed nothing would repeat forever, so the rest of the line is
			// skipped and the method returns.
			if (this.parser.getStreamState().equals(startedAt)) {
				while (!this.parser.isEOL()) {
					this.parser.consume();
					continue;
				}
				return retCode;

			}
			// After each productive pass the group may receive a new empty occurrence.
			closeNodeGroup(this.node);
		}
		return retCode;
	}

	protected boolean matchRight() {
		// The mark lets a failed right part or delimiter restore the position, including the
		// whitespace skipped here.
		this.parser.mark();
		this.parser.skipWhitespace();
		boolean matched = true;
		if (this.code.hasRight()) {
			if (!this.parser.matchString(this.code.right(), true, this.start, this.stop)) {
				this.parser.rewind();
				return false;
			}
			new NodeRightPart(this.node, this.code.right(), this.start, this.stop);
		}
		// A delimiter is expected after the right part, but the end of line or the parent's right
		// part is accepted in its place.
		if (this.code.hasDelimiter()) {
			this.parser.skipWhitespace();
			matched = matchDelimiter(this.node);
			if (!matched)
				matched = this.parser.isEOL();
			if (!matched)
				matched = matchParentRight();
		}
		if (matched) {
			this.parser.clear();
		} else {
			this.parser.rewind();
		}
		return matched;
	}

	protected boolean matchGroupUnknownParameter(NodeRoot root) {
		// Only a group closed by a right part can bound an unknown parameter.
		if (!this.code.hasRight())
			return false;
		this.parser.mark();
		// If the right part is already here, the group is ending and nothing is unknown.
		if (matchRight()) {
			this.parser.rewind();
			return false;
		}
		if (getImplicitDependencyParameter(root.getJobObject()) != null) {
			this.parser.rewind();
			return false;
		}
		boolean matched = false;
		GSLStreamState state = this.parser.getStreamState();

		String left_part = "";
		String right_part = this.code.right();
		// The opening bracket follows from the closing one so nested pairs are skipped: with right
		// part ")" and text "f(a)b)", "(" raises par_count to 1, the first ")" lowers it to 0, and
		// the second ")" ends the unknown parameter "f(a)b".
		if (right_part.contains(")")) {

			left_part = "(";
		} else if (right_part.contains("]")) {
			left_part = "[";
		}
		int par_count = 0;
		while (!isModuleEnd(root)) {
			// A delimiter ends the unknown parameter and gets its own delimiter node.
			if (this.parser.matchString(this.delimiter, true, this.start, this.stop)) {
				if (this.parser.getText(state, this.start).equals(""))
					continue;

				NodeUnknownParameter nodeUnknownParameter = new NodeUnknownParameter(root,
						this.parser.getText(state, this.start), state, this.start);
				nodeUnknownParameter.add(new GSLWarning(Translator.translateJobEditor("UNKNOWN_PARAMETER") + ": "
						+ this.parser.getText(state, this.start)));
				matched = true;
				new NodeDelimiter(root, this.delimiter, this.start, this.stop);
				this.parser.skipWhitespace();
				break;
			}
			if (!left_part.isEmpty() && this.parser.matchString(left_part, true, this.start, this.stop)) {
				par_count++;
				continue;
			}
			if (this.parser.matchString(right_part, true, this.start, this.stop)) {
				if (par_count > 0) {
					par_count--;
					continue;
				}
				if (this.parser.getText(state, this.start).equals(""))
					continue;

				NodeUnknownParameter nodeUnknownParameter = new NodeUnknownParameter(root,
						this.parser.getText(state, this.start), state, this.start);
				nodeUnknownParameter.add(new GSLWarning(Translator.translateJobEditor("UNKNOWN_PARAMETER") + ": "
						+ this.parser.getText(state, this.start)));
				// Moves back to where the right part began so that matchRight can still match it
				// and close the group.
				this.parser.setStreamState(this.start.getLine(), this.start.getPosition());
				matched = true;
				break;
			}
			this.parser.consume();
		}
		if (!matched) {
			this.parser.rewind();
		} else {
			this.parser.clear();
		}
		return matched;
	}

	protected boolean closeNodeGroup(NodeRoot node) {
		if (node instanceof NodeGroup) {
			NodeGroup node_group = (NodeGroup) node;
			JobGroup job_group = node_group.getJobObject();
			// Unused occurrences are dropped, then one empty occurrence is added while the count
			// is below maxOccurs, e.g. maxOccurs 3 with 2 occurrences gives a third; a
			// JobException is dropped and the result is true.
			job_group.clearNotUsedOccurences();
			try {
				if (job_group.getDtGroup().getMaxOccurs() > job_group.getOccurences().size())
					job_group.addOccurence(false);
			} catch (JobException e) {
			}
		}
		return true;
	}

	protected boolean cleanNodeGroup(NodeRoot node) {
		if (node instanceof NodeGroup) {
			// Rollback after a failed match: assigned parameters and unused occurrences are
			// cleared, and module options 0 and 1 drop their links to this node.
			node.cleanAssignedParameters();
			((JobGroup) node.getJobObject()).clearNotUsedOccurences();
			NodeModule module = getNodeModule(node);
			if (module == null)
				return true;
			NodeModuleOption option = module.getOption(0);
			if (option != null)
				option.removeLinks(node);
			option = module.getOption(1);
			if (option != null)
				option.removeLinks(node);
		}
		return true;
	}

	@Override
	protected boolean matchOptionAsParameter(NodeRoot root) {
		// Builds a fresh group node and lets every child rule try to fill it, even after one
		// succeeds; the node is added to root only if at least one matched.
		boolean matched = false;
		if (root == null || this.rules == null)
			return matched;
		this.node = new NodeGroup(root, (DtGroup) this.object, this.code.getDtCode(), this.delimiter);
		for (GSLRule rule : this.rules) {
			if (rule.matchOptionAsParameter(this.node))
				matched = true;
		}
		if (matched)
			root.add(this.node);
		return matched;
	}

	protected NodeRoot createNode(NodeRoot root) {
		return new NodeGroup(root, (DtGroup) this.object, this.code.getDtCode(), this.delimiter);
	}
}
