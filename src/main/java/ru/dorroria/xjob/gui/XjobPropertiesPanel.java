/*
 * Builds a tabbed settings panel. The General page is generated from the two property tables plus
 * a module naming combo box, and pages from plugin factories and the output console follow it.
 * Each editor writes straight to XjobModel through apply. updateValues reloads every editor from
 * the model at construction and when a shown property changes elsewhere. The updating flag keeps
 * these two directions apart, so values loaded from the model are not written back as user edits.
 */
package ru.dorroria.xjob.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ru.dorroria.gui.resources.JobEditorResourceManager;
import ru.dorroria.xjob.console.OutputConsole;
import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.main.XjobModelEvent;
import ru.dorroria.xjob.main.XjobModelListener;
import ru.dorroria.xjob.main.XjobPlugin;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;
import ru.telbeza.utils.Translator;

/**
 * Содержимое диалога настроек JobEditor (File > Preferences). Первая вкладка - общие настройки
 * {@link XjobPropertyType}, которые задает пользователь (положение окон и пути диалогов сохраняются сами),
 * далее - страницы настроек плагинов (редактор GSL, редактор потока, редактор UI, ...) и консоли вывода.
 * Изменения применяются сразу.
 */
public class XjobPropertiesPanel extends JPanel implements XjobModelListener {
    private static final long serialVersionUID = -1849245405126236715L;

    /** Общие настройки со строковым значением и ключи их названий. */
    private static final Object[][] TEXT_PROPERTIES = {
        {XjobPropertyType.PDFReader, "PDF_READER"},
        {XjobPropertyType.CompareTool, "COMPARE_TOOL"},
        {XjobPropertyType.HTMLBrowser, "HTML_BROWSER"},
        {XjobPropertyType.WikiUrl, "WIKI_URL"},
        {XjobPropertyType.SubmitCommand, "SUBMIT_COMMAND"},
    };

    /** Общие настройки - флажки и ключи их названий. */
    private static final Object[][] BOOLEAN_PROPERTIES = {
        {XjobPropertyType.AutoParseGSL, "AUTO_PARSE_GSL"},
        {XjobPropertyType.ModulesHighlight, "MODULES_HIGHLIGHT"},
        {XjobPropertyType.LibrariesHighlight, "LIBRARIES_HIGHLIGHT"},
        {XjobPropertyType.PreserveParameters, "PRESERVE_PARAMETERS"},
        {XjobPropertyType.AutomaticallyDeleteComments, "AUTOMATICALLY_DELETE_COMMENTS"},
        {XjobPropertyType.UseEqualsPlusBuffers, "USE_EQUALS_PLUS_BUFFERS"},
        {XjobPropertyType.UseLayoutComments, "STORE_COLOR_AND_POSITION"},
        {XjobPropertyType.CreateBackup, "CREATE_BACKUP"},
        {XjobPropertyType.SaveAsInNewTab, "SAVE_AS_IN_NEW_TAB"},
    };

    private final XjobModel model;
    private final JTabbedPane tabs = new JTabbedPane();
    /**
     * Maps each General-page property to its editor; the keys decide which change events cause a
     * reload, and updateValues picks the setter by the editor's class.
     */
    private final Map<XjobPropertyType, JComponent> editors = new EnumMap<XjobPropertyType, JComponent>(XjobPropertyType.class);
    /**
     * True while updateValues pushes model values into editors; apply drops the listener callbacks
     * that this fires.
     */
    private boolean updating = false;

    public XjobPropertiesPanel(XjobModel model) {
        super(new BorderLayout());
        this.model = model;

        tabs.addTab(Translator.translateJobEditor("GENERAL"), new JScrollPane(createGeneralPage()));
        // A plugin gets a tab only if it has a factory that returns a properties component; tabs
        // follow the order of getPlugins.
        for (XjobPlugin plugin : model.getPlugins()) {
            Component page = plugin.getFactory() == null ? null : plugin.getFactory().getPropertiesComponent();
            if (page != null)
                tabs.addTab(plugin.getName(), plugin.getIcon(), page);
        }
        Component consolePage = OutputConsole.getInstance().getPropertiesComponent();
        if (consolePage != null)
            tabs.addTab(Translator.translateJobEditor("OUTPUT_CONSOLE"), JobEditorResourceManager.CONSOLE_ICON, consolePage);
        add(tabs, BorderLayout.CENTER);

        // Loads the initial values with updating set, so filling the editors does not call
        // setProperty.
        updateValues();
        model.addListener(this);
    }

