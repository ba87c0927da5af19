package ru.dorroria.gui;

public interface OverwritableTextComponent {

	/**
	 * Вызвать, когда вставка-печать изменилась по горячей клавише.
	 */
	public void updateCaret();
}
