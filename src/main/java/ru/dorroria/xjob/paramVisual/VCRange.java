/*
 * A Swing panel that edits a numeric range parameter through a float slider-spinner and keeps the
 * slider and a bound job parameter in step in both directions. The constructor sets the slider's
 * bounds and default value from the dictionary definition. setJobValue and update push the
 * parameter's value and state into the slider. The inner listener writes slider moves back to the
 * parameter, records them for undo and asks the module to revalidate. One shared lock flag keeps
 * each direction from re-triggering the other during a write.
 */
package ru.dorroria.xjob.paramVisual;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import ru.dorroria.dict.DtParRange;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobValueEvent;
import ru.dorroria.xjob.job.JobValueState;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.telbeza.toolkit.gui.JSliderFloatSpinner;

public class VCRange
    extends JPanel
    implements VisualizerComponent {

  final static Color USUAL_COLOR = Color.WHITE;

  JLabel lParamName;

  LocatedIconList iconList = new LocatedIconList();

  /**
   * Held while the component writes to the slider or to the parameter, so the change and value
   * events this causes are ignored instead of looping.
   */
  boolean lock;

  JobParameter jobParam;

  private VCModule vcModule;
  
  private final JSliderFloatSpinner slider;

  VCRange(DtParameter dtParam, boolean labelAvailable) {
    if (labelAvailable) {
      lParamName = new JLabel();
      lParamName.setText(dtParam.getName());
    }
    else
      lParamName = null;

    slider = new JSliderFloatSpinner(((DtParRange)dtParam).getScale());
    lock = false;
    // Runs before any parameter is bound: with jobParam null, updateJobValue only sets and clears
    // the lock.
    this.setJobValue(null);
    // A bound whose text contains "Infinity" is never parsed, and that side of the slider is left
    // free. The isFreeMin and isFreeMax flags below can also free a side that has a finite bound.
    if (!((DtParRange)dtParam).getMinValue().contains("Infinity"))
      slider.setMinimum(new Float(((DtParRange)dtParam).getMinValue() ));
    else
      slider.setFreeMin(true);
    if (!((DtParRange)dtParam).getMaxValue().contains("Infinity"))
      slider.setMaximum(new Float(((DtParRange)dtParam).getMaxValue()));
    else
      slider.setFreeMax(true);
    if (((DtParRange)dtParam).isFreeMin())
      slider.setFreeMin(true);
    if (((DtParRange)dtParam).isFreeMax())
      slider.setFreeMax(true);

    if (dtParam.getDefaultValue() != null) {
      slider.setValue(Float.parseFloat(dtParam.getDefaultValue()));
    }
    if (dtParam.getDefaultValue() != null) {
      slider.setValue(Float.parseFloat(dtParam.getDefaultValue()));
    }
    // Attached after the default is set, so setup does not fire it; it also returns early while no
    // parameter is bound.
    slider.addChangeListener(new TextChangeListener((DtParRange)dtParam));


    this.setLayout(new BorderLayout());
    this.add(slider, BorderLayout.CENTER);
  }
  
  @Override
  public void paint(Graphics g) {
    super.paint(g);
  }
  
/**
 * Moves the slider's lower bound and also rewrites the minimum stored in the bound parameter's
 * definition, so jobParam must already be set. It always returns true.
 */
public boolean redefineMinValue(float min) {
      slider.setMinimum(min);
      ((DtParRange) jobParam.getDtParameter()).overwriteMinValue(String.valueOf(min));
      return true;
}

public boolean redefineMaxValue(float max) {
      slider.setMaximum(max);
      ((DtParRange) jobParam.getDtParameter()).overwriteMaxValue(String.valueOf(max));
      return true;
}


/**
 * Events for other values only tell the module's view: Value_Focused passes true and
 * Content_changed passes false. Events for this component's own parameter are dropped under lock,
 * and Correct_Changed triggers revalidation. Every non-focus event then refreshes the slider from
 * the parameter.
 */
public void update(JobValueEvent e) {
    boolean valueFocus = e.getType() == JobValueEvent.Type.Value_Focused;
    if (e.getJobValue() != jobParam) {
        if (vcModule != null)
            if (e.getType() == JobValueEvent.Type.Content_changed) {
                vcModule.viewChanging(e.getJobValue(), false);
            }
            else if (e.getType() == JobValueEvent.Type.Value_Focused)
                vcModule.viewChanging(e.getJobValue(), true);
    }

    else {
        if (lock)
            return;
        if (vcModule != null) {
            if (e.getType() == JobValueEvent.Type.Content_changed)
                vcModule.viewChanging(jobParam, false);
            else if (e.getType() == JobValueEvent.Type.Value_Focused)
                vcModule.viewChanging(jobParam, true);
            else if (e.getType() == JobValueEvent.Type.Correct_Changed)
                vcModule.checkParamsValidation(false);
        }
        // On this path valueFocus is false, so updateJobValue always receives false and resets the
        // slider value as well as its state.
        if (valueFocus)
            return;
        else
            updateJobValue(valueFocus);
    }
}

public JobValue getJobValue() {
    return jobParam;
}

/**
 * Ignored while the listener is writing, so its own value change cannot rebind the parameter or
 * reset the slider.
 */
public void setJobValue(JobValue jobValue) {
    if (lock)
        return;
    jobParam = (JobParameter) jobValue;
    updateJobValue(false);
}

public JLabel getVisualizerLabel() {
    return lParamName;
}

public void setVCModule(VCModule vcModule) {
    this.vcModule = vcModule;
}

public void removeIcon(Icon icon) {
    iconList.removeIcon(icon);
}

public void addIcon(Icon icon, int x, int y) {
    iconList.addIcon(icon, x, y);
}

public void focusGained() {
}

public void focusLost() {
}

  /**
   * A DISABLED state disables the slider, the panel and the label. MANDATORY gets MANDATORY_COLOR,
   * and every other state gets white.
   */
  private void updateJobValueState() {
    final boolean jobEnabled = jobParam.getState() != JobValueState.DISABLED;
    slider.setEnabled(jobEnabled);
    this.setEnabled(jobEnabled);
    if (lParamName != null)
      lParamName.setEnabled(jobEnabled);
    if (jobParam.getState() == JobValueState.MANDATORY)
      this.setBackground(MANDATORY_COLOR);
    else
      this.setBackground(USUAL_COLOR);
  }

  private void updateJobValue(boolean onlyStateUpdate) {
    if (lock)
      return;
    lock = true;
    if (jobParam == null)
      ;
    else {
      // An empty value leaves the slider as it is. A DISABLED parameter keeps the slider's current
      // value; otherwise the text is parsed, so "2.5" sets the slider to 2.5.
      if (!onlyStateUpdate && !jobParam.getValue().equals(""))
      slider.setValue(jobParam.getState() == JobValueState.DISABLED
                       ? slider.getValue()
                       : Float.parseFloat(jobParam.getValue()));
      updateJobValueState();
    }
    lock = false;
  }  
  
  private class TextChangeListener extends KeyAdapter implements ChangeListener {

    public TextChangeListener(DtParRange dtParam) {}

    /**
     * Stores the slider value as text, so 3.0f becomes "3.0", and commits an undo step. The
     * enabled state and colour are refreshed only if the write changed the parameter's state.
     */
    public void stateChanged(ChangeEvent e) {
      if (lock || jobParam == null)
        return;
      JobValueState oldState = jobParam.getState();
      lock = true;
      jobParam.setValue(String.valueOf(slider.getValue()));
      JobUndoManager.getInstance().commit(jobParam.getJob(), 
              ParameterizationJobViewFactory.class, jobParam);
      if (oldState != jobParam.getState())
          updateJobValueState();
      if (vcModule != null)
          vcModule.checkParamsValidation(false);
      lock = false; 
      
    }
    
  }  

}
