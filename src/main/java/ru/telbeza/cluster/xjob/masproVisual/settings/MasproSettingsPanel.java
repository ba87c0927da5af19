/*
 * Builds a two-tab settings editor, one tab holding a table of font properties and the other a
 * table of token colours, each with a defaults button above it. Both table models read and write
 * every value through the shared MasproJobViewFactory with getProperty and putProperty, keyed by
 * the MasproTextProperty and MasproTextColour constants, so edits go straight to the factory. Each
 * table is an ActionListener registered on its tab's button; a click makes its model write every
 * enum default back to the factory and fire a full data change. Per-row or per-column renderers
 * and editors give the value column a font combo, a size spinner or a colour chooser.
 */
package ru.telbeza.cluster.xjob.masproVisual.settings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import ru.telbeza.cluster.xjob.masproVisual.MasproJobViewFactory;
import ru.telbeza.utils.Translator;

/**
 * The panel which holds 2 tabs with text editor properties
 * and with text editor colours respectively.
 */
public class MasproSettingsPanel extends JTabbedPane {

    private final MasproJobViewFactory factory;

    public MasproSettingsPanel(MasproJobViewFactory factory) {
        this.factory = factory;

        JPanel pnl = new JPanel();
        pnl.setLayout(new BoxLayout(pnl, BoxLayout.Y_AXIS));
        pnl.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        // The button's listener is added only once the table exists (below), since the table
        // itself handles the click by resetting all properties.
        final JButton btn = new JButton(Translator.translateJobEditor("USE_DEFAULTS"));
        btn.setAlignmentX(Component.RIGHT_ALIGNMENT);
        pnl.add(btn);
        pnl.add(Box.createRigidArea(new Dimension(0, 2)));
        // PropertyModel is an inner class, so it reads the factory field assigned above; that
        // field must be set before any table is built.
        final PropertyTable propertyTable = new PropertyTable(new PropertyModel());
        JScrollPane scroll;
        pnl.add(scroll = new JScrollPane(propertyTable));
        scroll.setAlignmentX(Component.RIGHT_ALIGNMENT);
        addTab(Translator.translateJobEditor("PROPERTIES"), pnl);
        btn.addActionListener(propertyTable);

        pnl = new JPanel();
        pnl.setLayout(new BoxLayout(pnl, BoxLayout.Y_AXIS));
        pnl.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        final JButton defaults = new JButton(Translator.translateJobEditor("USE_DEFAULTS"));
        defaults.setAlignmentX(Component.RIGHT_ALIGNMENT);
        pnl.add(defaults);
        pnl.add(Box.createRigidArea(new Dimension(0, 2)));
        final ColourTable colourTable = new ColourTable(new ColourModel());
        colourTable.setTableHeader(null);
        pnl.add(scroll = new JScrollPane(colourTable));
        scroll.setAlignmentX(Component.RIGHT_ALIGNMENT);
        addTab(Translator.translateJobEditor("COLOURS"), pnl);
        defaults.addActionListener(colourTable);
    }

    /**
     * Table with editor properties
     */
    static class PropertyTable extends JTable implements ActionListener {

        /**
         * Indexed by model row: entry 0 serves the font-name row and entry 1 the font-size row,
         * matching the enum order used by PropertyModel.
         */
        private final List<TableCellEditor> editors = new ArrayList<TableCellEditor>(3);

        private final ArrayList<TableCellRenderer> renderers = new ArrayList<TableCellRenderer>(3);

        public PropertyTable(PropertyModel model) {
            super(model);
            setFont(new Font("Monospaced", Font.PLAIN, 12));
            // JTable's default row height is 16, so rows become (int)(16 * 1.35) = 21 pixels,
            // giving room for the combo and spinner components.
            setRowHeight((int) (getRowHeight() * 1.35));
            setTableHeader(null);
            getColumnModel().getColumn(0).setPreferredWidth(264);

            // Font selection combo
            final String[] items = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
            editors.add(new DefaultCellEditor(new JComboBox(items)));
            renderers.add(new ComboRenderer(items));

            // Font size spinner
            editors.add(new SpinnerEditor(8, 20));
            renderers.add(new SpinnerRenderer());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // applying defaults requested
            ((PropertyModel) getModel()).applyDefaults();
        }

        @Override
        public TableCellRenderer getCellRenderer(int row, int col) {

            int modelCol = convertColumnIndexToModel(col);
            // In the value column rows 0 and 1 get their own renderer from the list; any later row
            // falls back to the default renderer for the runtime class of its value. The key
            // column keeps the normal renderer.
            return modelCol == 1? (row < 2? renderers.get(row) : getDefaultRenderer(getModel().getValueAt(row, modelCol).getClass())) : super.getCellRenderer(row, col);
        }

