/*
 * Shows a help and editing panel for one selected job value: a title button, an HTML description,
 * a row of read-only property fields and an optional one-line text editor with an Apply button.
 * setJobValue drives everything: it rebuilds the description and property row in updateHelpInfo,
 * loads the value text into the editor, enables editing only for some parameter kinds and forwards
 * the value to the job's help view. The editor area's visibility is a static flag shared by all
 * instances. Each panel reconciles its own layout with that flag when toggled or when it becomes
 * showing. Apply validates the typed text through the parameter's Checkable definition before
 * storing it and recording an undo step.
 */
package ru.dorroria.xjob.paramVisual;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import ru.dorroria.dict.Checkable;
import ru.dorroria.dict.DtDrawObject;
import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.dict.DtParCallLoop;
import ru.dorroria.dict.DtParCheckBox;
import ru.dorroria.dict.DtParComment;
import ru.dorroria.dict.DtParDataBase;
import ru.dorroria.dict.DtParFile;
import ru.dorroria.dict.DtParLibrary;
import ru.dorroria.dict.DtParMenu;
import ru.dorroria.dict.DtParMenuItem;
import ru.dorroria.dict.DtParSeries;
import ru.dorroria.dict.DtParText;
import ru.dorroria.dict.DtParValue;
import ru.dorroria.gui.ArrowIcon;
import ru.dorroria.gui.OverwritableTextArea;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobParMenu;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.main.Xjob;
import ru.dorroria.xjob.main.XjobStatusBar;
import ru.telbeza.utils.Translator;

public class ParameterEditor extends JPanel {
    /**
     * Fixed heights keep each stacked section from growing vertically in the Y-axis BoxLayout. The
     * width is left to stretch.
     */
    private static final int PARAM_EDITOR_TITLE_HEIGHT = 30;
    private static final int PARAM_EDITOR_AREA_HEIGHT = 65;
    private static final int PROPERTIES_AREA_HEIGHT = 30;
    private static final int DESCRIPTION_AREA_HEIGHT = 90;

    /**
     * Used as the maximum size so the X-axis BoxLayout cannot widen a property field past 100
     * pixels. Spare width stays at the end of the row.
     */
    private static final Dimension PROPERTY_FIELD_DIMENSION = new Dimension(100, 19);
    private static final Insets PROPERTY_FIELD_INSETS = new Insets(0, 2, 0, 2);

    /**
     * Static, so one panel's toggle changes the flag seen by every ParameterEditor. Other panels
     * only pick the change up in updateEditorStructure, which ShowEditorListener calls when they
     * become showing.
     */
    private static boolean editAreaVisible = false;

    /**
     * The value currently shown. It is null when nothing is selected or a plain message is
     * displayed, and both listeners read it at click time.
     */
    private JobValue jobValue = null;

    private final JButton bParamEditor = new JButton(Translator.translateJobEditor("PARAMETER_EDITOR") + ":");
    private final JPanel pParamEditorArea = new JPanel(new BorderLayout(0, 0));
    private final JButton bApply = new JButton(Translator.translateJobEditor("APPLY"));
    /**
     * Rejects newline characters so the edited value always stays on one line, even though the
     * area wraps visually.
     */
    private final JTextArea textAreaParamEditor = new ForbiddenEnterTextArea();
    private final JEditorPane lDescription = new JEditorPane();
    private final JPanel pParamProperties = new JPanel(new BorderLayout());
    private final JLabel lParamType = new JLabel(Translator.translateJobEditor("TYPE"));
    private final JLabel lParamDefault = new JLabel("   " + Translator.translateJobEditor("DEFAULT"));
    private final JLabel lParamGreater = new JLabel("   >= ");
    private final JLabel lParamSmaller = new JLabel("   <= ");
    private final JLabel lParamFormat = new JLabel("   " + Translator.translateJobEditor("FORMAT"));
    private final JLabel lParamUnit = new JLabel("   " + Translator.translateJobEditor("UNIT"));
    private final JLabel lParamMaxLength = new JLabel("   " + Translator.translateJobEditor("MAX_LENGTH"));
    private final JLabel lParamDirection = new JLabel("   " + Translator.translateJobEditor("DIRECTION"));
    private final JLabel lLibriType = new JLabel("   " + Translator.translateJobEditor("TYPE"));

