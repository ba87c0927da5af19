/*
 * Swing tabbed pane that shows one dictionary at a time as three module trees (by category,
 * alphabetical and libraries) and, for patched dictionaries, a patch table. updateDict either
 * builds the base tree and table models or restores them from a per-dictionary cache keyed by a
 * hash of chapter names and module IDs. Each tab keeps its own name and content filter strings in
 * fields. Typing in the shared filter fields wraps the base model in a filtered model, which the
 * tree then shows fully expanded, and switching tabs reloads the shared fields from the new tab's
 * strings. Outside edit events reach the trees' current models through the on* methods, and a
 * model listener rebuilds the trees when module naming changes.
 */
package ru.dorroria.dict;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Filter;
import org.jdesktop.swingx.decorator.FilterPipeline;
import org.jdesktop.swingx.decorator.PatternFilter;
import org.jdesktop.swingx.table.ColumnHeaderRenderer;

import ru.dorroria.gui.resources.JobEditorResourceManager;
import ru.dorroria.util.NameAndContentMatchFilter;
import ru.dorroria.util.NameMatchFilter;
import ru.dorroria.util.ShortDescriptionMatchFilter;
import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.main.XjobModelEvent;
import ru.dorroria.xjob.main.XjobModelListener;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.telbeza.utils.Translator;

public class DictViewTabbedPane extends JTabbedPane {

	/**
	 * Italic bold marks patches that the dictionary reports as coming from a PVR mod in the
	 * patch-name column; plain bold marks all other patches.
	 */
	private static final Font DEFAULT_PATCH_FONT = new Font("Dialog", Font.BOLD | Font.ITALIC, 12);
	private static final Font USUAL_PATCH_FONT = new Font("Dialog", Font.BOLD, 12);
	/**
	 * Patches the dictionary reports as used are drawn blue; unused ones take the look-and-feel
	 * label colour, which is read once when the class loads.
	 */
	private static final Color USED_PATCH_FOREGROUND = Color.BLUE;
	private static final Color UNUSED_PATCH_FOREGROUND = UIManager.getColor("Label.foreground");
	private static final Color SELECTED_MODULE_BACKGROUND = UIManager.getColor("Tree.selectionBackground");

	/**
	 * Translated once at class load. The tab-title comparisons below depend on these equalling the
	 * titles set by the constructor and updateDict, which use the same translation keys.
	 */
	public static String ALPHABETICAL_NAME = Translator.translateJobEditor("ALPHABETICAL");
	public static String CATEGORIES_NAME = Translator.translateJobEditor("CATEGORIES");
	public final static String PATCHES_NAME = Translator.translateJobEditor("PATCHES");
	public static String LIBRARIES_NAME = Translator.translateJobEditor("LIBRARIES");

	/**
	 * Checkbox states are read on each patch-table re-filter. While the first is unchecked, every
	 * patch passes the job filter. The second keeps only names that match the production pattern,
	 * and the third keeps only the job's PVR patch names.
	 */
	private final JCheckBox jcJobFilterPatches = new JCheckBox(Translator.translateJobEditor("FILTER_ACCORDING_TO_CURRENT_JOB"));
	private final JCheckBox jcJobProdPatches = new JCheckBox(Translator.translateJobEditor("SHOW_ONLY_PRODUCTION_PATCHES"));
	private final JCheckBox jcJobGeoModPatches = new JCheckBox(Translator.translateJobEditor("SHOW_ONLY_GEOVATION_MOD"));
	private final JButton jbJobFilterPatches = new JButton(JobEditorResourceManager.RELOAD_ICON_16);
	
	JPopupMenu popupMenuPatches = new JPopupMenu();

	/**
	 * Created lazily by createNameFilterField and createNameFilterLabel; while they are null, the
	 * helpers that update them return early.
	 */
	JLabel lNameFilter = null;
	JTextField eNameFilter = null;

	private final JLabel lKeywordsSearch = new JLabel(Translator.translateJobEditor("CONTENT_SEARCH") + ":");
	
	/**
	 * Created lazily by createKeywordsSearchField; updateContentFilterField does nothing while it
	 * is null.
	 */
	JTextField contentFilter = null;

	/**
	 * Per-tab name filter text, where null or empty means no filter. sModulesFilter belongs to the
	 * patches tab and is matched against the module-names column, not the patch names.
	 */
	String sCategoriesFilter = null;
	String sLibrariesFilter = null;
	String sAlphabeticalFilter = null;
	String sModulesFilter = null;
	
	/**
	 * Per-tab content filter text. Only the categories and alphabetical tree updates use it,
	 * matching it against short descriptions.
	 */
	String sCategoriesContentFilter = null;
	String sLibrariesContentFilter = null;
	String sAlphabeticalContentFilter = null;
	String sModulesContentFilter = null;
	
	/**
	 * Unfiltered base models for the current dictionary. Filtered views are new models that wrap
	 * these, so the bases survive filter changes and are what snapshots store.
	 */
	CategoriesModulesTreeModel tmCategories = null;
	AlphabeticalModulesTreeModel tmLibraries = null;
	AlphabeticalModulesTreeModel tmAlphabetical = null;

	/**
	 * Model over oPatches, which it holds by reference; null until a patched dictionary is loaded.
	 */
	private PatchTableModel tmPatches = null;
	private List<DtPatch> oPatches = null;

	private final JTree trAlphabetical = new JTree();
	private final JTree trCategories = new JTree();
	private final JTree trLibraries = new JTree();
	private final JXTable jListPatches = new JXTable();

	private final JPanel patchPane = new JPanel();

	private DtDictionary dictionary;
	/**
	 * Cached views per dictionary, keyed by getCode; the map is created on the first
	 * storeCurrentView that has a dictionary to store.
	 */
	private Map<Integer, DictViewSnapshot> dictViewMap;
	/**
	 * Created lazily by updatePatchesList without job data, or replaced by filterAccording2Job.
	 * Later re-filters reuse whichever instance is current, including its job modules and patches.
	 */
	private TableFilter patchTableFilter;

    private final JMenuItem comesFromItem;

    /**
     * Its field initializers capture the base models that are current at construction.
     * storeCurrentView builds one just before the pane moves to another dictionary.
     */
    class DictViewSnapshot {
		TreeModel modelAlphabetical = tmAlphabetical;
		TreeModel modelCategories = tmCategories;
		TreeModel modelLibraries = tmLibraries;
		javax.swing.table.TableModel modelPatches = tmPatches;

		/**
		 * Puts the captured models back and re-applies the current filter strings. The snapshot
		 * does not store those strings, so a restored view shows the filters typed last. Column
		 * widths are set again because setModel rebuilds the table's columns.
		 */
		void restore() {
			tmAlphabetical = (AlphabeticalModulesTreeModel)modelAlphabetical;
			updateAlphabeticalTree();
			tmCategories = (CategoriesModulesTreeModel)modelCategories;
			updateCategoriesTree();
			tmLibraries = (AlphabeticalModulesTreeModel)modelLibraries;
			updateLibrariesTree();
			
			tmPatches = (PatchTableModel)modelPatches;
			jListPatches.setModel(tmPatches);
			for(int i=0; i<tmPatches.getColumnCount(); i++) {
				TableColumn column = jListPatches.getColumnModel().getColumn(i);
				column.setPreferredWidth(tmPatches.getColumnSize(i));
			}
		}
	}

