/*
 * Models a job-flow element that points at a patch-list file, local or on a named host, and holds
 * the patches read from it. Path, host and list changes send a JobEvent and push an undo command
 * onto the shared JobUndoManager. After each change, connect or getPatchList recomputes the
 * Linked/Broken state. Every state change re-runs check, which reports a violation only when
 * Broken, and may pass the new correctness up to the parent. The two nested commands undo and redo
 * by calling the same setters again.
 */
package ru.dorroria.xjob.job;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import ru.dorroria.dict.DtDictionary;
import ru.dorroria.util.Util;
import ru.dorroria.xjob.job.undo.JobCommandStack;
import ru.dorroria.xjob.job.undo.JobUndoCommand;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.main.GVTPatchList;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="PatchList")
public class JobPatchList extends JobObjectVisualizable 
implements JobExternalInstruction
{
	@XmlTransient private static final long serialVersionUID = -5707071218751618644L;
	@XmlAttribute(required=true) private  float  x;
	@XmlAttribute(required=true) private  float  y;	
	@XmlAttribute(required=true) private String path = null;
	@XmlAttribute(required=false) private String host = null;
	/**
	 * Starts Broken and becomes Linked only when a path is set and every held patch reports
	 * Linked.
	 */
	@XmlTransient private State    state  = State.Broken;
	@XmlTransient private List<JobPatch>  patches  = new ArrayList<>();
	@XmlAttribute(name = "anchor") @XmlIDREF private JobAbstractObject anchor = null;
	@XmlTransient private DtDictionary dict;
	@XmlTransient private boolean selected = false;
	/**
	 * Set only when setPath receives a path that names an existing file.
	 */
	@XmlTransient private Date date;	
	/**
	 * Has no annotation, but field access still binds it to XML.
	 */
	private boolean isExpanded;
	@XmlAttribute (name  = "comment")	private boolean 	  commentedOut = false;

	public JobPatchList()
	{
		// The dictionary stays null here until doAfterLoad or setDictionary supplies one.
		setCorrect(false);
	}
	
	public JobPatchList(DtDictionary dictionary, String path)
    {
		setCorrect(false);
        dict = dictionary;
        setPath(path);
        setHost("localhost"); 
        setExpanded(false);
    }
	
	public JobPatchList(DtDictionary dictionary, String path, String host)
    {
		setCorrect(false);
        dict = dictionary;
        setPath(path);        
        setHost(host);
        setExpanded(false);
    }
	
	public JobPatchList(DtDictionary dictionary, String path, boolean isExpanded)
    {
		setCorrect(false);
        dict = dictionary;
        setPath(path);        
        setHost("localhost");  
        setExpanded(isExpanded);
    }    
	
	public JobPatchList(DtDictionary dictionary, String path, String host, boolean isExpanded)
    {
		setCorrect(false);
        dict = dictionary;
        setPath(path);        
        setHost(host);
        setExpanded(isExpanded);
    }  
	
	public JobPatchList(DtDictionary dictionary, String path,  List<JobPatch> patchlist)
    {
		setCorrect(false);  
		// The list is set before setPath, while path is still null, so setPath keeps this list
		// instead of clearing it.
		setListPatch(patchlist);
        dict = dictionary;
        setPath(path);
        setHost("localhost");
        setExpanded(false);
    }
	
	public JobPatchList(DtDictionary dictionary, String path, String host, List<JobPatch> patchlist)
    {
		setCorrect(false);  
		setListPatch(patchlist);
        dict = dictionary;
        setPath(path);
        setHost(host);
        setExpanded(false);
    }      
	
	public JobPatchList(DtDictionary dictionary, String path,  List<JobPatch> patchlist, boolean isExpanded)
    {
		setCorrect(false);  
		setListPatch(patchlist);
        dict = dictionary;
        setPath(path);
        setHost("localhost");        
        setExpanded(isExpanded);
    }
	
	public JobPatchList(DtDictionary dictionary, String path, String host, List<JobPatch> patchlist, boolean isExpanded)
    {
		setCorrect(false);  
		setListPatch(patchlist);
        dict = dictionary;
        setPath(path);
        setHost(host);
        setExpanded(isExpanded);
    }      

	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}

	public boolean isExpanded() {
		return isExpanded;
	}
	
	public JobPatchList(DtDictionary dictionary)
    {  this(dictionary, null); }

	@Override
	public JobObject getCopy() 
	{
		// The copy's patches field refers to the same list object as this one, so changes to that
		// list show in both.
		JobPatchList copyPatch = (JobPatchList) super.getCopy();
		if (copyPatch == null)
			return null;

		copyPatch.state  = state;
		copyPatch.patches  = patches;
		copyPatch.dict  = dict;
		copyPatch.path   = path;
		copyPatch.host   = host;
		return copyPatch;
	}
	
	@Override
	public void doAfterLoad(Object parent)
	{
		super.doAfterLoad(parent);
		// Assumes the parent is a Job and takes the dictionary from it before connect checks the
		// patches.
		dict = ((Job) getParent()).getDict();
		connect();
	}

	@Override
   	public JobFlowViolation check() 
   	{	
   		// Only the Broken state counts as a violation, and a Linked list always passes.
   		if (state == State.Broken)
   			return new JobFlowViolation(this, JobFlowViolation.Type.BROKEN_PATCHLIST, null);  		
   		return null;
   	}	
	
	public Date getDate()  
	{
		return date;
	}
				
	public String getPath() 
	{  return path; }
	
	public String getHost() 
	{  return host; }
	
	public void setPath(String value) 
    {
		// Null and unchanged values return early, so they send no event and record no undo step.
		if (value==null)
			return;
		
		if(Util.compare(path, value))
			return;
		
		if (Util.isFileExists(value))
			date = new Date();
		
        // The event carries the old path so listeners can see what was replaced.
        JobEvent je = new JobEvent(this, JobEvent.Type.External_Instruction_Value_Changed, path);
        ChangePathCommand undoCommand = new ChangePathCommand(path, value);
		
		// Loaded patches are dropped only when replacing an earlier path, so the next getPatchList
		// reloads from the new file.
		if (path != null)
			patches = new ArrayList<>();
		path = value;
        sendEvent(je);
        connect();
        
        JobUndoManager.getInstance().addCommand(undoCommand);
    }

	public void setHost(String value) 	{ 
		
		if (value==null)
			return;
		
		// Colons are removed so host + ":" + path splits back at the first colon, for example
		// "srv:1" becomes "srv1".
		host = value.replace(":", "");  
		
	}
	
	public void setPathAndHost( String value) 
	{
			String pathAndHost = host + ":" + path;
			
	        // Compares against the combined "host:path" form, for example "localhost:/data/a.lst".
	        if (pathAndHost == null || !pathAndHost.equals(value)) 
	        {
	            JobEvent je = new JobEvent(this, JobEvent.Type.External_Instruction_Value_Changed, path);
	            ChangePathCommand undoCommand = new ChangePathCommand(pathAndHost, value);
	            undoCommand.withHost = true;
	            
	            pathAndHost = value.trim();	            
	            int hDelimiter = pathAndHost.indexOf(":");
	            // A colon after the first character splits the value, so "srv:/data/a.lst" gives
	            // host "srv" and path "/data/a.lst". A leading colon or no colon falls back to
	            // localhost with the untrimmed value as path.
	            if ( hDelimiter > 0) {
	            	setHost(pathAndHost.substring(0, hDelimiter));
	            	setPath(pathAndHost.substring(hDelimiter + 1));
	            } else {
	            	setHost("localhost");
	            	setPath(value);
	            }
	         
	            sendEvent(je);	         
	            JobUndoManager.getInstance().addCommand(undoCommand);
	        }					
	}	
	
	public String getPathAndHost() 
	{  return host + ":" + path; }
	
	public List<JobPatch> getPatchList()
	{
		
		List<JobPatch> jobPatches = new ArrayList<>();
		// Loads lazily: the file is parsed only while no patches are held, and the loaded list is
		// then kept.
		if (patches.isEmpty())
        {
			if (path == null || path.length() == 0)
			{
				setState(State.Broken);
				return patches;
			}
			File dir = new File(path);
			if (host == null || host.equals("localhost"))
			{
				// A local source must be an existing, readable, non-directory file, or the result
				// stays empty and the state becomes Broken.
				if (dir.exists() && dir.canRead() && !dir.isDirectory()) {

					jobPatches = GVTPatchList.ParsePatchList(dir, dict);
				} 
			}else 
			{
				// A remote host is passed to the parser without checking the file locally.
				jobPatches = GVTPatchList.ParsePatchList(dir, host, dict); 
			}
						 
			if (jobPatches != null && !jobPatches.isEmpty())
			{
				patches = jobPatches;
				for (JobPatch p : patches)
					p.setParent(this);
				setState(State.Linked);						
			} else {
				setState(State.Broken);			
			}			
		}

		if (patches.isEmpty())
			setState(State.Broken);	
		
	    return patches;
	}

	@Override
	public DtDictionary getDictionary()
	{  return dict; }

	@Override
	public State getState()
	{  return state; }
	
	@Override
    public boolean isCommentedOut() 
    { return commentedOut; }

    @Override
    public void setCommentedOut(boolean value) 
    { commentedOut = value; }
	
	@Override
	public boolean isSelected()
	{ return selected; }
	
	@Override
	public void setSelected(boolean value)
	{ selected = value;}
	
	@Override
	public boolean connect()
	{  return connect(false); }
	
	@Override void updateCorrect(JobObject changeCorrectObject)  
	{
		boolean oldCorrect = isCorrect();
        setCorrect(check() == null);
        // Correctness goes up to the parent only when a source object is given and correctness
        // actually flipped.
        if (changeCorrectObject != null && oldCorrect != isCorrect() && getParent() instanceof JobAbstractObject)
        	((JobAbstractObject) getParent()).updateCorrect(this);
    }
	
	private void setState(State newState)
	{
		// Linked always sends an event, even if already Linked. Other states send one only when
		// they change.
		if (newState ==State.Linked || state  != newState)
		{   State old = state;
			state = newState;
			sendEvent(new JobEvent(this, JobEvent.Type.External_Instruction_State_Changed, old));
			updateCorrect(this);
		}
	}

	public void setListPatch (List<JobPatch> jobPatches)
	{
		
		// A new list of the same size that contains all the old patches counts as unchanged,
		// whatever its order. An empty or null current list is always replaced.
		if (patches == null || patches.isEmpty() || !patches.containsAll(jobPatches) || patches.size() != jobPatches.size()) 
		{
	         JobEvent je = new JobEvent(this, JobEvent.Type.PatchList_Content_Changed, patches);
	         ChangePatchListCommand undoCommand = new ChangePatchListCommand(patches, jobPatches);
				
			 patches = jobPatches;
			
			 sendEvent(je);
			 connect();
				
		   	 JobUndoManager.getInstance().addCommand(undoCommand);
		}		
	}
	
	/**
	 * Fills the dictionary only once and never overwrites one already set.
	 */
	void setDictionary(DtDictionary d)
	{
		if (dict == null) 
			dict = d; 
	}
	
	private boolean connect(boolean duringUndoOrRedo)
	{		
		// With no path or no patches the state is left as it is, and the result reflects that
		// earlier state.
		if (path != null && path.length() != 0 && patches != null && !patches.isEmpty()) 
		{	
			for (JobPatch p : patches)
			{
				p.setParent(this);
				// The first patch that is not Linked marks the whole list Broken and stops the
				// loop.
				if (p.getState() != State.Linked) 
				{
					setState(State.Broken);
					return false;
				}
			}
			setState(State.Linked);
		}
		
        return state == State.Linked;
	}
	
	/**
	 * Keeps the old and new list objects themselves and reapplies them through setListPatch.
	 */
	class ChangePatchListCommand extends JobUndoCommand
	{
	    private final List<JobPatch> oldList; 	    
	    private final List<JobPatch> newList;
	    
	    ChangePatchListCommand(List<JobPatch> oldlist, List<JobPatch> newlist)
	    {
	    	oldList = oldlist;	    	
	    	newList = newlist;
	    }

	    @Override
	    public void undo(JobCommandStack subcommands) 
	    {	    	
	    	setListPatch(oldList);
	    }

	    @Override
	    public void redo(JobCommandStack subcommands)
	    {
	    	setListPatch(newList);	        
	    }

	    @Override
	    public void die() 
	    {}

	    @Override
	    public String toString() 
	    {
	        return "Change patchlist command FOR JobPatchList: ";
	    }
	}
	
	class ChangePathCommand extends JobUndoCommand
	{
	    private final String oldPath; 
	    private final String newPath;
	    /**
	     * Set by setPathAndHost so that undo and redo replay the combined "host:path" string
	     * through the same method.
	     */
	    private boolean withHost;
	    
	    ChangePathCommand(String oldpath, String newpath)
	    {
	        oldPath = oldpath;
	        newPath = newpath;
	    }

	    @Override
	    public void undo(JobCommandStack subcommands) 
	    {
	    	if (withHost) setPathAndHost(oldPath); else setPath(oldPath);
	    }

	    @Override
	    public void redo(JobCommandStack subcommands)
	    {
	    	if (withHost) setPathAndHost(newPath); else setPath(newPath);
	    }

	    @Override
	    public void die() 
	    {}

	    @Override
	    public String toString() 
	    {
	        // Shows both path values, which helps when listing the undo history.
	        return "Change value command FOR JobPatchList: old = (" + oldPath + "), new = (" + newPath + ")";
	    }
	}
}
