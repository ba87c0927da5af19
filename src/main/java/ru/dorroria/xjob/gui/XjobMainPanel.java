/*
 * Builds the job editor's main window content: a toolbar on top, a docking work area in the centre
 * and a status bar below. The work area holds one tabbed docking view per open job, plus catalog,
 * description, key-assist and console tool views. jobViews is kept index-aligned with the model's
 * job list, so most handlers turn a Job into an index with xjobModel.indexOf and then read
 * jobViews at that index. The panel reacts to model, job, undo and flow-property events. It saves
 * and restores the docking layout as bytes kept in model properties, using the name tokens of
 * MainPanelSerializer. The toolbar, including the undo and redo buttons, exists only after
 * setXjobController, and its submit button uses the context given to setXjobContext_.
 */
package ru.dorroria.xjob.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.TableModelEvent;

import net.infonode.docking.DockingWindow;
import net.infonode.docking.DockingWindowAdapter;
import net.infonode.docking.DockingWindowListener;
import net.infonode.docking.FloatingWindow;
import net.infonode.docking.OperationAbortedException;
import net.infonode.docking.SplitWindow;
import net.infonode.docking.TabWindow;
import net.infonode.docking.View;
import net.infonode.docking.ViewSerializer;
import net.infonode.docking.util.DockingUtil;
import net.infonode.util.Direction;

import ru.dorroria.gui.MenuButtonBuilder;
import ru.dorroria.gui.resources.JobEditorResourceManager;
import ru.dorroria.util.ByteUtils;
import ru.dorroria.util.JXRootWindow;
import ru.dorroria.xjob.console.OutputConsole;
import ru.dorroria.xjob.dictVisual.XjobDictionaryView;
import ru.dorroria.xjob.flowVisual.FlowJobViewFactory;
import ru.dorroria.xjob.flowVisual.FlowPropertyType;
import ru.dorroria.xjob.gui.XjobActionsController.ActionType;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobVisualizer;
import ru.dorroria.xjob.job.undo.JobUndoEvent;
import ru.dorroria.xjob.job.undo.JobUndoListener;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.main.XjobHelpViewable;
import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.main.XjobModelEvent;
import ru.dorroria.xjob.main.XjobModelListener;
import ru.dorroria.xjob.main.XjobPlugin;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.dorroria.xjob.main.XjobSettings;
import ru.dorroria.xjob.main.XjobStatusBar;
import ru.telbeza.core.foundation.command.ContextI;
import ru.telbeza.utils.Translator;

/**
 * Through these four interfaces the panel receives model events, undo events, job events (as a
 * visualizer registered on each job) and flow-factory property changes, so fields such as
 * currentPanel and the button states are changed from several callbacks.
 */
public class XjobMainPanel extends JPanel implements XjobModelListener, JobUndoListener, JobVisualizer, FlowJobViewFactory.PropertiesListener
{

	/**
	 * Main toolbar filled by createToolBar, which appends viewToolBar at its end.
	 */
	private final JToolBar toolBar = new JToolBar();	
	/**
	 * Holds one toggle per dockable view and per plugin, plus the freeze toggle; its visibility
	 * follows the ViewToolBarVisible check box.
	 */
	private final JToolBar viewToolBar = new JToolBar();	
	/**
	 * Null until setXjobController builds the toolbar; onCurrentJobChanged checks them for null
	 * because the constructors call it before that.
	 */
	private JButton bUndo, bRedo; // - кнопки отката операции
	/**
	 * Docking root that holds every view; it must exist before any view is made, because views are
	 * built as its inner AloneView class.
	 */
	private JXRootWindow pWorkArea = null;
	/**
	 * One view per job, in the model's job order: index i here must show xjobModel.getJob(i).
	 * createJobView keeps this by inserting at the job's index, and Job_Removed keeps it by
	 * removing the closed view.
	 */
	private final List<JobEditorView> jobViews = new ArrayList<JobEditorView>();
	/**
	 * Assigned only by createDictionaryViews, together with vDescription.
	 */
	private View vDictionary = null;
	private View vDescription = null;
	private View vKeyAssist = null;
	private View vOutputConsole = null;
	/**
	 * One table shared by every JobViewsPanel and shown inside the key-assist view.
	 */
	private final KeyAssistTable keyAssist = new KeyAssistTable();
	/**
	 * True while the root window has nothing docked. The root listener sets it when the last
	 * window goes, and it is cleared only when the dictionary and description are joined by a
	 * split. ViewActionListener and ShowSomeView use it to choose between building a new split and
	 * a plain restore.
	 */
	private boolean wasEmpty = true;
	/**
	 * Set the first time the console or key-assist view is placed, by a toggle or while a layout
	 * is read; later toggles then restore the view instead of placing it anew.
	 */
	private boolean outputConsoleCreated = false;
	private boolean keyAssistCreated = false;
	private XjobDictionaryView modulesCatalog;
	/**
	 * Last state given to freezeLayout; createJobView copies it into each new job panel.
	 */
	private boolean freezed = false;

	private final XjobStatusBarLabel lStatusBar = new XjobStatusBarLabel();
	
	private XjobActionsController mainController = null;
	private final XjobModel xjobModel;
        
	
	/**
	 * Re-entry guard for xjobModelActionPerformed while it adds or removes a job view.
	 */
	private boolean lock = false;
	private JMenuItem miFreeze;
	private JMenuItem miUnfreeze = null;
	
	private JobViewsPanel currentPanel = null; // - текущая панель.
	// - видимость панелей выбирается из других мест, не только с панели,
	// поэтому необходимо своевременно проставлять активность галочек при
	// ее изменении.
	
	// - another layout (it may be very large)
        private byte[] defaultPanelLayout = null;
	
	/**
	 * Menu check boxes of the dockable views; checkChBoxSelections resyncs them after the layout
	 * is replaced. Toolbar toggles are not kept here.
	 */
	private final List<JobEditorViewVisibleCheckBox> chBoxes = new ArrayList<JobEditorViewVisibleCheckBox>();
	
	private JToggleButton bFreeze;
	
	/**
	 * Reset by readLayout and set by the serializer when it maps a saved job entry to the first
	 * job view, so that view is handed out at most once per read.
	 */
	private boolean jobViewLoaded = false;	// - была ли считана информация с плана о его виде

    private ContextI xjobContext_;
    
    /**
     * Kept for createToolBar, which passes it to the submit button, so it has to be set before
     * setXjobController.
     */
    public void setXjobContext_(ContextI xjobContext_) {
        this.xjobContext_ = xjobContext_;
    }
    