	/**
	 * Builds the three tree tabs in the order categories, alphabetical, libraries. The patches tab
	 * is added later, and only by updateDict for patched dictionaries. The trees have no
	 * dictionary models until updateDict runs.
	 */
	public DictViewTabbedPane() {
		super();
		
		trAlphabetical.setFont(new Font("Dialog", Font.PLAIN, 12));
		trAlphabetical.setRootVisible(false);
		trAlphabetical.setBorder(null);
		trAlphabetical.setShowsRootHandles(true);
		trAlphabetical.setToggleClickCount(1);		
		
		trCategories.setFont(new Font("Dialog", Font.PLAIN, 12));
		trCategories.setRootVisible(false);
		trCategories.setBorder(null);
		trCategories.setShowsRootHandles(true);
		trCategories.setToggleClickCount(1);
		
		trLibraries.setRootVisible(false);
		trLibraries.setBorder(null);
		trLibraries.setShowsRootHandles(true);
		trLibraries.setToggleClickCount(1);
		
		jListPatches.setBorder(null);
		((ColumnHeaderRenderer) jListPatches.getTableHeader().getDefaultRenderer()).setHorizontalAlignment(SwingConstants.LEFT);
		jListPatches.setShowHorizontalLines(true);
		jListPatches.setShowVerticalLines(true);
		jListPatches.setSortable(true);
		jListPatches.setEditable(false);
		jListPatches.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		jcJobFilterPatches.setAlignmentX(JCheckBox.CENTER_ALIGNMENT);
		jcJobProdPatches.setAlignmentX(JCheckBox.CENTER_ALIGNMENT);
		jcJobGeoModPatches.setAlignmentX(JCheckBox.CENTER_ALIGNMENT);

		JPanel chBPane = new JPanel();
		chBPane.setLayout(new BoxLayout(chBPane,BoxLayout.Y_AXIS));
		chBPane.add(jcJobFilterPatches);
		chBPane.add(jcJobProdPatches);
		chBPane.add(jcJobGeoModPatches);
		Border bd = BorderFactory.createEtchedBorder();
		jbJobFilterPatches.setBorder(bd);
		jbJobFilterPatches.setToolTipText(Translator.translateJobEditor("REFRESH_PATCH_LIST"));

		JPanel filterPane = new JPanel();
		filterPane.setLayout(new BoxLayout(filterPane,BoxLayout.X_AXIS));
		filterPane.add(chBPane);
		filterPane.add(jbJobFilterPatches);

		comesFromItem = new JMenuItem(Translator.translateJobEditor("COMES_FROM"));
		popupMenuPatches.add(comesFromItem);

		JScrollPane scAlphabetical = new JScrollPane(trAlphabetical);
		scAlphabetical.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scAlphabetical.setBorder(null);

		JScrollPane scCategories = new JScrollPane(trCategories);
		scCategories.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scCategories.setBorder(null);

		JScrollPane scLibraries = new JScrollPane(trLibraries);
		scLibraries.setViewportView(trLibraries);
		scLibraries.setBorder(null);

		JScrollPane scPatches = new JScrollPane(jListPatches);
		scPatches.setViewportView(jListPatches);
		scPatches.getViewport().setBackground(jListPatches.getBackground());  

		patchPane.setLayout(new BoxLayout(patchPane,BoxLayout.Y_AXIS));
		patchPane.add(filterPane);
		patchPane.add(scPatches);

		this.add(scCategories, Translator.translateJobEditor("CATEGORIES"));
		this.add(scAlphabetical, Translator.translateJobEditor("ALPHABETICAL"));
		this.add(scLibraries, Translator.translateJobEditor("LIBRARIES"));

		// Registered after the tabs are added, so inserting them fires no change to this listener.
		addChangeListener(new TabbedPaneChangeListener());

		trLibraries.setCellRenderer(new LibriTreeRenderer());
		trAlphabetical.setCellRenderer(new ModuleTreeRenderer());
		trCategories.setCellRenderer(new ModuleTreeRenderer());

		// On a ModuleNaming change, the alphabetical and libraries base models are rebuilt in
		// place while their trees are detached. All three trees then get their filters re-applied
		// and their UI refreshed. The categories base model is re-filtered but not rebuilt. This
		// assumes updateDict has already set the base models.
		XjobModel.getCreatedInstance().addListener(new XjobModelListener() {
			public void xjobModelActionPerformed(XjobModelEvent anEvtModel) {
				if (anEvtModel.getData() instanceof XjobPropertyType && anEvtModel.getData() == XjobPropertyType.ModuleNaming) {
					trAlphabetical.setModel(null);
					tmAlphabetical.constructTree();
					
					trLibraries.setModel(null);
					tmLibraries.constructTree();
					
					updateAlphabeticalTree();
					updateLibrariesTree();
					updateCategoriesTree();
		
					trCategories.updateUI();					
					trAlphabetical.updateUI();
					trLibraries.updateUI();
				}
			}
		});
	}

	public DictViewTabbedPane(DtDictionary dict, boolean showRead) {
		this();
		updateDict(dict, showRead);
	}

	/**
	 * Ignores null and a dictionary equal to the current one. Otherwise it caches the outgoing
	 * view, then either restores the incoming view from the cache when its code matches or builds
	 * it fresh. The selected tab index is saved first and set again at the end.
	 */
	public void updateDict(DtDictionary dict, boolean showRead) {
		if(dict == null) return;

		if(dict.equals(dictionary))
			return;

		// Must run before dictionary is replaced, because storeCurrentView keys the snapshot by
		// the outgoing dictionary.
		storeCurrentView();
		dictionary = dict;
		
		int tab_selected = getSelectedIndex();
		
		int dictCode = getCode(dict);
		// Dictionaries whose chapter names and module IDs produce the same code share one cache
		// entry, so storing one overwrites the other's view.
		DictViewSnapshot snapshot = ((dictViewMap == null) ? null : dictViewMap.get(dictCode));
		if(snapshot != null)
			snapshot.restore();
		else {
			tmAlphabetical = new AlphabeticalModulesTreeModel(dictionary, false,false);
			updateAlphabeticalTree();
			tmCategories = new CategoriesModulesTreeModel(dictionary);
			updateCategoriesTree();
			tmLibraries = new AlphabeticalModulesTreeModel(dictionary, true, showRead);
			updateLibrariesTree();
			
			// Only patched dictionaries get a table. The model holds this new ArrayList, not the
			// collection the dictionary returned.
			if(dict instanceof DtPatchedDictionary) {
				oPatches = new ArrayList<DtPatch>(dict.getPossiblePatches());
				tmPatches = new PatchTableModel(oPatches);
				jListPatches.setModel(tmPatches);
				jListPatches.setAutoResizeMode(JXTable.AUTO_RESIZE_OFF);
				// If patchPane is already a tab, JTabbedPane removes that tab before inserting it
				// again, so repeated loads keep a single patches tab.
				this.addTab(Translator.translateJobEditor("PATCHES"), patchPane);
				jListPatches.setDefaultRenderer(Object.class, new PatchTableRenderer());
				jListPatches.setRowSorter(new PatchTableRowSorter(tmPatches, jListPatches));
				// Sorts by the patch-name column through the selection-keeping sorter set just
				// above.
				jListPatches.getRowSorter().toggleSortOrder(1);

				for(int i=0; i<tmPatches.getColumnCount(); i++) {
					TableColumn column = jListPatches.getColumnModel().getColumn(i);
					column.setPreferredWidth(tmPatches.getColumnSize(i));
				}
			}
		}
		setSelectedIndex(tab_selected);
		validate();
		repaint();
	}

