/*
 * Callback interface with one method that receives a JobUndoEvent.
 */
package ru.dorroria.xjob.job.undo;

public interface JobUndoListener
{
  public void undoActionPerformed(JobUndoEvent e);
}
