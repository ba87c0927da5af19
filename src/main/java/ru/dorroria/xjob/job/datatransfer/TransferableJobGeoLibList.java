/*
 * Packs JobGeoLib objects for the AWT clipboard or drag-and-drop under one custom flavour. Both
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

import ru.dorroria.xjob.job.JobGeoLib;

public class TransferableJobGeoLibList implements Transferable {

    /**
     * Requests are matched by equality with this flavour; the object returned for it is a List of
     * JobGeoLib copies.
     */
    public static DataFlavor JobGeoLibListFlavor  = new DataFlavor(JobGeoLib.class, "JobGeoLib");

    private final List<JobGeoLib> copiedGeoLib = new ArrayList<>();


    public TransferableJobGeoLibList(JobGeoLib plist) {
        // The cast to JobGeoLib assumes getCopy() returns the same class; if it does not,
        // construction throws ClassCastException.
        this.copiedGeoLib.add((JobGeoLib)plist.getCopy());
    }

    public TransferableJobGeoLibList(List<JobGeoLib> plists) {
        for (JobGeoLib plist: plists) {
            copiedGeoLib.add((JobGeoLib)plist.getCopy());
        }
    }


    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return copiedGeoLib;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {JobGeoLibListFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return JobGeoLibListFlavor.equals(flavor);
    }
}
