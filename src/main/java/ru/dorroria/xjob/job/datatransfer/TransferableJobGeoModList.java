/*
 * Packs JobGeoMod objects for the AWT clipboard or drag-and-drop under one custom flavour. Both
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

import ru.dorroria.xjob.job.JobGeoMod;

public class TransferableJobGeoModList implements Transferable {

    /**
     * Requests are matched by equality with this flavour; the object returned for it is a List of
     * JobGeoMod copies.
     */
    public static DataFlavor JobGeoModListFlavor  = new DataFlavor(JobGeoMod.class, "JobGeoMod");

    private final List<JobGeoMod> copiedGeoMod = new ArrayList<>();


    public TransferableJobGeoModList(JobGeoMod plist) {
        // The cast to JobGeoMod assumes getCopy() returns the same class; if it does not,
        // construction throws ClassCastException.
        this.copiedGeoMod.add((JobGeoMod)plist.getCopy());
    }

    public TransferableJobGeoModList(List<JobGeoMod> plists) {
        for (JobGeoMod plist: plists) {
            copiedGeoMod.add((JobGeoMod)plist.getCopy());
        }
    }


    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return copiedGeoMod;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {JobGeoModListFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return JobGeoModListFlavor.equals(flavor);
    }
}
