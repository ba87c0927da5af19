package ru.dorroria.xjob.job;

/**
 * Действие над объектом.
 */
public abstract class JobAction {
	/**
	 * Выполняет действие для объекта
	 * @param object Объект, на котором выполняется действие.
	 */
	public abstract void apply(JobObject object);
}
