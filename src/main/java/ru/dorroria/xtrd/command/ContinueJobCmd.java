/*
 * Command that resumes a paused trace by clearing the data set view's paused flag through the
 * inherited view manager. Name and tooltip come from one translation key, and the icon comes from
 * a package-relative image.
 */
package ru.dorroria.xtrd.command;

import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;

import ru.dorroria.xtrd.TraceDebuggerView;
import ru.telbeza.utils.Translator;

public class ContinueJobCmd extends UserCommand {

	/**
	 * Constructor for Continue Job command
	 */
	public ContinueJobCmd(TraceDebuggerView app_view) {
		super(app_view);
	}

	@Override
	public void executeCommand() {
		/**
		 * Продолжить трассу
		 */
		appViewMgr.setDataSetViewPaused(false);
	}

	@Override
	protected ImageIcon getCommandIcon() {
		return (new ImageIcon(this.getClass().getResource("images/continue_job.png")));
	}

	@Override
	protected int getCommandMnemonic() {
		return KeyEvent.VK_C;
	}

	@Override
	protected String getCommandName() {
		return (Translator.translateJobEditor("CONTINUE_JOB"));
	}

	@Override
	protected String getCommandToolTipText() {
		return (Translator.translateJobEditor("CONTINUE_JOB"));
	}

}
