/*
 * A Swing list shows a job's instructions as fixed-height icon rows, plus one trailing empty row,
 * and keeps the list selection and the job's selected modules in step. The inner model registers
 * with the job, with each instruction and with the listing reviewer. It turns job events into list
 * interval events, repaints or selection rebuilds. The renderer paints each instruction's icon and
 * passes four maps of mark rectangles (warning, error, patch, option) to the icon painter; the
 * isIcon methods and a mouse-motion listener hit-test those maps to pick a tooltip. The
 * selectionLock flag stops feedback between job-driven selection rebuilds and the list's own
 * selection listener. setController must be called once to wire mouse, keyboard, drag and drop
 * handling.
 */
package ru.dorroria.xjob.flowVisual;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ru.dorroria.gui.resources.JobEditorResourceManager;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobDefinedLibrary;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobListingReviewer;
import ru.dorroria.xjob.job.JobPatch;
import ru.dorroria.xjob.job.JobUtilities;
import ru.dorroria.xjob.job.JobVisualizer;
import ru.dorroria.xjob.main.Xjob;

class FlowOutloopView extends JList {

	/**
	 * Border colour from the look and feel, drawn by the renderer around the focused cell only.
	 */
	private static final Color FOCUS_COLOR  = UIManager.getColor("Button.focus");

	private final static String EMPTY_INSTRUCTION = "empty";

	/**
	 * Row index of the keyboard-focused cell, or -1 for none; the renderer compares each painted
	 * index against it.
	 */
	private int currentInstrNumber = -1;
	/**
	 * True while selection is being changed from code, so the selection listener and
	 * updateSelection ignore the events this causes.
	 */
	private boolean selectionLock = false;
	/**
	 * Instruction currently marked with the exception icon by the renderer; null means no mark.
	 */
	private JobInstruction violationInstr;

	private final Job job;

	/**
	 * Position and image of a module being dragged over the list; paintComponent draws it on top
	 * of the rows when both are non-null.
	 */
	private Point   	     draggedPoint;
	private ModuleCursorData draggedData;

	/**
	 * Per-instruction mark rectangles, rebuilt each time the renderer paints that instruction, so
	 * hit tests reflect the last paint and find nothing before the first one.
	 */
	private final Map<JobInstruction, Rectangle> warningIcons = new HashMap<JobInstruction, Rectangle>();
	private final Map<JobInstruction, Rectangle> errorIcons   = new HashMap<JobInstruction, Rectangle>();
	private final Map<JobInstruction, Rectangle> patchIcons   = new HashMap<JobInstruction, Rectangle>();
	private final Map<JobInstruction, Rectangle> optionIcons  = new HashMap<JobInstruction, Rectangle>();

	Job getJob() {
		return job;
	}

	/**
	 * Read by the selection listener: when true, a click extends the job's existing selection
	 * instead of replacing it.
	 */
	public void setControlDown(boolean value){
		ctrlDown = value;
	}
	/**
	 * Return true if the mouse is over error mark
	 * @param module module
	 * @param point the mouse position
	 * @return true if the mouse is over error mark
	 */
	public boolean isIconError(final JobInstruction module, final Point point){
		// Edges are inclusive: a 16x16 rectangle at (10,10) matches points from (10,10) to
		// (26,26); an instruction with no recorded rectangle gives false.
		Rectangle rect = errorIcons.get(module);
		if(rect != null){
			double x = point.getX();
			double y = point.getY();
			return (x >= rect.getX() && x <= rect.getX()+rect.getWidth() &&
					y >= rect.getY() && y <= rect.getY()+rect.getHeight());
		}
		return false;
	}


	/**
	 * Return true if the mouse is over patch mark
	 * @param module module
	 * @param point the mouse position
	 * @return true if the mouse is over patch mark
	 */
	public boolean isIconPatch(final JobInstruction module, final Point point){
		Rectangle rect = patchIcons.get(module);
		if(rect != null){
			double x = point.getX();
			double y = point.getY();
			return (x >= rect.getX() && x <= rect.getX()+rect.getWidth() &&
					y >= rect.getY() && y <= rect.getY()+rect.getHeight());
		}
		return false;
	}

	/**
	 * Return true if the mouse is over option mark
	 * @param module module
	 * @param point the mouse position
	 * @return true if the mouse is over option mark
	 */
	public boolean isIconOption(final JobInstruction module, final Point point){
		Rectangle rect = optionIcons.get(module);
		if(rect != null){
			double x = point.getX();
			double y = point.getY();
			return (x >= rect.getX() && x <= rect.getX()+rect.getWidth() &&
					y >= rect.getY() && y <= rect.getY()+rect.getHeight());
		}
		return false;
	}

