/*
 * Shows the dictionary behind the current job as a side panel: a level chooser, name and keyword
 * filters, tabbed module trees with a patch table, and a help pane under a vertical split. It
 * listens to the XjobModel for jobs being added, removed or made current, and to each job for
 * level and patch changes, and refreshes the dictionary shown, the patches chapter and the
 * job-based filters in response. User input flows outward: a new level reparses the current job
 * against another dictionary, and selections, F1/F4 and double clicks drive the help pane. Mouse
 * clicks, popup items and drags turn dictionary patches and modules into flow instructions through
 * FlowOperations. The lock flag keeps the level combo and level-change events from reacting while
 * updateDictionary rebuilds the combo.
 */
package ru.dorroria.xjob.dictVisual;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTable;

import ru.dorroria.dict.DictException;
import ru.dorroria.dict.DictViewTabbedPane;
import ru.dorroria.dict.DtChapter;
import ru.dorroria.dict.DtDictionary;
import ru.dorroria.dict.DtModule;
import ru.dorroria.dict.DtModuleGist;
import ru.dorroria.dict.DtOption;
import ru.dorroria.dict.DtPatch;
import ru.dorroria.dict.DtPatchedDictionary;
import ru.dorroria.dict.DtPatchedUserDictionary;
import ru.dorroria.dict.ModulesTreeNode;
import ru.dorroria.dict.NodeDataModule;
import ru.dorroria.util.DictionariesManager;
import ru.dorroria.xjob.flowVisual.FlowJobViewFactory;
import ru.dorroria.xjob.flowVisual.FlowTransferable;
import ru.dorroria.xjob.flowVisual.ModuleCursorData;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.JobPatch;
import ru.dorroria.xjob.job.JobPatchList;
import ru.dorroria.xjob.job.JobUtilities;
import ru.dorroria.xjob.job.JobVisualizer;
import ru.dorroria.xjob.job.PVRMod;
import ru.dorroria.xjob.job.reconstruction.FlowOperations;
import ru.dorroria.xjob.job.reconstruction.InfiniteLoopException;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.main.GVTPatchList;
import ru.dorroria.xjob.main.Xjob;
import ru.dorroria.xjob.main.XjobHelpViewable;
import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.main.XjobModelEvent;
import ru.dorroria.xjob.main.XjobModelListener;
import ru.telbeza.toolkit.gui.palette.management.PVRFileChooser;
import ru.telbeza.utils.Translator;

/**
 * As XjobModelListener it follows which job is current; as JobVisualizer it gets per-job events,
 * and it registers itself with each job present at construction and with each job added later.
 */
public class XjobDictionaryView extends JPanel implements XjobModelListener, JobVisualizer {
    private final XjobModel xjobModel;
    /**
     * Dictionary being shown; compared by identity with a job's dictionary so that an unchanged
     * dictionary causes no rebuild.
     */
    private DtDictionary dictionary;
    /**
     * True only while updateDictionary runs; setModel and setSelectedItem on the level combo then
     * fire action events that LevelActionListener must ignore, and level-change events are skipped
     * too.
     */
    private boolean lock = false; //защита от дурака
    /**
     * Set while the patch-table selection handler runs, so any selection event raised during that
     * run returns at once instead of being handled again.
     */
    private boolean selectionLock = false;

    /**
     * Holds the dictionary panel on top and the description panel below.
     */
    private final JSplitPane spRoot = new JSplitPane();

    //словарь
    private final JPanel pDictionary = new JPanel(new GridBagLayout());
    private final JLabel lLevel = new JLabel(Translator.translateJobEditor("LEVEL") + ":");
    /**
     * Lists the known levels, plus a final entry for loading a dictionary from a file, added by
     * updateDictionary.
     */
    private final JComboBox<String> cBoxLevel = new JComboBox< String >();
    /**
     * This field, the name filter and its label are made by tpContents rather than here; this
     * class only sizes and lays them out.
     */
    private final JTextField tfKeywordsSearch;
    private final DictViewTabbedPane tpContents;
    private final JTextField eNameFilter;
    private final JLabel lNameFilter;
    
    private final JPanel pDescription = new JPanel();
    private final JScrollPane spDescription = new JScrollPane();
    /**
     * Help pane shown in spDescription and handed out by getHelpView; every help request in this
     * class ends here.
     */
    private final DictionaryHelpView reDescription;

    /**
     * Used by loadDictionary; its filter, set at the end of the constructor, only shows dict.xml
     * files.
     */
    private final JFileChooser fileChooser = PVRFileChooser.createPVRFileChooser();
    
