package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.util.ArrayList;

import javax.swing.text.BadLocationException;

import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValueState;
import ru.dorroria.xjob.job.JobViolation;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;

/**
 * Визуализатор значения со всем служебным обрамлением и набивкой пробелами для выравнивания
 */
public class JSTextPaddedValue extends JSTextValue {

	JSTextPaddedValue(JSTextVisualizer parent, JobParameter param, boolean deleteRepeats, String content,
	        int length, boolean GSLCoded) {
		super(parent, param, deleteRepeats);
		children = new ArrayList<JSTextVisualizer>();
		text = JSTextParameter.isTextual(jparam) && !GSLCoded;
		defaulted = false;
		if (jparam.isContainValue()) {
			absent = false;
			defaulted = JSTextParameter.isDefaulted(tango, document, jparam);
			if (text) {
				length = length - 2;
			}
			if (defaulted) {
				length = length - 2;
			}
			if (length > content.length()) {
				String padding = String.format("%" + (length - content.length()) + "s", "");
				pad = new JSTextSyntax(this, 0, padding);
			} else pad = new JSTextSyntax(this, 0);
			opend = new DefaultedSyntaxDeclaration(this, defaulted ? "|" : "");
			openq = new JSTextSyntax(this, 0, text ? "\"" : "");
			document.markAsTabbable(value = new JSPaddedValueValue(this, param, deleteRepeats, content));
			closeq = new JSTextSyntax(this, 0, text ? "\"" : "");
			closed = new DefaultedSyntaxDeclaration(this, defaulted ? "|" : "");
		} else {
			absent = true;
			int padAdjust = text ? 2 : 1;
			if (length > padAdjust) {
				String padding = String.format("%" + (length - padAdjust) + "s", "");
				pad = new JSTextSyntax(this, 0, padding);
			} else pad = new JSTextSyntax(this, 0);
			opend = new DefaultedSyntaxDeclaration(this, "");
			openq = new JSTextSyntax(this, 0, text ? "\"" : " ");
			document.markAsTabbable(value = new JSPaddedValueValue(this, param, deleteRepeats));
			closeq = new JSTextSyntax(this, 0, text ? "\"" : "");
			closed = new DefaultedSyntaxDeclaration(this, "");
		}
	}

	@Override
	public boolean beginEdit() {
		return value.beginEdit();
	}

	@Override
	public boolean commitEdit() {
		return value.commitEdit();
	}

	public void refresh(String content, int length) {
		try {
			// обновляем значение и его 'шубки'
			if (absent && content != null) lookAbsent(false); // значение появилось
			else if (!absent && content == null) lookAbsent(true); // значение исчезло
			if (JSTextParameter.isDefaulted(tango, document, jparam)) {
				if (!defaulted) lookDefaulted(true);
			} else if (defaulted) lookDefaulted(false);
			// у отсутствующего значения признак дефолтности не показывается
			if (absent && defaulted) lookDefaulted(false);
			// обновляем размер и, соответственно, размер набивки
			getDocument().remove(pad.getStartOffset(), pad.getLength());
			int valLength = content == null ? (text ? 2 : 1) : (text ? content.length() + 2 : content.length());
			if (defaulted) valLength += 2;
			int padLength = length - valLength;
			if (padLength > 0) {
				String padding = String.format("%" + padLength + "s", "");
				getDocument().insertString(pad.getStartOffset(), padding, null);
				pad.setLength(padLength);
			} else pad.setLength(0);
			// обновляем содержимое
			value.refresh();
		} catch (BadLocationException ble) {
			ble.printStackTrace();
		}
		checkViolation();
		paint(true);
	}

	@Override
	public int getTabbablePos() {
		return document.findTabbable(value);
	}

	@Override
	public void checkViolation() {
		// сбрасываем описание ошибки и цветовое выделение
		openq.clearErrors();
		value.clearErrors();
		removeErrorHighlight();
		// проверка
		if (jparam.getState() == JobValueState.DISABLED) return; // отключенное значение не проверяется
		try {
			jparam.checkViolation(); // или отрабатывает, или провоцирует ошибку
		} catch (JobViolation violation) {
			if (jparam.isContainValue()) {
				if (value != null) {
					value.addError(violation.getMessage());
					addErrorHighlight(value.getStartOffset(), value.getEndOffset());
				}
			} else {
				openq.addError(violation.getMessage());
				addErrorHighlight(openq.getStartOffset(), closeq.getEndOffset());
			}
		}
	}

	/**
	 * Изменение наличия/отсутствия значения
	 * @param abs признак отсутствия значения
	 */
	void lookAbsent(boolean abs) {
		// на время правки документа блокируем обработку событий параметра
		getJobDocument().lockJobListener(this);
		try {
			if (!text) if (abs) {
				document.insertString(openq.getStartOffset(), " ", null);
				openq.setLength(1);
			} else {
				document.remove(openq.getStartOffset(), 1);
				openq.setLength(0);
			}
		} catch (BadLocationException ble) {
			ble.printStackTrace();
		}
		absent = abs;
		paint(true);
		getJobDocument().unlockJobListener(this);
	}

	/**
	 * Изменение признака дефолтной величины
	 * @param def признак дефолтной величины
	 */
	void lookDefaulted(boolean def) {
		// на время правки документа блокируем обработку событий параметра
		getJobDocument().lockJobListener(this);
		try {
			if (def) {
				document.insertString(opend.getStartOffset(), "|", null);
				opend.setLength(1);
				document.insertString(closed.getStartOffset(), "|", null);
				closed.setLength(1);
			} else {
				document.remove(opend.getStartOffset(), 1);
				opend.setLength(0);
				document.remove(closed.getStartOffset(), 1);
				closed.setLength(0);
			}
		} catch (BadLocationException ble) {
			ble.printStackTrace();
		}
		getJobDocument().unlockJobListener(this);
		paint(true);
		defaulted = def;
	}

	/**
	 * 'Запрятанный' визуализатор значения для использования изнутри
	 */
	private static class JSPaddedValueValue extends JSTextValue {
		JSPaddedValueValue(JSTextVisualizer parent, JobParameter param, boolean deleteRepeats, String content) {
			super(parent, param, deleteRepeats, content);
			jparam.removeVisualizer(this); // не регистрируется как отдельный визуализатор параметра
		}

		JSPaddedValueValue(JSTextVisualizer parent, JobParameter param, boolean deleteRepeats) {
			this(parent, param, deleteRepeats, "");
		}

		@Override
		public JSTextVisualizer assignFocus() {
			return this;
		}
		
		@Override
		public void checkViolation() {
		}

	}

	/**
	 * Класс представления дефолтной "шубы" значения
	 */
	private static class DefaultedSyntaxDeclaration extends JSTextDeclaration {
		DefaultedSyntaxDeclaration(JSTextVisualizer parent, String content) {
			super(parent, content);
			setOwnStyle(document.getColour(JSTextColour.DefaultValueColour), null, null);
		}
	}

	// набивка пробелами для выравнивания
	private final JSTextVisualizer	pad;
	// "шуба": представления символов, описывающих наличие или отсутствие значения или наличие дефолтного значения
	private final JSTextVisualizer	openq, closeq, opend, closed;
	// представление собственно величины
	protected JSTextValue			value;
	// признак отсутствия значения
	private boolean					absent;
	private final boolean			text; // признак текстового значения
	private boolean					defaulted; // признак дефолтного значения
}
