/*
 * Supplies the parameterization view to the job editor. It builds a ParameterizationJobView for a
 * given Job and reports the view's translated name, icon, preferred width and Ctrl+Shift+P
 * shortcut. It also exposes a two-column table of operations and their keys for the hot-key
 * window; that table model is built once in the constructor, and every getKeyAssistInfo call
 * returns the same instance. Find and Replace only print a console message, and parameter editing
 * is always allowed.
 */
package ru.dorroria.xjob.paramVisual;

import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import ru.dorroria.gui.resources.JobEditorResourceManager;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobViewFactory;
import ru.telbeza.utils.Translator;

public class ParameterizationJobViewFactory extends JobViewFactory
{
    /**
     * Resolved once, when the class loads, so the name reflects the language active at that
     * moment.
     */
    public final static String JOB_VIEW_NAME = Translator.translateJobEditor("MODULE_PARAMETERIZATION");
    
	/**
	 * Filled by initKeyAssistTableModel from the constructor and handed out unchanged by
	 * getKeyAssistInfo.
	 */
	private DefaultTableModel keyAssistTableModel;
	
	public ParameterizationJobViewFactory()
    {
        initKeyAssistTableModel();
    }
	
	public void showFindDialogue(Component parent)
	{
	    // Only writes to standard output; no dialog is opened and parent is not used.
	    System.out.println("The 'Find' action is not available for this view.");
	}

	public void showReplaceDialogue(Component parent)
	{
	    // Same as Find: a console message only, and parent is ignored.
	    System.out.println("The 'Replace' action is not available for this view.");
	}

    public Component createJobView(Job model)
	{ return new ParameterizationJobView(model); }

    public String getJobViewName()
    { return JOB_VIEW_NAME; }

    public Icon getJobViewIcon() {
        return JobEditorResourceManager.MP_ICON;
    }

    /**
     * Предпочтительная ширина области там, где находится вьюер.
     */
    public int getJobViewPreferredSize() {
        return 810;
    }
	
	/**
	 * @return данные, относящиеся к окну горячих клавиш.
	 */
	public TableModel getKeyAssistInfo() {

		return keyAssistTableModel;
	}
	
	public KeyStroke getKeyCode() {
		// The two modifier masks are OR-ed, so the shortcut needs Ctrl and Shift held together
		// with P.
		return KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);
	}
	
	/**
	* Инициализация заголовка таблицы окна горячих клавиш и содержимого ее ячеек. 
	*/
	private void initKeyAssistTableModel() {        
		keyAssistTableModel = new DefaultTableModel(); 	
		
		// Заголовок столбцов.    
		keyAssistTableModel.addColumn("<html><b>"
                                      + Translator.translateJobEditor("OPERATION") + "</b>");   
		keyAssistTableModel.addColumn("<html><b>"
                                      + Translator.translateJobEditor("KEYBOARD_SHORTCUT") + "</b>");
		
		// Содержимое ячеек.   
		keyAssistTableModel.setRowCount(11);    
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("NEXT_INPUT_FIELD"), 0, 0);
		keyAssistTableModel.setValueAt("Tab", 0, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("PREVIOUS_INPUT_FIELD"), 1, 0);
		keyAssistTableModel.setValueAt("Shift + Tab", 1, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("COPY_TEXT"), 2, 0);
		keyAssistTableModel.setValueAt("Ctrl + C", 2, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("CUT_TEXT"), 3, 0);
		keyAssistTableModel.setValueAt("Ctrl + X", 3, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("PASTE_TEXT"), 4, 0);
		keyAssistTableModel.setValueAt("Ctrl + V", 4, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("CLOSE"), 5, 0);
		keyAssistTableModel.setValueAt("Esc", 5, 1);   
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("SCROLL_TO_THE_TOP"), 6, 0);
		keyAssistTableModel.setValueAt("Home", 6, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("SCROLL_TO_THE_BOTTOM"), 7, 0);
		keyAssistTableModel.setValueAt("End", 7, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("INVERSE_CHECK_BOX"), 8, 0);
		// Unlike the other key names, which are fixed strings, the Space key label is translated.
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("SPACE"), 8, 1);
	}

    @Override
    public boolean canEditParameters() {
        return true;
    }
}
