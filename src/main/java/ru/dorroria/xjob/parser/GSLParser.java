package ru.dorroria.xjob.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.dorroria.dict.DtDictionary;
import ru.dorroria.util.DictionariesManager;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeJob;
import ru.dorroria.xjob.visualizers.text.buffer.Buffer;
import ru.dorroria.xjob.visualizers.text.buffer.Line;

/**
 * Основной класс-парсер задания GSL. Выполняет разбор текста GSL-файла с использованием словаря
 * операторов. В результате разбора формируется объект класса Job, связанный с экземпляром класса
 * NodeJob, находящимся в корне дерева разбора.
 * @see ru.dorroria.util.DictionariesManager
 * @see ru.dorroria.xjob.job.Job
 * @see ru.dorroria.xjob.parser.tree.NodeJob
 */
public class GSLParser {
	/**
	 * Список "парсеров" записей GSL.
	 */
	private final List<GSLRecord> records = new ArrayList<>();
	/**
	 * Текущий буфер GSL-файла
	 */
	private Buffer buffer;
	/**
	 * Текущая разбираемая строка
	 */
	private Line currentLine;
	/**
	 * Номер текущей разбираемой строки в буфере GSL-файла.
	 */
	private int currentLineNumber;
	/**
	 * Текущее положение на строке и в буфере
	 */
	private GSLStreamState state;
	/**
	 * Стек положений на строке и в буфере. Используется парсером при неудачном разборе для
	 * возврата к предыдущему положению
	 * @see ru.dorroria.xjob.parser.GSLParser#mark()
	 * @see ru.dorroria.xjob.parser.GSLParser#rewind()
	 */
	private final Stack<GSLStreamState> states = new Stack<>();
	/**
	 * Дерево разбора.
	 */
	private NodeJob tree;
	/**
	 * Текущий используемый словарь.
	 */
	private DtDictionary dictionary;

	/**
	 * Текущее задание, разбираемое парсером.
	 */
	private Job job = null;
	/**
	 * Если true, то парсер не переключается на новый словарь.
	 */
	private boolean holdDictionary = false;

	/**
	 * Слушатель событий парсера.
	 */
	private GSLSyntaxEngineListener listener = null;

	/**
	 * Создает парсер для указанного файла.
	 * @param buffer      Буфер разбираемого GSL-файла
	 * @param job         Текущее разбираемое задание
	 */
	public GSLParser (Buffer buffer, Job job) {
		this.buffer = buffer;
		this.dictionary = job.getDict();
		this.job = job;
		records.add(new GSLRecordDirective(this));
		records.add(new GSLRecordModuleDescription(this));
		records.add(new GSLRecordComment(this));
		records.add(new GSLRecordAspro(this));
		records.add(new GSLRecordRead(this));
		records.add(new GSLRecordGeoLib(this));
		records.add(new GSLRecordGeoMod(this));
		records.add(new GSLRecordPList(this));
		records.add(new GSLRecordLoop(this));
		records.add(new GSLRecordProcs(this));
		records.add(new GSLRecordLibrary(this));
		records.add(new GSLRecordModule(this));
		records.add(new GSLRecordError(this));
	}

	/**
	 * Создает парсер для указанного файла.
	 * @param buffer      Буфер разбираемого GSL-файла
	 * @param dictionary  Стартовый словарь операторов
	 * @param holdDict    Признак "не менять словарь на другой"
	 */
	public GSLParser (Buffer buffer, DtDictionary dictionary, boolean holdDict) {
		this.buffer = buffer;
		this.dictionary = dictionary;
		this.holdDictionary = holdDict;
		records.add(new GSLRecordDirective(this));
		records.add(new GSLRecordModuleDescription(this));
		records.add(new GSLRecordComment(this));
		records.add(new GSLRecordAspro(this));
		records.add(new GSLRecordRead(this));
		records.add(new GSLRecordGeoLib(this));
		records.add(new GSLRecordGeoMod(this));
		records.add(new GSLRecordPList(this));
		records.add(new GSLRecordLoop(this));
		records.add(new GSLRecordProcs(this));
		records.add(new GSLRecordLibrary(this));
		records.add(new GSLRecordModule(this));
		records.add(new GSLRecordError(this));
		records.add(new GSLRecordEmptyLine(this));
	}

