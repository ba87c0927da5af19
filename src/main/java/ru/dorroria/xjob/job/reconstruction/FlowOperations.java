package ru.dorroria.xjob.job.reconstruction;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.dorroria.dict.DtModule;
import ru.dorroria.dict.DtOption;
import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.dict.DtPatch;
import ru.dorroria.util.DictionariesManager;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobAction;
import ru.dorroria.xjob.job.JobAuxBuffer;
import ru.dorroria.xjob.job.JobBufferIterator;
import ru.dorroria.xjob.job.JobBufferable;
import ru.dorroria.xjob.job.JobCommentBox;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.JobIfthnIterator;
import ru.dorroria.xjob.job.JobIfthnModule;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobMainBuffer;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobParCallLoop;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobPatch;
import ru.dorroria.xjob.job.JobPatchList;
import ru.dorroria.xjob.job.JobUndefinedModule;
import ru.dorroria.xjob.job.JobUtilities;
import ru.dorroria.xjob.job.JobValueState;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.main.Xjob;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;
import ru.telbeza.utils.Translator;

public class FlowOperations {
	public static JobModule insertModule(Job job, DtModule dtModule, JobBufferable connectBuffer, boolean doubleConnect,
			int x, int y, boolean leftDisplace) {
		// Creation and first placement run under this job's undo lock. The flag records whether
		// the lock is still held, so the catch block releases it exactly once.
		JobUndoManager.getInstance().lock(job);
		boolean lock = true;
		try {
			// создаем недоделанный модуль
			JobModule newModule = JobModule.create(dtModule, null, true);

			// задаем расположение модуля и его буферов
			newModule.setX(x);
			newModule.setY(y);
			newModule.getInput().setX(x);
			newModule.getInput().setY(y - 1);
			newModule.getOutput().setX(x);
			newModule.getOutput().setY(y);
			// The main input sits one row above the module and the main output on its row.
			// Auxiliary inputs fill columns x+1, x+2… on row y-1, and outputs the same columns on
			// row y. A module at (5,3) with two auxiliary inputs and one output gets inputs (6,2)
			// and (7,2) and output (6,3).
			int inCount = 0;
			int outCount = 0;
			for (JobAuxBuffer auxBuffer : newModule.getAuxiliaryBuffers()) {
				if (auxBuffer.getType() == DtParAuxBuffer.BufferType.INPUT) {
					inCount++;
					auxBuffer.setX(x + inCount);
					auxBuffer.setY(y - 1);
				} else {
					outCount++;
					auxBuffer.setX(x + outCount);
					auxBuffer.setY(y);
				}
			}
			JobUndoManager.getInstance().unlock(job);
			lock = false;
			// подвешиваем новый модуль на основной цикл
			ArrayList<JobModule> modules = new ArrayList<JobModule>(1);
			modules.add(newModule);
			insertModules(job, modules, null, newModule.getInput(), newModule.getOutput(), connectBuffer, doubleConnect);

			ArrayList<JobObject> shadyObjects = new ArrayList<JobObject>();
			shadyObjects.add(newModule);
			shadyObjects.addAll(newModule.getAuxiliaryBuffers());
			// ставим на нужное место
			FlowLayoutManager.getInstance().validateFlow(job, shadyObjects, newModule, leftDisplace);
			return newModule;
		} catch (JobException jobExc) {
			if (lock) {
				JobUndoManager.getInstance().unlock(job);
			}
			// Failure is reported on stderr and signalled by a null result.
			System.err.println(jobExc.getMessage());
			return null;
		}
	}

	public static JobIfthnModule insertIfthnBlock(Job job, DtModule dtModule, JobBufferable connectBuffer,
			boolean doubleConnect, int x, int y, boolean leftDisplace) {
		JobUndoManager.getInstance().lock(job);
		boolean lock = true;
		try {
			// создаем модуль IFTHN
			JobIfthnModule ifThn = (JobIfthnModule) JobModule.create(dtModule, null, true);
			// создаем модуль ENDIF
			JobModule endif = JobModule.create(job.getDict(), "ENDIF", null, true);
			// удаляем второй вспомогательный выход
			JobBufferable auxInput = (JobBufferable) endif.getGroups().get(0).getOccurences().get(0).getChildren().get(0);
			auxInput.setValue("TO REMOVE");
			ifThn.setEndifModule(endif);
			// соединяем выход модуля с входом ENDIF
			JobUtilities.connectBuffers(ifThn.getOutput(), endif.getInput());
			// соединяем общий выход с вспомогательным входом ENDIF
			JobUtilities.connectBuffers(ifThn.getPseudoBuffer(), (JobBufferable) endif.getAuxiliaryBuffers().get(0));
			// задаем расположение модулей и их буферов
			ifThn.setX(x);
			// IFTHN goes on row y and ENDIF on row y+1. The IFTHN output and ENDIF input share row
			// y, and the pseudo buffer and ENDIF auxiliary input share column x+1 on that row.
			ifThn.setY(y);
			ifThn.getInput().setX(x);
			ifThn.getInput().setY(y - 1);
			ifThn.getOutput().setX(x);
			ifThn.getOutput().setY(y);
			// вспомогательный общий выход
			ifThn.getPseudoBuffer().setX(x + 1);
			ifThn.getPseudoBuffer().setY(y);
			endif.setX(x);
			endif.setY(y + 1);
			endif.getInput().setX(x);
			endif.getInput().setY(y);
			endif.getOutput().setX(x);
			endif.getOutput().setY(y + 1);
			// вспомогательный вход
			auxInput.setX(x + 1);
			auxInput.setY(y);

			JobUndoManager.getInstance().unlock(job);
			lock = false;

			// вставляем новый блок
			ArrayList<JobModule> modules = new ArrayList<JobModule>();
			modules.add(ifThn);
			// Only IFTHN is listed; the block is bounded by the IFTHN input and the ENDIF output.
			insertModules(job, modules, null, ifThn.getInput(), endif.getOutput(), connectBuffer, doubleConnect);

			List<JobObject> shadyObjects = new ArrayList<JobObject>();
			shadyObjects.add(ifThn);
			shadyObjects.add(auxInput);
			shadyObjects.add(endif);

			FlowLayoutManager.getInstance().validateFlow(job, shadyObjects, ifThn, leftDisplace);

			return ifThn;
		} catch (JobException jobExc) {
			if (lock) {
				JobUndoManager.getInstance().unlock(job);
			}
			System.err.println(jobExc.getMessage());
			return null;
		}
	}

	public static void insertInstruction(Job job, JobInstruction instr, int index) {
		if (instr instanceof JobPatch) {
			DtPatch dtPatch = ((JobPatch) instr).getDtPatch();
			if (dtPatch == null) {
				job.addInstruction(index, instr);
			} else {
				// Locations are captured before addInstruction, while the loops still hold the
				// modules being replaced.
				List<ModuleLocationData> removedModules = getPatchedModules(job, dtPatch);

				// переводим модель джоба в режим запрета обновления диаграммы данных
				boolean oldLock = job.getManager().getLock();
				// The previous lock value is restored rather than cleared, so this call may run
				// inside an outer lock.
				job.getManager().setLock(true);

				job.addInstruction(index, instr);

				processModulesReplaced(job, removedModules);

				// снимаем наложенную ранее блокировку
				job.getManager().setLock(oldLock);
			}
		} else {
			job.addInstruction(index, instr);
		}
	}

	public static void removeInstruction(Job job, JobInstruction instr) {
		if (instr.getParent() == null && !job.getInstructions().contains(instr)) {
			// инструкции нет в джобе
			return;
		}

		if (instr instanceof JobPatch) {
			DtPatch dtPatch = ((JobPatch) instr).getDtPatch();

			if (instr.getParent() instanceof JobPatchList) {
				// Это патч из PatchList-а
				JobPatchList jobpatchList = (JobPatchList) instr.getParent();
				removePatchFromPatchList(jobpatchList, (JobPatch) instr);

			} else { // Это  обычный патч
				if (dtPatch == null) {
					job.removeInstruction(instr);
				} else {
					List<ModuleLocationData> removedModules = getPatchedModules(job, dtPatch);

					// переводим модель джоба в режим запрета обновления диаграммы
					// данных
					boolean oldLock = job.getManager().getLock();
					job.getManager().setLock(true);

					job.removeInstruction(instr);
					processModulesReplaced(job, removedModules);

					// снимаем наложенную ранее блокировку
					job.getManager().setLock(oldLock);
				}
			}
		} else {
			job.removeInstruction(instr);
		}
	}

	public static void selectInstruction(Job job, JobInstruction instr) {
		if (!job.getInstructions().contains(instr)) {
			// инструкции нет в джобе
			return;
		}
		Collection<JobInstruction> newSelectedInstrs = new ArrayList<JobInstruction>(1);
		newSelectedInstrs.add(instr);
		job.setSelectedModules(newSelectedInstrs);
		if (!newSelectedInstrs.isEmpty()) {
			Xjob xjob = Xjob.getXjob(job);
			if (xjob != null && xjob.getHelpView(job) != null) {
				xjob.getHelpView(job).viewHelp(instr);
			}
		}
	}

	public static void clearSelection(Job job) {
		if (job != null) {
			job.setSelectedModules(new ArrayList<JobInstruction>());
		}
	}

	public static void switchBuffer(JobAuxBuffer buffer, boolean value) {
		JobModule module = buffer.getOwner();

		// В тестовом режиме буферы просто нумеруются
		if (module == null || module.getJob() == null || module.getJob().getDict() == null
				|| module.getJob().getDict().testMode()) {
			if (value) {
				buffer.setValue("01");
			} else {
				buffer.setValue("");
			}
			if (module == null) {
				return;
			}
			// In test mode every auxiliary buffer holding a value is renumbered in visiting order:
			// "01"…"09", "10", "11".
			module.apply(new JobAction() {
				private char ch1 = '0';
				private char ch2 = '1';

				@Override
				public void apply(JobObject object) {
					if (object instanceof JobAuxBuffer) {
						JobParameter buffer = (JobParameter) object;
						if (buffer.getValue() != null && buffer.getValue().trim().length() != 0
								&& buffer.isContainValue()) {
							buffer.setValue(ch1 + Character.toString(ch2));
							if (ch2 != '9') {
								ch2++;
							} else {
								ch1++;
								ch2 = '0';
							}
						}
					}
				}
			});
			return;
		}

		Job job = module.getJob();

		// переводим модель джоба в режим запрета обновления диаграммы данных
		boolean oldLock = job.getManager().getLock();
		job.getManager().setLock(true);

		List<JobObject> shadyObjects = new ArrayList<JobObject>();
		// Если удаляем вспомогательный буфер, сохраним объекты до удаления
		for (JobBufferable opstBuffer : buffer.getOppositeBuffers()) {
			shadyObjects.add(opstBuffer.getOwner());
		}
		if (!value) {
			buffer.setValue("");
		} else {
			buffer.setValue("TO REMOVE");
			shadyObjects.add(buffer);
		}

		JobReconstructor.getInstance().reconstruct(job);

		if (!shadyObjects.isEmpty()) {
			// Выравниваем обновления
			FlowLayoutManager.getInstance().validateFlow(job, shadyObjects, null);
		}
		// снимаем наложенную ранее блокировку
		job.getManager().setLock(oldLock);
	}

