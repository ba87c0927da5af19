package ru.dorroria.xjob.visualizers.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.dorroria.xjob.gui.dialogues.FindAndReplace;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.visualizers.text.dialogues.GoToLine;
import ru.telbeza.utils.Translator;

/**
 * The GSL editor view (TextViewFactory) on examples/filter.gsl with the level 2023 dictionary of gvr/:
 * typing a value and its re-parse into the job (J9), find and replace (J10), go to line (J11) and the error
 * mark of a line the parser rejects.
 */
public class EditorTest {

  private Job job;
  private Editor editor;
  private JFrame frame;

  @Before
  public void showEditor() throws Exception {
    XjobModel model = XjobModel.create(null, "2023");
    job = model.addJobFromGSLFile(new File("examples/filter.gsl"));
    onEdt(() -> {
      editor = (Editor) new TextViewFactory().createJobView(job);
      frame = new JFrame();
      frame.add(editor);
      frame.setSize(900, 400);
      frame.setVisible(true);
      return null;
    });
  }

  @After
  public void closeWindows() throws Exception {
    onEdt(() -> {
      for (Window w : Window.getWindows())
        w.dispose();
      return null;
    });
  }

  @Test
  public void typedParameterValueReachesTheJob() throws Exception {
    assertEquals("10.", value(job, "FILTR", "FILTR.F1"));
    caretAfter(6, "F1=");
    key(KeyEvent.VK_DELETE, '\u007f');
    key(KeyEvent.VK_DELETE, '\u007f');
    key(KeyEvent.VK_1, '1');
    key(KeyEvent.VK_2, '2');
    assertEquals("* FILTR  B    AA      AB      PHASE=ZP,F1=12.,F2=60.,NORM,TITLE=BANDPASS,", lineText(6));
    waitFor(() -> "12.".equals(value(editor.getJob(), "FILTR", "FILTR.F1")));
  }

  @Test
  public void replaceReplacesTheFoundMatchThenAll() throws Exception {
    FindAndReplace dialog = onEdt(() -> {
      FindAndReplace d = new FindAndReplace(frame, editor, true);
      d.setVisible(true);
      List<JTextField> fields = find(d, JTextField.class);
      fields.get(0).setText("0.");
      fields.get(1).setText("5.");
      fields.get(0).postActionEvent();
      return d;
    });
    click(dialog, Translator.translateJobEditor("FIND_NEXT"));
    click(dialog, Translator.translateJobEditor("REPLACE"));
    assertEquals("* LIBRI FW 01                 TAPER=15.,LEN=51,", lineText(2));
    assertTrue(lineText(6).contains("F1=10.,F2=60."));

    click(dialog, Translator.translateJobEditor("REPLACE_ALL"));
    assertFalse(onEdt(() -> editor.getText()).contains("0."));
    assertTrue(lineText(6).contains("F1=15.,F2=65."));
  }

  @Test
  public void goToLineMovesTheCaret() throws Exception {
    SwingUtilities.invokeLater(() -> editor.showGotoLineDialogue());
    Window dialog = waitForWindow(GoToLine.class);
    AbstractButton ok = onEdt(() -> button(dialog, "OK"));
    onEdt(() -> {
      find(dialog, JTextField.class).get(0).setText("13");
      return null;
    });
    assertFalse("line 13 of 12 accepted", onEdt(ok::isEnabled));
    onEdt(() -> {
      find(dialog, JTextField.class).get(0).setText("10");
      ok.doClick();
      return null;
    });
    assertEquals(9, (int) onEdt(() -> editor.getBuffer().getCurrentPosition().getLineIndex()));
  }

