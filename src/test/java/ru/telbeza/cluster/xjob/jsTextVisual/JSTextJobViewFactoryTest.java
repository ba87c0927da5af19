/*
 * Loads examples/filter.gsl into a fresh model, builds its GSL text view through the factory and
 * drives it on the Swing event thread. The tests move the caret, send keystrokes or use the
 * find-and-replace dialog, then check both the job's parameter objects and its GSL buffer. Every
 * caret move and keystroke is followed by settle(), so that work the editor queued has run before
 * the next step. The two find helpers walk a module's groups and their nested groups to reach a
 * parameter by the end of its id.
 */
package ru.telbeza.cluster.xjob.jsTextVisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.dorroria.xjob.SwingTestSupport.showInFrame;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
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
import ru.dorroria.xjob.main.XjobModel;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSEditor;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;
import ru.telbeza.utils.Translator;

/**
 * The UI editor of examples/filter.gsl, built by its factory. Opening FILTR and typing at
 * the end of the value of its low cut changes the parameter of the job and the GSL text.
 */
public class JSTextJobViewFactoryTest {

  /**
   * Set by whichever test shows a view; disposed after each test so frames do not pile up.
   */
  private JFrame frame;

  @After
  public void dispose() throws Exception {
    // Null when a test fails before its view is shown.
    SwingUtilities.invokeAndWait(() -> { if (frame != null) frame.dispose(); });
  }

  @Test
  public void typingAValueChangesTheJob() throws Exception {
    XjobModel model = XjobModel.create(null, "2023");
    Job job = model.addJobFromFile("examples/filter.gsl");
    assertNotNull(job);
    JobModule filtr = null;
    // Scans every loop; if several modules are named FILTR, the last one wins.
    for (JobLoop loop : job.getLoops())
      for (JobModule m : loop.getModules())
        if (m.getName().equals("FILTR")) filtr = m;
    JobParameter lowCut = find(filtr, "F1");
    // This baseline matters: one '5' typed at the end of "10." must give "10.5".
    assertEquals("10.", lowCut.getValue());

    JTextComponent text = show(model, job);
    caretAt(text, "FILTR", false);
    key(text, KeyEvent.VK_SPACE, ' ');                   // opens the module
    // The label is built from the parameter's descriptor name, so the search follows whatever name
    // the view shows; end=true puts the caret just after "10.".
    caretAt(text, lowCut.getDtParameter().getName() + "=10.", true);
    key(text, KeyEvent.VK_5, '5');
    key(text, KeyEvent.VK_TAB, '\t');                    // commits the value

    // Traced: "10." plus the typed '5' gives "10.5" in the parameter, and the same value written
    // into the GSL line as "F1=10.5,".
    assertEquals("10.5", lowCut.getValue());
    assertTrue(job.getBuffer().getText(), job.getBuffer().getText().contains("F1=10.5,"));
  }

  @Test
  public void replaceAllReplacesEachMatchOnceWhenTheNewTextHoldsIt() throws Exception {
    XjobModel model = XjobModel.create(null, "2023");
    Job job = model.addJobFromFile("examples/filter.gsl");
    SwingUtilities.invokeAndWait(() -> {
      Component view = model.findPlugin(JSTextJobViewFactory.class).createJobView(job);
      frame = showInFrame(view, 900, 700);
      ((JSTextJobDocument) ((JSEditor) view).getTextEditor().getDocument()).showFindReplaceDialogue(true);
    });
    FindAndReplace dialog = (FindAndReplace) SwingTestSupport.waitForWindow(FindAndReplace.class);
    SwingUtilities.invokeAndWait(() -> {
      // The first field is the search text and the second the replacement. "12" contains "1", so a
      // replace-all that searched its own output again would turn a single "1" into "122…".
      List<JTextField> fields = SwingTestSupport.findAll(dialog, JTextField.class);
      fields.get(0).setText("1");
      fields.get(1).setText("12");
      // Fires the search field's action listeners, as Enter in the field would.
      fields.get(0).postActionEvent();
      for (AbstractButton b : SwingTestSupport.findAll(dialog, AbstractButton.class))
        if (Translator.translateJobEditor("REPLACE_ALL").equals(b.getText())) b.doClick();
    });
    // 50 rounds of settle() give the queued replacements up to 150 passes of the event thread.
    for (int i = 0; i < 50; i++) settle();               // one replacement per event

    // Each "1" must appear exactly once as "12", both in the first proc's value and in the GSL
    // text checked below.
    assertEquals("B12", job.getProcs().get(0).getValue());
    assertTrue(job.getBuffer().getText(), job.getBuffer().getText().contains("band-pass 120-60 Hz, taper window 12 of"));
  }