	public static void switchMainBuffer(JobBufferable buffer, boolean value) {
		JobModule module = buffer.getOwner();

		// Обработка на тестовом приложении
		if (module == null || module.getJob() == null || module.getJob().getDict() == null
				|| module.getJob().getDict().testMode()) {
			if (value) {
				buffer.setValue("AA");
			} else {
				buffer.setValue("");
			}
			if (module == null) {
				return;
			}
			// Main buffers holding a value are renamed in visiting order: "AA"…"AZ", "BA".
			module.apply(new JobAction() {
				private char ch1 = 'A';
				private char ch2 = 'A';

				@Override
				public void apply(JobObject object) {
					if (object instanceof JobMainBuffer) {
						JobParameter buffer = (JobParameter) object;
						if (buffer.getValue() != null && buffer.getValue().trim().length() != 0
								&& buffer.isContainValue()) {
							buffer.setValue(ch1 + Character.toString(ch2));
							if (ch2 != 'Z') {
								ch2++;
							} else {
								ch1++;
								ch2 = 'A';
							}
						}
					}
				}
			});
			return;
		}

		Job job = module.getJob();

		// переводим модель джоба в режим запрета обновления диаграммы данных
		boolean oldLock = job.getManager().getLock();
		job.getManager().setLock(true);

		// Which buffer getInput or getOutput returns depends on buffer values, so it is read
		// before and after the change. A different result means the main role has moved to another
		// buffer.
		JobMainBuffer oldMainBuf = buffer.getType() == DtParAuxBuffer.BufferType.INPUT ? module.getInput()
				: module.getOutput();
		// Сохраняем старое значение основного буфера
		String oldMainBufValue = oldMainBuf.getValue();
		// Удаляем выделенный
		if (value) {
			buffer.setValue("TO REMOVE");
		} else {
			buffer.setValue("");
		}
		// Определяем новый основной буфер
		JobMainBuffer newMainBuf = buffer.getType() == DtParAuxBuffer.BufferType.INPUT ? module.getInput()
				: module.getOutput();
		// Если это новый основной буфер, переносим в него данные старого основного буфера
		if (oldMainBuf != newMainBuf) {
			newMainBuf.setValue(oldMainBufValue);
			newMainBuf.setX(oldMainBuf.getX());
			newMainBuf.setY(oldMainBuf.getY());
			// Переносим связи на новый основной и удаляем их со старого
			for (JobBufferable opBuf : new ArrayList<JobBufferable>(oldMainBuf.getOppositeBuffers())) {
				JobUtilities.connectBuffers(newMainBuf, opBuf);
				JobUtilities.disconnectBuffers(oldMainBuf, opBuf);
			}
		}
		// снимаем наложенную ранее блокировку
		job.getManager().setLock(oldLock);
	}

	public static void switchCallLoop(JobParCallLoop callLoop, boolean value) {
		JobModule module = callLoop.getOwner();

		// Обработка на тестовом приложении
		if (module == null || module.getJob() == null || module.getJob().getDict() == null
				|| module.getJob().getDict().testMode()) {
			if (value) {
				callLoop.setValue("0");
			} else {
				callLoop.setValue("");
			}
			return;
		}

		Job job = module.getJob();

		// переводим модель джоба в режим запрета обновления диаграммы данных
		boolean oldLock = job.getManager().getLock();
		job.getManager().setLock(true);
		if (value) {
			callLoop.setValue("0");
		} else {
			callLoop.setValue("");
		}

		JobReconstructor.getInstance().reconstruct(job);

		// снимаем наложенную ранее блокировку
		job.getManager().setLock(oldLock);
	}

	public static boolean changeOption(JobModule module, String optionName) {
		// Ищем опции нужной по имени
		DtOption dtOption = null;
		for (DtOption option : module.getDtModule().getOptions()) {
			if (option.getName().equals(optionName)) {
				dtOption = option;
				break;
			}
		}
		if (dtOption == null) {
			return false;
		}
		// An option already in use counts as success, with no changes made.
		if (module.getDtOption() == dtOption) {
			return true;
		}

		Job job = module.getJob();

		// переводим модель джоба в режим запрета обновления диаграммы данных
		boolean oldLock = job.getManager().getLock();
		job.getManager().setLock(true);

		// Переносим сохраненное значение или значение по умолчанию в зависимости от настроек
		boolean isPreserveParameters = false;
		// PreserveParameters counts as true when the job has no model, and false when the model
		// lacks the property.
		if (job.getModel() == null) {
			isPreserveParameters = true;
		} else {
			if (job.getModel().getProperty(XjobPropertyType.PreserveParameters) != null) {
				isPreserveParameters = (Boolean) job.getModel().getProperty(XjobPropertyType.PreserveParameters);
			}
		}
		module.setDtOption(dtOption, true, isPreserveParameters);

		// Reconstruction and layout run only for a module directly on a main loop.
		if (module.getParent() instanceof JobLoop) {

			JobReconstructor.getInstance().reconstruct(job);

			List<JobObject> shadyObjects = new ArrayList<JobObject>(module.getAuxiliaryBuffers());
			if (!shadyObjects.isEmpty()) {
				// Выравниваем обновления
				FlowLayoutManager.getInstance().validateFlow(job, shadyObjects, module);
			}
		}

		// снимаем наложенную ранее блокировку
		job.getManager().setLock(oldLock);
		return true;
	}

	public static boolean replaceModule(JobModule oldModule, String newModuleName, String optionName) {
		if (oldModule.getName().equals(newModuleName)) {
			return true;
		}
		Job job = oldModule.getJob();

		// ищем в словаре соответствующий модуль
		DtModule dtModule = job.getDict().getModule(ModuleNaming.getOriginalName(newModuleName, job.getDict()));
		// An unknown name of exactly five characters replacing an undefined module is just a
		// rename. Other unknown names still go to JobModule.create.
		if (dtModule == null) {
			if (newModuleName.length() != 5) {
				// Некорректное имя для неопределенного модуля
				return false;
			} else {
				if (oldModule instanceof JobUndefinedModule) {
					// Это замена неопределенного на неопределенный, просто переименуем его
					((JobUndefinedModule) oldModule).setName(newModuleName);
					return true;
				}
			}
		}
		if (JobUtilities.isCompoundIfthn(oldModule) && !JobUtilities.isIFTHN(newModuleName)) {
			// Неправомерная замена, надо удалять ENDIF
			return false;
		}

		DtOption dtOption = null;
		if (dtModule != null && optionName != null) {
			// Ищем опцию требуемую
			for (DtOption option : dtModule.getOptions()) {
				if (option.getName().equals(optionName)) {
					dtOption = option;
					break;
				}
			}
		}

		// создаем модуль
		JobModule newModule;
		// The module is created before the lock is set, so a failure returns without touching it.
		try {
			newModule = JobModule.create(job.getDict(), ModuleNaming.getOriginalName(newModuleName, job.getDict()),
					dtOption, true);
		} catch (JobException exc) {
			System.err.println("Cannot replace module: " + exc.getMessage()); //$NON-NLS-1$
			return false;
		}

		// переводим модель джоба в режим запрета обновления диаграммы данных
		boolean oldLock = job.getManager().getLock();
		job.getManager().setLock(true);

		// заменяем модуль
		JobLoop loop = (JobLoop) oldModule.getParent();
		loop.replaceModule(oldModule, newModule);

		// обрабатываем результаты изменения
		processModuleReplaced(oldModule, newModule);

		// снимаем наложенную ранее блокировку
		job.getManager().setLock(oldLock);

		return true;
	}

