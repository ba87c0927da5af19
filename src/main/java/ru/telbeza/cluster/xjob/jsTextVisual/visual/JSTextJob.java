/*
 * Builds and maintains the text view of a whole job and keeps it in step with the job model. It
 * creates the child visualizers in document order: floating comments, a comment-insertion gap,
 * instructions, the flow chart as loops or threads, a trailing gap, PROCS output and a closing
 * element. Whenever job events change the structure, it destroys and rebuilds them. It listens to
 * caret moves, handing focus to the visualizer under the caret and scrolling it into view. It also
 * listens to job events, holding back structural refreshes while a reparse has set the lock and
 * running a single refresh on Reparse_Complete. Selection, expansion, paste and comment insertion
 * all go through the job, record undoable commands, and commit them to the undo manager.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JOptionPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;

import ru.dorroria.dict.DtChapter;
import ru.dorroria.dict.DtDictionary;
import ru.dorroria.dict.DtModule;
import ru.dorroria.dict.DtModuleGist;
import ru.dorroria.dict.DtOption;
import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.dict.DtPatch;
import ru.dorroria.dict.DtPatchedDictionary;
import ru.dorroria.util.GSLConstants;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobAuxBuffer;
import ru.dorroria.xjob.job.JobBufferIterator;
import ru.dorroria.xjob.job.JobBufferable;
import ru.dorroria.xjob.job.JobCommentBox;
import ru.dorroria.xjob.job.JobCommentable;
import ru.dorroria.xjob.job.JobDefinedLibrary;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.JobIfthnModule;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobLockableVisualizer;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobPROCSInstruction;
import ru.dorroria.xjob.job.JobPatchList;
import ru.dorroria.xjob.job.JobUndefinedModule;
import ru.dorroria.xjob.job.JobUtilities;
import ru.dorroria.xjob.job.datatransfer.TransferableJobCommentLineList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobCommentList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobModuleList;
import ru.dorroria.xjob.job.reconstruction.FlowOperations;
import ru.dorroria.xjob.job.undo.JobCommandStack;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.job.undo.JobUndoable;
import ru.dorroria.xjob.main.Xjob;
import ru.telbeza.cluster.xjob.jsTextVisual.JSTextJobViewFactory;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSAutoCompleteChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSAutoCompleteListener;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSAutoCompleteMenu;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSBufferChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSBufferChoiceComment;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSChooser;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSHint;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSModuleChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSModuleChooser;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSModuleOptionChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSPatchChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;
import ru.telbeza.utils.Translator;

/**
 * A container for all Job file's components.
 */
public class JSTextJob extends JSTextVisualizer implements CaretListener, Element, JobLockableVisualizer, JSJobReflecter, JSTextGap.Populator {

	/**
	 * Model object shown by this view; the constructor registers this view with it, and every
	 * child visualizer is built from its instructions, loops, comments and PROCS.
	 */
	private final Job job;
	/**
	 * JobParent wrapper that getParentElement returns, so the element tree has a root above this
	 * view that spans the whole document.
	 */
	private final Element parent;
	/**
	 * Set on Reparse_Started and cleared on Reparse_Complete; while it is true, refresh and
	 * structural events only increment blockedRefreshes.
	 */
	private boolean lock;
	/**
	 * Instructions currently highlighted. highlightObject keeps this list in step with
	 * Modules_Selected events, and doSelect copies it to build the next selection it hands to the
	 * job.
	 */
	private final List<JobInstruction> selectedInstructions;
	/**
	 * JSTextLoop visualizers from the last buildLoops call, used by annotateLoops; in the Threads
	 * layout buildLoops is not called, so the list is not refilled.
	 */
	private final List<JSTextLoop> loops;

	/**
	 * Chooses between expanding and collapsing in toggleAllModules; the undo commands of
	 * expandAllModules and collapseAllModules set it back.
	 */
	private boolean allModulesOpen;
	/**
	 * Fold state per instruction, captured from the old visualizers before a rebuild so the new
	 * ones can restore it through isInstructionExpanded.
	 */
	private final Map<JobInstruction, Boolean> expandedFlags;
	/**
	 * Counts refreshes skipped while locked; only whether it is above zero matters, because
	 * Reparse_Complete resets it to 0 and refreshes once.
	 */
	private int blockedRefreshes;

	/**
	 * Each menu is paired with a validity flag; invalidateAllPopups clears the flags, and the
	 * matching getter repopulates a menu on its next use.
	 */
	private final JSAutoCompleteMenu modulePopup;
	private boolean modulePopupValid;
	private final JSAutoCompleteMenu libriPopup;
	private boolean libriPopupValid;
	private final JSAutoCompleteMenu patchPopup;
	private boolean patchPopupValid;
	private final JSAutoCompleteMenu allModulesPopup;
	private boolean allModulesPopupValid;

	/**
	 * Gap after the flow chart; this view fills its choosers through populate, and
	 * NewLoopModuleChooser places its menu at the gap's start offset.
	 */
	private JSTextGap trailing;

	/**
	 * @param doc	The master document in which all of the other visualizers
	 * 				are also placed
	 * @param j		Job object represented by this visualizer.
	 */
	public JSTextJob(final JSTextJobDocument doc, final Job j) {
		// Order matters: the job is registered and children exist before buildElements creates the
		// child visualizers, and the caret listener is added only after the first build.
		super(doc);
		parent = new JobParent();
		lock = false;
		selectedInstructions = new ArrayList<>();
		loops = new ArrayList<>();

		allModulesOpen = false;
		expandedFlags = new HashMap<JobInstruction, Boolean>();

		blockedRefreshes = 0;
		job = j;
		// From here on, update receives this job's events.
		job.addVisualizer(this);
		// The child constructors in buildElements get this view as their parent and nothing stores
		// their results here, so the children list must exist before they run; it is sized to the
		// number of loops.
		children = new ArrayList<JSTextVisualizer>(job.getLoops().size());
		setOwnStyle(null, null, null);
		buildElements();
		// After this, caretUpdate runs on every caret move in the shared text component.
		doc.getTextComponent().addCaretListener(this);

		// The four menus differ only in their constructor flags and in the "LIB" argument given to
		// the library menu; the patch menu is the only one with its fifth flag set.
		modulePopup = new JSAutoCompleteMenu(null, true, true, true, false, null);
		libriPopup = new JSAutoCompleteMenu(null, true, true, true, false, "LIB");
		patchPopup = new JSAutoCompleteMenu(null, true, true, true, true, null);
		allModulesPopup = new JSAutoCompleteMenu(null, true, true, true, false, null);
		// Filling all menus at construction means every validity flag starts true.
		populateAllPopups();
	}

	/**
	 * Rebuilds all four menus at once and marks each of them valid.
	 */
	public void populateAllPopups() {
		populateModulePopup();
		populateLibriPopup();
		populateAllModulesPopup();
		populatePatchPopup();
	}

	/**
	 * Marks all menus stale without rebuilding them; update calls this on patch or level changes,
	 * and each getter rebuilds its own menu the next time it is used.
	 */
	public void invalidateAllPopups() {
		modulePopupValid = false;
		libriPopupValid = false;
		allModulesPopupValid = false;
		patchPopupValid = false;
	}

	/**
	 * Collects modules from every chapter except the libraries chapter whose names pass
	 * isModuleUserAddable; the TreeSet sorts by JSModuleChoice's ordering and keeps one entry for
	 * choices that compare equal.
	 */
	public void populateModulePopup() {
		final TreeSet<JSModuleChoice> modules = new TreeSet<>();
		final DtDictionary dict = job.getDict();
		for (final DtChapter ch : dict.getChapters())
			if (ch != dict.getLibrariesChapter())
				for (final DtModuleGist m : ch.getModules())
					if (JobUtilities.isModuleUserAddable(m.toString()))
						modules.add(new JSModuleChoice(dict, m, document));

		// The set is copied into a list so the menu receives the choices in sorted order.
		modulePopup.populate(new ArrayList<>(modules));
		modulePopupValid = true;
	}

	/**
	 * Takes every module of the libraries chapter without a name filter; from the other chapters
	 * it keeps only modules that canOutOfLoop and whose names are user-addable.
	 */
	public void populateLibriPopup() {
		final TreeSet<JSModuleChoice> modules = new TreeSet<>();
		final DtDictionary dict = job.getDict();
		for (final DtChapter ch : dict.getChapters()) {
			if (ch == dict.getLibrariesChapter())
				for (final DtModuleGist m : ch.getModules())
					modules.add(new JSModuleChoice(dict, m, document));
			else
				for (final DtModuleGist m : ch.getModules())
					if (m.canOutOfLoop() && JobUtilities.isModuleUserAddable(m.toString()))
						modules.add(new JSModuleChoice(dict, m, document));
		}

		libriPopup.populate(new ArrayList<>(modules));
		libriPopupValid = true;
	}

