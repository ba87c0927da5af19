/*
 * Builds the Swing actions of the job editor and runs the work behind them: new, open, close,
 * save, save-as, find/replace, submit, undo/redo, help dialogs and quit. The constructor creates
 * every action once and stores it in a map keyed by ActionType, and getAction hands them out. Each
 * actionPerformed reads or changes the shared XjobModel (jobs, current job, bound files, modified
 * flags, properties) and reports back through the main view and its status bar. Saving goes
 * through viewSaveDialog, which picks a file, and the private saveJob(Job, File, boolean), which
 * writes it; opening goes through openJobs and processOpenJob. One lazily created JFileChooser is
 * shared by the open and save paths. Closing, hiding and quitting first ask through checkUnsaved
 * or a five-button dialog whether modified jobs should be saved.
 */
package ru.dorroria.xjob.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

import ru.dorroria.gui.JXUtilities;
import ru.dorroria.gui.resources.JobEditorResourceManager;
import ru.dorroria.util.DictionariesManager;
import ru.dorroria.util.ExtentionFileFilter;
import ru.dorroria.xjob.console.OutputConsole;
import ru.dorroria.xjob.flowVisual.AllFileFilter;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.PVRMod;
import ru.dorroria.xjob.job.reconstruction.BufferDesignater;
import ru.dorroria.xjob.job.reconstruction.InfiniteLoopException;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.main.XJobContext;
import ru.dorroria.xjob.main.Xjob;
import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.main.XjobPlugin;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.dorroria.xjob.main.XjobStatusBar;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;
import ru.dorroria.xtrd.TraceDebugger;
import ru.telbeza.core.component.databoard.command.lsub.LsubMenuBuilder;
import ru.telbeza.core.foundation.component.menumanager.MenuBuilder;
import ru.telbeza.core.foundation.component.menumanager.MenuEntryBuilderI;
import ru.telbeza.toolkit.gui.palette.management.PVRFileChooser;
import ru.telbeza.utils.Translator;

/**
 * Контроллер для Xjob.
 */
public class XjobActionsController {

    /**
     * Model shared by every action: the open jobs, the current job, each job's file and modified
     * flag, and the editor properties read and written here.
     */
    private final XjobModel xjobModel;
    /**
     * Filled once by createActionsMap. Four ActionType values get no entry (LSubCurrentJob,
     * ShowNullLoop, ShowPatchManagementDialog, ShowModuleUICompatibleDialog), so getAction returns
     * null for them.
     */
    private Map<ActionType, Action> actionsMap;

    /**
     * Keys for actionsMap and the public way for callers to ask for a particular action through
     * getAction.
     */
    public enum ActionType {
        NewJob,
        OpenJob,
        CloseCurrentJob,
        CloseAllJobs,
        SaveCurrentJob,
        SaveAsCurrentJob,
        SelectNextJob,
        SaveAllJobs,

        Replace,
        Find,
        SubmitCurrentJob,
        SubmitCurrentJobWith,
        LSubCurrentJob,
        ShowCommandHistory,
        ShowCompareDialog,
        Exit,
        SaveAndExit,
        Undo,
        Redo,
        ShowNullLoop,
        ShowPropertiesDialog,
        ShowAboutDialog,
        ShowPatchManagementDialog,
        ShowAttributeHelperDialog,
        ShowModuleUICompatibleDialog,
        ToggleComments,
    }

    /**
     * Created on the first open or save dialog and then reused by both. Each use resets its dialog
     * type, title, filters and selection, and temporarily adds a panel of option check boxes.
     */
    private JFileChooser fileChooser = null;

    /**
     * The view may or may not be a Component or a Frame; getMainComponent and the dialog actions
     * test this before using it as a parent window.
     */
    private final XjobMainView mainView;

    /**
     * Platform path separator, read once when the class loads.
     */
    public static final String SEP = System.getProperty("file.separator");

    /**
     * Replaced by initMenuBuilder during construction; getMenuBuilder exposes it to subclasses.
     */
    private MenuBuilder menuBuilder_;

    /**
     * Passed to the LSub menu entry builders when the menu builder is set up.
     */
    private final XJobContext xjobContext_;

    /**
     * Submit command format.
     */
    private String submitCommand;

    /**
     * Original submit command format.
     */
    private String origCommand;

    /**
     * The order matters: the submit template is read before the menu builder and actions are
     * created, so no action can run before submitCommand and origCommand are set.
     */
    public XjobActionsController(XjobMainView view, XjobModel model, XJobContext xjobContext) {
        this.xjobModel = model;
        this.mainView = view;
        menuBuilder_ = new MenuBuilder();
        xjobContext_ = xjobContext;
        // Both fields start with the same text. submitJob later compares origCommand with the
        // current property to notice changes made in preferences, while submitCommand carries the
        // user's Submit With edits. toString is called on the property, so it must not be null.
        submitCommand = xjobModel.getProperty(XjobPropertyType.SubmitCommand).toString();
        origCommand = submitCommand;

        // Replaces the MenuBuilder created two lines above with one that holds the LSub entries.
        initMenuBuilder();
        createActionsMap();
    }

    /**
     * Попытались закрыть view.
     *
     * @param job закрываемый job.
     * @return true если view можно закрыть.
     */
    public boolean viewClosingTried(Job job) {
        // если job модифицирован - запрашиваем сохранение.
        if (!checkUnsaved(job)) {
            // The user cancelled, or the save failed and the job is still modified, so the view
            // stays open and the job stays in the model.
            return false;
        }

        // The job leaves the model only after the save prompt allows it.
        xjobModel.remove(job);

        return true;
    }

    /**
     * view отсоединен.
     *
     * @param job отсоединяемый job.
     */
    public void viewClose(Job job) {
        // Unlike viewClosingTried, this does not ask about unsaved changes; the view is already
        // detached.
        xjobModel.remove(job);
    }

    /**
     * Изменился текущий view.
     *
     * @param job новый текущий job.
     */
    public void currentViewChanged(Job job) {
        // The title comes from the job passed in, so it is correct before the model switches its
        // current job.
        mainView.setViewTitle(xjobModel.getJobFileName(job));

        xjobModel.setCurrentJob(job);
    }

    /**
     * Получить действие по типу.
     *
     * @param type тип действия.
     * @return действие.
     */
    public Action getAction(ActionType type) {
        // Returns null for a type that createActionsMap did not register.
        return actionsMap.get(type);
    }

    /**
     * Builds a menu builder whose entries are exactly the LSub entry builders for this context,
     * replacing any earlier builder.
     */
    private void initMenuBuilder() {
        menuBuilder_ = new MenuBuilder();
        LsubMenuBuilder lsubMenuBuilder = new LsubMenuBuilder();
        List<MenuEntryBuilderI> menuEntryList = new ArrayList<MenuEntryBuilderI>();
        // getMenuEntryBuilders returns an array; Collections.addAll copies its elements into the
        // list handed to the builder.
        Collections.addAll(menuEntryList, lsubMenuBuilder.getMenuEntryBuilders(xjobContext_));
        menuBuilder_.setEntryBuilders(menuEntryList);
    }

    @SuppressWarnings("unused")
    protected MenuBuilder getMenuBuilder() {
        return menuBuilder_;
    }

    /**
     * Used as the parent of dialogs. A null parent makes JOptionPane and JFileChooser fall back to
     * a default frame, which is what happens when the view is not a Component.
     */
    private Component getMainComponent() {
        if (mainView instanceof Component) {
            return (Component) mainView;
        } else {
            return null;
        }
    }

