/*
 * Records one field assignment on a job object so it can be undone and redone through reflection,
 * with notifications after each change. Each Type constant binds a declared field to up to three
 * event kinds: a job event sent through the job's manager, a value event sent to the value itself,
 * and an event type handed to the undo manager. create reuses instances returned by die from a
 * shared static pool, and init fills them. undo and redo replay nested subcommands first, then
 * write the old or new value through setValue. joinCommand merges later replacements of the same
 * kind into one command, and canBeUndone checks that some recorded states still hold.
 */
package ru.dorroria.xjob.job.undo;

import java.lang.reflect.Field;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobAbstractLibrary;
import ru.dorroria.xjob.job.JobAbstractObject;
import ru.dorroria.xjob.job.JobAuxBuffer;
import ru.dorroria.xjob.job.JobCommentBox;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobIfthnModule;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobMainBuffer;
import ru.dorroria.xjob.job.JobMasproScript;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobPROCSInstruction;
import ru.dorroria.xjob.job.JobParMenu;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobPseudoBuffer;
import ru.dorroria.xjob.job.JobSwitch;
import ru.dorroria.xjob.job.JobUndefinedModule;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobValueEvent;
import ru.dorroria.xjob.job.JobValueState;
import ru.dorroria.xjob.job.JobVisualizable;

/**
 * Команда для типовой замены значения.
 * @see Type - типы замен с указанием свойств
 */
public class ReplaceCommand extends JobUndoCommand
{
	/**
	 * Each constant gives the declaring class, field name, job event type, value event type and
	 * collected event type; any may be null, and setValue then skips the matching step.
	 */
	public enum Type
	{
		AuxBufferX(JobAuxBuffer.class, "x", null, null, JobEvent.Type.Job_Layout_Changed),
		AuxBufferY(JobAuxBuffer.class, "y", null, null, JobEvent.Type.Job_Layout_Changed),
		AuxBufferValue(JobParameter.class, "value", JobEvent.Type.Buffer_Name_Changed, JobValueEvent.Type.Content_changed, null),
		CallLoopValue(JobParameter.class, "value", JobEvent.Type.Call_Loop_Changed, JobValueEvent.Type.Content_changed, null),
		CommentBoxFontSize(JobCommentBox.class, "fontSize", null, null, JobEvent.Type.Job_Layout_Changed),
		CommentBoxText(JobCommentBox.class, "text", JobEvent.Type.Comment_Box_Text_Changed, null, null),
		CommentBoxWidth(JobCommentBox.class, "width", null, null, JobEvent.Type.Job_Layout_Changed),
		CommentBoxX(JobCommentBox.class, "x", null, null, JobEvent.Type.Job_Layout_Changed),
		CommentBoxY(JobCommentBox.class, "y", null, null, JobEvent.Type.Job_Layout_Changed),
		/**
		 * Has no field, so undo and redo write nothing and only send the value event; canBeUndone
		 * reads oldValue as a Boolean for this kind.
		 */
		GroupContentChanged(null, null, null, JobValueEvent.Type.Content_changed, null),
		GroupUnfolded(JobGroup.class, "unfolded", null, JobValueEvent.Type.Group_Unfolded_Changed, null),
		IfthnElse(JobIfthnModule.class, "elseModule", null, null, null),
		IfthnEndif(JobIfthnModule.class, "endifModule", null, null, null),
		IfthnLevel(JobIfthnModule.class, "level", null, null, null),
		LoopColor(JobLoop.class, "color", null, null, null),
		LoopNumber(JobLoop.class, "number", JobEvent.Type.Loop_Number_Changed, null, null),
		LibraryNumber(JobAbstractLibrary.class, "number", JobEvent.Type.Library_Number_Changed, null, null),
		MainBufferUseEqualsPlus(JobMainBuffer.class, "useEqualsPlus", JobEvent.Type.MainBuffer_UseEqualsPlus_Changed, null, null),
		MainBufferX(JobMainBuffer.class, "x", null, null, JobEvent.Type.Job_Layout_Changed),
		MainBufferY(JobMainBuffer.class, "y", null, null, JobEvent.Type.Job_Layout_Changed),
		MainBufferValue(JobParameter.class, "value", JobEvent.Type.Buffer_Name_Changed, null, null),
		MasproScript(JobMasproScript.class, "value", JobEvent.Type.Maspro_Script_Changed, null, null),
		ModuleIfthnParent(JobModule.class, "parentIfthn", null, null, null),
		ModuleX(JobModule.class, "x", null, null, JobEvent.Type.Job_Layout_Changed),
		ModuleY(JobModule.class, "y", null, null, JobEvent.Type.Job_Layout_Changed),
		ModuleColor(JobModule.class, "color", null, null, null),
		/**
		 * canBeUndone reads oldValue as a Boolean for this kind.
		 */
		OccurenceEmpty(JobOccurence.class, "empty", null, null, null),
		ParameterDefaulted(JobParameter.class, "defaulted", null, JobValueEvent.Type.Defaulted_changed, null),
		ParameterValue(JobParameter.class, "value", null, JobValueEvent.Type.Content_changed, null),
		ParMenuCurrentItem(JobParMenu.class, "currentItem", null, null, null),
		PROCSValue(JobPROCSInstruction.class, "value", JobEvent.Type.PROCS_Changed, null, null),
		PseudoBufferX(JobPseudoBuffer.class, "x", null, null, JobEvent.Type.Job_Layout_Changed),
		PseudoBufferY(JobPseudoBuffer.class, "y", null, null, JobEvent.Type.Job_Layout_Changed),
		PseudoBufferValue(JobPseudoBuffer.class, "value", JobEvent.Type.Buffer_Name_Changed, null, null),
		SwitchValue(JobSwitch.class, "value", JobEvent.Type.Switch_Changed, null, null),
		UndefModuleName(JobUndefinedModule.class, "name", JobEvent.Type.Module_Name_Changed, null, null),
		ValueCorrect(JobAbstractObject.class, "correct", JobEvent.Type.Correct_Changed, JobValueEvent.Type.Correct_Changed, null),
		ValueState(JobValue.class, "state", null, JobValueEvent.Type.State_changed, null);

