/*
 * Instruction-name leaf for a loop end whose value getter re-reads ModuleNaming's loop-end
 * declaration, ignoring whatever the stored field holds.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.parser.GSLStreamState;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;

public class NodeInstructionNameLoopEnd extends NodeInstructionName {

	public NodeInstructionNameLoopEnd(NodeRoot parent, GSLStreamState start, GSLStreamState stop) {
		super(parent, ModuleNaming.loopEndDeclaration(), start, stop);
	}

	public String getValue() {
		return ModuleNaming.loopEndDeclaration();
	}

}
