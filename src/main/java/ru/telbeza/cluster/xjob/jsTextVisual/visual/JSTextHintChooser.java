/*
 * Shows one hint of a gap at a time and cycles through the list. A Chooser child renders the
 * current hint, followed by a cycle symbol only when there are several hints. A Chooser either
 * splits the hint text around an embedded buffer choice and listens for changes, adds a browse
 * button, or shows plain text. expand, browse and defau1t delegate to the hint at currentIndex.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.BadLocationException;

import ru.dorroria.xjob.job.JobBufferable;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSBufferChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSChooser;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSHint;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSHintChoiceListener;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;

/**
 * Class to show the hints of a gap
 */
public class JSTextHintChooser extends JSTextVisualizer {
  
  JSTextVisualizer currentHint; // the visualizer of the current hint to show
  int currentIndex;
  List<JSHint> choices;
  JSTextGap parentGap;
  
  /**
   * hints must not be empty, since the first hint is read unconditionally.
   */
  JSTextHintChooser(JSTextGap parent, List<JSHint> hints, int index) {
    super(parent, index);
    children = new ArrayList<JSTextVisualizer>();
    currentIndex = 0;
    choices = hints;
    parentGap = parent;
    currentHint = new Chooser(this, hints.get(currentIndex), 0);
    // The cycle symbol goes at index 1, after the chooser at index 0.
    if (hints.size() > 1)
      new HintDeclaration(this, " " + '\u21A9', 1);
  }
  
  public int getCurrentIndex() {
    return currentIndex;
  }
  
  public Color getCurrentColour() {
    // Colours come from the parent gap's choosers at the same index as the shown hint, so that
    // list must be at least as long as the hint list.
    return parentGap.getChoosers().get(getCurrentIndex()).getColour();
  }
  
  public void showNext() {
    // Wraps around: with 3 hints, index 2 becomes 3 and resets to 0.
    if (++currentIndex >= choices.size())
      currentIndex = 0;
    document.lockJobListener(this);
    currentHint.destroy();
    // The rebuilt chooser is inserted at index 0, so it stays ahead of the cycle symbol.
    currentHint = new Chooser(this, choices.get(currentIndex), 0);
    document.unlockJobListener(this);
    paint(true);
    document.setCaretPosition(getStartOffset(), true);
  }
  
  public void expand() {
    try {
      // The menu is anchored at the hint's choice-text offset counted from the chooser's start,
      // then converted to component coordinates. A bad offset just skips expansion.
      int menuOffset = getStartOffset() + choices.get(currentIndex).getChoiceTextOffset();
      Rectangle menuPos = document.getTextComponent().modelToView(menuOffset); // position for the menu
      choices.get(currentIndex).expand(document.getTextComponent(), menuPos.x, menuPos.y);
    } catch (BadLocationException e) {
      // hint will not be expanded
    }
  }
  
  public void browse() {
    choices.get(currentIndex).browse();
  }
  
  public void defau1t() {
    choices.get(currentIndex).defau1t();
  }
    
  private class Chooser extends JSTextVisualizer implements JSHintChoiceListener {
    
    private ChoiceDeclaration currentChoice;
    
    Chooser(JSTextVisualizer parent, JSHint hint, int index) {
      super(parent, index);
      children = new ArrayList<JSTextVisualizer>();
      if (hint.hasChoices()) { // the choice is shown within the hint text and followed via the listener
        String text = hint.toString();
        // For text "use X here" with choice offset 4 and length 1, pre is "use " and post is "
        // here".
        String pre = text.substring(0, hint.getChoiceTextOffset());
        String post = text.substring(hint.getChoiceTextOffset() + hint.getChoiceTextLength());
        new HintDeclaration(this, pre, 0);
        new ChoiceDeclaration(this, "" + '\u21A7', 1);
        // The children are pre, a fixed symbol, the current buffer choice and post, at indices 0
        // to 3. choiceChanged relies on the choice sitting at index 2.
        currentChoice = new ChoiceDeclaration(this, hint.getCurrentChoice().getBuffer(), 2);
        new HintDeclaration(this, post, 3);
        hint.setListener(this);
      }
      else if (hint.isBrowsable()) {
        new HintDeclaration(this, hint.toString(), 0);
        new JSTextBrowseButton(this, hint.getBrowser());
      }
      else
        new HintDeclaration(this, hint.toString(), 0);
    }
    
    public void choiceChanged(JSBufferChoice newChoice) {
      document.lockJobListener(this);
      currentChoice.destroy();
      currentChoice = new ChoiceDeclaration(this, newChoice.getBuffer(), 2);
      document.unlockJobListener(this);
      paint(true);
    }
    
  }
  
  private class HintDeclaration extends JSTextDeclaration {

    HintDeclaration(JSTextVisualizer parent, String content, int index) {
      super(parent, content, index);
      document.removeStyle(getName());
      // Not static, so it can read the enclosing chooser's current hint colour.
      setOwnStyle(JSTextHintChooser.this.getCurrentColour(), null, null);
    }

  }
  
  private static class ChoiceDeclaration extends JSTextDeclaration {

    ChoiceDeclaration(JSTextVisualizer parent, JobBufferable b, int index) {
      // The shown text is the buffer value, a space, and its owner's name.
      super(parent, b.getValue() + " " + b.getOwner().getName(), index);
      setOwnStyle(document.getColour(JSTextColour.BufferNameColour), null, null);
    }
    
    ChoiceDeclaration(JSTextVisualizer parent, String content, int index) {
      super(parent, content, index);
      setOwnStyle(document.getColour(JSTextColour.BufferNameColour), null, null);
    }
    
  }
  
}
