package ru.dorroria.xjob.visualizers.text.buffer;

import java.util.EventObject;

/**
 * Событие текстового буфера: тип изменения и связанные с ним данные
 * (BufferModsContainer, Position или карта свойств редактора).
 */
public class TextBufferEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Тип события буфера
	 */
	public static enum Type {
		/** строки изменены (данные - BufferModsContainer) */
		Lines_Changed,
		/** строки добавлены (данные - BufferModsContainer) */
		Lines_Added,
		/** строки удалены (данные - BufferModsContainer) */
		Lines_Removed,
		/** требуется перепарсить строки без учёта автопарсинга (данные - BufferModsContainer) */
		Reparsing_Required,
		/** требуется перерисовка редактора */
		Repaint_Required,
		/** требуется перерисовка подсветки */
		Repaint_Highlights,
		/** изменилась позиция курсора (данные - Position) */
		Position_Changed,
		/** изменилась подсветка без перемещения курсора (данные - Position) */
		Highlight_Changed,
		/** изменился шрифт редактора */
		Editor_Font_changed,
		/** изменились свойства редактора (данные - Map<String,String>) */
		Editor_Property_changed,
		/** требуется обновить описания модулей */
		Editor_Update_Description,
		/** задание изменено вне редактора */
		Job_Model_changed
	}

	private final Type type;
	private final Object data;

	/**
	 * Конструктор
	 * @param source источник события (буфер или команда отмены)
	 * @param type тип события
	 * @param data данные события, может быть null
	 */
	public TextBufferEvent(Object source, Type type, Object data) {
		super(source);
		this.type = type;
		this.data = data;
	}

	/**
	 * Тип события
	 */
	public Type getType() {
		return type;
	}

	/**
	 * Данные события
	 */
	public Object getData() {
		return data;
	}

	@Override
	public String toString() {
		return type + ": " + data;
	}
}
