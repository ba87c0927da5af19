/*
 * Shows a library-number parameter as an editable combo box. The dropdown lists the job's
 * libraries that match the descriptor's LIBRI value, sorted by number and drawn as a two-digit
 * number with its origin, while the editor holds the parameter's raw string value. Picking a
 * library or typing digits writes the value into the JobParameter, commits an undo step and asks
 * the module to recheck its parameters. The shared lock flag is raised while updateJobValue pushes
 * the value into the editor, so those writes are not treated as user edits.
 */
package ru.dorroria.xjob.paramVisual;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.text.BadLocationException;

import ru.dorroria.dict.DtParLibrary;
import ru.dorroria.gui.OverwritableTextField;
import ru.dorroria.util.DocumentAdapter;
import ru.dorroria.util.PopupMenuAdapter;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobLibrary;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValueState;
import ru.dorroria.xjob.job.undo.JobUndoManager;

/**
 * Вид значения номера библиотеки
 * Отображает УИЯ библиотеки (если возможно, то с комментарием)
 */

class VCLibrary extends VCComboBox {

	private static final long serialVersionUID = 4037323876754394569L;
	
    
	VCLibrary(DtParLibrary library, boolean labelAvailable) {
		super(library, labelAvailable, true);
        // Model's own update at construction returns early while jobValue is null, so the list is
        // refilled here each time it is about to drop down, picking up the job's current
        // libraries.
        this.addPopupMenuListener(new PopupMenuAdapter() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				((Model)getModel()).update();
			}
        });
    }
	
	@Override
	ComboBoxModel createModel() {
		return new Model();
	}

	@Override
	ListCellRenderer createRenderer() {
		return new CellRenderer();
	}
	
	@Override
	ComboBoxEditor createEditor() {
		return new Editor();
	}
	
	@Override
	void updateJobValue() {
		// Setting the editor text fires the TextField document listener; with lock raised, that
		// listener skips writing the value back and committing an undo step.
		lock = true;
		if (jobValue == null)
			setSelectedItem(null);
		else {
			// A disabled parameter shows empty text, but its stored value is left unchanged.
			if (jobValue.getState() == JobValueState.DISABLED)
				getEditor().setItem("");
			else
				getEditor().setItem(((JobParameter)jobValue).getValue());
			updateJobState();
		}
        lock = false;
	}
    
    /**
     * Enables or disables both the combo box and its label, and colours the editor background for
     * mandatory or ordinary state.
     */
    private void updateJobState() {
    	if (jobValue == null)
    		return;
    	final JobValueState state = jobValue.getState();
    	if (lParamName != null)
    		lParamName.setEnabled(state != JobValueState.DISABLED);
    	this.setEnabled(state != JobValueState.DISABLED);
    	if (state == JobValueState.MANDATORY)
    		getEditor().getEditorComponent().setBackground(MANDATORY_COLOR);
    	else
    		getEditor().getEditorComponent().setBackground(USUAL_COLOR);
    	this.repaint();
    }
	
	private class Model extends AbstractListModel implements ComboBoxModel {

		private static final long serialVersionUID = -375651585006614176L;

		/**
		 * Cached dropdown contents, rebuilt from the job on each update().
		 */
		private final List<JobLibrary> libraries = new ArrayList<>();
		
		Model() {
			this.update();
		}
		
		void update() {
			if (jobValue == null)
				return;
			final Job job = jobValue.getJob();
			if (job == null)
				return;
			// Old entries are removed with a matching event only when there are any; for example,
			// three cached items produce a removal of indices 0 to 2.
			final int size = libraries.size();
			if (size > 0) {
				libraries.clear();
				fireIntervalRemoved(this, 0, size - 1);
			}
			libraries.addAll(job.getLibraries(((DtParLibrary)jobValue.getDtObject()).getLIBRI()));
			if (libraries.size() > 0) {
				// Ascending by number, so libraries numbered 12, 3 and 7 are listed as 3, 7, 12.
				libraries.sort(Comparator.comparingInt(JobLibrary::getNumber));
				fireIntervalAdded(this, 0, libraries.size() - 1);
			}
		}
		
		@Override
		public Object getElementAt(int index) {
			if (jobValue == null)
				return null;
			return libraries.get(index);
		}

		@Override
		public int getSize() {
			if (jobValue == null)
				return 0;
			return libraries.size();
		}

		@Override
		public Object getSelectedItem() {
			// The selection is the parameter's raw string, not a JobLibrary, so the editor always
			// shows the stored text.
			if (jobValue == null || jobValue.getState() == JobValueState.DISABLED)
				return null;
			return ((JobParameter)jobValue).getValue();
		}

		@Override
		public void setSelectedItem(Object anItem) {
			if (lock || jobValue == null)
				return;
			// Only JobLibrary picks from the list are applied here; typed text reaches the
			// parameter through the TextField listener instead.
			if (anItem instanceof JobLibrary) {
				((JobParameter)jobValue).setValue(String.valueOf(((JobLibrary)anItem).getNumber()));
			    JobUndoManager.getInstance().commit(jobValue.getJob(), 
			            ParameterizationJobViewFactory.class, jobValue);
				// Re-syncs the editor text and state colours with the number just stored.
				updateJobValue();
				if (vcModule != null)
					vcModule.checkParamsValidation(false);
			}
		}
		
	}
		
	private static class CellRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 1299117743178889751L;

		public CellRenderer() {
			this.setOpaque(true);
		}

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Object o = value;
			if (o instanceof JobLibrary)
				o = getValue((JobLibrary)o);
			return super.getListCellRendererComponent(list, o, index, isSelected, cellHasFocus);
		}
		
		private String getValue(JobLibrary jobLibrary) {
			// Numbers below 10 get a leading zero, so library 7 is shown as "07 (origin)" and
			// library 12 as "12 (origin)".
			if (jobLibrary.getNumber() < 10)
				return "0" + jobLibrary.getNumber() + " (" + jobLibrary.getOrigin() + ")";
			else
				return jobLibrary.getNumber() + " (" + jobLibrary.getOrigin() + ")";
		}

	}
	
	private class Editor implements ComboBoxEditor {
		
		private final TextField editor = new TextField();

		@Override
		public Component getEditorComponent() {
			return editor;
		}

		@Override
		public Object getItem() {
			return editor.getText();
		}

		@Override
		public void setItem(Object anObject) {
			if (anObject == null)
				editor.setText("");
			else
				editor.setText(anObject.toString());
		}

		@Override
		public void selectAll() {
			editor.selectAll();
			// Focus is requested as well, so the selected text can be typed over at once.
			editor.requestFocus();
		}

		@Override
		public void addActionListener(ActionListener l) {
			editor.addActionListener(l);
		}

		@Override
		public void removeActionListener(ActionListener l) {
			editor.removeActionListener(l);
		}
		
	}
	
	private class TextField extends OverwritableTextField {

		private static final long serialVersionUID = -759071327191349882L;

		TextField() {
			this.getDocument().addDocumentListener(new DocumentAdapter() {
				@Override
				public void insertUpdate(DocumentEvent e) {
					update(e);
				}
				@Override
				public void removeUpdate(DocumentEvent e) {
					update(e);
				}
			});
		}

		@Override
		public void replaceSelection(String content) {
			// The whole insertion is rejected with a beep if any character is neither a digit nor
			// '#'; pasting "12a" inserts nothing.
			for (int i = 0; i < content.length(); i++) {
				char ch = content.charAt(i);
				if (ch != '#' && !Character.isDigit(ch)) {
					Toolkit.getDefaultToolkit().beep();
					return;
				}
			}
			super.replaceSelection(content);
		}

		private void update(DocumentEvent e) {
			if (lock || jobValue == null)
				return;
			// The state is captured before the write, so a state change caused by the new value
			// triggers recolouring afterwards.
			final JobValueState state = jobValue.getState();
			lock = true;
			try {
				((JobParameter)jobValue).setValue(e.getDocument().getText(0, e.getDocument().getLength()));
	            JobUndoManager.getInstance().commit(jobValue.getJob(), 
	                    ParameterizationJobViewFactory.class, jobValue);
			}
			catch (BadLocationException ble) {}
			// The lock is released before updateJobState, which only recolours and enables
			// components and does not write the value.
			lock = false;
			if (state != jobValue.getState())
				updateJobState();
			if (vcModule != null)
				vcModule.checkParamsValidation(false);
		}

	}

}
