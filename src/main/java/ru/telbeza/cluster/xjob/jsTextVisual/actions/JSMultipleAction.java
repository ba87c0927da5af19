package ru.telbeza.cluster.xjob.jsTextVisual.actions;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;

/**
 * Runs the wrapped action and then, while the document's multiplyKeyAction is above 1, queues
 * another run on the event thread and lowers the count. A count of 3 gives three runs in sequence
 * and leaves the count at 1.
 */
public class JSMultipleAction extends JSActionWrapper {
	
	
	public JSMultipleAction(Action a,
			JSTextJobDocument doc) {
		super(a,doc);
	}
	@Override
	public void actionPerformed(final ActionEvent e) {
		
		action.actionPerformed(e);
		document.checkForConsecutiveCopy(action);
		if(document.multiplyKeyAction>1){
	
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					actionPerformed(e);
					document.checkForConsecutiveCopy(action);
				}
			});
			// The count is lowered before the queued run executes, so that run sees the smaller
			// value and the chain stops once the count reaches 1.
			document.multiplyKeyAction--;
		
		}
	}}