    private final JTextField eParamType = new JTextField();
    private final JTextField eParamDefault = new JTextField();
    private final JTextField eParamGreater = new JTextField();
    private final JTextField eParamSmaller = new JTextField();
    private final JTextField eParamFormat = new JTextField();
    private final JTextField eParamUnit = new JTextField();
    private final JTextField eParamMaxLength = new JTextField();
    private final JTextField eParamDirection = new JTextField();
    private final JTextField eLibriType = new JTextField();

    /**
     * Builds the fixed layout: title button on top, then description, then property row. The
     * editor area is inserted at index 1 only while the shared flag is on.
     */
    ParameterEditor() {
        bParamEditor.setHorizontalAlignment(SwingConstants.LEFT);
        bParamEditor.setFocusable(false);
        bParamEditor.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        bParamEditor.addActionListener(new ParamEditorActionListener());
        // Maximum width lets the header span the full panel, and the fixed height keeps it a slim
        // clickable strip that toggles the editor area.
        bParamEditor.setPreferredSize(new Dimension(Integer.MAX_VALUE, PARAM_EDITOR_TITLE_HEIGHT));
        bParamEditor.setMaximumSize(new Dimension(Integer.MAX_VALUE, PARAM_EDITOR_TITLE_HEIGHT));
        bParamEditor.setMinimumSize(new Dimension(10, PARAM_EDITOR_TITLE_HEIGHT));
        bParamEditor.setAlignmentX(0.5f);
        bParamEditor.setIcon(ArrowIcon.SIMPLE_EAST_ICON);

        textAreaParamEditor.setLineWrap(true);
        textAreaParamEditor.setBorder(BorderFactory.createEmptyBorder());

        bApply.addActionListener(new ApplyChangesActionListener());

        JPanel pParamEditorControls = new JPanel(new BorderLayout());
        pParamEditorControls.setOpaque(false);
        pParamEditorControls.add(bApply, BorderLayout.NORTH);
        pParamEditorControls.setBorder(BorderFactory.createEmptyBorder());

        JScrollPane scParamEditorTextArea = new JScrollPane(textAreaParamEditor,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scParamEditorTextArea.setBorder(BorderFactory.createEmptyBorder());

        pParamEditorArea.setBorder(BorderFactory.createEmptyBorder());
        // Same sizing scheme as the title button: full width with a fixed 65-pixel height for the
        // editor text and Apply button.
        pParamEditorArea.setPreferredSize(new Dimension(Integer.MAX_VALUE, PARAM_EDITOR_AREA_HEIGHT));
        pParamEditorArea.setMaximumSize(new Dimension(Integer.MAX_VALUE, PARAM_EDITOR_AREA_HEIGHT));
        pParamEditorArea.setMinimumSize(new Dimension(10, PARAM_EDITOR_AREA_HEIGHT));
        pParamEditorArea.setBackground(Color.WHITE);
        pParamEditorArea.add(scParamEditorTextArea, BorderLayout.CENTER);
        // The Apply button sits in the west of a BorderLayout, so its panel takes only the
        // button's preferred width and the text area fills the rest.
        pParamEditorArea.add(pParamEditorControls, BorderLayout.WEST);

        lDescription.setBackground(Color.WHITE);
        lDescription.setEditable(false);
        // HTML content type is needed because the help strings built in updateHelpInfo contain
        // markup such as <BR>.
        lDescription.setContentType("text/html");

        JScrollPane sDescription = new JScrollPane(lDescription,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        sDescription.setAlignmentX(0.5f);
        sDescription.setBackground(Color.WHITE);
        sDescription.setBorder(BorderFactory.createEmptyBorder());
        sDescription.setPreferredSize(new Dimension(Integer.MAX_VALUE, DESCRIPTION_AREA_HEIGHT));

        // Type, default, bounds, format and unit fields are disabled, so they only display
        // metadata of the selected parameter.
        eParamType.setMaximumSize(PROPERTY_FIELD_DIMENSION);
        eParamType.setEnabled(false);
        eParamDefault.setMaximumSize(PROPERTY_FIELD_DIMENSION);
        eParamDefault.setEnabled(false);
        eParamGreater.setMaximumSize(PROPERTY_FIELD_DIMENSION);
        eParamGreater.setEnabled(false);
        eParamSmaller.setMaximumSize(PROPERTY_FIELD_DIMENSION);
        eParamSmaller.setEnabled(false);
        eParamFormat.setMaximumSize(PROPERTY_FIELD_DIMENSION);
        eParamFormat.setEnabled(false);
        eParamUnit.setMaximumSize(PROPERTY_FIELD_DIMENSION);
        eParamUnit.setEnabled(false);
        eParamMaxLength.setMaximumSize(PROPERTY_FIELD_DIMENSION);
        eParamDirection.setMaximumSize(PROPERTY_FIELD_DIMENSION);
        eLibriType.setMaximumSize(PROPERTY_FIELD_DIMENSION);

        eParamType.setMargin(PROPERTY_FIELD_INSETS);
        eParamDefault.setMargin(PROPERTY_FIELD_INSETS);
        eParamGreater.setMargin(PROPERTY_FIELD_INSETS);
        eParamSmaller.setMargin(PROPERTY_FIELD_INSETS);
        eParamFormat.setMargin(PROPERTY_FIELD_INSETS);
        eParamUnit.setMargin(PROPERTY_FIELD_INSETS);
        eParamMaxLength.setMargin(PROPERTY_FIELD_INSETS);
        eParamDirection.setMargin(PROPERTY_FIELD_INSETS);
        eLibriType.setMargin(PROPERTY_FIELD_INSETS);


        pParamProperties.setBackground(Color.WHITE);
        pParamProperties.setBorder(BorderFactory.createEmptyBorder());
        pParamProperties.setPreferredSize(new Dimension(10, PROPERTIES_AREA_HEIGHT));
        pParamProperties.setMaximumSize(new Dimension(Integer.MAX_VALUE, PROPERTIES_AREA_HEIGHT));
        pParamProperties.setMinimumSize(new Dimension(10, PROPERTIES_AREA_HEIGHT));

        pParamProperties.setLayout(new BoxLayout(pParamProperties, BoxLayout.X_AXIS));

        // This full set of labels and fields is removed again by setJobValue(null) below, through
        // clearHelpView. Each value later gets only the pairs its kind needs.
        pParamProperties.add(lParamType);
        pParamProperties.add(eParamType);
        pParamProperties.add(lParamDefault);
        pParamProperties.add(eParamDefault);
        pParamProperties.add(lParamGreater);
        pParamProperties.add(eParamGreater);
        pParamProperties.add(lParamSmaller);
        pParamProperties.add(eParamSmaller);
        pParamProperties.add(lParamFormat);
        pParamProperties.add(eParamFormat);
        pParamProperties.add(lParamUnit);
        pParamProperties.add(eParamUnit);
        pParamProperties.add(lParamMaxLength);
        pParamProperties.add(eParamMaxLength);
        pParamProperties.add(lParamDirection);
        pParamProperties.add(eParamDirection);
        pParamProperties.add(lLibriType);
        pParamProperties.add(eLibriType);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(bParamEditor);
        add(sDescription);
        add(pParamProperties);

        // Runs before setJobValue so a panel created while the shared flag is already on shows the
        // editor area from the start.
        updateEditorStructure();

        setJobValue(null);

        addHierarchyListener(new ShowEditorListener());
    }

    JobValue getJobValue() {
        return jobValue;
    }

    /**
     * Order matters. updateHelpInfo first resets and rebuilds the description and property row.
     * Then the editor text is loaded, or cleared for non-parameters and null. Finally editability
     * is set. Only value, text and series definitions can be edited. Every other kind, and null,
     * gets a read-only area and a disabled Apply button.
     */
    void setJobValue(JobValue newJobValue) {
        jobValue = newJobValue;

        updateHelpInfo();

        if (jobValue instanceof JobParameter) {
            JobParameter jobParam = (JobParameter)jobValue;
            textAreaParamEditor.setText(jobParam.getValue());
        } else {
            textAreaParamEditor.setText("");
        }
        // A null value yields a null definition, and instanceof on null is false, so editing is
        // disabled for an empty selection.
        DtDrawObject dtObj = jobValue == null ? null : jobValue.getDtObject();
        boolean editEnable = dtObj instanceof DtParValue || dtObj instanceof DtParText
                || dtObj instanceof DtParSeries;
        textAreaParamEditor.setEditable(editEnable);
        bApply.setEnabled(editEnable);

        if (jobValue != null) {
            // Forwards the same selection to the job's help view, when the job has an Xjob window
            // and that window has a help view for the job.
            Xjob xjob = Xjob.getXjob(jobValue.getJob());
            if (xjob != null && xjob.getHelpView(jobValue.getJob()) != null && jobValue != null) {
                xjob.getHelpView(jobValue.getJob()).viewHelp(jobValue);
            }
        }

        repaint();
    }

    boolean isEditAreaVisible() {
        return editAreaVisible;
    }

    /**
     * Returns early when the flag already matches, so repeated calls do not add or remove the area
     * twice.
     */
    void setEditAreaVisible(boolean value) {
        if (editAreaVisible == value) {
            return;
        }
        editAreaVisible = value;
        updateEditorStructure();
    }

    /**
     * setJobValue(null) must come first because it blanks the description. The message is written
     * afterwards so it stays visible.
     */
    void viewMessage(String text) {
        setJobValue(null);
        viewDescriptionText(text);
    }

    /**
     * Compares the shared flag with whether the editor area is attached, rather than with a
     * per-instance copy. A panel that missed a toggle made by another instance is therefore
     * corrected on its next call. Index 1 places the area directly under the title button and
     * above the description.
     */
    private void updateEditorStructure() {
        if (editAreaVisible == (pParamEditorArea.getParent() != null)) {
            return;
        }
        if (editAreaVisible) {
            add(pParamEditorArea, 1);
            bParamEditor.setIcon(ArrowIcon.SIMPLE_SOUTH_ICON);
        } else {
            remove(pParamEditorArea);
            bParamEditor.setIcon(ArrowIcon.SIMPLE_EAST_ICON);
        }

        // After adding or removing a child the layout is stale. Validating the parent lets it
        // resize this panel to the new height, and the panel itself is validated when it has no
        // parent yet.
        if (getParent() == null) {
            validate();
        } else {
            getParent().validate();
        }
    }

    /**
     * Empties the property row and resets the title and description. updateHelpInfo can then add
     * only the pairs for the new value without leftovers from the previous one.
     */
    private void clearHelpView() {
        pParamProperties.removeAll();
        bParamEditor.setText(Translator.translateJobEditor("PARAMETER_EDITOR") + ":");
        viewDescriptionText("");
    }

    /**
     * Deriving from the current font each time keeps the style bold italic without compounding,
     * since the style is set rather than added.
     */
    private void viewDescriptionText(String text) {
        lDescription.setFont(lDescription.getFont().deriveFont(Font.BOLD | Font.ITALIC));
        lDescription.setAlignmentX(Component.CENTER_ALIGNMENT);
        lDescription.setText(text);
    }

    /**
     * Builds the description and property row from the value's definition. For menus the text is
     * the menu name and help, then the selected item's name and help; per-item fallbacks replace
     * empty help. For database fields it lists store type, business type and description. All
     * other kinds use their own XHTML help. An empty result shows the NO_DESCRIPTION text, and the
     * title gets the definition's name appended.
     */
    private void updateHelpInfo() {
        clearHelpView();

        // With no value there is nothing to describe. The cleared row is repainted, and the title
        // and blank description from clearHelpView stay.
        if (jobValue == null) {
            pParamProperties.repaint();
            return;
        }

        String help = "";

        if (jobValue.getDtObject() instanceof DtParMenu) {
            DtParMenu dtMenu = (DtParMenu) jobValue.getDtObject();
            JobParMenu parMenu = (JobParMenu) jobValue;
            help += Translator.translateJobEditor("MENU") + ": " + dtMenu.getName() + "<BR>";
            String menuDesc = dtMenu.getXHTMLHelp();
            help += menuDesc != null && menuDesc.length() != 0
                    ? menuDesc : Translator.translateJobEditor("NO_DESCRIPTION_FOR_THE_MENU");

            // The menu's current value is used as the key to look up the chosen item. If no item
            // matches, only the menu part of the help is shown.
            JobParameter selectedItem = parMenu.getItem(parMenu.getValue());
            if (selectedItem != null) {
                help += "<BR>" + Translator.translateJobEditor("SELECTED_ITEM") +
                        ": " + selectedItem.getDtObject().getName() + "<BR>";
                String itemDesc = selectedItem.getDtObject().getXHTMLHelp();
                help += itemDesc != null && itemDesc.length() != 0
                        ? itemDesc : Translator.translateJobEditor("NO_DESCRIPTION_FOR_THE_ITEM");
            }
        } else if (jobValue.getDtObject() instanceof DtParDataBase) {
            DtParDataBase dtDataBase = (DtParDataBase) jobValue.getDtObject();
            help += Translator.translateJobEditor("DATABASE_FIELD_TYPE") + ": " +
                        dtDataBase.getDataStoreType() + "<br/>";
            help += Translator.translateJobEditor("DATABASE_FIELD_BUSINESS_TYPE") + ": " +
                    dtDataBase.getBusinessType() + "<br/>";
            help += Translator.translateJobEditor("DATABASE_FIELD_DESCRIPTION") + ": " +
            jobValue.getDtObject().getXHTMLHelp();
        } else {
            help = jobValue.getDtObject().getXHTMLHelp();
        }
        if (help != null && help.length() != 0) {
            viewDescriptionText(help);
        } else {
            viewDescriptionText(Translator.translateJobEditor("NO_DESCRIPTION"));
        }
        bParamEditor.setText(Translator.translateJobEditor("PARAMETER_EDITOR") + ": "
                + jobValue.getDtObject().getName());

        // Groups get a description and title only. Returning here leaves the property row empty.
        if (jobValue instanceof JobGroup) {
            pParamProperties.repaint();
            return;
        }

        // Each branch below fills the fields for one definition kind and then adds just those
        // label and field pairs, in the same left-to-right order as the constructor. A value shows
        // type, default, bounds, format and unit.
        if (jobValue.getDtObject() instanceof DtParValue) {
            DtParValue dtValue = (DtParValue) jobValue.getDtObject();
            eParamType.setText(Translator.translateJobEditor("VALUE"));
            eParamDefault.setText(dtValue.getDefaultValue());

            // An unbounded minimum is stored either as Float's text for negative infinity
            // ("-Infinity") or as the class's own constant. Either form is shown as a blank field
            // rather than as a bound.
            if (dtValue.getMinValue().equals(Float.toString(Float.NEGATIVE_INFINITY))
                || dtValue.getMinValue().equals(DtParValue.NEGATIVE_INFINITY)) {
                eParamGreater.setText("");
            } else {
                if (dtValue.getType() == DtParValue.ValueType.FLOAT)
                    eParamGreater.setText(String.valueOf(dtValue.getMinValue()));
                else
                    eParamGreater.setText(dtValue.getMinValue());
            }

            // The upper bound follows the same rule. For example, a maximum of "-Infinity" is
            // printed as-is, while "Infinity" or the class's positive-infinity constant gives a
            // blank field.
            if (Objects.equals(dtValue.getMaxValue(), Float.toString(Float.POSITIVE_INFINITY)) ||
                    dtValue.getMaxValue().equals(DtParValue.POSITIVE_INFINITY)) {
                eParamSmaller.setText("");
            } else {
                if (dtValue.getType() == DtParValue.ValueType.FLOAT)
                    eParamSmaller.setText(String.valueOf(dtValue.getMaxValue()));
                else
                    eParamSmaller.setText(dtValue.getMaxValue());
            }
            eParamFormat.setText(dtValue.getType().value());
            eParamUnit.setText(dtValue.getUnit());
            pParamProperties.add(lParamType);
            pParamProperties.add(eParamType);
            pParamProperties.add(lParamDefault);
            pParamProperties.add(eParamDefault);
            pParamProperties.add(lParamGreater);
            pParamProperties.add(eParamGreater);
            pParamProperties.add(lParamSmaller);
            pParamProperties.add(eParamSmaller);
            pParamProperties.add(lParamFormat);
            pParamProperties.add(eParamFormat);
            pParamProperties.add(lParamUnit);
            pParamProperties.add(eParamUnit);
        } else if (jobValue.getDtObject() instanceof DtParLibrary) {
            DtParLibrary dtLibrary = (DtParLibrary) jobValue.getDtObject();
            eParamType.setText("Library");
            eParamDefault.setText(dtLibrary.getDefaultValue());
            eLibriType.setText(dtLibrary.getLIBRI());
            pParamProperties.add(lParamType);
            pParamProperties.add(eParamType);
            pParamProperties.add(lParamDefault);
            pParamProperties.add(eParamDefault);
            pParamProperties.add(lLibriType);
            pParamProperties.add(eLibriType);
        } else if (jobValue.getDtObject() instanceof DtParFile) {
            DtParFile dtFile = (DtParFile) jobValue.getDtObject();
            eParamType.setText("File");
            eParamDefault.setText(dtFile.getDefaultValue());
            eParamMaxLength.setText(String.valueOf(dtFile.getMaxLength()));
            pParamProperties.add(lParamType);
            pParamProperties.add(eParamType);
            pParamProperties.add(lParamDefault);
            pParamProperties.add(eParamDefault);
            pParamProperties.add(lParamMaxLength);
            pParamProperties.add(eParamMaxLength);
        }else if (jobValue.getDtObject() instanceof DtParDataBase) {
            DtParDataBase dtFile = (DtParDataBase) jobValue.getDtObject();
            eParamType.setText("DataBase");
            eParamDefault.setText(dtFile.getDefaultValue());
            pParamProperties.add(lParamType);
            pParamProperties.add(eParamType);
            pParamProperties.add(lParamDefault);
            pParamProperties.add(eParamDefault);
            pParamProperties.add(lParamMaxLength);
            pParamProperties.add(eParamMaxLength);
        } else if (jobValue.getDtObject() instanceof DtParText) {
            DtParText dtText = (DtParText) jobValue.getDtObject();
            eParamType.setText("Text");
            eParamDefault.setText(dtText.getDefaultValue());
            eParamMaxLength.setText(String.valueOf(dtText.getMaxLength()));
            pParamProperties.add(lParamType);
            pParamProperties.add(eParamType);
            pParamProperties.add(lParamDefault);
            pParamProperties.add(eParamDefault);
            pParamProperties.add(lParamMaxLength);
            pParamProperties.add(eParamMaxLength);
        }
        else if (jobValue.getDtObject() instanceof DtParCallLoop) {
            DtParCallLoop dtCallLoop = (DtParCallLoop) jobValue.getDtObject();
            eParamType.setText("Call loop");

            if (dtCallLoop.getDefaultValue() == null || dtCallLoop.getDefaultValue().equals(""))
                eParamDefault.setText("0");
            else
                eParamDefault.setText(dtCallLoop.getDefaultValue());

            pParamProperties.add(lParamType);
            pParamProperties.add(eParamType);
            pParamProperties.add(lParamDefault);
            pParamProperties.add(eParamDefault);
        }
        else if (jobValue.getDtObject() instanceof DtParAuxBuffer) {
            DtParAuxBuffer dtAuxBuffer = (DtParAuxBuffer) jobValue.getDtObject();
            eParamType.setText("Use buffer");

            if (dtAuxBuffer.getDefaultValue() == null || dtAuxBuffer.getDefaultValue().equals(""))
                eParamDefault.setText("0");
            else
                eParamDefault.setText(dtAuxBuffer.getDefaultValue());

            pParamProperties.add(lParamType);
            pParamProperties.add(eParamType);
            pParamProperties.add(lParamDefault);
            pParamProperties.add(eParamDefault);
        }
        else if (jobValue.getDtObject() instanceof DtParCheckBox) {
            DtParCheckBox dtCheckBox = (DtParCheckBox) jobValue.getDtObject();
            eParamType.setText("Check");

            if (dtCheckBox.getDefaultValue() == null || dtCheckBox.getDefaultValue().equals(""))
                eParamDefault.setText("0");
            else
                eParamDefault.setText(dtCheckBox.getDefaultValue());

            pParamProperties.add(lParamType);
            pParamProperties.add(eParamType);
            pParamProperties.add(lParamDefault);
            pParamProperties.add(eParamDefault);
        } else if (jobValue.getDtObject() instanceof DtParSeries) {
            DtParSeries dtSeries = (DtParSeries) jobValue.getDtObject();
            eParamType.setText("Series");
            eParamDefault.setText(dtSeries.getDefaultValue());
            if(dtSeries.getMinValue() == Float.NEGATIVE_INFINITY)
                eParamGreater.setText("");
            else
                eParamGreater.setText(String.valueOf(dtSeries.getMinValue()));

            if(dtSeries.getMaxValue() == Float.POSITIVE_INFINITY)
                eParamSmaller.setText("");
            else
                eParamSmaller.setText(String.valueOf(dtSeries.getMaxValue()));
            eParamUnit.setText(dtSeries.getUnit());
            eParamDirection.setText(dtSeries.getDirection().value());
            pParamProperties.add(lParamType);
            pParamProperties.add(eParamType);
            pParamProperties.add(lParamDefault);
            pParamProperties.add(eParamDefault);
            pParamProperties.add(lParamGreater);
            pParamProperties.add(eParamGreater);
            pParamProperties.add(lParamSmaller);
            pParamProperties.add(eParamSmaller);
            pParamProperties.add(lParamUnit);
            pParamProperties.add(eParamUnit);
            pParamProperties.add(lParamDirection);
            pParamProperties.add(eParamDirection);
        } else if (jobValue.getDtObject() instanceof DtParMenu) {
            DtParMenu dtMenu = (DtParMenu) jobValue.getDtObject();
            eParamType.setText("Popup");
            DtParMenuItem defaultItem = dtMenu.getDefaultItem();
            if (defaultItem != null) {
                eParamDefault.setText(defaultItem.getName());
            } else {
                eParamDefault.setText("");
            }
            pParamProperties.add(lParamType);
            pParamProperties.add(eParamType);
            pParamProperties.add(lParamDefault);
            pParamProperties.add(eParamDefault);
        } else if (jobValue.getDtObject() instanceof DtParComment) {

        }
        // Removing and adding children without a repaint could leave stale field images in the
        // row.
        pParamProperties.repaint();
    }

    /**
     * Clicking the title button flips the shared flag. setEditAreaVisible then rebuilds this
     * panel's layout.
     */
    private class ParamEditorActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            setEditAreaVisible(!isEditAreaVisible());
        }
    }

