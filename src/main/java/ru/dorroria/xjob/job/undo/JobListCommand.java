/*
 * Records one insertion into or removal from a list-valued field of a job object so it can be
 * reversed and replayed. Type names the owning class and list field, resolved once by reflection,
 * plus whether the child's parent link is managed and which job or value events to send. Undo and
 * redo first replay the subcommands, then perform the opposite or the same list operation through
 * doAdd and doRemove. Released commands go back to a static pool through die and are reused by
 * createAdd and createRemove, with init overwriting the command's own fields.
 */
package ru.dorroria.xjob.job.undo;

import java.lang.reflect.Field;
import java.util.List;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobAuxBuffer;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobIfthnModule;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobMainBuffer;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobObjectVisualizable;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobPseudoBuffer;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobValueEvent;
import ru.dorroria.xjob.job.JobVisualizable;

public class JobListCommand extends JobUndoCommand
{
  /**
   * Each constant gives the owner class, the field name, whether the child's parent is set on add
   * and cleared on remove, the job add and remove event types, then the value add and remove event
   * types; a null event type sends nothing.
   */
  public static enum Type
  {
    AuxBufferInModule (
    JobModule.class, "auxiliaryBuffers", false, null, null, null, null),

    CommentBoxInJob (
    Job.class, "comments", true, JobEvent.Type.Comment_Box_Added, JobEvent.Type.Comment_Box_Removed, null, null),
    
    CommentBoxInModule (
    JobModule.class, "comments", true, JobEvent.Type.Comment_Box_Added, JobEvent.Type.Comment_Box_Removed, null, null),
    
    InstructionInJob (
    Job.class, "instructions", true, JobEvent.Type.Instruction_Added, JobEvent.Type.Instruction_Removed, null, null),
    
    LoopInJob (
    Job.class, "loops", true, JobEvent.Type.Loop_Added, JobEvent.Type.Loop_Removed, null, null),
    
    ModuleInLoop (
    JobLoop.class, "modules", true, JobEvent.Type.Module_Added, JobEvent.Type.Module_Removed, null, null),
    
    ModuleInIfBranch (
    JobIfthnModule.class, "ifModules", false, null, null, null, null),
    
    ModuleInElseBranch (
    JobIfthnModule.class, "elseModules", false, null, null, null, null),
    
    OccurenceInGroup (
    JobGroup.class, "occurences", true, null, null, JobValueEvent.Type.Occur_Recovered, JobValueEvent.Type.Occur_Removed),
    
    OpstInAuxBuffer (
    JobAuxBuffer.class, "oppositeBuffers", false, JobEvent.Type.Opposite_Buffer_Added, JobEvent.Type.Opposite_Buffer_Removed, null, null),
    
    OpstInMainBuffer (
    JobMainBuffer.class, "oppositeBuffers", false, JobEvent.Type.Opposite_Buffer_Added, JobEvent.Type.Opposite_Buffer_Removed, null, null),
    
    OpstInPseudoBuffer (
    JobPseudoBuffer.class, "oppositeBuffers", false, JobEvent.Type.Opposite_Buffer_Added, JobEvent.Type.Opposite_Buffer_Removed, null, null),
    
    RelInJobValue (
    JobValue.class, "relations", false, null, null, null, null),
    
    RelInParameter (
    JobParameter.class, "arifmeticalRelations", false, null, null, null, null),
    
    SwitchInModule (
    JobModule.class, "moduleSwitches", true, JobEvent.Type.Switch_Added, JobEvent.Type.Switch_Removed, null, null),

    VisrInVisualizable (
    JobObjectVisualizable.class, "jobVisualizers", false, null, null, null, null),

    VisrInJobValue (
    JobValue.class, "valueVisualizers", false, null, null, null, null),
    
    PROCSInJob (
    Job.class, "procs", true, JobEvent.Type.PROCS_Added, JobEvent.Type.PROCS_Removed, null, null);

    private Field field;
    private boolean setParent;
    private JobEvent.Type jobAddEventType;
    private JobEvent.Type jobRemoveEventType;
    private JobValueEvent.Type valueAddEventType;
    private JobValueEvent.Type valueRemoveEventType;
    
    Type(Class parentClass, String fieldName, boolean setParent, JobEvent.Type jobAddEventType, JobEvent.Type jobRemoveEventType, JobValueEvent.Type valueAddEventType, JobValueEvent.Type valueRemoveEventType)
    {
      // If the field is not found the stack trace is printed and every property stays null or
      // false, because they are assigned only after the lookup succeeds.
      try
      {
        field = parentClass.getDeclaredField(fieldName);
        this.setParent = setParent;
        this.jobAddEventType = jobAddEventType;
        this.jobRemoveEventType = jobRemoveEventType;
        this.valueAddEventType = valueAddEventType;
        this.valueRemoveEventType = valueRemoveEventType;
      }
      catch (NoSuchFieldException ex)
      {
        ex.printStackTrace();
      }
    }

    public Field getField()
    {
      return field;
    }

    public boolean isSetParent()
    {
      return setParent;
    }

    public JobEvent.Type getJobAddEventType()
    {
      return jobAddEventType;
    }

