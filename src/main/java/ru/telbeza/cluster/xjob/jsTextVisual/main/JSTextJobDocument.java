/*
 * Swing styled document that shows a Job as text: the constructor reads display options from a
 * property map, attaches itself, an error highlighter and a transfer handler to the pane, then
 * builds and paints a JSTextJob tree from the source job. Keys reach the job through one of three
 * binding tables (windows, qed or emacs, the last with two prefix keymaps), whose named actions
 * forward to the active visualizer, the tabbable list or the root job element. Most option setters
 * store a value and call refreshContent, which rebuilds the tree and restores the caret. Copy
 * helpers grow per-type buffers across consecutive copies, and a lock stack brackets caret moves
 * the document makes itself.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.main;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.TextAction;

import ru.dorroria.util.GSLConstants;
import ru.dorroria.xjob.gui.dialogues.FindAndReplace;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobBufferIterator;
import ru.dorroria.xjob.job.JobBufferable;
import ru.dorroria.xjob.job.JobCommentBox;
import ru.dorroria.xjob.job.JobGeoLib;
import ru.dorroria.xjob.job.JobGeoMod;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobPatch;
import ru.dorroria.xjob.job.JobPatchList;
import ru.dorroria.xjob.job.JobREADInstruction;
import ru.dorroria.xjob.job.JobSwitch;
import ru.dorroria.xjob.job.datatransfer.TransferableJobCommentLineList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobCommentList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobGeoLibList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobGeoModList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobModuleList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobOccurenceList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobPatchList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobPatchListList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobREADInstructionList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobSwitchList;
import ru.dorroria.xjob.job.undo.JobCommandStack;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.job.undo.JobUndoable;
import ru.dorroria.xjob.main.Xjob;
import ru.dorroria.xjob.main.XjobCaretManager;
import ru.dorroria.xjob.main.XjobCommentManager;
import ru.telbeza.cluster.xjob.jsTextVisual.JSTextJobViewFactory;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSMultipleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSMultipleEmacsResetMapAction;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSSingleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSSingleEmacsResetMapAction;
import ru.telbeza.cluster.xjob.jsTextVisual.datatransfer.JSTransferHandler;
import ru.telbeza.cluster.xjob.jsTextVisual.dialogs.JSHelper;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSProperty;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextProperty;
import ru.telbeza.cluster.xjob.jsTextVisual.visual.JSErrorHighlighter;
import ru.telbeza.cluster.xjob.jsTextVisual.visual.JSJobReflecter;
import ru.telbeza.cluster.xjob.jsTextVisual.visual.JSTextGap;
import ru.telbeza.cluster.xjob.jsTextVisual.visual.JSTextJob;
import ru.telbeza.cluster.xjob.jsTextVisual.visual.JSTextModule;
import ru.telbeza.cluster.xjob.jsTextVisual.visual.JSTextVisualizer;

/**
 * Listens to the caret manager for changes to overwrite mode and to the comment manager for
 * changes in comment display; the constructor registers both listeners.
 */
public class JSTextJobDocument extends DefaultStyledDocument implements XjobCaretManager.Listener, XjobCommentManager.Listener {
    /**
     * Root visualizer of the whole job. It stays null until the constructor creates the JSTextJob,
     * and setColour and refreshContent can run before that during construction, which is why they
     * test it for null.
     */
    private final JSTextJob job;
    private final JSTextPane textComp;
    
    /**
     * Every action the binding tables can name. JTextComponent.loadKeymap matches each binding's
     * action name against the Action.NAME values in this array and skips a binding whose name
     * matches none, so a new binding string needs a matching action here. Several entries read
     * from the pane's action map, so the pane must be set before this array is built.
     */
    private final Action[] actions;

    /**
     * Selects the binding table: "emacs" and "qed" pick their own tables and any other value picks
     * the windows table. The constructor and setKeyMapping both turn "ui" into "emacs" before
     * storing it.
     */
    private String keyMapping;

    // Options
    public enum Layout { Loops, AnnotatedLoops, Threads }
    /**
     * Names are stored in the properties as the strings from decodeNames and read back with
     * encodeNames. cycleNames steps through them in declaration order and wraps from GSLCoding
     * back to GSLThenText.
     */
    public enum Names { GSLThenText, TextThenGSL, GSLOnly, TextOnly, GSLCoding }
    /**
     * Case is read from a translated label by encodeCase, and any label that doesn't match gives
     * Unchanged.
     */
    public enum Case { Unchanged, Upper, Lower }

    /**
     * Copied from the caret manager when the document is created. It changes only in
     * xjobCaretChanged, so toggling overwrite mode reaches this field through the listener and not
     * by a direct write.
     */
    private boolean insertMode = !Xjob.getCaretManager().isOverwriting();
    /**
     * Display options start from the property map in the constructor. Most setters below call
     * refreshContent so the text is rebuilt with the new value.
     */
    private Layout layout;
    private Names names;
    private Case nameCase;
    private boolean slashedZeroes;
    private boolean showDisabledGroups;
    private boolean autoToggling;
	/**
	 * Both unfold flags, like autoToggling, are only stored by their setters and do not trigger a
	 * refresh, so they apply the next time other code reads them.
	 */
	private boolean unfoldInserted;
	private boolean unfoldSelected;
	/**
	 * Indent widths come from the property map as Integer, and a change is applied through
	 * refreshContent.
	 */
	private int ifthnIndent;
	private int paramIndent;
    private boolean indentIfthns;
    private boolean showSwitches;
    private boolean showCommented;
    /**
     * Not read from the property map: the constructor always sets it to true and only
     * setReplaceValues changes it.
     */
    private boolean replaceValues;

    /**
     * Created on the first call to showFindReplaceDialogue and then reused, with only its find or
     * replace mode switched.
     */
    private FindAndReplace findReplaceDialog = null;
    private final JSHelper helper; // Module-level help
    /**
     * Shared by the find and replace dialogue and by the FindNext and FindPrevious actions, so all
     * of them work from the same search state.
     */
    private final JSFinderReplacer finderReplacer;

    /**
     * Owners of nested job listener locks, in the order they were taken. Any entry means locked,
     * and unlockJobListener expects to release the most recent owner first.
     */
    private final java.util.Stack<Object> lockStack = new java.util.Stack<>();
    /**
     * Visualizer that currently has focus. Cut, copy, paste, the goto actions, context menus, the
     * tabbable cycle and getCurrentModule all start from it, and it may be null.
     */
    private JSTextVisualizer activeVis = null;
    
    // Position at which newly marked tabbables are inserted; negative means
    // they are appended after the existing tabbables
    private int tabbableInsertPos = -1;
    /**
     * Visualizers in Tab order. moveToNextParameter steps through this list and wraps at both
     * ends, and markAsTabbable either appends to it or inserts at tabbableInsertPos.
     */
    private final java.util.List<JSTextVisualizer> tabbables;

    /**
     * Rebuilt by each applyKeyMapping call and installed on the pane, and restored by
     * useDefaultKeymap.
     */
    private Keymap defaultKeymap;
    /**
     * Prefix keymap installed after Ctrl+X in emacs mode. Only applyKeyMapping assigns it, and
     * only for the emacs mapping.
     */
    private Keymap emacsMetaKeymap;
    /**
     * Prefix keymap installed after Escape in emacs mode, and like the meta keymap built only for
     * the emacs mapping.
     */
    private Keymap emacsModifyKeymap;
    /**
     * Keymap that was active before a prefix keymap was installed. EmacsCancelAction restores it
     * and then clears it to null, and the two nothing actions restore it after a key the prefix
     * map does not bind.
     */
    public Keymap emacsPrevKeymap = null;
    /**
     * Cleared by setActiveVisualizer and by both prefix nothing actions.
     */
    public boolean emacsAction = false;
    /**
     * Shared no-op action named "Nothing". Keys bound to it are consumed without effect, and in
     * emacs mode it is also the default action of the main keymap, so typed keys with no binding
     * there do nothing.
     */
    private final TextAction nothingAction = new NothingAction();
    /**
     * Repeat factor for the emacs Ctrl+U prefix. Starting from 1, each press multiplies it by 4,
     * so two presses give 16, and EmacsCancelAction puts it back to 1.
     */
    public int multiplyKeyAction = 1;

    /**
     * Installed as the pane's highlighter in the constructor. moveToError scans its highlights,
     * and setColour changes its colour when the error highlight colour is set.
     */
    private final JSErrorHighlighter errorHighlighter = new JSErrorHighlighter(Color.RED);
    /**
     * Visualizer last selected by highlight(), kept so the next call can deselect and repaint it.
     */
    private JSTextVisualizer lastHighlighted = null;

    /**
     * Font name and size apply to the "Base" style, which the constructor and refresh() create, so
     * a change only shows after refresh().
     */
    private String fontName;
    private int fontSize;
    /**
     * Colours that override the defaults. getColour falls back to the colour defined by the key
     * itself when the map has no entry.
     */
    private final java.util.Map<JSTextColour, Color> colours;
    
    /**
     * Modules in the order they were recorded, between calls to clearDisplayedModules.
     * findNextDisplayedModule and findPreviousDisplayedModule step through this order.
     */
    private final java.util.List<JobModule> displayedModules = new java.util.ArrayList<>();
    
