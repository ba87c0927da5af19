/*
 * Models one group instance in a job tree as an ordered list of occurrences, each holding the
 * child values of one repetition of a dictionary group. Occurrences are changed mainly through
 * addOccurence, removeOccurence and recoverOccurence, which record undo commands, fire value
 * events and refresh relations and correctness; the two cleanup methods change the list without
 * recording anything. Decoding reads GSL code in stages: it matches the group's left part, keeps
 * the text after '#' in rightPart, fills occurrences with decoded children, and then consumes that
 * right part or rolls everything back. The rightPart field is shared by decode,
 * hasTrivialRightPart, rollbackDecoding and valueChanged.
 */
package ru.dorroria.xjob.job;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.dorroria.dict.DtDrawObject;
import ru.dorroria.dict.DtGSLCode;
import ru.dorroria.dict.DtGroup;
import ru.dorroria.dict.DtParCheckBox;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.util.CharSequenceComparator;
import ru.dorroria.xjob.job.adapters.AdapterForGroup;
import ru.dorroria.xjob.job.relation.JobRelation;
import ru.dorroria.xjob.job.relation.RelationMember;
import ru.dorroria.xjob.job.undo.JobListCommand;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.job.undo.ReplaceCommand;
import ru.telbeza.utils.Translator;

@JobObjectAnnotation(listsOfChildren = "getOccurences")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Group", namespace = "ru.dorroria.xjob.job", propOrder = { "occurences" })
public class JobGroup extends JobValue {
	
	// Fields
	@XmlElement(name = "occur", namespace = "ru.dorroria.xjob.job")
	private List<JobOccurence> occurences;
	// Read-only view handed out by getOccurences; it is rebuilt whenever occurences is replaced,
	// otherwise callers would keep viewing the old list.
	@XmlTransient
	private List<JobOccurence> occurencesWrapper;
	@XmlAttribute(name = "dt", required=true)
	@XmlJavaTypeAdapter(AdapterForGroup.class)
	private DtGroup dtGroup;
	// Null means not yet decided; isUnfolded computes and caches it on first read.
	@XmlAttribute
	private Boolean unfolded;
	
	// Text that closes the group's parameters, taken from the matched GSL brief value after '#'.
	// It is null when no match is pending, so a non-null value on entry to decode means the left
	// part was already matched.
	@XmlTransient
	private String rightPart = null;

	// Constructors
	JobGroup() {
		// Leaves dtGroup and the parent unset and starts with one empty slot and its read-only
		// view.
		super();
		occurences = new ArrayList<>(1);
		occurencesWrapper = Collections.unmodifiableList(occurences);
	}
	
	// init sets the parent and creates the first occurrence before the group is optionally
	// registered with the module.
	JobGroup(JobModule parent, DtGroup dGrp, boolean createRelations, boolean addToParent) throws JobException {
		super();
		init(parent, dGrp, createRelations);
		if(addToParent)
			parent.addGroup(this);
	}
	
	JobGroup(JobOccurence parent, DtGroup dGrp, boolean createRelations) throws JobException {
		super();
		// Unlike the module constructor, the group is added to the parent occurrence before init
		// runs.
		parent.addChild(this);
		init(parent, dGrp, createRelations);
	}
	
	@Override
	public JobObject getCopy() {
		// Occurrences are copied one by one and re-parented to the copy, and the wrapper is
		// rebuilt so the copy's getOccurences views the copy's own list.
		JobGroup copyGroup = (JobGroup)super.getCopy();
		if(copyGroup == null)
			return null;
		copyGroup.dtGroup = this.dtGroup;
		copyGroup.unfolded = this.unfolded;
		
		copyGroup.occurences = new ArrayList<>(occurences.size());
		for(JobOccurence occurrence : occurences) {
			copyGroup.occurences.add((JobOccurence) occurrence.getCopy());
			copyGroup.occurences.get(copyGroup.occurences.size() - 1).setParent(copyGroup);
		}
		copyGroup.occurencesWrapper = Collections.unmodifiableList(copyGroup.occurences);
		return copyGroup;
	}

