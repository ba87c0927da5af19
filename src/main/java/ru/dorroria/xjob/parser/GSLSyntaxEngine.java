package ru.dorroria.xjob.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.dorroria.xjob.gui.XjobModuleDialog;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeJob;
import ru.dorroria.xjob.parser.tree.NodeLeaf;
import ru.dorroria.xjob.parser.tree.NodeLoop;
import ru.dorroria.xjob.parser.tree.NodeLoopBegin;
import ru.dorroria.xjob.parser.tree.NodeLoopEnd;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.dorroria.xjob.visualizers.text.buffer.Buffer;
import ru.dorroria.xjob.visualizers.text.buffer.BufferModsContainer;

/**
 * Синтаксический движок GSL-редактора. Прогоняет парсер по тексту буфера (целиком или только
 * по изменённым строкам), встраивает полученные узлы в дерево разбора и задание, сообщает
 * делегату (буферу) о начале и конце разбора и отвечает на запросы атрибутов подсветки и
 * объектов задания по позиции в тексте.
 */
public class GSLSyntaxEngine {

	/**
	 * Парсер задания
	 */
	private final GSLParser parser;
	/**
	 * Разбираемый текст
	 */
	private Buffer buffer;
	/**
	 * Делегат (буфер), которому сообщается о ходе разбора
	 */
	private GSLSyntaxEngineDelegate delegate;
	/**
	 * Инструкция задания, на которой стоит курсор
	 */
	private JobInstruction currentInstruction = null;

	/**
	 * Конструктор
	 * @param parser парсер задания
	 * @param buffer текст задания
	 */
	public GSLSyntaxEngine(GSLParser parser, Buffer buffer) {
		this.parser = parser;
		this.buffer = buffer;
		this.delegate = buffer;
	}

	public GSLParser getParser() {
		return parser;
	}

	/**
	 * Полный разбор текста буфера. Строится новое дерево и новое задание (см. {@link GSLParser#getJob()}).
	 */
	public void process() {
		process(buffer);
	}

	/**
	 * Полный разбор указанного буфера.
	 * @param buffer текст для разбора
	 */
	public void process(Buffer buffer) {
		if (buffer == null || parser == null)
			return;
		this.buffer = buffer;
		this.delegate = buffer;
		resetCurrentObjects();
		delegate.engineWillParse(this);
		try {
			parser.parse(buffer);
		} catch (JobException exception) {
			throw new GSLReadException(exception.getMessage());
		} finally {
			delegate.engineDidParse(this);
		}
	}

