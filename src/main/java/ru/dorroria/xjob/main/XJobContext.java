package ru.dorroria.xjob.main;

import java.awt.Container;
import java.util.HashMap;
import java.util.Map;

import ru.dorroria.xjob.gui.XjobMainFrame;
import ru.telbeza.core.foundation.command.ContextI;

/**
 * Контекст команд редактора: главное окно и зарегистрированные входные данные
 * (например, параметры отправки задания), которые получают построители меню.
 */
public class XJobContext implements ContextI {

	private XjobMainFrame mainFrame;
	/**
	 * Keyed by the exact class given at registration, so asking for a supertype or an interface
	 * finds nothing. A second registration for the same class replaces the first.
	 */
	private final Map<Class<?>, Object> inputs = new HashMap<>();

	/**
	 * Устанавливает главное окно редактора
	 * @param mainFrame главное окно
	 */
	public void setMainFrame(XjobMainFrame mainFrame) {
		this.mainFrame = mainFrame;
	}

	/**
	 * Возвращает главное окно редактора (родитель диалогов); null, пока окно не создано
	 */
	@Override
	public Container getContainer() {
		return mainFrame;
	}

	/**
	 * Регистрирует входные данные команд
	 * @param type тип, по которому данные будут запрошены
	 * @param input данные
	 */
	public <T> void registerInput(Class<T> type, T input) {
		inputs.put(type, input);
	}

	/**
	 * Возвращает зарегистрированные входные данные команд
	 * @param type тип, по которому данные были зарегистрированы
	 * @return данные или null, если они не зарегистрированы
	 */
	public <T> T getInput(Class<T> type) {
		// The cast cannot fail, because registerInput ties each value to its key type. A missing
		// key yields null.
		return type.cast(inputs.get(type));
	}
}
