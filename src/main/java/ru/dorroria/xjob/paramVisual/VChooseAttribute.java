/*
 * Edits one attribute-name parameter through a combo box filled with the names of the job
 * dictionary's level. The combo box is editable only for EDITABLE attributes, and a button opens
 * the shared attribute helper. Data flows both ways. Combo actions and editor text changes go
 * through updateJobParam into the parameter with an undo step, while JobValueEvents and
 * setJobValue go through updateJobValue back into the combo box. The lock flag keeps each
 * direction from re-entering the other. The panel listens to the helper after focusGained or after
 * opening the helper, and until focusLost, so a name picked there lands in this parameter.
 */
package ru.dorroria.xjob.paramVisual;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import ru.dorroria.dict.DtParAttribute;
import ru.dorroria.gui.resources.JobEditorResourceManager;
import ru.dorroria.xjob.attributes.NamesEntity;
import ru.dorroria.xjob.attributes.NamesFactory;
import ru.dorroria.xjob.gui.XjobAttributeHelperManager;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobValueEvent;
import ru.dorroria.xjob.job.JobValueState;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.main.Xjob;
import ru.telbeza.utils.Translator;

/**
 * Класс для визуализации параметров с типом "Атрибут трассы": выбор имени атрибута из списка имен
 * атрибутов уровня словаря (файл {@code data/names}) и кнопка помощника по атрибутам.
 * Имена, которых нет в списке, можно вводить только для атрибутов типа EDITABLE.
 */
class VChooseAttribute extends JPanel implements VisualizerComponent, XjobAttributeHelperManager.Listener {
    private static final long serialVersionUID = -3542265837290614338L;

    private static final int BUTTON_SIZE = 18;

    private final JComboBox<Object> cbAttribute = new JComboBox<Object>();
    /**
     * Refilled by loadNames only when the dictionary level changes. selectName may add a value
     * missing from the list at index 0 so that the combo box can display it.
     */
    private final DefaultComboBoxModel<Object> names = new DefaultComboBoxModel<Object>();
    private final JButton bHelper = new JButton(JobEditorResourceManager.ATTRIBUTE_ICON);
    private final JLabel lParamName;
    private final LocatedIconList iconList = new LocatedIconList();

    private JobParameter jobParam;
    private VCModule vcModule;
    /**
     * Level whose names were last loaded; the list is not reread while parameters of the same
     * level are shown.
     */
    private String namesLevel;
    /**
     * Keeps the panel from being added to the helper twice or removed when it was never added.
     */
    private boolean helperListening = false;
    /**
     * Set while the panel itself writes in either direction, so the resulting events are not
     * handled as outside changes.
     */
    private boolean lock;

