/*
 * Wraps one JobGroup for the AWT clipboard or drag-and-drop under one custom flavour, holding the
 * result of getCopy() and not the given group. getTransferData returns that single object, not a
 * list, and throws UnsupportedFlavorException for any other flavour.
 */
package ru.dorroria.xjob.job.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import ru.dorroria.xjob.job.JobGroup;

public class TransferableJobGroup implements Transferable {

    public static DataFlavor JobGroupFlavor = new DataFlavor(JobGroup.class, "JobGroup");

    private final JobGroup copiedGroup;


    public TransferableJobGroup(JobGroup g) {
        // The copy is taken once, when the object is built, and that same object is returned on
        // every request.
        this.copiedGroup = (JobGroup)g.getCopy();
    }


    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return copiedGroup;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {JobGroupFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return JobGroupFlavor.equals(flavor);
    }

}
