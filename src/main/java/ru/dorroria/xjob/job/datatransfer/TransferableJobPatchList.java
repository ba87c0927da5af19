/*
 * Wraps JobPatch objects for AWT/Swing data transfer such as the clipboard or drag and drop. Both
 * constructors store what getCopy() returns for each patch, so the payload is captured when the
 * object is built. getTransferData then hands that list out under the one flavor this class
 * offers, and it relies on isDataFlavorSupported to reject any other flavor.
 */
package ru.dorroria.xjob.job.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.dorroria.xjob.job.JobPatch;

public class TransferableJobPatchList
	implements Transferable
{
	/**
	 * DataFlavor equality compares MIME type and representation class, not the display name, so
	 * any flavor built on JobPatch.class matches this one.
	 */
	public static DataFlavor JobPatchListFlavor = new DataFlavor(JobPatch.class, "JobPatchList");

	private final List<JobPatch> copiedPatches = new ArrayList<>();
	
	public TransferableJobPatchList(JobPatch patch) {
		copiedPatches.add( (JobPatch) patch.getCopy() );
	}
	
	public TransferableJobPatchList(List<JobPatch> patches) {
		for( JobPatch p : patches ) {
			copiedPatches.add( (JobPatch) p.getCopy() );
		}
	}


	public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException {
		
		if (isDataFlavorSupported(flavor)) {
			// The stored list itself is returned, so every call gives the same mutable instance.
			return copiedPatches;
		} else {
			throw new UnsupportedFlavorException(flavor);
		}
	}

	
	public DataFlavor[] getTransferDataFlavors() {
		DataFlavor[] df = {JobPatchListFlavor};
		return df;
	}

	
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		if (JobPatchListFlavor.equals(flavor)) {
			return true;
		}
		return false;
	}
}
