package ru.telbeza.cluster.xjob.jsTextVisual.actions;

import java.awt.event.ActionEvent;

import javax.swing.Action;

import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;

/**
 * Restores the document's saved emacsPrevKeymap on its text component before running the wrapped
 * action. It then updates copy tracking, sets the emacsAction flag and resets the repeat count to
 * 1.
 */
public class JSSingleEmacsResetMapAction extends JSActionWrapper {

	public JSSingleEmacsResetMapAction(Action a,JSTextJobDocument doc) {
		super(a,doc);
		
	}
	@Override
	public void actionPerformed(final ActionEvent e) {
		
		document.getTextComponent().setKeymap(document.emacsPrevKeymap);
		action.actionPerformed(e);
		document.checkForConsecutiveCopy(action);
		document.emacsAction = true;
		document.multiplyKeyAction = 1;
		
	}}