    /**
     * tpContents must exist before its factory methods create the filter fields, and jbInit needs
     * all of them. Listeners are attached after layout, and updateDictionary runs only after this
     * view is registered with the model and its jobs, so the first fill sees the current job.
     */
    public XjobDictionaryView(XjobModel model) {
        this.xjobModel = model;
        this.tpContents = new DictViewTabbedPane();
        this.tfKeywordsSearch = tpContents.createKeywordsSearchField();
        this.eNameFilter = tpContents.createNameFilterField();
    	this.lNameFilter = tpContents.createNameFilterLabel();
        this.reDescription = new DictionaryHelpView(model);
        
        // A layout failure is only printed; construction goes on and the listeners are still
        // attached.
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.cBoxLevel.addActionListener(new LevelActionListener());
        this.cBoxLevel.setRenderer(new LevelCellRenderer());
        
        // Popup item for the patch table: looks up the origin of the selected patch for the
        // current job and shows it in a message box, or shows nothing when PVRMod gives null.
        this.tpContents.getPopupItemComesFromPatches().addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
			    XjobModel model = XjobModel.getCreatedInstance();
                Job job = model.getCurrentJob();
                JXTable table = tpContents.getPatchesList();
                int row = table.getSelectedRow();
                // Column 1 of the patch table holds the DtPatch object itself; every reader of the
                // table in this class relies on that column.
                DtPatch patch = (DtPatch)table.getValueAt(row, 1);
                String origin = PVRMod.getOrigin(job, patch);
                
                if(origin != null)
                JOptionPane.showMessageDialog(tpContents, origin);
			}
		});
        
        // Same handler as for the other two job-filter boxes: with a current job, it reapplies
        // filterAccording2Job from the job's module names and its PVRMod patch names; with none,
        // the lists stay as they are.
        this.tpContents.getProdJobPatch().addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e){
                XjobModel model = XjobModel.getCreatedInstance();
                Job job = model.getCurrentJob();
        		if(job == null) return;
                Set<String> modules = job.getModuleNames(); 
                List<String> patches = PVRMod.getPVRModPatchesStr(job);
                
                // The filter box is passed inverted and the prod and geov boxes as they are; each
                // call of filterAccording2Job in this class uses this argument order.
                tpContents.filterAccording2Job(modules, patches, !tpContents.getFilterJobPatch().isSelected(), 
                		tpContents.getProdJobPatch().isSelected(), tpContents.getGeovJobPatch().isSelected());
        	}
        });
        
        // Identical to the prod-box handler, so toggling either box re-runs the same filter with
        // the new states.
        this.tpContents.getGeovJobPatch().addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e){
                XjobModel model = XjobModel.getCreatedInstance();
                Job job = model.getCurrentJob();
        		if(job == null) return;
                Set<String> modules = job.getModuleNames(); 
                List<String> patches = PVRMod.getPVRModPatchesStr(job);
                
                tpContents.filterAccording2Job(modules, patches, !tpContents.getFilterJobPatch().isSelected(), 
                		tpContents.getProdJobPatch().isSelected(), tpContents.getGeovJobPatch().isSelected());
        	}
        });

        // Identical handler again; it also reads the box states afresh, so one handler covers all
        // three boxes.
        this.tpContents.getFilterJobPatch().addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e){
                XjobModel model = XjobModel.getCreatedInstance();
                Job job = model.getCurrentJob();
        		if(job == null) return;
                Set<String> modules = job.getModuleNames(); 
                List<String> patches = PVRMod.getPVRModPatchesStr(job);
                
                tpContents.filterAccording2Job(modules, patches, !tpContents.getFilterJobPatch().isSelected(), 
                		tpContents.getProdJobPatch().isSelected(), tpContents.getGeovJobPatch().isSelected());
        	}
        });

        // Refresh button: brings the patch table in line with the dictionary, rebuilds the PVRMod
        // data if the job lacks it, then reapplies the job filter.
        this.tpContents.getFilterJobRefresh().addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e){
        		DictionariesManager dictMng = DictionariesManager.getInstance();
                XjobModel model = XjobModel.getCreatedInstance();
                Job job = model.getCurrentJob();
        		if(job == null) return;

                // If the table shows, say, 40 rows while the manager reports 42 patches for the
                // current level, the table is reloaded from the current dictionary; equal counts
                // skip the reload.
                int nb_line = tpContents.getPatchesList().getRowCount();
                int nb_patch = dictMng.getPatchesCount(dictMng.getCurrentLevel());
                
                if(nb_line != nb_patch)
                	tpContents.updatePatches(model.getCurrentDict());
                
                
                Set<String> modules = job.getModuleNames(); 
                
                // Without a geo mod the PVRMod data is rebuilt in order: reset, init, then add its
                // patches, so the patch names read below reflect the rebuilt state.
                if(job.getGeoMod() == null){
                	PVRMod.reset(job);
                	PVRMod.init(job);
                	PVRMod.addPVRModPatches(job, true);
                }
                
                List<String> patches = PVRMod.getPVRModPatchesStr(job);
                
                tpContents.filterAccording2Job(modules, patches, !tpContents.getFilterJobPatch().isSelected(), 
                		tpContents.getProdJobPatch().isSelected(), tpContents.getGeovJobPatch().isSelected());
        	}
        });

        // One listener serves all four components; the event source's type picks which
        // tryToViewHelp overload runs.
        ModuleItemKeyListener treeKeyListener = new ModuleItemKeyListener();//F1, F4 - help
        tpContents.getAlphabeticalTree().addKeyListener(treeKeyListener);
        tpContents.getChaptersTree().addKeyListener(treeKeyListener);
        tpContents.getLibrariesTree().addKeyListener(treeKeyListener);
        tpContents.getPatchesList().addKeyListener(treeKeyListener);
        
        // The patch table gets this listener and PatchMouseListener, so a double left click there
        // both shows patch help through viewHelp and tries external help.
        ModuleItemMouseListener itemMouseListener = new ModuleItemMouseListener();//2 mouse click - help
        tpContents.getAlphabeticalTree().addMouseListener(itemMouseListener);
        tpContents.getChaptersTree().addMouseListener(itemMouseListener);
        tpContents.getLibrariesTree().addMouseListener(itemMouseListener);
        tpContents.getPatchesList().addMouseListener(itemMouseListener);

        // The three trees share one tree-selection listener; the patch table is a JXTable, so it
        // listens on its list selection model instead.
        TreeModulesSelectionListener treeSelectListener = new TreeModulesSelectionListener();        
        tpContents.getAlphabeticalTree().addTreeSelectionListener(treeSelectListener);
        tpContents.getChaptersTree().addTreeSelectionListener(treeSelectListener);
        tpContents.getLibrariesTree().addTreeSelectionListener(treeSelectListener);
        tpContents.getPatchesList().getSelectionModel().addListSelectionListener(new tablePatchesSelectionListener(tpContents.getPatchesList()));
        
        // One listener starts drags from all four sources; which payload it builds depends on the
        // component that raised the gesture.
        CatalogDragGestureListener dragListener = new CatalogDragGestureListener();
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(tpContents.getAlphabeticalTree(), DnDConstants.ACTION_COPY_OR_MOVE, dragListener);
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(tpContents.getChaptersTree(), DnDConstants.ACTION_COPY_OR_MOVE, dragListener);
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(tpContents.getLibrariesTree(), DnDConstants.ACTION_COPY_OR_MOVE, dragListener);
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(tpContents.getPatchesList(), DnDConstants.ACTION_COPY_OR_MOVE, dragListener);
        // The panel itself is a drop target whose callbacks reject every drag and drop, so nothing
        // can be dropped onto the dictionary view.
        new DropTarget( this,new CatalogDragGestureListener());


        // Handles middle, left and right clicks on the patch table by the row under the pointer,
        // not by the current selection.
        tpContents.getPatchesList().addMouseListener(new PatchMouseListener(tpContents.getPatchesList()));
        
        // Jobs that exist now are registered here; jobs added later are registered in
        // xjobModelActionPerformed on Job_Added.
        for(int i = 0; i < model.getJobCount(); i++) xjobModel.getJob(i).addVisualizer(this);
        xjobModel.addListener(this);
        updateDictionary();

        fileChooser.setDialogTitle(Translator.translateJobEditor("CHOOSE_DICTIONARY"));
        fileChooser.setMultiSelectionEnabled(false);
        // Unreadable entries are hidden, folders stay visible for navigation, and only files named
        // exactly dict.xml can be picked; loadDictionary then opens the folder holding the chosen
        // file.
        fileChooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if( !file.canRead() ) return false;
                if( file.isDirectory() ) return true;
                if( file.getName().equals("dict.xml") ) return true;
                return false;
            }

            @Override
            public String getDescription() {
                return Translator.translateJobEditor("DICTIONARY_FILE");
            }
        });
    }
    /**
     * The three inputs get a fixed 100x22 size. In the grid, labels sit in column 0 without
     * stretching, inputs in column 1 with weightx 1, and tpContents fills row 3 across both
     * columns with weighty 1, so it takes all spare height.
     */
    private void jbInit() {
        final Dimension CONTROLS_SIZE = new Dimension(100, 22);
        this.cBoxLevel.setMinimumSize(CONTROLS_SIZE);
        this.cBoxLevel.setPreferredSize(CONTROLS_SIZE);
        this.eNameFilter.setMinimumSize(CONTROLS_SIZE);
        this.eNameFilter.setPreferredSize(CONTROLS_SIZE);
        this.tfKeywordsSearch.setMinimumSize(CONTROLS_SIZE);
        this.tfKeywordsSearch.setPreferredSize(CONTROLS_SIZE);

        this.tpContents.setTabPlacement(JTabbedPane.BOTTOM);
        this.tpContents.setBorder(null);
        
        this.pDictionary.add(this.lLevel,                new GridBagConstraints(0, 0, 1, 1, 0, 0,   GridBagConstraints.WEST,          GridBagConstraints.NONE,        new Insets(12,  8, 0, 8),  0, 0));
        // gridwidth 2 lets the level combo reach the far edge, unlike the two filter fields below
        // it.
        this.pDictionary.add(this.cBoxLevel,             new GridBagConstraints(1, 0, 2, 1, 1, 0,   GridBagConstraints.WEST,          GridBagConstraints.HORIZONTAL,  new Insets(12,  0, 0, 8),  0, 0));
        this.pDictionary.add(this.lNameFilter,           new GridBagConstraints(0, 1, 1, 1, 0, 0,   GridBagConstraints.WEST,          GridBagConstraints.NONE,        new Insets(12,  8, 0, 8),  0, 0));
        this.pDictionary.add(this.eNameFilter,           new GridBagConstraints(1, 1, 1, 1, 1, 0,   GridBagConstraints.WEST,          GridBagConstraints.HORIZONTAL,  new Insets(12,  0, 0, 8),  0, 0));
        this.pDictionary.add(this.tpContents.createKeywordSearchLabel(),   new GridBagConstraints(0, 2, 1, 1, 0, 0,   GridBagConstraints.WEST,          GridBagConstraints.NONE,        new Insets(12,  8, 0, 8),  0, 0));
        this.pDictionary.add(this.tfKeywordsSearch,      new GridBagConstraints(1, 2, 1, 1, 1, 0,   GridBagConstraints.WEST,          GridBagConstraints.HORIZONTAL,  new Insets(12,  0, 0, 8),  0, 0));
        this.pDictionary.add(this.tpContents,       new GridBagConstraints(0, 3, 2, 1, 1, 1,   GridBagConstraints.CENTER,        GridBagConstraints.BOTH,        new Insets( 12,   8, 6, 8),  0, 0));

        this.reDescription.setMinimumSize(new Dimension(10, 10));
        this.reDescription.setBorder(null);
		// The viewport takes the help pane's background, so area not covered by the pane matches
		// it.
		this.spDescription.getViewport().add(this.reDescription);
        this.spDescription.getViewport().setBackground(this.reDescription.getBackground());
		this.spDescription.setBorder(BorderFactory.createEtchedBorder());
		this.pDescription.setLayout(new BorderLayout());
		this.pDescription.setBorder(null);
		// This empty 8-pixel border replaces the null border set just above.
		this.pDescription.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		this.pDescription.add(this.spDescription, BorderLayout.CENTER);

		// The divider starts at 500 pixels; 350 is the place a one-touch expand returns to.
		this.spRoot.setOrientation(JSplitPane.VERTICAL_SPLIT);
		this.spRoot.setEnabled(true);
		this.spRoot.setDoubleBuffered(false);
		this.spRoot.setDividerLocation(500);
        this.spRoot.setDividerSize(10);
		this.spRoot.setLastDividerLocation(350);
		this.spRoot.setOneTouchExpandable(true);
		this.spRoot.setContinuousLayout(true);
		this.spRoot.add(this.pDescription, JSplitPane.BOTTOM);
		this.spRoot.add(this.pDictionary, JSplitPane.TOP);

		this.setLayout(new BorderLayout());
        this.add(this.spRoot, BorderLayout.CENTER);
		// Only an initial size; once the panel is placed in a container, that container's layout
		// manager decides the real bounds.
		this.setSize(250, 700);
    }

    /**
     * Job_Level_Changed is ignored while lock is set, for jobs that are not current, and when the
     * job's dictionary is the same object already shown. Single patch changes rebuild the patches
     * chapter only if the patch lists module names; other patches need only a repaint. Bulk patch
     * changes rebuild the chapter and reapply the job filter.
     */
    @Override
    public void update(JobEvent event) {
        switch( event.getType() ) {
        case Job_Level_Changed:
            if( lock ) return;
            Job job = (Job)event.getJobSource();
            if( job != xjobModel.getCurrentJob() ) return;
            if(this.dictionary == job.getDict()) return;
            this.dictionary = job.getDict();
            // updateDictionary reloads the field from the model's current dictionary and rebuilds
            // the combo and trees from it.
            updateDictionary();
            validate();
            repaint();
            break;
        case Dt_Patch_Added:
        case Dt_Patch_Removed:
            DtPatch dtPatch = (DtPatch) event.getData();
            // A patch event carrying no patch changes nothing.
            if (dtPatch == null) break;
            if (!dtPatch.getModuleNames().isEmpty()) {
                updatePatchesChapter();
            } else {
                tpContents.repaint();
            }
            break;
        case Dt_Patches_Removed:
        case Dt_Patches_Added:
        	updatePatchesChapter();
    		// Reads the current job from the model, not from the event, so the filter always
    		// matches the job on screen.
    		List<String> patches = PVRMod.getPVRModPatchesStr(xjobModel.getCurrentJob());
    		Set<String> modules = xjobModel.getCurrentJob().getModuleNames();

    		tpContents.filterAccording2Job(modules, patches, !tpContents.getFilterJobPatch().isSelected(), tpContents.getProdJobPatch().isSelected(), tpContents.getGeovJobPatch().isSelected());

            break;
        default:
            break;
        }
    }

    /**
     * Keeps visualizer registration in step with the model's job list, then brings the view in
     * line with whichever job is now current.
     */
    @Override
    public void xjobModelActionPerformed(XjobModelEvent event) {
        switch( event.getType() ) {
            case Job_Added:
                ((Job)event.getData()).addVisualizer(this);
                updateJob(xjobModel.getCurrentJob());
            break;
            case Job_Removed:
                ((Job)event.getData()).removeVisualizer(this);
                updateJob(xjobModel.getCurrentJob());
            break;
            case Current_Job_Changed:
                updateJob(xjobModel.getCurrentJob());
            break;
        default:
            break;
        }
    }

    /**
     * No job, or a job using the dictionary already shown, leaves the view as it is. In auto-parse
     * mode the whole view is rebuilt; otherwise only the field changes and the trees keep their
     * old contents.
     */
    private void updateJob(Job job) {
        if( job == null ) return;
        if( this.dictionary == job.getDict() ) return;
        this.dictionary = job.getDict();
        if( job.isAutoParseMode() ) updateDictionary();
        validate();
        repaint();
    }

	public XjobHelpViewable getHelpView() {
		return this.reDescription;
	}

    public JPanel getDescription() {
		return this.pDescription;
	}
	
    public JPanel getDictionary() {
		return this.pDictionary;
	}
	
	public DictViewTabbedPane getDictViewTabbedPane() {
		return this.tpContents;
	}

    /**
     * While the drop-down draws the selected entry, its text is copied into the combo's tooltip,
     * so a long level name or path can be read by hovering.
     */
    private class LevelCellRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = -2566007467287998874L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,  boolean cellHasFocus) { 
			if (isSelected) //если название слишком длинное, то будет показывать всплывающую подсказку
				cBoxLevel.setToolTipText(value.toString());
			return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		}
    }

    /**
     * Runs on each combo action, including those fired by its own setSelectedItem calls. The busy
     * cursor is restored in the finally block on every path, the early returns included.
     */
    private class LevelActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            if( lock ) return;
            try{	
	    		Xjob.setBusyCursor();

            	String newLevel = cBoxLevel.getSelectedItem().toString();
                DtDictionary dict;
                // The translated from-file entry opens the chooser; any other entry is a level
                // name looked up in DictionariesManager.
                if(!newLevel.equals(Translator.translateJobEditor("FROM_FILE"))) {
                    dict = DictionariesManager.getInstance().getDictionary(newLevel);
                }
                else {
                    dict = loadDictionary();
                    if( dict != null ) newLevel = dict.getPath();
                }
                // Cancel or failure puts the combo back on the manager's current level, which has
                // not changed yet.
                if( dict == null ) {
                    cBoxLevel.setSelectedItem(DictionariesManager.getInstance().getCurrentLevel());
                    return;
                }

                // The chosen dictionary becomes the manager's current one before the job is
                // reparsed, so the reparse and later lookups see the new level.
                DictionariesManager.getInstance().setCurrentDictionary(dict);
                Job job = xjobModel.getCurrentJob();
                if( job == null ) {
                    updateDictionary();
                } else {
                    try {
                        // The job is re-recognized against the new dictionary; the result, not the
                        // old job, becomes current, which raises Current_Job_Changed and so
                        // updateJob.
                        job = xjobModel.recognizeAndAddJob(job, dict); //отработает корректно, если нет ошибки в процессе перепарсинга
                        if( job == null ) throw new JobException(Translator.translateJobEditor("CANNOT_CREATE_NEW_JOB"));
                        xjobModel.setCurrentJob(job);
                    }
                    catch(JobException | InfiniteLoopException exception) {
                        // A failed reparse only reverts the combo to the manager's current level;
                        // it shows no message here.
                        cBoxLevel.setSelectedItem(DictionariesManager.getInstance().getCurrentLevel()); // текущий dict
                    }
                }
            } finally {
	    		Xjob.setDefaultCursor();
            }
		}
        /**
         * showOpenDialog returns 0 for approve; cancel or error gives null. The dictionary is
         * loaded from the folder that holds the chosen dict.xml, and a DictException is shown in a
         * dialog before returning null.
         */
        DtDictionary loadDictionary() {
            if( 0 != fileChooser.showOpenDialog(XjobDictionaryView.this) ) return null;
                try {
                    return DictionariesManager.getInstance().getDictionary(new File(fileChooser.getSelectedFile().getParent()));
                }
                catch(DictException exception) {
                    JOptionPane.showMessageDialog(XjobDictionaryView.this,Translator.translateJobEditor("CANNOT_LOAD_THE_DICTIONARY") + ":\n" + exception.getMessage(), Translator.translateJobEditor("OPEN_DICTIONARY_ERROR"),JOptionPane.INFORMATION_MESSAGE);
                }
                return null;
        }
    }


    /**
     * Acts on key release, so holding a key down does not repeat the help request; the pressed key
     * decides QED help versus external help.
     */
    private class ModuleItemKeyListener extends KeyAdapter {
        public void keyReleased(KeyEvent e) {
            if( e.getKeyCode() == KeyEvent.VK_F1 || e.getKeyCode() == KeyEvent.VK_F4 ) {
                //F1 shows external help for the selected module/patch
                //F4 shows QED help
                if( e.getKeyCode() == KeyEvent.VK_F4 ) {
                    if(e.getSource() instanceof JTree) {
                        tryToViewHelp((JTree)e.getSource(), true);
                    }else if(e.getSource() instanceof JList){//list is not used yet
                        tryToViewHelp((JList)e.getSource());
                    }else if(e.getSource() instanceof JXTable){
                        tryToViewHelp((JXTable)e.getSource(), true);
                    }
                } else {
                    if(e.getSource() instanceof JTree) {
                        tryToViewHelp((JTree)e.getSource(), false);
                    }else if(e.getSource() instanceof JList){//list is not used yet
                        tryToViewHelp((JList)e.getSource());
                    }else if(e.getSource() instanceof JXTable){
                        tryToViewHelp((JXTable)e.getSource(), false);
                    }
                }
            }
        }
    }
    
    /**
     * Any click count of 2 or more asks for external help on the clicked component's selection, so
     * a triple click asks again.
     */
    private class ModuleItemMouseListener extends MouseAdapter{
        public void mouseClicked(MouseEvent e){
            if( e.getClickCount() < 2 ) return;
            if( e.getSource() instanceof JTree ) {
                tryToViewHelp((JTree)e.getSource(), false);
            }
            if( e.getSource() instanceof JList ) {
                tryToViewHelp((JList)e.getSource());
            }
            if( e.getSource() instanceof JXTable ) {
                tryToViewHelp((JXTable)e.getSource(), false);
            }
        }
    }
    
    /**
     * The node's text is its toString, or the module ID when the node wraps a NodeDataModule. For
     * the libraries tree, help shows only if the dictionary has a library by that name; in the
     * other trees, only 5-character IDs pass, so chapter titles of other lengths show nothing.
     */
    private class TreeModulesSelectionListener implements TreeSelectionListener {
        @SuppressWarnings("deprecation")
        public void valueChanged(TreeSelectionEvent e) {
            JTree tree = (JTree)e.getSource();
            if( tree.getSelectionPath() == null ) return;
            Object lastPathComponent = tree.getSelectionPath().getLastPathComponent();
            String nodeText = lastPathComponent.toString();
            if (lastPathComponent instanceof ModulesTreeNode) {
            	Object data = ((ModulesTreeNode)lastPathComponent).getData();
            	if (data instanceof NodeDataModule){
            		nodeText = ((NodeDataModule)data).getModule().getModuleID();
            	}
            }
            if( tree == tpContents.getLibrariesTree() ) {
                if( !dictionary.isLibraryExists(nodeText) ) return;
            } else if( nodeText.length() != 5 ) {
                return;
            }

            reDescription.viewDtModuleHelp(nodeText);
        }
    }

    /**
     * Shows help for the selected patch and mirrors the selection into the flow view of the
     * current job.
     */
    private class tablePatchesSelectionListener implements ListSelectionListener {

        private final JXTable table;
        tablePatchesSelectionListener(JXTable table){
            this.table = table;
        }

        public void valueChanged(ListSelectionEvent e) {
            // Adjusting events are skipped, so a drag across rows is handled once, when the
            // selection settles.
            if (selectionLock || e.getValueIsAdjusting())
                return;
            selectionLock = true;
            // Both a row and a column must be selected, which rules out the empty selection left
            // after a clear.
            if( table.getSelectedRow() != -1 && table.getSelectedColumn() != -1) {
                DtPatch patch = (DtPatch)table.getValueAt(table.getSelectedRow(), 1);
                reDescription.viewHelp(patch, dictionary);
                //select patch in flow
                List<JobPatch> patches = new ArrayList<JobPatch>();
                if(xjobModel.getCurrentJob() != null)
                    patches = xjobModel.getCurrentJob().getAllPatches();

                JobPatch findJobPatch = null;
                // Matches by DtPatch equality and takes the first job patch found; later
                // duplicates of the same patch are never selected.
                for (JobPatch p : patches){
                    if(p.getDtPatch() != null && p.getDtPatch().equals(patch)){
                        findJobPatch = p;
                        break;
                    }
                }
                if ( findJobPatch != null )
                    FlowOperations.selectInstruction(xjobModel.getCurrentJob(), findJobPatch);
                else
                    FlowOperations.clearSelection(xjobModel.getCurrentJob());
            }
            // Released on every path through the method, whether or not a row was selected.
            selectionLock = false;
        }
    }

    
    private class PatchMouseListener extends MouseAdapter{

        private final JXTable table;
        PatchMouseListener(JXTable table){
            this.table = table;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            int row = table.rowAtPoint(e.getPoint());
            int column = table.columnAtPoint(e.getPoint());
            if( row == -1 || column == -1)
                return;

            // The patch is read from the row under the pointer, which may differ from the selected
            // row.
            final DtPatch patch = (DtPatch)table.getValueAt(row, 1);
            // Middle click needs a current job: plain click inserts a new instruction at position
            // 0, Shift removes the job's copy of the patch, Ctrl replaces it with its inverse, and
            // Shift+Ctrl does both. Each case then commits an undo step.
            if (e.getButton() == MouseEvent.BUTTON2 && xjobModel.getCurrentJob() != null) {
                final JobPatch jb = new JobPatch(xjobModel.getCurrentDict(), patch, true);
                if( e.isShiftDown() || e.isControlDown() ) {
                    JobPatch findJobPatch = findJobPatch(patch);
                    if (e.isShiftDown())
                        FlowOperations.removeInstruction(xjobModel.getCurrentJob(), findJobPatch);
                    if (e.isControlDown())
                        FlowOperations.replacePatchWithInverse(findJobPatch);
                } else {
                    FlowOperations.insertInstruction(xjobModel.getCurrentJob(), jb, 0);
                }
                JobUndoManager.getInstance().commit(xjobModel.getCurrentJob(), FlowJobViewFactory.class);
            } else if (e.getButton() == MouseEvent.BUTTON1) {
                // Left click shows help for the patch under the pointer and leaves the flow alone.
                reDescription.viewHelp((DtPatch)table.getValueAt(row, 1), dictionary);
            } else if (e.getButton() == MouseEvent.BUTTON3 && xjobModel.getCurrentJob() != null) {
                JPopupMenu menu = new JPopupMenu();
                
                // The origin item is added only when PVRMod knows an origin, so its handler never
                // gets a patch without one.
                if(PVRMod.getOrigin(xjobModel.getCurrentJob(), patch) != null)
                menu.add(tpContents.getPopupItemComesFromPatches());
                
                final JobPatch jb = new JobPatch(xjobModel.getCurrentDict(), patch, true);
                JMenuItem addPatchItem = new JMenuItem(String.format(Translator.translateJobEditor("ADD_PATCH"), jb.getName()));
                addPatchItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        FlowOperations.insertInstruction(xjobModel.getCurrentJob(), jb, 0);
                    }
                });
                menu.add(addPatchItem);
                // The job's matching instruction is looked up when the menu opens, not when an
                // item is chosen.
                JobPatch findJobPatch = findJobPatch(patch);
                JMenuItem removePatchItem = new JMenuItem(String.format(Translator.translateJobEditor("REMOVE_PATCH"), jb.getName()));
                removePatchItem.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent e ){
                        FlowOperations.removeInstruction(xjobModel.getCurrentJob(), findJobPatch);
                    }
                });
                menu.add(removePatchItem);
                
                JMenuItem togglePatchItem = new JMenuItem(String.format(Translator.translateJobEditor("TOGGLE_PATCH"), jb.getName()));
                togglePatchItem.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent e ){
                        FlowOperations.replacePatchWithInverse(findJobPatch);
                    }
                });
                menu.add(togglePatchItem);
                JMenuItem choosePatchListItem = new JMenuItem(Translator.translateJobEditor("CHOOSE_PATCHES_LIST"));
                choosePatchListItem.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent e ){
                        usePatchList(false);
                    }
                });
                menu.add(choosePatchListItem);
                // The label shows the path of the default patch list that usePatchList(true) will
                // use.
                JMenuItem defaultPatchListItem = new JMenuItem(String.format(Translator.translateJobEditor("USE_DEFAULT_PATCH_LIST"), new GVTPatchList().getGVTPatchListFilePath()));
                defaultPatchListItem.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent e ){
                        usePatchList(true);
                    }
                });
                menu.add(defaultPatchListItem);
                menu.show(table, e.getPoint().x, e.getPoint().y);
            }
        }

        /**
         * Linear scan of the current job's patches that returns the first whose DtPatch equals the
         * given one, or null when none does; a current job must exist.
         */
        private JobPatch findJobPatch(final DtPatch patch) {
            List<JobPatch> patches = xjobModel.getCurrentJob().getAllPatches();
            JobPatch findJobPatch = null;
            for (JobPatch p : patches){
                if(p.getDtPatch() != null && p.getDtPatch().equals(patch)){
                    findJobPatch = p;
                    break;
                }
            }
            return findJobPatch;
        }
    }

    
    /**
     * One class serves as drag gesture and drag source listener for the four catalog components,
     * and as drop listener for the panel.
     */
    private class CatalogDragGestureListener implements DragGestureListener, DragSourceListener, DropTargetListener {

        /**
         * The alphabetical and chapters trees give module payloads, the libraries tree a library
         * payload, and the patch table a patch payload from its first selected row. Whenever no
         * payload results, no drag starts; otherwise the drag uses the payload's cursor image and
         * hotspot.
         */
        public void dragGestureRecognized(DragGestureEvent dge) {
            FlowTransferable transfer = null;
            if( dge.getComponent() != tpContents.getAlphabeticalTree()
                    && dge.getComponent() != tpContents.getChaptersTree() ) {
                if( dge.getComponent() == tpContents.getLibrariesTree() ) {
                    JTree tree = (JTree) dge.getComponent();
                    if (tree.getSelectionPath() == null) return;
                    if (tree.getSelectionPath().getLastPathComponent() == null) return;
                    Object lastPathComponent = tree.getSelectionPath().getLastPathComponent();
                    // The node's text serves as the library name unless the node wraps a module,
                    // in which case its module ID is used, as in the selection listener.
                    String libriName = tree.getSelectionPath().getLastPathComponent().toString();

                    if (lastPathComponent instanceof ModulesTreeNode){
                       Object data = ((ModulesTreeNode)lastPathComponent).getData();
                       if (data instanceof NodeDataModule){
                           libriName = ((NodeDataModule)data).getModule().getModuleID();
                       } 
                    }

                    transfer = createLibriTransferable(libriName);
                } else if( dge.getComponent() == tpContents.getPatchesList() ) {
                    DtPatch patch = (DtPatch)tpContents.getPatchesList().getValueAt(tpContents.getPatchesList().getSelectedRows()[0], 1);
                    // A patch for which isPatchUsed holds cannot be dragged.
                    if( patch == null || isPatchUsed(patch) ) return;
                    transfer = new FlowTransferable(patch, FlowTransferable.DT_PATCH, new ModuleCursorData("module cursor"));
                }
            } else {
                JTree tree = (JTree) dge.getComponent();
                if( tree.getSelectionPath() == null ) return;
                if( tree.getSelectionPath().getLastPathComponent() == null ) return;

                Object lastPathComponent = tree.getSelectionPath().getLastPathComponent();
                String nodeText = tree.getSelectionPath().getLastPathComponent().toString();

                if (lastPathComponent instanceof ModulesTreeNode){
                	Object data = ((ModulesTreeNode)lastPathComponent).getData();
                	if (data instanceof NodeDataModule){
                		nodeText = ((NodeDataModule)data).getModule().getModuleID();
                	} 
                }

                transfer = createModuleTransferable(nodeText);
            }
            if( transfer == null ) return;
            // This listener is also the drag source listener for the drag it starts.
            dge.startDrag(null, transfer.getCursorData().image.getImage(), transfer.getCursorData().hotSpot, transfer,
                              this);
        }

        public void dragDropEnd(DragSourceDropEvent dragSourceDropEvent) { }

        public void dragEnter(DragSourceDragEvent dragSourceDragEvent) {
            Transferable transfer = dragSourceDragEvent.getDragSourceContext().getTransferable();
            FlowTransferable flowTrans = FlowTransferable.tryToGetData(transfer);
            if(flowTrans == null ) return;
        }

        public void dragExit(DragSourceEvent dse) { }

        public void dragOver(DragSourceDragEvent dragSourceDragEvent) { }

        public void dropActionChanged(DragSourceDragEvent dragSourceDragEvent) {
            Transferable transfer = dragSourceDragEvent.getDragSourceContext().getTransferable();
            FlowTransferable flowTrans = FlowTransferable.tryToGetData(transfer);
            if(flowTrans == null ) return;
        }

        /**
         * True when being a default patch and being contained in the dictionary disagree. A
         * default patch that is contained gives false and can be dragged; a contained non-default
         * patch gives true and cannot.
         */
        private boolean isPatchUsed(DtPatch patch) {
            return (dictionary.getDefaultPatches().contains(patch) != dictionary.containsPatch(patch));
        }

        /**
         * Only 4- or 5-character IDs give a payload. IFTHN IDs get the ifthn cursor plus the
         * module cursor at index 1. The flavor starts as unknown and the module is loaded on a new
         * thread, so the payload is returned, and the drag can begin, before that thread finishes.
         */
        private FlowTransferable createModuleTransferable(final String moduleID) {
            if( moduleID.length() != 5 && moduleID.length() != 4 ) return null;
            FlowTransferable result;
            if(JobUtilities.isIFTHN(moduleID)) {
                result = new FlowTransferable(FlowTransferable.DT_MODULE_UNKNOWN, new ModuleCursorData("ifthn cursor"));
                result.putCursor(1, new ModuleCursorData("module cursor"));
            } else {
                result = new FlowTransferable(FlowTransferable.DT_MODULE_UNKNOWN, new ModuleCursorData("module cursor"));
            }
            new Thread( new GetDtModuleRunnable(moduleID, result) ).start();
            return result;
        }
        /**
         * The name READ gives a new-read payload with no module loaded; a library the dictionary
         * knows gives a library payload filled in by a background thread; any other name gives
         * null and no drag.
         */
        private FlowTransferable createLibriTransferable(String libriName) {
            FlowTransferable result = null;
            if(libriName.equals("READ")) {
                result = new FlowTransferable(FlowTransferable.NEW_READ, new ModuleCursorData("module cursor"));
            } else if (dictionary.isLibraryExists(libriName)) {
                result = new FlowTransferable(FlowTransferable.DT_LIBRARY, new ModuleCursorData("module cursor"));
                new Thread( new GetDtModuleRunnable(libriName, result) ).start();
            }
            return result;
        }
        /**
         * Loads the named module and sets the payload's flavor, then its data. An unknown module
         * leaves the flavor unknown and no data. A module in the libraries chapter is a library;
         * otherwise buffers on side 0 or 1 of its first option decide between the with-buffers and
         * without-buffers flavors.
         */
        class GetDtModuleRunnable implements Runnable {
            String moduleName;
            FlowTransferable transfer;
            GetDtModuleRunnable( String moduleName, FlowTransferable transfer ) {
                this.moduleName = moduleName;
                this.transfer = transfer;
            }
            public void run() {
            	DtModule dtModule = dictionary.getModule(moduleName);
                if( dtModule == null ) return;
                if( dtModule.getChapter() == dictionary.getLibrariesChapter() )
                    transfer.setFlavor(FlowTransferable.DT_LIBRARY);
                else {
                    try {
                        DtOption dtOption = dtModule.getOptions().get(0);
                        if( dtOption.hasBuffers(0) || dtOption.hasBuffers(1) )
                            transfer.setFlavor(FlowTransferable.DT_MODULE_WITH_BUFFERS);
                        else
                            transfer.setFlavor(FlowTransferable.DT_MODULE_WITHOUT_BUFFERS);
                    } catch (Exception exception) {
                        return;
                    }
                }
                // Data is set only after the flavor, so a payload that holds data always has its
                // final flavor.
                transfer.setData(dtModule);
            }
        }
        /**
         * The panel rejects every drag and drop, including drags that began in its own trees.
         */
        public void dragEnter(DropTargetDragEvent e) {
            e.rejectDrag();
        }

        public void dragExit(DropTargetEvent e) {
        }

        public void dragOver(DropTargetDragEvent e) {
            e.rejectDrag();
        }

        public void drop(DropTargetDropEvent e) {
            e.rejectDrop();
        }

        public void dropActionChanged(DropTargetDragEvent e) {
        }
    }
    
    /**
     * Uses the node's toString, not its module ID. Library nodes must be 2 characters and get the
     * LIB prefix, so AB becomes LIBAB; nodes in other trees must be 5 characters. The flag picks
     * QED help or external help, both resolved against the current dictionary.
     */
    private void tryToViewHelp(JTree tree, boolean qed) {
        if( tree.getSelectionPath() == null || tree.getSelectionPath().getLastPathComponent() == null ) return;
        String nodeText = tree.getSelectionPath().getLastPathComponent().toString();
        if( tree == tpContents.getLibrariesTree() ) {
            if( nodeText.length() != 2 ) return;
            nodeText = "LIB" + nodeText;
        } else if( nodeText.length() != 5 ) {
            return;
        }
        if( nodeText != null ) {
            if (qed)
                reDescription.viewQEDHelp(nodeText, dictionary);
            else
                reDescription.viewExternalHelp(nodeText, dictionary);
        }
    }
    /**
     * Only the patch table gives help: the patch in column 1 of the selected row goes to QED or
     * external help.
     */
    private void tryToViewHelp(JXTable table, boolean qed) {
        if(table.getSelectedRow() == -1) return;
        if(table == tpContents.getPatchesList()) {
            DtPatch patch = (DtPatch)table.getValueAt(table.getSelectedRow(), 1);
            if(patch != null)
                if(qed)
                    reDescription.viewQEDHelp(patch);
                else
                    reDescription.viewExternalHelp(patch);
        }
    }
	private void tryToViewHelp(JList list) {
        if( list.getSelectedValue() == null ) return;
	}

    /**
     * Only patched dictionaries have a patches chapter. This brings the chapters tree's patches
     * node in line with the chapter's module gists: the chapter is added if missing, absent
     * modules are added, and nodes whose IDs have no gist any more are removed.
     */
    private void updatePatchesChapter() {
        if( !(dictionary instanceof DtPatchedDictionary) ) return;
        DtPatchedDictionary patchedDict = (DtPatchedDictionary)dictionary;
        DtChapter patchesChapter = patchedDict.getPatchesChapter();
        boolean changed = false;
        TreeModel model = tpContents.getChaptersTree().getModel();

        // The chapter's name is passed as the child to find; an index below 0 means the tree lacks
        // the chapter.
        int chapterIndex = model.getIndexOfChild(model.getRoot(), patchesChapter.getName());
        
        if( chapterIndex < 0 && patchesChapter != null ){
            //If the chapter doesn't already exist, then add it
            tpContents.onChapterAdded(patchesChapter);
            changed = true;
        } 
        
        // Read again because adding the chapter may have created the node just now.
        chapterIndex = model.getIndexOfChild(model.getRoot(), patchesChapter.getName());
    
        Object patchesNode = model.getChild(model.getRoot(), chapterIndex);
        
        //If the corresponding DtModule doesn't already exist, then add it
        for( DtModuleGist moduleGist : patchesChapter.getModules() ) {
            if( model.getIndexOfChild(patchesNode, moduleGist.getModuleID()) < 0 ) {
                tpContents.onModuleAdded(patchesChapter, moduleGist.getModuleID(), moduleGist.getShortDesc() );
                changed = true;
            }
        }
        
        // Walks backwards so removing a child does not shift the indices still to be visited.
        for( int i = model.getChildCount(patchesNode) - 1; i >= 0; i-- ) {
            String moduleID = model.getChild(patchesNode, i).toString();
            if( patchesChapter.getModuleGist(moduleID) == null ) {
                tpContents.onModuleRemoved(patchesChapter, moduleID );
                changed = true;
            }
        }            
        
        // When nothing changed, the tree's current selection is kept.
        if( !changed ) return;
        
        TreePath path = new TreePath(new Object[]{ model.getRoot(), patchesNode });
        tpContents.getChaptersTree().setSelectionPath(path);
        
        if( model.getChildCount(patchesNode) > 0 ) {
            Object lastNode = model.getChild(patchesNode, model.getChildCount(patchesNode) - 1);
            path = new TreePath( new Object[]{ model.getRoot(), patchesNode, lastNode });
        }
              
    }
    
