/*
 * A single shared text action, bound to the Insert key, flips the application-wide overwrite flag
 * held by the caret manager. It then asks the focused overwritable component to refresh its caret.
 * putIntoTextComponent wires the key to the action only in components that implement
 * OverwritableTextComponent.
 */
package ru.dorroria.gui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

import ru.dorroria.xjob.main.Xjob;

class ToggleOverwriteAction extends TextAction {
	private static final String toggleOverwriteAction = "toggle-overwrite";
	private static final KeyStroke INSERT_KEY_STROKE =
			KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0);
	private static final ToggleOverwriteAction instance = new ToggleOverwriteAction();
	
	
	private ToggleOverwriteAction() {
		super(toggleOverwriteAction);
		
		// The accelerator is recorded on the action itself; the key binding that triggers it is
		// set up per component below.
		putValue(ACCELERATOR_KEY, INSERT_KEY_STROKE);
	}
	
	
	public static void putIntoTextComponent(JTextComponent textComponent) {
		if (! (textComponent instanceof OverwritableTextComponent)) {
			return;
		}
		
		// The Insert stroke maps to the action name in the focused input map, and that name maps
		// to the shared instance in the action map, so one action serves every registered
		// component.
		textComponent.getInputMap(JComponent.WHEN_FOCUSED).put(INSERT_KEY_STROKE, toggleOverwriteAction);
		textComponent.getActionMap().put(toggleOverwriteAction, instance);
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		Xjob.getCaretManager().setOverwriting(! Xjob.getCaretManager().isOverwriting());
		
		// нужно перерисовать восстанавливаемый фокус, у которого caret недоступен
		final JTextComponent target = getFocusedComponent();
		if (target instanceof OverwritableTextComponent) {
			final OverwritableTextComponent textComp = (OverwritableTextComponent) target;
			textComp.updateCaret();
		}
	}

}
