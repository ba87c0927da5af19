/*
 * A grammar rule for matrix flow-control groups that keeps the inherited group parsing and only
 * changes which tree node is built.
 */
package ru.dorroria.xjob.parser;

import ru.dorroria.dict.DtGroup;
import ru.dorroria.dict.GSLCode;
import ru.dorroria.xjob.parser.tree.NodeMatrixFlowControl;
import ru.dorroria.xjob.parser.tree.NodeRoot;

public class GSLRuleMatrixFlowControl extends GSLRuleGroup {
	GSLRuleMatrixFlowControl(GSLRule parent, GSLCode code, GSLParser parser, DtGroup flow, String delimiter) {
		super(parent, code, parser, flow, delimiter);
	}

	@Override
	protected NodeRoot createNode(NodeRoot root) {
		// The cast throws ClassCastException if the inherited object field does not hold a
		// DtGroup.
		return new NodeMatrixFlowControl(root, (DtGroup) this.object, this.code.getDtCode(), this.delimiter);
	}
}
