/*
 * Holds one occurrence of a parameter group. That is an ordered list of child values built from
 * the group's dictionary entries, plus empty, enable and correct flags that JAXB writes as XML
 * attributes. The dictionary constructor attaches the occurrence to its parent group and creates
 * one child job object per recognised dictionary entry; addChild is the method that appends to the
 * list. Traversal methods forward each call to every child in list order. setEmpty and setEnable
 * record undo commands. updateCorrect recomputes correctness from the children and can pass a
 * change up to the parent.
 */
package ru.dorroria.xjob.job;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import ru.dorroria.dict.DtDrawObject;
import ru.dorroria.dict.DtGroup;
import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.dict.DtParCallLoop;
import ru.dorroria.dict.DtParMainBuffer;
import ru.dorroria.dict.DtParMenu;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.xjob.job.undo.JobCommandStack;
import ru.dorroria.xjob.job.undo.JobUndoCommand;
import ru.dorroria.xjob.job.undo.ReplaceCommand;
import ru.telbeza.utils.Translator;

/**
 * Одна смена группы параметров
 */
@JobObjectAnnotation(listsOfChildren = {"getChildren"})
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="Occurence", propOrder={
		"children"
})

public class JobOccurence extends JobAbstractObject implements JobValueContainer {
	// Each XML element name maps to a concrete child type for JAXB. List order follows the
	// dictionary order, and merge relies on that to pair children by index.
	@XmlElements({
		@XmlElement(name="calloop", namespace="ru.dorroria.xjob.job", type=JobParCallLoop.class),
		@XmlElement(name= "menu", namespace="ru.dorroria.xjob.job", type = JobParMenu.class),
		@XmlElement(name = "auxbuf", namespace="ru.dorroria.xjob.job", type = JobAuxBuffer.class),
		@XmlElement(name = "par", namespace="ru.dorroria.xjob.job", type = JobParameter.class),
		@XmlElement(name= "grp", namespace="ru.dorroria.xjob.job", type = JobGroup.class)
		
	})
	private List<JobValue> children;
	// Read-only view over children that getChildren returns, so callers cannot change the list. It
	// is created right after children in both constructors and must be rebuilt whenever children
	// is reassigned.
	@XmlTransient
	private List<JobValue> childrenWrapper;
	@XmlAttribute
	private boolean empty = true; 
	@XmlAttribute
	private boolean correct = false;
	@XmlAttribute
	private boolean enable = false;
	// Used when JAXB creates the object; the children list stays empty until unmarshalling fills
	// it.
	public JobOccurence() {
		super();
		children = new ArrayList<JobValue>();
		childrenWrapper = Collections.unmodifiableList(children);
	}
	JobOccurence(JobGroup parent, DtGroup dGrp) throws JobException {
		this(parent, dGrp, true);
	}
	// createRelations is passed only to nested JobGroup constructors. The DtParameter test comes
	// last, so an entry matching an earlier, more specific branch is handled there; entries
	// matching no branch are skipped.
	JobOccurence(JobGroup parent, DtGroup dGrp, boolean createRelations) throws JobException {
		super();
		// Both null checks throw a translated JobException before any parent or children state is
		// set.
		if(parent == null)
			throw new JobException(Translator.translateJobEditor("JOB_OCCURRENCE_PARENT"));
		if(dGrp == null)
			throw new JobException(Translator.translateJobEditor("JOB_OCCURRENCE_DICTIONARY"));
		setParent(parent);
		children = new ArrayList<JobValue>(dGrp.getChildren().size());
		childrenWrapper = Collections.unmodifiableList(children);
		for(DtDrawObject dtDrawObject : dGrp.getChildren()) {
			if(dtDrawObject instanceof DtGroup)
				new JobGroup(this, (DtGroup)dtDrawObject, createRelations);
			else if(dtDrawObject instanceof DtParMainBuffer)
				new JobMainBuffer(this, (DtParMainBuffer)dtDrawObject);
			else if(dtDrawObject instanceof DtParAuxBuffer)
				new JobAuxBuffer(this, (DtParAuxBuffer)dtDrawObject);
			else if(dtDrawObject instanceof DtParMenu)
				new JobParMenu(this, (DtParMenu)dtDrawObject);
			else if(dtDrawObject instanceof DtParCallLoop)
				new JobParCallLoop(this, (DtParCallLoop) dtDrawObject);
			else if(dtDrawObject instanceof DtParameter)
				new JobParameter(this, (DtParameter) dtDrawObject);
			
		}
	}
	
	/**
     * @return копию хранилища параметров одной смены группы
     */
	@Override
	public JobObject getCopy() {
		// If the superclass copy returns null, no children are copied.
		JobOccurence copyOccur = (JobOccurence)super.getCopy();
		if(copyOccur == null)
			return null;
		
		copyOccur.empty = empty;
		copyOccur.enable = enable;
		// Each child is copied and re-parented, so the copy never shares child objects with the
		// original.
		for(JobValue child : children) {
			JobValue copyChild = (JobValue)(child.getCopy());
			copyOccur.children.add(copyChild);
			copyChild.setParent(copyOccur);
		}
		
		return copyOccur;
	}
	/**
	 * Возвращает список детей данной смены. 
	 * @return список "потомков" - данной смены.
	 */
	@Override
	public List<JobValue> getChildren(){
		return childrenWrapper;
	}
	/**
	 * Возвращает признак пустоты данной смены.
	 * @return true, если смена считается пустой
	 */
	public  boolean isEmpty(){
		return empty;
	}
	