	// Methods
	@Override
	void updateCorrect(JobObject changeCorrectObject) {
		// A group is correct when checkViolation passes and every enabled occurrence is correct.
		// With null or a module correct object, every occurrence is recomputed first. Otherwise
		// only the stored occurrence flags are read, and the parent is notified only when this
		// group's flag flips, so a change bubbles up without revisiting siblings.
		boolean newCorrect = true;
		boolean recursiveUpdate = changeCorrectObject == null || changeCorrectObject instanceof JobModule.ModuleCorrectObject;
		try {
			checkViolation();
		} catch (JobViolation v) {
			newCorrect = false;
		}
		if(recursiveUpdate) {
			for(JobOccurence occurrence : getOccurences()) {
				occurrence.updateCorrect(changeCorrectObject);
				if(occurrence.isEnable() && !occurrence.isCorrect())
					newCorrect = false;
			}
			setCorrect(newCorrect);
		}
		else {
			boolean oldCorrect = isCorrect();
			if(newCorrect) {
				for(JobOccurence occurrence : getOccurences()) {
					if(!occurrence.isCorrect() && occurrence.isEnable()) {
						newCorrect = false;
						break;
					}
				}
			}
			setCorrect(newCorrect);
			if(oldCorrect != isCorrect() && getParent() instanceof JobAbstractObject)
				((JobAbstractObject)getParent()).updateCorrect(this);
		}		
	}
	
	@Override
	protected void postProcess(int step) {
		// Unused occurrences after the first are dropped before the remaining ones are processed,
		// then the global relations found under this group get their empty members filled.
		clearNotUsedOccurences();
		for(JobOccurence occ : getOccurences()) {
			occ.postProcess(step);
		}
		List<JobRelation> global = new ArrayList<>();
		List<JobRelation> local = new ArrayList<>();
    	getRelations(this, global, local);
    	for(JobRelation rel : global) {
    		rel.fillEmptyMembers();
    	}
	}
	
	@Override
	protected void setDefaultValue() {
		for(JobOccurence occ : getOccurences()) {
			occ.setDefaultValue();
		}
	}
	
	@Override
	public void checkViolation() throws JobViolation {	
		super.checkViolation();
		// Counting stops once minOccurs is reached. An occurrence counts when it is filled and
		// enabled, or always under the ALWAYS procedure type. Example: minOccurs 2 with one filled
		// and one empty occurrence gives size 1, which throws only if the group contains a value,
		// so an entirely empty group passes.
		int size = 0;
		Iterator<JobOccurence> occi = getOccurences().iterator();
		while(occi.hasNext() && size < getDtGroup().getMinOccurs()) {
			JobOccurence occ = occi.next();
			if((!occ.isEmpty() && occ.isEnable()) || 
					getDtGroup().getProcedureType() == DtGroup.ProcedureType.ALWAYS)
				size ++;
		}
		if(size < getDtGroup().getMinOccurs() && isContainValue())
			throw new JobViolation(JobViolation.StateViolation.NOT_ENOUGH_OCCURRENCES, this);
	}

	@Override
	public void setState(JobValueState newState) {
		setState(newState, null);
	}
	
	@Override
	public void setState(JobValueState newState, RelationMember stateProvider) {
		// Only a change out of DISABLED enables and unfolds the children, and only a change into
		// DISABLED disables and folds them; other changes leave the children alone.
		JobValueState oldState = getState();
		super.setState(newState, stateProvider);
		if(getState().compareTo(oldState) != 0 && oldState == JobValueState.DISABLED) {
			setChildrensState(JobValueState.ENABLED, stateProvider);
			setUnfolded(true);
		}
		else if(getState().compareTo(oldState) != 0 && getState() == JobValueState.DISABLED) {
			setChildrensState(JobValueState.DISABLED, stateProvider);
			setUnfolded(false);
		}
	}
	
	@Override
	public void setStateProvider(RelationMember stateProvider) {
		super.setStateProvider(stateProvider);
		setChildrensStateProvider(stateProvider);
	}
	
	@Override
	protected void valueChanged(JobValueEvent e) {
		// The event data is stored as the old value for undo and its negation as the new one.
		// removeOccurence passes the old contains-value flag here.
		if(e.getType() == JobValueEvent.Type.Content_changed
				&& e.getJobValue() == this) 
		{
			Boolean data = (Boolean)e.getData();
			storeReplaceCommand(ReplaceCommand.Type.GroupContentChanged, data, !data);
			if(data == Boolean.TRUE)
				rightPart = null;
			updateCorrect(this);
		}
		super.valueChanged(e);
	}
	
