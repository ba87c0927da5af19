package ru.dorroria.xjob.visualizers.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static ru.dorroria.xjob.SwingTestSupport.find;
import static ru.dorroria.xjob.SwingTestSupport.key;
import static ru.dorroria.xjob.SwingTestSupport.onEdt;
import static ru.dorroria.xjob.SwingTestSupport.waitFor;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;

import ru.dorroria.xjob.XjobTestApplication;
import ru.dorroria.xjob.gui.RepairFacilityDialog;
import ru.dorroria.xjob.gui.XjobMainFrame;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.main.Xjob;
import ru.dorroria.xjob.main.XjobModel;

/**
 * The repair facility in the started editor: F2 on lines selected in the GSL editor opens
 * RepairFacilityDialog, whose own editor re-parses those lines as a job of their own; the repaired
 * lines copied from it and pasted over the selection change the job.
 */
public class RepairFacilityTest {

  /** A user.home of its own, so that no saved user settings (e.g. auto-parse off) change the start. */
  @Rule
  public final XjobTestApplication application = new XjobTestApplication("repair");

  @Test
  public void f2ReparsesTheSelectedLinesAndTheRepairedTextGoesBack() throws Exception {
    XjobModel model = application.start(new File("examples/filter.gsl").getAbsolutePath()).getXjobModel();
    Job job = model.getCurrentJob();
    Editor editor = onEdt(() -> {
      XjobMainFrame frame = (XjobMainFrame) Xjob.getXjobContext().getContainer();
      String name = model.findPlugin(TextViewFactory.class).getName();
      return find(frame.getPluginsView(job).getJobViewComponent(name), Editor.class);
    });
    assertNotNull("no GSL editor", editor);

    // select the loop, lines 3 (DLOOP) to 10 (ENDLP), and press F2
    onEdt(() -> editor.getBuffer().movePosition(3, 0, true));
    for (int i = 0; i < 8; i++)
      key(editor, KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK, KeyEvent.CHAR_UNDEFINED);
    key(editor, KeyEvent.VK_F2, 0, KeyEvent.CHAR_UNDEFINED);

    RepairFacilityDialog dialog = Xjob.getRepairFacilityDialog();
    assertTrue(onEdt(dialog::isShowing));
    Editor repair = onEdt(() -> find(dialog.getContentPane(), Editor.class));
    String loop = onEdt(() -> editor.getBuffer().getSelectionStringBuffer().toString());
    assertEquals(loop, onEdt(repair::getText));
    Job scratch = onEdt(repair::getJob);
    assertNotSame(job, scratch);
    assertEquals("FILTR", scratch.getLoops().get(0).getModules().get(1).getName());

    // repair: F1=10. -> F1=12. in the dialog's editor; only its own job changes
    int shift = onEdt(() -> repair.getBuffer().getLine(3).getText().indexOf("F1=") + 3);
    onEdt(() -> repair.getBuffer().movePosition(3, shift, true));
    key(repair, KeyEvent.VK_DELETE, 0, '\u007f');
    key(repair, KeyEvent.VK_DELETE, 0, '\u007f');
    key(repair, KeyEvent.VK_1, 0, '1');
    key(repair, KeyEvent.VK_2, 0, '2');
    waitFor(() -> "12.".equals(f1(repair.getJob())));
    assertEquals("10.", onEdt(() -> f1(job)));

    // copy all of the repaired lines, paste them over the selection
    onEdt(() -> repair.getBuffer().movePosition(0, 0, true));
    for (int i = 0; i < 8; i++)
      key(repair, KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK, KeyEvent.CHAR_UNDEFINED);
    key(repair, KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK, '\u0003');
    key(editor, KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK, '\u0016');
    waitFor(() -> "12.".equals(f1(job)));
  }

  /** F1 of the FILTR module, as the parser put it into the job. */
  private static String f1(Job job) {
    for (JobModule m : job.getLoops().get(0).getModules())
      if (m.getName().equals("FILTR"))
        for (JobValue v : m.getGroups().get(0).getOccurences().get(0).getChildren())
          if (v instanceof JobParameter && v.getDtObject().getId().equals("FILTR.F1"))
            return ((JobParameter) v).getValue();
    return null;
  }
}
