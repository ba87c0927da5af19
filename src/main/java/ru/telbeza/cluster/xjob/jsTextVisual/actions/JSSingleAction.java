package ru.telbeza.cluster.xjob.jsTextVisual.actions;

import java.awt.event.ActionEvent;

import javax.swing.Action;

import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;

/**
 * Runs the wrapped action once and updates the document's copy tracking. It then resets
 * multiplyKeyAction to 1, so a repeat count set before it is consumed without repeating anything.
 */
public class JSSingleAction extends JSActionWrapper {

	public JSSingleAction(Action a,JSTextJobDocument doc) {
		super(a,doc);
	}
	@Override
	public void actionPerformed(final ActionEvent e) {
		action.actionPerformed(e);
		document.checkForConsecutiveCopy(action);
		document.multiplyKeyAction = 1;
	}}