		/**
		 * getDeclaredField finds only fields declared by that exact class, not inherited ones, so
		 * ModuleX needs x declared in JobModule itself.
		 */
		private Field field; // Меняемое поле
		private JobEvent.Type jobEventType; // Тип события
		private JobValueEvent.Type valueEventType; // Тип события
		private JobEvent.Type collectedEventType; // Тип события, которое собирается и рассылается JOB-у после UNDO/REDO

		Type(Class<?> parentClass, String fieldName, JobEvent.Type jobEventType, JobValueEvent.Type valueEventType, JobEvent.Type collectedEventType)
		{
			try
			{
				// A null class or name leaves no field to write, as for GroupContentChanged.
				if (parentClass == null || fieldName == null)
					field = null;
				else
					field = parentClass.getDeclaredField(fieldName);
				this.jobEventType = jobEventType;
				this.valueEventType = valueEventType;
				this.collectedEventType = collectedEventType;
			}
			catch (NoSuchFieldException ex)
			{
				ex.printStackTrace();
			}
		}

		Field getField()
		{
			return field;
		}

		JobEvent.Type getJobEventType()
		{
			return jobEventType;
		}

		JobValueEvent.Type getValueEventType()
		{
			return valueEventType;
		}

		JobEvent.Type getCollectedEventType()
		{
			return collectedEventType;
		}
	}

	/**
	 * Pool shared by all instances: die pushes a finished command, create pops one to reuse.
	 */
	private static final JobCommandStack stack = new JobCommandStack();

	/**
	 * Тип замены
	 */
	private Type type;

	/**
	 * Объект, к которому применяется команда
	 */
	private JobObject jobObject;

	/**
	 * старое значение
	 */
	private Object oldValue;

	/**
	 * новое значение
	 */
	private Object newValue;


	// Берет команду из пула уничтоженных или создает новую
	public static JobUndoCommand create(Type type, JobObject obj, Object oldValue, Object newValue)
	{
		// A null from the pool means no recycled command is available, so a new one is made.
		ReplaceCommand result = (ReplaceCommand) stack.pop();
		if (result == null)
			result = new ReplaceCommand();
		result.init(type, obj, oldValue, newValue);
		return result;
	}

