/*
 * Drag state for moving a comment box. The dragged rectangle has the box's width and its measured
 * height, and it keeps the offset the cursor had inside the box when the drag began; paint
 * outlines it in gray. While a box with no parent is dragged, the module whose icon the rectangle
 * overlaps becomes the only selected module.
 */
package ru.dorroria.xjob.flowVisual;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import ru.dorroria.xjob.job.JobCommentBox;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobModule;

class DragViewComment extends DragView {
	private final int height;
	private final JobCommentBox commentBox;
	/**
	 * Offset of the cursor from the box's top-left corner; e.g. cursor (200, 150) with dcx 30 and
	 * dcy 10 puts the rectangle at (170, 140).
	 */
	private final int dcx;
	private final int dcy;

	DragViewComment(JobCommentBox commentBox, int commentBoxHeight, int dcx, int dcy) {
		this.commentBox = commentBox;
		this.height = commentBoxHeight;
		this.dcx = dcx;
		this.dcy = dcy;
	}

	@Override
	Point getDragCenter() {
		return new Point(getCursorX(), getCursorY());
	}

	@Override
	Rectangle getDraggedRect() {
		return new Rectangle(getCursorX() - dcx, getCursorY() - dcy, commentBox.getWidth(), height);
	}

	JobCommentBox getCommentBox() {
		return commentBox;
	}

	@Override
	void paint(Graphics2D g2, FlowLayoutView layoutView) {
		// выделение границ блока комментария
		g2.setColor(Color.GRAY);
		g2.draw(getDraggedRect());
	}

	@Override
	void setCursorLocation(FlowLayoutView layoutView, int cursorX, int cursorY) {
		if (getCursorX() == cursorX && getCursorY() == cursorY) {
			return;
		}
		super.setCursorLocation(layoutView, cursorX, cursorY);

		// если блок комментария был еще в каком-либо контейнере, его не надо
		// выделять в компоновке
		if (commentBox.getParent() != null) {
			return;
		}

		// определить модуль под рамкой перетаскиваемого комментария
		JobModule touchedModule = layoutView.getModuleWithIconAt(getDraggedRect());

		// No overlap clears the selection. An already selected module is left as it is, so
		// repeated moves over it do not reset the selection.
		if (touchedModule == null) {
			layoutView.getJob().setSelectedModules(Collections.EMPTY_LIST);
		} else if (!touchedModule.isSelected()) {
			Collection<JobInstruction> selectedModules = new ArrayList<JobInstruction>(1);
			selectedModules.add(touchedModule);
			layoutView.getJob().setSelectedModules(selectedModules);
		}
	}

	public String toString() {
		return "x = " + getCursorX() + ", y = " + getCursorY() + ", box = " + commentBox + ", height = " + height
				+ ", dcx = " + dcx + ", dcy = " + dcy;
	}
}