	/**
	 * initModules is modified through validateIfthnInclusion, so more copies may be returned than
	 * modules passed.
	 */
	public static List<JobModule> duplicateModules(List<JobModule> initModules) {
		validateIfthnInclusion(initModules);

		if (initModules.isEmpty()) {
			return Collections.emptyList();
		}

		// блокировка единого хода данных
		Float locker = (float) Math.random();
		JobUndoManager.getInstance().lock(locker);

		// 1. создаем копии модулей и устанавливаем сопоставление с исходным состоянием
		List<JobModule> copyModules = new ArrayList<JobModule>(initModules.size());
		Map<JobModule, JobModule> modulesMap = new HashMap<JobModule, JobModule>();
		for (JobModule initModule : initModules) {
			JobModule copyModule = (JobModule) initModule.getCopy();
			copyModule.setNode(null);
			copyModules.add(copyModule);
			modulesMap.put(initModule, copyModule);
		}
		// 2. дублируем связи между создаваемыми модулями
		for (JobModule initModule : initModules) {
			JobModule copyModule = modulesMap.get(initModule);

			// для блоков IFTHN переносим ссылки на ENDIF и ELSE
			if (JobUtilities.isCompoundIfthn(initModule)) {
				JobIfthnModule initIfthn = (JobIfthnModule) initModule;
				JobIfthnModule copyIfthn = (JobIfthnModule) copyModule;
				copyIfthn.setEndifModule(modulesMap.get(initIfthn.getEndifModule()));
				if (initIfthn.getElseModule() != null) {
					copyIfthn.setElseModule(modulesMap.get(initIfthn.getElseModule()));
				}
			}

			// обходим буферы дублированного модуля
			JobBufferIterator bi = new JobBufferIterator(copyModule);
			for (JobBufferable copyBfr = bi.next(); copyBfr != null; copyBfr = bi.next()) {
				// ищем соответствующий исходному модулю буфер
				JobBufferable initBfr = getSameBuffer(copyBfr, initModule);

				// если нашли соответствующий буфер, обходим его оппозитов
				if (initBfr != null) {
					for (JobBufferable initOpst : initBfr.getOppositeBuffers()) {
						JobModule initOwner = initOpst.getOwner();

						// если владелец оппозита принадлежит числу дублированных модулей,
						// дублируем связь
						JobModule copyOwner = modulesMap.get(initOwner);
						if (copyOwner == null) {
							continue;
						}

						// ищем соответствующий текущему оппоситу на исходном
						// модуле в дублированном модуле
						JobBufferable copyOpst = getSameBuffer(initOpst, copyOwner);

						// соединяем буферы дублированных модулей так же, как
						// эквивалентные буферы оригинальных модулей
						JobUtilities.connectBuffers(copyBfr, copyOpst);
					}
				}
			}
		}
		// 3. если у дублированных модулей были блоки IFTHN, воссоздаем их
		for (JobModule initModule : initModules) {
			// интересуют только дети IFTHN
			JobIfthnModule childOfParent = null;
			// ELSE and ENDIF are skipped here; they were tied to their copied IFTHN in step 2.
			if (initModule.getIfthnParent() == null || initModule.getName().equals("ELSE")
					|| initModule.getName().equals("ENDIF")) {
				continue;
			}
			// находим ближайшего к текущему предка, входящего в перечень дублированных
			JobIfthnModule initParentIfthn;
			// childOfParent ends as the uncopied ancestor just below the nearest copied one, and
			// its branch decides the copy's branch. Example: A sits in the ELSE of I2, I2 in the
			// IF of I1, and only I1 and A are copied. The copy of A then goes into the IF branch
			// of the copy of I1.
			for (initParentIfthn = initModule.getIfthnParent(); initParentIfthn != null
					&& !initModules.contains(initParentIfthn); initParentIfthn = initParentIfthn.getIfthnParent()) {
				childOfParent = initParentIfthn;
			}

			JobModule copyModule = modulesMap.get(initModule);
			// если не нашли такого, копия не принадлежит ни одному блоку IFTHN
			if (initParentIfthn == null) {
				copyModule.setIfthnParent(null);
			} else {
				JobIfthnModule copyIfThn = (JobIfthnModule) modulesMap.get(initParentIfthn);
				JobIfthnModule.Branch branch;
				if (childOfParent != null) {
					branch = initParentIfthn.getBranch(childOfParent);
				} else {
					branch = initParentIfthn.getBranch(initModule);
				}
				if (copyIfThn != null) {
					copyIfThn.addModule(copyModule, branch);
				}
			}
		}
		// 4. восстанавливаем соединения оставшихся неподключенными буферов
		List<JobModule> ifthnModules = new ArrayList<JobModule>();
		for (JobModule initModule : initModules) {
			if (!(initModule instanceof JobIfthnModule)) {
				continue;
			}
			for (JobModule module : ((JobIfthnModule) initModule).getIfModules()) {
				if (!initModules.contains(module)) {
					ifthnModules.add(module);
				}
			}
			for (JobModule module : ((JobIfthnModule) initModule).getElseModules()) {
				if (!initModules.contains(module)) {
					ifthnModules.add(module);
				}
			}
		}
		// восстанавливаем соединения только если есть дополнительные модули
		if (!ifthnModules.isEmpty()) {
			List<JobBufferable> buffers = IfthnReconnect.getBuffersForReconnect(ifthnModules);
			if (!buffers.isEmpty()) {
				// в оставшихся непроцессированными модулях ищем соответствующие им дубли
				for (int i = 0; i < buffers.size(); i += 2) {
					JobBufferable buf1 = buffers.get(i);
					JobBufferable buf2 = buffers.get(i + 1);
					buf1 = getSameBuffer(buf1, modulesMap.get(buf1.getOwner()));
					buf2 = getSameBuffer(buf2, modulesMap.get(buf2.getOwner()));
					buffers.set(i, buf1);
					buffers.set(i + 1, buf2);
				}
				IfthnReconnect.reconnect(buffers);
			}
		}

		// снимаем блокировку единого хода данных
		JobUndoManager.getInstance().unlock(locker);
		return copyModules;
	}

	public static List<JobInstruction> duplicateInstructions(Collection<JobInstruction> instrs) {
		if (instrs.isEmpty()) {
			return Collections.emptyList();
		}

		// блокировка единого хода данных
		Float locker = (float) Math.random();
		JobUndoManager.getInstance().lock(locker);

		// создаем копии инструкций
		List<JobInstruction> copyInstructions = new ArrayList<JobInstruction>(instrs.size());
		for (JobInstruction initInstruction : instrs) {
			JobInstruction copyInstruction = (JobInstruction) initInstruction.getCopy();
			copyInstructions.add(copyInstruction);
		}

		// снимаем блокировку единого хода данных
		JobUndoManager.getInstance().unlock(locker);
		return copyInstructions;
	}

	public static void removeInstructions(Collection<? extends JobInstruction> instructions) {
		if (instructions.isEmpty()) {
			return;
		}
		List<JobInstruction> outloopInstrs = null;
		List<JobModule> inloopModules = null;
		Job job = null;
		// job comes from the last classified instruction, so all instructions must belong to one
		// job. Instructions that are neither loop modules nor top-level are ignored.
		for (JobInstruction instr : instructions) {
			if (instr instanceof JobModule && instr.getParent() instanceof JobLoop) {
				if (inloopModules == null) {
					inloopModules = new ArrayList<JobModule>();
				}
				inloopModules.add((JobModule) instr);
				job = ((JobModule) instr).getJob();
			} else if (instr.getParent() instanceof Job) {
				if (outloopInstrs == null) {
					outloopInstrs = new ArrayList<JobInstruction>();
				}
				outloopInstrs.add(instr);
				job = (Job) instr.getParent();
			}
		}
		if (outloopInstrs != null) {
			for (JobInstruction instr : outloopInstrs) {
				removeInstruction(job, instr);
			}
		}
		if (inloopModules == null) {
			return;
		}

		// будем создавать карту входных модулей с теми номерами основных циклов,
		// на которые требуется их подвесить c тем, чтобы сохранить основные
		// нетронутыми
		Map<JobModule, Short> moduleLoopMap = null;
		// Example: if input module M on loop 3 is removed and its nearest surviving downstream
		// module N becomes an input, the map gets N → 3 and N is hung on loop 3.
		for (JobModule module : inloopModules) {
			// если это не входной модуль, пропускаем
			if (!module.isInput()) {
				continue;
			}
			// ищем относительно него на эпюре первый входной среди невыделенных
			JobModule nearestInputNodule = getNearestInputModule(module, inloopModules);
			if (nearestInputNodule == null) {
				continue;
			}
			if (moduleLoopMap == null) {
				moduleLoopMap = new HashMap<JobModule, Short>();
			}
			// записываем номер основного цикла удаляемого входного модуля
			moduleLoopMap.put(nearestInputNodule, ((JobLoop) module.getParent()).getNumber());
		}

		// переводим модель джоба в режим запрета обновления диаграммы данных
		boolean oldLock = job.getManager().getLock();
		job.getManager().setLock(true);

		// вырезаем выделенные модули
		cutModules(job, inloopModules);

		// перестраиваем основные циклы в соответствии с картой
		if (!inloopModules.isEmpty()) {
			JobReconstructor.getInstance().reconstruct(job, moduleLoopMap, null);
		}

		// снимаем наложенную ранее блокировку
		job.getManager().setLock(oldLock);
	}

	public static JobPatch replacePatchWithInverse(JobPatch patch) {
		Job job = patch.getJob();
		if (job == null) {
			return null;
		}

		// Патч не на верхнем уровне джоба (например, в PatchList) не заменяем
		if (!(patch.getParent() instanceof Job)) {
			return patch;
		}

		JobPatch inversePatch = patch.createInversePatch();
		inversePatch.setPathAndName(patch.getPath(), patch.getName());

		// Удаляем старый и добавляем новый
		int index = job.getInstructions().indexOf(patch);
		removeInstruction(job, patch);
		insertInstruction(job, inversePatch, index);
		return inversePatch;
	}

	public static boolean savePatchesInPatchList(Job job, String location) {
		File file = new File(location);
		List<JobPatch> patches = job.getAllPatches();
		try {
			if (file.exists()) {
				file.delete();
				file.createNewFile();
			}

			FileWriter source = new FileWriter(file);
			PrintWriter pw = new PrintWriter(source);
			// File format: one header line, then "** PATCH name" or "** UNPATCH name" for each
			// patch in getAllPatches order.
			pw.println("Patch list created within JobEditor " + Xjob.getBuildversion());//$NON-NLS-1
			for (JobPatch p : patches) {
				if (p.isPatched()) {
					pw.println("** PATCH " + p.getName());
					continue;
				}
				pw.println("** UNPATCH " + p.getName());
			}
			if (pw != null) {
				pw.flush();
				pw.close();
			}

		} catch (IOException e) {
			System.out.println(
					"the file exists but is a directory rather than a regular file, does not exist but cannot be created, or cannot be opened for any other reason");//$NON-NLS-1
			return false;
		}
		return true;
	}

	public static JobPatchList removePatchFromPatchList(JobPatchList patchList, JobPatch patch) {
		Job job = patch.getJob();
		if (job == null) {
			return null;
		}

		List<JobPatch> patches = patchList.getPatchList();
		if (patches.contains(patch)) {
			// Добавим в job после PatchList-а патч на снятие, если патч установлен
			if (patch.isPatched()) {
				JobPatch newPatch = new JobPatch(patch.getDictionary(), patch.getDtPatch(), false);
				insertInstruction(job, newPatch, job.getInstructions().indexOf(patchList) + 1);
			}
		}
		return patchList;
	}

	public static void addPathToPatch(JobPatch patch, String level) {
		if (patch.getPath() != null) {
			return;
		}
		// Only the first directory of the level is tried, and a path already set is kept.
		String path = DictionariesManager.getInstance().getPatchesDirectories(level)[0].getPath();
		File file = new File(path + File.separator + patch.getName());
		if (DictionariesManager.getInstance().isPatchDirectory(file)) {
			patch.setPath(path);
		}
	}

