/*
 * Mirrors changes in the job model into an editable text buffer, so the text stays in step with
 * loops, modules, instructions, comments, buffers, switches, PROCS and MASPRO scripts. Each event
 * from the model goes to one handler. The handler updates the matching node in the parse tree,
 * then inserts, replaces, moves or removes the node's lines in the buffer, and finally calls
 * assignLeafs so buffer lines point back at their nodes. Text and nodes taken out of the tree are
 * kept in three savers, so a later undo can put the same text or node back instead of generating
 * it again. The lock, process and lite flags, together with value transactions, decide which
 * events are acted on at all.
 */
package ru.dorroria.xjob.visualizers.text.buffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobAbstractLibrary;
import ru.dorroria.xjob.job.JobAuxBuffer;
import ru.dorroria.xjob.job.JobBufferable;
import ru.dorroria.xjob.job.JobCommentBox;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobInstructable;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobMainBuffer;
import ru.dorroria.xjob.job.JobMasproScript;
import ru.dorroria.xjob.job.JobMatrixFlowControl;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobObjectVisualizable;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobPROCSInstruction;
import ru.dorroria.xjob.job.JobParCallLoop;
import ru.dorroria.xjob.job.JobSwitch;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobValueEvent;
import ru.dorroria.xjob.job.JobValueVisualizer;
import ru.dorroria.xjob.job.Visualizer;
import ru.dorroria.xjob.parser.tree.Comments;
import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeAspro;
import ru.dorroria.xjob.parser.tree.NodeAuxBuffer;
import ru.dorroria.xjob.parser.tree.NodeCallLoop;
import ru.dorroria.xjob.parser.tree.NodeComment;
import ru.dorroria.xjob.parser.tree.NodeJob;
import ru.dorroria.xjob.parser.tree.NodeLevel;
import ru.dorroria.xjob.parser.tree.NodeLibrary;
import ru.dorroria.xjob.parser.tree.NodeLoop;
import ru.dorroria.xjob.parser.tree.NodeLoopBegin;
import ru.dorroria.xjob.parser.tree.NodeLoopEnd;
import ru.dorroria.xjob.parser.tree.NodeMainBuffer;
import ru.dorroria.xjob.parser.tree.NodeModule;
import ru.dorroria.xjob.parser.tree.NodeModuleBuffer;
import ru.dorroria.xjob.parser.tree.NodeModuleOption;
import ru.dorroria.xjob.parser.tree.NodeProcs;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.dorroria.xjob.parser.tree.NodeValue;

public class TextBufferVisualizer implements Visualizer {

	/**
	 * Text buffer that every handler edits; the field is reached as this.buffer wherever a
	 * parameter named buffer hides it.
	 */
	private final Buffer buffer;

	/**
	 * Set from outside through lock(); while it is true both update methods return at once, so
	 * model changes are not copied into the text.
	 */
	private boolean lock = false;
	
	/**
	 * True while one event is being handled; update(JobEvent) drops any JobEvent that arrives
	 * while it is set, which stops re-entrant handling.
	 */
	private boolean process = false;

	/**
	 * Keeps the text of removed loops, modules, instructions and PROCS, keyed by their nodes, so
	 * that adding them again can reinsert that exact text; the event switch unlocks it only around
	 * loop, module and PROCS add/remove.
	 */
	private final BufferSaver saver;

	/**
	 * Records which node replaced which during a module or instruction rebuild, so that an undo
	 * can put the earlier node back.
	 */
	private final NodeSaver nodeSaver = new NodeSaver();
	
	/**
	 * Holds comment nodes removed from the text, so that a comment added again gets its earlier
	 * node back.
	 */
	private final CommentSaver commentSaver = new CommentSaver();
	
	/**
	 * Last Content_changed event handled, kept so that the same event object delivered twice is
	 * applied only once.
	 */
	private JobValueEvent lastEvent = null;

	/**
	 * Null when no value transaction is open; while one is open, content changes for its locked
	 * modules are held back until it finishes.
	 */
	private Transaction transaction = null;
	
	/**
	 * Three states: null until the model has been asked, then the model's lite flag; when true,
	 * every event is ignored.
	 */
	private Boolean lite = null;

	/**
	 * UndoListener is set up before anything else, because the replace and undo paths ask it
	 * whether an undo is running; the saver works on the same buffer this visualizer edits.
	 */
	public TextBufferVisualizer(Buffer buffer) {
		UndoListener.init();
		this.saver = new BufferSaver(buffer);
		this.buffer = buffer;
	}

	public boolean isLocked() {
		return lock;
	}

	public void lock() {
		lock = true;
	}

	public void unlock() {
		lock = false;
	}
	
	/**
	 * Lets callers see whether an event is being handled right now.
	 */
	public boolean isProcess(){
		return process;
	}