	/**
	 * Return true if the mouse is over warning mark
	 * @param module module
	 * @param point the mouse position
	 * @return true if the mouse is over warning mark
	 */
	public boolean isIconWarning(final JobInstruction module, final Point point){
		Rectangle rect = warningIcons.get(module);
		if(rect != null){
			double x = point.getX();
			double y = point.getY();
			return (x >= rect.getX() && x <= rect.getX()+rect.getWidth() &&
					y >= rect.getY() && y <= rect.getY()+rect.getHeight());
		}
		return false;
	}

	/**
	 * Defaults to false, so plain clicks replace the job's selection.
	 */
	private boolean ctrlDown = false;

	FlowOutloopView(Job job){
		this.job  = job;

		// Creating the model registers it as a visualizer on the job and its instructions, so job
		// events start reaching the list here.
		OutloopViewModel model = new OutloopViewModel(job);
		setModel(model);
		setCellRenderer(new OutloopCellRenderer());
		setBackground(FlowLayoutView.FLOW_BACKGROUND);

		// Every row, the trailing empty one included, is 60 pixels high; getRowNumberAt relies on
		// these cell bounds.
		setFixedCellHeight(60);

		getSelectionModel().addListSelectionListener(new OutloopSelectionListener());
		// List-level drag is off; dragging goes through the gesture recognizer installed in
		// setController.
		setDragEnabled(false);
	}

	void setController(final FlowViewController controller){
		OutloopViewController outloopController = controller.getOutloopController();

		addMouseListener(controller.getOutloopController());
		addMouseMotionListener(controller.getOutloopController());
		// Marks are tested in the order warning, error, patch, option, and the first hit wins. The
		// option tooltip shows the controller's action module, not the hovered instruction. Over
		// the empty row or outside rows the tooltip is left as it was.
		addMouseMotionListener(new MouseMotionAdapter(){
			public void mouseMoved(MouseEvent e){
				JobInstruction instruction = getInstructionAt(e.getPoint());
				if(instruction != null){
					if (isIconWarning(instruction, e.getPoint())){
						String text = controller.getOutloopController().showModuleWarnings(instruction);
						setToolTipText(text);
					}
					else if (isIconError(instruction, e.getPoint())) {
						String text = controller.getOutloopController().showModuleErrors(instruction);
						setToolTipText(text);
					}
					else if(isIconPatch(instruction, e.getPoint())){
						String text = controller.getOutloopController().showModulePatch(instruction);
						setToolTipText(text);
					}
					else if(isIconOption(instruction, e.getPoint())){
						if(controller.getActionModule() != null) {
							String text = controller.getActionModule().getDtOption().toString();
							setToolTipText(text);
						}
					}
					else
						setToolTipText(null);
				}
			}
		});

		// The parent gets the listener only if the list is already inside a container when this
		// runs.
		if(getParent() != null)
			getParent().addMouseListener(controller.getOutloopController());

		// These actions are bound to keys in the list's focused input map.
		FlowAction[] actions = {
				controller.getAction(FlowViewController.ActionType.DeleteModules),
				outloopController.getAction(OutloopViewController.ActionType.ViewInstrHelp),
				outloopController.getAction(OutloopViewController.ActionType.ViewInstrQEDHelp),
				outloopController.getAction(OutloopViewController.ActionType.ViewInstrProperty),
				outloopController.getAction(OutloopViewController.ActionType.ViewRepairFacility),
		};

		// The action name is the key in both the action map and the input map; unnamed actions are
		// skipped. A list under "AcceleratorKeys" takes precedence over the single accelerator.
		for(FlowAction action : actions){
			Object name = action.getValue(Action.NAME);
			if(name != null){
				getActionMap().put(name, action);
				@SuppressWarnings("unchecked")
				List<KeyStroke> keys = (List<KeyStroke>) action.getValue("AcceleratorKeys");
				if(keys != null){
					for(KeyStroke key : keys){
						getInputMap(WHEN_FOCUSED).put(key, name);
					}
				}
				else {
					KeyStroke key = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
					if(key != null){
						getInputMap(WHEN_FOCUSED).put(key, name);
					}
				}
			}
		}

		// Drag gestures support copy, move and link, and are handed to the outloop controller's
		// listener.
		new DragSource().createDefaultDragGestureRecognizer(this,
				DnDConstants.ACTION_COPY_OR_MOVE|DnDConstants.ACTION_LINK,
				outloopController.getDragGestureListener());

		new DropTarget(this, outloopController.getDropTargetListener());
	}