	/**
	 * Order matters here. The root window and its views must exist before the menus and the freeze
	 * state are set up. The first job view must be added before the saved layout is applied,
	 * because the layout places that view.
	 */
	public XjobMainPanel(XjobModel model,JMenu viewItem)
	{
		this.mainController = null;
                this.xjobModel = model;
                
                // The decoded bytes become the starting panel layout for every new job view that
                // does not copy the current one; see createJobView.
                if (this.xjobModel != null) {
                    // - fetching layout for separate views
                    this.defaultPanelLayout = ByteUtils.decodeBytes((StringBuffer)this.xjobModel.getProperty(XjobPropertyType.JobViewsLayout));
                }
		
		// - this part of code is for catalog of modules
		modulesCatalog = new XjobDictionaryView(model);
		// The catalog asks for 260 by 700 pixels and can shrink to 100 pixels wide.
		modulesCatalog.setPreferredSize(new Dimension(260,700));
		modulesCatalog.setMinimumSize(new Dimension(100,0));
                modulesCatalog.setBorder(null);
		
		// - в этой части кода настраиваем компоновку окон.
		//
		// - layout toolbar
                //
                // - view menu
		final XjobPropertyCheckBox mnToolBarViewCB = new XjobPropertyCheckBox(XjobPropertyType.ViewToolBarVisible);
		// The check box is two-way bound to the ViewToolBarVisible model property, so its initial
		// state comes from the saved property.
		mnToolBarViewCB.setText(Translator.translateJobEditor("VIEW_TOOLBAR"));
                viewToolBar.setVisible(mnToolBarViewCB.isSelected());
                viewToolBar.setFloatable(false);
		// The listener flips the toolbar instead of reading isSelected, so it stays correct only
		// while toolbar visibility and the check box start out equal, which the line above sets
		// up.
		mnToolBarViewCB.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				viewToolBar.setVisible(!viewToolBar.isVisible());
                        }});
		viewItem.add(mnToolBarViewCB);
                
		// Creates pWorkArea and the key-assist and console views, each with a menu check box and a
		// toolbar toggle; freezeLayout and add(pWorkArea) below depend on it.
		createRootWindow(viewItem, viewToolBar, true);
		
		// Each plugin gets a menu check box and a toolbar toggle; both listen to the model and
		// follow Plugin_Visible_Changed events for their plugin.
		JMenu mnPluginsView = new JMenu(Translator.translateJobEditor("PLUGINS"));
		for (XjobPlugin plugin : model.getPlugins()){
			JCheckBox viewSelector = new PluginVisibleCheckBox(plugin);
                        JToggleButton viewTB = new PluginVisibleToggle(plugin);

			mnPluginsView.add(viewSelector);
                        viewToolBar.add(viewTB);
		}
		viewItem.add(mnPluginsView);
		viewItem.addSeparator();
		// The Freeze and Unfreeze items are created before the saved freeze flag is applied, so
		// freezeLayout can enable exactly one of them. The panel registers as a model listener
		// only later, so applying the flag does not call back into onPropertyChanged while bFreeze
		// is still null.
		createLayoutMenu(viewItem);
		// - do not forget to initialize freezed flag
		this.freezeLayout((Boolean)this.xjobModel.getProperty(XjobPropertyType.FreezeMainPanelLayout));
		
		// - отображение операций
		setLayout(new BorderLayout());
		add(toolBar, BorderLayout.NORTH);
		add(pWorkArea, BorderLayout.CENTER);
		add(lStatusBar,BorderLayout.SOUTH);
		

		// - инициализация
		onCurrentJobChanged();
		
                // - добавляем модель в список Listeners
                model.addListener(this);
                // - добавляем визуализатор для проведения общих действий над заданиями
                JobUndoManager.getInstance().addListener(this);                
		
		// - initialization for separate job visuals
		// we must read label to understand: whether to show warning icons
		boolean warningsVisible = false;
		// Without the flow plugin, warning icons stay off. With it, this panel is registered for
		// flow property changes and the current WarningsVisible flag is read.
		if (getFlowFactory() != null) {
			getFlowFactory().setPropertiesListener(this);
			warningsVisible = (Boolean)getFlowFactory().getProperty(FlowPropertyType.WarningsVisible);
		}
		
		// - пока не будет создана первая панель, окно (pWorkArea.setWindow(....)
		// не появится, т.е. надо чтобы был хотя бы один план в модели.
		if (model.getJobCount() > 0)
			addJobView(0,warningsVisible);
		
		// - pWorkArea is not ready to be set anywhere until at least some view
		// is added into it
		StringBuffer layoutString = null;
		// Applies the saved main layout again; when a job exists, addJobView(0) has already tried
		// the same property. If the property is missing or unreadable, the default layout is built
		// from the views that exist now. Jobs from index 1 on are added after this step, so each
		// new tab is placed beside the tab of the job before it.
		if (this.xjobModel != null) {
			layoutString = (StringBuffer)this.xjobModel.getProperty(XjobPropertyType.MainPanelLayout);
		}
		if(layoutString == null || !readLayout(ByteUtils.decodeBytes(layoutString))) {
			String message = "Could not restore your general layout previously saved in "
				+ XjobSettings.getUserHomeSettingsPath(System.getProperty("cluster.settings",""))
				+ ". Loading the default layout instead...";
			System.out.println(message);
			
			setDefaultLayout();
		}
		
		// - we just close empty floating windows here
		closeBlankFloatingWindows();
		
		// - show all existing views
		for (int i=1; i<model.getJobCount(); i++)
			addJobView(i,warningsVisible);
	}
        
	/**
	 * Same construction as the two-argument constructor, except that the modules catalog is not
	 * built here; createModulesCatalog must run before createDictionaryViews or getHelpView use
	 * it.
	 */
	public XjobMainPanel(XjobModel model, JMenu viewItem, boolean autoparse)
	{
		this.mainController = null;
                this.xjobModel = model;
                
                if (this.xjobModel != null) {
                    // - fetching layout for separate views
                    this.defaultPanelLayout = ByteUtils.decodeBytes((StringBuffer)this.xjobModel.getProperty(XjobPropertyType.JobViewsLayout));
                }
		
		// - в этой части кода настраиваем компоновку окон.
		//
		// - layout toolbar
                //
                // - view menu
		final XjobPropertyCheckBox mnToolBarViewCB = new XjobPropertyCheckBox(XjobPropertyType.ViewToolBarVisible);
		mnToolBarViewCB.setText(Translator.translateJobEditor("VIEW_TOOLBAR"));
                viewToolBar.setVisible(mnToolBarViewCB.isSelected());
                viewToolBar.setFloatable(false);
		mnToolBarViewCB.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				viewToolBar.setVisible(!viewToolBar.isVisible());
                        }});
		viewItem.add(mnToolBarViewCB);
                
		createRootWindow(viewItem, viewToolBar, autoparse);
		
		JMenu mnPluginsView = new JMenu(Translator.translateJobEditor("PLUGINS"));
		for (XjobPlugin plugin : model.getPlugins()){
			JCheckBox viewSelector = new PluginVisibleCheckBox(plugin);
                        JToggleButton viewTB = new PluginVisibleToggle(plugin);

			mnPluginsView.add(viewSelector);
                        viewToolBar.add(viewTB);
		}
		viewItem.add(mnPluginsView);
		viewItem.addSeparator();
		createLayoutMenu(viewItem);
		// - do not forget to initialize freezed flag
		this.freezeLayout((Boolean)this.xjobModel.getProperty(XjobPropertyType.FreezeMainPanelLayout));
		
		// - отображение операций
		setLayout(new BorderLayout());
		add(toolBar, BorderLayout.NORTH);
		add(pWorkArea, BorderLayout.CENTER);
		add(lStatusBar,BorderLayout.SOUTH);
		

		// - инициализация
		onCurrentJobChanged();
		
                // - добавляем модель в список Listeners
                model.addListener(this);
                // - добавляем визуализатор для проведения общих действий над заданиями
                JobUndoManager.getInstance().addListener(this);                
		
		// - initialization for separate job visuals
		// we must read label to understand: whether to show warning icons
		boolean warningsVisible = false;
		if (getFlowFactory() != null) {
			getFlowFactory().setPropertiesListener(this);
			warningsVisible = (Boolean)getFlowFactory().getProperty(FlowPropertyType.WarningsVisible);
		}
		
		// - пока не будет создана первая панель, окно (pWorkArea.setWindow(....)
		// не появится, т.е. надо чтобы был хотя бы один план в модели.
		if (model.getJobCount() > 0)
			addJobView(0,warningsVisible);
		
		// - pWorkArea is not ready to be set anywhere until at least some view
		// is added into it
		StringBuffer layoutString = null;
		if (this.xjobModel != null) {
			layoutString = (StringBuffer)this.xjobModel.getProperty(XjobPropertyType.MainPanelLayout);
		}
		if(layoutString == null || !readLayout(ByteUtils.decodeBytes(layoutString))) {
			String message = "Could not restore your general layout previously saved in "
				+ XjobSettings.getUserHomeSettingsPath(System.getProperty("cluster.settings",""))
				+ ". Loading the default layout instead...";
			System.out.println(message);
			
			setDefaultLayout();
		}
		
		// - we just close empty floating windows here
		closeBlankFloatingWindows();
		
		// - show all existing views
		for (int i=1; i<model.getJobCount(); i++)
			addJobView(i,warningsVisible);
	}
        
	/**
	 * @return - get layout toolbar
	 */
	public JToolBar getViewToolBar () {
		return this.viewToolBar;
	}
	
	// - separate method for modules catalog
        void createModulesCatalog(XjobModel model) {
            // Sets up the catalog the same way as the two-argument constructor;
            // createDictionaryViews reads its dictionary and description parts.
            modulesCatalog = new XjobDictionaryView(model);
            modulesCatalog.setPreferredSize(new Dimension(260,700));
            modulesCatalog.setMinimumSize(new Dimension(100,0));
            modulesCatalog.setBorder(null);
        }
	/**
	 * Reselects each menu check box according to whether its view is now inside pWorkArea; it runs
	 * after the whole layout has been replaced.
	 */
	private void checkChBoxSelections()
	{
		for (JobEditorViewVisibleCheckBox chBox:chBoxes){
			chBox.checkSelection();
		}
	}
        
	private void createRootWindow(JMenu viewItem, JToolBar tlBar, boolean autoparse)
	{
		// The serializer decides which view each saved layout entry stands for, so reading and
		// writing both go through MainPanelSerializer.
		pWorkArea = new JXRootWindow(new MainPanelSerializer());
		
		pWorkArea.addListener(new DockingWindowAdapter(){
			@Override
			public void windowRemoved(DockingWindow removedFromWindow, DockingWindow removedWindow) {
				// Only the empty-root case is tracked here; wasEmpty is cleared elsewhere, when a
				// view is placed by a split.
				if (pWorkArea.getWindow() == null) wasEmpty = true;
			}

			@Override
			public void windowAdded(DockingWindow addedToWindow, DockingWindow addedWindow) { }
		});

		// - include window-bar
		pWorkArea.getWindowBar(Direction.DOWN).setEnabled(true);
                // Only the key-assist and console views are made here; the dictionary and
                // description views come from createDictionaryViews.
                vKeyAssist = createViewComponent(viewItem, Translator.translateJobEditor("KEY_ASSIST"), JobEditorResourceManager.KEY_ASSIST_ICON,
                            new JScrollPane(keyAssist));
                createViewComponentToolbar(tlBar, Translator.translateJobEditor("KEY_ASSIST"), vKeyAssist, JobEditorResourceManager.KEY_ASSIST_ICON);
                vOutputConsole = createViewComponent(viewItem, Translator.translateJobEditor("OUTPUT_CONSOLE"), JobEditorResourceManager.CONSOLE_ICON,
                            OutputConsole.getInstance());
                createViewComponentToolbar(tlBar, Translator.translateJobEditor("OUTPUT_CONSOLE"), vOutputConsole, JobEditorResourceManager.CONSOLE_ICON);
	}
	
	/**
	 * Creates the dictionary and description views from the catalog. It also creates new
	 * key-assist and console views that replace the fields set by createRootWindow, while the
	 * earlier views' controls stay in the menu and in chBoxes. Each new view gets a menu check box
	 * and a toolbar toggle.
	 */
	public void createDictionaryViews(JMenu viewItem, JToolBar tlBar) {
            vDictionary = createViewComponent(viewItem, Translator.translateJobEditor("DICTIONARY"), JobEditorResourceManager.DICT_ICON,
                    modulesCatalog.getDictionary());
            createViewComponentToolbar(tlBar, Translator.translateJobEditor("DICTIONARY"), vDictionary, JobEditorResourceManager.DICT_ICON);
            vDescription = createViewComponent(viewItem, "Description", JobEditorResourceManager.DESCR_ICON,
                    modulesCatalog.getDescription());
            createViewComponentToolbar(tlBar, "Description", vDescription, JobEditorResourceManager.DESCR_ICON);
            vKeyAssist = createViewComponent(viewItem, Translator.translateJobEditor("KEY_ASSIST"), JobEditorResourceManager.KEY_ASSIST_ICON,
                    new JScrollPane(keyAssist));
            createViewComponentToolbar(tlBar, Translator.translateJobEditor("KEY_ASSIST"), vKeyAssist, JobEditorResourceManager.KEY_ASSIST_ICON);
            vOutputConsole = createViewComponent(viewItem, Translator.translateJobEditor("OUTPUT_CONSOLE"), JobEditorResourceManager.CONSOLE_ICON,
                    OutputConsole.getInstance());
            createViewComponentToolbar(tlBar, Translator.translateJobEditor("OUTPUT_CONSOLE"), vOutputConsole, JobEditorResourceManager.CONSOLE_ICON);
        }
	
	/**
	 * Builds the Layout submenu with Default, Freeze and Unfreeze items; the submenu is attached
	 * to the View menu only when both freeze items were created.
	 */
	private void createLayoutMenu(JMenu viewItem)
	{
		JMenu lMenu = new JMenu(Translator.translateJobEditor("LAYOUT"));
		
		AbstractAction action = new AbstractAction(){
                    @Override
			public void actionPerformed(ActionEvent e) {
				setDefaultLayout();
			}
		};
		action.putValue(AbstractAction.NAME, Translator.translateJobEditor("DEFAULT"));
		lMenu.add(action);
		
		miFreeze = lMenu.add(Translator.translateJobEditor("FREEZE"));
		miUnfreeze = lMenu.add(Translator.translateJobEditor("UNFREEZE"));
		if (miFreeze != null && miUnfreeze != null){
			miFreeze.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					freezeLayout(true);
				}});
			miUnfreeze.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) { freezeLayout(false); }});
				
			viewItem.add(lMenu);
		}
	
	}
	
	/**
	 * The view is an inner AloneView of pWorkArea, so pWorkArea must already exist. Its check box
	 * goes into the View menu and into chBoxes, so later layout changes can resync it.
	 */
	private View createViewComponent(JMenu viewItem, String title, Icon picture, Component content)
	{
                View view = pWorkArea.new AloneView(title, picture, content);
                JobEditorViewVisibleCheckBox chBox = new JobEditorViewVisibleCheckBox(title, view);
		chBoxes.add(chBox);
		
		viewItem.add(chBox);
		return view;
	}
	
	/**
	 * The toggle is not added to chBoxes; its state follows only the view's docking events and its
	 * own clicks.
	 */
	private void createViewComponentToolbar(JToolBar viewToolbar, String title, View view, ImageIcon img)
	{
            JobEditorViewVisibleToggle chBox = new JobEditorViewVisibleToggle(title, view, img);
            viewToolbar.add(chBox);
	}
	
        // - method for default layout
	public void setDefaultLayout()
	{
		// The catalog column is a vertical split, with the dictionary on top at 70 percent and the
		// description below. With job views present, that column takes the left 30 percent of a
		// horizontal split, and one TabWindow with all job views fills the rest. For three jobs
		// this is a single tab window of three tabs in model order. Key assist and console are not
		// part of this layout.
		SplitWindow sw = new SplitWindow(false, 0.7f, vDictionary, vDescription);
		if (jobViews.size() > 0) {
			
			int size = jobViews.size();
			View[] viewsArray = new View[size];
		
			for (int i =0; i < size; i++)
		         viewsArray[i] = jobViews.get(i);
		
			TabWindow tabWindow = new TabWindow(viewsArray);
			pWorkArea.setWindow(new SplitWindow(true, 0.3f, sw, tabWindow));
		}
		else pWorkArea.setWindow(sw);	
		
		// Brings the menu check boxes in line with the new tree; the toolbar toggles are not
		// covered by this call.
		checkChBoxSelections();
	}
	
	/**
	 * Creates the view, inserts it at the job's model index, then registers the panel for the
	 * job's events through addVisualizer.
	 */
	private void addJobView(int index, boolean warningsVisible)
	{
		Job job = xjobModel.getJob(index);
		addJobViewToRoot(createJobView(index, warningsVisible), index);
		
		job.addVisualizer(this);
		
		// - use layout remembered from previous visit (the very first time only)
		if (jobViews.size() == 1) {
			// True whenever this becomes the only job view. That happens at startup, and also when
			// a job is added after all others were removed, which applies the saved main layout
			// again.
			StringBuffer layoutString = null;
			if (this.xjobModel != null) {
				layoutString = (StringBuffer)this.xjobModel.getProperty(XjobPropertyType.MainPanelLayout);
			}
			if(layoutString == null || !readLayout(ByteUtils.decodeBytes(layoutString))) {
				String message = "Could not restore your general layout previously saved in "
					+ XjobSettings.getUserHomeSettingsPath(System.getProperty("cluster.settings",""))
					+ ". Loading the default layout instead...";
				System.out.println(message);
				
				setDefaultLayout();
			}
			
		}
	}
	
	private View createJobView(int index, boolean warningsVisible)
	{
		byte[] layout = null;
		// A new job in auto-parse mode copies the layout of the job panel now shown. Otherwise it
		// starts from the layout decoded from JobViewsLayout at construction, which may be null.
		if(currentPanel != null && xjobModel.getJob(index).isAutoParseMode()){
			layout = currentPanel.writeLayout();
		}else
			layout = defaultPanelLayout;
		
		JobViewsPanel jobView = new JobViewsPanel(xjobModel,index,keyAssist,layout);
		// Matches the new panel to the current freeze state, so a new tab obeys an active freeze.
		jobView.freezeLayout(freezed);
		
		Icon icon = null;
		// A warning icon is shown only when warnings are on and the job is not correct; update and
		// flowPropertyChanged change it later.
		if (warningsVisible && !jobView.getJob().isCorrect())
			icon = JobEditorResourceManager.WARNING_ICON_12;
		
		// - using our own JobEditorView here
		JobEditorView view = new JobEditorView(xjobModel.getJobTitle(jobView.getJob()), icon, jobView);
		view.setToolTipText(getFilePath(jobView.getJob()));
		// Inserting at the job's model index keeps jobViews aligned. List.add throws when the
		// index exceeds the current size, so jobs have to be added in ascending index order, as
		// the constructors do.
		jobViews.add(index,view);

		return view;
	}
	
	public Class<?> getJobViewFactoryClass() {
		return XjobMainView.class;
	}
	
	/**
	 *  - freeze/unfreeze layout for all open job views
	 */
	private void freezeLayout(boolean freeze)
	{
		// Applies the freeze to the root window, stores the flag in the model where the
		// constructors read it at the next start, then pushes it to every job panel.
		pWorkArea.freezeLayout(freeze);
		// - remember freeze flag in model
		this.xjobModel.setProperty(XjobPropertyType.FreezeMainPanelLayout, freeze);
		
		for (View view:jobViews)
			if (view.getComponent() instanceof JobViewsPanel)
				((JobViewsPanel)view.getComponent()).freezeLayout(freeze);

		// Kept so job views created later start in the same state.
		freezed = freeze;
		
		// - это кнопки меню
		if (miFreeze != null) miFreeze.setEnabled(!freeze);
		if (miUnfreeze != null) miUnfreeze.setEnabled(freeze);
	}
	
	/**
	 * Handles events from every job this panel is registered on. A correctness change only swaps
	 * the tab icon, and only when the flow plugin exists with warnings on. Any other event from a
	 * job, except selection, repaint and highlight events, is treated as an edit: the job is
	 * marked modified and its tab title is read again from the model.
	 */
	@Override
	public void update(JobEvent jobEvent) {
		if (jobEvent.getType() == JobEvent.Type.Correct_Changed && jobEvent.getSource() instanceof Job) {
			// - it is correctness change: title icon is changed if necessary
			// at first check if check correctness options are on
			
			if (getFlowFactory() == null) return;
			// With warnings hidden, icons are left as they are here; flowPropertyChanged resets
			// all of them when the flag changes.
			boolean warningsVisible = (Boolean)getFlowFactory().getProperty(FlowPropertyType.WarningsVisible);
			if (!warningsVisible) return;
			
			// - warning icons are on. Modify icon for job result
			Job job = (Job)jobEvent.getSource();
			// The job's model index is also its index in jobViews.
			int index = xjobModel.indexOf(job);
			if (job.isCorrect()) jobViews.get(index).getViewProperties().setIcon(null);
			else jobViews.get(index).getViewProperties().setIcon(JobEditorResourceManager.WARNING_ICON_12);
		}
		else if( jobEvent.getType() != JobEvent.Type.Modules_Selected
			&& jobEvent.getType() != JobEvent.Type.Comment_Box_Selected
			&& jobEvent.getType() != JobEvent.Type.Repaint_Please
			&& jobEvent.getType() != JobEvent.Type.ShowHighlightedModule
			&& jobEvent.getSource() instanceof Job ){
			
			Job job = (Job)jobEvent.getSource();
			int index = xjobModel.indexOf(job);
			
			xjobModel.setModified(job, true);
			jobViews.get(index).getViewProperties().setTitle(xjobModel.getJobTitle(job));
		}
	}
	
	/**
	 * Turns model events into view changes. While lock is set, every event is ignored, including
	 * those the model sends while this handler adds or removes a view.
	 */
	@Override
	public void xjobModelActionPerformed(XjobModelEvent e) {
		if(lock) return;
		
		switch (e.getType()){
			case Job_Added:
				lock = true;
				boolean warnings = false;
				if (getFlowFactory() != null) 
					warnings = (Boolean)getFlowFactory().getProperty(FlowPropertyType.WarningsVisible);
				// The index is looked up after the model has added the job, so the view lands at
				// the same position as the job.
				addJobView( xjobModel.indexOf((Job)e.getData()), warnings);
				lock = false;
			break;
			case Job_Removed:
				lock = true;
				Job removedJob = (Job)e.getData();

				// Stops job events from the removed job before its view goes away.
				removedJob.removeVisualizer(this);

				// The view is closed and removed from jobViews, so the views after it shift down
				// by one and again match the model indices.
				View view = getView(removedJob);
				view.close();
				jobViews.remove(view);
				// Brings the tab of the now-current job to the front, when the model still has a
				// current job and finds its index.
				if (xjobModel.getCurrentJob() != null) {
					int currentIndex = xjobModel.indexOf(xjobModel.getCurrentJob());
					if (currentIndex != -1)
						jobViews.get(currentIndex).makeVisible();
				}

				lock = false;
			break;
			case Current_Job_Changed:
				onCurrentJobChanged();
			break;
			// Both events refresh the tab title and the file-path tooltip.
			case Job_Name_Changed:
			case Job_Modified:
				Job job = (Job)e.getData();
				int index = xjobModel.indexOf(job);
				jobViews.get(index).getViewProperties().setTitle(xjobModel.getJobTitle(job));
				jobViews.get(index).setToolTipText(getFilePath(job));
			break;
			case Property_Changed:
				onPropertyChanged((XjobPropertyType)e.getData());
			break;
			// Saves both layouts before exit. The per-job panel layout is saved only when the
			// current job is in auto-parse mode. Job views other than the current one are closed
			// before the main layout is written, so the saved layout holds only the current job's
			// view, which the serializer writes as "job".
			case Before_Quit:
				// - need to save all settings before exit!
				if (currentPanel != null && currentPanel.getJob().isAutoParseMode()){
					// - check current job settings
					byte[] panelLayout = currentPanel.writeLayout();
					StringBuffer encodedPanelLayout = ByteUtils.encodeBytes(panelLayout);
					this.xjobModel.setProperty(XjobPropertyType.JobViewsLayout, encodedPanelLayout);
				}
				// - close job view windows to avoid additional questions
				closeJobViewWindows();
				// - write main settings
				byte[] layout = writeLayout();
				StringBuffer encodedLayout = ByteUtils.encodeBytes(layout);
				this.xjobModel.setProperty(XjobPropertyType.MainPanelLayout, encodedLayout);
			break;
		}
	}
	
	/**
	 * Places a job view by trying, in turn: the tab window of the previous job's view when index
	 * is above 0; an empty TabWindow that is the right or left child of a root split; an empty
	 * TabWindow that is the root itself. If none is found, a new TabWindow is created. With an
	 * empty root it becomes the root. Otherwise it takes the right 70 percent of a new split, but
	 * only when key assist is outside the root or undocked.
	 */
	private void addJobViewToRoot(View view, int index)
	{		
		TabWindow tw = null;
		// Example: adding job 2 puts its tab next to job 1's tab, if job 1's view sits in a
		// TabWindow.
		if (index > 0) tw = DockingUtil.getTabWindowFor(jobViews.get(index-1));
		
		if (tw != null)	tw.addTab(view);	
		else{
			tw = null;
			if (pWorkArea.getWindow() instanceof SplitWindow){
				SplitWindow sw = (SplitWindow)pWorkArea.getWindow();
			
				if (sw.getRightWindow() instanceof TabWindow){
					tw = (TabWindow) sw.getRightWindow();
					// A tab window that already has tabs is not reused.
					if (tw.getChildWindowCount() > 0) tw = null;
				}
				if (tw == null && sw.getLeftWindow() instanceof TabWindow){
					tw = (TabWindow) sw.getLeftWindow();
					if (tw.getChildWindowCount() > 0) tw = null;
				}
			}
			
			if (tw == null && pWorkArea.getWindow() instanceof TabWindow){
				tw = (TabWindow) pWorkArea.getWindow();		
				if (tw.getChildWindowCount() > 0) tw = null; 
			}
					
			if (tw == null){
				tw = new TabWindow();
				
				if (pWorkArea.getWindow() != null){
					if (!pWorkArea.isAncestorOf(vKeyAssist) || vKeyAssist.isUndocked())
						pWorkArea.setWindow(new SplitWindow(true, 0.3f, pWorkArea.getWindow(), tw));
				}
				else pWorkArea.setWindow(tw);		
			}
			
			
			tw.addTab(view);
		}
		
	}
	
	/**
	 * Modify tool bar buttons according to the action type
	 */
	@Override
	public void undoActionPerformed(JobUndoEvent e) {

            
		// Only events for the current job change the buttons, because bUndo and bRedo reflect its
		// history.
		if (e.getJob() != xjobModel.getCurrentJob()) return;
		
		switch (e.getType())
		{
			// After a commit there is a step to undo, and redo is switched off.
			case Commit:
			bUndo.setEnabled(true);
			bRedo.setEnabled(false);
			break;
			// Redo becomes possible; undo stays enabled only if the manager still has steps for
			// this job.
			case AfterUndo:
			bUndo.setEnabled(JobUndoManager.getInstance().canUndo(e.getJob()));
			bRedo.setEnabled(true);
			break;
			case BeforeRedo:
			case BeforeUndo:// - show the plugin view before its state is changed
			if (e.getJobViewFactoryClass() != null)
				xjobModel.findPlugin(e.getJobViewFactoryClass()).setVisible(true);
			break;
			// Mirror of AfterUndo: undo becomes possible, and redo stays enabled only while the
			// manager has further redo steps.
			case AfterRedo:
			bUndo.setEnabled(true);
			bRedo.setEnabled(JobUndoManager.getInstance().canRedo(e.getJob()));
			break;
		}
	}

	/**
	 * Only WarningsVisible is handled. Incorrect jobs get the warning icon when warnings are on
	 * and no icon when they are off, and correct jobs lose any icon. The loop uses model indices
	 * as jobViews indices.
	 */
	@Override
	public void flowPropertyChanged(FlowPropertyType type) {
		switch (type){
		case WarningsVisible:
			boolean warningsVisible = (Boolean)getFlowFactory().getProperty(FlowPropertyType.WarningsVisible);
			Icon warningIcon = warningsVisible? JobEditorResourceManager.WARNING_ICON_12:null;
			for (int i=0;i< xjobModel.getJobCount();i++){
				Job job = xjobModel.getJob(i);
				if (!job.isCorrect()) jobViews.get(i).getViewProperties().setIcon(warningIcon);
				else jobViews.get(i).getViewProperties().setIcon(null);
			}
		break;
		}
	}

	/**
	 * Returns null when no plugin has FlowJobViewFactory as its factory class; the constructors,
	 * update and the Job_Added case check for this before reading warnings.
	 */
	private FlowJobViewFactory getFlowFactory(){
		XjobPlugin flowPlugin = xjobModel.findPlugin(FlowJobViewFactory.class);
		if (flowPlugin == null)  return null;
		return (FlowJobViewFactory)flowPlugin.getFactory();
	}

	public XjobHelpViewable getHelpView()
	{
		return modulesCatalog.getHelpView();
	}
	
	public XjobDictionaryView getDictionaryView()
	{
		return this.modulesCatalog;
	}
	
	/**
	 * currentPanel is set by onCurrentJobChanged and by focus moving to a job view; before either
	 * happens it is null.
	 */
	public XjobPlugin getPluginFocusView()
	{
		return currentPanel.getLastPluginFocused();
	}
	
	public Component getFocusView(){
		return currentPanel.getLastFocused();
	}
	public XjobStatusBar getStatusBar()
	{
		return lStatusBar;
	}
        
        /**
         * Linear search over all job views through the index-based overload; returns null when no
         * view shows this job.
         */
        public JobViewsPanel getPluginsView(Job job) {
        
            for(int i = 0; i < jobViews.size(); i++) {
                JobViewsPanel jobViewsPanel = this.getPluginsView(i);
                if (jobViewsPanel.getJob() == job) {
                    return jobViewsPanel;
                }
            }
            return null;
        }
        
        /**
         * Compares jobs by identity and returns null when the job has no view, for example after
         * its view was removed.
         */
        public View getView(Job job) {
            for(View jobView : jobViews) {
                if (((JobViewsPanel)jobView.getComponent()).getJob() == job) {
                    return jobView;
                }
            }
            return null;
        }
	
	/**
	 * The toolbar is built from the controller's actions here, so the undo, redo and freeze
	 * buttons exist only from this call on.
	 */
	public void setXjobController(XjobActionsController controller)
	{
		mainController = controller;
		createToolBar(controller);
	}
	
	public XjobActionsController getXjobController(){
		return mainController;
	}
	
	/**
	 * An out-of-range index gives null instead of an exception.
	 */
	private JobViewsPanel getPluginsView(int index)
	{
		if (index < 0 || index >= jobViews.size())
			return null;
		return (JobViewsPanel)jobViews.get(index).getComponent();
	}
	
	/**
	 * Only the freeze property is mirrored, so freezing from the menu also shows on the toolbar
	 * toggle. bFreeze is read here, so this needs createToolBar to have run.
	 */
	private void onPropertyChanged(XjobPropertyType type)
	{       
            if (type.equals(XjobPropertyType.FreezeMainPanelLayout)) {
                this.bFreeze.setSelected((Boolean)this.xjobModel.getProperty(XjobPropertyType.FreezeMainPanelLayout));
            }
	}
	
	
	/**
	 * Called by the constructors before any job view exists, and on Current_Job_Changed. Without a
	 * current job, both buttons are disabled and nothing else changes.
	 */
	public void onCurrentJobChanged()
	{
		Job job = xjobModel.getCurrentJob();

		if (job == null){
			if (bUndo != null) bUndo.setEnabled(false);
			if (bRedo != null) bRedo.setEnabled(false);
			return;
		}
		
		if (bUndo != null) bUndo.setEnabled(JobUndoManager.getInstance().canUndo(job));
		if (bRedo != null) bRedo.setEnabled(JobUndoManager.getInstance().canRedo(job));
		
		// The range check covers the constructor call, when jobViews is still empty; then only the
		// buttons and the controller are updated.
		int index = xjobModel.indexOf(job);
		if (index >= 0 && index < jobViews.size()){
			View view = jobViews.get(index);
			view.makeVisible();
			currentPanel = (JobViewsPanel)view.getComponent();
		}
		// The controller is told even when the job has no view yet.
		if (mainController != null) mainController.currentViewChanged(job);
	}
	
	// - write current layout for JXRootWindow
	private byte[] writeLayout()
	{
            // Writes the docking tree to an in-memory object stream; the bytes are later encoded
            // into the MainPanelLayout property. An IOException is rethrown unchecked.
            try{
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bos);
                
                this.pWorkArea.write(out, false);
                out.close();
                return bos.toByteArray();
            }catch (IOException e){
                throw new RuntimeException(e);
            }
		
	}
	
	// - read layout for JXRootWindow
	private boolean readLayout(ByteArrayInputStream in)
	{
            // Returns false for missing data or on any exception during reading; callers then fall
            // back to setDefaultLayout.
            if (in == null) {
                return false;
            }
            try{
                // Must be reset before reading, so the serializer can hand out the first job view
                // once during this read.
                this.jobViewLoaded = false;
                ObjectInputStream inputStream = new ObjectInputStream(in);
                pWorkArea.read(inputStream, false);
                inputStream.close();

                 // - make sure, that the sub-view of the first job is added
                if (!this.jobViewLoaded && !this.jobViews.isEmpty()) {
                    // If the layout named no job, the serializer never set jobViewLoaded, so the
                    // first job view is placed by the normal tab rules.
                    this.addJobViewToRoot(jobViews.get(0), 0);	// - принудительно добавить первую по порядку
                }

                return true;
            }catch (Exception e){
                    return false;
            }
	}
	
	/**
	 * Entry point for raw layout bytes; null means there is nothing to read.
	 */
	public boolean readLayout(byte[] layout)
	{
            if (layout == null) {
                return false;
            }
            return readLayout(new ByteArrayInputStream(layout));
	}

	private String getFilePath(Job job)
	{
		File file = xjobModel.getFile(job);
		// Unsaved jobs have no file, so the tooltip then reads "No file".
		if (file == null)
			return "No file";
		return file.getAbsolutePath();
	}
	
	/**
	 * Each action button takes its action from the controller; its text is then cleared and an
	 * icon and a 5-pixel empty border are set, so only the icon shows.
	 */
	private void createToolBar(XjobActionsController controller)
	{
            JButton bNew = new JButton(controller.getAction(ActionType.NewJob));
            bNew.setIcon(JobEditorResourceManager.NEW_ICON_22);
            bNew.setText("");
            bNew.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            bNew.setOpaque(false);
            bNew.setFocusPainted(false);
            JButton bOpen = new JButton(controller.getAction(ActionType.OpenJob));
            bOpen.setIcon(JobEditorResourceManager.OPEN_ICON_22);
            bOpen.setText("");
            bOpen.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            bOpen.setOpaque(false);
            bOpen.setFocusPainted(false);
            JButton bSave = new JButton(controller.getAction(ActionType.SaveCurrentJob));
            bSave.setIcon(JobEditorResourceManager.SAVE_ICON_22);
            bSave.setText("");
            bSave.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            bSave.setOpaque(false);
            bSave.setFocusPainted(false);
            JButton bSaveAs = new JButton(controller.getAction(ActionType.SaveAsCurrentJob));
            bSaveAs.setIcon(JobEditorResourceManager.SAVEAS_ICON_22);
            bSaveAs.setText("");
            bSaveAs.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            bSaveAs.setOpaque(false);
            bSaveAs.setFocusPainted(false);
            bUndo = new JButton(controller.getAction(ActionType.Undo));
            bUndo.setIcon(JobEditorResourceManager.UNDO_ICON_22);
            bUndo.setText("");
            bUndo.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            bUndo.setOpaque(false);
            bUndo.setFocusPainted(false);
            // Initial states come from the undo manager; after this, undoActionPerformed and
            // onCurrentJobChanged keep them current.
            if (xjobModel.getCurrentJob() == null)
                    bUndo.setEnabled(false);
            else
                    bUndo.setEnabled(JobUndoManager.getInstance().canUndo(xjobModel.getCurrentJob()));
            bRedo = new JButton(controller.getAction(ActionType.Redo));
            bRedo.setIcon(JobEditorResourceManager.REDO_ICON_22);
            bRedo.setText("");
            bRedo.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            bRedo.setOpaque(false);
            bRedo.setFocusPainted(false);
            if (xjobModel.getCurrentJob() == null)
                    bRedo.setEnabled(false);
            else
                    bRedo.setEnabled(JobUndoManager.getInstance().canRedo(xjobModel.getCurrentJob()));
            // - submit button with drop-down menu
            JComponent bSubmit = MenuButtonBuilder.buildArrowButton(JobEditorResourceManager.SUBMIT_ICON_22,
                controller.getMenuBuilder(), xjobContext_, controller.getAction(ActionType.SubmitCurrentJob));
            JButton bCompare = new JButton(controller.getAction(ActionType.ShowCompareDialog));
            bCompare.setIcon(JobEditorResourceManager.COMPARE_ICON_22);
            bCompare.setToolTipText(Translator.translateJobEditor("COMPARE_TWO_JOBS"));
            bCompare.setText("");
            bCompare.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            bCompare.setOpaque(false);
            bCompare.setFocusPainted(false);
            JButton bComments = new JButton(controller.getAction(ActionType.ToggleComments));
            bComments.setIcon(JobEditorResourceManager.COMMENT_BLOCK_ICON_22);
            bComments.setToolTipText(Translator.translateJobEditor("TOGGLE_COMMENTS"));
            bComments.setText("");
            bComments.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            bComments.setOpaque(false);
            bComments.setFocusPainted(false);
            // - freeze/unfreeze layout
            this.bFreeze = new JToggleButton();
            bFreeze.setIcon(JobEditorResourceManager.PIN_ICON_22);
            bFreeze.setToolTipText(Translator.translateJobEditor("FREEZE_UNFREEZE_LAYOUT"));
            bFreeze.setText("");
            bFreeze.setOpaque(false);
            bFreeze.setFocusPainted(false);
            // Starts in the saved freeze state; a click applies its new selection through
            // freezeLayout.
            this.bFreeze.setSelected((Boolean)this.xjobModel.getProperty(XjobPropertyType.FreezeMainPanelLayout));
            bFreeze.addActionListener(new ActionListener(){
                @Override
                public void actionPerformed(ActionEvent e) {
                    freezeLayout(bFreeze.isSelected());
                }
            });
            this.toolBar.setBorder(BorderFactory.createEtchedBorder());
            this.toolBar.setFloatable(false);// - не позволяем тулбару плавать
            this.toolBar.setRollover(true);
            this.toolBar.add(bNew, null);
            this.toolBar.add(bOpen, null);
            this.toolBar.add(bSave, null);
            this.toolBar.add(bSaveAs, null);
            this.toolBar.addSeparator();
            this.toolBar.add(bSubmit, null);
		
            this.toolBar.addSeparator();
		
            this.toolBar.add(bUndo, null);
            this.toolBar.add(bRedo, null);
            this.toolBar.addSeparator();
            this.toolBar.add(bComments, null);
            this.toolBar.add(bCompare, null);
            this.toolBar.addSeparator();
            // - freeze/unfreeze layout
            this.viewToolBar.add(bFreeze,null);
            // The view toolbar, with the view toggles, plugin toggles and freeze toggle, is placed
            // at the end of the main toolbar.
            this.toolBar.add(viewToolBar);
            this.validate();
	}
	// - specially close floating windows with empty (blank) layout

	private void closeBlankFloatingWindows(){
		// Closes top-level floating windows that contain no view.
		if (pWorkArea == null) return;
		
		for (int i=0; i < pWorkArea.getChildWindowCount(); i++){
			DockingWindow window = pWorkArea.getChildWindow(i);
			if (window instanceof FloatingWindow && window.getChildWindowCount() == 0) 
				window.close();
		}
	}
	
	/*
	 * - separate method for closing job view windows
	 * just before exit from JobEditors
	 */
	private void closeJobViewWindows(){
            if (this.xjobModel == null) return;
            for(JobEditorView view:jobViews){
                if(view.getComponent() instanceof JobViewsPanel
                    && ((JobViewsPanel)view.getComponent()).getJob() != this.xjobModel.getCurrentJob()) {
                    view.close();
                }
            }
	}
	
	/**
	 * Two-way binding between a check box and a Boolean model property: clicks write the property,
	 * and Property_Changed events for that property update the box.
	 */
	class XjobPropertyCheckBox extends JCheckBox implements XjobModelListener{
            XjobPropertyType propertyType;
		
            XjobPropertyCheckBox(XjobPropertyType type){
                propertyType = type;
                updateValue();
                xjobModel.addListener(this);
		
                addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent event){
                            xjobModel.setProperty(propertyType, isSelected());
                    }
                });
            }
		
            @Override
            public void xjobModelActionPerformed(XjobModelEvent e){
                if (e.getType() != XjobModelEvent.Type.Property_Changed) return;
                if (e.getData() != propertyType) return;
                updateValue();
            }
		
            private void updateValue(){
                Object value = xjobModel.getProperty(propertyType);
                // A property value that is not Boolean is reported on stderr and leaves the
                // selection unchanged.
                if (!(value instanceof Boolean)) System.err.println("ERROR: not boolean value for XjobPropertyCheckBox!"); 
                else  setSelected((Boolean)xjobModel.getProperty(propertyType));
            }
	}
	
	/**
	 * Shows and sets one plugin's visibility; only Plugin_Visible_Changed events whose source is
	 * that plugin update it.
	 */
	class PluginVisibleCheckBox extends JCheckBox implements XjobModelListener {
            XjobPlugin plugin;
		
            PluginVisibleCheckBox(XjobPlugin pl){
                plugin = pl;
                setText(plugin.getName());
                updateValue();
                xjobModel.addListener(this);
		
                addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent event){
                        plugin.setVisible(isSelected());
                    }
                });
            }
		
            @Override
            public void xjobModelActionPerformed(XjobModelEvent e)	{
                if (e.getSource() != plugin) return;
                if (e.getType() == XjobModelEvent.Type.Plugin_Visible_Changed) updateValue();
            }
		
            private void updateValue(){
                this.setSelected(plugin.isVisible());
            }
	}
	
        /**
         * Refreshes only the tab title, found through the job's model index.
         */
        public void updateJobView(Job job) {
            jobViews.get(xjobModel.indexOf(job)).getViewProperties().setTitle(xjobModel.getJobTitle(job));
        }
        
	/**
	 * Toolbar version of PluginVisibleCheckBox, with the plugin's icon and its name as tooltip.
	 */
	private class PluginVisibleToggle extends JToggleButton implements XjobModelListener{
            XjobPlugin plugin;
		
            PluginVisibleToggle(XjobPlugin pl){
                plugin = pl;
                setToolTipText(plugin.getName());
                setIcon(plugin.getIcon());
                updateValue();
                xjobModel.addListener(this);
		
                addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent event)
                    {
                            plugin.setVisible(isSelected());
                    }
                });
            }
		
            @Override
            public void xjobModelActionPerformed(XjobModelEvent e) {
                if (e.getSource() != plugin) return;
                if (e.getType() == XjobModelEvent.Type.Plugin_Visible_Changed) updateValue();
                
            }
		
            private void updateValue(){
                this.setSelected(plugin.isVisible());
            }
	}
	
	/**
	 * Click handler shared by a view's menu check box and its toolbar toggle; the toggle's
	 * selection after the click decides whether the view is shown or closed.
	 */
	class ViewActionListener implements ActionListener{
		
            View view;
	    JToggleButton toggle;
			
            ViewActionListener(View view, JToggleButton toggle){
                this.view = view;
		this.toggle = toggle;
            }
		
            /**
             * The dictionary and description are joined by a 70/30 split with the dictionary on
             * top when the other one is docked. Otherwise, while wasEmpty is still set, the view
             * becomes the left 30 percent of a new horizontal split beside the current root
             * content.
             */
            private void addViewToRoot(View view){
                if (view == vDictionary){
                    if (pWorkArea.isAncestorOf(vDescription)){
                        vDescription.split(view, Direction.UP, 0.7f);
                        wasEmpty = false;
                    }
                }else if (view == vDescription){
                    if (pWorkArea.isAncestorOf(vDictionary)){
                        vDictionary.split(view, Direction.DOWN, 0.7f);
                        wasEmpty = false;
                    }
                }
                
                if (wasEmpty) pWorkArea.setWindow(new SplitWindow(true, 0.3f, view, pWorkArea.getWindow()));
            }
		
            public void actionPerformed(ActionEvent e){
                if (view == null) return;
                // Key assist and console get a special first placement; after that they are
                // restored like any other view.
                if (toggle.isSelected()){
                    if (view == vKeyAssist){
                        if (!keyAssistCreated){
                            // The first show of key assist opens it floating, at half the root's
                            // width and height, 10 pixels in from the root's bottom-right corner
                            // on screen. Example: a 1000 by 800 root at screen point (100, 50)
                            // gives a 500 by 400 window at (590, 440).
                            int wWidth = pWorkArea.getWidth()/2;
                            int wHeight = pWorkArea.getHeight()/2;
				
                            Point pLocation = pWorkArea.getLocationOnScreen();
				
                            FloatingWindow fw = pWorkArea.createFloatingWindow(new Point(pLocation.x + pWorkArea.getWidth() - wWidth - 10, pLocation.y + pWorkArea.getHeight() - wHeight - 10),
							new Dimension(wWidth, wHeight), vKeyAssist);
                            fw.getTopLevelAncestor().setVisible(true);
                            keyAssistCreated = true;
                        }
			else view.restore();
                    }else if (view == vOutputConsole){
                        if (!outputConsoleCreated){
                            // On its first show, the console splits the first TabWindow found at
                            // the right, then the left, of the root split, and takes its bottom 20
                            // percent because of the 0.8 divider. The flag is set even when no tab
                            // window is found; the fallback below then places the view.
                            TabWindow tabWin = null;
                            if (pWorkArea.getWindow() instanceof SplitWindow){
                                SplitWindow sw = (SplitWindow)pWorkArea.getWindow();

                                if (sw.getRightWindow() instanceof TabWindow) tabWin = (TabWindow)sw.getRightWindow();
                                if (tabWin == null && sw.getLeftWindow() instanceof TabWindow) tabWin = (TabWindow)sw.getLeftWindow();
                            }
                            if (tabWin != null) tabWin.split(view, Direction.DOWN, 0.8f);
                            outputConsoleCreated = true;
                        }else view.restore();
                    }else{
                        if (wasEmpty && pWorkArea.getWindow() != null) addViewToRoot(view);
			else view.restore();
                    }
				
                    // Last fallback: a view still outside the tree becomes the root when the root
                    // is empty, or is joined through addViewToRoot.
                    if (!pWorkArea.isChild(view)){
                        if (pWorkArea.getWindow() == null) pWorkArea.setWindow(view);
			else addViewToRoot(view);
                    }
                }else view.close(); // - toggle button is unselected
            }
	}
	
	/**
	 * Menu check box that shows or hides one docking view and follows that view's state.
	 */
	private class JobEditorViewVisibleCheckBox extends JCheckBox {

            private final View view;

            /**
             * Closed and restored events are checked against this view, while added and removed
             * events set the box for any window this listener is told about.
             */
            DockingWindowListener viewListener = new DockingWindowAdapter() {

                @Override
                public void windowClosed(DockingWindow window) {
                    if (window == view) setSelected(false);
                }

                @Override
                public void windowRestored(DockingWindow window) {
                    if (window == view) setSelected(true);
                }

                @Override
                public void windowAdded(DockingWindow addedToWindow, DockingWindow addedWindow) {
                    setSelected(true);
                }

                @Override
                public void windowRemoved(DockingWindow removedFromWindow, DockingWindow removedWindow) {
                    setSelected(false);
                }

                @Override
                public void windowUndocked(DockingWindow window) { }

                @Override
                public void windowDocked(DockingWindow window) { }
            };

            public JobEditorViewVisibleCheckBox(String text, View view) {
                super(text);
                this.view = view;

                addActionListener(new ViewActionListener(view, this));
                view.addListener(viewListener);
            }

            /**
             * Sets the box from the actual tree rather than from events; see checkChBoxSelections.
             */
            public void checkSelection() {
                setSelected(pWorkArea.isChild(view));
            }
	}
	
	/**
	 * Toolbar version of the check box above. It accepts a null view, in which case clicks do
	 * nothing and no listener is added.
	 */
	private class JobEditorViewVisibleToggle extends JToggleButton {

            private final View view;

            DockingWindowListener viewListener = new DockingWindowAdapter() {

                @Override
                public void windowClosed(DockingWindow window) {
                    if (window == view) setSelected(false);
                }

                @Override
                public void windowRestored(DockingWindow window) {
                    if (window == view) setSelected(true);
                }

                @Override
                public void windowAdded(DockingWindow addedToWindow, DockingWindow addedWindow) {
                    setSelected(true);
                }

                @Override
                public void windowRemoved(DockingWindow removedFromWindow, DockingWindow removedWindow) {
                    setSelected(false);
                }

                @Override
                public void windowUndocked(DockingWindow window) { }

                @Override
                public void windowDocked(DockingWindow window) { }
            };

            public JobEditorViewVisibleToggle(String text, View view, ImageIcon img) {
                this.setIcon(img);
                this.setToolTipText(text);
                this.view = view;
		this.addActionListener(new ViewActionListener(view, this));
		// - possibly null view
                if (view != null) view.addListener(viewListener);
            }

            public void checkSelection() {
                setSelected(pWorkArea.isChild(view));
            }
	}
	
	/**
	 * Action named after the view's title. It places the view with the same rules as
	 * ViewActionListener.addViewToRoot, and simply restores it once the tree is no longer marked
	 * empty.
	 */
	class ShowSomeView extends AbstractAction{
		
            private final View view;
		
            public ShowSomeView(View view){
                this.view = view;
                if (view != null) putValue(NAME, view.getTitle());
            }
		
            public void actionPerformed(ActionEvent e){
                if (view != null){
                    if (wasEmpty){
                        if (pWorkArea.getWindow() != null){
					
                            if (view == vDictionary){
                                if (pWorkArea.isAncestorOf(vDescription)){
                                    vDescription.split(view, Direction.UP, 0.7f);
                                    wasEmpty = false;
                                }
                            }else if (view == vDescription){
                                if (pWorkArea.isAncestorOf(vDictionary)){
                                    vDictionary.split(view, Direction.DOWN, 0.7f);
                                    wasEmpty = false;
                                }
                            }
				
                            // With an empty root, the view takes the left 30 percent and an empty
                            // TabWindow the rest; addJobViewToRoot later reuses that empty tab
                            // window for job tabs.
                            if (wasEmpty) pWorkArea.setWindow(new SplitWindow(true, 0.3f, view, pWorkArea.getWindow()));
			}else pWorkArea.setWindow(new SplitWindow(true, 0.3f, view, new TabWindow()));
                    }else view.restore();
                }
            }		
	}
	
	/**
	 * Read-only table for the key-assist view; every model change retitles that view with the
	 * table's name filled into a translated pattern.
	 */
	private class KeyAssistTable extends JTable{
		
            public KeyAssistTable(){
                super();
            }
		
            @Override
            public void tableChanged(TableModelEvent e){
                super.tableChanged(e);
                // vKeyAssist is null while the table is first set up, because the table is a field
                // initialised before the views exist.
                if (vKeyAssist != null) vKeyAssist.getViewProperties().setTitle(String.format(Translator.translateJobEditor("KEY_ASSIST()"), this.getName()));
            }
		
            @Override
            public boolean isCellEditable(int row, int column){
                return false;
            }		
	}
	
	/**
	 * Tab view for one job. Closing asks the controller through viewClosingTried and vetoes the
	 * close by throwing OperationAbortedException when it answers false. When focus moves to a job
	 * view, that job becomes current for the controller and for currentPanel.
	 */
	private class JobEditorView extends View
	{			
		private final DockingWindowListener listener = new DockingWindowAdapter(){
                    @Override
                    public void windowClosed(DockingWindow window){
                    }
			
                    @Override
                    public void windowClosing(DockingWindow window) throws OperationAbortedException{
                        if (! (window instanceof JobEditorView)) return;
                        JobEditorView view = (JobEditorView)window;
				
                        Component component = view.getComponent();
                        if ((component == null) || (! (component instanceof JobViewsPanel))) return;
				
                        JobViewsPanel viewsPanel = (JobViewsPanel)view.getComponent();
                        if (!mainController.viewClosingTried(viewsPanel.getJob()))
                            throw new OperationAbortedException("Window close was aborted!");
                    }
			
                    @Override
                    public void viewFocusChanged(View previouslyFocusedView, View focusedView){				     
                        if (focusedView == null || !(focusedView instanceof JobEditorView)) return;
				
                        Component component = focusedView.getComponent();
                        if ((component == null) || (! (component instanceof JobViewsPanel))) return;
				
                        JobViewsPanel viewsPanel = (JobViewsPanel)focusedView.getComponent();
                        mainController.currentViewChanged(viewsPanel.getJob());
                        currentPanel = viewsPanel; // - remember as current view
                    }
		};
		
                public JobEditorView(String title, Icon icon, Component component, boolean undocked)
		{
                    super(title, icon, component);
			
                    // With undocked set, the view is undocked at its current location right after
                    // construction.
                    if (undocked) undock(getLocation());
                    addListener(listener);
		}
		
		public JobEditorView(String title, Icon icon, Component component)
		{
                    super(title, icon, component);
                    addListener(listener);
		}
		
	}
	
	/**
	 * Each view is written as two objects, a name and the floating flag, and read back in the same
	 * order. Known names map to the fixed tool views, and "job" or "current_job" maps to the first
	 * job view at most once per read. Any other name, and any read error, gives null.
	 */
	private class MainPanelSerializer implements ViewSerializer
	{		
		public View readView(ObjectInputStream in)
		{ 
			try{	
				String name = (String)in.readObject();
				// The floating flag is read only to keep the stream position in step with what
				// writeView wrote.
				@SuppressWarnings("unused")
				Boolean floatingWindow = (Boolean)in.readObject();			
				
				if (name.equals("dictionary")) return vDictionary;
				else if (name.equals("description")) return vDescription;
				else if (name.equals("key_assist")){ 
					// Marks the view as placed, so a later toggle restores it instead of placing
					// it again.
					keyAssistCreated = true;
					return vKeyAssist;
				}else if (name.equals("output_console")){ 
					outputConsoleCreated = true;
					return vOutputConsole;
				}
				else if (name.equals("job") || name.equals("current_job")) {
					// Index 0 is the only job view that exists while the constructors read the
					// layout. Example: a layout saved while job 3 was current comes back with job
					// 0's view in that place.
					if (jobViewLoaded || xjobModel == null || xjobModel.getJobCount() <= 0 || jobViews.isEmpty()) {
						return null;
					}
					// - the saved job view is restored as the first job view
					jobViewLoaded = true;
					return jobViews.get(0);
				}
			}catch (IOException ex){
			}catch (ClassNotFoundException ex){}
			
			return null;
		}
	
		/**
		 * Only the current job's view gets the name "job". Other job views, and any unrecognised
		 * view, are written as "unknown" and come back as null.
		 */
		public void writeView(View view, ObjectOutputStream out)
		{
			String name = "unknown";
			
			if (view == vDictionary) name = "dictionary";
			else if (view == vDescription) name = "description";
			else if (view == vKeyAssist) name = "key_assist";
			else if (view == vOutputConsole) name = "output_console";
			else{
				Component c = view.getComponent();
				if (xjobModel != null && c instanceof JobViewsPanel)
				{
				    JobViewsPanel p = (JobViewsPanel)c;
				    // - only the view of the current job is saved, as "job"
				    if (p.getJob() == xjobModel.getCurrentJob()) {
					name = "job";
				    }
				}
			}
                        
                        try
                        {
                            out.writeObject(name);
                            out.writeObject(JXRootWindow.isAtFloatingWindow(view));
                        }catch (IOException ex){}
		}		
	}

	// - public access for main panel layout updates
	public void updateLayout()
	{
		// Same restore-or-default step the constructors use, available at any time after
		// construction.
		StringBuffer layoutString = null;
		if (this.xjobModel != null) {
			layoutString = (StringBuffer)this.xjobModel.getProperty(XjobPropertyType.MainPanelLayout);
		}
		if(layoutString == null || !readLayout(ByteUtils.decodeBytes(layoutString))) {
			String message = "Could not restore your general layout previously saved in "
				+ XjobSettings.getUserHomeSettingsPath(System.getProperty("cluster.settings",""))
				+ ". Loading the default layout instead...";
			System.out.println(message);
			
			setDefaultLayout();
		}
	}
}
