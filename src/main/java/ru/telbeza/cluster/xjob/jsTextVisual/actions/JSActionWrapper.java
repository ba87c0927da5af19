package ru.telbeza.cluster.xjob.jsTextVisual.actions;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.text.TextAction;

import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;

/**
 * Base for text actions that wrap another Swing Action together with a JSTextJobDocument. It
 * copies the wrapped action's NAME so that menus and keymaps show it, and subclasses run the
 * wrapped action and then update the document's state.
 */
public abstract class JSActionWrapper extends TextAction {
	
	
	protected JSTextJobDocument document; 
	protected Action action;
	
	public JSActionWrapper(Action a,JSTextJobDocument doc){
		super("");
		putValue(NAME, a.getValue(NAME));
		action = a;
		document = doc;
		
	}
	
	@Override
	abstract public void actionPerformed(ActionEvent e);
	

}