	@Override
	protected void removeRelations() {
		super.removeRelations();
		for(JobOccurence occ : getOccurences()) {
			for(JobValue child : occ.getChildren()) {
				child.removeRelations();
			}
		}		
	}
	
	@Override
	public void addCommonVisualizer(Visualizer visualizer) {
		// Each occurrence gets the same visualizer, so it reaches the whole subtree.
		super.addCommonVisualizer(visualizer);
		for(JobOccurence occurrence : occurences) {
			occurrence.addCommonVisualizer(visualizer);
		}
	}
	
	@Override
	public void removeCommonVisualizer(Visualizer visualizer) {
		super.removeCommonVisualizer(visualizer);
		for(JobOccurence occurrence : occurences) {
			occurrence.removeCommonVisualizer(visualizer);
		}
	}

	public List<JobOccurence> getOccurences() {
		return occurencesWrapper;
	}
	
	// These overloads append at the end and create relations unless told not to.
	public JobOccurence addOccurence(boolean setDefaultValues) throws JobException {
		return addOccurence(getOccurences().size(), setDefaultValues, true);
	}
	
	public JobOccurence addOccurence(boolean setDefaultValues, boolean createRelations) throws JobException {
		return addOccurence(getOccurences().size(), setDefaultValues, createRelations);
	}
	
	public JobOccurence addOccurence(int number, boolean setDefaultValues) throws JobException {
		return addOccurence(number, setDefaultValues, true);
	}
	
	// When the list is at maxOccurs, the last empty occurrence is reclaimed first.
	// previousIndex()+1 is the index of the element just returned: with three occurrences where
	// only index 1 is empty, the scan passes index 2, stops at 1 and removes index 1.
	public JobOccurence addOccurence(int number, boolean setDefaultValues, boolean createRelations) throws JobException {
		if(getOccurences().size() >= getDtGroup().getMaxOccurs()) {			
			// clean one of those that is not used
			int toRemove = -1;
			ListIterator<JobOccurence> occi = getOccurences().listIterator(getOccurences().size());
			while(occi.hasPrevious()) {
				JobOccurence occ = occi.previous();
				if(occ.isEmpty()) {
					toRemove = occi.previousIndex() + 1;
					break;
				}
			}
			if(toRemove >= 0)
				removeOccurence(toRemove);
		}
		// The bound is checked against the requested position, after any reclaim.
		if(number >= getDtGroup().getMaxOccurs())
			throw new JobException(Translator.translateJobEditor("OVERFLOW_JOB_GROUP"));
		
		JobOccurence newOccurrence = new JobOccurence(this, getDtGroup(), false);
		occurences.add(number, newOccurrence);		
		// The add command is stored before the undo manager is locked on this group. Relation
		// creation, defaults and the correctness update run while it is locked.
		storeAddCommand(JobListCommand.Type.OccurenceInGroup, newOccurrence, number);
		JobUndoManager.getInstance().lock(this);
		if(createRelations) {
			//create relations between occurrences
			JobRelation.createRelationsForNewOccurence(newOccurrence);
		}
		if(setDefaultValues) {
			newOccurrence.setDefaultValue();
		}
		newOccurrence.updateCorrect(null);
		JobUndoManager.getInstance().unlock(this);
		// Listeners are told about the new occurrence after the lock is released; it is enabled
		// last.
		valueChanged(new JobValueEvent(this, JobValueEvent.Type.Occur_Added, number));
		newOccurrence.setEnable(true);
		return newOccurrence;
	}
	
	public JobOccurence removeOccurence(int number) {
		// Out-of-range indexes and the last remaining occurrence are refused with null, so this
		// method never empties the group.
		if(number < 0 || number >= getOccurences().size())
			return null;
		if(getOccurences().size() == 1)
			return null;
		// Disabled groups are treated as empty, and Content_changed fires only when emptiness
		// actually flips, carrying the old contains-value flag.
		boolean wasEmpty = !isContainValue() || getState() == JobValueState.DISABLED;
		JobOccurence removedOccur = getOccurences().get(number);
		occurences.remove(number);
		storeRemoveCommand(JobListCommand.Type.OccurenceInGroup, removedOccur, number);
		removedOccur.setParent(null);
		touchRelations(removedOccur.getChildren());
		valueChanged(new JobValueEvent(this, JobValueEvent.Type.Occur_Removed, removedOccur));
		boolean isEmpty = !isContainValue() || getState() == JobValueState.DISABLED;
		if(wasEmpty != isEmpty)
			valueChanged(new JobValueEvent(this, JobValueEvent.Type.Content_changed, !wasEmpty));
		// Disabled occurrences never affect correctness, so only removing an enabled one triggers
		// an update.
		if(removedOccur.isEnable())
			updateCorrect(this);
		return removedOccur;
	}
	
