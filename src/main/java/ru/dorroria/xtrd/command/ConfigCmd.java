/*
 * Command that opens the view settings dialog through the view manager inherited from UserCommand.
 * The overridden getters supply its icon, its mnemonic key and one translated label, which serves
 * as both the name and the tooltip.
 */
package ru.dorroria.xtrd.command;

import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;

import ru.dorroria.xtrd.TraceDebuggerView;
import ru.telbeza.utils.Translator;

public class ConfigCmd extends UserCommand {

	/**
	 * Constructor for Configuration Command
	 */
	public ConfigCmd(TraceDebuggerView app_view) {
		super(app_view);
	}

	@Override
	public void executeCommand() {
		/**
		 * Показать диалог настройки отображения
		 */
		appViewMgr.showViewConfigDialog();
	}

	@Override
	protected ImageIcon getCommandIcon() {
		// The icon path is relative to this class's package, so images/viewSettings.png must be
		// packaged next to the class.
		return (new ImageIcon(this.getClass().getResource("images/viewSettings.png")));
	}

	@Override
	protected int getCommandMnemonic() {
		return KeyEvent.VK_H;
	}

	@Override
	protected String getCommandName() {
		return (Translator.translateJobEditor("VIEW_SETTINGS"));
	}

	@Override
	protected String getCommandToolTipText() {
		return (Translator.translateJobEditor("VIEW_SETTINGS"));
	}

}
