/*
 * Packs JobOccurence objects for the AWT clipboard or drag-and-drop under one custom flavour. Both
 * constructors store the results of getCopy(), not the given objects. getTransferData returns that
 * list and throws UnsupportedFlavorException for any other flavour.
 */
package ru.dorroria.xjob.job.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.dorroria.xjob.job.JobOccurence;

public class TransferableJobOccurenceList implements Transferable {

    /**
     * Requests are matched by equality with this flavour; the object returned for it is a List of
     * JobOccurence copies, so paste code must cast to List.
     */
    public static DataFlavor JobOccurenceListFlavor  = new DataFlavor(JobOccurence.class, "JobOccurence");

    private final List<JobOccurence> copiedOccurences = new ArrayList<>();


    public TransferableJobOccurenceList(JobOccurence occurence) {
        // The cast to JobOccurence assumes getCopy() returns the same class; if it does not,
        // construction throws ClassCastException.
        this.copiedOccurences.add((JobOccurence)occurence.getCopy());
    }

    public TransferableJobOccurenceList(List<JobOccurence> occurences) {
        for (JobOccurence o: occurences) {
            copiedOccurences.add((JobOccurence)o.getCopy());
        }
    }


    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return copiedOccurences;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {JobOccurenceListFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return JobOccurenceListFlavor.equals(flavor);
    }
}
