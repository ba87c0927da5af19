/*
 * Plugs the listing view into the job editor through JobViewFactory. Each createJobView call wraps
 * the given job in a new ListingModel and returns a new ListingJobView over it, so views never
 * share a model. Find and Replace are not supported and only print a notice to standard output.
 * The key-assist table is built once in the constructor, and every getKeyAssistInfo call returns
 * that same instance, with labels taken from Translator under job-editor keys.
 */
package ru.dorroria.xjob.listingVisual;

import java.awt.Component;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobViewFactory;
import ru.telbeza.utils.Translator;

public class ListingJobViewFactory extends JobViewFactory {
    /**
     * Built once per factory and shared by every caller of getKeyAssistInfo, so changes made by
     * one caller are seen by all.
     */
    private DefaultTableModel keyAssistTableModel;

    public ListingJobViewFactory() {
        initKeyAssistTableModel();
    }

    public Component createJobView(Job job) {
        ListingModel model = new ListingModel(job);
        return new ListingJobView(model);
    }

    public void showFindDialogue(Component component) {
        System.out.println("The 'Find' action is not available for this view.");
    }

    public void showReplaceDialogue(Component component) {
        System.out.println("The 'Replace' action is not available for this view.");
    }

    public String getJobViewName() {
        return Translator.translateJobEditor("JOB_LISTING");
    }

    public TableModel getKeyAssistInfo() {
        return keyAssistTableModel;
    }

    /**
     * Fills a two-column table of operation and shortcut. Labels and arrow or space key names are
     * translated, while Tab, Shift + Tab, Ctrl + C and Enter stay as literal text.
     */
    private void initKeyAssistTableModel() {
        keyAssistTableModel = new DefaultTableModel();

        // Headers are HTML strings so Swing renders them in bold.
        keyAssistTableModel.addColumn("<html><b>" + Translator.translateJobEditor("OPERATION") + "</b>");
        keyAssistTableModel.addColumn("<html><b>" + Translator.translateJobEditor("KEYBOARD_SHORTCUT") + "</b>");

        // Creates all seven rows before any setValueAt call, since writing to a row that does not
        // exist yet would fail.
        keyAssistTableModel.setRowCount(7);

        keyAssistTableModel.setValueAt(Translator.translateJobEditor("NEXT_INPUT_FIELD"), 0, 0);
        keyAssistTableModel.setValueAt("Tab", 0, 1);
        keyAssistTableModel.setValueAt(Translator.translateJobEditor("PREVIOUS_INPUT_FIELD"), 1, 0);
        keyAssistTableModel.setValueAt("Shift + Tab", 1, 1);
        keyAssistTableModel.setValueAt(Translator.translateJobEditor("SELECT_NEXT_ITEM"), 2, 0);
        keyAssistTableModel.setValueAt(Translator.translateJobEditor("ARROW_DOWN"), 2, 1);
        keyAssistTableModel.setValueAt(Translator.translateJobEditor("SELECT_PREVIOUS_ITEM"), 3, 0);
        keyAssistTableModel.setValueAt(Translator.translateJobEditor("ARROW_UP"), 3, 1);
        keyAssistTableModel.setValueAt(Translator.translateJobEditor("COPY_SELECTED_TEXT"), 4, 0);
        keyAssistTableModel.setValueAt("Ctrl + C", 4, 1);
        keyAssistTableModel.setValueAt(Translator.translateJobEditor("CALL_ITEM_LIST"), 5, 0);
        keyAssistTableModel.setValueAt(Translator.translateJobEditor("SPACE_OR_ARROW_DOWN"), 5, 1);
        keyAssistTableModel.setValueAt(Translator.translateJobEditor("SELECT_ITEM"), 6, 0);
        keyAssistTableModel.setValueAt("Enter", 6, 1);
    }
}
