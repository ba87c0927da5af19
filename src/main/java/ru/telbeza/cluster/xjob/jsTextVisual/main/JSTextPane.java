package ru.telbeza.cluster.xjob.jsTextVisual.main;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;

import ru.telbeza.cluster.xjob.jsTextVisual.dialogs.JSHelper;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSProperty;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextProperty;
import ru.telbeza.cluster.xjob.jsTextVisual.visual.JSTextVisualizer;

/**
 * The text pane the UI editor draws the job in. The text itself is built and changed by the
 * visualizers of the {@link JSTextJobDocument}; the pane passes the mouse gestures and the tooltips
 * on to them, keeps the lines unwrapped and shows a block caret in overwrite mode.
 */
public class JSTextPane extends JTextPane {

  /** Keys typed while an autocomplete menu is opening, null when not logging */
  private StringBuilder keyLog = null;

  public JSTextPane() {
    super();
    setCaret(new JSCaret());
    ToolTipManager.sharedInstance().registerComponent(this);
    addMouseListener(new MouseHandler());
  }

  private JSTextJobDocument getJobDocument() {
    Document doc = getDocument();
    return doc instanceof JSTextJobDocument ? (JSTextJobDocument) doc : null;
  }

  /**
   * @return the window the pane is shown in (null when not shown)
   */
  public Window getAncestorWindow() {
    return SwingUtilities.getWindowAncestor(this);
  }

  /**
   * @return the module help of the document shown
   */
  public JSHelper getHelper() {
    JSTextJobDocument doc = getJobDocument();
    return doc == null ? null : doc.getHelper();
  }

  /**
   * Starts to collect the typed keys instead of passing them to the document
   * @param start text the collection starts with
   */
  public void enableKeyLogging(String start) {
    keyLog = new StringBuilder(start == null ? "" : start);
  }

  /**
   * Stops to collect the typed keys
   * @return the collected text
   */
  public String disableKeyLogging() {
    String logged = keyLog == null ? "" : keyLog.toString();
    keyLog = null;
    return logged;
  }

