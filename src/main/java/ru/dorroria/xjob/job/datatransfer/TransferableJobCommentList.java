/*
 * Packs JobCommentBox objects for the AWT clipboard or drag-and-drop under one custom flavour.
 * Both constructors store the objects that getCopy() returns, not the given boxes. getTransferData
 * returns the list of those copies and throws UnsupportedFlavorException for any other flavour.
 */
package ru.dorroria.xjob.job.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.dorroria.xjob.job.JobCommentBox;

public class TransferableJobCommentList implements Transferable {

    /**
     * Requests are accepted by equality with this flavour; the object returned for it is the List
     * of copies, not a single JobCommentBox.
     */
    public static DataFlavor JobCommentListFlavor  = new DataFlavor(JobCommentBox.class, "JobCommentList");

    private final List<JobCommentBox> copiedComments = new ArrayList<>();


    public TransferableJobCommentList(JobCommentBox comment) {
        // getCopy() returns a general type here, so the cast to JobCommentBox fails at run time if
        // it yields anything else.
        copiedComments.add((JobCommentBox)comment.getCopy());
    }

    public TransferableJobCommentList(List<JobCommentBox> comments) {
        for (JobCommentBox c: comments) {
            copiedComments.add((JobCommentBox)c.getCopy());
        }
    }


    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return copiedComments;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {JobCommentListFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return JobCommentListFlavor.equals(flavor);
    }

}
