/*
 * Shows one GEOMOD job instruction as a line of text. The line holds any comments anchored to it,
 * the GEOMOD keyword, an editable path, a browse button and a newline. The visualizer registers
 * with both the job and the instruction, and on job events it rebuilds its children, updates the
 * keyword's selection or rechecks the path. A rebuild always destroys every child and calls
 * buildElements again. checkViolation puts an error and a highlight on the path when the
 * instruction is not correct. That same state feeds the margin (errors only) and navigation to the
 * neighbouring job objects.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobCommentBox;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobGeoLib;
import ru.dorroria.xjob.job.JobGeoMod;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobVisualizer;
import ru.telbeza.cluster.xjob.jsTextVisual.margin.JSInformationProvider;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;
import ru.telbeza.utils.Translator;

/**
 * Text visualizer of a GEOMOD instruction (a geovation module directory) of the job:
 * the GEOMOD keyword, the editable path and a browse button.
 */
public class JSTextGeoMod extends JSTextVisualizer implements JobVisualizer, JSJobReflecter, JSInformationProvider {

	private final JobGeoMod jGeoMod;
	private final Job job;

	/**
	 * Keyword element; its underline shows that the path is being edited, and it carries the
	 * selection state.
	 */
	private JSTextVisualizer title;

	/**
	 * Path field; it holds the edit state and the error messages.
	 */
	private JSTextGeoModPath value;

	/**
	 * First comment anchored to this instruction, or null. It marks where this visualizer starts
	 * in the tab order.
	 */
	private JSTextVisualizer firstComment;


	public JSTextGeoMod(JSTextVisualizer parent, JobGeoMod geoMod) {
		super(parent);

		this.jGeoMod = geoMod;
		this.job = geoMod.getJob();

		// Both registrations are undone in kill.
		job.addVisualizer(this);
		jGeoMod.addVisualizer(this);

		// The children list must exist before buildElements creates child visualizers with this
		// one as parent.
		children = new ArrayList<>();
		setOwnStyle(null, null, null);
		buildElements();
		checkViolation();
	}


	public void buildElements() {

		firstComment = null;
		boolean first = true;
		// Only comments anchored to this instruction are shown, in the job's comment order, and
		// the first of them is remembered.
		for (JobCommentBox comment : jGeoMod.getJob().getComments()) {
			if (comment.getAnchor() == jGeoMod) {
				JSTextComment c = new JSTextComment(this, comment, jGeoMod.getJob());
				if (first) {
					firstComment = c;
					first = false;
				}
			}
		}
		title = new GeoModDeclaration(this, "GEOMOD");
		title.setSelected(jGeoMod.isSelected());
		new JSTextSyntax(this, -1, " ");
		value = new JSTextGeoModPath(this, jGeoMod);
		// Makes the path field a tab stop.
		document.markAsTabbable(value);
		new JSTextSyntax(this, 0, " ");
		new JSTextBrowseButton(this, value);
		new JSTextSyntax(this, -1, "\n");
	}

	public void refresh() {
		getJobDocument().lockJobListener(this);
		// The tab slot is read before the children are destroyed. It is handed to the document
		// while rebuilding, so the new elements take the same place, and it is reset to -1
		// afterwards.
		int tabPos = document.findTabbable(firstComment != null ? firstComment : value);
		// The loop always takes element 0 and relies on destroy removing it from this visualizer,
		// so the count falls to zero.
		while (getElementCount() > 0) {
			getElement(0).destroy();
		}
		document.setTabbableInsertPos(tabPos);
		buildElements();
		document.setTabbableInsertPos(-1);
		checkViolation();
		paint(true);
		getJobDocument().unlockJobListener(this);
	}

	@Override
	protected void kill() {
		super.kill();
		job.removeVisualizer(this);
		jGeoMod.removeVisualizer(this);
	}

	@Override
	public void setSelected(boolean s) {
		title.setSelected(s);
		title.paint(true);
	}

	@Override
	public boolean startEditing(JSTextVisualizer newVis) {
		JSTextVisualizer current = document.getActiveVisualizer();
		// If the path is already active, only the caret is checked. Otherwise the active
		// visualizer must agree to stop first. If it refuses, false is returned and editing does
		// not start.
		if (current == value) {
			value.checkCaretPosition(document.getCaretPosition());
			return true;
		} else if (current == null || current.stopEditing()) {
			title.setUnderlined(true);
			title.paint(true);
			value.beginEdit();
			return true;
		}
		return false;
	}

