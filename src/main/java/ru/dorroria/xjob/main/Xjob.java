package ru.dorroria.xjob.main;

import java.awt.AWTKeyStroke;
import java.awt.Component;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import ru.dorroria.gui.SplashWindow;
import ru.dorroria.gui.resources.JobEditorResourceManager;
import ru.dorroria.util.DBusJobEditorEditorService;
import ru.dorroria.util.DictionariesManager;
import ru.dorroria.util.ExtentionFileFilter;
import ru.dorroria.util.XjobDebugArchiveBuilder;
import ru.dorroria.xjob.dictVisual.XjobDictionaryView;
import ru.dorroria.xjob.dictVisual.XjobDictionaryViewFactory;
import ru.dorroria.xjob.gui.JobViewsPanel;
import ru.dorroria.xjob.gui.RepairFacilityDialog;
import ru.dorroria.xjob.gui.XjobActionsController;
import ru.dorroria.xjob.gui.XjobAttributeHelperManager;
import ru.dorroria.xjob.gui.XjobCommandHistoryDialog;
import ru.dorroria.xjob.gui.XjobCompareDialog;
import ru.dorroria.xjob.gui.XjobMainFrame;
import ru.dorroria.xjob.gui.XjobMainView;
import ru.dorroria.xjob.gui.XjobModuleDialog;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobViewFactory;
import ru.dorroria.xjob.job.PVRMod;
import ru.telbeza.core.SettingsDirPath;
import ru.telbeza.core.component.databoard.command.lsub.LsubParamMgr;
import ru.telbeza.core.foundation.common.Status;
import ru.telbeza.core.foundation.project.Project;
import ru.telbeza.core.foundation.project.ProjectType;
import ru.telbeza.toolkit.gui.errorreport.ErrorReportSender;
import ru.telbeza.utils.Translator;

/**
 * Main entry point of the JobEditor application.
 */
public class Xjob {
	/* GENERIC */
	public static final String UNKNOWN = "Unknown";
	public static final String APPLICATION_NAME = "JobEditor";
	public static final String VERSION = "SNAPSHOT";
	public static final String DATE = "March,9th 2023";

	// SUPPORTED GSL FILE TYPES
	public static final String[] GSL_EXTENTIONS = { "gsl", "job", "txt", "xps",
			"mod", "dag" };
	public static final ExtentionFileFilter GSL_FILE_FILTER = new ExtentionFileFilter(
			Translator.translateJobEditor("GSL_FILES"), GSL_EXTENTIONS);

	/**
	 * Every instance is added by the constructor, and lookups scan this list in insertion order.
	 */
	private static final List<Xjob> xJobs = new ArrayList<>();
	private static List<XjobPlugin> plugins = new ArrayList<>();
	private static final XjobCaretManager caretManager = new XjobCaretManager();
	private static final XjobCommentManager commentManager = new XjobCommentManager();
	private static XjobAttributeHelperManager attributeHelper = null;

	private static XjobCommandHistoryDialog commandHistoryDialog = null;
	private static XjobCompareDialog compareDialog = null;
	private static RepairFacilityDialog dialogueRepairFacility = null;

	private static Project project = null;

	public static String getBuildDate() {
		// Only the first class path entry is read, for example "app.jar" from "app.jar:lib/x.jar"
		// (':' on Unix, ';' on Windows). When the program does not run from a jar, opening the
		// entry fails and the constant is returned.
		String jarFileName = System.getProperty("java.class.path").split(System.getProperty("path.separator"))[0];
		try (JarFile jar = new JarFile(jarFileName)) {
			Manifest mf = jar.getManifest();
			Attributes attributes = mf.getMainAttributes();
			String buildDate = attributes.getValue("buildDate");
			return (buildDate != null) ? buildDate : DATE;
		} catch (IOException e) {
			return DATE;
		}
	}

