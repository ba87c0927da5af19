/*
 * After a "**" at column 0, tries each directive in list order and returns the first node one of
 * them matches. It returns null if none match. Every directive is handed the stream state taken
 * before "**".
 */
package ru.dorroria.xjob.parser;

import java.util.ArrayList;
import java.util.List;

import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeRoot;

class GSLRecordDirective extends GSLRecord {
	/**
	 * Order matters, because the first directive that returns a non-null node wins.
	 */
	private final List<GSLDirective> DIRECTIVES = new ArrayList<GSLDirective>();

	GSLRecordDirective(GSLParser parser) {
		super(parser);
		DIRECTIVES.add(new GSLDirectiveLevel(parser));
		DIRECTIVES.add(new GSLDirectiveGvr(parser));
		DIRECTIVES.add(new GSLDirectiveGvrPrint(parser));
		DIRECTIVES.add(new GSLDirectivePatchList(parser));
		DIRECTIVES.add(new GSLDirectivePatch(parser));
		DIRECTIVES.add(new GSLDirectiveUnpatch(parser));
	}

	@Override
	public Node match(NodeRoot root) {
		if (this.parser.getColumn() != 0)
			return null;
		GSLStreamState state = this.parser.getStreamState();
		if (!this.parser.matchString("**", true, start, stop))
			return null;
		Node matched = null;
		this.parser.mark();
		for (GSLDirective directive : this.DIRECTIVES) {
			if ((matched = directive.match(state)) != null)
				break;
			// Returns to the mark set after "**" so the next directive reads the same input.
			this.parser.rewind(false);
		}
		// The mark is dropped whether or not a directive matched.
		this.parser.clear();
		return matched;
	}
}
