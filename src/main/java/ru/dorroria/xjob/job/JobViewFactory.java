package ru.dorroria.xjob.job;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.table.TableModel;

import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.telbeza.utils.Translator;

/**
 * This abstract view factory class creates and handles customized visual components for loaded *.xjj jobs.
*/
public abstract class JobViewFactory {
    
    XjobModel model;

    /** Construct <code>Component</code> associated with given <code>Job</code>
         @param job given <code>Job</code>
    */
    public abstract Component createJobView(Job job);
    
    /** Get given JobViewFactory name 
    */
    public abstract String getJobViewName();
    
    public String getJobViewVersion() {
        return null;
    }
    
    /** 
     * Get minimal desired job View size (preferredSize) in TabbedPane (if it cean fits in the free space)
     * @return 
     */
    public int getJobViewPreferredSize() {
        return Integer.MAX_VALUE;
    }
    
    
    /** 
     * Returns a user-defined JobView properties configuration component.
     *
     * @return properties customized component
     */
    public Component getPropertiesComponent() {
        return null;
    }
    
    /**
     * Set <code>XjobModel</code> to the <code>JobViewFactory</code> for given Job.
     */
    public void setModel(XjobModel model) {
        this.model = model;
    }
    
    /**
     * Returns current <code>XjobModel</code> set by internal call
     * @return 
     */
    public XjobModel getModel() {
        return model;
    }
    
    /**
     * Set given Properties for the JobView data.
     * @param properties 
     */
    public void setProperties(Map<String, String> properties) {
        
    }
    
    /**
     * Returns custom <code>Properties</code> for outside data processing.
     * @return current associated properties
     */
    public Map<String, String> getProperties() {
        return null;
    }

    /**
     * Offers Key Assistance for the current JobView
     * By default DataTable is null
     * @return 
     */
    public TableModel getKeyAssistInfo() {
        return null;
    }

    /**
     * Access char as code for invoking given JobView (including Alt, Ctrl Shift)
     * @return 
     */
    public KeyStroke getKeyCode() {
        return null;
    }

    /**
     * Optional vizual icon representing this JobView in customized look icon.
     * @return 
     */
    public Icon getJobViewIcon() {
        return null;
    }

    /**
     * Optional short description for the JobView for GUI. Can be used with Tooltip
     * or status bar.
     * @return 
     */
    public String getJobViewDescription() {
        return null;
    }

    /**
     * Optional feature. Can be not implemented.
     * @return 
     */
    public boolean canEditParameters() {
        return false;
    }
    
    /**
     * Creates a placeholder component with a "not available" label for given Job.
     * @return 
     */
    public Component createDummyJobView(Job job) {
        JPanel panel = new JPanel(new BorderLayout());
        JLabel label = new JLabel(Translator.translateJobEditor("NOT_AVAILABLE"));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        panel.add(label, BorderLayout.CENTER);

        return panel;
    }
    
    /**
     * Notify netities about change of the xjob properties
     */
    public void xjobPropertyChanged(XjobPropertyType xjobPropertyType) {
        //DO NOTHING
    }
    
    /**
     * Destruct the user defined JobView and it's components.
     * Implementations should clean up the relevant objects
     * (such as EventListeners and interested objects).
     * 
     * @param jobViewComponent 
     */
    public void destroyJobView(Component jobViewComponent) {
        
    }
    
    
    /** 
     * Show the Search Dialog, in in given <code>Component</code>
     */
    public abstract void showFindDialogue(Component jobViewComp);

    /** 
     * Show the Replace Dialog, in in given <code>Component</code>
     */    
    public abstract void showReplaceDialogue(Component jobViewComp);
    
}