        @Override
        public TableCellEditor getCellEditor(int row, int col) {
            // Only the first two rows of the value column get the custom editors; other cells use
            // JTable's default lookup, which for the value column follows the Boolean class
            // reported by PropertyModel.
            return convertColumnIndexToModel(col) == 1 && row < 2? editors.get(row) : super.getCellEditor(row, col);
        }

        public static class ComboRenderer extends JComboBox implements TableCellRenderer {

            public ComboRenderer(String[] items) {
                super(items);
                setFont(new Font("Helvetica", Font.PLAIN, 12));
            }

            /**
             * One combo instance stamps every cell: it copies the table colours, selects the
             * cell's font name and is returned again for each call.
             */
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

                setForeground(table.getForeground());
                setBackground(table.getBackground());

                setSelectedItem(value);

                return this;
            }
        }

        public class SpinnerEditor extends AbstractCellEditor implements TableCellEditor, ChangeListener {

            /**
             * An inner class, so getBackground() in the constructor reads the enclosing table's
             * background for the spinner's border.
             */
            JSpinner spinner = new JSpinner();

            public SpinnerEditor(int min, int max) {
                // Model arguments are initial value, minimum, maximum and step, e.g. (8, 8, 20, 1)
                // for font sizes.
                spinner.setModel(new SpinnerNumberModel(min, min, max, 1));
                spinner.setFont(new Font("Helvetica", Font.PLAIN, 12));
                spinner.setBorder(BorderFactory.createMatteBorder(3, 3, 3, 3, getBackground()));
                spinner.addChangeListener(this);
            }

            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                // Loads the current cell value, e.g. Integer 12, into the shared spinner before it
                // is shown.
                spinner.setValue(value);
                return spinner;
            }

            public Object getCellEditorValue() {
                return spinner.getValue();
            }

