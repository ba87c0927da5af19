package ru.dorroria.xjob.job.undo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobViewFactory;

/**
 * Управляет UNDO/REDO.
 * Задается коллекция стеков команд, каждый из которых связан с тем или иным JOB'ом
 * Методы beginModalProcessing и endModalProcessing используются при
 * работе со всплывающими окнами
 *
 */
public class JobUndoManager
{
	/**
	 * Единственный экземпляр класса
	 */
	private static JobUndoManager _instance;

	/**
	 * Число команд
	 */
	private int commandCount = 0;

	/**
	 * Очередь JOB-ов в порядке коммитов (вне модальной обработки)
	 */
	private final LinkedList<Job> jobsQueue = new LinkedList<Job>();

	/**
	 * Список JOB-ов и стеков команд для них
	 */
	private final Map<Job, JobPrivateManager> stacksMap = new HashMap<Job, JobPrivateManager>();

	/**
	 * Стек "начатых" команд (которые ожидают закрытия...)
	 */
	private final LinkedList<JobUndoCommand> stackOfBegunCommands = new LinkedList<JobUndoCommand>();

	/**
	 * Команда, в которой накапливаются все добавленные между commit-ами
	 */
	private RootCommand rootCommand;

	/**
	 * Список объектов, заблокировавших добавление команд
	 */
	private final List<Object> lockList = new ArrayList<Object>();

	/**
	 * Список слушателей событий UNDO/REDO
	 */
	private final List<JobUndoListener> listeners = new ArrayList<JobUndoListener>();

	/**
	 * Список типов собранных событий
	 */
	private final Set<JobEvent.Type> collectedEvents = new HashSet<JobEvent.Type>();


// =========================================== CONSTRUCTORS
	private JobUndoManager()
	{
		createRootCommand();
	}


// =========================================== PUBLIC INTERFACE
	public static JobUndoManager getInstance()
	{
		if (_instance == null)
			_instance = new JobUndoManager();
		return _instance;
	}

	/**
	 * Устанавливает флаг блока операций. Пока флаг установлен, добавление команд,
	 * их завершение и commit не работают, добавляемые команды уничтожаются
	 * @param locker объект-блокировщик
	 */
	public void lock(Object locker)
	{
		lockList.add(locker);
	}

	/**
	 * Снимает флаг блока операций
	 * @param locker объект-блокировщик, ранее установивший флаг
	 */
	public void unlock(Object locker)
	{
		for (int i = lockList.size() - 1; i >= 0; i--)
			if (lockList.get(i) == locker)
			{
				lockList.remove(i);
				return;
			}
	}

	public boolean isLock()
	{
		return !lockList.isEmpty();
	}

