/*
 * Builds the module catalog view for a job and supplies its name, icon, shortcut and key-help
 * table to the JobViewFactory framework. createJobView wraps the job's model in a new
 * XjobDictionaryView with size hints. The key-help table is built once in the constructor and
 * returned unchanged on every request. Find, replace and property saving do nothing for this view.
 */
package ru.dorroria.xjob.dictVisual;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import ru.dorroria.gui.resources.JobEditorResourceManager;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobViewFactory;
import ru.telbeza.utils.Translator;

/*
 * фабрика, создающая компоненты каталога модулей
 */
public class XjobDictionaryViewFactory extends JobViewFactory {

	/**
	 * Translated once, when the class is loaded.
	 */
	public static final String JOB_VIEW_NAME = Translator.translateJobEditor("DICTIONARY");
	
	private DefaultTableModel keyAssistTableModel;
	
	public XjobDictionaryViewFactory() { initKeyAssistTableModel(); }
	
	@Override
	public Component createJobView( Job job )  {
		
		XjobDictionaryView modulesCatalog = new XjobDictionaryView(job.getModel());
		
		// The preferred size is 260 by 700. The minimum size has zero height, so the catalog can
		// be shrunk vertically to nothing but not narrower than 100.
		modulesCatalog.setPreferredSize(new Dimension(260, 700));
		modulesCatalog.setMinimumSize(new Dimension(100, 0));
		modulesCatalog.setBorder(null);
				
		return modulesCatalog;
		
	}

	@Override
	public String getJobViewName() {
		return JOB_VIEW_NAME;
	}
	
	/**
	 * The catalog offers no find or replace, so both requests are ignored.
	 */
	@Override
	public void showFindDialogue (final Component component) { }

	@Override
	public void showReplaceDialogue (final Component component) { }


	@Override
	public Icon getJobViewIcon() {
		return JobEditorResourceManager.DICT_ICON;
	}
	
	@Override
	public Map<String, String> getProperties() {
		// A new empty map on each call, so no view settings are stored.
		return new HashMap<String, String>();
		// TODO: ничего пока не сохраняем
	}

	@Override
	public void setProperties(Map<String, String> newProperties) {
		// TODO: ничего пока не читаем
	}

	@Override
	public TableModel getKeyAssistInfo() { return keyAssistTableModel; }
	
	@Override
	public KeyStroke getKeyCode() { return KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK + KeyEvent.SHIFT_MASK);}
	
	/**
	 * The two column headers are bold through HTML. setRowCount(5) must run before setValueAt,
	 * because rows 0 to 4 must exist before they are filled. Each row pairs a translated operation
	 * with its key or mouse shortcut text.
	 */
	void initKeyAssistTableModel() {
		keyAssistTableModel = new DefaultTableModel();
		keyAssistTableModel.addColumn( "<html><b>" + Translator.translateJobEditor( "OPERATION") + "</b>" );
		keyAssistTableModel.addColumn( "<html><b>" + Translator.translateJobEditor( "KEYBOARD_SHORTCUT" ) + "</b>" );
		keyAssistTableModel.setRowCount(5);
		keyAssistTableModel.setValueAt( Translator.translateJobEditor( "HELP" ), 0, 0);
		keyAssistTableModel.setValueAt( "F1", 0, 1);		
		keyAssistTableModel.setValueAt( Translator.translateJobEditor( "WIKI_HELP" ), 1, 0);
		keyAssistTableModel.setValueAt( "F4", 1, 1 );		
		keyAssistTableModel.setValueAt( Translator.translateJobEditor( "KEY_DICTIONARY_MB2" ), 2, 0);
		keyAssistTableModel.setValueAt( "MB2", 2, 1);		
		keyAssistTableModel.setValueAt( Translator.translateJobEditor( "KEY_DICTIONARY_MB2_SHIFT" ), 3, 0);
		keyAssistTableModel.setValueAt( "shift-MB2", 3, 1);		
		keyAssistTableModel.setValueAt( Translator.translateJobEditor( "KEY_DICTIONARY_MB2_CTRL" ), 4, 0);
		keyAssistTableModel.setValueAt( "ctrl-MB2", 4, 1);		
	}
}
