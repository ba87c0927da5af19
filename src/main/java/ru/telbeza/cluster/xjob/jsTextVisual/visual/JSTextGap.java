package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;
import javax.swing.text.JTextComponent.KeyBinding;
import javax.swing.text.Keymap;
import javax.swing.text.TextAction;

import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSSingleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSChooser;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSHint;

/**
 * Class to represent any textual field to chose among predefined values as a value for the job file parent text section
 */
public class JSTextGap extends JSTextVisualizer {
  
  private List<JSChooser> choosers; // is not final in order to enable dynamic hints
  private final boolean temporary; // temporary gap are not included in tab-roaming
  private int msgIndex; // the message to currently show
  private JSTextHintChooser hint = null;
  private Populator populator = null;
  private final Keymap keymap;
  private static final KeyBinding[] bindings = {
    new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0), "CycleHint"),
    new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE,0), "ExpandHint"),
    new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_T,KeyEvent.CTRL_DOWN_MASK), "ExpandHint"),
    new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_R,KeyEvent.CTRL_DOWN_MASK), "ExpandHint"),
    new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE,KeyEvent.CTRL_DOWN_MASK), "BrowseHint"),
    new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_W,KeyEvent.CTRL_DOWN_MASK), "DefaultHint")
  };
  
  public JSTextGap(JSTextVisualizer parent, int index, String content, List<JSChooser> chooserList, boolean temp) {
    super(parent, index);
    choosers = chooserList;
    temporary = temp;
    msgIndex = 0;
    children = new ArrayList<JSTextVisualizer>();
    if (!temporary)
      document.markAsTabbable(this);
    new JSTextSyntax(this, 0, content);
    keymap = JTextComponent.addKeymap("GapMap", document.getDefaultKeymap());
    keymap.setDefaultAction(new DefaultAction());
    JTextComponent.loadKeymap(keymap,bindings,new Action[] {
      new JSSingleAction(new CycleHintAction(), document),
      new JSSingleAction(new ExpandHintAction(), document),
      new JSSingleAction(new BrowseHintAction(), document),
      new JSSingleAction(new DefaultHintAction(), document)
    });
  }
  
  public JSTextGap(JSTextVisualizer parent, int index, String content, Populator pop, boolean temp) {
    super(parent, index);
    populator = pop;
    temporary = temp;
    msgIndex = 0;
    children = new ArrayList<JSTextVisualizer>();
    if (!temporary)
      document.markAsTabbable(this);
    new JSTextSyntax(this, 0, content);
    keymap = JTextComponent.addKeymap("GapMap", document.getDefaultKeymap());
    keymap.setDefaultAction(new DefaultAction());
    JTextComponent.loadKeymap(keymap,bindings,new Action[] {
      new JSSingleAction(new CycleHintAction(), document),
      new JSSingleAction(new ExpandHintAction(), document),
    });
  }
  
  public JSTextGap(JSTextVisualizer parent, String content, List<JSChooser> chooserList, boolean temp) {
    this(parent, parent.getElementCount(), content, chooserList, temp);
  }
  
  public JSTextGap(JSTextVisualizer parent, String content, Populator pop, boolean temp) {
    this(parent, parent.getElementCount(), content, pop, temp);
  }
  
  public List<JSChooser> getChoosers() {
    return choosers;
  } 
  
  public void setChoosers(ArrayList<JSChooser> chooserList) {
    choosers = chooserList;
    msgIndex = 0;
  }
  
  public void showHint() {
    if (populator != null)
      populator.populate(this);
    if (choosers != null) {
      List<JSHint> choices = new ArrayList<JSHint>(choosers.size());
      for (JSChooser chooser : choosers)
        choices.add(chooser.getHint());
      hint = new JSTextHintChooser(this, choices, msgIndex);
      hint.paint(true);
    }
  }
  
  public void cancelHint() {
    if (hint != null)
      hint.destroy();
  }
  
  public void cycleHint() {    
    if (hint != null)
      hint.showNext();
  }
  
  public void expandHint() {
    if (hint != null)
      hint.expand();
  }
  
  public void browseHint() {
    if (hint != null)
      hint.browse();
  }
  
  public void defaultHint() {
    if (hint != null)
      hint.defau1t();
  }
  
  @Override
  public boolean startEditing(JSTextVisualizer newVis) {
    JSTextVisualizer current = document.getActiveVisualizer();
    if (current == this)
      return true;
    if (current != null && !current.stopEditing())
      return false;
    showHint();
    document.useKeymap(keymap);
    document.setCaretPosition(getStartOffset(), true);
    document.setActiveVisualizer(this);
    return true;
  }

  public boolean stopEditing() {
    document.useDefaultKeymap();
    if (temporary)
      destroy();
    else
      if (hint != null)
        cancelHint();
    return true;
  }
  
  public JSTextVisualizer assignFocus() {
    return this;
  }
  
  /**
   * Do the default paste action when viewing hint content as a buffer chooser
   * @param t transferable
   */
  public void doPaste(Transferable t) {
    if (hint != null) {
      JSChooser chooser = choosers.get(hint.getCurrentIndex());
      chooser.doPaste(t);
    }
  }
  
  /**
   * Text component action to cycle among possible hints
   */
  public class CycleHintAction extends TextAction {
    
    public CycleHintAction() {
      super("CycleHint");
    }
    
    public void actionPerformed(ActionEvent e) {
      cycleHint();
    }
    
  }
  
  /**
   * Text component action to expand the current hint
   */
  public class ExpandHintAction extends TextAction {

    public ExpandHintAction() {
      super("ExpandHint");
    }

    public void actionPerformed(ActionEvent e) {
      expandHint();
    }
    
  }
  
  /**
   * Text component action to browse for the current hint content
   */
  public class BrowseHintAction extends TextAction {

    public BrowseHintAction() {
      super("BrowseHint");
    }

    public void actionPerformed(ActionEvent e) {
      browseHint();
    }
    
  }
  
  /**
   * Text component action to do the default action with current hint
   */
  public class DefaultHintAction extends TextAction {

    public DefaultHintAction() {
      super("DefaultHint");
    }

    public void actionPerformed(ActionEvent e) {
      defaultHint();
    }
    
  }
  
  /**
   * Text component action to do the default typing action
   */
  public class DefaultAction extends TextAction {
    
    public DefaultAction() {
      super("DefaultAction");
    }
    
    public void actionPerformed(ActionEvent e) {
      char c = e.getActionCommand().charAt(0);
      if ((e.getModifiers() | ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK) // only for unmodified or shifted characters
        if (hint != null) {
          JSChooser chooser = choosers.get(hint.getCurrentIndex());
          if (chooser.accepts(c))
            chooser.choose(c);
        }
    }
    
  }
  
  /**
   * The interface to populate the choosers list for a gap before the gap is shown;
   * populate method is to be called from {@link #showHint()}
   */
  interface Populator {
    
    /**
     * The method to provide choosers to the gap
     * @param gap the gap to populate
     */
    void populate(JSTextGap gap);
    
  }
  
}