    // Copy/paste buffers
    private final java.util.List<JobPatch> copiedPatches = new java.util.ArrayList<>();
    private final java.util.List<JobPatchList> copiedPatchLists = new java.util.ArrayList<>();
    private final java.util.List<JobGeoMod> copiedGeoMod = new java.util.ArrayList<>();
    private final java.util.List<JobGeoLib> copiedGeoLib = new java.util.ArrayList<>();
    private final java.util.List<JobCommentBox> copiedComments = new java.util.ArrayList<>();
    private final java.util.List<String> copiedCommentLines = new java.util.ArrayList<>();
    private final java.util.List<JobOccurence> copiedOccurrences = new java.util.ArrayList<>();
    private final java.util.List<JobModule> copiedModules = new java.util.ArrayList<>();
	/**
	 * Runs in parallel with copiedModules: entry i holds the buffer connections of module i,
	 * because copyModules always adds one entry to each list, and resetCopyBuffers clears both
	 * lists together.
	 */
	private final java.util.List<java.util.Map<TransferableJobModuleList.BufferInfo, java.util.List<TransferableJobModuleList.BufferInfo>>> copiedModuleConnections = new java.util.ArrayList<>();
    private final java.util.List<JobSwitch> copiedSwitches = new java.util.ArrayList<>();
    private final java.util.List<JobREADInstruction> copiedReadInstructions = new java.util.ArrayList<>();
    
    /**
     * Count kept by checkForConsecutiveCopy: a copy or cut action raises it and any other action
     * sets it to zero. While it is zero, each copy helper empties every buffer before it adds an
     * item.
     */
    private int copyCount = 0;

