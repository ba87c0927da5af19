package ru.dorroria.xjob.parser.tree;

import javax.xml.bind.annotation.XmlTransient;

import ru.dorroria.xjob.job.JobObject;

abstract class NodeReflector extends NodeRoot {

	public NodeReflector() { super(); }
	
	/** Конструктор с указанием родительского узла. */
	NodeReflector(NodeRoot parent) {
		super(parent);
	}
	
	@XmlTransient 
	private boolean instructionAssigned = false;
	
	public void setInstructionAssigned(boolean instructionAssigned) {
		this.instructionAssigned = instructionAssigned;
	}
	
	public boolean isInstructionAssigned() {
		return instructionAssigned;
	}
	
	/** Рекурсивное вычисление соответствия узлам инструкций. */
	void assignInstruction() {
		
		if(!isInstructionAssigned()) 
			setInstructionAssigned(true);
		
		for(Node node : nodes)
			if (node instanceof NodeReflector)
				((NodeReflector)node).assignInstruction();
	}
	
	/** Привязка инструкции узла к объекту задания с отправкой события. */
	void assignInstruction(JobObject parent) { assignInstruction(parent, true); }
	
	/** 
	 * Привязка инструкции узла к объекту задания.
	 * @param sendEvent - надо ли отправлять событие? 
	 */
	abstract void assignInstruction(JobObject parent, boolean sendEvent);
	
	public abstract JobObject createJobObject();
	
	void assignErrorNodes() {}
}
