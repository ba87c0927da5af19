/*
 * Shows one job's text Buffer as an editable Swing panel and keeps it in step with the job's
 * parser. A scroll pane holds a TextPane, with a gutter row of information, line-number and patch
 * panes as its row header. Keystrokes and editing actions change the buffer, and the buffer
 * reports back through changed(). That method either marks the text as changed or queues
 * BufferModsContainer batches, which the GSLSyntaxEngine parses after a 200 ms one-shot Swing
 * Timer. assignJob must run before most other methods, because buffer, engine and job stay null
 * until then. The control panel switches auto-parse on or off and rolls back to a stored text
 * snapshot; the class also handles autocompletion, find/replace, printing and module description
 * lines.
 */
package ru.dorroria.xjob.visualizers.text;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import ru.dorroria.dict.DtChapter;
import ru.dorroria.dict.DtDictionary;
import ru.dorroria.dict.DtModuleGist;
import ru.dorroria.dict.DtPatch;
import ru.dorroria.gui.resources.JobEditorResourceManager;
import ru.dorroria.util.DictionariesManager;
import ru.dorroria.util.ProgressLabel;
import ru.dorroria.util.Util;
import ru.dorroria.xjob.attributes.NamesEntity;
import ru.dorroria.xjob.attributes.NamesFactory;
import ru.dorroria.xjob.gui.dialogues.FindAndReplace;
import ru.dorroria.xjob.gui.dialogues.FinderReplacer;
import ru.dorroria.xjob.gui.dialogues.SearchFlags;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobInstructable;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobPROCSInstruction;
import ru.dorroria.xjob.job.PVRMod;
import ru.dorroria.xjob.job.reconstruction.BufferDesignater;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.main.XJobContext;
import ru.dorroria.xjob.main.Xjob;
import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.dorroria.xjob.parser.GSLReadException;
import ru.dorroria.xjob.parser.GSLStreamState;
import ru.dorroria.xjob.parser.GSLSyntaxAttribute;
import ru.dorroria.xjob.parser.GSLSyntaxEngine;
import ru.dorroria.xjob.parser.GSLSyntaxEngineListener;
import ru.dorroria.xjob.parser.GSLSyntaxFactory;
import ru.dorroria.xjob.parser.tree.NodeJob;
import ru.dorroria.xjob.parser.tree.NodeLeaf;
import ru.dorroria.xjob.parser.tree.NodeModule;
import ru.dorroria.xjob.parser.tree.NodeModuleDescription;
import ru.dorroria.xjob.visualizers.DragNDropHandler;
import ru.dorroria.xjob.visualizers.EditorDragNDropHandler;
import ru.dorroria.xjob.visualizers.text.bindings.EditingAction;
import ru.dorroria.xjob.visualizers.text.bindings.InstructionAction;
import ru.dorroria.xjob.visualizers.text.bindings.KeyBindings;
import ru.dorroria.xjob.visualizers.text.buffer.Buffer;
import ru.dorroria.xjob.visualizers.text.buffer.BufferModsContainer;
import ru.dorroria.xjob.visualizers.text.buffer.Position;
import ru.dorroria.xjob.visualizers.text.buffer.TextBufferEvent;
import ru.dorroria.xjob.visualizers.text.buffer.TextBufferListener;
import ru.dorroria.xjob.visualizers.text.buffer.TextBufferVisualizer;
import ru.dorroria.xjob.visualizers.text.dialogues.GoToLine;
import ru.telbeza.utils.Translator;

/**
 * TextView паттерна модель-представление.
 */