	/**
	 * Выполняет разбор GSL-файла и строит дерево разбора. Файл разбирается запись за записью:
	 * на каждом шаге по порядку проверяются все возможные записи до первой совпавшей.
	 * @throws JobException 
	 */
	public void parse () throws JobException {
		try {
			JobUndoManager.getInstance().lock(this);
			if (listener != null)
				listener.engineStarted();
			buffer.lockVisualizer();
			init();
			tree = new NodeJob(dictionary, buffer, this);
			if (job == null)
				job = tree.getJob();
			do {
				for (GSLRecord record : records) {
					mark();
					Node matched = record.match(tree);
					if (matched == null) { // запись не найдена
						rewind();
						continue;
					}
					tree.add(matched, false);
					clear();
					break;
				}
			} while (consume());
			job = tree.assignInstructions(false);
			buffer.assignLeafs(tree);
		} finally {
			JobUndoManager.getInstance().unlock(this);
			buffer.unlockVisualizer();
			if (listener != null)
				listener.engineStopped();
		}
	}

	/**
	 * Выполняет разбор GSL-файла и строит дерево разбора. Файл разбирается запись за записью:
	 * на каждом шаге по порядку проверяются все возможные записи до первой совпавшей.
	 * @param buffer Буфер с текстом разбираемого файла
	 * @throws JobException 
	 */
	public void parse (Buffer buffer) throws JobException {
		try {
			JobUndoManager.getInstance().lock(this);
			this.buffer = buffer;
			if (listener != null)
				listener.engineStarted();
			buffer.lockVisualizer();
			init();
			tree = new NodeJob(dictionary, buffer, this);
			if (job == null)
				job = tree.getJob();
			do {
				for (GSLRecord record : records) {
					mark();
					Node matched = record.match(tree);
					if (matched == null) { // запись не найдена
						rewind();
						continue;
					}
					tree.add(matched, false);
					clear();
					break;
				}
			} while (consume());
			job = tree.assignInstructions(false);
			buffer.assignLeafs(tree);
		} finally {
			JobUndoManager.getInstance().unlock(this);
			buffer.unlockVisualizer();
			if (listener != null)
				listener.engineStopped();
		}
	}

	/**
	 * Парсит и возвращает указанные строки в текущем задании.
	 * @param startLineIndex Начальная строка для разбора.
	 * @param stopLineIndex  Конечная строка для разбора.
	 * @return Список узлов, полученных для указанного диапазона строк.
	 */
	public List<Node> parse (int startLineIndex, int stopLineIndex) throws JobException {
		init();
		if (listener != null)
			listener.engineStarted();
		state.position = 0;
		state.line = startLineIndex;
		currentLineNumber = state.line;
		currentLine = buffer.getLine(currentLineNumber);
		List<Node> list = new ArrayList<>();
		if (stopLineIndex >= startLineIndex) {
			do {
				for (GSLRecord record : records) {
					mark();
					Node matched = record.match(tree);
					if (matched == null) { // запись не найдена
						rewind();
						continue;
					}
					clear();
					list.add(matched);
					break;
				}
			} while (consume(stopLineIndex));
		}
		if (listener != null)
			listener.engineStopped();
		return list;
	}

	public Buffer getBuffer () {
		return buffer;
	}

	/**
	 * Возвращает true, если достигнут конец текущей строки.
	 * @return true, если достигнут конец текущей строки.
	 */
	protected boolean isEOL () {
		return isEOL(true);
	}

