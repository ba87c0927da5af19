/*
 * Creates flow editor views and keeps the settings they share. One property map, one
 * FlowViewController, one properties component and one key-assist table serve every FlowJobView
 * this factory creates. putProperty is the single write path: it stores the value and applies
 * static side effects. It then pushes the change to every open flow view of the owning Xjob and
 * notifies the listener. createJobView replays all stored properties into a new view.
 * getProperties and setProperties convert to and from a string map, with four colour properties
 * passed through ColorUtils.
 */
package ru.dorroria.xjob.flowVisual;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import ru.dorroria.gui.resources.JobEditorResourceManager;
import ru.dorroria.util.ColorUtils;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobViewFactory;
import ru.dorroria.xjob.main.Xjob;
import ru.telbeza.utils.Translator;

public class FlowJobViewFactory extends JobViewFactory {
    
    /**
     * Наименование представления части редактирования задания, предназначеной для модификации состава программы.
     */
    public static final String JOB_VIEW_NAME = Translator.translateJobEditor("FLOW_EDITOR");
    
    /**
     * Filled for every FlowPropertyType in the constructor, so each key has an entry from then on.
     */
    private final Map<FlowPropertyType, Object> properties = new HashMap<FlowPropertyType, Object>();
    
    /**
     * Field initializers run before the constructor body, so the controller already exists when
     * putProperty(ProcsDialogVisible) calls it during default setup.
     */
    private final FlowViewController flowController = new FlowViewController(this);
    
    private final FlowPropertiesComponent propertiesComponent;
    
    /**
     * Stays null until setPropertiesListener is called, so changes made before then notify no one.
     */
    private PropertiesListener propertiesListener;
    private DefaultTableModel keyAssistTableModel;
    
    public FlowJobViewFactory() {
        // Defaults go through putProperty, so their side effects on the controller and
        // FlowInstructionIcon run here as well.
        for (FlowPropertyType type : FlowPropertyType.values())
            putProperty(type, type.getDefaultValue());
        
        
        // Built after the defaults are stored, so it can read them.
        propertiesComponent = new FlowPropertiesComponent(this, flowController);
        
        FlowInstructionIcon.setFactory(this);
        initKeyAssistTableModel();
    }

    @Override
    public Component createJobView(Job job) {
        FlowJobView result = new FlowJobView(job, flowController);
        
        // HashMap iteration order applies, so properties reach the new view in no fixed order.
        for (FlowPropertyType type : properties.keySet())
            result.setProperty(type, properties.get(type));
        
        return result;
    }

    @Override
    public String getJobViewName() {
        return JOB_VIEW_NAME;
    }

    @Override
    public Component getPropertiesComponent() {
        return propertiesComponent;
    }

    @Override
    public Icon getJobViewIcon() {
        return JobEditorResourceManager.FLOW_ICON;
    }

    @Override
    public Map<String, String> getProperties() {
        Map<String, String> result = new HashMap<String, String>();
        // Exactly four types hold Color values and are written as colour names through ColorUtils;
        // every other value is written with toString.
        for (FlowPropertyType type : properties.keySet()) {
            if ((type == FlowPropertyType.ModuleHighlightColor) || 
                (type == FlowPropertyType.LibraryHighlightColor) || 
                (type == FlowPropertyType.UndefModuleColor) ||
                (type == FlowPropertyType.ModuleWithoutDefaultCoding)) {
                
                result.put(type.toString(), ColorUtils.getNameForColor((Color) properties.get(type)));
            } else {
                result.put(type.toString(), properties.get(type).toString());
            }
        }
        return result;
    }

    @Override
    public void setProperties(Map<String, String> newProperties) {
        // Each entry is parsed by key: valueOf rejects unknown names with
        // IllegalArgumentException. That exception, or the same exception from a value conversion,
        // is reported on stderr and only that key is skipped. Accepted values go through
        // putProperty, so open views update right away.
        for (String key : newProperties.keySet()) {
            try {
                FlowPropertyType type = FlowPropertyType.valueOf(key);
                if ((type == FlowPropertyType.ModuleHighlightColor) || 
                    (type == FlowPropertyType.LibraryHighlightColor) || 
                    (type == FlowPropertyType.UndefModuleColor) ||
                    (type == FlowPropertyType.ModuleWithoutDefaultCoding)) {
                    
                    putProperty(type, ColorUtils.getColorFor(newProperties.get(key)));
                } else {
                    putProperty(type, type.getValue(newProperties.get(key)));
                }
            } catch (IllegalArgumentException e) {
                System.err.println("Unknown property is defined in xjob settings for flow editor: " + key + ".");
            }
            
        }
    }

    @Override
    public void showFindDialogue(Component component) {
        // Find has no implementation here; the call only prints a notice.
        System.out.println("The 'Find' action is not available for this view.");
    }

    @Override
    public void showReplaceDialogue(Component component) {
        // Replace likewise only prints a notice.
        System.out.println("The 'Replace' action is not available for this view.");
    }

