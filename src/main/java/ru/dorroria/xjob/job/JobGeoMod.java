package ru.dorroria.xjob.job;

import java.io.File;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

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

@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="GeoMod")
/**
 * External instruction that references a geomod file, its patches and a dictionary.<br>
 * References into <i>Dictionaries</i> .
 */
public class JobGeoMod extends JobObjectVisualizable implements JobExternalInstruction
{
	@XmlTransient private static final long serialVersionUID = -5707071218751618644L;
	@XmlAttribute(required = true) private float x;
	@XmlAttribute(required = true) private float y;
	@XmlAttribute(required = true) private String path = null;
	@XmlAttribute(required = false) private String host = null;
	@XmlTransient private State state = State.Broken;
	@XmlTransient private SortedSet<JobPatch> patches = new TreeSet<>();
	@XmlAttribute(name="anchor") @XmlIDREF private JobAbstractObject anchor = null;
	@XmlTransient private DtDictionary dict;
	@XmlTransient private boolean selected = false;
	@XmlAttribute(name="comment")
	private boolean commentedOut = false;


	/**
	 * Creates empty module which should be filled with children
	 * later.
	 */
	public JobGeoMod() { super(); setCorrect(false);}


	/**
	 * Creates a copy of the same object and return it.
	 * @return the copied object.
	 */
	public JobObject getCopy() {
		final JobGeoMod copyPatch = (JobGeoMod) super.getCopy();
		if (copyPatch == null) return null;
		else {
			copyPatch.state = state;
			copyPatch.patches = patches;
			copyPatch.dict = dict;
			copyPatch.path = path;
			copyPatch.host = host;

			return copyPatch;
		}

	}


	/**
	 * Used for proper restoring link structure on Marshalled objects.
	 *
	 * MUST be called after calling Unmarshaller.unmarshall() if all post
	 * operations on unmarshalled structure should be provided.
	 *
	 * @param parent The parent object of this object. Cannot be null.
	 */
	public void doAfterLoad(final Object parent)
	{
		super.doAfterLoad(parent);
		dict = ((Job)getParent()).getDict();
		connect();
	}


	/**
	 * This method checks correctness of this object only.
	 * @return JobFlowViolation object.
	 */
	public JobFlowViolation check() {

		if (state==State.Broken)
		return new JobFlowViolation(this, JobFlowViolation.Type.BROKEN_GEOMOD, null);
		return null;
		}


	/**
	 * <p>Creates new empty instance of GeoMod.
	 * @param parent Module parent of GeoMod object
	 * @param dict Dictionary to use.
	 * @param path Path of GeoMod.
	 */
	public JobGeoMod(final Job parent, final DtDictionary dict, final String path)
	{
		setCorrect(false);
		setParent(parent);
		this.dict = dict;
		setPath(path);
		setHost("localhost");
	}


	/**
	 * <p>Creates new empty instance of GeoMod.
	 * @param parent Module parent of GeoMod object
	 * @param dict Dictionary to use.
	 * @param path Path of GeoMod.
	 * @param host Name of host on which the file is located.
	 */
	public JobGeoMod(final Job parent, final DtDictionary dict, final String path, final String host)
	{
		setParent(parent);
		setCorrect(false);
		this.dict = dict;
		setPath(path);
		setHost(host);
	}


	/**
	 * Creates new empty instance of GeoMod with patchlist.
	 * @param parent Module parent of GeoMod object
	 * @param dict Dictionary to use.
	 * @param path Path of GeoMod.
	 * @param patchlist Patches of GeoMod.
	 */
	public JobGeoMod(final Job parent, final DtDictionary dict, final String path, final SortedSet<JobPatch> patchlist)
	{
		setParent(parent);
		setCorrect(false);
		setListPatch(patchlist);
		this.dict = dict;
		setPath(path);
		setHost("localhost");
	}


