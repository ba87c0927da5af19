/*
 * Command that closes the application view by calling the inherited view manager's closeView with
 * true. Its name and tooltip share one translation key, and its icon and mnemonic come from the
 * overridden getters.
 */
package ru.dorroria.xtrd.command;

import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;

import ru.dorroria.xtrd.TraceDebuggerView;
import ru.telbeza.utils.Translator;

public class AppExit extends UserCommand {

	/**
	 * Constructor for Exit command
	 */
	public AppExit(TraceDebuggerView app_view) {
		super(app_view);
	}

	@Override
	public void executeCommand() {
		/**
		 * Закрыть форму
		 */
		appViewMgr.closeView(true);
	}

	@Override
	protected ImageIcon getCommandIcon() {
		// getResource resolves the path relative to this class's package, so the image must sit in
		// an images folder beside the class on the classpath.
		return (new ImageIcon(this.getClass().getResource("images/exit.png")));
	}

	@Override
	protected int getCommandMnemonic() {
		return KeyEvent.VK_X;
	}

	@Override
	protected String getCommandName() {
		return (Translator.translateJobEditor("CLOSE"));
	}

	@Override
	protected String getCommandToolTipText() {
		return (Translator.translateJobEditor("CLOSE"));
	}

}
