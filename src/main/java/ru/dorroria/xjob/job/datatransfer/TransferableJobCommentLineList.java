/*
 * Carries comment text lines through the AWT clipboard or drag-and-drop under one custom flavour.
 * One constructor takes a single line out of a JobCommentBox, and the other copies a given list of
 * strings. getTransferData returns the stored list and throws UnsupportedFlavorException for any
 * other flavour.
 */
package ru.dorroria.xjob.job.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.dorroria.xjob.job.JobCommentBox;

public class TransferableJobCommentLineList implements Transferable {

    public static DataFlavor JobCommentLineListFlavor  = new DataFlavor(ArrayList.class, "JobCommentLineList");

    private final List<String> copiedCommentLines = new ArrayList<>();


    public TransferableJobCommentLineList(JobCommentBox comment, int line) {
        this.copiedCommentLines.add(comment.getText().split("\\n", -1)[line]);
    }

    public TransferableJobCommentLineList(List<String> commentLines) {
        copiedCommentLines.addAll(commentLines);
    }


    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return copiedCommentLines;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {JobCommentLineListFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return JobCommentLineListFlavor.equals(flavor);
    }

}
