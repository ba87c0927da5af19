/*
 * Recognizes a module line at column 0 that starts with "* ", or with "**!" for a commented
 * module. It reads the module word and resolves it to a dictionary module id through ModuleNaming.
 * GSLModuleHeader then reads the header, and the module's rule parses the rest into a NodeModule
 * or NodeCommentedModule.
 */
package ru.dorroria.xjob.parser;

import ru.dorroria.dict.DtModule;
import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeCommentedModule;
import ru.dorroria.xjob.parser.tree.NodeInstructionName;
import ru.dorroria.xjob.parser.tree.NodeModule;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;
import ru.telbeza.utils.Translator;

public class GSLRecordModule extends GSLRecord {

	GSLRecordModule(GSLParser parser) {
		super(parser);
	}

	@Override
	public Node match(NodeRoot root) {
		if (this.parser.getColumn() != 0)
			return null;
		GSLStreamState state = this.parser.getStreamState();
		boolean commented;
		if (this.parser.matchString("* ", true, this.start, this.stop))
			commented = false;
		else if (this.parser.matchString("**!", true, this.start, this.stop))
			commented = true;
		else
			return null;
		String realName = this.parser.matchWord(this.start, this.stop, 5);
		if (realName == null)
			return null;
		realName = ModuleNaming.getModuleIDFromASL(realName, this.parser.getDictionary());
		if (realName == null)
			return null;
		// The word must start right after the prefix: position 2 after "* " or 3 after "**!"; for
		// example, "*  ABC" with two spaces is refused.
		if (this.start.getPosition() != (commented ? 3 : 2))
			return null;
		NodeModule node = commented ? new NodeCommentedModule(root) : new NodeModule(root);
		String dictName = realName;
		// The name text always starts with "* ", even for a commented module.
		NodeInstructionName instr_name = new NodeInstructionName(node, "* " + realName, state, this.stop);
		DtModule module = this.parser.getDictionary().getModule(dictName);
		// An unknown module adds an error to the name node and falls back to the "XXXXX" module.
		if (module == null) {
			instr_name.add(new GSLError(dictName + " " + Translator.translateJobEditor("DICTIONARY_NOT_FOUND")));
			dictName = "XXXXX";
			module = this.parser.getDictionary().getModule(dictName);
		}
		if (module == null)
			return null;
		GSLModuleHeader.match(this.parser, node);
		GSLRuleModule rule = GSLRule.create(this.parser, module);
		node.setDtModule(module);
		rule.match(node);
		// Switches are set after the rule has filled the node, and error nodes are assigned last.
		node.setSwitches();
		node.assignErrorNodes();
		return node;
	}
}
