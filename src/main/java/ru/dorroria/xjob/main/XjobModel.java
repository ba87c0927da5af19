/*
 * Keeps the editor's open jobs, the current job and the user settings in one shared model, and
 * reports each change to registered listeners as an XjobModelEvent. A static create method loads
 * the dictionary for the requested level into DictionariesManager, then builds the model, which
 * loads settings and hands itself to every configured plugin; getInstance reuses the last model
 * built. Jobs are kept as JobData records holding the job with its name, file and modified flag,
 * found by object identity. Adding, replacing or removing a job updates the current job before the
 * matching event is sent.
 */
package ru.dorroria.xjob.main;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import ru.dorroria.dict.DtDictionary;
import ru.dorroria.util.DictionariesManager;
import ru.dorroria.xjob.console.ConsoleProperties;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.JobPatch;
import ru.dorroria.xjob.job.JobViewFactory;
import ru.dorroria.xjob.job.JobVisualizer;
import ru.dorroria.xjob.job.PVRMod;
import ru.dorroria.xjob.job.reconstruction.FlowConnector;
import ru.dorroria.xjob.job.reconstruction.FlowOperations;
import ru.dorroria.xjob.job.reconstruction.InfiniteLoopException;
import ru.telbeza.core.foundation.common.Status;
import ru.telbeza.utils.Translator;

public class XjobModel {

	/**
	 * Counter for generated untitled names; it only grows, so numbers are not reused after a job
	 * is closed.
	 */
	private int newJobCount = 0;
	/**
	 * One JobData per open job; positions in this list are the indexes used by indexOf,
	 * getJob(int) and addJob(int, ...).
	 */
	private List<JobData> jobs = new ArrayList<>();
	private Job currentJob = null;
	private final List<XjobModelListener> listeners = new ArrayList<>();
	private XjobSettings settings;
	private boolean lite = false;
	
	/**
	 * File of the last loaded GSL, or the would-be file of the last generated untitled job;
	 * getCurrentJobFileLoaded falls back to it.
	 */
	private File jobFileLoaded_;
	/**
	 * Last model stored by a create method, shared by getInstance and getCreatedInstance.
	 */
	private static XjobModel instance = null;
	/**
	 * Status of the last create call, used by the constructors to report progress; may be null.
	 */
	private static Status startupStatus_;
	
	/**
	 * Builds the model on first use with the current dictionary; if that dictionary is missing,
	 * null is stored and returned, so the next call tries again.
	 */
	public static XjobModel getInstance() {
		if (instance == null)
			instance = create(null, true);
		return instance;
	}
	
	/**
	 * Like getInstance, but a first call builds the model without loading any dictionary.
	 */
	public static XjobModel getCreatedInstance() {
		if (instance == null)
			instance = create(null, false);
		return instance;
	}

	public static XjobModel create(Status startupStatus) {
		return create (startupStatus, true);
	}
	
	public static XjobModel create(Status startupStatus, String level) {
		return create (startupStatus, level, true, false);
	}
	
	/**
	 * Progress is set to 30 while the current dictionary loads and to 60 in the constructor while
	 * settings load. Without a dictionary this returns null before instance is assigned.
	 */
	public static XjobModel create(Status startupStatus, boolean loadDefaultDictionary) {
		
		startupStatus_ = startupStatus;
		if (loadDefaultDictionary) {
			if (startupStatus_ != null)
				startupStatus_.setProgress(Translator.translateJobEditor("LOADING_CURRENT_DICTIONARY"), 30);
			DictionariesManager dictionariesManager = DictionariesManager.getInstance();
			dictionariesManager.setStartUpStatus(startupStatus_);
			DtDictionary dictionary = dictionariesManager.getCurrentDictionary();
			if (dictionary == null) {
				System.err.println("Cannot run Xjob because dictionary is not loaded.");
				return null;
			}
			DictionariesManager.getInstance().setCurrentDictionary(dictionary);
		}

		instance = new XjobModel(false);
		return instance;
	}

