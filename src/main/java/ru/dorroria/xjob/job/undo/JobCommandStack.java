/*
 * Holds undo commands as a singly linked stack threaded through each command's next pointer, with
 * topCommand the newest. Undo walks newest to oldest, deferring commands that cannot be undone yet
 * and retrying them after each successful undo; redo replays oldest to newest. Neither pass pops
 * anything, so the chain can be undone and redone repeatedly.
 */
package ru.dorroria.xjob.job.undo;

import java.util.HashSet;
import java.util.Set;

public class JobCommandStack
{
  private JobUndoCommand topCommand;
  private final Set<JobUndoCommand> waitingCommands = new HashSet<>();
  
  public void undo()
  {
    waitingCommands.clear();
    for (JobUndoCommand pointer = topCommand; pointer != null; pointer = pointer.getNext())
    {
      if (pointer.canBeUndone())
        undoCommand(pointer);
      else
        waitingCommands.add(pointer);
    }
  }
  
  private void undoCommand(JobUndoCommand command)
  {
    command.undo();
    // After each undo, the first waiting command that has become undoable is removed and undone
    // recursively, which rechecks the rest; returning right after the removal stops the loop from
    // continuing over a changed set.
    for (JobUndoCommand waitingCommand : waitingCommands)
    {
      if (waitingCommand.canBeUndone())
      {
        waitingCommands.remove(waitingCommand);
        undoCommand(waitingCommand);
        return;
      }
    }
  }

  public void redo()
  {
    JobUndoCommand[] stackCopy = toArray();
    // toArray lists the top first, so walking backwards redoes the oldest command first.
    for (int i = stackCopy.length - 1; i >= 0; i--)
      stackCopy[i].redo();
  }

  void push(JobUndoCommand command)
  {
    command.setNext(topCommand);
    topCommand = command;
  }

  JobUndoCommand pop()
  {
    if (topCommand == null)
      return null;

    JobUndoCommand command = topCommand;
    topCommand = command.getNext();

    return command;
  }

  JobUndoCommand popAll()
  {
    // Returns the last command popped, the former bottom, or null on an empty stack.
    JobUndoCommand result = null;
    while (top() != null)
      result = pop();
    return result;
  }

  JobUndoCommand top()
  {
    return topCommand;
  }

  boolean isEmpty()
  {
    return top() == null;
  }

  JobUndoCommand getUpperCommand(JobUndoCommand keyCommand)
  {
    // Returns the command directly above keyCommand, or null when keyCommand is the top or absent.
    if (top() == null || top() == keyCommand) return null;
    JobUndoCommand result = top();
    while (result != null)
    {
      if (result.getNext() == keyCommand)
        return result;
      result = result.getNext();
    }
    return null;
  }

  JobUndoCommand removeButtom()
  {
    if (top() == null) return null;
    JobUndoCommand result = top();
    JobUndoCommand upperCommand = null;
    while (result.getNext() != null)
    {
      upperCommand = result;
      result = result.getNext();
    }

    // A one-command stack is emptied through pop; otherwise the link to the bottom is cut.
    if (upperCommand == null)
      pop();
    else
      upperCommand.setNext(null);

    return result;
  }
  
  private int size()
  {
    int size = 0;
    for (JobUndoCommand pointer = topCommand; pointer != null; pointer = pointer.getNext())
      size++;
    return size;
  }
  
  private JobUndoCommand[] toArray()
  {
    JobUndoCommand[] result = new JobUndoCommand[size()];
    int count = 0;
    for (JobUndoCommand pointer = topCommand; pointer != null; pointer = pointer.getNext())
      result[count++] = pointer;
    return result;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    JobUndoCommand command = topCommand;
    while (command != null)
    {
      sb.append(command);
      sb.append("\n");
      command = command.getNext();
    }

    return sb.toString();
  }

  public String toHTML()
  {
    StringBuilder text = new StringBuilder("\n");
    JobUndoCommand command = topCommand;
    while (command != null)
    {
      text.append(command.toHTML()).append("\n");
      command = command.getNext();
    }
    return text.toString();
  }
}