	public static boolean cutAndInsertModules(JobModule draggedModule, List<JobModule> cutModules,
			JobBufferable connectBuffer, boolean doubleConnect, int x, int y, boolean leftDisplace) {
		/*
		* Формально буфер назначения (input, если редиректиться output и наоборот) не должен быть из группы выделенных
		*/
		if (connectBuffer != null) {
			// A target inside the selection would be cut together with the moved modules.
			if (connectBuffer.getOwner().isSelected()) {
				return false;
			}
			if (doubleConnect) {
				for (JobBufferable opstBuffer : connectBuffer.getOppositeBuffers()) {
					if (opstBuffer.getOwner().isSelected()) {
						return false;
					}
				}
			}
		}

		Job job = draggedModule.getJob();

		// переводим модель джоба в режим запрета обновления диаграммы данных
		boolean oldLock = job.getManager().getLock();
		job.getManager().setLock(true);

		// будем создавать карту входных модулей с теми номерами основных циклов,
		// на которые требуется их подвесить
		Map<JobModule, Short> moduleLoopMap = null;
		// проверим могут ли охватываться вырезаемые модули основным циклом
		for (JobModule module : cutModules) {
			// если это не входной модуль, пропускаем
			if (!module.isInput()) {
				continue;
			}
			// в противном случае проверяем
			if (moduleLoopMap == null) {
				moduleLoopMap = new HashMap<JobModule, Short>();
			}
			// ищем относительно него на эпюре первый входной среди невыделенных
			JobModule nearestInputNodule = getNearestInputModule(module, cutModules);
			if (nearestInputNodule != null) {
				// если такой имеется, записываем его
				module = nearestInputNodule;
			} else if (connectBuffer != null && connectBuffer.getType() == DtParAuxBuffer.BufferType.OUTPUT) {
				// при подключении к выходному буферу информация о модуле не понадобится
				continue;
			}
			// записываем номер основного цикла
			moduleLoopMap.put(module, ((JobLoop) module.getParent()).getNumber());
		}

		// вырезаем выделенные модули, сохраняя связи между ними
		cutModules(job, cutModules);
		// The list may have been emptied by validateIfthnInclusion; the lock is restored before
		// returning.
		if (cutModules.isEmpty()) {
			job.getManager().setLock(oldLock);
			return false;
		}

		// Оставляем только те, которые теперь на основном цикле, добавление вспомогательных
		// уровней будет в попытке соединения буферов
		List<JobModule> upLevelModules = new ArrayList<JobModule>(cutModules.size());
		for (JobModule module : cutModules) {
			if (module.getIfthnParent() == null) {
				upLevelModules.add(module);
			}
		}

		// проверяем вход и выход последовательности модулей
		JobBufferable input = getExtInput(draggedModule, cutModules);
		JobBufferable output = getExtOutput(draggedModule, cutModules);
		insertModules(job, upLevelModules, moduleLoopMap, input, output, connectBuffer, doubleConnect);

		validateLocation(job, cutModules, draggedModule, input, output, x, y, leftDisplace);

		// снимаем наложенную ранее блокировку
		job.getManager().setLock(oldLock);
		return true;
	}

	public static boolean moveModules(JobModule draggedModule, List<JobModule> modules, JobBufferable connectBuffer,
			boolean doubleConnect, int x, int y, boolean leftDisplace) {
		Job job = draggedModule.getJob();

		// Three cases: splice into an existing link, move without relinking, or attach the dragged
		// module's free end to connectBuffer.
		if (connectBuffer != null && !connectBuffer.getOppositeBuffers().isEmpty() && doubleConnect) {
			// модули вырезаются и вставляются в существующую связь
			return cutAndInsertModules(draggedModule, modules, connectBuffer, doubleConnect, x, y, leftDisplace);
		}
		if (connectBuffer == null) {
			// значит просто надо переместить потоки
			validateLocation(job, modules, draggedModule, null, null, x, y, leftDisplace);

			// переводим модель джоба в режим запрета обновления диаграммы
			// данных
			boolean oldLock = job.getManager().getLock();
			job.getManager().setLock(true);

			JobReconstructor.getInstance().reconstruct(job);

			// снимаем наложенную ранее блокировку
			job.getManager().setLock(oldLock);
		} else { // есть buffer куда цепляем
			if (connectBuffer.getType() == DtParAuxBuffer.BufferType.INPUT) {
				if (!tryConnectBuffers(draggedModule.getOutput(), connectBuffer, false)) {
					return false;
				}
				validateLocation(job, modules, draggedModule, null, draggedModule.getOutput(), x, y, leftDisplace);
			} else {
				if (!tryConnectBuffers(draggedModule.getInput(), connectBuffer, false)) {
					return false;
				}
				validateLocation(job, modules, draggedModule, draggedModule.getInput(), null, x, y, leftDisplace);
			}
		}
		return true;
	}

	public static void insertInstructions(Job job, List<JobInstruction> instructions, int index) {
		// переводим модель джоба в режим запрета обновления диаграммы данных
		boolean oldLock = job.getManager().getLock();
		job.getManager().setLock(true);

		// вставляем модули, фиксируем результат
		if (index > job.getInstructions().size()) {
			index = job.getInstructions().size();
		}
		for (JobInstruction instruction : instructions) {
			job.addInstruction(index++, instruction);
		}
		// снимаем наложенную ранее блокировку
		job.getManager().setLock(oldLock);
	}

	public static void insertInstructions(Job job, List<JobPatch> instructions) {
		// переводим модель джоба в режим запрета обновления диаграммы данных
		boolean oldLock = job.getManager().getLock();
		job.getManager().setLock(true);

		// вставляем инструкции, фиксируем результат
		int index = 0;
		if (index > job.getInstructions().size()) {
			index = job.getInstructions().size();
		}
		for (JobInstruction instruction : instructions) {
			job.addInstruction(index++, instruction);
		}
		// снимаем наложенную ранее блокировку
		job.getManager().setLock(oldLock);
	}

	public static void insertModules(Job job, List<JobModule> modules, JobBufferable connectBuffer,
			boolean doubleConnect, int x, int y, boolean leftDisplace) {
		// переводим модель джоба в режим запрета обновления диаграммы данных
		boolean oldLock = job.getManager().getLock();
		job.getManager().setLock(true);

		// проверяем вход и выход последовательности модулей
		JobModule draggedModule = JobUtilities.getInputModule(modules);
		// Оставляем только те, которые теперь на основном цикле, добавление вспомогательных
		// уровней будет в попытке соединения буферов
		List<JobModule> upLevelModules = new ArrayList<JobModule>(modules.size());
		for (JobModule module : modules) {
			if (module.getIfthnParent() == null) {
				upLevelModules.add(module);
			}
		}
		JobBufferable input = getExtInput(draggedModule, modules);
		JobBufferable output = getExtOutput(draggedModule, modules);
		insertModules(job, upLevelModules, null, input, output, connectBuffer, doubleConnect);
		validateLocation(job, modules, draggedModule, input, output, x, y, leftDisplace);

		// снимаем наложенную ранее блокировку
		job.getManager().setLock(oldLock);
	}

	public static boolean connectBuffers(JobBufferable movedBuffer, JobBufferable fixedBuffer) {
		if (!tryConnectBuffers(movedBuffer, fixedBuffer, false)) {
			return false;
		}

		return executeAfterConnection(movedBuffer, fixedBuffer);
	}

	public static boolean connectBuffers(JobBufferable movedBuffer, JobBufferable fixedBuffer,
			Boolean needToConnectToMainLoop) {
		if (!tryConnectBuffers(movedBuffer, fixedBuffer, needToConnectToMainLoop)) {
			return false;
		}

		return executeAfterConnection(movedBuffer, fixedBuffer);
	}

	private static boolean executeAfterConnection(JobBufferable movedBuffer, JobBufferable fixedBuffer) {
		Job job = fixedBuffer.getJob();
		List<JobObject> shadyObjects = new ArrayList<JobObject>();
		shadyObjects.add(fixedBuffer.getOwner());
		shadyObjects.add(movedBuffer.getOwner());
		// A fixed main buffer is left out of the objects to lay out; an auxiliary one is included.
		if (!(fixedBuffer instanceof JobMainBuffer)) {
			shadyObjects.add(fixedBuffer);
		}
		shadyObjects.add(movedBuffer);
		FlowLayoutManager.getInstance().validateFlow(job, shadyObjects, fixedBuffer.getOwner());
		return true;
	}

	public static void disconnectBuffers(JobBufferable buffer1, JobBufferable buffer2) {
		Job job = buffer1.getOwner().getJob();

		// переводим модель джоба в режим запрета обновления диаграммы данных
		boolean oldLock = job.getManager().getLock();
		job.getManager().setLock(true);

		JobUtilities.disconnectBuffers(buffer1, buffer2);
		JobReconstructor.getInstance().reconstruct(job);
		List<JobObject> shadyObjects = new ArrayList<JobObject>(2);
		shadyObjects.add(buffer1.getOwner());
		shadyObjects.add(buffer2.getOwner());
		FlowLayoutManager.getInstance().validateFlow(job, shadyObjects, null);

		// снимаем наложенную ранее блокировку
		job.getManager().setLock(oldLock);
	}

	/**
	 * Walks upstream while the input has exactly one feeder inside the set. It returns that
	 * module's input, or null if the module still has a feeder inside the set. For the chain A→B→C
	 * starting at C, the walk reaches A, and A's input is returned when its feeders are outside
	 * the set.
	 */
	public static JobBufferable getExtInput(JobModule originModule, List<JobModule> modules) {
		JobModule module = originModule;
		while (module.getInput().getOppositeBuffers().size() == 1) {
			JobModule nextModule = module.getInput().getOppositeBuffers().get(0).getOwner();
			if (modules.contains(nextModule)) {
				module = nextModule;
			} else {
				break;
			}
		}
		for (JobBufferable opstBuffer : module.getInput().getOppositeBuffers()) {
			if (modules.contains(opstBuffer.getOwner())) {
				return null;
			}
		}
		return module.getInput();
	}

	public static JobBufferable getExtOutput(JobModule originModule, List<JobModule> modules) {
		JobModule module = originModule;
		while (module.getOutput().getOppositeBuffers().size() == 1) {
			JobModule nextModule = module.getOutput().getOppositeBuffers().get(0).getOwner();
			if (modules.contains(nextModule)) {
				module = nextModule;
			} else {
				break;
			}
		}
		for (JobBufferable opstBuffer : module.getOutput().getOppositeBuffers()) {
			if (modules.contains(opstBuffer.getOwner())) {
				return null;
			}
		}
		return module.getOutput();
	}