	/**
	 * Same steps as the boolean variant, but the dictionary is chosen by level and the lite flag
	 * is passed on to settings loading; level is unused when no dictionary is loaded.
	 */
	public static XjobModel create(Status startupStatus, String level, boolean loadDefaultDictionary, boolean lite) {
		
		startupStatus_ = startupStatus;
		if (loadDefaultDictionary) {
			if (startupStatus_ != null)
				startupStatus_.setProgress(Translator.translateJobEditor("LOADING_CURRENT_DICTIONARY"), 30);
			DictionariesManager dictionariesManager = DictionariesManager.getInstance();
			dictionariesManager.setStartUpStatus(startupStatus_);
			
			DtDictionary dictionary = dictionariesManager.getDictionary(level);
			if (dictionary == null) {
				System.err.println("Cannot run Xjob because dictionary is not loaded.");
				return null;
			}
			DictionariesManager.getInstance().setCurrentDictionary(dictionary);
		}

		instance = new XjobModel(lite);
		return instance;
	}
	
	public static XjobModel create(Status startupStatus, String level, String settings_suffix) {
		return create(startupStatus, level, true, settings_suffix);
	}
	
	public static XjobModel create(Status startupStatus, String level, XjobSettings settings) {
		return create(startupStatus, level, true, settings);
	}
	
	/**
	 * Loads the dictionary for the level, then builds the model with settings chosen by the
	 * suffix.
	 */
	private static XjobModel create(Status startupStatus, String level, boolean loadDefaultDictionary, String settings_suffix) {

		startupStatus_ = startupStatus;
		if (loadDefaultDictionary) {
			if (startupStatus_ != null)
				startupStatus_.setProgress(Translator.translateJobEditor("LOADING_CURRENT_DICTIONARY"), 30);
			DictionariesManager dictionariesManager = DictionariesManager.getInstance();
			dictionariesManager.setStartUpStatus(startupStatus_);
			
			DtDictionary dictionary = dictionariesManager.getDictionary(level);
			if (dictionary == null) {
				System.err.println("Cannot run Xjob because dictionary is not loaded.");
				return null;
			}
			DictionariesManager.getInstance().setCurrentDictionary(dictionary);
		}

		instance = new XjobModel(settings_suffix);
		return instance;
	}
	
	/**
	 * Here the model is built and stored in instance before the dictionary step, and the given
	 * settings object is used as it is.
	 */
	static XjobModel create(Status startupStatus, String level, boolean loadDefaultDictionary, XjobSettings settings) {

		startupStatus_ = startupStatus;
		instance = new XjobModel(settings);
		if (loadDefaultDictionary) {
			if (startupStatus_ != null)
				startupStatus_.setProgress(Translator.translateJobEditor("LOADING_CURRENT_DICTIONARY"), 30);
			DictionariesManager dictionariesManager = DictionariesManager.getInstance();
			dictionariesManager.setStartUpStatus(startupStatus_);
			
			DtDictionary dictionary = dictionariesManager.getDictionary(level);
			if (dictionary == null) {
				System.err.println("Cannot run Xjob because dictionary is not loaded.");
				return null;
			}
			DictionariesManager.getInstance().setCurrentDictionary(dictionary);
		}

		return instance;
	}

	/**
	 * Settings must be loaded before the loop, because the plugins bound to this model are taken
	 * from those settings.
	 */
	private XjobModel(boolean lite) {
		if (startupStatus_ != null)
			startupStatus_.setProgress(Translator.translateJobEditor("LOADING_PVR_USER_SETTINGS"), 60);
		settings = XjobSettings.loadXjobUserSettings(lite);
		this.lite = lite;
		for (XjobPlugin plugin : getPlugins()) {
			plugin.setModel(this);
	    }
	}
	
	/**
	 * Same as the lite constructor, but settings are chosen by suffix and lite stays false.
	 */
	private XjobModel(String settings_suffix) {
		if (startupStatus_ != null)
			startupStatus_.setProgress(Translator.translateJobEditor("LOADING_PVR_USER_SETTINGS"), 60);
		settings = XjobSettings.loadXjobUserSettings(settings_suffix);
		for (XjobPlugin plugin : getPlugins()) {
			plugin.setModel(this);
	    }
	}
	