	/**
	 * Добавляет слушателя
	 * @param listener ссылка на слушатель
	 */
	public void addListener(JobUndoListener listener)
	{
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * Удаляет слушателя
	 * @param listener ссылка на слушатель
	 */
	public void removeListener(JobUndoListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Выполнение UNDO для указанного задания. Если для этого задания
	 * отсутствует стэк, то команда проигнорируется
	 * @param job задание, для которого выполняется команда
	 */
	public void undo(Job job)
	{
		if (job == null)
			return;

		if (rootCommand.hasSubcommands())
		{
			System.err.println("There were uncommitted actions before undo!");
			System.err.println(rootCommand);
		}

		if (!canUndo(job))
			return;

		lockList.clear();
		lock(this); // Установить блокировку

		JobPrivateManager m = stacksMap.get(job);
		collectedEvents.clear();
		final RootCommand undoCommand = m.getCommandForUndo();

		notifyListeners(new JobUndoEvent(JobUndoEvent.Type.BeforeUndo, job, undoCommand.getJobViewFactoryClass(), undoCommand.getData()));
		// Выполнить UNDO
		m.undo();
		// Сформировать пакет событий от разных объектов
		sendCollectedEvents(job);

		unlock(this); // Снять блокировку
		notifyListeners(new JobUndoEvent(JobUndoEvent.Type.AfterUndo, job, undoCommand.getJobViewFactoryClass(), undoCommand.getData()));
	}

	/**
	 * Выполнение REDO для указанного задания. Если для этого задания
	 * отсутствует стэк, то команда проигнорируется
	 * @param job задание, для которого выполняется команда
	 */
	public void redo(Job job)
	{
		if (job == null)
			return;

		if (rootCommand.hasSubcommands())
		{
			System.err.println("There were uncommitted actions before redo!");
			System.err.println(rootCommand);
		}

		if (!canRedo(job))
			return;

		lockList.clear();
		lock(this); // Установить блокировку

		JobPrivateManager m = stacksMap.get(job);
		collectedEvents.clear();
		final RootCommand redoCommand = m.getCommandForRedo();
		notifyListeners(new JobUndoEvent(JobUndoEvent.Type.BeforeRedo, job, redoCommand.getJobViewFactoryClass(), redoCommand.getData()));
		// Выполнить REDO
		m.redo();
		// Сформировать пакет событий от разных объектов
		sendCollectedEvents(job);

		unlock(this); // Снять блокировку
		notifyListeners(new JobUndoEvent(JobUndoEvent.Type.AfterRedo, job, redoCommand.getJobViewFactoryClass(), redoCommand.getData()));
	}

	/**
	 * Проверяет, возможна ли команда UNDO для указанного задания
	 * @param job задание, для которого выполняется команда
	 * @return возможна ли UNDO
	 */
	public boolean canUndo(Job job)
	{
		JobPrivateManager m = stacksMap.get(job);
		return m != null && m.canUndo() && !rootCommand.hasSubcommands();
	}


	/**
	 * Проверяет, возможна ли команда REDO для указанного задания
	 * @param job задание, для которого выполняется команда
	 * @return возможна ли REDO
	 */
	public boolean canRedo(Job job)
	{
		JobPrivateManager m = stacksMap.get(job);
		return m != null && m.canRedo() && !rootCommand.hasSubcommands();
	}

	/**
	 * Добавление команды UNDO в список UNDO/REDO. Команда добавляется в
	 * последнюю начатую команду, а если таких нет - в корневую
	 * @param command добавляемая команда
	 */
	public void addCommand(JobUndoable command)
	{
		if (isLock()) // При блокировке добавления все DIE
		{
			command.die();
			return;
		}
		if (command instanceof JobUndoCommand)
			addUndoCommand((JobUndoCommand) command);
		else
			addUndoCommand(StackCommandAdapter.create(command));
	}

	/**
	 * Добавление и начало группы команд. При блокировке добавления все DIE
	 * @param command добавляемая команда
	 */
	public void addAndBeginCommand(JobUndoable command)
	{
		if (isLock())
		{
			command.die();
			return;
		}
		if (command instanceof JobUndoCommand)
			addAndBeginUndoCommand((JobUndoCommand) command);
		else
			addAndBeginUndoCommand(StackCommandAdapter.create(command));
	}

	/**
	 * Закрывает последнюю открытую команду
	 */
	public void endCommand()
	{
		if (isLock()) // Если добавление команд происходит в блоке и надо завершить команду - выйти из метода
			return;

		if (!stackOfBegunCommands.isEmpty())
			stackOfBegunCommands.removeLast();
	}

	public void commit(Job job, Class<? extends JobViewFactory> factoryClass)
	{
		commit(job, factoryClass, null);
	}

	public void commit(Job job, Class<? extends JobViewFactory> factoryClass, Object data)
	{
		if (!rootCommand.hasSubcommands())
			return;

		if (!isLock())
		{
			if (job == null)
				return;

			// ===== Проверка на переполнение и удаление страрых команд
			final int MAX_COMMAND_COUNT = 500;
			while (commandCount > MAX_COMMAND_COUNT && !jobsQueue.isEmpty())
			{
				Job removedCommandJob = jobsQueue.removeFirst();
				JobPrivateManager jobPrivateManager = stacksMap.get(removedCommandJob);
				jobPrivateManager.removeBottom();
			}

			// ===== Завершение команды (закоммитить)
			JobPrivateManager m = stacksMap.get(job);
			if (m == null)
			{
				m = new JobPrivateManager();
				stacksMap.put(job, m);
			}

			// Сброс стека открытых команд
			stackOfBegunCommands.clear();
			rootCommand.setJobViewFactoryClass(factoryClass);
			rootCommand.setData(data);
			m.commit(rootCommand);

			if (m.getModalStackCount() == 0)
				jobsQueue.addLast(job);

			// Создание новой rootCommand
			createRootCommand();

			notifyListeners(new JobUndoEvent(JobUndoEvent.Type.Commit, job, factoryClass, data));
		}
	}

	/**
	 * Возвращает текущую команду (для возможности проверки и переоткрытия)
	 * @param job задание, для которого выполняется команда
	 * @return текущая команда (null, если текущей нет)
	 */
	public JobUndoable getCurrentCommand(Job job)
	{
		if (job == null)
			return null;

		JobPrivateManager m = stacksMap.get(job);
		if (m == null)
			return null;
		return m.getCurrentCommand();
	}

	/**
	 * Возвращает стек команд в виде HTML текста
	 * @param job JOB
	 * @return HTML текст
	 */
	public String getHistoryCommand(Job job)
	{
		if (job == null)
			return null;

		final JobPrivateManager m = stacksMap.get(job);
		if (m == null)
			return null;

		return m.toHTML();
	}

	void onCommandAdded()
	{
		commandCount++;
	}

	void onCommandRemoved()
	{
		commandCount--;
	}

	void collectEventType(JobEvent.Type type)
	{
		collectedEvents.add(type);
	}

// =========================================== PRIVATE METHODS
	/**
	 * Непосредственно добавить команду в текущий список
	 * @param command команда
	 */
	private void addUndoCommand(JobUndoCommand command)
	{
		boolean isAdded;
		if (stackOfBegunCommands.isEmpty())
			isAdded = rootCommand.addCommand(command);
		else
			isAdded = stackOfBegunCommands.getLast().addCommand(command);

		if (isAdded)
			onCommandAdded();
		else
			command.die();
	}

	/**
	 * Непосредственно добавить команду в текущий список и начать
	 * @param command команда
	 */
	private void addAndBeginUndoCommand(JobUndoCommand command)
	{
		addUndoCommand(command);
		stackOfBegunCommands.addLast(command);
	}

	/**
	 * Создает и добавляет новую корневую команду
	 */
	private void createRootCommand()
	{
		rootCommand = new RootCommand();
		onCommandAdded();
	}

	/**
	 * Рассылает JOB-у события собранных типов
	 */
	private void sendCollectedEvents(Job job)
	{
		if (collectedEvents.isEmpty())
			return;
		for (JobEvent.Type type : collectedEvents)
			job.getManager().sendJobEvent(new JobEvent(job, type));
	}

	private void notifyListeners(JobUndoEvent e)
	{
		for (JobUndoListener listener : listeners)
			listener.undoActionPerformed(e);
	}


// ================================================= JobPrivateManager
	/**
	 * Вспомогательный класс для хранения стеков UNDO/REDO и операций с ними
	 * В зависимости от стека модальности используется верхний
	 */
	class JobPrivateManager
	{
		/**
		 * Список стеков. Стеков может быть несколько когда JOB модальное
		 */
		private final List<JobCommandStack> stackOfStacks = new ArrayList<JobCommandStack>(3);

		/**
		 * Текущая команда UNDO. Команды, лежащие в верхнем стеке выше нее, доступны для REDO.
		 * При добавлении очередной команды currentUndoCommand становится top. При выполнении UNDO
		 * currentUndoCommand становится следующей за ней командой или null, при выполнении REDO -
		 * повторенной командой. null означает, что отменять нечего.
		 */
		private JobUndoCommand currentUndoCommand = null;

		/**
		 * Конструктор
		 */
		JobPrivateManager()
		{
			stackOfStacks.add(new JobCommandStack());
		}

		/**
		 * Возможен ли UNDO для указанного JOB-а
		 *
		 * @return возможен ли undo
		 */
		boolean canUndo()
		{
			return currentUndoCommand != null;
		}

		/**
		 * Возможен ли REDO для указанного JOB-а
		 *
		 * @return возможен ли redo
		 */
		boolean canRedo()
		{
			return getTopStack().top() != null && getTopStack().top() != currentUndoCommand;
		}

		RootCommand getCommandForUndo()
		{
			return (RootCommand) currentUndoCommand;
		}

		RootCommand getCommandForRedo()
		{
			return (RootCommand) getTopStack().getUpperCommand(currentUndoCommand);
		}

		JobUndoCommand undo()
		{
			getCommandForUndo().undo();

			JobUndoCommand undoneCommand = currentUndoCommand;
			currentUndoCommand = currentUndoCommand.getNext();
			return undoneCommand;
		}

		JobUndoCommand redo()
		{
			JobUndoCommand command = getCommandForRedo();
			command.redo();
			currentUndoCommand = command;
			return command;
		}

		/**
		 * Закрывает текущую команду. Удаляет все "верхние" команды (если был UNDO) и добавлет новую
		 * @param command команда, которую надо закоммитить
		 */
		void commit(JobUndoCommand command)
		{
			removeCommandsUpperCurrent();

			getTopStack().push(command);
			currentUndoCommand = command;
		}

		JobUndoCommand getCurrentCommand()
		{
			return currentUndoCommand;
		}

		/**
		 * Удаляет "нижнюю" команду если стек переполнен
		 */
		void removeBottom()
		{
			JobUndoCommand removedCommand = getBottomStack().removeButtom();
			if (removedCommand == null)
				return;

			removedCommand.clear(JobUndoManager.this);
			if (removedCommand == currentUndoCommand)
			{
				currentUndoCommand = null;
				removeCommandsUpperCurrent();
			}
		}

		/**
		 * Начало работы с модальным окном. Команды, добавленные до окончания модальной обработки,
		 * помещаются в новый стек.
		 */
		void beginModalProcessing()
		{
			removeCommandsUpperCurrent();
			stackOfStacks.add(new JobCommandStack());
			currentUndoCommand = null;
		}

		/**
		 * Завершение работы с модальным окном. Команды модального стека объединяются в одну команду
		 * нижележащего стека.
		 */
		void endModalProcessing()
		{
			if (stackOfStacks.size() < 2)
				return;

			removeCommandsUpperCurrent();
			if (currentUndoCommand == null)
			{
				stackOfStacks.remove(stackOfStacks.size() - 1);
			}
			else
			{
				JobUndoCommand modalCommand = JobUndoCommand.create(getTopStack());
				stackOfStacks.remove(stackOfStacks.size() - 1);
				getTopStack().push(modalCommand);
				onCommandAdded();
			}
			currentUndoCommand = getTopStack().top();
		}

		int getModalStackCount()
		{
			return stackOfStacks.size() - 1;
		}

		/**
		 * Удаляет все "верхние" (лежащие ВЫШЕ по стеку), нежели текущая (currentUndoCommand) из текущего стека
		 */
		private void removeCommandsUpperCurrent()
		{
			while (getTopStack().top() != currentUndoCommand)
			{
				JobUndoCommand removedCommand = getTopStack().pop();
				removedCommand.clear(JobUndoManager.this);
			}
		}

		private JobCommandStack getTopStack()
		{
			return stackOfStacks.get(stackOfStacks.size() - 1);
		}

		private JobCommandStack getBottomStack()
		{
			return stackOfStacks.get(0);
		}

		@Override
		public String toString()
		{
			String str = "\n-------- COMMON STACK:\n";
			str += getTopStack().toString();
			return str;
		}

		public String toHTML()
		{
			return getTopStack().toHTML();
		}
	}

	@Override
	public String toString()
	{
		String str = "\n\n==============================================\n";
		str += "-------- stackOfLeadingCommands:\n";
		str += stackOfBegunCommands;
		for (Job job : stacksMap.keySet())
		{
			JobPrivateManager m = stacksMap.get(job);
			System.out.println("-------- Job: " + job + " -----------");
			System.out.println(m);

		}
		return str;
	}
}
