/*
 * Abstract combo box used as a parameter visualizer. Subclasses supply the model, renderer, editor
 * and updateJobValue; the constructor installs them and then calls updateJobValue with a null job
 * value. The box tracks one JobValue, forwards value events to its VCModule, and paints icons from
 * a LocatedIconList over the normal combo drawing. While lock is set, setJobValue is ignored, and
 * so are events about the tracked value. setVCModule must be called after construction; it
 * attaches the module's help focus listener to both the combo and its editor component.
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

abstract class VCAutoCompleteComboBox
        extends JComboBox
        implements VisualizerComponent
{

    private static final long serialVersionUID = -6345659777896077467L;
    private final LocatedIconList icons = new LocatedIconList();
    protected static final Color USUAL_COLOR = UIManager.getColor("ComboBox.background");
    protected static final Color SELECTION_COLOR = UIManager.getColor("ComboBox.selectionBackground");
    /**
     * Метка имени параметра.
     */
    protected JLabel lParamName = null;
    protected boolean lock = false;
    protected DtParameter dtParameter;
    /**
     * Модуль.
     */
    protected VCModule vcModule = null;
    /**
     * Отслеживаемое значение из Job.
     */
    protected JobValue jobValue = null;

    /**
     * The abstract factory methods and updateJobValue run here, before any subclass field
     * initializers, so overrides must not depend on subclass fields.
     */
    protected VCAutoCompleteComboBox(DtParameter dtParameter, boolean createLabel, boolean editable)
    {
        super();
        this.dtParameter = dtParameter;

        if (createLabel)
        {
            lParamName = new JLabel();
            lParamName.setText(dtParameter.getName());
        }

        setModel(createModel());
        setRenderer(createRenderer());

        // A non-editable box keeps the default editor, which setVCModule still reaches through
        // getEditor.
        if (editable)
            setEditor(createEditor());

        // Up to 31 entries show in the popup before it scrolls.
        setMaximumRowCount(31);
        setEditable(editable);
        // This goes through updateJobValue, so subclasses must handle a null jobValue.
        setJobValue(null);
    }
    
    @Override
    public void paint(Graphics g)
    {
        super.paint(g);
        // Drawn after super.paint so the icons appear on top of the combo.
        icons.paint(this, g);
    }
    
    abstract ComboBoxModel createModel();
    
    abstract ListCellRenderer createRenderer();
    
    abstract ComboBoxEditor createEditor();
    
    abstract void updateJobValue();    

    /**
     * Обрабатывает событие значения параметра: сообщает о нём модулю
     * и обновляет компонент, если изменилось отслеживаемое значение.
     *
     * @param e событие значения параметра.
     */
    public void update(JobValueEvent e)
    {
        JobValue jv;
        // An event for another value is processed with that value even while locked; an event for
        // the tracked value is dropped while lock is set.
        if (e.getJobValue() != jobValue)
        {
            jv = e.getJobValue();
        }
        else
        {
            if (lock) return;
            jv = jobValue;
        }
        if (vcModule != null)
        {
            // Если изменилось содержимое значения тогда сообщить модулю.
            if (e.getType() == JobValueEvent.Type.Content_changed)
            {
                vcModule.viewChanging(jv, false);
            }
            else
            {
                if (e.getType() == JobValueEvent.Type.Value_Focused)
                    vcModule.viewChanging(jv, true);
                else
                {
                    if (e.getType() == JobValueEvent.Type.Correct_Changed)
                    {
                        vcModule.checkParamsValidation(false);
                    }
                }
            }
        }
        // Если составной компонент еще является виджетом изменившегося значения -
        // обновляем и его.
        if (e.getJobValue() == jobValue)
        {
            updateJobValue();
        }
    }

    public JobValue getJobValue()
    {
        return jobValue;
    }

    public void setJobValue(JobValue jobValue)
    {
        // While locked, the new value is discarded rather than kept for later.
        if (lock)
            return;

        this.jobValue = jobValue;
        updateJobValue();
    }

    public JLabel getVisualizerLabel()
    {
        return lParamName;
    }

    public void setVCModule(VCModule vcModule)
    {
        this.vcModule = vcModule;
        // vcModule must not be null here, or this call throws a NullPointerException.
        addFocusListener(this.vcModule.getHelpFocusListener());
        getEditor().getEditorComponent().addFocusListener(this.vcModule.getHelpFocusListener());
    }

    public void addIcon(Icon icon, int xAlign, int yAlign)
    {
        icons.addIcon(icon, xAlign, yAlign);
    }
	
    public void removeIcon(Icon icon)
    {
        icons.removeIcon(icon);
    }
	
	/**
	 * Empty hooks required by VisualizerComponent; focus changes need no handling here.
	 */
	public void focusGained()
	{
		
	}
	
	public void focusLost()
	{
		
	}
	
}
