/*
 * Each test opens examples/filter.gsl through SwingTestSupport, builds the GSL editor view for it
 * on the event dispatch thread and shows it in a 900 by 400 frame; the windows are disposed after
 * the test. The tests drive the editor with synthetic key events, dialog buttons and a mouse move.
 * They read results back on the event thread through onEdt: line text from the editor's buffer,
 * whose line indexes are zero-based, and parameter values from the job, walked by the value()
 * helpers. Values that reach the job only after a re-parse are polled with waitFor.
 */
package ru.dorroria.xjob.visualizers.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.dorroria.xjob.SwingTestSupport.disposeAllWindows;
import static ru.dorroria.xjob.SwingTestSupport.findAll;
import static ru.dorroria.xjob.SwingTestSupport.key;
import static ru.dorroria.xjob.SwingTestSupport.onEdt;
import static ru.dorroria.xjob.SwingTestSupport.openSampleJob;
import static ru.dorroria.xjob.SwingTestSupport.showInFrame;
import static ru.dorroria.xjob.SwingTestSupport.waitFor;
import static ru.dorroria.xjob.SwingTestSupport.waitForWindow;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.dorroria.xjob.SwingTestSupport;
import ru.dorroria.xjob.gui.dialogues.FindAndReplace;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.visualizers.text.dialogues.GoToLine;
import ru.telbeza.utils.Translator;

/**
 * The GSL editor view (TextViewFactory) on examples/filter.gsl with the level 2023 dictionary of gvr/:
 * typing a value and its re-parse into the job, find and replace, go to line and the error
 * mark of a line the parser rejects.
 */
public class EditorTest {

  /**
   * Set again before each test by showEditor.
   */
  private Job job;
  private Editor editor;
  private JFrame frame;

  @Before
  public void showEditor() throws Exception {
    job = openSampleJob("filter.gsl");
    // The view is built and shown on the event thread, and the lambda returns null because nothing
    // is needed back from it.
    onEdt(() -> {
      editor = (Editor) new TextViewFactory().createJobView(job);
      frame = showInFrame(editor, 900, 400);
      return null;
    });
  }

  @After
  public void closeWindows() throws Exception {
    // Disposes the windows a test leaves open, such as the find dialog, before the next test
    // builds its own.
    disposeAllWindows();
  }

  @Test
  public void typedParameterValueReachesTheJob() throws Exception {
    assertEquals("10.", value(job, "FILTR", "FILTR.F1"));
    // The caret goes right after "F1=" on line index 6, the FILTR line; two deletes turn "10."
    // into ".", and typing 12 gives "12.".
    caretAfter(6, "F1=");
    key(editor, KeyEvent.VK_DELETE, 0, '\u007f');
    key(editor, KeyEvent.VK_DELETE, 0, '\u007f');
    key(editor, KeyEvent.VK_1, 0, '1');
    key(editor, KeyEvent.VK_2, 0, '2');
    assertEquals("* FILTR  B    AA      AB      PHASE=ZP,F1=12.,F2=60.,NORM,TITLE=BANDPASS,", lineText(6));
    // Polled on the editor's job, since the value reaches it only after the text is parsed again.
    waitFor(() -> "12.".equals(value(editor.getJob(), "FILTR", "FILTR.F1")));
  }

  @Test
  public void replaceReplacesTheFoundMatchThenAll() throws Exception {
    // Search "0." and replacement "5." are entered, and the search field's action is fired before
    // any button is used.
    FindAndReplace dialog = onEdt(() -> {
      FindAndReplace d = new FindAndReplace(frame, editor, true);
      d.setVisible(true);
      List<JTextField> fields = findAll(d, JTextField.class);
      fields.get(0).setText("0.");
      fields.get(1).setText("5.");
      fields.get(0).postActionEvent();
      return d;
    });
    // Find next lands first on TAPER=10. of line index 2, so one Replace makes it 15. and leaves
    // F1=10. of the FILTR line untouched.
    click(dialog, Translator.translateJobEditor("FIND_NEXT"));
    click(dialog, Translator.translateJobEditor("REPLACE"));
    assertEquals("* LIBRI FW 01                 TAPER=15.,LEN=51,", lineText(2));
    assertTrue(lineText(6).contains("F1=10.,F2=60."));

    // Replace all turns each remaining "0." into "5.": F1=10. becomes 15. and F2=60. becomes 65.
    click(dialog, Translator.translateJobEditor("REPLACE_ALL"));
    assertFalse(onEdt(() -> editor.getText()).contains("0."));
    assertTrue(lineText(6).contains("F1=15.,F2=65."));
  }