            /**
             * Every spinner change stops editing at once, so each arrow click commits the value
             * through PropertyModel.setValueAt into the factory.
             */
            public void stateChanged(ChangeEvent e) {
                fireEditingStopped();
            }
        }
        
        private static class SpinnerRenderer extends JSpinner implements TableCellRenderer {

            public SpinnerRenderer() {
                super();
            }

            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                    int row, int column) {
                setForeground(table.getForeground());
                setBackground(table.getBackground());
                // The thick border in the table background colour insets the spinner so it looks
                // like the editor spinner.
                setBorder(BorderFactory.createMatteBorder(3, 3, 3, 3, table.getBackground()));
                setValue(value);
                return this;
            }
        }
    }

    class PropertyModel extends AbstractTableModel {

        /**
         * Rows follow enum declaration order, so row 0 is FontName and row 1 FontSize, which the
         * per-row renderer and editor lists depend on.
         */
        private final MasproTextProperty[] properties = MasproTextProperty.values();

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public int getRowCount() {
            return properties.length;
        }

        @Override
        public Object getValueAt(int row, int col) {

            if (col == 0) return properties[row].getAlias();
            // The valueOf(name()) round trip yields the same constant, so the factory is queried
            // with the row's own property.
            return factory.getProperty(MasproTextProperty.valueOf(properties[row].name()));
        }

        @Override
        public Class<?> getColumnClass(int col) {

            return col == 1? Boolean.class : super.getColumnClass(col);
        }

        @Override
        public boolean isCellEditable(int row, int col) {

            return col == 1;
        }

        @Override
        public void setValueAt(Object value, int row, int col) {

            if (col == 1) {

                // The new value goes to the factory first, then the cell is repainted from it
                // through getValueAt.
                factory.putProperty(MasproTextProperty.valueOf(properties[row].name()), value);
                fireTableCellUpdated(row, col);
            }
        }

        /**
         * Apply default properties listener
         */
        public void applyDefaults() {

            // Each property's enum default, e.g. "Monospaced" and 12, overwrites the factory
            // value.
            for (MasproTextProperty p : properties) {

                factory.putProperty(p, p.getDefaultValue());
            }

            // Every row may have changed, so the whole table is refreshed rather than single
            // cells.
            fireTableDataChanged();
        }
    }

    /**
     * Table with Mas·pro editor colours
     */
    private static class ColourTable extends JTable implements ActionListener {

        private final List<TableCellRenderer> renderers = new ArrayList<TableCellRenderer>(MasproTextColour.values().length);

        public ColourTable(ColourModel model) {

            super(model);

            setFont(new Font("Monospaced", Font.PLAIN, 12));
            setRowHeight((int) (getRowHeight() * 1.35));
            setTableHeader(null);
            getColumnModel().getColumn(0).setPreferredWidth(264);
            
            // Column 2 editor is a colour cell editor
            getColumnModel().getColumn(1).setCellEditor(new ColourCellEditor());

            // Renderers
            setDefaultRenderer(String.class, new HintRenderer());
            setDefaultRenderer(Color.class, new ColourRenderer());
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            // applying defaults requested
            ((ColourModel) getModel()).applyDefaults();
        }

        private static class HintRenderer extends JLabel implements TableCellRenderer {

            public HintRenderer() {

                setFont(new Font("Monospaced", Font.PLAIN, 12));
                setOpaque(true);
            }

            @Override
            public Component getTableCellRendererComponent(JTable table, Object string, 
                    boolean isSelected, boolean hasFocus, int row, int column) {

                // The hint is drawn in the row's current colour from column 1, giving a live
                // preview of the chosen colour.
                setText((String)string);
                ColourModel model = (ColourModel) table.getModel();
                setForeground((Color)model.getValueAt(row, 1));
                setBackground(Color.WHITE);
                return this;
            }

        }

        private static class ColourRenderer extends JButton implements TableCellRenderer {

            public ColourRenderer() {

                super("...");
                setForeground(Color.WHITE);
                setOpaque(true);
            }

            @Override
            public Component getTableCellRendererComponent(JTable table, Object color, 
                    boolean isSelected, boolean hasFocus, int row, int column) {

                final Color newColor = (Color) color;
                // The "..." button is painted with the cell's colour as its background; the white
                // text set in the constructor stays on top.
                setBackground(newColor);
                // The matte border in the table background makes the coloured button look inset
                // within the cell.
                setBorder(BorderFactory.createMatteBorder(3, 3, 3, 3, table.getBackground()));
                return this;
            }

        }

        /**
         * Editing flow: getTableCellEditorComponent stores the cell colour and returns the button;
         * a button click opens the modal chooser; the dialog's OK button calls actionPerformed
         * with another source, which closes the dialog and keeps the chosen colour; once the
         * dialog returns, fireEditingStopped commits currentColour to the model.
         */
        private static class ColourCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

            Color currentColour;
            JButton button;
            JColorChooser colourChooser;
            JDialog dialog;

            public ColourCellEditor() {

                button = new JButton();
                button.addActionListener(this);
                button.setBorderPainted(false);

                colourChooser = new JColorChooser();
                // The dialog is modal, so showing it blocks in actionPerformed until it closes. No
                // cancel listener is given, so Cancel only closes it and the original colour is
                // committed unchanged.
                dialog = JColorChooser.createDialog(button, Translator.translateJobEditor("PICK_A_COLOUR"), 
                        true, colourChooser, this, null);
            }

            @Override
            public void actionPerformed(ActionEvent e) {

                if (e.getSource() == button) {

                    // The button and chooser both start from the colour that was loaded when
                    // editing began.
                    button.setBackground(currentColour);
                    colourChooser.setColor(currentColour);
                    dialog.setVisible(true);

                    // The root window shows a wait cursor while the committed colour travels
                    // through setValueAt into the factory.
                    Component root = SwingUtilities.getRoot(button);
                    root.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    fireEditingStopped();
                    root.setCursor(Cursor.getDefaultCursor());
                } else {

                    dialog.setVisible(false);
                    // Reached from the dialog's OK button; the stored colour is what
                    // getCellEditorValue returns at commit time.
                    currentColour = colourChooser.getColor();
                }
            }

            @Override
            public Object getCellEditorValue() {

                return currentColour;
            }

            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, 
                    boolean isSelected, int row, int column) {

                currentColour = (Color) value;
                return button;
            }

        }
    }

    class ColourModel extends AbstractTableModel {

        /**
         * Rows follow MasproTextColour declaration order, so row 0 is DirectiveColour and the last
         * row CommentColour.
         */
        private final MasproTextColour[] colours = MasproTextColour.values();

        public ColourModel() {
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public int getRowCount() {
            return colours.length;
        }

        @Override
        public Object getValueAt(int row, int col) {

            if (col == 0) return colours[row].getHint();
            // The value column holds the colour currently stored in the factory for this constant.
            return factory.getProperty(MasproTextColour.valueOf(colours[row].name()));
        }

        @Override
        public Class<?> getColumnClass(int col) {

            return col == 0? String.class : Color.class;
        }

        @Override
        public boolean isCellEditable(int row, int col) {

            return col == 1;
        }

        @Override
        public void setValueAt(Object value, int row, int col) {

            if (col == 1) {

                factory.putProperty(MasproTextColour.valueOf(colours[row].name()), value);
                // The whole row is refreshed, not just the colour cell, so the hint in column 0
                // repaints in the new colour too.
                fireTableRowsUpdated(row, row);
            }
        }

        /**
         * Apply default colour settings listener
         */
        public void applyDefaults() {

            for (MasproTextColour c : colours) {

                // Each token's default is its enum colour, the value getDefaultValue returns.
                factory.putProperty(c, c.getDefaultValue());
            }

            fireTableDataChanged();
        }

    }
}
