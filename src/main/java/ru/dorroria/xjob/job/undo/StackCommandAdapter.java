/*
 * Wraps a JobUndoable as a JobUndoCommand so it can be placed on a JobCommandStack; with nothing
 * wrapped, undo and redo act on the subcommands alone. Instances come from a static pool: create
 * pops or builds one and sets the wrapped object, die releases it and returns the adapter.
 */
package ru.dorroria.xjob.job.undo;

/**
 * Представление JobUndoable объекта, пригодное для помещения в JobCommandStack
 */
class StackCommandAdapter extends JobUndoCommand
{
	private static final JobCommandStack stack = new JobCommandStack();

	/**
	 * JobUndoable объект, заворачиваемый данным классом
	 */
	private JobUndoable command;

	@Override
	public void undo(JobCommandStack subcommands)
	{
		if (command == null)
			subcommands.undo();
		else
			command.undo(subcommands);
	}

	@Override
	public void redo(JobCommandStack subcommands)
	{
		if (command == null)
			subcommands.redo();
		else
			command.redo(subcommands);
	}

	@Override
	public void die()
	{
		setJobCommand(null);
		stack.push(this);
	}

	void setJobCommand(JobUndoable c)
	{
		// The adapter owns its wrapped object: replacing it calls die on the previous one.
		if (command != null)
			command.die();
		command = c;
	}

	static StackCommandAdapter create(JobUndoable c)
	{
		StackCommandAdapter result = (StackCommandAdapter) stack.pop();
		if (result == null)
			result = new StackCommandAdapter();
		result.setJobCommand(c);
		return result;
	}

	@Override
	public String toString()
	{
		return "Adapter for com: " + (command == null ? "null" : command.toString());
	}
}