	/**
	 * Like populateModulePopup, but the libraries chapter is included too, so the menu covers
	 * every user-addable module of every chapter.
	 */
	public void populateAllModulesPopup() {
		final TreeSet<JSModuleChoice> modules = new TreeSet<>();
		final DtDictionary dict = job.getDict();
		for (final DtChapter ch : dict.getChapters())
			for (final DtModuleGist m : ch.getModules())
				if (JobUtilities.isModuleUserAddable(m.toString()))
					modules.add(new JSModuleChoice(dict, m, document));

		allModulesPopup.populate(new ArrayList<>(modules));
		allModulesPopupValid = true;
	}

	/**
	 * Offers patches only when the dictionary is a DtPatchedDictionary; otherwise the menu is
	 * filled with an empty list.
	 */
	public void populatePatchPopup() {
		final TreeSet<JSPatchChoice> patches = new TreeSet<>();
		final DtDictionary dict = job.getDict();
		if (dict instanceof DtPatchedDictionary) {
			final Set<DtPatch> defaults = dict.getDefaultPatches();
			for (final DtPatch p : dict.getPossiblePatches()) {
				// The flag passed to JSPatchChoice is always true for patches coming from a PVR
				// mod patch. For default patches it is true when the dictionary does not contain
				// the patch, and for all others it is true when it does. For example, a default
				// patch that is present gets false, while a non-default patch that is present gets
				// true.
				if (dict.isComingFromPVRModPatch(p))
					patches.add(new JSPatchChoice(p, true));
				else if (defaults.contains(p))
					patches.add(new JSPatchChoice(p, !dict.containsPatch(p)));
				else
					patches.add(new JSPatchChoice(p, dict.containsPatch(p)));
			}
		}

		patchPopup.populate(new ArrayList<>(patches));
		patchPopupValid = true;
	}

	/**
	 * Each child constructor appends to this view, so the order of calls here is the order of the
	 * text: comments, comment gap, instructions, flow chart, trailing gap, PROCS entries, closing
	 * element.
	 */
	public void buildElements() {
		// Create floating comments
		for (final JobCommentBox comment : job.getComments()) {
			// Only comments with no anchor, or anchored to the job itself, get a visualizer here.
			if (comment.getAnchor() == null || comment.getAnchor() == job)
				new JSTextComment(this, comment, job);
		}

		// Build input area
		final List<JSChooser> choosers = new ArrayList<>();
		// This gap carries its own CommentCreator chooser, so typing or pasting at it starts a new
		// job comment.
		choosers.add(new CommentCreator(new JSHint(
				Translator.translateJobEditor("HINT_NEW_JOB_COMMENT"),
				null)));
		new JSTextGap(this, "\n", choosers, false);
		new JSTextInstructions(this, job);

		// Build flow chart
		if (document.getLayout() == JSTextJobDocument.Layout.Threads)
			buildThreads();
		else
			buildLoops();

		// Add blank line at the end of the flow chart
		trailing = new JSTextGap(this, "\n", this, false);

		// Add output area
		for (final JobPROCSInstruction procs : job.getProcs()) {
			// Each PROCS instruction is followed by its own newline syntax element.
			new JSTextPROCSInstruction(this, procs);
			new JSTextSyntax(this, -1, "\n");
		}

		// Empty closing element at the end of the document
		new JSTextSyntax(this, 0, "");
	}

	/**
	 * Fills the trailing gap's hints. In the loops layouts it always offers a new-loop module and
	 * adds a connect-to hint when open buffers exist; in the Threads layout it only shows a hint
	 * that cannot insert anything.
	 */
	@Override
	public void populate(final JSTextGap gap) {
		final ArrayList<JSChooser> choosers = new ArrayList<>();
		if (document.getLayout() != JSTextJobDocument.Layout.Threads) {
			choosers.add(new NewLoopModuleChooser(new JSHint(
					Translator.translateJobEditor("HINT_NEW_MODULE_LOOP"),
					null)));

			// Find buffers that are open in order to populate module popup with them
			final ArrayList<JSBufferChoice> connectLoops = new ArrayList<>();
			for (final JobLoop loop : job.getLoops())
				for (final JobModule module : loop.getModules()) {
					// Walks every buffer of the module; the iterator returns null when none are
					// left.
					final JobBufferIterator bi = new JobBufferIterator(module);
					// Open buffers are going to have no connections
					for (JobBufferable buf = bi.next(); buf != null; buf = bi.next())
						if (buf.getOppositeBuffers().size() == 0)
							// Only suggest buffers that call a loop
							if (JobUtilities.hasCallLoop(buf))
								connectLoops.add(new JSBufferChoice(
										buf,
										String.format("%s %s",
												buf.getValue(), JSTextModule.getName(buf.getOwner()))
										)
								);
				}

			// The connect hint is added only when at least one open buffer was found; the
			// translated text receives JSHint.choiceMarker as its format argument.
			if (connectLoops.size() > 0) {
				choosers.add(new ConnectLoopModuleChooser(
						new JSHint(
								String.format(
										Translator.translateJobEditor("HINT_CONNECT_MODULE_TO"),
										JSHint.choiceMarker),
								connectLoops)));
			}
		}
		else {
			choosers.add(new DummyChooser(new JSHint(
					Translator.translateJobEditor("HINT_CANNOT_LOAD_MODULE"),
					null)));
		}
		// Replaces whatever choosers the gap held before.
		gap.setChoosers(choosers);
	}

	/**
	 * Divide jobs into loop blocks for display by creating nodes for loops and their
	 * constituent modules.
	 */
	public void buildLoops() {
		// The list is cleared first because refresh calls buildElements again on the same
		// instance.
		loops.clear();
		for (final JobLoop jobLoop : job.getLoops())
			loops.add(new JSTextLoop(this, jobLoop));
	}

	/**
	 * Called in the AnnotatedLoops layout after a refresh, and on Job_Layout_Changed, to annotate
	 * each loop visualizer.
	 */
	public void annotateLoops() {
		for (final JSTextLoop loop : loops)
			loop.annotate();
	}

	/**
	 * Order modules to eliminate the need for thread posts.
	 */
	public void buildThreads() {
		// Modules already placed in some thread are kept in checked, so a module reached by
		// following outputs never starts a thread of its own later.
		final List<JobModule> checked = new ArrayList<>();

		for (final JobLoop jobLoop : job.getLoops())
			for (final JobModule module : jobLoop.getModules()) {
				// Only add a thread if its head has not been added in some other thread
				if (!checked.contains(module)) {
					final List<JobModule> thread = new ArrayList<>();
					JobModule m = module;
					// If the thread ends with auxiliary output, display the auxiliary
					// buffer as an add-on to the final module in the thread
					JobBufferable aux = null;
					// Follows the chain while the current module's output has at least one
					// connection, adding each module as it goes; if the first module's output is
					// unconnected, the body never runs and the thread is just that module.
					while (m.getOutput() != null && m.getOutput().getOppositeBuffers().size() > 0) {
						thread.add(m);
						checked.add(m);
						// When the first connected buffer is a JobAuxBuffer, the walk stops with
						// that module already added, and the aux buffer is shown attached to the
						// end of the thread.
						aux = m.getOutput().getOppositeBuffers().get(0);
						if (aux instanceof JobAuxBuffer)
							break;
						else
							aux = null;

						// The next module is the owner of the first connected buffer whose owner
						// is not named "DUPLI". For example, with connections owned by [DUPLI,
						// SORT], SORT is followed; when all owners are DUPLI, the first one is
						// used.
						final List<JobBufferable> buffers = m.getOutput().getOppositeBuffers();
						// If duplicate module is not final, then pick the non-duplicate one next
						boolean foundNonDuplicate = false;
						for (final JobBufferable b : buffers) {
							m = b.getOwner();
							if (!JSTextModule.getName(m).equals("DUPLI")) {
								foundNonDuplicate = true;
								break;
							}
						}
						// If no non-duplicate modules are linked, just use whatever is first
						if (!foundNonDuplicate)
							m = buffers.get(0).getOwner();
					}
					// After a normal exit, m is the module past the last connected output and has
					// not been added yet; after an aux break, it already was. A final module with
					// no parent is given the current loop as its parent before it is displayed.
					if (aux == null) {
						// Special case of threads composed of a single module.  Restore
						// parent to loop
						if (m.getParent() == null)
							m.setParent(jobLoop);
						thread.add(m);
						checked.add(m);
					}
					new JSTextThread(this, thread, aux, job);
				}
			}
	}

	/**
	 * Registers or unregisters this view on every loop of the job; update does the same for single
	 * loops in the Threads layout as loops are added or removed.
	 */
	public void listenToLoops(boolean listen) {
		for (final JobLoop loop : job.getLoops())
			if (listen)
				loop.addVisualizer(this);
			else
				loop.removeVisualizer(this);
	}


