package ru.dorroria.xjob.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.AbstractDocument;

import ru.dorroria.gui.CaseDocumentFilter;
import ru.dorroria.gui.IntegerDocumentFilter;
import ru.dorroria.xjob.attributes.AttributeData;
import ru.dorroria.xjob.attributes.NamesEntity;
import ru.dorroria.xjob.attributes.NamesFactory;
import ru.dorroria.xjob.attributes.TangoAttributes;
import ru.dorroria.xjob.main.XjobPlugin;
import ru.telbeza.utils.Translator;

/**
 * A helper panel for choosing an attribute.
 */
@SuppressWarnings("serial")
public class XjobAttributeHelper extends JPanel implements ActionListener, DocumentListener, ItemListener
{
    /** Colour used as the background to rows which match the description. */
    private static final Color highlightColour = new Color(216,242,242);

    /** The list of names and their data. */
    private final NamesEntity namesData;

    /** The text field for filtering the word list. */
    private final JTextField word;
    /** The text field for filtering the description. */
    private final JTextField description;
    /** The text field for filtering the Tango names. */
    private final JTextField uiTextField;
    /** The text field for filtering the PVR names. */
    private final JTextField pvrField;

    /** The 'match case' check box. */
    private final JCheckBox matchCase;
    /** The 'hide others' check box. */
    private final JCheckBox hideOthers;
    /** The 'show full details' check box. */
    private final JCheckBox showDetails;

    /** The table listing the attributes. */
    private final JTable attributes;

    /** The table columns containing the details. */
    private final Vector<TableColumn> detailColumns;
    /** The table model for the attributes. */
    private final TableModel model;

    /** The close button. */
    private final JButton cancel;

    /** The manager of the dialog. */
    private final XjobAttributeHelperManager manager;

    /** The level being displayed. */
    private final String level;

    /** The insert buttons, one per plugin. */
    private final Map<XjobPlugin,InsertButton> pluginButtons;