    /**
     * Does nothing unless the current value is a parameter. The typed text is checked by the
     * parameter's definition, cast to Checkable. On success the value is stored and an undo step
     * is committed for the job, tagged with the parameterization view factory. On failure the text
     * is not applied and the editor keeps it for correction.
     */
    private class ApplyChangesActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (!(jobValue instanceof JobParameter)) {
                return;
            }
            JobParameter jobParam = (JobParameter)jobValue;
            String text = textAreaParamEditor.getText();
            Job job = jobParam.getJob();
            Checkable.Result checkResult = ((Checkable) jobParam.getDtParameter()).checkValue(text);

            if (checkResult == Checkable.Result.Everything_is_OK) {
                jobParam.setValue(text);
                JobUndoManager.getInstance().commit(job,
                        ParameterizationJobViewFactory.class, jobParam);
            } else {
                // Beeps, then formats the check result's message into the translated template.
                Toolkit.getDefaultToolkit().beep();
                String message = String.format(Translator.translateJobEditor("CANNOT_APPLY_CHANGES"),
                        checkResult.getMessage());

                // Prefers the job window's status bar for the warning and returns after it. A
                // modal dialog is used only when there is no job or no Xjob for it.
                if (job != null) {
                    Xjob xjob = Xjob.getXjob(job);
                    if (xjob != null) {
                        xjob.getStatusBar().viewMessage(message, XjobStatusBar.Type.WARNING);
                        return;
                    }
                }

                JOptionPane.showMessageDialog(ParameterEditor.this, message,
                        Translator.translateJobEditor("WRONG_VALUE"), JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /**
     * Reacts only to the SHOWING_CHANGED bit, and only when the panel becomes visible. This syncs
     * with any toggle made in another instance while this one was hidden.
     */
    private class ShowEditorListener implements HierarchyListener {
        @Override
        public void hierarchyChanged(HierarchyEvent e) {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0) {
                return;
            }
            if (isShowing()) {
                updateEditorStructure();
            }
        }
    }

    /**
     * Typing Enter and pasting both insert text through replaceSelection, so filtering here covers
     * both paths. For example, pasting "a\nb" inserts "ab". Only '\n' is dropped, so a carriage
     * return is kept.
     */
    private static class ForbiddenEnterTextArea extends OverwritableTextArea {
        @Override
        public void replaceSelection(String content) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < content.length(); i++) {
                if (content.charAt(i) != '\n') {
                    sb.append(content.charAt(i));
                }
            }
            super.replaceSelection(sb.toString());
        }
    }
}