	/**
	 * Rebuilds every child visualizer from the model. While locked, it only counts the request, so
	 * update can replay one refresh once reparsing finishes.
	 */
	public void refresh() {
		if (lock) {
			++blockedRefreshes;
			return;
		}

		// Remembers the job object behind the active visualizer, because the rebuild replaces
		// every visualizer and focus has to be found again by model object.
		JobObject jobObject = null;
		JSTextVisualizer vis = document.getActiveVisualizer();
		if (vis instanceof JSJobReflecter)
			jobObject = ((JSJobReflecter)vis).getJobObject();

		// Locking the job listener makes caretUpdate ignore the caret moves that destroying and
		// rebuilding the text cause.
		document.lockJobListener(this);
		selectedInstructions.clear();

		// Fold states are read from the old visualizers, so they must be recorded before those are
		// destroyed.
		recordExpandedFlags();

		final int pos = document.getCaretPosition();
		// Always removes the first element; this relies on destroy taking the element out of this
		// view's children, otherwise the count never drops.
		while (getElementCount() > 0) {
			getElement(0).destroy();
		}
		// The document's tabbable and displayed-module registries are emptied so that only the
		// rebuilt visualizers are registered in them.
		document.clearTabbables();
		document.clearDisplayedModules();

		buildElements();
		paint(true);

		document.unlockJobListener(this);

		// Ensure that focus stays in same object
		if (jobObject != null) {
			vis = document.findVisualizer(jobObject);
			if (vis != null)
				vis.startEditing(vis);
		}
		else if (pos >= 0 && pos < document.getLength())
			document.setCaretPosition(pos, true);
		else if (pos >= document.getLength())
			document.setCaretPosition(document.getLength() - 1, true);
		else
			document.setCaretPosition(0, true);
	}

	/**
	 * Records fold state for modules and patch lists among the instructions, and for every module
	 * in the loops; instructions without an expandable visualizer get no entry, so
	 * isInstructionExpanded falls back to their selection state.
	 */
	public void recordExpandedFlags() {
		expandedFlags.clear();
		for (final JobInstruction instr : job.getInstructions())
			if (instr instanceof JobModule || instr instanceof JobPatchList) {
				final JSTextVisualizer viz = document.findVisualizer(instr);
				if (viz instanceof JSTextExpandable)
					expandedFlags.put(instr, ((JSTextExpandable)viz).isUnfolded());
			}
		for (final JobLoop loop : job.getLoops())
			for (final JobModule mod : loop.getModules()) {
				final JSTextVisualizer viz = document.findVisualizer(mod);
				if (viz instanceof JSTextExpandable)
					expandedFlags.put(mod, ((JSTextExpandable)viz).isUnfolded());
			}
	}

	public void recordExpandedFlag(final JobInstruction instr, final boolean expanded) {
		expandedFlags.put(instr, expanded);
	}

	/**
	 * Uses the recorded fold state when there is one; otherwise the instruction counts as expanded
	 * exactly when it is selected.
	 */
	public boolean isInstructionExpanded(final JobInstruction instr) {
		return expandedFlags.containsKey(instr) ? expandedFlags.get(instr) : instr.isSelected();
	}

	/**
	 * Holds a single remembered fold state, keyed by parent, index and name; each new record
	 * overwrites the previous one.
	 */
	static class ExpandedInstrContext{
		JobObject parent;
		int index;
		String name;
		boolean expanded;
	}
	ExpandedInstrContext expandedInstrContext = new ExpandedInstrContext();

    public void recordExpandedFlagByContext(int index, String name, JobObject parent, boolean expanded){
        expandedInstrContext.index = index;
        expandedInstrContext.name = name;
        expandedInstrContext.parent = parent;
        expandedInstrContext.expanded = expanded;
    }

    /**
     * The parent is compared by identity and the name by equals; any mismatch gives false, as does
     * having no remembered state for that key.
     */
    public boolean wasInstrExpanded(int index,  String name,  JobObject parent){
			if(expandedInstrContext.parent == parent && expandedInstrContext.index == index && expandedInstrContext.name.equals(name)) {
				return expandedInstrContext.expanded;
			}

			return false;
    }

	/**
	 * Each getter rebuilds its menu only when invalidateAllPopups has marked it stale since the
	 * last populate.
	 */
	public JSAutoCompleteMenu getAllModulesPopup() {
		if (!allModulesPopupValid)
			populateAllModulesPopup();
		return allModulesPopup;
	}

	public JSAutoCompleteMenu getModulePopup() {
		if (!modulePopupValid)
			populateModulePopup();
		return modulePopup;
	}

	public JSAutoCompleteMenu getLibriPopup() {
		if (!libriPopupValid)
			populateLibriPopup();
		return libriPopup;
	}

	public JSAutoCompleteMenu getPatchPopup() {
		if (!patchPopupValid)
			populatePatchPopup();
		return patchPopup;
	}

	/**
	 * Move caret to beginning of the module that is nearest to caret and doesn't
	 * match current position of caret.
	 */
	public void moveToModuleStart() {
		// Descends from this view through reflecting children, turning the caret offset into each
		// child's local offset by subtracting the child's offset from its parent, until it reaches
		// a JSTextModule or a child that does not reflect a job object.
		final JSTextVisualizer oldVis = getDocument().getActiveVisualizer();
		JSTextVisualizer vis = this;
		int offset = getDocument().getCaretPosition();
		while (!(vis instanceof JSTextModule) && (vis instanceof JSJobReflecter)) {
			offset -= vis.getOffsetFromParent();
			vis = vis.getElement(vis.getElementIndex(offset));
		}

		offset = vis.getStartOffset();
		// If the caret is already on that module's start (the same visualizer takes focus), it
		// steps to the element before the start, or wraps to the end of the document when the
		// start is 0.
		if (getCharacterElement(offset).assignFocus() == oldVis) {
			if (offset == 0)
				offset = getDocument().getLength() - 1;
			else
				offset = getCharacterElement(offset - 1).getStartOffset();
		}
		getDocument().setCaretPosition(offset, false);
	}

	/**
	 * Move caret to end of the module that is nearest to caret and doesn't
	 * match current position of caret.
	 */
	public void moveToModuleEnd() {
		// Uses the same descent as moveToModuleStart to find the module under the caret.
		final JSTextVisualizer oldVis = getDocument().getActiveVisualizer();
		JSTextVisualizer vis = this;
		int offset = getDocument().getCaretPosition();
		while (!(vis instanceof JSTextModule) && (vis instanceof JSJobReflecter)) {
			offset -= vis.getOffsetFromParent();
			vis = vis.getElement(vis.getElementIndex(offset));
		}

		// Targets two characters before the element's end; for an element spanning [100, 140),
		// that is 138.
		offset = vis.getEndOffset() - 2;
		// If focus is already there, it moves to the end offset, that is the start of the
		// following text, or wraps to 0 when the module ends at the document's length.
		if (getCharacterElement(offset).assignFocus() == oldVis) {
			if (vis.getEndOffset() == getDocument().getLength())
				offset = 0;
			else
				offset = vis.getEndOffset();
		}
		getDocument().setCaretPosition(offset, false);
	}

	public boolean isSelected(final JobInstruction instr) {
		return selectedInstructions.contains(instr);
	}

	/**
	 * True only when the selection has exactly one entry and that entry is the given instruction.
	 */
	public boolean isOnlySelected(final JobInstruction instr) {
		return selectedInstructions.size() == 1 && selectedInstructions.contains(instr);
	}

	/**
	 * Reads the recorded fold state before selecting and reapplies it afterwards, so the
	 * instruction keeps the fold state held in expandedFlags, or is collapsed if none is recorded.
	 */
	public void forceSelectInstruction(final JobInstruction instr) {
		final boolean expanded = expandedFlags.containsKey(instr) && expandedFlags.get(instr);
		doSelect(instr, true);
		final JSTextVisualizer vis = document.findVisualizer(instr);
		if (vis instanceof JSTextExpandable)
			((JSTextExpandable)vis).setExpanded(expanded);
	}

	/**
	 * Snapshots the current selection for undo. With commit false, the command stays in the undo
	 * manager until a later commit, which lets several selection calls form one undo step.
	 */
	public void selectInstruction(final JobInstruction instr, final boolean sel, final boolean clear, boolean commit) {
		final List<JobInstruction> oldSelectedModules = new ArrayList<>(selectedInstructions);
		if (clear)
			selectedInstructions.clear();
		doSelect(instr, sel);

		JobUndoManager.getInstance().addCommand(new JobUndoable() {

			@Override
			public void undo(final JobCommandStack subcommands) {
				// Undo hands the earlier selection back to the job instead of editing
				// selectedInstructions directly.
				job.setSelectedModules(oldSelectedModules);
			}

			@Override
			public void redo(final JobCommandStack subcommands) {
				if (clear)
					selectedInstructions.clear();
				doSelect(instr, sel);
			}

			@Override
			public void die() { }

		});

		if (commit)
			JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
	}

	/**
	 * Builds the new selection as a copy with the instruction inserted first, or removed, and
	 * hands it to the job. selectedInstructions itself is only cleared by callers; update
	 * refreshes it through highlightModules on Modules_Selected events.
	 */
	public void doSelect(final JobInstruction instr, final boolean sel) {
		final List<JobInstruction> instructions = new ArrayList<>(selectedInstructions);
		if (sel)
			instructions.add(0, instr);
		else
			instructions.remove(instr);
		job.setSelectedModules(instructions);
	}

	public void toggleAllModules() {
		if (allModulesOpen)
			collapseAllModules();
		else
			expandAllModules();
	}