/**
 * def false asks the user for a patch-list file, which must exist and be readable; def true uses
 * the default GVT list path. Each selected patch-list instruction in the current job, or the only
 * one if there is just one, is replaced by a new instruction at position 0, with an undo commit
 * per replacement. With no such instruction, one is inserted and committed.
 */
private void usePatchList(boolean def) {
		
		String location;		

		// если def = true то берем список заплат по умолчанию
		if (!def) {
			JFileChooser fc = new JFileChooser();
			int returnVal = fc.showOpenDialog(tpContents);
			fc.setDialogTitle(Translator.translateJobEditor("CHOOSE_PATCHES_LIST"));
			
			if (returnVal != JFileChooser.APPROVE_OPTION) return;
			
			location = fc.getSelectedFile().toString();
			
			File patchListFile = new File(location);
			
			if (!patchListFile.exists() || !patchListFile.canRead()) return;
		} else {			
			GVTPatchList gvtPatchList = new GVTPatchList();
			location = gvtPatchList.getGVTPatchListFilePath();
		}

		Set<JobPatchList> jobPatchLists = xjobModel.getCurrentJob().getPatcheList();
		
		// если есть инструкции использования списков заплат
		if (jobPatchLists !=null && jobPatchLists.size() !=0 ) {
			for (JobPatchList plist : jobPatchLists) {
				// With two lists of which only the second is selected, only the second is
				// replaced; a single list is replaced whether or not it is selected.
				if (plist.isSelected() || jobPatchLists.size() ==1){					
				FlowOperations.removeInstruction(xjobModel.getCurrentJob(), plist);
				FlowOperations.insertInstruction(xjobModel.getCurrentJob(), new JobPatchList(this.dictionary, location), 0);
				JobUndoManager.getInstance().commit(xjobModel.getCurrentJob(), FlowJobViewFactory.class);
				}
			}
		} else  {
			FlowOperations.insertInstruction(xjobModel.getCurrentJob(), new JobPatchList(this.dictionary, location), 0);
			JobUndoManager.getInstance().commit(xjobModel.getCurrentJob(), FlowJobViewFactory.class);			
		}

		
	}

    /**
     * Selects in the patch table the first row whose patch equals the job patch's DtPatch. An
     * empty table or a job patch with no DtPatch changes nothing.
     */
    public void selectPatch(JobPatch patch) {
        TableModel patchesList = tpContents.getPatchesList().getModel();
        DtPatch p = patch.getDtPatch();
        if(patchesList.getRowCount() == 0 || p == null)
            return;
        DtPatch firstProperPatch = null;
        int firstId = 0;
        for(int i = 0; i < patchesList.getRowCount(); i++){
            DtPatch dtPatch = (DtPatch)patchesList.getValueAt(i, 1);
            if(dtPatch.equals(p)){
                firstProperPatch = dtPatch;
                // Rows are searched in model order, but selection works on view indices; if
                // sorting shows model row 3 at view row 0, row 0 is selected.
                firstId = tpContents.getPatchesList().convertRowIndexToView(i);
                break;
            }
        }
        if(firstProperPatch != null){
            // This fires tablePatchesSelectionListener, which shows help for the patch and selects
            // its instruction in the flow.
            tpContents.getPatchesList().getSelectionModel().setSelectionInterval(firstId, firstId);
        	tpContents.getPatchesList().scrollRowToVisible(firstId);
        }
        return;
    }

    /**
     * Rebuilds the combo and trees from the model's current dictionary. With no dictionary, the
     * level comes from DictionariesManager.detectLevel; a user-patched dictionary is labelled by
     * its path, like a dictionary loaded from a file.
     */
    private void updateDictionary() {
        dictionary = xjobModel.getCurrentDict();
        String level = dictionary != null ? dictionary.getLevel() : DictionariesManager.detectLevel();
        if( dictionary instanceof DtPatchedUserDictionary ) level = dictionary.getPath();
        // Set before the combo is touched so the action events its changes fire do not trigger a
        // reload.
        lock = true;
        
        
        Set<String> levelsSet = DictionariesManager.getInstance().getLevels();
        final String[] levels = levelsSet.toArray(new String[0]);
        
        // Place "none" as first
        Arrays.sort(levels);
        int undefLevelIndex = -1;
        for(int i = 0; i < levels.length; i++ ) if( levels[i].equals("none")) undefLevelIndex = i;
        
        if( undefLevelIndex != -1 ) {
        	for(int i = undefLevelIndex; i > 0 ; i-- ) levels[i] = levels[i-1];
        	levels[0] = "none";
        }
        
        
        DefaultComboBoxModel<String> defModel = new DefaultComboBoxModel<String>(levels);
        // The from-file entry is always last, after the sorted levels.
        defModel.addElement(Translator.translateJobEditor("FROM_FILE")); 
        this.cBoxLevel.setModel(defModel);
        // A non-editable JComboBox ignores items not in its list, so the manager's current level
        // chosen here stays selected when the next call's level, such as a path, is not listed.
        cBoxLevel.setSelectedItem(DictionariesManager.getInstance().getCurrentLevel());
        cBoxLevel.setSelectedItem(level);
        // The trees are refilled before the job filter is applied, so the filter acts on the new
        // dictionary's contents.
        tpContents.updateDict(dictionary, true);
        if( xjobModel.getCurrentJob() != null ) {
            tpContents.filterAccording2Job(xjobModel.getCurrentJob().getModuleNames(),PVRMod.getPVRModPatchesStr(xjobModel.getCurrentJob()), !tpContents.getFilterJobPatch().isSelected(), 
            		tpContents.getProdJobPatch().isSelected(), tpContents.getGeovJobPatch().isSelected());
        }
        tpContents.updateCategoriesTree();
        this.lock = false;
    }
}
