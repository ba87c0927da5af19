/*
 * Builds a settings page for the flow editor whose check boxes and color buttons are driven by
 * actions from FlowViewController, while their displayed state is read back from
 * FlowJobViewFactory. As the grid is laid out row by row, each control is recorded in an EnumMap
 * keyed by its FlowPropertyType, and updateValues walks those maps to copy the factory's current
 * values into the controls. Values are refreshed at construction and again each time the page
 * becomes showing, because the same settings can change while the page is hidden.
 */
package ru.dorroria.xjob.flowVisual;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.telbeza.utils.Translator;

/**
 * Страница настроек редактора потока в диалоге настроек JobEditor: что показывать на диаграмме
 * и цвета модулей. Изменения выполняются действиями {@link FlowViewController}, которые записывают
 * значения в {@link FlowJobViewFactory}.
 */
public class FlowPropertiesComponent extends JPanel {
    private static final long serialVersionUID = 6126904851270418227L;

    /**
     * Fixed preferred size, so every color button has the same footprint whatever its action's
     * label.
     */
    private static final Dimension COLOR_BUTTON_SIZE = new Dimension(60, 20);

    /**
     * Source of the displayed values. This class only reads it, in updateValues; changes go
     * through the controller's actions.
     */
    private final FlowJobViewFactory factory;
    /**
     * EnumMap iterates in FlowPropertyType declaration order. A property with no control here,
     * such as ProcsDialogVisible, is simply absent and is never refreshed by this page.
     */
    private final Map<FlowPropertyType, JCheckBox> checkBoxes = new EnumMap<FlowPropertyType, JCheckBox>(FlowPropertyType.class);
    private final Map<FlowPropertyType, JButton> colorButtons = new EnumMap<FlowPropertyType, JButton>(FlowPropertyType.class);

    public FlowPropertiesComponent(FlowJobViewFactory factory, FlowViewController controller) {
        this.factory = factory;

        JPanel properties = new JPanel(new GridBagLayout());
        properties.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        // row is threaded through the add helpers, and each returns the next free grid row. The
        // nine check boxes therefore take rows 0 to 8, and the four color rows take rows 9 to 12.
        int row = 0;
        row = addCheckBox(properties, row, controller, FlowViewController.ActionType.ShowLibsArea, FlowPropertyType.LibrariesVisible);
        row = addCheckBox(properties, row, controller, FlowViewController.ActionType.ShowBuffers, FlowPropertyType.BuffersVisible);
        row = addCheckBox(properties, row, controller, FlowViewController.ActionType.ShowSwitches, FlowPropertyType.SwitchesVisible);
        row = addCheckBox(properties, row, controller, FlowViewController.ActionType.ShowAbbreviations, FlowPropertyType.AbbreviationsVisible);
        row = addCheckBox(properties, row, controller, FlowViewController.ActionType.ShowWarnings, FlowPropertyType.WarningsVisible);
        row = addCheckBox(properties, row, controller, FlowViewController.ActionType.ShowComments, FlowPropertyType.CommentsVisible);
        row = addCheckBox(properties, row, controller, FlowViewController.ActionType.ShowLoops, FlowPropertyType.LoopsVisible);
        row = addCheckBox(properties, row, controller, FlowViewController.ActionType.ShowCommented, FlowPropertyType.CommentedVisible);
        row = addCheckBox(properties, row, controller, FlowViewController.ActionType.DontTouchScrollBar, FlowPropertyType.DontTouchScrollBar);

        row = addColorButton(properties, row, controller, FlowViewController.ActionType.ChooseUndefModuleColor,
                FlowPropertyType.UndefModuleColor, "UNDEFINED_MODULE_COLOR");
        row = addColorButton(properties, row, controller, FlowViewController.ActionType.ChooseModuleWithoutDefaultCodingColor,
                FlowPropertyType.ModuleWithoutDefaultCoding, "MODULE_USING_ALTERNATIVE_CODING");
        row = addColorButton(properties, row, controller, FlowViewController.ActionType.ChooseModuleHighlightColor,
                FlowPropertyType.ModuleHighlightColor, "MODULE_HIGHLIGHT_COLOR");
        // The return value is dropped because no row follows the last color.
        addColorButton(properties, row, controller, FlowViewController.ActionType.ChooseLibraryHighlightColor,
                FlowPropertyType.LibraryHighlightColor, "LIBRARY_HIGHLIGHT_COLOR");

        setBorder(BorderFactory.createEtchedBorder());
        setLayout(new BorderLayout());
        add(properties, BorderLayout.NORTH);

        // Настройки меняются и из меню редактора потока: при показе страницы берутся текущие значения
        addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                // SHOWING_CHANGED is reported both when the page is shown and when it is hidden;
                // isShowing limits the refresh to becoming visible.
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing())
                    updateValues();
            }
        });
        // The initial fill makes the controls correct even before the first hierarchy event
        // arrives.
        updateValues();
    }

    /** Показывает текущие значения настроек редактора потока. */
    void updateValues() {
        // The cast value is unboxed for setSelected, so the factory must return a non-null Boolean
        // for every check-box key and a Color for every color key.
        for (Map.Entry<FlowPropertyType, JCheckBox> entry : checkBoxes.entrySet())
            entry.getValue().setSelected((Boolean) factory.getProperty(entry.getKey()));
        for (Map.Entry<FlowPropertyType, JButton> entry : colorButtons.entrySet())
            entry.getValue().setBackground((Color) factory.getProperty(entry.getKey()));
    }

    private int addCheckBox(JPanel panel, int row, FlowViewController controller,
            FlowViewController.ActionType actionType, FlowPropertyType type) {
        // The check box takes its label and click behavior from the controller's action. The map
        // entry lets updateValues reset its selection later.
        JCheckBox checkBox = new JCheckBox(controller.getAction(actionType));
        checkBoxes.put(type, checkBox);
        // Check boxes span both grid columns (gridwidth 2) and stretch horizontally, above the
        // label and button pairs that share those two columns.
        panel.add(checkBox, new GridBagConstraints(0, row, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0));
        return row + 1;
    }

    private int addColorButton(JPanel panel, int row, FlowViewController controller,
            FlowViewController.ActionType actionType, FlowPropertyType type, String labelKey) {
        JButton button = new JButton(controller.getAction(actionType));
        button.setPreferredSize(COLOR_BUTTON_SIZE);
        button.setFocusable(false);
        // первый цвет отделен от флажков
        int top = colorButtons.isEmpty() ? 12 : 4;
        colorButtons.put(type, button);
        // The label in column 0 takes all extra width (weightx 1.0), which pushes the button in
        // column 1 to the east edge at its preferred size.
        panel.add(new JLabel(Translator.translateJobEditor(labelKey)), new GridBagConstraints(0, row, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(top, 4, 0, 8), 0, 0));
        panel.add(button, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(top, 0, 0, 0), 0, 0));
        return row + 1;
    }
}
