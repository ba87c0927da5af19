/*
 * Records one value change on a job object, currently only a loop's index, as an undoable command.
 * Undo and redo first replay any subcommands, then apply the change backward or forward. Finished
 * commands return to a shared static pool through die, and create reuses them before allocating
 * new ones.
 */
package ru.dorroria.xjob.job.undo;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobObject;

public class JobChangeCommand extends JobUndoCommand
{
  public static enum Type
  {
    LoopIndex
  }
  private Type type;
  private JobObject object;
  private Object oldValue;
  private Object newValue;

  /**
   * Pool shared by every instance; only die pushes into it, so the cast in create holds.
   */
  private static final JobCommandStack stack = new JobCommandStack();

  @Override
  public void undo(JobCommandStack subcommands)
  {
    if (subcommands != null)
      subcommands.undo();
    change(newValue, oldValue);
  }

  @Override
  public void redo(JobCommandStack subcommands)
  {
    if (subcommands != null)
      subcommands.redo();
    change(oldValue, newValue);
  }

  @Override
  public void die()
  {
    stack.push(this);
  }

  public static JobChangeCommand create(Type type, JobObject object, Object oldValue, Object newValue)
  {
    // A null from pop means the pool is empty, so a fresh command is built.
    JobChangeCommand command = (JobChangeCommand)stack.pop();
    if (command == null)
      command = new JobChangeCommand();
    return command.init(type, object, oldValue, newValue);
  }

  private JobChangeCommand init(Type type, JobObject object, Object oldValue, Object newValue)
  {
    this.type = type;
    this.object = object;
    this.oldValue = oldValue;
    this.newValue = newValue;

    return this;
  }

  /**
   * Undo passes the values swapped, so the loop currently at the first index is moved to the
   * second.
   */
  private void change(Object oldValue, Object newValue)
  {
    Job job = object.getJob();

    switch (type)
    {
      case LoopIndex:
        job.changeLoopIndex(((Integer)newValue), job.getLoops().get(((Integer)oldValue)), false, true);
        break;
    }
  }
}
