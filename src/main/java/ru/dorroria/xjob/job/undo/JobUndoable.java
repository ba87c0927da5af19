package ru.dorroria.xjob.job.undo;

/**
 * "Отменяемое" действие. Эта команда помещается в Undo Manager, а он ее использует для
 * отмены действий
 */
public interface JobUndoable
{
	/**
	 * Метод, который отменяет выполненное действие
	 * @param  subcommands подкоманды
	 */
	void undo(JobCommandStack subcommands);

	/**
	 * Метод, который повторяет отмененное действие
	 * @param  subcommands подкоманды
	 */
	void redo(JobCommandStack subcommands);

	/**
	 * Метод вызывается когда команда удаляется из стека
	 */
	void die();
}