  @Test
  public void replaceAllWithWrapReplacesEachMatchOnce() throws Exception {
    // Starting at line index 6 means replace all must wrap around to reach TAPER on line index 2.
    onEdt(() -> editor.getBuffer().movePosition(6, 0, true));
    FindAndReplace dialog = onEdt(() -> {
      FindAndReplace d = new FindAndReplace(frame, editor, true);
      d.setVisible(true);
      List<JTextField> fields = findAll(d, JTextField.class);
      fields.get(0).setText("10.");
      fields.get(1).setText("10.5");
      fields.get(0).postActionEvent();
      return d;
    });
    // Each "10." is replaced once, although the new "10.5" contains "10." again.
    click(dialog, Translator.translateJobEditor("REPLACE_ALL"));
    assertEquals("* LIBRI FW 01                 TAPER=10.5,LEN=51,", lineText(2));
    assertTrue(lineText(6), lineText(6).contains("F1=10.5,F2=60."));

    onEdt(() -> {
      // Searching backward from 10.5 to 10.55 must likewise change each match only once.
      SwingTestSupport.button(dialog, Translator.translateJobEditor("BACKWARD")).setSelected(true);
      List<JTextField> fields = findAll(dialog, JTextField.class);
      fields.get(0).setText("10.5");
      fields.get(1).setText("10.55");
      return null;
    });
    click(dialog, Translator.translateJobEditor("REPLACE_ALL"));
    assertEquals("* LIBRI FW 01                 TAPER=10.55,LEN=51,", lineText(2));
    assertTrue(lineText(6), lineText(6).contains("F1=10.55,F2=60."));
  }

  @Test
  public void goToLineMovesTheCaret() throws Exception {
    // Shown with invokeLater rather than onEdt, so the test does not wait on the call that shows
    // the dialog; waitForWindow then finds the dialog by its class.
    SwingUtilities.invokeLater(() -> editor.showGotoLineDialogue());
    Window dialog = waitForWindow(GoToLine.class);
    AbstractButton ok = onEdt(() -> button(dialog, "OK"));
    onEdt(() -> {
      findAll(dialog, JTextField.class).get(0).setText("13");
      return null;
    });
    // The sample has 12 lines, so 13 must leave OK disabled.
    assertFalse("line 13 of 12 accepted", onEdt(ok::isEnabled));
    onEdt(() -> {
      findAll(dialog, JTextField.class).get(0).setText("10");
      ok.doClick();
      return null;
    });
    assertEquals(9, (int) onEdt(() -> editor.getBuffer().getCurrentPosition().getLineIndex()));
  }

  @Test
  public void rejectedLineIsMarkedWithItsError() throws Exception {
    // Line index 9 parses without error before the edit.
    assertFalse(onEdt(() -> editor.getBuffer().getLine(9).hasError()));
    onEdt(() -> editor.getBuffer().movePosition(9, 2, true));
    // Insert switches to overwrite, so QQQQQ replaces the five characters from column 2, the
    // module name.
    key(editor, KeyEvent.VK_INSERT, 0, KeyEvent.CHAR_UNDEFINED);
    for (char c : "QQQQQ".toCharArray())
      key(editor, KeyEvent.VK_Q, 0, c);
    key(editor, KeyEvent.VK_INSERT, 0, KeyEvent.CHAR_UNDEFINED); // back to insert mode for the tests after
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

  @Test
  public void autocompleteLeavesTheCaretAfterTheNameWithNoSelection() throws Exception {
    // Enter after the FILE value of line index 9 opens line index 10.
    caretAfter(9, "AB              FILE=/data/line1_flt.sgy,");
    key(editor, KeyEvent.VK_ENTER, 0, '\n');
    for (char c : "* HD".toCharArray())
      key(editor, c == ' ' ? KeyEvent.VK_SPACE : KeyEvent.VK_A, 0, c);
    // Ctrl+Space opens completion, and Enter then takes the offered HDRMT for the typed "HD".
    key(editor, KeyEvent.VK_SPACE, KeyEvent.CTRL_DOWN_MASK, ' ');
    assertTrue(onEdt(() -> editor.isAutoCompleteWindowVisible()));
    key(editor, KeyEvent.VK_ENTER, 0, '\n');
    key(editor, KeyEvent.VK_SPACE, 0, ' ');
    // The space lands right after the completed name, so the caret sat after it with nothing
    // selected.
    assertEquals("* HDRMT ", lineText(10));
  }

  private void caretAfter(int line, String text) throws Exception {
    // The caret column is the end of the first occurrence of text on that line.
    int shift = lineText(line).indexOf(text) + text.length();
    onEdt(() -> editor.getBuffer().movePosition(line, shift, true));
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

  /**
   * Searches nested groups depth-first and returns the first non-null value.
   */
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

  /**
   * Clicks on the event thread through doClick.
   */
  private static void click(Component root, String text) throws Exception {
    onEdt(() -> {
      button(root, text).doClick();
      return null;
    });
  }

  private static AbstractButton button(Component root, String text) {
    // Only showing buttons count, so a button with the same label that is not on screen is
    // skipped.
    for (AbstractButton b : findAll(root, AbstractButton.class))
      if (text.equals(b.getText()) && b.isShowing())
        return b;
    throw new AssertionError("no button " + text);
  }
}