	/**
	 * Overwrites every field, so a recycled command keeps nothing from its earlier use.
	 */
	private void init(Type type, JobObject obj, Object oldValue, Object newValue)
	{
		this.type = type;
		this.jobObject = obj;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	@Override
	public void undo(JobCommandStack subcommands)
	{
		// Subcommands are undone before this field is restored; redo also runs subcommands first.
		if (subcommands != null)
			subcommands.undo();
		// The arguments are swapped against redo, so on undo the removed value reported in events
		// is newValue.
		setValue(oldValue, newValue);
	}

	@Override
	public void redo(JobCommandStack subcommands)
	{
		if (subcommands != null)
			subcommands.redo();
		setValue(newValue, oldValue);
	}

	@Override
	public void die()
	{
		// After this the instance may be handed out again by create and re-initialised.
		stack.push(this);
	}

	/**
	 * Установка значения
	 * @param valueToSet устанавливаемое значение
	 * @param removedValue то, что удаляется (старое значение)
	 */
	private void setValue(Object valueToSet, Object removedValue)
	{
		try
		{
			if (type.getField() != null)
			{
				// Lets the write go through even if the field is not accessible from this package.
				type.getField().setAccessible(true);
				// Field.set unboxes wrapper values for primitive fields; a value of the wrong type
				// throws IllegalArgumentException, caught below.
				type.getField().set(jobObject, valueToSet);
			}

			// Only visualizable objects attached to a job get a job event; with getJob null the
			// field still changes but no event is sent.
			if (type.getJobEventType() != null && jobObject instanceof JobVisualizable)
			{
				Job job = jobObject.getJob();
				if (job != null)
					job.getManager().sendJobEvent(new JobEvent((JobVisualizable) jobObject, type.getJobEventType(), removedValue));
			}
			// Если у редактирумего обекта есть события
			if (type.getValueEventType() != null && jobObject instanceof JobValue)
			{
				// The removed value travels in the event, so listeners can see what was replaced.
				JobValue jobValue = (JobValue) jobObject;
				jobValue.sendEvent(new JobValueEvent(jobValue, type.getValueEventType(), removedValue));
			}
			// Only the event type is handed over, with no object or value, for dispatch to the job
			// after the undo or redo.
			if (type.getCollectedEventType() != null)
				JobUndoManager.getInstance().collectEventType(type.getCollectedEventType());
		}
		catch (Exception e)
		{
			// Any exception stops the remaining steps of this call; the command is printed first
			// to identify it.
			System.err.println(this);
			e.printStackTrace();
		}
	}

	@Override
	protected boolean canBeUndone()
	{
		// oldValue is the expected "contains a value and not disabled" state. Example: oldValue
		// true, group contains a value but is DISABLED gives false, which is not true, so undo is
		// refused.
		if (type == Type.GroupContentChanged)
		{
			boolean shouldContain = (Boolean) oldValue;
			JobGroup group = (JobGroup) jobObject;
			return (group.isContainValue() && group.getState() != JobValueState.DISABLED) == shouldContain;
		}
		if (type == Type.OccurenceEmpty)
		{
			boolean shouldBeEmpty = (Boolean) oldValue;
			return ReplaceCommand.isEmpty((JobOccurence) jobObject) == shouldBeEmpty;
		}
		// For a parameter menu, oldValue's text names an item; undo is allowed only if that item
		// exists and its value is not the empty string.
		if (type == Type.ParameterValue && jobObject instanceof JobParMenu)
		{
			JobParameter jobItem = ((JobParMenu) jobObject).getItem(oldValue.toString());
			return jobItem != null && !jobItem.getValue().equals("");
		}
		return true;
	}

	@Override
	protected boolean joinCommand(JobUndoCommand command)
	{
		// Exact class comparison, so subclasses of ReplaceCommand never join.
		if (command.getClass() != ReplaceCommand.class)
			return false;

		ReplaceCommand commandToJoin = (ReplaceCommand) command;
		// Same kind and the same object by identity. Example: ModuleX on one module from 10 to 20,
		// then 20 to 35, merges into 10 to 35.
		if (type == commandToJoin.type && jobObject == commandToJoin.jobObject)
		{
			newValue = commandToJoin.newValue;
			return true;
		}
		else
			return false;
	}

	/**
	 * Empty means no child both contains a value and is not disabled; an occurrence with no
	 * children counts as empty.
	 */
	private static boolean isEmpty(JobOccurence occurence)
	{
		for (JobValue jobValue : occurence.getChildren())
			if (jobValue.isContainValue() && jobValue.getState() != JobValueState.DISABLED)
				return false;
		return true;
	}

	@Override
	public String toString()
	{
		String result = "";
		// With subcommands, the text is wrapped between "Begin " and "End command".
		if (hasSubcommands())
			result += "Begin ";
		result += "Replacement command: type = " + type + ", old = " + oldValue + ", new = " + newValue + ", obj = " + jobObject;
		if (hasSubcommands())
			result += getSubcommands().toString() + "End command";
		return result;
	}
}