	// Reverses removeOccurence at the given index without a bounds check and without a
	// Content_changed event.
	public void recoverOccurence(JobOccurence removedOcc, int number) {
		if(removedOcc == null)
			return;
		removedOcc.setParent(this);
		occurences.add(number, removedOcc);
		storeAddCommand(JobListCommand.Type.OccurenceInGroup, removedOcc, number);
		touchRelations(removedOcc.getChildren());
		valueChanged(new JobValueEvent(this, JobValueEvent.Type.Occur_Recovered, number));
		if(removedOcc.isEnable())
			updateCorrect(this);
	}
	
	// Depth-first search through nested groups and parameters, stopping at the first one that
	// reports any of the libraries.
	public boolean isLibrariesContained (ArrayList<JobDefinedLibrary> libraries) {
        for (JobOccurence jOcc : occurences) {
            for (JobValue jValue : jOcc.getChildren()) {
                if (jValue instanceof JobGroup) {
                    if (((JobGroup) jValue).isLibrariesContained(libraries)) {
                        return true;
                    }
                } else if (jValue instanceof JobParameter) {
                    JobParameter jParam = (JobParameter)jValue;
                    if (jParam.isLibrariesContained(libraries))
                        return true;
                }
            }
        }
        return false;
    }
	
	@Override
	public void apply(JobAction action) {
		for(JobOccurence occurrence : occurences) {
			occurrence.apply(action);
		}
	}

	public DtGroup getDtGroup() {
		return dtGroup;
	}

	public boolean isUnfolded() {
		// Top-level groups under a module start unfolded only if they hold a value or a mandatory
		// descendant; nested groups start unfolded. The result is cached in the field.
		if(unfolded == null) {
			if(getParent() instanceof JobModule) {
				unfolded = findMandatoryChild(this) != null || isContainValue();
			}
			else
				unfolded = Boolean.TRUE;
		}
		return unfolded;
	}

	public void setUnfolded(boolean value) {
		// A null previous value always passes, so the first explicit set fires an event carrying
		// the old value.
		if(unfolded != null && value == unfolded)
			return;
		JobValueEvent e = new JobValueEvent(this, JobValueEvent.Type.Group_Unfolded_Changed, unfolded);
		storeReplaceCommand(ReplaceCommand.Type.GroupUnfolded, unfolded, value);
		unfolded = value;
		sendEvent(e);
	}
	
	@Override
	public DtDrawObject getDtObject() {
        return getDtGroup();
    }

    @Override
    public DtGSLCode getDtGSLCode() {
        // Uses the code index chosen when the left part was matched during decoding.
        return dtGroup.getCodes().get(getIndexOfGSLCode());
	}
    
    public JobGroup getGroup(DtGroup dtgroup) {
		// Prefers the last filled occurrence; if none exists, the first empty one is used, which
		// can append a new occurrence.
		JobOccurence occ = getLastNonEmptyOccurence();
		
	    if (occ == null) {
	        occ = getFirstEmptyOccurence();
		}
	    return occ.getGroup(dtgroup);
	}
    
    public static JobValue findMandatoryChild(JobGroup group) {
		// Occurrences are scanned from last to first, skipping disabled ones. Within each, the
		// children are checked in order, descending into nested groups, and the first MANDATORY
		// value found is returned.
		for(int i = group.getOccurences().size() - 1; i >= 0; i--) {
			JobOccurence occur = group.getOccurences().get(i);
			if(occur.isEnable()) {
				for(int j = 0; j < occur.getChildren().size(); j++) {
					JobValue value = occur.getChildren().get(j);
					if(value.getState() == JobValueState.MANDATORY)
						return value;
					if(value instanceof JobGroup) {
						JobValue interValue = findMandatoryChild((JobGroup)value);
						if(interValue != null)
							return interValue;
					}
				}
			}
		}
		return null;
	}
    
