/*
 * Command that stops a running trace by raising the view manager's shutdown signal. The overridden
 * getters supply a package-relative icon, the T mnemonic and one translated label, which is used
 * as both the name and the tooltip.
 */
package ru.dorroria.xtrd.command;

import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;

import ru.dorroria.xtrd.TraceDebuggerView;
import ru.telbeza.utils.Translator;

public class TerminateJobCmd extends UserCommand {

	/**
	 * Constructor for Terminate Job command
	 */
	public TerminateJobCmd(TraceDebuggerView app_view) {
		super(app_view);
	}

	@Override
	public void executeCommand() {
		/**
		 * Прервать трассу
		 */
		appViewMgr.setShutdownSignal(true);
	}

	@Override
	protected ImageIcon getCommandIcon() {
		return (new ImageIcon(this.getClass().getResource("images/terminate_job.png")));
	}

	@Override
	protected int getCommandMnemonic() {
		return KeyEvent.VK_T;
	}

	@Override
	protected String getCommandName() {
		return (Translator.translateJobEditor("TERMINATE_JOB"));
	}

	@Override
	protected String getCommandToolTipText() {
		return (Translator.translateJobEditor("TERMINATE_JOB"));
	}

}
