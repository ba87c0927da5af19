package ru.dorroria.xjob.job;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.dorroria.dict.Checkable;
import ru.dorroria.dict.DtDrawObject;
import ru.dorroria.dict.DtGSLCode;
import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.dict.DtParCallLoop;
import ru.dorroria.dict.DtParCheckBox;
import ru.dorroria.dict.DtParComment;
import ru.dorroria.dict.DtParLibrary;
import ru.dorroria.dict.DtParMainBuffer;
import ru.dorroria.dict.DtParSeries;
import ru.dorroria.dict.DtParValue;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.util.SymbolicValue;
import ru.dorroria.xjob.job.adapters.AdapterForParameter;
import ru.dorroria.xjob.job.relation.ArithmeticRelationMember;
import ru.dorroria.xjob.job.relation.JobArithmeticRelation;
import ru.dorroria.xjob.job.relation.JobRelation;
import ru.dorroria.xjob.job.relation.JobStateRelation;
import ru.dorroria.xjob.job.undo.JobListCommand;
import ru.dorroria.xjob.job.undo.ReplaceCommand;
import ru.telbeza.utils.Translator;

/**
 * Задание: параметр
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Parameter", namespace = "ru.dorroria.xjob.job")
public class JobParameter extends JobValue implements ArithmeticRelationMember {
	@XmlTransient
	private static final long serialVersionUID = -4723116162298434450L;

	/**
	 * Словарный параметр, на основе которого построен данный параметр
	 */
	@XmlAttribute(name = "dt", required = true)
	@XmlJavaTypeAdapter(AdapterForParameter.class)
	private DtParameter dtParameter;

	@XmlAttribute
	private String value = ""; //$NON-NLS-1$

	/*
	 * Список арифметических связей данного параметра с другими параметрами
	 */
	@XmlTransient
	private List<JobArithmeticRelation> arifmeticalRelations = new ArrayList<JobArithmeticRelation>(0);

	/**
	 * Этот параметр отменён в ходе сборки задания
	 */
	@XmlTransient
	private boolean cancelled = false;

	@XmlTransient
	private boolean defaulted = false;

	/**
	 * Пустой конструктор для JAXB
	 */
	public JobParameter() {
	}

	/**
	 * Создание параметра в задании в соответсвии со словарным параметром.
	 * Автоматически добавляется к владельцу
	 * 
	 * @param parent
	 *            Владелец параметра
	 * @param dPar
	 *            Словарный параметр
	 */
	public JobParameter(JobObject parent, DtParameter dPar) throws JobException {
		if (parent == null)
			throw new JobException(String.format(Translator.translateJobEditor("CREATE_PARAMETER_JOB_OBJECT"), dPar)); //$NON-NLS-1$
		if (dPar == null)
			throw new JobException(Translator.translateJobEditor("CREATE_PARAMETER")); //$NON-NLS-1$

		dtParameter = dPar;
		setParent(parent);
		if (parent instanceof JobOccurence)
			((JobOccurence) parent).addChild(this);
		else if (parent instanceof JobParMenu)
			((JobParMenu) parent).getItems().add(this);

		if (dPar.getDefaultGSLCode() != null) {
			int gslIndex = dPar.getCodes().indexOf(dPar.getDefaultGSLCode());
			setIndexOfGSLCode((byte) Math.max(0, gslIndex));
		}
	}

	@Override
	public JobObject getCopy() {
		JobParameter copyParam = (JobParameter) super.getCopy();
		if (copyParam == null)
			return null;
		copyParam.defaulted = defaulted;
		copyParam.value = value;
		copyParam.dtParameter = dtParameter;
		return copyParam;
	}

	@Override
	public DtDrawObject getDtObject() {
		return getDtParameter();
	}

	@Override
	public boolean addRelation(JobRelation r) {
		if (r == null)
			return false;
		if (r instanceof JobStateRelation)
			return super.addRelation(r);

		arifmeticalRelations.add((JobArithmeticRelation) r);
		storeAddCommand(JobListCommand.Type.RelInParameter, r, arifmeticalRelations.size() - 1);

		return true;
	}

	@Override
	protected void removeRelations() {
		for (int i = arifmeticalRelations.size() - 1; i >= 0; i--)
			storeRemoveCommand(JobListCommand.Type.RelInParameter, arifmeticalRelations.get(i), i);
		arifmeticalRelations.clear();
		super.removeRelations();
	}

	@Override
	public void getRelations(JobValue jobValue, List<JobRelation> global, List<JobRelation> local) {
		super.getRelations(jobValue, global, local);

		// Арифметические связи у параметров
		for (JobRelation rel : arifmeticalRelations)
			if (rel.getDtRelation().isGlobalFor(jobValue.getDtObject())) {
				if (global != null)
					global.add(rel);
			} else if (local != null)
				local.add(rel);
	}

	@Override
	public void checkViolation() throws JobViolation {
		checkViolation(true);
	}

	private void checkViolation(boolean checkRelations) throws JobViolation {
		super.checkViolation();

		// Если есть значение, то проверить
		if (isContainValue() && getState() != JobValueState.DISABLED) {
			// Проверить тип value если переменная поддерживает Checkable

			if (getDtParameter() instanceof Checkable) {
				Checkable.Result checkResult = ((Checkable) getDtParameter()).checkValue(getValue());
				if (checkResult != Checkable.Result.Everything_is_OK) // Если
																		// нашли
																		// ошибку
					throw new JobViolation(checkResult, this);
			}

			JobArithmeticRelation.Kind checkResult;

			// 2. Соотвествуют ли выполнимым арифметическим связям
			if (checkRelations && arifmeticalRelations != null && !arifmeticalRelations.isEmpty()) {
				List<JobParameter> otherMembers = new ArrayList<JobParameter>(2);
				for (JobArithmeticRelation rel : arifmeticalRelations)
					if ((checkResult = rel.getStatus(otherMembers, false)) != null)
						throw new JobViolation(checkResult, otherMembers.get(0), otherMembers.get(1));
			}

			// Вызов подпрограммы
			if (getDtParameter() instanceof DtParLibrary && !DtParameter.isAsproOperation(value)) {
				// 1. Подключена ли библиотека
				// 2. Не раньше чем были вызваны библиотеки
				DtParLibrary lib = (DtParLibrary) getDtParameter();
				String libri = lib.getLIBRI();
				boolean notDeclared = true;
				boolean tooLate = false;

				// В режиме проверки словаря постоянно клинит
				if (getJob() != null && !getJob().getDict().testMode()) {
					for (JobLibrary library : getJob().getLibraries())
						try {
							// Если номер представим и равен заданному
							byte number = Byte.parseByte(getValue());
							if (number != library.getNumber() || !library.getType().equals(libri))
								continue;

							// Дошли сюда -- номер подходит
							notDeclared = false;
							JobObject parent = library.getParent();
							if (parent instanceof JobLoop) {
								// Если в цикле, цикл должен быть перед вызовом
								JobLoop libParent = (JobLoop) parent;
								JobLoop modParent = getOwner().getLoop();
								int libLoopIndex = getJob().getLoops().indexOf(libParent);
								int modLoopIndex = getJob().getLoops().indexOf(modParent);
								if (libLoopIndex > modLoopIndex)
									// Библиотека в цикле и следует за данным
									// модулем
									tooLate = true;
								else if ((libLoopIndex == modLoopIndex)
										&& (libParent.getModules().indexOf(library) > libParent.getModules().indexOf(getOwner())))
									// Библиотека и модуль в одном цикле, и у
									// библиотеки номер модуля больше, чем у параметра
									tooLate = true;
							}

							// Если дошли сюда, то уже какая-то из двух ошибок или
							// вообще нет
							break;
						} catch (Exception e) {
						}

					if (notDeclared)
						throw new JobViolation(JobViolation.StateViolation.LIBRARY_IS_NOT_DECLARED, this);
					if (tooLate)
						throw new JobViolation(JobViolation.StateViolation.LIBRARY_IS_TOO_LATE, this);
				}
			} else if (getDtParameter() instanceof DtParCallLoop) {
				// Проверяем все вспомогательные буферы этого параметра
				checkInconsistentLoop();
			}
		}
	}

	/**
	 * Проверка, что буферы параметра вызова цикла связаны с циклом, номер
	 * которого задан значением параметра
	 * 
	 * @throws JobViolation
	 *             если связей нет или цикл не совпадает
	 */
	public void checkInconsistentLoop() throws JobViolation {
		JobBufferable buffer;
		int connected = 0;
		for (DtParAuxBuffer auxSpec : ((DtParCallLoop) getDtParameter()).getBuffers()) {
			buffer = null;
			if (auxSpec == DtParAuxBuffer.MAIN_INPUT)
				buffer = getOwner().getInput();
			else if (auxSpec == DtParAuxBuffer.MAIN_OUTPUT)
				buffer = getOwner().getOutput();
			else
				// Найдём необходимый буфер
				for (JobValue jobValue : ((JobOccurence) getParent()).getChildren())
					if (jobValue instanceof JobAuxBuffer && ((JobAuxBuffer) jobValue).getDtParameter() == auxSpec) {
						buffer = (JobAuxBuffer) jobValue;
						break;
					} else if (jobValue instanceof JobMainBuffer && ((JobMainBuffer) jobValue).getDtParameter() == auxSpec) {
						buffer = (JobMainBuffer) jobValue;
						break;
					}

			if (buffer != null) {
				List<JobBufferable> connections = buffer.getOppositeBuffers();
				connected += connections.size();

				// Проверим, что номер цикла связи равен номеру цикла, в котором
				// данный модуль.
				try {
					if (		 !connections.isEmpty()
							&& connections.get(0).getOwner().getLoop().getNumber() != Short.parseShort(value)) {
						throw new JobViolation(JobViolation.StateViolation.INVALID_LOOP, this);
					}
				} catch (NumberFormatException e) {
				}
			}
		}

		// Пока работаем с законченными заданиями, так что, если нет вообще
		// связей, то что-то пошло не так
		if (connected == 0)
			throw new JobViolation(JobViolation.StateViolation.INVALID_LOOP, this);
	}

	@Override
	public void postProcess(int step) {
		if (step == 0) {
			// Если параметр не отключен, не содержит значения и содержит пустые
			// значения
			if (getState() != JobValueState.DISABLED && !isContainValue() && !isContainEmptyCode())
				// То надо установить значение по умолчанию
				setDefaultValue();
		} else if (step == 1) {
			if (getState() == JobValueState.MANDATORY && !isContainValue()) {
				// Специфичные для некоторых словарных параметров предобработки
				if (getDtObject() instanceof DtParCheckBox) {
					// JobParameters with "Yes/No" binary choise without empty mode
					for (DtGSLCode code : getDtObject().getCodes()) {
						if (code.toString().length() == 0) {
							// Toggle Y/N while it is not marked as selection parameter
							setValue("1"); //$NON-NLS-1$
						}
					}
				}
			}
		}
	}

	/**
	 * Устанавливает значение по умолчанию, если оно не символьное
	 */
	@Override
	public void setDefaultValue() {
		String defaultValue;
		if ((Object) getDtParameter() instanceof DtParComment) {
			defaultValue = getDtParameter().getDefaultGSLCode().getValue();
			if (defaultValue == null || defaultValue.isEmpty())
				return;
		} else if (getDtParameter() instanceof DtParMainBuffer) {
			if (getDtParameter().getDefaultValue() == null || getDtParameter().getDefaultValue().trim().length() == 0)
				return;
			defaultValue = "TO REMOVE"; //$NON-NLS-1$
		} else if (getDtParameter().getDefaultValue() != null)
			defaultValue = getDtParameter().getDefaultValue();
		else
			return;

		if (!SymbolicValue.isSymbolic(defaultValue)) {
			String oldValue = getValue();
			value = defaultValue;
			setDefaulted(true);
			storeReplaceCommand(ReplaceCommand.Type.ParameterValue, oldValue, value);
			valueChanged(new JobValueEvent(this, JobValueEvent.Type.Content_changed, oldValue));
			updateCorrect(this);

			// Если параметр не отключен и значение непустое -- раскрываем
			// группы-предки, чтобы значение было видно
			if (getState() != JobValueState.DISABLED && defaultValue.trim().length() > 0)
				unfoldParentGroups();
		}
	}

	protected void setDefaulted(boolean def) {
		boolean oldDefaulted = defaulted;
		if (def == oldDefaulted)
			return;
		defaulted = def;
		valueChanged(new JobValueEvent(this, JobValueEvent.Type.Defaulted_changed, oldDefaulted));
		storeReplaceCommand(ReplaceCommand.Type.ParameterDefaulted, oldDefaulted, defaulted);
	}

	/**
	 * @return Параметр получил собственное значение по умолчанию
	 */
	@Override
	public boolean isDefaulted() {
		return defaulted;
	}

	@Override
	public void apply(JobAction action) {
		action.apply(this);
	}

	/**
	 * Раскрывает иерархию объектов вверх вплоть до первого модуля или
	 * параметра. Это сделано для того, чтобы раскрыть значение по умолчанию.
	 */
	void unfoldParentGroups() {
		// Перейдём на родителя
		for (JobObject parent = getParent(); parent != null; parent = parent.getParent()) {
			// Если родитель -- группа, раскроем её
			if (parent instanceof JobGroup)
				((JobGroup) parent).setUnfolded(true);
			// Если дошли до модуля, больше никуда не переходим
			else if (parent instanceof JobModule || parent instanceof JobParameter)
				return;
		}
	}

	@Override
	protected void valueChanged(JobValueEvent e) {
		// Значение параметра изменено -- фиксируем изменение во всех связях,
		// которым это интересно
		if (arifmeticalRelations != null)
			for (JobRelation rel : arifmeticalRelations)
				rel.memberChanged(this);
		super.valueChanged(e);
	}

	@Override
	void updateCorrect(JobObject changeCorrectObject) {
		// Изменение состояния правильности описание параметра или его связей
		boolean oldCorrect = isCorrect();
		boolean newCorrect = true;

		// Если данный параметр не пришёл по рекурсии при проверке встроенного
		// модуля
		boolean recursiveUpdate = changeCorrectObject == null || changeCorrectObject instanceof JobModule.ModuleCorrectObject;

		// 1. Проверяется не запрещённая связь
		try {
			checkViolation(false);
		} catch (JobViolation v) {
			newCorrect = false;
		}

		// Проверим связи
		if (!(changeCorrectObject instanceof JobModule.ModuleCorrectObject)) {
			if (newCorrect && arifmeticalRelations != null)
				for (JobArithmeticRelation relation : arifmeticalRelations) {
					if (!relation.isCorrect()) {
						newCorrect = false;
						break;
					}
				}

		} else {

			// Если проверка встроенного модуля -- дополнительно проверяем, что
			// все связи прошли проверку

			JobModule.ModuleCorrectObject mco = (JobModule.ModuleCorrectObject) changeCorrectObject;

			// 2 Связи проверены
			if (arifmeticalRelations != null)
				for (JobArithmeticRelation relation : arifmeticalRelations) {
					if (!mco.isRelationChecked(relation)) {
						// Если ещё не проверялась
						relation.getStatus(null, false);
						mco.setRelationChecked(relation);
					}

					// Все проверенные связи -- правильные
					if (!relation.isCorrect()) {
						newCorrect = false;
					}
				}

			setCorrect(newCorrect);
		}

		setCorrect(newCorrect);

		// Обновляем цикл, если это вспомогательный буфер
		if (this instanceof JobAuxBuffer && ((JobAuxBuffer) this).isSetPostProcessingLoop())
			((JobAuxBuffer) this).getPostProcessingLoop().updateCorrect(changeCorrectObject);

		// Если данный параметр пришёл не из рекурсии и изменилось состояние его
		// правильности -- сообщаем владельцу
		if (!recursiveUpdate && oldCorrect != isCorrect() && getParent() instanceof JobAbstractObject)
			// Если изменился, то проверяем родительский модуль
			((JobAbstractObject) getParent()).updateCorrect(this);
	}

	/**
	 * @param members
	 *            Если параметр -- номерной, то он туда добавляется
	 */
	@Override
	public void addMyselfTo(Set<JobParameter> members) {
		if (getDtParameter() instanceof DtParValue)
			// Если это значимый параметр и не отключен
			if (getState() != JobValueState.DISABLED && isContainValue())
				members.add(this);
	}

	/**
	 * Используется для обработки и отображения связанных арифметических связей
	 */
	public void arithmeticRelationChangedCorrect(JobArithmeticRelation relation) {
		if (relation.isCorrect())
			updateCorrect(this);
		else if (isCorrect()) {
			setCorrect(false);
			if (getParent() instanceof JobAbstractObject)
				// Если изменился, то проверяем родительский модуль
				((JobAbstractObject) getParent()).updateCorrect(this);
		}
	}

	public boolean isLibrariesContained(ArrayList<JobDefinedLibrary> libraries) {
		if (dtParameter instanceof DtParLibrary) {
			for (JobDefinedLibrary jdLib : libraries) {
				try {
					if (jdLib.getType().equals(((DtParLibrary) dtParameter).getLIBRI()) && (jdLib.getNumber() == Byte.parseByte(value))) {
						return true;
					}
				} catch (NumberFormatException e) {
				}
			}
		}
		return false;
	}

	// ======================================================================
	// = Get = Set =
	// ======================================================================

	public DtParameter getDtParameter() {
		return dtParameter;
	}

	public boolean isSeries() {
		return (Object) dtParameter instanceof DtParSeries;
	}

	public String getValue() {
		return value;
	}

	@Override
	public DtGSLCode getDtGSLCode() {
		return dtParameter.getCodes().get(getIndexOfGSLCode());
	}

	/**
	 * Change parameter value and update job model
	 * 
	 * @param value
	 *            Wanted new value
	 */
	public void setValue(String value) {
		setValue(value, ReplaceCommand.Type.ParameterValue);
	}

	/**
	 * Force setting parameter of decoded value
	 * 
	 * @param value
	 *            Wanted new value
	 */
	public void forceValue(String value) {
		forceValue(value, ReplaceCommand.Type.ParameterValue);
	}

	/**
	 * Force setting parameter of decoded default value
	 * 
	 * @param value
	 *            Wanted new value
	 */
	public void forceDefaultValue(String value) {
		forceDefaultValue(value, ReplaceCommand.Type.ParameterValue);
	}

	final void setValue(String value, ReplaceCommand.Type replaceType) {
		if (getValue().equals(value) && (isContainValue() || !SymbolicValue.isSymbolic(getDtParameter().getDefaultValue())))
			return;

		String oldValue = getValue();

		transaction(JobTransaction.Status.Start);

		this.value = value;
		setDefaulted(false);

		storeReplaceCommand(replaceType, oldValue, value);
		valueChanged(new JobValueEvent(this, JobValueEvent.Type.Content_changed, oldValue));
		updateCorrect(this);

		try {
			getJob().getModel().setModified(getJob(), true);
		} catch (Exception e) {
			// If it is not in model yet
		}

		transaction(JobTransaction.Status.Finish);
	}

	final void forceValue(String value, ReplaceCommand.Type replaceType) {
		String oldValue = getValue();

		this.value = value;
		setDefaulted(false);

		storeReplaceCommand(replaceType, oldValue, value);
		valueChanged(new JobValueEvent(this, JobValueEvent.Type.Content_changed, oldValue));
		updateCorrect(this);
	}

	final void forceDefaultValue(String value, ReplaceCommand.Type replaceType) {
		String oldValue = getValue();

		this.value = value;
		setDefaulted(true);

		storeReplaceCommand(replaceType, oldValue, value);
		valueChanged(new JobValueEvent(this, JobValueEvent.Type.Content_changed, oldValue));
		updateCorrect(this);
	}

	// === Values functionals ===

	@Override
	public boolean isFull() {
		if ((Object) getDtParameter() instanceof DtParComment) {
			DtGSLCode cod = getDtParameter().getDefaultGSLCode();
			return cod.isEmpty();
		}

		return getValue() != null && getValue().length() > 0;
	}

	@Override
	public boolean isContainValue() {
		// На стадии считывания заданий необходимо учитывать комментарии в теле
		// группы
		return getValue() != null && getValue().length() > 0
				&& (!((Object) getDtObject() instanceof DtParComment) || ((JobGroup) getParent().getParent()).isContainValue());
	}

	@Override
	public boolean isContainEmptyCode() {
		for (DtGSLCode code : getDtObject().getCodes())
			if ((code.getValue().length() == 0) && (code.getCol910() == null || code.getCol910().length() == 0)
					&& (code.getCol1213() == null || code.getCol1213().length() == 0))
				return true;
		return false;
	}

	// === Codes decoding functionals ===

	@Override
	public boolean decode(JobGSLValue cod, LinkedHashMap<JobParameter, Integer> stack, String parentLimiter, JobDecodedValue.StarterOfDecoding starter) {
		// Указанный в задании стартер не любой или это не этот стартер
		if (starter != null && starter.jp != null)
			return false;

		int len = cod.getParametersCode().length();
		DtParameter.ValueOfIndexedCode val = getDtParameter().matches(cod.getOptionCode(), cod.getSecondOptionCode(), cod.getParametersCode(), parentLimiter);
		if (val != null) {
			setIndexOfGSLCode(val.getIndex());
			setValue(val.getValue());
			stack.put(this, len);
		}

		return val != null;
	}

	@Override
	public void rollbackDecoding(JobGSLValue cod, LinkedHashMap<JobParameter, Integer> stack, boolean cancelForever, boolean parentRollback) {
		cod.add(0, this.getJobGSLValue());
		setValue(""); //$NON-NLS-1$
		cancelled = cancelForever;
		stack.remove(this);
		super.rollbackDecoding(cod, stack, cancelForever, parentRollback);
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Disable cancell status of parameter
	 */
	@Override
	public void unCancel() {
		this.cancelled = false;
	}

	@Override
	public JobGSLValue getJobGSLValue() {
		if (isContainValue())
			return new JobGSLValue(getDtParameter().getCodes().get(getIndexOfGSLCode()), getValue(), false);
		return null;
	}

	@Override
	public String toString() {
		return (getDtParameter().getName().length() == 0 ? "\\" + getDtParameter().getDefaultGSLCode().getValue() + "\\" : //$NON-NLS-1$ //$NON-NLS-2$
				getDtParameter().getName()) + " = \"" + getValue() + "\""; //$NON-NLS-1$ //$NON-NLS-2$
	}

	// === XJJ export ===

	@Override
	@Deprecated
	protected void writeToXJJ(BufferedWriter xjj, String xjjFileName) throws IOException {
		String value = isContainValue() ? getValue() : ""; //$NON-NLS-1$

		// TODO: перенести отсюда в DtVkParValue
		// Обработка некоторых типов параметров
		if (getDtParameter() instanceof DtParLibrary && getDtParameter() instanceof DtParCallLoop) {
			if (value.length() > 0)
				// Для вызова модуля в цикле вообще или не писать параметр, или
				// писать с единицей
				value = "1"; //$NON-NLS-1$
		} else if (getDtParameter() instanceof DtParValue) {
			if (value.length() > 0) {
				DtParValue pv = (DtParValue) getDtParameter();
				if (pv.getType() != DtParValue.ValueType.FLOAT)
					value = Integer.toString((int) (Float.parseFloat(value)));
			}
		}

		value = value.replaceAll("\"", "\\\\\""); // replace " to \" //$NON-NLS-1$ //$NON-NLS-2$

		if (value.length() > 0 && getState() == JobValueState.DISABLED)
			System.err.println(getDtParameter().getName() + " = " + getValue() + " but DISABLED"); //$NON-NLS-1$ //$NON-NLS-2$

		xjj.write("P " //$NON-NLS-1$
				+ getDtParameter().getId().substring(getDtParameter().getId().lastIndexOf(".") + 1) //$NON-NLS-1$
				+ " 0 \"" + value + "\"\n"); //$NON-NLS-1$
	}

	@Override
	@Deprecated
	protected String printStates(String offset) {
		return offset + "Param(" + getDtParameter().getName() + ")\tfull(" + isFull() + ")\tstate(" + getState() + ")" + " : " + getValue() + "\n";
	}
}