	/**
	 * Replaces the table model only when the refreshed list is non-empty; an empty result leaves
	 * the previous rows on screen. Non-patched dictionaries change nothing except re-selecting the
	 * current tab.
	 */
	public void updatePatches(DtDictionary dict) {
		int tab_selected = getSelectedIndex();
		if(dict instanceof DtPatchedDictionary) {
			oPatches = new ArrayList<DtPatch>(dict.getPossiblePatches());
			if(!oPatches.isEmpty()) {
				tmPatches = new PatchTableModel(oPatches);
				jListPatches.setModel(tmPatches);
				for(int i=0; i<tmPatches.getColumnCount(); i++) {
					TableColumn column = jListPatches.getColumnModel().getColumn(i);
					column.setPreferredWidth(tmPatches.getColumnSize(i));
				}
			}
		}
		setSelectedIndex(tab_selected);
		validate();
		repaint();
	}

	/**
	 * Returns the categories tree, whose root children are treated as chapters elsewhere in this
	 * class.
	 */
	public JTree getChaptersTree() {
		return trCategories;
	}
	
	public JTree getAlphabeticalTree() {
		return trAlphabetical;
	}
	
	public JTree getLibrariesTree() {
		return trLibraries;
	}
	
	public JXTable getPatchesList() {
		return jListPatches;
	}

	public JCheckBox getFilterJobPatch() {
		return jcJobFilterPatches;
	}

	public JCheckBox getProdJobPatch() {
		return jcJobProdPatches;
	}

	public JCheckBox getGeovJobPatch() {
		return jcJobGeoModPatches;
	}

	public JPopupMenu getPopupPatches() {
		return popupMenuPatches;
	}

    public JMenuItem getPopupItemComesFromPatches() {
        return comesFromItem;
    }

	public JButton getFilterJobRefresh() {
		return jbJobFilterPatches;
	}

	/**
	 * Exact title match; returns the child component at the first matching index, or null when no
	 * tab has that title.
	 */
	public Component getTab(String title) {
		for(int i =0; i<getTabCount();i++)
			if(getTitleAt(i).equals(title)) return getComponent(i); 
		return null;
	}

	/**
	 * Removes only the first tab with that title; no match does nothing.
	 */
	public void removeTab(String title) {
		for(int i =0; i<getTabCount();i++)
			if(getTitleAt(i).equals(title))	{
				remove(i);
				return; 
			}
	}

	/**
	 * Selects every matching tab in turn, so with duplicate titles the last match ends up
	 * selected. With no match, the selection is left as it was.
	 */
	public void setSelectedTab(String title) {
		for(int i =0; i<getTabCount();i++)
			if(getTitleAt(i).equals(title)) setSelectedIndex(i); 
	}

	/**
	 * Needs a selected tab: with none, getSelectedIndex is -1 and getTitleAt throws.
	 */
	public String getSelectedTab() {
		return getTitleAt(getSelectedIndex());
	}

	/**
	 * Returns the same field on every call. The change listener swaps its text per tab, and each
	 * edit re-filters the selected tab.
	 */
	public JTextField createNameFilterField() {
		if(eNameFilter == null) {
			eNameFilter = new NameFilterTextField();
		}
		return eNameFilter;
	}

	/**
	 * Creates the label once and sets its text for the current tab straight away; later tab
	 * changes keep it in step.
	 */
	public JLabel createNameFilterLabel() {
		if(lNameFilter == null) {
			lNameFilter = new JLabel();
			updateNameFilterLabel();
		}
		return lNameFilter;
	}
	
	/**
	 * The method creates the field for setting the values where module descriptions should be searched 
	 * @return - the content search field
	 */
	public JTextField createKeywordsSearchField() {
		// Created once. Key presses and releases in it trigger re-filtering, but setting its text
		// from code does not, because it listens to keys and not to its document.
		if(contentFilter == null) {
			contentFilter = new KeywordsSearchField();
		}
		return contentFilter;
	}
	
	/**
	 * The method returns the label for the content search field
	 * @return - the content search label
	 */
	public JLabel createKeywordSearchLabel() {
		// Its visibility is switched together with the content field by updateContentFilterField.
		return lKeywordsSearch;
	}

	/**
	 * Forwards to the model the categories tree currently shows. While a filter is set, that is a
	 * filtered wrapper rather than tmCategories. The cast assumes the tree always holds a
	 * CategoriesModulesTreeModel.
	 */
	public void onStructureChanged(DtChapter chapter) {
		((CategoriesModulesTreeModel)trCategories.getModel()).onStructureChanged(chapter);
	}

	/**
	 * Module events go to the categories and alphabetical trees only; the libraries tree gets
	 * library events through the onLibrary* methods.
	 */
	public void onModuleAdded(DtModule module) {
		((CategoriesModulesTreeModel)trCategories.getModel()).onModuleAdded(module);
		((AlphabeticalModulesTreeModel)trAlphabetical.getModel()).onModuleAdded(module);
	}

	/**
	 * The chapter is looked up in the current dictionary by the gist's module ID before
	 * forwarding.
	 */
	public void onModuleAdded(DtModuleGist module) {
		((CategoriesModulesTreeModel)trCategories.getModel()).onModuleAdded(dictionary.getChapterOfModule(module.getModuleID()), module.getModuleID(), module.getShortDesc());
		((AlphabeticalModulesTreeModel)trAlphabetical.getModel()).onModuleAdded(module.getModuleID());
	}

	public void onModuleAdded(DtChapter chapter, String moduleID, String shortDescription) {
		((CategoriesModulesTreeModel)trCategories.getModel()).onModuleAdded(chapter, moduleID, shortDescription);
		((AlphabeticalModulesTreeModel)trAlphabetical.getModel()).onModuleAdded(moduleID);
	}
	
	public void onModuleRemoved(DtModule module) {
		((CategoriesModulesTreeModel)trCategories.getModel()).onModuleRemoved(module);
		((AlphabeticalModulesTreeModel)trAlphabetical.getModel()).onModuleRemoved(module);
	}

