/*
 * Draws a job as a grid flow diagram in a Swing panel and answers hit tests against the same
 * geometry. Loops appear as rounded rectangles, modules as icons in integer cells, buffers as
 * points joined by bent lines, and comment boxes and extra icons sit on top. Cell coordinates
 * become pixels through the origin x0/y0 and the scaled cell size, so painting and the getXxxAt
 * lookups agree on where everything is. The panel registers itself as visualizer on the job, its
 * loops, modules, buffers, switches and comments, and update re-registers, resizes or repaints as
 * events arrive. The icon rectangles recorded while modules are painted are what the isIconXxx
 * queries read afterwards, so those answers reflect the last paint.
 */
package ru.dorroria.xjob.flowVisual;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.dnd.DropTarget;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import ru.dorroria.dict.DtChapterIconInfo.ShapeType;
import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.dict.DtParAuxBuffer.BufferType;
import ru.dorroria.gui.resources.JobEditorResourceManager;
import ru.dorroria.xjob.gui.ModuleNameTextField;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobAuxBuffer;
import ru.dorroria.xjob.job.JobBufferIterator;
import ru.dorroria.xjob.job.JobBufferable;
import ru.dorroria.xjob.job.JobCommentBox;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobIfthnModule;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobListingReviewer;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobMainBuffer;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobPseudoBuffer;
import ru.dorroria.xjob.job.JobSwitch;
import ru.dorroria.xjob.job.JobUtilities;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobVisualizer;
import ru.dorroria.xjob.main.Xjob;
import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.dorroria.xjob.parser.tree.NodeLoop;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;
import ru.telbeza.utils.Translator;

@SuppressWarnings("serial")
class FlowLayoutView extends JPanel implements JobVisualizer, JobListingReviewer.Listener {

	/**
	 * Fill for the whole panel and for hollow buffer points, so an unconnected point shows the
	 * background colour inside its outline.
	 */
	static final Color FLOW_BACKGROUND = new Color(250,250,250);
	private static final Font BUFFER_NAME_FONT = new Font("Serif", Font.PLAIN,10);
	private static final Font BUFFER_NUMBER_FONT = new Font("Serif", Font.PLAIN,12);
	private static final Color FOCUS_COLOR = new Color(52,52,52);
	private static final Color ELSE_BACKGROUND = new Color(52,52,52);
	private static final Color BUFFER_COLOR = Color.BLACK;
	private static final Color LOOP_COLOR = new Color(175,215,227); 
	private static final Color ORPHAN_LOOP_COLOR = new Color(234,234,234);
	private static final Color COMMENT_LOOP_COLOR = new Color(230,230,230);
	private static final Color LOOP_STROKE_COLOR = new Color(169,169,169);
	private static final Color LOOP_NUMBER_COLOR = new Color(8,18,84);
	
	/**
	 * Taken from the look-and-feel selection colour; the two variants below keep its RGB at alpha
	 * 128 and 0 and are the ends of the fading gradient behind a selected call-loop mark.
	 */
	private static final Color LOOP_MARK_SELECTION_COLOR = UIManager.getColor("TextField.selectionBackground");
	private static final Color LOOP_MARK_SELECTION_COLOR_1 = new Color(
			LOOP_MARK_SELECTION_COLOR.getRed(),
			LOOP_MARK_SELECTION_COLOR.getGreen(),
			LOOP_MARK_SELECTION_COLOR.getBlue(),
			128);
	private static final Color LOOP_MARK_SELECTION_COLOR_2 = new Color(
			LOOP_MARK_SELECTION_COLOR.getRed(),
			LOOP_MARK_SELECTION_COLOR.getGreen(),
			LOOP_MARK_SELECTION_COLOR.getBlue(),
			0);
	/**
	 * Offset along each axis to the point at 45 degrees on a circle of POINT_RADIUS, computed as
	 * radius / sqrt(2) and rounded; a radius of 4 gives 2.83, which rounds to 3. The mark lines
	 * start there so they begin at the rim of the buffer point rather than its centre.
	 */
	private static final int PROCS_LOOP_MARK_DIS1 = Math.round(((float)DragViewModule.POINT_RADIUS)/(float)Math.sqrt(2));
	private static final Font LOOP_MARK_FONT = new Font("Serif",Font.BOLD,12);
	private static final Font LOOP_MARK_SELECTION_FONT = new Font("Serif",Font.BOLD,12);
	/**
	 * Three-pixel stroke used only for the connection held in selectedConnect.
	 */
	private static final Stroke SELECTED_CONNECTION_STROKE = new BasicStroke(3f);
	
	/**
	 * Pairs a comment box with the grid row it should follow; arrangeComments sorts on yPos and
	 * then places the boxes in that order.
	 */
	private static class CommentMarker {
		JobCommentBox comment;
		int yPos;
		CommentMarker(JobCommentBox comment, int yPos) {
			this.comment = comment;
			this.yPos = yPos;
		}
	}
	
	/**
	 * Pixel position of cell (0,0). Every cell-to-pixel conversion adds these values, and
	 * configureFlowView and validateBounds shift them, so they can become negative when the flow
	 * has cells left of or above zero.
	 */
	int x0 = 5;
	int y0 = 5;
	
	private final Job job;
	private DragView dragView;
	private Set<JobModule> editableModules;
	
	/**
	 * Both sizes are computed on every call from the FlowInstructionIcon scaling, so a change in
	 * that scaling takes effect at the next conversion without any cached value.
	 */
	int getCellWidth() {
		return FlowInstructionIcon.modifyModuleSizeX(80);
	}
	int getCellHeight() {
		return FlowInstructionIcon.modifyModuleSizeY(68);
	}
	
	/**
	 * Ifthn whose ELSE label paintElse frames and nudges by one pixel even while the else module
	 * is not selected.
	 */
	private JobIfthnModule markedElseIfthn = null;
	private JobBufferable selectedBuffer = null;
	private BuffersConnection selectedConnect;
	private JobBufferable selectedReturnInput = null;
	/**
	 * Loop number whose call mark is drawn highlighted; 0 means none, which is also what
	 * showProcsCallLoop(null) stores.
	 */
	private short selectedCallLoop = 0;
	private boolean switchesVisible = false;
	private boolean bufferNamesVisible = true;
	private boolean commentsVisible = true;
	private boolean loopsVisible = true;
	private boolean procsCallLoopsVisible = false;
	private boolean useEqualsPlus;
	private final CommentBoxView commentBoxView = new CommentBoxView();
	/**
	 * Created lazily by addIcon, so it stays null until the first icon is added; paintIcons and
	 * removeAllIcons both allow for that.
	 */
	private Map<JobObject, ImageIcon> icons;
	/**
	 * These four maps are filled by FlowInstructionIcon.paintModuleIcon during paintFlow and
	 * cleared at the start of each pass. They only hold rectangles for icons drawn in the most
	 * recent paint.
	 */
	private final Map<JobInstruction, Rectangle> warningIcons = new HashMap<JobInstruction, Rectangle>();
	private final Map<JobInstruction, Rectangle> optionIcons = new HashMap<JobInstruction, Rectangle>();
	private final Map<JobInstruction, Rectangle> errorIcons = new HashMap<JobInstruction, Rectangle>();
	private final Map<JobInstruction, Rectangle> patchIcons = new HashMap<JobInstruction, Rectangle>();
	/**
	 * Reused by performModuleSelection(JobModule), which clears it first, so the collection passed
	 * on always holds just that one module.
	 */
	private final LinkedList<JobModule> workList = new LinkedList<JobModule>(); 
	
	private final FlowJobView jobView;

	/**
	 * configureFlowView runs first so the origin and size exist before anything is painted.
	 * Registration then reaches the job, its comments, every loop and, through addJVToModule, each
	 * module's buffers, switches, groups and comments. The useEqualsPlus property is unboxed from
	 * Boolean, so a null property value would throw here.
	 */
	FlowLayoutView(Job job, FlowJobView flowJobView) {
		super();
		setLayout(null);
		setFocusable(true);
		setBackground(Color.WHITE);
		this.job = job;
		dragView = null;

		configureFlowView();
		job.addVisualizer(this);
		for(JobCommentBox comment : job.getComments())
			comment.addVisualizer(this);
		for(JobLoop loop : job.getLoops()) {
			loop.addVisualizer(this);
			for(JobModule module : loop.getModules())
				addJVToModule(module);
		}
		if(job.getListingReviewer() != null)
			job.getListingReviewer().addListener(this);
		
		jobView = flowJobView;
		
		this.useEqualsPlus = (Boolean)job.getModel().getProperty(XjobPropertyType.UseEqualsPlusBuffers);
	}
	
