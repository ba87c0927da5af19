/*
 * Shows a coloured parameter-coding fragment of a job section declaration and decides where focus
 * lands on it. A focusable fragment takes focus itself. Otherwise focus moves to the visualizer
 * holding the character just left or right of the fragment, chosen by the sign of focusShift,
 * falling back to the superclass.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;

/**
 * Class to represent a parameter coding part in a job section declaration
 */
public class JSTextGSLCoding extends JSTextDeclaration {
  
  private final boolean focusable;
  private final int focusShift; // negative - left, 0 - none, positive - right
  
  JSTextGSLCoding(JSTextVisualizer parent, String content, int index, boolean focusable, int focusShift) {
    super(parent, content, index);
    setOwnStyle(document.getColour(JSTextColour.ParameterCodingColour), null, null);
    this.focusable = focusable;
    this.focusShift = focusShift;
  }
  
  JSTextGSLCoding(JSTextVisualizer parent, String content, boolean focusable, int focusShift) {
    // Appends after the parent's existing elements; a parent with 3 elements gives index 3.
    this(parent, content, parent.getElementCount(), focusable, focusShift);
  }
  
  @Override
  public JSTextVisualizer assignFocus() {
    if (focusable)
      return this;
    // With focusShift 0, or with no visualizer found, vis stays null and super.assignFocus() is
    // used. With a negative shift and a start offset of 20, the lookup is at 19.
    JSTextVisualizer vis = null;
    if (focusShift < 0)
      vis = document.getJobElement().getCharacterElement(getStartOffset() - 1);
    else if (focusShift > 0)
      vis = document.getJobElement().getCharacterElement(getEndOffset() + 1);
    return ((vis == null) ? super.assignFocus() : vis.assignFocus());
  }
  
}
