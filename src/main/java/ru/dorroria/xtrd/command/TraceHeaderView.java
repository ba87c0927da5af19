/*
 * Command that displays the trace header by calling showTraceHeader on the inherited view manager.
 * Like the other commands it returns a package-relative icon, a mnemonic key and one translated
 * label for both the name and the tooltip.
 */
package ru.dorroria.xtrd.command;

import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;

import ru.dorroria.xtrd.TraceDebuggerView;
import ru.telbeza.utils.Translator;

public class TraceHeaderView extends UserCommand {

	/**
	 * Constructor for Trace Header View Command
	 */
	public TraceHeaderView(TraceDebuggerView app_view) {
		super(app_view);
	}

	@Override
	public void executeCommand() {
		/**
		 * Просмотр заголовака трассы
		 */
		appViewMgr.showTraceHeader();
	}

	@Override
	protected ImageIcon getCommandIcon() {
		// images/viewHeader.png is resolved relative to this class's package on the classpath.
		return (new ImageIcon(this.getClass().getResource("images/viewHeader.png")));
	}

	@Override
	protected int getCommandMnemonic() {
		return KeyEvent.VK_H;
	}

	@Override
	protected String getCommandName() {
		return (Translator.translateJobEditor("HEADER_VIEW"));
	}

	@Override
	protected String getCommandToolTipText() {
		return (Translator.translateJobEditor("HEADER_VIEW"));
	}

}