	public void onModuleRemoved(DtModuleGist module) {
		((CategoriesModulesTreeModel)trCategories.getModel()).onModuleRemoved(dictionary.getChapterOfModule(module.getModuleID()), module.getModuleID());
		((AlphabeticalModulesTreeModel)trAlphabetical.getModel()).onModuleRemoved(module.getModuleID());
	}

	public void onModuleRemoved(DtChapter chapter, String moduleID) {
		((CategoriesModulesTreeModel)trCategories.getModel()).onModuleRemoved(chapter, moduleID);
		((AlphabeticalModulesTreeModel)trAlphabetical.getModel()).onModuleRemoved(moduleID);
	}

	public void onModuleRenamed(DtModule module, String oldName) {
		((CategoriesModulesTreeModel)trCategories.getModel()).onModuleRenamed(module, oldName);
		((AlphabeticalModulesTreeModel)trAlphabetical.getModel()).onModuleRenamed(module, oldName);
	}

	/**
	 * Library changes reach only the libraries tree's current model, filtered or not.
	 */
	public void onLibraryAdded(DtModule dtLibri) {
		((AlphabeticalModulesTreeModel)trLibraries.getModel()).onLibraryAdded(dtLibri);
	}

	public void onLibraryRemoved(DtModule dtLibri) {
		((AlphabeticalModulesTreeModel)trLibraries.getModel()).onLibraryRemoved(dtLibri);
	}

	public void onLibraryRenamed(DtModule dtLibri, String oldName) {
		((AlphabeticalModulesTreeModel)trLibraries.getModel()).onLibraryRenamed(dtLibri, oldName);
	}

	public void onChapterAdded(DtChapter chapter) {
		((CategoriesModulesTreeModel)trCategories.getModel()).onChapterAdded(chapter);
	}

	public void onChapterRemoved(DtChapter chapter) {
		((CategoriesModulesTreeModel)trCategories.getModel()).onChapterRemoved(chapter);
	}

	public void onChapterRenamed(DtChapter chapter, String oldName) {
		((CategoriesModulesTreeModel)trCategories.getModel()).onChapterRenamed(chapter, oldName);
	}
	
	/**
	 * Folds each chapter name, then that chapter's module IDs, into one running int. The code
	 * therefore depends on these names and their order but on nothing else in the dictionary. A
	 * dictionary with no chapters gives 0.
	 */
	private static int getCode(DtDictionary dict) {
		int result = 0;
		for(DtChapter chapter : dict.getChapters()) {
			result = codeString(result, chapter.getName());
			for (DtModuleGist moduleGist : chapter.getModules()) {
				result = codeString(result, moduleGist.getModuleID());
			}
		}
		return result;
	}
	/**
	 * For each character, add its code, then rotate the 32-bit value left by the character code
	 * mod 32; int overflow wraps. Example starting from 0 with text "A": 0+65=65, shift 65%32=1,
	 * (65>>>31)+(65<<1)=0+130=130.
	 */
	private static int codeString(int code, String text) {
		for (int i = 0; i < text.length(); i++) {
            code += (int)text.charAt(i); 
            int shift = (int)text.charAt(i) % 32;
            code = (code >>> (32 - shift)) + (code << shift);
        } 		
		return code;
	}

	/**
	 * Does nothing before the first dictionary. Each call builds a new snapshot, so the entry for
	 * the current code holds the latest base models.
	 */
	private void storeCurrentView() {
		if(dictionary == null)
			return;
		
		DictViewSnapshot snapshot = new DictViewSnapshot();
		if(dictViewMap == null)
			dictViewMap = new HashMap<Integer, DictViewSnapshot>();

		int dictCode = getCode(dictionary);
		dictViewMap.put(dictCode, snapshot);
	}

	/**
	 * Label wording follows the selected tab: patches and libraries have their own text, and every
	 * other tab reads as a module filter.
	 */
	private void updateNameFilterLabel() {
		if(lNameFilter == null) return;
		if(getTitleAt(getSelectedIndex()).equals(PATCHES_NAME)) {
			lNameFilter.setText(Translator.translateJobEditor("PATCHES_FILTER") + ":");
		}
		else if(getTitleAt(getSelectedIndex()).equals(LIBRARIES_NAME)) {
			lNameFilter.setText(Translator.translateJobEditor("LIBRI_FILTER") + ":");
		}
		else {
			lNameFilter.setText(Translator.translateJobEditor("MODULE_FILTER") + ":");
		}
	}

	/**
	 * Loads the selected tab's stored name filter into the shared field, showing null as empty.
	 * Setting the text fires the field's document listener, so updateNameFilters writes the value
	 * back into the same tab's strings and rebuilds that view.
	 */
	private void updateNameFilterField() {
		String result = null;
		if(eNameFilter == null)
			return;
		
		if(getTitleAt(getSelectedIndex()).equals(CATEGORIES_NAME))
			result = sCategoriesFilter;
		else if(getTitleAt(getSelectedIndex()).equals(LIBRARIES_NAME))
			result = sLibrariesFilter;
		else if(getTitleAt(getSelectedIndex()).equals(ALPHABETICAL_NAME))
			result = sAlphabeticalFilter;
		else if(getTitleAt(getSelectedIndex()).equals(PATCHES_NAME))
			result = sModulesFilter;
		
		if(result == null)
			eNameFilter.setText("");
		else
			eNameFilter.setText(result);
	}
	
	/**
	 * The change listener calls this before updateNameFilterField. That way, when the name field's
	 * document events run updateNameFilters, the content field already holds the new tab's text.
	 * The content search is visible only on the categories and alphabetical tabs.
	 */
	private void updateContentFilterField() {
		String result = null;
		if(contentFilter == null)
			return;
		
		if(getTitleAt(getSelectedIndex()).equals(CATEGORIES_NAME)) {
			result = sCategoriesContentFilter;
			contentFilter.setVisible(true);
			lKeywordsSearch.setVisible(true);
		}
		else if(getTitleAt(getSelectedIndex()).equals(LIBRARIES_NAME)) {
			result = sLibrariesContentFilter;
			contentFilter.setVisible(false);
			lKeywordsSearch.setVisible(false);
		}
		else if(getTitleAt(getSelectedIndex()).equals(ALPHABETICAL_NAME)) {
			result = sAlphabeticalContentFilter;
			contentFilter.setVisible(true);
			lKeywordsSearch.setVisible(true);
		}
		else if(getTitleAt(getSelectedIndex()).equals(PATCHES_NAME)) {
			result = sModulesContentFilter;
			contentFilter.setVisible(false);
			lKeywordsSearch.setVisible(false);
		}
		
		if(result == null)
			contentFilter.setText("");
		else
			contentFilter.setText(result);
	}

