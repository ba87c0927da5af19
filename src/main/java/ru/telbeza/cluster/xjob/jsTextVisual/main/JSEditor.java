/*
 * Builds a JavaScript text editing panel for a Job, with an optional embedded Maspro editor below
 * it in a vertical split. The constructor creates the text pane and its document, then a line
 * margin that stacks switch, information, patch and folding sub-panes and listens to document
 * edits. The margin panes call back into the line lookup methods here to find the visualizer on
 * each line. A focus listener records which of the two editors was last focused, and find/replace
 * and the split layout depend on that state and on whether a Maspro editor could be created.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.main;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.Element;

import ru.dorroria.gui.resources.JobEditorResourceManager;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.main.XjobPlugin;
import ru.dorroria.xjob.visualizers.DragNDropHandler;
import ru.dorroria.xjob.visualizers.EditorDragNDropHandler;
import ru.telbeza.cluster.xjob.jsTextVisual.JSTextJobViewFactory;
import ru.telbeza.cluster.xjob.jsTextVisual.margin.JSFoldingPane;
import ru.telbeza.cluster.xjob.jsTextVisual.margin.JSFoldingPoint;
import ru.telbeza.cluster.xjob.jsTextVisual.margin.JSInformationPane;
import ru.telbeza.cluster.xjob.jsTextVisual.margin.JSInformationProvider;
import ru.telbeza.cluster.xjob.jsTextVisual.margin.JSMargin;
import ru.telbeza.cluster.xjob.jsTextVisual.margin.JSPatchInformationPane;
import ru.telbeza.cluster.xjob.jsTextVisual.margin.JSSwitchPane;
import ru.telbeza.cluster.xjob.jsTextVisual.margin.JSSwitchPoint;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSProperty;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextProperty;
import ru.telbeza.cluster.xjob.jsTextVisual.visual.JSTextVisualizer;
import ru.telbeza.cluster.xjob.masproVisual.MasproEditor;
import ru.telbeza.cluster.xjob.masproVisual.MasproJobViewFactory;
import ru.telbeza.utils.Translator;

public class JSEditor extends JPanel {
  private final JSTextPane textEditor;
  private final JSTextJobDocument document;
  private final JSMargin margin;
  private final JSInformationPane info;
  private final JSPatchInformationPane patch;
  private final JSSwitchPane switches;
  private final JSFoldingPane folding;
  private MasproEditor masproEditor;
  private final JSplitPane splitter;
  private Component currentView;
  
  public JSEditor(Job job, Map<JSProperty,Object> properties) {
    super(new GridLayout(1,1));
    textEditor = new JSTextPane();
    JSEditorKit kit = new JSEditorKit();
    // The kit must be registered before setContentType so that the pane installs it and its styled
    // document for "text/js".
    textEditor.setEditorKitForContentType("text/js", kit);
    textEditor.setContentType("text/js");
    // The document is bound to the pane only after the kit is in place.
    document = new JSTextJobDocument(textEditor, job, properties);
    margin = new JSMargin(this);
    // The properties map must hold a String FontName and an Integer FontSize, or the cast or
    // unboxing throws.
    margin.setFont(new Font((String)properties.get(JSTextProperty.FontName), Font.PLAIN, (Integer)properties.get(JSTextProperty.FontSize)));
    switches = new JSSwitchPane(this);
    margin.add(switches);
    info = new JSInformationPane(this);
    margin.add(info);
    patch = new JSPatchInformationPane(this);
    margin.add(patch);
    folding = new JSFoldingPane(this);
    margin.add(folding);
    margin.addHierarchyListener(new MarginVisibleChangeListener());

    // The margin repaints its per-line panes as the text changes.
    document.addDocumentListener(margin);
    
    JScrollPane scroll = new JScrollPane(textEditor);

    // Add DropTarget to the text editor so that drops can be handled
    EditorDropTargetListener editorDropTargetListener = new EditorDropTargetListener();
    textEditor.setDropTarget(new DropTarget(textEditor, editorDropTargetListener));
    
    // Matching the viewport to the text background keeps the area below the last line the same
    // colour.
    scroll.getViewport().setBackground(textEditor.getBackground());
    scroll.setWheelScrollingEnabled(true);
    // As the row header, the margin scrolls vertically in step with the text.
    scroll.setRowHeaderView(margin);
    scroll.setBorder(new EmptyBorder(0,0,0,0));
    
    // Embed a MasproEditor so that a Job's embedded Maspro can be edited
    XjobModel model = XjobModel.getCreatedInstance();
    masproEditor = null;
    // Without a model or a Maspro plugin, masproEditor stays null and the splitter gets no bottom
    // component.
    if (model != null) {
      XjobPlugin plugin = XjobModel.getCreatedInstance().findPlugin(MasproJobViewFactory.class);
      if (plugin != null) 
      {
        // The plugin's view for the job must be a MasproEditor, or the cast throws.
        masproEditor = (MasproEditor)plugin.createJobView(job);
        masproEditor.setParentViewFactory(JSTextJobViewFactory.class);
        masproEditor.setMinimumSize(new Dimension(0,0));
      }
    }
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(scroll);
    
    // Button panel to contain options
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    
    JButton parameterNames = new JButton();
    parameterNames.setIcon(JobEditorResourceManager.SWITCH_PARAMETER_NAMES);
    parameterNames.setToolTipText(Translator.translateJobEditor("CYCLE_PARAMETER_NAMES"));
    
    // Listen to cycle parameter names button
    parameterNames.addActionListener(e -> {
          document.cycleNames();
          // The new naming mode is saved as a property so later editors start with it.
          JSTextJobViewFactory.saveProperty(JSTextProperty.ParameterNames, document.decodeNames(document.getNames()));
    });
    
    JButton textLayout = new JButton();
    textLayout.setIcon(JobEditorResourceManager.SWITCH_TEXT_LAYOUT);
    textLayout.setToolTipText(Translator.translateJobEditor("CYCLE_TEXT_LAYOUT"));
    
    // Listen to cycle text layout button
    textLayout.addActionListener(e -> {
          document.cycleLayout();
          // The new layout is saved in the same way as the naming mode.
          JSTextJobViewFactory.saveProperty(JSTextProperty.TextLayout, document.decodeLayout(document.getLayout()));
    });

    // The leading glue pushes both buttons to the right edge.
    buttonPanel.add(Box.createHorizontalGlue());
    buttonPanel.add(parameterNames, BorderLayout.EAST);
    buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
    buttonPanel.add(textLayout, BorderLayout.EAST);
    // Caps the button strip's height so the BorderLayout south slot never stretches it.
    buttonPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 35));
    
    // And finally add the button panel to the bottom of the top panel
    panel.add(buttonPanel, BorderLayout.SOUTH);
    
    // Construct a splitter to display both text editor and Maspro editor within same panel
    splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, panel, masproEditor);
    splitter.setOneTouchExpandable(true);
    splitter.addHierarchyListener(new EditorVisibleChangeListener());
    // A weight of 1.0 gives all extra height to the text panel, so the Maspro pane keeps its size
    // on resize.
    splitter.setResizeWeight(1.0);
    splitter.setDividerSize(10);
    
    add(splitter);

    KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(
      e -> {
        // A null or unrelated focus owner matches neither branch and leaves currentView unchanged.
        if(e.getPropertyName().equals("focusOwner")) {
          Component c = (Component)e.getNewValue();
          if ((masproEditor != null) && ((c == masproEditor) || masproEditor.isAncestorOf(c)))
          {
            currentView = masproEditor;
          }
          else if ((c == textEditor) || textEditor.isAncestorOf(c))
          {
            currentView = textEditor;
          }
        }
      }
    );
    
    // WHEN_IN_FOCUSED_WINDOW makes Ctrl+Z and Ctrl+Y work anywhere in the window, including inside
    // the Maspro editor, and routes them to the job's shared undo manager.
    getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
      put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_DOWN_MASK), "undo");
    getActionMap().put("undo", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
          JobUndoManager.getInstance().undo(job);
      };
    });
    getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
      put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, KeyEvent.CTRL_DOWN_MASK), "redo");
    getActionMap().put("redo", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
          JobUndoManager.getInstance().redo(job);
      };
    });
    
  }
  
  /**
   * Passes every property to the text pane, then mirrors the font changes and switch visibility
   * onto the margin. A font change keeps the other font attribute, so FontSize 14 keeps the
   * current family.
   */
  public void setProperty(JSProperty type, Object value) {
    textEditor.setProperty(type, value);
    if (type instanceof JSTextProperty) {
      switch ((JSTextProperty)type) {
        case FontName:
          margin.setFont(new Font((String)value, Font.PLAIN , margin.getFont().getSize()));
          break;
        case FontSize:
          margin.setFont(new Font(margin.getFont().getFamily(), Font.PLAIN , (Integer)value));
          break;
        case ShowSwitches:
          switches.setVisible((Boolean)value);
          break;
      }
    }
  }
  
  /**
   * Sums the widths of the visible margin panes only. For example, with switches hidden and info,
   * patch and folding at 20, 10 and 12 pixels, the result is 42.
   */
  public int getMarginWidth() {
    int size = 0;
    if (switches.isVisible()) size += switches.getWidth();
    if (info.isVisible()) size += info.getWidth();
    if (patch.isVisible()) size += patch.getWidth();
    if (folding.isVisible()) size += folding.getWidth();
    return size;
  }

  /**
   * Each child of the first root element of a Swing text document is one line (paragraph), so the
   * child count is the line count.
   */
  public int getLineCount() {
    return document.getRootElements()[0].getElementCount();
  }
  
  /**
   * Maps a zero-based line to its paragraph element, looks up the visualizer at the line's start
   * offset, and tests the visualizer that assignFocus returns. It returns null when the line, the
   * visualizer or the type does not match.
   */
  public JSInformationProvider getInformationProviderOnLine(int line) {
    Element e = document.getRootElements()[0].getElement(line);
    if (e != null) {
      JSTextVisualizer vis = document.getElement(e.getStartOffset());
      if (vis != null) {
        vis = vis.assignFocus();
        if (vis instanceof JSInformationProvider) return (JSInformationProvider)vis;
      }
    }
    return null;
  }
  
  /**
   * Same lookup as getInformationProviderOnLine, but it returns a folding point.
   */
  public JSFoldingPoint getFoldingPointOnLine(int line) {
    Element e = document.getRootElements()[0].getElement(line);
    if (e != null) {
      JSTextVisualizer vis = document.getElement(e.getStartOffset());
      if (vis != null) {
        vis = vis.assignFocus();
        if (vis instanceof JSFoldingPoint) return (JSFoldingPoint)vis;
      }
    }
    return null;
  }
  
  /**
   * Same lookup again, but it returns a switch point, which the switch pane uses.
   */
  public JSSwitchPoint getSwitchPointOnLine(int line) {
    Element e = document.getRootElements()[0].getElement(line);
    if (e != null) {
      JSTextVisualizer vis = document.getElement(e.getStartOffset());
      if (vis != null) {
        vis = vis.assignFocus();
        if (vis instanceof JSSwitchPoint) return (JSSwitchPoint)vis;
      }
    }
    return null;
  }
  
  /**
   * Reports the text pane's height rather than the whole panel's, so the Maspro pane and the
   * buttons are not counted.
   */
  public int getPreferredHeight() {
    return (textEditor != null) ? textEditor.getHeight() : getHeight();
  }
  
  /**
   * Get the ancestor frame
   * @return the ancestor frame
   */
  public JFrame getAncestorFrame() {
    return findAncestorFrame(this);
  }
  
  /**
   * From the given component, crawl up the parent components until a frame is found. If one isn't then null will be returned
   * @param c the component to crawl from
   * @return the first frame parent found, or null
   */
  private JFrame findAncestorFrame(Container c) {
    // Returns null when the chain ends without a JFrame, such as inside a dialog or before the
    // panel is added.
    if (c == null) return null;
    if (c instanceof JFrame) return (JFrame)c;
    
    return findAncestorFrame(c.getParent());
  }
  
  /**
   * Retrieve the embedded Maspro editor embedded into this JS editor
   * @return the MasproEditor
   */
  public MasproEditor getMasproEditor() { return masproEditor; }
  
  public void showFindReplaceDialogue(boolean replace)
  {
    // Goes to the text document when it was focused last or when there is no Maspro editor. If
    // neither editor has been focused yet (currentView is null) and a Maspro editor exists, the
    // Maspro editor handles it.
    if (currentView == textEditor || masproEditor == null)
    {    
      document.showFindReplaceDialogue(replace);
    }
    else {
      masproEditor.showFindReplaceDialogue(replace);
      
    }
  }
  
  public JSTextPane getTextEditor() { return textEditor; }
    
  /**
   * Hides the switch pane once the margin becomes showing if the document is not set to show
   * switches.
   */
  private class MarginVisibleChangeListener implements HierarchyListener {
    public void hierarchyChanged(HierarchyEvent event) {
      // Ignores hierarchy events that do not change showing status.
      if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0) return;
      if (margin.isShowing() && 
          !document.isShowingSwitches()) {
        // Deferred so the change runs after the current showing-change event is processed.
        SwingUtilities.invokeLater(() -> switches.setVisible(false));
      }
    }
  }
  
  // Hierarchy listener that is used to properly size the split editor pane upon first display
  private class EditorVisibleChangeListener implements HierarchyListener
  {
    /**
     * Once true, later displayability changes no longer move the divider, so the user's divider
     * position is kept.
     */
    private boolean initialised = false;
    
    @Override
    public void hierarchyChanged(HierarchyEvent event) {
      if (initialised || ((event.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) == 0)) return;
      if (splitter.isDisplayable()) 
      {
        SwingUtilities.invokeLater(new Runnable () {
          @Override
          public void run() {
            // setDividerLocation(double) works from the splitter's current size, so the code waits
            // until layout is valid. Otherwise it validates and re-queues this same Runnable on
            // the event thread until the size is known.
            if (splitter.isValid()) 
            {
              initialised = true;
              // 1.0 collapses the Maspro pane when the job has no Maspro; otherwise the Maspro
              // pane gets the bottom tenth.
              splitter.setDividerLocation(((Job)document.getJobElement().getJobObject()).getMaspro() == null ? 1.0 : 0.9);
            }
            else
            {
              splitter.validate();
              SwingUtilities.invokeLater(this);
            }
          }
        }
        );
      }
    }
  }
  
  
  private class EditorDropTargetListener implements DropTargetListener {
    /**
     * The handler is told which job receives drops and which view factory class the resulting
     * undo/redo entries belong to.
     */
    private final DragNDropHandler dragNDropHandler = new EditorDragNDropHandler(){
      @Override
      public Job getJob(){ return document.getJobElement().getJobObject().getJob(); }
      
      @Override
      public Class getUndoRedoClass(){ return JSTextJobViewFactory.class; }
    };

    @Override
    public void dragEnter(DropTargetDragEvent dropTargetDragEvent) {
      // Rejecting on both enter and over keeps the no-drop cursor while the pointer moves over the
      // text.
      if (!isDragOK(dropTargetDragEvent)) {
        dropTargetDragEvent.rejectDrag();
      }
    }

    @Override
    public void dragOver(DropTargetDragEvent dropTargetDragEvent) {
      if (!isDragOK(dropTargetDragEvent)) {
        dropTargetDragEvent.rejectDrag();
      }
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent dropTargetDragEvent) {
    }

    @Override
    public void dragExit(DropTargetEvent dte) {
    }

    @Override
    public void drop(final DropTargetDropEvent dropTargetDropEvent) {      
      // Acceptance and parsing of the drop are left to the handler.
      dragNDropHandler.drop(dropTargetDropEvent);
    }

    /**
     * Accepts the drag if the handler supports any one of the offered flavours; an empty flavour
     * list is rejected.
     */
    private boolean isDragOK(DropTargetDragEvent dropTargetDragEvent) {
      DataFlavor[] flavors = dropTargetDragEvent.getTransferable().getTransferDataFlavors();
      for (DataFlavor df: flavors) {
        // Process if at least one flavour can be processed
        if (dragNDropHandler.isAvailable(df))
        {
          return true;
        }
      }
      
      return false;
    }
  }
  
  
}
