package ru.dorroria.xjob.visualizers.text.buffer;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeLeaf;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;

/**
 * One text line of the buffer. It may hold collapsed lines beneath it on a stack, together with
 * its leaf nodes and their root.
 */
public class Line {

	/**
	 * Текст строки
	 */
	protected StringBuffer text;
	/**
	 * Номер строки, начиная с 1
	 */
	private int number;
	/**
	 * Признак наличия у строки ошибки
	 */
	protected boolean error = false;
	protected boolean warning = false;
	/**
	 * Признак, что код в строке можно свернуть (после строки есть хотя бы одна
	 * строка)
	 */
	private boolean collapse = false;
	/**
	 * Количество свернутых строк (за текущей)
	 */
	private int numberOfCollapsed = 0;
	/**
	 * Строки, спрятанные под этой
	 */
	private Stack<Line> lines = null;		//стек строк
	/**
	 * Контейнер для описательных нод, которые ассоциированы с блоками кода
	 */
	private final List<NodeLeaf> leafs = new ArrayList<>();
	/**
	 * Ссылка на корневой блок, которому принадлежит текущая строка
	 */
	private Node root = null;

	public Line() {
		this.text = new StringBuffer();
	}

	/**
	 * Stores the given StringBuffer itself, so edits made through either reference are visible in
	 * both.
	 */
	public Line(StringBuffer str) {
		this.text = str;
	}

	public Line(String str) {
		this.text = new StringBuffer(str);
	}

	public int getNumber() {
		return number;
	}

	public String getText() {
		return text.toString();
	}

	public String getSubstring(int start) {
		return text.substring(start);
	}

	public boolean startsWith(String str) {
		return text.toString().startsWith(str);
	}

	public String getSubstring(int start, int stop) {
		return text.substring(start, stop);
	}

	public int length() {
		return text.length();
	}

	public char charAt(int index) {
		return text.charAt(index);
	}

	public boolean canCollapse() {
		return collapse;
	}

	public boolean isCollapsed() {
		if (lines == null) {
			return false;
		}
		return !lines.isEmpty();
	}

	public void setNumberOfCollapsed(int num) {
		// Collapsibility is derived from the count. Zero or less turns it off.
		collapse = num > 0;
		numberOfCollapsed = num;
	}

	public boolean hasError() {
		// Error and warning state includes all hidden lines, recursively.
		if (lines == null) {
			return error;
		}
		for (Line line : lines) {
			if (line.hasError()) {
				return true;
			}
		}
		return error;
	}

	public boolean hasWarning() {
		if (lines == null) {
			return warning;
		}
		for (Line line : lines) {
			if (line.hasWarning()) {
				return true;
			}
		}
		return warning;
	}

	public int getNumberOfCollapsed() {
		return numberOfCollapsed;
	}

	/**
	 * Поиск текстовой строки в данной строке, начиная с позиции index.
	 *
	 * @param findText Строка, которую надо найти
	 * @param index Позиция, с которой начинается поиск
	 *
	 * @param caseSensitive Признак регистрозависимости
	 * @param forwardSearch Признак поиска вперед (false поиск в обратном
	 * направлении)
	 *
	 * @return Позиция найденной строки, иначе -1
	 */
	public int find(String findText, int index, boolean caseSensitive, boolean forwardSearch) {
		/* составляем строку, которую надо искать */
		String textWhatSearch = findText;
		String textWhereSearch = text.toString();
		/* ограничиваем позицию длиной строки */
		if (index >= textWhereSearch.length()) {
			index = textWhereSearch.length();
		}
		if (!caseSensitive) {
			/* если не важно, в каком регистре искать - переводим обе строки в верхний */
			textWhatSearch = textWhatSearch.toUpperCase();
			textWhereSearch = textWhereSearch.toUpperCase();
		}
		if (forwardSearch) {
			/*  поиск вперед */
			return textWhereSearch.indexOf(textWhatSearch, index);
		} else {
			/* поиск назад */
			return textWhereSearch.substring(0, index).lastIndexOf(textWhatSearch);
		}

	}

	/* Функции редактора */
	protected void setNumber(int number) {
		this.number = number;
	}

	/**
	 * Сдвигает все блоки в строке на заданное смещение переданное в аргументах.
	 * При этом блоки, которые начинаются за текущей строкой, просто сдвигаются,
	 * а блоки, которые не начинаются в строке, но оканчивается в ней,
	 * растягиваются на величину "number".
	 *
	 * @param number Смещение, на которое надо сдвинуть блок.
	 * @param shifted Список уже сдвинутых нод. Нужен, если вдруг одна нода
	 * пересекается с несколькими строками.
	 *
	 * @return true - были сдвинуты какие-либо блоки, false - не было ни одного
	 * сдвига.
	 */
	protected boolean shiftLeafs(int number, List<NodeLeaf> shifted) {
		boolean ok = false;
		if (getRoot() != null) {
			// Cached positions of the root are cleared before any leaf moves.
			getRoot().clearPositions();
		}
		for (NodeLeaf leaf : leafs) {
			// The shared shifted list moves each leaf only once when it spans several lines.
			if (shifted.contains(leaf)) {
				continue;
			}
			int shiftPoint = number > 0 ? this.number - number : this.number + number;
			if (leaf.getStartLine() >= shiftPoint) {
				leaf.shiftLine(number);
			} else {
				/* блок начинается раньше точки сдвига - растягиваем его */
				leaf.expand(number);
			}
			shifted.add(leaf);
			ok = true;
		}
		return ok;
	}