	/**
	 * Main entry for structural job events. After the lite, lock and re-entrancy checks, the event
	 * type picks one handler, and the event's source and data are cast to the types that handler
	 * expects.
	 */
	public void update(JobEvent event) {
		// The lite flag is looked up only until the model gives an answer; if the job has no model
		// yet, it stays null and the lookup is tried again on the next event.
		if ( lite == null ) {
			try {
				if ( event.getJobSource().getJob().getModel() != null ) lite = event.getJobSource().getJob().getModel().isLite();
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
		// In lite mode the text is never synchronised, and the buffer is not marked as changed
		// either.
		if ( lite != null && lite.booleanValue() == true ) return;
		if (lock){
			return;
		}
		// Dropped events are not queued, so a change that arrives during handling is never shown
		// in the text.
		if (process) return;
		process = true;
		switch (event.getType()) {
		/*** JOB */
		/* loops */
			case Loop_Added:
				// The saver is unlocked only for the add/remove calls, so that undo() can use
				// saved text here; it is locked again right after.
				saver.unlock();
				addLoop((Job) event.getSource(), (Integer) event
						.getData(), true);
				saver.lock();
				break;
			case Loop_Removed:
				saver.unlock();
				removeLoop((JobLoop) event.getData(), true);
				saver.lock();
				break;
			case Loop_Number_Changed:
				changeLoopNumber((JobLoop) event.getSource());
				break;	
			case Loop_Index_Changed:
				changeLoopIndex((Job) event.getSource(),
						(Integer) ((Object[]) event.getData())[0],
						(Integer) ((Object[]) event.getData())[1]);
				break;
		/* instructions */
			case Instruction_Added:
				// Index -1 means no tree position is forced, so the node goes wherever the job
				// node places it.
				addInstruction((Job) event.getSource(), (Integer) event
						.getData(), true, true, -1);
				break;
			case Instruction_Removed:
				removeInstruction((JobInstruction) event.getData(), true, true);
				break;
			case Library_Number_Changed:
				changeLibraryNumber((JobObject) event.getSource());
				break;
			case External_Instruction_Added:
				// The data is raw text with no model node yet, so it is inserted straight into the
				// buffer and the whole buffer is parsed again to build nodes for it.
				String data = (String)event.getData();
				if ( data != null ) {
					// behind the last out-of-loop instruction (or the level), as a new instruction is added
					List<JobInstruction> instructions = ((Job) event.getSource()).getInstructions();
					Node last = instructions.isEmpty() ? ((NodeJob) ((Job) event.getSource()).getNode()).find(NodeLevel.class) : instructions.get(instructions.size() - 1).getNode();
					buffer.insertText(last == null ? 0 : last.getStopLine() + 1, data, true);
					buffer.fullReparse();
				}
				break;
			case Instruction_Name_Changed:
				JobInstruction instr = (JobInstruction)event.getSource();
				// A rename is handled by removing the instruction's node and building it again at
				// the same index, not by editing the text in place.
				replaceInstruction(instr.getJob(), instr, instr.getJob().getInstructions().indexOf(instr));
				break;
			case External_Instruction_Value_Changed:
			// Both events carry their changed value in the data, but the instruction is rebuilt
			// from its own state.
			case PatchList_Content_Changed:
				changeInstruction((JobInstruction)event.getSource(),event.getData());
				break;
		/* comments */
			case Comment_Box_Added:
				// The comment saver is unlocked only while the comment is added or removed, as the
				// loop saver is above.
				commentSaver.unlock();
				addComment((JobObject) event.getSource(), (Integer) event
						.getData());
				commentSaver.lock();
				break;
			case Comment_Box_Removed:
				commentSaver.unlock();
				removeComment((JobObject) event.getSource(), (JobCommentBox) event
						.getData());
				commentSaver.lock();
				break;
			case Comment_Box_Text_Changed:
				changeComment((JobObject) event.getSource(), (String) event.getData());
				break;
			case Comment_Box_Selected:
				selectComment((JobCommentBox) event.getData());
				break;
		/* commented out */
			case Commented_Out_Changed:
				instructionChangeCommentedOut((JobInstruction) event.getSource());
				break;
		/*** MODULES */
			case Module_Added:
				saver.unlock();
				addModule((JobLoop) event.getSource(),
						(Integer) event.getData(), true, -1);
				saver.lock();
				break;
			case Module_Removed:
				saver.unlock();
				removeModule((JobModule) event.getData(), true);
				saver.lock();

				break;
			case Modules_Selected:
				// The selection is copied into a new list before use.
				List<JobObject> sel_modules = new ArrayList<JobObject>(
						(Collection<JobObject>) event.getData());
				selectModules(sel_modules);
				break;
			case Module_Replaced:
				// The data array holds the module's index in the loop at position 0 and the module
				// at position 1.
				replaceModule((JobLoop) event.getSource(),
						(JobModule) ((Object[]) event.getData())[1],
						(Integer) ((Object[]) event.getData())[0]);
				break;
			case Module_Name_Changed:
				moduleChangeName((JobModule) event.getSource());
				break;
			case Module_Option_Changed:
				moduleChangeOption((JobModule) event.getSource());
				break;
			case MatrixFlowControl_Enable_Changed:
				moduleChangeMatrixFlowControl((JobModule)event.getSource(), (JobMatrixFlowControl)event.getData());
				break;
			// Adding an opposite buffer and changing the plus flag both end up rewriting the same
			// buffer text as a rename does.
			case Opposite_Buffer_Added:
			case Buffer_Name_Changed:
			case MainBuffer_UseEqualsPlus_Changed:
				bufferNameChanged((JobBufferable)event.getSource());
				break;
			// For a removal the event source is not the buffer; the removed buffer comes in the
			// data instead.
			case Opposite_Buffer_Removed:
				bufferNameChanged((JobBufferable)event.getData());
				break;
		/* switches */
			case Switch_Added:
				moduleSwitchAdded((JobModule)event.getSource(), (Integer)event.getData());
				break;
			case Switch_Removed:
				moduleSwitchRemoved((JobModule)event.getSource(), (JobSwitch)event.getData());
				break;
			case Switch_Changed:
				moduleSwitchChanged((JobSwitch)event.getSource());
				break;
			case Call_Loop_Changed:
				callLoopChanged((JobParCallLoop)event.getSource());
				break;
		/*LEVEL*/
			case Level_Changed:
				levelChanged((Job)event.getSource(),(String)event.getData());
				break;
		/*PROCS*/
			case PROCS_Changed:
				procsChanged((JobPROCSInstruction)event.getSource());
				break;
			case PROCS_Added:
				saver.unlock();
				addProcs((Job)event.getSource(), (Integer)event.getData(), true);
				saver.lock();
				break;
			case PROCS_Removed:
				saver.unlock();
				removeProcs((JobPROCSInstruction)event.getData(), true);
				saver.lock();
				break;
		/* MASPRO */	
			case Maspro_Enable_Changed:
				masproEnabled((Job)event.getSource(), (JobMasproScript)event.getData());
				break;
			case Maspro_Script_Changed:
				masproChanged((JobMasproScript)event.getSource());
				break;
			case Correct_Changed:
				correctChanged(event.getSource());
				break;
			default:
				break;
		}
		// Events that only move the cursor, select, highlight or repaint leave the buffer
		// unmarked; every other type, including ones that matched no case, marks the buffer as
		// changed outside the editor.
		if ( event.getType() != JobEvent.Type.Correct_Changed && event.getType() != JobEvent.Type.Modules_Selected && event.getType() != JobEvent.Type.Comment_Box_Selected && event.getType() != JobEvent.Type.Repaint_Please && event.getType() != JobEvent.Type.ShowHighlightedModule ) buffer.setChangedOutsideEditor();
		process = false;
	}

	private void correctChanged(Object source) {
	}

	/**
	 * Rebuilds one instruction's node from the model and swaps its old lines for the new text. If
	 * the instruction has no node yet, it falls back to a full remove-and-add.
	 */
	private void changeInstruction(JobInstruction instr, Object data) {
		Job job = instr.getJob();
		if ( job == null ) return;
		NodeRoot node = (NodeRoot) instr
			.getNode();
		if ( node == null ) {
			this.replaceInstruction(job, instr, job.getInstructions().indexOf(instr));
			return;
		}
		NodeJob nodeJob = node.root();
		if ( nodeJob == null ) return;
		// The old line range is read before the rebuild, because the rebuilt node may span a
		// different number of lines; the whole old range is replaced by the new text.
		int start_line = (node).getStartLine();
		int stop_line = (node).getStopLine();
		node = nodeJob.rebuildInstructionNode(instr);
		if ( node == null ) return;
		buffer.replaceLines(start_line, stop_line, node.getText(), true);
		buffer.assignLeafs(node);
	}

	/**
	 * Puts the comment box's current text into its node and rewrites the node's lines. The range
	 * is read before setText, so if the comment was 3 lines and is now 1, all 3 old lines are
	 * replaced.
	 */
	private void changeComment(JobObject source, String old_text) {
		JobCommentBox comment = (JobCommentBox)source;
		if ( !(comment.getNode() instanceof NodeComment) ) return;
		NodeComment node = (NodeComment) comment.getNode();
		if ( node == null ) return;
		int start_line = node.getStartLine();
		int stop_line = node.getStopLine();
		node.setText(comment.getText());
		buffer.replaceLines(start_line, stop_line, node.getText(), true);
		buffer.assignLeafs(node);
	}
	
	/**
	 * Takes a comment out of the tree and the text. It stops listening to the comment even when
	 * the comment has no node to remove.
	 */
	private void removeComment(JobObject source, JobCommentBox comment) {
		if ( comment == null ) return;
		comment.removeVisualizer(this);
		if ( !(comment.getNode() instanceof NodeComment) ) return;
		// The node is saved before it is unlinked, so adding the comment again can restore it.
		commentSaver.save(comment);
		NodeComment node = (NodeComment)comment.getNode();
		// Modules and jobs remove the comment through their own remove(comment); any other parent
		// drops the node directly.
		NodeRoot parent = node.parent();
		if ( parent instanceof NodeModule ) {
			((NodeModule)parent).remove(comment);
		} else if ( parent instanceof NodeJob ) {
			((NodeJob)parent).remove(comment);
		} else {
			parent.remove(node);
		}
		// The node keeps its line numbers after being detached, so its old range can still be
		// removed from the text.
		comment.setNode(null);
		buffer.removeLines(null, node.getStartLine(), node.getStopLine(), true);
	}

	/**
	 * Inserts the text of the comment that now sits at the given index of a module's or job's
	 * comment list.
	 */
	private void addComment(JobObject source, Integer index) {
		JobCommentBox comment = null;
		if ( source instanceof JobModule ) {
			comment = ((JobModule)source).getComments().get(index); 
		} else if ( source instanceof Job ) {
			comment = ((Job)source).getComments().get(index);
		}
		if ( comment == null ) return;
		// A comment anchored to a value first makes its owning module re-render.
		if ( comment.getAnchor() instanceof JobValue ) contentChanged((JobValue)comment.getAnchor());
		comment.addVisualizer(this);
		Comments commentsHolder = (Comments) source.getNode();
		if ( commentsHolder == null ) return;
		// When the saver still holds this comment's node, that node is reused, and its insert
		// position comes from the node itself instead of the event index.
		NodeComment node = commentSaver.restore(comment);
		if ( node != null ) {
			comment.setNode(node);
			index = ((NodeRoot)commentsHolder).getIndexForInsert(node);
		}
		commentsHolder.add(comment, index);
		// After add, the comment's node is the one just built or restored, and it supplies the
		// start line where the text goes.
		node = (NodeComment) comment.getNode();
		buffer.insertText(node.getStartLine(), node.toString(), true);
		buffer.assignLeafs(node);
	}

	/**
	 * Entry for value-level events: transactions, content edits, occurrences and focus. Unlike
	 * update(JobEvent), it does not drop events that arrive while process is set.
	 */
	public void update(JobValueEvent event) {
		// A failed lookup is ignored here, and lite stays null until a later event gets an answer.
		if ( lite == null ) {
			try {
				lite = event.getJobValue().getJob().getModel().isLite();	
			} catch (Exception x) {
			}
		}
		if ( lite != null && lite.booleanValue() == true ) return;
		if (lock){
			return;
		}
		process = true;
		switch (event.getType()) {
			case Transaction:
				// The Boolean data opens a transaction when true and closes it when false.
				if ( ((Boolean)event.getData()).booleanValue() ) {
					startTransaction(event.getSource());
				} else {
					finishTransaction(event.getSource());
				}
				break;
			case Content_changed:
				if ( inTransaction((JobValue)event.getSource()) ) break;
				// The reference check stops the same event object from rebuilding the module a
				// second time if it is delivered again.
				if ( lastEvent == event ) break;
				contentChanged((JobValue) event.getSource());
				lastEvent = event;
				break;
			case Occur_Enable_changed:
				occurrenceEnableChanged((JobGroup) event.getSource(),
						(Integer) event.getData());
				break;
			case Occur_Added:
				addOccurrence((JobGroup) event.getSource(), (Integer) event
						.getData());
				break;
			case Occur_Removed:
				removeOccurrence((JobGroup) event.getSource(),
						(JobOccurence) event.getData());
				break;
			case Occur_Recovered:
				groupOccurrenceChanged((JobGroup) event.getSource());
				break;
			case Value_Focused:
				highlightValue((JobValue)event.getSource());
				break;
			default:
				break;
		}
		process = false;
	}

	/**
	 * Adds the loop that now sits at the given index of the job. Under undo the saved text is put
	 * back; otherwise a fresh node is built and inserted, and then each of its modules is inserted
	 * into it one at a time.
	 */
	private void addLoop(Job job, int index, boolean repaint) {
		NodeJob nodeJob = (NodeJob) job.getNode();
		if (nodeJob == null)
			return;
		JobLoop loop = job.getLoops().get(index);
		if (loop == null)
			return;

		// When undo() has already put back the loop's saved text, building the node and its
		// modules again here would add them twice.
		if ( undo(job, loop, repaint) ) return;
		
		if (!nodeJob.add(loop, index))
			return;
		loop.addVisualizer(this);
		NodeLoop nodeLoop = (NodeLoop) loop.getNode();
		if (nodeLoop == null)
			return;
		int ins_line = nodeLoop.getStartLine();
		buffer.insertText(ins_line, nodeLoop.toString(), repaint);
		// Every line after the insert point has moved down, so leaves are assigned again for the
		// whole job and not just the loop.
		buffer.assignLeafs(nodeJob);
		List<JobModule> modules = loop.getModules();
		// Each module goes in separately; for a loop with two modules, addModule runs for index 0
		// and then for index 1, inside the loop's lines.
		for (int i = 0; i < modules.size(); i++) { // add modules 
			addModule(loop, i, true, -1);
		}
	}

	/**
	 * Takes a loop's node out of the job and removes its lines. The text is saved first, so a
	 * later undo of this removal can restore it.
	 */
	private void removeLoop(JobLoop loop, boolean repaint) {
		loop.removeVisualizer(this);
		NodeJob nodeJob = (NodeJob) loop.getJob().getNode();
		if (nodeJob == null)
			return;
		if (nodeJob.remove(loop) < 0)
			return;
		saver.save((NodeRoot)loop.getNode());
		int delStartLine = loop.getNode().getStartLine();
		int delStopLine = loop.getNode().getStopLine();
		buffer.removeLines(nodeJob, delStartLine, delStopLine, repaint);
	}

	/**
	 * Copies the loop's new number into its node and rewrites only the begin and end lines, which
	 * are the lines that show the number.
	 */
	private void changeLoopNumber(JobLoop loop) {
		NodeLoop nodeLoop = (NodeLoop) loop.getNode();
		if (nodeLoop == null)
			return;
		nodeLoop.setNumber(loop.getNumber());
		NodeLoopBegin begin = (NodeLoopBegin) nodeLoop
				.find(NodeLoopBegin.class);
		if ( begin == null ) return;
		buffer.replaceLine(begin.getStartLine(), begin.toString(), false);
		NodeLoopEnd end = (NodeLoopEnd) nodeLoop.find(NodeLoopEnd.class);
		if ( end == null ) return;
		buffer.replaceLine(end.getStartLine(), end.toString(), false);
	}

	/**
	 * Moves the text of a loop that has changed position in the job. The model has already moved
	 * the loop, so it is read at newIndex.
	 */
	private void changeLoopIndex(Job job, int oldIndex, int newIndex) {
		NodeJob nodeJob = (NodeJob) job.getNode();
		if (nodeJob == null)
			return;
		JobLoop loop = job.getLoops().get(newIndex);
		NodeLoop nodeLoop = (NodeLoop) loop.getNode();
		if (nodeLoop == null)
			return;
		int oldBeginLine = nodeLoop.getStartLine();
		int oldEndLine = nodeLoop.getStopLine();
		if (!nodeJob.changeIndex(nodeLoop, oldIndex, newIndex)) return;
		int beginLine = nodeLoop.getStartLine();
		buffer.moveLines(beginLine, oldBeginLine, oldEndLine - oldBeginLine + 1);
		// Each comment anchored to this loop is then moved to the index the loop now holds among
		// the job's children, and its lines are moved the same way.
		int newCommentIndex = nodeJob.indexOf(nodeLoop);
		for ( int i = 0; i < job.getComments().size(); i++ ) {
			JobCommentBox comment = job.getComments().get(i);
			if ( comment.getAnchor() != loop ) continue;
			NodeComment node = (NodeComment) comment.getNode();
			if ( node == null ) continue;
			int oldCommentIndex = nodeJob.indexOf(node);
			if ( oldCommentIndex == -1 ) continue;
			oldBeginLine = node.getStartLine();
			oldEndLine = node.getStopLine();
			if (nodeJob.changeIndex(node, oldCommentIndex, newCommentIndex)) { 
				beginLine = node.getStartLine();
				buffer.moveLines(beginLine, oldBeginLine, oldEndLine - oldBeginLine + 1);
			}
		}
	}

	/**
	 * Adds the instruction that now sits at the given job index. node_index is a position hint for
	 * the tree (-1 for none); update decides whether the text is touched, and sendEvent is passed
	 * on to the buffer insert.
	 */
	private void addInstruction(Job job, int index, boolean update,
			boolean sendEvent, int node_index) {
		NodeJob nodeJob = (NodeJob) job.getNode();
		if (nodeJob == null)
			return;
		JobInstruction instr = job.getInstructions().get(
				index);
		if (instr == null)
			return;
		if ( !nodeJob.add(instr, index, true, node_index) ) return;
		instr.addVisualizer(this);
		if ( update ) {
			// Text saved when this node was last removed takes precedence, so an undo gets back
			// the exact earlier text; otherwise text is generated from the node.
			String gsl = saver.restore((NodeRoot)instr.getNode());
			if ( gsl == null ) gsl = instr.getNode().toString();
			buffer.insertText(instr.getNode().getStartLine(), gsl,
					sendEvent);
			buffer.assignLeafs(nodeJob);
			buffer.updateEditorDescription();
		}
	}

	/**
	 * Removes an instruction's node and, when update is set, saves its text and deletes its lines.
	 * Returns the node's former child index, which replaceInstruction passes back as the insert
	 * hint, or -1 if nothing was removed.
	 */
	private int removeInstruction(JobInstruction instruction, boolean update,
			boolean sendEvent) {
		if (instruction instanceof JobObjectVisualizable) {
			instruction.removeVisualizer(this); 
		}
		NodeJob nodeJob = (NodeJob) instruction.getJob().getNode();
		if (nodeJob == null)
			return -1;
		NodeRoot nodeInstr = (NodeRoot) instruction.getNode();
		if (nodeInstr == null)
			return -1;
		// The line range is read before the node leaves the tree.
		int delStartLine = nodeInstr.getStartLine();
		int delStopLine = nodeInstr.getStopLine();
		if ( update ) saver.save(nodeInstr);
		int index = nodeJob.remove(instruction);
		if (index < 0)
			return -1;
		if ( update ) buffer.removeLines(nodeJob, delStartLine, delStopLine,
				sendEvent);
		return index;
	}

	/**
	 * Copies a library's new number into its node and rewrites the second module option (find
	 * index 1), replacing a span of 2 characters at its start with the option's new value.
	 */
	private void changeLibraryNumber(JobObject object) {
		if (!(object instanceof JobAbstractLibrary)) return;
		JobAbstractLibrary library = (JobAbstractLibrary) object;
		NodeLibrary nodeLibrary = (NodeLibrary) object.getNode();
		if (nodeLibrary == null)
			return;
		nodeLibrary.setNumber(library.getNumber());
		NodeModuleOption option2 = (NodeModuleOption) nodeLibrary.find(
				NodeModuleOption.class, 1);
		buffer.replace(option2.getStartLine(), option2.getStartPosition(), 2,
				option2.getValue(), false);
		buffer.assignLeafs(nodeLibrary);
	}

	/**
	 * Adds the module that now sits at the given index of the loop. The tree node is built first;
	 * then come the comments anchored to the module, each inserted at its own start line without a
	 * repaint, and last the module text, saved or generated.
	 */
	private void addModule(JobLoop loop, int index, boolean repaint, int node_index) {
		NodeLoop nodeLoop = (NodeLoop) loop.getNode();
		if (nodeLoop == null)
			return;
		JobModule module = loop.getModules().get(index);
		if (module == null)
			return;
		if ( !nodeLoop.add(module, index, false, node_index) ) return;
		module.addVisualizer(this);
		for ( int i = 0; i < module.getComments().size(); i++ ) {
			JobCommentBox comment = module.getComments().get(i);
			if ( comment.getAnchor() != module ) continue;
			Node node = comment.getNode();
			if ( node == null ) continue;
			int ins_line = node.getStartLine();
			buffer.insertText(ins_line, node.toString(), false);
		}
		int ins_line = module.getNode().getStartLine();
		String gsl = saver.restore((NodeRoot)module.getNode()); 
		if ( gsl == null ) gsl = module.getNode().toString();
		buffer.insertText(ins_line, gsl, repaint);
		// Leaves are assigned again from the root of the loop's tree, because the insert shifts
		// lines outside the loop too.
		buffer.assignLeafs(nodeLoop.root());
		buffer.updateEditorDescription();
	}
	
	/**
	 * Saves the module's text, removes its node from the loop, and deletes its lines and then
	 * those of each comment anchored to it. Returns the node's former child index, or -1 if the
	 * loop has no node or the module was not in it.
	 */
	private int removeModule(JobModule module, boolean repaint) {
		module.removeVisualizer(this);
		NodeLoop nodeLoop = (NodeLoop) module.getParent().getNode();
		if (nodeLoop == null)
			return -1;
		// The save and the line reads happen before remove, while the node is still in the loop.
		saver.save((NodeRoot)module.getNode());
		int delStartLine = module.getNode().getStartLine();
		int delStopLine = module.getNode().getStopLine();
		
		int node_index = nodeLoop.remove(module);
		if (node_index < 0)
			return -1;
		buffer.removeLines(null, delStartLine, delStopLine, repaint);
		for ( int i = 0; i < module.getComments().size(); i++ ) {
			JobCommentBox comment = module.getComments().get(i);
			if ( comment.getAnchor() != module ) continue;
			Node node = comment.getNode();
			if ( node == null ) continue;
			delStartLine = node.getStartLine();
			delStopLine = node.getStopLine();
			buffer.removeLines(null, delStartLine, delStopLine, false);
		}
		return node_index;
	}

	/**
	 * Highlights the lines of each selected module and moves the cursor to them. If the cursor
	 * already sits inside the first module's lines, it stops after dropping the selection, so the
	 * user's position is kept.
	 */
	private void selectModules(List<JobObject> modules) {
		buffer.dropSelection();
		if (modules.size() == 0) return;
		int startLine = -1;
		int stopLine = -1;
		// A module's range is found by scanning every buffer line for lines whose root is the
		// module's node; the first and last matches give start and stop.
		for (int i = 0; i < buffer.size(); i++) {
			if (buffer.getLine(i).getRoot() == modules.get(0).getNode()) {
				if (startLine < 0)
					startLine = i;
				stopLine = i;
			}
		}
		if (startLine == -1)
			return;
		int currentLine = buffer.getCurrentPosition().getLineIndex();
		if (startLine <= currentLine && stopLine >= currentLine)
			return;
		buffer.clearHighlights();
		JobObject jobObject;
		for (int i = 0; i < modules.size(); i++) {
			jobObject = modules.get(i);
			startLine = -1;
			stopLine = -1;
			for (int j = 0; j < buffer.size(); j++) {
				if (buffer.getLine(j).getRoot() == jobObject.getNode()) {
					if (startLine < 0)
						startLine = j;
					stopLine = j;
				}
			}
			if (startLine < 0)
				continue;
			buffer.addHighlight(startLine, stopLine);
		}
		// Here startLine holds the value found for the last module in the list, so the cursor goes
		// to that module's first line.
		buffer.movePosition(startLine, 0, false);
		buffer.repaintHighlights();
	}
	
	/**
	 * Puts the cursor at the exact line and column where the focused value's node starts.
	 */
	private void highlightValue(JobValue value) {
		if ( value == null ) return;
		Node node_value = value.getNode();
		if ( node_value == null ) return;
		int line = node_value.getStartLine();
		int position = (value).getNode().getStartPosition();
		buffer.movePosition(line, position, false);
	}
	
	/**
	 * Scrolls to a comment's first line unless the cursor is already inside the comment's lines.
	 */
	private void selectComment(JobCommentBox comment) {
		int startLine = -1;
		int stopLine = -1;
		for (int i = 0; i < buffer.size(); i++) {
			if (buffer.getLine(i).getRoot() == comment.getNode()) {
				if (startLine < 0)
					startLine = i;
				stopLine = i;
			}
		}
		if (startLine == -1)
			return;
		int currentLine = buffer.getCurrentPosition().getLineIndex();
		if (startLine <= currentLine && stopLine >= currentLine)
			return;
		buffer.movePosition(startLine, 0, false);
	}

	private void replaceModule(JobLoop loop, JobModule module, int index) {
		replaceModule(loop, module, index, true);
	}
	/**
	 * Rebuilds a module's text by removing it and adding it back at the same loop index and tree
	 * position. Normally the current node is recorded as old; with acceptSave the module's node is
	 * cleared so addModule builds a new one, and the old-to-new pair goes into nodeSaver. During
	 * undo, nodeSaver gives back the node the current one replaced, and that node is re-added
	 * instead.
	 */
	private void replaceModule(JobLoop loop, JobModule module, int index, boolean acceptSave) {
		boolean undo = UndoListener.getInstance().isUndo();
		NodeRoot oldNode;
		if ( !undo ) oldNode = (NodeRoot)module.getNode();
		else oldNode = nodeSaver.restore((NodeRoot)module.getNode());
		int node_index = removeModule(module, false);
		// With acceptSave false the module keeps its node, so addModule re-adds that same node
		// instead of building one.
		if ( !undo ) { if ( acceptSave ) module.setNode(null); }
		else module.setNode(oldNode);
		addModule(loop, index, true, node_index); 
		NodeRoot newNode = (NodeRoot) loop.getModules().get(index).getNode();
		// No pair is recorded during undo, so an undo does not add entries of its own.
		if ( !undo ) nodeSaver.save(oldNode, newNode);
	}

	/**
	 * Rebuilds an instruction in the same way replaceModule rebuilds a module, but it always drops
	 * the node outside undo, and it records the old-to-new pair in every case.
	 */
	private void replaceInstruction(Job job, JobInstruction inst, int index) {
		boolean undo = UndoListener.getInstance().isUndo();
		NodeRoot oldNode;
		if ( !undo ) oldNode = (NodeRoot) inst.getNode();
		else oldNode = nodeSaver.restore((NodeRoot) inst.getNode());
		int node_index = removeInstruction(inst, true, false);
		if ( !undo ) inst.setNode(null);
		else inst.setNode(oldNode);
		addInstruction(job, index, true, true, node_index);
		NodeRoot newNode = (NodeRoot) job.getInstructions().get(index).getNode();
		nodeSaver.save(oldNode, newNode);
	}
	
	/**
	 * A changed option is shown by rebuilding the whole module: as an instruction when its parent
	 * is the job, or as a loop module otherwise.
	 */
	private void moduleChangeOption(JobModule module) {
		JobInstructable object = (JobInstructable)module.getParent();
		int index =  object.getInstructions().indexOf(module);
		if ( object instanceof Job ) replaceInstruction(module.getJob(), module, index);
		else replaceModule((JobLoop)object, module, index);
	}
	
	/**
	 * Starts listening to the module's flow control as a value visualizer, so the flow's value
	 * events reach update(JobValueEvent), then rebuilds the module inside its loop.
	 */
	private void addMatrixFlowControl(JobModule module, boolean update) {
		JobMatrixFlowControl flow = module.getMatrixFlowControl();
		if ( flow == null ) return;
		flow.addVisualizer((JobValueVisualizer)this);
		NodeModule nodeModule = (NodeModule) module.getNode();
		if ( nodeModule == null ) return;
		JobLoop loop = module.getLoop();
		int index = loop.getModules().indexOf(module);
		replaceModule(loop, module, index, true);
	}
	
	/**
	 * Stops listening to the flow control and rebuilds the module inside its loop without it.
	 */
	private void removeMatrixFlowControl(JobModule module, JobMatrixFlowControl flow, boolean update) {
		flow.removeVisualizer((JobValueVisualizer)this);
		NodeModule nodeModule = (NodeModule) module.getNode();
		if ( nodeModule == null ) return;
		JobLoop loop = module.getLoop();
		int index = loop.getModules().indexOf(module);
		replaceModule(loop, module, index, true);
	}

	/**
	 * The module's own enabled flag, not the event, decides whether flow control is being added or
	 * removed.
	 */
	private void moduleChangeMatrixFlowControl(JobModule module, JobMatrixFlowControl flow) {
		if ( module.isMatrixFlowControlEnabled() ) {
			addMatrixFlowControl(module, true);
		} else {
			removeMatrixFlowControl(module, flow, true);
		}
	}
	
	/**
	 * Renames are handled the same way as option changes: the whole module is rebuilt where it
	 * sits.
	 */
	private void moduleChangeName(JobModule module) {
		JobInstructable object = (JobInstructable)module.getParent();
		int index =  object.getInstructions().indexOf(module);
		if ( object instanceof Job ) replaceInstruction(module.getJob(), module, index);
		else replaceModule((JobLoop)object, module, index);
	}
	
	/**
	 * When the parent is not the job, the instruction is treated as a loop module and rebuilt
	 * inside its loop.
	 */
	private void instructionChangeCommentedOut(JobInstruction instr) {
		JobInstructable object = (JobInstructable)instr.getParent();
		int index =  object.getInstructions().indexOf(instr);
		if ( object instanceof Job ) replaceInstruction(instr.getJob(), instr, index);
		else replaceModule((JobLoop)object, (JobModule)instr, index);
	}
	
	@SuppressWarnings("unchecked")
	private void bufferNameChanged(JobBufferable buffer) {
		if ( buffer instanceof JobMainBuffer && !((JobMainBuffer)buffer).isParameter() ) {
			JobModule module = buffer.getOwner();
			if ( module == null || module.getParent() == null ) return;
			NodeModule nodeModule = (NodeModule) module.getNode();
			if ( nodeModule == null ) return;
			NodeModuleBuffer nodeBuffer;
			// Input buffers use the module's buffer node at index 0, all others the one at index
			// 1. If that node is missing but the module has buffers on that side, a new node is
			// created at the module's start line.
			if (buffer.getType() == DtParAuxBuffer.BufferType.INPUT){
				nodeBuffer = (NodeModuleBuffer) nodeModule.find(NodeModuleBuffer.class, 0);
				if ( nodeBuffer == null && module.hasBuffers(0) ) nodeBuffer = new NodeModuleBuffer(nodeModule, 0, (JobMainBuffer)buffer, nodeModule.getStartLine());
			} else {
				nodeBuffer = (NodeModuleBuffer) nodeModule.find(NodeModuleBuffer.class, 1);
				if ( nodeBuffer == null && module.hasBuffers(1) ) nodeBuffer = new NodeModuleBuffer(nodeModule, 1, (JobMainBuffer)buffer, nodeModule.getStartLine());
			}
			if ( nodeBuffer == null ) return;
			nodeBuffer.setJobObject(buffer);
			buffer.setNode(nodeBuffer);
			nodeBuffer.setValue((JobMainBuffer)buffer);
			// The node and the buffer are linked both ways before a span of 2 characters at the
			// node's start is replaced with its new value.
			this.buffer.replace(nodeBuffer.getStartLine(), nodeBuffer.getStartPosition(), 2, nodeBuffer.getValue(), false);
			this.buffer.assignLeafs(nodeModule);
		} else if ( buffer instanceof JobMainBuffer && ((JobMainBuffer)buffer).isParameter() ) {
			// An empty value leaves the text as it is.
			if ( buffer.getValue().isEmpty() ) return;
			if ( buffer.getNode() instanceof NodeMainBuffer ) {
				NodeMainBuffer nodeBuffer = (NodeMainBuffer) buffer.getNode();
				if ( nodeBuffer == null ) return;
				JobModule module = buffer.getOwner();
				if ( module == null || module.getParent() == null ) return;
				NodeValue nodeValue = (NodeValue) nodeBuffer.find(NodeValue.class);
				if ( nodeValue == null ) return;
				// The value node must still belong to the module's current node; a node left from
				// an earlier build of the module is not written.
				if ( !nodeValue.hasParent(module.getNode()) ) return;
				// The old length is taken before setValue, so the whole old value is replaced: an
				// old value "AB" and a new "ABC" replace 2 characters with 3.
				int prev_value_len = nodeValue.getValue().length();
				nodeBuffer.setValue((JobMainBuffer)buffer);
				this.buffer.replace(nodeValue.getStartLine(), nodeValue.getStartPosition(), prev_value_len, nodeValue.getValue(), false);
			} else if (buffer.getNode() instanceof NodeModuleBuffer) {
				NodeModuleBuffer nodeBuffer = (NodeModuleBuffer) buffer.getNode();
				nodeBuffer.setJobObject(buffer);
				buffer.setNode(nodeBuffer);
				nodeBuffer.setValue((JobMainBuffer)buffer);
				this.buffer.replace(nodeBuffer.getStartLine(), nodeBuffer.getStartPosition(), 2, nodeBuffer.getValue(), false);
			}
		} else if ( buffer instanceof JobAuxBuffer ) {
			if ( buffer.getValue().isEmpty() ) return;
			NodeAuxBuffer nodeBuffer = (NodeAuxBuffer) buffer.getNode();
			if ( nodeBuffer == null ) return;
			JobModule module = buffer.getOwner();
			if ( module == null || module.getParent() == null ) return;
			NodeValue nodeValue = (NodeValue) nodeBuffer.find(NodeValue.class);
			if ( nodeValue == null ) return;
			if ( !nodeValue.hasParent(module.getNode()) ) return;
			int prev_value_len = nodeValue.getValue().length();
			nodeBuffer.setValue((JobAuxBuffer)buffer);
			this.buffer.replace(nodeValue.getStartLine(), nodeValue.getStartPosition(), prev_value_len, nodeValue.getValue(), false);
		}
	}

	/**
	 * Rewrites the call loop value in its module's text, using the same length-based replace and
	 * ownership checks as the parameter buffers.
	 */
	private void callLoopChanged(JobParCallLoop callLoop) {
		if ( callLoop.getValue().isEmpty() ) return;
		NodeCallLoop nodeCallLoop = (NodeCallLoop) callLoop.getNode();
		if ( nodeCallLoop == null ) return;
		JobModule module = callLoop.getOwner();
		if ( module == null || module.getParent() == null ) return;
		NodeValue nodeValue = (NodeValue) nodeCallLoop.find(NodeValue.class);
		if ( nodeValue == null ) return;
		if ( !nodeValue.hasParent(module.getNode()) ) return;
		int prev_value_len = nodeValue.getValue().length();
		nodeCallLoop.setValue(callLoop);
		this.buffer.replace(nodeValue.getStartLine(), nodeValue.getStartPosition(), prev_value_len, nodeValue.getValue(), false);
	}
	
	/**
	 * Starts listening to the new switch, then rebuilds its module so the switch shows in the
	 * text.
	 */
	private void moduleSwitchAdded(JobModule module, int index) {
		JobSwitch sw = module.getSwitches().get(index);
		if ( sw != null ) {
			sw.addVisualizer(this);
			moduleSwitchChanged(sw);
		}
	}
	
	/**
	 * Stops listening first, then rebuilds the module without the switch.
	 */
	private void moduleSwitchRemoved(JobModule module, JobSwitch sw) {
		sw.removeVisualizer(this);
		moduleSwitchChanged(sw);
	}
	
	/**
	 * Every switch change leads to a full rebuild of the owning module, as an instruction or as a
	 * loop module depending on its parent.
	 */
	private void moduleSwitchChanged(JobSwitch sw) {
		JobModule module = (JobModule) sw.getParent();
		if ( module == null ) return;
		NodeModule nodeModule = (NodeModule) module.getNode();
		if ( nodeModule == null ) return;
		JobInstructable object = (JobInstructable)module.getParent();
		int index =  object.getInstructions().indexOf(module);
		if ( object instanceof Job ) replaceInstruction(module.getJob(), module, index);
		else replaceModule((JobLoop)object, module, index);
	}

	/**
	 * Puts the new level into the job's level node and rewrites its lines.
	 */
	private void levelChanged(Job job, String level) {
		NodeJob nodeJob = (NodeJob)job.getNode();
		if ( nodeJob == null ) return;
		NodeLevel nodeLevel = (NodeLevel) nodeJob.find(NodeLevel.class);
		if ( nodeLevel == null ) return;
		// setLevel returns false when nothing changed, and then the text is left as it is.
		if ( nodeLevel.setLevel(level) ) {
			buffer.replaceLines(nodeLevel.getStartLine(), nodeLevel.getStopLine(), nodeLevel.toString(), false);
			buffer.assignLeafs(nodeLevel);
		}
	}
	
	/**
	 * Puts the model's expression into the PROCS node and replaces the node's lines with the new
	 * text.
	 */
	private void procsChanged(JobPROCSInstruction procs) {
		NodeProcs nodeProcs = (NodeProcs) procs.getNode();
		if ( nodeProcs == null ) return;
		nodeProcs.setExpression(procs.getValue());
		buffer.replaceLines(nodeProcs.getStartLine(), nodeProcs.getStopLine(), nodeProcs.toString(), true);
		buffer.assignLeafs(nodeProcs);
	}
	
	/**
	 * Builds a node for the PROCS entry at the given index and inserts its text at the node's
	 * start line.
	 */
	private void addProcs(Job job, int index, boolean sendEvent) {
		NodeJob nodeJob = (NodeJob) job.getNode();
		if (nodeJob == null)
			return;
		JobPROCSInstruction procs = job.getProcs().get(index);
		if (procs == null)
			return;
		if (!nodeJob.add(procs))
			return;
		procs.addVisualizer(this);
		NodeProcs nodeProcs = (NodeProcs)procs.getNode();
		if (nodeProcs == null)
			return;
		int ins_line = nodeProcs.getStartLine();
		buffer.insertText(ins_line, nodeProcs.toString(), sendEvent);
		buffer.assignLeafs(nodeJob);
	}
	
	/**
	 * Unlinks the PROCS node, saves its text, and deletes its single start line, since the range
	 * passed starts and stops on the same line.
	 */
	private void removeProcs(JobPROCSInstruction procs, boolean sendEvent) {
		procs.removeVisualizer(this);
		NodeJob nodeJob = (NodeJob) procs.getJob().getNode();
		if (nodeJob == null)
			return;
		if (nodeJob.remove(procs) < 0)
			return;
		saver.save((NodeRoot)procs.getNode());
		int delStartLine = procs.getNode().getStartLine();
		buffer.removeLines(nodeJob, delStartLine, delStartLine, sendEvent);
	}
	
	/**
	 * Puts the new script into the MASPRO node and swaps its lines; the range is read before
	 * setScript, so all of the old script's lines are replaced whatever the new length.
	 */
	private void masproChanged(JobMasproScript maspro) {
		NodeAspro nodeAspro = (NodeAspro) maspro.getNode();
		if ( nodeAspro == null ) return;
		nodeAspro.clearPositions();
		int startLine = nodeAspro.getStartLine();
		int stopLine = nodeAspro.getStopLine();
		nodeAspro.setScript(maspro.getValue());
		buffer.replaceLines(startLine, stopLine, nodeAspro.getText(), true);
		buffer.assignLeafs(nodeAspro);
	}
	
	/**
	 * The job's flag, not the event data, decides whether the script is added or removed.
	 */
	private void masproEnabled(Job job, JobMasproScript maspro) {
		if ( job.isMasproEnabled() ) {
			addMaspro(job, true);
		} else {
			removeMaspro(job, maspro, true);
		}
	}

	/**
	 * Builds the job's MASPRO node and inserts its text at the node's start line.
	 */
	private void addMaspro(Job job, boolean sendEvent) {
		NodeJob nodeJob = (NodeJob) job.getNode();
		if (nodeJob == null)
			return;
		JobMasproScript maspro = job.getMaspro();
		if (maspro == null)
			return;
		if (!nodeJob.add(maspro))
			return;
		maspro.addVisualizer(this);
		NodeAspro nodeMaspro = (NodeAspro)maspro.getNode();
		if (nodeMaspro == null)
			return;
		int ins_line = nodeMaspro.getStartLine();
		buffer.insertText(ins_line, nodeMaspro.toString(), sendEvent);
		buffer.assignLeafs(nodeJob);
	}
	
	/**
	 * Stops listening to the script and removes its node; the text is deleted only when update is
	 * set.
	 */
	private void removeMaspro(Job job, JobMasproScript maspro, boolean update) {
		maspro.removeVisualizer(this);
		NodeJob nodeJob = (NodeJob) job.getNode();
		if (nodeJob == null)
			return;
		// The range is read before the node leaves the job.
		int delStartLine = maspro.getNode().getStartLine();
		int delStopLine = maspro.getNode().getStopLine();
		if (nodeJob.remove(maspro) < 0)
			return;
		if ( update ) buffer.removeLines(nodeJob, delStartLine, delStopLine, true);
	}

	/**
	 * Shows a changed value by writing it into the module's node and then rebuilding the module,
	 * after which the module's first line is highlighted.
	 */
	private void contentChanged(JobValue value) {
		JobModule module = value.getOwner();
		NodeModule nodeModule = (NodeModule) module.getNode();
		if ( nodeModule == null ) return;
		JobInstructable object = (JobInstructable)module.getParent();
		if ( object != null && object.getInstructions() != null ) {
			int index =  object.getInstructions().indexOf(module);
			// setValue's result picks the loop rebuild mode: on success, acceptSave is false and
			// the updated node is kept; on failure, the node is discarded and built again from the
			// model.
			boolean ok = nodeModule.setValue(value);
			if ( object instanceof Job ) replaceInstruction(module.getJob(), module, index);
			else replaceModule((JobLoop)object, module, index, !ok);
			// The highlight is read from the module's node after the rebuild, because the node may
			// be a new one.
			buffer.setHighlight(module.getNode().getStartLine(), 0);
		}
	}
	
	private void contentChanged(JobModule module) {
		NodeModule nodeModule = (NodeModule) module.getNode();
		if ( nodeModule == null ) return;
		JobInstructable object = (JobInstructable)module.getParent();
		if ( object != null && object.getInstructions() != null ) {
			int index =  object.getInstructions().indexOf(module);
			if ( object instanceof Job ) replaceInstruction(module.getJob(), module, index);
			else replaceModule((JobLoop)object, module, index, true);
			buffer.setHighlight(module.getNode().getStartLine(), 0);
		}
	}

	/**
	 * Enabling or disabling an occurrence rebuilds the whole owning module where it sits.
	 */
	private void occurrenceEnableChanged(JobGroup group, int occurrenceIndex) {
		JobModule module = group.getOwner();
		NodeModule nodeModule = (NodeModule) module.getNode();
		if ( nodeModule == null ) return;
		JobInstructable parent = (JobInstructable)module.getParent();
		if ( parent == null ) return;
		int index =  parent.getInstructions().indexOf(module);
		if ( parent instanceof Job ) replaceInstruction(module.getJob(), module, index);
		else replaceModule((JobLoop)parent, module, index);
	}

	/**
	 * An added occurrence is shown by rebuilding the owning module.
	 */
	private void addOccurrence(JobGroup group, int occurrenceIndex) {
		JobModule module = group.getOwner();
		NodeModule nodeModule = (NodeModule) module.getNode();
		if (nodeModule == null)
			return;
		Object object = module.getParent();
		int index =  ((JobInstructable)object).getInstructions().indexOf(module);
		if ( object instanceof Job ) replaceInstruction(module.getJob(), module, index);
		else replaceModule((JobLoop)object, module, index);
	}

	/**
	 * A removed occurrence is shown by rebuilding the owning module.
	 */
	private void removeOccurrence(JobGroup group, JobOccurence occurrence) {
		JobModule module = group.getOwner();
		NodeModule nodeModule = (NodeModule) module.getNode();
		if (nodeModule == null)
			return;
		JobInstructable parent = (JobInstructable)module.getParent();
		if ( parent == null ) return;
		int index =  parent.getInstructions().indexOf(module);
		if ( parent instanceof Job ) replaceInstruction(module.getJob(), module, index);
		else replaceModule((JobLoop)parent, module, index);
	}
	
	/**
	 * A recovered occurrence group rebuilds its owning module the same way.
	 */
	private void groupOccurrenceChanged(JobGroup group) {
		JobModule module = group.getOwner();
		NodeModule nodeModule = (NodeModule) module.getNode();
		if (nodeModule == null)
			return;
		JobInstructable parent = (JobInstructable)module.getParent();
		if ( parent == null ) return;
		int index =  parent.getInstructions().indexOf(module);
		if ( parent instanceof Job ) replaceInstruction(module.getJob(), module, index);
		else replaceModule((JobLoop)parent, module, index);
	}
	
	/**
	 * Replays a loop add during undo when the saver is unlocked and still holds text for the
	 * loop's node. It re-links the existing node at its insert position and puts the saved text
	 * back. Returns true only when that happened, and false in every other case, so that addLoop
	 * builds the loop normally.
	 */
	private boolean undo(Job job, JobLoop loop, boolean repaint) {
		if ( UndoListener.getInstance().isUndo() && !saver.isLock() ) {
			NodeJob nodeJob = (NodeJob) job.getNode();
			if (nodeJob == null)
				return false;
			NodeLoop nodeLoop = (NodeLoop) loop.getNode();
			if ( nodeLoop == null ) return false;
			String gsl = saver.restore(nodeLoop);
			if ( gsl == null ) return false;
			// The false flag passed to add differs from the call in addLoop.
			nodeJob.add(nodeLoop, nodeJob.getIndexForInsert(nodeLoop), false);
			buffer.insertText(nodeLoop.getStartLine(), gsl, repaint);
			buffer.assignLeafs(nodeJob);
			loop.addVisualizer(this);
			return true;
		}
		return false;
	}

	/**
	 * True only when a transaction is open and the value's owning module is locked in it; values
	 * with no owner are never held back.
	 */
	private boolean inTransaction(JobValue value) {
		if ( value == null || transaction == null ) return false;
		JobModule module = value.getOwner();
		if ( module == null ) return false;
		return transaction.isLocked(module);
	}
	
	/**
	 * The first start creates the transaction; later starts, for this module or others, are added
	 * to the open one.
	 */
	private void startTransaction(Object object) {
		if ( !(object instanceof JobValue)) return;
		JobModule module = ((JobValue)object).getOwner();
		if ( module == null ) return;
		if ( transaction == null ) transaction = new Transaction(module);
		else transaction.start(module);
	}
	
	/**
	 * Content changes skipped while the transaction was open are made up for by one contentChanged
	 * for this value once finish reports true. The transaction is cleared first, so that call is
	 * not held back by inTransaction.
	 */
	private void finishTransaction(Object object) {
		if ( transaction == null ) return;
		if ( !(object instanceof JobValue)) return;
		JobModule module = ((JobValue)object).getOwner();
		if ( module == null ) return;
		if ( transaction.finish(module) ) {
			transaction = null;
			contentChanged((JobValue)object);
		}
	}

}
