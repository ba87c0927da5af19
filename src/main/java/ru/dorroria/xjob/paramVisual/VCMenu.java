/*
 * Shows a menu parameter as a combo box whose entries are the JobParMenu's child parameters.
 * Choosing an entry stores that child's descriptor id as the menu value, commits an undo step and
 * revalidates the module. The renderer colours rows by each child's state and the closed box by
 * the menu's own state. updateJobValue refreshes the display under the lock flag, so these
 * refreshes are not written back as user choices.
 */
package ru.dorroria.xjob.paramVisual;

import java.awt.Color;
import java.awt.Component;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import ru.dorroria.dict.DtParMenu;
import ru.dorroria.xjob.job.JobParMenu;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValueState;
import ru.dorroria.xjob.job.undo.JobUndoManager;

class VCMenu extends VCComboBox {
	
	private class Model extends AbstractListModel implements ComboBoxModel {

		private static final long serialVersionUID = 7163056415632895156L;

		@Override
		public Object getElementAt(int index) {
			if (jobValue == null)
				return null;
			else
				return ((JobParMenu)jobValue).getChildren().get(index);
		}

		@Override
		public int getSize() {
			if (jobValue == null)
				return 0;
			else
				return ((JobParMenu)jobValue).getChildren().size();
		}

		@Override
		public Object getSelectedItem() {
			// The stored value is an id; getItem maps it back to the child parameter shown as
			// selected.
			if (jobValue == null || jobValue.getState() == JobValueState.DISABLED)
				return null;
			else
				return ((JobParMenu)jobValue).getItem(((JobParMenu)jobValue).getValue());
		}

		@Override
		public void setSelectedItem(Object anItem) {
			if (lock)
				return;
			// A selection is ignored if it is null, if there is no parameter, or if the menu is
			// disabled.
			if (!(anItem == null || jobValue == null || jobValue.getState() == JobValueState.DISABLED)) {
				((JobParMenu)jobValue).setValue(((JobParameter)anItem).getDtObject().getId());
			    JobUndoManager.getInstance().commit(jobValue.getJob(), 
			            ParameterizationJobViewFactory.class, jobValue);
				updateJobValue();
				if (vcModule != null)
					vcModule.checkParamsValidation(false);
			}
		}
		
	}
    
    private class CellRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 2910915044138101923L;
		
        /**
         * Background changes are accepted only while getListCellRendererComponent runs; calls from
         * anywhere else are ignored, so the colours chosen below stay in place.
         */
        private boolean backgroundLock = true;

		public CellRenderer() {
            this.setOpaque(true);
        }

		@Override
        public void setBackground(Color bg) {
            if (backgroundLock)
                return;
            super.setBackground(bg);
        }

		@Override
        public Component getListCellRendererComponent(JList list,
													  Object value,
													  int index,
													  boolean isSelected,
													  boolean cellHasFocus) {
            backgroundLock = false;
            if (value == null || jobValue == null) {
                this.setText("");
                this.setBackground(USUAL_COLOR);
            }
            else {
            	JobParameter item = (JobParameter)value;
            	// An empty name is drawn as a single space, so the row still gets some text.
            	if (item.getDtObject().getName().equals(""))
            		setText(" ");
            	else
            		setText((item).getDtObject().getName());
            	// Swing renders the closed combo display with index -1, so there the background
            	// follows the menu's own state rather than the item's.
            	if (index < 0) {
                    this.setEnabled(item.getState() != JobValueState.DISABLED);
                    this.setBackground(jobValue.getState() == JobValueState.MANDATORY ? MANDATORY_COLOR : USUAL_COLOR);
                }
                else {
                    // A disabled child is drawn greyed on the usual background even when
                    // highlighted.
                    if (item.getState() == JobValueState.DISABLED) {
                    	this.setBackground(USUAL_COLOR);
                        this.setEnabled(false);
                    }
                    else {
                    	// Colour precedence is selection first, then mandatory, then the usual
                    	// colour.
                    	if (isSelected)
                    		this.setBackground(SELECTION_COLOR);
                    	else if (item.getState() == JobValueState.MANDATORY)
                    		this.setBackground(VisualizerComponent.MANDATORY_COLOR);
                    	else
                    		this.setBackground(VCComboBox.USUAL_COLOR);
                        this.setEnabled(true);
                    }
                }
            }            
            backgroundLock = true;
            return this;
        }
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
		// Reuses whatever editor the combo box already has instead of building a new one.
		return getEditor();
	}

	private static final long serialVersionUID = 6213221356705111082L;

	VCMenu(DtParMenu dtMenu, boolean labelAvailable) {
		super(dtMenu, labelAvailable, false);
	}

	@Override
	public void setVCModule(VCModule vcModule) {
		// Hooks the module's help listeners to the box and its editor component, so focus and
		// selection changes can update the help display.
		this.vcModule = vcModule;
        addFocusListener(vcModule.getHelpFocusListener());
        addItemListener(vcModule.getHelpItemListener());
        getEditor().getEditorComponent().addFocusListener(vcModule.getHelpFocusListener());
	}

	@Override
    void updateJobValue() {
		lock = true;
        if (jobValue == null)
            this.setSelectedItem(null);
        else {
        	// Runs under the lock, so item events fired for the current selection cannot reach
        	// Model.setSelectedItem and write the value back.
        	selectedItemChanged();
        	JobValueState state = jobValue.getState();
    		if (lParamName != null)
    			lParamName.setEnabled(state != JobValueState.DISABLED);
    		this.setEnabled(state != JobValueState.DISABLED);
    		this.repaint();
        }
        lock = false;
    }
    

}