	public static String getBuildDate(String jarFileName) {
		try (JarFile jar = new JarFile(jarFileName)) {
			Manifest mf = jar.getManifest();
			Attributes attributes = mf.getMainAttributes();
			String buildDate = attributes.getValue("buildDate");
			return (buildDate != null) ? buildDate : DATE;
		} catch (IOException e) {
			return DATE;
		}
	}

	public static String getBuildversion() {
		String jarFileName = System.getProperty("java.class.path").split(System.getProperty("path.separator"))[0];
		try (JarFile jar = new JarFile(jarFileName)) {
			Manifest mf = jar.getManifest();
			Attributes attributes = mf.getMainAttributes();
			String projectVersion = attributes.getValue("projectVersion");
			return (projectVersion != null) ? projectVersion : VERSION;
		} catch (IOException e) {
			return VERSION;
		}

	}

	public static String getBuildversion(String jarFileName) {
		try (JarFile jar = new JarFile(jarFileName)) {
			Manifest mf = jar.getManifest();
			Attributes attributes = mf.getMainAttributes();
			String projectVersion = attributes.getValue("projectVersion");
			return (projectVersion != null) ? projectVersion : VERSION;
		} catch (IOException e) {
			return VERSION;
		}
	}

	public static String getBuildAuthor() {
		String jarFileName = System.getProperty("java.class.path").split(System.getProperty("path.separator"))[0];
		try (JarFile jar = new JarFile(jarFileName)) {
			Manifest mf = jar.getManifest();
			Attributes attributes = mf.getMainAttributes();
			String buildBy = attributes.getValue("Built-By");
			return (buildBy != null) ? buildBy : UNKNOWN;
		} catch (IOException e) {
			return UNKNOWN;
		}
	}

	private final XjobMainView mainView;
	private final XjobModel model;

	/** User settings */
	protected static XjobSettings settings;
	private static DBusJobEditorEditorService dbusHandler_;

	private static SplashWindow splashWindow_;
	private static final Status startupStatus_ = new Status();
	private static XJobContext xjobContext_;

	/**
	 * Constructor.
	 * 
	 * @param model
	 *            Main data model
	 * @param view
	 *            Main view
	 */
	private Xjob(final XjobModel model, final XjobMainView view) {
		this.model = model;
		this.mainView = view;
		// The static plugin list is replaced by each new instance's model plugins, so getPlugins
		// and getFactories reflect the most recently created instance.
		plugins = model.getPlugins();
		xJobs.add(this);

		// splashWindow_ is assigned by runApplication and runApplicationWithoutParsing, so
		// instances can only be built after one of them has run.
		splashWindow_.setVisible(false);
		mainView.showXjob(false);
	}