	/**
	 * The order sets the layering: flow first, then the overlay icons, then drag feedback, then
	 * the ring around the selected buffer, each drawn over the last.
	 */
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		paintFlow((Graphics2D)g,this);
		paintIcons(g);
		paintDragData((Graphics2D)g);
		if(selectedBuffer != null)
			paintPointSelection(g,selectedBuffer,6);
	}
	
	@Override
	public void update(JobEvent jobEvent) {
		
		switch(jobEvent.getType()) {
		
		case Repaint_Please:
		case Buffer_Name_Changed:
		case Module_Name_Changed:
		case First_Module_Changed:
		case Module_Validated_Changed:
		case Commented_Out_Changed:
			repaint();
			break;

		// Bounds are recomputed before repainting because moved modules may now lie outside the
		// current panel size.
		case Job_Layout_Changed:
			validateBounds();
			repaint();
			break;

		// Any selected comment box is cleared first. The view only scrolls to the new selection
		// when showHighlight reports false, so a pending highlight keeps the scroll position.
		case Modules_Selected:
			@SuppressWarnings("unchecked")
			Collection<JobInstruction> selList = (Collection<JobInstruction>)jobEvent.getData();
			commentBoxView.setSelectedCommentBox(null);
			if( ! showHighlight(selList.size() > 0) )
				performModuleSelection(selList);
			repaint();
			break;

		// The event data is the index of the new module in its loop; events from loop number 0 are
		// ignored here and no visualizer is attached to that module.
		case Module_Added: {
			Integer moduleIndex = (Integer)jobEvent.getData();
			JobLoop loop = (JobLoop)jobEvent.getJobSource();
			if(loop.getNumber() == 0)
				break;
			JobModule addedModule = loop.getModules().get(moduleIndex);
			addJVToModule(addedModule);
			repaint();
			break;
		}
		
		case Module_Removed:
			removeJVFromModule((JobModule)jobEvent.getData());
			repaint();
			break;
		
		// The data array holds the index of the new module and the replaced module itself; the new
		// one is registered before the old one is released.
		case Module_Replaced: {
			Object[] data = (Object[])jobEvent.getData();
			int i = (Integer)data[0];
			JobLoop loop = (JobLoop)jobEvent.getJobSource();
			if(loop.getNumber() == 0)
				break;
			addJVToModule(loop.getModules().get(i));
			removeJVFromModule((JobModule)data[1]);
			repaint();
			break;
		}
		
		// Registers the new loop and all its modules; a repaint is only asked for here when the
		// loop already has modules, though the final repaint below still runs.
		case Loop_Added: {
			Integer loopIndex = (Integer)jobEvent.getData();
			Job job = (Job)jobEvent.getJobSource();
			JobLoop loop = job.getLoops().get(loopIndex);
			loop.addVisualizer(this);
			for(JobModule jobModule : loop.getModules()) {
				addJVToModule(jobModule);
			}
			if( ! loop.getModules().isEmpty())
				repaint();
			break;
		}
		
		// Mirrors Loop_Added: the removed loop comes in the event data and is unregistered along
		// with every module it still lists.
		case Loop_Removed: {
			JobLoop loop = (JobLoop)jobEvent.getData();
			loop.removeVisualizer(this);
			for(JobModule jobModule : loop.getModules()) {
				removeJVFromModule(jobModule);
			}
			if( ! loop.getModules().isEmpty())
				repaint();
			break;
		}
		
		// Registers this panel again on the module's current input, output and auxiliary buffers,
		// so buffers present after the option change also report to it.
		case Module_Option_Changed:{
			JobModule module = (JobModule)jobEvent.getJobSource();
			module.getInput().addVisualizer(this);
			module.getOutput().addVisualizer(this);
			for(JobAuxBuffer buffer : module.getAuxiliaryBuffers()) {
				buffer.addVisualizer(this);
			}
			repaint();
			break;
		}

		case Switch_Added:{
			Integer switchIndex = (Integer)jobEvent.getData();
			JobModule module = (JobModule)jobEvent.getJobSource();
			JobSwitch moduleSwitch = module.getSwitches().get(switchIndex);
			moduleSwitch.addVisualizer(this);
			if(isSwitchesVisible())
				repaint();
			break;
		}

		case Switch_Removed:{
			JobSwitch moduleSwitch = (JobSwitch)jobEvent.getData();
			moduleSwitch.removeVisualizer(this);
			if(isSwitchesVisible())
				repaint();
			break;
		}

		case Switch_Changed:{
			if(isSwitchesVisible())
				repaint();
			break;
		}
			
		// The index refers to the source's comment list, which may belong to a module or to the
		// job; any other source leaves commentBox null and nothing is registered.
		case Comment_Box_Added:{
			Integer index = (Integer)jobEvent.getData();
			JobCommentBox commentBox = null;
			if(jobEvent.getJobSource() instanceof JobModule)
				commentBox = ((JobModule)jobEvent.getJobSource()).getComments().get(index);
			else if(jobEvent.getJobSource() instanceof Job)
				commentBox = ((Job)jobEvent.getJobSource()).getComments().get(index);
			if(commentBox != null){
				commentBox.addVisualizer(this);
				repaint();
			}
			break;
		}
		
		case Comment_Box_Removed:{
			JobCommentBox commentBox = (JobCommentBox)jobEvent.getData();
			commentBox.removeVisualizer(this);
			repaint();
			break;
		}
		
		// Width follows the text only while no in-place edit is running, so typing in the editor
		// does not resize the box under it.
		case Comment_Box_Text_Changed:{
			if( ! commentBoxView.isEditing()){
				JobCommentBox commentBox = (JobCommentBox)jobEvent.getSource();
				commentBox.setWidth( commentBoxView.getMaxWidth(commentBox) );
				repaint();
			}
			break;
		}
		
		case Comment_Box_Selected:{
			JobCommentBox comBox = (JobCommentBox)jobEvent.getData();
			performCommentBoxSelection(comBox);
			repaint();
			break;
		}

		case Comment_Box_Arrange_Required:{
			if( ! commentBoxView.isEditing()){
				arrangeComments();
				repaint();
			}
			break;
		}  
		
		// The event data carries the previous reviewer, if any; the listener moves from it to the
		// job's current reviewer.
		case Listing_Reviewer_Changed:
			if(jobEvent.getData() != null)
				((JobListingReviewer)jobEvent.getData()).removeListener(this);
			if(job.getListingReviewer() != null)
				job.getListingReviewer().addListener(this);
			repaint();
			break;
			
		case Correct_Changed:
			if(jobEvent.getSource() instanceof JobModule)
				repaint();
			break;
			
		// Re-reads the model property so the "==" / "++" labels in paintBuffer follow the new
		// setting.
		case MainBuffer_UseEqualsPlus_Changed:
			this.useEqualsPlus = (Boolean)getJob().getModel().getProperty(XjobPropertyType.UseEqualsPlusBuffers);
			repaint();
			break;
			
		default:
			break;
		} // switch(jobEvent.getType())
		
		repaint();
	}

	private boolean is_rects_intersects(float x1, float y1, float w1, float h1,
										float x2, float y2, float w2, float h2){ 
		
		boolean b = y1 + h1 > y2 && y1 + h1 < y2+ h2;
		if(x1 > x2 ){
			if(x1 < x2 + w2){
				if(y1 > y2)
					return y1 < y2 + w2;
				else return b;
			}
		}else if(x1 + w1 > x2 && x1 + w1 < x2 + w2){
				if(y1 > y2)
					return y1 < y2 + 2;
				else return b;
			}
		return false;
	}
	/**
	 * Checks whether a rectangle given in cells overlaps any placed module, auxiliary buffer or
	 * comment box. Positions of Integer.MIN_VALUE mean "not placed" and are skipped. A comment
	 * box's extent is converted to cells as width / 80 + 1 and height / cell height + 1; a
	 * 170-pixel-wide box counts as 3 columns.
	 */
	private boolean is_intersects(float x, float y, float width, float height){
		final int PRESUMABLE_CELL_WIDTH = 80;
		for(JobLoop loop : job.getLoops()){
			for(JobModule module : loop.getModules()){
				if(module.getX() != Integer.MIN_VALUE && module.getY() != Integer.MIN_VALUE && is_rects_intersects(x, y, width, height, module.getX(), module.getY(), 1,1))
					return true;
				for(JobAuxBuffer buffer : module.getAuxiliaryBuffers()){
					if(buffer.getX() != Integer.MIN_VALUE && buffer.getY() != Integer.MIN_VALUE 
							&& is_rects_intersects(x, y, width, height, buffer.getX(), buffer.getY(), 1,1))
						return true;
				}
				for(JobCommentBox commentBox : module.getComments()){
					int w = commentBox.getWidth() / PRESUMABLE_CELL_WIDTH + 1;
					int h = commentBoxView.getHeight(commentBox) / getCellHeight() + 1;
					if(is_rects_intersects(x, y, width, height, commentBox.getX(), commentBox.getY(), w, h)){
						return true;
					}
				}
			}
		}
		
		for(JobCommentBox commentBox : job.getComments()){
			int w = commentBox.getWidth() / PRESUMABLE_CELL_WIDTH + 1;
			int h = commentBoxView.getHeight(commentBox) / getCellHeight() + 1;
			if(is_rects_intersects(x, y, width, height, commentBox.getX(), commentBox.getY(), w, h)){
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns the first column to the right of everything that occupies the rows row1..row2. A
	 * module in that range pushes the result to its column + 2, so a module at column 3 gives 5.
	 * Buffer spans are merged through the overload. If nothing is found the result is 2.
	 */
	private int getFreeCol(int row1, int row2){
		int free_col = Integer.MIN_VALUE;
		for(JobLoop loop : job.getLoops()){
			for(JobModule module : loop.getModules()){
				if(module.getX() != Integer.MIN_VALUE && module.getY() != Integer.MIN_VALUE
						&& module.getY() >= row1 && module.getY() <= row2 && module.getX() + 2 > free_col ){
					free_col = module.getX()+2;
				}
				free_col = getFreeCol(module.getInput(), row1, row2, free_col);
				free_col = getFreeCol(module.getOutput(), row1, row2, free_col);
				for(JobAuxBuffer buffer : module.getAuxiliaryBuffers()){
					free_col = getFreeCol(buffer, row1, row2, free_col);
				}
			}
		}
		if(free_col == Integer.MIN_VALUE)
			free_col = 2;
		return free_col;
	}
	/**
	 * A buffer counts only when its whole connection span covers the queried rows. That span runs
	 * from its own row to the rows of its opposite buffers and their owners, and it uses the
	 * rightmost of their columns. Unplaced buffers leave free_col unchanged.
	 */
	private int getFreeCol(JobBufferable buffer, int row1, int row2, int free_col){
		if(buffer == null)
			return free_col;
		if(buffer.getX() == Integer.MIN_VALUE || buffer.getY() == Integer.MIN_VALUE)
			return free_col;
			
		int startRow = buffer.getY();
		int endRow = buffer.getY();
		int bufX = buffer.getX();
		for(JobBufferable op_buffer : buffer.getOppositeBuffers()){
			startRow = Math.min(startRow, op_buffer.getY());
			endRow = Math.max(endRow, op_buffer.getY());
			bufX = Math.max(bufX, op_buffer.getX());
			
			if (op_buffer.getOwner() != null) {
				startRow = Math.min(startRow, op_buffer.getOwner().getY());
				endRow = Math.max(endRow, op_buffer.getOwner().getY());
				bufX = Math.max(bufX, op_buffer.getOwner().getX());
			}
		}
		if(startRow <= row1 && endRow >= row2 && bufX + 2 > free_col)
			free_col = bufX + 2;
		
		return free_col;
	}
	
	/**
	 * Stacks comment boxes down the right side of the flow in row order. Job-level boxes take the
	 * row of their anchor module, or of the first module from the anchor loop onward. If nothing
	 * matches, they keep the previous box's row, starting at 0. Module boxes take their module's
	 * row plus their index, so several boxes on one module sort in list order.
	 */
	protected void arrangeComments() {
		List<CommentMarker> arrComm = new ArrayList<CommentMarker>();
		int yPos = 0;
		for(JobCommentBox commentBox : job.getComments()) {
			JobObject anchor = commentBox.getAnchor();
			boolean assignFirstModule = false;
			// Once the anchor loop is met the flag stays set, so if that loop is empty the first
			// module of a later loop supplies the row.
			outer: for(JobLoop loop : job.getLoops()) {
				if(loop == anchor){
					assignFirstModule = true;
				}
				for(JobModule module : loop.getModules()) {
					if(assignFirstModule){
						yPos = module.getY();
						break outer;
					}else if(anchor == module) {
						yPos = module.getY();
						break outer;
					}
				}
			}
			arrComm.add(new CommentMarker(commentBox, yPos));
		}
		
		for(JobLoop loop : job.getLoops())
			for(JobModule module : loop.getModules() ) {
				yPos = module.getY();
				for (int i = 0; i < module.getComments().size(); i++)
					arrComm.add(new CommentMarker(module.getComments().get(i), yPos+i));
			}
		
		// Collections.sort is stable, so boxes with equal rows keep the order in which they were
		// collected above.
		Collections.sort(arrComm, new Comparator<CommentMarker>() {
			@Override public int compare(CommentMarker commPos1, CommentMarker commPos2) {
				return Integer.compare(commPos1.yPos, commPos2.yPos);
			}
		});
		
		// Only boxes anchored to a module whose node sits directly in a NodeLoop are moved. Each
		// is placed no higher than its anchor row's pixel y and no higher than the bottom of the
		// previous placed box plus 2 pixels. It goes in the first column free across the rows it
		// will cover.
		int curY = 20;
		for(CommentMarker commentPos : arrComm) {
			JobCommentBox commentBox = commentPos.comment;
			if(commentBox.getAnchor() instanceof JobModule &&
				commentBox.getAnchor().getNode().parent() instanceof NodeLoop) {
				int width = commentBoxView.getMaxWidth(commentBox);
				commentBox.setWidth(width);
				int height = commentBoxView.getHeight(commentBox);
				
				if(getY(commentPos.yPos) > curY)
					curY = getY(commentPos.yPos); 
				
				commentBox.setX(getFreeCol(getRow(curY), getRow(curY + height + 2)));
				commentBox.setY(getFloatRow(curY));
				
				// The next box starts 2 pixels below this one, so boxes never overlap vertically.
				curY = getY(commentBox.getY()) + height + 2;
			}
		}
	}
		
	@Override
	public void listingChanged() {
		repaint();
	}
	
	Job getJob() { return job; }
	void setDragView(DragView dv) { dragView = dv; }
	CommentBoxView getCommentBoxView() {
		return commentBoxView;
	}
	short getSelectedCallLoop() {
		return selectedCallLoop;
	}
	void setProcsCallLoopsVisible(boolean value) {
		procsCallLoopsVisible = value;
	}
	void setBufferNamesVisible(boolean value) {
		bufferNamesVisible = value;
	}
	boolean isSwitchesVisible() {
		return switchesVisible;
	}
	void setSwitchesVisible(boolean value) {
		switchesVisible = value;
	}
	boolean isCommentsVisible() {
		return commentsVisible && Xjob.getCommentManager().isDisplaying();
	}
	void setCommentsVisible(boolean value) {
		commentsVisible = value;
	}
	boolean isLoopsVisible() {
		return loopsVisible;
	}
	void setLoopsVisible(boolean value) {
		loopsVisible = value;
	}
	void setMarkedElseIfthn(JobIfthnModule ifthn) {
		markedElseIfthn = ifthn;
	}
	JobIfthnModule getMarkedElseIfthn() {
		return markedElseIfthn;
	}
	JobBufferable getSelectedBuffer() {
		return selectedBuffer;
	}
	void setSelectedBuffer(JobBufferable buffer) {
		selectedBuffer = buffer;
	}
	JobBufferable getSelectedReturnInput() {
		return selectedReturnInput;
	}
	void setSelectedReturnInput(JobBufferable buffer) {
		selectedReturnInput = buffer;
	}
	void setSelectedConnection(BuffersConnection connect) {
		selectedConnect = connect;
	}
	BuffersConnection getSelectedConnection() {
		return selectedConnect;
	}
	

	/**
	 * Marks the module with the exception icon and scrolls to its cell grown by 40 pixels on the
	 * left, 20 above, 20 on the right and 20 below.
	 */
	void showViolationAt(JobModule module) {
		addIcon(module,JobEditorResourceManager.PARAM_EXCEPTION_ICON);
		Rectangle moduleBounds = getCellsBounds(new Rectangle(module.getX(),module.getY(),1,1));
		final int INTENT = 20;
		moduleBounds.x -= INTENT * 2;
		moduleBounds.y -= INTENT;
		moduleBounds.width += 3 * INTENT;
		moduleBounds.height += 2 * INTENT;
		scrollRectToVisible(moduleBounds);
	}
	
	/**
	 * Scrolls so both the owner's icon and the buffer point are visible. If that union plus 60
	 * pixels would not fit in the view, only the point is used. The final rectangle gets 40 pixels
	 * of margin left and above and 20 right and below.
	 */
	void showViolationAt(JobBufferable buffer) {
		addIcon(buffer,JobEditorResourceManager.PARAM_EXCEPTION_ICON);
		Point p = getBufferPoint(buffer);
		Rectangle rect = getModuleIconBounds(buffer.getOwner());
		rect = rect.union(new Rectangle(p.x, p.y, 1, 1));
		if(getParent() instanceof JViewport) {
			JViewport viewport = (JViewport)getParent();
			if(rect.width + 60 > viewport.getViewSize().width || rect.height + 60 > viewport.getViewSize().height)
				rect = new Rectangle(p.x, p.y, 1, 1);
		}
		rect.x -= 40;
		rect.y -= 40;
		rect.width += 60;
		rect.height += 60;
		scrollRectToVisible(rect);
	}
	
	/**
	 * A null module clears the highlighted call loop. Otherwise the view scrolls to the module,
	 * and the number of its parent loop becomes the one paintProcsLoopMark highlights; the parent
	 * is cast to JobLoop.
	 */
	void showProcsCallLoop(JobModule firstModule) {
		if(firstModule == null) {
			selectedCallLoop = 0;
			return;
		}
		Rectangle moduleBounds = getCellsBounds(new Rectangle(firstModule.getX(),firstModule.getY(),1,1));
		moduleBounds.x -= 20;
		moduleBounds.y -= 40;
		moduleBounds.width += 40;
		moduleBounds.height += 60;
		scrollRectToVisible(moduleBounds);
		selectedCallLoop = ((JobLoop)firstModule.getParent()).getNumber();
	}
	
	/**
	 * Pixel y of the top edge of a row; with y0 = 5 and cell height 68, row 2 starts at 141.
	 */
	int getY(int row) {
		return y0 + row * getCellHeight();
	}
	
	/**
	 * Fractional rows are rounded to whole pixels; row 1.5 with y0 = 5 and height 68 gives 5 + 102
	 * = 107.
	 */
	int getY(float row) {
		return y0 + Math.round(row * getCellHeight());
	}
	
	int getX(int col) {
		return x0 + col * getCellWidth();
	}
	
	int getX(float col) {
		return x0 + Math.round(col * getCellWidth());
	}

	/**
	 * Integer division truncates toward zero, so positions left of the origin need the extra -1.
	 * With x0 = 5 and width 80, x = -10 gives (-15)/80 = 0, then -1, which is the cell left of the
	 * origin.
	 */
	int getColumn(int x) {
		if(x < x0)
			return (x - x0)/getCellWidth() - 1;
		else
			return (x - x0)/getCellWidth();
	}
	
	float getFloatColumn(int x) {
		if(x < x0)
			return (x - x0)/(getCellWidth() - 1);
		else
			return (x - x0)/getCellWidth();
	}
	
	float getFloatRow(int y) {
		if(y < y0)
			return (y - y0)/(getCellHeight() - 1);
		else
			return (y - y0)/getCellHeight();
	}
	
	/**
	 * Same correction as getColumn for rows above the origin.
	 */
	int getRow(int y) {
		if(y < y0)
			return (y - y0)/getCellHeight() - 1;
		else
			return (y - y0)/getCellHeight();
	}
	
	/**
	 * Horizontal centre of the buffer's own column, the same x that getBufferPoint returns.
	 */
	int getBufferX(JobBufferable buffer) {
		return x0 + buffer.getX() * getCellWidth() + getCellWidth()/2;
	}
	
	void setEditableModules(Set<JobModule> modules) {
		editableModules = modules;
	}
	
	/**
	 * Keeps at most one icon per object; a second call for the same object replaces the first.
	 */
	void addIcon(JobObject jobObject, ImageIcon icon) {
		if(icons == null)
			icons = new HashMap<JobObject, ImageIcon>();
		icons.put(jobObject, icon);
	}
	
	void removeAllIcons() {
		if(icons != null)
			icons.clear();
	}

	/**
	 * Hooks the controller up as mouse, motion and focus listener and as the drop-target listener.
	 * Each listed action the controller provides is stored in the action map under its NAME. Its
	 * keys come from the "AcceleratorKeys" list when present, otherwise from the single
	 * ACCELERATOR_KEY. The bindings are active only while this panel has focus, and actions
	 * without a name are skipped.
	 */
	void setController(FlowViewController controller) {
		addMouseListener(controller);
		addMouseMotionListener(controller);
		addFocusListener(controller);
		
		FlowViewController.ActionType actionTypes[] = {
			FlowViewController.ActionType.CutModules,
			FlowViewController.ActionType.CopyModules,
			FlowViewController.ActionType.PasteModules,
			FlowViewController.ActionType.DeleteModules,
			FlowViewController.ActionType.DuplicateModules,
			FlowViewController.ActionType.ViewModuleHelp,
			FlowViewController.ActionType.ViewModuleQEDHelp,
			FlowViewController.ActionType.ViewModuleProperty,
			FlowViewController.ActionType.ViewRepairFacility,
			FlowViewController.ActionType.ArrangeFlowLayout,
		};
		for (FlowViewController.ActionType actionType : actionTypes) {
			FlowAction action = controller.getAction(actionType);
			if(action != null) {
				Object name = action.getValue(Action.NAME);
				if(name != null) {
					getActionMap().put(name, action);
					@SuppressWarnings("unchecked")
					List<KeyStroke> keys = (List<KeyStroke>) action.getValue("AcceleratorKeys");
					if(keys != null) {
						for (KeyStroke key : keys)
							getInputMap(JComponent.WHEN_FOCUSED).put(key, name);
					} else {
						KeyStroke key = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
						if (key != null)
							getInputMap(JComponent.WHEN_FOCUSED).put(key, name);
					}
				}
			}
		}

		new DropTarget(this,controller.getLayoutDropTargetListener());
		
	}

	/** Возвращает модуль, в который можно вставить сделанную копию
	 * @param point - точка 
	 * @param currentModule - модуль, из которого берется оригинал
	 * @return модуль или null
	 */
	public JobModule getBufferModuleAt(Point point, JobModule currentModule){
	  final int INDENT = 3;
	  JobModule underModule = null;
	  JobModule upperModule = null;
	  Rectangle cellRect = new Rectangle(0, 0, getCellWidth() - 2 * INDENT,
	                                     getCellHeight() - 2 * INDENT);
	  JobLoop jobLoop = null;
	  // A loop's area runs from the top-left of its first module's label to the bottom-right of
	  // its last module's label. When several areas contain the point, the last loop in the job's
	  // order wins.
	  for (int lp = 0; lp < job.getLoops().size(); lp++) {
	    JobLoop loop = job.getLoops().get(lp);
	    if (loop.getModules().isEmpty())
	      continue;
	    Rectangle lastRectangle = getModuleLabelRect(loop.getModules().get(loop.getModules().size() - 1));
	    lastRectangle.x += lastRectangle.width;
	    lastRectangle.y += lastRectangle.height;
	    Rectangle loopCellRect = createRectangle(getModuleLabelRect(loop.getModules().get(0)).getLocation(),
	                                             lastRectangle.getLocation());
	    if (loopCellRect.contains(point)){
	      jobLoop = loop;
	    }
	  }

	  // Within that loop, underModule ends as the last visible module whose inset cell top is at
	  // or above the point. upperModule is the visible module with the smallest row among those
	  // whose cell top is at or below the point.
	  if (jobLoop != null) {
	    for (int mdl = 0; mdl < jobLoop.getModules().size(); mdl++) {
	      JobModule module = jobLoop.getModules().get(mdl);
	      if (JobUtilities.isVisible(module)) {
	        cellRect.x = x0 + getCellWidth() * module.getX() + INDENT;
	        cellRect.y = y0 + getCellHeight() * module.getY() + INDENT;
	        if (cellRect.getY() <= point.getY()) {
	          underModule = module;
	        }
	        if (cellRect.getY() >= point.getY()) {
	          if ((upperModule == null) || (module.getY() <= upperModule.getY())) {
	            upperModule = module;
	          }
	        }
	      }
	    }
	  }

		// A module is offered only when it has auxiliary buffers, some module lies above the
		// point, and it is not currentModule.
		if(upperModule != null && ! upperModule.getAuxiliaryBuffers().isEmpty() && underModule != null){
			if(upperModule != currentModule){
				// Нельзя привязаться к модулю, из которого берется оригинал 
				for(JobBufferable buffer: currentModule.getOutput().getOppositeBuffers())
					if(buffer.getOwner() == upperModule)
						return null;
				return upperModule;
			} 
		}
		return null;
	}
	
	/** Создает прямоугольник по двум противоположным углам
	 */
	public Rectangle createRectangle(Point p1, Point p2){
	  // Normalises any two corners; (10,30) and (4,5) give x 4, y 5, width 6, height 25.
	  int x = Math.min(p1.x, p2.x);
	  int y = Math.min(p1.y, p2.y);
	  int width = Math.abs(p1.x - p2.x);
	  int height = Math.abs(p1.y - p2.y);

	  return new Rectangle(x, y, width, height);
	}

  /**
   * Cells are shrunk by 3 pixels on every side, so clicks in the gaps between cells hit nothing,
   * and the first module in loop order that contains the point wins. An invisible module named
   * "ELSE" is hit through its parent's ELSE label instead.
   */
  JobModule getModuleAt(Point point) {
    final int INDENT = 3;
    Rectangle cellRect = new Rectangle(0, 0, getCellWidth() - 2 * INDENT,getCellHeight() - 2 * INDENT);
    for (int lp = 0; lp < job.getLoops().size(); lp++) {
      JobLoop jobLoop = job.getLoops().get(lp);
      for (int mdl = 0; mdl < jobLoop.getModules().size(); mdl++) {
        JobModule module = jobLoop.getModules().get(mdl);
        if (JobUtilities.isVisible(module)) {
          cellRect.x = x0 + getCellWidth() * module.getX() + INDENT;
          cellRect.y = y0 + getCellHeight() * module.getY() + INDENT;
          if (cellRect.contains(point))
            return module;
        } else if (module.getName().equals("ELSE")
            && module.getIfthnParent() != null
            && getElseRect(module.getIfthnParent()).contains(point))
          return module;
      }
    }
    return null;
  }

  /**
   * The label sits right of the ifthn cell when the pseudo buffer's column is greater than the
   * output's column, otherwise left of it. Its bottom is 2 pixels above the cell's vertical
   * centre, and its size is the text width + 8 by the font ascent + 4.
   */
  Rectangle getElseRect(JobIfthnModule ifthn) {
    FontMetrics fm = getFontMetrics(FlowInstructionIcon.UNTESTED_MODULE_NAME_FONT);
    int w = fm.stringWidth("ELSE") + 8;
    int h = fm.getAscent() + 4;
    if (ifthn.getPseudoBuffer().getX() > ifthn.getOutput().getX())
      return new Rectangle(x0 + (ifthn.getX() + 1) * getCellWidth(), y0
          + ifthn.getY() * getCellHeight() + getCellHeight() / 2 - h - 2, w, h);
    else
      return new Rectangle(x0 + ifthn.getX() * getCellWidth() - w, y0
          + ifthn.getY() * getCellHeight() + getCellHeight() / 2 - h - 2, w, h);
  }

  /**
   * A module is included when the centre of its cell lies in rect; visibility is not checked, so
   * hidden modules can be collected too.
   */
  ArrayList<JobModule> getModulesAt(Rectangle rect) {
    ArrayList<JobModule> modules = new ArrayList<JobModule>();
    for (int lp = 0; lp < job.getLoops().size(); lp++) {
      JobLoop jobLoop = job.getLoops().get(lp);
      for (int mdl = 0; mdl < jobLoop.getModules().size(); mdl++) {
        JobModule jobModule = jobLoop.getModules().get(mdl);
        int x = x0 + getCellWidth() * jobModule.getX() + getCellWidth() / 2;
        int y = y0 + getCellHeight() * jobModule.getY() + getCellHeight() / 2;
        if (rect.contains(x, y))
          modules.add(jobModule);
      }
    }
    return modules;
  }

	/**
	 * Picks the module whose icon overlaps rect by the largest area; on equal areas the earlier
	 * module stays, and no overlap at all gives null.
	 */
	JobModule getModuleWithIconAt(Rectangle rect) {
	  int maxCommonArea = 0; // Максимальная площадь
		JobModule result = null;
		for (int lp = 0; lp < job.getLoops().size(); lp++) {
			JobLoop jobLoop = job.getLoops().get(lp);

			for (int mdl = 0; mdl < jobLoop.getModules().size(); mdl++) {
				JobModule module = jobLoop.getModules().get(mdl);

				// Нашли итоговый пересекающайся прямоугольник
				Rectangle iconRect = getModuleIconBounds(module);
				Rectangle intersection = rect.intersection(iconRect);

        // И посчитали площадь итогового прямоугольника
				if (!intersection.isEmpty() && intersection.width * intersection.height > maxCommonArea) {
				  result = module;
				  maxCommonArea = intersection.width * intersection.height;
        }
			}
		}

		return result;
	}
	
  /**
   * A buffer is hit when the point lies within 8 pixels (Manhattan distance) of its point.
   * Auxiliary and pseudo buffers are also hit along their vertical stem between the point and the
   * module's centre row, which is how paintModule draws them.
   */
  JobBufferable getBufferAt(Point point) {
    for (JobLoop loop : job.getLoops()) {
      for (JobModule module : loop.getModules()) {
        if (JobUtilities.isVisible(module)) {
          int moduleY = getY(module.getY()) + getCellHeight() / 2;
          JobBufferIterator bi = new JobBufferIterator(module);
          for (JobBufferable buffer = bi.next(); buffer != null; buffer = bi
            .next()) {
            Point bufferPoint = getBufferPoint(buffer);
            if (arePointsNear(point, bufferPoint))
              return buffer;
            if (!(buffer instanceof JobMainBuffer)
                    && isPointNearLine(point, bufferPoint.x, bufferPoint.y,
                    moduleY))
              return buffer;
          }
        }
      }
    }
    return null;
  }
	
  /**
   * Only input buffers with a call loop draw a return arrow, so only those are tested against
   * FlowReturnArrow's hit area.
   */
  JobBufferable getBufferWithReturnArrowAt(Point point) {
		for (JobLoop loop : job.getLoops()) {
			for (JobModule module : loop.getModules()) {
				JobBufferIterator bi = new JobBufferIterator(module);
				for (JobBufferable buffer = bi.next(); buffer != null; buffer = bi.next()) {
					if(buffer.getType() == BufferType.INPUT && JobUtilities.hasCallLoop(buffer)){
						Point bufferPoint = getBufferPoint(buffer);
						if(FlowReturnArrow.isPointNear(point,bufferPoint.x,bufferPoint.y))
							return buffer;
					}
				}
			}
		}
		return null;
	}
	
	JobBufferable getBufferWithPointAt(Point point) {
		for (JobLoop loop : job.getLoops()) {
			for (JobModule module : loop.getModules()) {
        if (JobUtilities.isVisible(module)) {
  				JobBufferIterator bi = new JobBufferIterator(module);
					for (JobBufferable buffer = bi.next(); buffer != null; buffer = bi.next()) {
						Point p = getBufferPoint(buffer);
						if(arePointsNear(point,p))
							return buffer;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Input points sit above the icon and output points below it, each pushed out by POINT_RADIUS
	 * from the icon edge. The vertical padding is (cell height - icon height) / 2, so a 68-pixel
	 * cell with a 40-pixel icon leaves 14 on each side. Rhomb icons bring the point one pixel
	 * closer. The x comes from the buffer's own column, which may differ from the owner's.
	 */
	Point getBufferPoint(JobBufferable buffer) {
		JobModule module = buffer.getOwner();
		Dimension iconSize = FlowInstructionIcon.getIconSize(module);
		int y;
		if(buffer.getType() == BufferType.INPUT) {
			y = y0 + module.getY() * getCellHeight() + (getCellHeight() - iconSize.height)/2 - DragViewModule.POINT_RADIUS;
			if(FlowInstructionIcon.getShape(module) == ShapeType.RHOMB)
				y++;
		}else {
			y = y0 + (module.getY() + 1) * getCellHeight() - (getCellHeight() - iconSize.height)/2 + DragViewModule.POINT_RADIUS + 1;
			if(FlowInstructionIcon.getShape(module) == ShapeType.RHOMB)
				y--;
		}
		return new Point(x0 + buffer.getX() * getCellWidth() + getCellWidth()/2,y);
	}
	
	/**
	 * Hidden comments are never hit; job-level boxes are tested before module boxes, so a job box
	 * wins where they overlap.
	 */
	JobCommentBox getCommentBoxAt(Point point) {
		if( ! isCommentsVisible())
			return null;
		for(JobCommentBox commentBox : job.getComments())
			if(commentBoxView.isPointInBox(point, commentBox, this))
				return commentBox;
		for(JobLoop loop : job.getLoops()) {
			for(JobModule module : loop.getModules()) {
				for(JobCommentBox commentBox : module.getComments())
					if(commentBoxView.isPointInBox(point, commentBox, this))
						return commentBox;				
			}
		}
		return null;
	}
	
	/**
	 * Resizes and moves the panel inside its viewport so the flow's pixel bounds, plus 20 pixels
	 * of margin, fit. When the panel moves from getX() to x, the origin shifts by the same amount
	 * so the content stays at the same screen position. The panel is then grown until it covers at
	 * least the visible area. Nothing happens outside a JViewport.
	 */
	@SuppressWarnings("static-access")
	void validateBounds() {
		if( ! (getParent() instanceof JViewport))
			return;
		JViewport viewport = (JViewport)getParent();
		Rectangle viewRect = viewport.getViewRect();
		Rectangle logicBounds = JobUtilities.getFlowBounds(job);
		Rectangle panelBounds = getCellsBounds(logicBounds);
		panelBounds.x -= 20;
		panelBounds.y -= 20;
		panelBounds.width += 40;
		panelBounds.height += 40;
		int x = panelBounds.x - viewRect.x;
		int y = panelBounds.y - viewRect.y;
		int w = panelBounds.width;
		int h = panelBounds.height;
		if(x > 0) {
			w += x;
			x = 0;
		}
		if(y > 0) {
			h += y;
			y = 0;
		}
		x0 += getX() - x;
		y0 += getY() - y;
		if(w < viewRect.width - x)
			w = viewRect.width - x;
		if(h < viewRect.height - y)
			h = viewRect.height - y;
		setLocation(x,y);
		setPreferredSize(new Dimension(w,h));
		setSize(getPreferredSize());
		viewport.getParent().validate();
	}

	/**
	 * The icon is centred in its cell; ENDIF and CHPNT modules use a fixed 12 by 12 box, which is
	 * also what their hit tests and icon placement see.
	 */
	Rectangle getModuleIconBounds(JobModule module) {
		Dimension iconSize = FlowInstructionIcon.getIconSize(module);
		if(module.getName().equals("ENDIF"))
			iconSize = new Dimension(12,12);
		
  	if (module.getDtModule().getName().equals("CHPNT"))
  	  iconSize = new Dimension(12, 12);

		int iconX = getX(module.getX()) + (getCellWidth() - iconSize.width)/2;
		int iconY = getY(module.getY()) + (getCellHeight() - iconSize.height)/2;
		return new Rectangle(iconX,iconY,iconSize.width,iconSize.height);
	}
	
	/**
	 * The label rectangle depends on the panel's current Graphics, so it follows whatever font
	 * metrics FlowInstructionIcon measures there.
	 */
	Rectangle getModuleLabelRect(JobModule module) {
		return FlowInstructionIcon.getIconLabelRect((Graphics2D)getGraphics(), module, getModuleIconBounds(module));
	}
	
	/**
	 * Each link is found from its output side by walking that output's opposite buffers. The
	 * BuffersConnection gets the opposite buffer first and the output second, the order
	 * paintBuffer checks when choosing the selected stroke.
	 */
	BuffersConnection getConnectionAt(Point p) {
		for (JobLoop loop : job.getLoops()) {
			for (JobModule module : loop.getModules()) {
				JobBufferIterator bi = new JobBufferIterator(module);
				for (JobBufferable buffer = bi.next(); buffer != null; buffer = bi.next()) {
					if(buffer.getType() == BufferType.OUTPUT){
						for(JobBufferable opstBuffer : buffer.getOppositeBuffers()) {
							if(isPointNearLink(p, opstBuffer, buffer))
								return new BuffersConnection(opstBuffer,buffer);
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Uses the same rectangle paintBuffer draws the name into, so hits follow the label's moved
	 * position near row boundaries.
	 */
	JobBufferable getBufferWithNameAt(Point point) {
		for (JobLoop loop : job.getLoops()) {
			for (JobModule module : loop.getModules()) {
				JobBufferIterator bi = new JobBufferIterator(module);
				for (JobBufferable buffer = bi.next(); buffer != null; buffer = bi.next()) {
					if(getBufferNameRect(buffer,getBufferPoint(buffer)).contains(point))
						return buffer;					
				}
			}
		}
		return null;
	}
	
	/**
	 * Builds a one-line editor sized for two "W" characters plus 4 pixels and centred on the name
	 * label. Its document upper-cases every insert, including the initial setText, so the editor
	 * always shows upper-case text. It is added to the panel with null layout and returned;
	 * nothing here removes it.
	 */
	JTextField viewBufferNameEditor(JobBufferable buffer) {
		Rectangle nameRect = getBufferNameRect(buffer,getBufferPoint(buffer));
		final JTextField nameEditor = new JTextField();
		if(nameEditor.getParent() != null && nameEditor.getParent() != this) {
			Container parent = nameEditor.getParent();
			parent.remove(nameEditor);
			parent.repaint();
		}
		nameEditor.setMargin(new Insets(0,0,0,0));
		Color borderColor = UIManager.getColor("Button.focus");
		nameEditor.setBorder(BorderFactory.createLineBorder(borderColor));
		nameEditor.setBackground(Color.WHITE);
		nameEditor.setForeground(Color.BLACK);
		nameEditor.setHorizontalAlignment(JTextField.CENTER);
		nameEditor.setFont(BUFFER_NAME_FONT);
		FontMetrics fm = nameEditor.getFontMetrics(nameEditor.getFont());
		Rectangle bounds = new Rectangle();
		bounds.width = fm.stringWidth("WW") + 4;
		bounds.height = fm.getHeight();
		nameRect.x -= (bounds.width - nameRect.width)/2;
		nameRect.y -= (bounds.height - nameRect.height)/2;
		bounds.setLocation(nameRect.x, nameRect.y);
		nameEditor.setBounds(bounds);
		nameEditor.setDocument(new PlainDocument(){
			@Override
			public void insertString(int offs, String str, AttributeSet a)
			throws BadLocationException {
				str = str.toUpperCase();
				super.insertString(offs, str, a);
			}
		});
		nameEditor.setText(buffer.getValue());
		nameEditor.setSelectionStart(0);
		nameEditor.setSelectionEnd(nameEditor.getText().length());
		setLayout(null);
		add(nameEditor);
		validate();
		repaint();
		return nameEditor;
	}
	
	void viewModuleNameEditor(JobModule module, Point caretPoint, final ModuleNameTextField nameEditor) {
		Rectangle labelRect = getModuleLabelRect(module);
		
		nameEditor.setAutoCompleteLock(true);
		nameEditor.setMargin(new Insets(0,0,0,0));
		Color borderColor = UIManager.getColor("Button.focus");
		nameEditor.setBorder(BorderFactory.createLineBorder(borderColor));
		nameEditor.setBackground(Color.WHITE);
		nameEditor.setForeground(Color.BLACK);
		nameEditor.setHorizontalAlignment(JTextField.CENTER);
		nameEditor.setFont(FlowInstructionIcon.getLabelFont(module));
		FontMetrics fm = nameEditor.getFontMetrics(nameEditor.getFont());
		Rectangle bounds = new Rectangle();
		
		if(fm.stringWidth("W") == fm.stringWidth("I"))
			bounds.width = fm.stringWidth("WWWWW") + 12;
		else
			bounds.width = fm.stringWidth("WWWWW") + 4;

		// Для именования, отличного от GSL и ASL, поле вдвое шире
	  ModuleNaming mn = (ModuleNaming)XjobModel.getCreatedInstance().getProperty(XjobPropertyType.ModuleNaming);
	  if(mn != ModuleNaming.GSL && mn != ModuleNaming.ASL)
	    bounds.width *= 2;

		bounds.height = fm.getHeight();
		labelRect.x -= (bounds.width - labelRect.width)/2;
		labelRect.y -= (bounds.height - labelRect.height)/2;
		bounds.setLocation(labelRect.x, labelRect.y);
		nameEditor.setBounds(bounds);
		nameEditor.setText(ModuleNaming.getName(module));
		
		// With no click point the whole name is selected; otherwise the click is mapped into the
		// field, and a position beyond the text is ignored.
		if(caretPoint == null) {
			nameEditor.setSelectionStart(0);
			nameEditor.setSelectionEnd(nameEditor.getText().length());
		}else {
			int caretPos = nameEditor.viewToModel(new Point(caretPoint.x - bounds.x, caretPoint.y - bounds.y));
			if(caretPos <= nameEditor.getText().length())
				nameEditor.setCaretPosition(caretPos);
		}
		
		// Ввод названия модуля
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				FlowLayoutView.this.setLayout(null);
				FlowLayoutView.this.add(nameEditor);				
				nameEditor.requestFocus();
				FlowLayoutView.this.repaint();
				nameEditor.setAutoCompleteLock(false);
			}
		});
	}
	
	void performModuleSelection(JobModule module) {
		workList.clear();
		workList.add(module);
		performModuleSelection(workList);
	}
	
	/**
	 * Returns true only when the DontTouchScrollBar property is off, a non-empty selection was
	 * reported, no module is selected, and at least one module is highlighted. The caller then
	 * skips its own scrolling.
	 */
	boolean showHighlight(boolean selection) {
		boolean selModules = false;
		JobModule firstHigh = null;
		for (JobLoop jobLoop : job.getLoops()) {
			for (JobModule jobModule : jobLoop.getModules()) {
				selModules |= jobModule.isSelected();
				if(jobModule.isHightlighted() && firstHigh == null)
					firstHigh = jobModule;
			}
		}
		return ! (Boolean)FlowInstructionIcon.getFactory().getProperty(FlowPropertyType.DontTouchScrollBar) && selection && ! selModules && firstHigh != null;
	}
	
	/**
	 * Scrolls only when the selection is not already fully visible and is smaller than the view in
	 * both directions. The rectangle is then grown to almost the view size around the selection
	 * and clamped at 0. For an 800x600 view and a 160x136 selection, x moves left by 320 and width
	 * grows by 638.
	 */
	void performModuleSelection(Collection<? extends JobInstruction> newSelectedModules) {
		Rectangle selectionBounds = JobUtilities.getBounds(newSelectedModules);
		if(selectionBounds == null || selectionBounds.isEmpty())
			return;
		Rectangle realBounds = getCellsBounds(selectionBounds);
		if( ! (getParent() instanceof JViewport))
			return;
		JViewport viewport = (JViewport)getParent();
		if(viewport.getViewRect().contains(realBounds))
			return;
		int dw = viewport.getViewRect().width - realBounds.width;
		int dh = viewport.getViewRect().height - realBounds.height;
		if(dw > 0 && dh > 0) {
			realBounds.x -= dw/2;
			realBounds.y -= dh/2;
			realBounds.width += dw-2;
			realBounds.height += dh-2;
			if(realBounds.x < 0)
				realBounds.x = 0;
			if(realBounds.y < 0)
				realBounds.y = 0;
			scrollRectToVisible(realBounds);
		}
	}

	/**
	 * Selects the box and asks the job to highlight its owners even when no viewport is present.
	 * The scroll target is narrowed to a 10-pixel strip at the box's left edge and extended 10
	 * pixels above and below, so only that edge has to come into view.
	 */
	void performCommentBoxSelection(JobCommentBox commentBox) {
		if( ! isCommentsVisible())
			return;
		commentBoxView.setSelectedCommentBox(commentBox);
		Rectangle realBounds = new Rectangle(getX(commentBox.getX()), getY(commentBox.getY()), commentBox.getWidth(), commentBoxView.getHeight(commentBox));
			
		if(commentBox.getJob() != null)
			commentBox.getJob().highlightCommentOwners(commentBox, true);
		
		if( ! (getParent() instanceof JViewport))
			return;
		JViewport viewport = (JViewport)getParent();

		realBounds.width = 10;
		realBounds.y -= 10;
		realBounds.height += 20;
		if(realBounds.x < 0)
			realBounds.x = 0;
		if(realBounds.y < 0)
			realBounds.y = 0;
		if(viewport.getViewRect().contains(realBounds))
			return;
		scrollRectToVisible(realBounds);
	}

	/**
	 * Attaches this panel to everything update expects events from. Auxiliary buffers are only
	 * reached through the module's groups, and removeJVFromModule undoes exactly the same set.
	 */
	private void addJVToModule(JobModule module) { 
		module.addVisualizer(this);
		module.getInput().addVisualizer(this);
		module.getOutput().addVisualizer(this);
		for(JobSwitch moduleSwitch : module.getSwitches()) {
			moduleSwitch.addVisualizer(this);
		}
		for(JobGroup group : module.getGroups()) {
			addJVToAuxBuffers(group);
		}
		for(JobCommentBox comment : module.getComments()) {
			comment.addVisualizer(this);
		}
		
	}
	
	private void removeJVFromModule(JobModule module) {
		module.removeVisualizer(this);
		module.getInput().removeVisualizer(this);
		module.getOutput().removeVisualizer(this);
		for(JobSwitch moduleSwitch : module.getSwitches()) {
			moduleSwitch.removeVisualizer(this);
		}
		for(JobGroup group : module.getGroups()) {
			removeJVFromAuxBuffers(group);
		}
		for(JobCommentBox comment : module.getComments()) {
			comment.removeVisualizer(this);
		}
	}
	
	/**
	 * Groups can nest inside occurrences, so the walk recurses until it reaches the auxiliary
	 * buffers at the leaves.
	 */
	private void addJVToAuxBuffers(JobGroup group) {
		for(JobOccurence occurrence : group.getOccurences()) {
			for(JobValue jobValue : occurrence.getChildren()) {
				if(jobValue instanceof JobGroup) {
					addJVToAuxBuffers((JobGroup)jobValue);
				}else if(jobValue instanceof JobAuxBuffer) {
					jobValue.addVisualizer(this);
				}
			}
		}
	}
	
	private void removeJVFromAuxBuffers(JobGroup group) {
		for(JobOccurence occurrence : group.getOccurences()) {
			for(JobValue jobValue : occurrence.getChildren()) {
				if(jobValue instanceof JobGroup) {
					removeJVFromAuxBuffers((JobGroup)jobValue);
				}else if(jobValue instanceof JobAuxBuffer) {
					jobValue.removeVisualizer(this);
				}
			}
		}
	}
	
	/**
	 * Converts a rectangle in cells to pixels; with x0 = 20 and width 80, cell x 2 of width 3
	 * becomes pixel x 180 of width 240.
	 */
	private Rectangle getCellsBounds(Rectangle rect) {
		return new Rectangle(
			x0 + rect.x * getCellWidth(),
			y0 + rect.y * getCellHeight(),
			rect.width * getCellWidth(),
			rect.height * getCellHeight());
	}
	
	/**
	 * Follows the shape drawConnection paints. It is a straight segment when both points share a
	 * column. Otherwise it is two rounded elbows that meet at the midpoint x on the row boundary
	 * below the output's row, the same bendY that paintBuffer uses.
	 */
	private boolean isPointNearLink(Point p, JobBufferable input, JobBufferable output) {
		Point inputPoint = getBufferPoint(input);
		Point outputPoint = getBufferPoint(output);
		if(inputPoint.x == outputPoint.x) {
			return isPointNearLine(p, inputPoint.x, inputPoint.y, outputPoint.y);
		}else {
			int bendX = (inputPoint.x + outputPoint.x)/2;
			int bendY = getY(output.getY() + 1);
			return isPointNearAngle(p, inputPoint.x,inputPoint.y,bendX,bendY)
				||isPointNearAngle(p, outputPoint.x,outputPoint.y,bendX,bendY);
		}
	}
	
	/**
	 * Comments are arranged before the bounds are read. The origin is set so the top-left flow
	 * cell lands at pixel 20, and the panel is the content size plus 40 so a 20-pixel margin
	 * surrounds it.
	 */
	private void configureFlowView() {
		arrangeComments();
		Rectangle logicBounds = JobUtilities.getFlowBounds(job);
		Rectangle panelBounds = getCellsBounds(logicBounds);
		x0 = 20 - getCellWidth()*logicBounds.x ;
		y0 = 20 - getCellHeight()*logicBounds.y;
		setLocation(0,0);
		Dimension panelSize = new Dimension(40+panelBounds.width,40+panelBounds.height);
		setSize(panelSize);
		setPreferredSize(panelSize);
	}
	
	/**
	 * The label starts 5 pixels right of the point, or 10 when a call mark or first-module mark
	 * sits above it. Inputs go above the point and outputs below it. If the label would come
	 * within 2 pixels of the next row boundary, inputs move just below that boundary and outputs
	 * move up above it.
	 */
	private Rectangle getBufferNameRect(JobBufferable buffer, Point p) {
		Rectangle rect = new Rectangle(0,0,0,0);
		FontMetrics fontMetrs = getFontMetrics(BUFFER_NAME_FONT);
		rect.width = fontMetrs.stringWidth(buffer.getValue());
		rect.height = fontMetrs.getAscent();
		if( ! isProcsCallLabelVisible(buffer) && ! isFirstBuffer(buffer))
			rect.x = p.x + 5;
		else
			rect.x = p.x + 10;
		if(buffer.getType() == BufferType.INPUT)
			rect.y = p.y - rect.height + 1;
		else
			rect.y = p.y - 1;
		
		int lowCellY = getY(getRow(rect.y) + 1);
		if(rect.y + rect.height > lowCellY - 2)
			if(buffer.getType() == BufferType.INPUT)
				rect.y = lowCellY + 2;
			else
				rect.y = lowCellY - rect.height - 2;
		return rect;
	}
	
	/**
	 * Only an unconnected main input buffer gets a call label, and only while the option is on and
	 * the job manager reports its loop number as a loop input.
	 */
	private boolean isProcsCallLabelVisible(JobBufferable buffer){
		if(this.procsCallLoopsVisible && buffer.getType() == BufferType.INPUT &&
				buffer.getOppositeBuffers().isEmpty() && buffer instanceof JobMainBuffer){
			JobLoop loop = (JobLoop)buffer.getOwner().getParent();
			return job.getManager().isLoopInput(loop.getNumber());
		}
		return false;
	}

	/**
	 * Module icons are centred on the left edge of the module's icon box. When the cell leaves
	 * less than 8 pixels of padding they are pushed right: an 80-pixel cell with a 76-pixel icon
	 * leaves 2, so the icon moves 6. Buffer icons end at the buffer point and are centred on it
	 * vertically.
	 */
	private void paintIcons(Graphics g) {
		if(icons == null || icons.isEmpty())
			return;
		final int MIN_BORDER_INDENT = 8;
		
		for(Entry<JobObject, ImageIcon> entry : icons.entrySet()) {
			ImageIcon icon = entry.getValue();
			if(entry.getKey() instanceof JobModule) {
				JobModule module = (JobModule)entry.getKey();
				Rectangle bounds = getModuleIconBounds(module);
				int x = bounds.x - icon.getIconWidth()/2;  
				int y = bounds.y + (bounds.height - icon.getIconHeight())/2;
				
				int xIndent = (getCellWidth() - bounds.width)/2;
				if(xIndent < MIN_BORDER_INDENT)  
					x += MIN_BORDER_INDENT - xIndent;
				
				g.drawImage(icon.getImage(), x, y, icon.getImageObserver());
			}else if(entry.getKey() instanceof JobBufferable) {
				JobBufferable buffer = (JobBufferable)entry.getKey();
				Point p = getBufferPoint(buffer);
				int x = p.x - icon.getIconWidth(); 
				int y = p.y - icon.getIconHeight()/2;
				g.drawImage(icon.getImage(), x, y, icon.getImageObserver());
			}
		}
	}
	
	/**
	 * For a module drag that targets a buffer there are two cases. With both neighbour buffers
	 * set, the insertion line between them is highlighted. Otherwise a line runs from the target
	 * buffer to the dragged module's matching point, its output when the target is an input, and
	 * the target gets a ring of radius 6 when connectType is 2, else 7.
	 */
	private void paintDragData(Graphics2D g2) {
		if(dragView == null)
			return;
		dragView.paint(g2,this);
		if(dragView instanceof DragViewModule) {
			DragViewModule moduleDV = (DragViewModule)dragView;
			if(moduleDV.getConnectBuffer() == null)
				return;
			g2.setColor(Color.DARK_GRAY);
			int inputPointX = moduleDV.getCursorX() + dragView.cursorData.inputDX;
			int inputPointY = moduleDV.getCursorY() + dragView.cursorData.inputDY;
			int outputPointX = moduleDV.getCursorX() + dragView.cursorData.outputDX;
			int outputPointY = moduleDV.getCursorY() + dragView.cursorData.outputDY;
			if(moduleDV.leftBuffer != null && moduleDV.rightBuffer != null) {
				if(moduleDV.getConnectBuffer().getType() == BufferType.INPUT)
					paintLineSelection(g2, outputPointX, outputPointY);
				else
					paintLineSelection(g2, inputPointX, inputPointY);
			}else {
				Point p = getBufferPoint(moduleDV.getConnectBuffer());
				g2.setColor(Color.BLACK);
				if(moduleDV.getConnectBuffer().getType() == BufferType.INPUT)
					g2.drawLine(p.x, p.y, outputPointX, outputPointY);
				else
					g2.drawLine(p.x, p.y, inputPointX, inputPointY);
				if(moduleDV.connectType == 2)
					paintPointSelection(g2,moduleDV.getConnectBuffer(),6);
				else paintPointSelection(g2,moduleDV.getConnectBuffer(),7);
			}
		}
	}

	private void paintCommentBoxes(Graphics2D g2) {
		if( ! isCommentsVisible())
			return;
		for(JobCommentBox commentBox : job.getComments())
			commentBoxView.paint(g2,commentBox,getX(commentBox.getX()),getY(commentBox.getY()));
		for(JobLoop loop : job.getLoops()) {
			for(JobModule module : loop.getModules()) {
				for(JobCommentBox commentBox : module.getComments())
					commentBoxView.paint(g2,commentBox,getX(commentBox.getX()),getY(commentBox.getY()));				
			}
		}
	}
	
	/**
	 * Draws filled rings from radius down to 2 pixels, stepping the colour from dark grey toward
	 * white by (edge - centre) / (radius - 1) per ring, then a white centre.
	 */
	private void paintPointSelection(Graphics g2, JobBufferable buffer, int radius) {
		Point p = getBufferPoint(buffer);
		final int INTERNAL_RADIUS = 2;
		final Color centerColor = Color.WHITE, edgeColor = Color.DARK_GRAY;
		float r = edgeColor.getRed(), g = edgeColor.getGreen(), b = edgeColor.getBlue(),
			dr = (r-centerColor.getRed()) / (radius-1),
			dg = (g-centerColor.getRed()) / (radius-1),
			db = (b-centerColor.getRed()) / (radius-1);
		for (int rad = radius; rad >= INTERNAL_RADIUS; rad--) {
			g2.setColor(new Color(Math.round(r), Math.round(g), Math.round(b)));
			g2.drawOval(p.x - rad, p.y - rad, 2*rad, 2*rad);
			g2.fillOval(p.x - rad, p.y - rad, 2*rad, 2*rad);
			r -= dr;
			g -= dg;
			b -= db;
		}
		g2.setColor(centerColor);
		g2.drawOval(p.x - INTERNAL_RADIUS, p.y - INTERNAL_RADIUS, 2*INTERNAL_RADIUS, 2*INTERNAL_RADIUS);
		g2.fillOval(p.x - INTERNAL_RADIUS, p.y - INTERNAL_RADIUS, 2*INTERNAL_RADIUS, 2*INTERNAL_RADIUS);
	}
	
	/**
	 * Draws a three-pixel-thick grey line on the row boundary below the target buffer, between the
	 * left and right buffer columns and inset 7 pixels from each.
	 */
	private void paintLineSelection(Graphics2D g2, int px, int py) {
		DragViewModule moduleDV = (DragViewModule)dragView;
		
		int by = getY(moduleDV.getConnectBuffer().getY()+1);
		int leftMax = getBufferX(moduleDV.leftBuffer) + 7;
		int rightMin = getBufferX(moduleDV.rightBuffer) - 7;
		
		g2.setColor(Color.GRAY);
		g2.drawLine(leftMax, by, rightMin, by);
		g2.drawLine(leftMax, by-1, rightMin, by-1);
		g2.drawLine(leftMax, by+1, rightMin, by+1);
	}
	
	/**
	 * The icon maps are cleared before modules are painted, so after this pass they hold only
	 * icons drawn now. Loops go first, then buffer labels and connections, then modules over them,
	 * then comment boxes on top.
	 */
	private void paintFlow(Graphics2D g2, Component c) {
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
			RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING,
			RenderingHints.VALUE_RENDER_QUALITY);
		g2.setColor(FLOW_BACKGROUND);
		g2.fillRect(0, 0, c.getWidth(), c.getHeight());

		warningIcons.clear();
		optionIcons.clear();
		patchIcons.clear();
		errorIcons.clear();
		
		if(loopsVisible) {
			for(JobLoop jobLoop : job.getLoops())
				paintLoop(g2,jobLoop);
		}

		for(JobLoop jobLoop : job.getLoops()) {
			for(JobModule jobModule : jobLoop.getModules()) {
				JobBufferIterator bi = new JobBufferIterator(jobModule);
				for (JobBufferable buffer = bi.next(); buffer != null; buffer = bi.next())
					paintBuffer(g2,buffer);
			}
		}
		
		for(JobLoop jobLoop : job.getLoops()) {
			for(JobModule jobModule : jobLoop.getModules())
				paintModule(g2,jobModule,c);
		}
		paintCommentBoxes(g2);
	}
	
	/**
	 * Invisible modules draw nothing. When a module has both input and output auxiliary buffers,
	 * their horizontal runs are split 2 pixels above and below the centre row so the two kinds do
	 * not share one line. Commented-out modules draw no auxiliary or main buffer points.
	 */
	private void paintModule(Graphics2D g2, JobModule module, Component c) {
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
			RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING,
			RenderingHints.VALUE_RENDER_QUALITY);
	    
		if(! JobUtilities.isVisible(module))
			return;

		int x = getX(module.getX());
		int y = getY(module.getY());
		int centerX = x + getCellWidth()/2;
		int centerY = y + getCellHeight()/2;
		if( ! module.isCommentedOut()){
		  int inCount = 0;
      int outCount = 0;
      for (JobAuxBuffer auxBuffer : module.getAuxiliaryBuffers()) {
        if(auxBuffer.getType() == BufferType.INPUT)
          inCount++;
        else outCount++;
      }
      
      int inY =  centerY - (outCount==0 ? 0 : 2);
      int outY =  centerY + (inCount==0 ? 0 : 2);
  		for(JobAuxBuffer auxBuffer : module.getAuxiliaryBuffers()) {
        if(auxBuffer.getType() == BufferType.INPUT)
          paintAuxBuffer(g2, auxBuffer, centerX, inY, module);
        else
          paintAuxBuffer(g2, auxBuffer, centerX, outY, module);
      }
		}
		
		if(JobUtilities.isCompoundIfthn(module)) {
			JobIfthnModule ifThn = (JobIfthnModule)module;
			paintPseudoBuffer(g2,ifThn.getPseudoBuffer(),centerX,centerY);
			paintElse(g2,ifThn);
		}
		
		
		// ENDIF and CHPNT have only a small 12 by 12 icon, so a straight line from input to output
		// point runs through it.
		if (module.getName().equals("ENDIF")
		    		  || module.getDtModule().getName().equals("CHPNT")) {
		  g2.setColor(Color.BLACK);
			Point p1 = getBufferPoint(module.getInput());
			Point p2 = getBufferPoint(module.getOutput());
			g2.drawLine(p1.x, p1.y, p2.x, p2.y);
		}

		Rectangle iconBounds = getModuleIconBounds(module);

		FlowInstructionIcon.paintModuleIcon(g2, module, iconBounds, switchesVisible, warningIcons, errorIcons, patchIcons, optionIcons);
		
		if( ! module.isCommentedOut()) {
			paintMainBuffer(g2,module.getInput(),module.isFirst());
			paintMainBuffer(g2,module.getOutput());
		}
		// At most the first three switches get a mark, stacked 12 pixels apart inside the icon's
		// top-left corner.
		if(isSwitchesVisible()){
			for(int i = 0; i < module.getSwitches().size(); i++) {
				if( i < 3)
					paintSwitchMark(g2, module.getSwitches().get(i).getValue(), iconBounds.x + 3, iconBounds.y + 3 + i*12);
			}
		}
		// Modules in the editable set get a remove icon when selected and an add icon otherwise,
		// drawn at the cell's top-left.
		if(editableModules != null && editableModules.contains(module)) {
			if(module.isSelected()) 
				JobEditorResourceManager.REMOVE_ICON_22.paintIcon(this, g2, x, y);
			else
				JobEditorResourceManager.ADD_ICON_22.paintIcon(this, g2, x, y);
		}
	}

	/**
	 * The background fills only when the else module is selected; the frame appears when it is
	 * selected or when this ifthn is the marked one. A marked but unselected label is drawn one
	 * pixel right and up.
	 */
	private void paintElse(Graphics2D g2, JobIfthnModule ifthn) {
		Rectangle elseRect = getElseRect(ifthn);
		g2.setFont(FlowInstructionIcon.UNTESTED_MODULE_NAME_FONT);
		FontMetrics fm = getFontMetrics(g2.getFont());
		int dx = (elseRect.width - fm.stringWidth("ELSE"))/2;
		int dy = (elseRect.height - fm.getAscent())/2;
		if (ifthn.getElseModule() != null
				&& (ifthn.getElseModule().isSelected() || markedElseIfthn == ifthn)) {
			if (ifthn.getElseModule().isSelected()) {
				g2.setColor(ELSE_BACKGROUND);
				g2.fillRect(elseRect.x, elseRect.y, elseRect.width,
						elseRect.height);
			}
			g2.setColor(FOCUS_COLOR);
			g2.drawRect(elseRect.x, elseRect.y, elseRect.width,
					elseRect.height);
		}
		g2.setColor(Color.BLACK);
		if (markedElseIfthn == ifthn && !ifthn.getElseModule().isSelected())
			g2.drawString(Translator.translateJobEditor("ELSE"), elseRect.x + dx + 1,
					elseRect.y + elseRect.height - dy -1);
		else
			g2.drawString(Translator.translateJobEditor("ELSE"), elseRect.x + dx,
					elseRect.y + elseRect.height - dy);
	}

	/**
	 * Only switch numbers 1 to 32 get a mark: a square in the switch's colour with a darker border
	 * and a small black figure inside.
	 */
	private void paintSwitchMark(Graphics g, short switchNum, int x, int y) {
		if(switchNum > 0 && switchNum <= 32) {
			final int SIZE = 12;
			Color switchColor = FlowSwitchesList.getSwitchColor(switchNum);
			g.setColor(switchColor);
			g.fillRect(x, y, SIZE, SIZE);
			g.setColor(switchColor.darker());
			g.drawRect(x, y, SIZE, SIZE);
			g.setColor(Color.BLACK);
			g.fillRect(x+3, y+5, 2, 4);
			g.drawLine(x+8, y+3, x+5, y+6);
			g.drawLine(x+8, y+4, x+5, y+7);
		}
	}

	/**
	 * Draws an elbow from the module centre sideways to the pseudo buffer's column and then
	 * vertically to its point, which is left hollow.
	 */
	private void paintPseudoBuffer(Graphics2D g2, JobPseudoBuffer buffer, int x, int y) {
		Point p = getBufferPoint(buffer);

		g2.setColor(BUFFER_COLOR);
		g2.drawLine(x, y, p.x, y);
		g2.drawLine(p.x, y, p.x, p.y);

		drawPoint(g2,p.x,p.y,FLOW_BACKGROUND,false);
	}

	/**
	 * Same elbow as the pseudo buffer but ending in a filled point. The parameter's number is
	 * written left of the stem, above the run for inputs and below it for outputs; ENDIF modules
	 * get no number.
	 */
	private void paintAuxBuffer(Graphics2D g2, JobAuxBuffer buffer, int x, int y, JobModule module) {
		Point p = getBufferPoint(buffer);

		g2.setColor(BUFFER_COLOR);
		g2.drawLine(x, y, p.x, y);
		g2.drawLine(p.x, y, p.x, p.y);

		drawPoint(g2,p.x,p.y,Color.BLACK,false);
		
		DtParAuxBuffer dtBuffer = (DtParAuxBuffer)buffer.getDtParameter();

    	String strNumber = String.valueOf(dtBuffer.getNumber());
    	
    	g2.setFont(BUFFER_NUMBER_FONT);
    	if(module.getName().equals("ENDIF"))
    		return;
    	
    	if(buffer.getType() == BufferType.INPUT)
    		g2.drawString(strNumber, p.x - g2.getFontMetrics().stringWidth(strNumber) - 2, y - 2);
    	else
    		g2.drawString(strNumber, p.x - g2.getFontMetrics().stringWidth(strNumber) - 2, y + g2.getFontMetrics().getAscent() + 2);
    	
	}

	private void paintMainBuffer(Graphics2D g2, JobMainBuffer mainBuffer) {
		paintMainBuffer(g2,mainBuffer,false);
	}

	/**
	 * A call mark takes priority over the first-module mark. An input point is filled when its
	 * owner reports hasBuffers(0), and an output point when it reports hasBuffers(1); otherwise
	 * the point is hollow. A hollow input gets a roof when it is connected and its owner has
	 * outputs.
	 */
	private void paintMainBuffer(Graphics2D g2, JobMainBuffer mainBuffer, boolean first) {
		Point p = getBufferPoint(mainBuffer);

		if(isProcsCallLabelVisible(mainBuffer))
			paintProcsLoopMark(g2,mainBuffer);
		else if(first)
			paintFirstModuleMark(g2, mainBuffer);

		g2.setColor(BUFFER_COLOR);
		if(mainBuffer.getType() == BufferType.INPUT) {
			if(mainBuffer.getOwner().hasBuffers(0)) {
				drawPoint(g2,p.x,p.y,g2.getColor(),false);
			}
			else {
				boolean drawRoof = ! mainBuffer.getOppositeBuffers().isEmpty() 
					&& mainBuffer.getOwner().hasBuffers(1); // 1 is output
				drawPoint(g2,p.x,p.y,FLOW_BACKGROUND, drawRoof);
			}
		} else if(mainBuffer.getType() == BufferType.OUTPUT) {
			if(mainBuffer.getOwner().hasBuffers(1)) // 1 is output
				drawPoint(g2,p.x,p.y,g2.getColor(),false);
			else
				drawPoint(g2,p.x,p.y,FLOW_BACKGROUND,false);
		}
	}
	
	/**
	 * For the highlighted loop, a triangle above the point is filled with a gradient fading
	 * upward, and the two mark lines use a 2-pixel round stroke. The label is "B" plus the loop
	 * number, raised 2 pixels when highlighted, and the caller's stroke is restored after the
	 * lines.
	 */
	private void paintProcsLoopMark(Graphics2D g2, JobBufferable buffer) {
		Point p = getBufferPoint(buffer);
		Stroke stroke = g2.getStroke();
		short loopNum = ((JobLoop)buffer.getOwner().getParent()).getNumber();
		if(loopNum == selectedCallLoop) {
			int xx[] = {p.x, 
					p.x-24,
					p.x+24};
			int yy[] = {p.y,
					p.y-24,
					p.y-24};
		    Polygon plg = new Polygon(xx, yy, 3);
			Shape clipShape = g2.getClip();
		    g2.setClip(plg);
		    g2.setPaint(new GradientPaint(p.x,p.y,LOOP_MARK_SELECTION_COLOR_1,p.x,p.y-24,LOOP_MARK_SELECTION_COLOR_2));
		    g2.fillRect(p.x-24, p.y-24, 48, 24);
		    g2.setClip(clipShape);
		    g2.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL));
		}
		g2.setColor(Color.BLACK);
		g2.drawLine(p.x-PROCS_LOOP_MARK_DIS1,p.y-PROCS_LOOP_MARK_DIS1,p.x-12,p.y-12);
		g2.drawLine(p.x+PROCS_LOOP_MARK_DIS1,p.y-PROCS_LOOP_MARK_DIS1,p.x+12,p.y-12);
		g2.setStroke(stroke);
		if(loopNum == selectedCallLoop)
			g2.setFont(LOOP_MARK_SELECTION_FONT);
		else g2.setFont(LOOP_MARK_FONT);
		String s = "B"+String.valueOf(loopNum);
		int w = g2.getFontMetrics().stringWidth(s);
		if(loopNum == selectedCallLoop)
			g2.drawString(s,p.x-w/2+1,p.y-15);
		else g2.drawString(s,p.x-w/2+1,p.y-13);
	}
	
	/**
	 * Uses the same two slanted lines as the call mark, joined across the top at 12 pixels up, and
	 * with no label.
	 */
	private void paintFirstModuleMark(Graphics2D graphics, JobBufferable buffer) {
		Point point = getBufferPoint(buffer);

		int[] xx = {point.x - PROCS_LOOP_MARK_DIS1, point.x - 12, point.x + 12, point.x + PROCS_LOOP_MARK_DIS1};
		int[] yy = {point.y - PROCS_LOOP_MARK_DIS1, point.y - 12, point.y - 12, point.y - PROCS_LOOP_MARK_DIS1};
		graphics.setColor(Color.BLACK);
		graphics.drawPolyline(xx, yy, xx.length);
	}

	/**
	 * Labels are skipped when names are hidden, the value is "TO REMOVE" or the owner is commented
	 * out. With equals-plus on, a main buffer shows "==" for an input or "++" for an output when
	 * canUseEqualsPlus holds, and an empty string when its owner has no buffers of that kind.
	 */
	private void paintBuffer(Graphics2D g2, JobBufferable buffer) {
		Point p = getBufferPoint(buffer);
		if(bufferNamesVisible && ! buffer.getValue().equals("TO REMOVE") && ! buffer.getOwner().isCommentedOut()){
			g2.setColor(BUFFER_COLOR);
			g2.setFont(BUFFER_NAME_FONT);
			Rectangle rect = getBufferNameRect(buffer,p);
			String val;
			if(useEqualsPlus && buffer instanceof JobMainBuffer){
				if(buffer.getType() == BufferType.INPUT) {
					if( ! buffer.getOwner().hasBuffers(0))
						val = "";
					else
						val = ((JobMainBuffer)buffer).canUseEqualsPlus() ? "=="
								: buffer.getValue();				
				}else{
					if( ! buffer.getOwner().hasBuffers(1))
						val = "";
					else
						val = ((JobMainBuffer)buffer).canUseEqualsPlus() ? "++" 
								: buffer.getValue();
				}
			} else
				val = buffer.getValue();
			g2.drawString(val, rect.x, rect.y + rect.height);
		}
		
		// Inputs stop after their optional return arrow, so every link is drawn once, from its
		// output side.
		if(buffer.getType() == BufferType.INPUT){
			if( ! buffer.getOppositeBuffers().isEmpty() && JobUtilities.hasCallLoop(buffer))
				FlowReturnArrow.draw(g2, p.x, p.y, buffer == selectedReturnInput);
			return;
		}
		Stroke stroke = g2.getStroke();
		// Links bend on the row boundary just below the output's row, the same value
		// isPointNearLink uses for hit tests.
		int bendY = getY(buffer.getY() + 1);
		for(JobBufferable opstBuffer : buffer.getOppositeBuffers()) {
			if(selectedConnect != null && buffer == selectedConnect.getOutput() && opstBuffer == selectedConnect.getInput()) {
				g2.setStroke(SELECTED_CONNECTION_STROKE);
			}else {
				g2.setStroke(stroke);
			}
			drawConnection(g2, p, getBufferPoint(opstBuffer),bendY);
		}
		g2.setStroke(stroke);
	}

	/**
	 * Nothing is drawn when JobUtilities.getBounds gives null. A commented-out loop takes the
	 * comment colour before the orphan check, and the rectangle is inset one pixel inside its
	 * cells with the loop number at the top-left.
	 */
	private void paintLoop(Graphics2D g2, JobLoop loop) {
		Rectangle loopLogicalBounds = JobUtilities.getBounds(loop.getModules());
		if(loopLogicalBounds == null)
			return;
		Rectangle loopBounds = getCellsBounds(loopLogicalBounds);
		Color c = LOOP_COLOR;
		if(loop.isCommentedOut())
			c = COMMENT_LOOP_COLOR;
		else if(loop.isOrphan()) 
			c = ORPHAN_LOOP_COLOR;
		g2.setPaint(c);
		g2.fillRoundRect(loopBounds.x + 1, loopBounds.y + 1, loopBounds.width - 2, loopBounds.height - 2, 5, 5);
		g2.setPaint(LOOP_STROKE_COLOR);
		g2.drawRoundRect(loopBounds.x + 1, loopBounds.y + 1, loopBounds.width - 2, loopBounds.height - 2, 5, 5);
		g2.setColor(LOOP_NUMBER_COLOR);
		g2.setFont(LOOP_MARK_SELECTION_FONT);
		g2.drawString(String.valueOf(loop.getNumber()), loopBounds.x + 3, loopBounds.y + g2.getFontMetrics().getAscent());
	}

	/**
	 * True only for the main input buffer of a module marked first; null buffers or owners give
	 * false.
	 */
	private boolean isFirstBuffer(JobBufferable buffer) {
		if(buffer == null || buffer.getOwner() == null)
			return false;
		return buffer instanceof JobMainBuffer && ((JobMainBuffer)buffer).isInput()
				&& buffer.getOwner().isFirst();
	}

	/**
	 * Fills a 4-pixel circle in the given colour and outlines it in the graphics' current colour.
	 * A roof adds a slightly larger filled circle 4 pixels higher with an arc from 30 to 150
	 * degrees across its top. The original colour is left in place afterwards.
	 */
	private static void drawPoint(Graphics2D g, int x, int y, Color color, boolean drawRoof) {
		Color gcolor = g.getColor();
		g.setColor(color);
		if(drawRoof)
			g.fillOval(x-2-1, y-2-4, 2*2+2, 2*2+2);
		g.fillOval(x-2, y-2, 2*2, 2*2);
		g.setColor(gcolor);
		g.drawOval(x-2, y-2, 2*2, 2*2);
		if(drawRoof)
			g.drawArc(x-2-1, y-2-4, 2*2+2, 2*2+2, 30, 120);
	}

	/**
	 * Same-column points get a straight line; otherwise both ends get a rounded elbow to the
	 * midpoint x at bendY, so the two elbows meet there.
	 */
	private static void drawConnection(Graphics2D g2, Point upperPoint, Point lowerPoint, int bendY) {
		g2.setColor(BUFFER_COLOR);
		if(upperPoint.x == lowerPoint.x) {
        	g2.drawLine(upperPoint.x, upperPoint.y, lowerPoint.x, lowerPoint.y);
        }else {
			int midX = (upperPoint.x + lowerPoint.x)/2;
			drawRoundAngle(g2,upperPoint.x,upperPoint.y,midX,bendY);
			drawRoundAngle(g2,lowerPoint.x,lowerPoint.y,midX,bendY);
        }
	}
	
	/**
	 * Draws a vertical leg from (x1,y1) to 7 pixels short of y2, a horizontal leg from x2 to 7
	 * pixels past x1, and a 90-degree arc of diameter 14 that joins them. The quadrant depends on
	 * the turn: going right and down uses 180 to 270 degrees, the lower-left quarter of the
	 * circle.
	 */
	private static void drawRoundAngle(Graphics g, int x1, int y1, int x2, int y2) {
		final int DIAMETER = 14;
		if(x1 < x2) {
			if(y1 < y2) {
				g.drawLine(x1, y1, x1, y2-DIAMETER/2);
				g.drawLine(x2, y2, x1+DIAMETER/2, y2);
				g.drawArc(x1, y2-DIAMETER, DIAMETER, DIAMETER, 180, 90);
			}else {
				g.drawLine(x1, y1, x1, y2+DIAMETER/2);
				g.drawLine(x2, y2, x1+DIAMETER/2, y2);
				g.drawArc(x1, y2, DIAMETER, DIAMETER, 90, 90);
			}
		}else {
			if(y1 < y2) {
				g.drawLine(x1, y1, x1, y2-DIAMETER/2);
				g.drawLine(x2, y2, x1-DIAMETER/2, y2);
				g.drawArc(x1-DIAMETER, y2-DIAMETER, DIAMETER, DIAMETER, 270, 90);
			}else {
				g.drawLine(x1, y1, x1, y2+DIAMETER/2);
				g.drawLine(x2, y2, x1-DIAMETER/2, y2);
				g.drawArc(x1-DIAMETER, y2, DIAMETER, DIAMETER, 0, 90);
			}
		}
	}
	
	/**
	 * Builds an 8-point polygon that is a band 3 pixels either side of the vertical leg and the
	 * horizontal leg, with the corner cut 7 pixels in, matching the rounded elbow drawRoundAngle
	 * draws.
	 */
	private static boolean isPointNearAngle(Point p, int x1, int y1, int x2, int y2) {
		int wx = 3 * (x2 > x1 ? 1 : -1);
		int rx = 7 * (x2 > x1 ? 1 : -1);
		int wy = 3 * (y2 > y1 ? 1 : -1);
		int ry = 7 * (y2 > y1 ? 1 : -1);
		int xx[] = {x1+wx,x1+wx,x1+rx,x2,x2,x1+wx,x1-wx,x1-wx};
		int yy[] = {y1,y2-ry,y2-wy,y2-wy,y2+wy,y2+wy,y2-wy,y1};
	    Polygon plg = new Polygon(xx, yy, 8);
		return plg.contains(p);
	}
	
	/**
	 * True within 3 pixels horizontally of x and strictly between the two y values, so the
	 * endpoints themselves do not count.
	 */
	private static boolean isPointNearLine(Point p, int x, int y1, int y2) {
		int wx = 3;
		return p.x >= x - wx && p.x <= x + wx 
			&& p.y < Math.max(y1, y2) && p.y > Math.min(y1, y2);
	}
	
	/**
	 * Manhattan distance of at most 8 pixels; an offset of (3,4) is near at 7, while (5,4) is not
	 * at 9.
	 */
	private static boolean arePointsNear(Point p1, Point p2) {
		return Math.abs(p1.x - p2.x) + Math.abs(p1.y - p2.y) <= 8;
	}

	/**
	 * Reads the rectangle recorded for this module during the last paint; edges are inclusive, and
	 * a module with no warning icon drawn gives false.
	 */
	public boolean isIconWarning(JobInstruction module, Point point) {
		Rectangle rect = warningIcons.get(module);
		if(rect != null) {
			double x = point.getX();
			double y = point.getY();
			return (x >= rect.getX() && x<=rect.getX()+rect.getWidth() &&
					y >= rect.getY() && y<=rect.getY()+rect.getHeight());
		}
		return false;
	}
	
	/**
	 * Same test as isIconWarning against the option icon rectangles from the last paint.
	 */
	public boolean isIconOption(JobInstruction module, Point point) {
		Rectangle rect = optionIcons.get(module);
		if(rect != null) {
			double x = point.getX();
			double y = point.getY();
			return (x >= rect.getX() && x<=rect.getX()+rect.getWidth() &&
					y >= rect.getY() && y<=rect.getY()+rect.getHeight());
		}
		return false;
	}
	
	/**
	 * Same test as isIconWarning against the error icon rectangles from the last paint.
	 */
	public boolean isIconError(JobInstruction module, Point point) {
		Rectangle rect = errorIcons.get(module);
		if(rect != null) {
			double x = point.getX();
			double y = point.getY();
			return (x >= rect.getX() && x<=rect.getX()+rect.getWidth() &&
					y >= rect.getY() && y<=rect.getY()+rect.getHeight());
		}
		return false;
	}
	
	/**
	 * Same test as isIconWarning against the patch icon rectangles from the last paint.
	 */
	public boolean isIconPatch(JobInstruction module, Point point) {
		Rectangle rect = patchIcons.get(module);
		if(rect != null) {
			double x = point.getX();
			double y = point.getY();
			return (x >= rect.getX() && x<=rect.getX()+rect.getWidth() &&
					y >= rect.getY() && y<=rect.getY()+rect.getHeight());
		}
		return false;
	}
	
	/**
	 * The FlowJobView passed to the constructor.
	 */
	public FlowJobView getFlowJobView() {
		return jobView;
	}
	
}