	/**
	 * The trailing empty row has index equal to the instruction count, so it yields null like
	 * points outside all rows.
	 */
	JobInstruction getInstructionAt(final Point point){
		int row = getRowNumberAt(point);
		if(row >= 0 && row < job.getInstructions().size()){
			return (JobInstruction) getModel().getElementAt(row);
		}
		return null;
	}

	/**
	 * Scans cells in order and returns the first whose bounds contain the point. The model always
	 * has at least the empty row, so lastIndex is never below 0.
	 */
	int getRowNumberAt(final Point point){
		for(int i = 0; i < getModel().getSize(); i++){
			if(getCellBounds(i, i).contains(point)){
				return i;
			}
		}

		int lastIndex = getModel().getSize() - 1;
		Rectangle lastCell = getCellBounds(lastIndex, lastIndex);

		// points below the last cell belong to the last (empty) row
		if(point.x > 0 && point.x < getWidth() && point.y > lastCell.y+lastCell.height && point.y < getHeight()){
			return getModel().getSize()-1;
		}

		return -1;
	}

	int getFocusedCellNumber(){
		return currentInstrNumber;
	}

	/**
	 * The new number is stored even when it is out of range or the list is not in a viewport; only
	 * the scrolling is skipped.
	 */
	void setFocusedCell(final int cellNumber){
		if(cellNumber == currentInstrNumber){
			return;
		}
		currentInstrNumber = cellNumber;
		if(currentInstrNumber < 0 || currentInstrNumber >= getModel().getSize()) {
			return;
		}
		if(getParent() == null || !(getParent() instanceof JViewport)){
			return;
		}

		JViewport viewport = (JViewport) getParent();
		Rectangle rect = getCellBounds(currentInstrNumber, currentInstrNumber);
		// Adds a 20-pixel margin above and below: a cell at y=120, height 60, becomes y=100,
		// height 100, so neighbouring context shows after scrolling.
		rect.y -= 20;
		rect.height += 40;

		if(viewport.getViewRect().contains(rect)){
			return;
		} else {
			scrollRectToVisible(rect);
		}
	}

	/**
	 * Only stores the values; the caller must repaint for the drag image to move.
	 */
	void setDraggedData(final Point draggedPoint, final ModuleCursorData draggedData){
		this.draggedPoint = draggedPoint;
		this.draggedData = draggedData;
	}

	public void paintComponent(final Graphics g){
		super.paintComponent(g);
		paintDragModule(g, draggedPoint, draggedData);
	}

	public void paintDragModule(final Graphics g, final Point point, final ModuleCursorData cursorData){
		if(point == null || cursorData == null)
			return;

		// Offsets by the hot spot so that point on the image sits under the mouse.
		g.drawImage(cursorData.image.getImage(),
             point.x - cursorData.hotSpot.x,
             point.y - cursorData.hotSpot.y,
             cursorData.image.getImageObserver());
	}

	/**
	 * A null instruction clears the mark with a repaint. Otherwise the parent is cast to JViewport
	 * without a check, so the list must already sit in a scroll pane.
	 */
	void showViolationAt(final JobInstruction instr){
		violationInstr = instr;
		if(violationInstr == null){
			repaint();
			return;
		}

		int index = job.getInstructions().indexOf(instr);

		Rectangle rect = getCellBounds(index, index);
		rect.y -= 20;
		rect.height += 40;

		JViewport viewport = (JViewport) getParent();
		if(viewport.getViewRect().contains(rect)){
			repaint();
		} else {
			scrollRectToVisible(rect);
		}
	}