	/* Методы работы со скрытыми строками */
	/**
	 * Добавляет строку в список скрытых cтрок
	 *
	 * @param line Строка для добавления
	 */
	protected void push(Line line) {
		if (lines == null) {
			lines = new Stack<>();
		}
		lines.push(line);
	}

	/**
	 * Удаляет строку из списка скрытых строк
	 *
	 * @return Извлечённая строка или null, если скрытых строк нет
	 */
	protected Line pop() {
		// Returns null both when no stack exists yet and when it is empty.
		try {
			return lines.pop();
		} catch (Throwable ex) {
			return null;
		}
	}

	protected int count() {
		// Counts this line plus every hidden line, recursively.
		int count = 1;	//учтена текущая строка
		if (lines == null) {
			return count;
		}
		for (Line line : lines) {
			count += line.count();
		}
		return count;
	}

	public Line getSubLine(int number) {
		if (lines == null || number < 0 || number >= lines.size()) {
			return null;
		}
		return lines.get(number);
	}

	protected void clearInfo() {
		error = false;
		warning = false;
		if (lines != null) {
			for (Line line : lines) {
				line.clearInfo();
			}
		}
	}

	/* Методы работы с нодами-описателями, которые хранятся в строках */
	/**
	 * Добавляет ноду-описатель в текущую строку.
	 */
	public void addLeaf(NodeLeaf leaf) {
		// The root is overwritten by each added leaf's owner, so the last leaf wins.
		root = leaf.getOwner();
		leafs.add(leaf);
		if (leaf.hasErrors()) {
			error = true;
		}
		if (leaf.hasWarnings()) {
			warning = true;
		}
	}

	/**
	 * Удаляет из строки все ноды-листья
	 */
	public void clearLeafs() {
		root = null;
		leafs.clear();
		error = false;
		warning = false;
	}

	/**
	 * Возвращает ноду-листок, в которой находится курсор в строке с позицией
	 * pos
	 */
	public NodeLeaf getLeaf(int pos) {
		// Leaf lines are 0-based. A single-line leaf matches pos in [start, stop). A multi-line
		// leaf excludes text before its start position on the first line and at or after its stop
		// position on the last line.
		int line = this.number - 1;
		for (NodeLeaf leaf : leafs) {
			if (line >= leaf.getStartLine() && line <= leaf.getStopLine()) {
				if (leaf.getStartLine() == leaf.getStopLine()) {
					if (pos >= leaf.getStartPosition() && pos < leaf.getStopPosition()) {
						return leaf;
					}
				} else if ((line == leaf.getStartLine() && pos < leaf.getStartPosition())
						|| (line == leaf.getStopLine() && pos >= leaf.getStopPosition())) {
					continue;
				} else {
					return leaf;
				}
			}
		}
		return null;
	}

	public List<NodeLeaf> getLeafs() {
		return leafs;
	}

	public Node getRoot() {
		return root;
	}

	public void setRoot(Node root) {
		this.root = root;
	}

	@Override
	public String toString() {
		return getText();
	}

	/*     Private area     */
	Line(int number, String text) {
		this.number = number;
		this.text = new StringBuffer(text);
	}

	int getLength() {
		return this.text.length();
	}

	String substring(int beginIndex) {
		return text.substring(beginIndex);
	}

	String substring(int beginIndex, int endIndex) {
		return text.substring(beginIndex, endIndex);
	}

	void setLength(int length) {
		this.text.setLength(length);
	}

	void append(String str) {
		this.text.append(str);
	}

	void remove(int begin, int end) {
		this.text.replace(begin, end, "");
	}

	/**
	 * Hidden lines are shifted first, then this line's leaves, and the number last. All of them
	 * share one shifted list.
	 */
	void shiftNumber(int number, List<NodeLeaf> shifted, boolean shiftLeafs) {
		if (lines != null) {
			for (Line line : lines) {
				line.shiftNumber(number, shifted, shiftLeafs);
			}
		}
		if (shiftLeafs) {
			shiftLeafs(number, shifted);
		}
		this.number += number;
	}

	boolean isLoopBegin() {
		// True only when the text begins with the loop declaration, not merely contains it.
		int index = text.indexOf(ModuleNaming.loopStartDeclaration());
		if (index == 0) {
			return true;
		}
		index = text.indexOf(ModuleNaming.loopStartDeclaration());
		if (index == 0) {
			return true;
		}
		return false;
	}
}