	/**
	 * Main job entry point
	 * 
	 * @param args
	 */
	public static void runApplicationInEDT(final String[] args,
			final boolean isUnique) {
		try {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					String level = DictionariesManager.detectLevel();

					if (!DictionariesManager.checkLevel(level)) {
						// if can't find the level or choose invalid level,
						// user is asked to manually choose a valid level.
						Object[] possibilities = DictionariesManager
								.getAvailableLevels().toArray();
						String message = Translator
								.translateJobEditor("LEVEL")
								+ " "
								+ level
								+ " "
								+ Translator.translateJobEditor("IS_NOT_MANAGED_BY_PVR")
								+ "\n"
								+ Translator
										.translateJobEditor("CHOOSE_PVR_LEVEL");
						level = (String) JOptionPane
								.showInputDialog(
										null,
										message,
										Translator
												.translateJobEditor("WARNING"),
										JOptionPane.PLAIN_MESSAGE, null,
										possibilities, "2023");
					}

					// A null level means the user cancelled the level chooser. Without a level no
					// model can be built, so the process exits with status 1.
					if (level == null) {
						System.exit(1);
						return;
					}
					// This property is set before the settings and the model are loaded, so
					// everything created afterwards sees the chosen level.
					System.setProperty("cluster.level", level); // the level chosen is the one detectLevel() answers

					Map<File, String> badJobFiles = new HashMap<File, String>();
					List<File> goodJobFiles = new ArrayList<File>();

					// dispatch files according to their readability
					if (args != null) {
						for (String arg : args) {
							File arg_file = new File(arg);
							File file = arg_file.getAbsoluteFile();
							// Files are sorted in this order: directory, missing, wrong extension.
							// Each bad file is recorded with only the first reason that applies.
							// Only files that pass all three checks are opened later.
							if (file.isDirectory()) {
								badJobFiles.put(file, Translator
										.translateJobEditor("IS_A_DIRECTORY"));
							}
							else if (!file.exists()) {
								badJobFiles.put(file, Translator
										.translateJobEditor("DOES_NOT_EXIST"));
							}
							else if (!GSL_FILE_FILTER.accept(file)) {
								badJobFiles.put(file, String.format(
										Translator.translateJobEditor("DOES_NOT_SEEM_TO_BE_A_JOB"), Arrays.toString(GSL_EXTENTIONS)));
							} else {
								goodJobFiles.add(file);
							}
						}

						// show the files that cannot be opened
						if (badJobFiles.keySet().size() != 0) {
							StringBuilder message = new StringBuilder(
									Translator
											.translateJobEditor("THE_FOLLOWING_JOB"));
							message.append(":");
							message.append("\n");
							// Bad files are kept in a HashMap, so they are listed in no particular
							// order.
							for (File j : badJobFiles.keySet()) {
								message.append(j.getAbsolutePath())
										.append(" ").append(badJobFiles.get(j))
										.append("\n");
							}
							message.append(Translator
									.translateJobEditor("DO_YOU_WANT_TO_CONTINUE"));
							int answer = JOptionPane
									.showConfirmDialog(
											null,
											message.toString(),
											Translator
													.translateJobEditor("ERROR_OPENING_JOB"),
											JOptionPane.YES_NO_OPTION);

							// The value 1 is JOptionPane.NO_OPTION, so only an explicit No exits.
							// Closing the dialog returns CLOSED_OPTION (-1), and startup goes on
							// with the readable files.
							if (answer == 1) {
								System.exit(1);
								return;
							}
						}
					}

					// loads the user settings
					settings = XjobSettings.loadXjobUserSettings(System
							.getProperty("cluster.settings", ""));

					// Applications starts whether a parsing was asked or not
					if (settings.getValue(XjobPropertyType.AutoParseGSL)
							.equals(Boolean.FALSE)
							&& args != null && args.length != 0) {
						runApplicationWithoutParsing(
								goodJobFiles.toArray(new File[0]), isUnique,
								level, settings);
					}
					else {
						runApplication(goodJobFiles.toArray(new File[0]),
								isUnique, level, settings);
					}
					// removing CTRL+TAB from the forward focus traversal keys
					KeyboardFocusManager manager = KeyboardFocusManager
							.getCurrentKeyboardFocusManager();
					// The default traversal key set is unmodifiable, so a copy is edited and
					// installed in its place. Without ctrl TAB in it, that stroke reaches key
					// bindings instead of moving focus.
					Set<AWTKeyStroke> forwardKeys = new HashSet<AWTKeyStroke>(
							manager
									.getDefaultFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
					forwardKeys.remove(KeyStroke.getKeyStroke("ctrl TAB"));
					manager.setDefaultFocusTraversalKeys(
							KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
							forwardKeys);
				}
			};
			// invokeAndWait blocks until the startup task finishes on the event dispatch thread.
			// Calling this method from that thread makes invokeAndWait throw an Error, and the
			// Throwable branch below turns that Error into a fatal startup report.
			SwingUtilities.invokeAndWait(r);
		} catch (InvocationTargetException e) {
			// InvocationTargetException only wraps what the task threw, so it is unwrapped here to
			// report the real cause rather than the wrapper.
			fatalError(e.getTargetException(), null, true, args, true,
					Translator.translateJobEditor("EDITOR_CANNOT_START"));
		} catch (Throwable error) {
			fatalError(error, null, true, args, true,
					Translator.translateJobEditor("EDITOR_CANNOT_START"));
		}
	}

	/**
	 * getter of the user settings.
	 */
	public static XjobSettings getSettings() {
		return settings;
	}

	/**
	 * start the main application.
	 * 
	 * @param args
	 */
	static void runApplicationWithoutParsing(final File[] args,
			final boolean isUnique, final String level,
			final XjobSettings settings) {

		long start = System.currentTimeMillis();

		// Creation of the splashscreen
		String version = Translator.translateJobEditor("VERSION") + " : "
				+ Translator.translate("APPLICATION_PATCH_INFO");
		URL splashURL = JobEditorResourceManager.class
				.getResource("pvr-splash.png");
		splashWindow_ = new SplashWindow(splashURL, version);
		// when the status change, observer will handle the update
		startupStatus_.addObserver(new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				// Progress is forwarded only while the status has not failed. After setFailure in
				// fatalError, the splash no longer updates before it is disposed.
				if (!startupStatus_.hasFailed()) {
					splashWindow_
							.setProgress(startupStatus_.getShortMsg(),
									startupStatus_.getProgressPercentage());
				}
			}
		});

		// need to remove the splash after the end of the creation of the
		// application's window
		splashWindow_.setVisible(true);

		// creation of the xjob context
		xjobContext_ = new XJobContext();
		// The context gets its LsubParamMgr before the main frame is built, because the frame
		// receives this context and the controller reuses the frame's copy.
		LsubParamMgr lsubParamMgr = new LsubParamMgr(false,
				new String[] { "Chorus" });
		lsubParamMgr.load();
		xjobContext_.registerInput(LsubParamMgr.class, lsubParamMgr);

		// creation of the MODEL
		// The model is created without parsing.
		XjobModel model = XjobModel.create(startupStatus_, level, false,
				settings);
		if (model == null) {
			throw new Error("The model can not be created");
		}

		// CreatingGUIComponents
		startupStatus_.setProgress(
				Translator.translateJobEditor("CREATING_GUI_COMPONENTS"), 80);
		// Creation of the GUI
		final XjobMainFrame mainFrame = new XjobMainFrame(model, xjobContext_);

		// Creation of the CONTROLLER
		final XjobActionsController controller = new XjobActionsController(
				mainFrame, model, (XJobContext) mainFrame.getXjobContext_());

		// Defining the controller in the MAIN FRAME !
		mainFrame.setXjobController(controller);

		// Creation of SINGLETON objects
		XjobModuleDialog.initInstance(mainFrame, false, model);

		// Initialisation of the dbus server.
		startupStatus_.setProgress(
				Translator.translateJobEditor("INITIALIZING_THE_DBUS"), 90);

		// The D-Bus service is started only for a unique instance. Otherwise dbusHandler_ stays
		// unset.
		if (isUnique) {
			dbusHandler_ = new DBusJobEditorEditorService(mainFrame);
			dbusHandler_.start();
		}

		// Initialisation of the project
		project = XjobProjectManager
				.instance()
				.getProjectFromName(
						ProjectType.getProjectTypeFromName("CUSTOM"),
						APPLICATION_NAME);
		if (project == null) {
			project = XjobProjectManager
					.instance()
					.createProject(
							ProjectType.getProjectTypeFromName("CUSTOM"),
							APPLICATION_NAME);
		}

		// Initialisation of the attribute helper
		getAttributeHelper().setXjobModel(model);

		// Opening files
		if (args != null) {
			for (File file : args) {
				startupStatus_.setProgress(Translator
						.translateJobEditor("OPENING_THE_SELECTED_JOB"), 100);
				try {
					// file is absolute (see runApplicationInEDT), so getParentFile() in the catch
					// block has a parent to return.
					controller.openJob(file);
				} catch (Throwable x) {
					// A job that fails to open is not fatal (exit is false), so the loop goes on
					// with the next file. The patches found next to the job are written one per
					// line to a temp file. Its path is passed as the second report argument. When
					// jobPatch is null nothing is written, and the file may not exist.
					List<String> jobPatch = PVRMod.getPVRModPatchesStr(file
							.getParentFile().getPath());
					File patchFile = new File(System.getProperty("java.io.tmpdir") + File.separator + "geovation_mod");
					if (jobPatch != null) {
						FileWriter fw = null;
						try {
							fw = new FileWriter(patchFile);
							for (String jp : jobPatch) {
								fw.write(jp + "\n");
							}
							fw.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					String[] args_error = { file.getAbsolutePath(),
							patchFile.getPath() };
					fatalError(
							x,
							null,
							false,
							args_error,
							true,
							Translator.translateJobEditor("CANNOT_OPEN_JOB")
									+ " " + file.getAbsolutePath()); // not a
																		// fatal
																		// error
				}
			}
		}
		// No jobs created, just add a job
		if (model.getJobCount() == 0) {
			startupStatus_.setProgress(
					Translator.translateJobEditor("CREATING_NEW_JOB"), 100);
			Job job = model.addJob(level);
			model.setCurrentJob(job);
		}

		// Creating the instance registers it and hides the splash. It must come after the model
		// holds its jobs and the controller is set.
		new Xjob(model, mainFrame);
		// splashscreen disappear
		long stop = System.currentTimeMillis() - start;
		System.out.println("Time to start-up JobEditor : "
				+ (float) stop / 1000 + "s");
	}

	static void runApplication(final File[] args, final boolean isUnique,
			final String level, final XjobSettings settings) {

		long start = System.currentTimeMillis();

		// Creation of the splashscreen
		String version = Translator.translateJobEditor("VERSION") + " : "
				+ Translator.translate("APPLICATION_PATCH_INFO");
		URL splashURL = JobEditorResourceManager.class
				.getResource("pvr-splash.png");
		splashWindow_ = new SplashWindow(splashURL, version);
		// when the status change, observer will handle the update
		startupStatus_.addObserver(new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				if (!startupStatus_.hasFailed()) {
					splashWindow_
							.setProgress(startupStatus_.getShortMsg(),
									startupStatus_.getProgressPercentage());
				}
			}
		});

		// need to remove the splash after the end of the creation of the
		// application's window
		splashWindow_.setVisible(true);

		// creation of the xjob context
		xjobContext_ = new XJobContext();
		LsubParamMgr lsubParamMgr = new LsubParamMgr(false,
				new String[] { "Chorus" });
		lsubParamMgr.load();
		xjobContext_.registerInput(LsubParamMgr.class, lsubParamMgr);

		// creation of the MODEL
		// with parsing mod
		XjobModel model = XjobModel.create(startupStatus_, level, settings);
		if (model == null) {
			throw new Error("The model can not be created");
		}

		// CreatingGUIComponents
		startupStatus_.setProgress(
				Translator.translateJobEditor("CREATING_GUI_COMPONENTS"), 80);
		// Creation of the GUI component
		final XjobMainFrame mainFrame = new XjobMainFrame(model, xjobContext_);
		if (mainFrame == null) {
			throw new Error("The GUI component cannot be created");
		}

		// Creation of the CONTROLLER
		final XjobActionsController controller = new XjobActionsController(
				mainFrame, model, (XJobContext) mainFrame.getXjobContext_());

		// Defining the controller in the MAIN FRAME !
		mainFrame.setXjobController(controller);

		// Initialisation of the dbus server.
		startupStatus_.setProgress(
				Translator.translateJobEditor("INITIALIZING_THE_DBUS"), 90);

		if (isUnique) {
			dbusHandler_ = new DBusJobEditorEditorService(mainFrame);
			dbusHandler_.start();

		}

		// Creation of SINGLETON objects
		XjobModuleDialog.initInstance(mainFrame, false, model);

		// Initialisation of the project
		project = XjobProjectManager
				.instance()
				.getProjectFromName(
						ProjectType.getProjectTypeFromName("CUSTOM"),
						APPLICATION_NAME);
		if (project == null) {
			project = XjobProjectManager
					.instance()
					.createProject(
							ProjectType.getProjectTypeFromName("CUSTOM"),
							APPLICATION_NAME);
		}

		// Initialisation of the attribute helper
		getAttributeHelper().setXjobModel(model);

		// Opening files
		if (args != null) {
			for (File file : args) {
				startupStatus_.setProgress(Translator
						.translateJobEditor("OPENING_THE_SELECTED_JOB"), 100);

				try {
					controller.openJob(file);
				} catch (Throwable x) {
					List<String> jobPatch = PVRMod.getPVRModPatchesStr(file
							.getParentFile().getPath());
					File patchFile = new File(System.getProperty("java.io.tmpdir") + File.separator + "geovation_mod");
					if (jobPatch != null) {
						FileWriter fw = null;
						try {
							fw = new FileWriter(patchFile);
							for (String jp : jobPatch) {
								fw.write(jp + "\n");
							}
							fw.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					String[] args_error = { file.getAbsolutePath(),
							patchFile.getPath() };
					fatalError(
							x,
							null,
							false,
							args_error,
							true,
							Translator.translateJobEditor("CANNOT_OPEN_JOB")
									+ " " + file.getAbsolutePath()); // not
																		// fatal
																		// error
				}

			}
		}

		// No jobs created, just add a job
		if (model.getJobCount() == 0) {
			startupStatus_.setProgress(
					Translator.translateJobEditor("CREATING_NEW_JOB"), 100);
			Job job = model.addJob(level);
			model.setCurrentJob(job);
			job.initPVRMod(false);
		}

		new Xjob(model, mainFrame);
		// splashscreen disappear
		long stop = System.currentTimeMillis() - start;
		System.out.println("Time to start-up JobEditor : "
				+ (float) stop / 1000 + "s");
	}

	/**
	 * getter of the xjob context
	 */
	public static XJobContext getXjobContext() {
		return xjobContext_;
	}

	/**
	 * Looks for Xjob instance that handles a given job.
	 * 
	 * @param job
	 *            Job
	 * @return XJob handling the job or <code>null</code> if none is.
	 */
	public static Xjob getXjob(final Job job) {
		// The current job is checked first as a shortcut, then every job of each model. The match
		// is by identity, not equals.
		for (Xjob xjob : xJobs) {
			XjobModel xjobModel = xjob.model;
			if (xjobModel.getCurrentJob() == job) {
				return xjob;
			}
			for (int i = 0; i < xjobModel.getJobCount(); i++) {
				if (job == xjobModel.getJob(i)) {
					return xjob;
				}
			}
		}
		return null;
	}

	/**
	 * This method sets the awt busy cursor on the first registered XjobView.
	 */
	public static void setBusyCursor() {
		// Only the first registered instance is affected. With no instance registered this does
		// nothing.
		Iterator<Xjob> iterator = xJobs.iterator();
		if (iterator.hasNext()) {
			Xjob xjob = iterator.next();
			xjob.mainView.setBusyCursor();
		}
	}

	/**
	 * This method sets the awt default cursor on the first registered XjobView.
	 */
	public static void setDefaultCursor() {
		Iterator<Xjob> iterator = xJobs.iterator();
		if (iterator.hasNext()) {
			Xjob xjob = iterator.next();
			xjob.mainView.setDefaultCursor();
		}
	}

	/**
	 * Looks for Xjob instance specified by a plugin factory instance
	 * 
	 * @param factory
	 *            plugin factory
	 * @return Xjob instance
	 */
	public static Xjob getXjob(final JobViewFactory factory) {
		for (Xjob xjob : xJobs) {
			// This searches each instance's own model plugins, not the shared static list.
			for (XjobPlugin plugin : xjob.model.getPlugins()) {
				if (plugin.getFactory() == factory) {
					return xjob;
				}
			}
		}
		return null;
	}

	/**
	 * Looks for Xjob instance that has a reference to provided XjobModel object
	 * 
	 * @param model
	 *            the desired XjobModel
	 * @return Xjob instance
	 */
	public static Xjob getXjob(final XjobModel model) {
		for (Xjob xjob : xJobs) {
			if (xjob.model == model) {
				return xjob;
			}
		}
		return null;
	}

	public static String getSettingsDirPath() {
		// The application name is appended directly, and no separator is inserted.
		return SettingsDirPath.getSettingsDirPath()
				+ APPLICATION_NAME;
	}

	public static XjobCaretManager getCaretManager() {
		return caretManager;
	}

	/**
	 * @return the commentManager
	 */
	public static XjobCommentManager getCommentManager() {
		return commentManager;
	}

	public static XjobAttributeHelperManager getAttributeHelper() {
		if (attributeHelper == null) {
			attributeHelper = new XjobAttributeHelperManager();
		}
		return attributeHelper;
	}

	/**
	 * This method lazily creates the repair facility dialog.
	 */
	public static RepairFacilityDialog getRepairFacilityDialog() {

		if (dialogueRepairFacility == null) {
			// Created on first use with the context container cast to Frame. This requires startup
			// to have set the context, and the container must be a Frame.
			dialogueRepairFacility = new RepairFacilityDialog(
					(Frame) getXjobContext().getContainer());
		}

		return dialogueRepairFacility;
	}

	/**
	 * This method is used to display a command history dialog.
	 */
	public static XjobCommandHistoryDialog getXJobCommandHistoryDialog() {
		if (commandHistoryDialog == null) {
			commandHistoryDialog = new XjobCommandHistoryDialog(
					(Frame) getXjobContext().getContainer());
		}
		return commandHistoryDialog;
	}

	/**
	 * This method is used to display a compare dialog.
	 */
	public static XjobCompareDialog getXJobCompareDialog() {
		if (compareDialog == null) {
			compareDialog = new XjobCompareDialog(
					(Frame) getXjobContext().getContainer());
		}
		return compareDialog;
	}

	/**
	 * Returns the help viewer of the dictionary view of the given job, or
	 * <code>null</code> if there is no dictionary view.
	 */
	public XjobHelpViewable getHelpView(final Job job) {

		XjobDictionaryView dictView = getDictionaryView(job);

		return dictView == null ? null : dictView.getHelpView();
	}

	/**
	 * Returns the dictionary view of the given job, or <code>null</code> if
	 * there is no model or no dictionary view plugin.
	 */
	public XjobDictionaryView getDictionaryView(final Job job) {

		if (model == null) {
			return null;
		}
		XjobPlugin plugin = model
				.findPlugin(XjobDictionaryViewFactory.class);
		// Returns null when the dictionary plugin is not loaded.
		if (plugin == null) {
			return null;
		}
		JobViewsPanel jobViewsContainer = mainView.getPluginsView(job);
		return (XjobDictionaryView) jobViewsContainer
				.getJobViewComponent(plugin.getName());
	}

	/**
	 * Status bar getter.
	 * 
	 * @return Status bar
	 */
	public XjobStatusBar getStatusBar() {
		return mainView.getStatusBar();
	}

	public File getJobPath(final Job job) {
		return model.getFile(job);
	}

	/**
	 * Get all Job components of a given plugin, provided by class that realizes
	 * its factory.
	 * 
	 * @param factoryClass
	 *            Plugin factory
	 * @return List of views
	 */
	public List<Component> getJobViewComponents(
			final Class<? extends JobViewFactory> factoryClass) {
		// An empty list, never null, is returned when the plugin is absent. Jobs that have no view
		// for the plugin are skipped.
		List<Component> components = new ArrayList<>(model.getJobCount());
		XjobPlugin plugin = model.findPlugin(factoryClass);
		if (plugin == null) {
			return components;
		}
		for (int i = 0; i < model.getJobCount(); i++) {
			JobViewsPanel jobViewsContainer = mainView
					.getPluginsView(model.getJob(i));
			Component jobView = jobViewsContainer
					.getJobViewComponent(plugin.getName());
			if (jobView != null) {
				components.add(jobView);
			}
		}
		return components;
	}

	/**
	 * Plugins getter.
	 * 
	 * @return List of plugins
	 */
	public static List<XjobPlugin> getPlugins() {
		return plugins;
	}

	/**
	 * Model getter.
	 * 
	 * @return Model
	 */
	public XjobModel getModel() {
		return model;
	}

	/**
	 * Get factories from plugins.
	 * 
	 * @return List of factories
	 */
	public static List<JobViewFactory> getFactories() {
		List<JobViewFactory> factories = new ArrayList<>(plugins.size());
		for (XjobPlugin plugin : getPlugins()) {
			factories.add(plugin.getFactory());
		}
		return factories;
	}

	public static void fatalError(final Throwable error, final Component parent,
			final boolean exit, final String[] args, final boolean printError,
			final String problem) {

		if (error != null) {
			// The failure is recorded on the startup status before the splash is disposed, so the
			// progress observer stops forwarding messages.
			startupStatus_.setFailure(error.getMessage(),
					Status.UNSPECIFIED_ERROR);
			startupStatus_.setSourceException(error);
		}

		if (printError && error != null) {
			error.printStackTrace();
		}

		if (splashWindow_ != null) {
			splashWindow_.dispose();
		}

		String user = System.getProperty("user.name");
		// The runtime name usually has the form "pid@host". Only the part before '@' is kept, for
		// example "12345@node" becomes "12345". Without an '@' after the first character the whole
		// name is used.
		String pid = ManagementFactory.getRuntimeMXBean().getName();
		int at = pid.indexOf('@');
		if (at > 0) {
			pid = pid.substring(0, at);
		}
		String tmpDirName = System.getProperty("java.io.tmpdir");
		// Example: a temp dir of /tmp gives /tmp/jobeditor-log-<user>-12345.
		String logFilePath = tmpDirName + File.separator + "jobeditor-log-"
				+ user + "-" + pid;

		String version = getBuildversion();
		String date = getBuildDate();
		XjobDebugArchiveBuilder reportBuilder = new XjobDebugArchiveBuilder(
				APPLICATION_NAME, version, date, args);
		reportBuilder.setCrashCause(error);
		reportBuilder.setLogFilePath(logFilePath);
		File report = null;// avoid init warning
		File fileToJoin;
		// If the debug zip cannot be built, the plain log file is attached instead. Either file is
		// attached only if it exists.
		try {
			report = reportBuilder.buildZip();
			fileToJoin = report;
		} catch (IOException e) {
			fileToJoin = new File(logFilePath);
		}

		StringBuilder message = new StringBuilder(
				Translator.translateJobEditor("REFER_TO_SUPPORT") + "\n");
		// The message points to the zip when one was written, and otherwise to the log path.
		if (report != null && report.exists()) {
			message.append(String.format(Translator.translateJobEditor("ERROR_REPORT_LOCATION"),
					report.getAbsolutePath()));
		}
		else {
			message.append(String.format(Translator.translateJobEditor("LOG_FILE_LOCATION"),
					logFilePath));
		}
		message.append("\n").append(Translator.translateJobEditor("PLEASE_JOIN_REPORT"))
				.append(".\n\n");

		ErrorReportSender ers = new ErrorReportSender(APPLICATION_NAME, version,
				Translator.translateJobEditor("SERIOUS_ERROR_OCCURRED") + ", " + problem,
				message.toString(), problem, error != null ? error : null);
		if (fileToJoin.exists())
			ers.joinReportFile(fileToJoin);
		ers.showDialog(parent);
		// exit is false for per-file open failures, so the editor stays up after the dialog
		// closes.
		if (exit) {
			System.exit(1);
		}
	}

	public static Project getProject() {

		// Creates the CUSTOM project on first use if startup has not already set one.
		if (project == null) {
			project = XjobProjectManager
					.instance()
					.createProject(
							ProjectType.getProjectTypeFromName("CUSTOM"),
							APPLICATION_NAME);

		}
		return project;
	}

}
