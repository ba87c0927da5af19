/*
 * Turns one job module into a line of editable text and maps keys, mouse clicks, menu choices and
 * clipboard transfers on that line to edits of the job. buildElements lays out the comments,
 * indent, name, buffers and option, and when the line is unfolded it adds switches, the matrix
 * flow control and groups. refresh destroys these elements and rebuilds them when update receives
 * a structural event. Each edit goes through FlowOperations or the module itself; the caret then
 * moves to the new visualizer, the move is noted for undo, and JobUndoManager commits the step.
 * The inner chooser classes back the insert gap built by insertModule, and each one inserts one
 * kind of item.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.JTextComponent.KeyBinding;
import javax.swing.text.Keymap;
import javax.swing.text.TextAction;

import ru.dorroria.dict.DtDictionary;
import ru.dorroria.dict.DtMatrixFlowControl;
import ru.dorroria.dict.DtModule;
import ru.dorroria.dict.DtOption;
import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.dict.DtPatch;
import ru.dorroria.dict.DtPatchedDictionary;
import ru.dorroria.gui.resources.JobEditorResourceManager;
import ru.dorroria.util.GSLConstants;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobAuxBuffer;
import ru.dorroria.xjob.job.JobBufferIterator;
import ru.dorroria.xjob.job.JobBufferable;
import ru.dorroria.xjob.job.JobCommentBox;
import ru.dorroria.xjob.job.JobDefinedLibrary;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.JobGeoLib;
import ru.dorroria.xjob.job.JobGeoMod;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobIfthnModule;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobMatrixFlowControl;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobPatch;
import ru.dorroria.xjob.job.JobPatchList;
import ru.dorroria.xjob.job.JobREADInstruction;
import ru.dorroria.xjob.job.JobSwitch;
import ru.dorroria.xjob.job.JobUndefinedModule;
import ru.dorroria.xjob.job.JobUtilities;
import ru.dorroria.xjob.job.JobValueEvent;
import ru.dorroria.xjob.job.JobValueVisualizer;
import ru.dorroria.xjob.job.JobViolation;
import ru.dorroria.xjob.job.JobVisualizer;
import ru.dorroria.xjob.job.datatransfer.TransferableJobCommentLineList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobCommentList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobGeoLibList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobGeoModList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobGroup;
import ru.dorroria.xjob.job.datatransfer.TransferableJobModuleList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobPatchList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobPatchListList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobREADInstructionList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobSwitchList;
import ru.dorroria.xjob.job.reconstruction.BufferDesignater;
import ru.dorroria.xjob.job.reconstruction.FlowOperations;
import ru.dorroria.xjob.job.undo.JobCommandStack;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.job.undo.JobUndoable;
import ru.dorroria.xjob.main.GVTPatchList;
import ru.dorroria.xjob.main.Xjob;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;
import ru.telbeza.cluster.xjob.jsTextVisual.JSTextJobViewFactory;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSSingleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.datatransfer.JSTransferHandler;
import ru.telbeza.cluster.xjob.jsTextVisual.dialogs.JSGeoLibSelector;
import ru.telbeza.cluster.xjob.jsTextVisual.dialogs.JSGeoModSelector;
import ru.telbeza.cluster.xjob.jsTextVisual.dialogs.JSPatchListSelector;
import ru.telbeza.cluster.xjob.jsTextVisual.dialogs.JSPatchSelector;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextPane;
import ru.telbeza.cluster.xjob.jsTextVisual.margin.JSFoldingPoint;
import ru.telbeza.cluster.xjob.jsTextVisual.margin.JSInformationProvider;
import ru.telbeza.cluster.xjob.jsTextVisual.margin.JSSwitchPoint;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSAutoCompleteChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSAutoCompleteListener;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSAutoCompleteMenu;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSBufferChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSChooser;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSHint;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSModuleChooser;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSModuleOptionChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;
import ru.telbeza.utils.Translator;

/**
 * Besides rendering the line, it answers the margin's queries (error, status, fold state,
 * switches) straight from the JobModule each time they are asked, so only the expanded flag has to
 * be kept in step with the model.
 */
public class JSTextModule extends JSTextVisualizer implements JSJobReflecter, JobVisualizer, JSAutoCompleteListener, JSInformationProvider, JSFoldingPoint, JSSwitchPoint, JSTextExpandable
{
    /**
     * The modelled module. The constructor registers this object as its visualizer and kill
     * removes it; every edit method reaches the job through this reference.
     */
    private final JobModule module;
    /**
     * Held separately so that kill removes this visualizer from the same job object the
     * constructor registered it with.
     */
    private final Job job;

    /**
     * Element that shows the module's name and carries the selection, underline and error marks.
     * It stays null when the first buildElements call returns early for a hidden commented-out
     * module, which is why checkViolation, flashBackground and update test it for null first.
     */
    private JSTextVisualizer title;

    /**
     * Key map for this module, whose parent is the document's default key map; startEditing
     * installs it and stopEditing switches back to the default one.
     */
    private final Keymap keymap;
    /**
     * Context menu shown by typeContextMenu. It holds one item, the comment toggle, whose text and
     * icon refreshMenuActions keeps in line with the commented-out state.
     */
    private final JPopupMenu actionPopup;
  /**
   * Buffer pickers opened by chooseInput and chooseOutput. Each is created with its own MenuID so
   * that selectionMade can tell which buffer a choice belongs to.
   */
  private final JSAutoCompleteMenu inputPopup;
  private final JSAutoCompleteMenu outputPopup;

  /**
   * Ids given to the two buffer popups and compared in selectionMade.
   */
  private enum MenuID { InputBuffer, OutputBuffer }

  /**
   * Buffer elements, set by buildElements only when buffers are displayed and the module is not a
   * library; chooseInput and chooseOutput do nothing while these are null.
   */
  private JSTextModuleBuffer input = null;
    private JSTextModuleBuffer output = null;

    /**
     * True only when the last buildElements built the matrix flow control and groups; switches
     * alone do not set it. setExpanded compares against it, and refresh records it into the job
     * element before rebuilding.
     */
    private boolean expanded;
    /**
     * Fixed at construction; when it is false, no buffer elements are built in either naming mode.
     */
    private final boolean displayBuffers;

    /**
     * Recomputed at the start of each buildElements from the document's naming setting; update
     * reads it when it recreates the title after a rename.
     */
    private boolean GSLCodingMode = false;

    /**
     * Attached to each of the module's groups in the constructor and detached in kill, so that a
     * change to group content re-runs checkViolation. It covers only the groups present at
     * construction.
     */
    private final GroupListener groupListener = new GroupListener();
    /**
     * Chooser that DefaultAction hands letter keys to. buildElements sets a LibriChooser for
     * libraries and, for everything else, an InsertModuleChooser that inserts after this module.
     */
    private JSModuleChooser defaultChooser;

    // for indentation of IF-bodies
    private String indentPadding;
    /**
     * Position of the module in its parent's instruction or module list, computed once in the
     * constructor; refresh does not recompute it. It is -1 when the module is not found in that
     * list.
     */
    private final int moduleIndex;

    /**
     * First comment element built above the title, or null. refresh uses it, or the title when it
     * is null, to find where this line sits among the tabbable elements.
     */
    private JSTextVisualizer firstComment;

  /**
   * Shared with actionPopup. It is created in the constructor before refreshMenuActions runs,
   * because that method sets its name and icon.
   */
  private final Action toggleCommentAction;