    /**
     * Every Action is an inner class bound to this controller, so the actions share the model, the
     * view and the file chooser.
     */
    private void createActionsMap() {
        actionsMap = new HashMap<ActionType, Action>();
        actionsMap.put(ActionType.NewJob, new NewJobAction());
        actionsMap.put(ActionType.OpenJob, new OpenJobAction());
        actionsMap.put(ActionType.CloseCurrentJob, new CloseCurrentJobAction());
        actionsMap.put(ActionType.CloseAllJobs, new CloseAllJobsAction());
        actionsMap.put(ActionType.SaveCurrentJob, new SaveCurrentJobAction());
        actionsMap.put(ActionType.SaveAsCurrentJob, new SaveAsCurrentJobAction());
        actionsMap.put(ActionType.SaveAllJobs, new SaveAllJobsAction());
        actionsMap.put(ActionType.SelectNextJob, new SelectNextJobAction());

        actionsMap.put(ActionType.Replace, new ReplaceAction());
        actionsMap.put(ActionType.Find, new FindAction());
        actionsMap.put(ActionType.SubmitCurrentJob, new SubmitCurrentJobAction());
        actionsMap.put(ActionType.SubmitCurrentJobWith, new SubmitCurrentJobWithAction());
        actionsMap.put(ActionType.ShowCommandHistory, new ShowCommandHistoryAction());
        actionsMap.put(ActionType.ShowCompareDialog, new ShowCompareDialogAction());
        actionsMap.put(ActionType.Exit, new ExitAction());
        actionsMap.put(ActionType.SaveAndExit, new SaveAndExitAction());
        actionsMap.put(ActionType.Undo, new UndoAction());
        actionsMap.put(ActionType.Redo, new RedoAction());
        actionsMap.put(ActionType.ShowAboutDialog, new ShowAboutDialogAction());
        actionsMap.put(ActionType.ShowPropertiesDialog, new ShowPropertiesDialogAction());
        actionsMap.put(ActionType.ShowAttributeHelperDialog, new ShowAttributeHelperDialogAction());
        actionsMap.put(ActionType.ToggleComments, new ToggleCommentsAction());
    }

