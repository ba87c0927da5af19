/*
 * Routes Swing clipboard transfers to the editor document. Copying asks the document for a
 * Transferable, a move also has the document cut it before the clipboard gets it, and pasting
 * hands the Transferable back to the document.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.datatransfer;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;

public class JSTransferHandler extends TransferHandler {
	
	private final JSTextJobDocument document;

	public JSTransferHandler(JSTextJobDocument doc) {
		document = doc;
	}
	
	@Override
	public int getSourceActions(JComponent c) {
		return MOVE | COPY;
	}
	
	@Override
	public void exportToClipboard(JComponent comp, Clipboard clip, int action)
			throws IllegalStateException {
		
		// The requested action is masked with MOVE|COPY, so clipboardAction equals MOVE only for a
		// pure move; COPY, or both bits together, takes the copy path.
		int clipboardAction = getSourceActions(comp) & action;
		if (clipboardAction != NONE) {
			Transferable t = document.copy(clipboardAction == MOVE);
			if (t != null) {

				try {
					clip.setContents(clipboardAction == MOVE ? document.cut(t)
							: t, null);
					exportDone(comp, t, clipboardAction);
					return;
				} catch (IllegalStateException ise) {
					exportDone(comp, t, NONE);
					throw ise;
				}
			}
		}
		exportDone(comp, null, NONE);
	}
	
	@Override
	protected void exportDone(JComponent source, Transferable t, int action) {
	}
	
	@Override
	public boolean importData(JComponent c, Transferable t) {		
		document.paste(t);		
		// Reports success whatever the paste did.
		return true;
	}

}