    /** Общие настройки могут меняться и в других местах (меню, панели инструментов). */
    @Override
    public void xjobModelActionPerformed(XjobModelEvent event) {
        // Only properties that have an editor on the General page trigger a reload; events for any
        // other property are ignored.
        if (event.getType() == XjobModelEvent.Type.Property_Changed && editors.containsKey(event.getData()))
            updateValues();
    }

    private JPanel createGeneralPage() {
        JPanel page = new JPanel(new GridBagLayout());
        page.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        int row = 0;

        // Each text property gets a 30-column field whose document listener applies the whole text
        // on every insertion or removal, so the model is updated on each keystroke. changedUpdate
        // reports attribute changes only and is left empty.
        for (Object[] property : TEXT_PROPERTIES) {
            final XjobPropertyType type = (XjobPropertyType) property[0];
            final JTextField field = new JTextField(30);
            field.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    apply(type, field.getText());
                }

                public void removeUpdate(DocumentEvent e) {
                    apply(type, field.getText());
                }

                public void changedUpdate(DocumentEvent e) {
                }
            });
            addRow(page, row++, (String) property[1], field);
            editors.put(type, field);
        }

        // The combo box fires its action both on user selection and when updateValues calls
        // setSelectedItem; apply discards the second kind through updating.
        final JComboBox<ModuleNaming> cbNaming = new JComboBox<ModuleNaming>(ModuleNaming.values());
        cbNaming.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                apply(XjobPropertyType.ModuleNaming, cbNaming.getSelectedItem());
            }
        });
        addRow(page, row++, "MODULE_NAMING", cbNaming);
        editors.put(XjobPropertyType.ModuleNaming, cbNaming);

        // The first check box gets a 12-pixel top inset to set the group apart from the label and
        // editor rows above; the rest get 2.
        int firstCheckBoxRow = row;
        for (Object[] property : BOOLEAN_PROPERTIES) {
            final XjobPropertyType type = (XjobPropertyType) property[0];
            final JCheckBox checkBox = new JCheckBox(Translator.translateJobEditor((String) property[1]));
            checkBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    apply(type, Boolean.valueOf(checkBox.isSelected()));
                }
            });
            // Check boxes span both grid columns because their label is their own text.
            page.add(checkBox, new GridBagConstraints(0, row, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(row == firstCheckBoxRow ? 12 : 2, 0, 2, 0), 0, 0));
            row++;
            editors.put(type, checkBox);
        }

        // An empty filler with weighty 1.0 takes the leftover height, so the rows stay packed at
        // the top of the page.
        page.add(new JPanel(), new GridBagConstraints(0, row, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        return page;
    }

    /**
     * The label in column 0 keeps its natural width; the editor in column 1 has weightx 1.0 and
     * stretches horizontally.
     */
    private static void addRow(JPanel page, int row, String labelKey, JComponent editor) {
        page.add(new JLabel(Translator.translateJobEditor(labelKey)), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 2, 8), 0, 0));
        page.add(editor, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0));
    }

    private void apply(XjobPropertyType type, Object value) {
        if (!updating)
            model.setProperty(type, value);
    }

    /** Показывает текущие значения общих настроек. */
    private void updateValues() {
        updating = true;
        try {
            for (Map.Entry<XjobPropertyType, JComponent> entry : editors.entrySet()) {
                Object value = model.getProperty(entry.getKey());
                JComponent editor = entry.getValue();
                if (editor instanceof JTextField) {
                    // A null value is shown as empty text, and the field is left untouched when it
                    // already shows that text, which keeps the caret and selection in place.
                    String text = value == null ? "" : value.toString();
                    if (!text.equals(((JTextField) editor).getText()))
                        ((JTextField) editor).setText(text);
                } else if (editor instanceof JComboBox) {
                    ((JComboBox<?>) editor).setSelectedItem(value);
                } else if (editor instanceof JCheckBox) {
                    ((JCheckBox) editor).setSelected(Boolean.TRUE.equals(value));
                }
            }
        } finally {
            // Reset in finally so an exception from the model cannot leave updating set, which
            // would make apply ignore every later edit.
            updating = false;
        }
    }
}
