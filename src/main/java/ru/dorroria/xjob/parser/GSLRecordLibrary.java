/*
 * Recognizes a library definition line at column 0, in the plain or commented form that
 * ModuleNaming defines, and builds a NodeLibrary or NodeCommentedLibrary. GSLLibraryHeader reads
 * the header. The first option then chooses which dictionary module describes the library, and
 * that module's rule parses the rest into the node.
 */
package ru.dorroria.xjob.parser;

import ru.dorroria.dict.DtDictionary;
import ru.dorroria.dict.DtModule;
import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeCommentedLibrary;
import ru.dorroria.xjob.parser.tree.NodeInstructionName;
import ru.dorroria.xjob.parser.tree.NodeLibrary;
import ru.dorroria.xjob.parser.tree.NodeModuleOption;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;

class GSLRecordLibrary extends GSLRecord {

	GSLRecordLibrary(GSLParser parser) {
		super(parser);
	}

	@Override
	public Node match(NodeRoot root) {
		return this.match(root, -1);
	}

	Node match(NodeRoot root, int data_records) {
		if (this.parser.getColumn() != 0)
			return null;
		boolean commented;
		if (this.parser.matchString(ModuleNaming.libraryDefinition(), true, this.start, this.stop))
			commented = false;
		else if (this.parser.matchString(ModuleNaming.commentedLibraryDefinition(), true, this.start, this.stop))
			commented = true;
		else
			return null;

		NodeLibrary node = commented ? new NodeCommentedLibrary(this.parser.getTree())
				: new NodeLibrary(this.parser.getTree());
		GSLLibraryHeader.match(this.parser, node);
		String option = null;
		// Example: an option that getOriginalLibraryType maps to "ABC" looks up module "LIBABC".
		// Without an option, or when "LIBABC" is missing, "XXXXX" is used.
		NodeModuleOption nodeOption = node.getOption(0);
		if (nodeOption != null) {
			DtDictionary dictionary = this.parser.getDictionary();
			option = nodeOption.getValue();
			option = ModuleNaming.getOriginalLibraryType(option, dictionary);
		}
		String dictName;
		if (option == null)
			dictName = "XXXXX";
		else
			dictName = "LIB" + option;
		DtModule library = this.parser.getDictionary().getModule(dictName);
		if (library == null) {
			dictName = "XXXXX";
			library = this.parser.getDictionary().getModule(dictName);
		}
		// If even "XXXXX" is absent from the dictionary, the whole record fails.
		if (library == null)
			return null;
		// The name node uses the span of the definition prefix matched above.
		new NodeInstructionName(node, commented ? ModuleNaming.commentedLibraryDefinition()
				: ModuleNaming.libraryDefinition(), this.start, this.stop);
		// The module is set on the node before the rule runs, and assignErrorNodes runs last so it
		// follows everything the rule added.
		GSLRuleModule rule = GSLRule.create(this.parser, library);
		node.setDtModule(library);
		rule.match(node);
		node.assignErrorNodes();
		return node;
	}
}