	private XjobModel(XjobSettings settings) {
		if (startupStatus_ != null)
			startupStatus_.setProgress(Translator.translateJobEditor("LOADING_PVR_USER_SETTINGS"), 60);
		this.settings = settings;
		for (XjobPlugin plugin : getPlugins()) {
			plugin.setModel(this);
	    }
	}

	/**
	 * Records the suffix in the cluster.settings system property, reloads settings with it and
	 * binds the plugins of the new settings to this model.
	 */
	public void setSettings(String settings_suffix) {
		System.setProperty("cluster.settings", settings_suffix);
		settings = XjobSettings.loadXjobUserSettings(settings_suffix);
		for (XjobPlugin plugin : getPlugins()) {
			plugin.setModel(this);
	    }
	}

	
	/**
	 * Listeners get Before_Quit before settings are saved, so settings they change in response are
	 * saved too; the process then exits with status 0.
	 */
	public void quitXjob() {
		notifyListeners(new XjobModelEvent(this, XjobModelEvent.Type.Before_Quit, null));
		settings.save();
		System.exit(0);
	}
	
	/**
	 * Same notification and save as quitXjob, but the process keeps running.
	 */
	public void hideXjob() {
		notifyListeners( new XjobModelEvent( this, XjobModelEvent.Type.Before_Quit, null ) );
		settings.save();
	}

	
	public Object getProperty(XjobPropertyType key) {
		return settings.getValue(key);
	}

	/**
	 * Does nothing when the new value equals the stored one, both null included; otherwise stores
	 * it and sends Property_Changed with the key as event data.
	 */
	public void setProperty(XjobPropertyType key, Object value) {
		Object oldValue = getProperty(key);
		if (value == null) {
			if (oldValue == null) return;
		} else if (value.equals(oldValue)) {
			return;
		}
		settings.setValue(key, value);
		notifyListeners(new XjobModelEvent( this, XjobModelEvent.Type.Property_Changed, key));
	}

	public String getJobsPath() {
		return settings.getJobsPath();
	}

	public String getLibrariesPath() {
		return settings.getLibrariesPath();
	}

	public void setJobsPath(String path) {
		settings.setJobsPath(path);
	}
	
	public List<XjobPlugin> getPlugins() {
		return settings.getPlugins();
	}
	
	public ConsoleProperties getConsoleProperties() {
		return settings.getConsoleProperties();
	}
	
	/**
	 * Dictionary of the current job, or the manager's current dictionary when no job is current.
	 */
	public DtDictionary getCurrentDict() {
		Job job = getCurrentJob();
		if (job != null)
			return job.getDict();
		else {
			return DictionariesManager.getInstance().getCurrentDictionary();
		}
	}
	
	public DtDictionary updateCurrentDict() {
			return DictionariesManager.getInstance().getCurrentDictionary();
	}
	
	public String getCurrentName() {
		Job job = getCurrentJob();
		if (job == null)
			return null;
		else
			return getJobData(job).name;
	}
	