	// Looks only at direct JobParameter children; nested groups are not searched.
	public boolean isContainEmptyCode() {
		for (JobValue child : children) {
			if ((child instanceof JobParameter) && ((JobParameter)child).isContainEmptyCode()) {
				return true;
			}
		}
		
		return false;
	}
	
	// An unchanged value returns early, so no empty undo entry is recorded. The command stores the
	// old and new values before the field is overwritten.
	public void setEmpty(boolean value){
		if(empty == value)
			return;
		storeReplaceCommand(ReplaceCommand.Type.OccurenceEmpty, empty, value );
		empty = value;
	}
	/** Становится true после "активации" смены*/
	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		if(enable == isEnable())
			return;
		// The parent must be a JobGroup, because of the cast. The group's isContainValue is
		// sampled before and after the flip. If it changed, Content_changed is sent with the old
		// value; otherwise an incorrect occurrence asks the group to recheck correctness.
		// Occur_Enable_changed with this occurrence's index is sent in every case.
		JobGroup group = (JobGroup)getParent();
		boolean parFull = group.isContainValue();
		this.enable = enable;
		storeCommand(new ChangeEnableCommand(enable));
		if(parFull != group.isContainValue()) {
			group.valueChanged(new JobValueEvent(
					group, JobValueEvent.Type.Content_changed,
					parFull ? Boolean.TRUE : Boolean.FALSE));
		}
		else if(!isCorrect())
			group.updateCorrect(this);
		group.valueChanged(new JobValueEvent(
				group, JobValueEvent.Type.Occur_Enable_changed,
				group.getOccurences().indexOf(this)));
	}

	// Matches by identity with the dictionary object, returns the first direct child found, or
	// null.
	public JobGroup getGroup(DtGroup group) {
		for (JobValue val : children) {
			if (val instanceof JobGroup && ((JobGroup)val).getDtGroup() == group) {
				return (JobGroup)val;
			}
		}
		return null;
	}
	public JobParameter getParameter(DtParameter parameter) {
		for (JobValue val : children) {
			if (val instanceof JobParameter && ((JobParameter)val).getDtParameter() == parameter) {
				return (JobParameter)val;
			}
		}
		return null;
	}
	// A direct parameter counts as used when it holds a non-default value. Nested groups are
	// searched recursively through each of their occurrences.
	public boolean isUsed() {
		for (JobValue val : children) {			
			if (val instanceof JobParameter && val.isContainValue() && !val.isDefaulted()) {
				JobParameter param = (JobParameter)val;
				if (param.isContainValue() && !param.isDefaulted()) {
					return true;
				}
			}
			else if (val instanceof JobGroup) {
				JobGroup grp = (JobGroup)val;
				for (JobOccurence occ : grp.getOccurences()) {
					if (occ.isUsed()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public void addCommonVisualizer(Visualizer visualizer) {
		for (JobValue value : children) {
			value.addCommonVisualizer(visualizer);
		}
	}
	public void removeCommonVisualizer(Visualizer visualizer) {
		for (JobValue value : children) {
			value.removeCommonVisualizer(visualizer);
		}
	}
	
	/**
	 * Сообщает всем дочерним значениям о проделанных действиях.
	 * @param action - применяемое действие.
	 */
	public void apply(JobAction action) {
		for (JobValue value : children) {
			value.apply(action);
		}
	}
	/**
	 * <p>Слияние двух смен одной группы параметров.
	 * <p>Если значения присутствуют в одноименных параметрах обеих смен,
	 * то смены не могут быть совмещены, поскольку это значило бы,
	 * что одно значение перезапишет другое.
	 * @return true, если смены совмещены
	 */
	public boolean merge(JobOccurence sec) {
		// Walks both child lists in step, so both occurrences must come from the same dictionary
		// group. Each position with a live value in sec is collected. The merge fails if the
		// matching child here already has a value or is disabled. No swap happens before all
		// positions are checked, so a failed merge leaves both occurrences unchanged. Example:
		// this [a empty, b=5] and sec [a=3, b empty] collect only a.
		List<JobValue> toAdd= new LinkedList<>();
		Iterator<JobValue> chi=this.children.iterator();
		Iterator<JobValue> chis=sec.children.iterator();
		while(chi.hasNext()) {
			JobValue val = chi.next();
			JobValue values = chis.next();
			if(!(values.isContainValue()) || values.getState()==JobValueState.DISABLED) {
				continue;
			}
			if(val.isContainValue() || val.getState()==JobValueState.DISABLED) {
				return false;
			}
			toAdd.add(values);
		}
		// Swaps child objects between the occurrences, so sec receives this occurrence's empty
		// child at the same index, and both parents are updated.
		for(JobValue add : toAdd) {
			int ind = sec.children.indexOf(add);
			JobValue old = children.get(ind);
			children.set(ind, add);
			sec.children.set(ind, old);
			add.setParent(this);
			old.setParent(sec);
		}
		
		return true;
	}
	/**
	 * При изменении чьей-либо корректности проверяет нужно ли изменить значение корректности у смены.
	 * Если параметр changeCorrectObject равен null или является ModuleCorrectObject, то необходимо
	 * перепроверить всех детей. Иначе изменился лишь один ребенок.
	 */
	@Override
	void updateCorrect(JobObject changeCorrectObject) {
		// With null or a ModuleCorrectObject, every child is rechecked and the occurrence is
		// correct only if all children are. This branch never notifies the parent.
		boolean recursiveUpdate = (changeCorrectObject == null)||(changeCorrectObject instanceof JobModule.ModuleCorrectObject);
		if(recursiveUpdate){
			//просто перебирает всех детей и смотрит на их состояние
			boolean correctValue = true;
			for(JobValue value : getChildren()){
				value.updateCorrect(changeCorrectObject);
				if( !value.isCorrect() )
					correctValue = false;
			}
			setCorrect(correctValue);
		}
		else{
			//надо выяснить, изменилось ли состояние.
			boolean oldCorrect = isCorrect();
			// A single changed child that became incorrect makes the occurrence incorrect at once.
			// Otherwise the scan stops at the first incorrect child.
			if(changeCorrectObject.isCorrect()){
				//перебираем всех детей и смотрим на их состояние
				boolean newCorrect = true;
				for(JobValue value : getChildren()){
					if( !value.isCorrect() ){
						newCorrect = false;
						break;
					}
				}
				setCorrect(newCorrect);
			}
			else{
				//вестимо incorrect
				setCorrect(false);
			}
			//если состояние изменилось, то возможно надо проверить на корректость родителя	 
			if (isEnable() && oldCorrect != isCorrect() && getParent() instanceof JobAbstractObject ){
				// The parent is told only when an enabled occurrence's correctness actually
				// flipped, which stops propagation otherwise.
				JobAbstractObject jobAbstractObject = (JobAbstractObject)getParent();
				jobAbstractObject.updateCorrect(this);
			}				
		}
	}
	/**
	 * Передает шаг постобработки всем детям смены
	 * */
	public void postProcess(int step) {
		for (JobValue val : children) {			
			val.postProcess(step);
		}		
	}
	protected void setDefaultValue() {
		for (JobValue val : children) {			
			val.setDefaultValue();		
		}
	}
	/**Добавление дочернего объекта*/
	protected void addChild(JobValue jobValue){
		children.add(jobValue);
	}

	// Undo and redo replay nested subcommands first, then set enable through resetEnabled. This
	// bypasses setEnable, so no new command is recorded and the group's content check is not
	// repeated.
	private class ChangeEnableCommand extends JobUndoCommand {
		ChangeEnableCommand(boolean newValue) {
			newEnableValue = newValue;
		}
		@Override
		public void undo(JobCommandStack subcommands) {
			if(subcommands != null)
				subcommands.undo();
			resetEnabled(!newEnableValue);
		}
		@Override
		public void redo(JobCommandStack subcommands) {
			if(subcommands != null)
				subcommands.redo();
			resetEnabled(newEnableValue);
		}
		@Override
		public void die() {
			// само значение ничего не хранит
		}
		/**Меняет значение enable смены
		 * и отсылает событие группе*/
		private void resetEnabled(boolean value) {
			// Writes the field directly and uses sendEvent rather than valueChanged. A detached
			// occurrence returns silently after the write.
			JobOccurence.this.enable = value;
			JobGroup group = (JobGroup)JobOccurence.this.getParent();
			if(group == null)
				return;
			group.sendEvent(new JobValueEvent(group, JobValueEvent.Type.Occur_Enable_changed,
					group.getOccurences().indexOf(JobOccurence.this)));
		}
		@Override
		public String toString() {
			// The old value prints as 0 when the new value is true and as 1 when it is false.
			return "Occur enable changed: old = "+(newEnableValue ? 0 : 1)+", new = " + newEnableValue;
		}
		boolean newEnableValue;
	}
	
	/**
	 * Метод для дебага, чтоб смотреть, что делается в смене
	 */
	@Deprecated
	public String printStates(String offset, int number) {
		// Each nesting level indents its children by two more spaces.
		StringBuilder res= new StringBuilder(offset + "Occ(" + number + ")\tempty(" + isEmpty() + ") {\n");
		for (JobValue child : children) {
			res.append(child.printStates(offset + "  "));
		}
		res.append(offset + "}\n");
		return res.toString();
	}
	
	@Override
	public String toString() {
		// Reports the index within the parent's occurrences; List.indexOf gives -1 if this
		// occurrence is not listed.
		JobGroup jg = (JobGroup)getParent();
		if(jg == null)
			return "Occurrence with no parent";
		return "Occurrence #" + jg.getOccurences().indexOf(this) + " of " + jg;
	}
	
}