    private void touchRelations(List<? extends JobValue> jobValues) {
    	final JobGroup commParent = this;
    	final List<JobRelation> jobRelations = new LinkedList<>();
    	// Relations are collected in the scope of this group for each visited value and told that
    	// the value changed.
    	JobValue.passAndDo(jobValues, jv -> { 
    		jv.getRelations(commParent, jobRelations, null);
    		for(JobRelation rel : jobRelations)
    			rel.memberChanged(jv);
			return false;
    	}, true);
    }
    
    protected void createRelationsForNonFirstOccurences() {
    	ListIterator<JobOccurence> occi = getOccurences().listIterator();
    	while(occi.hasNext()) {
    		JobOccurence occ = occi.next();
    		// After next(), nextIndex() is the current index plus one, so relations are created
    		// for every occurrence except the first. Nested groups are visited in all occurrences,
    		// including the first.
    		if(occi.nextIndex() > 1) {
    			//this is non first occurence - create relations for them
    			JobRelation.createRelationsForNewOccurence(occ);
    		}
    		for(JobValue child : occ.getChildren()) {
    			if(child instanceof JobGroup) {
    				((JobGroup)child).createRelationsForNonFirstOccurences();
    			}
    		}
    	}
    }
    
    private void setChildrensState(JobValueState state, RelationMember stateProvider) {
		for(JobOccurence occ : getOccurences()) {
			for(JobValue chVal : occ.getChildren()) {
				chVal.setState(state, stateProvider);
			}
		}
	}

    private void setChildrensStateProvider(RelationMember stateProvider) {
		for(JobOccurence occ : getOccurences()) {
			for(JobValue chVal : occ.getChildren()) {
				chVal.setStateProvider(stateProvider);
			}
		}
	}
    
    @Override
	public boolean isFull() {
		// Only multi-occurrence groups can be full: all maxOccurs slots exist and every child of
		// the last one holds a value. Example: max 3, size 3, last occurrence with one empty child
		// gives false.
		if(getDtGroup().getMaxOccurs() > 1) {
			if(getOccurences().size() < getDtGroup().getMaxOccurs())
				return false;
			for(JobValue val : getOccurences().get(getOccurences().size() - 1).getChildren()) {
				if(!val.isContainValue())
					return false; 
			}
			return true;
		}
		return false; // one time group is never is full - there is no need to try to fill it
	}
    
	@Override
	public boolean isContainValue() {
		// Under ALWAYS, any existing occurrence counts as a value; otherwise an occurrence must be
		// filled and enabled. An empty list gives false.
		for(JobOccurence occ : getOccurences()) {
			if(getDtGroup().getProcedureType() == DtGroup.ProcedureType.ALWAYS)
				return true;
			if(!occ.isEmpty() && occ.isEnable())
				return true;
		}
		return false;
	}
	
	@Override
	public boolean isContainEmptyCode() {
		for(JobOccurence occ : getOccurences()) {
			if(occ.isContainEmptyCode())
				return true;
		}
		return false;
	}

	@Override
	public boolean isDefaulted() {
		// Groups carry no default value of their own.
		return false;
	}

	@Override
	public void unCancel() {		
	}
	