	/**
	 * Creates new empty instance of GeoMod with patchlist.
	 * @param parent Module parent of GeoMod object
	 * @param dict Dictionary to use.
	 * @param path Path of GeoMod.
	 * @param host Name of host on which the file is located.
	 * @param patchlist Patches of GeoMod.
	 */
	public JobGeoMod(final Job parent, final DtDictionary dict, final String path, final String host, final SortedSet<JobPatch> patchlist)
	{
		setParent(parent);
		setCorrect(false);
		setListPatch(patchlist);
		this.dict = dict;
		setPath(path);
		setHost(host);
	}


	/**
	 * Creates new empty instance of GeoMod.
	 * @param parent Module parent of GeoMod object
	 * @param dictionary Dictionary to use.
	 */
	public JobGeoMod(final Job parent, final DtDictionary dictionary)
	{
		this(parent, dictionary, null);
	}



	/**
	 * Gets the GeoMod's file path.
	 *
	 * @return The name of the file. Can be null if no file was selected.
	 */
	public String getPath() {
		return path;
	}


	public String getHost() {
		return host;
	}


	/**
	 * Sets the GeoMod's file path.
	 * @param value The new path.
	 */
	public void setPath(final String value)
	{
		if(value == null) return;
		if(Util.compare(path, value)) return;

		final JobEvent je = new JobEvent(this, JobEvent.Type.External_Instruction_Value_Changed, path);
		final ChangePathCommand undoCommand = new ChangePathCommand(path, value);

		if(path != null) patches = new TreeSet<>();
		path = value;
		sendEvent(je);

		connect();
		JobUndoManager.getInstance().addCommand(undoCommand);
	}


	/**
	 * Sets the name of the host on which the file is located.
	 * @param value The host name; colons are removed.
	 */
	public void setHost(final String value)
	{
		if(value == null) return;
		host = value.replace( ":", "" );

	}


	/**
	 * Sets <host:path>
	 * @param value.
	 */
	public void setPathAndHost(final String value)
	{
		JobEvent je;
		ChangePathCommand undoCommand;
		String pathAndHost;
		int hDelimiter;

		pathAndHost = host + ":" + path;

		if(pathAndHost == null || !pathAndHost.equals(value)) {
			je = new JobEvent(this, JobEvent.Type.External_Instruction_Value_Changed, path);
			undoCommand = new ChangePathCommand(pathAndHost, value);
			undoCommand.withHost = true;

			pathAndHost = value.trim();
			hDelimiter = pathAndHost.indexOf(":");

			if(hDelimiter >= 0) {
				host = pathAndHost.substring(0, hDelimiter);
				path = pathAndHost.substring(hDelimiter + 1);
			} else { host = ""; path = pathAndHost; }
			patches = new TreeSet<>();

			sendEvent(je);

			JobUndoManager.getInstance().addCommand(undoCommand);
		}


	}



	/**
	 * Get <host:path>
	 *
	 */
	public String getPathAndHost()
	{
		return host + ":" + path;
	}


	/**
	 * Gets the patch list, loading it from the GeoMod's file if it is empty.
	 *
	 * @return the patch list.
	 */
	public SortedSet<JobPatch> getPatchList() {

		if(patches.isEmpty())
			if(path == null || path.length() == 0)
				setState(State.Broken);
			else {
				final File dir = new File(path);
				if(dir.isFile()) {
					PVRMod.reset(getJob());
					PVRMod.init(getJob(), dir, host);
					PVRMod.addPVRModPatches(getJob(), dir, host, false);

					final SortedSet<JobPatch> jobPatches = PVRMod.getPVRModPatches(this);
					if(jobPatches != null && !jobPatches.isEmpty()) {
						patches = jobPatches;

						for(final JobPatch p : patches) p.setParent(this);
						setState(State.Linked);
					} else setState(State.Broken);
				} else setState(State.Broken);
			}

		if(patches.isEmpty())
			setState(State.Broken);

		return patches;
	}



	/**
	 * Gets dictionary assosiated with GeoMod.
	 *
	 * @return The dictionary object.
	 */
	public DtDictionary getDictionary() { return dict; }


	/**
	 * <p>One of main methods of External Instruction. Are used after creating <i>GeoMod</i> .<br>
	 * <i>connect()</i> attaches the current patches to this GeoMod.
	 * @return True if successful, false otherwise.
	 */
	public boolean connect()
	{

		return connect(false);
	}


