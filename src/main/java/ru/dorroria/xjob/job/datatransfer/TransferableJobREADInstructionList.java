/*
 * Carries copies of JobREADInstruction objects through AWT data transfer for copy, paste and drag
 * operations. The object is filled once, by a constructor that takes either one instruction or a
 * list, and each stored element is the result of that instruction's getCopy(). The class exposes a
 * single flavor. getTransferData returns the stored list only when isDataFlavorSupported accepts
 * the requested flavor, and otherwise throws UnsupportedFlavorException.
 */
package ru.dorroria.xjob.job.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.dorroria.xjob.job.JobREADInstruction;

public class TransferableJobREADInstructionList
	implements Transferable
{
	public static DataFlavor JobREADInstructionListFlavor = 
			new DataFlavor(JobREADInstruction.class, "JobREADInstructionList");
	/**
	 * Holds only the getCopy() results, in input order, never the caller's own instruction
	 * objects.
	 */
	private final List<JobREADInstruction> copiedInstructions = new ArrayList<>();
	
	
	public TransferableJobREADInstructionList(JobREADInstruction instr) {
		// The cast throws ClassCastException if getCopy() returns an object of some other type.
		copiedInstructions.add( (JobREADInstruction) instr.getCopy() );
	}

	
	/**
	 * Copies in iteration order, so the pasted order matches the selection order passed in.
	 */
	public TransferableJobREADInstructionList(List<JobREADInstruction> instructions) {
		for( JobREADInstruction i : instructions ) {
			copiedInstructions.add( (JobREADInstruction) i.getCopy() );
		}
	}

	
	public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException {
		
		if (isDataFlavorSupported(flavor)) {
			return copiedInstructions;
		} else {
			throw new UnsupportedFlavorException(flavor);
		}
	}

	
	public DataFlavor[] getTransferDataFlavors() {
		DataFlavor[] df = {JobREADInstructionListFlavor};
		return df;
	}

	
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		if (JobREADInstructionListFlavor.equals(flavor)) {
			return true;
		}
		return false;
	}

	
}
