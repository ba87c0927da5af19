/*
 * Models one patch entry of a job: a patch named by name, looked up among the dictionary's
 * possible patches when path is empty, or as a directory under path, plus a flag saying whether it
 * is applied or removed. connect resolves name and path into a DtPatch, and setDtPatch pushes it
 * to the job manager and sets the Linked or Broken state. setState then reruns check and
 * updateCorrect, which passes any change of correctness up to the parent. Name and path edits send
 * an event, reconnect and record a ChangeValueCommand, whose undo and redo restore the fields and
 * reconnect without adding or removing manager patches. After XML loading, doAfterLoad must run so
 * dict is taken from the parent Job before connect reads it.
 */
package ru.dorroria.xjob.job;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import ru.dorroria.dict.DtDictionary;
import ru.dorroria.dict.DtPatch;
import ru.dorroria.xjob.job.undo.JobCommandStack;
import ru.dorroria.xjob.job.undo.JobUndoCommand;
import ru.dorroria.xjob.job.undo.JobUndoManager;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="Patch")
public class JobPatch extends JobObjectVisualizable 
implements JobExternalInstruction
{	
	@XmlTransient  private static final long serialVersionUID = -8252953969179576249L; 
	/**
	 * True means the patch is applied, so setDtPatch adds it to the job manager; false means the
	 * manager removes it.
	 */
	@XmlAttribute private 	  boolean patched   = true;
	@XmlAttribute(required=true) private String name;
	/**
	 * Null or empty means the patch is found by name among the dictionary's possible patches
	 * rather than as a directory on disk.
	 */
	@XmlAttribute private String path = null;
	
	/**
	 * Starts Broken and becomes Linked only once connect finds a DtPatch.
	 */
	@XmlTransient private State    state     = State.Broken;
	@XmlTransient private DtPatch  dtpatch;
	/**
	 * Only matters while Linked: check reports DUPLICATE_PATCH_TYPE for a linked duplicate, but a
	 * broken one is reported as broken.
	 */
	@XmlTransient private boolean  duplicate = false;
	
	/**
	 * Assigned once by setDictionary, or taken from the parent Job in doAfterLoad; connect needs
	 * it non-null.
	 */
	@XmlTransient private DtDictionary dict;
	@XmlTransient private boolean selected = false;
	
	@XmlAttribute(name = "comment") private boolean commentedOut = false;

	public JobPatch()  
	{
		setCorrect(false);
		setDuplicate(false);
	}
	
    /**
     * dict is assigned before setDtPatch, because setDtPatch compares it with the job's
     * dictionary.
     */
    public JobPatch(DtDictionary dictionary, DtPatch patch, boolean patched)  
    {
        setCorrect(false);
        this.dict = dictionary;
        this.patched = patched;       
        if (patch != null) 
        {
            name = patch.getName();
            setDtPatch(patch, false);
        }
    }

    public JobPatch(DtDictionary dictionary, boolean patched)
    {
    	this(dictionary, null, patched);
    }
    
	@Override
	public JobObject getCopy() 
	{
		// Only the fields set below are copied here; dtpatch and dict are the same object
		// references as in the original.
		JobPatch copyPatch = (JobPatch) super.getCopy();
		if (copyPatch == null)
			return null;
		copyPatch.patched    = patched;
		copyPatch.name  	 = name;
		copyPatch.state 	 = state;
		copyPatch.dtpatch    = dtpatch;
		copyPatch.dict       = dict;
		copyPatch.path       = path;
		return copyPatch;
	}
	
	private interface PatchComparator extends Comparator<JobPatch>, Serializable {}
	public static Comparator<JobPatch> getComparator()
	{ return comparator; }
	
	/**
	 * Orders patches by name with String.compareTo, so both names must be non-null.
	 */
	private static final PatchComparator comparator = new PatchComparator() {  			
		@Override
		public int compare(JobPatch obj1, JobPatch obj2) 
		{  return obj1.getName().compareTo(obj2.getName()); }
	};

	/**
	 * The inverse shares this patch's dictionary and DtPatch and flips the patched flag, so
	 * applying it undoes this one.
	 */
	public JobPatch createInversePatch()
	{  return new JobPatch(dict, dtpatch, !patched); }
	
	@Override
	//Searches Linked/unlinked state during file reading
	public void doAfterLoad(Object parent)
	{
		super.doAfterLoad(parent);
		// The parent must be a Job; dict has to be set here because connect reads it.
		dict = ((Job) getParent()).getDict();
		connect();		
	}
	
	/**
	 * True when nothing is resolved yet, or when the resolved patch is not among the dictionary's
	 * default patches; dict is read only in the second case.
	 */
	public boolean shouldBePatched()
	{  return (dtpatch == null || !dict.getDefaultPatches().contains(dtpatch)); }

	public boolean isPatched()
	{  return patched; }
	
	public boolean isDuplicate()
	{ return duplicate; }

	public String getName()
	{  return name; }
	
	@Override
	public boolean isSelected()
	{ return selected; }
	
	@Override
	public void setSelected(boolean value)
	{ selected = value;}
	
	@Override
    public boolean isCommentedOut() 
    { return commentedOut; }

    @Override
    public void setCommentedOut(boolean value) 
    { commentedOut = value; }
	
	public void setDuplicate(boolean dup)
	{
		if (dup == duplicate)
			return;
		boolean old = duplicate;
		duplicate =  dup;
		// The event carries the previous flag, and updateCorrect follows because check depends on
		// duplicate.
		sendEvent(new JobEvent(this, JobEvent.Type.External_Instruction_Duplicate_Changed, old));
		updateCorrect(this);
	}
		
	public void setPatched(boolean ispatched)
	{
		if (ispatched == patched)
			return;
		boolean old = patched;
		patched = ispatched;
		sendEvent(new JobEvent(this,JobEvent.Type.External_Instruction_Value_Changed, old));
		updateCorrect(this);
	}
	  
	@Override
   	public JobFlowViolation check() 
   	{	
   		if (state == State.Broken)
   			return new JobFlowViolation(this, JobFlowViolation.Type.BROKEN_PATCH, null);
   		else
 		   if (state == State.Linked && duplicate)
   			 return new JobFlowViolation(this, JobFlowViolation.Type.DUPLICATE_PATCH_TYPE, null);
   		return null;
   	}

	/**
	 * removeAll returns true when at least one element was removed, so the result is true when the
	 * two patches share a module name; an unresolved patch on either side never conflicts.
	 */
	public boolean conflictsWith(JobPatch other)
	{
		if (getDtPatch() == null || other.getDtPatch() == null)
			return false;
		return getDtPatch().getAllModuleNames().removeAll(other.getDtPatch().getAllModuleNames());
	}

	public void setName(String value)
    {
        if (name == null || !name.equals(value)) 
        {
            // The event carries the old name and path joined by a space, for example "fix1
            // /opt/patches".
            JobEvent je = new JobEvent(this, JobEvent.Type.External_Instruction_Value_Changed, name + " " + path);
            // The command keeps the path unchanged and records only the name change, and it is
            // added after connect.
            ChangeValueCommand undoCommand = new ChangeValueCommand(path, name, path, value);
            
            name = value;
            sendEvent(je);
            connect();
            
            JobUndoManager.getInstance().addCommand(undoCommand);
        }
    }

    public String getPath() 
    {  return path; }

    public void setPath(String value) 
    {
        if (path == null || !path.equals(value)) 
        {
            JobEvent                je = new JobEvent(this, JobEvent.Type.External_Instruction_Value_Changed, name + " " + path);
            // The mirror of setName: the name stays the same and only the path changes in the
            // recorded command.
            ChangeValueCommand undoCommand = new ChangeValueCommand(path, name, value, name); 
            
            path = value;
            sendEvent(je);
            connect();
            
            JobUndoManager.getInstance().addCommand(undoCommand);
        }
    }
    
    /**
     * Unlike setName and setPath, there is no equality check, so an event, a reconnect and an undo
     * entry happen even when both values are unchanged.
     */
    public void setPathAndName(String newpath, String newname)
    {
        JobEvent je = new JobEvent(this, JobEvent.Type.External_Instruction_Value_Changed, name + " " + path);
        ChangeValueCommand undoCommand = new ChangeValueCommand(path, name, newpath, newname); 
        
        path = newpath;
        name = newname;
            
        sendEvent(je);
        connect();
            
        JobUndoManager.getInstance().addCommand(undoCommand);
    }

	public DtPatch getDtPatch()
	{   
	    // Lazily builds a DtPatch from path and name without going through setDtPatch, so neither
	    // the manager nor the state is changed here.
	    if (dtpatch == null && getPath() != null && getName() != null)
	        dtpatch = new DtPatch(
	                new File(getPath() + File.separator + getName()), 
	                getDictionary().getLevel());
	    return dtpatch; 
	}
    
    @Override
    public DtDictionary getDictionary()
    {  return dict; }

	@Override
	public State getState()
	{  return state; }
	
	/**
	 * @return true when state == State.Linked after
	 * the call is finished, false otherwise (Broken state).
	 */
	@Override
	public boolean connect()
	{  return connect(false); }

	@Override void updateCorrect(JobObject changeCorrectObject)  
	{
		boolean oldCorrect = isCorrect();
        // An object is correct exactly when check finds no violation.
        setCorrect(check() == null);
        // Only a change of correctness is passed up, and only when the parent is a
        // JobAbstractObject.
        if (changeCorrectObject != null && oldCorrect != isCorrect() && getParent() instanceof JobAbstractObject)
        	((JobAbstractObject) getParent()).updateCorrect(this);
    }
	
	private void setState(State newst)
	{
		// Linked always fires an event and rechecks, even when the state is already Linked, so
		// that a new DtPatch replacing a linked one is still announced; other states fire only on
		// a change.
		if (newst ==State.Linked || state  != newst)
		{   State old = state;
			state = newst;
			sendEvent(new JobEvent(this, JobEvent.Type.External_Instruction_State_Changed, old));
			updateCorrect(this);
		}
	}

	private void setDtPatch(DtPatch dtp, boolean duringUndoOrRedo)
	{   
		// Before the old DtPatch is replaced, its effect on the manager is reversed (a patched one
		// is removed, an unpatched one is re-added). This runs only outside undo/redo, with a job
		// present whose dictionary is this dict.
		if (!duringUndoOrRedo && dtpatch != null && getJob() != null && getJob().getDict() == dict)
		{	
			if (patched)
				getJob().getManager().removePatch(dtpatch);
			else
				getJob().getManager().addPatch(dtpatch);
		}
		dtpatch = dtp;
		// The new DtPatch is then applied the same way: added when patched, removed when not.
		if (!duringUndoOrRedo && dtpatch != null && getJob() != null && getJob().getDict() == dict)
	    	if (patched)
	    		getJob().getManager().addPatch(dtpatch);
	    	else
	    		getJob().getManager().removePatch(dtpatch);

		setState(dtpatch == null ? State.Broken : State.Linked);			
	}
	
	void setDictionary(DtDictionary d)
	{  if (dict == null) dict = d; }
	
	private boolean connect(boolean duringUndoOrRedo)
	{
		if ((path == null) || (path.length() == 0) )
		{
			// With no path, the first possible patch whose name equals name wins; if none matches,
			// the patch becomes Broken.
			Set<DtPatch> ps = dict.getPossiblePatches();
			boolean success = false;
			for (DtPatch pp : ps)
                if (pp.getName().equals(name))
                {
                	setDtPatch(pp, duringUndoOrRedo);
                	success = true;
                	break;
                }
			if (!success)                     // Name was not found
                setDtPatch(null, duringUndoOrRedo);         
		}
        else
        {
        	// With a path, the patch must be a readable directory at path/name; a missing entry or
        	// a plain file leaves the patch Broken.
        	File dir = new File(path + System.getProperty("file.separator") + name);
        	if (dir.exists() && dir.canRead() && dir.isDirectory()) // Directory exists and it is correct 
            {
        		DtPatch ptch = new DtPatch (dir, dict.getLevel());
        		setDtPatch(ptch, duringUndoOrRedo);
            }
        	else                              // Directory does not exist, or it is file
        		setDtPatch(null, duringUndoOrRedo);             
        }
		return state == State.Linked;
	}
	
	class ChangeValueCommand extends JobUndoCommand
	{
	    private final String oldPath; 
	    private final String oldName; 
	    private final String newPath;
	    private final String newName;
	    
	    ChangeValueCommand(String oldpath, String oldname, String newpath, String newname)
	    {
	        oldPath = oldpath;
	        oldName = oldname;
	        newPath = newpath;
	        newName = newname;
	    }

	    @Override
	    public void undo(JobCommandStack subcommands) 
	    {
	        // The fields are restored directly instead of through the setters, so undo records no
	        // new command; connect(true) then relinks without changing manager patches.
	        name = oldName;
	        path = oldPath;
	        
            // The event's old value is the state being left, here the new name and path; it is
            // sent through the job manager only when a job is present.
            JobEvent je = new JobEvent(JobPatch.this, JobEvent.Type.External_Instruction_Value_Changed, newName + " " + newPath);
            Job job = getJob();
            if (job != null)
            	job.getManager().sendJobEvent(je);
            connect(true);
	    }

	    @Override
	    public void redo(JobCommandStack subcommands)
	    {
	        name = newName;
	        path = newPath;
	        
            // The mirror of undo: the event carries the old name and path as the value being
            // replaced.
            JobEvent je = new JobEvent(JobPatch.this, JobEvent.Type.External_Instruction_Value_Changed, oldName + " " + oldPath);
            Job job = getJob();
            if (job != null)
            	job.getManager().sendJobEvent(je);
            connect(true);
	    }

	    @Override
	    public void die() 
	    {}

	    @Override
	    public String toString() 
	    {
	        return "Change value command FOR JobPatch: old = (" + oldPath + " " + oldName + "), new = (" + newPath + " " + newName + ")";
	    }
	}
}
