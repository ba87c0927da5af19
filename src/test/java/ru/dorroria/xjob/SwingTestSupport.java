package ru.dorroria.xjob;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.main.XjobModel;

/** Helpers shared by the tests: the event thread, waiting, key strokes, components and the sample jobs. */
public final class SwingTestSupport {

  private SwingTestSupport() {
  }

  /** Runs c on the EDT, waits for it and returns its value (or throws what it threw). */
  public static <T> T onEdt(Callable<T> c) throws Exception {
    // invokeAndWait returns no value, so the result and the error leave the lambda through these
    // references.
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> error = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(c.call());
      } catch (Exception e) {
        error.set(e);
      }
    });
    if (error.get() != null)
      throw error.get();
    return result.get();
  }

  /** Waits (up to 5 s) until the condition, checked on the EDT, holds; the editors re-parse on a timer. */
  public static void waitFor(Callable<Boolean> condition) throws Exception {
    // 100 checks with 50 ms sleeps give about 5 s, plus the EDT time of each check.
    for (int i = 0; i < 100; i++) {
      if (onEdt(condition))
        return;
      Thread.sleep(50);
    }
    throw new AssertionError("condition not reached");
  }

  /** Waits (up to 5 s) for a showing window of the type. */
  public static Window waitForWindow(Class<? extends Window> type) throws Exception {
    for (int i = 0; i < 100; i++) {
      Window w = onEdt(() -> {
        for (Window candidate : Window.getWindows())
          if (type.isInstance(candidate) && candidate.isShowing())
            return candidate;
        return null;
      });
      if (w != null)
        return w;
      Thread.sleep(50);
    }
    throw new AssertionError(type.getSimpleName() + " was not shown");
  }

  /** Disposes every window, on the EDT. */
  public static void disposeAllWindows() throws Exception {
    onEdt(() -> {
      // getWindows also lists hidden and owned windows; all of them are disposed.
      for (Window w : Window.getWindows())
        w.dispose();
      return null;
    });
  }

  /** A key stroke as the keyboard sends it to the component: pressed, typed (for a character), released. */
  public static void key(Component target, int code, int modifiers, char c) throws Exception {
    onEdt(() -> {
      long when = System.currentTimeMillis();
      target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, when, modifiers, code, c));
      // AWT requires VK_UNDEFINED as the key code of KEY_TYPED. A key with no character
      // (CHAR_UNDEFINED) sends no typed event.
      if (c != KeyEvent.CHAR_UNDEFINED)
        target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_TYPED, when, modifiers, KeyEvent.VK_UNDEFINED, c));
      target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_RELEASED, when, modifiers, code, c));
      return null;
    });
  }

  /** The first component of the type in the tree under root (root included, depth first), or null. */
  public static <T> T find(Component root, Class<T> type) {
    // The root is checked before its children, and children in component order.
    if (type.isInstance(root))
      return type.cast(root);
    if (root instanceof Container)
      for (Component c : ((Container) root).getComponents()) {
        T found = find(c, type);
        if (found != null)
          return found;
      }
    return null;
  }

  /** All components of the type in the tree under root (root included, depth first). */
  public static <T> List<T> findAll(Component root, Class<T> type) {
    List<T> result = new ArrayList<>();
    if (type.isInstance(root))
      result.add(type.cast(root));
    if (root instanceof Container)
      for (Component c : ((Container) root).getComponents())
        result.addAll(findAll(c, type));
    return result;
  }

  /** The first button with this text in the tree under root. */
  public static AbstractButton button(Component root, String text) {
    // Text is compared exactly. A missing button throws with its text rather than returning null.
    for (AbstractButton b : findAll(root, AbstractButton.class))
      if (text.equals(b.getText()))
        return b;
    throw new AssertionError("no button " + text);
  }

  /** A new frame of this size showing the view (call on the EDT). */
  public static JFrame showInFrame(Component view, int width, int height) {
    JFrame frame = new JFrame();
    frame.add(view);
    frame.setSize(width, height);
    frame.setVisible(true);
    return frame;
  }

  /** A sample job of examples/ opened in a new model with the level 2023 dictionary of gvr/. */
  public static Job openSampleJob(String example) throws Exception {
    // Each call creates a new model; XjobModel.getCreatedInstance returns it afterwards.
    return XjobModel.create(null, "2023").addJobFromGSLFile(new File("examples", example));
  }
}
