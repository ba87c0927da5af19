package ru.dorroria.xjob.main;

import java.util.ArrayList;
import java.util.List;

public class XjobCaretManager {

	private boolean overwriting = false;
	private boolean upcasemode = true;
	private boolean undefine = true;
	String caretStatus = "";

	private final List<Listener> listeners = new ArrayList<>();
	
	/**
	 * Возвращает состояние режима ввода
	 * @return true - режим замены, false - режим вставки
	 */
	public boolean isOverwriting() {
		return overwriting;
	}

	public boolean isUpCaseMode(){
		return upcasemode;
	}

	public boolean isUndefine(){
		return undefine;
	}

	/**
	 * Устанавливает режим ввода
	 * @param overwriting true - режим замены, false - режим вставки
	 */
	public void setOverwriting(boolean overwriting) {
		this.overwriting = overwriting;
		for (Listener listener : listeners) {
			listener.xjobCaretChanged();
		}
	}

	public void setUpCaseMode(boolean upcasemode) {
		this.upcasemode = upcasemode;
		for (Listener listener : listeners) {
			listener.xjobCaretChanged();
		}	
	}

	public void setUndefine(boolean undefine) {
		this.undefine = undefine;
		for (Listener listener : listeners) {
			listener.xjobCaretChanged();
		}	
	}

	
	/**
	 * Возвращает состояние позиции курсора в строке
	 * @return данные позиции курсора
	 */
	public String getCaretStatus() {
		return caretStatus;
	}

	/**
	 * Устанавливает информацию о позиции курсора
	 * @param caretStatus данные для установки
	 */
	public void setCaretStatus(String caretStatus) {
		this.caretStatus = caretStatus;
		for (Listener listener : listeners) {
			listener.xjobCaretChanged();
		}
	}

	public void addListener(Listener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	public interface Listener {
		void xjobCaretChanged();
	}
}
