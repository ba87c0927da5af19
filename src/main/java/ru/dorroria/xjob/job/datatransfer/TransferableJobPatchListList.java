/*
 * Packages copies of JobPatchList objects for AWT data transfer, so whole patch lists can move
 * through the clipboard or drag and drop. Each constructor copies its input through getCopy() into
 * copiedPatchLists at construction time. Only JobPatchListListFlavor is advertised and accepted;
 * getTransferData checks the requested flavor through isDataFlavorSupported before returning the
 * list.
 */
package ru.dorroria.xjob.job.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.dorroria.xjob.job.JobPatchList;

public class TransferableJobPatchListList
	implements Transferable
{
	/**
	 * The display name matches the one in the JobPatch flavor, but matching uses the
	 * representation class, JobPatchList.class, so the two flavors stay distinct.
	 */
	public static DataFlavor JobPatchListListFlavor = new DataFlavor(JobPatchList.class, "JobPatchList");

	private final List<JobPatchList> copiedPatchLists = new ArrayList<>();
	
	public TransferableJobPatchListList(JobPatchList plist) {
		copiedPatchLists.add( (JobPatchList) plist.getCopy() );
	}
	
	/**
	 * An empty input gives an empty payload, and a null input throws NullPointerException in the
	 * loop.
	 */
	public TransferableJobPatchListList(List<JobPatchList> plists) {
		for( JobPatchList plist : plists ) {
			copiedPatchLists.add( (JobPatchList) plist.getCopy() );
		}
	}


	public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException {
		
		if (isDataFlavorSupported(flavor)) {
			return copiedPatchLists;
		} else {
			throw new UnsupportedFlavorException(flavor);
		}
	}

	
	public DataFlavor[] getTransferDataFlavors() {
		DataFlavor[] df = {JobPatchListListFlavor};
		return df;
	}

	
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		if (JobPatchListListFlavor.equals(flavor)) {
			return true;
		}
		return false;
	}
}
