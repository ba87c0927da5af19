/*
 * Instruction-name leaf whose text always comes from ModuleNaming's loop-start declaration rather
 * than from parsed input.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.parser.GSLStreamState;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;

public class NodeInstructionNameLoopBegin extends NodeInstructionName {

	public NodeInstructionNameLoopBegin(NodeRoot parent, GSLStreamState start, GSLStreamState stop) {
		super(parent, ModuleNaming.loopStartDeclaration(), start, stop);
	}

	/**
	 * The stored value field is ignored, so getValue, and through it getGSLValue and toString,
	 * track ModuleNaming.
	 */
	public String getValue() {
		return ModuleNaming.loopStartDeclaration();
	}

}