	/**
	 * Only a top-level main input with two or more feeders is split. Each feeder without a
	 * post-processing loop gets its own DUPLI, wired feeder → DUPLI → common input. The method
	 * returns the whole size of duplis, including entries added by earlier calls.
	 */
	private static int processJoiningWithDUPLI(Job job, JobBufferable commonInput, List<JobModule> duplis) {
		if (commonInput.getOppositeBuffers().size() >= 2 && commonInput.getOwner().getIfthnParent() == null) {
			// The loop runs backwards because disconnecting shrinks the opposite list it indexes.
			for (int i = commonInput.getOppositeBuffers().size() - 1; i >= 0; i--) {
				// добавляем DUPLI модуль только для связей без цикла постобработки
				JobBufferable opstOutput = commonInput.getOppositeBuffers().get(i);
				if (opstOutput.getPostProcessingLoop() == null) {
					try {
						JobModule dupli = JobModule.create(job.getDict().getModule("DUPLI"), null, true);
						JobUtilities.disconnectBuffers(commonInput, opstOutput);
						JobUtilities.connectBuffers(opstOutput, dupli.getInput());
						JobUtilities.connectBuffers(commonInput, dupli.getOutput());
						duplis.add(dupli);
					} catch (JobException e) {
						System.err.println("Cannot create DUPLI: " + e.getMessage());
					}
				}
			}
			return duplis.size();
		}
		return 0;
	}

	/**
	 * The first SELTR keeps its direct link. Each further SELTR on the same output gets its own
	 * DUPLI with a warning comment, so three SELTRs yield two DUPLIs. The return counts every
	 * entry in duplis, earlier ones included.
	 */
	private static int processSELTRsAndDUPLIs(Job job, JobBufferable commonOutput, List<JobModule> duplis) {
		// сперва собираем все SELTR модули
		List<JobModule> seltrs = new ArrayList<JobModule>();
		for (JobBufferable opstInput : commonOutput.getOppositeBuffers()) {
			JobModule downModule = opstInput.getOwner();
			if (downModule.getName().equals("SELTR")) {
				seltrs.add(downModule);
			}
		}

		// если есть хотя бы два SELTR, то будем добавлять DUPLI
		for (int i = 1; i < seltrs.size(); i++) {
			try {
				JobModule seltr = seltrs.get(i);
				JobModule dupli = JobModule.create(job.getDict().getModule("DUPLI"), null, true);
				// добавляем предупреждающие надписи
				JobCommentBox comment = new JobCommentBox();
				comment.setText(Translator.translateJobEditor("ONLY_BUFFERS_PASSED_THROUGH_SELTR")); //$NON-NLS-1$
				comment.setAnchor(dupli);
				dupli.addComment(comment);
				// отвязываем текущий SELTR модуль
				JobUtilities.disconnectBuffers(seltr.getInput(), commonOutput);
				// вставляем DUPLI между общим выходом и SELTR
				JobUtilities.connectBuffers(commonOutput, dupli.getInput());
				JobUtilities.connectBuffers(seltr.getInput(), dupli.getOutput());
				duplis.add(dupli);
			} catch (JobException e) {
				System.err.println("Cannot create DUPLI: " + e.getMessage());
			}
		}

		return duplis.size();
	}

	/**
	 * The recursion keeps no visited set, so it ends only on an acyclic flow.
	 */
	private static JobLoop getPreferredLoop(JobModule module, Collection<JobModule> insertedModules) {
		if (module.getParent() != null) {
			if (isInput(module, insertedModules)) {
				return (JobLoop) module.getParent();
			}
			return null;
		}
		for (JobBufferable buffer : module.getOutput().getOppositeBuffers()) {
			JobLoop loop = getPreferredLoop(buffer.getOwner(), insertedModules);
			if (loop != null) {
				return loop;
			}
		}
		return null;
	}

	/**
	 * A module with no connected inputs counts as an input module.
	 */
	private static boolean isInput(JobModule module, Collection<JobModule> nonAccountModules) {
		// модули внутри блоков IFTHN входными не считаются
		if (module.getIfthnParent() != null) {
			return false;
		}
		JobBufferIterator bi = new JobBufferIterator(module);
		for (JobBufferable buffer = bi.next(); buffer != null; buffer = bi.next()) {
			if (buffer.getType() == DtParAuxBuffer.BufferType.INPUT) {
				for (JobBufferable opstBuffer : buffer.getOppositeBuffers()) {
					if (!nonAccountModules.contains(opstBuffer.getOwner())) {
						// если хотя бы к одному буферу подключен
						// "чужой" - этот не входной
						return false;
					}
				}
			}
		}
		return true;
	}