	@SuppressWarnings("unchecked")
	private void updateSelection(final Collection<JobInstruction> jobInstructions){
		if(selectionLock){
			return;
		}
		int newSelectedCount = 0;
		if(jobInstructions != null){
			for(JobInstruction instr : jobInstructions){
				if(instr.getParent() == job){
					newSelectedCount++;
				}
			}
		}

		// Held across clearSelection and addSelectionInterval so the listener does not push these
		// changes back into the job; it is released on a later event-queue turn.
		selectionLock = true;
		Rectangle selRect = null;

		if(newSelectedCount == 0 && !((Boolean)FlowInstructionIcon.getFactory().getProperty(
				FlowPropertyType.DontTouchScrollBar))){
			for(int i = 0; i < getModel().getSize(); i++){
				if(getModel().getElementAt(i) instanceof JobDefinedLibrary){
					JobDefinedLibrary lib = (JobDefinedLibrary) getModel().getElementAt(i);
					if(lib.isHightlighted()){
						selRect = getCellBounds(i, i);
						break;
					}
				}
			}
		}

		// When both the old and new selection are empty, nothing is cleared or re-added and no
		// selection events fire.
		if(!isSelectionEmpty() || newSelectedCount > 0){
			if(!isSelectionEmpty()){
				clearSelection();
			}
			for(int i = 0; i < job.getInstructions().size(); i++){
				if(job.getInstructions().get(i).isSelected()){
					if(selRect == null){
						selRect = getCellBounds(i, i);
					}
					else {
						// The union grows to span all selected rows, so one scroll brings the
						// whole selection into view where it fits.
						selRect = selRect.union(getCellBounds(i, i));
					}
					getSelectionModel().addSelectionInterval(i, i);
				}
			}
		}
		if(selRect != null){
			scrollRectToVisible(selRect);
		}

		EventQueue.invokeLater(new Runnable(){
			public void run(){
				selectionLock = false;
			}
		});
	}

	class OutloopSelectionListener implements ListSelectionListener {
		/**
		 * Rebuilds the job's selected modules from the list. The lead selected row goes first, so
		 * it drives the help view below. With Ctrl held, it starts from the job's current
		 * selection and drops rows now deselected.
		 */
		public void valueChanged(final ListSelectionEvent e) {
			if(selectionLock || e.getValueIsAdjusting()){
				return;
			}
			selectionLock = true;

			List<JobInstruction> newSelectedInstructions = new ArrayList<JobInstruction>(5);

			if(ctrlDown){
				newSelectedInstructions.addAll(JobUtilities.getSelectedInstructions(job));
			}

			for(int i = 0; i < getModel().getSize(); i++){
				// Skips the trailing empty row, which has no instruction.
				if(i < job.getInstructions().size()){
					if(!isSelectedIndex(i)){
						newSelectedInstructions.remove(job.getInstructions().get(i));
					}
					else {
						if(i == ((DefaultListSelectionModel) e.getSource()).getLeadSelectionIndex()){
							newSelectedInstructions.add(0, job.getInstructions().get(i));
						}
						else {
							newSelectedInstructions.add(job.getInstructions().get(i));
						}
					}
				}
			}

			job.setSelectedModules(newSelectedInstructions);

			if(!newSelectedInstructions.isEmpty()){
				Xjob xjob = Xjob.getXjob(job);
				JobInstruction instr = newSelectedInstructions.iterator().next();
				// Help is shown only when a dictionary view exists for the instruction's job; a
				// selected patch is also selected in that dictionary view.
				if(xjob != null && xjob.getDictionaryView(instr.getJob()) != null){
					xjob.getHelpView(instr.getJob()).viewHelp(instr);
					if(instr instanceof JobPatch){
						JobPatch patch = (JobPatch)  instr;
						xjob.getDictionaryView(instr.getJob()).selectPatch(patch);
					}
				}
			}
			// Released synchronously, unlike updateSelection, because the changes here come from
			// the list and not from code.
			selectionLock = false;
		}
	}

	class OutloopViewModel extends AbstractListModel implements JobVisualizer, JobListingReviewer.Listener {

		/**
		 * Listens to the job, to each current instruction and to the listing reviewer if one
		 * exists; instructions added later are registered in update.
		 */
		OutloopViewModel(Job job){
			job.addVisualizer(this);

			for(JobInstruction instr : job.getInstructions()){
				instr.addVisualizer(this);
			}
			if(job.getListingReviewer() != null){
				job.getListingReviewer().addListener(this);
			}

		}
		public void listingChanged() {
			repaint();
		}

