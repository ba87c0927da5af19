/*
 * Shows one READ instruction of a job as an editable line in the text view. The line holds any
 * comments anchored to the instruction, a coloured READ keyword, a space, the editable path value
 * and a browse button, and ends with a newline. Starting an edit underlines the keyword and opens
 * the value; stopping an edit commits the value first. Paste, delete and swap requests go to the
 * parent instruction list, and the inner chooser classes insert new instructions next to this one,
 * move the caret to the new element and commit one undo step each.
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
import ru.telbeza.cluster.xjob.jsTextVisual.margin.JSFoldingPoint;
import ru.telbeza.cluster.xjob.jsTextVisual.margin.JSInformationProvider;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSAutoCompleteChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSAutoCompleteListener;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSChooser;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSHint;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSModuleChooser;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSModuleOptionChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;
import ru.telbeza.utils.Translator;

public class JSTextReadInstruction extends JSTextVisualizer implements JobVisualizer, JSJobReflecter, JSFoldingPoint, JSInformationProvider {

  /**
   * The model instruction behind this line; it is also the anchor for comments and the position
   * reference for every insert, paste and delete.
   */
  private final JobREADInstruction jreadi;

  /**
   * Held from construction so that kill unregisters from the same job this line registered with.
   */
  private final Job job;

  /**
   * The keyword element; it shows the instruction's selection state and is underlined while the
   * value is being edited.
   */
  private JSTextVisualizer title;

  /**
   * The editable path element; caret checks, edit begin and commit, and folding are all delegated
   * to it.
   */
  private JSTextReadValue value;

  /**
   * Registers with the job so that update receives job events, then resets the child list before
   * buildContent creates elements with this line as their parent.
   */
  public JSTextReadInstruction(JSTextVisualizer parent, JobREADInstruction instr) {
    super(parent);
    jreadi = instr;
    job = instr.getJob();
    jreadi.getJob().addVisualizer(this);

    children = new ArrayList<>();
    setOwnStyle(null, null, null);
    buildContent();
  }

  /**
   * Elements are created in display order: anchored comments, then keyword, space, value, space,
   * browse button and newline. Only comments whose anchor is this exact instruction object are
   * placed here. The value is marked tabbable so that tab navigation can reach it.
   */
  public void buildContent() {
    int numComments = 0;
    for (JobCommentBox comment : jreadi.getJob().getComments())
      if (comment.getAnchor() == jreadi) {
        new JSTextComment(this, comment, jreadi.getJob());
        numComments++;
      }

    title = new ReadDeclaration(this, "READ");
    title.setSelected(jreadi.isSelected());

    new JSTextSyntax(this, -1, " ");

    value = new JSTextReadValue(this, jreadi);
    document.markAsTabbable(value);

    new JSTextSyntax(this, 0, " ");
    new JSTextBrowseButton(this, value);
    new JSTextSyntax(this, -1, "\n");
  }

  /**
   * Unregisters from the job after the element itself is removed, so job events stop reaching a
   * dead line.
   */
  protected void kill() {
    super.kill();
    job.removeVisualizer(this);
  }

  /**
   * If the value already has focus, only the caret position is checked and the keyword is left
   * alone. Otherwise the previously active element must stop editing first; if it refuses, this
   * returns false and nothing changes here. On success the keyword is underlined and repainted,
   * then the value enters edit mode.
   */
  public boolean startEditing(JSTextVisualizer vis) {
    JSTextVisualizer old = document.getActiveVisualizer();
    if (old == value) {
      value.checkCaretPosition(document.getCaretPosition());
      return true;
    }

    if (old != null && !old.stopEditing())
      return false;

    title.setUnderlined(true);
    title.paint(true);

    value.beginEdit();

    return true;
  }

  /**
   * The value must commit before the underline is removed; if the commit fails, editing stays
   * active and false is returned.
   */
  public boolean stopEditing() {
    if (!value.commitEdit())
      return false;

    title.setUnderlined(false);
    title.paint(true);

    return true;
  }

  public JSTextVisualizer assignFocus() {
    return this;
  }

  /**
   * A plain click on the instruction that is already the only one selected does nothing. A plain
   * click otherwise selects it exclusively. With shift, the flag is true only when the instruction
   * was unselected, so shift-click toggles it without clearing the other selections. The caret
   * then moves to the start of the keyword.
   */
  public void mouseSelect(boolean shift) {
    if (shift || !document.getJobElement().isOnlySelected(jreadi)) {
      document.getJobElement().selectInstruction(jreadi, !shift || !jreadi.isSelected(), !shift, true);
      document.setCaretPosition(title.getStartOffset(), false);
    }
  }

  /**
   * Each paste method forwards the items with this instruction as the anchor; when the parent is
   * not a JSTextInstructions, the paste is silently dropped.
   */
  public void pastePatches(ArrayList<JobPatch> pasted) {
    if (parent instanceof JSTextInstructions)
      ((JSTextInstructions)parent).pastePatches(pasted, jreadi);
  }

  public void pastePatchLists(ArrayList<JobPatchList> pasted) {
    if (parent instanceof JSTextInstructions)
      ((JSTextInstructions)parent).pastePatchLists(pasted, jreadi);
  }

  public void pasteGeoMods(ArrayList<JobGeoMod> pasted) {
    if (parent instanceof JSTextInstructions)
      ((JSTextInstructions)parent).pasteGeoMods(pasted, jreadi);
  }

  public void pasteGeoLibs(ArrayList<JobGeoLib> pasted) {
    if (parent instanceof JSTextInstructions)
      ((JSTextInstructions)parent).pasteGeoLibs(pasted, jreadi);
  }

  public void pasteReadInstructions(ArrayList<JobREADInstruction> pasted) {
    if (parent instanceof JSTextInstructions)
      ((JSTextInstructions)parent).pasteReadInstructions(pasted, jreadi);
  }

  /**
   * Deletion is done by the parent list so that it can remove this line along with the
   * instruction; nothing happens under any other parent.
   */
  public void deleteInstruction() {
    if (parent instanceof JSTextInstructions)
      ((JSTextInstructions)parent).deleteInstruction(jreadi);
  }

  /**
   * Moves this instruction one step up or down through the parent list; it does nothing outside a
   * JSTextInstructions parent.
   */
  public void swapInstruction(boolean up) {
    if (parent instanceof JSTextInstructions)
      ((JSTextInstructions)parent).swapInstruction(jreadi, up, false);
  }

  /**
   * Offers seven choosers, one for each kind of new item, in a gap line placed before the first
   * child or after the last. The caret moves into the gap so the next key or click goes to the
   * choosers. Every chooser except the comment creator gets the before flag, so the new
   * instruction lands on the matching side of this one in the job's list.
   */
  public void insertInstruction(boolean before) {
    ArrayList<JSChooser> choosers = new ArrayList<>();
    choosers.add(new ReadCreator(new JSHint(Translator.translateJobEditor("HINT_NEW_READ"), null), jreadi, before));
    choosers.add(new PatchChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_PATCH"), null), jreadi,
            before));
    choosers.add(new GeoModChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_GEOMOD"), null), jreadi,
            before));
    choosers.add(new GeoLibChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_GEOLIB"), null), jreadi,
            before));
    choosers.add(new PatchListChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_PATCH_LIST"), null),
            jreadi, before));
    choosers.add(new LibriChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_LIBRI_OUT"), null), jreadi,
            before));
    choosers.add(new CommentCreator(new JSHint(Translator.translateJobEditor("HINT_NEW_COMMENT"), null)));

    JSTextGap insertGap = new JSTextGap(this, before ? 0 : getElementCount(), "\n",
            choosers, true);
    insertGap.paint(true);
    document.setCaretPosition(insertGap.getStartOffset(), false);
  }

  public JobObject getJobObject() {
    return jreadi;
  }

  /**
   * The first instruction has the job itself as predecessor. If the instruction is not in the
   * list, indexOf gives -1 and the job is returned too. Example: at index 3 the result is the
   * instruction at index 2.
   */
  public JobObject getPreviousJobObject() {
    Job job = jreadi.getJob();
    int index = job.getInstructions().indexOf(jreadi);
    return index > 0 ? job.getInstructions().get(index - 1) : job;
  }

  /**
   * For the last instruction, the next object is the job's first loop if any loop exists,
   * otherwise the job. Example: with five instructions, index 4 is not below 4, so it falls
   * through to loops.
   */
  public JobObject getNextJobObject() {
    Job job = jreadi.getJob();
    List<JobInstruction> instructions = job.getInstructions();
    int index = instructions.indexOf(jreadi);
    if (index < instructions.size() - 1)
      return instructions.get(index + 1);
    else
      return job.getLoops().size() > 0 ? job.getLoops().get(0) : job;
  }

  /**
   * Inserts a patch instruction, either by name through the patch popup or by browsing for a file.
   */
  private class PatchChooser extends JSModuleChooser implements JSAutoCompleteListener, JSBrowser {

    /**
     * The instruction that the new patch is placed next to.
     */
    private final JobInstruction context;

    /**
     * True places the new item at the context's index and pushes the context down; false places it
     * right after.
     */
    private final boolean before;

    public PatchChooser(JSHint hint, JobInstruction context, boolean before) {
      super(hint, JSTextReadInstruction.this);
      hint.setBrowser(this);

      this.context = context;
      this.before = before;
    }

    public Color getColour() {
      return document.getColour(JSTextColour.InsertHintColour);
    }

    /**
     * Opens the patch popup at the caret's vertical position and passes it the typed character. If
     * the caret offset cannot be mapped to view coordinates, the popup is not shown and the stack
     * trace is printed.
     */
    public void choose(char c) {
      try {
        Rectangle menuPos = document.getTextComponent().modelToView(document.getCaretPosition());
        document.getJobElement().getPatchPopup().display(this, document.getTextComponent(), 0, menuPos.y, "",
                Character.toString(c), null, -1);
      } catch (BadLocationException ble) {
        ble.printStackTrace();
      }
    }

    /**
     * Does nothing when there is no choice, the choice is a comment entry, or the dictionary
     * cannot hold patches. A patch is flagged as patched when it is not among the dictionary's
     * default patches. Example: with the context at index 2, before inserts at 2 and after inserts
     * at 3.
     */
    public void selectionMade(JSAutoCompleteChoice choice, Enum e, Object data) {
      Job job = jreadi.getJob();
      if (choice == null) return;
      if (choice.isComment()) return;
      if (!(job.getDict() instanceof DtPatchedDictionary)) return;

      String patchName = choice.toString();
      DtPatchedDictionary dict = (DtPatchedDictionary)job.getDict();
      DtPatch dtPatch = dict.getPossiblePatch(patchName);
      boolean patched = !job.getDict().getDefaultPatches().contains(dtPatch);
      JobPatch patch = new JobPatch(job.getDict(), dtPatch, patched);
      int idx = job.getInstructions().indexOf(context);
      FlowOperations.insertInstruction(job, patch, before ? idx : idx + 1);
      // The new line starts editing and the caret jump is recorded for undo; modules are also
      // unfolded when the document is set to unfold inserted items. The undo commit runs even if
      // no visualizer was found.
      JSTextVisualizer newVis = document.findVisualizer(patch);
      if (newVis != null) {
        int origPos = document.getCaretPosition();
        newVis.startEditing(newVis);
        document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
        if (newVis instanceof JSTextModule)
          if (document.isUnfoldInserted())
            ((JSTextModule)newVis).selectAndExpand(false);
      }
      JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
    }

    /**
     * Returns early if the file dialog is cancelled. A file that the dictionary recognises as a
     * known patch is handled like a named patch and its path is dropped. Any other file becomes a
     * patch flagged as patched, with the file's directory and name set on it.
     */
    public void browse() {
      Job job = jreadi.getJob();
      File selection = JSPatchSelector.select(document.getTextComponent());
      if (selection == null) return;

      String path = selection.getParent();
      String name = selection.getName();

      DtPatch dtPatch = null;
      if (job.getDict() instanceof DtPatchedDictionary) {
        DtPatchedDictionary dict = (DtPatchedDictionary)job.getDict();
        dtPatch = dict.getPossiblePatch(selection);
        if (dtPatch != null) path = null;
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
        if (newVis instanceof JSTextModule)
          if (document.isUnfoldInserted())
            ((JSTextModule)newVis).selectAndExpand(false);
      }
      JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
    }
  }

  /**
   * Inserts a patch-list instruction from a chosen file or from the default file path. accepts
   * rejects every character and choose is empty, so this chooser acts only through browse and
   * defau1t.
   */
  private class PatchListChooser extends JSChooser implements JSBrowser, JSDefaulter {

    JobREADInstruction context;
    boolean before;

    public PatchListChooser(JSHint hint, JobREADInstruction context, boolean before) {
      super(hint, JSTextReadInstruction.this);

      this.context = context;
      this.before = before;
      hint.setBrowser(this);
      hint.setDefaulter(this);
    }

    public Color getColour() {
      return document.getColour(JSTextColour.InsertHintColour);
    }

    public boolean accepts(char c) {
      return false;
    }

    public void choose(char c) {
    }

    /**
     * The chosen file's absolute path is used. Nothing is inserted and no undo step is committed
     * unless the file exists and is readable.
     */
    public void browse() {
      File selection = JSPatchListSelector.select(document.getTextComponent());
      if (selection == null) return;

      String path = selection.getAbsolutePath();
      File patchListFile = new File(path);
      if (patchListFile.exists() && patchListFile.canRead()) {

        Job job = jreadi.getJob();
        JobPatchList plist = new JobPatchList(job.getDict(), path);
        int idx = job.getInstructions().indexOf(context);
        FlowOperations.insertInstruction(job, plist, before ? idx : idx + 1);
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
     * Takes its path from GVTPatchList and stops early when that gives null. It applies the same
     * exists-and-readable check as browse before inserting.
     */
    public void defau1t() {
      GVTPatchList gvtPatchList = new GVTPatchList();
      String path = gvtPatchList.getGVTPatchListFilePath();
      if (path == null) return;
      File patchListFile = new File(path);
      if (patchListFile.exists() && patchListFile.canRead()) {
        Job job = jreadi.getJob();
        JobPatchList plist = new JobPatchList(job.getDict(), path);
        int idx = job.getInstructions().indexOf(context);
        FlowOperations.insertInstruction(job, plist, before ? idx : idx + 1);
        JSTextVisualizer newVis = document.findVisualizer(plist);
        if (newVis != null) {
          int origPos = document.getCaretPosition();
          newVis.startEditing(newVis);
          document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
        }
        JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
      }
    }

  }

  /**
   * Starts a new READ instruction from any non-control key, or from a file picked with the
   * browser.
   */
  private class ReadCreator extends JSChooser implements JSBrowser {

    private final JobInstruction context;

    private final boolean before;

    public ReadCreator(JSHint hint, JobInstruction context, boolean before) {
      super(hint, JSTextReadInstruction.this);
      this.context = context;
      this.before = before;
      hint.setBrowser(this);
    }

    public Color getColour() {
      return document.getColour(JSTextColour.InsertHintColour);
    }

    public boolean accepts(char c) {
      return !Character.isISOControl(c);
    }

    /**
     * The typed character becomes the whole initial path of the new READ. The caret is placed
     * directly instead of through startEditing.
     */
    public void choose(char c) {
      Job job = jreadi.getJob();
      int origPos = document.getCaretPosition();
      JobREADInstruction instr = new JobREADInstruction();
      instr.setPath(String.valueOf(c));
      int idx = job.getInstructions().indexOf(context);
      FlowOperations.insertInstruction(job, instr, before ? idx : idx + 1);
      JSTextVisualizer vis = document.findVisualizer(instr);
      if (vis != null) {
        // In a new line there are no comments, so "READ" plus one space takes five characters;
        // offset 6 then falls just after the single typed path character, provided the value
        // begins right after that space.
        int newPos = vis.getStartOffset() + 6;
        document.setCaretPosition(newPos, false);
        document.noteUndoableCaretMove(origPos, newPos);
      }
      JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
    }

    /**
     * The chosen file's absolute path becomes the READ path. Nothing is inserted and no undo step
     * is committed if the file is missing or unreadable.
     */
    public void browse() {
      Job job = jreadi.getJob();
      File selection = JSPatchListSelector.select(document.getTextComponent());
      if (selection == null) return;

      String path = selection.getAbsolutePath();
      File readFile = new File(path);
      if (readFile.exists() && readFile.canRead()) {
        JobREADInstruction instr = new JobREADInstruction();
        instr.setPath(path);
        int idx = job.getInstructions().indexOf(context);
        FlowOperations.insertInstruction(job, instr, before ? idx : idx + 1);
        JSTextVisualizer newVis = document.findVisualizer(instr);
        if (newVis != null) {
          int origPos = document.getCaretPosition();
          newVis.startEditing(newVis);
          document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
        }
        JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
      }
    }
  }

  /**
   * Inserts a JobGeoMod built from a browsed file only; typed keys are rejected and choose is
   * empty.
   */
  private class GeoModChooser extends JSChooser implements JSBrowser {

    JobREADInstruction context;
    boolean before;

    public GeoModChooser(JSHint hint, JobREADInstruction context, boolean before) {
      super(hint, JSTextReadInstruction.this);

      this.context = context;
      this.before = before;
      hint.setBrowser(this);
    }

    public Color getColour() {
      return document.getColour(JSTextColour.InsertHintColour);
    }

    public boolean accepts(char c) {
      return false;
    }

    public void choose(char c) {
    }

    /**
     * The geo-mod is inserted only when the chosen file exists and is readable; a cancelled dialog
     * ends the method at once.
     */
    public void browse() {
      File selection = JSGeoModSelector.select(document.getTextComponent());
      if (selection == null) return;

      String path = selection.getAbsolutePath();
      File patchListFile = new File(path);
      if (patchListFile.exists() && patchListFile.canRead()) {
        Job job = jreadi.getJob();
        JobGeoMod plist = new JobGeoMod(job, job.getDict(), path);
        int idx = job.getInstructions().indexOf(context);
        FlowOperations.insertInstruction(job, plist, before ? idx : idx + 1);
        JSTextVisualizer newVis = document.findVisualizer(plist);
        if (newVis != null) {
          int origPos = document.getCaretPosition();
          newVis.startEditing(newVis);
          document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
        }
        JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
      }
    }
  }

  /**
   * Works like the geo-mod chooser but builds a JobGeoLib from the chosen readable file.
   */
  private class GeoLibChooser extends JSChooser implements JSBrowser {

    JobREADInstruction context;
    boolean before;

    public GeoLibChooser(JSHint hint, JobREADInstruction context, boolean before) {
      super(hint, JSTextReadInstruction.this);

      this.context = context;
      this.before = before;
      hint.setBrowser(this);
    }

    public Color getColour() {
      return document.getColour(JSTextColour.InsertHintColour);
    }

    public boolean accepts(char c) {
      return false;
    }

    public void choose(char c) {
    }

    /**
     * The chosen file must exist and be readable before the JobGeoLib is built and inserted;
     * otherwise no undo step is committed.
     */
    public void browse() {
      File selection = JSGeoLibSelector.select(document.getTextComponent());
      if (selection == null) return;

      String path = selection.getAbsolutePath();
      File patchListFile = new File(path);
      if (patchListFile.exists() && patchListFile.canRead()) {
        Job job = jreadi.getJob();
        JobGeoLib plist = new JobGeoLib(job, job.getDict(), path);
        int idx = job.getInstructions().indexOf(context);
        FlowOperations.insertInstruction(job, plist, before ? idx : idx + 1);
        JSTextVisualizer newVis = document.findVisualizer(plist);
        if (newVis != null) {
          int origPos = document.getCaretPosition();
          newVis.startEditing(newVis);
          document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
        }
        JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
      }
    }
  }

  /**
   * Inserts a library module chosen from the library popup. It sets no browser, so selection
   * through the popup is its only path.
   */
  private class LibriChooser extends JSModuleChooser implements JSAutoCompleteListener {

    private final JobInstruction context;

    private final boolean before;

    public LibriChooser(JSHint hint, JobInstruction context, boolean before) {
      super(hint, JSTextReadInstruction.this);

      this.context = context;
      this.before = before;
    }

    public Color getColour() {
      return document.getColour(JSTextColour.InsertHintColour);
    }

    /**
     * The popup filter starts as "LIB" plus the typed character, except that 'l' or 'L' gives just
     * "LIB". Example: typing '2' gives "LIB2", while typing 'l' does not give "LIBl".
     */
    public void choose(char c) {
      try {
      Rectangle menuPos = document.getTextComponent().modelToView(document.getCaretPosition());
      document.getJobElement().getLibriPopup().display(this, document.getTextComponent(), 0, menuPos.y, "",
              c == 'l' || c == 'L' ? "LIB" : "LIB" + c, null, -1);
      } catch(BadLocationException ble) {
        ble.printStackTrace();
      }
    }

    /**
     * The module spec comes from the option's module for an option choice, or otherwise from a
     * dictionary lookup by name; a null spec ends the method. Insertion happens only for a defined
     * library or a spec that can live outside a loop; anything else is silently ignored.
     */
    public void selectionMade(JSAutoCompleteChoice choice, Enum e, Object data) {
      try {
        Job job = jreadi.getJob();
        DtModule spec;
        DtOption opt = null;
        if (choice instanceof JSModuleOptionChoice) {
          opt = ((JSModuleOptionChoice)choice).getOption();
          spec = opt.getModule();
        } else
          spec = job.getDict().getModule(choice.getName());
        if (spec == null) return;

        JobModule newLibri = JobModule.create(spec, null, true);
        int idx = job.getInstructions().indexOf(context);
        if (newLibri instanceof JobDefinedLibrary || spec.canOutOfLoop()) {
            if (newLibri instanceof JobDefinedLibrary) {
                JobDefinedLibrary libri = (JobDefinedLibrary)newLibri;
                // A defined library gets the job's next free number for its type before it enters
                // the instruction list.
                libri.setNumber(job.getNewLibraryNumber(libri.getType()));
            }
            FlowOperations.insertInstruction(job, newLibri, before ? idx : idx + 1);
            // The option is applied after insertion, and the caret is moved without starting an
            // edit on the new line.
            if (opt != null) newLibri.setDtOption(opt);
            JSTextVisualizer newVis = document.findVisualizer(newLibri);
            if (newVis != null) {
                int origPos = document.getCaretPosition();
                getDocument().setCaretPosition(newVis.getStartOffset(), false);
                document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
                if (newVis instanceof JSTextModule)
                    if (document.isUnfoldInserted())
                        ((JSTextModule) newVis).selectAndExpand(false);
            }
            JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
        }
      } catch(JobException je) {
        je.printStackTrace();
      }
    }
  }

  /**
   * Turns the first typed character, or pasted text, into a comment anchored to this instruction.
   */
  private class CommentCreator extends JSChooser {

    public CommentCreator(JSHint hint) {
      super(hint, JSTextReadInstruction.this);
    }

    public Color getColour() {
      return document.getColour(JSTextColour.InsertHintColour);
    }

    public boolean accepts(char c) {
      return !Character.isISOControl(c);
    }

    public void choose(char c) {
      document.getJobElement().addComment(String.valueOf(c), 0, jreadi, jreadi.getJob());
    }

    /**
     * Pasted string data becomes the comment text; other data flavours fall back to the inherited
     * paste. An UnsupportedFlavorException is ignored, and an IOException is printed.
     */
    public void doPaste(Transferable data) {
      if (data.isDataFlavorSupported(DataFlavor.stringFlavor))
        try {
          String pasted = data.getTransferData(DataFlavor.stringFlavor).toString();
          document.getJobElement().addComment(pasted, 0, jreadi, jreadi.getJob());
        } catch (UnsupportedFlavorException ufe) {
        } catch (IOException ie) {
          System.err.println(ie.getMessage());
          ie.printStackTrace();
        }
      else
        super.doPaste(data);

    }
  }

  /**
   * Folding is offered only for a correct instruction, and the folded state is always reported as
   * not unfolded; toggling is delegated to the value element.
   */
  public boolean isUnfoldable() {
    return jreadi.isCorrect();
  }

  public boolean isUnfolded() {
    return false;
  }

  public void toggleFolded() {
    value.toggleContent();
  }

  /**
   * For the margin, errors and comments are never flagged, while a warning and its message appear
   * whenever the instruction is not correct.
   */
  public boolean hasError() {
    return false;
  }

  public String getStatus() {
    return null;
  }

  public boolean hasWarning() {
    return !jreadi.isCorrect();
  }

  public boolean hasComment() {
    return false;
  }

  public String getMessage() {
    return jreadi.isCorrect() ? null : "No library loaded";
  }

  /**
   * Only selection events are handled: the keyword is restyled and repainted to match the
   * instruction's selected flag. All other event types are ignored.
   */
  public void update(JobEvent je) {
    switch (je.getType()) {
    case Modules_Selected:
      title.setSelected(jreadi.isSelected());
      title.paint(true);
      break;
    }
  }

  /**
   * The READ keyword element, drawn in the READ instruction colour; an empty text is replaced by
   * two spaces.
   */
  private static class ReadDeclaration extends JSTextDeclaration {

    ReadDeclaration(JSTextVisualizer parent, String text) {
      super(parent, text.length() > 0 ? text : "  ");

      setOwnStyle(document.getColour(JSTextColour.ReadInstructionColour), null, null);
    }
  }
}
