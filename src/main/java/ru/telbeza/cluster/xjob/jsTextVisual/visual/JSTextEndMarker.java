/*
 * Shows an end marker in a structured job text: a single coloured text child, plus references to
 * the job objects before and after it. While active, the marker swaps in its own keymap. Enter
 * asks the optional repeat marker to insert, and the arrow and Tab keys step the caret out of the
 * marker. startEditing first asks any other active visualizer to stop, then installs the keymap,
 * places the caret and registers itself as active. stopEditing destroys the marker and restores
 * the default keymap.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;
import javax.swing.text.JTextComponent.KeyBinding;
import javax.swing.text.Keymap;
import javax.swing.text.TextAction;

import ru.dorroria.xjob.job.JobObject;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSMultipleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSSingleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;

/**
 * Class to represent an end marker in a structured job text
 */
public class JSTextEndMarker extends JSTextVisualizer implements JSJobReflecter {

  final private Keymap keymap;
  private final JobObject jobPrevious;
  private final JobObject jobNext;
  private final JSTextRepeatMarker repeatMarker;
  /**
   * Keymap loading matches these action names against each Action's name, so they must equal the
   * names given in the RepeatAction, MoveRightAction and MoveLeftAction constructors; Tab and
   * Shift+Tab reuse the arrow actions.
   */
  private static final KeyBinding[] bindings = {
    new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0), "Repeat"),
    new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,0), "MoveRight"),
    new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,0), "MoveLeft"),
    new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_TAB,0), "MoveRight"),
    new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_TAB,KeyEvent.SHIFT_DOWN_MASK), "MoveLeft")
  };

  public JSTextEndMarker(JSTextVisualizer parent, int index, JobObject prev, JobObject next, String content) {
    this(parent, index, prev, next, content, null);
  }
  
  public JSTextEndMarker(JSTextVisualizer parent, int index, JobObject prev, JobObject next, String content, JSTextRepeatMarker repeater) {
    super(parent, index);
    // The capacity is 1 because the only child is the EndDeclaration holding the marker text.
    children = new ArrayList<JSTextVisualizer>(1);
    jobPrevious = prev;
    jobNext = next;
    repeatMarker = repeater;
    new EndDeclaration(this, content);
    paint(true);
    // The keymap's parent is the document's default keymap, so keys not bound here still behave
    // normally. Each marker registers under the same name "MarkerMap", so the named table keeps
    // only the latest one, while this marker holds its own reference.
    keymap = JTextComponent.addKeymap("MarkerMap", document.getDefaultKeymap());
    JTextComponent.loadKeymap(keymap,bindings,new Action[] {
      new JSSingleAction(new RepeatAction(), document),
      new JSMultipleAction(new MoveRightAction(), document),
      new JSMultipleAction(new MoveLeftAction(), document)
    });
        
  }

  /**
   * Returns true at once if this marker is already active, and false if the current visualizer
   * refuses to stop; the keymap and caret change only after that check passes.
   */
  public boolean startEditing(JSTextVisualizer newVis) {
    JSTextVisualizer current = document.getActiveVisualizer();
    if (current == this)
      return true;
    if (current != null && !current.stopEditing())
      return false;
    document.useKeymap(keymap);
    document.setCaretPosition(getStartOffset(), true);
    document.setActiveVisualizer(this);
    return true;
  }

  /**
   * Ending the edit calls destroy() on the marker itself and always reports success.
   */
  public boolean stopEditing() {
    destroy();
    document.useDefaultKeymap();
    return true;
  }

  public JSTextVisualizer assignFocus() {
    return this;
  }
  
  /**
   * Markers built with the five-argument constructor have no repeat marker, so Enter does nothing
   * for them.
   */
  public void repeat() {
    if (repeatMarker != null)
      repeatMarker.insert(false);
  }
  
  /**
   * Puts the caret one position before the marker, for example at 9 when the marker starts at 10.
   */
  public void moveLeft() {
    document.setCaretPosition(getStartOffset() - 1, false);
  }
  
  public void moveRight() {
    document.setCaretPosition(getEndOffset() + 1, false);
  }

  /**
   * The marker stands for no job object of its own; only its neighbours are exposed.
   */
  public JobObject getJobObject() {
    return null;
  }

  public JobObject getPreviousJobObject() {
    return jobPrevious;
  }

  public JobObject getNextJobObject() {
    return jobNext;
  }

  private static class EndDeclaration extends JSTextDeclaration {
    
    EndDeclaration(JSTextVisualizer parent, String content) {
      super(parent, content);
      // Drops the document style registered under this visualizer's name, then applies the
      // end-marker colour.
      document.removeStyle(getName());
      setOwnStyle(document.getColour(JSTextColour.EndMarkerColour), null, null);
    }
    
  }

  /**
   * Inner, not static, so the action can call the enclosing marker's repeat().
   */
  public class RepeatAction extends TextAction {

    public RepeatAction() {
      super("Repeat");
    }

    public void actionPerformed(ActionEvent e) {
      repeat();
    }
    
  }

  public class MoveLeftAction extends TextAction {

    public MoveLeftAction() {
      super("MoveLeft");
    }

    public void actionPerformed(ActionEvent e) {
      moveLeft();
    }
    
  }

  public class MoveRightAction extends TextAction {

    public MoveRightAction() {
      super("MoveRight");
    }

    public void actionPerformed(ActionEvent e) {
      moveRight();
    }
    
  }

}
