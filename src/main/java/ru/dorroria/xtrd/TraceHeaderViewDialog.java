/*
 * Always-on-top dialog that shows the header values of one selected trace in a table, under an
 * HTML line naming the data set and the trace. showTraceHeader takes the column names, the
 * optional column width limits and the row values for the selected trace from the SeismicDataSet,
 * and installs a fresh table model each time. The close button only hides the dialog, so one
 * instance is reused across calls.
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

public class TraceHeaderViewDialog extends FloatingDialog {
    private final JPanel bottomSpace = new JPanel();

    private final JButton closeButton = new JButton();

    /**
     * A shared column model installed once in jbInit. Each new table model rebuilds its columns in
     * here, which is why widths are set after setModel.
     */
    private final DefaultTableColumnModel columnModel = new DefaultTableColumnModel();

    private final GridBagLayout gridBagLayout1 = new GridBagLayout();

    private final JEditorPane headerDescription = new JEditorPane("text/html", "");

    private final JScrollPane jScrollPane1 = new JScrollPane();

    private final JTable jTable1 = new JTable();
    /**
     * Replaced on every showTraceHeader call; this empty model only fills the table until the
     * first call.
     */
    private DefaultTableModel tableModel = new DefaultTableModel();

    public TraceHeaderViewDialog(JFrame owner) {
        super(owner, Translator.translateJobEditor("TRACE_HEADER_VIEW"), false);

        try {
            jbInit();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reached through TraceHeaderViewDialogActionAdapter. Only the close button's command hides
     * the dialog, and hiding keeps it for reuse.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals(closeButton.getActionCommand())) {
            setVisible(false);
        }
    }

    private void initializeTableModel(
        int traceNum,
        String dataSetName,
        Vector<String> headerData,
        Vector<Object> headerColSize,
        Vector<Vector<Object>> rowData) {

        tableModel = new DefaultTableModel(rowData, headerData);

        // Example: trace index 0 appears as trace 1, because the format receives traceNum + 1.
        final String description =
            dataSetName + " " + String.format(Translator.translateJobEditor("TRACE_HEADER_DESCRIPTION"), traceNum + 1);
        headerDescription.setText(description);
        jTable1.setModel(tableModel);

        // Each entry must be an int[] holding the {min, max} width for the column at the same
        // index, and there must be no more entries than columns.
        if (headerColSize != null) {
            for (int i = 0; i < headerColSize.size(); i++) {
                columnModel.getColumn(i).setMinWidth(((int[]) headerColSize.get(i))[0]);
                columnModel.getColumn(i).setMaxWidth(((int[]) headerColSize.get(i))[1]);
            }
        }
        jTable1.invalidate();
        jTable1.repaint();
    }

    /**
     * Grid rows: the description at row 0, the table at row 1 taking all spare height, and the
     * button panel at row 2, anchored right without stretching.
     */
    private void jbInit() throws Exception {

        setAlwaysOnTop(true);
        getContentPane().setLayout(gridBagLayout1);
        jTable1.setBorder(BorderFactory.createLoweredBevelBorder());
        jTable1.setColumnModel(columnModel);
        jTable1.setModel(tableModel);

        closeButton.setText(Translator.translateJobEditor("CLOSE"));
        closeButton.addActionListener(new TraceHeaderViewDialogActionAdapter(this));

        bottomSpace.add(closeButton);

        jScrollPane1.getViewport().add(jTable1);

        getContentPane()
            .add(
                bottomSpace,
                new GridBagConstraints(
                    0,
                    2,
                    1,
                    1,
                    1.0,
                    0.0,
                    GridBagConstraints.EAST,
                    GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0),
                    0,
                    0));
        getContentPane()
            .add(
                jScrollPane1,
                new GridBagConstraints(
                    0,
                    1,
                    1,
                    1,
                    1.0,
                    1.0,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0),
                    0,
                    0));
        getContentPane()
            .add(
                headerDescription,
                new GridBagConstraints(
                    0,
                    0,
                    1,
                    1,
                    1.0,
                    0.0,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 0),
                    0,
                    0));

        // prevent editing of description
        headerDescription.setFocusable(false);

        // Sized and centred on the owner once; later packs in showTraceHeader resize the dialog
        // without moving it.
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * Does nothing for a null data set or when no trace is selected (index below 0). Otherwise it
     * rebuilds the table for the selected trace and packs again, so the dialog fits the new
     * columns before it is shown.
     */
    public void showTraceHeader(String name, SeismicDataSet dataSet) {
        if (dataSet == null) {
            return;
        }
        final int traceNum = dataSet.getSelectedTrace();

        if (traceNum < 0) {
            return;
        }

        final Vector<String> headerData = dataSet.getHeaderVector();
        final Vector<Object> headerColSize = dataSet.getHeaderColSize();
        final Vector<Vector<Object>> rowData = dataSet.getHeaderDataVector(traceNum);

        initializeTableModel(traceNum, name, headerData, headerColSize, rowData);
        pack();
        setVisible(true);
    }

}