	/**
	 * Разбор изменённых строк: узлы изменённых строк удаляются из дерева (и их объекты - из
	 * задания), строки разбираются заново и полученные узлы встраиваются на их место.
	 * @param mods изменения буфера
	 */
	public void process(BufferModsContainer mods) {
		if (mods == null || parser == null || buffer == null)
			return;
		if (parser.getBuffer() != buffer)
			return; // парсер ещё не связан с этим текстом (задание без автопарсинга)
		NodeJob tree = parser.getTree();
		if (tree == null || tree.getJob() == null) {
			process();
			return;
		}
		delegate.engineWillParse(this);
		try {
			int size = buffer.size();
			if (!mods.isReParsingRequired() || size == 0) {
				for (Node node : new ArrayList<>(mods.getNodesForRemove()))
					detach(tree, node);
				buffer.assignLeafs(tree);
				return;
			}
			int first = Math.max(0, Math.min(mods.getFirstLineForReParse(), size - 1));
			int last = Math.max(0, Math.min(mods.getLastLineForReParse(), size - 1));
			if (first > last) {
				int swap = first;
				first = last;
				last = swap;
			}

			// удаляемые узлы разбираются заново целиком
			for (Node node : new ArrayList<>(mods.getNodesForRemove())) {
				if (!isAttached(tree, node))
					continue;
				first = Math.max(0, Math.min(first, Math.min(node.getStartLine(), size - 1)));
				last = Math.min(size - 1, Math.max(last, node.getStopLine()));
				detach(tree, node);
			}

			// расширяем диапазон до целых корневых узлов, оставшихся в дереве
			boolean widened = true;
			while (widened) {
				widened = false;
				for (int i = first; i <= last; i++) {
					Node root = delegate.getRoot(i);
					if (!isAttached(tree, root))
						continue;
					int start = root.getStartLine();
					int stop = root.getStopLine();
					detach(tree, root);
					if (start >= 0 && start < first) {
						first = start;
						widened = true;
					}
					if (stop > last) {
						last = Math.min(stop, size - 1);
						widened = true;
					}
				}
			}

			List<Node> nodes = new ArrayList<>(parser.parse(first, last));

			// запись могла захватить строки продолжения за пределами диапазона
			int stop = last;
			for (;;) {
				int maxStop = stop;
				for (Node node : nodes)
					maxStop = Math.max(maxStop, node.getStopLine());
				if (maxStop <= stop)
					break;
				maxStop = Math.min(maxStop, size - 1);
				int extra = maxStop;
				for (int i = stop + 1; i <= maxStop; i++) {
					Node root = delegate.getRoot(i);
					if (!isAttached(tree, root))
						continue;
					extra = Math.max(extra, Math.min(root.getStopLine(), size - 1));
					detach(tree, root);
				}
				if (extra > maxStop)
					nodes.addAll(parser.parse(maxStop + 1, extra));
				if (extra <= stop)
					break;
				stop = extra;
			}

			// сначала начала циклов, потом их концы: по их строкам остальные узлы находят свой цикл
			nodes.sort(Comparator.comparingInt(node -> node instanceof NodeLoopBegin ? 0 : node instanceof NodeLoopEnd ? 1 : 2));
			for (Node node : nodes)
				attach(tree, node);

			tree.assignErrorNodes();
			buffer.assignLeafs(tree, first, stop);
		} catch (JobException exception) {
			throw new GSLReadException(exception.getMessage());
		} finally {
			delegate.engineDidParse(this);
		}
	}

	/**
	 * Атрибут подсветки для позиции в разобранном тексте.
	 * @param line номер строки
	 * @param pos позиция в строке
	 * @return атрибут с границами листа и признаками ошибки/предупреждения, null - если лист не найден
	 */
	public GSLSyntaxAttribute getAttribute(int line, int pos) {
		if (delegate == null)
			return null;
		NodeLeaf leaf = delegate.getLeaf(line, pos);
		if (leaf == null)
			return null;
		GSLSyntaxAttribute attribute = GSLSyntaxFactory.getInstance().getAttribute(leaf);
		if (attribute == null)
			return null;
		attribute = new GSLSyntaxAttribute(attribute);
		attribute.setNode(leaf);
		if (attribute.stopLine == line && attribute.stopPos <= pos)
			attribute.stopPos = pos + 1;
		attribute.error = leaf.hasErrors();
		attribute.warning = leaf.hasWarnings();
		return attribute;
	}

	/**
	 * Атрибут подсветки для неразобранного текста (режим без автопарсинга).
	 * @param text текст строки
	 * @param line номер строки
	 * @param pos позиция в строке
	 * @return атрибут или null
	 */
	public GSLSyntaxAttribute getAttribute(String text, int line, int pos) {
		GSLSyntaxAttribute attribute = GSLSyntaxFactory.getInstance().getAttribute(text, line, pos);
		if (attribute == null)
			return null;
		attribute = new GSLSyntaxAttribute(attribute);
		if (attribute.stopPos <= pos)
			attribute.stopPos = pos + 1;
		return attribute;
	}

	/**
	 * Объект задания для позиции: ближайший к листу узел, связанный с объектом задания.
	 * @param line номер строки
	 * @param pos позиция в строке
	 * @return объект или null
	 */
	public JobObject getJobObject(int line, int pos) {
		if (delegate == null)
			return null;
		Node node = delegate.getLeaf(line, pos);
		if (node == null)
			node = delegate.getRoot(line);
		for (; node != null && !(node instanceof NodeJob); node = node.parent()) {
			JobObject object = node.getJobObject();
			if (object != null)
				return object;
		}
		return null;
	}

