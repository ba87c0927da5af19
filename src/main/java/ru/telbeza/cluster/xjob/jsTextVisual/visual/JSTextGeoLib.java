/*
 * Shows one GEOLIB instruction of a job as a row of text elements: its anchored comments, a
 * coloured GEOLIB keyword, an editable path and a browse button, ending in a newline. The
 * visualizer registers with both the job and the instruction, so job events can rebuild, reselect
 * or recheck the row. A rebuild destroys every child and then calls buildElements again. Editing
 * runs through startEditing and stopEditing, which underline the keyword for the length of the
 * path's edit session. The inner chooser classes fill an insertion gap, and most of them insert a
 * new instruction next to this one, move the caret to it and commit an undo step.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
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
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobPatch;
import ru.dorroria.xjob.job.JobPatchList;
import ru.dorroria.xjob.job.JobREADInstruction;
import ru.dorroria.xjob.job.JobVisualizer;
import ru.dorroria.xjob.job.reconstruction.FlowOperations;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.main.GVTPatchList;
import ru.telbeza.cluster.xjob.jsTextVisual.JSTextJobViewFactory;
import ru.telbeza.cluster.xjob.jsTextVisual.dialogs.JSGeoLibSelector;
import ru.telbeza.cluster.xjob.jsTextVisual.dialogs.JSGeoModSelector;
import ru.telbeza.cluster.xjob.jsTextVisual.dialogs.JSPatchListSelector;
import ru.telbeza.cluster.xjob.jsTextVisual.dialogs.JSPatchSelector;
import ru.telbeza.cluster.xjob.jsTextVisual.margin.JSInformationProvider;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSAutoCompleteChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSAutoCompleteListener;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSChooser;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSHint;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSModuleChooser;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSModuleOptionChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;
import ru.telbeza.utils.Translator;

public class JSTextGeoLib extends JSTextVisualizer implements JobVisualizer, JSJobReflecter, JSInformationProvider {

    /**
     * The instruction shown here; also passed as the position argument to the parent's paste,
     * delete and swap calls and as the context of every chooser.
     */
    private final JobGeoLib        jPList;
	/**
	 * Job captured at construction, so kill deregisters from the same job the constructor
	 * registered with.
	 */
	private final Job job;

	/**
	 * Keyword element; its selected state follows the instruction's selection and its underline
	 * marks an active path edit.
	 */
	private JSTextVisualizer title;

	/**
	 * Path element; it is a tab stop and holds the error messages that checkViolation sets and
	 * getMessage reads.
	 */
	private JSTextGeoLibPath value;

	/**
	 * First comment anchored to this instruction, or null; refresh uses it, or else the path, to
	 * find this row's tab position.
	 */
	private JSTextVisualizer firstComment;


    /**
     * Builds the row at once, so the parent must already be part of a document; checkViolation
     * runs last because it needs the path element.
     */
    public JSTextGeoLib(JSTextVisualizer parent, JobGeoLib plist) {
		super(parent);

        this.jPList = plist;
		this.job = plist.getJob();

        jPList.getJob().addVisualizer(this);
		jPList.addVisualizer(this);

		// The child list must exist before buildElements, since each element created there is
		// given this visualizer as its parent.
		children = new ArrayList<>();
		setOwnStyle(null, null, null);
		buildElements();
		checkViolation();
	}


	/**
	 * Creation order is document order: comments first so they sit above the line, then keyword,
	 * space, path, space, browse button, newline. Only the first anchored comment is kept in a
	 * field.
	 */
	public void buildElements() {

        firstComment = null;
		boolean first = true;
		for (JobCommentBox comment : jPList.getJob().getComments()) {
			if (comment.getAnchor() == jPList) {
				JSTextComment c = new JSTextComment(this, comment, jPList.getJob());
				if (first) {
					firstComment = c;
					first = false;
				}
			}
		}
		// A focus shift of 0 makes the keyword keep focus itself (see
		// GeoLibDeclaration.assignFocus).
		title = new GeoLibDeclaration(this, "GEOLIB", 0);
		title.setSelected(jPList.isSelected());
		new JSTextSyntax(this, -1, " ");
		value = new JSTextGeoLibPath(this, jPList);
		document.markAsTabbable(value);
		new JSTextSyntax(this, 0, " ");
        new JSTextBrowseButton(this, value);
		new JSTextSyntax(this, -1, "\n");
	}

	/**
	 * The job listener is locked so that events raised while the row is torn down and rebuilt do
	 * not re-enter update. The tab position is read before destruction and handed to the document,
	 * so the rebuilt path is registered in the same tab slot; the insert position is restored
	 * afterwards so later tab stops are placed normally.
	 */
	public void refresh() {
		getJobDocument().lockJobListener(this);
		int tabPos = document.findTabbable(firstComment != null ? firstComment : value);
		// Each destroy must remove the element from this visualizer, otherwise this loop never
		// ends.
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
		jPList.removeVisualizer(this);
	}

	@Override
	public void setSelected(boolean s) {
		title.setSelected(s);
		title.paint(true);
	}

	@Override
	public boolean startEditing(JSTextVisualizer newVis) {
		JSTextVisualizer current = document.getActiveVisualizer();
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

	/**
	 * Old errors and highlight are cleared first so messages never pile up across checks; the only
	 * test is whether the instruction reports itself correct, and a failure marks the whole path
	 * span.
	 */
	public void checkViolation() {

		value.clearErrors();

		removeErrorHighlight();

		if (!jPList.isCorrect()) {
			value.addError(Translator.translateJobEditor("FILE_DOES_NOT_EXISTS"));
			addErrorHighlight(value.getStartOffset(), value.getEndOffset());
		}

		paint(true);
	}

	@Override
	public void mouseSelect(boolean ctrl) {
		if (ctrl || !document.getJobElement().isOnlySelected(jPList)) {
			document.getJobElement().selectInstruction(jPList, !ctrl || !jPList.isSelected(), !ctrl, true);
			document.setCaretPosition(title.getStartOffset(), false);
		}
	}

    /**
     * Each paste method hands the pasted items to the parent with this instruction as the
     * position; when the parent is not a JSTextInstructions the paste is silently dropped.
     */
    public void pastePatches(ArrayList<JobPatch> pasted) {
		if (parent instanceof JSTextInstructions) {
			((JSTextInstructions)parent).pastePatches(pasted, jPList);
		}
    }
    public void pastePatchLists(ArrayList<JobPatchList> pasted) {
		if (parent instanceof JSTextInstructions) {
			((JSTextInstructions)parent).pastePatchLists(pasted, jPList);
		}
    }

	public void pasteGeoMods(ArrayList<JobGeoMod> pasted) {
		if (parent instanceof JSTextInstructions) {
			((JSTextInstructions)parent).pasteGeoMods(pasted, jPList);
		}
	}

	public void pasteGeoLibs(ArrayList<JobGeoLib> pasted) {
		if (parent instanceof JSTextInstructions) {
			((JSTextInstructions)parent).pasteGeoLibs(pasted, jPList);
		}
	}

	public void pasteReadInstructions(ArrayList<JobREADInstruction> pasted) {
		if (parent instanceof JSTextInstructions) {
			((JSTextInstructions)parent).pasteReadInstructions(pasted, jPList);
		}
	}

    /**
     * Delete and swap are likewise forwarded to the parent and do nothing under any other parent
     * type.
     */
    public void delete() {
		if (parent instanceof JSTextInstructions) {
			((JSTextInstructions)parent).deleteInstruction(jPList);
		}
    }
    public void swap(boolean forwards) {
		if (parent instanceof JSTextInstructions) {
			((JSTextInstructions)parent).swapInstruction(jPList, forwards, false);
		}
    }

    /**
     * Offers one chooser per kind of new element; each chooser keeps the before flag so it inserts
     * at this instruction's index or the one after it. The gap goes in as the first child when
     * before is set, otherwise after the last child, and the caret moves into it so typing or
     * browsing reaches the choosers.
     */
    public void insert(boolean before) {

		ArrayList<JSChooser> choosers = new ArrayList<JSChooser>();

		choosers.add(new GeoModChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_GEOMOD"), null), jPList, before));
		choosers.add(new GeoLibChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_GEOLIB"), null), jPList, before));
		choosers.add(new PatchChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_PATCH"), null), jPList, before));
		choosers.add(new PatchListChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_PATCH_LIST"), null), jPList, before));
		choosers.add(new GeoModChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_GEOMOD"), null), jPList, before));
		choosers.add(new LibriChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_LIBRI_OUT"), null), jPList, before));
		choosers.add(new ReadCreator(new JSHint(Translator.translateJobEditor("HINT_NEW_READ"), null), jPList, before));
		choosers.add(new CommentCreator(new JSHint(Translator.translateJobEditor("HINT_NEW_COMMENT"), null)));
        JSTextGap insertGap = new JSTextGap(this,before? 0 : getElementCount(), "\n", choosers, true);

		insertGap.paint(true);
		document.setCaretPosition(insertGap.getStartOffset(), false);
    }


	@Override
	public void update(JobEvent event) {
		switch (event.getType()) {
		
		case GeoLib_Content_Changed:
			getJobDocument().lockJobListener(this);
			while (getElementCount() > 0) {
				getElement(0).destroy();
			}
			buildElements();
			SwingUtilities.invokeLater(this::checkViolation);
			paint(true);
			getJobDocument().unlockJobListener(this);
			break;

		case Modules_Selected:
			title.setSelected(jPList.isSelected());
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
		return jPList;
	}
    @Override
    public JobObject getPreviousJobObject() {
		Job job = jPList.getJob();
        int index = job.getInstructions().indexOf(jPList);
        return index > 0? job.getInstructions().get(index - 1) : job;
    }
    @Override
    public JobObject getNextJobObject() {
		Job job = jPList.getJob();
		List<JobInstruction> instructions = job.getInstructions();
		int index = instructions.indexOf(jPList);
        if (index < instructions.size() - 1)
			return instructions.get(index + 1);
		return job.getLoops().size() > 0? job.getLoops().get(0) : job;
	}

    @Override
	public void moveToStart() {
		document.setCaretPosition(title.getStartOffset(), false);
    }
    @Override
	public void moveToEnd() {
		JSTextEndMarker end = new JSTextEndMarker(this, getElementCount(), getJobObject(), getNextJobObject(), "</PLIST>");
		document.setCaretPosition(end.getStartOffset(), false);
    }


	@Override
	public boolean hasError() {
		return !jPList.isCorrect();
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
		// Returns the first message stored on the path by checkViolation.
		return value.findError(0);
	}


	 
	/**
	 * Keyword element that can pass focus to a neighbour: a negative shift focuses the character
	 * element just before it, a positive shift the one after its end, and zero or a missing
	 * neighbour keeps the default focus.
	 */
	private static class GeoLibDeclaration extends JSTextDeclaration {
		 
		int focusShift;

		GeoLibDeclaration(JSTextVisualizer parent, String content, int focusShift) {
			super(parent, content);
			this.focusShift = focusShift;
			setOwnStyle(document.getColour(JSTextColour.GeoModInstructionColour), null, null);
		}
    
		@Override
		public JSTextVisualizer assignFocus() {
			JSTextVisualizer vis = null;
			if (focusShift < 0) {
				vis = document.getJobElement().getCharacterElement(getStartOffset() - 1);
			} else if (focusShift > 0) {
				vis = document.getJobElement().getCharacterElement(getEndOffset() + 1);
			}
			return vis == null? super.assignFocus() : vis.assignFocus();
		}
    
	}



	/**
	 * The typed character opens the patch popup at the caret's height, with the character as the
	 * initial filter; a choice or a browsed file becomes a new patch instruction.
	 */
	private class PatchChooser extends JSModuleChooser implements JSAutoCompleteListener, JSBrowser {

		private final JobGeoLib context;
		private final boolean before;

		public PatchChooser(JSHint hint, JobGeoLib context, boolean before) {
			super(hint, JSTextGeoLib.this);
			hint.setBrowser(this);
			this.context = context;
			this.before = before;
		}

		@Override
		public Color getColour() {
			return document.getColour(JSTextColour.InsertHintColour);
		}

		@Override
		public void choose(char c) {
			try {
				// modelToView gives the caret rectangle, whose y places the popup next to the
				// current line; on a bad offset nothing is shown.
				Rectangle menuPos = document.getTextComponent().modelToView(document.getCaretPosition());
				document.getJobElement().getPatchPopup().display(this, document.getTextComponent(), 0, menuPos.y, "", Character.toString(c), null, -1);
			} catch (BadLocationException ble) {
				ble.printStackTrace();
			}
		}

		@Override
		public void selectionMade(JSAutoCompleteChoice selection, Enum code, Object data) {

			Job job = JSTextGeoLib.this.jPList.getJob();
			// Nothing is inserted for a cancelled choice, a comment choice, or a dictionary
			// without patch support.
			if (selection == null) {
				return;
			}
			if (selection.isComment()) {
				return;
			}
			if (!(job.getDict() instanceof DtPatchedDictionary)) {
				return;
			}
			String patchName = selection.toString();
			DtPatchedDictionary dict = (DtPatchedDictionary) job.getDict();
			DtPatch dtPatch = dict.getPossiblePatch(patchName);
			// The patch counts as patched only when the dictionary's default patches do not
			// include it.
			boolean patched = !job.getDict().getDefaultPatches().contains(dtPatch);
			JobPatch patch = new JobPatch(job.getDict(), dtPatch, patched);
			// Example: with this instruction at index 2, before inserts at 2 and pushes it down,
			// after inserts at 3.
			int idx = job.getInstructions().indexOf(context);
			FlowOperations.insertInstruction(job, patch, before ? idx : idx + 1);
			// When no visualizer is found for the new patch, the caret stays put and only the
			// commit runs.
			JSTextVisualizer newVis = document.findVisualizer(patch);
			if (newVis != null) {
				int origPos = document.getCaretPosition();
				newVis.startEditing(newVis);
				// The caret jump is recorded as undoable before the commit, so it belongs to the
				// same committed step.
				document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
				if (newVis instanceof JSTextModule && document.isUnfoldInserted()) {
					((JSTextModule) newVis).selectAndExpand(false);
				}
			}
			JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
		}

		/**
		 * If the dictionary recognises the chosen file as one of its patches, the path is dropped
		 * and the dictionary patch is used; otherwise a patched instruction is built from the
		 * file's folder and name.
		 */
		@Override
		public void browse() {
			Job job = JSTextGeoLib.this.jPList.getJob();
			File selection = JSPatchSelector.select(document.getTextComponent());
			if (selection == null) {
				return;
			}
			String path = selection.getParent();
			String name = selection.getName();
			DtPatch dtPatch = null;
			if (job.getDict() instanceof DtPatchedDictionary) {
				DtPatchedDictionary dict = (DtPatchedDictionary) job.getDict();
				dtPatch = dict.getPossiblePatch(selection);
				if (dtPatch != null) {
					path = null;
				}
			}
			JobPatch patch;
			if (dtPatch == null) {
				patch = new JobPatch(job.getDict(), true);
				patch.setPathAndName(path, name);
			} else {
				boolean patched = !job.getDict().getDefaultPatches().contains(dtPatch);
				patch = new JobPatch(job.getDict(), dtPatch, patched);
			}
			int idx = job.getInstructions().indexOf(context);
			FlowOperations.insertInstruction(job, patch, before ? idx : idx + 1);
			JSTextVisualizer newVis = document.findVisualizer(patch);
			if (newVis != null) {
				int origPos = document.getCaretPosition();
				newVis.startEditing(newVis);
				document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
				if (newVis instanceof JSTextModule && document.isUnfoldInserted()) {
					((JSTextModule) newVis).selectAndExpand(false);
				}
			}
			JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
		}
	}

	/**
	 * Accepts no keys, so a new GEOMOD can only come from browse. The chosen file must exist and
	 * be readable, or nothing is inserted.
	 */
	private class GeoModChooser extends JSChooser implements JSBrowser {

		JobGeoLib context;
		boolean before;

		public GeoModChooser(JSHint hint, JobGeoLib jobGeoLib, boolean before) {
			super(hint, JSTextGeoLib.this);
			context = jobGeoLib;
			this.before = before;
			hint.setBrowser(this);
		}

		@Override
		public Color getColour() {
			return document.getColour(JSTextColour.InsertHintColour);
		}
		@Override
		public boolean accepts(char key) {
			return false;
		}
		@Override
		public void choose(char c) {
			return;
		}

		@Override
		public void browse() {
			File selection = JSGeoModSelector.select(document.getTextComponent());
			if (selection == null) {
				return;
			}
			String path= selection.getAbsolutePath();
			if (path != null) {
				File patchListFile = new File(path);
				if (!patchListFile.exists() || !patchListFile.canRead()) {
					return;
				}
			}
			Job job = JSTextGeoLib.this.jPList.getJob();
			JobGeoMod plist = new JobGeoMod(job, job.getDict(), path);
			int idx = job.getInstructions().indexOf(context);
			FlowOperations.insertInstruction(job, plist, before? idx : idx + 1);
			JSTextVisualizer newVis = document.findVisualizer(plist);
			if (newVis != null) {
				int origPos = document.getCaretPosition();
				newVis.startEditing(newVis);
				document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
			}
			JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
		}
	}

	/**
	 * Same flow as GeoModChooser but inserts a GEOLIB instruction for the chosen, readable file.
	 */
	private class GeoLibChooser extends JSChooser implements JSBrowser {

		JobGeoLib context;
		boolean before;

		public GeoLibChooser(JSHint hint, JobGeoLib context, boolean before) {
			super(hint, JSTextGeoLib.this);
			this.context = context;
			this.before = before;
			hint.setBrowser(this);
		}

		@Override
		public Color getColour() {
			return document.getColour(JSTextColour.InsertHintColour);
		}
		@Override
		public boolean accepts(char key) {
			return false;
		}
		@Override
		public void choose(char c) {
			return;
		}

		@Override
		public void browse() {
			File selection = JSGeoLibSelector.select(document.getTextComponent());
			if (selection == null) {
				return;
			}
			String path= selection.getAbsolutePath();
			if (path != null) {
				File patchListFile = new File(path);
				if (!patchListFile.exists() || !patchListFile.canRead()) {
					return;
				}
			}
			Job job = JSTextGeoLib.this.jPList.getJob();
			JobGeoLib plist = new JobGeoLib(job, job.getDict(), path);
			int idx = job.getInstructions().indexOf(context);
			FlowOperations.insertInstruction(job, plist, before? idx : idx + 1);
			JSTextVisualizer newVis = document.findVisualizer(plist);
			if (newVis != null) {
				int origPos = document.getCaretPosition();
				newVis.startEditing(newVis);
				document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
			}
			JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
		}
	}

	/**
	 * Any non-control key starts a READ instruction whose path begins with that character; browse
	 * instead takes a full readable file path.
	 */
	private class ReadCreator extends JSChooser implements JSBrowser {

		private final JobGeoLib context;
		private final boolean before;

		public ReadCreator(JSHint hint, JobGeoLib context, boolean before) {
			super(hint, JSTextGeoLib.this);
			this.context = context;
			this.before = before;
			hint.setBrowser(this);
		}

		@Override
		public Color getColour() {
			return document.getColour(JSTextColour.InsertHintColour);
		}
		@Override
		public boolean accepts(char key) {
			return !Character.isISOControl(key);
		}
		@Override
		public void choose(char c) {
			Job job = JSTextGeoLib.this.jPList.getJob();
			int origPos = document.getCaretPosition();
			JobREADInstruction instr = new JobREADInstruction();
			instr.setPath(String.valueOf(c));
			int idx = job.getInstructions().indexOf(context);
			FlowOperations.insertInstruction(job, instr, before? idx : idx + 1);
			JSTextVisualizer vis = document.findVisualizer(instr);
			if (vis != null) {
				// The caret goes a fixed six characters into the new element so typing continues
				// inside its path.
				int newPos = vis.getStartOffset() + 6;
				document.setCaretPosition(newPos, false);
				document.noteUndoableCaretMove(origPos, newPos);
			}
			JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
		}
		@Override
		public void browse() {
			Job job = JSTextGeoLib.this.jPList.getJob();
			File selection = JSPatchListSelector.select(document.getTextComponent());
			if (selection == null) {
				return;
			}
			String path= selection.getAbsolutePath();
			if (path != null) {
				File readFile = new File(path);
				if (!readFile.exists() || !readFile.canRead()) {
					return;
				}
			}
			JobREADInstruction instr = new JobREADInstruction();
			instr.setPath(path);
			int idx = job.getInstructions().indexOf(context);
			FlowOperations.insertInstruction(job, instr, before? idx : idx + 1);
			JSTextVisualizer newVis = document.findVisualizer(instr);
			if (newVis != null) {
				int origPos = document.getCaretPosition();
				newVis.startEditing(newVis);
				document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
			}
			JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
		}
	}

	/**
	 * Besides browsing, this chooser is the hint's defaulter: defau1t inserts the patch list path
	 * supplied by GVTPatchList, and returns without change when that path is null or the file is
	 * missing or unreadable.
	 */
	private class PatchListChooser extends JSChooser implements JSBrowser, JSDefaulter {

		JobGeoLib context;
		boolean before;

		public PatchListChooser(JSHint hint, JobGeoLib context, boolean before) {
			super(hint, JSTextGeoLib.this);
			this.context = context;
			this.before = before;
			hint.setBrowser(this);
			hint.setDefaulter(this);
		}

		@Override
		public Color getColour() {
			return document.getColour(JSTextColour.InsertHintColour);
		}
		@Override
		public boolean accepts(char key) {
			return false;
		}
		@Override
		public void choose(char c) {
			return;
		}

		@Override
		public void browse() {
			File selection = JSPatchListSelector.select(document.getTextComponent());
			if (selection == null) {
				return;
			}
			String path= selection.getAbsolutePath();
			if (path != null) {
				File patchListFile = new File(path);
				if (!patchListFile.exists() || !patchListFile.canRead()) {
					return;
				}
			}
			Job job = JSTextGeoLib.this.jPList.getJob();
			JobPatchList plist = new JobPatchList(job.getDict(), path);
			int idx = job.getInstructions().indexOf(context);
			FlowOperations.insertInstruction(job, plist, before? idx : idx + 1);
			JSTextVisualizer newVis = document.findVisualizer(plist);
			if (newVis != null) {
				int origPos = document.getCaretPosition();
				newVis.startEditing(newVis);
				document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
			}
			JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
		}

		@Override
		public void defau1t() {
			GVTPatchList gvtPatchList = new GVTPatchList();
			String path= gvtPatchList.getGVTPatchListFilePath();
			if (path == null) {
				return;
			}
			File patchListFile = new File(path);
			if (!patchListFile.exists() || !patchListFile.canRead()) {
				return;
			}
			Job job = JSTextGeoLib.this.jPList.getJob();
			JobPatchList plist = new JobPatchList(job.getDict(), path);
			int idx = job.getInstructions().indexOf(context);
			FlowOperations.insertInstruction(job, plist, before? idx : idx + 1);
			JSTextVisualizer newVis = document.findVisualizer(plist);
			if (newVis != null) {
				int origPos = document.getCaretPosition();
				newVis.startEditing(newVis);
				document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
			}
			JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
		}
	}

	/**
	 * Typing l or L opens the library popup filtered by LIB; any other character is appended, so
	 * typing 2 gives LIB2.
	 */
	private class LibriChooser extends JSModuleChooser implements JSAutoCompleteListener {

		private final JobInstruction context;
		private final boolean        before;

		public LibriChooser(JSHint hint, JobInstruction context, boolean before) {
			super(hint, JSTextGeoLib.this);
			this.context = context;
			this.before = before;
		}

		@Override
		public Color getColour() { return document.getColour(JSTextColour.InsertHintColour); }

		@Override
		public void choose(char c) {
			try {
				Rectangle menuPos = document.getTextComponent().modelToView(document.getCaretPosition());
				document.getJobElement().getLibriPopup().display(this, document.getTextComponent(), 0, menuPos.y, "", (c=='l' || c=='L')? "LIB" : ("LIB" + c), null, -1);
			} catch (BadLocationException ble) {
				ble.printStackTrace();
			}
		}

		/**
		 * An option choice supplies its module; any other choice is looked up by name. A module
		 * that is not a defined library and cannot stand outside a loop is rejected. Defined
		 * libraries receive the job's next number for their type before insertion, and the option
		 * is applied after it. A JobException is printed and nothing is committed.
		 */
		@Override
		public void selectionMade(JSAutoCompleteChoice selection, Enum index, Object data) {
			try {
				Job job = JSTextGeoLib.this.jPList.getJob();
				DtOption opt = null;
				DtModule spec;
				if (selection instanceof JSModuleOptionChoice) {
					opt = ((JSModuleOptionChoice)selection).getOption();
					spec = opt.getModule();
				} else {
					spec = job.getDict().getModule(selection.getName());
				}
				if (spec == null) {
					return;
				}
				JobModule newLibri = JobModule.create(spec, null, true);
                int idx = job.getInstructions().indexOf(context);

				if (!(newLibri instanceof JobDefinedLibrary) && !spec.canOutOfLoop()) {
					return;
				}
				if (newLibri instanceof JobDefinedLibrary) {
					JobDefinedLibrary libri = ((JobDefinedLibrary) newLibri);
					libri.setNumber(job.getNewLibraryNumber(libri.getType()));
				}
                FlowOperations.insertInstruction(job, newLibri, before? idx : idx + 1);
				if (opt != null) {
					newLibri.setDtOption(opt);
				}
				JSTextVisualizer newVis = document.findVisualizer(newLibri);
				if (newVis != null) {
					int origPos = document.getCaretPosition();
					// Unlike the other choosers, this only moves the caret to the new module
					// instead of starting an edit in it.
					getDocument().setCaretPosition(newVis.getStartOffset(), false);
					document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
					if (newVis instanceof JSTextModule && document.isUnfoldInserted()) {
						((JSTextModule) newVis).selectAndExpand(false);
					}
				}
				JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
			} catch (JobException je) {
				je.printStackTrace();
			}
		}
	}

	/**
	 * Any non-control key starts a comment anchored to this instruction, holding that character.
	 */
	private class CommentCreator extends JSChooser {

		public CommentCreator(JSHint hint) {
			super(hint, JSTextGeoLib.this);
		}

		@Override
		public Color getColour() {
			return document.getColour(JSTextColour.InsertHintColour);
		}
		@Override
		public boolean accepts(char key) {
			return !Character.isISOControl(key);
		}
		@Override
		public void choose(char c) {
			document.getJobElement().addComment(String.valueOf(c), 0, jPList, jPList.getJob());
		}
		@Override
		public void doPaste(Transferable t) {
			if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				try {
					String pasted = t.getTransferData(DataFlavor.stringFlavor).toString();
					document.getJobElement().addComment(pasted, 0, jPList, jPList.getJob());
				} catch (UnsupportedFlavorException fe) {
					return;
				} catch (IOException ie) {
					System.err.println(ie.getMessage());
					ie.printStackTrace();
					return;
				}
			} else {
				super.doPaste(t);
			}
		}
	}

}
