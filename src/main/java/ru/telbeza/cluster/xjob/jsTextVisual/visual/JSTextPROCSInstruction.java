package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.util.ArrayList;

import ru.dorroria.xjob.job.JobCommentBox;
import ru.dorroria.xjob.job.JobPROCSInstruction;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;
import ru.telbeza.cluster.xjob.jsTextVisual.margin.JSInformationProvider;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;

/**
 * Визуализатор конструкции PROCS
 */
public class JSTextPROCSInstruction extends JSTextVisualizer implements JSInformationProvider {
	private final JobPROCSInstruction	jprocs;
	private JSTextVisualizer			title;
	private JSTextPROCSValue			value;

	/**
	 * Конструктор стандартного типа
	 * 
	 * @param parent родительский(поглощающий) визуализатор
	 * @param procs  описание конструкции PROCS
	 */
	public JSTextPROCSInstruction(JSTextVisualizer parent, JobPROCSInstruction procs) {
		super(parent);
		children = new ArrayList<JSTextVisualizer>(3);
		jprocs = procs;
		buildContent();
	}

	/**
	 * Построение содержимого: внешние комментарии, наименование и значение
	 */
	public void buildContent() {
		// отображение внешних комментариев
		for (JobCommentBox comment : jprocs.getJob().getComments())
			if (comment.getAnchor() == jprocs) new JSTextComment(this, comment, jprocs.getJob());
		title = new PROCSDeclaration(this, ModuleNaming.procName());
		new JSTextSyntax(this, -1, " ");
		value = new JSTextPROCSValue(this, jprocs);
		document.markAsTabbable(value);
	}

	@Override
	public boolean startEditing(JSTextVisualizer newVis) {
		// проверка установки внутреннего фокуса ввода между компонентами значения, видимого редактора, например
		JSTextVisualizer current = document.getActiveVisualizer();
		if (current == value) { // если фокус - в значении
			value.checkCaretPosition(document.getCaretPosition()); // проверка и,возможно, корректировка позиции курсора
			return true; // обеспечивается сохранение предыдущего состояния (перерисовка не нужна)
		}
		if (current != null && !current.stopEditing()) return false;
		title.setUnderlined(true);
		title.paint(true);
		value.beginEdit();
		return true;
	}

	@Override
	public boolean stopEditing() {
		if (!value.commitEdit()) return false;
		title.setUnderlined(false);
		title.paint(true);
		return true;
	}

	@Override
	public JSTextVisualizer assignFocus() {
		return this;
	}

	@Override
	public boolean hasError() {
		// основания для ошибочности содержатся в описании конструкции PROCS
		return !jprocs.getErrorIntervals().isEmpty();
	}

	@Override
	public String getStatus() {
		return null;
	}

	@Override
	public boolean hasWarning() {
		return false;
	}

	@Override
	public boolean hasComment() {
		return false;
	}

	@Override
	public String getMessage() {
		// основания для ошибочности содержатся в описании конструкции PROCS
		if (hasError()) {
			StringBuilder msg = new StringBuilder();
			boolean first = true;
			for (JobPROCSInstruction.ErrorInterval interval : jprocs.getErrorIntervals()) {
				if (first) first = false;
				else msg.append(", ");
				msg.append(interval.prompt);
			}
			return msg.toString();
		} else return null;
	}

	/**
	 * Подкласс представления наименования узла PROCS
	 */
	private static class PROCSDeclaration extends JSTextDeclaration {
		PROCSDeclaration(JSTextVisualizer parent, String content) {
			super(parent, content.length() > 0 ? content : "  ");
			setOwnStyle(document.getColour(JSTextColour.PROCSInstructionColour), null, null);
		}
	}

}
