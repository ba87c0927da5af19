/*
 * Builds the tree node for a module written with a "**!" prefix, laying out its name, options,
 * buffers, switches and parameters on one line number and registering itself on the module.
 */
package ru.dorroria.xjob.parser.tree;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import ru.dorroria.dict.DtModule;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.parser.GSLStreamState;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "nodecommentedmodule")
public class NodeCommentedModule extends NodeModule{

	public NodeCommentedModule() {
		super();
	}	
	
	public NodeCommentedModule(NodeRoot _parent) {
		super(_parent);
	}
	
	@SuppressWarnings("deprecation")
	public NodeCommentedModule(JobModule _module, int lineNumber) {
		
		
		
		this.module    = _module;
		this.dtmodule = module.getDtModule();
		module.setNode(this);
		
		GSLStreamState pos;
		
		// The marker goes in front of the module name, so for a module named ABC the name leaf
		// covers columns 0 to 6.
		String name = "**!" + _module.getName();
		
		new NodeInstructionName(this, 
				name, 
				new GSLStreamState(lineNumber, 0), 
				new GSLStreamState(lineNumber, name.length() ));
		
		setOptions(_module.getDtOption(), lineNumber);
		
		setBuffers(lineNumber);
		
		// Switches and parameters are both given this same cursor object, starting at column 30.
		pos = new GSLStreamState(lineNumber, 30);
		addSwitches(pos); 
		addParameters(pos);
		
		assignErrorNodes();
		
	}

	@Override
	public void setDtModule(DtModule _dtmodule) {
		super.setDtModule(_dtmodule);
		// Setting a dictionary module also flags the module as commented out, after the superclass
		// has stored it.
		module.setCommentedOut(true);
	}
	
}
