package ru.dorroria.xjob.job.relation;

import java.util.ArrayList;
import java.util.List;

import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.undo.JobCommandStack;
import ru.dorroria.xjob.job.undo.JobUndoCommand;
import ru.dorroria.xjob.job.undo.JobUndoManager;

/**
 * Базовый объект правила - арифметической зависимости статей заданий.
 * Экземпляры создаются фабричным методом newInstance.
 * @see JobRelation
 *
 */
public abstract class JobArithmeticRelation extends JobRelation {
	/**
	 * Виды арифметических зависимостей.
	 * ALL_DIFFERENT проверяет неравенство значений всех переданных параметров.
	 * OCC_GREATER, OCC_GREATER_OR_EQUAL, OCC_LOWER, OCC_LOWER_OR_EQUAL проверяют последовательность значений
	 * параметра в соответствии с порядком конвертов (JobOccurence) в группе (JobGroup).
	 */
	public enum Kind {
		OCC_GREATER, OCC_GREATER_OR_EQUAL, OCC_LOWER, OCC_LOWER_OR_EQUAL,
		GREATER, GREATER_OR_EQUAL, EQUAL, MULTI, ALL_DIFFERENT
	}
	
/**
 * Метод фабрики.
 * @param type желаемая арифметическая зависимость
 * @param values параметры-статьи заданий, на которых производится проверка
 * @return созданное правило
 */

	static JobArithmeticRelation newInstance(Kind type, List<ArithmeticRelationMember> values) {
		JobArithmeticRelation r = null;
		switch(type) {
		case OCC_GREATER:
			r = new ArithmeticOccurences(values, Kind.OCC_GREATER);
			break;
		case OCC_GREATER_OR_EQUAL:
			r = new ArithmeticOccurences(values, Kind.OCC_GREATER_OR_EQUAL);
			break;
		case OCC_LOWER:
			r = new ArithmeticOccurences(values, Kind.OCC_LOWER);
			break;
		case OCC_LOWER_OR_EQUAL:
			r = new ArithmeticOccurences(values, Kind.OCC_LOWER_OR_EQUAL);
			break;
		case GREATER:
			r = new TwoMembersArithmeticRelation(values, Kind.GREATER);
			break;
		case GREATER_OR_EQUAL:
			r = new TwoMembersArithmeticRelation(values, Kind.GREATER_OR_EQUAL);
			break;
		case EQUAL:
			r = new TwoMembersArithmeticRelation(values, Kind.EQUAL);
			break;
		case MULTI:
			r = new TwoMembersArithmeticRelation(values, Kind.MULTI);
			break;
		case ALL_DIFFERENT:
			r = new AllDifference(values, Kind.ALL_DIFFERENT);
			break;
		default:
			break;
		}
		return r;
	}

	private boolean correct = true;
	//	Параметры, в которых при последней проверке обнаружена ошибка
	protected List<JobParameter> lastResults = new ArrayList<JobParameter>(2);
	protected final Kind type;

	protected JobArithmeticRelation(Kind type) {
		this.type = type;
	}

	/**
	 * Проверяет состояние корректности значений статей правила
	 * @return true, если значения участвующих в правиле статей не содержат ошибки
	 */
	public boolean isCorrect() {
		return correct;
	}

/**
 * Служебный метод установки значения состояния корректности статей. Если новое состояние не отличается
 * от текущего, то метод ничего не делает. Автоматически создаёт и передаёт в стек отката операций
 * команду ChangeCorrectCommand для последующей отмены.
 * @param value устанавливаемое значение для корректности значений
 */
	void setCorrect(boolean value) {
		if(value == isCorrect()) {
			return;
		}
		correct = value;
		JobUndoManager.getInstance().addCommand(new ChangeCorrectCommand());
	}

	/**
	 * Обработчик изменения статьи-аргумента: перепроверяет правило с оповещением статей.
	 * @param changedMember не используется
	 */
	@Override
	public void memberChanged(RelationMember changedMember) {
		getStatus(null, true);
	}

/**
 * Проверка параметров правила.
 * @param members если не null и найдена ошибка, список очищается и заполняется ошибочными статьями
 * @param notifyMembers при true статьи оповещаются об изменении корректности
 * @return null, если ошибок нет, иначе значение поля type
 */
	public Kind getStatus(List<JobParameter> members, boolean notifyMembers) {
		lastResults.clear();
		checkMembers();
		if(!lastResults.isEmpty()) {
			setCorrect(false);
			if(notifyMembers) {
				JobParameter[] wrongParams = new JobParameter[lastResults.size()];
				lastResults.toArray(wrongParams);
				for(JobParameter param : wrongParams) {
					param.arithmeticRelationChangedCorrect(this);
				}
			}
			if(members != null) {
				members.clear();
				members.addAll(lastResults);
			}
			return type;
		} else
		if(!isCorrect()) {
			setCorrect(true);
			if(notifyMembers) {
				notifyAllAboutCorrectChanged();
			}
		}
		return null;
	}
	
//	Проверяет значения статей и заносит ошибочные в lastResults
	abstract void checkMembers();
	
//	Пустая реализация по умолчанию
	void setCorrect(JobParameter param, boolean value) {}
	
	abstract void notifyAllAboutCorrectChanged();




//	Команда отката изменения признака корректности
	class ChangeCorrectCommand extends JobUndoCommand {

		@Override
		public void undo(JobCommandStack subcommands) {
			correct = !correct;
		}

		@Override
		public void redo(JobCommandStack subcommands) {
			correct = !correct;
		}

		@Override
		public void die() {}

		@Override
		public String toString() {
			return "ChangeCorrectCommand in relation";
		}
	}

}
