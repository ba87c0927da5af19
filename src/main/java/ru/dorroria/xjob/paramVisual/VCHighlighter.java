package ru.dorroria.xjob.paramVisual;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.VetoableChangeListener;

/**
 * Keeps a single component highlighted.
 * 
 * Component will be highlighted until a vetoable property change
 * is received, or until another Component (handled by this Highlighter)
 * is highlighted.
 */
public class VCHighlighter implements VetoableChangeListener {
    
   public static final Color HIGHLIGHT_COLOR = new Color(184, 207, 229);
    
   private static VCHighlighter instance;
    
   private VisualizerComponent vc;
    
   /**
    * For singleton pattern
    */
    static VCHighlighter getInstance() {
      if (instance == null) {
          instance = new VCHighlighter();
      }
      return instance;
    }
    
    /**
     * component highlight becomes off
     */
    @Override
    public void vetoableChange(PropertyChangeEvent evt) {
        if (vc == null) {
            return;
        }
        vc.highlight(false);
        vc = null;
    }
    
    void highlight(VisualizerComponent newVC) {
        if (vc != null)
            vc.highlight(false);
        vc = newVC;
        vc.highlight(true);
    }
    
    
}