	/**
	 * Copies both shared fields into the selected tab's stored strings and rebuilds only that
	 * tab's view. Both fields must already exist. Title matching here ignores case.
	 */
	private void updateNameFilters() {
		String result = eNameFilter.getText();
		String contentResult = contentFilter.getText();
		String currentTabTitle = getTitleAt(getSelectedIndex());
		if(currentTabTitle.equalsIgnoreCase(CATEGORIES_NAME)) {
			sCategoriesFilter = result;
			sCategoriesContentFilter = contentResult;
			updateCategoriesTree();
		}

		else if(currentTabTitle.equalsIgnoreCase(LIBRARIES_NAME)) {
			sLibrariesFilter = result;
			sLibrariesContentFilter = contentResult;
			updateLibrariesTree();
		}

		else if(currentTabTitle.equalsIgnoreCase(ALPHABETICAL_NAME)) {
			sAlphabeticalFilter = result;
			sAlphabeticalContentFilter = contentResult;
			updateAlphabeticalTree();
		}

		else if(currentTabTitle.equalsIgnoreCase(PATCHES_NAME)) {
			sModulesFilter = result;
			sModulesContentFilter = contentResult;
			
			if(!jListPatches.getSelectionModel().isSelectionEmpty()) {
				jListPatches.getSelectionModel().clearSelection();
			}
			updatePatchesList();
		}
	}

	/**
	 * Null or empty strings count as no filter. If either filter is set, the tree gets a new
	 * filtered model over tmCategories (name and content together, content only, or name only) and
	 * every node is expanded so matches show. If neither is set, the base model itself is shown,
	 * and JTree starts it collapsed.
	 */
	public void updateCategoriesTree() {
		String nameFilter = sCategoriesFilter;
		if(nameFilter==null || sCategoriesFilter.isEmpty())
			nameFilter = null;
		
		String contentFilter = sCategoriesContentFilter;
		if(contentFilter==null || sCategoriesContentFilter.isEmpty())
			contentFilter = null;
		
		if(nameFilter != null && contentFilter != null) {
			trCategories.setModel(new CategoriesModulesTreeModel(tmCategories, new NameAndContentMatchFilter(sCategoriesFilter, sCategoriesContentFilter)));
			expandAllNodes(trCategories, (ModulesTreeNode)trCategories.getModel().getRoot(), new ModulesTreeNode[0]);
		}
		else if(nameFilter == null && contentFilter != null) {
			trCategories.setModel(new CategoriesModulesTreeModel(tmCategories, new ShortDescriptionMatchFilter(sCategoriesContentFilter)));
			expandAllNodes(trCategories, (ModulesTreeNode)trCategories.getModel().getRoot(), new ModulesTreeNode[0]);
		}
		else if(nameFilter != null) {
			trCategories.setModel(new CategoriesModulesTreeModel(tmCategories, new NameMatchFilter(sCategoriesFilter)));
			expandAllNodes(trCategories, (ModulesTreeNode)trCategories.getModel().getRoot(), new ModulesTreeNode[0]);
		}
		else {
			trCategories.setModel(tmCategories);
		}
	}
	
	/**
	 * Expands every node below node. path holds the nodes from the root down to node's parent.
	 * Example: root R with chapter C holding module M; the call with path [] expands [R,C], then
	 * recurses into C with [R], which expands [R,C,M], a leaf, so JTree leaves it unchanged. Null
	 * nodes and nodes without children end the recursion.
	 */
	private void expandAllNodes(JTree tree, ModulesTreeNode node, ModulesTreeNode[] path) {
		if(node != null && node.getChildCount() > 0) {
			path = Arrays.copyOf(path, path.length + 1);
			path[path.length - 1] = node;
			for(int i = 0; i < node.getChildCount(); i++) {
				ModulesTreeNode[] newPath = Arrays.copyOf(path, path.length + 1);
				ModulesTreeNode currentNode = node.getChildAt(i);
				newPath[newPath.length - 1] = currentNode;
				tree.expandPath(new TreePath(newPath));
				expandAllNodes(tree, currentNode, path);
			}
		}
	}

	/**
	 * Only a name filter applies to libraries. Rows are expanded whether or not a filter is set,
	 * and getRowCount is read on each pass, so rows revealed by an expansion are expanded as well.
	 */
	private void updateLibrariesTree() {
		if(sLibrariesFilter!=null && !sLibrariesFilter.equals(""))	{
			trLibraries.setModel(new AlphabeticalModulesTreeModel(tmLibraries, new NameMatchFilter(sLibrariesFilter)));
			expandAllNodes(trLibraries, (ModulesTreeNode)trLibraries.getModel().getRoot(), new ModulesTreeNode[0]);
		}
		else
			trLibraries.setModel(tmLibraries);
		
		for(int i = 0; i < trLibraries.getRowCount(); i++) {
			trLibraries.expandRow(i);
		}
	}
	
	/**
	 * Same scheme as updateCategoriesTree, over tmAlphabetical and the alphabetical filter
	 * strings.
	 */
	private void updateAlphabeticalTree() {
		String nameFilter = sAlphabeticalFilter;
		if(nameFilter==null || sAlphabeticalFilter.isEmpty())
			nameFilter = null;
		
		String contentFilter = sAlphabeticalContentFilter;
		if(contentFilter==null || sAlphabeticalContentFilter.isEmpty())
			contentFilter = null;
		
		if(nameFilter != null && contentFilter != null) {
			trAlphabetical.setModel(new AlphabeticalModulesTreeModel(tmAlphabetical, new NameAndContentMatchFilter(sAlphabeticalFilter, sAlphabeticalContentFilter)));
			expandAllNodes(trAlphabetical, (ModulesTreeNode)trAlphabetical.getModel().getRoot(), new ModulesTreeNode[0]);
		}
		else if(nameFilter == null && contentFilter != null) {
			trAlphabetical.setModel(new AlphabeticalModulesTreeModel(tmAlphabetical, new ShortDescriptionMatchFilter(sAlphabeticalContentFilter)));
			expandAllNodes(trAlphabetical, (ModulesTreeNode)trAlphabetical.getModel().getRoot(), new ModulesTreeNode[0]);
		}
		else if(nameFilter != null) {
			trAlphabetical.setModel(new AlphabeticalModulesTreeModel(tmAlphabetical, new NameMatchFilter(sAlphabeticalFilter)));
			expandAllNodes(trAlphabetical, (ModulesTreeNode)trAlphabetical.getModel().getRoot(), new ModulesTreeNode[0]);
		}
		else {
			trAlphabetical.setModel(tmAlphabetical);
		}
	}

	/**
	 * An unchecked job filter box lets all patches through. The patch-name pattern is passed as
	 * null, so only the module text typed on the patches tab and the checkboxes narrow the rows.
	 */
	private void updatePatchesList() {
		if(patchTableFilter == null)
			patchTableFilter = new TableFilter(jListPatches, null, null);
		patchTableFilter.filter(!jcJobFilterPatches.isSelected(), jcJobProdPatches.isSelected(), jcJobGeoModPatches.isSelected(), sModulesFilter, null); 
	}

	private void updatePatchesList(String filterModule, String filterPatch) {
		if(patchTableFilter == null)
			patchTableFilter = new TableFilter(jListPatches, null, null);
		patchTableFilter.filter(!jcJobFilterPatches.isSelected(), jcJobProdPatches.isSelected(), jcJobGeoModPatches.isSelected(), filterModule, filterPatch); 
	}