	/**
	 * Updates correctness state for this object.
	 * @param changeCorrectObject Object whose correctness was changed.
	 */
	void updateCorrect(JobObject changeCorrectObject)
	{
		final boolean oldCorrect = isCorrect();
		setCorrect(check() == null);
		if(changeCorrectObject != null)
			if(oldCorrect != isCorrect())
				if(getParent() instanceof JobAbstractObject)
						((JobAbstractObject)getParent()).updateCorrect(this);
	}


	private void setState(final State newState) {
		if (newState==State.Linked || state!=newState) {
			final State old = state;
			state = newState;
			sendEvent(new JobEvent(this, JobEvent.Type.External_Instruction_State_Changed, old));
			updateCorrect(this);
		}
	}

	public void setListPatch(final SortedSet<JobPatch> jobPatches)
	{
		if(patches == null || patches.isEmpty() ||
			!patches.containsAll(jobPatches) || patches.size() != jobPatches.size()) {
			final JobEvent je = new JobEvent(this, JobEvent.Type.GeoMod_Content_Changed, patches);
			final ChangeGeoModCommand undoCommand = new ChangeGeoModCommand(patches, jobPatches);

			patches = jobPatches;

			sendEvent(je);

			connect();
			JobUndoManager.getInstance().addCommand(undoCommand);
		}
	}


/** Set dictionary.
	 * WARNING !
	 * DO NOT USE.
	 * Provided only to support Share.
	 *
	 * @param d Dictionary to set.
	 */

	void setDictionary(final DtDictionary d) {
		if(dict == null)
			dict = d;
	}


	/**
	 * WARNING !
	 * DO NOT USE.
	 * To connect use public connect() method.
	 *
	 * Sets this GeoMod as parent of every patch.
	 *
	 * @param duringUndoOrRedo If method is called when undoing/redoing
	 * state change right after.
	 * @return True if successful, false otherwise.
	 */
	private boolean connect(final boolean duringUndoOrRedo) {

		if(path == null || path.length() == 0 || patches == null ||
			patches.isEmpty()) return state==State.Linked;

		final Iterator<JobPatch> it = patches.iterator();
		while(it.hasNext()) {
			final JobPatch p = it.next();
			p.setParent(this);
			if(p.getState()!=State.Linked) {
				setState(State.Broken);
				return false;
			}
		}

		setState(State.Linked);
		return state==State.Linked;
	}

	class ChangePathCommand extends JobUndoCommand
	{
		private final String oldPath;
		private final String newPath;
		private boolean withHost;


		ChangePathCommand(final String oldPath, final String newPath)
		{
			this.oldPath = oldPath;
			this.newPath = newPath;
		}


		public void undo(final JobCommandStack subcommands)
		{
			if(withHost) setPathAndHost(oldPath); else setPath(oldPath);
		}


		public void redo(final JobCommandStack subcommands)
		{
			if(withHost) setPathAndHost(newPath); else setPath(newPath);
		}


		public void die() { }


		public String toString() { return "Change value command FOR GeoMod: old = (" + oldPath + "), new = (" + newPath + ")"; }
	}


	class ChangeGeoModCommand extends JobUndoCommand
	{
		private final SortedSet<JobPatch> oldList;
		private final SortedSet<JobPatch> newList;


		ChangeGeoModCommand(final SortedSet<JobPatch> oldList, final SortedSet<JobPatch> newList)
		{
			this.oldList = oldList;
			this.newList = newList;
		}


		public void undo(final JobCommandStack subcommands)
		{
			setListPatch(oldList);
		}


		public void redo(final JobCommandStack subcommands)
		{
			setListPatch(newList);
		}


		public void die() { }


		public String toString() { return "Change patchlist command FOR GeoMod: "; }
	}


	@Override
	public boolean isCommentedOut() {
		return commentedOut;
	}

	@Override
	public void setCommentedOut(boolean value) {
		commentedOut = value;
	}


	@Override
	public State getState() {

		return state;
	}


	@Override
	public boolean isSelected() {
		return selected;
	}


	@Override
	public void setSelected(boolean value) {
		selected = value;
	}

}