    public JobEvent.Type getJobRemoveEventType()
    {
      return jobRemoveEventType;
    }

    public JobValueEvent.Type getValueAddEventType()
    {
      return valueAddEventType;
    }

    public JobValueEvent.Type getValueRemoveEventType()
    {
      return valueRemoveEventType;
    }
  }

  /**
   * Pool of instances released by die; only this class pushes into it, which is what makes the
   * cast in create hold.
   */
  private static final JobCommandStack stack = new JobCommandStack();

  private Type type;
  private JobObject parent;
  private Object child;
  /**
   * True when the recorded action was an insertion, so undo removes and redo inserts; false
   * reverses both.
   */
  private boolean add;
  /**
   * Index in the parent's list; doRemove may lower it, and the lowered value is kept for later
   * replays.
   */
  private int pos;

  public static JobUndoCommand createAdd(Type type, JobObject parent, Object child, int pos)
  {
    return create(type, parent, child, pos, true);
  }

  public static JobUndoCommand createRemove(Type type, JobObject parent, Object child, int pos)
  {
    return create(type, parent, child, pos, false);
  }

  private static JobUndoCommand create(Type type, JobObject parent, Object child, int pos, boolean add)
  {
    JobListCommand result = (JobListCommand) stack.pop();
    if (result == null)
      result = new JobListCommand();
    result.init(type, parent, child, pos, add);

    return result;
  }

  private void init(Type type, JobObject parent, Object child, int pos, boolean add)
  {
    this.type = type;
    this.parent = parent;
    this.child = child;
    this.pos = pos;
    this.add = add;
  }

  @Override
  public void undo(JobCommandStack subcommands)
  {
    // Subcommands are undone before this command's own list change, and redo keeps the same order.
    if (subcommands != null)
      subcommands.undo();
    if (add)
      doRemove();
    else
      doAdd();
  }

  @Override
  public void redo(JobCommandStack subcommands)
  {
    if (subcommands != null)
      subcommands.redo();
    if (add)
      doAdd();
    else
      doRemove();
  }

  @Override
  public void die()
  {
    stack.push(this);
  }

  private void doRemove()
  {
    try
    {
      // setAccessible lets the reflective read succeed on a field that is not public.
      type.getField().setAccessible(true);
      List list = (List) type.getField().get(parent);

      // An index past the end is clamped to the last element, e.g. pos 5 on a list of 3 removes
      // index 2; on an empty list pos becomes -1, remove throws, and the catch below prints it.
      if (pos >= list.size())
        pos = list.size() - 1;
      list.remove(pos);

      // A JobObject child with no parent is attached to this parent so it is still attached while
      // the remove event is sent; a group occurrence is detached at once instead.
      if ((child instanceof JobObject) && ((JobObject) child).getParent() == null)
        ((JobObject) child).setParent(parent);
      if (type == Type.OccurenceInGroup)
        ((JobObject) child).setParent(null);

      if (type.getJobRemoveEventType() != null)
      {
        Job job = parent.getJob();
        if (job != null)
          job.getManager().sendJobEvent(new JobEvent((JobVisualizable)parent, type.getJobRemoveEventType(), child));
      }
      if (type.getValueRemoveEventType() != null)
      {
        // Only OccurenceInGroup has value events, so the parent is cast to JobValue here.
        JobValue jobValue = (JobValue)parent;
        jobValue.sendEvent(new JobValueEvent(jobValue, type.getValueRemoveEventType(), child));
      }
      // For parent-managed types the child is detached only after the events have gone out.
      if (type.isSetParent())
        ((JobObject) child).setParent(null);
    }
    catch (Exception e)
    {
      // Any failure, such as a bad cast or index, is printed and the remaining steps are skipped,
      // leaving changes already made in place.
      e.printStackTrace();
    }
  }

  private void doAdd()
  {
    try
    {
      type.getField().setAccessible(true);
      List list = (List) type.getField().get(parent);
      // No clamping on insert: an index beyond the list size throws and is caught below.
      list.add(pos, child);
      if (type.isSetParent())
        ((JobObject) child).setParent(parent);

      // Instructions and loop modules are deselected whenever they are put back into their list.
      if ((type == Type.InstructionInJob) || (type == Type.ModuleInLoop))
      {
        JobInstruction instr = (JobInstruction) child;
        instr.setSelected(false);
      }
      if (type.getJobAddEventType() != null)
      {
        Job job = parent.getJob();
        if (job != null)
          job.getManager().sendJobEvent(new JobEvent((JobVisualizable)parent, type.getJobAddEventType(), pos));
      }
      if (type.getValueAddEventType() != null)
      {
        JobValue jobValue = (JobValue)parent;
        jobValue.sendEvent(new JobValueEvent(jobValue, type.getValueAddEventType(), pos));
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public String toString()
  {
    String result = "";
    if (hasSubcommands())
      result += "Begin ";
    result += "List command: type = " + type + ", pos = " + pos + ", add = " + add;
    if (hasSubcommands())
    {
      result += getSubcommands().toString();
      result += "End command List";
    }
    return result;
  }
}