	/**
	 * Replaces the stored filter with one that carries the current job's module IDs and patch
	 * names. Later updatePatchesList calls keep using them. The flags passed here are applied
	 * immediately.
	 */
	public void filterAccording2Job(Set<String> modules, List<String> patches, boolean all, boolean prod_patch, boolean PVRMod) {
		patchTableFilter = new TableFilter(jListPatches, modules, patches);
		patchTableFilter.filter(all, prod_patch, PVRMod, sModulesFilter, null);
	}

	/**
	 * Its document edits drive updateNameFilters on every insert and removal; attribute-only
	 * changes are ignored.
	 */
	class NameFilterTextField extends JTextField {
		class NameFilterDocumentListener implements DocumentListener {
			public void changedUpdate(DocumentEvent e) {
			}
			public void insertUpdate(DocumentEvent e) {
				
				updateNameFilters();
			}
			public void removeUpdate(DocumentEvent e) {
				updateNameFilters();
			}
		}

		NameFilterTextField() {
			getDocument().addDocumentListener(new NameFilterDocumentListener());
		}

	}

	/**
	 * Builds a new label per cell. A leaf is shown red with a tooltip when the dictionary has no
	 * library by that name, and module nodes are checked by module ID rather than by their display
	 * text. Non-leaf rows are not made opaque, so their background is not painted.
	 */
	class LibriTreeRenderer extends DefaultTreeCellRenderer {
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
																	boolean expanded,boolean leaf, int row,
																	boolean hasFocus){
			String libValue= tree.convertValueToText(value,sel,expanded,leaf,row,hasFocus);
			JLabel libLabel = new JLabel(libValue);
			if(leaf) {
				if(value instanceof ModulesTreeNode) {
					Object data = ((ModulesTreeNode)value).getData();
					if(data instanceof NodeDataModule) {
						libValue = ((NodeDataModule)data).getModule().getModuleID();
					}
				}
				
				libLabel.setOpaque(true);
                if(dictionary.isLibraryExists(libValue))
                    libLabel.setForeground(Color.black);
                else{
                    libLabel.setForeground(Color.red);
                    libLabel.setToolTipText(Translator.translateJobEditor("NO_DICTIONARY_FOUND"));
                }
			}
			if(sel) {
				libLabel.setBackground(SELECTED_MODULE_BACKGROUND);
			} else {
				libLabel.setBackground(tree.getBackground());
			}
			return libLabel;
		}
	}

	/**
	 * Like the libraries renderer, but every row is opaque, and leaves are checked with
	 * isModuleExists, using the module ID when the node holds a module.
	 */
	class ModuleTreeRenderer extends DefaultTreeCellRenderer {
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
															boolean expanded,boolean leaf, int row,
															boolean hasFocus){
			String stringValue= tree.convertValueToText(value, sel, expanded,leaf,row, hasFocus);
			JLabel moduleLabel = new JLabel(stringValue);
			moduleLabel.setOpaque(true);
				
			if(value instanceof ModulesTreeNode) {
				Object data = ((ModulesTreeNode)value).getData();
				if(data instanceof NodeDataModule) {
					stringValue = ((NodeDataModule)data).getModule().getModuleID();
				}
			}
			if(leaf){
               if(dictionary.isModuleExists(stringValue))
                    moduleLabel.setForeground(Color.black);
                else{
                    moduleLabel.setForeground(Color.red);
                    moduleLabel.setToolTipText(Translator.translateJobEditor("NO_DICTIONARY_FOUND"));
                }
			}
			if(sel){
				moduleLabel.setBackground(SELECTED_MODULE_BACKGROUND);
			}else{
				moduleLabel.setBackground(tree.getBackground());
			}
			return moduleLabel;   
		}
	}
	
	/**
	 * Creates a fresh component for each cell, chosen by the column index passed in; each branch
	 * paints the table's selection or normal background itself.
	 */
	private class PatchTableRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(
				JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {

			switch(column) {
				case 0: {
					JLabel statLabel = new JLabel(); 
					statLabel.setBorder(null);
					statLabel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
					statLabel.setHorizontalAlignment(SwingConstants.CENTER);
					// OK is green, OBS orange and BAD red; null or any other status is black.
					String stat = (String)value;
					if(stat == null)
					{
						statLabel.setForeground(Color.black);
					}
					else if(stat.equals("OK")) {
						statLabel.setForeground(Color.green.darker());
					}
					else if(stat.equals("OBS")) {
						statLabel.setForeground(Color.orange);
					}
					else if(stat.equals("BAD")) {
						statLabel.setForeground(Color.red);
					}
					else {
						statLabel.setForeground(Color.black);
					}
					statLabel.setText(stat);
	
					if(isSelected) {
						statLabel.setBackground(table.getSelectionBackground());
						statLabel.setOpaque(true);
					}
					else {
						statLabel.setBackground(table.getBackground());
						statLabel.setOpaque(true);
					}
					return statLabel;
				}
				case 1: {
					JLabel patchLabel = new JLabel();
					// The font shows whether the dictionary reports the patch as coming from a PVR
					// mod. Colour and icon show whether it is used: used patches are blue with a
					// gray icon, unused ones take the label colour with a blue icon.
					DtPatch patch = (DtPatch)value;
					patchLabel.setText(patch.getName());
					boolean patchIsComingFromPVRMod = dictionary.isComingFromPVRModPatch(patch);
					if(patchIsComingFromPVRMod) {
						patchLabel.setFont(DEFAULT_PATCH_FONT);
						if(dictionary.isUsedPatch(patch)) {
							patchLabel.setForeground(USED_PATCH_FOREGROUND);
							patchLabel.setIcon(JobEditorResourceManager.DEFAULT_GRAY_ICON_12);
						}
						else {
							patchLabel.setForeground(UNUSED_PATCH_FOREGROUND);
							patchLabel.setIcon(JobEditorResourceManager.DEFAULT_BLUE_ICON_12);
						}
					}
					else {
						patchLabel.setFont(USUAL_PATCH_FONT);
						if(dictionary.isUsedPatch(patch)) {
							patchLabel.setForeground(USED_PATCH_FOREGROUND);
							patchLabel.setIcon(JobEditorResourceManager.SQUARE_GRAY_ICON_12);
						}
						else {
							patchLabel.setForeground(UNUSED_PATCH_FOREGROUND);
							patchLabel.setIcon(JobEditorResourceManager.SQUARE_BLUE_ICON_12);
						}
					}
					
					if(isSelected) {
						patchLabel.setBackground(table.getSelectionBackground());
						patchLabel.setOpaque(true);
					}
					else {
						patchLabel.setBackground(table.getBackground());
						patchLabel.setOpaque(true);
					}
					return patchLabel;
				}
				case 2: {
					JCheckBox dictCheckBox = new JCheckBox();
					dictCheckBox.setMargin(new Insets(0,0,0,0));
					dictCheckBox.setBorder(null);
					dictCheckBox.setContentAreaFilled(false);
					dictCheckBox.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
					dictCheckBox.setHorizontalAlignment(SwingConstants.CENTER);
					// Columns 2 to 4 must hold a non-null Boolean, since unboxing null throws.
					boolean b = (boolean)(Boolean)value;
					dictCheckBox.setSelected(b);
					if(isSelected) {
						dictCheckBox.setBackground(table.getSelectionBackground());
						dictCheckBox.setOpaque(true);
					}
					else {
						dictCheckBox.setBackground(table.getBackground());
						dictCheckBox.setOpaque(true);
					}
					return dictCheckBox;
				}
				case 3: {
					JLabel dep_label = new JLabel();
					dep_label.setBorder(null);
					dep_label.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
					dep_label.setHorizontalAlignment(SwingConstants.CENTER);
					boolean has_dependencies = (boolean)(Boolean)value;
					if(has_dependencies) {
						// Shows Yes in red when the model reports a Required_patch property,
						// otherwise No in black.
						dep_label.setText(Translator.translateJobEditor("YES"));
						dep_label.setForeground(Color.red);
					}
					else {
						dep_label.setText(Translator.translateJobEditor("NO"));
						dep_label.setForeground(Color.black);
					}
					if(isSelected) {
						dep_label.setBackground(table.getSelectionBackground());
						dep_label.setOpaque(true);
					}
					else {
						dep_label.setBackground(table.getBackground());
						dep_label.setOpaque(true);
					}
					return dep_label;
				}
				case 4: {
					JButton doc_button = new JButton();
					doc_button.setHorizontalAlignment(SwingConstants.CENTER);
					doc_button.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
					doc_button.setMargin(new Insets(0,0,0,0));
					doc_button.setBorder(null);
					doc_button.setContentAreaFilled(false);
					boolean b = (boolean)(Boolean)value;
					doc_button.setIcon(b?JobEditorResourceManager.DOC_ICON_16:null);
					if(isSelected) {
						doc_button.setBackground(table.getSelectionBackground());
						doc_button.setOpaque(true);
					}
					else {
						doc_button.setBackground(table.getBackground());
						doc_button.setOpaque(true);
					}
					return doc_button;
				}
				case 5: {
					JLabel date_label = new JLabel();
					String date = (String)value;
					date_label.setText(date);
					if(isSelected) {
						date_label.setBackground(table.getSelectionBackground());
						date_label.setOpaque(true);
					}
					else {
						date_label.setBackground(table.getBackground());
						date_label.setOpaque(true);
					}
					return date_label;
				}
				case 6: {
					JLabel modules_label = new JLabel();
					String entry = (String)value;
					modules_label.setText(entry);
					if(isSelected) {
						modules_label.setBackground(table.getSelectionBackground());
						modules_label.setOpaque(true);
					}
					else {
						modules_label.setBackground(table.getBackground());
						modules_label.setOpaque(true);
					}
					return modules_label;
				}
				default: {
					return super.getTableCellRendererComponent(table, value, isSelected,
						hasFocus, row, column);
				}
			}
		}
	}
	
	/**
	 * Read-only model over a patch list held by reference. Column values are recomputed from patch
	 * properties on every call and are never cached.
	 */
	private static class PatchTableModel extends AbstractTableModel {
		private final List<DtPatch> patches;
		public PatchTableModel(List<DtPatch> patches) {
			this.patches = patches;
		}
		
		public int getColumnCount() {
			return 7;
		}
		
		/**
		 * Preferred pixel widths, applied after each setModel; any other index gets 10.
		 */
		public int getColumnSize(int column) {
			switch(column) {
				case 0:
					return 50;
				case 1:
					return 250;
				case 2:
					return 80;
				case 3:
				case 4:
				case 5:
					return 100;
				case 6:
					return 300;
				default:
					return 10;
			}
		}
		
		public String getColumnName(int column) {
			switch(column) {
				case 0:
					return Translator.translateJobEditor("STATUS");
				case 1:
					return Translator.translateJobEditor("PATCH_NAME");
				case 2:
					return Translator.translateJobEditor("DICTIONARY");
				case 3:
					return Translator.translateJobEditor("DEPENDENCIES?");
				case 4:
					return Translator.translateJobEditor("DOCUMENTATION");
				case 5:
					return Translator.translateJobEditor("DATE");
				case 6:
					return Translator.translateJobEditor("MODULES_LIBRARIES");
				default:
					return "";
			}
		}
		
		public int getRowCount() {
			return this.patches.size();
		}
		
		public Class<?> getColumnClass(int columnIndex) {
			switch(columnIndex) {
				case 0:
					return String.class;
				case 1:
					return DtPatch.class;
				case 2:
					return Boolean.class;
				case 3:
					return Boolean.class;
				case 4:
					return Boolean.class;
				case 5:
					return String.class;
				case 6:
					return String.class;
				default:
					return String.class;
			}
		}
	
		/**
		 * Columns 2 and 4 are true only when their property equals "1". When the property is
		 * absent, they fall back to containsModules and containsDoc. Column 3 is true whenever the
		 * Required_patch key is present, whatever its value.
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			switch(columnIndex) {
				case 0:
					return this.patches.get(rowIndex).getProperties().get("Status");
				case 1:
					return this.patches.get(rowIndex);
				case 2:
					if(this.patches.get(rowIndex).getProperties().containsKey("Xml_exists")) {
						return this.patches.get(rowIndex).getProperties().get("Xml_exists").equals("1");
					}
					else {
						return this.patches.get(rowIndex).containsModules();
					}
				case 3:
					return this.patches.get(rowIndex).getProperties().containsKey("Required_patch");
				case 4:
					if(this.patches.get(rowIndex).getProperties().containsKey("Pdf_exists")) {
						return this.patches.get(rowIndex).getProperties().get("Pdf_exists").equals("1");
					}
					else {
						return this.patches.get(rowIndex).containsDoc();
					}
				case 5:
					return this.patches.get(rowIndex).getProperties().get("Compiled_date");
				case 6:
					// Each name is inserted at the front, which reverses the order and leaves a
					// trailing space: names A and B give "B A ". The column 6 filters run their
					// patterns against this text.
					StringBuilder name = new StringBuilder();
					for(String pName : this.patches.get(rowIndex).getAllModuleNames()) {
						name.insert(0, pName + " ");
					}
					return name.toString();
				default:
					return null;
			}
		}
	}

	private static class PatchTableRowSorter<TableModel> extends TableRowSorter {
		
		private final JXTable myTable_;
		
		public PatchTableRowSorter(AbstractTableModel myModel, JXTable myTable) {
			super(myModel);
			myTable_ = myTable;
		}
		
		/**
		 * Keeps the selected row across a sort. It notes the selection's model index, clears the
		 * selection, toggles the sort, then reselects that model row at its new view index and
		 * scrolls to it. Example: selected view row 3 holds model row 7; if model row 7 sorts to
		 * view row 0, row 0 ends up selected. With no selection, nothing is reselected.
		 */
		@Override
		public void toggleSortOrder(int column) {
			int row = myTable_.getSelectedRow();
			int index = 0;
			if(row != -1) {
				index = myTable_.convertRowIndexToModel(row);
			}
			myTable_.clearSelection();
			super.toggleSortOrder(column);
			if(row != -1) {
				myTable_.setRowSelectionInterval(myTable_.convertRowIndexToView(index), myTable_.convertRowIndexToView(index));
				myTable_.scrollRowToVisible(myTable_.convertRowIndexToView(index));
			}
		}

	}

	/**
	 * Holds the job's module IDs and patch names, either of which may be null, and rebuilds the
	 * table's whole filter pipeline on each filter call.
	 */
	private static class TableFilter {
		private final JXTable myTable;
		private final Set<String> myModules;
		private final List<String> myPatches;
		public TableFilter(JXTable table, Set<String> modules, List<String> patches) {
			myTable = table;
			myModules = modules;
			myPatches = patches;
		}
		
		/**
		 * Each non-empty pattern adds one PatternFilter to the pipeline, and a row must pass all
		 * of them. With no patterns the pipeline is empty and every row shows. Null text arguments
		 * are treated as empty.
		 */
		private void filter(boolean all, boolean prod_patch, boolean PVRMod, String moduleFilter, String patchFilter) {
			if(moduleFilter == null)
				moduleFilter = "";
			if(patchFilter == null)
				patchFilter = "";
			
			List<Filter> filterList = new ArrayList<Filter>();
			myTable.setFilters(null);
			
			// The typed module text is compiled as a case-insensitive regex on the module-names
			// column, so regex characters in it keep their meaning.
			PatternFilter mod_filter = new PatternFilter();
			mod_filter.setColumnIndex(6);
			mod_filter.setPattern(Pattern.compile(moduleFilter, Pattern.CASE_INSENSITIVE));
			mod_filter.refresh();
			
			// Case-sensitive pattern on the patch-name column; the callers in this class pass
			// null, which leaves it empty and unused.
			PatternFilter pat_filter = new PatternFilter();
			pat_filter.setColumnIndex(1);
			pat_filter.setPattern(Pattern.compile(patchFilter));
			pat_filter.refresh();
			
			PatternFilter pat_modules = new PatternFilter();
			pat_modules.setColumnIndex(6);
			StringBuilder pat_module_filter = new StringBuilder();
			// Job module IDs are joined into one case-insensitive alternation: modules AB and CD
			// give AB|CD. myModules must be set whenever all is false.
			if(!all) {
				for(String mod : myModules) {
					pat_module_filter.append(mod).append("|");
				}
				if(!pat_module_filter.toString().equals("") && pat_module_filter.charAt(pat_module_filter.length()-1) == '|') {
					pat_module_filter = new StringBuilder().append(pat_module_filter.substring(0, pat_module_filter.length()-1));
				}
			}
			pat_modules.setPattern(Pattern.compile(pat_module_filter.toString(), Pattern.CASE_INSENSITIVE));
			pat_modules.refresh();

			PatternFilter pat_prod = new PatternFilter();
			pat_prod.setColumnIndex(1);
			String pat_prod_filter = "";
			// Matches a v, digits, any one character (the dot is unescaped), then digits at the
			// end of the name, for example a name ending v2.10.
			if(prod_patch) {
				pat_prod_filter = "v[0-9]*.[0-9]*$";
			}
			pat_prod.setPattern(pat_prod_filter, 0);
			pat_prod.refresh();

			PatternFilter patternPVRMod = new PatternFilter();
			patternPVRMod.setColumnIndex(1);
			StringBuilder patternPVRModeFilter = new StringBuilder();
			// Each job patch name becomes a whole-word alternative: names p1 and p2 give
			// \bp1\b|\bp2\b. A null list or an unchecked flag leaves this pattern empty.
			if (PVRMod && myPatches != null) {
				for (String patch_name : myPatches) {
					patternPVRModeFilter.append("\\b").append(patch_name).append("\\b|");
				}
				if(!patternPVRModeFilter.toString().equals("") && patternPVRModeFilter.charAt(patternPVRModeFilter.length() - 1) == '|') {
					patternPVRModeFilter = new StringBuilder().append(patternPVRModeFilter.substring(0, patternPVRModeFilter.length() - 1));
				}
			}
			patternPVRMod.setPattern(Pattern.compile(patternPVRModeFilter.toString()));
			patternPVRMod.refresh();
			
			if(!moduleFilter.equals(""))
				filterList.add(mod_filter);
			if(!patchFilter.equals(""))
				filterList.add(pat_filter);
			if(!patternPVRModeFilter.toString().equals(""))
				filterList.add(patternPVRMod);
			if(!pat_prod_filter.equals(""))
				filterList.add(pat_prod);
			if(!pat_module_filter.toString().equals(""))
				filterList.add(pat_modules);
			
			// An empty list gives a pipeline with no filters, which shows every row.
			final FilterPipeline filters = new FilterPipeline(filterList.toArray(new PatternFilter[0]));
			myTable.setFilters(filters);
			
			pat_modules.refresh();
			patternPVRMod.refresh();
		}
		
	}

	/**
	 * Updates the filter label and fields for the new tab. Only when switching to categories does
	 * it also mirror the alphabetical tree's selection there.
	 */
	class TabbedPaneChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			updateNameFilterLabel();
			updateContentFilterField();
			updateNameFilterField();
			
			if(!getTitleAt(getSelectedIndex()).equals(CATEGORIES_NAME))
				return;
			
			if(trAlphabetical.getSelectionPath() == null)
				return;
			
			
			String nodeText = trAlphabetical.getSelectionPath().getLastPathComponent().toString();
			ModulesTreeNode root;
			ModulesTreeNode tnChapter = null;
			ModulesTreeNode tnModule = null;
			
			// Only selections whose text is exactly five characters are mirrored. The first
			// chapter with a child of that text wins, and the path root, chapter, module is
			// selected and scrolled into view. If no chapter matches, the categories selection is
			// left unchanged.
			if(nodeText.length()==5){
				int nodeIndex;
				root=(ModulesTreeNode)trCategories.getModel().getRoot();
				for(int i=0;i<root.getChildCount();i++) {
					tnChapter=root.getChildAt(i);
					nodeIndex=tnChapter.getIndex(nodeText);
					if(nodeIndex>=0) {
						tnModule=tnChapter.getChildAt(nodeIndex);
						break;
					}
				}
				if (tnModule==null) return;
				Object[] selNodes={root,tnChapter,tnModule};
				TreePath selPath=new TreePath(selNodes);
				trCategories.setSelectionPath(selPath);
				trCategories.scrollPathToVisible(selPath);
				}
		}
	}
	
	/**
	 * Enter re-filters on press and again on release; every other key re-filters on release only.
	 */
	private class KeywordsSearchField extends JTextField implements KeyListener {

		public KeywordsSearchField() {
			addKeyListener(this);
		}
		
		public void keyTyped(KeyEvent e) {	}

		public void keyPressed(KeyEvent e) {
			if(e.getKeyCode() == KeyEvent.VK_ENTER) {
				updateNameFilters();
			}
		}

		public void keyReleased(KeyEvent e) {
			updateNameFilters();
		}
		
	}
}