		public void update(final JobEvent e){
			switch(e.getType()){
			case Repaint_Please:
			case Commented_Out_Changed:
				repaint();
				break;
			case Instruction_Added: {
				selectionLock = true;
				// The event data holds the new instruction's row index. The selection is rebuilt
				// on a later turn, once the list has processed the insertion.
				int index = (Integer) e.getData();

				fireIntervalAdded(this, index, index);
				EventQueue.invokeLater(new Runnable(){
					public void run(){
						selectionLock = false;
						updateSelection(JobUtilities.getSelectedInstructions(job));
					}
				});
				job.getInstructions().get(index).addVisualizer(this);
				break;
			}
			case Instruction_Removed:{
				((JobInstruction)e.getData()).removeVisualizer(this);
				selectionLock = true;
				// Removal is reported at row 0 whatever the removed instruction's former position;
				// the selection is rebuilt later as for additions.
				fireIntervalRemoved(this, 0, 0);
				EventQueue.invokeLater(new Runnable(){
					public void run(){
						selectionLock = false;
						updateSelection(JobUtilities.getSelectedInstructions(job));
					}
				});
				break;
			}

			case Modules_Selected: {
				Collection<JobInstruction> modules = (Collection<JobInstruction>) e.getData();
				updateSelection(modules);
				break;
			}
			case Module_Option_Changed:{
				if( e.getJobSource().getParent() == job)
					repaint();
				break;
			}

			// Falls through to the next case, so an external value change also refreshes the
			// source instruction's row.
			case External_Instruction_Value_Changed: {
			}
			case PatchList_Content_Changed: {
				JobInstruction instr = (JobInstruction) e.getJobSource();
				// For a source not in this job, indexOf gives -1 and the changed range is -1 to
				// -1.
				int i = job.getInstructions().indexOf(instr);
				fireContentsChanged(this, i, i);
				break;
			}
			case Correct_Changed: {
				if( e.getJobSource() instanceof JobInstruction && e.getJobSource().getParent() == job){
					repaint();
				}
				break;
			}

			case Listing_Reviewer_Changed:{
				// The event data holds the previous reviewer, if any; the model moves its listener
				// from it to the job's current reviewer.
				if(e.getData() != null)
					((JobListingReviewer) e.getData()).removeListener(this);

				if(job.getListingReviewer() != null)
					job.getListingReviewer().addListener(this);
				repaint();
				break;
			}
			}
		}
		// one extra row for the trailing empty cell
		public int getSize(){
			return job.getInstructions().size() + 1;
		}
		/**
		 * Rows past the instructions return the empty-row marker; the renderer never draws it,
		 * since super's getListCellRendererComponent is not called.
		 */
		public Object getElementAt(final int index){
			if(index < job.getInstructions().size()){
				return job.getInstructions().get(index);
			}
			return EMPTY_INSTRUCTION;
		}
	}

	/**
	 * One component renders every cell: getListCellRendererComponent stores the row's instruction
	 * and index, and paintComponent then draws from that state.
	 */
	class OutloopCellRenderer extends DefaultListCellRenderer {

		private JobInstruction instr;
		private int index;

		OutloopCellRenderer(){
			setBackground(FlowLayoutView.FLOW_BACKGROUND);
			setBorder(null);
		}

		public void paintComponent(final Graphics g){
			super.paintComponent(g);
			if(instr == null) {
				return;
			}
			Dimension iconSize = FlowInstructionIcon.getIconSize(instr);

			Rectangle iconBounds = new Rectangle(iconSize);
			// Centres the icon in the cell: a 200-wide cell with a 48-wide icon gives x = 76.
			iconBounds.x = (getWidth() - iconSize.width)/2;
			iconBounds.y = (getHeight() - iconSize.height)/2;

			// Drops this instruction's old mark rectangles before the paint call, which receives
			// all four maps.
			warningIcons.remove(instr);
			patchIcons.remove(instr);
			errorIcons.remove(instr);
			optionIcons.remove(instr);


			FlowInstructionIcon.paintInstructionIcon(
					(Graphics2D)g, instr, iconBounds,
					warningIcons, errorIcons, patchIcons, optionIcons, indexToLocation(index));


			if(instr == violationInstr){
				ImageIcon image = JobEditorResourceManager.PARAM_EXCEPTION_ICON;
				// The exception icon sits at the left edge, centred vertically.
				int x = 1;
				int y = (getHeight() - image.getIconHeight())/2;
				g.drawImage(image.getImage(), x, y, image.getImageObserver());
			}
		}

		public Component getListCellRendererComponent(
				final JList list, final Object value, final int index, final boolean isSelected, final boolean hasFocus) {
			if(index == currentInstrNumber){
				setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2, FOCUS_COLOR));
			} else {
				setBorder(null);
			}
			// For the trailing row, instr becomes null, so paintComponent draws only the
			// background and any focus border.
			if(index >= job.getInstructions().size()){
				instr = null;
			}
			else {
				instr = job.getInstructions().get(index);
			}
			this.index = index;

			return this;
		}
	}
}
