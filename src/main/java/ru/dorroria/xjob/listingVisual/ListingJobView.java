/*
 * Swing panel that shows a job's listing text in a read-only scrolling area, with four combo boxes
 * for charge, project, job and listing, and a button that selects the last listing. It registers
 * itself with a ListingModel, and modelChanged either repaints one combo box when a selection
 * value changes or reloads the text through loadListing when the current module or content
 * changes. Each combo box refreshes its list from the model just before its popup opens. A
 * hierarchy listener tells the model's listing reviewer whether the panel is on screen. The
 * constructor must build every component before its final loadListing call, which writes to the
 * title, text area and scroll pane.
 */
package ru.dorroria.xjob.listingVisual;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobLibrary;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobUtilities;
import ru.dorroria.xjob.main.Xjob;
import ru.dorroria.xjob.main.XjobStatusBar;
import ru.telbeza.utils.Translator;

public class ListingJobView extends JPanel implements ListingModelListener {

    private final ListingModel model;
    /**
     * Model's getStringOfValues result as of the last loadListing; null until the first load, so
     * the first load always sets the text.
     */
    private String stringOfValues = null;

    private final JTextArea eListing;
    private final JScrollPane scPaneListing;
    private final JLabel lTitle;

    private final JComboBox cBoxCharge;
    private final JComboBox cBoxProject;
    private final JComboBox cBoxJob;
    private final JComboBox cBoxListing;


    public ListingJobView(ListingModel lm) {
        model = lm;
        model.addListener(this);
        addHierarchyListener(new ShowViewListener());

        eListing     = new JTextArea();
        scPaneListing  = new JScrollPane();
        lTitle       = new JLabel(" ");

        // Each combo box is backed directly by a list model from ListingModel; the popup and
        // load-last listeners cast these back to ListingModel.ElementsListModel, so the getters
        // must keep returning that type.
        cBoxCharge  = new JComboBox<>(model.getChargeList());
        cBoxProject = new JComboBox<>(model.getProjectList());
        cBoxJob     = new JComboBox<>(model.getJobList());
        cBoxListing = new JComboBox<>(model.getListingList());

        eListing.setEditable(false);
        eListing.setBorder(BorderFactory.createEtchedBorder());

        scPaneListing.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scPaneListing.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scPaneListing.getViewport().add(eListing);

        // Charge.
        cBoxCharge.addPopupMenuListener(new UpdateComboBoxListener());
        JPanel pCharge = new JPanel();
        JLabel lCharge = new JLabel("Charge");
        initPanel(pCharge, cBoxCharge, lCharge);

        // Project.
        cBoxProject.addPopupMenuListener(new UpdateComboBoxListener());
        JPanel pProject = new JPanel();
        JLabel lProject = new JLabel("Project");
        initPanel(pProject, cBoxProject, lProject);

        // Job.
        cBoxJob.addPopupMenuListener(new UpdateComboBoxListener());
        JPanel pJob = new JPanel();
        JLabel lJob = new JLabel("Job");
        initPanel(pJob, cBoxJob, lJob);

        // Listing.
        cBoxListing.addPopupMenuListener(new UpdateComboBoxListener());
        JPanel pListing = new JPanel();
        JLabel lListing = new JLabel("Listing");
        initPanel(pListing, cBoxListing, lListing);
        // Only the listing box gets the custom renderer; the other three keep the default one.
        cBoxListing.setRenderer(new ListingsListCellRenderer());

        // Button for loading last listing.
        JButton bLoadLast = new JButton("Load last");

        bLoadLast.addActionListener(new LoadLastListener());

        JPanel pLoadLast = new JPanel();
        pLoadLast.setLayout(new BorderLayout());
        pLoadLast.add(bLoadLast, BorderLayout.CENTER);

        // Add 4 combo boxes to main panel.
        JPanel pComboBoxes = new JPanel();
        // Fixes the row's preferred height at 50 pixels; the 12-pixel struts keep equal gaps
        // between and around the four label-over-combo panels.
        pComboBoxes.setPreferredSize(new Dimension(200, 50));
        BoxLayout boxLayComboBoxes = new BoxLayout(pComboBoxes, BoxLayout.X_AXIS);
        pComboBoxes.setLayout(boxLayComboBoxes);
        pComboBoxes.add(Box.createHorizontalStrut(12));
        pComboBoxes.add(pCharge);
        pComboBoxes.add(Box.createHorizontalStrut(12));
        pComboBoxes.add(pProject);
        pComboBoxes.add(Box.createHorizontalStrut(12));
        pComboBoxes.add(pJob);
        pComboBoxes.add(Box.createHorizontalStrut(12));
        pComboBoxes.add(pListing);
        pComboBoxes.add(Box.createHorizontalStrut(12));

        JPanel pBottom = new JPanel();
        BoxLayout boxLayBottom = new BoxLayout(pBottom, BoxLayout.Y_AXIS);
        pBottom.setLayout(boxLayBottom);
        pBottom.add(pComboBoxes);
        pBottom.add(Box.createVerticalStrut(12));
        pBottom.add(pLoadLast);

        setLayout(new BorderLayout());
        add(lTitle, BorderLayout.NORTH);
        add(pBottom, BorderLayout.SOUTH);
        add(scPaneListing, BorderLayout.CENTER);

        // Runs last because it fills lTitle, eListing and scPaneListing, which are all assigned
        // above.
        loadListing();
    }