  @Test
  public void rejectedLineIsMarkedWithItsError() throws Exception {
    assertFalse(onEdt(() -> editor.getBuffer().getLine(9).hasError()));
    onEdt(() -> editor.getBuffer().movePosition(9, 2, true));
    key(KeyEvent.VK_INSERT, KeyEvent.CHAR_UNDEFINED);
    for (char c : "QQQQQ".toCharArray())
      key(KeyEvent.VK_Q, c);
    key(KeyEvent.VK_INSERT, KeyEvent.CHAR_UNDEFINED); // back to insert mode for the tests after
    waitFor(() -> editor.getBuffer().getLine(9).hasError());

    String tip = onEdt(() -> {
      InformationPane info = editor.getInfo();
      int y = 9 * info.getLineHeight() + 2;
      info.dispatchEvent(new MouseEvent(info, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 3, y, 0, false));
      return info.getToolTipText();
    });
    assertNotNull("no error tooltip on the line", tip);
    assertTrue(tip, tip.contains("QQQQQ " + Translator.translateJobEditor("DICTIONARY_NOT_FOUND")));
  }

  private void caretAfter(int line, String text) throws Exception {
    int shift = lineText(line).indexOf(text) + text.length();
    onEdt(() -> editor.getBuffer().movePosition(line, shift, true));
  }

  /** A key stroke as the keyboard sends it to the focused editor: pressed, typed (for a character), released. */
  private void key(int code, char c) throws Exception {
    onEdt(() -> {
      long when = System.currentTimeMillis();
      editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_PRESSED, when, 0, code, c));
      if (c != KeyEvent.CHAR_UNDEFINED)
        editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_TYPED, when, 0, KeyEvent.VK_UNDEFINED, c));
      editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_RELEASED, when, 0, code, c));
      return null;
    });
  }

  private String lineText(int line) throws Exception {
    return onEdt(() -> editor.getBuffer().getLine(line).getText());
  }

  /** The value of a parameter of the job's module, as the parser put it into the job. */
  private static String value(Job job, String module, String id) {
    for (JobLoop loop : job.getLoops())
      for (JobModule m : loop.getModules())
        if (m.getName().equals(module))
          for (JobGroup group : m.getGroups()) {
            String value = value(group, id);
            if (value != null)
              return value;
          }
    return null;
  }

  private static String value(JobGroup group, String id) {
    for (JobOccurence occurence : group.getOccurences())
      for (JobValue v : occurence.getChildren()) {
        String value = null;
        if (v instanceof JobParameter && v.getDtObject().getId().equals(id))
          value = ((JobParameter) v).getValue();
        else if (v instanceof JobGroup)
          value = value((JobGroup) v, id);
        if (value != null)
          return value;
      }
    return null;
  }

  private static void click(Component root, String text) throws Exception {
    onEdt(() -> {
      button(root, text).doClick();
      return null;
    });
  }

  private static AbstractButton button(Component root, String text) {
    for (AbstractButton b : find(root, AbstractButton.class))
      if (text.equals(b.getText()) && b.isShowing())
        return b;
    throw new AssertionError("no button " + text);
  }

  private static <T> List<T> find(Component root, Class<T> type) {
    List<T> result = new ArrayList<>();
    if (type.isInstance(root))
      result.add(type.cast(root));
    if (root instanceof java.awt.Container)
      for (Component c : ((java.awt.Container) root).getComponents())
        result.addAll(find(c, type));
    return result;
  }

  private static Window waitForWindow(Class<? extends Window> type) throws Exception {
    AtomicReference<Window> found = new AtomicReference<>();
    waitFor(() -> {
      for (Window w : Window.getWindows())
        if (type.isInstance(w) && w.isShowing())
          found.set(w);
      return found.get() != null;
    });
    return found.get();
  }

  /** Waits (up to 5 s) until the condition, checked on the EDT, holds; the editor re-parses on a timer. */
  private static void waitFor(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 100; i++) {
      if (onEdt(condition))
        return;
      Thread.sleep(50);
    }
    throw new AssertionError("condition not reached");
  }

  private static <T> T onEdt(Callable<T> c) throws Exception {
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
}
