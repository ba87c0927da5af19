/*
 * Makes copies of JobSwitch objects transferable via the AWT clipboard or drag and drop.
 * Construction fills copiedSwitches with getCopy() results from one switch or from a list. The
 * three Transferable methods share the static JobSwitchListFlavor. It is the only entry
 * getTransferDataFlavors lists and the only flavor isDataFlavorSupported accepts, and
 * getTransferData consults that check before releasing the list.
 */
package ru.dorroria.xjob.job.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.dorroria.xjob.job.JobSwitch;

public class TransferableJobSwitchList
        implements Transferable {

    /**
     * Static and public, so the receiving side can pass this same flavor to getTransferData.
     */
    public static DataFlavor JobSwitchListFlavor = new DataFlavor(JobSwitch.class, "JobSwitchList");
    
    private final List<JobSwitch> copiedSwitches = new ArrayList<>();

    
    public TransferableJobSwitchList(JobSwitch sw) {
        // The cast fails with ClassCastException if getCopy() returns something that is not a
        // JobSwitch.
        copiedSwitches.add((JobSwitch) sw.getCopy());
    }

    
    public TransferableJobSwitchList(List<JobSwitch> switches) {
        for (JobSwitch sw : switches) {
            copiedSwitches.add((JobSwitch) sw.getCopy());
        }
    }

    
    @Override
    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException {

        if (isDataFlavorSupported(flavor)) {
            return copiedSwitches;
        } else {
            // Thrown for any flavor whose MIME type or representation class differs from
            // JobSwitchListFlavor.
            throw new UnsupportedFlavorException(flavor);
        }
    }

    
    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // A new array is built on each call, so callers cannot alter what later calls return.
        DataFlavor[] df = {JobSwitchListFlavor};
        return df;
    }

    
    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        if (JobSwitchListFlavor.equals(flavor)) {
            return true;
        }
        return false;
    }
    
}