	/**
	 * Возвращает true, если достигнут конец текущей строки.
	 * @param skipWhitespace Следует ли перед проверкой пропустить все пробельные символы.
	 * @return true, если достигнут конец текущей строки.
	 */
	protected boolean isEOL (boolean skipWhitespace) {
		if (currentLine == null)
			return true;
		if (skipWhitespace)
			skipWhitespace();
		return state.getPosition() >= currentLine.length();
	}

	/**
	 * Возвращает true, если достигнут конец файла.
	 * @return true, если достигнут конец файла.
	 */
	protected boolean isEOD () {
		return state.line >= buffer.size();
	}

	/**
	 * Возвращает разобранное дерево.
	 * @return Разобранное дерево.
	 */
	public NodeJob getTree () {
		return tree;
	}

	/**
	 * Возвращает текущее разбираемое задание.
	 * @return Текущее разбираемое задание.
	 */
	public Job getJob () {
		return job;
	}

	public void setJob (Job sjob) {
		this.job = sjob;
		this.dictionary = sjob.getDict();
		this.tree = (NodeJob)job.getNode();
		if (this.tree == null) {
			tree = new NodeJob(job);
		}
	}

	public GSLSyntaxEngineListener getListener () {
		return listener;
	}

	public void setListener (GSLSyntaxEngineListener listener) {
		this.listener = listener;
	}

	public DtDictionary getDictionary () {
		return dictionary;
	}

	/**
	 * Переводит курсор к следующей строке, если текущая закончилась, или просто смещает положение
	 * курсора вперед на одну позицию.
	 * @return Возвращает false, если файл закончился.
	 */
	protected boolean consume () {
		return consume(-1, true);
	}

	/**
	 * Переводит курсор к следующей строке, если текущая закончилась, или просто смещает положение
	 * курсора вперед на одну позицию.
	 * @param skipWhitespace Если истина, то пробельные символы при определении конца строки не учитываются.
	 * @return Возвращает false, если файл закончился.
	 */
	protected boolean consume (boolean skipWhitespace) {
		return consume(-1, skipWhitespace);
	}

	/**
	 * Переводит курсор к следующей строке, если текущая закончилась, или просто смещает положение
	 * курсора вперед на одну позицию.
	 * @param stopLine - Номер строки, при достижении которой разбор файла заканчивается.
	 * @return Возвращает false, если файл закончился.
	 */
	protected boolean consume (int stopLine) {
		return consume(stopLine, true);
	}

	/**
	 * Переводит курсор к следующей строке, если текущая закончилась, или просто смещает положение
	 * курсора вперед на одну позицию.
	 * @param stopLine       Номер строки, при достижении которой разбор файла заканчивается.
	 * @param skipWhitespace Если истина, то пробельные символы при определении конца строки не учитываются.
	 * @return Возвращает false, если файл закончился.
	 */
	private boolean consume (int stopLine, boolean skipWhitespace) {
		if (!isEOL(skipWhitespace)) {
			state.position++;
		} else {
			if (stopLine < 0) {
				if (state.line + 1 >= buffer.size())
					return false;
			} else {
				if (state.line + 1 > stopLine)
					return false;
			}
			state.position = 0;
			state.line++;
			currentLineNumber = state.line;
			currentLine = buffer.getLine(currentLineNumber);
			if (listener != null)
				listener.engineProgress(state.line * 100 / buffer.size());
		}
		return true;
	}

	/**
	 * Сохраняет текущее положение курсора в стек.
	 */
	protected void mark () {
		states.add(new GSLStreamState(state));
	}

	/**
	 * Сохраняет текущее положение курсора в стек.
	 * @param clear Если <code>clear</code> равен истине, то перед сохранением из стека удаляется
	 *              последнее сохраненное положение.
	 */
	protected void mark (boolean clear) {
		if (clear)
			clear();
		mark();
	}

	/**
	 * Извлекает последнее сохраненное положение и устанавливает его как текущее.
	 */
	protected void rewind () {
		rewind(true);
	}