    VChooseAttribute(DtParAttribute dtAttribute, boolean labelAvailable) {
        if (labelAvailable) {
            lParamName = new JLabel();
            lParamName.setText(dtAttribute.getName());
        } else {
            lParamName = null;
        }

        cbAttribute.setModel(names);
        // A non-editable combo box only offers list entries, yet selectName still shows a stored
        // value that is missing from the list.
        cbAttribute.setEditable(dtAttribute.getType() == DtParAttribute.AttributeType.EDITABLE);
        cbAttribute.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateJobParam();
            }
        });
        // In the editable case each insertion or removal in the editor field updates the parameter
        // at once, without waiting for the combo box's action event.
        getEditorField().getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                updateJobParam();
            }

            public void removeUpdate(DocumentEvent e) {
                updateJobParam();
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });

        bHelper.setToolTipText(Translator.translateJobEditor("ATTRIBUTE"));
        bHelper.setFocusable(false);
        bHelper.setMargin(new Insets(0, 0, 0, 0));
        bHelper.setPreferredSize(new Dimension(BUTTON_SIZE, BUTTON_SIZE));
        bHelper.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showAttributeHelper();
            }
        });

        setLayout(new BorderLayout());
        add(cbAttribute, BorderLayout.CENTER);
        add(bHelper, BorderLayout.EAST);

        lock = false;
        // With no parameter, updateJobValue selects an empty name, adding "" to the list.
        setJobValue(null);
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        iconList.paint(this, g);
    }

    @Override
    public void update(JobValueEvent e) {
        if (vcModule != null) {
            JobValue jobValue = e.getJobValue();
            // Content and focus events for any value are forwarded to the module, with the flag
            // telling focus apart; validation is rechecked only when the correctness of this
            // panel's own parameter changes.
            if (e.getType() == JobValueEvent.Type.Content_changed)
                vcModule.viewChanging(jobValue, false);
            else if (e.getType() == JobValueEvent.Type.Value_Focused)
                vcModule.viewChanging(jobValue, true);
            else if (e.getType() == JobValueEvent.Type.Correct_Changed && jobValue == jobParam)
                vcModule.checkParamsValidation(false);
        }
        // Refreshes the display for changes to this panel's parameter, except focus events and
        // except while lock is set. This keeps the panel's own setValue from resetting the text
        // being typed.
        if (e.getJobValue() == jobParam && !lock && e.getType() != JobValueEvent.Type.Value_Focused)
            updateJobValue();
    }

    @Override
    public JobValue getJobValue() {
        return jobParam;
    }

    @Override
    public void setJobValue(JobValue jobValue) {
        // Ignored while the panel is writing, so an outside rebind cannot swap the parameter in
        // the middle of an update.
        if (lock)
            return;
        jobParam = (JobParameter) jobValue;
        updateJobValue();
    }

    @Override
    public JLabel getVisualizerLabel() {
        return lParamName;
    }

    @Override
    public void setVCModule(VCModule vcModule) {
        this.vcModule = vcModule;
        // The listener goes on both the combo box and its editor component, because in the
        // editable case focus lands in the editor field.
        cbAttribute.addFocusListener(vcModule.getHelpFocusListener());
        getEditorField().addFocusListener(vcModule.getHelpFocusListener());
    }

    @Override
    public void addIcon(Icon icon, int x, int y) {
        iconList.addIcon(icon, x, y);
    }

    @Override
    public void removeIcon(Icon icon) {
        iconList.removeIcon(icon);
    }

    @Override
    public void setToolTipText(String text) {
        super.setToolTipText(text);
        cbAttribute.setToolTipText(text);
    }

    @Override
    public void focusGained() {
        // Subscribes only when a parameter is bound; the flag makes repeated calls harmless.
        if (jobParam != null && !helperListening) {
            Xjob.getAttributeHelper().addListener(this);
            helperListening = true;
        }
    }

    @Override
    public void focusLost() {
        if (helperListening) {
            Xjob.getAttributeHelper().removeListener(this);
            helperListening = false;
        }
    }

    @Override
    public Job getJob() {
        return jobParam == null ? null : jobParam.getJob();
    }

    @Override
    public String getJobViewName() {
        return Translator.translateJobEditor("MODULE_PARAMETERIZATION");
    }

    @Override
    public void attributeSelected(String attribute) {
        // A helper selection is ignored without a parameter or while the combo box is disabled,
        // which updateJobValueState does for a DISABLED parameter.
        if (jobParam == null || !cbAttribute.isEnabled())
            return;
        selectName(attribute);
        updateJobParam();
    }

    /** Открывает помощника по атрибутам для текущего имени; выбранное в нем имя попадет в параметр. */
    private void showAttributeHelper() {
        if (jobParam == null)
            return;
        // Subscribes first so that the name picked in the helper reaches this panel even if the
        // combo box never had focus.
        focusGained();
        Xjob.getAttributeHelper().helpWith(SwingUtilities.getWindowAncestor(this), getText(), "");
    }

    private JTextComponent getEditorField() {
        Component editor = cbAttribute.getEditor().getEditorComponent();
        // The default combo box editor component is a JTextField, so this cast holds unless
        // another editor is installed.
        return (JTextComponent) editor;
    }

    private String getText() {
        // When editable, the text comes from the editor field, which can differ from the selected
        // item while the user is typing.
        if (cbAttribute.isEditable())
            return getEditorField().getText();
        Object selected = cbAttribute.getSelectedItem();
        return selected == null ? "" : selected.toString();
    }

    /** Загружает список имен атрибутов уровня словаря задания. */
    private void loadNames() {
        // The level is null when the parameter, job or dictionary is missing; the list is then
        // kept as it is.
        String level = (jobParam == null || jobParam.getJob() == null || jobParam.getJob().getDict() == null)
                ? null : jobParam.getJob().getDict().getLevel();
        if (level == null || level.equals(namesLevel))
            return;
        namesLevel = level;
        names.removeAllElements();
        NamesEntity entity = NamesFactory.getNamesEntity(level);
        Collection<Object> namesAndAliases = entity == null ? null : entity.getNamesAndAliases();
        if (namesAndAliases != null) {
            for (Object name : namesAndAliases)
                names.addElement(name);
        }
    }

    private void selectName(String value) {
        String name = value == null ? "" : value;
        // For example, a stored value "ABC" that is absent from the list is inserted at index 0
        // and selected; an empty name is handled the same way.
        if (names.getIndexOf(name) < 0)
            names.insertElementAt(name, 0);
        cbAttribute.setSelectedItem(name);
        if (cbAttribute.isEditable())
            getEditorField().setText(name);
    }

    private void updateJobValueState() {
        boolean jobEnabled = jobParam.getState() != JobValueState.DISABLED;
        cbAttribute.setEnabled(jobEnabled);
        bHelper.setEnabled(jobEnabled);
        if (lParamName != null)
            lParamName.setEnabled(jobEnabled);
        // MANDATORY parameters get a distinct background; every other state uses the usual color.
        getEditorField().setBackground(jobParam.getState() == JobValueState.MANDATORY
                ? MANDATORY_COLOR : VCTextField.USUAL_COLOR);
    }

    private void updateJobValue() {
        if (lock)
            return;
        lock = true;
        if (jobParam == null) {
            selectName("");
        } else {
            loadNames();
            // A DISABLED parameter is shown with an empty name whatever its stored value is.
            selectName(jobParam.getState() != JobValueState.DISABLED ? jobParam.getValue() : "");
            updateJobValueState();
        }
        lock = false;
    }

    private void updateJobParam() {
        if (lock || jobParam == null)
            return;
        String text = getText();
        // Unchanged text is skipped, so the action and document events fired for the same edit
        // write only once.
        if (text.equals(jobParam.getValue()))
            return;
        // The state is compared before and after setValue; enablement and background are refreshed
        // only when the new value changed the state.
        JobValueState oldState = jobParam.getState();
        // Held across setValue and the undo commit so the JobValueEvents they fire do not run
        // updateJobValue, which would rewrite the editor text during typing.
        lock = true;
        jobParam.setValue(text);
        // Every write of differing text records its own undo step, which in the editable case
        // means one per keystroke.
        JobUndoManager.getInstance().commit(jobParam.getJob(), ParameterizationJobViewFactory.class, jobParam);
        if (oldState != jobParam.getState())
            updateJobValueState();
        if (vcModule != null)
            vcModule.checkParamsValidation(false);
        lock = false;
    }
}
