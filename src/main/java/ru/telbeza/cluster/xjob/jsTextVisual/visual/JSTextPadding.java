/*
 * Keeps a run of spaces after a parameter's value so that fields in a horizontally laid-out group
 * line up. The static helpers pick a target width from the parameter's dictionary type. The
 * constructor fixes that width once, or 1 when the group is not laid out horizontally, and creates
 * a syntax child that holds the spaces. Registration with the job parameter routes value events to
 * update, which makes refresh recompute the spaces and replace them in the document; kill
 * unregisters.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.util.ArrayList;

import javax.swing.text.BadLocationException;

import ru.dorroria.dict.DtParAttribute;
import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.dict.DtParCallLoop;
import ru.dorroria.dict.DtParCheckBox;
import ru.dorroria.dict.DtParDataBase;
import ru.dorroria.dict.DtParLibrary;
import ru.dorroria.dict.DtParMenu;
import ru.dorroria.dict.DtParMenuItem;
import ru.dorroria.dict.DtParSeries;
import ru.dorroria.dict.DtParText;
import ru.dorroria.dict.DtParValue;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.util.SymbolicValue;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValueEvent;
import ru.dorroria.xjob.job.JobValueVisualizer;

/**
 * Визуализатор набивки символов-пробелов, нужной для выравнивания размерности полей в параметрической группе
 */
public class JSTextPadding extends JSTextVisualizer implements JobValueVisualizer {
	/**
	 * Получить максимальную ширину для указанного типа параметра
	 * @param spec описание параметра
	 * @return ширина
	 */
	public static int getMaxWidth(DtParameter spec) {
		// The checks run in order and the first match wins, so a spec accepted by isBoolean gets 0
		// even if a later branch would also match it.
		if ((Object) spec instanceof DtParSeries) return 5; // массив
		else if (spec instanceof DtParCallLoop) return 2; // цикл вызова
		else if (spec instanceof DtParAuxBuffer) return 2; // вспомогательный буфер
		else if (spec instanceof DtParCheckBox) return 0; // группа чек-боксов
		else if (JSTextParameter.isBoolean(spec)) return 0; // чекбокс
		else if (spec instanceof DtParMenu) return JSTextPadding.getMaxMenuWidth((DtParMenu) spec); // группа option'ов
		else if (spec instanceof DtParValue &&
                ((DtParValue) spec).getType() == DtParValue.ValueType.INTEGER) return JSTextPadding.getMaxIntWidth((DtParValue) spec); // целое
		else if (spec instanceof DtParValue &&
                ((DtParValue) spec).getType() == DtParValue.ValueType.FLOAT) return 10; // вещественное
		else if (spec instanceof DtParLibrary) return 2; // внешняя библиотека
		else if ((Object) spec instanceof DtParAttribute) return 10; // атрибут
		else if (spec instanceof DtParDataBase) return 10; // БД
		else if (spec instanceof DtParText) return JSTextPadding.getMaxTextWidth((DtParText) spec); // текст
		else return 5;
	}

	private static int getMaxTextWidth(DtParText spec) {
		int max = spec.getMaxLength();
		// Limits from 1 to 9 are used as they are, while zero, negative or larger limits give 10:
		// a limit of 4 gives 4 and a limit of 50 gives 10.
		return max > 0 && max < 10 ? max : 10;
	}

	/**
	 * This is the length of "-2147483648", 11 characters, the widest decimal int.
	 */
	static int maxIntLen = Integer.toString(Integer.MIN_VALUE).length();

	private static int getMaxIntWidth(DtParValue spec) {
		String minStr = spec.getMinValue();
		String maxStr = spec.getMaxValue();
		int len = 0;
		// Only literal bounds count, and the longer string wins: "-100" and "5000" give 4. When
		// both bounds are null or symbolic, the full int width is used.
		if (minStr != null && !SymbolicValue.isSymbolic(minStr) && minStr.length() > len) len = minStr.length();
		if (maxStr != null && !SymbolicValue.isSymbolic(maxStr) && maxStr.length() > len) len = maxStr.length();
		return len == 0 ? JSTextPadding.maxIntLen : len;
	}

	private static int getMaxMenuWidth(DtParMenu spec) {
		int max = 0;
		for (DtParMenuItem item : spec.getItems()) {
			// Items without a coding count as 0, so an empty menu, or one with no codings, gets
			// width 0.
			String gsl = JSTextParameter.getLeftHandGSLCoding(item);
			int len = gsl == null ? 0 : gsl.length();
			if (len > max) max = len;
		}
		return max;
	}

	private final int					maxLength; // максимальная ширина поля
	private final JobParameter			jparam;
	private final JSTextVisualizer		padding;

	/**
	 * Конструктор
	 * 
	 * @param parent родительский представитель
	 * @param param  описание параметра
	 */
	public JSTextPadding(JSTextVisualizer parent, JobParameter param) {
		super(parent);
		children = new ArrayList<JSTextVisualizer>(1);
		//инициализация
		jparam = param;
		// есть ли смысл в набивке? -- только для тех групп, где параметры не пишутся в виде списка
		JobGroup group = (JobGroup) param.getParent().getParent();
		// Only the first occurrence's children are examined, so the group must have at least one
		// occurrence.
		if (JSTextGroup.layoutHorizontally(group, group.getOccurences().get(0).getChildren(), 15,
		        document))
			maxLength = JSTextPadding.getMaxWidth(param.getDtParameter());
		else maxLength = 1; // набивка практически не нужна
		// This must follow the maxLength assignment, because getPadding reads it.
		padding = new JSTextSyntax(this, 0, getPadding());
		// регистрируем обработчик изменения значений, чтоб своевременно обновляться
		jparam.addVisualizer(this);
	}

	@Override
	protected void kill() {
		super.kill();
		// Unregistering stops update events from reaching a visualizer that is no longer shown.
		jparam.removeVisualizer(this);
	}

	private String getPadding() {
		String val = JSTextParameter.buildValueString(document, jparam);
		// A missing value counts as one character, and a defaulted value adds 2 for its markers.
		// With maxLength 10 and a defaulted "abc", len is 5, which gives 5 spaces; a len of
		// maxLength or more gives no spaces.
		int len = val == null
            ? 1
            : val.length();
		if (JSTextParameter.isDefaulted(tango, document, jparam)) len = len + 2;
		return len < maxLength
            ? String.format("%" + (maxLength - len) + "s", "")
            : "";
	}

	private void refresh() {
		// The job listener stays locked across the remove and the insert. A BadLocationException
		// is only printed, and the unlock still runs.
		getJobDocument().lockJobListener(this);
		try {
			// The new spaces go in at the same start offset, and setLength keeps the child's
			// recorded length equal to the text in the document.
			document.remove(padding.getStartOffset(), padding.getLength());
			String pad = getPadding();
			document.insertString(padding.getStartOffset(), pad, null);
			padding.setLength(pad.length());
			paint(true);
		} catch (BadLocationException ble) {
			ble.printStackTrace();
		}
		getJobDocument().unlockJobListener(this);
	}

	@Override
	public void update(JobValueEvent event) {
		switch (event.getType()) {
		// Only these two event types can change the displayed value's length; every other type
		// leaves the padding as it is.
		case Content_changed:
		case Defaulted_changed:
			refresh();
			break;
		default:
			break;
		}
	}

}