	/**
	 * Извлекает последнее сохраненное положение и устанавливает его как текущее.
	 * @param clear Если false, то положение не извлекается из стека, а просто присваивается.
	 */
	protected void rewind (boolean clear) {
		if (states.isEmpty())
			return;
		if (clear) {
			state = states.pop();
		} else {
			state = new GSLStreamState(states.peek());
		}
		if (state.line != currentLineNumber) {
			currentLineNumber = state.line;
			currentLine = buffer.getLine(currentLineNumber);
		}
	}

	public int getNumberOfStates () {
		return states.size();
	}

	/**
	 * Удаляет верхнее сохраненное состояние.
	 */
	protected void clear () {
		clear(false);
	}

	/**
	 * Удаляет сохраненные состояния стека.
	 * @param all Если <code>all</code> равен false, то из стека удаляется только последнее
	 *            сохранение, иначе удаляются все сохраненные состояния.
	 */
	protected void clear (boolean all) {
		if (all)
			states.clear();
		else {
			if (states.size() > 0)
				states.pop();
		}
	}

	/**
	 * Возвращает новый экземпляр текущих координат курсора на строке и в буфере.
	 * @return Новый экземпляр текущих координат курсора на строке и в буфере.
	 */
	protected GSLStreamState getStreamState () {
		return new GSLStreamState(state);
	}

	/**
	 * Устанавливает текущую позицию курсора.
	 * @param line Номер строки в буфере, см. {@link ru.dorroria.xjob.parser.GSLStreamState#line}.
	 * @param pos  Позиция на строке, см.
	 *             {@link ru.dorroria.xjob.parser.GSLStreamState#position}.
	 */
	protected void setStreamState (int line, int pos) {
		state = new GSLStreamState(line, pos);
	}

	/**
	 * Возвращает номер колонки курсора в текущей строке.
	 * @return Номер колонки курсора в текущей строке.
	 */
	protected int getColumn () {
		return state.position;
	}

	/**
	 * Пропускает пробельные символы с текущей позиции.
	 * @return Возвращает true, если был пропущен хотя бы один пробельный символ.
	 */
	protected boolean skipWhitespace () {
		boolean matched = false;
		if (currentLine == null)
			return matched;
		while (state.position < currentLine.length()
			   && Character.isWhitespace(currentLine.charAt(state.position))) {
			state.position++;
			matched = true;
		}
		return matched;
	}

	protected void skip (char c) {
		if (currentLine == null)
			return;
		while (state.position < currentLine.length() && currentLine.charAt(state.position) == c) {
			state.position++;
		}
	}

	/**
	 * Возвращает текущий символ.
	 * @return Возвращает текущий символ.
	 */
	protected char getChar () {
		if (currentLine == null) {
			return 0;
		}
		if (state.position >= currentLine.length()) {
			return 0;
		}
		return currentLine.charAt(state.position);
	}

	/**
	 * Возвращает истину, если текущий символ (не пробельный) равен запрошенному.
	 * @param c Запрашиваемый символ.
	 * @return true, если позиция в пределах текущей строки и в текущей позиции находится этот
	 *          символ.
	 */
	protected boolean matchChar (char c) {
		if (isEOL()) {
			return false;
		}
		if (currentLine == null) {
			return false;
		}
		return currentLine.charAt(state.position) == c;
	}