  /**
   * Used when the document's key mapping equals "qed". The action names here must equal the names
   * given to the TextAction classes at the end of this class, because loadKeymap pairs bindings
   * with actions by name.
   */
  private static final KeyBinding[] qedBindings =
      {
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "ToggleModule"), // folds/unfolds the Module on a key press
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK), "ScrollDown"), // Swaps the module with the one following it ...
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK), "ScrollUp"), // .. or the one above it
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.ALT_DOWN_MASK), "MoveDown"), // Moves the Module span down by one line ...
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.ALT_DOWN_MASK), "MoveUp"), // .. or up by one line
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.ALT_DOWN_MASK), "AppendSwitch"), // Adds a new switch after all switches
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK), "PreviewScrollDown"), // Preview
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK), "PreviewScrollUp"), // Swapping
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK), "PreviewMoveDown"), // Modules
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK), "PreviewMoveUp"), // Moving
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, InputEvent.ALT_DOWN_MASK), "ToggleModule"), // Toggles the selected Module on a key press
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.CTRL_DOWN_MASK), (String) JSTransferHandler.getCutAction().getValue(Action.NAME)), // Deletes the module on a key press
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_K, InputEvent.CTRL_DOWN_MASK), (String) JSTransferHandler.getCutAction().getValue(Action.NAME)), // Deletes the module on another key press
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "InsertModule"), // Calls the Insert menu to insert a newModule after the Module
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_NUMBER_SIGN, InputEvent.CTRL_DOWN_MASK), "AppendComment"), // Appends a comment to the module
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK), "AppendComment"), // Appends a comment to the module
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.ALT_DOWN_MASK), "EnableMatrix"), // Enables a Matrix flow control
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK), "DisableMatrix"), // Disables a Matrix flow control
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.CTRL_DOWN_MASK), "CommentModule") // Turns the module into a comment
      };
  /**
   * Compared with qedBindings, this table adds Home bound to NumPadToggleModule and binds Ctrl+O
   * to ToggleModule in place of Alt+Minus; every other binding is the same.
   */
  private static final KeyBinding[] bindings =
      { // the same as qedBindings, but there are some differences in the codes of buttons
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "ToggleModule"),
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "NumPadToggleModule"),
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK), "ScrollDown"),
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK), "ScrollUp"),
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.ALT_DOWN_MASK), "MoveDown"),
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.ALT_DOWN_MASK), "MoveUp"),
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.ALT_DOWN_MASK), "AppendSwitch"),
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK), "PreviewScrollDown"),
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK), "PreviewScrollUp"),
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK), "PreviewMoveDown"),
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK), "PreviewMoveUp"),
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK), "ToggleModule"),
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.CTRL_DOWN_MASK), (String) JSTransferHandler.getCutAction().getValue(Action.NAME)),
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_K, InputEvent.CTRL_DOWN_MASK), (String) JSTransferHandler.getCutAction().getValue(Action.NAME)),
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "InsertModule"),
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_NUMBER_SIGN, InputEvent.CTRL_DOWN_MASK), "AppendComment"),
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK), "AppendComment"),
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.ALT_DOWN_MASK), "EnableMatrix"),
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK), "DisableMatrix"),
          new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.CTRL_DOWN_MASK), "CommentModule")
      };

    /**
    * Strips a special module name prefix.
    * 
    * @param module the module 
    * @return the name
    */
  public static String getName(JobModule module)
  {
    if (module instanceof JobUndefinedModule)
    {
      // Undefined modules may carry a leading "* " marker that is not shown: for example "* ABC"
      // is displayed as "ABC", while a name without the marker is returned unchanged.
      String name = module.getName();
      return (name.startsWith("* ") ? name.substring(2) : name);
    }
    // Every other kind of module takes its display name from ModuleNaming.
    return ModuleNaming.getName(module);
  }
    
    /**
     * Builds the line at child index ind of par. The order of steps matters: the children list
     * must exist before buildElements adds to it, and the comment toggle action must exist before
     * refreshMenuActions runs. The key map is built last, after the elements.
     */
    protected JSTextModule(JSTextVisualizer par, int ind, JobModule jobModule, boolean showBuffers)
    {
        super(par, ind);
        this.module = jobModule;
        this.job = jobModule.getJob();
        this.displayBuffers = showBuffers;
        // buildElements creates its elements with this object as their parent, so the list has to
        // exist before that call.
        children = new ArrayList<>();
        // Registering with both the job and the module lets update receive the events that trigger
        // a rebuild or a title change.
        module.getJob().addVisualizer(this);
        module.addVisualizer(this);
        for (JobGroup g: module.getGroups())
          g.addVisualizer(groupListener);

        JobObject parent = jobModule.getParent();
        // A module's parent is either the Job, whose instruction list is searched, or otherwise a
        // JobLoop; any other parent type would fail the cast.
        this.moduleIndex = parent instanceof Job ? ((Job)parent).getInstructions().indexOf(jobModule) : ((JobLoop)parent).getModules().indexOf(jobModule);

        actionPopup = new JPopupMenu();
        // Assigned inline so the field is already set when refreshMenuActions reads it on the next
        // line.
        actionPopup.add(toggleCommentAction = new ToggleModuleCommentAction());
        refreshMenuActions();
        
        buildElements();
        // The first error check is queued on the Swing event thread instead of running now, so it
        // happens after the code currently running on that thread has returned.
        SwingUtilities.invokeLater(this::checkViolation);

        inputPopup = new JSAutoCompleteMenu(MenuID.InputBuffer, false, true, true, false, null);
        outputPopup = new JSAutoCompleteMenu(MenuID.OutputBuffer, false, true, true, false, null);
        // Creates a new key map named "ModuleMap" whose parent is the document's default map, so
        // keys that are not bound here fall through to the default bindings.
        keymap = JTextComponent.addKeymap("ModuleMap", document.getDefaultKeymap());
        // Typed keys with no binding go to DefaultAction, which starts module insertion when a
        // letter is typed.
        keymap.setDefaultAction(new DefaultAction());
        // loadKeymap binds each KeyStroke to the action in this array that has the binding's
        // action name. NumPadToggleModule appears only in the default table, so under qed its
        // action is loaded but no key reaches it.
        JTextComponent.loadKeymap(keymap, Objects.equals(document.getKeyMapping(), "qed") ? qedBindings : bindings, // Loads the bindings of the chosen key mapping
            new Action[] {
            new JSSingleAction(new ToggleModuleAction(), document),
                    new JSSingleAction(new NumPadToggleModuleAction(), document),
                new JSSingleAction(new ScrollDownAction(), document),
                new JSSingleAction(new ScrollUpAction(), document),
                new JSSingleAction(new MoveDownAction(), document),
                new JSSingleAction(new MoveUpAction(), document),
                new JSSingleAction(new AppendSwitchAction(), document),
                new JSSingleAction(new PreviewScrollDownAction(), document),
                new JSSingleAction(new PreviewScrollUpAction(), document),
                new JSSingleAction(new PreviewMoveDownAction(), document),
                new JSSingleAction(new PreviewMoveUpAction(), document),
                new JSSingleAction(new InsertModuleAction(), document),
                new JSSingleAction(JSTransferHandler.getCutAction(), document),
                new JSSingleAction(new AppendCommentAction(), document),
                new JSSingleAction(new EnableMatrixAction(), document),
                new JSSingleAction(new DisableMatrixAction(), document),
                  new JSSingleAction(new CommentModuleAction(), document),
                });
    }

    public JSTextModule(JSTextVisualizer par, JobModule jobModule, boolean showBuffers)
    {
        // Appends the line after the parent's current last element.
        this(par, par.getElementCount(), jobModule, showBuffers);
    }

    // Adds elements, Inputs, Outputs, and Properties in the text of GSL program
    public void buildElements()
    {
        // A hidden commented-out module gets no elements at all, and fields such as title and
        // expanded keep whatever values they had before.
        if ((module.isCommentedOut()) && (!document.isShowingCommentedInstructions())) return;

        GSLCodingMode = document.getNames() == JSTextJobDocument.Names.GSLCoding;
        // Tells the document that this module now has a visible line.
        document.recordDisplayedModule(module);
        // Reset on every rebuild; the IF-body indent and the first comment are recomputed below.
        indentPadding = "";
        firstComment = null;
        boolean first = true;
        // Comments anchored to this module are shown above it: first those held by the job, then
        // those held by the module. Whichever comment is built first is kept in firstComment.
        for (JobCommentBox comment: module.getJob().getComments())
          if (comment.getAnchor() == module)
          {
            JSTextComment c = new JSTextComment(this, comment, module.getJob());
            if (first)
            {
              firstComment = c;
              first = false;
            }
          }
        for (JobCommentBox comment: module.getComments())
          if (comment.getAnchor() == module)
          {
            JSTextComment c = new JSTextComment(this, comment, module);
            if (first)
            {
              firstComment = c;
              first = false;
            }
          }
        // Column, counted from the title's start, at which the option text begins; switches, the
        // matrix flow control and groups are indented from it.
        int valueIndent;
        // A library line has an optional "* " coding marker or an empty indent, then the name,
        // then the library number in parentheses. Libraries get no IF indentation and no buffers.
        if (module instanceof JobDefinedLibrary)
        {
            if (GSLCodingMode)
                new ModuleCoding(this, "* ");
            else
                new JSTextSyntax(this, 0, indentPadding);
            title = new ModuleLibraryDeclaration(this, getName(module));
            document.markAsTabbable(title);
            new JSTextSyntax(this, 0, "(");
            new JSTextLibriNumber(this, (JobDefinedLibrary)module);
            new JSTextSyntax(this, 0, ")");
            defaultChooser = new LibriChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_LIBRI_OUT"), null), module, false);
            valueIndent = 0;
        }
        else 
        {
          // IF bodies are indented by the level times the document's IF indent. ELSE, ELSIF and
          // ENDIF use one level less, so they line up with the level above. For example, level 2
          // with an indent of 3 builds the format "%6s", which gives six spaces, while an ELSE at
          // level 2 gets three. At level 0 no padding is built.
          if (document.isIndentIfthns() && !GSLCodingMode)
          {
            JobIfthnModule ifthn = module.getIfthnParent();
            if (ifthn != null)
            {
              int level = ifthn.getLevel();
              if ((getName(module).equals("ELSE")) || (getName(module).equals("ELSIF")) || (getName(module).equals("ENDIF")))
                level--;
              if (level > 0)
              {
                String format = "%" + (level * document.getIfthnIndent()) + "s";
                indentPadding = String.format(format, "");
              }
            }
          }
            // In text mode the indent is a syntax element of its own, even when it is empty.
            if (!GSLCodingMode) new JSTextSyntax(this, 0, indentPadding);
            valueIndent = indentPadding.length();
            // Undefined modules use their own declaration class; in coding mode a separate "* "
            // element comes before the name.
            if (module instanceof JobUndefinedModule)
            {
              if(GSLCodingMode) new UnknownModuleDeclaration(this, "* ");
              title = new UnknownModuleDeclaration(this, getName(module));
            }
            else
            {
                // In coding mode the name is drawn with ModuleCoding after a "* " element;
                // otherwise it is drawn as a ModuleDeclaration.
                if (GSLCodingMode){
                    new ModuleCoding(this,"* ");
                    title = new ModuleCoding(this, getName(module));
                }
                else title = new ModuleDeclaration(this, getName(module));
            }
            // The title is what Tab moves between, and refresh relies on this when it restores the
            // tab position.
            document.markAsTabbable(title);
            // Letter keys on this line offer a new module inserted after it, with the hint
            // indented like the line.
            defaultChooser = new InsertModuleChooser(new JSHint(indentPadding + Translator.translateJobEditor("HINT_NEW_MODULE"), null), module, false);
        }
        String padding = "";
        // Pads short names to five characters: a three-letter name builds the format "%2s", which
        // gives two spaces. Names of five or more characters get an empty padding element.
        if (title.getLength() < 5)
        {
            String format = "%" + (5 - title.getLength()) + "s";
            padding = String.format(format, "");
        }
        new JSTextSyntax(this, 0, padding);
        // Text mode shows "(input→output)↧=" between the name and the option. Coding mode shows
        // the buffers after the option instead, and a library or a line with hidden buffers gets
        // just one space.
        if (!GSLCodingMode && displayBuffers && (!(module instanceof JobDefinedLibrary)))
        {
            new JSTextSyntax(this, 0, "(");
            input = new JSTextModuleBuffer(this, module.getInput());
            new JSTextSyntax(this, 0, "→");
            valueIndent += 1;
            output = new JSTextModuleBuffer(this, module.getOutput());
            new JSTextSyntax(this, 0, ")↧=");
        }
        else new JSTextSyntax(this, 0, " ");

        JSTextVisualizer value = new JSTextModuleOption(this, module);  // shows the parameters in the module
        // Adds the distance from the title to the option; taking the difference cancels out any
        // comment text built before the title. With an indent of 4 in text mode and the option 17
        // characters after the title, valueIndent ends as 4 + 1 + 17 = 22.
        valueIndent += value.getOffsetFromParent() - title.getOffsetFromParent();
        if (GSLCodingMode)                                                             // in GSL coding mode the buffers follow the option
        {
          if (displayBuffers && (!(module instanceof JobDefinedLibrary)))
          {
            // In coding mode the buffers follow the option, separated from it by one space and
            // from each other by six.
            new JSTextSyntax(this, 0, " ");
            input = new JSTextModuleBuffer(this, module.getInput());  // Draws the input buffer of the module in the text program
            new JSTextSyntax(this, 0, "      ");
            output = new JSTextModuleBuffer(this, module.getOutput());
          }
        }

        // The line starts folded; only the branch below that builds the body sets this to true.
        expanded = false;
        // Carries the module's selection onto the newly built title.
        if (module.isSelected())
            title.setSelected(true);
        // A commented-out module never gets a body or the "..." marker; it is drawn dimmed
        // instead, and isUnfoldable reports false for it.
        if (!module.isCommentedOut())
        {
          // Adding any Switches to program
          if (document.isInstructionExpanded(module)) {
              // Switches are shown only when the document shows switches and the module has at
              // least one.
              if (document.isShowingSwitches()) {
                  List<JobSwitch> switches = module.getSwitches();
                  if ((switches != null) && (switches.size() > 0))
                      new JSTextModuleSwitchSet(this, module, switches, valueIndent);
              }
              // Adding the matrix flow control and all groups of the module
              if (!getName(module).equals("ELSE") && !getName(module).equals("ENDIF")) {
                  // ELSE and ENDIF keep expanded false even when the document lists them as
                  // expanded; every other name, ELSIF included, gets the matrix flow control and
                  // groups.
                  expanded = true;
                  JobMatrixFlowControl flow = module.getMatrixFlowControl();
                  if (flow != null)
                      new JSTextMatrixFlowControl(this, flow, getElementCount(), valueIndent + document.getParamIndent());
                  JSTextGroup.buildOccurenceElements(this, module, null, module.getGroups(), getElementCount(), valueIndent + document.getParamIndent(), true, false, false, false, false);
              }
          }
          else                                                            // dots if folded
              new OptionDeclaration(this, "...");
        }
        else setDim(true);
        // Every line ends with its own newline element, built last; moveToEnd inserts its marker
        // just before it.
        new JSTextSyntax(this, -1,"\n");
    }

    /**
     * Rebuilds every element of the line in place while keeping its tab position, then reapplies
     * the menu text, error marks and painting.
     */
    public void refresh()
    {
        // Paired with the unlock at the end of this method, around the whole rebuild.
        getJobDocument().lockJobListener(this);
        // Stores the current fold flag for this module before rebuilding. setExpanded changes
        // expanded first and then calls refresh, so the requested state is the one that gets
        // stored.
        document.getJobElement().recordExpandedFlag(module, expanded);
        // The tab position must be read before the elements are destroyed, because the comment or
        // title used to find it is removed. The insert position is set while buildElements runs
        // and reset to -1 afterwards.
        int tabPos = document.findTabbable(firstComment == null ? title : firstComment);
        while (getElementCount() > 0)
            getElement(0).destroy();
        document.setTabbableInsertPos(tabPos);
        buildElements();
        refreshMenuActions();
        document.setTabbableInsertPos(-1);
        // The new title carries no errors, so the violation check runs again before painting.
        checkViolation();
        paint(true);
        getJobDocument().unlockJobListener(this);
    }

    /**
     * Called from the constructor and from every refresh. The comment toggle reads UNCOMMENT, with
     * the uncomment icon, for a commented-out module, and COMMENT otherwise.
     */
    public void refreshMenuActions()
    {
      if (module.isCommentedOut())
      {
        toggleCommentAction.putValue(Action.NAME, Translator.translateJobEditor("UNCOMMENT"));
        toggleCommentAction.putValue(Action.SMALL_ICON, JobEditorResourceManager.UNCOMMENT_BLOCK_ICON_16);
      }
      else
      {
        toggleCommentAction.putValue(Action.NAME, Translator.translateJobEditor("COMMENT"));
        toggleCommentAction.putValue(Action.SMALL_ICON, JobEditorResourceManager.COMMENT_BLOCK_ICON_16);
      }
    }

    public JobModule getModule()
    {
        return module;
    }

    public String getIndentPadding()
    {
        return indentPadding;
    }

    @Override
    protected void kill()
    {
        // Undoes each registration made by the constructor: on the job, on the module, and the
        // group listener on each current group.
        super.kill();
        job.removeVisualizer(this);
        module.removeVisualizer(this);
        for (JobGroup g: module.getGroups())
          g.removeVisualizer(groupListener);
    }

    // toggle the fold with dots
    @Override
    public void setExpanded(boolean x)
    {
      // Commented-out modules and ELSE/ENDIF lines cannot unfold. A request equal to the current
      // state is also ignored, so refresh runs only on a real change.
      if (module.isCommentedOut()) return;
      if ((getName(module).equals("ELSE")) || (getName(module).equals("ENDIF"))) return;
      if (expanded == x) return;
      expanded = x;
      refresh();
    }

    @Override
    public void setSelected(boolean s)
    {
        // Only the title shows the selection.
        title.setSelected(s);
        title.paint(true);
    }

    @Override
    public boolean startEditing(JSTextVisualizer newVis)
    {
        // The line counts as already being edited only when the document's active visualizer is
        // this object; startEditing itself makes the title, not this object, the active one.
        JSTextVisualizer current = document.getActiveVisualizer();
        if (current == this)
            return true;
        // The current editor is asked to stop first; if it refuses, nothing changes and false is
        // returned. A null title also leads to false.
        if ((title != null) && ((current == null) || current.stopEditing()))
        {
            // Underlines the name, switches to the module key map, and puts the caret at the start
            // of the name.
            title.setUnderlined(true);
            title.paint(true);
            document.useKeymap(keymap);
            document.setCaretPosition(title.getStartOffset(), true);
            document.setActiveVisualizer(title);
            return true;
        }
        else
            return false;
    }

    @Override
    public boolean stopEditing()
    {
        // Always succeeds: it removes the underline and puts the default key map back.
        title.setUnderlined(false);
        title.paint(true);
        document.useDefaultKeymap();
        return true;
    }

    @Override
    public JSTextVisualizer assignFocus()
    {
        return this;
    }

    public void checkViolation()
    {
        // Errors hang on the title, so nothing happens before a title exists.
        if (title == null) return;
        title.clearErrors();
        removeErrorHighlight();
        // Only an unselected, incorrect module gets a marked title. The text is the title of the
        // violation's first value, then " : ", then the violation message, so a violation is
        // expected to hold at least one value.
        if (!module.isSelected() && !module.isCorrect())
        {
            JobViolation v = module.getViolation();
            if (v != null)
            {
                title.addError(JSTextGroup.getTitle(document, v.getValues().get(0).getDtObject()) + " : " + v.getMessage());
                // Highlights only the text range of the name.
                addErrorHighlight(title.getStartOffset(), title.getEndOffset());
            }
        }
    }

    @Override
    public void mouseToggle(boolean ctrl, int clickCount)
    {
      // Modifier and click count are ignored; any toggle click folds or unfolds the line.
      toggleExpanded();
    }

    @Override
    public void mouseSelect(boolean ctrl)
    {
      if (!ctrl)
      {
        // A plain click on a module that is already the only selected one changes nothing, not
        // even the caret.
        if (document.getJobElement().isOnlySelected(module))
          return;
      }
      // A plain click passes true for the first two flags; a ctrl-click passes false for the
      // second and flips the module's selection. The caret then moves to the name without an undo
      // record.
      document.getJobElement().selectInstruction(module, (!ctrl) || (!module.isSelected()), !ctrl, true);
      document.setCaretPosition(title.getStartOffset(), false);
    }

    @Override
    public boolean typeContextMenu(Point pos, boolean ctrl)
    {
      // Shows the comment toggle menu at the mouse position and reports the event as handled.
      actionPopup.show(document.getTextComponent(), pos.x, pos.y);
      return true;
    }



    @Override
    public Transferable doCut(Transferable t)
    {
        // Only module-list cuts are handled; other flavors return null.
        if (t.isDataFlavorSupported(TransferableJobModuleList.JobModuleListFlavor))
        {
            // we can't just cut the one module - there may be ramifications
            Transferable cutModules = document.copyModules(getModuleConstruct(module));
            // The construct is copied before the delete, because deleteModule removes it from the
            // job.
            deleteModule();
            return cutModules;
        }
        else
          return null;
    }

    @Override
    public Transferable doCopy(boolean forCut)
    {
      // For a cut only this module is wrapped, together with the dictionary level of its job.
      if (forCut)
        return new TransferableJobModuleList(module, module.getJob().getDict().getLevel());
      // when copying need to make sure we get any relevant control flow
      // the next displayed module becomes "current"
      JobModule next = document.findNextDisplayedModule(module, false);
      // Before copying, the caret moves to the next displayed module, and that move is committed
      // as its own undo step; when there is no next module, nothing is committed.
      if (next != null) {
          JSTextVisualizer vis = document.findVisualizer(next);
          if (vis != null) {
              document.noteUndoableCaretMove(document.getCaretPosition(), vis.getStartOffset());
              vis.startEditing(vis);
              JobUndoManager.getInstance().commit(module.getJob(), JSTextJobViewFactory.class);
          }
      }
      // The copy includes the whole construct, for example an IF together with its branch modules
      // and its ENDIF.
      return document.copyModules(getModuleConstruct(module));
    }

    @Override
    public void doPaste(Transferable t)
    {
        // Flavors are checked in this order and only the first supported one is handled, so a
        // transferable that offers several flavors is pasted as its earliest match.
        try
        {
          if (t.isDataFlavorSupported(TransferableJobModuleList.JobModuleListFlavor))
          {
            List<JobModule> pasted = (ArrayList<JobModule>)t.getTransferData(TransferableJobModuleList.JobModuleListFlavor);
            // The first pasted module decides the kind: libraries go to the instruction container
            // and other modules to the loop container, each together with this module. When the
            // parent is of the other type, nothing is pasted.
            if (pasted.get(0) instanceof JobDefinedLibrary)
            {
              if (parent instanceof JSTextInstructions)
                ((JSTextInstructions)parent).pasteLibris(pasted, module);
            }
            else
            {
              if (parent instanceof JSTextLoop)
                ((JSTextLoop)parent).pasteModules(pasted, module);
            }
          }
          else if (t.isDataFlavorSupported(TransferableJobPatchList.JobPatchListFlavor))
          {
            // Patches, geomods, geolibs, patch lists and READ instructions are pasted only when
            // this line sits in the instruction list.
            List<JobPatch> pasted = (ArrayList<JobPatch>)t.getTransferData(TransferableJobPatchList.JobPatchListFlavor);
            if (parent instanceof JSTextInstructions)
              ((JSTextInstructions)parent).pastePatches(pasted, module);
          }
          else if (t.isDataFlavorSupported(TransferableJobGeoModList.JobGeoModListFlavor))
          {
            List<JobGeoMod> pasted = (ArrayList<JobGeoMod>)t.getTransferData(TransferableJobGeoModList.JobGeoModListFlavor);
            if (parent instanceof JSTextInstructions)
              ((JSTextInstructions)parent).pasteGeoMods(pasted, module);
          }
          else if (t.isDataFlavorSupported(TransferableJobGeoLibList.JobGeoLibListFlavor))
          {
            List<JobGeoLib> pasted = (ArrayList<JobGeoLib>)t.getTransferData(TransferableJobGeoLibList.JobGeoLibListFlavor);
            if (parent instanceof JSTextInstructions)
              ((JSTextInstructions)parent).pasteGeoLibs(pasted, module);
          }
          else if (t.isDataFlavorSupported(TransferableJobPatchListList.JobPatchListListFlavor))
          {
            List<JobPatchList> pasted = (ArrayList<JobPatchList>)t.getTransferData(TransferableJobPatchListList.JobPatchListListFlavor);
            if (parent instanceof JSTextInstructions)
              ((JSTextInstructions)parent).pastePatchLists(pasted, module);
          }
          else if (t.isDataFlavorSupported(TransferableJobREADInstructionList.JobREADInstructionListFlavor))
          {
            List<JobREADInstruction> pasted = (ArrayList<JobREADInstruction>)t.getTransferData(TransferableJobREADInstructionList.JobREADInstructionListFlavor);
            if (parent instanceof JSTextInstructions)
              ((JSTextInstructions)parent).pasteReadInstructions(pasted, module);
          }
          else if (t.isDataFlavorSupported(TransferableJobCommentLineList.JobCommentLineListFlavor))
          {
            // Plain comment lines are added to this module's last comment; whole comment boxes and
            // switches are attached to the module itself.
            List<String> pasted = (ArrayList<String>)t.getTransferData(TransferableJobCommentLineList.JobCommentLineListFlavor);
            pasteCommentLines(pasted);
          }
          else if (t.isDataFlavorSupported(TransferableJobCommentList.JobCommentListFlavor))
          {
            List<JobCommentBox> pasted = (ArrayList<JobCommentBox>)t.getTransferData(TransferableJobCommentList.JobCommentListFlavor);
            pasteComments(pasted);
          }
          else if (t.isDataFlavorSupported(TransferableJobSwitchList.JobSwitchListFlavor))
          {
            List<JobSwitch> pasted = (ArrayList<JobSwitch>)t.getTransferData(TransferableJobSwitchList.JobSwitchListFlavor);
            pasteSwitches(pasted);
          }
          else if (t.isDataFlavorSupported(TransferableJobGroup.JobGroupFlavor))
          {
            JobGroup pasted = (JobGroup)t.getTransferData(TransferableJobGroup.JobGroupFlavor);
            // A group is pasted only into a module that is not a library, and only when its
            // dictionary group id is that of the matrix flow control; any other group is ignored.
            if (!(module instanceof JobDefinedLibrary))
            {
              DtDictionary dict = module.getDtModule().getDict();
              if (pasted.getDtGroup().getId().equals(DtMatrixFlowControl.getGroup(dict).getId()))
                pasteMatrixFlowControl((JobMatrixFlowControl)pasted);

            }
          }
        }
        catch(UnsupportedFlavorException fe)
        {
            // Flavor and I/O failures are printed, and the paste is dropped without an undo
            // commit.
            System.err.println(fe.getMessage());
            fe.printStackTrace();
        }
        catch(IOException fe)
        {
            System.err.println(fe.getMessage());
            fe.printStackTrace();
        }
    }

    public void selectAndExpand(boolean commit)
    {
      // Selects the module with the given commit flag. setExpanded is called only when the
      // document's isUnfoldSelected is false.
      document.getJobElement().selectInstruction(module, true, false, commit);
      if (!document.isUnfoldSelected())
        setExpanded(true);
    }

    @Override
    public void flashBackground(boolean error)
    {
        if (title != null)
            title.flashBackground(error);
    }

    public void toggleExpanded()
    {
      // we could go with both setting the selected state and expanding
      // or we could use the flag to determine what is done
      document.getJobElement().selectInstruction(module, !expanded, false, document.isUnfoldSelected());
      // The requested selection is the opposite of the fold state, and when the resulting
      // selection differs from the fold state, the fold follows it and an undo entry is committed.
      // Example: a folded, unselected module becomes selected, true differs from false, so the
      // line unfolds, and undo folds it again.
      if (expanded != module.isSelected())
      {
        // Captured as a final local so that the undo and redo closures replay the same two states.
        boolean sel = module.isSelected();
        setExpanded(sel);
        JobUndoManager.getInstance().addCommand(new JobUndoable()
        {
          @Override
          public void undo(JobCommandStack subcommands) { JSTextModule.this.setExpanded(!sel); }

          @Override
          public void redo(JobCommandStack subcommands) { JSTextModule.this.setExpanded(sel); }

          // The entry holds nothing to release.
          @Override
          public void die() {}
        });
        JobUndoManager.getInstance().commit(module.getJob(), JSTextJobViewFactory.class);
      }
      // Runs whether or not anything changed.
      document.setCaretPosition(title.getStartOffset(), false);
    }

    public void swapModule(boolean forwards, boolean preview)
    {
        // Swapping is delegated to whichever container holds the line; any other parent type does
        // nothing.
        if (parent instanceof JSTextLoop)
            ((JSTextLoop)parent).swapModule(module, forwards, preview);
        else if (parent instanceof JSTextInstructions)
            ((JSTextInstructions)parent).swapInstruction(module, forwards, preview);
    }

    public void moveModule(boolean forwards, boolean preview)
    {
        // At instruction level there is no separate move, so both move and swap call
        // swapInstruction.
        if (parent instanceof JSTextLoop)
            ((JSTextLoop)parent).moveModule(module, forwards, preview);
        else if (parent instanceof JSTextInstructions)
            ((JSTextInstructions)parent).swapInstruction(module, forwards, preview);
    }

    public void deleteModule()
    {
        // The container does the deletion; any other parent ignores the request.
        if (parent instanceof JSTextLoop)
            ((JSTextLoop)parent).deleteModule(module);
        else if (parent instanceof JSTextInstructions)
            ((JSTextInstructions)parent).deleteInstruction(module);
    }

    public void commentModule()
    {
      // Inverts this module's state: a commented module is uncommented, and the reverse.
      List<JobInstruction> toComment = new ArrayList<>(1);
      toComment.add(module);
      commentModules(toComment, !module.isCommentedOut());
    }

    public void commentModules(List<JobInstruction> toComment, boolean comment)
    {
      // Read before the change, so that the undo record spans from here to wherever startEditing
      // later puts the caret.
      int origPos = document.getCaretPosition();
      FlowOperations.commentOutInstructions(module.getJob(), toComment, comment);
      // The visualizer is looked up after the change; when none is found, only the commit happens.
      JSTextVisualizer vis = document.findVisualizer(module);
      if (vis != null)
      {
        vis.startEditing(vis);
        document.noteUndoableCaretMove(origPos, document.getCaretPosition());
      }
      JobUndoManager.getInstance().commit(module.getJob(), JSTextJobViewFactory.class);
    }

    /**
     * Lists the modules that must travel together with the given one; the parameter shadows the
     * field of the same name.
     */
    public List<JobModule> getModuleConstruct(JobModule module)
    {
        List<JobModule> construct = new ArrayList<>();
        // For an IF: the IF module, every module nested in its IF branch, then the ENDIF.
        if (module instanceof JobDefinedLibrary)
            construct.add(module);
        else if (getName(module).equals(GSLConstants.IFTHN_NAMES[0]))
        {
            JobIfthnModule ifthnModule = (JobIfthnModule)module;
            construct.add(ifthnModule);
            construct.addAll(JSTextLoop.findAllNestedModules(ifthnModule.getIfModules()));
            construct.add(ifthnModule.getEndifModule());
        }
        else if (getName(module).equals("ELSE"))
        {
            // For an ELSE: the ELSE itself and every module nested in its ELSE branch; no ENDIF is
            // added.
            JobIfthnModule ifthnModule = module.getIfthnParent();
            construct.add(module);
            construct.addAll(JSTextLoop.findAllNestedModules(ifthnModule.getElseModules()));
        }
        else if (getName(module).equals("ENDIF"))
        {
            // For an ENDIF: its IF and the ENDIF itself. Libraries and all other modules stand
            // alone.
            JobIfthnModule ifthnModule = module.getIfthnParent();
            construct.add(ifthnModule);
            construct.add(module);
        }
        else
            construct.add(module);
        return construct;
    }

    public void insertModule()
    {
      // Builds the insertion hints for a gap line above this module; which hints appear depends on
      // the layout, the parent and the module's place in an IF block.
      List<JSChooser> choosers = new ArrayList<>();
      // In the Threads layout the gap shows only a hint that inserts nothing; no comment creator
      // is added either.
      if (document.getLayout() == JSTextJobDocument.Layout.Threads)
        // modules cannot be loaded in the threads layout
        choosers.add(new DummyChooser(new JSHint(Translator.translateJobEditor("HINT_CANNOT_LOAD_MODULE"), null)));
      else
      {
        if (parent instanceof JSTextLoop)
        {
          // The previous module and the buffers before it drive the choices below; prevModule is
          // null for the first module in the loop.
          JobModule prevModule = ((JSTextLoop)parent).getPreviousModule(module);
          List<JobBufferable> prevBuffers = ((JSTextLoop)parent).getPreviousBuffers(prevModule);
          // A previous live module whose output feeds a call loop takes precedence: the only
          // insert hint then adds after that module through LoopModuleChooser.
          if ((prevModule != null) && (!prevModule.isCommentedOut()) && (JobUtilities.hasCallLoop(prevModule.getOutput())))
            choosers.add(new LoopModuleChooser(new JSHint(indentPadding + Translator.translateJobEditor("HINT_MODULE_CONNECTED_LOOP"), null),
                    prevModule));
          else if (getName(module).equals("ENDIF"))
          {
            // At an ENDIF there are three cases. If the previous module sits in the ELSE branch,
            // the new module goes after it. Right after an ELSE, it goes into the empty ELSE
            // branch. Otherwise the hint inserts before the ENDIF, with a second hint that starts
            // an ELSE branch.
            JobIfthnModule ifthn = module.getIfthnParent();
            JobIfthnModule.Branch branch = ifthn.getBranch(prevModule);
            if (branch == JobIfthnModule.Branch.ELSE)
              choosers.add(new InsertModuleChooser(new JSHint(indentPadding + Translator.translateJobEditor("HINT_NEW_MODULE"), null), prevModule, false));
            else if (getName(prevModule).equals("ELSE"))
              choosers.add(new ElseModuleChooser(new JSHint(indentPadding + Translator.translateJobEditor("HINT_NEW_MODULE"), null), ifthn));
            else
            {
              choosers.add(new InsertModuleChooser(new JSHint(indentPadding + Translator.translateJobEditor("HINT_NEW_MODULE"), null), module, true));
              choosers.add(new ElseModuleChooser(new JSHint(indentPadding + Translator.translateJobEditor("HINT_NEW_MODULE_ELSE"), null), ifthn));
            }
          }
          else if (getName(module).equals("ELSE"))
            choosers.add(new InsertModuleChooser(new JSHint(indentPadding + Translator.translateJobEditor("HINT_NEW_MODULE"), null), prevModule, false));
          else if ((prevModule != null) && (!module.getInput().getOppositeBuffers().contains(prevModule.getOutput())))
          {
            // At an ELSE the new module goes after the previous one. When the previous module's
            // output does not feed this one, two hints are offered: connect before this module, or
            // connect after the previous one. The indent fills the leading %s and the module name
            // fills the placeholder in the translated text.
            choosers.add(new InsertModuleChooser(new JSHint(String.format("%s" + Translator.translateJobEditor("HINT_CONNECT_MODULE_BEFORE"),
                indentPadding, module.getName()), null), module, true));
            choosers.add(new InsertModuleChooser(new JSHint(String.format("%s" + Translator.translateJobEditor("HINT_CONNECT_MODULE_AFTER"),
                indentPadding, prevModule.getName()), null), prevModule, false));
          }
          else
            choosers.add(new InsertModuleChooser(new JSHint(indentPadding + Translator.translateJobEditor("HINT_NEW_MODULE"), null), module, true));

          // The buffers reached before this module are split into two groups. Buffers that are
          // already connected can be branched from. Unconnected buffers whose value differs from
          // this module's input can be connected to a new module. Each label is the buffer value
          // and the owner's name, with an arrow between them for auxiliary buffers.
          ArrayList<JSBufferChoice> branchBuffers = new ArrayList<>();
          ArrayList<JSBufferChoice> connectBuffers = new ArrayList<>();
          for (JobBufferable buf:prevBuffers)
            if (buf.getOppositeBuffers().size() > 0)
              branchBuffers.add(new JSBufferChoice(buf, (buf instanceof JobAuxBuffer ? String.format("%s %s %s", buf.getValue(), JSTextLoop.AuxOutputArrow, getName(buf.getOwner()))
                                                                                     : String.format("%s %s", buf.getValue(), getName(buf.getOwner())))));
            else if (!buf.getValue().equals(module.getInput().getValue()))
              connectBuffers.add(new JSBufferChoice(buf, (buf instanceof JobAuxBuffer ? String.format("%s %s %s", buf.getValue(), JSTextLoop.AuxOutputArrow, getName(buf.getOwner()))
                                                                                      : String.format("%s %s", buf.getValue(), getName(buf.getOwner())))));

          // For the first module of the loop, the source of its input is also offered for
          // branching.
          if ((prevModule == null) && (module.getInput().getOppositeBuffers().size() > 0))
          {
            JobBufferable buf = module.getInput().getOppositeBuffers().get(0);
            branchBuffers.add(new JSBufferChoice(buf, (buf instanceof JobAuxBuffer ? String.format("%s %s %s", buf.getValue(), JSTextLoop.AuxOutputArrow, getName(buf.getOwner()))
                          : String.format("%s %s", buf.getValue(), getName(buf.getOwner())))));
          }
          // Each buffer list becomes one hint whose choice marker lets the user pick the buffer;
          // an empty list adds no hint.
          if (branchBuffers.size() > 0)
            choosers.add(new BranchModuleChooser(new JSHint(String.format(indentPadding + Translator.translateJobEditor("HINT_BRANCH_MODULE_FROM"), JSHint.choiceMarker), branchBuffers)));

          if (connectBuffers.size() > 0)
            choosers.add(new BranchModuleChooser(new JSHint(String.format(indentPadding + Translator.translateJobEditor("HINT_CONNECT_NEW_MODULE"), JSHint.choiceMarker), connectBuffers)));
        }
        else if (parent instanceof JSTextInstructions)
        {
          // At instruction level the hints insert a library, patch, geomod, geolib, patch list or
          // READ instruction before this one.
          choosers.add(new LibriChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_LIBRI_OUT"), null), module, true));
          choosers.add(new PatchChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_PATCH"), null), module, true));
          choosers.add(new GeoModChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_GEOMOD"), null), module, true));
          choosers.add(new GeoLibChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_GEOLIB"), null), module, true));
          choosers.add(new PatchListChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_PATCH_LIST"), null), module, true));
          choosers.add(new ReadCreator(new JSHint(Translator.translateJobEditor("HINT_NEW_READ"), null), module, true));
        }
        // A comment hint is offered in every layout except Threads.
        choosers.add(new CommentCreator(new JSHint(Translator.translateJobEditor("HINT_NEW_COMMENT"), null)));
      }
      // The gap is this line's first child, so it shows above the comments and the name; the caret
      // is placed in it without an undo record.
      JSTextGap insertGap = new JSTextGap(this, 0, "\n", choosers, true);
      insertGap.paint(true);
      document.setCaretPosition(insertGap.getStartOffset(), false);
    }

    public void addComment(int pos, String text)
    {
      // pos only chooses the place: a negative value appends the comment after the module's
      // existing ones, and any other value puts it first.
      JobCommentBox comment = new JobCommentBox();
      comment.setText(text);
      comment.setAnchor(module);
      if (pos < 0)
        module.addComment(comment, true);
      else
        module.insertComment(0, comment, true);
      // Comment display is switched on so the new comment gets a visualizer for the caret to move
      // to.
      if (!Xjob.getCommentManager().isDisplaying())
        Xjob.getCommentManager().setDisplaying(true);
      JSTextVisualizer vis = document.findVisualizer(comment);
      if (vis != null)
      {
        // The caret goes after the text: the comment's start, plus both prefixes, plus the text
        // length. For a one-character text with prefixes of 2 and 1 characters, it lands 4
        // characters into the comment.
        int newPos = vis.getStartOffset() + JSTextComment.prefix.length() + JSTextComment.partPrefix.length()  + text.length();
        document.setCaretPosition(newPos, false);
        // Recorded as a move from the module's name, not from the caret's previous position.
        document.noteUndoableCaretMove(title.getStartOffset(), newPos);
      }
      JobUndoManager.getInstance().commit(module.getJob(), JSTextJobViewFactory.class);
    }

    public void pasteCommentLines(List<String> pasted)
    {
      List<JobCommentBox> comments = module.getComments();
      StringBuilder newLines = new StringBuilder();
      JobCommentBox last;
      // Without any module comments, an empty comment anchored to this module is created;
      // otherwise the lines go at the end of the last comment, after a newline.
      if (comments.size() == 0)
      {
        last = new JobCommentBox();
        last.setParent(module);
        last.setAnchor(module);
        last.setText("");
        module.addComment(last, true);
      }
      else
      {
        last = comments.get(comments.size() - 1);
        newLines = new StringBuilder(last.getText() + "\n");
      }
      int origPos = document.getCaretPosition();
      // Offset of the first pasted character within the comment's displayed text: the existing
      // text with its newline, plus one blank prefix per existing line. With "ab\ncd" the buffer
      // is "ab\ncd\n", 6 characters; split drops the trailing empty part and gives 2 lines, so the
      // offset is 6 plus 2 times the blank prefix length. For a new empty comment it is one blank
      // prefix.
      int offset = newLines.length() + (newLines.toString().split("\\n", 0).length * JSTextComment.blankPrefix.length());
      // Pasted lines are joined with newlines, with none after the last line.
      for (int i = 0; i < pasted.size(); i++)
      {
        if (i > 0)
          newLines.append("\n");
        newLines.append(pasted.get(i));
      }
      // The text is set once; the comment's visualizer is looked up afterwards.
      last.setText(newLines.toString());
      JSTextVisualizer vis = document.findVisualizer(last);
      if (vis != null)
      {
        int newPos = vis.getStartOffset() + offset;
        document.setCaretPosition(newPos, false);
        document.noteUndoableCaretMove(origPos, newPos);
      }
      JobUndoManager.getInstance().commit(module.getJob(), JSTextJobViewFactory.class);
    }

    public void pasteComments(List<JobCommentBox> pasted)
    {
      // Each pasted comment is re-parented and anchored to this module before it is added; the
      // caret then goes to the last one added.
      JobCommentBox lastNew = null;
      for (JobCommentBox c: pasted)
      {
        c.setParent(module);
        c.setAnchor(module);
        module.addComment(c, true);
        lastNew = c;
      }
      JSTextVisualizer newVis = document.findVisualizer(lastNew);
      if (newVis != null)
      {
        newVis.startEditing(newVis);
        document.noteUndoableObjectMove(module, lastNew);
      }
      JobUndoManager.getInstance().commit(module.getJob(), JSTextJobViewFactory.class);
    }

    public void addSwitch()
    {
      // Adds an empty switch and unfolds the module, because switches are built only for an
      // expanded module. With switches hidden, no visualizer is found and only the commit runs.
      JobSwitch sw = new JobSwitch();
      module.addSwitch(sw);
      selectAndExpand(false);
      JSTextVisualizer vis = document.findVisualizer(sw);
      if (vis != null)
      {
        vis.startEditing(vis);
        document.noteUndoableObjectMove(module, sw);
      }
      JobUndoManager.getInstance().commit(module.getJob(), JSTextJobViewFactory.class);
    }

    public void pasteSwitches(List<JobSwitch> pasted)
    {
      JobSwitch lastNew = null;
      // Pasted switches are added in order, and the caret follows the last one.
      for (JobSwitch sw: pasted)
      {
        module.addSwitch(sw);
        lastNew = sw;
      }
      JSTextVisualizer newVis = document.findVisualizer(lastNew);
      if (newVis != null)
      {
        newVis.startEditing(newVis);
        document.noteUndoableObjectMove(module, lastNew);
      }
      JobUndoManager.getInstance().commit(module.getJob(), JSTextJobViewFactory.class);
    }

    public void pasteMatrixFlowControl(JobMatrixFlowControl pasted)
    {
      try
      {
        int origPos = document.getCaretPosition();
        // The matrix flow control is enabled first when needed, so copyGroupOccurences has a
        // target; a JobException aborts without a commit.
        if (!module.isMatrixFlowControlEnabled())
          module.enableMatrixFlowControl();
        JSTextGroup.copyGroupOccurences(pasted, module.getMatrixFlowControl());
        // The module is selected and unfolded so that the flow control gets a visualizer that can
        // take the caret.
        selectAndExpand(false);
        JSTextVisualizer vis = document.findVisualizer(module.getMatrixFlowControl());
        if (vis != null)
        {
          int newPos = vis.getStartOffset();
          vis.startEditing(vis);
          document.noteUndoableCaretMove(origPos, newPos);
        }
        JobUndoManager.getInstance().commit(module.getJob(), JSTextJobViewFactory.class);
      }
      catch (JobException je)
      {
        je.printStackTrace();
      }
    }
  // Buffer selection popups

  public void chooseInput(char key)
  {
    // Does nothing when no input element is shown.
    if (input == null) return;
    List<JSBufferChoice> buffers = new ArrayList<>();
    // Menu order: the current buffer, a "new" entry with no buffer, then the output buffers that
    // the job element reports as available to this input.
    buffers.add(new JSBufferChoice(module.getInput(), Translator.translateJobEditor("HINT_CURRENT")));
    buffers.add(new JSBufferChoice(null, Translator.translateJobEditor("HINT_NEW")));
    buffers.addAll(document.getJobElement().getAvailableOutputBuffers(module.getInput(), module));
    inputPopup.populate(new ArrayList<>(buffers));
    try
    {
      JSTextPane comp = document.getTextComponent();
      Rectangle pos = comp.modelToView(input.getStartOffset());
      // Opens at the input element's screen position. A space key opens the menu unfiltered; any
      // other key becomes its initial text.
      inputPopup.display(this, comp, pos.x, pos.y, Translator.translateJobEditor("HINT_CURRENT"), (key == ' ' ? null : Character.toString(key)), null, -1);
    }
    catch(BadLocationException ex)
    {
      // Thrown when the input offset cannot be mapped to screen coordinates; the menu is then not
      // shown.
      ex.printStackTrace();
    }
  }

  public void chooseOutput(char key)
  {
    // Mirrors chooseInput for the output buffer and lists the available input buffers.
    if (output == null) return;
    ArrayList<JSBufferChoice> buffers = new ArrayList<>();
    buffers.add(new JSBufferChoice(module.getOutput(), Translator.translateJobEditor("HINT_CURRENT")));
    buffers.add(new JSBufferChoice(null, Translator.translateJobEditor("HINT_NEW")));
    buffers.addAll(document.getJobElement().getAvailableInputBuffers(module.getOutput(), module));
    outputPopup.populate(new ArrayList<>(buffers));
    try
    {
      JSTextPane comp = document.getTextComponent();
      Rectangle pos = comp.modelToView(output.getStartOffset());
      outputPopup.display(this, comp, pos.x, pos.y, Translator.translateJobEditor("HINT_CURRENT"), (key == ' ' ? null : Character.toString(key)), null, -1);
    }
    catch(BadLocationException ex)
    {
      ex.printStackTrace();
    }
  }

  public void enableMatrix()
  {
    // Libraries cannot get a matrix flow control.
    if (module instanceof JobDefinedLibrary) return;
    try
    {
      int origPos = document.getCaretPosition();
      module.enableMatrixFlowControl();
      // Unfolding builds the new flow control so that the caret can move into it.
      selectAndExpand(false);
      JSTextVisualizer vis = document.findVisualizer(module.getMatrixFlowControl());
      if (vis != null)
      {
        int newPos = vis.getStartOffset();
        vis.startEditing(vis);
        document.noteUndoableCaretMove(origPos, newPos);
      }
      JobUndoManager.getInstance().commit(module.getJob(), JSTextJobViewFactory.class);
    }
    catch (JobException je)
    {
      je.printStackTrace();
    }
  }

  public void disableMatrix()
  {
    int origPos = document.getCaretPosition();
    // After disabling, the caret returns to the name and the move is recorded for undo.
    module.disableMatrixFlowControl();
    int newPos = title.getStartOffset();
    document.setCaretPosition(newPos, false);
    document.noteUndoableCaretMove(origPos, newPos);
    JobUndoManager.getInstance().commit(module.getJob(), JSTextJobViewFactory.class);
  }

  public int getModuleIndex()
  {
    return moduleIndex;
  }

  @Override
  public JobObject getJobObject()
  {
    return module;
  }

  @Override
  public JobObject getPreviousJobObject()
  {
    // Previous object in reading order: inside a loop, the prior module, or the loop itself for
    // the first module; at instruction level, the prior instruction, or the job for the first one.
    // A module missing from the list also yields the loop or the job, because indexOf gives -1.
    JobObject parent = module.getParent();
    if (parent instanceof JobLoop)
    {
      JobLoop loop = (JobLoop)parent;
      int i = loop.getModules().indexOf(module);
      return (i > 0 ? loop.getModules().get(i - 1) : loop);
    }
    else
    {
      Job job = module.getJob();
      int index = job.getInstructions().indexOf(module);
      return (index > 0 ? job.getInstructions().get(index - 1) : job);
    }
  }

  @Override
  public JobObject getNextJobObject()
  {
    // Next object: inside a loop, the following module, or the loop after the last one; at
    // instruction level, the following instruction, then the job's first loop, then the job.
    JobObject parent = module.getParent();
    if (parent instanceof JobLoop)
    {
      JobLoop loop = (JobLoop)parent;
      List<JobModule> modules = loop.getModules();
      int i = modules.indexOf(module);
      return (i < modules.size() - 1 ? modules.get(i + 1) : loop);
    }
    else
    {
      Job job = module.getJob();
      List<JobInstruction> instructions = job.getInstructions();
      int index = instructions.indexOf(module);
      if (index < instructions.size() - 1)
        return instructions.get(index + 1);
      else
        return (job.getLoops().size() > 0 ? job.getLoops().get(0) : job);
    }
  }

  @Override
  public void moveToStart()
  {
    // Moves the caret without an undo record.
    document.setCaretPosition(title.getStartOffset(), false);
  }

  @Override
  public void moveToEnd()
  {
    // The end marker is inserted before the line's last element, its newline, and is labelled like
    // a closing tag, for example </NAME> for a module shown as NAME.
    JSTextEndMarker end = new JSTextEndMarker(this, getElementCount() - 1, getJobObject(), getNextJobObject(), String.format("</%s>", getName(module)));
    document.setCaretPosition(end.getStartOffset(), false);
  }

  // These methods are here for implementing the interface JSInformationProvider

  @Override
  public boolean hasError()
  {
    // The error comes straight from the model, not from the title's error marks, so it is reported
    // while the module is selected too.
    return !module.isCorrect();
  }

  @Override
  public String getStatus()
  {
    // Only modules with a patch report a status, taken from the dictionary patch's "Status"
    // property.
    if (module.getPatch() == null)
      return null;
    else
      return module.getPatch().getDtPatch().getProperties().get("Status");
  }

  @Override
  public boolean hasWarning()
  {
    // Modules report neither warnings nor comment marks to the margin.
    return false;
  }

  @Override
  public boolean hasComment()
  {
    return false;
  }

  @Override
  public String getMessage()
  {
    // Same text as checkViolation's error, but reported for selected modules too; null when there
    // is no violation.
    JobViolation v = module.getViolation();
    if (v != null)
    {
      v.getAddViols();
      return (JSTextGroup.getTitle(document, v.getValues().get(0).getDtObject()) + " : " + v.getMessage());
    }
    else
      return null;
  }

  // These methods are here for implementing the interface JSFoldingPoint

  @Override
  public boolean isUnfoldable()
  {
    // Matches buildElements, where a commented-out module never builds a body.
    return (!module.isCommentedOut());
  }

  @Override
  public boolean isUnfolded()
  {
    // Reports the state from the last rebuild.
    return expanded;
  }

  @Override
  public void toggleFolded()
  {
    toggleExpanded();
  }

  // These methods are here for implementing the interface JSSwitchPoint

  @Override
  public boolean isSwitchable()
  {
    // Only modules inside a loop can take switches in the margin.
    return module.getParent() instanceof JobLoop;
  }

  @Override
  public boolean isSwitched()
  {
    List<JobSwitch> switches = module.getSwitches();
    // A null or empty switch list counts as no switches.
    return (switches != null) && (switches.size() > 0);
  }

  @Override
  public List<JobSwitch> getSwitches()
  {
    return module.getSwitches();
  }

  @Override
  public JobModule getOwner()
  {
    return module;
  }

  // These methods are here for implementing the interface JobVisualizer

  @Override
  public void update(JobEvent event)
  {
    // Structural changes rebuild the whole line, a rename replaces only the title, a selection
    // change only restyles it, and comment changes rebuild only when they concern this module.
    switch (event.getType())
    {
      case Module_Option_Changed:
      case Module_Ifthn_Changed:
      case Commented_Out_Changed:
      case Switch_Added:
      case Switch_Removed:
      case MatrixFlowControl_Enable_Changed:
        refresh();
        break;
      // The old title is destroyed, and a new one of the matching kind is created at child index 0
      // and painted, without a full rebuild.
      case Module_Name_Changed:
        if (title != null)
        {
          title.destroy();
          if (module instanceof JobDefinedLibrary)
            title = new ModuleLibraryDeclaration(this, getName(module), 0);
          else if (module instanceof JobUndefinedModule)
            title = new UnknownModuleDeclaration(this, getName(module), 0);
          else
          {
              // In coding mode the renamed title uses ModuleCoding, as in buildElements.
              if (GSLCodingMode)title = new ModuleCoding(this, getName(module), 0);
              else title = new ModuleDeclaration(this, getName(module), 0);
          }
          title.paint(true);
        }
        break;
      case Modules_Selected:
        if (title != null)
        {
          title.setSelected(module.isSelected());
          title.paint(true);
        }
        break;
      case Comment_Box_Added:
        // For an added comment the event data is its index in the module's comment list; the line
        // rebuilds only when that comment belongs to this module and is anchored here.
        if ((event.getJobSource() == module) && (module.getComments().get((int)event.getData()).getAnchor() == module))
          refresh();
        break;
      case Comment_Box_Removed:
        // For a removed comment the event data is the comment box itself.
        if ((event.getJobSource() == module) && (((JobCommentBox)event.getData()).getAnchor() == module))
          refresh();
        break;
    }
  }

  // These methods are here for implementing the interface JSAutoCompleteListener

  @Override
  public void selectionMade(JSAutoCompleteChoice selection, Enum id, Object context)
  {
    // Both branches rewire one buffer and then put the caret on it. A choice that is a comment
    // line, or that names the buffer's current value, changes nothing. The "new" entry carries no
    // buffer, so all connections are removed and none is added.
    if (id == MenuID.InputBuffer)
    {
      JobBufferable buffer = ((JSBufferChoice)selection).getBuffer();
      if ((!selection.isComment()) && ((buffer == null) || (!buffer.getValue().equals(module.getInput().getValue()))))
      {
        int origPos = document.getCaretPosition();
        // Every current connection of the input is removed before the chosen buffer is connected,
        // so the input ends with at most one source from this menu.
        for (JobBufferable b: module.getInput().getOppositeBuffers())
          FlowOperations.disconnectBuffers(module.getInput(), b);
        if (buffer != null)
          FlowOperations.connectBuffers(module.getInput(), buffer);
        JSTextVisualizer vis = document.findVisualizer(module.getInput());
        // The caret first moves to the document's last position, then to the buffer's visualizer,
        // or back to where it was when no visualizer is found.
        document.setCaretPosition(document.getLength() - 1, true);
        if (vis == null)
          document.setCaretPosition(origPos, false);
        else
        {
          vis.startEditing(vis);
          document.noteUndoableCaretMove(origPos, vis.getStartOffset());
        }
        JobUndoManager.getInstance().commit(module.getJob(), JSTextJobViewFactory.class);
      }
    }
    else if (id == MenuID.OutputBuffer)
    {
      // The same steps, applied to the output buffer.
      JobBufferable buffer = ((JSBufferChoice)selection).getBuffer();
      if ((!selection.isComment()) && ((buffer == null) || (!buffer.getValue().equals(module.getOutput().getValue()))))
      {
        int origPos = document.getCaretPosition();
        for (JobBufferable b: module.getOutput().getOppositeBuffers())
          FlowOperations.disconnectBuffers(module.getOutput(), b);
        if (buffer != null)
          FlowOperations.connectBuffers(module.getOutput(), buffer);
        JSTextVisualizer vis = document.findVisualizer(module.getOutput());
        document.setCaretPosition(document.getLength() - 1, true);
        if (vis == null)
          document.setCaretPosition(origPos, false);
        else
        {
          vis.startEditing(vis);
          document.noteUndoableCaretMove(origPos, vis.getStartOffset());
        }
        JobUndoManager.getInstance().commit(module.getJob(), JSTextJobViewFactory.class);
      }
    }
  }

  /**
   * Hint that inserts a library, or a module allowed outside loops, into the instruction list
   * before or after context.
   */
  private class LibriChooser extends JSModuleChooser implements JSAutoCompleteListener
  {
    private final JobModule context;
    private final boolean before;

    public LibriChooser(JSHint hint, JobModule context, boolean before)
    {
      super(hint, JSTextModule.this);
      this.context = context;
      this.before = before;
    }

    @Override
    public Color getColour() { return document.getColour(JSTextColour.InsertHintColour); }

    @Override
    public void choose(char c)
    {
      try
      {
        // The library menu opens at the caret's line with x set to 0. Its initial text is "LIB"
        // for an l or L key, and otherwise "LIB" followed by the key, for example "LIBx" for x.
        Rectangle menuPos = document.getTextComponent().modelToView(document.getCaretPosition());
        document
          .getJobElement()
          .getLibriPopup()
          .display(this, document.getTextComponent(), 0, menuPos.y, "", (c == 'l') || (c == 'L') ? "LIB" : "LIB" + c, null, -1);
      }
      catch(BadLocationException ble)
      {
        ble.printStackTrace();
      }
    }

    // These methods are here for implementing the interface JSAutoCompleteListener

    @Override
    public void selectionMade(JSAutoCompleteChoice selection, Enum index, Object data)
    {
      try
      {
        Job job = module.getJob();
        DtOption opt = null;
        DtModule spec;
        // An option choice brings both the module spec and the option to apply. A plain choice is
        // looked up by name, and an unknown name ends the insert.
        if (selection instanceof JSModuleOptionChoice)
        {
          opt = ((JSModuleOptionChoice)selection).getOption();
          spec = opt.getModule();
        }
        else
          spec = job.getDict().getModule(selection.getName());
        if (spec == null) return;
        // The module is created before the check below, which drops anything that is neither a
        // library nor allowed outside a loop.
        JobModule newLibri = JobModule.create(spec, null, true);
        int idx = job.getInstructions().indexOf(context);
        if (!(newLibri instanceof JobDefinedLibrary) && !spec.canOutOfLoop()) return;
        if (newLibri instanceof JobDefinedLibrary)
        {
          JobDefinedLibrary libri = (JobDefinedLibrary)newLibri;
          // Libraries get their number from job.getNewLibraryNumber for their type.
          libri.setNumber(job.getNewLibraryNumber(libri.getType()));
        }
        // With before set, the module is inserted at the context's index; otherwise just after it.
        // The option is applied once the module is in the job.
        FlowOperations.insertInstruction(job, newLibri, (before ? idx : (idx + 1)));
        if (opt != null)
          newLibri.setDtOption(opt);
        JSTextVisualizer newVis = document.findVisualizer(newLibri);
        if (newVis != null)
        {
          int origPos = document.getCaretPosition();
          // Only the caret moves here; the new line is selected and unfolded when the document
          // unfolds inserted modules.
          getDocument().setCaretPosition(newVis.getStartOffset(), false);
          document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
          if ((newVis instanceof JSTextModule) && (document.isUnfoldInserted()))
            ((JSTextModule)newVis).selectAndExpand(false);
        }
        JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
      }
      catch (JobException je)
      {
        // A creation failure is printed and nothing is committed.
        je.printStackTrace();
      }
    }
  }

  /**
   * Hint that inserts a patch instruction, either chosen by name from the patch menu or browsed
   * from a file.
   */
  private class PatchChooser extends JSModuleChooser implements JSAutoCompleteListener, JSBrowser
  {
    private final JobInstruction context;
    private final boolean before;

    public PatchChooser(JSHint hint, JobInstruction context, boolean before)
    {
      super(hint, JSTextModule.this);
      // Registering as the hint's browser lets the hint call browse.
      hint.setBrowser(this);
      this.context = context;
      this.before = before;
    }

    @Override
    public Color getColour() { return document.getColour(JSTextColour.InsertHintColour); }

    @Override
    public void choose(char c)
    {
      try
      {
        // The patch menu opens at the caret's line, with the typed key as its initial text.
        Rectangle menuPos = document.getTextComponent().modelToView(document.getCaretPosition());
        document
          .getJobElement()
          .getPatchPopup()
          .display(this, document.getTextComponent(), 0, menuPos.y, "", Character.toString(c), null, -1);
      }
      catch(BadLocationException ble)
      {
        ble.printStackTrace();
      }
    }

    // These methods are here for implementing the interface JSAutoCompleteListener

    @Override
    public void selectionMade(JSAutoCompleteChoice selection, Enum code, Object data)
    {
      Job job = module.getJob();
      // Null and comment choices are ignored, as is any dictionary that does not support patches.
      if (selection == null) return;
      if (selection.isComment()) return;
      if (!(job.getDict() instanceof DtPatchedDictionary)) return;
      String patchName = selection.toString();
      DtPatchedDictionary dict = (DtPatchedDictionary)job.getDict();
      DtPatch dtPatch = dict.getPossiblePatch(patchName);
      // A patch is flagged as patched unless the dictionary lists it among its default patches.
      boolean patched = !job.getDict().getDefaultPatches().contains(dtPatch);
      JobPatch patch = new JobPatch(job.getDict(), dtPatch, patched);
      int idx = job.getInstructions().indexOf(context);
      FlowOperations.insertInstruction(job, patch, (before ? idx : (idx + 1)));
      JSTextVisualizer newVis = document.findVisualizer(patch);
      if (newVis != null)
      {
        int origPos = document.getCaretPosition();
        newVis.startEditing(newVis);
        document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
        if ((newVis instanceof JSTextModule) && (document.isUnfoldInserted()))
          ((JSTextModule)newVis).selectAndExpand(false);
      }
      JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
    }

    // These methods are here for implementing the interface JSBrowser

    @Override
    public void browse()
    {
      // A file the dictionary recognises becomes a dictionary patch, and its path is dropped. Any
      // other file becomes a patch that keeps its directory and file name and is flagged as
      // patched.
      Job job = module.getJob();
      File selection = JSPatchSelector.select(document.getTextComponent());
      if (selection == null) return;
      String path = selection.getParent();
      String name = selection.getName();
      DtPatch dtPatch = null;
      if (job.getDict() instanceof DtPatchedDictionary)
      {
        DtPatchedDictionary dict = (DtPatchedDictionary)job.getDict();
        dtPatch = dict.getPossiblePatch(selection);
        if (dtPatch != null)
          path = null;
      }
      JobPatch patch;
      if (dtPatch == null)
      {
        patch = new JobPatch(job.getDict(), true);
        patch.setPathAndName(path, name);
      }
      else
      {
        boolean patched = !job.getDict().getDefaultPatches().contains(dtPatch);
        patch = new JobPatch(job.getDict(), dtPatch, patched);
      }
      int idx = job.getInstructions().indexOf(context);
      FlowOperations.insertInstruction(job, patch, (before ? idx : (idx + 1)));
      JSTextVisualizer newVis = document.findVisualizer(patch);
      if (newVis != null)
      {
        int origPos =  document.getCaretPosition();
        newVis.startEditing(newVis);
        document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
        if ((newVis instanceof JSTextModule) && (document.isUnfoldInserted()))
          ((JSTextModule)newVis).selectAndExpand(false);
      }
      JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
    }
  }

  /**
   * Hint that inserts a patch list, either from a chosen file or from the default path; it accepts
   * no typed keys.
   */
  private class PatchListChooser extends JSChooser implements JSBrowser, JSDefaulter
  {
    JobModule context;
    boolean before;

    public PatchListChooser(JSHint hint, JobModule context, boolean before)
    {
      super(hint, JSTextModule.this);
      this.context = context;
      this.before = before;
      hint.setBrowser(this);
      hint.setDefaulter(this);
   }

    @Override
    public Color getColour() { return document.getColour(JSTextColour.InsertHintColour); }

    // These methods are here for implementing the abstract class JSChooser

    @Override
    public boolean accepts(char key)
    {
      // Rejecting every key leaves browse and defau1t as the only ways to insert.
      return false;
    }

    @Override
    public void choose(char c)
    {
    }

    // These methods are here for implementing the interface JSBrowser

    @Override
    public void browse()
    {
      File selection = JSPatchListSelector.select(document.getTextComponent());
      if (selection == null) return;
      // A missing or unreadable file aborts without changes.
      String path = selection.getAbsolutePath();
      if (path != null)
      {
        File patchListFile = new File(path);
        if (!patchListFile.exists() || !patchListFile.canRead())
          return;
      }
      Job job = module.getJob();
      JobPatchList plist = new JobPatchList(job.getDict(), path);
      int idx = job.getInstructions().indexOf(context);
      FlowOperations.insertInstruction(job, plist, (before ? idx : (idx + 1)));
      JSTextVisualizer newVis = document.findVisualizer(plist);
      if (newVis != null)
      {
        int origPos = document.getCaretPosition();
        newVis.startEditing(newVis);
        document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
      }
      JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
    }

    // These methods are here for implementing the interface JSDefaulter

    @Override
    public void defau1t()
    {
      // Uses the path supplied by GVTPatchList; a null path, or a file that cannot be read, aborts
      // without changes.
      GVTPatchList gvtPatchList = new GVTPatchList();
      String path = gvtPatchList.getGVTPatchListFilePath();
      if (path == null) return;
      File patchListFile = new File(path);
      if (!patchListFile.exists() || !patchListFile.canRead())
        return;
      Job job = module.getJob();
      JobPatchList plist = new JobPatchList(job.getDict(), path);
      int idx = job.getInstructions().indexOf(context);
      FlowOperations.insertInstruction(job, plist, (before ? idx : (idx + 1)));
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
   * Hint that inserts a geomod from a browsed file; like the patch-list hint, it takes no typed
   * keys.
   */
  private class GeoModChooser extends JSChooser implements JSBrowser
  {
    JobModule context;
    boolean before;

    public GeoModChooser(JSHint hint, JobModule context, boolean before)
    {
      super(hint, JSTextModule.this);
      this.context = context;
      this.before = before;
      hint.setBrowser(this);
    }

    @Override
    public Color getColour() { return document.getColour(JSTextColour.InsertHintColour); }

    // These methods are here for implementing the abstract class JSChooser

    @Override
    public boolean accepts(char key)
    {
      return false;
    }

    @Override
    public void choose(char c)
    {
    }

    // These methods are here for implementing the interface JSBrowser

    @Override
    public void browse()
    {
      File selection = JSGeoModSelector.select(document.getTextComponent());
      if (selection == null) return;
      String path = selection.getAbsolutePath();
      if (path != null)
      {
        File patchListFile = new File(path);
        if (!patchListFile.exists() || !patchListFile.canRead())
          return;
      }
      Job job = module.getJob();
      // The new geomod is built from the job, its dictionary and the file's absolute path, then
      // inserted before or after context.
      JobGeoMod plist = new JobGeoMod(job, job.getDict(), path);
      int idx = job.getInstructions().indexOf(context);
      FlowOperations.insertInstruction(job, plist, (before ? idx : (idx + 1)));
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
   * Same as GeoModChooser, but creates a geolib from the browsed file.
   */
  private class GeoLibChooser extends JSChooser implements JSBrowser
  {
    JobModule context;
    boolean before;

    public GeoLibChooser(JSHint hint, JobModule context, boolean before)
    {
      super(hint, JSTextModule.this);
      this.context = context;
      this.before = before;
      hint.setBrowser(this);
    }

    @Override
    public Color getColour() { return document.getColour(JSTextColour.InsertHintColour); }

    // These methods are here for implementing the abstract class JSChooser

    @Override
    public boolean accepts(char key)
    {
      return false;
    }

    @Override
    public void choose(char c)
    {
    }

    // These methods are here for implementing the interface JSBrowser

    @Override
    public void browse()
    {
      File selection = JSGeoLibSelector.select(document.getTextComponent());
      if (selection == null) return;
      String path = selection.getAbsolutePath();
      if (path != null)
      {
        File patchListFile = new File(path);
        if (!patchListFile.exists() || !patchListFile.canRead())
          return;
      }
      Job job = module.getJob();
      JobGeoLib plist = new JobGeoLib(job, job.getDict(), path);
      int idx = job.getInstructions().indexOf(context);
      FlowOperations.insertInstruction(job, plist, (before ? idx : (idx + 1)));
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
   * Hint that inserts a READ instruction, either from a typed character or from a browsed file.
   */
  private class ReadCreator extends JSChooser implements JSBrowser
  {
    private final JobInstruction context;
    private final boolean before;

    public ReadCreator(JSHint hint, JobInstruction context, boolean before)
    {
      super(hint, JSTextModule.this);
      this.context = context;
      this.before = before;
      hint.setBrowser(this);
    }

    @Override
    public Color getColour() { return document.getColour(JSTextColour.InsertHintColour); }

    /**
     * Any key that is not an ISO control character starts a READ instruction.
     */
    @Override
    public boolean accepts(char key) { return(!Character.isISOControl(key)); }

    @Override
    public void choose(char c)
    {
      Job job = module.getJob();
      int origPos = document.getCaretPosition();
      JobREADInstruction instr = new JobREADInstruction();
      // The typed character becomes the start of the path; the caret is placed 6 characters into
      // the new line and recorded as an undo move.
      instr.setPath(String.valueOf(c));
      int idx = job.getInstructions().indexOf(context);
      FlowOperations.insertInstruction(job, instr, (before ? idx : (idx + 1)));
      JSTextVisualizer vis = document.findVisualizer(instr);
      if (vis != null)
      {
        int newPos = vis.getStartOffset() + 6;
        document.setCaretPosition(newPos, false);
        document.noteUndoableCaretMove(origPos, newPos);
      }
      JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
    }

    // These methods are here for implementing the interface JSBrowser

    @Override
    public void browse()
    {
      Job job = module.getJob();
      // Browsing uses the patch-list file selector, and the chosen file must exist and be
      // readable.
      File selection = JSPatchListSelector.select(document.getTextComponent());
      if (selection == null) return;
      String path = selection.getAbsolutePath();
      File readFile = new File(path);
      if (!readFile.exists() || !readFile.canRead()) return;
      JobREADInstruction instr = new JobREADInstruction();
      instr.setPath(path);
      int idx = job.getInstructions().indexOf(context);
      FlowOperations.insertInstruction(job, instr, (before ? idx : (idx + 1)));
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
   * Hint that inserts a module before or after context and splices it into context's buffer
   * connections.
   */
  private class InsertModuleChooser extends JSModuleChooser implements JSAutoCompleteListener
  {
    private final JobModule context;
    private final boolean before;

    public InsertModuleChooser(JSHint hint, JobModule context, boolean before)
    {
      super(hint, JSTextModule.this);
      this.context = context;
      this.before = before;
    }

    @Override
    public Color getColour() { return document.getColour(JSTextColour.InsertHintColour); }

    @Override
    public void choose(char c)
    {
      try
      {
        Rectangle menuPos = document.getTextComponent().modelToView(document.getCaretPosition());
        document
          .getJobElement()
          .getAllModulesPopup()
          .display(this, document.getTextComponent(), 0, menuPos.y, "", Character.toString(c), null, -1);
      }
      catch(BadLocationException ble)
      {
        ble.printStackTrace();
      }
    }

    // These methods are here for implementing the interface JSAutoCompleteListener

    @Override
    public void selectionMade(JSAutoCompleteChoice selection, Enum index, Object data)
    {
      // A choice resolves to a spec in one of two ways: an option choice brings its module, and a
      // typed name must be user-addable. An unknown name falls back to a fixed dictionary module,
      // and setName then gives the created module the typed name through a JobUndefinedModule
      // cast.
      DtOption opt = null;
      Job job = context.getJob();
      boolean setName = false;
      DtModule spec;
      if (selection instanceof JSModuleOptionChoice)
      {
        opt = ((JSModuleOptionChoice)selection).getOption();
        spec = opt.getModule();
      }
      else
      {
        if (!JobUtilities.isModuleUserAddable(selection.getName())) return;
        spec = job.getDict().getModule(selection.getName());
      }
      if (spec == null)
      {
        spec = job.getDict().getModule("XXXXX");
        setName = true;
      }
      JobModule newModule;
      // An IF name inserts a whole IF block instead of a single module: at context's input when
      // inserting before, or at its output one row lower when inserting after.
      if (spec.getName().equals(GSLConstants.IFTHN_NAMES[0]))
      {
        if (before)
          newModule = FlowOperations.insertIfthnBlock(job, spec, context.getInput(), true, context.getX(), context.getY(), false);
        else
          newModule = FlowOperations.insertIfthnBlock(job, spec, context.getOutput(), true, context.getX(), context.getY() + 1, false);
      }
      else
      {
        try
        {
          newModule = JobModule.create(spec, null, true);
          if (setName)
            ((JobUndefinedModule)newModule).setName(selection.getName());
        }
        catch(JobException je)
        {
          je.printStackTrace();
          return;
        }
        // Names starting with LIBRI become numbered libraries appended at the end of the
        // instruction list, whatever the before flag says.
        if (spec.getName().startsWith("LIBRI"))
        {
          JobDefinedLibrary libri = (JobDefinedLibrary)newModule;
          libri.setNumber(job.getNewLibraryNumber(libri.getType()));
          FlowOperations.insertInstruction(job, libri, job.getInstructions().size());
        }
        else
        {
          List<JobModule> modules = new ArrayList<>(1);
          modules.add(newModule);
          // Before: context's current sources are copied and disconnected, the new module's output
          // is connected to context, and the sources are reconnected to the new module's input.
          // For A→C, inserting B before C gives A→B→C. The copy is needed because disconnecting
          // changes the opposite-buffer list.
          if (before)
          {
            JSTextJob.checkIfthnBranches(newModule, context.getInput());
            List<JobBufferable> inputs = new ArrayList<>(context.getInput().getOppositeBuffers());
            for (JobBufferable i: inputs)
              FlowOperations.disconnectBuffers(context.getInput(), i);
            FlowOperations.insertModules(job, modules, context.getInput(), true, context.getX(), context.getY(), false);
            FlowOperations.connectBuffers(newModule.getOutput(), context.getInput());
            for (JobBufferable i: inputs)
              FlowOperations.connectBuffers(i, newModule.getInput());
          }
          else
          {
            // After: the same splice on the output side, so C→D becomes C→B→D, with B placed one
            // row below C.
            JSTextJob.checkIfthnBranches(newModule, context.getOutput());
            List<JobBufferable> outputs = new ArrayList<>(context.getOutput().getOppositeBuffers());
            for (JobBufferable o: outputs)
              FlowOperations.disconnectBuffers(context.getOutput(), o);
            FlowOperations.insertModules(job, modules, context.getOutput(), true, context.getX(), context.getY() + 1, false);
            FlowOperations.connectBuffers(newModule.getInput(), context.getOutput());
            for (JobBufferable o: outputs)
              FlowOperations.connectBuffers(o, newModule.getOutput());
          }
        }
      }
      // The option is applied after insertion, and the caret then moves to the new line.
      if (opt != null)
        newModule.setDtOption(opt);
      JSTextVisualizer newVis = document.findVisualizer(newModule);
      if (newVis != null)
      {
        int origPos = document.getCaretPosition();
        newVis.startEditing(newVis);
        document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
        if ((newVis instanceof JSTextModule) && (document.isUnfoldInserted()))
          ((JSTextModule)newVis).selectAndExpand(false);
      }
      JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
    }

    @Override
    public void doPaste(Transferable t)
    {
      // Pasting before context uses the inherited behaviour; pasting after it is handled here.
      if (before)
        super.doPaste(t);
      else
      {
        try
        {
          if (t.isDataFlavorSupported(TransferableJobModuleList.JobModuleListFlavor))
          {
            ArrayList<JobModule> pasted = (ArrayList<JobModule>)t.getTransferData(TransferableJobModuleList.JobModuleListFlavor);
            // Inside a loop the pasted chain is spliced after context: its first module takes
            // context's output, and context's former targets are fed from its last module. Outside
            // a loop a module list is not pasted at all.
            if (JSTextModule.this.parent instanceof JSTextLoop)
            {
              JobModule first = pasted.get(0);
              JobModule last = pasted.get(pasted.size() - 1);
              Job job = context.getJob();
              for (JobModule p: pasted)
                JSTextJob.checkIfthnBranches(p, context.getOutput());
              List<JobBufferable> outputs = new ArrayList<>(context.getOutput().getOppositeBuffers());
              for (JobBufferable o: outputs)
                FlowOperations.disconnectBuffers(context.getOutput(), o);
              FlowOperations.insertModules(job, pasted, context.getOutput(), true, context.getX(), context.getY() + 1, false);
              FlowOperations.connectBuffers(first.getInput(), context.getOutput());
              for (JobBufferable o: outputs)
                FlowOperations.connectBuffers(o, last.getOutput());
              JSTextVisualizer newVis = document.findVisualizer(pasted.get(0));
              if (newVis != null)
              {
                int origPos = document.getCaretPosition();
                newVis.startEditing(newVis);
                document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
                if ((newVis instanceof JSTextModule) && (document.isUnfoldInserted()))
                  ((JSTextModule)newVis).selectAndExpand(false);
              }
              JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
            }
          }
          else
            super.doPaste(t);
        }
        catch(UnsupportedFlavorException fe)
        {
          System.err.println(fe.getMessage());
          fe.printStackTrace();
        }
        catch(IOException fe)
        {
          System.err.println(fe.getMessage());
          fe.printStackTrace();
        }
      }
    }
  }

  /**
   * Hint offered at an ENDIF to add a module to the IF block; it inserts through the first
   * auxiliary buffer of the block's ENDIF, one column right of and one row below the IF.
   */
  private class ElseModuleChooser extends JSModuleChooser implements JSAutoCompleteListener
  {
    private final JobIfthnModule ifthn;

    public ElseModuleChooser(JSHint hint, JobIfthnModule ifthn)
    {
      super(hint, JSTextModule.this);
      this.ifthn = ifthn;
    }

    @Override
    public Color getColour() { return document.getColour(JSTextColour.InsertHintColour); }

    @Override
    public void choose(char c)
    {
      try
      {
        Rectangle menuPos = document.getTextComponent().modelToView(document.getCaretPosition());
        document
          .getJobElement()
          .getAllModulesPopup()
          .display(this, document.getTextComponent(), 0, menuPos.y, "", Character.toString(c), null, -1);
      }
      catch(BadLocationException ble)
      {
        ble.printStackTrace();
      }
    }

    // These methods are here for implementing the interface JSAutoCompleteListener

    @Override
    public void selectionMade(JSAutoCompleteChoice selection, Enum index, Object data)
    {
      DtOption opt = null;
      Job job = ifthn.getJob();
      boolean setName = false;
      DtModule spec;
      if (selection instanceof JSModuleOptionChoice)
      {
        opt = ((JSModuleOptionChoice)selection).getOption();
        spec = opt.getModule();
      }
      else
      {
        if (!JobUtilities.isModuleUserAddable(selection.getName())) return;
        spec = job.getDict().getModule(selection.getName());
      }
      if (spec == null)
      {
        spec = job.getDict().getModule("XXXXX");
        setName = true;
      }
      JobModule newModule;
      if (spec.getName().equals(GSLConstants.IFTHN_NAMES[0]))
      {
        // A nested IF block is inserted at the ENDIF's first auxiliary buffer, offset by one
        // column and one row from the IF.
        newModule = FlowOperations.insertIfthnBlock(job, spec, (JobBufferable)ifthn.getEndifModule().getAuxiliaryBuffers().get(0), true, ifthn.getX() + 1, ifthn.getY() + 1, false);
      }
      else
      {
        try
        {
          newModule = JobModule.create(spec, null, true);
          if (setName)
            ((JobUndefinedModule)newModule).setName(selection.getName());
        }
        catch(JobException je)
        {
          je.printStackTrace();
          return;
        }
      // Libraries still go to the end of the instruction list.
      if (spec.getName().startsWith("LIBRI"))
        {
          JobDefinedLibrary libri = (JobDefinedLibrary)newModule;
          libri.setNumber(job.getNewLibraryNumber(libri.getType()));
          FlowOperations.insertInstruction(job, libri, job.getInstructions().size());
        }
      else
      {
        // Other modules are first added to the IF block's branch found for its pseudo buffer, then
        // inserted through the ENDIF's first auxiliary buffer.
        ifthn.addModule(newModule, ifthn.getBranch(ifthn.getPseudoBuffer()));
        List<JobModule> modules = new ArrayList<>(1);
        modules.add(newModule);
        FlowOperations.insertModules(job, modules, (JobBufferable)ifthn.getEndifModule().getAuxiliaryBuffers().get(0), true, ifthn.getX() + 1, ifthn.getY() + 1, false);
        }
      }
      if (opt != null)
        newModule.setDtOption(opt);
      JSTextVisualizer newVis = document.findVisualizer(newModule);
      if (newVis != null)
      {
        int origPos = document.getCaretPosition();
        newVis.startEditing(newVis);
        document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
        if ((newVis instanceof JSTextModule) && (document.isUnfoldInserted()))
          ((JSTextModule)newVis).selectAndExpand(false);
      }
      JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
    }

    @Override
    public void doPaste(Transferable t)
    {
      try
      {
        // A pasted module list is inserted through the same buffer and at the same position; other
        // flavors fall back to the inherited paste.
        if (t.isDataFlavorSupported(TransferableJobModuleList.JobModuleListFlavor))
        {
          ArrayList<JobModule> pasted = (ArrayList<JobModule>)t.getTransferData(TransferableJobModuleList.JobModuleListFlavor);
          Job job = ifthn.getJob();
          FlowOperations.insertModules(job, pasted, (JobBufferable)ifthn.getEndifModule().getAuxiliaryBuffers().get(0), true, ifthn.getX() + 1, ifthn.getY() + 1, false);
          JSTextVisualizer newVis = document.findVisualizer(pasted.get(0));
          if (newVis != null)
          {
            int origPos = document.getCaretPosition();
            newVis.startEditing(newVis);
            document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
            if ((newVis instanceof JSTextModule) && (document.isUnfoldInserted()))
              ((JSTextModule)newVis).selectAndExpand(false);
          }
          JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
        }
        else
          super.doPaste(t);
      }
      catch(UnsupportedFlavorException fe)
      {
        System.err.println(fe.getMessage());
        fe.printStackTrace();
      }
      catch(IOException fe)
      {
        System.err.println(fe.getMessage());
        fe.printStackTrace();
      }
    }
  }

  /**
   * Hint offered when the previous module's output feeds a call loop. It inserts after that
   * module, at its output and one row lower, without rewiring any other connections.
   */
  private class LoopModuleChooser extends JSModuleChooser implements JSAutoCompleteListener
  {
    private final JobModule context;

    public LoopModuleChooser(JSHint hint, JobModule context)
    {
      super(hint, JSTextModule.this);
      this.context = context;
    }

    @Override
    public Color getColour() { return document.getColour(JSTextColour.InsertHintColour); }

    @Override
    public void choose(char c)
    {
      try
      {
        Rectangle menuPos = document.getTextComponent().modelToView(document.getCaretPosition());
        document
          .getJobElement()
          .getAllModulesPopup()
          .display(this, document.getTextComponent(), 0, menuPos.y, "", Character.toString(c), null, -1);
      }
      catch(BadLocationException ble)
      {
        ble.printStackTrace();
      }
    }

    // These methods are here for implementing the interface JSAutoCompleteListener

    @Override
    public void selectionMade(JSAutoCompleteChoice selection, Enum index, Object data)
    {
      DtOption opt = null;
      Job job = context.getJob();
      boolean setName = false;
      DtModule spec;
      if (selection instanceof JSModuleOptionChoice)
      {
        opt = ((JSModuleOptionChoice)selection).getOption();
        spec = opt.getModule();
      }
      else
      {
        if (!JobUtilities.isModuleUserAddable(selection.getName())) return;
        spec = job.getDict().getModule(selection.getName());
      }
      if (spec == null)
      {
        spec = job.getDict().getModule("XXXXX");
        setName = true;
      }
      JobModule newModule;
      if (spec.getName().equals(GSLConstants.IFTHN_NAMES[0]))
      {
        newModule = FlowOperations.insertIfthnBlock(job, spec, context.getOutput(), true, context.getX(), context.getY() + 1, false);
      }
      else
      {
        try
        {
          newModule = JobModule.create(spec, null, true);
          if (setName)
            ((JobUndefinedModule)newModule).setName(selection.getName());
        }
        catch(JobException je)
        {
          je.printStackTrace();
          return;
        }
        // LIBRI names are appended to the instruction list.
        if (spec.getName().startsWith("LIBRI"))
        {
          FlowOperations.insertInstruction(job, newModule, job.getInstructions().size());
        }
        else
        {
          // Other modules get their IF branch checked and are inserted at context's output.
          JSTextJob.checkIfthnBranches(newModule, context.getOutput());
          List<JobModule> modules = new ArrayList<>(1);
          modules.add(newModule);
          FlowOperations.insertModules(job, modules, context.getOutput(), true, context.getX(), context.getY() + 1, false);
        }
      }
      if (opt != null)
        newModule.setDtOption(opt);
      JSTextVisualizer newVis = document.findVisualizer(newModule);
      if (newVis != null)
      {
        int origPos = document.getCaretPosition();
        newVis.startEditing(newVis);
        document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
        if ((newVis instanceof JSTextModule) && (document.isUnfoldInserted()))
          ((JSTextModule)newVis).selectAndExpand(false);
      }
      JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
    }
  }

  /**
   * Hint that starts a new branch from the buffer currently chosen in its hint.
   */
  private class BranchModuleChooser extends JSModuleChooser implements JSAutoCompleteListener
  {
    public BranchModuleChooser(JSHint hint)
    {
      super(hint, JSTextModule.this);
    }

    @Override
    public Color getColour() { return document.getColour(JSTextColour.InsertHintColour); }

    @Override
    public void choose(char c)
    {
      try
      {
        Rectangle menuPos = document.getTextComponent().modelToView(document.getCaretPosition());
        document
          .getJobElement()
          .getAllModulesPopup()
          .display(this, document.getTextComponent(), 0, menuPos.y, "", Character.toString(c), null, -1);
      }
      catch(BadLocationException ble)
      {
        ble.printStackTrace();
      }
    }

    // These methods are here for implementing the interface JSAutoCompleteListener

    @Override
    public void selectionMade(JSAutoCompleteChoice selection, Enum index, Object data)
    {
      // The buffer comes from the hint's current choice. This module's loop index is read before
      // insertion, because the insert may shift positions.
      DtOption opt = null;
      JobBufferable buffer = hint.getCurrentChoice().getBuffer();
      Job job = buffer.getJob();
      boolean setName = false;
      JobLoop loop = module.getLoop();
      int GSLIndex = loop.getModules().indexOf(module);
      DtModule spec;
      if (selection instanceof JSModuleOptionChoice)
      {
        opt = ((JSModuleOptionChoice)selection).getOption();
        spec = opt.getModule();
      }
      else
      {
        if (!JobUtilities.isModuleUserAddable(selection.getName())) return;
        spec = job.getDict().getModule(selection.getName());
      }
      if (spec == null)
      {
        spec = job.getDict().getModule("XXXXX");
        setName = true;
      }
      JobModule newModule;
        if (spec.getName().equals(GSLConstants.IFTHN_NAMES[0]))
      {
        // Insertion at the chosen buffer passes false where the other hints pass true, and places
        // the new module one column right of and one row below the buffer's owner.
        newModule = FlowOperations.insertIfthnBlock(job, spec, buffer, false, buffer.getOwner().getX() + 1, buffer.getOwner().getY() + 1, false);
      }
      else
      {
        try
        {
          newModule = JobModule.create(spec, null, true);
          if (setName)
            ((JobUndefinedModule)newModule).setName(selection.getName());
        }
        catch(JobException je)
        {
          je.printStackTrace();
          return;
        }
        if (spec.getName().startsWith("LIBRI"))
        {
          JobDefinedLibrary libri = (JobDefinedLibrary)newModule;
          libri.setNumber(job.getNewLibraryNumber(libri.getType()));
          FlowOperations.insertInstruction(job, libri, job.getInstructions().size());
        }
        else
        {
          JSTextJob.checkIfthnBranches(newModule, buffer);
          List<JobModule> modules = new ArrayList<>(1);
          modules.add(newModule);
          FlowOperations.insertModules(job, modules, buffer, false, buffer.getOwner().getX() + 1, buffer.getOwner().getY() + 1, false);
        }
      }
      if (opt != null)
        newModule.setDtOption(opt);

      // this code is very dependent on how checkIfthnBranches and insertModules work
      if (newModule.getLoop() == loop && loop.getModules().indexOf(newModule) != GSLIndex)
      {
        // When the new module lands in this loop away from this line's former index, it is moved
        // back to that index, but only if some module before that index has an output buffer with
        // the chosen buffer's value. Example: with this module at index 3 and the value output by
        // module 1, a new module placed at index 5 is moved to index 3.
        boolean okToMove = false;
        for (int i = 0; i < GSLIndex; i++)
        {
          JobBufferIterator bi = new JobBufferIterator(loop.getModules().get(i));
          // The break leaves only the buffer loop; the module loop keeps going, which does not
          // change the result.
          for (JobBufferable b = bi.next(); b != null; b = bi.next())
          {
            if ((b.getType() == DtParAuxBuffer.BufferType.OUTPUT) && (b.getValue().equals(buffer.getValue())))
            {
              okToMove = true;
              break;
            }
          }
        }
        if (okToMove)
        {
          // The manager lock is set for the remove and re-add, then restored to its earlier value,
          // whatever that was.
          boolean oldLock = job.getManager().getLock();
          job.getManager().setLock(true);
          loop.removeModule(newModule);
          loop.addModule(GSLIndex, newModule);
          // When the equals-plus buffer property is on, buffer names are assigned again after the
          // move.
          if ((boolean)job.getModel().getProperty(XjobPropertyType.UseEqualsPlusBuffers))
            BufferDesignater.getInstance().nameBuffers(job);
          job.getManager().setLock(oldLock);
        }
      }
      JSTextVisualizer newVis = document.findVisualizer(newModule);
      if (newVis != null)
      {
        int origPos = document.getCaretPosition();
        newVis.startEditing(newVis);
        document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
        if ((newVis instanceof JSTextModule) && (document.isUnfoldInserted()))
          ((JSTextModule)newVis).selectAndExpand(false);
      }
      JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
    }

    @Override
    public void doPaste(Transferable t)
    {
      try
      {
        if (t.isDataFlavorSupported(TransferableJobModuleList.JobModuleListFlavor))
        {
          ArrayList<JobModule> pasted = (ArrayList<JobModule>)t.getTransferData(TransferableJobModuleList.JobModuleListFlavor);
          if (JSTextModule.this.parent instanceof JSTextLoop)
          {
            // A pasted list is inserted at the chosen buffer in the same way, and only when this
            // line is in a loop.
            JobBufferable buffer = hint.getCurrentChoice().getBuffer();
            Job job = buffer.getJob();
            for (JobModule p: pasted)
              JSTextJob.checkIfthnBranches(p, buffer);
            FlowOperations.insertModules(job, pasted, buffer, false, buffer.getOwner().getX() + 1, buffer.getOwner().getY() + 1, false);
            JSTextVisualizer newVis = document.findVisualizer(pasted.get(0));
            if (newVis != null)
            {
              int origPos = document.getCaretPosition();
              newVis.startEditing(newVis);
              document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
              if ((newVis instanceof JSTextModule) && (document.isUnfoldInserted()))
                ((JSTextModule)newVis).selectAndExpand(false);
            }
            JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
          }
        }
        else
          super.doPaste(t);
      }
      catch(UnsupportedFlavorException fe)
      {
        System.err.println(fe.getMessage());
        fe.printStackTrace();
      }
      catch(IOException fe)
      {
        System.err.println(fe.getMessage());
        fe.printStackTrace();
      }
    }
  }

  /**
   * Hint that starts a comment above the module's other comments, from a typed key or from pasted
   * text.
   */
  private class CommentCreator extends JSChooser
  {
    public CommentCreator(JSHint hint)
    {
      super(hint, JSTextModule.this);
    }

    @Override
    public Color getColour() { return document.getColour(JSTextColour.InsertHintColour); }

    @Override
    public boolean accepts(char key) { return !Character.isISOControl(key); }

    /**
     * The typed character becomes the first character of a new first comment.
     */
    @Override
    public void choose(char c) { addComment(0, String.valueOf(c)); }

    @Override
    public void doPaste(Transferable t)
    {
      // Only string data becomes a comment. An unsupported-flavor failure is ignored silently; an
      // I/O failure is printed.
      if (t.isDataFlavorSupported(DataFlavor.stringFlavor))
      {
        try
        {
          String pasted = t.getTransferData(DataFlavor.stringFlavor).toString();
          addComment(0, pasted);
        }
        catch(UnsupportedFlavorException fe)
        {
        }
        catch(IOException ie)
        {
          System.err.println(ie.getMessage());
          ie.printStackTrace();
        }
      }
      else
        super.doPaste(t);
    }
  }

  /**
   * Hint for the Threads layout, drawn in the error colour, that does nothing when chosen.
   */
  private class DummyChooser extends JSModuleChooser
  {
    public DummyChooser(JSHint hint)
    {
      super(hint, JSTextModule.this);
    }

    @Override
    public Color getColour() { return document.getColour(JSTextColour.ErrorHighlightColour); }

    @Override
    public void choose(char c) { }
  }

  /**
   * Name element for ordinary modules. It forwards context-menu and clipboard actions to the
   * module line and answers job navigation from it, so its parent must be a JSJobReflecter.
   */
  private static class ModuleDeclaration extends JSTextDeclaration implements JSJobReflecter
  {
    ModuleDeclaration(JSTextVisualizer parent, String content, int index)
    {
      super(parent, content, index);
      setOwnStyle(document.getColour(JSTextColour.ModuleNameColour), null, null);
    }

    ModuleDeclaration(JSTextVisualizer parent, String content)
    {
      this(parent, content, parent.getElementCount());
    }

    @Override
    public boolean typeContextMenu(Point pos, boolean ctrl)
    {
      return parent.typeContextMenu(pos, ctrl);
    }

    @Override
    public Transferable doCut(Transferable t)
    {
      return parent.doCut(t);
    }

    @Override
    public Transferable doCopy(boolean forCut)
    {
      return parent.doCopy(forCut);
    }

    @Override
    public void doPaste(Transferable t)
    {
      parent.doPaste(t);
    }

    // These methods are here for implementing the interface JSJobReflecter

    @Override
    public JobObject getJobObject() { return ((JSJobReflecter)parent).getJobObject(); }

    @Override
    public JobObject getNextJobObject() { return ((JSJobReflecter)parent).getNextJobObject(); }

    @Override
    public JobObject getPreviousJobObject() { return ((JSJobReflecter)parent).getPreviousJobObject(); }
  }

  /**
   * Name element used in coding mode, both for the "* " marker and for the module name; it
   * forwards the same things as ModuleDeclaration.
   */
  private static class ModuleCoding extends JSTextDeclaration implements JSJobReflecter
  {
    ModuleCoding(JSTextVisualizer parent, String content, int index)
    {
      super(parent, content, index);
      setOwnStyle(document.getColour(JSTextColour.ModuleCodingColour), null, null);
    }

    ModuleCoding(JSTextVisualizer parent, String content)
    {
      this(parent, content, parent.getElementCount());
    }

    @Override
    public boolean typeContextMenu(Point pos, boolean ctrl)
    {
      return parent.typeContextMenu(pos, ctrl);
    }

    @Override
    public Transferable doCut(Transferable t)
    {
      return parent.doCut(t);
    }

    @Override
    public Transferable doCopy(boolean forCut)
    {
      return parent.doCopy(forCut);
    }

    @Override
    public void doPaste(Transferable t)
    {
      parent.doPaste(t);
    }

    // These methods are here for implementing the interface JSJobReflecter

    @Override
    public JobObject getJobObject() { return ((JSJobReflecter)parent).getJobObject(); }

    @Override
    public JobObject getNextJobObject() { return ((JSJobReflecter)parent).getNextJobObject(); }

    @Override
    public JobObject getPreviousJobObject() { return ((JSJobReflecter)parent).getPreviousJobObject(); }
  }

  /**
   * Name element for undefined modules; unlike ModuleDeclaration, it does not forward the context
   * menu.
   */
  private static class UnknownModuleDeclaration extends JSTextDeclaration implements JSJobReflecter
  {
    UnknownModuleDeclaration(JSTextVisualizer parent, String content, int index)
    {
      super(parent, content, index);
      setOwnStyle(document.getColour(JSTextColour.UnknownModuleNameColour), null, null);
    }

    UnknownModuleDeclaration(JSTextVisualizer parent, String content)
    {
      this(parent, content, parent.getElementCount());
    }

    @Override
    public Transferable doCut(Transferable t)
    {
      return parent.doCut(t);
    }

    @Override
    public Transferable doCopy(boolean forCut)
    {
      return parent.doCopy(forCut);
    }

    @Override
    public void doPaste(Transferable t)
    {
      parent.doPaste(t);
    }

    // These methods are here for implementing the interface JSJobReflecter

    @Override
    public JobObject getJobObject() { return ((JSJobReflecter)parent).getJobObject(); }

    @Override
    public JobObject getNextJobObject() { return ((JSJobReflecter)parent).getNextJobObject(); }

    @Override
    public JobObject getPreviousJobObject() { return ((JSJobReflecter)parent).getPreviousJobObject(); }
  }

  /**
   * Name element for libraries; it forwards clipboard actions and navigation but not the context
   * menu.
   */
  private static class ModuleLibraryDeclaration extends JSTextDeclaration implements JSJobReflecter
  {
    ModuleLibraryDeclaration(JSTextVisualizer parent, String content, int index)
    {
      super(parent, content, index);
      setOwnStyle(document.getColour(JSTextColour.LibriNameColour), null, null);
    }

    ModuleLibraryDeclaration(JSTextVisualizer parent, String content)
    {
      this(parent, content, parent.getElementCount());
    }

    @Override
    public Transferable doCut(Transferable t)
    {
      return parent.doCut(t);
    }

    @Override
    public Transferable doCopy(boolean forCut)
    {
      return parent.doCopy(forCut);
    }

    @Override
    public void doPaste(Transferable t)
    {
      parent.doPaste(t);
    }

    // These methods are here for implementing the interface JSJobReflecter

    @Override
    public JobObject getJobObject() { return ((JSJobReflecter)parent).getJobObject(); }

    @Override
    public JobObject getNextJobObject() { return ((JSJobReflecter)parent).getNextJobObject(); }

    @Override
    public JobObject getPreviousJobObject() { return ((JSJobReflecter)parent).getPreviousJobObject(); }
  }

  // Shows the "..." placeholder of a folded module
  private static class OptionDeclaration extends JSTextDeclaration
  {
    /**
     * Styled with the option name colour.
     */
    OptionDeclaration(JSTextVisualizer parent, String content)
    {
      this(parent, content, parent.getElementCount());
    }

    OptionDeclaration(JSTextVisualizer parent, String content, int index)
    {
      super(parent, content, index);
      setOwnStyle(document.getColour(JSTextColour.OptionNameColour), null, null);
    }
  }

  private class GroupListener implements JobValueVisualizer
  {
    // These methods are here for implementing the interface JobValueVisualizer

    @Override
    public void update(JobValueEvent event)
    {
      // Only content changes matter: the errors are checked again and the name is repainted.
      if (event.getType() == JobValueEvent.Type.Content_changed)
      {
        checkViolation();
        if (title != null)
          title.paint(true);
      }
    }
  }

  public class DefaultAction extends TextAction
  {
    public DefaultAction()
    {
      super("DefaultAction");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      // A pending emacs action swallows exactly one keystroke: the flag is cleared and the key is
      // ignored.
      if (document.emacsAction)
      {
        document.emacsAction = false;
        return;
      }
      // Letters typed with no modifier, or with Shift alone, start insertion through
      // defaultChooser. OR-ing in SHIFT_MASK gives exactly SHIFT_MASK only when no other modifier
      // bit is set, so Ctrl+A is passed over. Nothing happens in the Threads layout.
      char c = e.getActionCommand().charAt(0);
      // Adds a new Module if a letter key is pressed
      if ((document.getLayout() != JSTextJobDocument.Layout.Threads) && (Character.isLetter(c)) && ((e.getModifiers() | InputEvent.SHIFT_MASK) == InputEvent.SHIFT_MASK))
        defaultChooser.choose(c);
    }
  }

  public class ToggleModuleCommentAction extends TextAction
  {
    public ToggleModuleCommentAction()
    {
      super("ToggleCommentModule");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      // When the module is selected, every selected module is set to the opposite of this module's
      // state; otherwise only this one is toggled.
      if (module.isSelected())
        commentModules(new ArrayList<>(JobUtilities.getSelectedModules(module.getJob())), !module.isCommentedOut());
      else
        commentModule();
    }
  }

    public class ToggleModuleAction extends TextAction                                              //fold/unfold module
    {
        public ToggleModuleAction()
        {
            super("ToggleModule");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            toggleExpanded();
        }
    }

    public class NumPadToggleModuleAction extends TextAction                                        //num pad
    {
        public NumPadToggleModuleAction()
        {
            super("NumPadToggleModule");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Acts only when the document reports that the key came from the number pad.
            if (document.isNumPadKey())
                toggleExpanded();
        }
    }

    public class ScrollDownAction extends TextAction                                     // swaps module and subsequent one
    {
        public ScrollDownAction()
        {
            super("ScrollDown");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            swapModule(true, false);
        }
    }

    public class ScrollUpAction extends TextAction                                      //swaps module and previous one
    {
        public ScrollUpAction()
        {
            super("ScrollUp");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            swapModule(false, false);
        }
    }

    public class MoveDownAction extends TextAction                                       //shifts module span down by one line
    {
        public MoveDownAction()
        {
            super("MoveDown");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            moveModule(true, false);
        }
    }

    public class MoveUpAction extends TextAction                                        //shifts module span up by one line
    {
        public MoveUpAction()
        {
            super("MoveUp");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            moveModule(false, false);
        }
    }

    public class PreviewScrollDownAction extends TextAction                             //the same as ScrollDownAction for Preview mode
    {
        public PreviewScrollDownAction()
        {
            super("PreviewScrollDown");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            swapModule(true, true);
        }
    }

    public class PreviewScrollUpAction extends TextAction                               //the same as ScrollUpAction for Preview mode
    {
        public PreviewScrollUpAction()
        {
            super("PreviewScrollUp");
        }

        @Override
        public void actionPerformed(ActionEvent e)
    {
        swapModule(false, true);
    }
    }

    public class PreviewMoveDownAction extends TextAction {                           //the same as MoveDownAction for Preview mode
        public PreviewMoveDownAction()
        {
            super("PreviewMoveDown");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            moveModule(true, true);
        }
    }

    public class PreviewMoveUpAction extends TextAction                              //the same as MoveUpAction for Preview mode
    {
        public PreviewMoveUpAction()
        {
            super("PreviewMoveUp");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            moveModule(false, true);
        }
    }

    public class InsertModuleAction extends TextAction                               //appends new module after the current one
    {
        public InsertModuleAction()
        {
            super("InsertModule");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            insertModule();
        }
    }

    public class AppendCommentAction extends TextAction {
        public AppendCommentAction()
        {
            super("AppendComment");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
          // A negative position appends an empty comment after the existing ones.
          addComment(-1, "");
        }
    }

  public class AppendSwitchAction extends TextAction
  {
    public AppendSwitchAction()
    {
      super("AppendSwitch");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      addSwitch();
    }
  }

    public class EnableMatrixAction extends TextAction
    {
        public EnableMatrixAction()
        {
            super("EnableMatrix");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            enableMatrix();
        }
    }

    public class DisableMatrixAction extends TextAction
    {
        public DisableMatrixAction()
        {
            super("DisableMatrix");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            disableMatrix();
        }
    }

  public class CommentModuleAction extends TextAction
  {
    public CommentModuleAction()
    {
      super("CommentModule");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Unlike the popup's toggle, this affects only this module, even when it is part of a
      // selection.
      commentModule();
    }
  }
}
