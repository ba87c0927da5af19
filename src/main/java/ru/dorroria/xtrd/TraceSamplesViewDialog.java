/*
 * Shows trace header rows in an always-on-top dialog, with an HTML caption above the table and a
 * close button below it. The constructor builds the layout once through jbInit, and each call to
 * showTraceHeader then swaps in a new table model, applies optional column widths, repacks and
 * shows the dialog. Clicks on the close button travel through TraceSamplesViewDialogActionAdapter
 * to actionPerformed, which only hides the window, so the same instance can be shown again with
 * new data.
 */
package ru.dorroria.xtrd;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;

import ru.dorroria.gui.FloatingDialog;
import ru.telbeza.utils.Translator;

public class TraceSamplesViewDialog
        extends FloatingDialog
{
    private final JPanel bottomSpace = new JPanel();
    private final JButton closeButton = new JButton();
    private final DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
    private final GridBagLayout gridBagLayout1 = new GridBagLayout();
    private final JEditorPane headerDescription = new JEditorPane("text/html", "");
    private final JScrollPane jScrollPane1 = new JScrollPane();
    private final JTable jTable1 = new JTable();
    /**
     * Not final because initializeTableModel replaces the model on every showTraceHeader call.
     */
    private DefaultTableModel tableModel = new DefaultTableModel();

    public TraceSamplesViewDialog(JFrame owner) {
        super(owner, Translator.translateJobEditor("TRACE_HEADER_DESC"), false);
        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * A JButton with no explicit action command reports its text, so this compares against the
     * translated close label.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals(closeButton.getActionCommand()))
            setVisible(false);
    }

    private void initializeTableModel(int traceNum, Vector headerData, Vector headerColSize, Vector rowData) {
        // Column names come from headerData and the rows from rowData, which DefaultTableModel
        // reads as a Vector of row Vectors.
        tableModel = new DefaultTableModel(rowData, headerData);

        // The trace number fills the format placeholder of the translated caption text.
        String description = "<br>" + String.format(Translator.translateJobEditor("TRACE_HEADER_DESCRIPTION"), traceNum) + "</br>";
        headerDescription.setText(description);
        jTable1.setModel(tableModel);

        // setModel has just rebuilt the columns inside columnModel, so the widths must be applied
        // after it. Entry i is an int[] of minimum then maximum for column i, and the list must
        // not be longer than the number of columns. For example, {50, 120} keeps that column
        // between 50 and 120 pixels.
        if (headerColSize != null)
            for (int i = 0; i < headerColSize.size(); i++) {
                columnModel.getColumn(i).setMinWidth(((int[]) headerColSize.get(i))[0]);
                columnModel.getColumn(i).setMaxWidth(((int[]) headerColSize.get(i))[1]);
            }

        jTable1.invalidate();
        jTable1.repaint();
    }

    private void jbInit()
            throws Exception {
        setAlwaysOnTop(true);
        getContentPane().setLayout(gridBagLayout1);

        jTable1.setBorder(BorderFactory.createLoweredBevelBorder());
        // The shared column model is attached before the data model so that the columns built from
        // each new model land in columnModel, which initializeTableModel then reads.
        jTable1.setColumnModel(columnModel);
        jTable1.setModel(tableModel);

        closeButton.setText(Translator.translateJobEditor("CLOSE"));
        closeButton.addActionListener(new TraceSamplesViewDialogActionAdapter(this));

        bottomSpace.add(closeButton);

        jScrollPane1.getViewport().add(jTable1);
        // There are three grid rows: the caption at row 0, the table at row 1 filling both ways
        // and taking the extra height, and the button panel at row 2 anchored east.
        getContentPane().add(bottomSpace, new GridBagConstraints(0, 2, 1, 1, 1.0D, 0.0D, 13, 0, new Insets(0, 0, 0, 0), 0, 0));

        getContentPane().add(jScrollPane1, new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));

        getContentPane().add(headerDescription, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        headerDescription.setFocusable(false);

        pack();
        setLocationRelativeTo(getOwner());
    }

    public void showTraceHeader(int traceNum, Vector headerData, Vector headerColSize, Vector rowData) {
        initializeTableModel(traceNum, headerData, headerColSize, rowData);

        // Repacking resizes the window to fit the new columns and rows before it is shown.
        pack();

        setVisible(true);
    }
}
