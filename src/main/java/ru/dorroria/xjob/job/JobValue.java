package ru.dorroria.xjob.job;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import ru.dorroria.dict.DtGSLCode;
import ru.dorroria.dict.DtParComment;
import ru.dorroria.dict.GSLCode;
import ru.dorroria.util.CharSequenceComparator;
import ru.dorroria.xjob.job.relation.JobRelation;
import ru.dorroria.xjob.job.relation.JobStateRelation;
import ru.dorroria.xjob.job.relation.RelationMember;
import ru.dorroria.xjob.job.undo.JobListCommand;
import ru.dorroria.xjob.job.undo.JobTransactionCommand;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.job.undo.ReplaceCommand;

/**
 * Jobobject representd as a value. 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType( name = "Value")
public abstract class JobValue extends JobObjectVisualizable implements JobDecodedValue, RelationMember  {

    /**
     * Index of GSLCode in <code>DtValue</code> code set, used for encoding this
     * <code>JobValue</code>.
     */
    @XmlAttribute ( name = "gsl")
    private byte indexOfGSLCode = 0;

    @Override
    public JobObject getCopy() {
        JobValue copyJobValue = (JobValue) super.getCopy();
        if (copyJobValue == null) {
            return null;
        }
        // Only the state and the GSL index are set here; relations, the state provider and the
        // visualizers are not.
        copyJobValue.state = state;
        copyJobValue.indexOfGSLCode = indexOfGSLCode;
        return copyJobValue;
    }
    /** State flags for control the behaviour of this value. */
    @XmlAttribute
    private JobValueState state = JobValueState.ENABLED;

    /** States Provider - infiuencing on State
    */
    @XmlTransient
    private RelationMember stateProvider;
    
    @Override
    public JobValueState getState() {
        return state;
    }

    @Override
    public RelationMember getStateProvider() {
        return stateProvider;
    }
    
    /** Collection of states 
    */
    @XmlTransient
    private List<JobStateRelation> relations = new ArrayList<>();


     /**
     * Adds given relation to the relations list of this object.
     * @param r relation to add.
     * @return <code>true</code> if relation is added and<code>false<code> otherwise.
     */
    @Override
    public boolean addRelation(JobRelation r) {
        // Rejects null, non-state relations and relations already present.
        if ((r != null) && (r instanceof JobStateRelation) && (!(relations.contains(r)))) {
            boolean res = relations.add((JobStateRelation) r);
            // Records the append at its index, the last slot, for undo.
            storeAddCommand(JobListCommand.Type.RelInJobValue, r, relations.size() - 1);
            if (res && r instanceof JobStateRelation) {
                JobStateRelation sr = (JobStateRelation) r;
                // The new relation's state is applied at once; setState still takes the maximum
                // over all relations and the parent.
                setState(sr.getMemberState(this), sr.getStateProvider());
            }
            return res;
        }
        return false;
    }

    @Override
    public void removeRelation(JobRelation r) {
        relations.remove(r);
    }

    /**
     * Is it equal to provided relation member
     *
     * @param other
     * @return
     */
    @Override
    public boolean equal(RelationMember other) {
        return other == this;
    }

    @Override
    public void setState(JobValueState newState) {
        setState(newState, null);
    }
    
    @Override
    public void setState(JobValueState newState, RelationMember stateProvider) {
        JobValueState oldState = getState();
        int compare = newState.compareTo(oldState);
        if (compare == 0) {
            return;
        }

        if (compare != 0) {
            TreeMap<JobValueState, RelationMember> relStates = new TreeMap<>();

            for(JobStateRelation rel:relations) {
                relStates.put(rel.getMemberState(this),rel.getStateProvider());
            }                                         
            
            // A MANDATORY parent counts as ENABLED here, so MANDATORY is never inherited by
            // children.
            relStates.put(getParentState(), getParentStateProvider());
            newState = relStates.lastEntry().getKey();
            if(newState == JobValueState.DISABLED)
                setStateProvider(relStates.lastEntry().getValue());
            
            // If max state is equal to old one, just return (no change needed)
            if (newState.compareTo(oldState) == 0)
                return;
        }

        state = newState;
        this.stateProvider = stateProvider;
        // The undo command is stored before listeners hear of the change, so undo sees the change
        // even if a listener fails.
        storeReplaceCommand(ReplaceCommand.Type.ValueState, oldState, newState);
        valueChanged(new JobValueEvent(this, JobValueEvent.Type.State_changed, oldState));
        updateCorrect(this);
    }

    @Override
    public void setStateProvider(RelationMember stateProvider) {
            this.stateProvider = stateProvider;
    }
            
    /**
     * Removes all relations of this job object and sets object state to
     * <code>ENABLED</code>.
     */
    protected void removeRelations() {
        // Removal commands are stored from the last index down, so each recorded index matches the
        // list as it was at that point.
        for (int i = relations.size() - 1; i >= 0; i--) {
            storeRemoveCommand(JobListCommand.Type.RelInJobValue, relations.get(i), i);
        }
        relations.clear();
        // With no relations left, the state is recomputed from the parent alone.
        setState(JobValueState.ENABLED);
    }

    /**
     * Returns the list of relations of the Value, globalFor given Value.
     *
     * @param jParent given value
     * @param global getted global relations list @param local getted local
     * relations list
     */
    public void getRelations(JobValue jParent, List<JobRelation> global,
            List<JobRelation> local) {
        // Both lists are cleared first; a null list skips that side. Relations are split by
        // whether their relation is global for the parent's Dt object.
        if (global != null) {
            global.clear();
        }
        if (local != null) {
            local.clear();
        }
        for (JobRelation rel : relations) {
            if (rel.getDtRelation().isGlobalFor(jParent.getDtObject())) {
                if (global != null) {
                    global.add(rel);
                }
            } else {
                if (local != null) {
                    local.add(rel);
                }
            }
        }
    }

    @XmlTransient
    private List<JobValueVisualizer> valueVisualizers = new ArrayList<>(3);
    @XmlTransient
    private static JobValueVisualizer[] bufValueVisualizers = new JobValueVisualizer[10];

    /**
     * Method addCommonVisualizer
     *
     * Adds given <code>Visualizer</code> to the list of created <code>Visualizers</code> 
     * for this <code>JobValue</code>.
     * 
     * @param visualizer the created
     * <code>Visualizer</code> component.
     */
    public void addCommonVisualizer(Visualizer visualizer ) {
        // Both casts throw ClassCastException unless the visualizer implements both interfaces.
        addVisualizer( (JobValueVisualizer) visualizer );
        addVisualizer( (JobVisualizer) visualizer );        
    }
    
    public void removeCommonVisualizer( Visualizer visualizer ) {
        removeVisualizer( (JobValueVisualizer) visualizer );
        removeVisualizer( (JobVisualizer) visualizer) ;        
    }
        
    public void addVisualizer(JobValueVisualizer vis) {
        if (valueVisualizers == null) {
            valueVisualizers = new ArrayList<>(3);
        }
        if (vis != null && !valueVisualizers.contains(vis)) {
            valueVisualizers.add(vis);
        }
    }

    public void removeVisualizer(JobValueVisualizer vis) {
        if (valueVisualizers == null) {
            return;
        }
        // Removes only the first element equal to vis; unknown visualizers are ignored.
        int index = valueVisualizers.indexOf(vis);
        if (index < 0) {
            return;
        }
        valueVisualizers.remove(index);
    }

    public int getVisualizersCount(Class<?> type) {
        int count = 0;
        for (JobValueVisualizer vis : valueVisualizers) {
            // Exact class match; subclasses of type are not counted.
            if (vis.getClass() == type) {
                count++;
            }
        }
        return count;
    }

    public Object[] getVisualizers(Class<?> type) {
        // Two passes, so the array has exactly as many slots as there are matches.
        int count = getVisualizersCount(type);
        Object[] result = new Object[count];
        count = 0;
        for (JobValueVisualizer vis : valueVisualizers) {
            if (vis.getClass() == type) {
                result[count++] = vis;
            }
        }
        return result;
    }

    /**
     * Method getValueVisualizers.
     * Returns an ordered <code>List</code> of <code>ValueVisualizers</code>, 
     * which are added to this <code>JobValue</code> before. The <code>List</code>
     * can be empty, but <b>not</b> <code>null</code>.
     * <p>
     * The returned view is unmodifiable.
     * 
     * @return an ordered <code>List</code> of <code>ValueVisualizers</code>
     */
    public List<JobValueVisualizer> getValueVisualizers() {
        return Collections.unmodifiableList(valueVisualizers);
    }

    public final void notifyAboutFocused() {
        notifyListeners(this, new JobValueEvent(this, JobValueEvent.Type.Value_Focused, null));
    }

    /**
     * Sends given event to the all <code>Value</code>'s which contain this
     * <code>Value</code> as a child, up to the top of the tree
     */
    public final void sendEvent(JobValueEvent e) {
        // Walks up the parents and notifies each JobValue on the way. It stops at a disabled
        // occurrence or at a module; other objects are passed through.
        JobObject toUpdate = this;
        while (toUpdate != null) {
            if (toUpdate instanceof JobValue) {
                notifyListeners((JobValue) toUpdate, e);
            } else {
                if (toUpdate instanceof JobOccurence) {
                    if (!((JobOccurence) toUpdate).isEnable()) {
                        break;
                    }
                } else if (toUpdate instanceof JobModule) {
                    break;
                }
            }
            toUpdate = toUpdate.getParent();
        }
    }

    /**
     * The buffer is static and shared by all values, which is why the method is static
     * synchronized. Visualizers are copied out first, so one that adds or removes visualizers in
     * update() does not disturb the loop. The buffer only ever grows; for example, 12 visualizers
     * replace the 10-slot array with a 12-slot one. An exception from one visualizer is printed
     * and the rest are still notified.
     */
    private synchronized static void notifyListeners(JobValue visSource, JobValueEvent event) {
        if (visSource.valueVisualizers == null) {
            return;
        }
        int vCount = visSource.valueVisualizers.size();
        if (vCount > JobValue.bufValueVisualizers.length) {
            JobValue.bufValueVisualizers = new JobValueVisualizer[vCount];
        }
        for (int i = 0; i < vCount; i++) {
            bufValueVisualizers[i] = visSource.valueVisualizers.get(i);
        }
        for (int i = 0; i < vCount; i++) {
            try {
                bufValueVisualizers[i].update(event);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    void setCorrect(boolean value) {
        // No event is sent when the value is unchanged; the event carries the previous value.
        if (value == isCorrect())
            return;
        
        super.setCorrect(value);
        notifyListeners(this, new JobValueEvent(this, JobValueEvent.Type.Correct_Changed, !isCorrect()));
    }

    /**
     * Returns index of GSLCode in <code>DtValue</code> code set, used for
     * encoding this <code>JobValue</code>.
     *
     * @return index of GSL code.
     */
    public byte getIndexOfGSLCode() {
        return indexOfGSLCode;
    }

    /**
     * Sets index of GSLCode in <code>DtValue</code> code set, used for encoding
     * this <code>JobValue</code>.
     *
     * @param value index of GSL code.
     */
    public void setIndexOfGSLCode(byte value) {
        indexOfGSLCode = value;
    }

    /**
     * Returns GSLCode corresponding to given indexOfGSLCode, also must
     * referenced to corresponding codes in GSLTab.
     *
     * @return code the GSLCode.
     */
    public GSLCode getCode() {
        // indexOfGSLCode must be a valid index in the code list; a negative byte throws. The
        // GSLCode is built once and cached on the DtGSLCode for later calls.
        DtGSLCode dtCode = getDtObject().getCodes().get(indexOfGSLCode);
        GSLCode code = dtCode.code();
        if (code == null) {
            code = new GSLCode(dtCode, getOwner().getDtModule().getDelimiter());
            dtCode.setCode(code);
        }
        return code;
    }

    /**
     * Returns the <code>JobModule</code> containing this <code>JobValue</code>.
     *
     * @return owner
     */
    public JobModule getOwner() {
        JobObject parent = getParent();
        // Stops at a module, at null, or at an object that is its own parent; returns null when no
        // module is found.
        while (parent != null && parent != parent.getParent() && !(parent instanceof JobModule)) {
            parent = parent.getParent();
        }
        return (JobModule) parent;
    }

    public abstract void apply(JobAction action);

    /**
     * Sets the default value.
     */
    protected abstract void setDefaultValue();

    /**
     * Performs any required post-processing function on this JobValue after
     * being inserted into the JobTree.
     *
     * @param changeMode determine JobModule ChangeMode wiched mast be stored on
     * stack with this jobvalue
     */
    protected abstract void postProcess(int changeMode);

    /**
     * Check if this oblect has a violation.
     */
    public void checkViolation() throws JobViolation {
        // Only a MANDATORY value without content is a violation; other states always pass.
        if (getState() == JobValueState.MANDATORY && isContainValue() == false) {
            throw new JobViolation(JobViolation.StateViolation.MANDATORY_NOT_DEFINED, this);
        }
    }

    /**
     * This method should be called when the value of this JobValue changes.
     * This will inform any listeners that the JobValues value has changed.
     */
    protected void valueChanged(JobValueEvent e) {
        // notify listeners
        sendEvent(e);

        // notify relations
        for (JobRelation rel : relations) {
            rel.memberChanged(this);
        }
        // Update Occurence, that contain this Value 
        if (getParent() instanceof JobOccurence) {
            JobOccurence jobOccurrence = (JobOccurence) getParent();
            JobGroup jobGroup = (JobGroup) jobOccurrence.getParent();
            // A DISABLED value counts as empty even if it holds a value.
            boolean isIamNotEmpty = isContainValue() && getState() != JobValueState.DISABLED;
            if (isIamNotEmpty) {
                // Group emptiness is read before the occurrence is marked non-empty, so the group
                // is told only on an empty-to-non-empty change (payload FALSE).
                boolean grpWasEmpty = !jobGroup.isContainValue();
                jobOccurrence.setEmpty(false);
                //always Enabled if empty==false
                jobOccurrence.setEnable(true);
                if (grpWasEmpty) {
                    jobGroup.valueChanged(new JobValueEvent((JobGroup) jobOccurrence.getParent(), JobValueEvent.Type.Content_changed, Boolean.FALSE));
                }
            }
            // Siblings are rescanned only when this value became empty while the occurrence was
            // still non-empty. Comment parameters (DtParComment) never keep an occurrence
            // non-empty.
            if (!jobOccurrence.isEmpty() && !isIamNotEmpty) {
                boolean occIsEmpty = true;
                Iterator<JobValue> occi = jobOccurrence.getChildren().iterator();
                while (occi.hasNext() && occIsEmpty) {
                    JobValue val = occi.next();
                    if (val.isContainValue() && val.getState() != JobValueState.DISABLED && !((Object) val.getDtObject() instanceof DtParComment)) {
                        occIsEmpty = false;
                    }
                }
                if (occIsEmpty) {
                    jobOccurrence.setEmpty(true);
                    // The group is told it became empty (payload TRUE) only if it now holds no
                    // value at all.
                    if (!jobGroup.isContainValue()) {
                        jobGroup.valueChanged(new JobValueEvent((JobGroup) jobOccurrence.getParent(), JobValueEvent.Type.Content_changed, Boolean.TRUE));
                    }
                }
            }
        }
    }

    /**
     * Unless the parent is a module or a JobParMenu, the parent chain must reach a JobValue;
     * otherwise getParent() ends in null and the loop throws NullPointerException.
     */
    private JobValueState getParentState() {
        JobObject par = getParent();
        if (par instanceof JobModule || par instanceof JobParMenu) {
            return JobValueState.ENABLED;
        }
        while (!(par instanceof JobValue)) {
            par = par.getParent();
        }
        JobValueState state = ((JobValue) par).getState();
        return state == JobValueState.MANDATORY ? JobValueState.ENABLED : state;
    }

    private RelationMember getParentStateProvider() {
        // Mirrors getParentState, except that a JobParMenu parent supplies its own provider.
        JobObject par = getParent();
        if (par instanceof JobModule) {
            return null;
        }
        if (par instanceof JobParMenu) {
            return ((JobParMenu) par).getStateProvider();
        }
        while (!(par instanceof JobValue)) {
            par = par.getParent();
        }
        return ((JobValue) par).getStateProvider();

    }
    
    /**
     * Rethrows anything that does not wrap a JobViolation, and everything when firstException is
     * set. Otherwise the violation is merged into the first one collected.
     */
    private static JobViolation getCurrentViolation(JobViolation current, RuntimeException re, boolean firstException) {
        if (re.getCause() instanceof JobViolation && !firstException) {
            JobViolation cause = (JobViolation) re.getCause();
            if (current != null) {
                current.addViolation(cause);
            } else {
                current = cause;
            }
        } else {
            throw re;
        }
        return current;
    }

    /**
     * Acts on all JobValues of vector and all nested by occurrence (and all
     * occurrence) - <br>from JobModule children,<br> from all JobOccurences
     * (and nested) of JobModule,<br> from all children of every JobOccurence
     * (splits also, but not JobParMenu),<br> from all children of every
     * JobSplit.
     */
    public static boolean passAndDo(List<? extends JobValue> jvlist, JobValueAction act, boolean insideDisabledOccurrences, boolean firstException) throws RuntimeException {
        // Depth-first walk: each value, then the children of its occurrences if it is a group,
        // then its children if it is a container. A true from the action stops the whole walk at
        // once. With firstException the first failure propagates as it is; otherwise JobViolations
        // are collected and thrown together at the end.
        JobViolation currException = null;
        for (JobValue jv : jvlist) {
            try {
                if (act.processJobValue(jv)) {
                    return true;
                }
            } catch (RuntimeException re) {
                currException = getCurrentViolation(currException, re, firstException);
            } catch(Exception e) {
                // A checked JobViolation from the action becomes the cause, which is the form
                // getCurrentViolation collects.
                currException = getCurrentViolation(currException, new RuntimeException(e), firstException);
            }
            if (jv instanceof JobGroup) {
                JobGroup grp = (JobGroup) jv;
                for (JobOccurence jo : grp.getOccurences()) {
                    // Disabled occurrences are skipped unless insideDisabledOccurrences is set.
                    if (insideDisabledOccurrences || jo.isEnable()) {
                        try {
                            if (passAndDo(jo.getChildren(), act, insideDisabledOccurrences, firstException)) {
                                return true;
                            }
                        } catch (RuntimeException re) {
                            currException = getCurrentViolation(currException, re, firstException);
                        }
                    }
                }
            }
            if (jv instanceof JobValueContainer) {
                try {
                    if (passAndDo(((JobValueContainer) jv).getChildren(), act, insideDisabledOccurrences, firstException)) {
                        return true;
                    }
                } catch (RuntimeException re) {
                    currException = getCurrentViolation(currException, re, firstException);
                }
            }
        }
        if (currException != null) {
            throw new RuntimeException(currException);
        }
        //default
        return false;
    }

    /**
     * Stops at the first failure.
     */
    public static boolean passAndDo(List<? extends JobValue> jvlist, JobValueAction act, boolean insideDisabledOccurrences) throws RuntimeException {
        return passAndDo(jvlist, act, insideDisabledOccurrences, true);
    }

    /**
     * Visits all values and reports every violation together.
     */
    public static boolean passAndDoForAll(List<? extends JobValue> jvlist, JobValueAction act, boolean insideDisabledOccurrences) throws RuntimeException {
        return passAndDo(jvlist, act, insideDisabledOccurrences, false);
    }
    
    /** 
     * Checks if the <code>JobValue</code> contains its maximum of values,
     * i.e. if it has the maximum of allowed children.
     * <p>
     * For <code>JobValueSingle</code> typically means 
     *          that it is containValue() == true;
     * For <code>JobGroup</code>means that it has maximul allowed occurences.
     * For <code>JobOccurence</code>means that all non optional children are
     * containValue()==true and all childrean are not DISABLED state
     * For <code>JobSplit</code> means that it has only one JobOccurence
     * inside.
     * @return always <code>false</code> for 
     *              <code>JobValueAuthor</code> and
     *              <code>JobValueLineation</code>.
     * @see #isContainValue()
     */
    abstract public boolean isFull();
    
    /**
     * Returns whether the parsing or decoding of the <code>JobValue</code>
     * is cancelled forever.
     * Typically - when the easy way decoding is cancelled, and JobValue early
     * couldn't pass throw it.
     * 
     * @return always <code>false</code> for 
     *              <code>JobValueSingle</code> and
     *              <code>JobValueSplit</code>.
     */
    
    public boolean isCancelled() {
       return false;
    }
    
    /** 
     * Checks if the <code>JobValue</code> is ready for try to decode.
     * @return <code>false</code> if it is full, disabled or cancelled
     *          (Not first easy way decoding).
     * @see #isFull()
     */
    @Override
    public boolean isReadyToDecode() {
        return (getState() != JobValueState.DISABLED && !isFull() && !isCancelled());
    }

    
    /**
     * Rolls the decoding state back.
     * Sets the <code>Value</code> to value and state is is before
     * <code>decode(..)</code> method was called.
     * Sets the <code>isCancelled</code> state to <code>false</code>.
     * Resumangs the decoding of current <code>Value</code> otherwise (if 
     * cancelled it's cancelled forever)
     * Typically - when decoding was called, and CodingViolation wasn't caught.
     * After that decoding might be running easy way and rerunning previous
     * characteristics.
     * 
     * Rolls back also parental <code>Occurence</code>.(single Values are
     * working instead of <code>Group</code> (in easy mode)
     * 
     * @param cod given JobGSLValue.
     * @param stack decoded new object stack.
     * @param cancelForever is it needed to cancel decoding of the <code>Value
     *          </code> forever (for manual mode).
     * @param parentRollBack does we need to rollback parent object (i.e.
     *          <code>Occurence</code>
     * @see #isCancelled()
     * @see #isFull()
     */
    
    @Override
    public void rollbackDecoding(JobGSLValue cod, LinkedHashMap<JobParameter, Integer> stack, boolean cancelForever, boolean parentRollBack) {
        // Only a group that still holds no value is rolled back with this value.
        if (parentRollBack && getParent() instanceof JobOccurence) {
            JobGroup jg = (JobGroup) getParent().getParent();
            if (!jg.isContainValue()) {
                jg.rollbackDecoding(cod, stack, cancelForever, parentRollBack);
            }
        }
    }
    
    /**
     * This method returns <code>JobGSLValue</code> where this Value is located
     * in the encoded GSL command.
     * We are working in second coding phase (from stack, changing all attributes,
     * etc).
     * But this method can return <code>JobGSLValue</code>, the current decoding
     * is working in.
     * @returns <code>JobGSLValue</code> the current decoding is working in
     */    
    @Override
    public JobGSLValue getJobGSLValue() {
        return null;
    }
    
    /**
     * Decodes the given values repeatedly while progress is made; when a pass
     * decodes nothing, a leading delimiter is skipped once and restored if
     * that does not help.
     */
    public static int decodeValues(List <? extends JobDecodedValue> values, JobGSLValue cod, LinkedHashMap<JobParameter, Integer> stack, String parentLimiter, JobDecodedValue.StarterOfDecoding starter) {
        // Passes repeat while a pass adds work and code remains. After a fruitless pass,
        // delimiter.length() characters are cut from the front once and counted as work, so
        // another pass runs. If that pass is also fruitless, the delimiter is put back and the
        // count is lowered, which ends the loop. Example: 2 values decoded, a fruitless pass, the
        // skip (3), another fruitless pass, the restore (2); the result is 2.
        int countWork = 0;
        int countWorkOld;
        boolean delimiter = false;
        do {
            countWorkOld = countWork;
            Iterator<? extends JobDecodedValue> i;
            int ind = 0;
            if (starter != null && starter.jp != null) {
                // Decoding resumes at starter.jp only once, and only when it is in this list;
                // otherwise it starts at 0 and starter.jp stays set for a nested list.
                ind = values.indexOf(starter.jp);
                if (ind >= 0) {
                    starter.jp = null;
                } else {
                    ind = 0;
                }
            }
            i = values.listIterator(ind);
            while (i.hasNext() == true && cod.length() > 0) {
                JobDecodedValue jobVal = i.next();
                if (jobVal.isReadyToDecode() && jobVal.decode(cod, stack, parentLimiter, starter)) {
                    countWork++;
                }
            }
            if (countWork <= countWorkOld) {
                if (delimiter == false) {
                    if (CharSequenceComparator.includes(cod.getParametersCode(), cod.getDelimiter())) {
                        delimiter = true;
                        cod.getParametersCode().delete(0, cod.getDelimiter().length());
                        countWork++;
                    }
                } else {
                    cod.getParametersCode().insert(0, cod.getDelimiter());
                    countWork--;
                    delimiter = false;
                }
            } else {
                if (delimiter) {
                    delimiter = false;
                }
            }
        } while (countWork > countWorkOld && cod.length() > 0);
        // A skip still counted when the code ran out right after it is not real work, so it is
        // taken off here.
        return countWork - (delimiter ? 1 : 0);
    }
    
    public abstract DtGSLCode getDtGSLCode();

    public void transaction(JobTransaction.Status status) {
        switch (status) {
            // Only Start and Finish send events, with TRUE and FALSE; other statuses are only
            // recorded for undo.
            case Start:
                sendEvent(new JobValueEvent(this, JobValueEvent.Type.Transaction, java.lang.Boolean.TRUE));
                break;
            case Finish:
                sendEvent(new JobValueEvent(this, JobValueEvent.Type.Transaction, java.lang.Boolean.FALSE));
                break;
        }
        // The undo command is skipped while the undo manager is locked; the event is still sent.
        if (!JobUndoManager.getInstance().isLock()) {
            storeCommand(JobTransactionCommand.create(status, this));
        }
    }

    @Deprecated
    protected abstract void writeToXJJ(BufferedWriter writer, String indent) throws IOException;
    @Deprecated
    protected abstract String printStates(String indent);

    @Override
    public String toString() {
        return getDtObject().getName();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The field order must match readObject exactly. The state provider and the relations must
        // be serializable, or writing fails.
        out.writeByte(indexOfGSLCode);
        out.writeObject(state);
        out.writeObject(stateProvider);
        out.writeObject(relations);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        indexOfGSLCode = in.readByte();
        state = (JobValueState) in.readObject();
        stateProvider = (RelationMember) in.readObject();
        relations = (List<JobStateRelation>) in.readObject();
        // Visualizers are not serialized; a read object starts with an empty list.
        valueVisualizers = new ArrayList<>(3);
    }

    /**
     * With no stream data, field initializers give ENABLED and index 0.
     */
    private void readObjectNoData() throws ObjectStreamException {
    }

    public static interface JobValueAction {

        boolean processJobValue(JobValue value) throws Exception;
    }
}
