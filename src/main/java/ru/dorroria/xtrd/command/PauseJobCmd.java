/*
 * Command that asks the trace to pause by setting the data set view's wait-for-pause flag through
 * the inherited view manager. Its name and tooltip share a translation key, and its icon is loaded
 * from a package-relative image.
 */
package ru.dorroria.xtrd.command;

import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;

import ru.dorroria.xtrd.TraceDebuggerView;
import ru.telbeza.utils.Translator;

public class PauseJobCmd extends UserCommand {

	/**
	 * Constructor for Pause Job command
	 */
	public PauseJobCmd(TraceDebuggerView app_view) {
		super(app_view);
	}

	@Override
	public void executeCommand() {
		/**
		 * Приостановить трассу
		 */
		appViewMgr.setDataSetViewWaitForPause(true);
	}

	@Override
	protected ImageIcon getCommandIcon() {
		return (new ImageIcon(this.getClass().getResource("images/pause_job.png")));
	}

	@Override
	protected int getCommandMnemonic() {
		return KeyEvent.VK_P;
	}

	@Override
	protected String getCommandName() {
		return (Translator.translateJobEditor("PAUSE_JOB"));
	}

	@Override
	protected String getCommandToolTipText() {
		return (Translator.translateJobEditor("PAUSE_JOB"));
	}

}