  @Override
  protected void processKeyEvent(KeyEvent e) {
    if (keyLog != null && (e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.META_DOWN_MASK)) == 0) {
      if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
        if (keyLog.length() > 0)
          keyLog.setLength(keyLog.length() - 1);
        e.consume();
        return;
      }
      if (e.getID() == KeyEvent.KEY_TYPED) {
        char c = e.getKeyChar();
        if (!Character.isISOControl(c))
          keyLog.append(c);
        if (!Character.isISOControl(c) || c == '\b') {
          e.consume();
          return;
        }
      }
    }
    super.processKeyEvent(e);
  }

  /**
   * Applies a changed setting of the UI editor to the document shown
   */
  public void setProperty(JSProperty type, Object value) {
    JSTextJobDocument doc = getJobDocument();
    if (doc == null || value == null)
      return;
    if (type instanceof JSTextColour) {
      doc.setColour((JSTextColour) type, (Color) value);
      return;
    }
    if (!(type instanceof JSTextProperty))
      return;
    switch ((JSTextProperty) type) {
      case KeyMapping:
        doc.setKeyMapping((String) value);
        break;
      case ParameterNames:
        doc.setNames(doc.encodeNames((String) value));
        break;
      case ParameterCase:
        doc.setNameCase(doc.encodeCase((String) value));
        break;
      case TextLayout:
        doc.setLayout(doc.encodeLayout((String) value));
        break;
      case FontName:
        doc.setFontName((String) value);
        break;
      case FontSize:
        doc.setFontSize((Integer) value);
        break;
      case ParamIndent:
        doc.setParamIndent((Integer) value);
        break;
      case IfthnIndent:
        doc.setIfthnIndent((Integer) value);
        break;
      case IndentIfthns:
        doc.setIndentIfthns((Boolean) value);
        break;
      case SlashedZeroes:
        doc.setSlashedZeroes((Boolean) value);
        break;
      case DisplayDisabled:
        doc.setShowDisabledGroups((Boolean) value);
        break;
      case AutoToggling:
        doc.setAutoToggling((Boolean) value);
        break;
      case UnfoldSelected:
        doc.setUnfoldSelected((Boolean) value);
        break;
      case UnfoldInserted:
        doc.setUnfoldInserted((Boolean) value);
        break;
      case ShowSwitches:
        doc.setShowSwitches((Boolean) value);
        break;
      case ShowCommented:
        doc.setShowCommentedInstructions((Boolean) value);
        break;
    }
  }

  /**
   * The tooltip is the one of the visualizer under the mouse (its error message, mostly)
   */
  @Override
  public String getToolTipText(MouseEvent event) {
    JSTextJobDocument doc = getJobDocument();
    if (doc == null || doc.getJobElement() == null)
      return null;
    int pos = viewToModel(event.getPoint());
    if (pos < 0 || pos >= doc.getLength())
      return null;
    try {
      JSTextVisualizer vis = doc.getElement(pos);
      return vis == null ? null : vis.getToolTipText(pos - vis.getStartOffset());
    } catch (RuntimeException e) {
      return null; // the document is being rebuilt
    }
  }

  /**
   * Lines are not wrapped: the pane is as wide as its longest line
   */
  @Override
  public boolean getScrollableTracksViewportWidth() {
    Container parent = SwingUtilities.getUnwrappedParent(this);
    return parent == null || getUI().getPreferredSize(this).width <= parent.getSize().width;
  }

  /**
   * Mouse gestures: a click selects, a double click toggles, the popup trigger asks for the context menu
   */
  private class MouseHandler extends MouseAdapter {
    @Override
    public void mousePressed(MouseEvent e) {
      if (e.isPopupTrigger())
        contextMenu(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      if (e.isPopupTrigger())
        contextMenu(e);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
      JSTextJobDocument doc = getJobDocument();
      if (doc == null || !SwingUtilities.isLeftMouseButton(e))
        return;
      int pos = viewToModel(e.getPoint());
      if (pos < 0)
        return;
      if (e.getClickCount() > 1)
        doc.mouseToggle(pos, e.isControlDown(), e.getClickCount());
      else
        doc.mouseSelect(pos, e.isControlDown());
    }

    private void contextMenu(MouseEvent e) {
      JSTextJobDocument doc = getJobDocument();
      if (doc == null)
        return;
      int pos = viewToModel(e.getPoint());
      if (pos >= 0)
        setCaretPosition(pos);
      final Point point = e.getPoint();
      final boolean ctrl = e.isControlDown();
      // the caret move is handled first, so the menu belongs to the element under the mouse
      SwingUtilities.invokeLater(() -> doc.contextMenu(point, ctrl));
    }
  }

  /**
   * Caret drawn as a block over the next character in overwrite mode
   */
  private class JSCaret extends DefaultCaret {
    private boolean isOverwriting() {
      JSTextJobDocument doc = getJobDocument();
      return doc != null && !doc.isInsertModeSet();
    }

    private Rectangle blockAt(int dot) throws BadLocationException {
      Rectangle r = modelToView(dot);
      if (r == null)
        return null;
      int w = getFontMetrics(getFont()).charWidth('m');
      if (dot < getDocument().getLength()) {
        Rectangle next = modelToView(dot + 1);
        if (next != null && next.y == r.y && next.x > r.x)
          w = next.x - r.x;
      }
      return new Rectangle(r.x, r.y, w, r.height);
    }

    @Override
    public void paint(Graphics g) {
      if (!isOverwriting()) {
        super.paint(g);
        return;
      }
      if (!isVisible())
        return;
      try {
        Rectangle r = blockAt(getDot());
        if (r == null)
          return;
        g.setColor(getCaretColor());
        g.setXORMode(getBackground());
        g.fillRect(r.x, r.y, r.width, r.height);
        g.setPaintMode();
      } catch (BadLocationException e) {
        // caret out of the document while it changes
      }
    }

    @Override
    protected synchronized void damage(Rectangle r) {
      if (r == null)
        return;
      if (!isOverwriting()) {
        super.damage(r);
        return;
      }
      try {
        Rectangle block = blockAt(getDot());
        if (block != null) {
          x = block.x;
          y = block.y;
          width = block.width + 1;
          height = block.height;
          repaint();
          return;
        }
      } catch (BadLocationException e) {
        // fall back on the thin caret area
      }
      super.damage(r);
    }
  }
}