    @Override
    public TableModel getKeyAssistInfo() {
        return keyAssistTableModel;
    }

    @Override
    public KeyStroke getKeyCode() {
        // The flow view is bound to Ctrl+Shift+F.
        return KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK);
    }

    public void setPropertiesListener(PropertiesListener listener) {
        this.propertiesListener = listener;
    }
    
    public Object getProperty(FlowPropertyType type) {
        // Falls back to the type's default when no value is stored or the stored value is null.
        Object result = properties.get(type);
        if (result == null)
            return type.getDefaultValue();
        return result;
    }
    
    void initKeyAssistTableModel() {
        keyAssistTableModel = new DefaultTableModel();
        keyAssistTableModel.addColumn("<html><b>" + Translator.translateJobEditor("OPERATION") + "</b>");
        keyAssistTableModel.addColumn("<html><b>" + Translator.translateJobEditor("KEYBOARD_SHORTCUT") + "</b>");
        // The row count must be set before setValueAt, which writes only into existing rows; 12
        // rows match the 12 operation and shortcut pairs below.
        keyAssistTableModel.setRowCount(12);
        keyAssistTableModel.setValueAt(Translator.translateJobEditor("COPY_MODULE"), 0, 0);
        keyAssistTableModel.setValueAt(Translator.translateJobEditor("CTRL_C"), 0, 1);
        keyAssistTableModel.setValueAt(Translator.translateJobEditor("CUT_MODULE"), 1, 0);
        keyAssistTableModel.setValueAt("Ctrl + X", 1, 1);
        keyAssistTableModel.setValueAt(Translator.translateJobEditor("DELETE_MODULE"), 2, 0);
        keyAssistTableModel.setValueAt("Delete, Backspace", 2, 1);
        keyAssistTableModel.setValueAt(Translator.translateJobEditor("DUPLICATE_MODULE"), 3, 0);
        keyAssistTableModel.setValueAt("Ctrl + D", 3, 1);
        keyAssistTableModel.setValueAt(Translator.translateJobEditor("CALL_FLOW_EDITOR_MENU"), 4, 0);
        keyAssistTableModel.setValueAt(Translator.translateJobEditor("RIGHT_MOUSE_BUTTON_CLICK"), 4, 1);
        keyAssistTableModel.setValueAt(Translator.translateJobEditor("CALL_MODULE_MENU"), 5, 0);
        keyAssistTableModel.setValueAt(Translator.translateJobEditor("RIGHT_MOUSE_BUTTON_CLICK_ON_NEED_MODULE"), 5, 1);
        keyAssistTableModel.setValueAt(Translator.translateJobEditor("HELP"), 6, 0);
        keyAssistTableModel.setValueAt("F1", 6, 1);
        keyAssistTableModel.setValueAt(Translator.translateJobEditor("WIKI_HELP"), 7, 0);
        keyAssistTableModel.setValueAt("F4", 7, 1);
        keyAssistTableModel.setValueAt(Translator.translateJobEditor("PASTE_MODULE"), 8, 0);
        keyAssistTableModel.setValueAt("Ctrl + V", 8, 1);
        keyAssistTableModel.setValueAt(Translator.translateJobEditor("OPEN_REPAIR_FACILITY_DIALOG"), 9, 0);
        keyAssistTableModel.setValueAt("F2", 9, 1);
        keyAssistTableModel.setValueAt(Translator.translateJobEditor("UNDO"), 10, 0);
        keyAssistTableModel.setValueAt("Ctrl + Z", 10, 1);
        keyAssistTableModel.setValueAt(Translator.translateJobEditor("REDO"), 11, 0);
        keyAssistTableModel.setValueAt("Ctrl + Y", 11, 1);
    }
    
    void putProperty(FlowPropertyType type, Object value) {
        // Stores the value first, so getProperty and later replays see it even if forwarding stops
        // early.
        properties.put(type, value);
        
        switch (type) {
            case ProcsDialogVisible:
                flowController.setProcsDialogVisible((Boolean) value);
                break;
            case AbbreviationsVisible:
                FlowInstructionIcon.setAbbreviationsVisible((Boolean) value);
                break;
            case WarningsVisible:
                FlowInstructionIcon.setWarningsVisible((Boolean) value);
                break;
        }
        
        // Without an owning Xjob or its list of views the method returns here, which also skips
        // the listener notification.
        Xjob xjob = Xjob.getXjob(this);
        if (xjob == null)
            return;
        List<Component> existentViews = xjob.getJobViewComponents(FlowJobViewFactory.class);
        if (existentViews == null)
            return;
        for (Component c : existentViews) {
            // Assumes every component registered for this factory class is a FlowJobView.
            FlowJobView flowView = (FlowJobView) c;
            flowView.setProperty(type, value);
        }
        
        if (propertiesListener != null)
            propertiesListener.flowPropertyChanged(type);
    }
    
    
    /**
     * Receives the type of each property that putProperty changed once the open views were
     * updated.
     */
    public static interface PropertiesListener {
        void flowPropertyChanged(FlowPropertyType type);
    }
}
