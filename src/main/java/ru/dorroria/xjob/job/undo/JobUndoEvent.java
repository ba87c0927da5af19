/*
 * Immutable description of an undo-related action: the kind of step, the job involved, a view
 * factory class and an arbitrary data object. All fields are final and set once by the
 * package-private constructor, so only this package creates events and listeners can only read
 * them.
 */
package ru.dorroria.xjob.job.undo;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobViewFactory;

public class JobUndoEvent
{
  public enum Type
  {
    Commit,
    AfterUndo,
    AfterRedo,
    BeforeUndo,
    BeforeRedo
  }
  
  private final Type type;
  private final Job job;
  private final Class<? extends JobViewFactory> jobViewFactoryClass;
  private final Object data;
  
  JobUndoEvent(Type type, Job job, Class<? extends JobViewFactory> jobViewFactoryClass, Object data)
  {
    this.type = type;
    this.job = job;
    this.jobViewFactoryClass = jobViewFactoryClass;
    this.data = data;
  }

  public Type getType()
  {
    return type;
  }

  public Job getJob()
  {
    return job;
  }

  public Class<? extends JobViewFactory> getJobViewFactoryClass()
  {
    return jobViewFactoryClass;
  }

  public Object getData()
  {
    return data;
  }
}
