/*
 * Base for undoable commands, carrying the next link that JobCommandStack chains through and an
 * optional stack of subcommands replayed with the command. Subclasses implement undo and redo
 * taking that stack, plus die to release themselves; the package calls the final no-argument undo
 * and redo.
 */
package ru.dorroria.xjob.job.undo;

public abstract class JobUndoCommand implements JobUndoable
{
  private JobUndoCommand next;
  private JobCommandStack subcommands;

  /**
   * Plain grouping command that only undoes or redoes its subcommands; its die does nothing, so it
   * is never pooled.
   */
  static JobUndoCommand create()
  {
    return new JobUndoCommand()
    {
      @Override
      public void undo(JobCommandStack subcommandsStack)
      {
        if (subcommandsStack != null)
          subcommandsStack.undo();
      }

      @Override
      public void redo(JobCommandStack subcommandsStack)
      {
        if (subcommandsStack != null)
          subcommandsStack.redo();
      }
      
      @Override
      public void die()
      {
      }
    };
  }
  
  static JobUndoCommand create(JobCommandStack subcommands)
  {
    JobUndoCommand command = JobUndoCommand.create();
    command.subcommands = subcommands;
    
    return command;
  }

  /**
   * Hook; JobCommandStack.undo defers a command while this returns false.
   */
  protected boolean canBeUndone()
  {
    return true;
  }
  
  /**
   * Hook; returning true means this command absorbed the new one, so addCommand does not push it.
   */
  protected boolean joinCommand(JobUndoCommand command)
  {
    return false;
  }
  
  final void undo()
  {
    undo(subcommands);
  }

  final void redo()
  {
    redo(subcommands);
  }

  final JobUndoCommand getNext()
  {
    return next;
  }

  final void setNext(JobUndoCommand nextCommand)
  {
    next = nextCommand;
  }

  final boolean hasSubcommands()
  {
    return subcommands != null && subcommands.top() != null;
  }

  /**
   * Returns false when the current top subcommand joined the new command, true when the command
   * was pushed.
   */
  final boolean addCommand(JobUndoCommand command)
  {
    if (subcommands == null)
      subcommands = new JobCommandStack();
    if (subcommands.top() != null && subcommands.top().joinCommand(command))
      return false;
  
    subcommands.push(command);
    return true;
  }

  final void clear(JobUndoManager manager)
  {
    if (subcommands != null)
    {
      // Subcommands are popped and cleared depth first before this command is unlinked, reported
      // to the manager and released by die.
      while (subcommands.top() != null)
      {
        JobUndoCommand command = subcommands.pop();
        command.clear(manager);
      }
    }
    setNext(null);
    manager.onCommandRemoved();
    die();
  }

  protected JobCommandStack getSubcommands()
  {
    return subcommands;
  }

  @Override
  public String toString()
  {
    if (hasSubcommands())
      return "Begin " + "Simple command\n" + strSubcom() + "End " + "Simple command";
    else
      return "Simple command";
  }

  public String toHTML()
  {
    if (hasSubcommands())
      return htmlSubcom();
    else
      return toString();
  }

  /**
   * Needs subcommands to be non-null; toString and toHTML check hasSubcommands before calling it.
   */
  public String strSubcom()
  {
    return subcommands.toString();
  }

  public String htmlSubcom()
  {
    return "<ul><li>" + subcommands.toHTML() + "</ul>";
  }
}
