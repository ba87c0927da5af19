package ru.dorroria.xjob.parser;

import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeLeaf;

/**
 * Делегат синтаксического движка: текст, который разбирается, и связь его строк с деревом разбора.
 * Реализуется текстовым буфером.
 */
public interface GSLSyntaxEngineDelegate {

	/**
	 * Заблокировать визуализатор буфера, чтобы изменения задания во время разбора не возвращались в текст.
	 */
	void lockVisualizer();

	/**
	 * Разблокировать визуализатор буфера.
	 */
	void unlockVisualizer();

	/**
	 * Вызывается перед разбором.
	 * @param engine движок
	 */
	void engineWillParse(GSLSyntaxEngine engine);

	/**
	 * Вызывается после разбора.
	 * @param engine движок
	 */
	void engineDidParse(GSLSyntaxEngine engine);

	/**
	 * Лист дерева разбора в позиции.
	 * @param line номер строки (с 0)
	 * @param pos позиция в строке
	 * @return лист или null
	 */
	NodeLeaf getLeaf(int line, int pos);

	/**
	 * Корневой узел, которому принадлежит строка.
	 * @param line номер строки (с 0)
	 * @return узел или null
	 */
	Node getRoot(int line);
}
