/*
 * Instruction-name leaf for a procedure declaration whose value getter always returns
 * ModuleNaming's procedure declaration, never the stored field.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.parser.GSLStreamState;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;

public class NodeInstructionNameProc extends NodeInstructionName {

	public NodeInstructionNameProc(NodeRoot parent, GSLStreamState start, GSLStreamState stop) {
		super(parent, ModuleNaming.procDeclaration(), start, stop);
	}

	public String getValue() {
		return ModuleNaming.procDeclaration();
	}

}