public class Editor extends JPanel implements KeyListener, 
                                              TextBufferListener,
                                              Printable,  // to print editor canvas
                                              PropertyChangeListener, FinderReplacer {

  /**
   * Chooses how keyTyped writes a character: INSERT calls buffer.insert and REPLACE calls
   * buffer.replace. getCaretRect also draws a different caret shape for each mode.
   */
  public static enum ModeOfEditing {
    INSERT,   //вставка
    REPLACE   //замена
  }

  /**
   * With UPCASE, keyTyped turns letters to upper case and turns them to lower case while Shift is
   * held, so Shift works the other way round. DEFAULTCASE leaves the character as typed.
   */
  public static enum ModeOfLetterCase {
    UPCASE, //верхний регистр
    DEFAULTCASE
  }

  /**
   * Prefix of the generated module description lines. clearBuffer removes every line that contains
   * it before a full reparse, so the parser never sees these lines as job text.
   */
  public final static String OPTION = "** " + Translator.translateJobEditor("OPTION").toLowerCase() + ": ";
  
  /**
   * The assigned job's buffer, set in assignJob and null before that; nearly every editing method
   * dereferences it.
   */
  private Buffer            buffer;                                       //Модель
  private ModeOfEditing     mode       = ModeOfEditing.INSERT;
  private ModeOfLetterCase  case_mode  = ModeOfLetterCase.UPCASE;
  /**
   * One-shot flag set by key-bound actions such as startNewLine, deleteCharacter, cut, copy, paste
   * and insertTab. The keyTyped event that follows the same keystroke is then swallowed instead of
   * inserted, and keyTyped clears the flag.
   */
  private boolean           ignoreKey  = false;
  /**
   * Whether module description lines are written into the buffer. It is set from properties or
   * setShowDescription, and updateDescription reads it.
   */
  private boolean           description = false;
  
  /**
   * A new engine is built in each assignJob over that job's parser and buffer, so it always parses
   * the current buffer.
   */
  private GSLSyntaxEngine   engine;
  
  // Panes
  private InformationPane   info;
  /**
   * Listens to this panel's property changes only while autoParse is on; setAutoParseMode adds and
   * removes it.
   */
  private LineNumberPane    line;
  private PatchInformationPane patch;
  private FoldingPane       folding;
  /**
   * The folding pane is never created here, so every use of folding in this class is guarded by a
   * null check.
   */
  private TextPane          text;
  
  /**
   * Created on the first showFindReplaceDialogue call and reused afterwards.
   */
  private FindAndReplace    dialogueFindAndReplace;
  /**
   * Created lazily by getSearchFlags and passed to the buffer's find and replace calls.
   */
  private SearchFlags       searchFlags;
  private Job               job;
  /**
   * When true, line edits are queued for reparse. When false, edits only switch the edit mode to
   * ChangedEditMode.
   */
  private boolean           autoParse = true; 

  /**
   * Edit mode constants for setEditMode: nothing changed; the cancel button is disabled and the
   * current text becomes the rollback snapshot.
   */
  static int                NotChangedEditMode = 0; // не меняли
  /**
   * Text changed in this session; cancel is enabled and the snapshot is pushed into the job.
   */
  static int                ChangedEditMode = 1;    // меняли, рестор кнопка активн
  /**
   * Text changed before this job was assigned; cancel is enabled and the snapshot is taken back
   * from the job.
   */
  static int                ChangedBeforeEditMode = 2; // меняли, док ранее, рестор кнопка активн
  
  // models
  private Clipboard         systemClipboard;
  /**
   * Toolkit.getSystemSelection returns null on platforms without a selection clipboard, so this
   * field may be null.
   */
  private Clipboard         selectionClipboard;
  /**
   * Rollback snapshot. RollbackReparseActionListener does nothing while it is null.
   */
  private String            storedText   = null;
  // components
  private JPanel            mainPanel    = null;
  private JPanel            controlPanel = null;
  private JButton           cancelButton = null;
  private JToggleButton     applyButton  = null;
  private ProgressLabel     progressLabel = null;
  /**
   * Created on the first notifyLinesChanged call, then reused as a non-repeating 200 ms timer that
   * drains stack.
   */
  Timer                     timer = null;
  /**
   * True while the timer action is draining stack; notifyLinesChanged checks it before queueing or
   * restarting.
   */
  boolean                   isParsing = false;
  /**
   * Pending reparse batches, queued with add at the tail and taken with poll from the head, so
   * edits are parsed in the order they were made.
   */
  LinkedList<BufferModsContainer> stack = new LinkedList<BufferModsContainer>();
  
  public InformationPane getInfo() {
    return info;
  }

  public LineNumberPane getLine() {
    return line;
  }

  public PatchInformationPane getPatch() {
    return patch;
  }

  public FoldingPane getFolding() {
    return folding;
  }

  /**
   * Конструктор
   * @param showControlPanel
   */
  public Editor(boolean showControlPanel) {
    // BorderLayout puts the control panel at SOUTH and mainPanel at CENTER.
    super(new BorderLayout());
    //
    case_mode  = Xjob.getCaretManager().isUpCaseMode() ? ModeOfLetterCase.UPCASE : ModeOfLetterCase.DEFAULTCASE;

    // A 1x1 grid makes the scroll pane fill the whole main panel.
    mainPanel = new JPanel(new GridLayout(1,1));

    // The control panel is built even when it is not shown, because setAutoParseMode and
    // setEditMode always use its buttons; showAutoParseControls can show it later.
    this.controlPanel = createControlPanel();
    if (showControlPanel) {
      this.add(this.controlPanel, BorderLayout.SOUTH);
    }
    this.add(mainPanel, BorderLayout.CENTER);

    // tooltip manager
    ToolTipManager.sharedInstance().setInitialDelay(75);
    // These delays are set on the shared ToolTipManager, so they apply to every tooltip in the
    // application, not just this editor.
    ToolTipManager.sharedInstance().setDismissDelay(10000);
    
    // The gutter gets the editor font from the syntax factory, and the panel later takes this same
    // font. Gutter widths and text metrics therefore match.
    Gutter row = new Gutter(this);
    GSLSyntaxFactory sf = GSLSyntaxFactory.getInstance();
    row.setFont(new Font(sf.getEditorFontFamily(), sf.getEditorFontStyle(), sf.getEditorFontSize()));

    info = new InformationPane(this);
    row.add(info);

    line = new LineNumberPane(this);
    // Registered here because autoParse starts as true; setAutoParseMode keeps this listener in
    // step with the flag.
    this.addPropertyChangeListener(this.line);
    row.add(line);

    patch = new PatchInformationPane(this);
    row.add(patch);

    folding = null;

    // mouse listener
    MouseListener mouseListener = new MouseListener(this);
    // base text pane
    text = new TextPane(this);
    // One MouseListener instance receives both button and motion events from the text pane.
    text.addMouseListener(mouseListener);
    text.addMouseMotionListener(mouseListener);
    text.setAutoMouseListener(new AutoCopmpleteMouseAdapter());

    // use scroll pane
    JScrollPane scroll = new JScrollPane(text);
    scroll.setWheelScrollingEnabled(true);
    // As the row header, the gutter scrolls vertically together with the text.
    scroll.setRowHeaderView(row);
    scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
    this.mainPanel.add(scroll);
    
    // font
    this.setFont(row.getFont());

    // keys
    KeyBindings bindings = new KeyBindings(this);
    // Key bindings are installed on this editor; many of them call the methods that set ignoreKey.
    bindings.addDefaultKeyBindings();

    // listeners
    this.setAutoscrolls(true);
    this.setFocusable(true);
    // Key and input method events are enabled so this panel receives keystrokes directly.
    this.enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.INPUT_METHOD_EVENT_MASK);
    // An empty forward-traversal set means Tab no longer moves focus away; it reaches the editor
    // as an ordinary key for insertTab.
    this.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, new HashSet<KeyStroke>());
    this.addKeyListener(this);
    this.addFocusListener(new FocusListener());

    systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    // cut, copy and paste use the system clipboard, and the selection clipboard is handed to the
    // buffer in assignJob.
    selectionClipboard = Toolkit.getDefaultToolkit().getSystemSelection();
    
    EditorDropTargetListener editorDropTargetListener = new EditorDropTargetListener();
    // Drags are checked and drops handled by EditorDropTargetListener.
    this.setDropTarget(new DropTarget(this, editorDropTargetListener));
    // WHEN_IN_FOCUSED_WINDOW makes Ctrl+Z work whenever any component in the window has focus, not
    // only the editor.
    this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), "undo");
    this.getActionMap().put("undo", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Reads the job field when the action runs, so undo follows the job that assignJob or a
        // reparse put in place.
        JobUndoManager.getInstance().undo(job);
      }
    });
    this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), "redo");
    this.getActionMap().put("redo", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        JobUndoManager.getInstance().redo(job);
      }
    });
  }

  /**
   * Конструктор из свойств
   * @param properties
   */
  public Editor(Map<String,String> properties) {
    // The control panel is shown, and only the ShowModuleDescription property is read; a missing
    // key leaves description false.
    this(true); // default editor have a autoParse panelControl at the bottoms

    String value;
    if ((value = properties.get("ShowModuleDescription")) != null) {
      this.description = Boolean.parseBoolean(value);
    }
  }

  public Editor() {
    this(true);
  }
  
  /**
   * Shows or hides the control panel built by the constructor.
   */
  public void showAutoParseControls(boolean show) {
    this.controlPanel.setVisible(show);
  }
  
  /**
   * The listener, leaf and button changes run only when the flag actually flips. setEditMode at
   * the end always runs, so repeated calls still update the edit mode.
   */
  public void setAutoParseMode(boolean autoParse_,int mode) {
    if (this.autoParse != autoParse_) {
      this.autoParse = autoParse_;
    
      if (this.autoParse) {
        this.addPropertyChangeListener(this.line);
        this.applyButton.setSelected(true);
        this.applyButton.setIcon(JobEditorResourceManager.AUTOPARSE_ON);
      } else {
        this.removePropertyChangeListener(this.line);
        // Turning auto-parse off removes the leafs from the buffer, so parse-derived lookups stop
        // finding tree nodes until the next full parse.
        this.buffer.removeLeafs();
        this.applyButton.setSelected(false);
        this.applyButton.setIcon(JobEditorResourceManager.AUTOPARSE_OFF);
      }
    }
    setEditMode(mode);
  }
  
  /**
   * Values other than the three constants change no buttons, but still set the buffer's
   * changed-but-not-parsed flag to true.
   */
  public void setEditMode(int mode) { // installing previous edit mode when setting new JOB in workplace tree. 

    if (mode == NotChangedEditMode) {
      this.cancelButton.setEnabled(false);
      // Takes the current text as the baseline and clears the job's copy. A later assignJob of
      // this job then takes the NotChangedEditMode path.
      this.storedText = this.getText();
      if (this.job!= null) {
        this.job.setStoredText(null);
      }
      this.cancelButton.setIcon(JobEditorResourceManager.AUTOPARSE_UNDO);
    } else if (mode == ChangedBeforeEditMode) {
      this.cancelButton.setEnabled(true);
      this.cancelButton.setIcon(JobEditorResourceManager.AUTOPARSE_GLOB_UNDO);
      if (this.job!= null) {
        // Restores the snapshot the job kept, so rollback goes back to the text as it was before
        // the earlier edits.
        this.storedText = this.job.getStoredText();
      }
    } else if (mode == ChangedEditMode){
      this.cancelButton.setEnabled(true);
      this.cancelButton.setIcon(JobEditorResourceManager.AUTOPARSE_UNDO);
      if (this.job!= null) {
        // Hands the editor's snapshot to the job so it survives a switch to another job and back.
        this.job.setStoredText(this.storedText);
      }
    }
    
    if (this.job!=null) {
      // Example: ChangedEditMode (1) stores true and NotChangedEditMode (0) stores false.
      this.job.getBuffer().setChangedButNotParsed(mode != NotChangedEditMode);
    }
  }
  
  /**
   * The apply toggle starts selected, matching autoParse = true, and cancel starts disabled until
   * an edit mode enables it. Buttons sit to the EAST and the progress label fills the CENTER.
   */
  private JPanel createControlPanel() {
    JPanel controlPanel = new JPanel(new BorderLayout(2,2));
    controlPanel.setBorder(new LineBorder(Color.LIGHT_GRAY));

    // preparing buttons
    this.applyButton = new JToggleButton(JobEditorResourceManager.AUTOPARSE_ON);
    this.applyButton.setToolTipText(Translator.translateJobEditor("ACTIVATE_OTHER_EDITORS")); // default text
    this.applyButton.setSelected(true);

    this.cancelButton = new JButton(JobEditorResourceManager.AUTOPARSE_UNDO);
    this.cancelButton.setToolTipText(Translator.translateJobEditor("UNDO")); // default text
    this.cancelButton.setEnabled(false);

    // registering listeners
    this.cancelButton.addActionListener(new RollbackReparseActionListener());
    this.applyButton.addActionListener(new SubmitReparseActionListener());
    
    // adding button
    JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    buttonsPanel.add(this.applyButton);
    buttonsPanel.add(this.cancelButton);

    controlPanel.add(buttonsPanel, BorderLayout.EAST );

    JPanel progressPanel = new JPanel(new BorderLayout());
    progressPanel.setBorder(new EmptyBorder(5,5,5,0));
    this.progressLabel = new ProgressLabel();
    progressPanel.add(this.progressLabel, BorderLayout.CENTER );

    controlPanel.add(progressPanel, BorderLayout.CENTER);
    
    return controlPanel;
  }
  
  /**
   * Назначение задания.
   * @param job
   */
  public void assignJob(Job job) {
    // job is set first because updateDescription reads it, and it reaches the buffer through
    // job.getBuffer() because this.buffer is not yet updated.
    this.job = job;
    updateDescription();       // descriptions

    this.buffer = this.job.getBuffer();
    this.buffer.removeAllListeners();   // сначала очистить! до создания нового визуалайзера.
    this.buffer.move(new Position(0, 0));
    // Added after removeAllListeners, so this editor is the buffer's only listener at this point.
    this.buffer.addListener(this);

    // The engine is tied to this job's parser and buffer; the engine of a previous job is dropped.
    this.engine = new GSLSyntaxEngine(job.getParser(), buffer);

    this.buffer.setSelectionClipboard(selectionClipboard);

    // The job receives the buffer's visualizer, so changes to the job model reach the text.
    this.addVisualizer(job);

    if (this.job.getStoredText() == null) { // auto parse enabled or the text has not changed
      // Example: a job whose stored text is null gets NotChangedEditMode and a fresh snapshot; a
      // job holding text gets ChangedBeforeEditMode and the rollback restores that text.
      this.setAutoParseMode(this.job.isAutoParseMode(),NotChangedEditMode);
    } else {
      this.setAutoParseMode(this.job.isAutoParseMode(),ChangedBeforeEditMode);
    }
  }

  public GSLSyntaxEngine getEngine() {
    return engine;
  }

  /**
   * @param text
   */
  public void setText(String text) {
    // Does a full parse, then adopts the job the parser built, so job may be a different object
    // after this call.
    buffer.setText(text);
    engine.process();
    job = engine.getParser().getJob();
    buffer.repaintEditor();
    repaint();
  }

  /**
   * Получить текст
   * @return
   */
  public String getText() {

    // Reads from the buffer, so it needs an assigned job.
    return buffer.getText();
  }

  /**
   * Получить модель представления
   * @return
   */
  public Buffer getBuffer() {
    return buffer;
  }

  /**
   * Получить режим редактрования (вставка или замена)
   * @return
   */
  public ModeOfEditing getModeOfEditing() {
    return mode;
  }

  /**
   * Получить режим буквенного регистра (при вводе)
   * @return
   */
  public ModeOfLetterCase getModeOfLetterCase() {
    return case_mode;
  }

  /**
   * Показывать описание модулей?
   * @return
   */
  public boolean isShowDescription() {
    return description;
  }
  
  /**
   * Переключить режим редактирования
   */
  public void switchEditingMode() {
    // Toggles between the two modes; the caret manager is told, so shared caret display stays in
    // step.
    if (mode == ModeOfEditing.INSERT) { 
      mode = ModeOfEditing.REPLACE;
    } else {
      mode = ModeOfEditing.INSERT;
    }
    Xjob.getCaretManager().setOverwriting(mode == ModeOfEditing.REPLACE);
    repaint();
  }

  /**
   * Установить режим буквенного регистра (при вводе)
   */
  public void switchLetterCaseMode() {
    // Toggles between the two modes and records the choice in the caret manager, which the
    // constructor reads to initialise new editors.
    if (case_mode == ModeOfLetterCase.DEFAULTCASE) {
      case_mode = ModeOfLetterCase.UPCASE;
    } else {
      case_mode = ModeOfLetterCase.DEFAULTCASE;
    }
    Xjob.getCaretManager().setUpCaseMode(case_mode == ModeOfLetterCase.UPCASE);
    repaint();
  }

  /**
   * Переключить отображение описания модулей
   * @param description
   */
  public void setShowDescription(boolean description) {
    // Returns early when nothing changes, so updateDescription does not rewrite description lines
    // for no reason.
    if (this.description == description) {
      return;
    }
    this.description = description;
    updateDescription();
    repaint();
  }

  /**
   * Положение каретки во view
   * @return
   */
  public Rectangle getCaretRect() {
    try {
      FontMetrics metrics = getFontMetrics(getFont());
      Position position = buffer.getCurrentPosition();
      int lineHeight = getFontMetrics(getFont()).getHeight();
      String text = buffer.getLine(position.getLineIndex()).getText();
      int x = metrics.stringWidth(text.substring(0, position.getShift()));
      int y = position.getLineIndex() * lineHeight;
      
      if (mode == ModeOfEditing.INSERT) {
        return new Rectangle(x + 1, y, 2, lineHeight + 2);
      } 
      if (position.getShift() < text.length()) {
        return new Rectangle(x + 1, y, metrics.charWidth(text.charAt(position.getShift())) + 1, lineHeight + 2);
      } 
      return new Rectangle(x + 1, y, metrics.charWidth('W') + 1, lineHeight + 2);
    } catch (Throwable exception) {
      return null;
    }
  }
  
  /**
   * Returns the selection clipboard, not the system clipboard used by cut, copy and paste.
   */
  Clipboard getClipboard() {
    return selectionClipboard;
  }
  
  int getLineHeight() {
    return text.getLineHeight();
  }
  
  FontMetrics getFontMetrics() {
    return getFontMetrics(getFont());
  }
  
  // proxying repaint method
  @Override
  public void repaint() {
    // text is null until the constructor creates it, so repaints before then skip the text pane's
    // scroll step.
    if (text != null) {
      text.scroll();  
    }
    super.repaint();
  }

  // events handlers
  private class FocusListener implements java.awt.event.FocusListener {

    @Override
    public void focusGained(FocusEvent arg0) {
      // The caret manager shows a defined caret status only while the editor has focus.
      Xjob.getCaretManager().setUndefine(false);
    }

    @Override
    public void focusLost(FocusEvent arg0) {
      // On focus loss the engine's current-object tracking is reset and the caret status is marked
      // undefined.
      engine.resetCurrentObjects();
      Xjob.getCaretManager().setUndefine(true);
    }
    
  }
  
  /**
   * A left click accepts the highlighted autocomplete entry if the list is open. Any other button
   * hides the list and sets ignoreKey.
   */
  class AutoCopmpleteMouseAdapter extends MouseAdapter {

    @Override
    public void mouseClicked(MouseEvent e) {
      if (e.getButton() == MouseEvent.BUTTON1) {
        Editor.this.processAutoComplete();
      } else {
        Editor.this.hideAutoCompleteWindow();
      }
    }
    
  }
  
  @Override
  public void keyPressed(KeyEvent event) {
  }

  @Override
  public void keyReleased(KeyEvent event) {
  }

  @Override
  public void keyTyped(KeyEvent event) {
    // символы с нажатым Ctrl не вставляются в текст
    if (event.getModifiers() == InputEvent.CTRL_MASK) {
      ignoreKey = false;
      return;
    }
    // Swallows the single character that follows a key-bound action, then re-arms.
    if (ignoreKey) {
      ignoreKey = false;
      return;
    }

    boolean update = false;
    char c = event.getKeyChar();
    if (c != KeyEvent.CHAR_UNDEFINED) {
      // Example: with UPCASE, typing 'a' inserts 'A', and Shift+'a', which arrives as 'A', inserts
      // 'a'.
      if (case_mode == ModeOfLetterCase.UPCASE) {
        if (event.isShiftDown()) {
          c = Character.toLowerCase(c);
        } else {
          c = Character.toUpperCase(c);  
        }
      }
      if (mode == ModeOfEditing.INSERT) {
        update = buffer.insert(c);
      } else {
        update = buffer.replace(c);  
      }
    }
    // Repaints only when the buffer reports that it changed.
    if (update) {
      repaint();
    }
  }
  
  private void hideAutoCompleteWindow() {
    this.text.hideAutoCompleteWindow();
    // Set so the character from the keystroke that closed the list is not inserted.
    ignoreKey = true;
  }
  
  /**
   * Picks a list by caret column. Columns 0–1 do nothing; 2–6 give directives if the line has
   * "**", otherwise module IDs; 8 and above give patches on PATCH/UNPATCH lines, or registers
   * after '#'. Column 7 only hides an open list. Each branch selects the typed prefix so
   * processAutoComplete can replace it.
   */
  private void fillAndShowAutoCompleteWindow() {
    int cur_pos = this.buffer.getCurrentPosition().getShift();
    if (cur_pos < 2) {
      return;
    }           
    if (cur_pos < 7) {
      String instruction = this.buffer.getLine(this.buffer.getCurrentPosition().getLineIndex()).getText();
      if (instruction.contains("**")) {
        List<String> all_directives = new ArrayList<String>();
        all_directives.add("** GVRAX@");
        all_directives.add("** GVRPA@");
        all_directives.add("** GVRPP@");
        all_directives.add("** GVRPX@");
        all_directives.add("** GVRXC@");
        all_directives.add("** PATCH");
        all_directives.add("** UNPATCH");
        all_directives.add("**PLIST");
        // The prefix runs from column 0 to the caret. Example: "** P" with the caret at 4 keeps
        // only "** PATCH", since "**PLIST" has no space.
        String strKeyword = this.buffer.getLine(this.buffer.getCurrentPosition().getLineIndex()).getSubstring(0, this.buffer.getCurrentPosition().getShift());

        List<String> directives = new ArrayList<String>();

        for (String dir : all_directives) {
          
          if (dir.startsWith(strKeyword)) {
            directives.add(dir);
          }
        }

        // Selecting the typed prefix makes processAutoComplete take its replace-selection branch
        // and overwrite the prefix with the choice.
        this.buffer.selectText(new Position(this.buffer.getCurrentPosition().getLineIndex(), 0), strKeyword);
        this.text.setAutoCompleteList(directives.toArray(), null);
        this.text.showAutoCompleteWindow(this.buffer.getCurrentPosition().getLineIndex(), 0);
      } else { 
        // Module IDs are matched from column 2 to the caret, and the prefix is upper-cased before
        // startsWith. Example: "ab" matches IDs beginning with "AB".
        String strKeyword = this.buffer.getLine(this.buffer.getCurrentPosition().getLineIndex()).getSubstring(2, this.buffer.getCurrentPosition().getShift());
        List<String> moduleNames = new ArrayList<String>();
        List<String> moduleDescriptions = new ArrayList<String>();
        
        // Without a dictionary no list is shown and any list already open stays as it is.
        if (getJob().getDict() == null) {
          return;
        }
        
        for (DtChapter chapter : getJob().getDict().getChapters()) {
          for (DtModuleGist moduleGist : chapter.getModules()) {
            if (moduleGist.getModuleID().startsWith(strKeyword.toUpperCase())) {
              moduleNames.add(moduleGist.getModuleID());
              moduleDescriptions.add(moduleGist.getShortDesc());
            }
          }
        }
        
        this.buffer.selectText(new Position(this.buffer.getCurrentPosition().getLineIndex(), 2), strKeyword);
        this.text.setAutoCompleteList(moduleNames.toArray(), moduleDescriptions.toArray());
        this.text.showAutoCompleteWindow(this.buffer.getCurrentPosition().getLineIndex(),2);
      }
    } else if (cur_pos >= 8) {
      String instruction = this.buffer.getLine(this.buffer.getCurrentPosition().getLineIndex()).getText();
      if (instruction.contains("** PATCH") || instruction.contains("** UNPATCH")) {
        int pos;
        if (instruction.contains("** UNPATCH")) {
          // 11 and 9 are the lengths of "** UNPATCH " and "** PATCH " including the trailing
          // space, so the keyword starts right after the directive when it begins at column 0.
          pos = 11;
        } else {
          pos = 9;
        }
        String strKeyword = this.buffer.getLine(this.buffer.getCurrentPosition().getLineIndex()).getSubstring(pos, this.buffer.getCurrentPosition().getShift());
        List<String> patchNames = new ArrayList<String>();
        List<String> patchDescriptions = new ArrayList<String>();
        
        if (getJob().getDict() == null) {
          return;
        }
        
        // Each matching patch name is paired, by index, with its help text for the description
        // column.
        for (DtPatch patch : getJob().getDict().getPossiblePatches()) {
          if (patch.getName().startsWith(strKeyword.toUpperCase())) {
            patchNames.add(patch.getName());
            patchDescriptions.add(patch.getHelp());
          }
        }
        
        this.buffer.selectText(new Position(this.buffer.getCurrentPosition().getLineIndex(), pos), strKeyword);
        this.text.setAutoCompleteList(patchNames.toArray(), patchDescriptions.toArray());
        this.text.showAutoCompleteWindow(this.buffer.getCurrentPosition().getLineIndex(),pos);
      } else {
        // A '#' directly left of the caret opens the register list for the job's file. Each number
        // is wrapped, so register "12" is offered as "#12#", and it replaces the selected '#'.
        if (instruction.charAt(cur_pos - 1) == '#') {
          List<String> registers = new ArrayList<String>(Util.getRegisterNumberListForJob(XjobModel.getCreatedInstance().getFile(this.getJob()).getAbsolutePath()));
          List<String> registersDesc = new ArrayList<String>(Util.getRegisterListForJob(XjobModel.getCreatedInstance().getFile(this.getJob()).getAbsolutePath()));
          if (registers.isEmpty()) {
            // With no registers a message dialog is shown and no list opens.
            JOptionPane.showMessageDialog(this.mainPanel, Translator.translateJobEditor("NO_REGISTERS"));
            return;
          }
          String[] regs = new String[registers.size()];
          for (int i=0;i < registers.size(); i++) {
            regs[i] = "#" + registers.get(i) + "#";
          }
          this.buffer.selectText(new Position(this.buffer.getCurrentPosition().getLineIndex(), cur_pos - 1), "#");
          this.text.setAutoCompleteList(regs, registersDesc.toArray());
          this.text.showAutoCompleteWindow(this.buffer.getCurrentPosition().getLineIndex(), cur_pos - 1);
        }
      }
    } else {
      if (this.text.isAutoCompleteWindowVisible()) {
        this.text.hideAutoCompleteWindow();
      }
    }
  }

  public void showAutoCompleteWindow(boolean toShow) {
    if (toShow) {
      this.fillAndShowAutoCompleteWindow();
    } else {
      this.hideAutoCompleteWindow();
    }
  }

  public boolean isAutoCompleteWindowVisible() {
    return this.text.isAutoCompleteWindowVisible();
  }
  
  /**
   * Returns true while the list is open, so the calling navigation method moves the list selection
   * instead of the caret. Home and End pass ±1000, and page keys pass ±10.
   */
  public boolean moveAutoCompleteSelection(int num) {
    if (this.text.isAutoCompleteWindowVisible()) {
      this.text.moveAutoCompleteSelection(num);
      return true;
    } else {
      return false;
    }
    
  }
  
  /**
   * With a selection, which fill creates over the typed prefix, the selected length at the stored
   * line and column is replaced by the choice. Without one, the choice is inserted. The caret then
   * moves past the choice either way.
   */
  public boolean processAutoComplete() {
    if (this.text.isAutoCompleteWindowVisible()) {
      String choice = text.getAutoCompleteValue();
      this.hideAutoCompleteWindow();
      if (buffer.hasSelection()) {
        buffer.replace(text.getAutoCompleteCurrentLine(), text.getAutoCompleteCurrentPos(), buffer.getSelectionStringBuffer().length(), choice, true);
        buffer.dropSelection();
        buffer.movePosition(this.text.getAutoCompleteCurrentLine(), this.text.getAutoCompleteCurrentPos() + choice.length(), true);
      } else {
        // Example: column 75 plus a 5-character choice gives 80, so a line break comes first. The
        // list is already hidden, so the nested processAutoComplete call in startNewLine returns
        // false.
        if (this.text.getAutoCompleteCurrentPos() + choice.length() >= 80) {
          this.startNewLine();
        }
        buffer.insert(this.text.getAutoCompleteCurrentLine(), this.text.getAutoCompleteCurrentPos(),choice.length(), choice, true);
        buffer.movePosition(this.text.getAutoCompleteCurrentLine(), this.text.getAutoCompleteCurrentPos() + choice.length(), true);
      }
      return true;
    } else {
      return false;
    }
  }
  /** 
   * Сдвиг на строку вверх.
   * @param selection выделить между курсором и новой позицией?
   */
  public void shiftUp(boolean selection) {
    // While the list is open, Up moves the list selection and leaves the caret alone.
    if (this.moveAutoCompleteSelection(-1)) {
      return;
    }
    if (buffer.shiftUp(1, selection)) {
      repaint();
    }
  }

  /** 
   * Сдвиг на строку вниз. 
   * @param selection выделить между курсором и новой позицией?
   */
  public void shiftDown(boolean selection) {
    // While the list is open, Down moves the list selection and leaves the caret alone.
    if (this.moveAutoCompleteSelection(1)) {
      return;
    }
    if (buffer.shiftDown(1, selection)) {
      repaint();  
    }
  }

  /** 
   * Сдвиг влево по тексту.
   * @param selection выделить между курсором и новой позицией?
   */
  public void shiftLeft(boolean selection) {
    // Left and Right always move the caret, even when the list is open.
    if (buffer.shiftLeft(selection)) {
      repaint();
    }
  }

  /** 
   * Сдвиг вправо по тексту.
   * @param selection выделить между курсором и новой позицией?
   */
  public void shiftRight(boolean selection) {
    if (buffer.shiftRight(selection)) {
      repaint();
    }
  }

  /** 
   * Сдвиг в начало строки.
   * @param selection выделить между курсором и новой позицией?
   */
  public void shiftHome(boolean selection) {
    // A large negative step is used to reach the first list entry while the list is open.
    if (this.moveAutoCompleteSelection(-1000)) {
      return;
    }
    if (buffer.shiftHome(selection)) {
      repaint();    
    }
  }

  /** 
   * Сдвиг в конец строки.
   * @param selection выделить между курсором и новой позицией?
   */
  public void shiftEnd(boolean selection) {
    // A large positive step is used to reach the last list entry while the list is open.
    if (this.moveAutoCompleteSelection(1000)) {
      return;
    }
    if (buffer.shiftEnd(selection)) {
      repaint();
    }
  }

  /** 
   * Сдвиг на страницу вверх.
   * @param selection выделить между курсором и новой позицией?
   */
  public void shiftPageUp(boolean selection) {
    if (this.moveAutoCompleteSelection(-10)) {
      return;
    }
    // Page size in lines is the viewport height over the line height, e.g. 300 / 15 = 20 lines.
    int oldLine = buffer.getCurrentPosition().getLineIndex();
    Rectangle page = getPageSize();
    int number = page.height / text.getLineHeight();

    buffer.shiftUp(number, selection);

    int newLine = buffer.getCurrentPosition().getLineIndex();
    int newShift = buffer.getCurrentPosition().getShift();
    
    int oldLineY = oldLine * text.getLineHeight();
    int newLineY = newLine * text.getLineHeight();
    
    if (oldLineY < page.y) {
      // old line is above the viewable area of page
      text.scroll(new Rectangle(newShift * text.getFontWidth(), newLineY
          , getCaretRect().width, page.height));
    } else if (oldLineY > page.y + page.height) {
      // old line is below the viewable area of page
      text.scroll(new Rectangle(newShift * text.getFontWidth(), newLineY - page.height
          , getCaretRect().width, page.height));
    } else {
      text.scroll(new Rectangle(newShift * text.getFontWidth(), newLineY - oldLineY + page.y 
          , getCaretRect().width, page.height));
    }
    repaint();
  }

  
  /** 
   * Сдвиг на страницу вниз.
   * @param selection выделить между курсором и новой позицией?
   */
  public void shiftPageDown(boolean selection) {
    if (this.moveAutoCompleteSelection(10)) {
      return;
    }
    // The same page-step and scroll arithmetic as shiftPageUp, with the caret moved down instead.
    int oldLine = buffer.getCurrentPosition().getLineIndex();
    Rectangle page = getPageSize();
    int number = page.height / text.getLineHeight();

    buffer.shiftDown(number, selection);

    int newLine = buffer.getCurrentPosition().getLineIndex();
    int newShift = buffer.getCurrentPosition().getShift();
    
    int oldLineY = oldLine * text.getLineHeight();
    int newLineY = newLine * text.getLineHeight();
    
    if (oldLineY < page.y) {
      // old line is above the viewable area of page
      text.scroll(new Rectangle(newShift * text.getFontWidth(), newLineY
          , getCaretRect().width, page.height));
    } else if (oldLineY > page.y + page.height) {
      // old line is below the viewable area of page
      text.scroll(new Rectangle(newShift * text.getFontWidth(), newLineY - page.height 
          , getCaretRect().width, page.height));
    } else {
      text.scroll(new Rectangle(newShift * text.getFontWidth(), newLineY - oldLineY + page.y 
          , getCaretRect().width, page.height));
    }
    repaint();    
  }

  /** 
   * Сдвиг к указанной строке. Если нумерация отличается от нулевой, следует указать сдвиг.
   * @param line указываемая строка (0 - первая строка).
   */
  public void gotoLine(int line) {
    // Repaints only when the buffer actually moved.
    if (buffer.gotoLine(line)) {
      repaint();  
    }    
  }

  /** 
   * Перейти к строке from, если текущая строка вне диапазона from..to.
   * @param from указываемая строка (0 - первая строка).
   * @param to указываемая строка (0 - первая строка).
   */
  public void selectLine(int from, int to) {
    int line = buffer.getCurrentPosition().getLineIndex();
    if (from > line || to < line) {
      gotoLine(from);
    }
  }

  /**
   * Перевод строки; если открыт список автодополнения, вставляется выбранное значение.
   */
  public void startNewLine() {
    // Set first so the Enter keyTyped is not inserted. If the list is open, Enter accepts the
    // choice instead of breaking the line.
    ignoreKey = true;
    if (this.processAutoComplete()) {
      return;
    }
    buffer.startNewLine(true);
    repaint();
  }

  /**
   * Удалить слева или справа от текущей позиции курсора.
   * @param after удаление справа от курсора?
   */
  public void deleteCharacter(boolean after) {
    // Set so the keyTyped event for the delete key adds no character.
    ignoreKey = true;
    if (buffer.deleteCharacter(after)) {
      repaint();  
    }
  }

  /**
   * Получить лист дерева для абсолютной позиции в буфере.
   * @param line позиция в буфере.
   * @param position позиция в линии.
   * @return Leaf дерева, null если Leaf не найден.
   */
  public NodeLeaf getLeaf(int line, int position) {
    return buffer.getLeaf(line, position);
  }

  /**
   * Получить признак доступности хотя бы одного из клипбордов.
   * @return
   */
  public boolean hasClipboard() {
    // True when either clipboard exists; the selection clipboard is null on platforms without one.
    return systemClipboard != null || selectionClipboard != null;
  }
  
  /**
   * Вырезать выделенное в клипборд, если что-то выделено.
   */
  public void cut() {
    ignoreKey = true;
    // Cut, copy and paste all use the system clipboard.
    if (buffer.cut(systemClipboard)) {
      repaint();  
    }
  }

  /**
   * Скопировать выделенное в клипборд.
   */
  public void copy() {
    ignoreKey = true;
    buffer.copy(systemClipboard);
  }

  /** 
   * Вставка из клипборда.
   */
  public void paste() {
    ignoreKey = true;
    if (buffer.paste(systemClipboard)) {
      repaint();    
    }
    
  }

  /**
   * Вставка TAB в позицию слева от текущего курсора.
   */
  public void insertTab() {
    ignoreKey = true;
    if (buffer.insertTab()) {
      repaint();      
    }
  }

  @Override
  public void find(String text) {
    // Uses the searchFlags field as it is; getSearchFlags is what creates it.
    if (buffer.find(searchFlags, text)) {
      repaint();
    }    
  }

  @Override
  public void findNext(String text, JComponent comp) {
    // comp stays enabled only while another match exists, so a "next" control turns off when the
    // search runs out.
    if (buffer.find(searchFlags, text)) {
      repaint();
      comp.setEnabled(true);
    } else {
      comp.setEnabled(false);
    }    
  }

  @Override
  public void replace(String text, String replace, boolean all, JComponent comp) {
    // After replacing, it searches again so comp's enabled state reflects whether more matches
    // remain.
    buffer.replace(searchFlags, text, replace, all);
    findNext(text, comp);
  }
  
  @Override
  public SearchFlags getSearchFlags() {
    if (searchFlags == null) {
      searchFlags = new SearchFlags();
    }
    return searchFlags;
  }
  
  /**
   * Получить синтаксический атрибут для позиции.
   * @param line позиция в буфере.
   * @param position позиция в линии.
   * @return
   */
  public GSLSyntaxAttribute getAttribute(int line, int position) {
    // Delegates to the engine, which maps buffer coordinates to syntax attributes.
    return engine.getAttribute(line, position);
  }

  public GSLSyntaxAttribute getAttribute(String id, int line, int position) {
    return engine.getAttribute(id, line, position);
  }

  /** Проксирование метода получения дерева из модели. */
  protected NodeJob getTree() {
    // Reads through the current job, so after a reparse it returns the new job's tree.
    return job.getParser().getTree();
  }
  
  /** Получение текущего задания. */
  public Job getJob() {
    return this.job;
  }
  
  
  public TextPane getTextPane() {
    return this.text;
  }
  
  protected void remove(int aStartLine, int aStartPosition, int aStopLine, int aStopPosition, boolean removeEmptyLines) {
    // Repaints only when the buffer reports a removal.
    if (buffer.remove(aStartLine, aStartPosition, aStopLine, aStopPosition, removeEmptyLines)) {
      repaint();
    }
  }

  protected void insert(int position, String text, boolean setPosition) {
    // Repaints only when the buffer reports an insertion.
    if (buffer.insert(position, text, setPosition)) {
      repaint();
    }
  }

  /**
   * Добавление источника данных модели
   * @param job
   */
  private void addVisualizer(Job job) {
    // Registering the buffer's visualizer with the job lets job changes be shown as text.
    TextBufferVisualizer instructionStrategy = buffer.getVisualizer();
    job.addVisualizer(instructionStrategy);
  }
  
  @Override
  public void changed(TextBufferEvent event) {
    // Every case ends in the repaint after the switch, including those that only change state.
    switch (event.getType()) {
    case Reparsing_Required: {
      if (event.getData() != null && event.getData() instanceof BufferModsContainer) {
        // Reparse requests are queued on the timer path as non-interruptable batches.
        notifyLinesChanged((BufferModsContainer) event.getData(), false);
      }
      break;
    }
    case Repaint_Required: {
      // Repaint_Required falls through into Repaint_Highlights: highlights are cleared, then set
      // again at the caret.
      this.buffer.clearHighlights();
    }
    case Repaint_Highlights: {
      notifyHighlightChanged(buffer.getCurrentPosition().getLineIndex(), buffer.getCurrentPosition().getShift());
      break;
    }
    case Editor_Update_Description: {
      updateDescription();
      break;
    }
    case Lines_Removed:
    case Lines_Added:
    case Lines_Changed: {
      // With auto-parse off, edits only switch to ChangedEditMode, which enables rollback and
      // stores the snapshot in the job.
      if (!this.autoParse) {
        this.setEditMode(ChangedEditMode);
        break;
      } else {
        if (event.getData() != null && event.getData() instanceof BufferModsContainer) {
          // With auto-parse on, the batch is queued as interruptable, so further typing restarts
          // the parse delay.
          notifyLinesChanged((BufferModsContainer) event.getData(), true);
        }
      }
      break;
    }
    case Position_Changed: {
      // The event data must be a Position; the line and column are passed on to the position
      // handling.
      notifyPositionChanged(((Position)event.getData()).getLineIndex(), ((Position)event.getData()).getShift());
      break;
    }
    case Highlight_Changed: {
      notifyHighlightChanged(((Position)event.getData()).getLineIndex(), ((Position)event.getData()).getShift());
      break;
    }
    case Editor_Font_changed: {
      editorFontChanged();
      break;
    }
    case Editor_Property_changed: {
      // The event data is cast unchecked to a property map.
      editorPropertyChanged((Map<String,String>)event.getData());
      break;
    }
    case Job_Model_changed: {
      // Resets to NotChangedEditMode, taking the current text as the new snapshot, then falls
      // through to default.
      this.setEditMode(NotChangedEditMode);
    }
    default:
      break;
    }
    repaint();
  }
  
  public void showAttributeHelperPopup() {
    if (this.buffer.hasSelection()) {
      // The selected text on the caret's line is taken, and every non-digit is dropped. Example:
      // "A12B3" gives "123", and the names for 123 are looked up.
      String strKeyword = this.buffer.getLine(this.buffer.getCurrentPosition().getLineIndex()).getSubstring(this.buffer.getSelection().getStartIndex(), this.buffer.getSelection().getEnd().getShift());
      String numberKeyword = strKeyword.replaceAll("\\D+","");  
      // A selection without digits shows nothing.
      if (numberKeyword.isEmpty()) {
        return;
      }
      List<String> attrNames = new ArrayList<String>();
      List<String> attrDescriptions = new ArrayList<String>();

      if (getJob().getDict() == null) {
        return;
      }

      NamesEntity ne = NamesFactory.getNamesEntity(this.getJob().getDict().getLevel());
      // A digit run too long for an int makes new Integer throw NumberFormatException.
      Vector<String> attrs = ne.findNames(new Integer(numberKeyword));
      
      // A null or empty result still opens the popup, with an empty list.
      if (attrs != null) {
        if (!attrs.isEmpty()) {
          attrNames.addAll(attrs);
        }
      } 
      for (String attrName : attrNames) {
        attrDescriptions.add(NamesFactory.getNamesEntity(this.getJob().getDict().getLevel()).findDescription(attrName));
      }
    
      this.text.setAutoCompleteList(attrNames.toArray(), attrDescriptions.toArray());
      // The list is anchored at the selection's start column on the caret's line.
      this.text.showAutoCompleteWindow(this.buffer.getCurrentPosition().getLineIndex(), this.buffer.getSelection().getStartIndex());
    }
  }

  public void showPopUpMenu(int x, int y) {
    this.text.showPopUpMenu(x, y);
  }
  
  @Override
  public void setToolTipText(String text) {
    // Forwarded so the tooltip is set on the text pane, where the mouse is.
    this.text.setToolTipText(text);
  }
  
  /**
   * Adds the widths of the gutter panes that exist; folding is never created here, so it adds 0.
   */
  public int getCutterSize() {
    int size = 0;
    if (info != null) {
      size += info.width;
    }
    if (folding != null) {
      size += folding.width;
    }
    if (line != null) {
      size += line.width;
    }
    if (patch != null) {
      size += patch.width;
    }
    return size;
  }
  
  private Rectangle getPageSize() {
    Rectangle r;
    Component c = text.getParent();

    // Inside a scroll pane this is the visible part of the text in text coordinates; the page-step
    // scroll arithmetic relies on that.
    if (c instanceof JViewport) {
      r = ((JViewport)c).getViewRect();
    } else {
      r = text.getVisibleRect();
    }
    return r;
  }

  int getPreferredHeight() {
    if (text != null ) {
      return text.getHeight();
    }
    return getHeight();
  }
  
  private void clearBuffer() {
    // remove
    ArrayList<Integer> indexes = new ArrayList<Integer>();
    // Scans every line for the OPTION prefix and clears its leafs before removal.
    for (int i = 0; i < buffer.size(); i++) {
      if (buffer.getLine(i).getText().contains(OPTION)) {
        buffer.getLine(i).clearLeafs();
        indexes.add(i);
      }
    }
    indexes.sort(Collections.reverseOrder());
    for (Integer i : indexes) {
      buffer.remove(i.intValue());
    }
    repaint();
  }

  /**
   * Немедленное перепарсивание изменённых строк без таймера.
   */
  public void notifyReparseRequired(BufferModsContainer mods) {
    // Commits the undo step, then parses synchronously, draining any batches the timer path had
    // already queued. A GSLReadException stops the drain and skips the layout event.
    buffer.commitUndoCommand(this.job);
    stack.add(new BufferModsContainer(mods, false));
    try {
      while (!stack.isEmpty()) {
        engine.process(stack.poll());
      }
    } catch (GSLReadException exception) {
      return;
    }
    job.getManager().sendJobEvent(new JobEvent(job, JobEvent.Type.Text_Layout_Changed));
  }
 
  /**
   * Обновление порции строк, в которых изменилось кол-во символов или они были заменены.
   * Изменения складываются в очередь и перепарсиваются по таймеру.
   */
  public void notifyLinesChanged(BufferModsContainer mods, boolean interruptable) {  
    // Every change first becomes an undo step for the job.
    buffer.commitUndoCommand(this.job);

    if (timer == null) {
      // Created once and reused. Each run announces the start, drains the whole queue, and always
      // announces completion from finally, even after a swallowed GSLReadException.
      timer = new Timer(200, new AbstractAction() {
        
        @Override
        public void actionPerformed(ActionEvent e) {
          job.getManager().sendJobEvent(new JobEvent(job, JobEvent.Type.Reparse_Started));
          isParsing = true;
          try {
            while (!stack.isEmpty()) {
              engine.process(stack.poll());
            } 
          } catch (GSLReadException exception) {
          } finally {
            isParsing = false;
            job.getManager().sendJobEvent(new JobEvent(job, JobEvent.Type.Reparse_Complete));
          }
        }
      });
      timer.setRepeats(false);
    }
    
    // Interruptable batches wait for a running drain, then stop the pending timer so the 200 ms
    // delay starts again. Continuous typing therefore parses only after a 200 ms pause.
    if (interruptable){
      while (isParsing) {}
      timer.stop();

      if (stack.isEmpty()) {
        stack.add(new BufferModsContainer(mods, interruptable));
      } else if (stack.getLast().isLock()){
        stack.set(stack.size()-1, new BufferModsContainer(mods, interruptable));
      } else {
        stack.add(new BufferModsContainer(mods, interruptable));
      }

      timer.start();
    } else {
      // Non-interruptable batches are always appended. During a drain the call returns without
      // restarting the timer or sending the layout event.
      stack.add(new BufferModsContainer(mods,interruptable));
      if (isParsing) {
        return;
      }
      timer.restart();
    } 
    
    job.getManager().sendJobEvent(new JobEvent(job,JobEvent.Type.Text_Layout_Changed));
  }
  
  /**
   * Notification's mechanism. 
   */
  public void notifyPositionChanged(int lineNumber, int position) {
    engine.notifyPositionChanged(lineNumber, position);
    Xjob.getCaretManager().setCaretStatus((lineNumber + 1) + " : " + (position + 1));
    buffer.clearHighlights();
    buffer.setHighlight(lineNumber,position);
    // An open list is refilled as the caret moves, so it follows the text typed so far.
    if (this.isAutoCompleteWindowVisible()) {
      this.fillAndShowAutoCompleteWindow();
    }
  }
  
  public void editorFontChanged() {
    GSLSyntaxFactory sf = GSLSyntaxFactory.getInstance();
    // The font is rebuilt from the factory settings and pushed to every pane that exists, so all
    // pane metrics stay consistent.
    Font new_font = new Font(sf.getEditorFontFamily(), sf.getEditorFontStyle(), sf.getEditorFontSize());
    this.setFont(new_font);
    if (info != null) {
      this.info.setFont(new_font);
    }
    if (line != null) {
      this.line.setFont(new_font);
    }
    if (folding != null) {
      this.folding.setFont(new_font);
    }
    if (patch != null) {
      this.patch.setFont(new_font);
    }
    if (text != null) {
      this.text.setFont(new_font);
    }    
  }
  
  public void editorPropertyChanged(Map<String,String> properties) {
    String value;
    // Sets only the flag; the description lines are rewritten on a later updateDescription call.
    if ((value = properties.get("ShowModuleDescription")) != null) {
      this.description = Boolean.parseBoolean(value);
    }
  }
                
  /**
   * Clears the status text and marks the caret undefined.
   */
  public void resetCaretStatus() {
    Xjob.getCaretManager().setCaretStatus("");
    Xjob.getCaretManager().setUndefine(true);
  }
  
  public void notifyHighlightChanged(int line, int position) {
    buffer.setHighlight(line, position);
  }
  
  public void showFindReplaceDialogue(boolean replace) {
    // The dialog is owned by the application window taken from the context.
    if (dialogueFindAndReplace == null) {
      XJobContext context = Xjob.getXjobContext();
      dialogueFindAndReplace = new FindAndReplace((Window) context.getContainer(), this, replace);
    } else {
      // Later calls only switch the existing dialog between find and replace.
      dialogueFindAndReplace.switchTo(replace);
    }
    dialogueFindAndReplace.setVisible(true);
  }
  
  public void showRepairFacilityDialogue() {
   Xjob.getRepairFacilityDialog().refresh(this.getJob());
   Xjob.getRepairFacilityDialog().setVisible(true);
  }
  
  public void showGotoLineDialogue() {
    // The dialog is given the buffer's line count.
    GoToLine dialogue = new GoToLine(this, buffer.size());
    dialogue.setVisible(true);
  }
  
  @Override
  public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
    
    // Full width is the gutter panes plus the text width, which is the width that must fit across
    // the page.
    int printWidth = (this.info != null ? info.width : 0) + (this.line != null ? line.width : 0) + (this.folding != null ? folding.width : 0) + (this.patch != null ? patch.width : 0) + (this.text != null ? text.getWidth() : 0);
    int printHeight = this.text.getHeight();
    
    // Calculate scale coefficient 
    int lineHeight = text.getLineHeight();
    // Example: imageable 468 x 648, width 936, line height 15 gives scale 0.5, then (int)(648 ×
    // 0.5 / 15) = 21 lines. The scale is then reset to 21 × 15 / 648 ≈ 0.486, so each page holds
    // whole lines.
    double scale = pageFormat.getImageableWidth() / printWidth;
  
    int numberOfLines = (int) (pageFormat.getImageableHeight() * scale / lineHeight);
    
    scale = numberOfLines * lineHeight / pageFormat.getImageableHeight();
    
    // Example: text height 3000 gives 3000 / 648 × 0.486 ≈ 2.25, so pages 0 to 2 exist.
    if (pageIndex < printHeight / pageFormat.getImageableHeight() * scale) {
      // Moves the origin up by one imageable height per page index, so each page shows the next
      // slice.
      graphics.translate((int) pageFormat.getImageableX(), (int) (pageFormat.getImageableY() - pageFormat.getImageableHeight() * pageIndex));
      ((Graphics2D)graphics).scale(scale, scale);

      // Panes are printed left to right as info, patch, line, folding, then text, moving the
      // origin right past each one.
      if (info != null) {
        info.print(graphics);
      }
      graphics.translate((int) (info.width / scale), 0);
      if (patch != null) {
        patch.print(graphics);
      }
      graphics.translate((int) (patch.width / scale), 0);
      if (line != null) {
        line.print(graphics);
      }
      graphics.translate((int) (line.width / scale), 0);
      if (folding != null) {
        folding.print(graphics);
      }
      graphics.translate((int) ((folding != null ? folding.width : 0) / scale), 0);
      if (text != null) {
        text.print(graphics);
      }
    } else {
      return NO_SUCH_PAGE;
    }
  
    return PAGE_EXISTS;
  }
  
  /**
   * Static, so print dialog choices carry over between calls and between editor instances.
   */
  static HashPrintRequestAttributeSet attribute = new HashPrintRequestAttributeSet();
  
  public void printEditor() {
      Printable canvas = this;
    
      PrinterJob job = PrinterJob.getPrinterJob();
      job.setPrintable(canvas);
      job.setJobName("JobEditor printing");
      
      // A cancelled dialog prints nothing, and printer exceptions are ignored.
      if (job.printDialog(attribute)) {
        try {
          job.print(attribute);
        } catch (PrinterException e) {
      }
    }
  }
  
  public void commentBlock() {
    // Repaints only when the buffer reports a change.
    if (buffer.commentBlock()) {
      repaint();
    }
  }
  
  public void unCommentBlock() {
    // Repaints only when the buffer reports a change.
    if (buffer.unCommentBlock()) {
      repaint();
    }
  }
  
  public void toggleCaseOfSelection() {
    // Repaints only when the buffer reports a change.
    if (buffer.toggleCaseOfSelection()) {
      repaint();
    }
  }

  /**
   * Collects all lines between loops and modules with ** OPTION
   * and update description in buffer.
   */
  private void updateDescription() {
    // Does nothing before a job is assigned.
    if (job == null) {
      return;
    } 
    this.updateDescription(job);
  }
  private void updateDescription(Job job) {
    this.updateDescription(job, job.getBuffer());
    // The job's own instructions are handled first, then each loop's, all in the job's buffer.
    for(JobLoop loop : job.getLoops()) {
      this.updateDescription(loop, job.getBuffer());
    }
  }

  private void updateDescription(JobInstructable instructable, Buffer buffer) {
    List<? extends JobInstruction> instructions = instructable.getInstructions();
    
    // Null instruction lists are skipped, and non-module instructions are ignored.
    if (instructions == null) {
      return;
    }

    for (JobInstruction instruction : instructions) {
      if (instruction instanceof JobModule) {
        this.updateDescription((JobModule)instruction, buffer);
      }
    }
    
  }
  private void updateDescription(JobModule module, Buffer buffer) {
    NodeModule node = (NodeModule) module.getNode();
    // Modules without a parse node are skipped.
    if (node == null) {
      return;
    }

    String value;
    NodeModuleDescription desc = (NodeModuleDescription) node.find(NodeModuleDescription.class);
    if (this.description) {
      // Example: a module whose option is named X gets the line OPTION + "X".
      value = OPTION + module.getDtOption().getName();
      if (desc == null) {
        // A new description node goes first among the module's children, and its line is inserted
        // at the module's start line, pushing the module text down one line.
        int line = node.getStartLine(); 
        desc = new NodeModuleDescription(node, value,
                                         new GSLStreamState(line, 0),
                                         new GSLStreamState(line, value.length()),
                                         false);
        node.add(desc, 0); 
        buffer.insert(line, value, true);
        buffer.getLine(line).addLeaf(desc);
      } else {
        desc.setValue(value); 
        int line = desc.getStartLine();
        // An existing line is replaced in place at the description's start line and its leaf
        // attached again.
        buffer.remove(buffer.getLine(line));
        buffer.insert(line, value , true);
        buffer.getLine(line).addLeaf(desc);
      }
    } else if (desc != null) {
      // With descriptions off, both the node and its buffer line are removed.
      node.remove(desc);
      buffer.remove(buffer.getLine(desc.getStartLine()));
    }
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    String name = event.getPropertyName();
    String value = (String) event.getNewValue();
    
    // The two checks are separate ifs; ModuleNaming needs an assigned job.
    if(Util.compare(name, "ShowModuleDescription")) {
       this.setShowDescription(Boolean.parseBoolean(value));
    } if (Util.compare(name,"ModuleNaming")) { // update names of modules
      // Sends a rename event for every module in every loop, then for every loop, every PROCS
      // instruction and every job instruction, so views can refresh names.
      for (JobLoop jl : this.job.getLoops()) {
        for (JobModule jm : jl.getModules()) {
          this.job.getManager().sendJobEvent(new JobEvent(jm,JobEvent.Type.Module_Name_Changed));
        }
      }
      for (JobLoop loop : this.job.getLoops()) {
        this.job.getManager().sendJobEvent(new JobEvent(loop,JobEvent.Type.Loop_Number_Changed));
      }
      for (JobPROCSInstruction procs : this.job.getProcs()) {
        this.job.getManager().sendJobEvent(new JobEvent(procs,JobEvent.Type.PROCS_Changed));
      }
      for (JobInstruction instruction : this.job.getInstructions()) {
        this.job.getManager().sendJobEvent(new JobEvent(instruction,JobEvent.Type.Instruction_Name_Changed));
      }
    }
  }
  
  /**
   * Drives the progress label during a full reparse; -1 is passed when the engine stops.
   */
  private class ParserListener implements GSLSyntaxEngineListener {

    @Override
    public void engineProgress(int percent) {
      Editor.this.progressLabel.setProgress(percent);
    }

    @Override
    public void engineStarted() {
      Editor.this.progressLabel.setProgress(0);
    }

    @Override
    public void engineStopped() {
      Editor.this.progressLabel.setProgress(-1);
    }
    
  }
  
  private class SubmitReparseActionListener implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent arg0) {
      // Selected means a full reparse that replaces the job; unselected turns auto-parse off.
      boolean newState = Editor.this.applyButton.isSelected();

      if (newState) { // Сохранить
        Editor.this.engine.getParser().setListener(new ParserListener());
        Editor.this.buffer.setText(Editor.this.getText(),false);
        String level = null;
        
        // Uses the model's current dictionary. Otherwise it detects a level, falls back to a fixed
        // level string, and aborts the reparse if the manager has no dictionary for it.
        if (Editor.this.job.getModel().getCurrentDict() == null) {
          DictionariesManager dictionariesManager = DictionariesManager.getInstance();
          
          level = DictionariesManager.detectLevel();

          if (level == null) {
            level = "2023";
          }

          DtDictionary dictionary = dictionariesManager.getDictionary(level);
          
          if (dictionary == null) {
            System.err.println("Cannot parse current job because dictionary is not loaded.");
            return;
          }
          
          DictionariesManager.getInstance().setCurrentDictionary(dictionary);
        } else {
          level = Editor.this.job.getModel().getCurrentDict().getLevel();
        }
          
        Editor.this.engine.getParser().setDictionary(level);
        PVRMod.init(Editor.this.job.getModel().getFile(Editor.this.job),Editor.this.job.getModel().getCurrentDict());
        // Description lines are removed before parsing so the parser does not read them as job
        // text.
        Editor.this.clearBuffer();
        Editor.this.engine.process(Editor.this.buffer);
        
        // The parser builds a new job; the model and this editor switch to it, and the old
        // snapshot is kept.
        Job new_job = Editor.this.engine.getParser().getJob();

        new_job.setAutoParseMode(true);
        new_job.setStoredText(Editor.this.job.getStoredText());

        Editor.this.job.getModel().replaceJob(Editor.this.job, new_job, true); // переходим теперь на новое задание
        Editor.this.job = new_job;
        
        Editor.this.buffer.movePosition(0, 0, false);
        // Detached so later parses do not drive the progress label.
        Editor.this.engine.getParser().setListener(null);

       // The property value is cast to Boolean.
       if ((Boolean) Editor.this.job.getModel().getProperty(XjobPropertyType.UseEqualsPlusBuffers)) {
          BufferDesignater.getInstance().nameBuffers(Editor.this.job);
        }
        // apply changes
        Editor.this.job.updateCorrect(null);
        // The new job is checked, then reconnected from the parser.
        Editor.this.job.getManager().reconnectJobFromParser();

      } else { // Отменить
        // The job keeps its text unparsed with auto-parse off; replaceJob with the same job
        // records the current text.
        Editor.this.job.setAutoParseMode(false);
        Editor.this.job.setStoredText(Editor.this.job.getStoredText() ); // записываем призрачный текст
        Editor.this.job.getModel().replaceJob(Editor.this.job, Editor.this.job); // to save current text
        Editor.this.buffer.movePosition(0, 0, false);
      }
    }
    
  }
  
  class RollbackReparseActionListener implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent arg0) {
      // Acts only when a snapshot exists, but restores the text the job holds.
      if (Editor.this.storedText != null ) {
        Editor.this.buffer.setText(Editor.this.job.getStoredText(),false);
        Editor.this.job.setStoredText(null); // on this moment the text has changed and JobModel has near changed job
        // With auto-parse on, the job is switched to auto-parse off and saved again; otherwise the
        // edit mode resets to NotChangedEditMode.
        if (Editor.this.autoParse) {
          Editor.this.job.setAutoParseMode(false);
          Editor.this.job.getModel().replaceJob(Editor.this.job,Editor.this.job); // to save current text
        } else {
          Editor.this.setEditMode(NotChangedEditMode);
        }
        Editor.this.buffer.movePosition(0, 0, false);
      }
    }
    
  }

  /**
   * Creates an AbstractAction with a key represented CommandType.
   * @param actionCommand command to be performed.
   */
  public AbstractAction createPopUpMenuAction(int actionCommand) {
    // Each listed code returns an EditingAction with its own label, tooltip and icon. Code 15 has
    // no labels, code 0 returns an InstructionAction, and any other code returns null.
    EditingAction action;
    
    if (actionCommand == 4) {
      action = new EditingAction(this, actionCommand);
      action.putValue(Action.NAME, Translator.translateJobEditor("CUT"));
      action.putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("CUT_SELECTION_TO_CLIPBOARD"));
      action.putValue(Action.SMALL_ICON, JobEditorResourceManager.CUT_ICON_16);
      return (action);
    }

    if (actionCommand == 5) {
      action = new EditingAction(this, actionCommand);
      action.putValue(Action.NAME, Translator.translateJobEditor("COPY"));
      action.putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("CUT_SELECTION_TO_CLIPBOARD"));
      action.putValue(Action.SMALL_ICON, JobEditorResourceManager.COPY_ICON_16);
      return (action);
    }

    if (actionCommand == 6) {
      action = new EditingAction(this, actionCommand);
      action.putValue(Action.NAME, Translator.translateJobEditor("PASTE"));
      action.putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("PASTE_FROM_CLIPBOARD"));
      action.putValue(Action.SMALL_ICON, JobEditorResourceManager.PASTE_ICON_16);
      return (action);
    }

    if (actionCommand == 11) {
      action = new EditingAction(this, actionCommand);
      action.putValue(Action.NAME, Translator.translateJobEditor("COMMENT_BLOCK"));
      action.putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("COMMENT_BLOCK"));
      action.putValue(Action.SMALL_ICON, JobEditorResourceManager.COMMENT_BLOCK_ICON_16);
      return (action);
    }

    if (actionCommand == 12) {
      action = new EditingAction(this, actionCommand);
      action.putValue(Action.NAME, Translator.translateJobEditor("UNCOMMENT_BLOCK"));
      action.putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("UNCOMMENT_BLOCK"));
      action.putValue(Action.SMALL_ICON, JobEditorResourceManager.UNCOMMENT_BLOCK_ICON_16);
      return (action);
    }

    if (actionCommand == 13) {
      action = new EditingAction(this, actionCommand);
      action.putValue(Action.NAME, Translator.translateJobEditor("TOGGLE_CASE_OF_SELECTION"));
      action.putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("TOGGLE_CASE_OF_SELECTION"));
      action.putValue(Action.SMALL_ICON, JobEditorResourceManager.TOGGLE_CASE_ICON_16);
      return (action);
    }


    if (actionCommand == 7) {
      action = new EditingAction(this, actionCommand);
      action.putValue(Action.NAME, Translator.translateJobEditor("FIND..."));
      action.putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("SHOW_FIND_DIALOGUE"));
      action.putValue(Action.SMALL_ICON, JobEditorResourceManager.SEARCH_ICON_16);
      return (action);
    }
    
    if (actionCommand == 8) {
      action = new EditingAction(this, actionCommand);
      action.putValue(Action.NAME, Translator.translateJobEditor("REPLACE..."));
      action.putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("SHOW_REPLACE_DIALOGUE"));
      action.putValue(Action.SMALL_ICON, JobEditorResourceManager.REPLACE_ICON_16);
      return (action);
    }
    
    if (actionCommand == 9) {
      action = new EditingAction(this, actionCommand);
      action.putValue(Action.NAME, Translator.translateJobEditor("GO_TO_LINE"));
      action.putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("SHOW_GO_TO_LINE_DIALOGUE"));
      action.putValue(Action.SMALL_ICON, JobEditorResourceManager.GOTO_ICON_16);
      return (action);
    }
    
    if (actionCommand == 14) {
        action = new EditingAction(this, actionCommand);
        action.putValue(Action.NAME, Translator.translateJobEditor("PRINT"));
        action.putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("PRINT_JOB"));
        action.putValue(Action.SMALL_ICON, JobEditorResourceManager.PRINT_ICON_16);
        return (action);
    }
    
    if (actionCommand == 15) {
      return new EditingAction(this, actionCommand);
    }
    
    if (actionCommand == 0) {
      InstructionAction a = new InstructionAction(this);
      a.putValue(Action.NAME, Translator.translateJobEditor("SHOW_CONTENT_DB"));
      a.putValue(Action.SHORT_DESCRIPTION, Translator.translateJobEditor("SHOW_CONTENT_DB"));
      return (a);
    }
    
    return (null);
  }
  
  private class EditorDropTargetListener implements DropTargetListener {
    /**
     * getJob is read at drop time, so drops go to the editor's current job. TextViewFactory is
     * given as the undo/redo class.
     */
    private final DragNDropHandler dragNDropHandler = new EditorDragNDropHandler() {
      @Override
      public Job getJob() {
        return Editor.this.getJob();
      }

      @Override
      public Class getUndoRedoClass() {
        return TextViewFactory.class;
      }
    };

    @Override
    public void dragEnter(DropTargetDragEvent dropTargetDragEvent) {
      // Drags with no accepted flavor are rejected on enter and on every move.
      if (!isDragOK(dropTargetDragEvent)) {
        dropTargetDragEvent.rejectDrag();
      }
    }
    @Override
    public void dragOver(DropTargetDragEvent dropTargetDragEvent)  {
      if (!isDragOK(dropTargetDragEvent))  {
        dropTargetDragEvent.rejectDrag();
      }
    }
    @Override
    public void dragExit(DropTargetEvent dte) {
    }
    @Override
    public void drop(DropTargetDropEvent dropTargetDropEvent) {
      // Dropping is handled entirely by the handler.
      dragNDropHandler.drop(dropTargetDropEvent);
    }
    @Override
    public void dropActionChanged(DropTargetDragEvent dropTargetDragEvent) {
    }

    /**
     * One accepted flavor is enough; an empty flavor list is rejected.
     */
    private boolean isDragOK(DropTargetDragEvent dropTargetDragEvent) {
      // Get data flavor being dragged
      DataFlavor[] flavors = dropTargetDragEvent.getTransferable().getTransferDataFlavors();
      // Do we support at least one flavor?
      for (DataFlavor df : flavors) {
        if (dragNDropHandler.isAvailable(df)) {
          return true;
        }
      }
      return false;
    }
  }
  
}
