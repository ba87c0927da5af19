/*
 * Shows a job's top-level instruction list as one block of the text editor and turns editor
 * actions into changes to that list. The constructor builds a child visualizer for each
 * instruction and ends the block with a gap holding insert hints. Each hint's chooser creates a
 * new instruction from a typed key, a popup choice, a file browser or a default path. Edits and
 * pastes go through FlowOperations, then move the caret to the new or surviving visualizer, record
 * that move for undo and commit the job to JobUndoManager. The job reports added and removed
 * instructions through update, which refreshes the job element unless setLock has turned handling
 * off and carries a module's unfolded state across a remove and re-add.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.text.BadLocationException;

import ru.dorroria.dict.DtModule;
import ru.dorroria.dict.DtOption;
import ru.dorroria.dict.DtPatch;
import ru.dorroria.dict.DtPatchedDictionary;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobCommentBox;
import ru.dorroria.xjob.job.JobDefinedLibrary;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.JobGeoLib;
import ru.dorroria.xjob.job.JobGeoMod;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobLockableVisualizer;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobPatch;
import ru.dorroria.xjob.job.JobPatchList;
import ru.dorroria.xjob.job.JobREADInstruction;
import ru.dorroria.xjob.job.datatransfer.TransferableJobCommentLineList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobCommentList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobGeoLibList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobGeoModList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobModuleList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobPatchList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobPatchListList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobREADInstructionList;
import ru.dorroria.xjob.job.reconstruction.FlowOperations;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.main.GVTPatchList;
import ru.telbeza.cluster.xjob.jsTextVisual.JSTextJobViewFactory;
import ru.telbeza.cluster.xjob.jsTextVisual.dialogs.JSGeoLibSelector;
import ru.telbeza.cluster.xjob.jsTextVisual.dialogs.JSGeoModSelector;
import ru.telbeza.cluster.xjob.jsTextVisual.dialogs.JSPatchListSelector;
import ru.telbeza.cluster.xjob.jsTextVisual.dialogs.JSPatchSelector;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSAutoCompleteChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSAutoCompleteListener;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSChooser;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSHint;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSModuleChooser;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSModuleOptionChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;
import ru.telbeza.utils.Translator;

public class JSTextInstructions extends JSTextVisualizer implements JSJobReflecter, JobLockableVisualizer
{
	/**
	 * The job whose instruction list this block shows; the constructor registers this block with
	 * it and kill unregisters it.
	 */
	private final Job job;
	/**
	 * While true, update ignores every job event; setLock is the only writer.
	 */
	private boolean lock = false;
	
	/**
	 * Constructs.
	 * @param par 
	 * @param job 
	 */
	public JSTextInstructions(JSTextJob par, Job job)
	{
		super(par);
		this.job = job;
		// Registering makes the job call update on this block when instructions are added or
		// removed.
		job.addVisualizer(this);
		// The children list is set up before any child visualizer is built with this block as its
		// parent.
		children = new ArrayList<>();
		setOwnStyle(null, null, null);
		
		// Children are built in the job's instruction order, so the text order matches the list
		// order.
		for (JobInstruction i : job.getInstructions())
		{
			// Instructions that report no owning job get no visualizer.
			if (i.getJob() == null) continue;
			
			// The instanceof checks run in this order and the first match wins; any type not
			// listed gets a JSTextUnsupportedJobObject instead of being skipped.
			if (i instanceof JobPatch) new JSTextPatch(this, (JobPatch)i);
			else if (i instanceof JobModule) new JSTextModule(this, (JobModule)i, false);
			else if (i instanceof JobREADInstruction) new JSTextReadInstruction(this, (JobREADInstruction)i);
			else if (i instanceof JobGeoLib) new JSTextGeoLib(this, (JobGeoLib)i);
			else if (i instanceof JobGeoMod) new JSTextGeoMod(this, (JobGeoMod)i);
			else if (i instanceof JobPatchList) new JSTextPatchList(this, (JobPatchList)i);
			else new JSTextUnsupportedJobObject(this, i);
		}
		
		ArrayList<JSChooser> choosers = new ArrayList<>();
		// In the Threads layout the gap holds only a hint shown in the error colour and offers no
		// way to insert; every other layout gets the six insert choosers.
		if (document.getLayout() == JSTextJobDocument.Layout.Threads)
		{
			choosers.add(new DummyChooser(new JSHint(Translator.translateJobEditor("CANNOT_LOAD_LIBRARY"), null)));
		}
		else
		{
			choosers.add(new LibriChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_LIBRI_OUT"), null)));
			choosers.add(new PatchChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_PATCH"), null)));
			choosers.add(new PatchListChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_PATCH_LIST"), null)));
			choosers.add(new GeoModChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_GEOMOD"), null)));
			choosers.add(new GeoLibChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_GEOLIB"), null)));
			choosers.add(new ReadCreator(new JSHint(Translator.translateJobEditor("HINT_NEW_READ"), null)));
		}
		// The trailing gap is where the insert hints appear, after the last instruction.
		new JSTextGap(this, "\n", choosers, false);
	}
	
	/**
	 * Deletes an instruction.
	 * @param instr 
	 */
	public void deleteInstruction(JobInstruction instr)
	{
		// The position index is read before removal so that focus can later go to whatever takes
		// the deleted instruction's place.
		List<JobInstruction> instructions = job.getInstructions();
		
		int index = instructions.indexOf(instr);
		int origPos = document.getCaretPosition();
		// The start offset is captured now because the deleted instruction's visualizer is gone
		// once the instruction is removed.
		int startPos = document.findVisualizer(instr).getStartOffset();
		
		FlowOperations.removeInstruction(job, instr);
		
		JobObject focus;
		// Focus goes first to the instruction now at the old index; if the index lies past the
		// end, it goes to the next displayed instruction after the old caret, and failing that to
		// the previous one before the deleted instruction's start.
		if (instructions.size()-1 >= index) focus = instructions.get(index);
		else focus = document.findNextDisplayedJobObject(origPos, JobInstruction.class);
		if (focus == null) focus = document.findPrevDisplayedJobObject(startPos-1, JobInstruction.class);
		
		// A found instruction is also marked as selected in the job element, not just given the
		// caret.
		if (focus instanceof JobInstruction) document.getJobElement().forceSelectInstruction((JobInstruction)focus);
		JSTextVisualizer vis = document.findVisualizer(focus);
		// If no instruction visualizer is found, the element under the old caret is used instead;
		// a caret at or past the end falls back to length minus two so the lookup stays inside the
		// document.
		if (vis == null) vis = document.getElement( (origPos >= document.getLength()) ?
				document.getLength() - 2 : origPos );
		if (vis != null)
		{
			document.setCaretPosition(vis.getStartOffset(), false);
			// The caret is placed at the start of the chosen visualizer, and that visualizer's
			// focus target starts editing.
			vis.assignFocus().startEditing(vis);
			document.noteUndoableCaretMove(origPos, document.getCaretPosition());
		}
		
		// The deletion, together with the caret move recorded above, is committed as this job's
		// undo step.
		JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
	}
	
	/**
	 * Swaps an instruction with the one preceding or following it.
	 * @param instr 
	 * @param forwards 
	 * @param preview 
	 */
	public void swapInstruction(JobInstruction instr, boolean forwards, boolean preview)
	{
		List<JobInstruction> siblings = job.getInstructions();
		
		int fromIndex = siblings.indexOf(instr);
		// The instruction is moved by one place: forwards means the following slot, backwards the
		// preceding one.
		int toIndex = (forwards ? fromIndex + 1 : fromIndex - 1);
		// Moving the first instruction backwards or the last one forwards is a no-op, with nothing
		// removed or committed.
		if (toIndex < 0 || toIndex >= siblings.size()) return;
		
		// The instruction is removed and then inserted at toIndex. For example, with [A, B, C] and
		// B moved forwards, fromIndex is 1 and toIndex is 2: removal gives [A, C] and insertion
		// gives [A, C, B].
		FlowOperations.removeInstruction(job, instr);
		FlowOperations.insertInstruction(job, instr, toIndex);
		
		int origPos = document.getCaretPosition();
		// The caret follows the moved instruction to its new visualizer, and the move is recorded
		// so undo restores it.
		JSTextVisualizer vis = document.findVisualizer(instr);
		if (vis != null)
		{
			document.setCaretPosition(vis.getStartOffset(), false);
			document.noteUndoableCaretMove(origPos, vis.getStartOffset());
		}
		
		JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
	}
	
	/**
	 * Pastes libri before the given instruction (or at the end).
	 * @param pasted 
	 * @param before 
	 */
	public void pasteLibris(List<JobModule> pasted, JobInstruction before)
	{
		// Only the first pasted module is cast and checked; its dictionary level stands for the
		// whole pasted list.
		JobDefinedLibrary first = (JobDefinedLibrary)pasted.get(0);
		String jobLevel = job.getDict().getLevel(),
				modLevel = first.getDtModule().getLevel();
		// Modules from another dictionary level are refused with a warning dialog, and nothing is
		// inserted or committed.
		if (!modLevel.equals(jobLevel))
		{
			JOptionPane.showMessageDialog(document.getTextComponent().getAncestorWindow(),
					String.format(Translator.translateJobEditor("PASTE_FROM_LEVEL"), modLevel, jobLevel),
					Translator.translateJobEditor("WARNING"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		List<JobInstruction> instructions = new ArrayList<>();
		instructions.addAll(pasted);
		// All modules go in with one call at a single index, keeping their pasted order; a null
		// before means append.
		FlowOperations.insertInstructions(job, instructions,
				(before == null ? job.getInstructions().size() : job.getInstructions().indexOf(before)));
		
		// Editing starts on the first pasted module; in the unfold-inserted mode a module
		// visualizer is also selected and expanded.
		JSTextVisualizer newVis = document.findVisualizer(first);
		if (newVis != null)
		{
			int origPos = document.getCaretPosition();
			newVis.startEditing(newVis);
			document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
			if (newVis instanceof JSTextModule && document.isUnfoldInserted())
				((JSTextModule)newVis).selectAndExpand(false);
		}
		
		JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
	}
	
	/**
	 * Pastes patches before the given instruction (or at the end), skipping duplicates.
	 * @param pasted 
	 * @param before 
	 */
	public void pastePatches(List<JobPatch> pasted, JobInstruction before)
	{
		JobPatch first = pasted.get(0);
		// The level check compares the job's dictionary level with the patches level of the first
		// pasted patch's dictionary.
		String jobLevel = job.getDict().getLevel(),
				patchLevel = ((DtPatchedDictionary)first.getDictionary()).getPatchesLevel();
		if (!patchLevel.equals(jobLevel))
		{
			JOptionPane.showMessageDialog(document.getTextComponent().getAncestorWindow(),
					String.format(Translator.translateJobEditor("PASTE_FROM_LEVEL"), patchLevel, jobLevel),
					Translator.translateJobEditor("WARNING"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		// Each patch is skipped if any patch already in the job has the same name. The check reads
		// the job's current list on each pass, so a name that appears twice in the pasted list is
		// inserted only once.
		for (JobPatch p : pasted)
		{
			boolean duplicate = false;
			for (JobInstruction i : job.getInstructions())
			{
				if (i instanceof JobPatch && ((JobPatch)i).getName().equals(p.getName()))
				{
					duplicate = true;
					break;
				}
			}
			
			// The insert index is recomputed on each pass from the current position of before. For
			// example, with [A, B] and before = B, pasting X and then Y gives [A, X, B] and then
			// [A, X, Y, B], which keeps the pasted order.
			if (!duplicate) FlowOperations.insertInstruction(job, p,
					(before == null ? job.getInstructions().size() : job.getInstructions().indexOf(before)));
		}
		
		// The caret goes to the first pasted patch's visualizer when one is found, so it does not
		// move if nothing was pasted.
		JSTextVisualizer newVis = document.findVisualizer(first);
		if (newVis != null)
		{
			int origPos = document.getCaretPosition();
			newVis.startEditing(newVis);
			document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
			if (newVis instanceof JSTextModule && document.isUnfoldInserted())
				((JSTextModule)newVis).selectAndExpand(false);
		}
		
		JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
	}
	
	/**
	 * Pastes patch lists before the given instruction (or at the end).
	 * @param pasted 
	 * @param before 
	 */
	public void pastePatchLists(List<JobPatchList> pasted, JobInstruction before)
	{
		// Patch lists are pasted without any level or duplicate check; each one goes before
		// before, or at the end if before is null.
		JobPatchList first = pasted.get(0);
		for (JobPatchList p : pasted)
		{
			FlowOperations.insertInstruction(job, p,
					(before == null ? job.getInstructions().size() : job.getInstructions().indexOf(before)));
		}
		
		JSTextVisualizer newVis = document.findVisualizer(first);
		if (newVis != null)
		{
			int origPos = document.getCaretPosition();
			newVis.startEditing(newVis);
			document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
			if (newVis instanceof JSTextModule && document.isUnfoldInserted())
				((JSTextModule)newVis).selectAndExpand(false);
		}
		
		JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
	}
	

	/**
	 * Pastes geo modules before the given instruction (or at the end).
	 * @param pasted
	 * @param before
	 */
	public void pasteGeoMods(List<JobGeoMod> pasted, JobInstruction before)
	{
		// Geo modules are inserted one by one before before, or appended if before is null, with
		// no level or duplicate check.
		JobGeoMod first = pasted.get(0);
		for (JobGeoMod p : pasted)
		{
			FlowOperations.insertInstruction(job, p,
					(before == null ? job.getInstructions().size() : job.getInstructions().indexOf(before)));
		}

		JSTextVisualizer newVis = document.findVisualizer(first);
		if (newVis != null)
		{
			int origPos = document.getCaretPosition();
			newVis.startEditing(newVis);
			document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
			if (newVis instanceof JSTextModule && document.isUnfoldInserted())
				((JSTextModule)newVis).selectAndExpand(false);
		}

		JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
	}

	/**
	 * Pastes geo libraries before the given instruction (or at the end).
	 * @param pasted
	 * @param before
	 */
	public void pasteGeoLibs(List<JobGeoLib> pasted, JobInstruction before)
	{
		// Geo libraries follow the same insertion rules as geo modules: pasted order kept, before
		// or at the end.
		JobGeoLib first = pasted.get(0);
		for (JobGeoLib p : pasted)
		{
			FlowOperations.insertInstruction(job, p,
					(before == null ? job.getInstructions().size() : job.getInstructions().indexOf(before)));
		}

		JSTextVisualizer newVis = document.findVisualizer(first);
		if (newVis != null)
		{
			int origPos = document.getCaretPosition();
			newVis.startEditing(newVis);
			document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
			if (newVis instanceof JSTextModule && document.isUnfoldInserted())
				((JSTextModule)newVis).selectAndExpand(false);
		}

		JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
	}
	
	/**
	 * Pastes read instructions before the given instruction (or at the end).
	 * @param pasted 
	 * @param before 
	 */
	public void pasteReadInstructions(List<JobREADInstruction> pasted, JobInstruction before)
	{
		// Read instructions are inserted in pasted order with no checks; the caret then goes to
		// the first one.
		for (JobREADInstruction p : pasted)
		{
			FlowOperations.insertInstruction(job, p,
					(before == null ? job.getInstructions().size() : job.getInstructions().indexOf(before)));
		}
		
		JSTextVisualizer newVis = document.findVisualizer(pasted.get(0));
		if (newVis != null)
		{
			int origPos = document.getCaretPosition();
			newVis.startEditing(newVis);
			document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
			if (newVis instanceof JSTextModule && document.isUnfoldInserted())
				((JSTextModule)newVis).selectAndExpand(false);
		}
		
		JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
	}
		
	@Override
	@SuppressWarnings("unchecked")
	public void doPaste(Transferable t)
	{
		try
		{
			// Flavours are tested in a fixed order and only the first supported one is pasted,
			// even if the transferable offers several.
			if (t.isDataFlavorSupported(TransferableJobModuleList.JobModuleListFlavor))
			{
				List<JobModule> pasted = (ArrayList<JobModule>)
						t.getTransferData(TransferableJobModuleList.JobModuleListFlavor);
				// A module list is pasted only if its first element is a defined library; any
				// other module list is ignored.
				if (pasted.get(0) instanceof JobDefinedLibrary) pasteLibris(pasted, null);
			}
			else if (t.isDataFlavorSupported(TransferableJobPatchList.JobPatchListFlavor))
			{
				List<JobPatch> pasted = (ArrayList<JobPatch>)
						t.getTransferData(TransferableJobPatchList.JobPatchListFlavor);
				pastePatches(pasted, null);
			}
			else if (t.isDataFlavorSupported(TransferableJobPatchListList.JobPatchListListFlavor))
			{
				List<JobPatchList> pasted = (ArrayList<JobPatchList>)
						t.getTransferData(TransferableJobPatchListList.JobPatchListListFlavor);
				pastePatchLists(pasted, null);
			}
			else if (t.isDataFlavorSupported(TransferableJobGeoModList.JobGeoModListFlavor))
			{
				List<JobGeoMod> pasted = (ArrayList<JobGeoMod>)
						t.getTransferData(TransferableJobGeoModList.JobGeoModListFlavor);
				pasteGeoMods(pasted, null);
			}
			else if (t.isDataFlavorSupported(TransferableJobGeoLibList.JobGeoLibListFlavor))
			{
				List<JobGeoLib> pasted = (ArrayList<JobGeoLib>)
						t.getTransferData(TransferableJobGeoLibList.JobGeoLibListFlavor);
				pasteGeoLibs(pasted, null);
			}
			else if (t.isDataFlavorSupported(TransferableJobREADInstructionList.JobREADInstructionListFlavor))
			{
				List<JobREADInstruction> pasted = (ArrayList<JobREADInstruction>)
						t.getTransferData(TransferableJobREADInstructionList.JobREADInstructionListFlavor);
				pasteReadInstructions(pasted, null);
			}
			else if (t.isDataFlavorSupported(TransferableJobCommentLineList.JobCommentLineListFlavor))
			{
				List<String> pasted = (ArrayList<String>)
						t.getTransferData(TransferableJobCommentLineList.JobCommentLineListFlavor);
				// Comment lines and comment boxes are handed to the job element, with a null
				// target as in the other paste paths here.
				document.getJobElement().pasteCommentLines(pasted, null);
			}
			else if (t.isDataFlavorSupported(TransferableJobCommentList.JobCommentListFlavor))
			{
				List<JobCommentBox> pasted = (ArrayList<JobCommentBox>)
						t.getTransferData(TransferableJobCommentList.JobCommentListFlavor);
				document.getJobElement().pasteComments(pasted, null);
			}
		}
		catch (UnsupportedFlavorException | IOException fe)
		{
			// A flavour or I/O failure is only printed; nothing is pasted and no undo step is
			// committed.
			System.err.println(fe.getMessage());
			fe.printStackTrace();
		}
	}
	
	/**
	 * Returns the JobObject this element corresponds to.
	 * @return
	 */
	@Override
	public JobObject getJobObject()
	{
		return job;
	}

	/**
	 * Returns previous to the JobObject this element corresponds to (always 'null').
	 * @return
	 */
	@Override
	public JobObject getPreviousJobObject()
	{
		// The whole instruction block has no sibling job objects, so both neighbour lookups return
		// null.
		return null;
	}

	/**
	 * Returns next to the JobObject this element corresponds to (always 'null').
	 * @return
	 */
	@Override
	public JobObject getNextJobObject()
	{
		return null;
	}
	
	@Override
	public void setLock(boolean locked)
	{
		lock = locked;
	}
		
	/**
	 * Updates this document when the underlying JobObject notify about new / removed JobInstructions. 
	 * @param event
	 */
	@Override
	public void update(JobEvent event)
	{
		// While locked, the view is not rebuilt for job changes.
		if (lock) return;
		
		switch (event.getType())
		{
			case Instruction_Removed:
			{
				// For removals the event data is the removed instruction itself; for additions it
				// is the new instruction's index.
				JobInstruction removed = (JobInstruction)event.getData();
				if (removed instanceof JobModule)
				{
					// Before the view is refreshed, a removed module's unfolded state is recorded
					// under its index, name and job, so it can be restored if the module comes
					// back.
					JSTextVisualizer vis = document.findVisualizer(removed);
					if (vis != null)
					{
						JSTextModule mod = (JSTextModule)vis;
						document.getJobElement().recordExpandedFlagByContext(
								mod.getModuleIndex(), ((JobModule)removed).getName(), job, mod.isUnfolded());
					}
				}
				// The job element is refreshed for every removal, including those that are not
				// modules.
				document.getJobElement().refresh();
				break;
			}
			case Instruction_Added:
			{
				// The refresh runs first so that findVisualizer can find a visualizer for the
				// newly added instruction.
				document.getJobElement().refresh();
				int index = (Integer)event.getData();
				JobInstruction added = job.getInstructions().get(index);
				// An added module is expanded again only if a state recorded for the same index,
				// name and job says it was unfolded.
				if (added instanceof JobModule && document.getJobElement().wasInstrExpanded(
						index, ((JobModule)added).getName(), job))
				{
					JSTextVisualizer vis = document.findVisualizer(added);
					if (vis != null) ((JSTextModule)vis).setExpanded(true);
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public JSTextVisualizer assignFocus()
	{
		// The block itself never takes focus; deleteInstruction asks a child visualizer instead.
		return null;
	}
	
	@Override
	protected void kill()
	{
		super.kill();
		// The block is unregistered after the base cleanup, so the job stops sending it events.
		job.removeVisualizer(this);
	}
	
	/**
	 * A lib chooser placed in an empty module / instructions block.
	 */
	private class LibriChooser extends JSModuleChooser implements JSAutoCompleteListener
	{
		/**
		 * @param hint
		 */
		public LibriChooser(JSHint hint)
		{
			super(hint, JSTextInstructions.this);
		}

		@Override
		public Color getColour()
		{
			return document.getColour(JSTextColour.InsertHintColour);
		}

		@Override
		public void choose(char c)
		{
			try
			{
				// The popup opens at x 0, at the caret's vertical position, with the typed
				// character as its starting text.
				Rectangle menuPos = document.getTextComponent().modelToView(document.getCaretPosition());
				document.getJobElement().getLibriPopup().display(this, document.getTextComponent(),
						0, menuPos.y, "", Character.toString(c), null, -1);
			}
			catch (BadLocationException ble)
			{
				ble.printStackTrace();
			}
		}

		@Override
		public void selectionMade(JSAutoCompleteChoice selection, Enum code, Object data)
		{
			try
			{
				// Create libri
				DtOption opt = null;
				// An option choice supplies both the option and its module; any other choice is
				// looked up by name in the job's dictionary.
				DtModule spec;
				if (selection instanceof JSModuleOptionChoice)
				{
					opt = ((JSModuleOptionChoice)selection).getOption();
					spec = opt.getModule();
				}
				else spec = job.getDict().getModule(selection.getName());

				// An unknown name inserts nothing.
				if (spec == null) return;
				JobModule module = JobModule.create(spec, null, true);
				// Modules that are not defined libraries are inserted only if their spec allows
				// use outside a loop; otherwise the choice is dropped.
				if (!(module instanceof JobDefinedLibrary) && !spec.canOutOfLoop()) return;

				if (module instanceof JobDefinedLibrary)
				{
					JobDefinedLibrary libri = (JobDefinedLibrary)module;
					// A library gets the next free number for its type from the job before it is
					// inserted.
					libri.setNumber(job.getNewLibraryNumber(libri.getType()));
				}

				FlowOperations.insertInstruction(job, module, job.getInstructions().size());
				// The option is applied only after the module has been inserted into the job.
				if (opt != null) module.setDtOption(opt);
				JSTextVisualizer newVis = document.findVisualizer(module);
				if (newVis != null)
				{
					int origPos = document.getCaretPosition();
					newVis.startEditing(newVis);
					document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
					if (newVis instanceof JSTextModule && document.isUnfoldInserted())
						((JSTextModule)newVis).selectAndExpand(false);
				}

				JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
			}
			catch (JobException je)
			{
				je.printStackTrace();
			}
		}
	}

	/**
	 * A patch chooser placed in an empty module / instructions block.
	 */
	private class PatchChooser extends JSModuleChooser implements JSAutoCompleteListener, JSBrowser
	{
		/**
		 * @param hint
		 */
		public PatchChooser(JSHint hint)
		{
			super(hint, JSTextInstructions.this);
			hint.setBrowser(this);
		}

		@Override
		public Color getColour()
		{
			return document.getColour(JSTextColour.InsertHintColour);
		}

		@Override
		public void choose(char c)
		{
			try
			{
				Rectangle menuPos = document.getTextComponent().modelToView(document.getCaretPosition());
				document.getJobElement().getPatchPopup().display(this, document.getTextComponent(),
						0, menuPos.y, "", Character.toString(c), null, -1);
			}
			catch (BadLocationException ble)
			{
				ble.printStackTrace();
			}
		}

		@Override
		public void selectionMade(JSAutoCompleteChoice selection, Enum code, Object data)
		{
			// Null selections, comment entries and jobs whose dictionary is not a patched
			// dictionary are all ignored.
			if (selection == null) return;
			if (selection.isComment()) return;
			if (!(job.getDict() instanceof DtPatchedDictionary)) return;

			String patchName = selection.toString();
			DtPatchedDictionary dict = (DtPatchedDictionary)job.getDict();
			DtPatch dtPatch = dict.getPossiblePatch(patchName);
			// A patch is flagged as patched only when the dictionary's default patches do not
			// include it.
			boolean patched = !job.getDict().getDefaultPatches().contains(dtPatch);
			JobPatch patch = new JobPatch(job.getDict(), dtPatch, patched);
			FlowOperations.insertInstruction(job, patch, job.getInstructions().size());
			JSTextVisualizer newVis = document.findVisualizer(patch);
			if (newVis != null)
			{
				int origPos = document.getCaretPosition();
				newVis.startEditing(newVis);
				document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
				if (newVis instanceof JSTextModule && document.isUnfoldInserted())
					((JSTextModule)newVis).selectAndExpand(false);
			}

			JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
		}

		@Override
		public void browse()
		{
			// A cancelled file dialog inserts nothing.
			File selection = JSPatchSelector.select(document.getTextComponent());
			if (selection == null) return;

			String path = selection.getParent();
			String name = selection.getName();
			DtPatch dtPatch = null;

			if (job.getDict() instanceof DtPatchedDictionary)
			{
				DtPatchedDictionary dict = (DtPatchedDictionary)job.getDict();
				// If the chosen file matches a patch the dictionary knows, that dictionary patch
				// is used and the file path is dropped.
				dtPatch = dict.getPossiblePatch(selection);
				if (dtPatch != null) path = null;
			}

			JobPatch patch;
			if (dtPatch == null)
			{
				// Any other file becomes a new patch flagged as patched, holding the file's parent
				// directory and name.
				patch = new JobPatch(job.getDict(), true);
				patch.setPathAndName(path, name);
			}
			else
			{
				boolean patched = !job.getDict().getDefaultPatches().contains(dtPatch);
				patch = new JobPatch(job.getDict(), dtPatch, patched);
			}
			FlowOperations.insertInstruction(job, patch, job.getInstructions().size());
			JSTextVisualizer newVis = document.findVisualizer(patch);
			if (newVis != null)
			{
				int origPos = document.getCaretPosition();
				newVis.startEditing(newVis);
				document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
				if (newVis instanceof JSTextModule && document.isUnfoldInserted())
					((JSTextModule)newVis).selectAndExpand(false);
			}

			JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
		}
	}

	/**
	 * A patch list chooser placed in an empty module / instructions block.
	 */
	private class PatchListChooser extends JSChooser implements JSBrowser, JSDefaulter
	{
		/**
		 * @param hint
		 */
		public PatchListChooser(JSHint hint)
		{
			super(hint, JSTextInstructions.this);
			hint.setBrowser(this);
			hint.setDefaulter(this);
		}

		@Override
		public Color getColour()
		{
			return document.getColour(JSTextColour.InsertHintColour);
		}

		@Override
		public boolean accepts(char key) { return false; }

		@Override
		public void choose(char c) { }

		@Override
		public void browse()
		{
			File selection = JSPatchListSelector.select(document.getTextComponent());
			if (selection == null) return;

			String path = selection.getAbsolutePath();

			File patchListFile = new File(path);
			// A file that is missing or unreadable is silently ignored.
			if (!patchListFile.exists() || !patchListFile.canRead()) return;

			JobPatchList plist = new JobPatchList(job.getDict(), path);
			FlowOperations.insertInstruction(job, plist, job.getInstructions().size());
			JSTextVisualizer newVis = document.findVisualizer(plist);
			if (newVis != null)
			{
				int origPos = document.getCaretPosition();
				newVis.startEditing(newVis);
				document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
			}

			JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
		}

		@Override
		public void defau1t()
		{
			GVTPatchList gvtPatchList = new GVTPatchList();

			// The default path comes from GVTPatchList; a null path or an unreadable file inserts
			// nothing.
			String path = gvtPatchList.getGVTPatchListFilePath();
			if (path == null) return;

			File patchListFile = new File(path);
			if (!patchListFile.exists() || !patchListFile.canRead()) return;

			JobPatchList plist = new JobPatchList(job.getDict(), path);
			FlowOperations.insertInstruction(job, plist, job.getInstructions().size());
			JSTextVisualizer newVis = document.findVisualizer(plist);
			if (newVis != null)
			{
				int origPos = document.getCaretPosition();
				newVis.startEditing(newVis);
				document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
			}

			JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
		}

	}

	/**
	 * This hint inserts a geo module from a file chosen in the geo module selector; typed keys are
	 * refused.
	 */
	private class GeoModChooser extends JSChooser implements JSBrowser
	{
		/**
		 * @param hint
		 */
		public GeoModChooser(JSHint hint)
		{
			super(hint, JSTextInstructions.this);
			hint.setBrowser(this);
		}

		@Override
		public Color getColour()
		{
			return document.getColour(JSTextColour.InsertHintColour);
		}

		@Override
		public boolean accepts(char key) { return false; }

		@Override
		public void choose(char c) { }

		@Override
		public void browse()
		{
			File selection = JSGeoModSelector.select(document.getTextComponent());
			if (selection == null) return;

			String path = selection.getAbsolutePath();

			File patchListFile = new File(path);
			// The chosen path must exist and be readable, otherwise nothing is inserted.
			if (!patchListFile.exists() || !patchListFile.canRead()) return;

			JobGeoMod plist = new JobGeoMod(job, job.getDict(), path);
			FlowOperations.insertInstruction(job, plist, job.getInstructions().size());
			JSTextVisualizer newVis = document.findVisualizer(plist);
			if (newVis != null)
			{
				int origPos = document.getCaretPosition();
				newVis.startEditing(newVis);
				document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
			}

			JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
		}
	}

	/**
	 * This hint inserts a geo library from a file chosen in the geo library selector; typed keys
	 * are refused.
	 */
	private class GeoLibChooser extends JSChooser implements JSBrowser
	{
		/**
		 * @param hint
		 */
		public GeoLibChooser(JSHint hint)
		{
			super(hint, JSTextInstructions.this);
			hint.setBrowser(this);
		}

		@Override
		public Color getColour()
		{
			return document.getColour(JSTextColour.InsertHintColour);
		}

		@Override
		public boolean accepts(char key) { return false; }

		@Override
		public void choose(char c) { }

		@Override
		public void browse()
		{
			File selection = JSGeoLibSelector.select(document.getTextComponent());
			if (selection == null) return;

			String path = selection.getAbsolutePath();

			File patchListFile = new File(path);
			// A missing or unreadable file leaves the job unchanged.
			if (!patchListFile.exists() || !patchListFile.canRead()) return;

			JobGeoLib plist = new JobGeoLib(job, job.getDict(), path);
			FlowOperations.insertInstruction(job, plist, job.getInstructions().size());
			JSTextVisualizer newVis = document.findVisualizer(plist);
			if (newVis != null)
			{
				int origPos = document.getCaretPosition();
				newVis.startEditing(newVis);
				document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
			}

			JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
		}
	}

	/**
	 * Selector for reading instructions to insert.
	 */
	private class ReadCreator extends JSChooser implements JSBrowser
	{
		/**
		 * @param hint
		 */
		public ReadCreator(JSHint hint)
		{
			super(hint, JSTextInstructions.this);
			hint.setBrowser(this);
		}

		@Override
		public Color getColour()
		{
			return document.getColour(JSTextColour.InsertHintColour);
		}

		@Override
		public boolean accepts(char key)
		{
			// Any character that is not an ISO control character starts a new read instruction.
			return !Character.isISOControl(key);
		}

		@Override
		public void choose(char c)
		{
			int origPos = document.getCaretPosition();
			JobREADInstruction instr = new JobREADInstruction();
			// The typed character becomes the whole initial path of the new read instruction.
			instr.setPath(String.valueOf(c));

			FlowOperations.insertInstruction(job, instr, job.getInstructions().size());
			JSTextVisualizer vis = document.findVisualizer(instr);
			if (vis != null)
			{
				// Rather than starting an edit, the caret is placed six characters past the new
				// visualizer's start, and the move is recorded for undo.
				int newPos = vis.getStartOffset() + 6;
				document.setCaretPosition(newPos, false);
				document.noteUndoableCaretMove(origPos, newPos);
			}

			JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
		}

		@Override
		public void browse()
		{
			// Browsing uses the patch list file selector; the chosen file must exist and be
			// readable before a read instruction with its absolute path is appended.
			File selection = JSPatchListSelector.select(document.getTextComponent());
			if (selection == null) return;

			String path = selection.getAbsolutePath();

			File readFile = new File(path);
			if (!readFile.exists() || !readFile.canRead()) return;

			JobREADInstruction instr = new JobREADInstruction();
			instr.setPath(path);

			FlowOperations.insertInstruction(job, instr, job.getInstructions().size());
			JSTextVisualizer newVis = document.findVisualizer(instr);
			if (newVis != null)
			{
				int origPos = document.getCaretPosition();
				newVis.startEditing(newVis);
				document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
			}

			JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
		}
	}

	/**
	 * Puts a message instead of a choose hint.
	 */
	private class DummyChooser extends JSModuleChooser
	{
		/**
		 * @param hint
		 */
		public DummyChooser(JSHint hint)
		{
			super(hint, JSTextInstructions.this);
		}

		@Override
		public Color getColour()
		{
			return document.getColour(JSTextColour.ErrorHighlightColour);
		}

		@Override
		public void choose(char c) { }
	}
}
