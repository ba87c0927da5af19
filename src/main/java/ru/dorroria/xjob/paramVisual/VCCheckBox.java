/*
 * A checkbox bound to a single job parameter. setJobValue and update events call updateJobValue,
 * which sets the checked and enabled states from the parameter's value and state. A user click
 * goes to checkBoxActionPerformed, which writes trueValue or falseValue and commits an undo step;
 * subclasses override that method to act through FlowOperations instead. The lock flag is true
 * while the widget is being refreshed from the model, so model writes and nested refreshes are
 * skipped during that time. Icons placed through addIcon are painted over the component after
 * Swing paints it.
 */
package ru.dorroria.xjob.paramVisual;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.plaf.metal.MetalCheckBoxIcon;

import ru.dorroria.dict.DtParCheckBox;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobValueEvent;
import ru.dorroria.xjob.job.JobValueState;
import ru.dorroria.xjob.job.undo.JobUndoManager;

class VCCheckBox extends JCheckBox implements VisualizerComponent{
	
	/**<b>lock</b><br>
	 * При значении true запрещает изменение значения параметра.
	 */
	boolean lock = false;
	
	/**<b>jobParam</b><br>
	 * Параметр задания, связанный с компонентом.
	 */
	JobParameter  jobParam = null;
	
	/**<b>iconList</b><br>
	 * Список иконок.
	 */
	LocatedIconList iconList = new LocatedIconList();
	
	/**<b>trueValue</b><br>
	 * Значение параметра задания, соответствующее включенному состоянию.
	 */
	String trueValue = "1";
	
	/**<b>falseValue</b><br>
	 * Значение параметра задания, соответствующее выключенному состоянию.
	 */
	String falseValue = "";
	
	/**<b>vcModule</b><br>
	 * Модуль системы параметризации.
	 */
	private VCModule vcModule;
	
	VCCheckBox(DtParCheckBox dtCheckBox, boolean label){
		// Runs after the field initializers, so lock is false and jobParam null. The checkbox
		// starts unchecked, and setEnabled is not called.
		setJobValue(null);
		if (label)
			setText(dtCheckBox.getName());
		else
			setText("");
		setMargin(new Insets(0,0,0,0));
		setIcon(new VCCheckBoxIcon());
		// The module's validation check runs after the value is written, so it sees the new value.
		addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				checkBoxActionPerformed();
				if (vcModule != null)
					vcModule.checkParamsValidation(false);
			}});
	}
	/* (non-Javadoc)
	 * @see javax.swing.JComponent#paint(java.awt.Graphics)
	 */
	public void paint(Graphics g){
		super.paint(g);
		iconList.paint(this, g);
	}

	public void update(JobValueEvent event){
		// An event about some other value is passed on to the module as a view change, so
		// components linked to that value can adjust.
		if (event.getJobValue() != jobParam){
			//Событие вызвано выбором param'а, отличного от jobParam,
			// в компонентах, связанных через jobParam, меняем их представление
			if (vcModule != null)
				if (event.getType()== JobValueEvent.Type.Content_changed 
						&& !event.getData().equals(falseValue)!= !jobParam.getValue().equals(falseValue))
					vcModule.viewChanging(event.getJobValue(), false);
				else if (event.getType()== JobValueEvent.Type.Value_Focused)
					vcModule.viewChanging(event.getJobValue(), true);
		}
		else{
			//Если событие инициировано самим собой, то ничего не делаем
			if (lock) return;
			//Изменилось содержимое связанного с виджетом параметра,
			// меняем представление связанных с ним компонентов
			if (vcModule != null)
				if (event.getType()== JobValueEvent.Type.Content_changed 
						&& !event.getData().equals(falseValue)!= !jobParam.getValue().equals(falseValue))
					vcModule.viewChanging(jobParam, false);
				else if (event.getType()== JobValueEvent.Type.Value_Focused)
					vcModule.viewChanging(jobParam, true);
				else if (event.getType()== JobValueEvent.Type.Correct_Changed)
					vcModule.checkParamsValidation(false);
			// Every unlocked event about our own parameter refreshes the checkbox, whatever its
			// type.
			updateJobValue();
		}
	}

	public JobValue getJobValue() {
		return jobParam;
	}

	public void setJobValue(JobValue jobValue) {
		// Rebinding is refused while the widget is refreshing, so the parameter cannot be swapped
		// halfway through updateJobValue.
		if (lock == true) return;
		jobParam = (JobParameter) jobValue;
		updateJobValue();
	}

	public JLabel getVisualizerLabel(){
		return null;
	}
	
	//вставляем слушателя на этот компонент
	public void setVCModule(VCModule vcModule){
		this.vcModule = vcModule; 
		addFocusListener(vcModule.getHelpFocusListener());
	}

	public void removeIcon(Icon icon) {
		iconList.removeIcon(icon);
	}

	public void addIcon(Icon icon, int x, int y) {
		iconList.addIcon(icon, x, y);
	}
	
	//не обрабатываем
	public void focusGained() {	}
	public void focusLost() { }
	
	class VCCheckBoxIcon extends MetalCheckBoxIcon{
		
		public void paintIcon(Component c, Graphics g, int x, int y){
			// A MANDATORY parameter gets the box area filled with the mandatory colour first; the
			// metal check mark is then drawn over it. The translation is undone so the graphics
			// context is left as it was.
			if (jobParam != null && jobParam.getState() == JobValueState.MANDATORY){
				Color color = g.getColor();
				g.translate(x, y);
				g.setColor(VisualizerComponent.MANDATORY_COLOR);
				g.fillRect(0, 0, getIconWidth(), getIconHeight());
				g.setColor(color);
				g.translate(-x, -y);
			}
			
			super.paintIcon(c, g, x, y);
		}
	}

	public void updateJobValue(){
		if (lock) return;
		// Setting lock keeps the state changes below from writing back into the parameter.
		lock = true;
		if (jobParam == null){
			setSelected(false);
		}else{
			if (jobParam.getValue().equals(falseValue))
				setSelected(false);
			else{
				// Any value other than falseValue counts as checked and becomes the new trueValue.
				// If the value was "5", unchecking writes falseValue and checking again writes "5"
				// back.
				trueValue = jobParam.getValue();
				// A DISABLED parameter is shown unchecked and greyed even though it holds a value.
				setSelected(jobParam.getState() != JobValueState.DISABLED);
			}
			setEnabled(jobParam.getState() != JobValueState.DISABLED);
			repaint();
		}
		lock = false;
	}
	
	void checkBoxActionPerformed(){
		if (lock == false && jobParam != null){
			if(isSelected())
				jobParam.setValue(trueValue);
			else
				jobParam.setValue(falseValue);
			JobUndoManager.getInstance().commit(
					jobParam.getJob(), ParameterizationJobViewFactory.class, jobParam);
		}
			
	}
}
