/*
 * Parse-tree module node for a library definition, kept in step with a job-side library module.
 * Module option 0 carries the library type and option 1 its two-digit number; setNumber writes
 * that option and assignNumber reads it back into the JobDefinedLibrary. The job-built constructor
 * derives the name, type, number and parameters from an existing library, while setDtModule and
 * createJobObject rebuild the job module from the dictionary module and options. assignInstruction
 * registers the module, adds the job buffer's visualizer, then passes the module to reflector
 * children.
 */
package ru.dorroria.xjob.parser.tree;

import java.text.DecimalFormat;

import javax.xml.bind.annotation.XmlRootElement;

import ru.dorroria.dict.DtModule;
import ru.dorroria.xjob.job.JobDefinedLibrary;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.JobInstructable;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobUndefinedModule;
import ru.dorroria.xjob.parser.GSLStreamState;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;

@XmlRootElement(name = "nodelib")
public class NodeLibrary extends NodeModule {
	public NodeLibrary(){}
	public NodeLibrary(NodeRoot parent){
		super(parent);
	}
	public NodeLibrary(JobDefinedLibrary library, int line){
		super();
		module = library;
		dtmodule = library.getDtModule();
		library.setNode(this);
		new NodeInstructionName(this, ModuleNaming.libraryDefinition(), new GSLStreamState(line, 0), new GSLStreamState(line, ModuleNaming.libraryDefinition().length()));
		setType(ModuleNaming.getLibraryType(library), line);
		setNumber(library.getNumber());

		// Parameters start one column past the node's current stop position on the same line, so
		// they are added after the name and options.
		addParameters(new GSLStreamState(line , this.getStopPosition() + 1));
		assignErrorNodes();
	}

	protected void setType(String type, int line){
		// A null or blank type changes nothing; otherwise option 0 is updated or created.
		if (type == null) return;
		if ( type.trim().length() > 0) {
			NodeModuleOption option = (NodeModuleOption) find(NodeModuleOption.class, 0);
			if (option == null)	new NodeModuleOption(this, 0, type, line);
			else option.setValue(type);
		}
	}

	public void setDtModule(DtModule _dtmodule){
		dtmodule = _dtmodule;
		try {
			// On JobException the module field keeps its previous value.
			module = JobModule.create(dtmodule, getDtOption(), true);
		} catch (JobException e) {
		}
		if (getJobObject() instanceof JobUndefinedModule) ((JobUndefinedModule)getJobObject()).setName(getName());
		assignNumber();
		getJobObject().setNode(this);
	}

	public void  assignNumber() {
		// A missing option 1 is created with the default "01".
		NodeModuleOption option = (NodeModuleOption) find(NodeModuleOption.class, 1);
		if (option == null) option = new NodeModuleOption(this, 1, "01", getStartLine());
		if (getJobObject() instanceof JobDefinedLibrary)
		{
			// A value Byte.parseByte rejects, such as "1x" or "200" (above 127), sets the number
			// to 0.
			try {
				((JobDefinedLibrary)getJobObject()).setNumber(Byte.parseByte(option.getValue()));
			}
			catch (NumberFormatException nfe){
				((JobDefinedLibrary)getJobObject()).setNumber((byte)0);
			}
		}
	}

	public void setNumber(byte number) {
		NodeModuleOption option = (NodeModuleOption) find(NodeModuleOption.class, 1);
		if (option == null) option = new NodeModuleOption(this, 1, "01", getStartLine());
		// Pattern "00" pads to two digits: 5 becomes "05", and -3 becomes "-03".
		DecimalFormat format = new DecimalFormat("00");
		option.setValue(format.format(number));
	}

	public JobModule createJobObject() {
		// On JobException the previous module is returned and setNode is not called.
		try {
			module = JobModule.create(dtmodule, getDtOption(), true);
			if (module instanceof JobUndefinedModule) ((JobUndefinedModule)module).setName(getName());
			module.setNode(this);
		} catch (JobException e) {
		}
		return module;
	}

	void assignInstruction(JobObject object){
		// An instructable target takes the module directly; any other object hands it to its job.
		// With a null object nothing is registered, but reflector children are still assigned.
		if (object != null) {
			if (object instanceof JobInstructable) ((JobInstructable)object).addInstruction(getJobObject());
			else object.getJob().addInstruction(getJobObject());
			getJobObject().addVisualizer((object.getJob().getBuffer().getVisualizer()));
		}

		for (Node instr : nodes) {
			if (instr instanceof NodeReflector) {
				((NodeReflector)instr).assignInstruction((JobObject)getJobObject());
			}
		}
		setInstructionAssigned(true);
	}
}
