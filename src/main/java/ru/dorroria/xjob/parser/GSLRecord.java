package ru.dorroria.xjob.parser;

import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeRoot;

/**
 * Абстрактный класс, описывающий поведение всех "парсеров" записей.
 */
abstract class GSLRecord {
	/**
	 * Ссылка на основной "парсер".
	 */
	protected GSLParser parser;
	/**
	 * Место начала очередной "найденной" записи.
	 */
	protected GSLStreamState start = new GSLStreamState();
	/**
	 * Место окончания очередной "найденной" записи.
	 */
	protected GSLStreamState stop = new GSLStreamState();

	/**
	 * Конструктор.
	 *
	 * @param parser Основной "парсер".
	 */
	GSLRecord (GSLParser parser) {
		this.parser = parser;
	}

	/**
	 * Производит сравнение с текущей позиции, возвращает найденный на этом шаге узел.
	 *
	 * @return Узел разбираемого файла.
	 */
	abstract Node match (NodeRoot node);
}
