package ru.dorroria.xjob.job;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import ru.dorroria.dict.DtGSLCode;
import ru.dorroria.dict.DtParMenu;
import ru.dorroria.dict.DtParMenuItem;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.job.undo.ReplaceCommand;

/**
 * класс, содержащий данные о параметре-ветвлении. В нём хранится выбранное
 * значение меню. Фактически он может рассматриваться как контейнер для остальных
 * параметров данного модуля.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParMenu", namespace = "ru.dorroria.xjob.job")
public class JobParMenu extends JobParameter implements JobValueContainer {
	@XmlTransient
	private static final long serialVersionUID = 7717080813090595684L;

	// ----------------------------------- private fields
	/** список, содержащий обычные параметры модуля (по сути, является :value) */
	@XmlTransient
	private List<JobValue> items;

	/**
	 * список, содержащий обычные параметры модуля и доступный клиенту на
	 * чтение. используется для getChildren. дублёр items
	 */
	@XmlTransient
	private List<JobValue> itemsWrapper;

	/**
	 * тот параметр в items, который "включен" (может иметь два положения:
	 * true/false). Устанавливается методами setValue и setDefaultValue
	 */
	@XmlTransient
	private JobParameter currentItem;

	/**
	 * id JobParameter, представляющего из себя сигнальную (пустую) кнопку.
	 * Находится в setItems.
	 */
	@XmlTransient
	private String emptyID;

	/** используется для JAXB - не удалять */
	public JobParMenu() {
	};

	/**
	 * конструктор
	 * 
	 * @param parent
	 *            владелец JobParMenu
	 * @param dPar
	 *            DtParMenu, на котором основан JobParMenu
	 * @throws JobException
	 */
	JobParMenu(JobOccurence parent, DtParMenu dPar) throws JobException {
		super(parent, dPar);
		setItems();
	}

	@Override
	public JobObject getCopy() {
		JobParMenu copyParMenu = (JobParMenu) super.getCopy();
		JobUndoManager.getInstance().lock(this);
		if(copyParMenu == null)
			return null;
		copyParMenu.items = new ArrayList<JobValue>(items.size());
		for (JobValue item : items) {
			JobValue copyItem = (JobValue) item.getCopy();
			copyItem.setParent(copyParMenu);
			copyParMenu.items.add(copyItem);
		}
		// items is already filled here, so this only builds the read-only wrapper and finds
		// emptyID for the copy.
		copyParMenu.setItems();
		// This points currentItem at the copy's own item instead of the original's.
		copyParMenu.setValue(getValue());
		copyParMenu.setDefaulted(isDefaulted());
		JobUndoManager.getInstance().unlock(this);
		return copyParMenu;
	}

	/**
	 * возвращает текущий выбранный JobParameter
	 * 
	 * @return
	 */
	public JobParameter getCurrentItem() {
		return currentItem;
	}

	/**
	 * возвращает список обычных параметров модуля
	 * 
	 * @return
	 */
	protected List<JobValue> getItems() {
		/* если по каким-то причинам items = null, то устанавливаем их */
		if (items == null) {
			// currentItem must point into the rebuilt list, so the current value is applied again.
			setItems();
			// выставляем текущее значение
			setValue(getValue());
		}
		return items;
	}

	@Override
	public List<JobValue> getChildren() {
		if (items == null) {
			setItems();
			// выставляем текущее значение
			setValue(getValue());
		}
		return itemsWrapper;
	}

	@Override
	protected void removeRelations() {
		super.removeRelations();
		/* сами чистим связи детей */
		for (JobValue child : items) {
			child.removeRelations();
		}
	}

	/**
	 * устанавливает список items из dParMenu
	 */
	private void setItems() {
		/* если items == null, то устанавливаем */
		if (items == null) {
			items = new ArrayList<JobValue>(
					((DtParMenu) getDtParameter()).getItems().size());
			/* перебираем параметры модуля */
			DtParMenu menu = (DtParMenu) getDtParameter();
			for (DtParMenuItem item : menu.getItems()) {
				// создаём JobParameters, ошибки при создании пропускаем
				try {
					// The new parameter is not stored here. Creation errors are swallowed so that
					// one faulty dictionary item does not stop the rest of the menu from being
					// built.
					new JobParameter(this, item);
				} catch (Exception e) {
				}
			}
		}

		/* создаём itemsWrapper и, если ещё не найден, ищем emptyID */
		itemsWrapper = Collections.unmodifiableList(items);
		// The search stops at the first item that has an empty name and an empty GSL code. emptyID
		// is kept across calls, so a copy or a rebuild does not search again.
		for (Iterator<JobValue> iterator = items.iterator(); iterator.hasNext() && emptyID == null;) {
			// This cast assumes every entry in items is a JobParameter.
			JobParameter item = (JobParameter) iterator.next();
			for (Iterator<DtGSLCode> codi = item.getDtObject().getCodes().iterator(); codi.hasNext()
					&& emptyID == null;) {
				DtGSLCode gsl = codi.next();
				if (gsl.isEmpty() && item.getDtParameter().getName().isEmpty())
					emptyID = item.getDtParameter().getId();
			}
		}
	}

	/**
	 * возвращает дочерний JobParameter по идентификатору
	 * 
	 * @param id
	 *            идентификатор
	 * @return сам JobParameter, пункт по умолчанию, если не нашёл, или null
	 */
	public JobParameter getItem(String id) {
		JobParameter item = null;
		for (JobValue param : getItems()) {
			if (param.getDtObject().getId().equals(id)) {
				item = (JobParameter) param;
				return item;
			}
		}
		if(id == null)
			return null;
		// A null id never matches and returns null. Without a script name, an unknown id falls
		// back to the empty item. Otherwise it falls back to the first item, which throws if the
		// menu has no items.
		if (((DtParMenu) getDtObject()).getScriptName() == null)
			return getItem(emptyID);
		else
			// если вдруг не нашелся, берём первый пункт
			return (JobParameter) items.get(0);
	}

	@Override
	public void setValue(String itemID) {
		transaction(JobTransaction.Status.Start);
		// The new item is switched on before the old one is switched off, and the old one is left
		// alone when it is the same item.
		JobParameter newItem = getItem(itemID);
		if(newItem != null)
			newItem.setValue("1");
		if (currentItem != null && currentItem != newItem)
			currentItem.setValue("");
			
		// The replace command must be stored before currentItem is reassigned, because it records
		// both the old and the new item.
		storeReplaceCommand(
				ReplaceCommand.Type.ParMenuCurrentItem, 
				currentItem, 
				newItem
		);
		currentItem = newItem;
		
		forceValue(itemID);
		transaction(JobTransaction.Status.Finish);
	}
	@Override
	public boolean isFull() {
		// A menu counts as empty when its value is null, "", or the id of the empty item.
		return !( getValue() == null || getValue().length() == 0 || getValue().equals(emptyID) );
	}

	public String getEmptyID() {
		return emptyID;
	}

	@Override
	public boolean isContainValue() {
		return isFull();
	}
	@Override
	public JobGSLValue getJobGSLValue() {
		if(isContainValue()) {
			DtParMenu m = (DtParMenu)getDtParameter();
			for (DtParMenuItem item : m.getItems()) {
				if(item.getId().equals(getValue()))
					return new JobGSLValue(getDtParameter().getCodes().get(getIndexOfGSLCode()), item.getDefaultGSLCode().getValue(), false);
			}
		}
		return null;
	}

	@Override
	public void setDefaultValue() {
		if (getDtParameter().getDefaultValue() == null)
			return;
		JobParameter newItem = getItem(getDtParameter().getDefaultValue());
		if(newItem != null)
			newItem.setValue("1");
		if (currentItem != null && currentItem != newItem)
			currentItem.setValue("");
		
		storeReplaceCommand(
				ReplaceCommand.Type.ParMenuCurrentItem, 
				currentItem, 
				newItem
		);currentItem = newItem;
		
		forceDefaultValue(getDtParameter().getDefaultValue());
		// Parent groups are not unfolded when the default is the empty item or the parameter is
		// disabled.
		if(getState() == JobValueState.DISABLED || getDtParameter().getDefaultValue().equals(emptyID))
			return;
		unfoldParentGroups();
	}

	@Override
	void updateCorrect(JobObject changeCorrectObject) {
		boolean newCorrect = true;
		// рекурсивный вызов - для null и ModuleCorrectObject
		boolean recursiveUpdate = 		changeCorrectObject == null ||
								changeCorrectObject instanceof JobModule.ModuleCorrectObject;
		
		try {
			checkViolation();
		} catch (JobViolation v) {
			newCorrect = false;
		}
		if(recursiveUpdate) {
			/* перебираем параметры модуля */
			for (JobValue jobValue : getItems()) {
				jobValue.updateCorrect(changeCorrectObject);
				if(!jobValue.isCorrect())
					newCorrect = false;
			}
			setCorrect(newCorrect);
		} else {
			boolean oldCorrect = isCorrect();
			if(newCorrect)
				for (JobValue jobValue : getItems()) {
					if(!jobValue.isCorrect()) {
						newCorrect = false;
						break;
					}
				}
			setCorrect(newCorrect);
			/* нам нужно вызвать updateCorrect родителя */
			if(oldCorrect != isCorrect())
				if(getParent() instanceof JobAbstractObject)
					((JobAbstractObject) getParent()).updateCorrect(this);
		}
	}

	@Override
	@Deprecated
	protected void writeToXJJ(BufferedWriter xjj, String xjjFileName)
								throws IOException {
		if(!isContainValue())
			setDefaultValue();		
		int ind = items.indexOf(getItem(getValue()));
		// If the first dictionary item is a "default" one, the index is shifted down by one, so
		// list index 2 is written as "//1".
		if(((DtParMenu)getDtObject()).getItems().get(0).getId().contains("default"))
			ind--;
		String value = "//" + ind;
		xjj.write(	"P " +
		          	getDtParameter().getId().substring(
		        		  getDtParameter().getId().lastIndexOf(".") + 1
			 		  ) + 
			 		  " 0" +
			 		  " \"" +value + "\"" +
			 		  "\n"
		);
	}
}