	@Override
	public boolean decode(JobGSLValue cod, LinkedHashMap<JobParameter, Integer> stack,
			String parentLimiter, JobDecodedValue.StarterOfDecoding starter)
	{
		// When rightPart is already set, this call continues an earlier match, and a failure here
		// must not push the left part back again.
		boolean noNeedToRemove = false;
		if(rightPart == null) {
			// A non-negative index means the option codes and parameters matched one of the
			// group's GSL codes. The right part is the text after the first '#': brief "A#B" gives
			// "B", while "A#" or a brief without '#' gives "".
			byte gslIndex = getDtGroup().matchesLeft(cod.getOptionCode(), 
				        cod.getSecondOptionCode(), cod.getParametersCode());
    		if(gslIndex >= 0) {
				setIndexOfGSLCode(gslIndex);
				DtGSLCode gsl = getDtGroup().getCodes().get(getIndexOfGSLCode());
                int indL = gsl.getBriefValue().indexOf("#");
                if(indL >= 0 && indL + 1 != gsl.getBriefValue().length())
                    rightPart = gsl.getBriefValue().substring(indL + 1);
                else
                	rightPart = "";
			}
		}
		else
			noNeedToRemove = true;
		if(rightPart == null)
			return false;
		// Children stop at the parent's limiter when this group has no closing text of its own,
		// otherwise at its right part.
		String parLimit = hasTrivialRightPart(cod.getDelimiter()) ? parentLimiter : rightPart;		
		int sum;
		if(getDtGroup().getMaxOccurs() != 1) {
			int count = 0;
			sum = count;
			// The last filled occurrence is topped up first, then new occurrences are filled one
			// at a time.
			JobOccurence jobOcc = getLastNonEmptyOccurence();
			if(jobOcc != null) {
				count = JobValue.decodeValues(jobOcc.getChildren(), cod, stack, parLimit, starter);
				sum = count;
			}
			do {
				jobOcc = getFirstEmptyOccurence();
				// A non-empty result means no empty slot could be found or appended, so nothing
				// more fits.
				if(!jobOcc.isEmpty())
					break;
				count = JobValue.decodeValues(jobOcc.getChildren(), cod, stack, parLimit, starter);
				boolean occOK = count != 0;
				// A single decoded empty-coded checkbox does not count as an occurrence. It is
				// rolled back and decoding restarts at the next child, or ends when it was the
				// last child.
				if(count == 1) {
					JobParameter jp = getLastParameter(stack);
					if(jp.getDtObject() instanceof DtParCheckBox) {
						if(((DtParCheckBox)jp.getDtObject()).isEmptyCoded()) {
							occOK = false;
							jp.rollbackDecoding(cod, stack, false, false);
							int ind = jobOcc.getChildren().indexOf(jp);
							if(ind >= 0 && ind < jobOcc.getChildren().size() - 1) {
								starter = new JobDecodedValue.StarterOfDecoding((JobDecodedValue) jobOcc.getChildren().get(ind + 1));
							}
							else
								count = 0; // this is the last child exactly 1 empty character
						}
					}
				}
				if (occOK) {
					sum += count;
					jobOcc.setEmpty(false);
					jobOcc.setEnable(true);
					if(!hasTrivialRightPart(cod.getDelimiter())) {
						// Once the remaining parameters code includes the right part, filling
						// stops so the right part can be consumed below.
						if(CharSequenceComparator.includes(cod.getParametersCode(), rightPart)) {
							count = 0;  // right part have already found -> exit
						}
					}
				}
				
			} 
			while (count > 0 && !isFull());
		}
		else {			
			// A single-occurrence group decodes straight into its only occurrence.
			JobOccurence jobOcc = getFirstEmptyOccurence();
			sum = JobValue.decodeValues(jobOcc.getChildren(), cod, stack, parLimit, starter);
			if(sum > 0)
				jobOcc.setEmpty(false);
		}
		if(sum > 0) {
			// Delimiters are skipped until the right part is found and deleted. If neither the
			// right part nor a delimiter is found, decoded parameters are popped from the stack
			// while the group still holds a value, and the group reports failure.
			while(!hasTrivialRightPart(cod.getDelimiter())) {
				if (CharSequenceComparator.includes(cod.getParametersCode(), rightPart)){
					// right part match
					cod.getParametersCode().delete(0, rightPart.length());
	                rightPart = null;
					return true;
				} 
				else if (CharSequenceComparator.includes(cod.getParametersCode(), cod.getDelimiter())){
					// delimiter match
					cod.getParametersCode().delete(0, cod.getDelimiter().length());
				} 
				else {
					// no match: roll back the decoded parameters
					while (isContainValue() && !stack.isEmpty()) {
						JobParameter top = getLastParameter(stack);
						top.rollbackDecoding(cod, stack, false, true);
					}
					rightPart=null;
					return false;
				}
			}
	        // With a trivial right part, success needs no closing text and rightPart stays set.
	        return true;
		}
        // Nothing was decoded; only a call that did the left match itself pushes the code back and
        // clears the pending match.
        if(!noNeedToRemove) {
        	rollbackDecoding(cod, stack, false, false);
            rightPart = null;
        }
        return false;
	}
	
	public boolean hasTrivialRightPart(String delimiter) {
		// Null, empty, or equal to the delimiter all mean there is no closing text to match.
		if(rightPart == null)
			return true;
		return rightPart.length() == 0 ||
			   rightPart.equals(delimiter);
	}
	