    /**
     * Creates a new AttributeHelper panel and sets up its GUI.
     *
     * @param lvl
     *            The level of the attributes to display.
     * @param mgr
     *            The manager used to coordinate dialogs.
     */
    XjobAttributeHelper(final String lvl, final XjobAttributeHelperManager mgr)
    {
        // Do parent tasks.
        super();

        // Set internals.
        this.namesData = NamesFactory.getNamesEntity(lvl);
        this.manager = mgr;
        this.level = lvl;

        // Set up this dialog.
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        JPanel upperPanel = new JPanel();

        // Initialise top panel and its layout manager.
        upperPanel.setLayout(new GridBagLayout());
        this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Define layout variables.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(5, 5, 5, 5);

        // Create the word label and add it.
        JLabel wordLabel = new JLabel(Translator.translateJobEditor("FILTER_BY_WORD"));
        upperPanel.add(wordLabel, gbc);

        // Create the word textfield and add it.
        this.word = new JTextField();
        this.word.setColumns(2);
        gbc.weightx = 1;
        this.word.setPreferredSize(new Dimension(80, 25));
        gbc.gridx = 1;
        upperPanel.add(this.word,gbc);

        JLabel pvrLabel = new JLabel(Translator.translateJobEditor("PVR_NAME"));
        pvrLabel.setMaximumSize(new Dimension(50, 25));
        gbc.weightx = 0;
        gbc.gridx = 0;
        gbc.gridy = 1;
        upperPanel.add(pvrLabel, gbc);
        this.pvrField = new JTextField();
        this.pvrField.setColumns(10);
        this.pvrField.setPreferredSize(new Dimension(80, 25));
        gbc.weightx = 1;
        gbc.gridx = 1;
        upperPanel.add(this.pvrField, gbc);

        // Add Tango name header.
        JLabel uiLabel = new JLabel(Translator.translateJobEditor("UI_NAME"));
        gbc.weightx = 0;
        gbc.gridx = 0;
        gbc.gridy = 2;
        upperPanel.add(uiLabel, gbc);
        this.uiTextField = new JTextField();
        this.uiTextField.setColumns(10);
        this.uiTextField.setPreferredSize(new Dimension(80, 25));
        gbc.weightx = 1;
        gbc.gridx = 1;
        gbc.gridy = 2;
        upperPanel.add(this.uiTextField,gbc);

        // Create the description label.
        JLabel highlightLabel = new JLabel(Translator.translateJobEditor("HIGHLIGHT_ATTRIBUTES"));
        gbc.weightx = 0;
        gbc.gridx = 2;
        gbc.gridy = 0;
        // The insets object is shared by every later add, so this wider left gap must be set back
        // to 5 before the description field is added.
        gbc.insets.left = 30;
        upperPanel.add(highlightLabel, gbc);

        // Create the description textfield.
        this.description = new JTextField();
        this.description.setColumns(5);
        this.description.setPreferredSize(new Dimension(80, 25));
        gbc.weightx = 1;
        gbc.gridx = 3;
        gbc.insets.left = 5;
        upperPanel.add(this.description,gbc);

        // Add checkbox for enabling case sensitive searches for
        // the attribute description.
        this.matchCase = new JCheckBox(Translator.translateJobEditor("MATCH_CASE"));
        gbc.weightx = 0;
        gbc.gridy = 1;
        gbc.gridx = 2;
        // The 30-pixel left gap now stays in force for all three check boxes, and gridx stays 2
        // for 'hide others' below.
        gbc.insets.left = 30;
        upperPanel.add(this.matchCase, gbc);

        // Add checkbox for deciding whether non matching
        // attributes are hidden.
        this.hideOthers = new JCheckBox(Translator.translateJobEditor("HIDE_OTHERS"));
        gbc.gridy = 2;
        upperPanel.add(this.hideOthers,gbc);

        // Add checkbox for showing full attribute information in the table.
        this.showDetails = new JCheckBox(Translator.translateJobEditor("SHOW_FULL_DETAILS"));
        gbc.gridy = 0;
        gbc.gridx = 4;
        upperPanel.add(this.showDetails,gbc);

        // Add to window and create spacer.
        upperPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE,upperPanel.getHeight()));
        this.add(upperPanel);
        this.add(Box.createVerticalStrut(10));

        // Add the Table - get data first then create table.
        this.model = new TableModel();
        this.attributes = new JTable(this.model);
        this.attributes.setModel(this.model);

        // Allow only one item to be selected at a time.
        this.attributes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Make the description section wider.
        TableColumnModel cm = this.attributes.getColumnModel();
        cm.getColumn(TableModel.DESCRIPTION_COLUMN).setPreferredWidth(600);

        // Collect details of the excess detail columns and hide them by default.
        this.detailColumns = new Vector<TableColumn>(this.model.getColumnCount()-4);
        for (int i=4; i<this.model.getColumnCount(); i++)
        {
            TableColumn c = cm.getColumn(i);
            c.setPreferredWidth(30);
            this.detailColumns.add(c);
        }

        // Hide the detail columns.
        this.hideFullDetails();

        // Allocate the renderer and key listener.
        this.attributes.setDefaultRenderer(Object.class, new AttributesTableCellRenderer());
        // The model does not override getColumnClass, so every column reports Object.class and
        // this one renderer draws every cell.
        this.attributes.addKeyListener(new TableTypeAheadListener());

        // Allow the list to receive key events by default.
        this.attributes.setFocusable(true);

        // Construct the viewable window and add it in.
        JScrollPane listScroller = new JScrollPane(this.attributes);
        this.add(listScroller);

        // Leave a buffer between table and insert button.
        this.add(Box.createVerticalStrut(5));

        // Now create the buttons panel.
        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel,BoxLayout.X_AXIS));
        bottomPanel.add(Box.createHorizontalGlue());

        // Now create all the insert buttons for this level.
        this.pluginButtons = new HashMap<XjobPlugin,InsertButton>();
        // Each button gets its own spacer so that hiding the button also hides the gap beside it.
        for (XjobPlugin plugin : manager.getPlugins())
        {
            Component gap = Box.createRigidArea(new Dimension(5,0));
            InsertButton btn = new InsertButton(plugin, gap);
            this.pluginButtons.put(plugin, btn);
            bottomPanel.add(btn);
            bottomPanel.add(gap);
        }

        // Now add the close button.
        this.cancel = new JButton(Translator.translateJobEditor("CLOSE"));
        bottomPanel.add(this.cancel);
        this.add(bottomPanel);

        // Initialise document listeners.
        this.word.getDocument().addDocumentListener(this);
        this.description.getDocument().addDocumentListener(this);
        this.uiTextField.getDocument().addDocumentListener(this);
        pvrField.getDocument().addDocumentListener(this);

        //Set document filters.
        ((AbstractDocument)this.word.getDocument()).setDocumentFilter(new IntegerDocumentFilter(2));
        ((AbstractDocument)this.uiTextField.getDocument()).setDocumentFilter(new CaseDocumentFilter(true));
        ((AbstractDocument)this.pvrField.getDocument()).setDocumentFilter(new CaseDocumentFilter(true));

        // Add mouse listener so double clicks insert entries.
        this.attributes.addMouseListener(new MouseListener());

        // Add action listener for the close button.
        this.cancel.addActionListener(this);

        // Add listeners for changes to the 'match case', 'hide others' and 'show details' checkboxes
        this.matchCase.addItemListener(this);
        this.hideOthers.addItemListener(this);
        this.showDetails.addItemListener(this);

        // Filter the list.
        this.filterWORD();

        // Increase row height slightly.
        this.attributes.setRowHeight((int) (this.attributes.getRowHeight() * 1.25));
    }

    /**
     * Sets up the filters for the given word and description and selects
     * the matching attribute.
     *
     * @param owner
     *            The owner window.
     * @param wordStr
     *            The name for the attribute passed in.
     * @param mod
     *            The description for the attribute passed in.
     */
    public void helpWith(final Window owner, final String wordStr, final String mod)
    {
        // Initialise description field.
        this.description.setText(mod);

        // Nullify tango name text field.
        this.uiTextField.setText("");
        this.pvrField.setText("");

        // Find what type of text has been passed in.
        try
        {
            // Need to catch exception before displaying.
            Integer.valueOf(wordStr);
            this.word.setText(wordStr);
            this.filterWORD();
        }
        catch(NumberFormatException nfe)
        {
            this.word.setText("");
            this.filterWORD();
            // The search must come after the table is rebuilt with the word cleared, because it
            // looks only at the rows currently present.
            this.searchPVR(wordStr);
        }
    }

    /**
     * Get the level being displayed by this helper.
     *
     * @return The level being displayed by this helper.
     */
    public String getLevel()
    {
        return this.level;
    }

    /**
     * Hides the table details.
     */
    public void hideFullDetails()
    {
        TableColumnModel cm = this.attributes.getColumnModel();
        for (TableColumn c : this.detailColumns)
        {
            // The default column model ignores a column it does not hold, so hiding twice does no
            // harm.
            cm.removeColumn(c);
        }
    }

    /**
     * Shows the table details.
     */
    public void showFullDetails()
    {
        TableColumnModel cm = this.attributes.getColumnModel();
        for (TableColumn c : this.detailColumns)
        {
            // Each call appends every detail column at the end again. This method is only reached
            // when 'show details' becomes selected, which alternates with hideFullDetails.
            cm.addColumn(c);
        }
    }

    @Override
    public void itemStateChanged(final ItemEvent e)
    {
        // Show details only adds or removes columns; the rows stay the same.
        if (e.getSource() == this.showDetails)
        {
            if (e.getStateChange() == ItemEvent.SELECTED) this.showFullDetails();
            else this.hideFullDetails();
        }
        else if (e.getSource() == this.hideOthers || e.getSource() == this.matchCase)
        {
            // Match case affects which rows are kept when 'hide others' is on. The rebuild also
            // repaints the highlighting.
            this.filterWORD();
        }
    }

    /**
     * If exactly one insert button is enabled, performs its insert of the
     * selected row.
     */
    public void insert()
    {
        InsertButton btn = null;
        for (InsertButton b : this.pluginButtons.values())
        {
            if (!b.isEnabled()) continue;

            // With two or more enabled buttons it is unclear which plugin is meant, so nothing is
            // inserted. Nothing is inserted either when no button is enabled. Only the enabled
            // flag is checked here, not visibility.
            if (btn != null) return;   // > 1 button enabled
            else btn = b;
        }

        if (btn != null) btn.doInsert();
    }

    /**
     * Close the attribute helper.
     */
    public void cancel()
    {
        // Closing goes through the manager, which owns the dialog holding this panel.
        this.manager.setVisible(false);
    }

    @Override
    public void grabFocus()
    {
        // Focus goes to the table so its type-ahead key listener receives the keys.
        this.attributes.requestFocusInWindow();
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        if (e.getSource() == this.cancel) this.cancel();
    }

    /**
     * This class implements a mouse listener that responds to mouse events in
     * the table.
     */
    private class MouseListener extends MouseAdapter
    {
        @Override
        public void mouseClicked(final MouseEvent e)
        {
            // A double click inserts the selected attribute.
            if (e.getClickCount() == 2) insert();
        }
    }

    /**
     * Selects the first row in the table whose attribute PVR name starts
     * with the string provided.
     *
     * @param name
     *            the PVR name of the attribute to select.
     */
    public void searchPVR(final String name)
    {
        // The name is upper-cased before the search. The match is a case-sensitive prefix match on
        // the name column of the rows currently shown.
        int row = this.model.search(name.toUpperCase());
        this.attributes.getSelectionModel().setSelectionInterval(row, row);
        // The selected row is scrolled into view using its first cell.
        this.attributes.scrollRectToVisible(this.attributes.getCellRect(row, 0, true));
    }

    @Override
    public void changedUpdate(final DocumentEvent e)
    {
        this.doFilter(e);
    }

    @Override
    public void insertUpdate(final DocumentEvent e)
    {
        this.doFilter(e);
    }

    @Override
    public void removeUpdate(final DocumentEvent e)
    {
        this.doFilter(e);
    }

    /**
     * Re-filtered the attributes.
     *
     * @param e
     *            The <code>DocumentEvent</code> associated with this update.
     */
    public void doFilter(final DocumentEvent e)
    {
        // Filter if word has changed by re-populating the table.
        if (e.getDocument() != this.description.getDocument() || this.hideOthers.isSelected()) this.filterWORD();
        else
        {
            // Otherwise simply re-paint the table to update which cells are highlighted
            // due to a change in the description.
            this.attributes.repaint();
        }
    }

    /**
     * Re filters the word.
     */
    public void filterWORD()
    {
        // Clear the model.
        this.model.clear();
        // An empty word lists every name and alias, skipping empty strings. Each entry is cast to
        // String.
        if (this.word.getText().length() == 0)
        {
            // Add filtered list to the model.
            if  (this.namesData.getNamesAndAliases() != null)
            {
                for(Object n : this.namesData.getNamesAndAliases())
                {
                    String name = (String)n;
                    if (name.length() > 0) this.filterPVR(name);
                }
            }
        }
        else
        {
            // Collect names.
            try
            {
                // A word that is not a number is caught below and leaves the table empty, because
                // the model has already been cleared.
                Vector<String> names = this.namesData.findNames(Integer.valueOf(this.word.getText()));
                if (names != null)
                {
                    for (String name : names) this.filterPVR(name);
                }
            }
            catch(NumberFormatException nfE)
            {
                // The provided word is not a number.
                // So ignore them
            }
        }
    }

    /**
     * Filters the PVR name.
     *
     * @param pvrName
     *            The PVR name to filter.
     */
    public void filterPVR(final String pvrName)
    {
        // If pvr field empty accept, else see if item contains search field.
        if (this.pvrField.getText().length() == 0 || pvrName.contains(this.pvrField.getText())) this.filterUI(pvrName);
    }

    /**
     * Filters the UI name.
     *
     * @param pvrName
     *            The PVR name to filter.
     */
    public void filterUI(final String pvrName)
    {
        // Get tango equivalent.
        // If tango field empty accept , otherwise check if field matches tango name.
        if (this.uiTextField.getText().length() == 0)
        {
            // Check whether hiding others.
            if (this.hideOthers.isSelected()) this.filterDescription(pvrName);
            else this.model.add(this.namesData.findData(pvrName));
        }
        else
        {
            // Once the UI field has text, names without a Tango name are excluded.
            String uiName = TangoAttributes.getInstance().findTangoName(pvrName);
            if (uiName != null && uiName.contains(this.uiTextField.getText()))
            {
                if (this.hideOthers.isSelected()) this.filterDescription(pvrName);
                else this.model.add(this.namesData.findData(pvrName));
            }
        }
    }

    /**
     * Filters the description, {@code hideOthers} assumed to be selected.
     *
     * @param pvrName
     *            The PVR name to filter.
     */
    public void filterDescription(final String pvrName)
    {
        // If description is empty or if it matches the filtered description then add attribute to model.
        if (this.description.getText().length() == 0) this.model.add(this.namesData.findData(pvrName));
        else if (this.matchCase.isSelected())
        {
            if(this.namesData.findDescription(pvrName).contains(this.description.getText()))
            {
                this.model.add(this.namesData.findData(pvrName));
            }
        }
        else
        {
          // Without match case, both sides are upper-cased, so "abc" matches a description
          // containing "ABC".
          if(this.namesData.findDescription(pvrName).toUpperCase()
            .contains(this.description.getText().toUpperCase()))
            {
                this.model.add(this.namesData.findData(pvrName));
            }
        }
    }

    /**
     * Sets the visibility of the insert button for the corresponding plugin.
     * The button and its corresponding gap are both made visible or
     * invisible.
     * @param plugin the plugin to be modified.
     * @param visible true to set the button visible, false to make it
     *                invisible.
     */
    public void setPluginButtonVisible(final XjobPlugin plugin, final boolean visible)
    {
        InsertButton btn = this.pluginButtons.get(plugin);
        // A plugin with no button for this level is ignored.
        if (btn != null) btn.setVisible(visible);
    }

    /**
     * Sets the enable flag of the insert button for the corresponding plugin.
     * @param plugin the plugin to be modified.
     * @param enabled true to make the button enabled, false to disable it.
     */
    public void setPluginButtonEnabled(final XjobPlugin plugin, final boolean enabled)
    {
        InsertButton btn = this.pluginButtons.get(plugin);
        if (btn != null) btn.setEnabled(enabled);
    }


    ///////////////////////////////////////////////////////////
    //
    // Inner Class: InsertButton
    //
    // Button used to insert the selected attribute into a plugin.
    //
    //////////////////////////////////////////////////////////
    private class InsertButton extends JButton implements ActionListener
    {
        private final XjobPlugin plugin;
        private final Component gap;

        InsertButton(final XjobPlugin p, final Component g)
        {
            super(Translator.translateJobEditor("INSERT_INTO") + " " + p.getName());
            this.plugin = p;
            // The gap must be assigned before setVisible is called, because the overridden
            // setVisible also changes the gap.
            this.gap = g;
            this.addActionListener(this);
            // Initial visibility follows the plugin, and through the override the matching gap is
            // shown or hidden with the button.
            this.setVisible(p.isVisible());
        }

        @Override
        public void setVisible(final boolean visible)
        {
            super.setVisible(visible);
            this.gap.setVisible(visible);
        }

        /**
         * Perform the insert.
         */
        public void doInsert()
        {
            // Check at least one row is selected.
            if (XjobAttributeHelper.this.attributes.getSelectedRowCount() > 0)
            {
                // The value in the name column of the selected row is what the manager receives.
                // The view row is used as the model row because there is no sorter.
                XjobAttributeHelper.this.manager.selectAttribute(this.plugin,
                        (String)XjobAttributeHelper.this.model.getValueAt(
                        XjobAttributeHelper.this.attributes.getSelectedRow(), 0));
            }
        }

        @Override
        public void actionPerformed(final ActionEvent e)
        {
            this.doInsert();
        }
    }

    /**
     *  The {@link TableModel} for the attributes table.
     */
    private class TableModel extends AbstractTableModel
    {
        /** The column index for the PVR name. */
        public static final int NAME_COLUMN = 0;
        /** The column index for the user-friendly name. */
        public static final int UI_COLUMN = 1;
        /** The column index for the description. */
        public static final int DESCRIPTION_COLUMN = 2;
        /** The column index for the attribute type. */
        public static final int NEW_TYPE_COLUMN = 3;


        /** The data shown in the table. */
        private final ArrayList<AttributeData> attributeData;
        /** The column headings before any from {@link #namesData}. */
        private final String[] stdColumnNames;


        /**
         * Create a new {@link TableModel}.
         */
        TableModel()
        {
            // Set up data and headers.
            this.attributeData = new ArrayList<AttributeData>();
            // Each heading is HTML so it is bold, and the leading non-breaking space indents it
            // from the column edge.
            this.stdColumnNames = new String[]{
                "<html><b>&nbsp;" + Translator.translateJobEditor("NAME_UPPER_CASE") + "</b></html>",
                "<html><b>&nbsp;UI</b></html>",
                "<html><b>&nbsp;" + Translator.translateJobEditor("DESCRIPTION") + "</b></html>",
                "<html><b>&nbsp;" + Translator.translateJobEditor("NEW_TYPE") + "</b></html>"
            };
        }

        @Override
        public String getColumnName(final int col)
        {
            // If the column is below the first index return the corresponding header, otherwise
            // return the header for the appropriate column from the attribute levels object.
            if (col < this.stdColumnNames.length) return this.stdColumnNames[col];
            else return String.format("<html><b>&nbsp;%s</b></html>",
                    XjobAttributeHelper.this.namesData.getColumnHeadings().get(col-3));
        }

        @Override
        public int getRowCount()
        {
            return this.attributeData.size();
        }

        @Override
        public int getColumnCount()
        {
            // Return the number of column headings of the names data, plus 2.
            return XjobAttributeHelper.this.namesData.getColumnHeadings().size() + 2;
        }

        @Override
        public Object getValueAt(final int row, final int col)
        {
            // Return the value of the standard column, otherwise the matching extra value.
            if (col == NAME_COLUMN) return this.attributeData.get(row).getName();
            else if (col == UI_COLUMN) return this.attributeData.get(row).getTangoName();
            else if (col == DESCRIPTION_COLUMN) return this.attributeData.get(row).getDescription();
            else if (col == NEW_TYPE_COLUMN) return this.attributeData.get(row).getType();
            else return this.attributeData.get(row).getExtras().get(col-4);
        }

        @Override
        public boolean isCellEditable(final int row, final int col)
        {
            // Return false, data cannot be edited in this table.
            return false;
        }

        /**
         * Clears the model.
         */
        public void clear()
        {
            this.attributeData.clear();
            // Listeners are told the whole table changed, so the view drops all rows at once.
            this.fireTableDataChanged();
        }

        /**
         * Adds data for the specified attribute.
         *
         * @param attr
         *            The data for the attribute to add.
         */
        public void add(final AttributeData attr)
        {
            // The index is taken before adding, so the event names the new last row.
            int newRow = this.attributeData.size();
            this.attributeData.add(attr);
            this.fireTableRowsInserted(newRow, newRow);
        }

        /**
         * Searches in column 0 for the first name starting with the string.
         *
         * @param s
         *            The string to search for.
         * @return The index of the first matching row, or -1 if none matches.
         */
        public int search(final String s)
        {
            for (int row=0; row<this.getRowCount(); row++)
            {
                if (((String) this.getValueAt(row, 0)).startsWith(s)) return row;
            }
            return -1;
        }
    }

    /**
     * Activates incremental search function. User can select a value
     * by pressing the key letters in the name of the device.
     */
    class TableTypeAheadListener implements KeyListener, ActionListener
    {
        /** Incremental string after the user presses key. */
        private final StringBuffer buffer;

        /**
         * Timer used for key tracker for timeout of pressed keys.
         */
        private final Timer timer;

        /**
         * Construct a KeyListener that detects the characters
         * being typed and attempts to select the first matching
         * String from a given list.
         */
        public TableTypeAheadListener()
        {
            this.buffer = new StringBuffer();
            // The timer fires once, 500 ms after the last key. For example, typing "A" then "B"
            // within 500 ms searches "A" and then "AB". After a pause, typing "C" searches "C"
            // alone.
            this.timer = new Timer(500, this);
            this.timer.setRepeats(false);
        }

        @Override
        public void keyPressed(final KeyEvent e)
        {
            // VK_ENTER and VK_ESCAPE have the same values as the newline and escape characters, so
            // comparing them with the key character works.
            switch (e.getKeyChar())
            {
                // Newline means an enter was pressed.
                case KeyEvent.VK_ENTER:
                    XjobAttributeHelper.this.insert();
                    // Consuming Enter stops the table from also moving the selection to the next
                    // row.
                    e.consume();
                    break;
                // Escape was pressed.
                case KeyEvent.VK_ESCAPE:
                    XjobAttributeHelper.this.cancel();
                    break;
            }
        }

        @Override
        public void keyReleased(final KeyEvent e) { }

        @Override
        public void keyTyped(final KeyEvent e)
        {
            // Get the key typed and if it is not an enter key then add to buffer
            // and search for matching row.
            char c = e.getKeyChar();
            if (c != KeyEvent.VK_ENTER)
            {
                this.buffer.append(c);
                XjobAttributeHelper.this.searchPVR(this.buffer.toString());
                // Each typed key restarts the countdown, so the prefix is only cleared after a
                // pause.
                this.timer.restart();
            }
        }

        @Override
        public void actionPerformed(final ActionEvent e)
        {
            // The timer expired and so clear the buffer and stop the timer.
            this.buffer.delete(0,this.buffer.length());
            this.timer.stop();
        }
    }

    /**
     * This class constructs a cell renderer for the table that highlights the
     * cell if it matches the description filter and the row is not selected.
     */
    private class AttributesTableCellRenderer extends JLabel implements TableCellRenderer
    {
        /**
         * Creates the cell renderer.
         */
        private AttributesTableCellRenderer()
        {
            // A single label is reused for every cell, so every property that can differ between
            // cells is reset on each call.
            super();

            // Left align text
            this.setHorizontalAlignment(JLabel.LEFT);

            // Specify that the entire background be filled
            // otherwise widths greater than the string are not highlighted.
            this.setOpaque(true);
        }

        /**
         * @return this, so a call to this method can be used as the
         *            TableCellRenderer.
         */
        @Override
        public Component getTableCellRendererComponent(final JTable table, final Object value,
            final boolean isSelected, final boolean hasFocus, final int row, final int column)
        {
            // Set font and background.
            this.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
            // The background is reset on every call so a highlight from a previous cell does not
            // carry over.
            this.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());

            // If the cell is not selected and the description fiter has text, highlight the
            // cell if it matches the filter.
            if (!isSelected && XjobAttributeHelper.this.description.getText().length() > 0)
            {
                // This is the same matching rule as filterDescription. Keep the two in step, or
                // the highlighted rows will differ from the rows that 'hide others' keeps.
                if (XjobAttributeHelper.this.matchCase.isSelected())
                {
                    // The row index is used directly as an index into attributeData. That works
                    // because this table has no sorter, so view rows and model rows coincide.
                    if (XjobAttributeHelper.this.model.attributeData.get(row).getDescription().contains(
                            XjobAttributeHelper.this.description.getText()))
                    {
                        this.setBackground(highlightColour);
                    }
                }
                else
                {
                    if (XjobAttributeHelper.this.model.attributeData.get(row).getDescription().toUpperCase().contains(
                            XjobAttributeHelper.this.description.getText().toUpperCase()))
                    {
                        this.setBackground(highlightColour);
                    }
                }
            }

            // Set the objects string value.
            String text = (value != null) ? value.toString() : "";
            this.setText(text);

            return this;
        }
    }
}