	private static JobModule getNearestInputModule(JobModule module, Collection<JobModule> deletedModules) {
		if (!deletedModules.contains(module)) {
			if (isInput(module, deletedModules)) {
				return module;
			}
			return null;
		}
		for (JobBufferable buffer : module.getOutput().getOppositeBuffers()) {
			JobModule result = getNearestInputModule(buffer.getOwner(), deletedModules);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Searches upstream depth first. When that fails, it falls back to the last XPSID among the
	 * job's instructions.
	 */
	public static JobModule getNearestXPSIDModule(JobModule instr) {
		if (instr.getName().equals("XPSID")) { //$NON-NLS-1$
			// текущий модуль и устанавливает данную позицию
			return instr;
		}

		// перебираем входящие оппозиты
		for (JobBufferable buffer : instr.getInput().getOppositeBuffers()) {
			JobModule result = getNearestXPSIDModule(buffer.getOwner());
			if (result != null) {
				return result;
			}
		}

		// в противном случае ищем XPSID среди инструкций джоба с конца
		Job job = instr.getJob();
		return getNearestXPSIDModule(job, job.getInstructions().size() - 1);
	}

	public static JobModule getNearestXPSIDModule(Job job, int index) {
		// An empty job gives index -1 and a null result.
		for (int i = index; i >= 0; i--) {
			JobInstruction instr = job.getInstructions().get(i);
			if (instr instanceof JobModule && ((JobModule) instr).getName().equals("XPSID")) { //$NON-NLS-1$
				return (JobModule) instr;
			}
		}
		return null;
	}

	private static void insertModules(Job job, List<JobModule> modulesList, Map<JobModule, Short> moduleLoopMap,
			JobBufferable input, JobBufferable output, JobBufferable connectBuffer, boolean doubleConnect) {
		// переводим модель джоба в режим запрета обновления диаграммы данных
		boolean oldLock = job.getManager().getLock();
		job.getManager().setLock(true);

		ArrayList<JobModule> modules = new ArrayList<JobModule>(modulesList);

		List<JobModule> addedDuplis = connectToJob(modules, input, output, connectBuffer, doubleConnect);

		// Убираем вспомогательные уровни перед подключением к основному циклу
		for (int m = modules.size() - 1; m >= 0; m--) {
			JobModule module = modules.get(m);
			if (module.getIfthnParent() != null) {
				modules.remove(m);
			}
		}

		for (JobModule module : modules) {
			// если для модуля номер основного цикла уже задан, ничего делать не нужно
			if (moduleLoopMap != null && moduleLoopMap.containsKey(module)) {
				continue;
			}
			// если это не входной модуль, пропускаем
			if (!module.isInput()) {
				continue;
			}
			// ищем на диаграмме первый основной цикл, подключенный к выходам этого модуля
			JobLoop preferredLoop = getPreferredLoop(module, modules);
			if (preferredLoop == null) {
				continue;
			}
			if (moduleLoopMap == null) {
				moduleLoopMap = new HashMap<JobModule, Short>();
			}
			moduleLoopMap.put(module, preferredLoop.getNumber());
		}

		// DUPLIs are added after the loop mapping, so they are rebuilt without a preferred loop.
		if (addedDuplis != null) {
			modules.addAll(addedDuplis);
		}
		JobReconstructor.getInstance().reconstruct(job, moduleLoopMap, modules);

		// снимаем наложенную ранее блокировку
		job.getManager().setLock(oldLock);
	}

	/**
	 * Connection rules, checked in order: the two buffers must face opposite directions; they must
	 * not lie in different branches of their deepest shared IFTHN; buffer1's owner must sit on a
	 * main loop; and they must not both carry post-processing loops unless one owner is undefined.
	 * Only then is the trial connection kept, and only if it leaves the flow without a cycle.
	 */
	private static boolean tryConnectBuffers(JobBufferable buffer1, JobBufferable buffer2,
			Boolean needToConnectToMainLoop) {
		if (buffer1.getType() == buffer2.getType()) {
			// нельзя соединить два входа или два выхода
			return false;
		}

		if (getIfthn(buffer1) != null && getIfthn(buffer2) != null) {
			// нельзя соединять буфера модулей в разных ветвях одного блока IF-THN
			JobIfthnModule commonIfthn = getCommonIfthn(getIfthn(buffer1), getIfthn(buffer2));
			if (commonIfthn != null && commonIfthn.getBranch(buffer1) != commonIfthn.getBranch(buffer2)) {
				return false;
			}
		}

		JobLoop someLoop = (JobLoop) buffer1.getOwner().getParent();
		// нельзя соединить буфер не основного цикла
		if (someLoop == null) {
			return false;
		}
		// если у обоих буферов заданы условия выполнения, соединение невозможно
		if (buffer1.isSetPostProcessingLoop() && buffer2.isSetPostProcessingLoop()
				&& !buffer1.getOwner().getDtModule().isUndefinedModule()
				&& !buffer2.getOwner().getDtModule().isUndefinedModule()) {
			return false;
		}

		Job job = (Job) someLoop.getParent();

		// переводим модель джоба в режим запрета обновления диаграммы данных
		boolean oldLock = job.getManager().getLock();
		job.getManager().setLock(true);

		JobBufferable input = buffer1.getType() == DtParAuxBuffer.BufferType.INPUT ? buffer1 : buffer2;
		JobBufferable output = buffer1.getType() == DtParAuxBuffer.BufferType.INPUT ? buffer2 : buffer1;
		// The link is made before the check because the cycle test works on nodes built from the
		// current connections. Every failing path below disconnects it again.
		JobUtilities.connectBuffers(input, output);

		// проверяем на наличие циклов
		JobModuleNode.createNodes(job);
		JobUtilities.resetTempData(job, false);
		boolean result = false;

		// If the input's owner has nothing feeding its own main input, the trial link is removed
		// and the result stays false.
		if (input.getOwner().getInput().getOppositeBuffers().isEmpty()) {
			// соединять даже нельзя - сверху нет выходов
			JobUtilities.disconnectBuffers(input, output);
		} else {
			result = checkConnection(input, output);
			if (result) {
				List<JobModule> addedDUPLIs = new ArrayList<JobModule>();
				// проверяем возможность добавления DUPLI модулей
				// к входным модулям (буфера к ноде)
				processJoiningWithDUPLI(job, input, addedDUPLIs);
				// проверяем возможность добавления DUPLI модулей
				// к входным модулям (буфера к модулю)
				processSELTRsAndDUPLIs(job, output, addedDUPLIs);

				// Getting index 0 is safe here, because the branch above already ensured this list
				// is not empty.
				JobBufferable oppositeBuffer = input.getOwner().getInput().getOppositeBuffers().get(0);
				// When requested, and when the output can also be reached from the module feeding
				// the input's owner, buffer1's owner is taken off its loop. It is hung on that
				// feeder's loop right after the feeder, and the feeder is joined to the output
				// owner's main input.
				if (needToConnectToMainLoop && checkConnection(oppositeBuffer, output)) {
					someLoop.removeModule(buffer1.getOwner());

					JobLoop firstLoop = oppositeBuffer.getOwner().getLoop();
					JobUtilities.connectBuffers(oppositeBuffer, output.getOwner().getInput());

					firstLoop.addModule(firstLoop.getModules().indexOf(oppositeBuffer.getOwner()) + 1,
							buffer1.getOwner());
				}

				// Only a non-empty DUPLI list is passed as modules to place.
				JobReconstructor.getInstance().reconstruct(job, addedDUPLIs, !addedDUPLIs.isEmpty());
				// изменения в списке связанных позиций могут отразиться на статусе модуля зависимости
				if (input instanceof JobMainBuffer) {
					((JobMainBuffer) input).checkEqualsPlus(false);
				}
				if (output instanceof JobMainBuffer) {
					((JobMainBuffer) output).checkEqualsPlus(false);
				}
			} else {
				// нельзя соединять буфера, снимаем установленную связь
				JobUtilities.disconnectBuffers(input, output);
			}
		}
		// снимаем наложенную ранее блокировку
		job.getManager().setLock(oldLock);
		return result;
	}

	/**
	 * The output's owner is upstream and the input's owner is downstream. Both nodes are lifted to
	 * a common level, then to siblings. The link is refused when a path already runs from the
	 * downstream node to the upstream one, since the new link would close a cycle. An upstream
	 * module inside the downstream node gives false; the reverse gives true.
	 */
	public static boolean checkConnection(JobBufferable input, JobBufferable output) {
		JobModule upModule = output.getOwner();
		JobModule lowModule = input.getOwner();
		JobModuleNode upNode = JobModuleNode.getNode(upModule);
		JobModuleNode lowNode = JobModuleNode.getNode(lowModule);
		if (upNode.getLevel() > lowNode.getLevel()) {
			upNode = JobModuleNode.getNode(upModule, lowNode.getLevel());
			if (upNode == lowNode) {
				return false;
			}
		} else if (lowNode.getLevel() > upNode.getLevel()) {
			lowNode = JobModuleNode.getNode(lowModule, upNode.getLevel());
			if (upNode == lowNode) {
				return true;
			}
		}
		while (upNode.getParentNode() != lowNode.getParentNode()) {
			upNode = upNode.getParentNode();
			lowNode = lowNode.getParentNode();
		}
		return !lowNode.existPathTo(upNode);
	}

	private static boolean processModuleReplaced(JobModule oldModule, JobModule newModule) {
		List<? extends JobObject> shadyObjects;
		// Block creation applies only when a plain module becomes an IFTHN.
		if (!JobUtilities.isCompoundIfthn(oldModule) && newModule instanceof JobIfthnModule) {
			shadyObjects = processModuleReplacedWithIfthnBlock(oldModule, (JobIfthnModule) newModule);
		} else {
			shadyObjects = processSimpleModuleReplaced(oldModule, newModule);
		}
		if (shadyObjects == null) {
			return false;
		}
		Job job = newModule.getJob();
		JobReconstructor.getInstance().reconstruct(job);

		if (!shadyObjects.isEmpty()) {
			// Выравниваем обновления
			FlowLayoutManager.getInstance().validateFlow(job, shadyObjects, newModule);
		}
		return true;
	}

	private static List<JobObject> processSimpleModuleReplaced(JobModule oldModule, JobModule newModule) {
		// устанавливаем расположение и настройки переносимого модуля как замещаемого
		newModule.setColor(oldModule.getColor());
		newModule.setSwitches(oldModule.getSwitches());
		newModule.setX(oldModule.getX());
		newModule.setY(oldModule.getY());

		if (oldModule.getIfthnParent() != null) {
			// заменяем старый модуль новым в блоке IFTHN
			JobIfthnModule ifthn = oldModule.getIfthnParent();
			ifthn.replaceModule(oldModule, newModule);
		}
		if (JobUtilities.isCompoundIfthn(oldModule)) {
			JobIfthnModule oldIfthn = (JobIfthnModule) oldModule;
			JobIfthnModule newIfthn = (JobIfthnModule) newModule;
			newIfthn.resetModulesWith(oldIfthn);
		}

		// переносим расположение, циклы постобработки и связи буферов на новый модуль
		List<JobModule> duplis = new ArrayList<JobModule>();
		JobBufferIterator bi = new JobBufferIterator(oldModule);
		for (JobBufferable oldBuffer = bi.next(); oldBuffer != null; oldBuffer = bi.next()) {
			JobBufferable newBuffer = getSameBuffer(oldBuffer, newModule);
			if (newBuffer != null) {
				// если буфера совпадают устанавливаем размещение буфера старого как его
				newBuffer.setX(oldBuffer.getX());
				newBuffer.setY(oldBuffer.getY());

				JobParCallLoop oldCallLoop = oldBuffer.getPostProcessingLoop();
				JobParCallLoop newCallLoop = newBuffer.getPostProcessingLoop();
				// A post-processing value is carried over unless the new loop is mandatory.
				// Otherwise the dictionary default is applied when it is non-empty.
				if (oldCallLoop != null && newCallLoop != null && newCallLoop.getState() != JobValueState.MANDATORY
						&& oldCallLoop.isContainValue()) {
					newCallLoop.setValue(oldCallLoop.getValue());
				} else if (newCallLoop != null && newCallLoop.getDtParameter().getDefaultValue() != null
						&& !newCallLoop.getDtParameter().getDefaultValue().isEmpty()) {
					newCallLoop.setDefaultValue();
				}
			}
			// переносим все соединения старого буфера на новый
			for (int i = oldBuffer.getOppositeBuffers().size() - 1; i >= 0; i--) {
				JobBufferable opstBuffer = oldBuffer.getOppositeBuffers().get(i);
				JobUtilities.disconnectBuffers(opstBuffer, oldBuffer);
				if (newBuffer == null) {
					continue;
				}
				// буферы, у обоих из которых заданы условия выполнения, не соединяем,
				// если только один из модулей не является неопределенным
				if (!opstBuffer.isSetPostProcessingLoop() || !newBuffer.isSetPostProcessingLoop()
						|| newBuffer.getOwner().getDtModule().isUndefinedModule()
						|| opstBuffer.getOwner().getDtModule().isUndefinedModule()) {
					JobUtilities.connectBuffers(opstBuffer, newBuffer);
					processSELTRsAndDUPLIs(opstBuffer.getJob(), opstBuffer, duplis);
				}

			}
		}

		List<JobObject> shadyObjects = new ArrayList<JobObject>(duplis);
		// после всех операций неинициализированными остаются только добавленные
		// буфера, и то не все
		for (JobBufferable auxBuffer : newModule.getAuxiliaryBuffers()) {
			// Integer.MIN_VALUE marks a coordinate with no position yet.
			if (auxBuffer.getX() == Integer.MIN_VALUE || auxBuffer.getY() == Integer.MIN_VALUE) {
				shadyObjects.add(auxBuffer);
			}
		}

		return shadyObjects;
	}

	private static List<JobObject> processModuleReplacedWithIfthnBlock(JobModule oldModule, JobIfthnModule newIfthn) {
		Job job = newIfthn.getJob();
		// создаем ENDIF ...
		try {
			JobModule newEndif = JobModule.create(job.getDict(), "ENDIF", null, true);
			newIfthn.setEndifModule(newEndif);
		} catch (JobException e) {
			System.err.println("Cannot replace module: " + e.getMessage());
			return null;
		}
		// устанавливаем расположение и настройки переносимого модуля как замещаемого
		newIfthn.setColor(oldModule.getColor());
		newIfthn.setSwitches(oldModule.getSwitches());
		newIfthn.setX(oldModule.getX());
		newIfthn.setY(oldModule.getY());
		newIfthn.getEndifModule().setColor(oldModule.getColor());
		newIfthn.getEndifModule().setSwitches(oldModule.getSwitches());
		newIfthn.getEndifModule().setX(oldModule.getX());
		newIfthn.getEndifModule().setY(oldModule.getY() + 1);

		JobBufferIterator bi = new JobBufferIterator(oldModule);
		for (JobBufferable oldBuffer = bi.next(); oldBuffer != null; oldBuffer = bi.next()) {
			// Links from the old input go to the IFTHN input, and links from the old output go to
			// the ENDIF output. Auxiliary links are dropped.
			JobMainBuffer jobMainBuffer = oldBuffer == oldModule.getInput() ? newIfthn.getInput()
					: oldBuffer == oldModule.getOutput() ? newIfthn.getEndifModule().getOutput() : null;
			for (int i = oldBuffer.getOppositeBuffers().size() - 1; i >= 0; i--) {
				JobBufferable opstBuffer = oldBuffer.getOppositeBuffers().get(i);

				if (jobMainBuffer != null) {
					JobUtilities.connectBuffers(opstBuffer, jobMainBuffer);
				}

				// разрываем соединение с оппозитом
				JobUtilities.disconnectBuffers(opstBuffer, oldBuffer);
			}
		}

		// подключаем вспомогательный вход ENDIF к общему выходу IF-THN
		JobBufferable newEndifAuxBuffer = newIfthn.getEndifModule().getAuxiliaryBuffers().get(0);
		JobUtilities.connectBuffers(newIfthn.getOutput(), newIfthn.getEndifModule().getInput());
		JobUtilities.connectBuffers(newIfthn.getPseudoBuffer(), newEndifAuxBuffer);

		if (oldModule.getIfthnParent() != null) {
			// заменяем старый модуль новым в блоке IFTHN
			JobIfthnModule ifthn = oldModule.getIfthnParent();
			ifthn.replaceModule(oldModule, newIfthn);
		}
		// на основной цикл подвешиваем ENDIF сразу после IF-THN
		JobLoop loop = (JobLoop) newIfthn.getParent();
		loop.addModule(loop.getModules().indexOf(newIfthn) + 1, newIfthn.getEndifModule());
		List<JobObject> shadyObjects = new ArrayList<JobObject>();
		shadyObjects.add(newIfthn);
		shadyObjects.add(newIfthn.getEndifModule());
		shadyObjects.add(newIfthn.getPseudoBuffer());
		shadyObjects.add(newEndifAuxBuffer);
		return shadyObjects;
	}

	/**
	 * A module is remembered by loop and index, not by reference. getNewModule returns whatever
	 * now occupies that index, so applying the patch must keep each loop's module count and order.
	 */
	private static class ModuleLocationData {
		JobLoop loop;
		int moduleIndex;
		JobModule oldModule;

		ModuleLocationData(JobLoop loop, int moduleIndex, JobModule oldModule) {
			this.loop = loop;
			this.moduleIndex = moduleIndex;
			this.oldModule = oldModule;
		}

		JobModule getNewModule() {
			return loop.getModules().get(moduleIndex);
		}
	}

	private static void processModulesReplaced(Job job, List<ModuleLocationData> removedModules) {
		checkForPatchConflicts(job);

		if (removedModules == null || removedModules.isEmpty()) {
			return;
		}

		List<JobObject> shadyObjects = new ArrayList<JobObject>();
		for (ModuleLocationData removedModuleData : removedModules) {
			JobModule newModule = removedModuleData.getNewModule();
			shadyObjects.addAll(processSimpleModuleReplaced(removedModuleData.oldModule, newModule));
		}
		JobReconstructor.getInstance().reconstruct(job);
		if (!shadyObjects.isEmpty()) {
			// Выравниваем обновления
			FlowLayoutManager.getInstance().validateFlow(job, shadyObjects, removedModules.get(0).getNewModule());
		}
	}

	private static void checkForPatchConflicts(Job job) {
	}

	/**
	 * Records where each module named by the patch sits on the main loops, taken while the loops
	 * still hold the modules the patch will replace.
	 */
	private static List<ModuleLocationData> getPatchedModules(Job job, DtPatch dtPatch) {
		List<ModuleLocationData> result = new ArrayList<ModuleLocationData>();
		List<String> moduleNames = dtPatch.getModuleNames();
		// The comma-separated Module property is merged with getModuleNames. An entry is added
		// only if it has exactly five characters and is not already in getModuleNames, so
		// "ABCDE,XY" adds ABCDE and ignores XY.
		String models = dtPatch.getProperties().get("Module");
		if (models != null) {
			String[] mods = models.split(",");
			// свойство Module патча перечисляет через запятую имена модулей,
			// которые патч модифицирует
			List<String> modules = new ArrayList<String>(moduleNames);
			for (String m : mods) {
				// учитываем только пятисимвольные имена, которых еще нет в списке
				if (m.length() == 5 && !moduleNames.contains(m)) {
					modules.add(m);
				}
			}
			if (modules.isEmpty()) {
				return Collections.emptyList();
			}
			for (JobLoop loop : job.getLoops()) {
				for (int j = 0; j < loop.getModules().size(); j++) {
					JobModule module = loop.getModules().get(j);
					if (modules.contains(module.getName())) {
						result.add(new ModuleLocationData(loop, j, module));
					}
				}
			}
		}

		return result;
	}

	private static List<JobModule> getModulesFromLocations(List<ModuleLocationData> locs) {
		List<JobModule> result = new ArrayList<JobModule>();
		for (ModuleLocationData loc : locs) {
			result.add(loc.oldModule);
		}
		return result;
	}

	/**
	 * Changes the list in place. Going backwards means entries appended at the end are not
	 * revisited, and removing the current entry does not shift unvisited ones.
	 */
	private static void validateIfthnInclusion(List<JobModule> selectedModules) {
		// если выделен хотя бы один IF модуль, гарантируем, что в списке
		// выделенных окажутся его ELSE и ENDIF
		for (int i = selectedModules.size() - 1; i >= 0; i--) {
			JobModule module = selectedModules.get(i);
			if (JobUtilities.isCompoundIfthn(module)) {
				JobIfthnModule ifthn = (JobIfthnModule) module;
				if (!selectedModules.contains(ifthn.getEndifModule())) {
					// добавляем ENDIF в список выделенных модулей
					selectedModules.add(ifthn.getEndifModule());
				}
				if (ifthn.getElseModule() != null && !selectedModules.contains(ifthn.getElseModule())) {
					// добавляем ELSE в список выделенных модулей
					selectedModules.add(ifthn.getElseModule());
				}
			} else if (module.getName().equals("ENDIF") || module.getName().equals("ELSE")) {
				// ENDIF и ELSE без своего IF из списка исключаем
				if (module.getIfthnParent() != null && !selectedModules.contains(module.getIfthnParent())) {
					selectedModules.remove(module);
				}
			}
		}
	}

	/**
	 * Finds a buffer's counterpart on another module. Main buffers match by direction, auxiliary
	 * buffers by dictionary number and direction, and any other buffer maps to the IFTHN pseudo
	 * buffer. The result is null when there is no counterpart.
	 */
	private static JobBufferable getSameBuffer(JobBufferable buffer, JobModule module) {
		if (buffer instanceof JobMainBuffer) {
			return buffer.getType() == DtParAuxBuffer.BufferType.INPUT ? module.getInput() : module.getOutput();
		}
		if (buffer instanceof JobAuxBuffer) {
			byte bufferNumber = ((DtParAuxBuffer) ((JobAuxBuffer) buffer).getDtParameter()).getNumber();
			for (JobAuxBuffer auxBuffer : module.getAuxiliaryBuffers()) {
				byte number = ((DtParAuxBuffer) auxBuffer.getDtParameter()).getNumber();
				if (number == bufferNumber && buffer.getType() == auxBuffer.getType()) {
					// ищем такой вспомогательный буфер
					return auxBuffer;
				}
			}
		} else {
			if (JobUtilities.isCompoundIfthn(module)) {
				return ((JobIfthnModule) module).getPseudoBuffer();
			}
		}

		return null;
	}

	/**
	 * Returns the IFTHN block whose level the buffer belongs to. For an ENDIF output this requires
	 * the ENDIF to have an IFTHN parent.
	 */
	public static JobIfthnModule getIfthn(JobBufferable buffer) {
		JobModule ownerModule = buffer.getOwner();
		if (buffer.getType() == DtParAuxBuffer.BufferType.OUTPUT) {
			if (ownerModule.getName().equals("ENDIF")) {
				// выход ENDIF относится к уровню, внешнему по отношению к "собственному" IF
				return ownerModule.getIfthnParent().getIfthnParent();
			}
			if (JobUtilities.isCompoundIfthn(ownerModule)) {
				// выход модуля IF относится к его собственному блоку
				return (JobIfthnModule) ownerModule;
			}
		}
		return ownerModule.getIfthnParent();
	}

	/**
	 * Levels are equalized first, then both blocks climb in step. The result is null when they
	 * share no ancestor.
	 */
	private static JobIfthnModule getCommonIfthn(JobIfthnModule ifthn1, JobIfthnModule ifthn2) {
		if (ifthn1 == null || ifthn2 == null) {
			return null;
		}
		while (ifthn1.getLevel() > ifthn2.getLevel()) {
			ifthn1 = ifthn1.getIfthnParent();
		}
		while (ifthn1.getLevel() < ifthn2.getLevel()) {
			ifthn2 = ifthn2.getIfthnParent();
		}
		while (ifthn1 != ifthn2) {
			ifthn1 = ifthn1.getIfthnParent();
			ifthn2 = ifthn2.getIfthnParent();
		}
		return ifthn1;
	}

	private static List<JobModule> connectToJob(ArrayList<JobModule> modules, JobBufferable input, JobBufferable output,
			JobBufferable connectBuffer, boolean doubleConnect) {
		if (connectBuffer == null) {
			return null;
		}
		// With doubleConnect the sequence is spliced into an existing link. The old opposites of
		// connectBuffer move to the sequence's near end: its input when connectBuffer is an input,
		// its output otherwise. connectBuffer is then joined to the far end.
		if (doubleConnect) {
			// The sequence goes into the branch of the deepest IFTHN shared by connectBuffer and
			// its opposites. Nothing happens when the buffer is at no IF or ELSE level of that
			// block.
			JobIfthnModule cbIfThn = getIfthn(connectBuffer);
			JobIfthnModule maxLevelIfthn = null;

			// если текущий буфер находится в какой-либо ветке IF-THN, ищем самый
			// глубокий общий блок IF-THN с его оппозитами
			if (cbIfThn != null) {
				for (JobBufferable opstBuffer : connectBuffer.getOppositeBuffers()) {
					JobIfthnModule opstIfThn = getIfthn(opstBuffer);
					if (opstIfThn == null) {
						continue;
					}
					JobIfthnModule commonIfThn = getCommonIfthn(cbIfThn, opstIfThn);
					if (commonIfThn == null) {
						continue;
					}
					if (maxLevelIfthn == null || commonIfThn.getLevel() > maxLevelIfthn.getLevel()) {
						maxLevelIfthn = commonIfThn;
					}
				}
			}
			if (maxLevelIfthn != null) {
				// вставляем модули в соответствующую ветку найденного блока
				JobIfthnModule.Branch branch = maxLevelIfthn.getBranch(connectBuffer);
				if (branch == JobIfthnModule.Branch.IF || branch == JobIfthnModule.Branch.ELSE) {
					maxLevelIfthn.addModules(modules, branch);
				}
			}
			JobBufferable mainOpst = connectBuffer.getType() == DtParAuxBuffer.BufferType.INPUT ? input : output;
			for (int b = connectBuffer.getOppositeBuffers().size() - 1; b >= 0; b--) {
				JobBufferable opstBuffer = connectBuffer.getOppositeBuffers().get(b);
				JobUtilities.disconnectBuffers(connectBuffer, opstBuffer);
				// Pairs where both buffers carry a post-processing loop are not relinked, unless
				// one owner is an undefined module.
				if (!mainOpst.isSetPostProcessingLoop() || !opstBuffer.isSetPostProcessingLoop()
						|| mainOpst.getOwner().getDtModule().isUndefinedModule()
						|| opstBuffer.getOwner().getDtModule().isUndefinedModule()) {
					JobUtilities.connectBuffers(mainOpst, opstBuffer);
				}
			}
		}
		if (connectBuffer.getType() == DtParAuxBuffer.BufferType.INPUT) {
			if (!output.isSetPostProcessingLoop() || !connectBuffer.isSetPostProcessingLoop()
					|| output.getOwner().getDtModule().isUndefinedModule()
					|| connectBuffer.getOwner().getDtModule().isUndefinedModule()) {
				JobUtilities.connectBuffers(output, connectBuffer);
			}
		} else {
			if (!input.isSetPostProcessingLoop() || !connectBuffer.isSetPostProcessingLoop()
					|| input.getOwner().getDtModule().isUndefinedModule()
					|| connectBuffer.getOwner().getDtModule().isUndefinedModule()) {
				JobUtilities.connectBuffers(input, connectBuffer);
			}
		}
		// Without an external output there is nothing downstream to check for SELTR and DUPLI
		// handling. The result is null when no DUPLI was created.
		if (output == null) {
			return null;
		}

		List<JobModule> result = null;
		Job job = connectBuffer.getJob();
		List<JobModule> duplis = new ArrayList<JobModule>();
		// проверяем возможность добавления DUPLI модулей
		// к выходным модулям
		processSELTRsAndDUPLIs(job, connectBuffer, duplis);
		for (JobBufferable opstInput : output.getOppositeBuffers()) {
			processJoiningWithDUPLI(job, opstInput, duplis);
		}
		if (!duplis.isEmpty()) {
			result = duplis;
		}
		return result;
	}

	/**
	 * A deferred move of a module to another IFTHN parent. process expects the module still to
	 * have an IFTHN parent; a null newParent leaves it at top level.
	 */
	private static class ChangeIfThnData {
		private final JobModule module;
		private final JobIfthnModule.Branch branch;
		private final JobIfthnModule newParent;

		ChangeIfThnData(JobModule module, JobIfthnModule.Branch branch, JobIfthnModule newParent) {
			this.module = module;
			this.branch = branch;
			this.newParent = newParent;
		}

		void process() {
			module.getIfthnParent().removeModule(module);
			module.setIfthnParent(null);
			if (newParent != null) {
				newParent.addModule(module, branch);
			}
		}
	}

	/**
	 * Takes the modules off their loops while keeping the links among them. validateIfthnInclusion
	 * may add ENDIF and ELSE to the caller's list, or drop orphaned ones.
	 */
	private static void cutModules(Job job, List<JobModule> modules) {
		validateIfthnInclusion(modules);
		if (modules.isEmpty()) {
			return;
		}

		List<ChangeIfThnData> ifthnDataList = null;
		// Buffers to reconnect are gathered before any link is cut, while the external connections
		// still exist.
		List<JobBufferable> buffers = IfthnReconnect.getBuffersForReconnect(modules);
		for (int m = 0; m < modules.size(); m++) {
			JobModule module = modules.get(m);

			JobBufferIterator bi = new JobBufferIterator(module);
			for (JobBufferable buffer = bi.next(); buffer != null; buffer = bi.next()) {
				// Backwards, since disconnecting removes entries from this list.
				for (int i = buffer.getOppositeBuffers().size() - 1; i >= 0; i--) {
					JobBufferable opstBuffer = buffer.getOppositeBuffers().get(i);
					JobModule opstModule = opstBuffer.getOwner();
					// разрываем связи с модулями, не входящими в число вырезаемых
					if (!modules.contains(opstModule)) {
						JobUtilities.disconnectBuffers(buffer, opstBuffer);
					}
				}
			}

			// удаляем вырезаемые модули с их основных циклов,
			// удаляя при необходимости основные циклы, оставшиеся без модулей
			JobLoop loop = (JobLoop) module.getParent();
			if (loop != null) {
				loop.removeModule(module);
				if (loop.getModules().isEmpty()) {
					job.removeLoop(loop);
				}
			}

			// If the module's own IFTHN parent is not cut, the module moves to the nearest
			// ancestor that is cut, in that ancestor's branch holding the path to the module. If
			// no ancestor is cut, it moves to top level.
			if (module.getIfthnParent() != null) {
				JobIfthnModule childOfParent = null;
				JobIfthnModule cutParent;
				// находим ближайшего к текущему предка, входящего в перечень вырезаемых
				for (cutParent = module.getIfthnParent(); cutParent != null
						&& !modules.contains(cutParent); cutParent = cutParent.getIfthnParent()) {
					childOfParent = cutParent;
				}
				if (cutParent != module.getIfthnParent()) {
					// запоминаем для дальнейшей обработки
					if (ifthnDataList == null) {
						ifthnDataList = new ArrayList<ChangeIfThnData>(modules.size());
					}
					JobIfthnModule.Branch branch = JobIfthnModule.Branch.NONE;
					if (cutParent != null) {
						branch = cutParent.getBranch(childOfParent);
					}
					ifthnDataList.add(new ChangeIfThnData(module, branch, cutParent));
				}
			}

			// A cut IFTHN hands any child left behind to the nearest ancestor of the IFTHN that
			// stays, in the branch leading to the IFTHN. ELSE and ENDIF travel with the block.
			if (JobUtilities.isCompoundIfthn(module)) {
				JobIfthnModule ifThn = (JobIfthnModule) module;
				JobIfthnIterator ii = new JobIfthnIterator(ifThn);
				for (JobModule ifthnChild = ii.next(); ifthnChild != null; ifthnChild = ii.next()) {
					if (ifthnChild == ifThn.getElseModule() || ifthnChild == ifThn.getEndifModule()) {
						continue;
					}
					if (!modules.contains(ifthnChild)) {
						JobIfthnModule childOfParent = ifThn;
						JobIfthnModule notCutParent;
						// находим ближайшего предка, не входящего в перечень вырезаемых
						for (notCutParent = module.getIfthnParent(); notCutParent != null
								&& modules.contains(notCutParent); notCutParent = notCutParent.getIfthnParent()) {
							childOfParent = notCutParent;
						}
						// запоминаем для дальнейшей обработки
						if (ifthnDataList == null) {
							ifthnDataList = new ArrayList<ChangeIfThnData>(modules.size());
						}
						JobIfthnModule.Branch branch = JobIfthnModule.Branch.NONE;
						if (notCutParent != null) {
							branch = notCutParent.getBranch(childOfParent);
						}
						ifthnDataList.add(new ChangeIfThnData(ifthnChild, branch, notCutParent));
					}
				}
			}
		}

		// Parent changes wait until every module is detached and the gathered buffers are
		// reconnected. They are then applied in recorded order.
		IfthnReconnect.reconnect(buffers);
		if (ifthnDataList != null) {
			for (ChangeIfThnData cid : ifthnDataList) {
				cid.process();
			}
		}
	}

	private static void validateLocation(Job job, List<JobModule> modules, JobModule draggedModule, JobBufferable input,
			JobBufferable output, int x, int y, boolean leftDisplace) {
		// The delta of the dragged module moves the whole set. Dropping a module from (4,2) at
		// (6,5) shifts every placed coordinate by (2,3).
		int dx = x - draggedModule.getX();
		int dy = y - draggedModule.getY();

		List<JobObject> shadyObjects = new ArrayList<JobObject>(modules);
		for (JobModule module : modules) {
			if (module.getX() != Integer.MIN_VALUE) {
				module.setX(module.getX() + dx);
			}
			if (module.getY() != Integer.MIN_VALUE) {
				module.setY(module.getY() + dy);
			}
			JobBufferIterator bi = new JobBufferIterator(module);
			for (JobBufferable buffer = bi.next(); buffer != null; buffer = bi.next()) {
				// Buffers with no links lose their position. The external input and output below
				// are cleared the same way.
				if (buffer.getOppositeBuffers().isEmpty()) {
					// у буфера нет связей - сбрасываем его координаты
					buffer.setX(Integer.MIN_VALUE);
					buffer.setY(Integer.MIN_VALUE);
				} else {
					for (JobBufferable opstBuffer : buffer.getOppositeBuffers()) {
						if (modules.contains(opstBuffer.getOwner())) { // связан с перемещаемым модулем
							if (buffer.getX() != Integer.MIN_VALUE) {
								buffer.setX(buffer.getX() + dx);
							}
							if (buffer.getY() != Integer.MIN_VALUE) {
								buffer.setY(buffer.getY() + dy);
							}
							if (!(buffer instanceof JobMainBuffer)) {
								shadyObjects.add(buffer);
							}
							break;
						}
					}
				}
			}
		}
		if (input != null) {
			input.setX(Integer.MIN_VALUE);
			input.setY(Integer.MIN_VALUE);
		}
		if (output != null) {
			output.setX(Integer.MIN_VALUE);
			output.setY(Integer.MIN_VALUE);
		}

		FlowLayoutManager.getInstance().validateFlow(job, shadyObjects, draggedModule, leftDisplace);
	}

	public static void commentOutInstructions(Job job, List<? extends JobInstruction> instrs, boolean commented) {
		// переводим модель джоба в режим запрета обновления диаграммы данных
		boolean oldLock = job.getManager().getLock();
		job.getManager().setLock(true);

		for (JobInstruction i : instrs) {
			if(!(i instanceof JobModule)) {
				continue;
			}
			if (commented) {
				// Разрываем все связи вспомогательных буферов модуля
				JobModule m = (JobModule) i;
				// Commenting out cuts only auxiliary links; main buffer links are left to
				// commentOutInstruction.
				for (JobBufferable buf : m.getAuxiliaryBuffers()) {
					List<JobBufferable> opposites = new ArrayList<JobBufferable>(buf.getOppositeBuffers());
					for (JobBufferable opp : opposites) {
						JobUtilities.disconnectBuffers(buf, opp);
					}
				}
				job.commentOutInstruction(i);
			} else {
				job.uncommentOutInstruction(i);
			}
		}

		// Переименовываем буферы джоба
		BufferDesignater.getInstance().nameBuffers(job);

		JobReconstructor.getInstance().reconstruct(job);

		job.getModel().setModified(job, true);

		// снимаем наложенную ранее блокировку
		job.getManager().setLock(oldLock);

	}
}
