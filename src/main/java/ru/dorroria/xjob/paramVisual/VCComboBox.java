/*
 * Base for combo boxes bound to one job value. Subclasses supply the model, renderer, editor and
 * updateJobValue, and the constructor installs them before it binds a null value. update passes
 * change and focus events for any value to the module, but refreshes the combo only for its own
 * value and only while lock is clear. The optional label holds the dictionary name and is returned
 * as the visualizer label.
 */
package ru.dorroria.xjob.paramVisual;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

import ru.dorroria.dict.DtParameter;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobValueEvent;

abstract class VCComboBox extends JComboBox implements VisualizerComponent{
	
	private static final long serialVersionUID = -6345659777896077467L;

	private final LocatedIconList icons = new LocatedIconList();
	
	protected static final Color USUAL_COLOR = UIManager.getColor("ComboBox.background");
	protected static final Color SELECTION_COLOR = UIManager.getColor("ComboBox.selectionBackground");
	
	protected JLabel lParamName = null;
	protected boolean lock = false;
	
	protected DtParameter dtParameter;
	protected VCModule vcModule = null;
		
	protected JobValue jobValue = null;

	
	


	protected VCComboBox(final DtParameter dt,final boolean flagLabel,final boolean isEdit){
		dtParameter = dt;
		if (flagLabel){
			lParamName = new JLabel();
			lParamName.setText(dt.getName());
			
		}
		// The model and renderer are created before setJobValue, so a subclass's updateJobValue
		// can use them. Subclass fields are not yet initialised at this point.
		setModel(createModel());
		setRenderer(createRenderer());
		if (isEdit) setEditor(createEditor());
		setMaximumRowCount(31);
		setEditable(isEdit);
		setJobValue(null);
	}
	
	
	public void paint(final Graphics g){
		super.paint(g);
		icons.paint(this,g);
	}
	
	
	abstract ComboBoxModel createModel();
	abstract ListCellRenderer createRenderer();
	abstract ComboBoxEditor createEditor();
	abstract void updateJobValue();
	
	
	
	public void update(JobValueEvent event) {
		// Transaction events are ignored before any other check, so they never reach the module or
		// trigger a refresh.
		if (event.getType() == JobValueEvent.Type.Transaction)
			return;
		
		JobValue jobVal;
		
		
		if(event.getJobValue() != jobValue){
			jobVal = event.getJobValue();			
		}else{
			// Our own value's events are dropped while lock is set, so a refresh does not re-enter
			// through its own notifications.
			if (lock) return;
			jobVal = jobValue;
			
		}
		
		
		if (vcModule != null) {
			if (event.getType() == JobValueEvent.Type.Content_changed)
				vcModule.viewChanging(jobVal, false);
			else if (event.getType() == JobValueEvent.Type.Value_Focused)
				vcModule.viewChanging(jobVal, true);
			else if (event.getType() == JobValueEvent.Type.Correct_Changed)
	            vcModule.checkParamsValidation(false);
		}
		// Only our own value refreshes the combo; foreign values only cause module notifications.
		if (event.getJobValue() == jobValue) 
			updateJobValue();
	}

	
	public JobValue getJobValue() {
		return jobValue;
	}

	
	public void setJobValue(JobValue jobValue) {
		if (lock) return;
		this.jobValue = jobValue;
		updateJobValue();
	}

	public JLabel getVisualizerLabel(){
		return lParamName;
	}
	
	//вставляем слушателя на этот компонент
	public void setVCModule(VCModule vcModule){
		this.vcModule = vcModule;
		addFocusListener(vcModule.getHelpFocusListener());
		// The editor component gets the help listener too, because in an editable combo the focus
		// goes to the editor.
		getEditor().getEditorComponent().addFocusListener(vcModule.getHelpFocusListener());
	}

	
	public void addIcon(Icon icon, int x, int y) {
		icons.addIcon(icon, x, y);		
	}


	public void removeIcon(Icon icon) {
		icons.removeIcon(icon);
	}
	
	//не обрабатываем
	public void focusGained() {		
	}
	
	public void focusLost() {
	}

}