	/**
	 * Selects every module found among the instructions and in the loops, and remembers the
	 * previously selected ones so undo can restore them.
	 */
	public void expandAllModules() {
		final List<JobModule> expandedModules = new ArrayList<>();
		final List<JobModule> modulesToExpand = new ArrayList<>();

		for (final JobInstruction i : job.getInstructions())
			if (i instanceof JobModule) {
				final JobModule module = (JobModule)i;
				if (module.isSelected())
					expandedModules.add(module);
				modulesToExpand.add(module);
			}
		for (final JobLoop loop : job.getLoops())
			for (final JobModule module : loop.getModules()) {
				if (module.isSelected())
					expandedModules.add(module);
				modulesToExpand.add(module);
			}

		job.setSelectedModules(modulesToExpand);

		allModulesOpen = true;

		// When the document unfolds selected items, selecting is enough, because highlightObject
		// expands them. Otherwise each module visualizer is expanded here, with its own undo
		// command.
		if (!document.isUnfoldSelected())
			for (final JobModule module : modulesToExpand) {
				final JSTextVisualizer moduleVis = findVisualizer(module);
				if (moduleVis instanceof JSTextExpandable) {
					final JSTextExpandable textVisualizer = (JSTextExpandable) moduleVis;
					textVisualizer.setExpanded(true);
					JobUndoManager.getInstance().addCommand(new JobUndoable() {
						@Override
						public void undo(JobCommandStack subcommands) {
							textVisualizer.setExpanded(false);
						}

						@Override
						public void redo(JobCommandStack subcommands) {
							textVisualizer.setExpanded(true);
						}

						@Override
						public void die() {}
					});
				}
			}

		// This command restores the earlier selection and flag on undo; together with the
		// per-module commands above, the commit at the end turns them into one undo step.
		JobUndoManager.getInstance().addCommand(new JobUndoable() {

			@Override
			public void undo(final JobCommandStack subcommands) {
				job.setSelectedModules(expandedModules);
				allModulesOpen = false;
			}

			@Override
			public void redo(final JobCommandStack subcommands) {
				job.setSelectedModules(modulesToExpand);
				allModulesOpen = true;
			}

			@Override
			public void die() { }

		});

		// The caret is moved to the start of the active visualizer, and the move is recorded so
		// undo can return it.
		final JSTextVisualizer vis = document.getActiveVisualizer();
		if (vis != null) {
			document.noteUndoableCaretMove(document.getCaretPosition(), vis.getStartOffset());
			document.setCaretPosition(vis.getStartOffset(), false);
		}

		JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
	}

	/**
	 * Clears the selection by handing the job an empty list; modulesToExpand is never filled here,
	 * and expandedModules keeps the previous selection for undo.
	 */
	public void collapseAllModules() {
		final List<JobModule> expandedModules = new ArrayList<>();
		final List<JobModule> modulesToExpand = new ArrayList<>();

		for (final JobInstruction i : job.getInstructions())
			if (i instanceof JobModule) {
				final JobModule module = (JobModule)i;
				if (module.isSelected())
					expandedModules.add(module);
			}
		for (final JobLoop loop : job.getLoops())
			for (final JobModule module : loop.getModules())
				if (module.isSelected())
					expandedModules.add(module);

		job.setSelectedModules(modulesToExpand);

		allModulesOpen = false;

		// Only the previously selected modules are collapsed explicitly; when the document unfolds
		// selected items, highlightObject collapses the deselected ones instead.
		if (!document.isUnfoldSelected())
			for (final JobModule module : expandedModules) {
				final JSTextVisualizer moduleVis = findVisualizer(module);
				if (moduleVis instanceof JSTextExpandable) {
					final JSTextExpandable textVisualizer = (JSTextExpandable) moduleVis;
					textVisualizer.setExpanded(false);
					JobUndoManager.getInstance().addCommand(new JobUndoable() {
						@Override
						public void undo(JobCommandStack subcommands) {
							textVisualizer.setExpanded(true);
						}

						@Override
						public void redo(JobCommandStack subcommands) {
							textVisualizer.setExpanded(false);
						}

						@Override
						public void die() {}
					});
				}
			}

		JobUndoManager.getInstance().addCommand(new JobUndoable() {

			@Override
			public void undo(final JobCommandStack subcommands) {
				job.setSelectedModules(expandedModules);
				allModulesOpen = true;
			}

			@Override
			public void redo(final JobCommandStack subcommands) {
				job.setSelectedModules(modulesToExpand);
				allModulesOpen = false;
			}

			@Override
			public void die() { }

		});

		final JSTextVisualizer vis = document.getActiveVisualizer();
		if (vis != null) {
			document.noteUndoableCaretMove(document.getCaretPosition(), vis.getStartOffset());
			document.setCaretPosition(vis.getStartOffset(), false);
		}

		JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
	}

	/**
	 * Offers input buffers in numbered loops that are not marked "TO REMOVE", are not set for a
	 * post-processing loop, are not already connected to output, and pass
	 * FlowOperations.checkConnection. Each loop gets a header line before its first offered
	 * buffer, so loops with no candidates get no header.
	 */
	public List<JSBufferChoice> getAvailableInputBuffers(final JobBufferable output, final JobModule after) {
		// Filter out buffers already connected to this one
		final List<JobBufferable> exclude = output.getOppositeBuffers();
		final List<JSBufferChoice> choices = new ArrayList<>();
		for (final JobLoop loop : job.getLoops()) {
			// In the loop that holds after, modules up to and including after are skipped. For a
			// loop [A, B, C] with after = B, only C's buffers are offered; other loops are scanned
			// in full.
			boolean skip = after != null && loop == after.getParent();
			// Loop number 0 is never offered.
			if (loop.getNumber() != 0) {
				boolean first = true;
				for (final JobModule module : loop.getModules()) {
					if (skip) {
						if (module == after)
							skip = false;
						continue;
					}
					final JobBufferIterator bi = new JobBufferIterator(module);
					for (JobBufferable buffer = bi.next(); buffer != null; buffer = bi.next())
						if (!buffer.getValue().equals("TO REMOVE") && !buffer.isSetPostProcessingLoop()
								// Filter out buffers already connected
								&& (exclude == null || !exclude.contains(buffer))
								// Filter out buffers of same type (input => input, etc.)
								&& buffer.getType() == DtParAuxBuffer.BufferType.INPUT
								// Filter out buffers whose structures do not match
								&& FlowOperations.checkConnection(buffer, output)) {
							if (first) {
								// Provide a title for the loop if at least one buffer will be
								// displayed
								choices.add(new JSBufferChoiceComment(String.format("<html><i><b>%s</b></i>", loop)));
								first = false;
							}
							// Aux buffers are labelled with JSTextLoop.AuxInputArrow between the
							// value and the owner name; other buffers show just the value and the
							// owner name.
							choices.add(new JSBufferChoice(
									buffer,
									buffer instanceof JobAuxBuffer
										? String.format("%s %s %s",
											buffer.getValue(), JSTextLoop.AuxInputArrow, JSTextModule.getName(buffer.getOwner()))
										: String.format("%s %s",
											buffer.getValue(), JSTextModule.getName(buffer.getOwner()))
									)
								);
						}
				}
			}
		}
		return choices;
	}

	/**
	 * Mirror of getAvailableInputBuffers for output buffers, passing the input first to
	 * checkConnection. In any loop, the scan stops at before, so only modules ahead of it in that
	 * loop are offered; this method has no post-processing-loop filter.
	 */
	public List<JSBufferChoice> getAvailableOutputBuffers(final JobBufferable input, final JobModule before) {
		// Filter out buffers already connected to this one
		final List<JobBufferable> exclude = input.getOppositeBuffers();
		final List<JSBufferChoice> choices = new ArrayList<>();
		for (final JobLoop loop : job.getLoops()) {
			if (loop.getNumber() != 0) {
				boolean first = true;
				for (final JobModule module : loop.getModules()) {
					// Only modules preceding the given one are offered
					if (module == before)
						break;
					final JobBufferIterator bi = new JobBufferIterator(module);
					for (JobBufferable buffer = bi.next(); buffer != null; buffer = bi.next())
						if (!buffer.getValue().equals("TO REMOVE")
								// Filter out buffers already connected
								&& (exclude == null || !exclude.contains(buffer))
								// Filter out buffers of same type (output => output, etc.)
								&& buffer.getType() == DtParAuxBuffer.BufferType.OUTPUT
								// Filter out buffers whose structures do not match
								&& FlowOperations.checkConnection(input, buffer)) {
							if (first) {
								// Provide a title for the loop if at least one buffer will be
								// displayed
								choices.add(new JSBufferChoiceComment(String.format("<html><i><b>%s</b></i>", loop)));
								first = false;
							}
							choices.add(new JSBufferChoice(
									buffer,
									buffer instanceof JobAuxBuffer
										? String.format("%s %s %s",
											buffer.getValue(), JSTextLoop.AuxOutputArrow, JSTextModule.getName(buffer.getOwner()))
										: String.format("%s %s",
											buffer.getValue(), JSTextModule.getName(buffer.getOwner()))
									)
							);
						}
				}
			}
		}
		return choices;
	}