  /** Backspace in a menu value leaves no part-name in the job: the menu keeps its choice, FILTR its GSL line */
  @Test
  public void backspaceInAMenuValueKeepsItsChoice() throws Exception {
    XjobModel model = XjobModel.create(null, "2023");
    Job job = model.addJobFromFile("examples/filter.gsl");
    JobParameter phase = null;
    for (JobLoop loop : job.getLoops())
      for (JobModule m : loop.getModules())
        if (m.getName().equals("FILTR")) phase = find(m, "PHASE");

    JTextComponent text = show(model, job);
    caretAt(text, "FILTR", false);
    key(text, KeyEvent.VK_SPACE, ' ');                   // opens the module
    // Backspace after "Zero phase" leaves "Zero phas", which is not one of the menu's choices.
    caretAt(text, "=Zero phase", true);
    key(text, KeyEvent.VK_BACK_SPACE, '\b');
    key(text, KeyEvent.VK_TAB, '\t');                    // commits the value

    assertEquals("FILTR.PHASE.ZERO", phase.getValue());
    assertTrue(job.getBuffer().getText(), job.getBuffer().getText().contains("PHASE=ZP,"));
  }

  /** Shows the UI editor of the job in a frame and returns its text pane. */
  private JTextComponent show(XjobModel model, Job job) throws Exception {
    // A one-element array carries the pane out of the lambda, which may only capture effectively
    // final locals.
    JTextComponent[] pane = new JTextComponent[1];
    SwingUtilities.invokeAndWait(() -> {
      Component view = model.findPlugin(JSTextJobViewFactory.class).createJobView(job);
      frame = showInFrame(view, 900, 700);
      pane[0] = ((JSEditor) view).getTextEditor();
    });
    return pane[0];
  }

  /**
   * Groups are searched in order, and the first hit is returned; null means no group holds the id.
   */
  private static JobParameter find(JobModule module, String id) {
    for (JobGroup group : module.getGroups()) {
      JobParameter p = find(group, id);
      if (p != null) return p;
    }
    return null;
  }

  private static JobParameter find(JobGroup group, String id) {
    for (JobOccurence occ : group.getOccurences())
      for (JobValue v : occ.getChildren()) {
        // Matching on "." + id means "F1" finds an id ending in ".F1" but not one ending in
        // ".XF1".
        if (v instanceof JobParameter && ((JobParameter) v).getDtParameter().getId().endsWith("." + id)) return (JobParameter) v;
        // A hit inside a nested group is searched for a second time to return it; both calls give
        // the same parameter.
        if (v instanceof JobGroup && find((JobGroup) v, id) != null) return find((JobGroup) v, id);
      }
    return null;
  }

  /** Puts the caret at the start or the end of the first occurrence of the text, as a click there would */
  private static void caretAt(JTextComponent text, String s, boolean end) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      // Carriage returns are dropped so that indexes count a line end as one character, as
      // document offsets do.
      String all = text.getText().replace("\r", "");
      int i = all.indexOf(s);
      assertTrue(s + " not shown in:\n" + all, i >= 0);
      text.setCaretPosition(end ? i + s.length() : i);
    });
    // Lets the caret listeners run before the next key arrives.
    settle();
  }

  private static void key(JTextComponent text, int code, char c) throws Exception {
    SwingTestSupport.key(text, code, 0, c);
    settle();
  }

  /** Lets the editor run what it queued on the event thread */
  private static void settle() throws Exception {
    // Three empty round trips run work that was queued, and work that queued work itself queued,
    // up to three levels deep.
    for (int i = 0; i < 3; i++)
      SwingUtilities.invokeAndWait(() -> { });
  }
}