    /**
     * Selection-value events only need the matching combo box redrawn, while module or content
     * events reload the listing text and title; the switch names every ListingEventType constant,
     * so no event is silently dropped.
     */
    public void modelChanged(ListingEventType type) {

        switch (type) {
            case CHARGE_CHANGED:
                cBoxCharge.repaint();
                break;
            case PROJECT_CHANGED:
                cBoxProject.repaint();
                break;
            case JOB_NAME_CHANGED:
                cBoxJob.repaint();
                break;
            case LISTING_NUMBER_CHANGED:
                cBoxListing.repaint();
                break;
            case CURRENT_MODULE_CHANGED:
            case CONTENT_CHANGED:
                loadListing();
                break;
        }
    }


    /**
     * Stacks the label above the combo box with 5 pixels between them, and glue above and below
     * centres the pair vertically. Both get left alignment because a Y_AXIS BoxLayout lines
     * children up by their alignmentX values.
     */
    private void initPanel(JPanel panel, JComboBox cBox,
                           JLabel label) {
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(Box.createVerticalGlue());
        panel.add(label);
        panel.add(Box.createVerticalStrut(5));
        panel.add(cBox);
        panel.add(Box.createVerticalGlue());

        cBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
    }


    /**
     * Sets the title from the selection and index-file state, then refills the text area from
     * model.getCurrentContent unless nothing changed and no index is in use, and finally scrolls
     * back to the top.
     */
    private void loadListing() {

        // Stays true when no listing is selected; only a bad or missing index file clears it.
        boolean isIndex = true;
        if (model.getListingNumber() == null) {
            lTitle.setText(" Listing is not selected.");
        } else {
            int selCount = 0;
            // Counts selected modules, not counting libraries. For example, two modules and one
            // library selected give selCount 2 and the "Several modules" title.
            for (JobInstruction ji : JobUtilities.getSelectedInstructions(model.getCurrentJob())) {
                if (ji instanceof JobModule && !(ji instanceof JobLibrary)) ++selCount;
            }
            switch (selCount) {
                case 0 : lTitle.setText(" Whole listing:"); break;
                case 1 : lTitle.setText(" " + model.getSelectedModule().getName() + ":"); break;
                default : lTitle.setText(" Several modules are selected, whole listing:");
            }

            // These checks come after the module title and overwrite it, and the missing-file
            // check runs last, so its message wins when both apply.
            if (!model.isIndexFileWasCorrectlyRead() ) {
                lTitle.setText(" Whole listing (index file was not correctly read):"); isIndex = false;
            }

            if (!model.isIndexFileExists(model.getListingNumber())) {
                lTitle.setText(" Whole listing (there is no index file):"); isIndex = false;
            }
        }

        // Text is kept only when the values string is unchanged and isIndex is false. For example,
        // with the same string as last time and no index file, the area keeps its old text; with
        // an index in use, it is reloaded on every call.
        if (stringOfValues == null || !stringOfValues.equals(model.getStringOfValues()) || isIndex  ) {
            // Clearing first means the area is empty, not stale, if getCurrentContent throws.
            eListing.setText("");
            try {
                eListing.setText(model.getCurrentContent());
            } catch (java.lang.Throwable ex) {
                eListing.setText("File is too large for displaying in JobEditor");
                Xjob.getXjob(model.getCurrentJob()).getStatusBar().viewMessage(
                        String.format(Translator.translateJobEditor("FILE_TO_LARGE"), model.getCurrentListingFilePath()),
                        XjobStatusBar.Type.WARNING, 0);
                ex.printStackTrace();
            }
         }
         // Recorded after every call, whether or not the text was reloaded, so the next comparison
         // is against this model state.
         stringOfValues = model.getStringOfValues();
         // Deferred to the event queue so it runs after the events queued by the text change,
         // leaving the view at the top-left corner.
         EventQueue.invokeLater(new Runnable() {
             public void run() {
                 scPaneListing.getViewport().setViewPosition(new Point(0,0));
             }
         });
    }


    /**
     * Refreshes the listing list from the model and selects its last entry. The item-count guard
     * leaves an empty list with no selection instead of calling setSelectedIndex with -1.
     */
    class LoadLastListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            ((ListingModel.ElementsListModel) cBoxListing.getModel()).updateList();
            if (cBoxListing.getItemCount() != 0)
            cBoxListing.setSelectedIndex(cBoxListing.getItemCount() - 1);
        }
    }


    /**
     * Draws listing entries with the standard label renderer behaviour.
     */
    class ListingsListCellRenderer extends DefaultListCellRenderer {

        public ListingsListCellRenderer() {
            setOpaque(true);
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The superclass sets this label's text and colours from the value and the selection
            // state, and the method returns the same instance for every cell.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            try {
                if (!model.isIndexFileExists((String)value)) {
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return this;
        }
    }


    /**
     * Shared by all four combo boxes; it reads the source box from the event, so one class serves
     * each of them.
     */
    private static class UpdateComboBoxListener implements PopupMenuListener {

        /**
         * Refreshes the list just before the popup shows, so the user picks from current model
         * data rather than what was loaded at construction.
         */
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            JComboBox cBox = (JComboBox) e.getSource();
            ((ListingModel.ElementsListModel) cBox.getModel()).updateList();
        }

        public void popupMenuCanceled(PopupMenuEvent e) {
        }

        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        }
    }


    /**
     * Forwards the panel's on-screen state to the model's listing reviewer.
     */
    private class ShowViewListener implements HierarchyListener {
        public void hierarchyChanged(HierarchyEvent e) {
            // Reacts only when the SHOWING_CHANGED bit is set, ignoring parent and displayability
            // changes.
            if ( (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                model.getListingReviewer().setShowing(ListingJobView.this.isShowing());
            }
        }
    }

}
