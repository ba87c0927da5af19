package ru.dorroria.xtrd.command;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

import ru.dorroria.xtrd.TraceDebuggerView;

public abstract class UserCommand extends AbstractAction {

	// Main high-level UI controller for comamnds execution
	protected TraceDebuggerView appViewMgr;

	/**
	 * Constructor.
	 * 
	 * @param dlg
	 *            - pointer to view object as high-level command manager.
	 */
	public UserCommand(TraceDebuggerView dlg) {
		appViewMgr = dlg;
		this.putValue(Action.NAME, getCommandName());
		this.putValue(Action.SMALL_ICON, getCommandIcon());
		this.putValue(Action.SHORT_DESCRIPTION, getCommandToolTipText());
		final int keyCode = getCommandMnemonic();
		this.putValue(Action.MNEMONIC_KEY, Integer.valueOf(keyCode));
	}

	/**
	 * This function accepts mouse or key event if some command was issued by
	 * user.
	 * 
	 * @param e
	 *            - accepted action event.
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {
		executeCommand();
	}

	/**
	 * This function is used to execute action command.
	 * 
	 */
	public abstract void executeCommand();

	/**
	 * This function is used to get command name for user interface.
	 * 
	 * @return command name specific string.
	 */
	protected abstract String getCommandName();

	/**
	 * This function is used to show tooltip text for this command with it's
	 * description.
	 * 
	 * @return command tooltip string.
	 */
	protected abstract String getCommandToolTipText();

	/**
	 * This function is used to get command icon.
	 * 
	 * @return command icon for user interface
	 */
	protected abstract ImageIcon getCommandIcon();

	/**
	 * This function is used to get command mnemonic.
	 * 
	 * @return command mnemonic key
	 */
	protected abstract int getCommandMnemonic();
}
