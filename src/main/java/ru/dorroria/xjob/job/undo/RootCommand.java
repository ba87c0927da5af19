package ru.dorroria.xjob.job.undo;

import ru.dorroria.xjob.job.JobViewFactory;

/**
 * Класс для описание корневой команды. Накапливает команды, добавленные между commit-ами,
 * и при commit помещается в стек JOB-а
 */
class RootCommand extends JobUndoCommand
{
	/**
	 * Класс фабрики представления, передаваемый в событиях UNDO/REDO
	 */
	private Class<? extends JobViewFactory> jobViewFactoryClass;

	/**
	 * Данные, которые надо прикрепить к событию
	 */
	private Object data;

	@Override
	public void undo(JobCommandStack subcommands)
	{
		if (subcommands != null)
			subcommands.undo();
	}

	@Override
	public void redo(JobCommandStack subcommands)
	{
		if (subcommands != null)
			subcommands.redo();
	}

	@Override
	public void die()
	{
	}

	void setJobViewFactoryClass(Class<? extends JobViewFactory> factoryClass)
	{
		this.jobViewFactoryClass = factoryClass;
	}

	Class<? extends JobViewFactory> getJobViewFactoryClass()
	{
		return jobViewFactoryClass;
	}

	void setData(Object data)
	{
		this.data = data;
	}

	Object getData()
	{
		return data;
	}
}