	/**
	 * add the specified listener for receiving XjobModelEvent from this model
	 * @param listener the specified listener
	 */
	public void addListener(XjobModelListener listener) {
		// Duplicates are ignored, so a listener is called at most once per event.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * remove the specified listener from listener list of this model
	 * @param listener the specified listener
	 */
	public void removeListener(XjobModelListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Compares by identity, not equals; -1 means the job is not open.
	 */
	public int indexOf(Job job) {
		for (int i = 0; i < getJobs().size(); ++i)
			if (getJobs().get(i).job == job)
				return i;
		return -1;
	}

	/**
	 * Out-of-range indexes give null instead of throwing.
	 */
	public Job getJob(int index) {
		if (index >= 0 && index < getJobs().size()) {
			return getJobs().get(index).job;
		}
		return null;
	}

	/**
	 * The flag is always stored, but Job_Modified is sent only when isModified() then reports a
	 * change, which for a saved job also needs its text to differ from the file.
	 */
	public void setModified(Job job, boolean value) {
		int index = indexOf(job);
		if (index < 0) return;
		JobData jd = getJobs().get(index);
		jd.modified = value;
		if (jd.isModified())
			notifyListeners(new XjobModelEvent( this, XjobModelEvent.Type.Job_Modified, job));
	}
	
	public boolean isModified(Job job) {
		int index = indexOf(job);
		if (index < 0) return false;
		return getJobs().get(index).isModified();	
	}
	
	public void replaceJob(Job old_job, Job new_job) {
		replaceJob(old_job, new_job, false);
	}

	/**
	 * The new job takes over the old entry's slot, name, file and modified flag, and becomes
	 * current if the old one was. An InfiniteLoopException from FlowConnector is only printed;
	 * Job_Rebuilded is sent either way with the array {old, new}.
	 */
	public void replaceJob(Job old_job, Job new_job, boolean withoutRebuild) {
		int index = indexOf(old_job);
		if (index < 0)
			return;

		getJobs().get(index).job = new_job;
		if (getCurrentJob().equals(old_job))
			setCurrentJob(new_job);
		new_job.setJobModel(this); // set jobModel before joinJob
		try {
			FlowConnector.getInstance().joinJob(new_job, true);
		} catch (InfiniteLoopException e) {
			e.printStackTrace();
		}
		notifyListeners(new XjobModelEvent(this, XjobModelEvent.Type.Job_Rebuilded, new Job[] { old_job, new_job }));
	}

	/**
	 * A bare file name with no parent is made absolute against the working directory; the job is
	 * then renamed after the file, which sends Job_Name_Changed.
	 */
	public void setFile(Job job, File file) {
		if (job == null) return;
		int index = indexOf(job);
		if (index < 0) return;
		JobData jd = getJobs().get(index);
		if (file.getParent() == null)
			file = file.getAbsoluteFile();
		jd.file = file;
		setJobName(job, file.getName());
	}

	/**
	 * Returns job's file
	 */
	public File getFile(Job job) {
		int index = indexOf(job);
		if (index < 0) return null;
		return getJobs().get(index).file;
	}
	
	/**
	 * Sets the name of job
	 * @param job the selected job
	 * @param newValue new name for job
	 */
	public void setJobName(Job job, String newValue) {
	if (job == null) return;
		int index = indexOf(job);
		if (index < 0) return;
		// Job_Name_Changed is sent even when the name does not change.
		getJobs().get(index).name = newValue;
		notifyListeners(new XjobModelEvent( this, XjobModelEvent.Type.Job_Name_Changed, job));
	}

	/**
	 * Returns job's name
	 */
	public String getJobName(Job job) {
		int index = indexOf(job);
		if (index < 0) return null;
		return getJobs().get(index).name;
	}

	/**
	 * Returns File of job
	 */
	public File getJobFile(Job job) {
		int index = indexOf(job);
		if (index < 0) return null;
		return getJobs().get(index).file;
	}

	/**
	 * Returns full path of job's file
	 */
	public String getJobFileName(Job job) {
		// For an unsaved job gives, for example, "untitled3.gsl - " followed by the translated
		// NEW_JOB_NOT_SAVED text; otherwise the absolute path.
		int index = indexOf(job);
		if (index < 0) return null;
		File file = getJobs().get(index).file;
		if (file == null)
			return getJobs().get(index).name + " - " + Translator.translateJobEditor("NEW_JOB_NOT_SAVED");
		return file.getAbsolutePath();
	}

	/**
	 * Returns job's name, prefixed with "* " if the job is modified
	 */
	public String getJobTitle(Job job) {
		int index = indexOf(job);
		if (index < 0) return null;
		// For example, a modified job named a.gsl gives "* a.gsl"; isModified may read the job's
		// file to decide.
		return (getJobs().get(index).isModified() ? "* " : "") + getJobs().get(index).name;
	}

	/**
	 * Sets the current Job in the model
	 * and notifies all listeners about the change of the current job
	 * @param job the specified new current job
	 *
	 */
	public void setCurrentJob(Job job) {
		// Returns early for the job that is already current, so no event is sent.
		if (job == getCurrentJob()) return;
		if (job != null) job.setJobModel(this);
		Job oldValue = getCurrentJob();
		currentJob = job;
		// A job with a file makes that file's folder the user.dir property, which addJob then uses
		// as the folder for untitled names.
		if (getJobFile(job) != null) {
			System.setProperty("user.dir", getJobFile(job).getParent());
		}
		// The event carries the previous current job; the new one is available from getCurrentJob.
		notifyListeners(new XjobModelEvent( this, XjobModelEvent.Type.Current_Job_Changed, oldValue));
	}

	/**
	 * returns the number of jobs in the model
	 * @return the number of jobs in the model
	 */
	public int getJobCount() {
		return getJobs().size();
	}

	public Job getCurrentJob() {
		return currentJob;
	}

	/**
	 * Looking for first plugin which contains the given factory
	 * @param factoryClass factry to find
	 * @return first found plugin
	 */
	public XjobPlugin findPlugin(Class<? extends JobViewFactory> factoryClass) {
		return settings.findPlugin(factoryClass);
	}

	public Job addJob() {
		return addJob(DictionariesManager.detectLevel());
	}
	
	public Job addJob(String level) {
		try {
			Job job = Job.createJob(DictionariesManager.getInstance().getDictionary(level));
			addJob(job);
			return job;
		} catch (JobException e) {
			System.err.println("Cannot add new job: " + e);
		}
		return null;
	}

	/**
	 * Takes the first name untitledN.gsl not already open, with N from the growing counter; after
	 * two new jobs the next try is untitled3.gsl. jobFileLoaded_ is pointed at that name inside
	 * user.dir as the fallback file of the new job.
	 */
	public void addJob(Job job) {
		String name;
		do {
			name = "untitled" + (++newJobCount) + ".gsl";
			jobFileLoaded_ = new File(System.getProperty("user.dir"), name);
		} while (getJob(name) != null);
		addJob(job, name);
	}

	public void addJob(Job job, String name) {
		addJob(job, name, null);
	}
	
	public void addJob(Job job, String name, File file) {
		addJob(getJobs().size(), job, name, file);

	}
	
	/**
	 * Добавляет ГСЛ из файла (лексическая проверка) в рабочую область редактора и загружает (лексическая проверка).
	 * Если файл находится в рабочих папках XjobSettings, то указывать полный путь к файлу не обязательно
	 * 
	 * @param fileName - name of loading file
	 * @return the added Job, or null if it's impossible to find and load file
	 */
	public Job addJobFromFile(String fileName) {
		// The name is tried as given, then relative to the jobs path; a directory, or a file found
		// in neither place, raises JobException.
		File file = new File(fileName);

		Job job = null;
		try {
			if (file.isDirectory())
				throw new JobException(Translator.translateJobEditor("FILE_IS_DIRECTORY"));
			if (!file.exists()) {
				String newFileName = getJobsPath() + System.getProperty("file.separator") + fileName;
				file = new File(newFileName);
				if (file.isDirectory())
					throw new JobException(Translator.translateJobEditor("FILE_IS_DIRECTORY"));
			}
			if (!file.exists())
				throw new JobException(Translator.translateJobEditor("FILE_DOES_NOT_EXISTS"));

			job = addJobFromGSLFile(file);
		} catch (JobException | InfiniteLoopException e) {
			// Load errors are printed, not thrown, and null is returned; a non-blank message is
			// appended in parentheses.
			String excMess = e.getMessage();
			if (excMess != null && !(excMess.trim().equals("")))
				excMess = " (" + excMess + ")";
			System.err.println(
					Translator.translateJobEditor("CANNOT_LOAD_JOB_FROM") + " \"" + fileName + "\"." + excMess);
		}
		return job;
	}

	/**
	 * Adds GSL into work field
	 * 
	 * @param file - sample jobs/pvr_help.gsl;
	 * @return  - job
	 * @throws JobException
	 * @throws InfiniteLoopException
	 */
	public Job addJobFromGSLFile(File file) throws JobException, InfiniteLoopException {
		// current dictionary
		DtDictionary dict = DictionariesManager.getInstance().getCurrentDictionary();
		// create PVRMod instances
		PVRMod.init(file, dict);

		// Stored before loading, so the file is remembered even when loadGSL throws.
		setCurrentJobFileLoaded(file);
		
		// now autoparse optional by user choice
		Job job = Job.loadGSL(file, dict, (boolean) getProperty(XjobPropertyType.UseLayoutComments), (boolean) getProperty(XjobPropertyType.AutoParseGSL));
		// The job is registered under its bare file name, becomes current and sends Job_Added.
		addJob(job, file.getName(), file);

		return job;
	}

	private void setCurrentJobFileLoaded(File file) {
		// remember the originally loaded file
		jobFileLoaded_ = file;
	}
	
	/**
	 * Prefers the job's stored file; an unsaved job gets the last loaded file or the last
	 * generated untitled path.
	 */
	public File getCurrentJobFileLoaded(Job job) {
		// return jobFileLoaded for undefined new job
		return getFile(job) != null ? getFile(job) : jobFileLoaded_;
	}
	
	/**
	 * Parses the GSL text of an existing job again under another dictionary and opens the result
	 * as a new job; the source job stays open.
	 */
	public Job recognizeAndAddJob(Job jobToProduceGSL, DtDictionary dict) throws JobException, InfiniteLoopException {
		if (dict == null)
			throw new JobException(Translator.translateJobEditor("DICTIONARY_IS_UNDEFINED"));

		// The source level is read before parsing, because every patch of the new job is later
		// given a path from it.
		String prevLevel = jobToProduceGSL.getDict().getLevel();
		Job newJob = Job.loadGSL(jobToProduceGSL.getBuffer().getText(), dict,
								 false, (boolean) getProperty(XjobPropertyType.AutoParseGSL), true);
		
		JobData jobDataOfInitialJob = getJobData(jobToProduceGSL); 
		// A source job that is not open is named as if it were untitled.gsl.
		String nameOfInitialJob = (jobDataOfInitialJob == null) ? "untitled.gsl" : 
			jobDataOfInitialJob.name;
		String newName = generateNameWithLevel(nameOfInitialJob, dict.getLevel());
		
		addJob(newJob, newName);

		// Runs after addJob, so the new job is already open and current when its level and patches
		// are set.
		newJob.setLevel(dict.getLevel());
		
		PVRMod.addPVRModPatches(newJob, true);
		List<JobPatch> patches = newJob.getAllPatches();
		for (JobPatch patch : patches) {
			FlowOperations.addPathToPatch(patch, prevLevel);
		}
		
		return newJob;
	}

	/**
	 * Indexes below 0 or past the end are ignored silently. The new job becomes current, so
	 * listeners get Current_Job_Changed before Job_Added unless it was current already.
	 */
	public void addJob(int index, Job job, String name, File file) {
		if (index < 0 || index > getJobs().size())
			return;
		getJobs().add(index, new JobData(job, name, file));
		if (job != null)
			job.setJobModel(this); // set jobModel before setCurrentJob
		setCurrentJob(job);
		notifyListeners(new XjobModelEvent( this, XjobModelEvent.Type.Job_Added, job));
	}

	/**
	 * The next current job is chosen before removal: none if this was the only job, the previous
	 * one if it was last, otherwise the following one. With [A, B, C], removing current B makes C
	 * current; removing current C makes B current.
	 */
	public void remove( Job job ) {
		if (job == null) return;

		int index = indexOf(job);
		if (index < 0) return;
		if (getCurrentJob() == job) {
			if (getJobCount() == 1)
				setCurrentJob(null);
			else
				if (index == getJobCount() - 1)
					setCurrentJob(getJob(index - 1));
				else
					setCurrentJob(getJob(index + 1));
		}
		// After removal, the job's PVRMod data is reset and Job_Removed is sent.
		getJobs().remove(index);
		PVRMod.reset(job);
		notifyListeners(new XjobModelEvent( this, XjobModelEvent.Type.Job_Removed, job));
	}

    // Change name with mode's level i.e. jobname_lv1234.gsl
    private String generateNameWithLevel(String oldName, String level) {
    	// Strips an old level suffix, with or without a counter, and inserts the new one before
    	// the extension. "job_2_lvAB12.gsl" with level "CD34" gives "job_lvCD34.gsl", then
    	// "job_2_lvCD34.gsl", "job_3_lvCD34.gsl" and so on while the name is taken.
    	String simpleName = oldName.replaceAll("_[0-9]+_lv[a-zA-Z0-9]{4}", "");
    	simpleName = simpleName.replaceAll("_lv[a-zA-Z0-9]{4}", "");
    	int index = simpleName.lastIndexOf('.');
    	// A name without a dot gets the suffix at its end.
    	if (index < 0)
    		index = simpleName.length();
    	int count = 1;
    	String result = simpleName.substring(0, index) + "_lv" + level + simpleName.substring(index);
    	while (getJob(result) != null) {
    		result = simpleName.substring(0, index) + "_" + (++count) + "_lv" + level + simpleName.substring(index);
    	}
    	return result;
    }
    
    /**
     * First open job with exactly this name, or null; used to keep generated names unique.
     */
    private Job getJob(String name) {
    	for (JobData jd : getJobs()) {
    		if (jd.name.equals(name)) {
    			return jd.job;
    		}
    	}
    	return null;
    }
    
    /**
     * Entry holding this exact job object, or null when it is not open.
     */
    private JobData getJobData(Job job) {
    	for (JobData jd : getJobs()) {
    		if (jd.job == job) {
    			return jd;
    		}
    	}
    	return null;
    }
    
	/**
	 * Replaces the list object itself; the current job is not checked against the new list.
	 */
	public void setJobs(List<JobData> jobs) {
		this.jobs = jobs;
	}

	public List<JobData> getJobs() {
		return jobs;
	}

	/**
	 * Adds the visualizer to the jobs open now; jobs added later do not get it here.
	 */
	public void addVisualizer(JobVisualizer visualizer) {
		for (JobData data : getJobs()) {
			data.job.addVisualizer(visualizer);
		}
	}

	/**
	 * Dispatches over a copy, so a listener may add or remove listeners during an event without
	 * breaking the loop; listeners run in the order they were added, on the calling thread.
	 */
	void notifyListeners(XjobModelEvent e) {
		XjobModelListener copyListeners[] = new XjobModelListener[listeners.size()];
		copyListeners = listeners.toArray(copyListeners);
		for (XjobModelListener listener : copyListeners) listener.xjobModelActionPerformed(e);
	}

	/**
	 * Per-job entry of the open list; the file is stored absolute and is null for a job never
	 * saved.
	 */
	private static class JobData {		
		private Job job;
		private File file = null;
		private String name;
		private boolean modified = false;
		
		JobData(Job job, String name, File file) {
			this.job = job;
			if (file != null)
				this.file = file.getAbsoluteFile();
			this.name = name;
		}
		
		/**
		 * A job without a file reports its flag as it is. With a file, it counts as modified only
		 * when the flag is set and the buffer text differs from the file's current contents, so
		 * text matching the saved file reports unmodified; if the file cannot be read, the flag
		 * alone decides.
		 */
		boolean isModified() {
			
			try {
				if(file == null) {
					return modified;					
				} 
				
				String fileString = readFileAsString(file.getPath());
				String jobString = job.getBuffer().getText();
				
				return modified && fileString.compareTo(jobString) != 0;
				
			} catch (IOException e) {
				e.printStackTrace();
			}

			return modified;
		}

		/**
		 * Reads the file into a buffer sized by File.length() with a single read call, closes the
		 * stream in finally and decodes the bytes with the platform default charset.
		 */
		private String readFileAsString(String filePath) throws IOException {
			byte[] buffer = new byte[(int) new File(filePath).length()];
			BufferedInputStream input = null;
			try {
				input = new BufferedInputStream(Files.newInputStream(Paths.get(filePath)));
				input.read(buffer);
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException ignored) {
					}
				}
			}
			return new String(buffer);
		}
	}

	public XjobSettings getSettings() {
		return settings;
	}

	public boolean isLite() {
		return lite;
	}
}
