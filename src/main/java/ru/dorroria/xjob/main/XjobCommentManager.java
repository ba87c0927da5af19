package ru.dorroria.xjob.main;

import java.util.ArrayList;
import java.util.List;

public class XjobCommentManager {

	private boolean displaying = true;

	private final List<Listener> listeners = new ArrayList<>();

	/**
	 * Возвращает режим показа комментариев
	 * @return true - комментарии показываются
	 */
	public boolean isDisplaying() {
		return displaying;
	}

	/**
	 * Устанавливает режим показа комментариев
	 * @param displaying true - показывать комментарии
	 */
	public void setDisplaying(boolean displaying) {
		if (this.displaying == displaying)
			return;
		this.displaying = displaying;
		for (Listener listener : new ArrayList<>(listeners)) {
			listener.xjobCommentDisplayChanged();
		}
	}

	/**
	 * Переключает режим показа комментариев
	 */
	public void toggleDisplaying() {
		setDisplaying(!displaying);
	}

	public void addListener(Listener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public interface Listener {
		void xjobCommentDisplayChanged();
	}
}
