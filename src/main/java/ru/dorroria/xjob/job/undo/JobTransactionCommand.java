/*
 * Records a transaction start or finish on a JobValue so undo can send the opposite status and
 * redo can resend the original. Commands are pooled: die returns one to the static stack and
 * create reuses it through init.
 */
package ru.dorroria.xjob.job.undo;

import ru.dorroria.xjob.job.JobTransaction;
import ru.dorroria.xjob.job.JobValue;

public class JobTransactionCommand extends JobUndoCommand
{
  private JobTransaction.Status type;
  private JobValue value;

  private static final JobCommandStack stack = new JobCommandStack();

  @Override
  public void undo(JobCommandStack subcommands)
  {
    if (subcommands != null)
      subcommands.undo();

    if (value == null) return;
    // Only Start and Finish are reversed; any other status, like a null value, leaves undo doing
    // nothing beyond the subcommands.
    switch (type)
    {
      case Start:
        value.transaction(JobTransaction.Status.Finish);
        break;
      case Finish:
        value.transaction(JobTransaction.Status.Start);
        break;
    }
  }

  @Override
  public void redo(JobCommandStack subcommands)
  {
    if (subcommands != null)
      subcommands.redo();
    if (value != null)
      value.transaction(type);
  }

  @Override
  public void die()
  {
    stack.push(this);
  }

  public static JobTransactionCommand create(JobTransaction.Status type, JobValue value)
  {
    JobTransactionCommand command = (JobTransactionCommand)stack.pop();
    if (command == null)
      command = new JobTransactionCommand();
    return command.init(type, value);
  }

  private JobTransactionCommand init(JobTransaction.Status type, JobValue value)
  {
    this.type = type;
    this.value = value;

    return this;
  }
}