	/**
	 * Курсор перемещён: инструкция под курсором становится выбранной в задании,
	 * чтобы за ней следовали остальные представления.
	 * @param line номер строки
	 * @param pos позиция в строке
	 */
	public void notifyPositionChanged(int line, int pos) {
		JobInstruction instruction = getInstruction(getJobObject(line, pos));
		if (instruction == currentInstruction)
			return;
		currentInstruction = instruction;
		if (instruction == null)
			return;
		Job job = instruction.getJob();
		if (job == null)
			return;
		// визуализатор буфера не должен возвращать выбор в текст
		delegate.lockVisualizer();
		try {
			job.setSelectedModules(Collections.singletonList(instruction));
		} finally {
			delegate.unlockVisualizer();
		}
	}

	/**
	 * Забыть текущую инструкцию (редактор потерял фокус): при возврате она будет выбрана снова.
	 */
	public void resetCurrentObjects() {
		currentInstruction = null;
	}

	/**
	 * Показать параметризацию модуля, на котором стоит курсор.
	 * @param line номер строки
	 * @param pos позиция в строке
	 */
	public void showObjectParametrization(int line, int pos) {
		JobObject object = getJobObject(line, pos);
		JobModule module = null;
		for (JobObject o = object; o != null; o = o.getParent()) {
			if (o instanceof JobModule) {
				module = (JobModule) o;
				break;
			}
		}
		if (module == null)
			return;
		if ("ENDIF".equals(module.getName()) && module.getIfthnParent() != null)
			module = module.getIfthnParent();
		XjobModuleDialog dialog = XjobModuleDialog.getInstance();
		if (dialog == null || !dialog.canBeShown())
			return;
		dialog.setModule(module);
		dialog.setVisible(true);
	}

	/**
	 * Инструкция, к которой относится объект задания.
	 */
	private JobInstruction getInstruction(JobObject object) {
		for (JobObject o = object; o != null; o = o.getParent()) {
			if (o instanceof JobInstruction)
				return (JobInstruction) o;
		}
		return null;
	}

	/**
	 * Находится ли узел в дереве.
	 */
	private boolean isAttached(NodeJob tree, Node node) {
		if (node == null || node == tree)
			return false;
		for (Node n = node; n != tree; n = n.parent()) {
			NodeRoot parent = n.parent();
			if (parent == null || !parent.getNodes().contains(n))
				return false;
		}
		return true;
	}

	/**
	 * Убрать узел из дерева вместе с его объектом задания.
	 */
	private void detach(NodeJob tree, Node node) {
		if (!isAttached(tree, node))
			return;
		node.parent().remove(node, true);
	}

	/**
	 * Встроить разобранный узел в дерево (и его объект - в задание) по номеру его первой строки.
	 */
	private void attach(NodeJob tree, Node node) {
		if (tree.getNodes().contains(node))
			tree.remove(node);
		int line = node.getStartLine();
		NodeRoot parent = findParent(tree, node, line);
		int index = parent.findPreviousNodeIndex(line) + 1;
		parent.add(node, Math.min(index, parent.getNodes().size()), true);
	}

	/**
	 * Родитель для узла: цикл, в котором лежит строка, или само дерево.
	 */
	private NodeRoot findParent(NodeJob tree, Node node, int line) {
		if (node instanceof NodeLoopBegin) {
			// цикл, у которого разбиралось начало
			for (Node n : tree.getNodes()) {
				if (n instanceof NodeLoop && ((NodeLoop) n).find(NodeLoopBegin.class) == null
						&& (((NodeLoop) n).isEmpty() || n.getStartLine() >= line))
					return (NodeLoop) n;
			}
			return tree;
		}
		if (node instanceof NodeLoopEnd) {
			// последний цикл выше строки, у которого разбирался конец
			NodeLoop loop = null;
			for (Node n : tree.getNodes()) {
				if (n instanceof NodeLoop && n.getStartLine() < line && ((NodeLoop) n).find(NodeLoopEnd.class) == null)
					loop = (NodeLoop) n;
			}
			return loop == null ? tree : loop;
		}
		NodeRoot parent = tree.findParentFor(node, line);
		if (parent instanceof NodeLoop) {
			// строка за концом цикла принадлежит заданию
			Node end = parent.find(NodeLoopEnd.class);
			if (end != null && end.getStopLine() < line)
				return tree;
		}
		return parent;
	}
}