	@Override
	public boolean stopEditing() {
		// A failed commit keeps the path in edit mode and the keyword underlined.
		if (!value.commitEdit()) {
			return false;
		}
		title.setUnderlined(false);
		title.paint(true);
		return true;
	}

	@Override
	public JSTextVisualizer assignFocus() {
		return this;
	}

	public void checkViolation() {
		value.clearErrors();
		removeErrorHighlight();
		// The error and the highlight cover the path's whole span.
		if (!jGeoMod.isCorrect()) {
			value.addError(Translator.translateJobEditor("FILE_DOES_NOT_EXISTS"));
			addErrorHighlight(value.getStartOffset(), value.getEndOffset());
		}
		paint(true);
	}

	@Override
	public void mouseSelect(boolean ctrl) {
		// A plain click on an instruction that is already the only one selected does nothing. With
		// Ctrl, the second argument becomes !isSelected: a selected instruction gets false and an
		// unselected one gets true, so the selection toggles.
		if (ctrl || !document.getJobElement().isOnlySelected(jGeoMod)) {
			document.getJobElement().selectInstruction(jGeoMod, !ctrl || !jGeoMod.isSelected(), !ctrl, true);
			document.setCaretPosition(title.getStartOffset(), false);
		}
	}

	public void pasteGeoMods(ArrayList<JobGeoMod> pasted) {
		if (parent instanceof JSTextInstructions) {
			((JSTextInstructions)parent).pasteGeoMods(pasted, jGeoMod);
		}
	}

	public void pasteGeoLibs(ArrayList<JobGeoLib> pasted) {
		if (parent instanceof JSTextInstructions) {
			((JSTextInstructions)parent).pasteGeoLibs(pasted, jGeoMod);
		}
	}

	@Override
	public void update(JobEvent event) {
		switch (event.getType()) {

		case GeoMod_Content_Changed:
			getJobDocument().lockJobListener(this);
			while (getElementCount() > 0) {
				getElement(0).destroy();
			}
			buildElements();
			// Unlike refresh, the path check is deferred to a later turn of the event thread,
			// after this rebuild finishes.
			SwingUtilities.invokeLater(this::checkViolation);
			paint(true);
			getJobDocument().unlockJobListener(this);
			break;

		case Modules_Selected:
			title.setSelected(jGeoMod.isSelected());
			title.paint(true);
			break;

		case External_Instruction_State_Changed:
			checkViolation();
			paint(true);
			break;

		default:
			break;
		}
	}

	@Override
	public JobObject getJobObject() {
		return jGeoMod;
	}

	@Override
	public JobObject getPreviousJobObject() {
		// The previous object is the instruction before this one, or the job itself when this one
		// is first (index 0) or not found (-1).
		int index = job.getInstructions().indexOf(jGeoMod);
		return index > 0 ? job.getInstructions().get(index - 1) : job;
	}

	@Override
	public JobObject getNextJobObject() {
		// The next object is the following instruction. After the last instruction it is the job's
		// first loop, or the job when there are no loops.
		List<JobInstruction> instructions = job.getInstructions();
		int index = instructions.indexOf(jGeoMod);
		if (index < instructions.size() - 1)
			return instructions.get(index + 1);
		return job.getLoops().size() > 0 ? job.getLoops().get(0) : job;
	}

	@Override
	public void moveToStart() {
		document.setCaretPosition(title.getStartOffset(), false);
	}

	@Override
	public void moveToEnd() {
		// A new end marker is appended after the current elements, linking this object to the next
		// one, and the caret goes to its start.
		JSTextEndMarker end = new JSTextEndMarker(this, getElementCount(), getJobObject(), getNextJobObject(), "</GEOMOD>");
		document.setCaretPosition(end.getStartOffset(), false);
	}

	@Override
	public boolean hasError() {
		return !jGeoMod.isCorrect();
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
	public String getStatus() {
		return null;
	}

	@Override
	public String getMessage() {
		// The margin tooltip uses the path field's error, the one checkViolation adds when the
		// file check fails.
		return value.findError(0);
	}

	/**
	 * GEOMOD keyword, coloured with the document's GeoModInstructionColour.
	 */
	private static class GeoModDeclaration extends JSTextDeclaration {

		GeoModDeclaration(JSTextVisualizer parent, String content) {
			super(parent, content);
			setOwnStyle(document.getColour(JSTextColour.GeoModInstructionColour), null, null);
		}
	}
}