	protected boolean matchChar (char c, GSLStreamState start, GSLStreamState stop) {
		if (isEOL()) {
			return false;
		}
		if (currentLine == null)
			return false;
		if (currentLine.charAt(state.position) == c) {
			start.position = state.position;
			start.line = state.line;
			stop.position = ++state.position;
			stop.line = state.line;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Сравнение строки на позиции в текущей строке.
	 * @param string Строка для сравнения.
	 * @return true, если текущая строка содержит запрошенную строку.
	 */
	protected boolean matchString (String string) {
		if (currentLine == null)
			return false;
		if (state.position + string.length() > currentLine.length()) {
			return false;
		}
		for (int i = 0; i < string.length(); i++) {
			if (string.charAt(i) != currentLine.charAt(state.position + i)) {
				return false;
			}
		}
		return true;
	}

	protected boolean matchNumber () {
		if (currentLine == null)
			return false;
		Pattern p = Pattern.compile("[-+\\d.eE]");
		Matcher m = p.matcher(currentLine.getSubstring(state.position, state.position + 1));
		return m.matches();
	}

	/**
	 * Сравнение строки по символам с текущей позиции, возвращается true, если строка совпала.
	 *
	 * @param string        Строка, которую нужно найти, как есть.
	 * @param caseSensitive Разбор с учетом регистра.
	 * @param start         Стартовая позиция для "удачной" строки.
	 * @param stop          Стоповая позиция для "удачной" строки.
	 * @return true ,  если удалось найти строку.
	 */
	protected boolean matchString (
		String string, boolean caseSensitive, GSLStreamState start, GSLStreamState stop
	) {
		if (string.isEmpty()) {
			return !isEOL();
		}
		GSLStreamState current = new GSLStreamState(state);
		mark();
		if (matchString(string, caseSensitive)) {
			start.position = current.position;
			start.line = current.line;
			stop.position = state.position;
			stop.line = state.line;
			clear();
			return true;
		} else {
			rewind();
			return false;
		}
	}

	/**
	 * Сравнение строк из списка по символам с текущей позиции, возвращается true, если одна из
	 * строк совпала. Положение курсора при этом не меняется.
	 *
	 * @param strings       Список строк, которые нужно найти, как есть.
	 * @param caseSensitive Разбор с учетом регистра.
	 * @param start         Стартовая позиция для "удачной" строки.
	 * @param stop          Стоповая позиция для "удачной" строки.
	 * @return true, если удалось найти строку.
	 */
	protected boolean matchStrings (
		List<String> strings, boolean caseSensitive, GSLStreamState start, GSLStreamState stop
	) {
		if (strings.isEmpty()) {
			return false;
		}
		GSLStreamState current = new GSLStreamState(state);
		mark();
		for (String string : strings) {
			if (matchString(string, caseSensitive)) {
				start.position = current.position;
				start.line = current.line;
				stop.position = state.position;
				stop.line = state.line;
				rewind();
				return true;
			} else {
				rewind(false);
			}
		}
		clear();
		return false;
	}

	/**
	 * Сравнение строки по символам с текущей позиции.
	 *
	 * @param string        Строка, которую нужно найти, как есть.
	 * @param caseSensitive Разбор с учетом регистра.
	 * @return true, если удалось найти строку.
	 */
	private boolean matchString (String string, boolean caseSensitive) {
		for (int i = 0; i < string.length(); i++) {
			if (caseSensitive) {
				if (getChar() != string.charAt(i))
					return false;
			} else {
				if (Character.toUpperCase(getChar()) != Character.toUpperCase(string.charAt(i))) {
					return false;
				}
			}
			if (!consume(false)) {
				return false;
			}
			// Переход на следующую строку допускается только там, где в образце стоит "\N".
			if (i + 1 < string.length() && isEOL(false)) {
				if (!string.startsWith("\\N", i + 1)) {
					return false;
				} else {
					// Не забываем выкинуть из строки продолжение.
					if (!consume()) {
						return false;
					}
					// И еще пробелы.
					skipWhitespace();
					i += 2;
				}
			}
		}
		return true;
	}

	/**
	 * Возвращает true, если указанная строка состоит только из заглавных латинских букв.
	 *
	 * @param string Строка, которую нужно проверить.
	 * @return true, если указанная строка состоит только из заглавных латинских букв.
	 */
	private boolean isLiteral (String string) {
		for (int i = 0; i < string.length(); i++) {
			if (string.charAt(i) < 'A' || string.charAt(i) > 'Z') {
				return false;
			}
		}
		return true;
	}
	/**
	 * Сравнение строки с текущей позиции. Если строка состоит не только из заглавных латинских
	 * букв, то вызывается {@link #matchString(String, boolean, GSLStreamState, GSLStreamState)},
	 * иначе строка сравнивается со всем словом из заглавных букв в текущей позиции.
	 *
	 * @param string        Строка для сравнения.
	 * @param caseSensitive Разбор с учетом регистра.
	 * @param start         Стартовая позиция для "удачной" строки.
	 * @param stop          Стоповая позиция для "удачной" строки.
	 * @return true, если удалось найти строку.
	 */
	protected boolean matchLiteral (
		String string, boolean caseSensitive, GSLStreamState start, GSLStreamState stop
	) {
		if (string.length() == 0) {
			return !isEOL();
		}
		if (currentLine == null) {
			return false;
		}
		if (!isLiteral(string)) {
			return matchString(string, caseSensitive, start, stop);
		}
		if (state.position + string.length() > currentLine.length()) {
			return false;
		}
		GSLStreamState cur = new GSLStreamState(state);
		int start_pos = state.position;
		int end_pos = state.position;
		for (int i = state.position; i < currentLine.length(); i++) {
			if (currentLine.charAt(i) < 'A' || currentLine.charAt(i) > 'Z') {
				break;
			}
			end_pos = i + 1;
		}
		if (caseSensitive) {
			if (!string.equals(currentLine.getSubstring(start_pos, end_pos))) {
				return false;
			}
		} else {
			if (!string.equalsIgnoreCase(currentLine.getSubstring(start_pos, end_pos))) {
				return false;
			}
		}
		state.position += string.length();
		start.position = cur.position;
		start.line = cur.line;
		stop.position = state.position;
		stop.line = state.line;
		return true;
	}

	/**
	 * Ищет слово, разделенное пробелами.
	 *
	 * @return Строка, содержащая найденное слово, или {@code null} в случае неудачи.
	 */
	protected String matchWord (GSLStreamState start, GSLStreamState stop) {
		skip(' ');
		if (isEOL()) {
			return null;
		}
		start.line = state.line;
		start.position = state.position;
		if (currentLine == null) {
			return null;
		}
		StringBuilder buffer = new StringBuilder();
		for (int i = state.position; i < currentLine.length(); i++) {
			char c = currentLine.charAt(i);
			if (c == ' ') {
				break;
			}
			state.position++;
			buffer.append(c);
		}
		stop.line = state.line;
		stop.position = state.position;
		return buffer.toString();
	}

	/**
	 * Ищет слово до указанного символа-разделителя; сам разделитель пропускается.
	 *
	 * @param regex Символ-разделитель.
	 * @return Строка, содержащая найденное слово, или {@code null}, если в строке нет разделителя
	 *         или строка закончилась.
	 */
	protected String matchWord (GSLStreamState start, GSLStreamState stop, char regex) {
		skip(' ');
		if (isEOL()) {
			return null;
		}
		start.line = state.line;
		start.position = state.position;
		if (currentLine == null) {
			return null;
		}
		if (!currentLine.getText().contains(String.valueOf(regex))) {
			return null;
		}
		StringBuilder buffer = new StringBuilder();
		for (int i = state.position; i < currentLine.length(); i++) {
			char c = currentLine.charAt(i);
			if (c == regex) {
				state.position++;
				break;
			}
			state.position++;
			buffer.append(c);
		}
		stop.line = state.line;
		stop.position = state.position;
		return buffer.toString();
	}
	/**
	 * Ищет слово, разделенное пробелами, длиной не более указанного количества символов.
	 *
	 * @param max Допустимое максимальное количество символов.
	 * @return Строка, содержащая найденное слово, или {@code null} в случае неудачи.
	 */
	protected String matchWord (GSLStreamState start, GSLStreamState stop, int max) {
		skip(' ');
		if (isEOL()) {
			return null;
		}
		start.line = state.line;
		start.position = state.position;
		if (currentLine == null) {
			return null;
		}
		StringBuilder buffer = new StringBuilder();
		for (int i = state.position; i < currentLine.length() && buffer.length() < max; i++) {
			char c = currentLine.charAt(i);
			if (c == ' ') {
				break;
			}
			state.position++;
			buffer.append(c);
		}
		stop.line = state.line;
		stop.position = state.position;
		return buffer.toString();
	}

	String getCurrentLine () {
		return currentLine.getText();
	}

	/**
	 * Возвращает текст из выделенного диапазона.
	 *
	 * @param start Начальная позиция.
	 * @param stop  Конечная позиция.
	 * @return Текст из выделенного диапазона.
	 */
	String getText (GSLStreamState start, GSLStreamState stop) {
		if (start.line == stop.line) {
			Line line1;
			if (start.line == currentLineNumber) {
				line1 = currentLine;
			} else {
				line1 = buffer.getLine(start.line);
			}
			if (line1 == null) {
				return null;
			}
			int start_pos = start.position;
			int end_pos = stop.position;
			int str_len = line1.length();
			if (start_pos >= str_len) {
				start_pos = str_len - 1;
			}
			if (end_pos >= str_len) {
				end_pos = str_len - 1;
			}
			return line1.getSubstring(start.position, stop.position);
		}
		StringBuilder buf = new StringBuilder();
		Line line;
		line = buffer.getLine(start.line);
		if (line == null) {
			return null;
		}
		buf.append(line.getSubstring(start.position));
		buf.append('\n');
		for (int i = start.line + 1; i < stop.line; i++) {
			line = buffer.getLine(i);
			if (line == null) {
				return null;
			}
			buf.append(line.getText());
			buf.append('\n');
		}
		line = buffer.getLine(stop.line);
		if (line == null) {
			return null;
		}
		buf.append(line.getText(), 0, stop.position);
		buf.append('\n');
		return buf.toString();
	}

	/**
	 * Возвращает текст из выделенного диапазона.
	 *
	 * @param start       Начальная позиция.
	 * @param stop        Конечная позиция.
	 * @param isMultiLine Признак "многострочного режима".
	 * @return Текст из выделенного диапазона, очищенный от многострочности.
	 */
	String getText (GSLStreamState start, GSLStreamState stop, boolean isMultiLine) {
		StringBuilder text = new StringBuilder(getText(start, stop));
		if (isMultiLine) {
			String[] text_arr = text.toString().split("\\+\\s*\\n");
			text = new StringBuilder();
			for (String text_str : text_arr) {
				text.append(text_str.trim());
			}
		}
		return text.toString();
	}

	/**
	 * Инициализация (сброс) парсера.
	 */
	private void init () {
		states.clear();
		state = new GSLStreamState();
		currentLineNumber = 0;
		currentLine = buffer.getLine(0);
	}

	/**
	 * Проверяет, является ли прочитанный фрагмент строки началом одного из заданных значений.
	 *
	 * @param start Стартовая позиция фрагмента.
	 * @param stop  Конечная позиция фрагмента.
	 * @param parts Список значений для сравнения.
	 * @return true, если любое из указанных значений начинается с прочитанного фрагмента.
	 */
	public boolean checkStarts (GSLStreamState start, GSLStreamState stop, List<String> parts) {
		String str = getText(start, stop);
		for (String part : parts) {
			if (part.startsWith(str)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Переключение используемого для разбора словаря.
	 *
	 * @param level Уровень нового словаря.
	 */
	public void setDictionary (String level) {
		if (holdDictionary) {
			return;
		}
		DtDictionary dictionary = DictionariesManager.getInstance().getDictionary(level);
		// тот же словарь: у задания остаётся свой, с применёнными к нему заплатками
		if (dictionary != null && (this.dictionary == null || !dictionary.getPath().equals(this.dictionary.getPath()))) {
			setDictionary(dictionary);
		}
	}

	/**
	 * Переключение используемого для разбора словаря, и установка его в качестве используемого.
	 *
	 * @param dictionary Новый словарь.
	 */
	private void setDictionary (DtDictionary dictionary) {
		if (dictionary == null || job == null) {
			return;
		}
		job.setDictionary(dictionary);
		this.dictionary = job.getDict();
	}
}