	/**
	 * Insert pasted modules into the job's flowchart.
	 * @param pasted	A list of modules selected for pasting.
	 */
	public void pasteModules(final ArrayList<JobModule> pasted) {
		// Expects a non-empty list. Only the first module's dictionary level is compared with the
		// job's, and undefined modules skip the check; a mismatch shows a warning and changes
		// nothing.
		final JobModule first = pasted.get(0);
		final String jobLevel = job.getDict().getLevel();
		final String modLevel = first.getDtModule().getLevel();
		if (!(first instanceof JobUndefinedModule) && !modLevel.equals(jobLevel)) {
			JOptionPane.showMessageDialog(document.getTextComponent().getAncestorWindow(),
			        String.format(Translator.translateJobEditor("PASTE_FROM_LEVEL"), modLevel,  jobLevel),
			        Translator.translateJobEditor("WARNING"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Every pasted module is rebound to this job's dictionary before insertion.
		for (final JobModule p : pasted)
			p.getDtModule().setDict(job.getDict());

		final int x = JobUtilities.getFlowBounds(job).x;

		// The insertion column comes from the flow bounds' x: 0 stays 0, and 4 becomes 5.
		FlowOperations.insertModules(job, pasted, null, true, x == 0 ? 0 : x + 1, 0, false);

		// Editing starts on the visualizer of the first pasted module, and that caret move is
		// recorded for undo; the module is also expanded when the document unfolds inserted items.
		final JSTextVisualizer newVis = document.findVisualizer(first);
		if (newVis != null) {
			final int origPos = document.getCaretPosition();
			newVis.startEditing(newVis);
			document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
			if (newVis instanceof JSTextModule && document.isUnfoldInserted())
				((JSTextModule)newVis).selectAndExpand(false);
		}

		JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
	}

	/**
	 * Insert given libri modules at the end of the job's instructions.
	 * @param pasted	List of selected libri modules.
	 */
	public void pasteLibris(final ArrayList<JobModule> pasted) {
		// The first entry must be a JobDefinedLibrary; the level check has no exception for
		// undefined modules, and the libraries are appended after all existing instructions.
		final JobDefinedLibrary first = (JobDefinedLibrary)pasted.get(0);
		final String jobLevel = job.getDict().getLevel();
		final String modLevel = first.getDtModule().getLevel();
		if (!modLevel.equals(jobLevel)) {
			JOptionPane.showMessageDialog(document.getTextComponent().getAncestorWindow(),
			        String.format(Translator.translateJobEditor("PASTE_FROM_LEVEL"), modLevel,  jobLevel),
			        Translator.translateJobEditor("WARNING"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		FlowOperations.insertInstructions(job, new ArrayList(pasted), job.getInstructions().size());

		final JSTextVisualizer newVis = document.findVisualizer(first);
		if (newVis != null) {
			final int origPos = document.getCaretPosition();
			newVis.startEditing(newVis);
			document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
			if (newVis instanceof JSTextModule && document.isUnfoldInserted())
				((JSTextModule)newVis).selectAndExpand(false);
		}

		JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
	}

	/**
	 * Appends pasted lines to the last comment in the first run of consecutive comments anchored
	 * to anchor, creating an empty comment for that anchor when there is none.
	 */
	public void pasteCommentLines(final List<String> pasted, final JobObject anchor) {
		JobCommentBox last = null;
		StringBuilder newLines = new StringBuilder();
		// Find last comment, if it exists
		for (final JobCommentBox c : job.getComments())
			if (c.getAnchor() == anchor) {
				last = c;
				// Pasted lines continue the existing text on a new line
				newLines = new StringBuilder(last.getText() + "\n");
			}
			// If following some anchor comments appeared, the last one has been found
			else if (last != null)
				break;

		// Create new comment if necessary
		if (last == null) {
			last = new JobCommentBox();
			last.setParent(job);
			last.setAnchor(anchor);
			last.setText("");
			job.addComment(last, true);
		}

		final int origPos = document.getCaretPosition();
		// The offset of the first pasted line counts the existing text plus one blankPrefix per
		// existing line. For existing "ab\ncd", newLines is "ab\ncd\n" (6 characters), split gives
		// 2 lines, and the offset is 6 + 2 × blankPrefix length; for a new comment, splitting the
		// empty text gives 1 line.
		final int offset = newLines.length() + newLines.toString().split("\\n", 0).length * JSTextComment.blankPrefix.length();
		for (int i = 0; i < pasted.size(); ++i) {
			if (i > 0)
				newLines.append("\n");
			newLines.append(pasted.get(i));
		}

		// The whole text is set at once, so the comment's visualizer is looked up only after the
		// change.
		last.setText(newLines.toString());

		// Position caret at the start of the pasted lines in the comment
		final JSTextVisualizer vis = document.findVisualizer(last);
		if (vis != null) {
			final int newPos = vis.getStartOffset() + offset;
			document.setCaretPosition(vis.getStartOffset() + offset, false);
			document.noteUndoableCaretMove(origPos, newPos);
		}

		JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
	}

	/**
	 * Reparents and anchors each pasted comment, then appends it to the job; editing starts on the
	 * last one pasted.
	 */
	public void pasteComments(final List<JobCommentBox> pasted, final JobObject anchor) {
		JobCommentBox lastNew = null;
		for (final JobCommentBox c : pasted) {
			c.setParent(job);
			c.setAnchor(anchor);
			job.addComment(c, true);
			lastNew = c;
		}

		final JSTextVisualizer newVis = document.findVisualizer(lastNew);
		if (newVis != null)
			newVis.startEditing(newVis);

		JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
	}

	/**
	 * Finds the first comment with the same anchor and scans forward up to relativePos entries,
	 * stopping where the anchor changes or the list ends. A negative relativePos covers the whole
	 * run: for [A(a), B(a), C(b)], anchor a and -1, pos stops at 2, between B and C. When no
	 * comment has the anchor, the comment is appended.
	 */
	public void addComment(final String text, int relativePos, final JobObject anchor, final JobCommentable owner) {
		final int origPos = document.getCaretPosition();
		final JobCommentBox comment = new JobCommentBox();
		comment.setText(text);
		comment.setAnchor(anchor);

		final List<JobCommentBox> comments = owner.getComments();
		int pos = 0;
		boolean foundAnchor = false;
		// A negative position places the comment after all comments of the anchor
		if (relativePos < 0)
			relativePos = comments.size();
		for (; pos < comments.size(); ++pos) {
			JobCommentBox c = comments.get(pos);
			if (c.getAnchor() == anchor) {
				foundAnchor = true;
				for (int j = pos; j < pos + relativePos; ++j) {
					c = comments.get(j);
					if (c.getAnchor() != anchor) {
						pos = j;
						break;
					}
					if (j == comments.size() - 1) {
						pos = comments.size();
						break;
					}
				}
			}
			if (foundAnchor)
				break;
		}
		if (pos >= comments.size())
			owner.addComment(comment, true);
		else
			owner.insertComment(pos, comment, true);

		// Turns comment display on if it is off.
		if (!Xjob.getCommentManager().isDisplaying())
			Xjob.getCommentManager().setDisplaying(true);

		final JSTextVisualizer vis = document.findVisualizer(comment);
		if (vis != null) {
			// The caret goes right after the typed text, past the comment's prefix and part
			// prefix; for a one-character text, that is one character past it.
			final int newPos =
					vis.getStartOffset() +
					JSTextComment.prefix.length() +
					JSTextComment.partPrefix.length() +
					text.length();
			document.setCaretPosition(newPos, false);
			document.noteUndoableCaretMove(origPos, newPos);
		}

		JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
	}

	/**
	 * @return	A useless wrapper around Job, meant to look like a document.
	 */
	@Override
	public Element getParentElement() {
		// Returns the JobParent created in the constructor, which reports this view as its only
		// child.
		return parent;
	}

	/**
	 * Dispatches on the transfer flavor: module lists go to pasteLibris when the first entry is a
	 * JobDefinedLibrary and to pasteModules otherwise, while comment lines and comment boxes are
	 * pasted with no anchor. Other flavors are ignored.
	 */
	@Override
	public void doPaste(final Transferable t) {
		try {
			if (t.isDataFlavorSupported(TransferableJobModuleList.JobModuleListFlavor)) {
				@SuppressWarnings("unchecked")
				final
				ArrayList<JobModule> pasted = (ArrayList<JobModule>) t.getTransferData(TransferableJobModuleList.JobModuleListFlavor);
				if (pasted.get(0) instanceof JobDefinedLibrary)
					pasteLibris(pasted);
				else
					pasteModules(pasted);
			}
			else if (t.isDataFlavorSupported(TransferableJobCommentLineList.JobCommentLineListFlavor)) {
				@SuppressWarnings("unchecked")
				final ArrayList<String> pasted = (ArrayList<String>) t.getTransferData(TransferableJobCommentLineList.JobCommentLineListFlavor);
				pasteCommentLines(pasted, null);
			}
			else if (t.isDataFlavorSupported(TransferableJobCommentList.JobCommentListFlavor)) {
				@SuppressWarnings("unchecked")
				final ArrayList<JobCommentBox> pasted = (ArrayList<JobCommentBox>) t.getTransferData(TransferableJobCommentList.JobCommentListFlavor);
				pasteComments(pasted, null);
			}
		}
		catch (UnsupportedFlavorException | IOException fe) {
			fe.printStackTrace();
		}
	}

	//--- JSJobReflecter ---//

	@Override
	public JobObject getJobObject() {
		// The job has no sibling job objects, so the previous and next accessors below both return
		// null.
		return job;
	}

	@Override
	public JobObject getPreviousJobObject() {
		return null;
	}

	@Override
	public JobObject getNextJobObject() {
		return null;
	}

	//--- CaretListener ---//

	@Override
	public void caretUpdate(final CaretEvent e) {
		// Ignore caret updates on text modifications
		if (getJobDocument().isJobListenerLocked())
			return;

		// The focus change is deferred with invokeLater and uses the caret offset captured now. It
		// starts editing when the visualizer under the caret hands focus to a different visualizer
		// than the active one, and otherwise only rechecks the caret position.
		int off = e.getDot();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				final JSTextVisualizer currentVis = document.getActiveVisualizer();
				final JSTextVisualizer vis = getCharacterElement(off);
				if (vis != null) {
					JSTextVisualizer newVis = vis.assignFocus();
					if (newVis != null) {
						if (newVis != currentVis)
							newVis.startEditing(newVis);
						else
							newVis.checkCaretPosition(off);
					}
				}
			}
		});
		try {
			// The caret rectangle is widened by one pixel so that a zero-width caret can be tested
			// for containment in the view.
			final Rectangle r = document.getTextComponent().modelToView(off);
			r.width++;
			final Rectangle v = ((JViewport)document.getTextComponent().getParent()).getViewRect();
			// When the caret lies outside the view, the rectangle is grown by half the view height
			// above and below, and by 50 pixels left and right, before scrolling. For example,
			// with a 400-pixel view and the caret at y 1000, it spans y 800 to 1200.
			if (!v.contains(r)) {
			    // Center vertically
			    final int halfPage = v.height / 2;
			    final int top = r.y > halfPage ? r.y - halfPage : 0;
			    final int bottom = r.y + halfPage;
			    // Center horizontally
			    final int left = r.x > 50 ? r.x - 50 : 0;
			    final int right = r.x + 50;
			    r.add(left, top);
			    r.add(right, bottom);
				document.getTextComponent().scrollRectToVisible(r);
			}
		}
		catch (final BadLocationException e1) { }
	}

	//--- JobLockableVisualizer ---//

	@Override
	public void setLock(final boolean l) {
		// Set true on Reparse_Started and false on Reparse_Complete.
		lock = l;
	}

	//--- JobListener ---//

	@Override
	public void update(final JobEvent event) {
		// Reparse_Complete always unlocks, and runs one refresh only if something was blocked
		// meanwhile.
		if (event.getType() == JobEvent.Type.Reparse_Complete) {
			setLock(false);
			if (blockedRefreshes > 0) {
				blockedRefreshes = 0;
				refresh();
			}
		}
		else if (lock) {
			// While locked, the structural events below are counted for a later refresh; every
			// other event, selection changes included, is dropped.
			switch (event.getType()) {
				// The events below need a refresh, which is held until parsing
				// is complete
				case Loop_Added:
				case Loop_Removed:
				case Loop_Index_Changed:
				case Comment_Box_Added:
				case Comment_Box_Removed:
				case PROCS_Added:
				case PROCS_Removed:
					++blockedRefreshes;
					break;
				default:
					break;
			}
			return;
		}

		switch (event.getType()) {
		case Loop_Added:
			// In the Threads layout, this view also listens to each loop; the event data is the
			// new loop's index on addition and the removed loop itself on removal.
			if (document.getLayout() == JSTextJobDocument.Layout.Threads)
				job.getLoops().get((Integer)event.getData()).addVisualizer(this);
			refresh();
			break;
		case Loop_Removed:
			if (document.getLayout() == JSTextJobDocument.Layout.Threads)
				((JobLoop)event.getData()).removeVisualizer(this);
			refresh();
			break;
		case Loop_Index_Changed:
		case Comment_Box_Added:
		case Comment_Box_Removed:
			refresh();
			// Annotation runs after the refresh, because refresh rebuilds the loop visualizers.
			if (document.getLayout() == JSTextJobDocument.Layout.AnnotatedLoops)
				annotateLoops();
			break;
		case PROCS_Added:
		case PROCS_Removed:
			refresh();
			break;
		case Reparse_Started:
			setLock(true);
			break;
		case Dt_Patch_Added:
		case Dt_Patch_Removed:
		case Dt_Patches_Added:
		case Dt_Patches_Removed:
		case Job_Level_Changed:
			// Patch and level changes alter the dictionary's contents, so the menus are marked
			// stale.
			invalidateAllPopups();
			break;
		case Modules_Selected:
			highlightModules((Collection<JobInstruction>) event.getData());
			break;
		case Module_Added:
		case Module_Removed:
		case Module_Replaced:
			// Only the Threads layout rebuilds on module changes, deferred with invokeLater.
			// Unlike refresh, it keeps the selection and the displayed-module registry, and it
			// restores only the clamped caret offset.
			if (document.getLayout() == JSTextJobDocument.Layout.Threads) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						document.lockJobListener(this);

						recordExpandedFlags();

						final int pos = document.getCaretPosition();
						while (getElementCount() > 0) {
							getElement(0).destroy();
						}
						document.clearTabbables();

						document.unlockJobListener(this);
						document.lockJobListener(this);
						buildElements();
						paint(true);
						document.unlockJobListener(this);

						// Restore caret position within the rebuilt document
						if (pos >= 0 && pos < document.getLength())
							document.setCaretPosition(pos, true);
						else if (pos >= document.getLength())
							document.setCaretPosition(document.getLength() - 1, true);
						else
							document.setCaretPosition(0, true);
					}
				});
			}
			break;
		case Job_Layout_Changed:
			if (document.getLayout() == JSTextJobDocument.Layout.AnnotatedLoops)
				annotateLoops();
			break;
		default:
			break;
		}
	}

	/**
	 * Package-private, so other visualizers in this package can drop an instruction from the
	 * highlighted set.
	 */
	void removeSelectedInstruction(final JobInstruction instr) {
		selectedInstructions.remove(instr);
	}

	/**
	 * Scans the children's children and their children, which is two levels, keeping
	 * selectedInstructions and fold state in line with the job's selection. The caret jumps to the
	 * first newly selected visualizer, with the listener locked so caretUpdate ignores the jump.
	 */
	private void highlightModules(final Collection<JobInstruction> jobInstructions) {
		int showOffset = -1;
		for (final JSTextVisualizer jsTextVisualizer : children)
			if (jsTextVisualizer.children != null)
				for (final JSTextVisualizer jsTextVisualizer1 : jsTextVisualizer.children) {
					if (jsTextVisualizer1 instanceof JSJobReflecter)
						showOffset = highlightObject(((JSJobReflecter)jsTextVisualizer1).getJobObject(), jobInstructions, jsTextVisualizer1, showOffset);
					if (jsTextVisualizer1.children != null)
						for (final JSTextVisualizer jsTextVisualizer2 : jsTextVisualizer1.children)
							if (jsTextVisualizer2 instanceof JSJobReflecter)
								showOffset = highlightObject(((JSJobReflecter)jsTextVisualizer2).getJobObject(), jobInstructions, jsTextVisualizer2, showOffset);
				}
		if (showOffset >= 0) {
			getJobDocument().lockJobListener(this);
			getJobDocument().getTextComponent().setCaretPosition(showOffset);
			getJobDocument().unlockJobListener(this);
		}
	}

	/**
	 * Expandable reflecting visualizers that were already unfolded before a search expansion;
	 * expandModulesBeforeSearch leaves them open when collapsing.
	 */
	List<JSTextExpandable> listOfModulesBeforeExpanded = new ArrayList<>();

	/**
	 * Looks only at the children's children and appends without clearing, so clearModulesList must
	 * be called before a new save.
	 */
	public void saveModulesBeforeExpand() {
		for (final JSTextVisualizer jsTextVisualizer : children)
			if (jsTextVisualizer.children != null) {
				for (final JSTextVisualizer jsTextVisualizer1 : jsTextVisualizer.children) {
					if (jsTextVisualizer1 instanceof JSJobReflecter && (jsTextVisualizer1 instanceof JSTextExpandable && ((JSTextExpandable) jsTextVisualizer1).isUnfolded())) {
						listOfModulesBeforeExpanded.add((JSTextExpandable) jsTextVisualizer1);
					}
				}
			}
	}

	public void clearModulesList() {
		listOfModulesBeforeExpanded.clear();
	}

	/**
	 * Acts only when the document unfolds selected items: true expands every expandable reflecting
	 * grandchild, while false collapses those not saved by saveModulesBeforeExpand.
	 */
	public void expandModulesBeforeSearch(final Boolean needToExpand) {
		for (final JSTextVisualizer jsTextVisualizer : children)
			if (jsTextVisualizer.children != null) {
				for (final JSTextVisualizer jsTextVisualizer1 : jsTextVisualizer.children) {
					if (jsTextVisualizer1 instanceof JSJobReflecter && jsTextVisualizer1 instanceof JSTextExpandable && document.isUnfoldSelected()) {
						if (!needToExpand) {
							if (!listOfModulesBeforeExpanded.contains((JSTextExpandable) jsTextVisualizer1)) {
								((JSTextExpandable) jsTextVisualizer1).setExpanded(needToExpand);
							}
						}
						else{
							((JSTextExpandable) jsTextVisualizer1).setExpanded(needToExpand);
						}
					}
				}
			}
	}

	/**
	 * Adds a newly included instruction, expands it when unfolding selected items, and returns its
	 * start offset unless an earlier offset was already found. An instruction no longer included
	 * is removed and collapsed. An instruction still included and already selected leaves the
	 * offset unchanged.
	 */
	private int highlightObject(final JobObject obj, final Collection<JobInstruction> jobInstructions,
			final JSTextVisualizer textVisualizer, final int showOffset) {
		if (obj instanceof JobInstruction) {
			final JobInstruction instr = (JobInstruction)obj;
			if (jobInstructions.contains(instr)) {
				if (!selectedInstructions.contains(instr)) {
					selectedInstructions.add(instr);
					if (textVisualizer instanceof JSTextExpandable && document.isUnfoldSelected())
						((JSTextExpandable)textVisualizer).setExpanded(true);
					return showOffset >= 0 ? showOffset : textVisualizer.getStartOffset();
				} 
			}
			else if (selectedInstructions.contains(instr)) {
				selectedInstructions.remove(instr);
				if (textVisualizer instanceof JSTextExpandable && document.isUnfoldSelected())
					((JSTextExpandable)textVisualizer).setExpanded(false);
			}
		}
		return showOffset;
	}

	/**
	 * For an output buffer, a module named "ENDIF" yields its IFTHN grandparent and a compound
	 * IFTHN module yields itself; every other case yields the owner's IFTHN parent.
	 */
	private static JobIfthnModule getIfthn(final JobBufferable buffer) {
		final JobModule ownerModule = buffer.getOwner();
		// Encountering an IF module on an output buffer means that the module is
		// in IF branch of some IF-THN-ELSE.  Encountering ENDIF on an output buffer
		// means a branch has been closed, so go to grandparent
		if (buffer.getType() == DtParAuxBuffer.BufferType.OUTPUT) {
			if (JSTextModule.getName(ownerModule).equals("ENDIF"))
				return ownerModule.getIfthnParent().getIfthnParent();
			else if (JobUtilities.isCompoundIfthn(ownerModule))
				return (JobIfthnModule)ownerModule;
		}
		return ownerModule.getIfthnParent();
	}

	/**
	 * Lifts the deeper node until both have the same level, then climbs both in step until they
	 * meet. With levels 3 and 1, the first node climbs twice before the lockstep climb. Returns
	 * null if either input is null.
	 */
	private static JobIfthnModule getCommonIfthn(JobIfthnModule ifthn1, JobIfthnModule ifthn2) {
		if (ifthn1 == null || ifthn2 == null)
			return null;
		// Traverse IFTHN structure to find its deepest common node
		while (ifthn1.getLevel() > ifthn2.getLevel())
			ifthn1 = ifthn1.getIfthnParent();
		while (ifthn1.getLevel() < ifthn2.getLevel())
			ifthn2 = ifthn2.getIfthnParent();
		while (ifthn1 != ifthn2) {
			ifthn1 = ifthn1.getIfthnParent();
			ifthn2 = ifthn2.getIfthnParent();
		}
		return ifthn1;
	}

	/**
	 * Over all opposite buffers with an IFTHN context, keeps the common IFTHN of the highest
	 * level. When connectedBuf lies in that node's IF or ELSE branch, the module is added to that
	 * branch; any other branch value leaves the module unchanged.
	 */
	protected static void checkIfthnBranches(final JobModule module, final JobBufferable connectedBuf) {
		final JobIfthnModule connect = getIfthn(connectedBuf);
		JobIfthnModule closest = null;
		if (connect != null) {
			for (final JobBufferable opBuffer : connectedBuf.getOppositeBuffers()) {
				final JobIfthnModule opposite = getIfthn(opBuffer);
				if (opposite == null)
					continue;
				final JobIfthnModule common = getCommonIfthn(connect, opposite);
				if (common != null && (closest == null || common.getLevel() > closest.getLevel()))
					closest = common;
			}
			if (closest != null) {
				final JobIfthnModule.Branch branch = closest.getBranch(connectedBuf);
				if (branch == JobIfthnModule.Branch.IF || branch == JobIfthnModule.Branch.ELSE)
					closest.addModule(module, branch);
			}
		}
	}

	/**
	 * To avoid clashing of comments on various layouts, return a column number
	 * that follows all modules in loops, and rearrange the comments if one
	 * without y coordinate already sits in that column.
	 * @param job	Job whose modules and comments are checked.
	 * @return		The next free column.
	 */
	public static int findNextInputSlot(final Job job) {
		// Find largest module x
		int max = -1;
		// With no loop modules, max stays -1, so the slot is column 0.
		for (final JobLoop loop : job.getLoops())
			for (final JobModule mod : loop.getModules())
				if (mod.getX() > max)
					max = mod.getX();

		int x = max + 1;
		// Now find if any comment clashes with that x slot at y = 0
		JobCommentBox clashing = null;
		// A clashing comment is looked for first among job comments, taking the first match, then
		// among the loop modules' comments, where a later match replaces an earlier one; the
		// column is returned whether or not a rearrangement happened.
		for (final JobCommentBox c : job.getComments())
			if (c.getX() == x && c.getY() == 0) {
				clashing = c;
				break;
			}
		if (clashing == null)
			for (final JobLoop loop : job.getLoops())
				for (final JobModule mod : loop.getModules())
					for (final JobCommentBox c : mod.getComments())
						if (c.getX() == x && c.getY() == 0)
							clashing = c;
		// Found such comment, rearrange
		if (clashing != null)
			job.arrangeComments(clashing);

		return x;
	}

	/**
	 * A hint chooser used to insert new modules into a job.  A gap is attached to
	 * the end of the flow graph's area of the file and asks for modules that will
	 * start new loops.  After choosing a module, the chooser replaces itself by the
	 * appropriate module visualizer.
	 */
	protected class NewLoopModuleChooser extends JSModuleChooser implements JSAutoCompleteListener {

		public NewLoopModuleChooser(final JSHint hint) {
			super(hint, JSTextJob.this);
		}

		@Override
		public Color getColour() {
			return document.getColour(JSTextColour.InsertHintColour);
		}

		@Override
		public void choose(final char c) {
			try {
				// The menu opens at the screen position of the trailing gap, with the typed
				// character as its initial text.
				final Rectangle menuPos = document.getTextComponent().modelToView(trailing.getStartOffset());
				getAllModulesPopup().display(this, document.getTextComponent(), menuPos.x, menuPos.y, "", Character.toString(c),
						new Context(null, false), -1);
			} catch (BadLocationException ble) {
				ble.printStackTrace();
			}
		}

		@Override
		public void selectionMade(final JSAutoCompleteChoice selection, final Enum index, final Object data) {
			// The module spec comes from the chosen option or from a dictionary lookup by name;
			// names that are not user-addable are ignored. An unknown name falls back to the
			// "XXXXX" module, which is renamed after insertion.
			DtOption opt = null;
			JobModule newModule = null;
			boolean setName = false;
			DtModule spec;
			if (selection instanceof JSModuleOptionChoice) {
				opt = ((JSModuleOptionChoice) selection).getOption();
				spec = opt.getModule();
			}
			else {
				if (!JobUtilities.isModuleUserAddable(selection.getName()))
					return;
				spec = job.getDict().getModule(selection.getName());
			}

			if (spec == null) {
				spec = job.getDict().getModule("XXXXX");
				setName = true;
			}

			// Libraries are added as instructions
			if (spec.getName().startsWith("LIBRI")) {
				try {
					newModule = JobModule.create(spec, null, true);
					final JobDefinedLibrary libri = (JobDefinedLibrary)newModule;
					libri.setNumber(job.getNewLibraryNumber(libri.getType()));
					FlowOperations.insertInstruction(job, libri, job.getInstructions().size());
				}
				catch (final JobException je) {
					je.printStackTrace();
				}
			}
			else if (spec.getName().equals(GSLConstants.IFTHN_NAMES[0])) {
				final Rectangle bounds = JobUtilities.getFlowBounds(job);
				// New rows start below the flow bounds: with bounds y 2 and height 5, y is 7, so
				// the block goes to row 8; an empty flow gives row 0.
				final int y = bounds.y + bounds.height;
				newModule = FlowOperations.insertIfthnBlock(job, spec, null, false,
						0, y == 0 ? 0 : y + 1, false);
			}
			else {
				final Rectangle bounds = JobUtilities.getFlowBounds(job);
				final int x = findNextInputSlot(job);
				final int y = bounds.y + bounds.height;
				// When the first option has no buffers at index 0, the module goes into the next
				// free input column on row 0; otherwise it starts a new row at column 0.
				final DtOption defaultOption = spec.getOptions().get(0);
				if (!defaultOption.hasBuffers(0))
					newModule = FlowOperations.insertModule(job, spec, null, false,
							x, 0, false);
				else
					newModule = FlowOperations.insertModule(job, spec, null, false,
							0, y == 0 ? 0 : y + 1, false);
				// Set module name
				if (setName && newModule != null)
					((JobUndefinedModule)newModule).setName(selection.getName());
			}

			// The chosen option is applied after insertion.
			if (opt != null)
				newModule.setDtOption(opt);

			// Start editing the new module
			final JSTextVisualizer newVis = document.findVisualizer(newModule);
			// Editing starts on the new module's visualizer, with the caret move recorded and the
			// module expanded when the document unfolds inserted items.
			if (newVis != null) {
				final int origPos = document.getCaretPosition();
				newVis.startEditing(newVis);
				document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
				if (newVis instanceof JSTextModule && document.isUnfoldInserted())
					((JSTextModule)newVis).selectAndExpand(false);
			}

			JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
		}
	}

	/**
	 * Choose a module to insert into an existing loop, connected to the open
	 * buffer chosen in the hint.
	 */
	private class ConnectLoopModuleChooser extends JSModuleChooser implements JSAutoCompleteListener {

		public ConnectLoopModuleChooser(final JSHint hint) {
			super(hint, JSTextJob.this);
		}

		@Override
		public Color getColour() {
			return document.getColour(JSTextColour.InsertHintColour);
		}

		@Override
		public void choose(final char c) {
			try {
				// The menu opens at the left edge, on the caret's line.
				final Rectangle menuPos = document.getTextComponent().modelToView(document.getCaretPosition());
				getAllModulesPopup().display(this, document.getTextComponent(), 0, menuPos.y, "", Character.toString(c),
						null, -1);
			} catch (BadLocationException ble) {
				ble.printStackTrace();
			}
		}

		@Override
		public void selectionMade(final JSAutoCompleteChoice selection, final Enum index, final Object data) {
			DtOption opt = null;
			boolean setName = false;
			DtModule spec;
			if (selection instanceof JSModuleOptionChoice) {
				opt = ((JSModuleOptionChoice) selection).getOption();
				spec = opt.getModule();
			}
			else {
				if (!JobUtilities.isModuleUserAddable(selection.getName()))
					return;
				spec = job.getDict().getModule(selection.getName());
			}

			if (spec == null) {
				spec = job.getDict().getModule("XXXXX");
				setName = true;
			}

			// The buffer to connect comes from the hint's current choice, and the job is taken
			// from that buffer, hiding the field of the same name.
			final JobBufferable buffer = hint.getCurrentChoice().getBuffer();
			final Job job = buffer.getJob();
			JobModule newModule;
			// Construct a module, configure and insert it
			try {
				// The module is created and renamed before the branch below; only "LIBRI" modules
				// and plain modules use this instance, because the IFTHN branch replaces it with
				// the block that insertIfthnBlock returns.
				newModule = JobModule.create(spec, null, true);
				// Set module name
				if (setName)
					((JobUndefinedModule)newModule).setName(selection.getName());
			}
			catch (final JobException je) {
				je.printStackTrace();
				return;
			}

			if (opt != null)
				newModule.setDtOption(opt);

			// Libraries are added as instructions
			if (spec.getName().startsWith("LIBRI")) {
				final JobDefinedLibrary libri = (JobDefinedLibrary)newModule;
				libri.setNumber(job.getNewLibraryNumber(libri.getType()));
				FlowOperations.insertInstruction(job, libri, job.getInstructions().size());
			}
			else if (spec.getName().equals(GSLConstants.IFTHN_NAMES[0]))
				newModule = FlowOperations.insertIfthnBlock(job, spec, buffer, true,
						buffer.getOwner().getX() + 1, buffer.getOwner().getY() + 1, false);
			else {
				// This will change the module's parent to the next IFTHN, if applicable
				checkIfthnBranches(newModule, buffer);
				// Plain modules are connected to the chosen buffer one column right and one row
				// below its owner: an owner at (3, 5) places the module at (4, 6).
				final List<JobModule> modules = new ArrayList<>(1);
				modules.add(newModule);
				FlowOperations.insertModules(job, modules, buffer, true,
						buffer.getOwner().getX() + 1, buffer.getOwner().getY() + 1, false);
			}

			// Start editing the new module
			final JSTextVisualizer newVis = document.findVisualizer(newModule);
			if (newVis != null) {
				final int origPos = document.getCaretPosition();
				newVis.startEditing(newVis);
				document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
				if (newVis instanceof JSTextModule && document.isUnfoldInserted())
					((JSTextModule)newVis).selectAndExpand(false);
			}

			JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
		}

		/**
		 * Pasted module lists are attached to the chosen buffer in the same way, and each module
		 * is first placed into the enclosing IFTHN branch; other flavors go to the inherited paste
		 * handling.
		 */
		@Override
		public void doPaste(final Transferable t) {
			try {
				if (t.isDataFlavorSupported(TransferableJobModuleList.JobModuleListFlavor)) {
					@SuppressWarnings("unchecked")
					final ArrayList<JobModule> pasted = (ArrayList<JobModule>) t.getTransferData(TransferableJobModuleList.JobModuleListFlavor);
					final JobBufferable buffer = hint.getCurrentChoice().getBuffer();
					final Job job = buffer.getJob();

					for (final JobModule p : pasted)
						checkIfthnBranches(p, buffer);

					FlowOperations.insertModules(job, pasted, buffer, true,
							buffer.getOwner().getX() + 1, buffer.getOwner().getY() + 1, false);

					final JSTextVisualizer newVis = document.findVisualizer(pasted.get(0));
					if (newVis != null) {
						final int origPos = document.getCaretPosition();
						newVis.startEditing(newVis);
						document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
						if (newVis instanceof JSTextModule && document.isUnfoldInserted())
							((JSTextModule)newVis).selectAndExpand(false);
					}

					JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
				}
				else
					super.doPaste(t);
			}
			catch (UnsupportedFlavorException | IOException fe) {
				fe.printStackTrace();
			}
		}
	}

	/**
	 * A hint chooser used to create a new job comment where a comment hint appears.
	 * Pressing a visible key or pasting text starts the comment with that text.
	 */
	private class CommentCreator extends JSChooser {

		public CommentCreator(final JSHint hint) {
			super(hint, JSTextJob.this);
		}

		@Override
		public Color getColour() {
			return document.getColour(JSTextColour.InsertHintColour);
		}

		@Override
		public boolean accepts(final char key) {
			// Any character that is not an ISO control character starts a comment.
			return !Character.isISOControl(key);
		}

		@Override
		public void choose(final char c) {
			// A relative position of -1 with no anchor appends the comment after all unanchored
			// job comments, starting with the typed character.
			addComment(String.valueOf(c), -1, null, job);
		}

		@Override
		public void doPaste(final Transferable t) {
			// Plain text becomes a new comment; an unsupported-flavor error is ignored, and
			// non-text flavors fall through to the view's own paste handling.
			if (t.isDataFlavorSupported(DataFlavor.stringFlavor))
				try {
					final String pasted = t.getTransferData(DataFlavor.stringFlavor).toString();
					addComment(pasted, -1, null, job);
				}
			catch (UnsupportedFlavorException e) {}
			catch (IOException ie) {
				ie.printStackTrace();
			}
			else
				JSTextJob.this.doPaste(t);
		}
	}

	/**
	 * A hint chooser displaying that a module cannot be placed in the current
	 * position, as in the threads layout.
	 */
	private class DummyChooser extends JSModuleChooser {

		public DummyChooser(final JSHint hint) {
			super(hint, JSTextJob.this);
		}

		@Override
		public Color getColour() {
			// Drawn in the error highlight colour, and choosing does nothing, so the Threads
			// layout offers no module insertion here.
			return document.getColour(JSTextColour.ErrorHighlightColour);
		}

		@Override
		public void choose(final char c) {
		}
	}

	/**
	 * Useless wrapper for Job since Job can not be an Element.
	 */
	private class JobParent implements Element {

		/**
		 * Reports this view as its only child at index 0, and spans offsets from 0 to the
		 * document's length.
		 */
		@Override
		public Document getDocument() {
			return JSTextJob.this.getDocument();
		}

		@Override
		public String getName() {
			return "Abstract parent of job";
		}

		@Override
		public Element getParentElement() {
			return null;
		}

		@Override
		public int getElementCount() {
			return 1;
		}

		@Override
		public Element getElement(final int index) {
			return JSTextJob.this;
		}

		@Override
		public boolean isLeaf() {
			return false;
		}

		@Override
		public AttributeSet getAttributes() {
			return JSTextJob.this.getAttributes();
		}

		@Override
		public int getStartOffset() {
			return 0;
		}

		@Override
		public int getEndOffset() {
			return getDocument().getLength();
		}

		@Override
		public int getElementIndex(final int offset) {
			return 0;
		}
	}
}