	@Override
	public void rollbackDecoding(JobGSLValue cod, LinkedHashMap<JobParameter, Integer> stack,
			boolean cancelForever, boolean parentRollback) {
		// The parameters code is cut at '#', keeping only the left part, and that part is pushed
		// back to the front of the input so the matched code can be read again.
		JobGSLValue gsl = new JobGSLValue(getDtGroup().getCodes().get(getIndexOfGSLCode()), "#", true);
		gsl.getParametersCode().delete(gsl.getParametersCode().indexOf("#"), gsl.getParametersCode().length());
		cod.add(0, gsl);
		rightPart = null;
		super.rollbackDecoding(cod, stack, cancelForever, parentRollback);
	
	}

	@Override
	public JobGSLValue getJobGSLValue() {
		// Children of filled occurrences are gathered with the module delimiter, then wrapped in
		// the group's matched code. The collected parameters text goes to the wrapper and is
		// cleared from the inner value. Returns null for a group without a value.
		if(isContainValue()) {
			JobGSLValue val = new JobGSLValue("", "", "", getOwner().getDtModule().getDelimiter());
			for(JobOccurence occ : getOccurences()) {
				if(!occ.isEmpty()) {
					for (JobValue val2 : occ.getChildren()) {
						val.add(val2.getJobGSLValue());
					}
				}
			}
			JobGSLValue gsl = new JobGSLValue(getDtGroup().getCodes().get(getIndexOfGSLCode()), val.getParametersCode().toString(), true);
			val.setParametersCode("");
			gsl.add(val);
			return gsl;
		}
		return null;
	}
	
	public JobParameter getOccurenceParameter(DtParameter dtparameter) {
	    JobParameter parameter;
	    JobOccurence lastOcc = null;
	    
	    // Single-occurrence groups read the first occurrence, others the last.
	    if (getDtGroup().getMaxOccurs() == 1) {
	        parameter = occurences.get(0).getParameter(dtparameter);
	        
	    } else {
	        parameter = occurences.get(occurences.size() - 1).getParameter(dtparameter);
	    }
	    return parameter;
	}
	
	public JobParameter getOccurenceParameterFromParent(DtParameter dtparameter) throws JobException {
	    // Depth-first, returning the first matching parameter that is still empty or defaulted. A
	    // filled match is skipped so the search moves on, and a nested group's result is taken
	    // only if it passes the same test.
	    for(JobOccurence occ : occurences){
	        for(JobValue val : occ.getChildren()){
	            if(val instanceof JobGroup){
	                JobParameter param = ((JobGroup)val).getOccurenceParameterFromParent(dtparameter);
	                if(param != null && (!param.isContainValue() || param.isDefaulted()))
	                    return param;
	                continue;
	            }
	            if(val instanceof JobParameter && ((JobParameter)val).getDtParameter() == dtparameter){ 
	                JobParameter param = (JobParameter)val;
	                if(param != null && (!param.isContainValue() || param.isDefaulted()))
	                    return param;
	            }
	        }
	    }
	    return null;
	}
	
	public JobGroup addParentOccurence(boolean setDefaultValues) throws JobException {
		// The walk climbs through occurrence-to-group links, skipping this group itself. It adds
		// to the nearest enclosing group that allows more than one occurrence and returns null at
		// the first parent that is not an occurrence.
		JobGroup grp = this;
		while(grp.getParent() instanceof JobOccurence) {
			JobOccurence occ = (JobOccurence)grp.getParent();
			grp = (JobGroup) occ.getParent();
			if(grp.getDtGroup().getMaxOccurs() > 1) {
				grp.addOccurence(setDefaultValues);
				return grp;
			}
		}
		return null;
	}
	
	public void cleanOccurences() {
	    // Indexes down to 1 go through removeOccurence, which records undo and events. The final
	    // clear drops the first occurrence without either, then a fresh defaulted occurrence is
	    // appended; a failed add is ignored.
	    for(int i = occurences.size()-1; i > 0; i--)
            removeOccurence(i);  //removing added occurence
        occurences.clear();
        try {
            addOccurence(getOccurences().size(), true);
        } catch (JobException e) {
        }	            
	}
	
	public void clearNotUsedOccurences() {
		// Iterating backwards keeps indexes valid. The first occurrence is always kept, and
		// removals record no undo, events or relation updates.
		for(int i = occurences.size()-1; i > 0; i--){
            JobOccurence removedOccur = getOccurences().get(i);
            if(!removedOccur.isUsed()){
                occurences.remove(i);
                removedOccur.setParent(null);
            }
        }
	}
		