    /**
     * Открывает диалог выбора файла для сохранения job.
     *
     * @param directory начальный каталог.
     * @param fileName предлагаемое имя файла.
     * @return выбранный файл, null если выбор был отменен.
     */
    public File viewSaveDialog(File directory, String fileName) {
        // The chooser is shared with OpenJobAction, so all of its state below is set again on each
        // call.
        if (fileChooser == null) {
            fileChooser = PVRFileChooser.createPVRFileChooser();
        }
        // устанавливает тип диалога-Save
        fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
        fileChooser.setDialogTitle(Translator.translateJobEditor("SAVE_JOB"));
        // установка текста на кнопке подтверждения
        fileChooser.setApproveButtonText(Translator.translateJobEditor("SAVE"));
        // Clears the filters left by an earlier open or save so that only the filters added below
        // remain.
        FileFilter[] filters = fileChooser.getChoosableFileFilters();
        for (FileFilter f : filters) {
            fileChooser.removeChoosableFileFilter(f);
        }

        // The GSL filter is added as a choosable filter and ends up selected. Its current filter
        // is read back as an ExtentionFileFilter after the dialog to get the default extension.
        fileChooser.addChoosableFileFilter(Xjob.GSL_FILE_FILTER);
        fileChooser.setFileFilter(new AllFileFilter());

        fileChooser.setFileFilter(Xjob.GSL_FILE_FILTER);
        fileChooser.setMultiSelectionEnabled(false);
        // Preselects the proposed name inside the proposed directory, so the dialog opens there
        // with the name filled in.
        fileChooser.setSelectedFile(new File(directory, fileName));
        fileChooser.setSize(800, 600);
        fileChooser.setPreferredSize(new Dimension(800, 600));

        // Both check boxes start from the model properties. They are written back only if the user
        // approves the dialog.
        JCheckBox chUseLayoutComments = new JCheckBox(Translator.translateJobEditor("STORE_COLOR_AND_POSITION"));
        JCheckBox chCreateBackup = new JCheckBox(Translator.translateJobEditor("CREATE_BACKUP"));
        
        chUseLayoutComments.setSelected((Boolean)xjobModel.getProperty(XjobPropertyType.UseLayoutComments));
        chCreateBackup.setSelected((Boolean)xjobModel.getProperty(XjobPropertyType.CreateBackup));
        File file;
        // The finally block removes the extra panel on approve, cancel or exception alike, so
        // panels do not pile up inside the shared chooser.
        try {
            // добавляем дополнительные параметры и опции
            addFileChooserExtraControls(fileChooser, new JCheckBox[]{chUseLayoutComments, chCreateBackup});
            // Any result other than APPROVE_OPTION, including cancel and close, means no file was
            // chosen and the method returns null.
            int returnVal = fileChooser.showSaveDialog(getMainComponent());
            if (returnVal != JFileChooser.APPROVE_OPTION)
                return null;

            file = fileChooser.getSelectedFile();
            if (file == null)
                return null;

            // The check box choices become the stored defaults, and saveJob reads them back
            // (UseLayoutComments decides whether layout is written, CreateBackup whether a backup
            // is kept).
            xjobModel.setProperty(XjobPropertyType.UseLayoutComments, chUseLayoutComments.isSelected());
            xjobModel.setProperty(XjobPropertyType.CreateBackup, chCreateBackup.isSelected());
        } finally {
        	removeFileChooserExtraControls(fileChooser);
        }
        // Read after the extra panel is removed; it is the filter that is current when the dialog
        // closes.
        ExtentionFileFilter filter = (ExtentionFileFilter) fileChooser.getFileFilter();

        String filePath = file.getAbsolutePath();

        // предполагаем что все до последнего разделителя - путь, после - имя файла
        int dotIndex = filePath.lastIndexOf(File.separator);
        // With no separator in the path, the dot search starts at index 0 and covers the whole
        // string.
        if (dotIndex < 0)
            dotIndex = 0;

        // точка появится внутри пути или внутри имени файла как разделитель имени и расширения файла
        dotIndex = filePath.indexOf(".", dotIndex);
        // The extension is added only when the name part has no dot. Example: "/home/u/job" has
        // its last separator at index 7, and no dot follows, so it becomes "/home/u/job." plus the
        // default extension; "/home/u/job.gsl" stays as it is. Dots in directory names are ignored
        // because the search starts at the last separator.
        if (dotIndex < 0) {
            filePath = filePath + '.' + filter.getDefaultExtention();
        }

        // The file returned is this rebuilt one, which may carry the added extension, not the
        // chooser's own selection.
        file = new File(filePath);

        // звуковой сигнал перед проверкой перезаписи
        Toolkit.getDefaultToolkit().beep();
        // Button order sets the return codes: 0 means YES and 1 means NO.
        Object[] options = {Translator.translateJobEditor("YES"), Translator.translateJobEditor("NO")};
        // Overwriting is confirmed only for an existing file. Any answer other than index 0,
        // including closing the dialog (-1), cancels the save by returning null.
        if (file.exists()) {
            if (JOptionPane.showOptionDialog(null,
                    String.format(Translator.translateJobEditor("FILE_EXIST"), file.getAbsolutePath()) + "\n" +
                            Translator.translateJobEditor("OVERWRITE_FILE_QUESTION"),
                    Translator.translateJobEditor("FILE_OVERWRITING"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,     //do not use a custom Icon
                    options,  //the titles of buttons
                    options[0]) != 0) {
                return null;
            }
        }
        return file;
    }

    /**
     * Сохраняет job; если файл еще не задан, открывает диалог выбора файла.
     *
     * @param job сохраняемый job.
     */
    @SuppressWarnings("unused")
	void saveJob(Job job) {

        // Three cases. With no file and a modified job, the user is asked for a file. With no file
        // and an unmodified job, nothing happens. With a bound file, the job is written to it
        // whether or not it is modified.
        File file = xjobModel.getFile(job);
        if (file == null && xjobModel.isModified(job)) {

            // The last save location is stored as a "[path, ...]" string; only its first path is
            // used here.
            File file1 = new File(importFileDialogConverter(xjobModel
            		.getProperty(XjobPropertyType.SaveFileDialogFilePath).toString())[0]);
            // The proposed location is the model's jobs path joined with the job's name.
            File dirPath = new File(xjobModel.getJobsPath());
	        File fPath = new File(dirPath.getAbsolutePath()+File.separator + xjobModel.getJobName(job));

            if ( dirPath == null || fPath == null ) {
            	dirPath = file1.getParentFile();
            	fPath = file1;
            }
            // Cancelling the dialog leaves the job unbound and still modified, which callers such
            // as hideXjob and checkUnsaved detect.
            file = viewSaveDialog(dirPath, fPath.getName());
            if(file == null)
                return;

            // Stored in the same "[path]" form that importFileDialogConverter parses on the next
            // save.
            xjobModel.setProperty(XjobPropertyType.SaveFileDialogFilePath, exportFileDialogConverter(new File[]{file}));
        }
        if (file == null) // новый job без изменений - сохранять нечего
            return;

        // newTab is false, so the job stays in its own tab and is bound to the file.
        saveJob(job, file, false);
    }

    /**
     * Сохраняет job в заданный файл.
     *
     * @param job сохраняемый job.
     * @param file файл для сохранения.
     * @param newTab открыть сохраненный job в новой вкладке.
     */
    private void saveJob(Job job, File file, boolean newTab) {
    	// All four options are read once, before anything is written, so later property changes do
    	// not affect this save.
    	boolean createBackup = (Boolean) xjobModel.getProperty(XjobPropertyType.CreateBackup);
    	boolean autoParse = (Boolean) xjobModel.getProperty(XjobPropertyType.AutoParseGSL);
    	boolean newTabSet = (Boolean) xjobModel.getProperty(XjobPropertyType.SaveAsInNewTab);
    	boolean saveColorAndPosition = (Boolean)xjobModel.getProperty(XjobPropertyType.UseLayoutComments);

    	// ModuleNaming is switched to GSL while the text and layout are produced, and the finally
    	// block below puts the user's setting back on both success and IOException.
    	ModuleNaming moduleNaming = (ModuleNaming) xjobModel.getProperty(XjobPropertyType.ModuleNaming);
    	if (moduleNaming != ModuleNaming.GSL) {
        	xjobModel.setProperty(XjobPropertyType.ModuleNaming, ModuleNaming.GSL);
    	}

        // Any earlier "<name>~" backup is deleted first. With CreateBackup set, the current file
        // is then renamed to that name, so only one backup generation is kept. Example: saving
        // job.gsl deletes job.gsl~ and renames the old job.gsl to job.gsl~.
        if (file.exists()) {
            new File(file.getAbsolutePath() + '~').delete();
            if (createBackup) {
                new File(file.getAbsolutePath()).renameTo(new File(file.getAbsolutePath() + '~'));
            }
        }

        try {
            // FileWriter uses the platform default charset. The buffer text is written first and
            // the layout block, if any, is appended after it in the same file.
            FileWriter writer = new FileWriter(file.getAbsolutePath());
            writer.write(job.getBuffer().getText());
            // код расположения модулей и комменариев на рабочей области и
            // соединений между ними
        	if (saveColorAndPosition) {
        		// Layout can only be appended when the job is in auto-parse mode; otherwise the
        		// user is told the job was stored without layout, and the text alone is saved.
        		if (!job.isAutoParseMode()) {
                    JOptionPane.showMessageDialog(null,
                            Translator.translateJobEditor("GSL_IS_NOT_PARSED") + "\n" +
                                    Translator.translateJobEditor("STORED_WITHOUT_LAYOUT"));
        		} else {
        			writer.write(job.codeFlowLayout());
        		}
        	}
            writer.close();
        } catch (IOException exception) {
            // On a write failure the job's file and modified flag are left untouched, so callers
            // that check isModified afterwards treat the save as failed.
            String message = String.format(
            		Translator.translateJobEditor("CANNOT_SAVE_THE_JOB"),
                    xjobModel.getJobName(job),
                    file.getAbsolutePath());
            JOptionPane.showMessageDialog(getMainComponent(), message);
            viewInStatusBar(message, XjobStatusBar.Type.WARNING);
            return;
        } finally {
        	// Runs on both the normal path and the early return, so ModuleNaming is always
        	// restored.
        	if (moduleNaming != ModuleNaming.GSL) {
            	xjobModel.setProperty(XjobPropertyType.ModuleNaming, moduleNaming);
        	}
        }

        // Captured before setFile, which may change the name shown for the job, so the status
        // message shows the name the job had before saving.
        String oldName = xjobModel.getJobName(job);
        // A new tab is opened only when the caller asks for one (Save As, or the first save before
        // a submit) and the SaveAsInNewTab property is set.
        if(newTab && newTabSet){
        	try {
        			// The saved text is reloaded into a separate Job with the current dictionary,
        			// so the new tab shows exactly what was written.
        			Job newJob = Job.loadGSL(job.getBuffer().getText(), xjobModel.getCurrentDict(), false, autoParse, true);
        			// The new job takes the file's name, becomes the current job and is bound to
        			// the file. The original job is only marked unmodified and keeps its previous
        			// file binding.
        			xjobModel.addJob(newJob, file.getName());
            	    if (job.isAutoParseMode()) {
                	    // The dictionary level is copied to the new job only when the source job
                	    // was in auto-parse mode.
                	    newJob.setLevel(xjobModel.getCurrentDict().getLevel());
                	}
            	    PVRMod.addPVRModPatches(newJob, true);
                    xjobModel.setFile(newJob, file);
                    xjobModel.setCurrentJob(newJob);
                    xjobModel.setModified(job, false);
                    xjobModel.setJobsPath(file.getAbsolutePath());
        	}
        	catch (JobException e) {
            String message =
            		String.format(Translator.translateJobEditor("CANNOT_SAVE_THE_JOB"),
                            xjobModel.getJobName(job),file.getAbsolutePath());
                JOptionPane.showMessageDialog(getMainComponent(), message);
                viewInStatusBar(message, XjobStatusBar.Type.WARNING);
        	}
    		catch (InfiniteLoopException e) {
                xjobModel.setFile(job, file);
                xjobModel.setModified(job, false);
                xjobModel.setJobsPath(file.getAbsolutePath());
                // filePath in status bar
                viewInStatusBar(String.format(Translator.translateJobEditor("THE_JOB_WAS_SAVED"),
                        oldName, file.getAbsolutePath()), XjobStatusBar.Type.INFORMATION);
                mainView.setViewTitle(xjobModel.getJobFileName(job));
                mainView.updateJobView(job);
    		}
        }
        else {
                // Same-tab result: the job is bound to the file and marked unmodified, the jobs
                // path follows the file, and the status bar, title and job view are refreshed.
                xjobModel.setFile(job, file);
                xjobModel.setModified(job, false);
                xjobModel.setJobsPath(file.getAbsolutePath());
              // filePath in status bar
                viewInStatusBar(String.format(Translator.translateJobEditor("THE_JOB_WAS_SAVED"),
                        oldName, file.getAbsolutePath()), XjobStatusBar.Type.INFORMATION);
                mainView.setViewTitle(xjobModel.getJobFileName(job));
                mainView.updateJobView(job);
        }
    }

    /**
     * Вывод в статус словного сообщения.
     */
    private void viewInStatusBar(String message, XjobStatusBar.Type type) {
        // With no status bar the message is dropped.
        XjobStatusBar statusBar = mainView.getStatusBar();
        if (statusBar == null)
            return;
        // PLAIN messages get a delay of 3000 and all other types 6000. The check that follows
        // skips a message equal to the one already on display.
        int delay = (type == XjobStatusBar.Type.PLAIN) ? 3000 : 6000;
        // одинаковое сообщение повторно не выводим
        if (!statusBar.getMessage().equals(message))
            statusBar.viewMessage(message, type, delay);
    }

    /**
     * Добавляет дополнительные элементы управления в файловый диалог.
     *
     * @param fileChooser диалог, в который добавляется панель.
     * @param comps добавляемые элементы управления.
     */
    private void addFileChooserExtraControls(JFileChooser fileChooser, JComponent[] comps) {
        // Works only when the chooser's last child is a JPanel with a BoxLayout; otherwise nothing
        // is added and the dialog shows no extra options.
        if (fileChooser.getComponent(fileChooser.getComponentCount() - 1) instanceof JPanel) {
            JPanel bottomPanel = (JPanel) fileChooser.getComponent(fileChooser.getComponentCount() - 1);
            if (bottomPanel.getLayout() instanceof BoxLayout) {
                // The name is the marker that removeFileChooserExtraControls looks for, so the two
                // strings must stay the same.
                JPanel extraPanel = new JPanel(new BorderLayout());
                extraPanel.setName("extra_parameters_panel");
                Box extraBox = Box.createVerticalBox();
                for(JComponent comp: comps) {
                    extraBox.add(comp);
                }
                extraPanel.add(extraBox, BorderLayout.WEST);
                extraPanel.setBorder(new EmptyBorder(10, 0, 0, 0));
                // Inserting at count - 1 places the options just before the bottom panel's last
                // component. That is the position, count - 2, that the removal code checks.
                bottomPanel.add(extraPanel, bottomPanel.getComponentCount() - 1);
            }
        }
    }

    /**
     * Удаляет дополнительные элементы управления из файлового диалога.
     *
     * @param fileChooser диалог, из которого удаляется панель.
     */
    private void removeFileChooserExtraControls(JFileChooser fileChooser) {
        // Removes only a component that sits second from the end of the bottom panel and has the
        // marker name. Anything else there is left alone, so calling this without a preceding add
        // does nothing.
        if (fileChooser.getComponent(fileChooser.getComponentCount() - 1) instanceof JPanel) {
            JPanel bottomPanel = (JPanel) fileChooser.getComponent(fileChooser.getComponentCount() - 1);
            // The getName null check comes before equals, because unnamed components return null.
            if (bottomPanel.getComponentCount() > 2
            		&& bottomPanel.getComponent(bottomPanel.getComponentCount() - 2).getName() != null
            		&& bottomPanel.getComponent(bottomPanel.getComponentCount() - 2).getName().equals("extra_parameters_panel")) {
                bottomPanel.remove(bottomPanel.getComponentCount() - 2);
            }
        }
    }

    //region actions implementation

    /**
     * Создание нового job.
     */
    class NewJobAction extends AbstractAction {
        /**
         * Ctrl+N.
         */
        public NewJobAction() {
            putValue(Action.NAME, Translator.translateJobEditor("NEW"));
            putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("NEW_JOB"));
            putValue(AbstractAction.SMALL_ICON, JobEditorResourceManager.NEW_ICON_16);
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK));

        }

        /**
         * The new job is created at the level detected by DictionariesManager, made current, and
         * has its PVR modifications set up with false.
         */
        public void actionPerformed(ActionEvent e) {
            // создаем новый job.
            Job job
                    = xjobModel.addJob(DictionariesManager.detectLevel());
            xjobModel.setCurrentJob(job);
            job.initPVRMod(false);

        }
    }


    /**
     * Открытие нового job.
     */
    class OpenJobAction extends AbstractAction {
        public OpenJobAction() {
            putValue(Action.NAME, Translator.translateJobEditor("OPEN") + "...");
            putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("OPEN_JOB"));
            putValue(AbstractAction.SMALL_ICON, JobEditorResourceManager.OPEN_ICON_16);
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
        }

        /**
         * Opening several files is allowed. Files already open are switched to instead of loaded
         * again.
         */
        public void actionPerformed(ActionEvent e) {
            if (fileChooser == null)
                fileChooser = PVRFileChooser.createPVRFileChooser();

            fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
            fileChooser.setDialogTitle(Translator.translateJobEditor("OPEN_JOBS"));
            fileChooser.setApproveButtonText(Translator.translateJobEditor("OPEN"));
            // The chooser starts in the first path remembered in OpenFileDialogFilePath, parsed
            // from its "[path, ...]" form.
            fileChooser.setCurrentDirectory(
            		new File(
            			importFileDialogConverter(xjobModel.getProperty(XjobPropertyType.OpenFileDialogFilePath).toString())[0]
            		)
            );

            fileChooser.setSize(800, 600);
            fileChooser.setPreferredSize(new Dimension(800, 600));

            // Clears filters left by an earlier save or open, as viewSaveDialog does.
            FileFilter[] filters = fileChooser.getChoosableFileFilters();
            for (FileFilter f : filters) {
                fileChooser.removeChoosableFileFilter(f);
            }

            fileChooser.addChoosableFileFilter(Xjob.GSL_FILE_FILTER);
            fileChooser.setFileFilter(new AllFileFilter());

            fileChooser.setFileFilter(Xjob.GSL_FILE_FILTER);
            fileChooser.setMultiSelectionEnabled(true);

            JCheckBox chUseLayoutComments = new JCheckBox(Translator.translateJobEditor("RESTORE_POSITION_AND_COLOR"));
            JCheckBox chAutoParseGSL = new JCheckBox(Translator.translateJobEditor("AUTOMATICALLY_PARSE_XLS"));
            chUseLayoutComments.setSelected((Boolean)xjobModel.getProperty(XjobPropertyType.UseLayoutComments));
            chAutoParseGSL.setSelected((Boolean)xjobModel.getProperty(XjobPropertyType.AutoParseGSL));
            
            // The finally block removes the option panel on approve, cancel and exception alike.
            try {
                // добавляем дополнительные параметры и опции
                addFileChooserExtraControls(fileChooser, new JCheckBox[] {chUseLayoutComments, chAutoParseGSL});
                int returnVal = fileChooser.showOpenDialog(getMainComponent());
                if (returnVal != JFileChooser.APPROVE_OPTION)
                    return;
                    
                // Every selected path is remembered, but only the first is used as the start
                // directory next time.
                xjobModel.setProperty(XjobPropertyType.OpenFileDialogFilePath,
                		exportFileDialogConverter(fileChooser.getSelectedFiles()));
                
                // The check box choices become the stored defaults for layout restoration and
                // auto-parsing.
                xjobModel.setProperty(XjobPropertyType.UseLayoutComments, chUseLayoutComments.isSelected());
                xjobModel.setProperty(XjobPropertyType.AutoParseGSL, chAutoParseGSL.isSelected());
            }
            finally {
            	removeFileChooserExtraControls(fileChooser);
            }
            // Opening time is measured from here and printed in the finally block, along with
            // restoring the cursor.
            long start	= System.currentTimeMillis();

            try {
                Xjob.setBusyCursor();

                DictionariesManager.getInstance();
                ((Boolean) xjobModel.getProperty(XjobPropertyType.AutoParseGSL)).booleanValue();
                // Arrays.asList gives a fixed-size view; it is replaced, not changed in place, by
                // the stream filter below.
                List<File> filesToProcess = Arrays.asList(fileChooser.getSelectedFiles());
                List<Job> alreadyExistsJobList = new LinkedList<Job>();
                // Collects every open job whose bound file equals a selected file; jobs without a
                // file are skipped. Each selected file is compared with each open job.
                for(File file: filesToProcess) {
	                for(int j = 0; j < xjobModel.getJobs().size(); j++) {
	                    Job currentJob = xjobModel.getJob(j);
	                    File jobFile = xjobModel.getJobFile(currentJob);
	                    if (jobFile != null && jobFile.equals(file)) {
	                    	alreadyExistsJobList.add(currentJob);
	                    }
	                }
                }
                
                // Drops every selected file that is already open. getJobFile is not null here,
                // because only jobs with a file were collected. Example: selecting a.gsl and b.gsl
                // while a.gsl is open leaves only b.gsl.
                filesToProcess = filesToProcess.stream().filter(
                		f -> alreadyExistsJobList.stream().noneMatch(
                				j -> xjobModel.getJobFile(j).equals(f))
                		).collect(Collectors.toList());
                
                // One already-open job gets a status message and a dialog. Several get a single
                // numbered list dialog, and the first of them is brought to the front.
                if (!alreadyExistsJobList.isEmpty()) {
                	if (alreadyExistsJobList.size() == 1) {
                        Job currentJob = alreadyExistsJobList.get(0);
                        currentViewChanged(currentJob);//re-show this job view
                        // information message
                        String message = String.format(
                        		Translator.translateJobEditor("THE_JOB_ALREADY_OPEN"),
                                xjobModel.getJobName(currentJob));
                        viewInStatusBar(message, XjobStatusBar.Type.INFORMATION);
                        JOptionPane.showMessageDialog(getMainComponent(), message);
                	}
                	else {
                		// show big information dialog and opens only first 
                		StringBuilder textBuilder = new StringBuilder();
                		textBuilder.append(Translator.translateJobEditor("NEXT_JOBS_ALREADY_OPENED_MSG")).append(':').append('\n');
                		for(int i = 0; i < alreadyExistsJobList.size(); i++) {
                			textBuilder.append(i+1).append(')').append(' ');
                        	Job currentJob = alreadyExistsJobList.get(i);
                        	textBuilder.append(xjobModel.getJobTitle(currentJob));
                        	textBuilder.append(" (").append(xjobModel.getJobFile(currentJob)).append(')').append('\n');
                		}
                        JOptionPane.showMessageDialog(getMainComponent(),
                        		textBuilder.toString(), Translator.translateJobEditor("INFORMATION"), JOptionPane.INFORMATION_MESSAGE);
	                    Job currentJob = alreadyExistsJobList.get(0);
	                    currentViewChanged(currentJob);//re-show this job view
	                    String message = String.format(
	                        		Translator.translateJobEditor("THE_JOB_ALREADY_OPEN"),
	                                xjobModel.getJobName(currentJob));
                        viewInStatusBar(message, XjobStatusBar.Type.INFORMATION);
                	}
                	// Returns early only when every selected file was already open; otherwise the
                	// rest are loaded.
                	if (filesToProcess.isEmpty()) {
                		//there are nothing to do
                		return;
                	}
                }

                // opens new Jobs
                int goodJobsCount = openJobs(filesToProcess);
                // Success means every remaining file loaded. Example: 3 selected, 1 already open,
                // 2 loaded gives the multi-file message with count 2.
                if (goodJobsCount == filesToProcess.size()) {
                    if (goodJobsCount > 1) {
                        // filePath in status bar:
                    	// Selected directory: JOBS were successfully loaded
                    	viewInStatusBar(fileChooser.getSelectedFile().getParent() + ": "
                    			+ Translator.translateJobEditor("JOBS_WERE_SUCCESSFULLY_LOADED")
                    			+ " - " + goodJobsCount,
                        		XjobStatusBar.Type.INFORMATION);
                    } else {
                    	// With one file loaded, the last job in the model is taken to be the one
                    	// just added, and its load problems, if any, are shown as a warning.
                    	Job job = xjobModel.getJob(xjobModel.getJobCount()-1);
                    	if (job.getLoadJobProblems() != null) {
                            viewInStatusBar(xjobModel.getJobName(job) +
                            		" " + job.getLoadJobProblems(), XjobStatusBar.Type.WARNING);
                    	}
                    	else {
	                        viewInStatusBar(String.format(
	                        		Translator.translateJobEditor("THE_JOB_WERE_SUCCESSFULLY_LOADED"),
	                                xjobModel.getJobName(job)) + " " + 
	                        		fileChooser.getSelectedFile().getAbsolutePath(),
	                        	XjobStatusBar.Type.INFORMATION);
                    	}
                    }
                }
                else {
	                // For a single file the selected path is named. For several, the count of
	                // failures, size minus goodJobsCount, is shown with the selection's directory.
	                if (filesToProcess.size() == 1) {
	                	viewInStatusBar(
	                			Translator.translateJobEditor("CANNOT_OPEN_THE_JOB") + " " +
	                					fileChooser.getSelectedFile().getAbsolutePath(), XjobStatusBar.Type.WARNING);
	                } else {
	                	viewInStatusBar(
	                			String.format(Translator.translateJobEditor("CANNOT_OPEN_JOBS"),  filesToProcess.size() - goodJobsCount,
	                					fileChooser.getSelectedFile().getParent()),
	                			XjobStatusBar.Type.WARNING);
                	}
                }
            } finally {
                // Runs even after the early return, so the busy cursor is always cleared.
                Xjob.setDefaultCursor();
                long stop	= System.currentTimeMillis() - start;
                System.out.println("Time to open a job with Open menu item : " + stop / 1000f + "s");
            }

        }
    }

    /**
     * Закрытие job.
     */
    class CloseCurrentJobAction extends AbstractAction {
        /**
         * Ctrl+W.
         */
        public CloseCurrentJobAction() {
            putValue(Action.NAME, Translator.translateJobEditor("CLOSE"));
            putValue(AbstractAction.SMALL_ICON, JobEditorResourceManager.CLOSE_ICON_16);
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_MASK));
        }

        /**
         * Closes the current job only after checkUnsaved allows it.
         */
        public void actionPerformed(ActionEvent e) {
            if (!checkUnsaved(xjobModel.getCurrentJob()))
                return;
            xjobModel.remove(xjobModel.getCurrentJob());
        }
    }

    /**
     * Закрытие всех job.
     */
    class CloseAllJobsAction extends AbstractAction {
        /**
         * Ctrl+Shift+W.
         */
        public CloseAllJobsAction() {
            putValue(Action.NAME, Translator.translateJobEditor("CLOSE_ALL"));
            putValue(AbstractAction.SMALL_ICON, JobEditorResourceManager.CLOSE_ICON_16);
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_MASK + InputEvent.SHIFT_MASK));
        }

        public void actionPerformed(ActionEvent e) {
            // Index 0 is used each time because removal shifts the rest down. The first cancelled
            // or failed save stops the loop and leaves the remaining jobs open.
            while(xjobModel.getJobCount() > 0) {
                if (!checkUnsaved(xjobModel.getJob(0)))
                    return;
                xjobModel.remove(xjobModel.getJob(0));
            }
        }
    }

    /**
     * Сохранение job.
     */
    class SaveCurrentJobAction extends AbstractAction {
        SaveCurrentJobAction() {
            putValue(Action.NAME, Translator.translateJobEditor("SAVE_JOB"));
            putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("SAVE_JOB"));
            putValue(AbstractAction.SMALL_ICON, JobEditorResourceManager.SAVE_ICON_16);
            // Ctrl+S.
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
        }

        public void actionPerformed(ActionEvent e) {
            // With no current job there is nothing to save.
            Job job = xjobModel.getCurrentJob();
            if (job == null) {
                return;
            }
            saveJob(job);
        }
    }

    /**
     * Сохранение всех open jobs.
     */
    class SaveAllJobsAction extends AbstractAction {
        SaveAllJobsAction() {
            putValue(Action.NAME, Translator.translateJobEditor("SAVE_ALL_JOBS"));
            putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("SAVE_ALL_JOBS"));
            putValue(AbstractAction.SMALL_ICON, JobEditorResourceManager.SAVE_ICON_16);
            // Ctrl+Shift+S.
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK + InputEvent.SHIFT_MASK));
        }

        public void actionPerformed(ActionEvent e) {
        	// Each job goes through saveJob(Job): unmodified jobs with no file are skipped, and
        	// each modified job with no file opens its own save dialog. A null job ends the loop
        	// early.
        	for(int i = 0; i < xjobModel.getJobCount(); i++) {
	            Job job = xjobModel.getJob(i);
	            if (job == null) {
	                return;
	            }
	            saveJob(job);
        	}
        }
    }

    class ReplaceAction extends AbstractAction {
        ReplaceAction() {
            putValue(Action.NAME, Translator.translateJobEditor("REPLACE..."));
            putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("REPLACE..."));
            putValue(AbstractAction.SMALL_ICON, JobEditorResourceManager.REPLACE_ICON_16);
            // Ctrl+H.
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_MASK));
        }

        /**
         * Delegates to the plugin that owns the focused view. That plugin's factory shows the
         * dialog for the view.
         */
        public void actionPerformed(ActionEvent e) {
        	XjobPlugin plugin = mainView.getPluginFocusView();
        	plugin.getFactory().showReplaceDialogue(mainView.getFocusView());
        }
    }

    class FindAction extends AbstractAction {
        FindAction() {
            putValue(Action.NAME, Translator.translateJobEditor("FIND..."));
            putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("FIND..."));
            putValue(AbstractAction.SMALL_ICON, JobEditorResourceManager.SEARCH_ICON_16);
            // Ctrl+F.
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK));
        }

        /**
         * Same delegation as ReplaceAction, for the find dialog.
         */
        public void actionPerformed(ActionEvent e) {
        	XjobPlugin plugin = mainView.getPluginFocusView();
        	plugin.getFactory().showFindDialogue(mainView.getFocusView());
        }
    }

    /**
     * Сохранение job с новым именем.
     */
    class SaveAsCurrentJobAction extends AbstractAction {
        SaveAsCurrentJobAction() {
            putValue(Action.NAME, Translator.translateJobEditor("SAVE_AS") + "...");
            putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("SAVE_JOB_AS"));
            putValue(AbstractAction.SMALL_ICON, JobEditorResourceManager.SAVEAS_ICON_16);
        }

        /**
         * Does nothing when no job is current.
         */
        public void actionPerformed(ActionEvent e) {
            Job job = xjobModel.getCurrentJob();
            if (job == null) {
                return;
            }
            // Proposes the jobs path joined with the job's name, as saveJob(Job) does.
            File file1 = new File(importFileDialogConverter(xjobModel
            		.getProperty(XjobPropertyType.SaveFileDialogFilePath).toString())[0]);
            File dirPath = new File(xjobModel.getJobsPath());
	        File fPath = new File(dirPath.getAbsolutePath()+File.separator + xjobModel.getJobName(job));

            if ( dirPath == null || fPath == null ) {
            	dirPath = file1.getParentFile();
            	fPath = file1;
            }
            // Cancelling the dialog ends Save As with nothing written.
            File file = viewSaveDialog(dirPath, fPath.getName());
            if(file == null)
                return;

            xjobModel.setProperty(XjobPropertyType.SaveFileDialogFilePath, exportFileDialogConverter(new File[]{file}));

            // newTab is true, so with SaveAsInNewTab set the saved text opens as a new current
            // job; otherwise the current job is bound to the new file.
            saveJob(xjobModel.getCurrentJob(), file, true);
        }
    }

    /**
     * Переключение на следующий open job.
     */
    class SelectNextJobAction extends AbstractAction {
        SelectNextJobAction() {
            putValue(Action.NAME, Translator.translateJobEditor("SELECT_NEXT_JOB"));
            putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("SELECT_NEXT_JOB"));
            putValue(AbstractAction.SMALL_ICON, JobEditorResourceManager.NEXT_ICON_16);
            // Ctrl+Tab.
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.CTRL_DOWN_MASK));
        }

        public void actionPerformed(ActionEvent e) {
            Job job = xjobModel.getCurrentJob();
            if (job != null) {
                // Moves to the next job and wraps from the last to the first. Example: with 3 jobs
                // and the current one at index 2, the job at index 0 becomes current.
                int index = xjobModel.indexOf(job);
                if (index == xjobModel.getJobs().size()-1) {
                    xjobModel.setCurrentJob(xjobModel.getJob(0));
                } else {
                    xjobModel.setCurrentJob(xjobModel.getJob(index + 1));
                }
            }
            // job still refers to the job that was current before the switch.
            if (job != null)
                job.initPVRMod(false);

        }
    }

    /**
     * Показ диалога сравнения job.
     */
    class ShowCompareDialogAction extends AbstractAction {
        ShowCompareDialogAction() {
            putValue(Action.NAME, Translator.translateJobEditor("COMPARE"));
            putValue(AbstractAction.SMALL_ICON, JobEditorResourceManager.COMPARE_ICON_16);
        }

        /**
         * Builds one entry per open job, in model order, for the compare dialog.
         */
        public void actionPerformed(ActionEvent e) {
            List<File> files = new ArrayList<File>(xjobModel.getJobCount());
            for(int i = 0; i < xjobModel.getJobCount(); i++) {
                File file = xjobModel.getFile(xjobModel.getJob(i));
                // A job with no file is represented by a File made from its name.
                files.add(file != null ? file : new File(xjobModel.getJobName(xjobModel.getJob(i)))); // a new job: its name
            }
            Xjob.getXJobCompareDialog().setJobFiles(files, xjobModel);
            Xjob.getXJobCompareDialog().setVisible(true);
        }
    }

    /**
     * Показ диалога команд submit.
     */
    class ShowCommandHistoryAction extends AbstractAction {
        ShowCommandHistoryAction() {
            putValue(Action.NAME, Translator.translateJobEditor("COMMAND_HISTORY"));
        }

        /**
         * The history dialog is given the current job only when one exists.
         */
        public void actionPerformed(ActionEvent e) {
            if (xjobModel.getCurrentJob() != null)
                Xjob.getXJobCommandHistoryDialog().setJob(xjobModel.getCurrentJob());
        }
    }

    /**
     * Submit current job.
     */
    class SubmitCurrentJobAction extends AbstractAction {
        SubmitCurrentJobAction() {
            putValue(Action.NAME, Translator.translateJobEditor("SUBMIT"));
            putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("SUBMIT_CURRENT_JOB"));
            putValue(AbstractAction.SMALL_ICON, JobEditorResourceManager.SUBMIT_ICON_16);
        }

        /**
         * Submits with the stored command template, without showing a dialog.
         */
        public void actionPerformed(ActionEvent e) {
            Job job = xjobModel.getCurrentJob();
            if (job == null) {
                return;
            }
            submitJob(job, false);
        }
    }

    /**
     * Submit current job with new command. Last command of current session will
     * be remembered.
     */
    class SubmitCurrentJobWithAction extends AbstractAction {
        SubmitCurrentJobWithAction() {
            putValue(Action.NAME, Translator.translateJobEditor("SUBMIT_WITH"));
            putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("SUBMIT_CURRENT_JOB_WITH"));
            putValue(AbstractAction.SMALL_ICON, JobEditorResourceManager.SUBMITWITH_ICON_16);
        }

        public void actionPerformed(ActionEvent e) {
            // Same as SubmitCurrentJobAction, except the user can edit the command first.
            Job job = xjobModel.getCurrentJob();
            if (job == null) {
                return;
            }
            submitJob(job, true);
        }
    }

    /**
     * Submits job in dependence of modification flag.
     * @param job Job - job to submit
     * @param modify boolean - allow to change submit command before execution
     */
    private void submitJob(Job job, boolean modify) {
        // A bound, modified job is saved in place before running. A bound, unmodified job is run
        // as it is on disk. An unbound job needs a save dialog first, and is saved with newTab
        // true.
        File file = xjobModel.getFile(job);
        boolean isModified = xjobModel.isModified(job);
        if (file != null) {
            if (isModified) {
                System.out.println("Current job has been modified . Save job before running...");
                saveJob(job, file , false);
            }
        } else {
            File dir = new File (xjobModel.getJobsPath());
            file = viewSaveDialog(dir, xjobModel.getJobName(job));
            if (file != null)
                saveJob(job, file , true);
        }
        // A cancelled save dialog leaves file null, and nothing is run.
        if (file == null) {
        	System.err.println("Submission cancelled ");
        	return;
        }
        String fileName = file.getPath();
        try {
        	// has been changed ?
        	String testStr = xjobModel.getProperty(XjobPropertyType.SubmitCommand).toString();
        	if (!origCommand.equals(testStr)) {
        		origCommand = testStr;
        		submitCommand = testStr;
        	}
            String s;
            // The input dialog is prefilled with submitCommand. A non-null answer becomes the
            // template for later submissions in this session.
            if (modify) { // command dialog requested by user
        		String message = Translator.translateJobEditor("YOU_CAN_CHANGE")
        		+ "\n" + Translator.translateJobEditor("SAVE_MODIFICATION_OPTION");
                s = (String)JOptionPane.showInputDialog(getMainComponent(),
                		message, Translator.translateJobEditor("SUBMIT_COMMAND"),
                		JOptionPane.PLAIN_MESSAGE, null, null, submitCommand);
        		if (s != null) {
        			submitCommand = s;
        		}
        	} else{
        		s = submitCommand;
        	}
            // {JOB} becomes the saved file's path and {LEVEL} the job dictionary's level.
            // quoteReplacement keeps "$" and "\" in them literal. Example: "run {JOB} {LEVEL}"
            // becomes "run /jobs/a.gsl L1" for file /jobs/a.gsl at level L1.
            s = Pattern.compile("\\{JOB}").matcher(s).replaceAll(Matcher.quoteReplacement(fileName));
            s = Pattern.compile("\\{LEVEL}").matcher(s).replaceAll(Matcher.quoteReplacement(job.getDict().getLevel()));
            // An empty command counts as a cancelled submission.
            if (s == null || s.length() <= 0) {
            	System.err.println("Submission cancelled ");
            	return;
            }
            else{
                // The trace debugger starts before the command whenever the job contains a CHPNT
                // module.
                executeDebugger(job);
            	// Arguments are split at each single space, so a path containing spaces becomes
            	// several arguments.
            	String[] commandArray = s.split(" ");
                OutputConsole.getInstance().executeCommand(1, commandArray, mainView.getStatusBar(), true, false);
            }
			
        } catch (Exception e) {
        	System.err.println("Cannot submit current job :\n" + e.getMessage());
        	return;
        }
    }

    /**
     * Открывает job.
     */
    public Job openJob(File file) {
    	// Forces GSL module naming while the file loads, then restores the user's setting.
    	// processOpenJob catches every Throwable, so the restore step is always reached.
    	ModuleNaming moduleNaming = (ModuleNaming) xjobModel.getProperty(XjobPropertyType.ModuleNaming);
    	if (moduleNaming != ModuleNaming.GSL) {
        	xjobModel.setProperty(XjobPropertyType.ModuleNaming, ModuleNaming.GSL);
    	}
        Job job = processOpenJob(file);
    	if (moduleNaming != ModuleNaming.GSL) {
        	xjobModel.setProperty(XjobPropertyType.ModuleNaming, moduleNaming);
    	}
    	return job;
    }

    /**
     * Открывает jobs.
     */
    public int openJobs(List<File> files) {
    	// Uses the same GSL naming switch as openJob, but once around the whole batch.
    	ModuleNaming moduleNaming = (ModuleNaming) xjobModel.getProperty(XjobPropertyType.ModuleNaming);
    	if (moduleNaming != ModuleNaming.GSL) {
        	xjobModel.setProperty(XjobPropertyType.ModuleNaming, ModuleNaming.GSL);
    	}
    	int goodJobsCount = 0;
    	for(File file: files) {
            // A null result means the file did not load; each failure has already been reported by
            // processOpenJob.
            Job job = processOpenJob(file);
            if (job != null) {
            	goodJobsCount++;
            }
    	}
    	if (moduleNaming != ModuleNaming.GSL) {
        	xjobModel.setProperty(XjobPropertyType.ModuleNaming, moduleNaming);
    	}
    	return goodJobsCount;
    }

    /**
     * Open one job.
     * @param file file to open
     * @return loaded job
     */
    private Job processOpenJob(File file) {
        try {
            // A null result means the model could not build a job from the file. A warning is
            // shown, and the method still updates the jobs path and returns null.
            Job job = xjobModel.addJobFromGSLFile(file);
            if (job == null) {
                JOptionPane.showMessageDialog(getMainComponent(),
                        String.format(
                        		Translator.translateJobEditor("CANNOT_OPEN_JOB_FROM_FILE"),
                                file.getPath())
                        , Translator.translateJobEditor("OPEN_JOB_ERROR"),
                        JOptionPane.WARNING_MESSAGE);
            }
            else {
            // A loaded job becomes current at once, so with several files the last one loaded ends
            // up current.
            xjobModel.setCurrentJob(job);
            // Buffer naming runs only when the UseEqualsPlusBuffers property is set.
            if ((Boolean)xjobModel.getProperty(XjobPropertyType.UseEqualsPlusBuffers))
            	BufferDesignater.getInstance().nameBuffers(job);
            job.updateCorrect(null);
            }
            // Runs for both loaded and null results, so the jobs path follows the last file tried.
            xjobModel.setJobsPath(file.getAbsolutePath());
            return job;
        } catch (JobException exc) {
            JOptionPane.showMessageDialog(
            		getMainComponent(),
                    Translator.translateJobEditor("CANNOT_OPEN_JOB") + ".\n" + exc.getMessage(),
                    Translator.translateJobEditor("OPEN_JOB_ERROR"),
                    JOptionPane.WARNING_MESSAGE);
            return null;
        } catch (Throwable x) {
        	List<String> jobPatch = PVRMod.getPVRModPatchesStr(file.getParentFile().getPath());
        	File patchFile = new File(System.getProperty("java.io.tmpdir") + File.separator + "geovation_mod");
            // With no patches the temp file is not written, but its path is still passed on.
            if (jobPatch != null) {
                try {
                    FileWriter fw = new FileWriter(patchFile);
                    for (String jp : jobPatch) {
                        fw.write(jp + "\n");
                    }
                    fw.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            String[] args = {file.getAbsolutePath(), patchFile.getPath()};
            Xjob.fatalError(x, null, false, args, true,
                    Translator.translateJobEditor("CANNOT_OPEN_JOB") + ' ' + file.getAbsolutePath());
            return null;
        }
    }

    /**
     * Closes the PVR main window (xjob).
     *
     * @return true if the xjob window was closed.
     */
    public boolean hideXjob(JComponent comp) {
        // Dialog answers are indexes into options: 0 Yes, 1 Yes to all, 2 No, 3 No to all, 4
        // Cancel. Closing the dialog gives CLOSED_OPTION.
        boolean savingAll = false;
        boolean unSavingAll = false;
        for(int i = 0; i < xjobModel.getJobCount(); i++) {

            Job job = xjobModel.getJob(i);
            if (xjobModel.isModified(job)) {

                int savingReq;

                // After Yes to all, later modified jobs are saved without asking (0); after No to
                // all they are skipped (2).
                if (savingAll) {
                    savingReq = 0;
                } else if (unSavingAll) {
                    savingReq = 2;
                } else {
                    Object[] options = {Translator.translateJobEditor("YES"), Translator.translateJobEditor("YES_TO_ALL"),
                                            Translator.translateJobEditor("NO"), Translator.translateJobEditor("NO_TO_ALL"),
                                            Translator.translateJobEditor("CANCEL")};
                    savingReq = JOptionPane.showOptionDialog(comp,
                            String.format(Translator.translateJobEditor("SAVE_JOB?"),
                                    xjobModel.getJobName(job)),
                            Translator.translateJobEditor("SAVING_REQUEST"),
                            JOptionPane.YES_NO_CANCEL_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            null,     //do not use a custom Icon
                            options,  //the titles of buttons
                            options[0]);
                }
                // A job that is still modified after the save attempt (cancelled dialog or write
                // error) stops the hide and returns false. Jobs saved before it stay saved.
                if ((savingReq == 0) || (savingReq == 1)) {
                    saveJob(job);
                    if (xjobModel.isModified(job)) {
                        return false;
                    }
                }
                if (savingReq == 1) {
                    savingAll = true;
                }
                if (savingReq == 3) {
                    unSavingAll = true;
                }
                // Cancel or closing the dialog stops at once, so no job is removed and the window
                // stays.
                if (savingReq == 4 || savingReq == JOptionPane.CLOSED_OPTION) {
                    return false;
                }
            }
        }
        // Only after every modified job has been saved or skipped are all jobs removed, index 0
        // each time, before the model hides the window.
        while(xjobModel.getJobCount() > 0)
        	xjobModel.remove(xjobModel.getJob(0));
        xjobModel.hideXjob();
        return true;
    }

    /**
     * Quit Xjob Main View form Xjob
     */
    public void quitXjob() {
        // Same save prompts and answer indexes as hideXjob, with the main component as dialog
        // parent. This path does not remove the jobs before asking the model to quit.
        boolean savingAll = false;
        boolean unSavingAll = false;
        for(int i = 0; i < xjobModel.getJobCount(); i++) {

            Job job = xjobModel.getJob(i);
            if (xjobModel.isModified(job)) {

                int savingReq;

                if (savingAll) {
                    savingReq = 0;
                } else if (unSavingAll) {
                    savingReq = 2;
                } else {
                    Object[] options = {Translator.translateJobEditor("YES"), Translator.translateJobEditor("YES_TO_ALL"),
                                            Translator.translateJobEditor("NO"), Translator.translateJobEditor("NO_TO_ALL"),
                                            Translator.translateJobEditor("CANCEL")};
                    savingReq = JOptionPane.showOptionDialog(getMainComponent(),
                            String.format(Translator.translateJobEditor("SAVE_JOB?"),
                                    xjobModel.getJobName(job)),
                            Translator.translateJobEditor("SAVING_REQUEST"),
                            JOptionPane.YES_NO_CANCEL_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            null,     //do not use a custom Icon
                            options,  //the titles of buttons
                            options[0]);
                }
                // A job still modified after its save attempt cancels the quit.
                if ((savingReq == 0) || (savingReq == 1)) {
                    saveJob(job);
                    if (xjobModel.isModified(job)) {
                        return;
                    }
                }
                if (savingReq == 1) {
                    savingAll = true;
                }
                if (savingReq == 3) {
                    unSavingAll = true;
                }
                // Cancel or closing the dialog cancels the quit with nothing removed.
                if (savingReq == 4 || savingReq == JOptionPane.CLOSED_OPTION) {
                    return;
                }
            }
        }
        xjobModel.quitXjob();
    }

    /**
     * Проверка флага модификации
     * и запрос сохранения если модифицировано.
     * @param job проверяемый job.
     *
     * @return true если продолжение работы разрешено.
     */
    public boolean checkUnsaved(Job job) {
        // Only a modified job triggers the prompt. Answers are 0 save, 1 continue without saving,
        // and 2 or a closed dialog (-1) cancel.
        if (xjobModel.isModified(job)) {
        	Object[] options = {Translator.translateJobEditor("YES"), Translator.translateJobEditor("NO"),
            Translator.translateJobEditor("CANCEL")};
            int savingReq = JOptionPane.showOptionDialog(getMainComponent(),
                    String.format(Translator.translateJobEditor("SAVE_JOB?"),
                            xjobModel.getJobName(job)),
                    Translator.translateJobEditor("SAVING_REQUEST"),
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,     //do not use a custom Icon
                    options,  //the titles of buttons
                    options[0]);
            if (savingReq == 0) {
                saveJob(job);
                // Returns true only when the save cleared the modified flag, so a cancelled save
                // dialog or a write error blocks the close.
                return !xjobModel.isModified(job);
            } else if (savingReq == 1) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    class ExitAction extends AbstractAction {
        public ExitAction() {
            putValue(Action.NAME, Translator.translateJobEditor("QUIT_PVR"));
            putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("QUIT_PVR"));
            putValue(AbstractAction.SMALL_ICON, JobEditorResourceManager.EXIT_ICON_16);
            // Ctrl+Q.
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK));
        }

        public void actionPerformed(ActionEvent e) {
            quitXjob();
        }
    }

    class SaveAndExitAction extends AbstractAction {
        public SaveAndExitAction() {
            putValue(Action.NAME, Translator.translateJobEditor("SAVE_AND_QUIT_PVR"));
            putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("SAVE_AND_QUIT_PVR"));
            putValue(AbstractAction.SMALL_ICON, JobEditorResourceManager.EXIT_ICON_16);
        }

        public void actionPerformed(ActionEvent e) {
        	// Saves the current job first (this may open a save dialog), then quitXjob asks about
        	// any other modified jobs. If that save did not happen, quitXjob asks about this job
        	// again.
        	Job job =  xjobModel.getCurrentJob();

            saveJob(job);


            // QUIT XJOB
            quitXjob();

        }


    }

    /**
     * Отмена последнего действия.
     */
    public class UndoAction extends AbstractAction {
        UndoAction() {
            putValue(Action.NAME, Translator.translateJobEditor("UNDO"));
            putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("UNDO"));
            putValue(AbstractAction.SMALL_ICON, JobEditorResourceManager.UNDO_ICON_16);
        }

        /**
         * Does nothing without a current job. When nothing can be undone, it disables the
         * component that fired the event, not the Action, so other controls bound to this action
         * stay enabled.
         */
        public void actionPerformed(ActionEvent e) {
        	Job job = xjobModel.getCurrentJob();
            if (job == null) {
                return;
            }
        	if (JobUndoManager.getInstance().canUndo(job)) {
	            JobUndoManager.getInstance().undo(job);
        	} else {
        		if (e.getSource() instanceof Component) {
	        		((Component)(e.getSource())).setEnabled(false);
        		}
	        }
        }
    }

    /**
     * Повторение последнего undo.
     */
    class RedoAction extends AbstractAction {
        RedoAction() {
            putValue(Action.NAME, Translator.translateJobEditor("REDO"));
            putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("REDO"));
            putValue(AbstractAction.SMALL_ICON, JobEditorResourceManager.REDO_ICON_16);
        }

        /**
         * Mirrors UndoAction with canRedo and redo, including disabling only the source component.
         */
        public void actionPerformed(ActionEvent e) {
        	Job job = xjobModel.getCurrentJob();
            if (job == null) {
                return;
            }
        	if (JobUndoManager.getInstance().canRedo(job)) {
	            JobUndoManager.getInstance().redo(job);
        	} else {
        		if (e.getSource() instanceof Component) {
	        		((Component)(e.getSource())).setEnabled(false);
        		}
	        }
        }
    }

    /**
     * Показ диалога настроек.
     */
    public class ShowPropertiesDialogAction extends AbstractAction {

        /**
         * Built on the first use and reused afterwards, so its panel keeps its state between
         * openings.
         */
        private XjobPropertiesDialog propertiesDialog;

        ShowPropertiesDialogAction() {
            putValue(Action.NAME, Translator.translateJobEditor("PREFERENCES"));
            putValue(AbstractAction.SMALL_ICON, JobEditorResourceManager.PROPERTIES_ICON_16);
        }

        public void actionPerformed(ActionEvent e) {
            if (propertiesDialog == null) {
                // The view is the dialog's owner when it is a Frame; otherwise the dialog has no
                // owner. It is centred once, when created.
                propertiesDialog = mainView instanceof Frame ? new XjobPropertiesDialog(
                		(Frame)mainView, new XjobPropertiesPanel(xjobModel))
                	: new XjobPropertiesDialog(null, new XjobPropertiesPanel(xjobModel));
		        JXUtilities.centreWindow(propertiesDialog);
            }
            propertiesDialog.setVisible(true);
        }
    }

    /**
     * Открытие файла документации в программе просмотра PDF.
     */
    public class ShowAboutDialogAction extends AbstractAction {

        private XjobVersionDialog onVersionDialog;

        ShowAboutDialogAction() {
            putValue(Action.NAME, Translator.translateJobEditor("ABOUT_PVR"));
            putValue(AbstractAction.SMALL_ICON, JobEditorResourceManager.INFORMATION_ICON_16);
        }

        public void actionPerformed(ActionEvent e) {
        		// The help directory is built from the cluster.alt_root system property, under
        		// UIAPPS/Doc/Applications.
        		String altRoot = System.getProperty("cluster.alt_root");
        		String sep = System.getProperty("file.separator");
        		String fileName = "Редактор Заданий_1.0";
        		String path = altRoot + sep + "UIAPPS" + sep + "Doc" + sep + "Applications" + sep ;
        		FilenameFilter filter = new FilenameFilter() {


        	          public boolean accept(File dir, String name) {
        	            return name.matches(fileName + ".*\\.pdf");
        	          }
        	        };

        		// Only the exact name with a .pdf extension is opened; otherwise a message goes to
        		// standard output.
        		if (new File(path+fileName+ ".pdf").exists()) {
        			 path = path+fileName+".pdf";
	        			try {
		        			// The command is the program set in the PDFReader property followed by
		        			// the PDF path.
		        			String[] commandArray = new String[] {(String)XjobModel.getInstance().getProperty(XjobPropertyType.PDFReader), path};
		                    OutputConsole.getInstance().executeCommand(commandArray, false, true);
	        			} catch (IOException ex) {
	        				System.out.println(Translator.translateJobEditor("CANNOT_OPEN_HELP_FILE")
	        						+ ' ' + path + ":\n" + ex.getMessage());
	        			}
        		}
        		else {
        			 System.out.println("Cannot open help file " +
                			 path+fileName+".pdf" + ": (there is no such file).");
        			 System.out.println("Look for a provisional documentation...");
        		}

        }
    }

    /**
     * Показ диалога помощи по атрибутам и метасловам.
     */
    public class ShowAttributeHelperDialogAction extends AbstractAction {
        ShowAttributeHelperDialogAction() {
            putValue(Action.NAME, Translator.translateJobEditor("ATTRIBUTE_HELPER"));
            putValue(AbstractAction.SMALL_ICON, JobEditorResourceManager.ATTRIBUTE_ICON);
        }

        public void actionPerformed(ActionEvent e) {
			// The main view is the owner when it is a Frame; otherwise null is passed.
			Xjob.getAttributeHelper().show(mainView instanceof Frame ? (Frame)mainView : null);
        }
    }

    /**
     * Scans every module of every loop and starts the trace debugger once if any module's dt
     * module is named "CHPNT".
     */
    private void executeDebugger(Job job){
    	boolean servModulesPresent = false;
    	for(JobLoop loop : job.getLoops()){
    		for (JobModule module : loop.getModules())
    			if (module.getDtModule().getName().equals("CHPNT"))
    				servModulesPresent = true;
    	}

    	if (servModulesPresent){
    		TraceDebugger.getInstance().execute();
    	}
    }

    /**
     * Static nested class: it uses only the global comment manager and holds no reference to this
     * controller.
     */
    private static class ToggleCommentsAction extends AbstractAction {
        ToggleCommentsAction() {
            putValue(Action.NAME, Translator.translateJobEditor("TOGGLE_COMMENTS"));
            putValue(AbstractAction.SMALL_ICON, JobEditorResourceManager.COMMENT_BLOCK_ICON_22);
        }

        public void actionPerformed(ActionEvent e) {
        	// The icon is chosen after toggling, so it shows the new display state.
        	Xjob.getCommentManager().toggleDisplaying();
        	if (Xjob.getCommentManager().isDisplaying())
        		putValue(AbstractAction.SMALL_ICON, JobEditorResourceManager.COMMENT_BLOCK_ICON_22);
        	else
                putValue(AbstractAction.SMALL_ICON, JobEditorResourceManager.UNCOMMENT_BLOCK_ICON_22);
        }
    }

    // пути файлов в виде строки "[path1, path2, ...]"
    public static String exportFileDialogConverter(File[] fs) {
    	// Produces Arrays.toString output of the absolute paths. Example: files /a/x.gsl and
    	// /b/y.gsl give "[/a/x.gsl, /b/y.gsl]".
    	return Arrays.toString(Arrays.stream(fs).map(f -> f.getAbsolutePath()).toArray());
    }
    
    // разбор строки вида "[path1, path2, ...]" в массив путей
    public static String[] importFileDialogConverter(String value) {
    	// Inverse of exportFileDialogConverter: drops the first and last characters, splits on
    	// commas and trims each part. Example: "[/a/x.gsl, /b/y.gsl]" gives "/a/x.gsl" and
    	// "/b/y.gsl". A comma inside a path splits it, and a value shorter than two characters
    	// makes substring throw.
    	return Arrays.stream(value.substring(1, value.length() - 1).split(",")).map(String::trim).toArray(String[]::new);
    }
    
    //endregion


}