    /**
     * Default bindings. Backspace, Delete, Enter, Ctrl+O and Ctrl+Shift+O are tied to the no-op
     * action, so they change nothing. Left and Right move between tabbable parameters and not by
     * character, Shift+Home and Shift+End move between modules, and function keys F10 to F12 cycle
     * the display options.
     */
    private static final JTextComponent.KeyBinding[] windowsBindings = { 
        	new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_BACK_SPACE, 0 ), 
                "Nothing" ), 

            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_BACK_SPACE, KeyEvent.CTRL_DOWN_MASK ), 
            	"Nothing" ), 
            	
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ), 
            	"Nothing" ), 
            	
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, KeyEvent.CTRL_DOWN_MASK ), 
            	"Nothing" ), 
            	
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), 
            	"Nothing" ), 
            	
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_O, KeyEvent.CTRL_DOWN_MASK |  KeyEvent.SHIFT_DOWN_MASK ), 
            	"Nothing" ), 
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_O, KeyEvent.CTRL_DOWN_MASK ), 
            	"Nothing" ), 
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, 0 ), 
                "TabForwards" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK ), 
                    "TabBackwards" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, 0 ), 
                "TabForwards" ),

            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, 0 ), 
                "TabBackwards" ),    
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 ), 
                "caret-up" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 ), 
                "caret-down" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_END, KeyEvent.SHIFT_DOWN_MASK ), 
                "ModuleForwards" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK ), 
                "ModuleBackwards" ),

            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_A, KeyEvent.CTRL_DOWN_MASK ), 
                "GotoStart" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_E, KeyEvent.CTRL_DOWN_MASK ), 
                "GotoEnd" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_F1, 0 ), 
                "Help" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_F4, 0 ), 
                "QEDHelp" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_X, KeyEvent.CTRL_DOWN_MASK ), 
                (String) JSTransferHandler.getCutAction().getValue( Action.NAME ) ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK ), 
                (String) JSTransferHandler.getCopyAction().getValue( Action.NAME ) ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK ), 
                (String) JSTransferHandler.getPasteAction().getValue( Action.NAME ) ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_DOWN, KeyEvent.CTRL_DOWN_MASK ), 
                "NextError" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_UP, KeyEvent.CTRL_DOWN_MASK ), 
                "PreviousError" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK ), 
                "Find" ),

            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_F3, 0 ), 
                "FindNext" ),

            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_F3, KeyEvent.SHIFT_DOWN_MASK ), 
                "FindPrevious" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_H, KeyEvent.CTRL_DOWN_MASK ), 
                "Replace" ),

            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_F2, 0 ), 
                "ToggleAllModules" ),

            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_Z, KeyEvent.CTRL_DOWN_MASK ), 
                "Undo" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_Y, KeyEvent.CTRL_DOWN_MASK ), 
                "Redo" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_INSERT, 0 ), 
                "ToggleInsertMode" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_F12, 0 ), 
                "CycleLayout" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_F11, 0 ), 
                "CycleNames" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_F10, 0 ), 
                "ToggleIndent" )
    };

    /**
     * Bindings for the qed mapping. Apart from the shared keys, Alt+N and Alt+P move between
     * modules, Alt+Shift+= toggles all modules, and Ctrl+Up and Ctrl+Down use the Swing
     * caret-begin and caret-end actions to jump to the start and end of the document.
     */
    private static final JTextComponent.KeyBinding[] qedBindings = {
        	new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_BACK_SPACE, 0 ), 
            	"Nothing" ), 

            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_BACK_SPACE, KeyEvent.CTRL_DOWN_MASK ), 
            	"Nothing" ), 
            	
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ), 
            	"Nothing" ), 
            	
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, KeyEvent.CTRL_DOWN_MASK ), 
            	"Nothing" ), 
            	
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), 
            	"Nothing" ), 
            	
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_O, KeyEvent.CTRL_DOWN_MASK |  KeyEvent.SHIFT_DOWN_MASK ), 
            	"Nothing" ), 
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_O, KeyEvent.CTRL_DOWN_MASK ), 
            	"Nothing" ), 
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, 0 ), 
                "TabForwards" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK ), 
                "TabBackwards" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, 0 ), 
                "TabForwards" ),

            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, 0 ), 
                "TabBackwards" ),    
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 ), 
                "caret-up" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 ), 
                "caret-down" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_N, KeyEvent.ALT_DOWN_MASK ), 
                "ModuleForwards" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_P, KeyEvent.ALT_DOWN_MASK ), 
                "ModuleBackwards" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_A, KeyEvent.CTRL_DOWN_MASK ), 
                "GotoStart" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_E, KeyEvent.CTRL_DOWN_MASK ), 
                "GotoEnd" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_F1, 0 ), 
                "Help" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_F4, 0 ), 
                "QEDHelp" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_X, KeyEvent.CTRL_DOWN_MASK ), 
                (String) JSTransferHandler.getCutAction().getValue( Action.NAME ) ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK ), 
                (String) JSTransferHandler.getCopyAction().getValue( Action.NAME ) ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK ), 
                (String) JSTransferHandler.getPasteAction().getValue( Action.NAME ) ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_DOWN, KeyEvent.CTRL_DOWN_MASK ), 
                "NextError" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_UP, KeyEvent.CTRL_DOWN_MASK ), 
                "PreviousError" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK ), 
                "Find" ),

            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_F3, 0 ), 
                "FindNext" ),

            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_F3, KeyEvent.SHIFT_DOWN_MASK ), 
                "FindPrevious" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_H, KeyEvent.CTRL_DOWN_MASK ), 
                "Replace" ),

            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_EQUALS, KeyEvent.ALT_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK ), 
                "ToggleAllModules" ),

            // Special overrides for QED
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_UP, KeyEvent.CTRL_DOWN_MASK ), 
                "caret-begin" ),

            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, KeyEvent.CTRL_DOWN_MASK ), 
                "caret-end" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_Z, KeyEvent.CTRL_DOWN_MASK ), 
                "Undo" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_Y, KeyEvent.CTRL_DOWN_MASK ), 
                "Redo" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_INSERT, 0 ), 
                "ToggleInsertMode" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_F12, 0 ), 
                "CycleLayout" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_F11, 0 ), 
                "CycleNames" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_F10, 0 ), 
                "ToggleIndent" )
    };
    
    /**
     * Emacs bindings. Ctrl+X and Escape are prefix keys that install the meta and modify keymaps,
     * Ctrl+G cancels a prefix and Ctrl+U raises the repeat factor. With Ctrl+X taken, cut is
     * Ctrl+K, copy is Alt+W and paste is Ctrl+Y or Alt+numpad plus. Ctrl+F and Ctrl+B tab between
     * parameters, Ctrl+P and Ctrl+N move lines, Alt+F and Alt+B move between modules, and Ctrl+V
     * and Alt+V page down and up.
     */
    private static final JTextComponent.KeyBinding[] emacsBindings = {
        	new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_X, KeyEvent.CTRL_DOWN_MASK ), 
                "EmacsMeta" ),
            	
            new JTextComponent.KeyBinding(  KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), 
             	"EmacsModify" ),

            new JTextComponent.KeyBinding(  KeyStroke.getKeyStroke( KeyEvent.VK_G, KeyEvent.CTRL_DOWN_MASK ), 
                "EmacsCancel" ),
                
            new JTextComponent.KeyBinding(  KeyStroke.getKeyStroke( KeyEvent.VK_U, KeyEvent.CTRL_DOWN_MASK ), 
                "EmacsMultiply" ),
                
	    	new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_BACK_SPACE, 0 ), 
	                "Nothing" ), 
	
	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_BACK_SPACE, KeyEvent.CTRL_DOWN_MASK ), 
	            	"Nothing" ), 
	            	
	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ), 
	            	"Nothing" ), 
	            	
	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, KeyEvent.CTRL_DOWN_MASK ), 
	            	"Nothing" ), 
	            	
	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), 
	            	"Nothing" ), 
	            	
	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_O, KeyEvent.CTRL_DOWN_MASK |  KeyEvent.SHIFT_DOWN_MASK ), 
	            	"Nothing" ), 
	                
	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_O, KeyEvent.CTRL_DOWN_MASK ), 
	            	"Nothing" ), 
	        
	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, 0 ), 
	                "TabForwards" ),
	                
		    new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK ), 
		            "TabBackwards" ),
		                
		        
	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, 0 ), 
	                "TabForwards" ),
	        
	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_MULTIPLY, KeyEvent.ALT_DOWN_MASK ), 
		            "TabBackwards" ),

	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_SUBTRACT, KeyEvent.ALT_DOWN_MASK ), 
		            "TabForwards" ),
	        
	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, 0 ), 
	                "TabBackwards" ),  
	        
	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 ), 
	                "caret-up" ),
	                
	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 ), 
	                "caret-down" ),
	        		
	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_F1, 0 ), 
	        		"Help" ),
            
	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_F4, 0 ), 
	        		"QEDHelp" ),
	        		
	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_END, KeyEvent.SHIFT_DOWN_MASK ), 
	               	"Nothing" ), 
	                
	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK ), 
	               	"Nothing" ), 

	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK ), 
	                "TabForwards" ),

	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_B, KeyEvent.CTRL_DOWN_MASK ), 
	                "TabBackwards" ),

	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_P, KeyEvent.CTRL_DOWN_MASK ), 
	                "caret-up" ),

	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_N, KeyEvent.CTRL_DOWN_MASK ), 
	                "caret-down" ),

	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_F, KeyEvent.ALT_DOWN_MASK ), 
	                "ModuleForwards" ),

	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_B, KeyEvent.ALT_DOWN_MASK ), 
	                "ModuleBackwards" ),

	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_A, KeyEvent.CTRL_DOWN_MASK ), 
	                "GotoStart" ),

	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_E, KeyEvent.CTRL_DOWN_MASK ), 
	                "GotoEnd" ),

	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_PERIOD, KeyEvent.ALT_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK ), 
	                "caret-end" ),

	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_COMMA, KeyEvent.ALT_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK ), 
	                "caret-begin" ),

	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_H, KeyEvent.CTRL_DOWN_MASK ), 
	                "Help" ),

	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK ), 
	               	"Nothing" ), 
	        		
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_K, KeyEvent.CTRL_DOWN_MASK ), 
            	(String) JSTransferHandler.getCutAction().getValue( Action.NAME ) ),

            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_W, KeyEvent.ALT_DOWN_MASK ), 
                (String) JSTransferHandler.getCopyAction().getValue( Action.NAME ) ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_Y, KeyEvent.CTRL_DOWN_MASK ), 
                (String) JSTransferHandler.getPasteAction().getValue( Action.NAME ) ),

            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_ADD, KeyEvent.ALT_DOWN_MASK ), 
		        (String) JSTransferHandler.getPasteAction().getValue( Action.NAME ) ),
        		
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK ), 
        		"page-down" ),
                	
        	new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_V, KeyEvent.ALT_DOWN_MASK ), 
            	"page-up" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_DOWN, KeyEvent.CTRL_DOWN_MASK ), 
                "NextError" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_UP, KeyEvent.CTRL_DOWN_MASK ), 
                "PreviousError" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK ), 
                "Find" ),

            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_F3, 0 ), 
                "FindNext" ),

            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_F3, KeyEvent.SHIFT_DOWN_MASK ), 
                "FindPrevious" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_5, KeyEvent.ALT_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK ), 
                "Replace" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_MINUS, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK ), 
                    "Undo" ),
            
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_INSERT, 0 ), 
            "ToggleInsertMode_NumPadFind" ),
            
			new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_F12, 0 ), 
        	"CycleLayout" ),
        
        	new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_F11, 0 ), 
                "CycleNames" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_F10, 0 ), 
                "ToggleIndent" )
    
    };

    /**
     * Keys that follow Ctrl+X. A second Ctrl+X does nothing, Ctrl+O toggles all modules, Ctrl+K
     * toggles the procedure and Up and Down page. Any other key falls to EmacsMetaNothingAction,
     * which is the default action that applyKeyMapping sets on this map.
     */
    private static final JTextComponent.KeyBinding[] emacsMetaBindings = {
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_X, KeyEvent.CTRL_DOWN_MASK ), 
                "Nothing" ),

            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_G, KeyEvent.CTRL_DOWN_MASK ), 
                "EmacsCancel" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_O, KeyEvent.CTRL_DOWN_MASK ), 
                "ToggleAllModules" ),
                
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_K, KeyEvent.CTRL_DOWN_MASK ), 
            	"ToggleProcedure" ),
            	
	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 ), 
	            	"page-up" ),
	            
	        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 ), 
	            	"page-down" ),
	        	
            new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_INSERT, 0 ), 
            	"NumPadReplace" )
	
	};	
	
    /**
     * Keys that follow Escape, without Alt: F and B move between modules, Shift+period and
     * Shift+comma jump to the end and start, W copies, V pages up and Shift+5 opens replace. These
     * mirror the Alt chords in the main emacs table.
     */
    private static final JTextComponent.KeyBinding[] emacsModifyBindings = {
        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), 
             "Nothing" ),
             
        new JTextComponent.KeyBinding(  KeyStroke.getKeyStroke( KeyEvent.VK_G, KeyEvent.CTRL_DOWN_MASK ), 
         "EmacsCancel" ),
         
        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_F, 0 ), 
            "ModuleForwards" ),
                
        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_B, 0 ), 
            "ModuleBackwards" ),

        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_PERIOD, KeyEvent.SHIFT_DOWN_MASK ), 
            "caret-end" ),
                
        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_COMMA, KeyEvent.SHIFT_DOWN_MASK ), 
            "caret-begin" ),
        
        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_W, 0 ), 
                (String) JSTransferHandler.getCopyAction().getValue( Action.NAME ) ),
        
        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_V, 0 ), 
                "page-up" ),
    
        new JTextComponent.KeyBinding( KeyStroke.getKeyStroke( KeyEvent.VK_5, KeyEvent.SHIFT_DOWN_MASK ), 
                "Replace" )
    
    };
    
    /**
     * Every Boolean and Integer property read here is unboxed from the map, so each must be
     * present; a missing entry throws a NullPointerException, as does a missing string passed to
     * the encode methods.
     */
    public JSTextJobDocument(JSTextPane pane, Job source, Map<JSProperty, Object> properties) {
        super();
        
        this.textComp = pane;
        
        // Built before the key mapping is applied, because applyKeyMapping loads these actions
        // into the default keymap. Single and multiple wrappers give each action its behaviour
        // when a key is pressed.
        this.actions = new Action[] {
            nothingAction, new EmacsMetaAction(), new EmacsModifyAction(), new EmacsCancelAction(),
            new EmacsMultiplyAction(),
            new JSMultipleAction( new TabForwardsAction(), this ),
            new JSMultipleAction( new TabBackwardsAction(), this ),
            new JSMultipleAction( this.textComp.getActionMap().get( DefaultEditorKit.forwardAction ), this ),
            new JSMultipleAction( this.textComp.getActionMap().get( DefaultEditorKit.backwardAction ), this ),
            new JSMultipleAction( this.textComp.getActionMap().get( DefaultEditorKit.upAction ), this ),
            new JSMultipleAction( this.textComp.getActionMap().get( DefaultEditorKit.downAction ), this ),
            new JSMultipleAction( new ModuleForwardsAction(), this ),
            new JSMultipleAction( new ModuleBackwardsAction(), this ),
            new JSMultipleAction( new GotoStartAction(), this ),
            new JSMultipleAction( new GotoEndAction(), this ),
            new JSSingleAction( new HelpAction(), this ),
            new JSSingleAction( new QEDHelpAction(), this ),
            new JSSingleAction( JSTransferHandler.getCutAction(), this ),
            new JSSingleAction( JSTransferHandler.getCopyAction(), this ),
            new JSMultipleAction( JSTransferHandler.getPasteAction(), this ),
            new JSMultipleAction( new NextErrorAction(), this ),
            new JSMultipleAction( new PreviousErrorAction(), this ),
            new JSSingleAction( this.textComp.getActionMap().get( DefaultEditorKit.beginAction ), this ),
            new JSSingleAction( this.textComp.getActionMap().get( DefaultEditorKit.endAction ), this ),
            new JSMultipleAction( this.textComp.getActionMap().get( DefaultEditorKit.pageUpAction ), this ),
            new JSMultipleAction( this.textComp.getActionMap().get( DefaultEditorKit.pageDownAction ), this ),
            new JSSingleAction( new FindAction(), this ),
            new JSSingleAction( new FindNextAction(), this ),
            new JSSingleAction( new FindPreviousAction(), this ),
            new JSSingleAction( new ReplaceAction(), this ),
            new JSSingleAction( new ToggleAllModulesAction(), this ),
            new JSSingleAction( new UndoAction(), this ),
            new JSSingleAction( new RedoAction(), this ),
            new JSSingleAction( new ToggleInsertModeAction(), this ),
            new JSSingleAction( new CycleLayoutAction(), this ),
            new JSSingleAction( new CycleNamesAction(), this ),
            new JSSingleAction( new ToggleIndentAction(), this ),
            new JSSingleAction( new ToggleInsertModeNumPadFindAction(), this )
        };
    
        // Helper, finder and tabbable list are created before the job exists, since the JSTextJob
        // built later receives this document and can reach all three.
        this.tabbables = new java.util.LinkedList<>();
        this.helper = new JSHelper(this);
        this.finderReplacer = new JSFinderReplacer(this);
        
        // Extract properties
        this.keyMapping = (String) properties.get(JSTextProperty.KeyMapping);
        // Names and case turn the stored strings into enum values and fall back to TextThenGSL and
        // Unchanged when a string is not recognised.
        this.names = encodeNames((String) properties.get(JSTextProperty.ParameterNames));
        this.nameCase = encodeCase((String) properties.get(JSTextProperty.ParameterCase));
        this.showDisabledGroups = (Boolean) properties.get(JSTextProperty.DisplayDisabled);
        this.autoToggling = (Boolean) properties.get(JSTextProperty.AutoToggling);
        this.unfoldSelected = (Boolean) properties.get(JSTextProperty.UnfoldSelected);
        this.unfoldInserted = (Boolean) properties.get(JSTextProperty.UnfoldInserted);
        this.indentIfthns = (Boolean) properties.get(JSTextProperty.IndentIfthns);
        this.ifthnIndent = (Integer) properties.get(JSTextProperty.IfthnIndent);
        this.paramIndent = (Integer) properties.get(JSTextProperty.ParamIndent);
        this.layout = encodeLayout((String) properties.get(JSTextProperty.TextLayout));
        this.fontName = (String) properties.get(JSTextProperty.FontName);
        this.fontSize = (Integer) properties.get(JSTextProperty.FontSize);
        this.slashedZeroes = (Boolean) properties.get(JSTextProperty.SlashedZeroes);
        this.showSwitches = (Boolean) properties.get(JSTextProperty.ShowSwitches);
        this.showCommented = (Boolean) properties.get(JSTextProperty.ShowCommented);
        this.replaceValues = true;
    
        // Add all required styles
        Style baseStyle = this.addStyle("Base", null);
        // Base style gets the configured font; refresh() recreates it the same way after it
        // removes all styles.
        StyleConstants.setFontFamily(baseStyle, this.fontName);
        StyleConstants.setFontSize(baseStyle, this.fontSize);
        
        // The map must exist before setColour runs. For keys other than the selection and error
        // colours, setColour calls refresh(), which at this point only rebuilds styles and the
        // caret, because job is still null.
        this.colours = new HashMap<>();
        for(JSProperty prop : properties.keySet())
            if(prop instanceof JSTextColour)
                this.setColour((JSTextColour) prop, (Color) properties.get(prop));
     
        // Same normalisation as setKeyMapping, so "ui" and "emacs" always install the same
        // bindings.
        if(keyMapping.equals("ui"))
            keyMapping = "emacs";
        applyKeyMapping(keyMapping);
        
        Xjob.getCaretManager().addListener(this);
        Xjob.getCommentManager().addListener(this);
        
        // Set after the colour loop so that a colour override from the properties takes effect.
        errorHighlighter.setColor(this.getColour(JSTextColour.ErrorHighlightColour));
        
        // Document and highlighter are attached before the JSTextJob is built and painted, so the
        // painted text and any highlights land in the pane that is shown.
        textComp.setDocument(this);
        textComp.setHighlighter(errorHighlighter);
        
        textComp.setSelectionColor(this.getColour(JSTextColour.SelectionColour));
        
        // Builds the visualizer tree from the source job and paints it into this document. The
        // transfer handler is installed only once job exists, because paste falls back to job.
        this.job = new JSTextJob(this, source);
        job.paint(true);
        textComp.setTransferHandler(new JSTransferHandler(this));
        
        // Loop annotation is applied once here for a layout read from the properties; setLayout
        // itself only refreshes and switches loop listening.
        if(this.getLayout() == Layout.AnnotatedLoops)
            job.annotateLoops();
        
        // Moves the caret to offset 0 with the job listener locked, so the move is marked as one
        // made by the document.
        this.setCaretPosition(0, true);
    }
    
    /**
     * Removes every style and then recreates Base, so new font settings take effect before the
     * content is rebuilt. Names are first collected into a list so the styles aren't removed while
     * the enumeration is still being read.
     */
    public void refresh() {
        java.util.List<String> styleNames = new java.util.ArrayList<>();
        java.util.Enumeration<?> style = this.getStyleNames();
        while(style.hasMoreElements())
            styleNames.add(style.nextElement().toString());
        for(String styleName : styleNames)
            removeStyle(styleName);
        
        Style baseStyle = this.addStyle("Base", null);
        StyleConstants.setFontFamily(baseStyle, this.fontName);
        StyleConstants.setFontSize(baseStyle, this.fontSize);
        
        this.refreshContent();
    }
    
    /**
     * Remembers the job object behind the active visualizer before job.refresh rebuilds the
     * visualizers, then finds the new visualizer for that same object. If it has length 0 or 1 the
     * caret is put at its start, otherwise editing starts on it. With no such object, the old
     * caret offset is restored only if it is still shorter than the text: offset 120 in a
     * 100-character text is left alone.
     */
    public void refreshContent() {
        JobObject jobj = null;
        int pos = getCaretPosition();
        
        if(activeVis != null && activeVis instanceof JSJobReflecter)
            jobj = ((JSJobReflecter) activeVis).getJobObject();
        
        if(job != null) {
            // Busy cursor surrounds only the rebuild, because that is the part that may take time.
            displayBusyCursor(true);
            job.refresh();
            displayBusyCursor(false);
        }
        
        if(jobj != null) {
            JSTextVisualizer vis = findVisualizer(jobj);
            if(vis != null)
                if(vis.getLength() <= 1)
                    setCaretPosition(vis.getStartOffset(), false);
                else
                    vis.startEditing(vis);
        } else if(pos < this.textComp.getText().length())
            setCaretPosition(pos, false);
    }
    
    /**
     * Sets the cursor on the top-level component that holds keyboard focus. If no root is found,
     * the cursor is left unchanged.
     */
    public void displayBusyCursor(boolean busy) {
        java.awt.Component root = javax.swing.SwingUtilities.getRoot(
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner()
        );
        if(root != null) {
            if(busy)
                root.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
            else
                root.setCursor(java.awt.Cursor.getDefaultCursor());
        }
    }
    
    public final JSTextPane getTextComponent() {
        return textComp;
    }

    /**
     * Repaint lets the caret drawing follow the new mode.
     */
    public void xjobCaretChanged() {
        // Overwriting mode has changed
        this.insertMode = !Xjob.getCaretManager().isOverwriting();
        textComp.repaint();
    }
    
    /**
     * Comment display changes need the full refresh, not just refreshContent.
     */
    public void xjobCommentDisplayChanged() {
        this.refresh();
    }
    
    public void setFontName(String name) {
        fontName = name;
        refresh();
    }
    
    public void setFontSize(int size) {
        fontSize = size;
        refresh();
    }
    
    /**
     * Looks up an override first and otherwise uses the default colour carried by the key.
     */
    public Color getColour(JSTextColour key) {
        Color c = colours.get(key);
        return c == null ? key.getColour() : c;
    }
    
    /**
     * Selection colour goes straight to the pane. The error highlight colour repaints the job once
     * it exists. Every other key triggers a full refresh, styles included.
     */
    public void setColour(JSTextColour key, Color value) {
        colours.put(key, value);
        switch(key) {
        case SelectionColour:
            textComp.setSelectionColor(value);
            break;
        case ErrorHighlightColour:
            errorHighlighter.setColor(value);
            if(job != null)
                job.paint(true);
            break;
        default:
            // Everything else is assumed to require a full refresh
            refresh();
            break;
        }
    }
    
    /**
     * Until the job tree exists, the instruction's own selected flag stands in for its expanded
     * state.
     */
    public final boolean isInstructionExpanded(JobInstruction instr) {
        return job == null ? instr.isSelected() : job.isInstructionExpanded(instr);
    }
    
    public final boolean isInsertModeSet() { return insertMode; }
    
    public final boolean isSlashedZeroes() {
        return slashedZeroes;
    }
    
    /**
     * Like most setters below, this one stores the flag and rebuilds the text through
     * refreshContent.
     */
    public final void setSlashedZeroes(boolean show) {
        slashedZeroes = show;
        this.refreshContent();
    }
    
    public final boolean isShowingDisabledGroups() {
        return showDisabledGroups;
    }
    
    public final void setShowDisabledGroups(boolean show) {
        showDisabledGroups = show;
        this.refreshContent();
    }
    
    public final boolean isUnfoldInserted() {
        return unfoldInserted;
    }
    
    /**
     * Stored only, with no refresh.
     */
    public final void setUnfoldInserted(boolean unfold) {
        unfoldInserted = unfold;
    }
    
    public final boolean isAutoToggling() {
        return autoToggling;
    }
    
    public final void setAutoToggling(boolean toggling) {
        autoToggling = toggling;
    }
    
    public final boolean isUnfoldSelected() {
        return unfoldSelected;
    }
    
    public final void setUnfoldSelected(boolean unfold) {
        unfoldSelected = unfold;
    }
    
    public final boolean isIndentIfthns() {
        return indentIfthns;
    }
    
    public final void setIndentIfthns(boolean indent) {
        indentIfthns = indent;
        refreshContent();
    }
    
    /**
     * Goes through setIndentIfthns, so the text is rebuilt; ToggleIndentAction then saves the new
     * value.
     */
    public final void toggleIndentIfthns() {
        setIndentIfthns(!indentIfthns);
    }
    
    public final int getIfthnIndent() {
        return ifthnIndent;
    }
    
    public final void setIfthnIndent(int indent) {
        ifthnIndent = indent;
        this.refreshContent();
    }
    
    public final int getParamIndent() {
        return paramIndent;
    }
    
    public final void setParamIndent(int indent) {
        paramIndent = indent;
        this.refreshContent();
    }
    
    public final boolean isShowingSwitches() {
        return showSwitches;
    }
    
    public final void setShowSwitches(boolean show) {
        showSwitches = show;
        refreshContent();
    }
    
    public final boolean isShowingCommentedInstructions() {
        return showCommented;
    }

    public final void setShowCommentedInstructions(boolean show) {
        showCommented = show;
        refreshContent();
    }

    public final boolean isReplacingValues() {
        return replaceValues;
    }

    public final void setReplaceValues(boolean replace) {
        replaceValues = replace;
        refreshContent();
    }
    
    /**
     * These strings are what CycleNamesAction saves and what encodeNames reads back, so the two
     * methods must change together.
     */
    public final String decodeNames(Names n) {
        switch(n) {
            case GSLThenText: return "gsl + text";
            case TextThenGSL: return "text + gsl";
            case GSLOnly: return "gsl";
            case TextOnly: return "text";
            case GSLCoding:	return "gsl coding";
            default: return "text + gsl";
        }
    }
    
    /**
     * Unknown aliases fall back to TextThenGSL, the same default decodeNames uses; a null alias
     * throws.
     */
    public final Names encodeNames(String alias) {
        if(alias.equals("gsl + text")) return Names.GSLThenText;
        if(alias.equals("text + gsl")) return Names.TextThenGSL;
        if(alias.equals("gsl")) return Names.GSLOnly;
        if(alias.equals("text")) return Names.TextOnly;
        if(alias.equals("gsl coding")) return Names.GSLCoding;
        
        return Names.TextThenGSL;
    }
    
    public Names getNames() {
        return names;
    }
    
    public final void setNames(Names n) {
        names = n;
        refreshContent();
    }
    
    /**
     * Each step calls setNames, so every cycle rebuilds the content; order: GSLThenText,
     * TextThenGSL, GSLOnly, TextOnly, GSLCoding and back.
     */
    public final void cycleNames() {
        switch(names) {
            case GSLThenText: setNames(Names.TextThenGSL); break;
            case TextThenGSL: setNames(Names.GSLOnly); break;
            case GSLOnly: setNames(Names.TextOnly); break;
            case TextOnly: setNames(Names.GSLCoding); break;
            case GSLCoding:	setNames(Names.GSLThenText); break;
        }
    }
    
    /**
     * Compares against labels from the translator, so a stored value written in another
     * translation falls back to Unchanged.
     */
    public final Case encodeCase(String alias) {
        if(alias.equals(ru.telbeza.utils.Translator.translateJobEditor( "UNCHANGED" ))) return Case.Unchanged;
        if(alias.equals(ru.telbeza.utils.Translator.translateJobEditor( "UPPER" ))) return Case.Upper;
        if(alias.equals(ru.telbeza.utils.Translator.translateJobEditor( "LOWER" ))) return Case.Lower;
        return Case.Unchanged;
    }
    
    public Case getNameCase() {
        return nameCase;
    }
    
    public final void setNameCase(Case c) {
        nameCase = c;
        refreshContent();
    }
    
    /**
     * Produces the translated label that CycleLayoutAction saves and encodeLayout reads back.
     */
    public final String decodeLayout(Layout l) {
        switch(l) {
            case Loops: return ru.telbeza.utils.Translator.translateJobEditor( "LOOP" );
            case AnnotatedLoops: return ru.telbeza.utils.Translator.translateJobEditor( "ANNOTATED" );
            case Threads: return ru.telbeza.utils.Translator.translateJobEditor( "FLOW" );
            default:	return null;
        }
    }
    
    /**
     * Unrecognised labels give Loops; like decodeLayout it depends on the current translation.
     */
    public final Layout encodeLayout(String alias) {
        if(alias.equals(ru.telbeza.utils.Translator.translateJobEditor( "LOOP" ))) return Layout.Loops;
        if(alias.equals(ru.telbeza.utils.Translator.translateJobEditor( "ANNOTATED" ))) return Layout.AnnotatedLoops;
        if(alias.equals(ru.telbeza.utils.Translator.translateJobEditor( "FLOW" ))) return Layout.Threads;
        return Layout.Loops;
    }
    
    public final Layout getLayout() {
        return layout;
    }
    
    /**
     * Content is rebuilt first, then the job listens to loops only for the Threads layout.
     */
    public final void setLayout(Layout l) {
        layout = l;
        refreshContent();
        job.listenToLoops(layout == Layout.Threads);
    }
    
    /**
     * Order is Loops, AnnotatedLoops, Threads and back to Loops, each step going through
     * setLayout.
     */
    public final void cycleLayout() {
        switch(layout) {
            case Loops: setLayout(Layout.AnnotatedLoops); break;
            case AnnotatedLoops: setLayout(Layout.Threads); break;
            case Threads: setLayout(Layout.Loops); break;
        }
    }
    
    public JSHelper getHelper() {
    	return helper;
    }
    
    /**
     * Pushes the owner; each call needs a matching unlockJobListener with the same object, in
     * reverse order.
     */
    public void lockJobListener(Object who) {
    	lockStack.push(who);
    }
    
    /**
     * Pops the most recent owner and only reports a mismatch on standard error. Example: lock(A),
     * lock(B), unlock(A) pops B, prints the mismatch and leaves A on the stack. Unlocking an empty
     * stack throws EmptyStackException.
     */
    public void unlockJobListener(Object who) {
    	Object popped = lockStack.pop();
    	if(popped != who)
    		System.err.println("JSTextJobDocument : synchronization failure : " + 
    				who.toString() + " != " + popped.toString());
    }
    
    public boolean isJobListenerLocked() {
    	return !lockStack.isEmpty();
    }

    /**
     * Changing focus clears the emacs flag, updates the help helper and clears the highlight set
     * by highlight().
     */
    public void setActiveVisualizer(JSTextVisualizer vis) { 
    	emacsAction = false;
    	activeVis = vis; 
    	helper.update();
    	highlight(null);
    }
    public final JSTextVisualizer getActiveVisualizer() { return activeVis; }

    /**
     * Hints exist only on gap visualizers, so any other active visualizer is left as it is.
     */
    public void cancelCurrentHint() {
    	if(activeVis != null && activeVis instanceof JSTextGap)
    		((JSTextGap) activeVis).cancelHint();
    }
    
    public final void setTabbableInsertPos(int pos) {
        this.tabbableInsertPos = pos;
    }
    
    /**
     * Negative positions append. Otherwise the visualizer is inserted and the position advances,
     * so successive marks keep their order: starting at 3, marking A then B puts A at 3 and B at
     * 4.
     */
    public void markAsTabbable(JSTextVisualizer vis) {
        if(tabbableInsertPos < 0)
            appendTabbable(vis);
        else
            insertTabbable(tabbableInsertPos++, vis);
    }

    public void appendTabbable(JSTextVisualizer vis) {
    	tabbables.add(vis);
    }
    
    public void insertTabbable(int pos, JSTextVisualizer vis) {
    	tabbables.add(pos, vis);
    }
    
    public void removeTabbable(JSTextVisualizer vis) {
    	tabbables.remove(vis);
    }
    
    public int findTabbable(JSTextVisualizer vis) {
        return tabbables.indexOf(vis);
    }
    
    /**
     * Also resets the insert position to -1, so later marks append until setTabbableInsertPos is
     * called again.
     */
    public void clearTabbables() {
        tabbables.clear();
        tabbableInsertPos = -1;
    }
    
    public void useKeymap(Keymap keymap) {
    	textComp.setKeymap(keymap);
    }
    
    public void clearDisplayedModules() {
    	displayedModules.clear();
    }
    
    public void recordDisplayedModule(JobModule m) {
    	displayedModules.add(m);
    }
    
    /**
     * An unknown module has index -1 and so gives the first module. For [A, B, C], the next module
     * after C is A with wrap and null without; an empty list always gives null.
     */
    public JobModule findNextDisplayedModule(JobModule m, boolean wrap) {
    	int index = displayedModules.indexOf(m);
    	if(index < displayedModules.size() - 1)
    		return displayedModules.get(index + 1);
    	if(wrap && displayedModules.size() > 0)
    		return displayedModules.get(0);
    	return null;
    }

    /**
     * Unknown modules get index -1 and, with wrap, give the last module. For [A, B, C], the module
     * before A is C with wrap and null without.
     */
    public JobModule findPreviousDisplayedModule(JobModule m, boolean wrap) {
    	int index = displayedModules.indexOf(m);
    	if(index > 0)
    		return displayedModules.get(index - 1);
    	if(wrap && displayedModules.size() > 0)
    		return displayedModules.get(displayedModules.size() - 1);
    	return null;
    }
    
    // Looks forward for first displayed object of specified kind
    public JobObject findNextDisplayedJobObject(int startAt, Class<? extends JobObject> lookFor) {
        // Scans one character offset at a time, from startAt up to but not including the job's end
        // offset, and takes the visualizer that each character's element assigns focus to. The
        // first reflecter whose job object is an instance of lookFor wins.
        for(int offset = startAt; offset < job.getEndOffset(); offset++) {
            JSTextVisualizer vis = job.getCharacterElement(offset).assignFocus();
            if(vis instanceof JSJobReflecter) {
                JobObject obj = ((JSJobReflecter) vis).getJobObject();
                if(lookFor.isInstance(obj))
                    return obj;
            }
        }
        return null;
    }
    
    // Looks backward for first displayed object of specified kind
    public JobObject findPrevDisplayedJobObject(int startAt, Class<? extends JobObject> lookFor) {
        // Same scan backwards, from startAt down to and including the job's start offset.
        for(int offset = startAt; offset >= job.getStartOffset(); offset--) {
            JSTextVisualizer vis = job.getCharacterElement(offset).assignFocus();
            if(vis instanceof JSJobReflecter) {
                JobObject obj = ((JSJobReflecter) vis).getJobObject();
                if(lookFor.isInstance(obj))
                    return obj;
            }
        }
        return null;
    }
    
    public void useDefaultKeymap() {
        textComp.setKeymap(defaultKeymap);
    }
    
    public final Keymap getDefaultKeymap() { return defaultKeymap; }
    public final Keymap getCurrentKeymap() { return textComp.getKeymap(); }
    
    public final String getKeyMapping() { return keyMapping; }
    /**
     * "ui" is normalised to "emacs", and setting the mapping already in use does nothing.
     * Otherwise the keymaps are rebuilt and the content refreshed.
     */
    public final void setKeyMapping(String mapping) {
        if(mapping.equals("ui"))
            mapping = "emacs";
        if(mapping.equals(keyMapping))
            return;
        keyMapping = mapping;
        applyKeyMapping(keyMapping);
        refreshContent();
    }
    
    /**
     * Any mapping other than "emacs" or "qed" uses the windows table. Each call creates a new
     * keymap with no parent, so only the chosen table's bindings are active.
     */
    public void applyKeyMapping(String mapping) {
        JTextComponent.KeyBinding[] binding;
    
        if(mapping.equals("emacs"))
            binding = emacsBindings;
        else if(mapping.equals("qed"))
            binding = qedBindings;
        else
            binding = windowsBindings;
        
        defaultKeymap = JTextComponent.addKeymap("DefaultMap", null);
        JTextComponent.loadKeymap(defaultKeymap, binding, actions);
        textComp.setKeymap(defaultKeymap);
                
        if(mapping.equals("emacs")) {
            // Only in emacs mode does the main keymap get a default action, the no-op one, so
            // typed keys with no binding do nothing.
            defaultKeymap.setDefaultAction(nothingAction);

            // Keymap after Ctrl+X. Its own action array supplies the actions its bindings name;
            // the reset-map wrappers are used here and EmacsMetaNothingAction handles keys with no
            // binding.
            emacsMetaKeymap = JTextComponent.addKeymap("EmacsMetaMap", null);
            emacsMetaKeymap.setDefaultAction(new EmacsMetaNothingAction());
            JTextComponent.loadKeymap(emacsMetaKeymap, emacsMetaBindings, new Action[] {
                nothingAction, new EmacsCancelAction(),
                new JSSingleEmacsResetMapAction(new ToggleAllModulesAction(), this),
                new JSSingleEmacsResetMapAction(new ToggleProcedureAction(), this),
                new JSMultipleEmacsResetMapAction(this.textComp.getActionMap().get( DefaultEditorKit.pageUpAction ), this),
                new JSMultipleEmacsResetMapAction(this.textComp.getActionMap().get( DefaultEditorKit.pageDownAction ), this),
                new JSSingleAction( new NumPadReplaceAction(), this )
            });

            // Keymap after Escape, built the same way, with EmacsModifyNothingAction as the
            // default for keys it does not bind.
            emacsModifyKeymap = JTextComponent.addKeymap("EmacsModifyMap", null);
            emacsModifyKeymap.setDefaultAction(new EmacsModifyNothingAction());
            JTextComponent.loadKeymap(emacsModifyKeymap, emacsModifyBindings, new Action[] {
                nothingAction, new EmacsCancelAction(),
                new JSMultipleEmacsResetMapAction(this.textComp.getActionMap().get( DefaultEditorKit.pageUpAction ), this),
                new JSMultipleEmacsResetMapAction(new ModuleForwardsAction(), this),
                new JSMultipleEmacsResetMapAction(new ModuleBackwardsAction(), this),
                new JSSingleEmacsResetMapAction(this.textComp.getActionMap().get( DefaultEditorKit.beginAction ), this),
                new JSSingleEmacsResetMapAction(this.textComp.getActionMap().get( DefaultEditorKit.endAction ), this),
                new JSSingleEmacsResetMapAction(JSTransferHandler.getCopyAction(), this),
                new JSSingleEmacsResetMapAction(new ReplaceAction(), this)
            });
        }
    }

    /**
     * With lock set, the caret move happens while this document holds the job listener lock, so
     * isJobListenerLocked is true during any caret events it fires. The pane rejects offsets
     * outside the document with IllegalArgumentException.
     */
    public void setCaretPosition(int pos, boolean lock) {
        if(lock) lockJobListener(this);
        textComp.setCaretPosition(pos);
        if(lock) unlockJobListener(this);
    }
    
    public final int getCaretPosition() {
        return textComp.getCaretPosition();
    }
    
    /**
     * First call creates the dialogue in the requested mode; later calls switch the same dialogue
     * between find and replace before showing it.
     */
    public void showFindReplaceDialogue(boolean replace) {
        if (findReplaceDialog == null) {
            findReplaceDialog = new FindAndReplace(
                textComp.getAncestorWindow(), finderReplacer, replace
            );
            findReplaceDialog.setTitle(ru.telbeza.utils.Translator.translateJobEditor( "FIND_AND_REPLACE_UI_EDITOR" ));
        } else {
            findReplaceDialog.switchTo(replace);
        }
        findReplaceDialog.setVisible(true);
    }
    
    /**
     * Undo and redo restore raw offsets without locking. If the document has since become shorter,
     * the pane rejects the offset and the exception is caught so the undo step does nothing.
     */
    public void noteUndoableCaretMove(int oldPos, int newPos) {
        JobUndoManager.getInstance().addCommand(new JobUndoable() {
            public void undo(JobCommandStack subcommands) {
                try { setCaretPosition(oldPos, false); } catch(IllegalArgumentException e) {}
            }
            public void redo(JobCommandStack subcommands) {
                try { setCaretPosition(newPos, false); } catch(IllegalArgumentException e) {}
            }
            public void die() {}
        });
    }
    
    /**
     * Records job objects instead of offsets, so undo and redo find the object's current
     * visualizer after the text has changed. If the object is no longer shown, the caret stays
     * put.
     */
    public void noteUndoableObjectMove(final JobObject oldObject, final JobObject newObject) {
        JobUndoManager.getInstance().addCommand(new JobUndoable() {
            public void undo(JobCommandStack subcommands) {
                JSTextVisualizer vis = findVisualizer(oldObject);
                if(vis != null)
                    setCaretPosition(vis.getStartOffset(), false);
            }
            public void redo(JobCommandStack subcommands) {
                JSTextVisualizer vis = findVisualizer(newObject);
                if(vis != null)
                    setCaretPosition(vis.getStartOffset(), false);
            }
            public void die() {}
        });
    }
    
    /**
     * Descends from the job through child elements, passing each element the position relative to
     * its own start offset, until it reaches a leaf. The result is null only when job is null.
     */
    public final JSTextVisualizer getElement(int pos) {
    	JSTextVisualizer vis;
    	for(vis = job ; vis != null && !vis.isLeaf() ; )
    		vis = vis.getElement(vis.getElementIndex(pos - vis.getStartOffset()));
    	return vis;
    }
    
    public final JSTextJob getJobElement() {
        return job;
    }

    /**
     * Root is checked first because job.findVisualizer is asked only about objects below it.
     */
    public JSTextVisualizer findVisualizer(JobObject jobj) {
        if(job.getJobObject() == jobj)
            return job;
        return job.findVisualizer(jobj);
    }
    
    /**
     * Returns null when nothing has focus, so the cut produces nothing.
     */
    public Transferable cut(Transferable t) {
    	if(activeVis == null) return null;
    	return activeVis.doCut(t);
    }
    
    public Transferable copy(boolean forCut) {
        String selection = textComp.getSelectedText();
        if(selection != null)
            return new java.awt.datatransfer.StringSelection(
                selection.replaceAll("\u00d8", "0")
            );
        
    	if(activeVis == null) return null;
    	return activeVis.doCopy(forCut);
    }
    
    /**
     * With no focused visualizer, the paste goes to the job element itself.
     */
    public void paste(Transferable t) {
    	if(activeVis == null) {
    		job.doPaste(t);
    	} else
    		activeVis.doPaste(t);
    }
    
    /**
     * True if any module's name is the first IFTHN name, ELSE, ELSIF or ENDIF; an empty list gives
     * false.
     */
    public boolean containsIfthnConstruct(java.util.List<JobModule> modules) {
        boolean ifthn = false;
        
	    for (JobModule m : modules) 
	    	if(JSTextModule.getName(m).equals(GSLConstants.IFTHN_NAMES[0])
	    	|| JSTextModule.getName(m).equals("ELSE")
	        || JSTextModule.getName(m).equals("ELSIF")
	        || JSTextModule.getName(m).equals("ENDIF")) {
	        
	        ifthn = true;
	        break;
	    }
	    
	    return ifthn;
    }

    /**
     * Iterates the module's buffers until the iterator returns null and maps each buffer's
     * BufferInfo to the BufferInfo of every opposite buffer, so connections can be described
     * separately from the live objects.
     */
    public java.util.Map<TransferableJobModuleList.BufferInfo, java.util.List<TransferableJobModuleList.BufferInfo>> copyConnections(JobModule module) {
		java.util.Map<TransferableJobModuleList.BufferInfo, java.util.List<TransferableJobModuleList.BufferInfo>> connections = new HashMap<>();
		
		JobBufferIterator bi = new JobBufferIterator(module);
		for(JobBufferable buf = bi.next() ; buf != null ; buf = bi.next()) {
			java.util.List<TransferableJobModuleList.BufferInfo> opposites = new ArrayList<>();
			for(JobBufferable opp : buf.getOppositeBuffers())
				opposites.add(new TransferableJobModuleList.BufferInfo(opp));
			connections.put(new TransferableJobModuleList.BufferInfo(buf), opposites);
		}
		
		return connections;
    }
    
    /**
     * Buffers are emptied at the start of a copy run, or when either the modules already buffered
     * or the new ones contain an if-then construct. Example: with [A] buffered and copyCount above
     * zero, copying B gives [A, B], but if A or B is an ELSE module the result is just [B].
     */
    public Transferable copyModules(java.util.List<JobModule> modules) {
        if(copyCount == 0 || containsIfthnConstruct(copiedModules) || containsIfthnConstruct(modules))
            resetCopyBuffers();
        
        for(JobModule m : modules) {
        	copiedModules.add(m);
        	copiedModuleConnections.add(copyConnections(m));
        }
        
        return new TransferableJobModuleList(copiedModules, copiedModuleConnections);
    }

    /**
     * Each single-item copy helper follows the same rule: if copyCount is zero, empty all buffers,
     * then add the item and return a transferable over that one type's list.
     */
    public Transferable copyOccurence(JobOccurence o) {
        if(copyCount == 0)
            resetCopyBuffers();
        copiedOccurrences.add(o);
        return new TransferableJobOccurenceList(copiedOccurrences);
    }
    
    public Transferable copyPatch(JobPatch p) {
        if(copyCount == 0)
            resetCopyBuffers();
        copiedPatches.add(p);
        return new TransferableJobPatchList(copiedPatches);
    }
    
    public Transferable copyPatchList(JobPatchList p) {
        if(copyCount == 0)
            resetCopyBuffers();
        copiedPatchLists.add(p);
        return new TransferableJobPatchListList(copiedPatchLists);
    }
    
    public Transferable copyGeoMod(JobGeoMod p) {
        if(copyCount == 0)
            resetCopyBuffers();
        copiedGeoMod.add(p);
        return new TransferableJobGeoModList(copiedGeoMod);
    }
    
    public Transferable copyGeoLib(JobGeoLib p) {
        if(copyCount == 0)
            resetCopyBuffers();
        copiedGeoLib.add(p);
        return new TransferableJobGeoLibList(copiedGeoLib);
    }
    
    public Transferable copyComment(JobCommentBox comment) {
        if(copyCount == 0)
            resetCopyBuffers();
        copiedComments.add(comment);
        return new TransferableJobCommentList(copiedComments);
    }
    
    public Transferable copyCommentLine(JobCommentBox comment, int line) {
        if(copyCount == 0)
            resetCopyBuffers();
        copiedCommentLines.add(comment.getText().split("\\n", -1)[line]);
        return new TransferableJobCommentLineList(copiedCommentLines);
    }
    
    public Transferable copySwitch(JobSwitch sw) {
        if(copyCount == 0)
            resetCopyBuffers();
        copiedSwitches.add(sw);
        return new TransferableJobSwitchList(copiedSwitches);
    }
    
    public Transferable copyReadInstruction(JobREADInstruction instr) {
        if(copyCount == 0)
            resetCopyBuffers();
        copiedReadInstructions.add(instr);
        return new TransferableJobREADInstructionList(copiedReadInstructions);
    }

    /**
     * Clears every buffer together, module connections included, so the parallel module lists stay
     * aligned.
     */
    protected void resetCopyBuffers() {
        copiedModules.clear();
    	copiedModuleConnections.clear();
        copiedOccurrences.clear();
        copiedPatches.clear();
        copiedPatchLists.clear();
        copiedGeoMod.clear();
        copiedGeoLib.clear();
        copiedComments.clear();
        copiedCommentLines.clear();
        copiedSwitches.clear();
        copiedReadInstructions.clear();
    }

    protected void resetCopyCount() {
        copyCount = 0;
    }
    
    protected void incrementCopyCount() {
        copyCount++;
    }
    
    /**
     * Compares only the action names. Any run of copy and cut actions raises the count, and any
     * other action sets it to zero and so ends the run.
     */
    public void checkForConsecutiveCopy(Action action) {
        Object name = action.getValue(Action.NAME);
        if(name.equals(JSTransferHandler.getCopyAction().getValue(Action.NAME))
        || name.equals(JSTransferHandler.getCutAction().getValue(Action.NAME)))
            incrementCopyCount();
        else
            resetCopyCount();
    }
    
    /**
     * Emacs counts Alt+W and Ctrl+K; the other mappings count Ctrl+C, Ctrl+X and Ctrl+K. Modifiers
     * must match exactly, so Ctrl+Shift+C gives false.
     */
    protected boolean doesCopy(int keycode, int modifiers) {
        if(keyMapping.equals("emacs"))
            return ((keycode == KeyEvent.VK_W && modifiers == KeyEvent.ALT_MASK)
            || (keycode == KeyEvent.VK_K && modifiers == KeyEvent.CTRL_MASK));
        else
            return ((keycode == KeyEvent.VK_C || keycode == KeyEvent.VK_X || keycode == KeyEvent.VK_K)
            && modifiers == KeyEvent.CTRL_MASK);
    }
    
    /**
     * Walks up the element parents from the active visualizer and returns the module of the first
     * module element; with no active visualizer or no module above it, the result is null.
     */
    public JobModule getCurrentModule() {
        for(Element element = activeVis ; element != null ; element = element.getParentElement())
            if(element instanceof JSTextModule)
                return ((JSTextModule) element).getModule();
        return null;
    }
    
    /**
     * In this class the numpad flag is never set and always reads false. So
     * ToggleInsertMode_NumPadFind always toggles insert mode, and NumPadReplace does nothing
     * unless a subclass overrides these.
     */
    protected void setNumPadKey(boolean np) {}
    public boolean isNumPadKey() { return false; }
    
    /**
     * Backward search starts one character before the caret. Forward example: caret 10, errors
     * starting at 5, 12 and 20 gives 12, since the start must be strictly after the caret.
     * Backward example: caret 10 and errors ending at 8 and 15 gives the one ending at 8. Either
     * way the caret goes to the chosen error's start.
     */
    public void moveToError(boolean forwards) {
        int pos = getCaretPosition() - (forwards ? 0 : 1);
        Highlighter.Highlight[] errors = errorHighlighter.getHighlights();
        Highlighter.Highlight nextError = null;
        for(Highlighter.Highlight e : errors) {
            if(forwards) {
                if(e.getStartOffset() > pos && 
                (nextError == null || e.getStartOffset() < nextError.getStartOffset()))
                    nextError = e;
            } else {
                if(e.getEndOffset() < pos && 
                (nextError == null || e.getEndOffset() > nextError.getEndOffset()))
                    nextError = e;
            }
        }
        if(nextError != null)
            this.setCaretPosition(nextError.getStartOffset(), false);
    }
    
    /**
     * Nothing happens if the active visualizer is not tabbable. The index wraps at both ends: from
     * the last of three entries forwards gives index 0. A target of focusable length 0 or 1 starts
     * editing. Otherwise the caret goes one past its start, unlocked, and then to its start with
     * the lock held.
     */
    public void moveToNextParameter(boolean forwards) {
        int i = tabbables.indexOf(activeVis);
        if(i < 0) return;
            
        if(forwards) {
            i++;
            if(i == tabbables.size())
                i = 0;
        } else {
            i--;
            if(i < 0)
                i = tabbables.size() - 1;
        }
        
        JSTextVisualizer vis = tabbables.get(i);
        if(vis.getFocusableLength() <= 1) 
            vis.startEditing(vis);
        else {
            setCaretPosition(vis.getStartOffset() + 1, false);
            setCaretPosition(vis.getStartOffset(), true);
        }
    }
    
    public JSErrorHighlighter getErrorHighlighter() {
        return errorHighlighter;
    }
    
    /**
     * The previous highlight is deselected and repainted only when it differs from the new one, so
     * highlighting the same visualizer again keeps it selected. The new one is selected, repainted
     * and scrolled into view, and a bad offset skips the scroll. highlight(null) only clears.
     */
    public void highlight(JSTextVisualizer vis) {
        if(vis != lastHighlighted && lastHighlighted != null) {
            lastHighlighted.setSelected(false);
            lastHighlighted.paint(true);
        }
            
        if(vis != null) {
            vis.setSelected(true);
            vis.paint(true);
            
            try {
                textComp.scrollRectToVisible(textComp.modelToView(vis.getStartOffset()));
            } catch(BadLocationException e) {}
        }
        
        lastHighlighted = vis;
    }


    /**
     * The toggle is queued with invokeLater, so it runs after the current mouse event has been
     * handled.
     */
    public void mouseToggle(int pos, final boolean ctrl, final int clickCount) {
    	final JSTextVisualizer vis = getElement(pos).assignFocus();
    	if(vis != null)
    		javax.swing.SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						vis.mouseToggle(ctrl, clickCount);
					}
				}
			);
    }
    
    /**
     * Unlike mouseToggle, selection runs at once, inside the current event.
     */
    public void mouseSelect(int pos, boolean ctrl) {
    	JSTextVisualizer vis = getElement(pos).assignFocus();
    	if(vis != null)
    		vis.mouseSelect(ctrl);
    }

    /**
     * Value menu first, then type menu; if the visualizer handles neither, or no visualizer is
     * under the point, nonContextMenu runs.
     */
    public void contextMenu(java.awt.Point pos, boolean ctrl) {
        JSTextVisualizer vis = getElement(textComp.viewToModel(pos)).assignFocus();

        if(vis != null) {
            if(vis.valueContextMenu(ctrl))
                return;
            if(vis.typeContextMenu(pos, ctrl))
                return;
        }
        
        nonContextMenu(ctrl);
    }
    
    /**
     * Empty here; subclasses can override it to handle clicks that no visualizer takes.
     */
    public void nonContextMenu(boolean ctrl) {}
    
    /**
     * Reports the job element as a third root next to the default and bidi roots, so callers of
     * getRootElements see the visualizer tree.
     */
    public Element[] getRootElements() {
        Element[] elems = new Element[3];
        elems[0] = getDefaultRootElement();
        elems[1] = getBidiRootElement();
        elems[2] = job;
        return elems;
    }

    /**
     * Each action's name is the string the binding tables use, so renaming one breaks its key
     * bindings.
     */
    public class TabForwardsAction extends TextAction {
        public TabForwardsAction() {
            super("TabForwards");
        }
        
        public void actionPerformed(ActionEvent e) {
            moveToNextParameter(true);
        }
    }
    
    public class TabBackwardsAction extends TextAction {
        public TabBackwardsAction() {
            super("TabBackwards");
        }
        
        public void actionPerformed(ActionEvent e) {
            moveToNextParameter(false);
        }
    }
    
    public class ModuleForwardsAction extends TextAction {
        public ModuleForwardsAction() {
            super("ModuleForwards");
        }
        
        /**
         * Bound to ModuleForwards, which moves to the end of the current module.
         */
        public void actionPerformed(ActionEvent e) {
            job.moveToModuleEnd();
        }
    }
    
    public class ModuleBackwardsAction extends TextAction {
        public ModuleBackwardsAction() {
            super("ModuleBackwards");
        }
        
        public void actionPerformed(ActionEvent e) {
            job.moveToModuleStart();
        }
    }
    
    public class GotoStartAction extends TextAction {
        public GotoStartAction() {
            super("GotoStart");
        }
        
        public void actionPerformed(ActionEvent e) {
            // Does nothing when no visualizer has focus; GotoEndAction works the same way.
            if(activeVis != null)
                activeVis.gotoStart();
        }
    }
    
    public class GotoEndAction extends TextAction {
        public GotoEndAction() {
            super("GotoEnd");
        }
        
        public void actionPerformed(ActionEvent e) {
            if(activeVis != null)
                activeVis.gotoEnd();
        }
    }
    
    public class HelpAction extends TextAction {
        public HelpAction() {
            super("Help");
        }
        
        public void actionPerformed(ActionEvent e) {
            helper.displayModuleHelp();
        }
    }

    public class QEDHelpAction extends TextAction {
        public QEDHelpAction() {
            super("QEDHelp");
        }
        
        public void actionPerformed(ActionEvent e) {
            helper.displayModuleQEDHelp();
        }
    }
    
    public class NextErrorAction extends TextAction {
        public NextErrorAction() {
            super("NextError");
        }
        
        public void actionPerformed(ActionEvent e) {
            moveToError(true);
        }
    }
    
    public class PreviousErrorAction extends TextAction {
        public PreviousErrorAction() {
            super("PreviousError");
        }
        
        public void actionPerformed(ActionEvent e) {
            moveToError(false);
        }
    }
    
    public class FindAction extends TextAction {
        public FindAction() {
            super("Find");
        }
        
        public void actionPerformed(ActionEvent e) {
            showFindReplaceDialogue(false);
        }
    }
    
    public class FindNextAction extends TextAction {
        public FindNextAction() {
            super("FindNext");
        }
        
        public void actionPerformed(ActionEvent e) {
            finderReplacer.findNext(true);
        }
    }
    
    public class FindPreviousAction extends TextAction {
        public FindPreviousAction() {
            super("FindPrevious");
        }
        
        public void actionPerformed(ActionEvent e) {
            finderReplacer.findNext(false);
        }
    }
    
    public class ReplaceAction extends TextAction {
        public ReplaceAction() {
            super("Replace");
        }
        
        public void actionPerformed(ActionEvent e) {
            showFindReplaceDialogue(true);
        }
    }
    
    public class ToggleAllModulesAction extends TextAction {
        public ToggleAllModulesAction() {
            super("ToggleAllModules");
        }
        
        public void actionPerformed(ActionEvent e) {
            // Toggles every module through the job element; in emacs mode it is also reached
            // through Ctrl+X Ctrl+O.
            job.toggleAllModules();
        }
    }
    
    public class ToggleProcedureAction extends TextAction {
        public ToggleProcedureAction() {
            super("ToggleProcedure");
        }
        
        public void actionPerformed(ActionEvent e) {
            // Reached in emacs mode only, through Ctrl+X Ctrl+K.
            if(activeVis != null)
                activeVis.toggleProcedure();
        }
    }
    
    public class UndoAction extends TextAction {
        public UndoAction() {
            super("Undo");
        }
        
        public void actionPerformed(ActionEvent e) {
            // Undo and redo act on the history of this document's own job object, through the
            // shared undo manager.
            JobUndoManager.getInstance().undo((Job) job.getJobObject());
        }
    }
    
    public class RedoAction extends TextAction {
        public RedoAction() {
            super("Redo");
        }
        
        public void actionPerformed(ActionEvent e) {
            JobUndoManager.getInstance().redo((Job) job.getJobObject());
        }
    }
    
    public static class ToggleInsertModeAction extends TextAction {
        public ToggleInsertModeAction() {
            super("ToggleInsertMode");
        }
        
        /**
         * Changes only the caret manager's global state; insertMode here is updated when the
         * manager calls xjobCaretChanged.
         */
        public void actionPerformed(ActionEvent e) {
            XjobCaretManager cm = Xjob.getCaretManager();
            cm.setOverwriting(!cm.isOverwriting());
        }
    }
    
    public class CycleLayoutAction extends TextAction {
        public CycleLayoutAction() {
            super("CycleLayout");
        }
        
        public void actionPerformed(ActionEvent e) {
            // Cycles first, then saves the new layout's translated label so the next document
            // opens with it.
            cycleLayout();
            // Also save the change for future use
            JSTextJobViewFactory.saveProperty(
                JSTextProperty.TextLayout, decodeLayout(layout)
            );
        }
    }
    
    public class CycleNamesAction extends TextAction {
        public CycleNamesAction() {
            super("CycleNames");
        }
        
        public void actionPerformed(ActionEvent e) {
            // Saves the string form from decodeNames, which encodeNames reads back on the next
            // load.
            cycleNames();
            // Also save the change for future use
            JSTextJobViewFactory.saveProperty(
                JSTextProperty.ParameterNames, decodeNames(names)
            );
        }
    }
    
    public class ToggleIndentAction extends TextAction {
        public ToggleIndentAction() {
            super("ToggleIndent");
        }
        
        public void actionPerformed(ActionEvent e) {
            // Saves the flag after the toggle, so the stored value matches what is shown.
            toggleIndentIfthns();
            // Also save the change for future use
            JSTextJobViewFactory.saveProperty(
                JSTextProperty.IndentIfthns, indentIfthns
            );
        }
    }
    
    public class ToggleInsertModeNumPadFindAction extends TextAction {
        public ToggleInsertModeNumPadFindAction() {
            super("ToggleInsertMode_NumPadFind");
        }
        
        public void actionPerformed(ActionEvent e) {
            // This class never reports a numpad key, so here the action always toggles overwrite
            // mode.
            if(isNumPadKey()) {
                showFindReplaceDialogue(false);
            } else {
                XjobCaretManager cm = Xjob.getCaretManager();
                cm.setOverwriting(!cm.isOverwriting());
            }
        }
    }

    public class NumPadReplaceAction extends TextAction {
        public NumPadReplaceAction() {
            super("NumPadReplace");
        }
        
        public void actionPerformed(ActionEvent e) {
            if(isNumPadKey()) {
                showFindReplaceDialogue(true);
            }
        }
    }
    
    public class EmacsMetaAction extends TextAction {	
    	public EmacsMetaAction() {
    		super("EmacsMeta");
    	}
    	public void actionPerformed(ActionEvent e) {
            // Remembers the current keymap so EmacsCancelAction or an unbound key can restore it
            // after the prefix.
            emacsPrevKeymap = textComp.getKeymap();
            textComp.setKeymap(emacsMetaKeymap);
    	}
    }
    
    public class EmacsModifyAction extends TextAction {
        public EmacsModifyAction() {
            super("EmacsModify");
        }
        public void actionPerformed(ActionEvent e) {
            // Same prefix mechanism as EmacsMetaAction, but installs the Escape keymap.
            emacsPrevKeymap = textComp.getKeymap();
            textComp.setKeymap(emacsModifyKeymap);
        }
    }
    
    public class EmacsCancelAction extends TextAction {
    	public EmacsCancelAction() {
    		super("EmacsCancel");
    	}
    	public void actionPerformed(ActionEvent e) {
    		// The repeat factor is always reset. The keymap is restored only if a prefix was
    		// active, and it is then cleared so a second cancel only resets the factor.
    		multiplyKeyAction = 1;
    		if(emacsPrevKeymap != null)
                {
                    textComp.setKeymap(emacsPrevKeymap);
                    emacsPrevKeymap = null;
                }
    	}
    }
    
    public class EmacsMultiplyAction extends TextAction {
    	public EmacsMultiplyAction() {
    		super("EmacsMultiply");
    	}
    	public void actionPerformed(ActionEvent e) {
    		// Each press multiplies by 4: 1, 4, 16, 64 until cancelled.
    		multiplyKeyAction *= 4;
    	}
    }
    
    public class EmacsMetaNothingAction extends TextAction {
    	public EmacsMetaNothingAction() {
    		super("EmacsMetaNothing");
    	}
    	public void actionPerformed(ActionEvent e) {
    	    // Rebuilds the keystroke from the typed character. With Ctrl held, the character is
    	    // first mapped into control range: typed 'x' (120) is above '@' (64), upper-cased to
    	    // 88 and then reduced to 24, while a control character 24 stays 24. Adding 64 back
    	    // gives 88, the VK_X code, so Ctrl+X matches the binding in the meta keymap.
    	    char c = e.getActionCommand().charAt(0);
    		KeyStroke key;
    		if((e.getModifiers() & KeyEvent.CTRL_MASK) > 0) {
    			if(c > '@')
    				c = (char) (Character.toUpperCase(c) - 64);
    			key = KeyStroke.getKeyStroke((int) c + 64, e.getModifiers());
    		} else
    			key = KeyStroke.getKeyStroke((int) c, e.getModifiers());
    		// For a key the meta keymap does not bind, this prints a stack trace, beeps and
    		// restores the keymap that was in use before the prefix.
    		if(!emacsMetaKeymap.isLocallyDefined(key)) { 
    			try {
    				throw new NullPointerException();
    			} catch(NullPointerException npe) {
    				npe.printStackTrace();
    				Toolkit.getDefaultToolkit().beep();
                    textComp.setKeymap(emacsPrevKeymap);
    			}
    		}
    		emacsAction = false;
    	}
    }

    public class EmacsModifyNothingAction extends TextAction {
        public EmacsModifyNothingAction() {
            super("EmacsModifyNothing");
        }
        public void actionPerformed(ActionEvent e) {
            // Same keystroke rebuilding as EmacsMetaNothingAction, checked against the modify
            // keymap instead.
            char c = e.getActionCommand().charAt(0);
            KeyStroke key;
            if((e.getModifiers() & KeyEvent.CTRL_MASK) > 0) {
                if(c > '@')
                    c = (char) (Character.toUpperCase(c) - 64);
                key = KeyStroke.getKeyStroke((int) c + 64, e.getModifiers());
            } else
                key = KeyStroke.getKeyStroke((int) c, e.getModifiers());
                
            // An unbound key after Escape beeps and restores the earlier keymap, so the prefix
            // ends.
            if(!emacsModifyKeymap.isLocallyDefined(key)) {
                Toolkit.getDefaultToolkit().beep();
                textComp.setKeymap(emacsPrevKeymap);
            }
            emacsAction = false;
        }
    }
    
    /**
     * Consumes the key without changing the document; the windows, qed and emacs tables bind
     * editing keys such as Backspace and Delete to it.
     */
    public static class NothingAction extends TextAction {
    	public NothingAction() {
    		super("Nothing");
    	}
    	public void actionPerformed(ActionEvent e) {}
    }
}