	// private methods
	private JobOccurence getFirstEmptyOccurence() {
		// Single-occurrence groups return index 0 whether it is empty or not. Otherwise, if no
		// empty occurrence exists a defaulted one is appended; when that fails, the filled last
		// one is returned, so callers check isEmpty.
		if (getDtGroup().getMaxOccurs() == 1) {
			return getOccurences().get(0);
		}
		JobOccurence lastOcc = null;
		for (JobOccurence jobOccurence : getOccurences()){
			lastOcc = jobOccurence;
			if(lastOcc.isEmpty())
				break;
		}
		if(lastOcc.isEmpty())
			return lastOcc;
		try {
			return addOccurence(getOccurences().size(), true);
		} catch (JobException je) {
			return lastOcc;
		}
	}
	
	public JobGroup getLastOccurenceGroup(DtGroup dtgroup) {
	    return getOccurences().get(getOccurences().size()-1).getGroup(dtgroup);
	}
	
	private JobOccurence getLastNonEmptyOccurence() {
		// Single-occurrence groups return index 0 regardless of content; otherwise the result is
		// null when every occurrence is empty.
		if (getDtGroup().getMaxOccurs() == 1) {
			return getOccurences().get(0);
		}
			
		ListIterator<JobOccurence> occi = getOccurences().listIterator(getOccurences().size());
		while(occi.hasPrevious()) {
			JobOccurence occ = occi.previous();
			if(!occ.isEmpty())
				return occ;
		}
		return null;
	}
	
	private static JobParameter getLastParameter(LinkedHashMap<JobParameter, Integer> stack) {
        // LinkedHashMap iterates in insertion order, so the last key is the most recently pushed
        // parameter; an empty stack gives null.
        JobParameter jp = null;
        for (JobParameter jobParameter : stack.keySet()) {
            jp = jobParameter;
        }	        
        return jp;
	}
	
	private void init(DtGroup group, boolean createRelations) throws JobException {
		// The undo manager is locked on the dictionary group while the list is built and the first
		// occurrence is created at index 0 and enabled.
		if(group == null)
			throw new JobException(Translator.translateJobEditor("JOB_GROUP_WITHOUT_DICTIONARY"));
		JobUndoManager.getInstance().lock(group);
		dtGroup = group;
		occurences = new ArrayList<>(group.getMaxOccurs());
		occurencesWrapper = Collections.unmodifiableList(occurences);
		JobOccurence occ = addOccurence(0, false, createRelations);
		occ.setEnable(true);
		JobUndoManager.getInstance().unlock(group);
	}
	
	private void init(JobObject parent, DtGroup group, boolean createRelations) throws JobException {
		if(parent == null)
			throw new JobException(Translator.translateJobEditor("JOB_GROUP_WITHOUT_PARENT"));
		// The parent is set before the occurrence list exists.
		setParent(parent);
		init(group, createRelations);
	}
	
	//methods for debug
	@Override
	@Deprecated
	protected void writeToXJJ(BufferedWriter xjj, String xjjFileName) throws IOException {
		// Only the part of the dictionary id after the last '.' is written. The first occurrence
		// is always written, later ones only when filled.
		xjj.write("G " + getDtGroup().getId().substring(getDtGroup().getId().lastIndexOf(".") + 1) + "\n");
		xjj.write("{\n");
		int i = 0;
		for(Iterator<JobOccurence> occi = getOccurences().iterator(); occi.hasNext();) {
			JobOccurence occ = occi.next();
			if(!occ.isEmpty() || i == 0) {			
				xjj.write("I 1\n");
				xjj.write("{\n");
				for(JobValue val : occ.getChildren()) {
					val.writeToXJJ(xjj, xjjFileName);
				}
				xjj.write("}\n");
			}
			i++;
		}
		xjj.write("}\n");
	}
	
	@Override
	@Deprecated
	public String printStates(String offset) {
		// Each nesting level indents its occurrences by two more spaces.
		StringBuilder res = new StringBuilder(offset + "Group(" + getDtGroup().getName() + ")");
		res.append("\tcontain(" + isContainValue() + ")");
		res.append("\tstate(" + getState() + ")");
		res.append(" {\n");
		int i = 0;
		for (JobOccurence occ : getOccurences()) {
			res.append(occ.printStates(offset + "  ", i ++));
		}
		res.append(offset + "}\n");
		return res.toString();
	}
}
