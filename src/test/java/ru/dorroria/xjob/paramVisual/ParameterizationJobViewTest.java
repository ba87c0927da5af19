/*
 * Drives the parameterization view of sample jobs through Swing and checks that each edit reaches
 * both the JobParameter and the GSL text in the job's buffer. Each test adds a job to the model
 * built in createModel. show builds the view, puts it in a frame and selects one module, and
 * component or findAll then find the VisualizerComponent bound to a parameter id. Dialogs are
 * opened by a click posted with invokeLater, after which the test waits for the dialog window; the
 * test thread therefore never sits inside the clicking task. closeWindows disposes every window
 * after each test.
 */
package ru.dorroria.xjob.paramVisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ru.dorroria.xjob.SwingTestSupport.button;
import static ru.dorroria.xjob.SwingTestSupport.disposeAllWindows;
import static ru.dorroria.xjob.SwingTestSupport.findAll;
import static ru.dorroria.xjob.SwingTestSupport.onEdt;
import static ru.dorroria.xjob.SwingTestSupport.showInFrame;
import static ru.dorroria.xjob.SwingTestSupport.waitForWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.main.Xjob;
import ru.dorroria.xjob.main.XjobModel;
import ru.telbeza.utils.Translator;

/**
 * The parameterization view of the sample jobs of examples/ with the level 2023 dictionary of gvr/: the component
 * of each parameter kind, editing a value and its validation, the occurrences editor of FILTR's
 * repeatable BAND group and the series dialog.
 */
public class ParameterizationJobViewTest {

  /**
   * Holds the edited copy of filter.gsl in libraryPickedFromTheListBecomesTheValue; JUnit gives
   * each test a fresh folder.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Built anew before each test; every job a test loads is added to it.
   */
  private XjobModel model;
  /**
   * Set by show to the last frame it opened; show searches only this frame for the VCModule it
   * returns.
   */
  private JFrame frame;

  @Before
  public void createModel() {
    // MouseEvent's class init takes the AWT lock: done here, before any window, it cannot deadlock with the toolkit
    MouseEvent.getMouseModifiersText(0);
    // A model per test, so the jobs and views of one test are not present in the next.
    model = XjobModel.create(null, "2023");
    // typing inserts (the Insert key toggles a mode shared by all fields)
    Xjob.getCaretManager().setOverwriting(false);
  }

  @After
  public void closeWindows() throws Exception {
    // componentKinds also calls this between modules, so each of its views is gone before the next
    // one is shown.
    disposeAllWindows();
  }

  @Test
  public void eachParameterKindGetsItsComponent() throws Exception {
    Job filter = model.addJobFromGSLFile(new File("examples/filter.gsl"));
    // Ids carry their module prefix, so the four modules merge into one map without clashing.
    Map<String, String> kinds = new TreeMap<>();
    kinds.putAll(componentKinds(filter, "SGYIN"));
    kinds.putAll(componentKinds(filter, "FILTR"));
    Job merge = model.addJobFromGSLFile(new File("examples/merge.gsl"));
    kinds.putAll(componentKinds(merge, "MERGE"));
    Job headers = model.addJobFromGSLFile(new File("examples/headers_if.gsl"));
    kinds.putAll(componentKinds(headers, "HDRMT"));

    // Each assertion ties a parameter id to the simple class name of the component shown for it.
    assertEquals("VCFile", kinds.get("SGYIN.FILE"));
    assertEquals("VCValue", kinds.get("SGYIN.NTR"));
    assertEquals("VCSeries", kinds.get("SGYIN.FFID"));
    assertEquals("VCDataBase", kinds.get("SGYIN.PROJ"));
    assertEquals("VCMenu", kinds.get("FILTR.PHASE"));
    assertEquals("VCRange", kinds.get("FILTR.F2"));
    assertEquals("VCCheckBox", kinds.get("FILTR.NORM"));
    assertEquals("VCText", kinds.get("FILTR.TITLE"));
    assertEquals("VCLibrary", kinds.get("FILTR.WIN"));
    assertEquals("VCComment", kinds.get("FILTR.ZPAD"));
    assertEquals("VCAuxBuffer", kinds.get("MERGE.AUX"));
    assertEquals("VCCallLoop", kinds.get("MERGE.CALL"));
    assertEquals("VCMainBuffer", kinds.get("MERGE.OUT"));
    assertEquals("VChooseAttribute", kinds.get("HDRMT.HDR"));
  }

  @Test
  public void typedValueGoesIntoJobAndUndoRestoresIt() throws Exception {
    Job job = model.addJobFromGSLFile(new File("examples/filter.gsl"));
    VCModule view = show(job, "FILTR");
    // F1 starts as "10." in filter.gsl, as the undo assertions below show.
    VCValue lowCut = (VCValue) component(view, "FILTR.F1");
    JobParameter f1 = (JobParameter) lowCut.getJobValue();

    onEdt(() -> {
      // Caret at the end and insertion of "5" (createModel switched overwrite off) turn "10." into
      // "10.5".
      lowCut.setCaretPosition(lowCut.getText().length());
      lowCut.replaceSelection("5");
      return null;
    });
    // The typed text must reach the parameter value and the GSL line in the buffer, which ends in
    // "F1=10.5,".
    assertEquals("10.5", f1.getValue());
    assertTrue(job.getBuffer().getText(), job.getBuffer().getText().contains("F1=10.5,"));

    onEdt(() -> {
      // Undo on the job must roll back all three: the parameter, the field text and the buffer.
      JobUndoManager.getInstance().undo(job);
      return null;
    });
    assertEquals("10.", f1.getValue());
    assertEquals("10.", lowCut.getText());
    assertTrue(job.getBuffer().getText().contains("F1=10.,"));
  }

  @Test
  public void valueOutOfRangeShowsTheViolation() throws Exception {
    Job job = model.addJobFromGSLFile(new File("examples/filter.gsl"));
    VCModule view = show(job, "FILTR");
    VCValue bandLow = (VCValue) component(view, "FILTR.LO");
    // There is no tooltip before the edit, so any tooltip seen afterwards comes from the
    // violation.
    assertNull(bandLow.getToolTipText());

    onEdt(() -> {
      // Inserting "9" at position 0 turns "10." into "910.", and the tooltip text must then
      // contain 250.
      bandLow.setCaretPosition(0);
      bandLow.replaceSelection("9");
      return null;
    });
    assertEquals("910.", bandLow.getText());
    assertNotNull("no violation shown on the field", bandLow.getToolTipText());
    assertTrue(bandLow.getToolTipText(), bandLow.getToolTipText().contains("250"));
    // While the violation stands, validating the whole module returns FALSE.
    assertEquals(Boolean.FALSE, onEdt(() -> view.checkParamsValidation(true)));
  }

  @Test
  public void libraryPickedFromTheListBecomesTheValue() throws Exception {
    // Copies filter.gsl with a second LIBRI FW entry (02) inserted before DLOOP, so the WIN combo
    // lists two libraries and index number-1 selects library number.
    String text = new String(Files.readAllBytes(new File("examples/filter.gsl").toPath()), StandardCharsets.UTF_8);
    File file = new File(tmp.getRoot(), "filter.gsl");
    Files.write(file.toPath(), text.replace("* DLOOP", "* LIBRI FW 02                 TAPER=20.,LEN=31,\n* DLOOP")
        .getBytes(StandardCharsets.UTF_8));
    Job job = model.addJobFromGSLFile(file);
    VCLibrary window = (VCLibrary) component(show(job, "FILTR"), "FILTR.WIN");
    JobParameter win = (JobParameter) window.getJobValue();

    // 2 is picked first and then 1, so the second pick also changes the value away from what the
    // first pick wrote.
    for (int number : new int[] {2, 1}) {
      onEdt(() -> {
        // The selection is made while the popup is open, as happens when an entry is picked from
        // the list.
        window.setPopupVisible(true);
        window.setSelectedIndex(number - 1);
        return null;
      });
      assertEquals(String.valueOf(number), win.getValue());
      assertTrue(job.getBuffer().getText(), job.getBuffer().getText().contains("WIN=" + number + ","));
    }
  }

  @Test
  public void occurrenceInsertedInTheEditorGoesIntoTheJob() throws Exception {
    Job job = model.addJobFromGSLFile(new File("examples/filter.gsl"));
    VCModule view = show(job, "FILTR");
    JobGroup band = band(job);
    // Kept so the test can check that the existing occurrence moved to index 1, which means the
    // new one went in front of it.
    JobOccurence firstBand = band.getOccurences().get(0);

    AbstractButton edit = button(view, Translator.translateJobEditor("EDIT_ABBR"));
    // The click is posted rather than run through onEdt, so this thread is free to wait for the
    // dialog to appear.
    SwingUtilities.invokeLater(edit::doClick);
    Window dialog = waitForWindow(OccurencesEditorDialog.class);
    // The count is read once the dialog is open, so it includes every occurrence that existed
    // before the insert.
    int before = band.getOccurences().size();
    onEdt(() -> {
      button(dialog, Translator.translateJobEditor("INSERT_VERB")).doClick();
      // The dialog can contain other tables, so the one backed by VisualisersTableModel is chosen.
      JTable table = findAll(dialog, JTable.class).stream()
          .filter(t -> t.getModel() instanceof VisualisersTableModel).findFirst().get();
      // Cell (0,0) holds the visualizer of the inserted occurrence's first parameter, LO, and 70.
      // is typed into it.
      VisualisersTableModel.CellVisualizer cell = (VisualisersTableModel.CellVisualizer) table.getValueAt(0, 0);
      ((VCValue) cell.vc).replaceSelection("70.");
      button(dialog, Translator.translateJobEditor("CLOSE")).doClick();
      return null;
    });

    // Exactly one occurrence is added, the new one is first with LO=70., and the old one,
    // unchanged at LO=10., follows it in the buffer.
    assertEquals(before + 1, band.getOccurences().size());
    assertEquals("70.", ((JobParameter) band.getOccurences().get(0).getChildren().get(0)).getValue());
    assertSame(firstBand, band.getOccurences().get(1));
    assertTrue(job.getBuffer().getText(), job.getBuffer().getText().contains("BANDS(LO=70.,LO=10.,"));
  }

  @Test
  public void occurrenceInsertedFromThePopupIsTheOneEdited() throws Exception {
    Job job = model.addJobFromGSLFile(new File("examples/filter.gsl"));
    VCModule view = show(job, "FILTR");
    JobGroup band = band(job);
    JobOccurence firstBand = band.getOccurences().get(0);
    // The group component is found by identity with the BAND group object, not by id.
    VCGroup group = onEdt(() -> findAll(view, VCGroup.class).stream()
        .filter(g -> g.getJobValue() == band).findFirst().get());
    // This field is found before the insert; the test expects it to edit the occurrence that is
    // first after the insert, which is the inserted one.
    VCValue bandLow = (VCValue) component(view, "FILTR.LO");

    onEdt(() -> {
      // A right-button click flagged as a popup trigger at (5,5) opens the group's context menu.
      group.dispatchEvent(new MouseEvent(group, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1,
          true, MouseEvent.BUTTON3));
      return null;
    });
    // A separate EDT task, so the menu opened by the previous event is in place before its items
    // are searched for in the layered pane, where a lightweight popup is placed.
    onEdt(() -> {
      for (JMenuItem item : findAll(SwingUtilities.getRootPane(group).getLayeredPane(), JMenuItem.class))
        if (item.getText().equals(Translator.translateJobEditor("INSERT")))
          item.doClick();
      // selectAll makes 70. replace the whole text instead of being inserted into it.
      bandLow.selectAll();
      bandLow.replaceSelection("70.");
      return null;
    });

    assertSame(firstBand, band.getOccurences().get(1));
    assertEquals("70.", ((JobParameter) band.getOccurences().get(0).getChildren().get(0)).getValue());
    assertTrue(job.getBuffer().getText(), job.getBuffer().getText().contains("BANDS(LO=70.,LO=10.,"));
  }

  @Test
  public void seriesBuiltInTheDialogIsWrittenToTheParameter() throws Exception {
    Job job = model.addJobFromGSLFile(new File("examples/filter.gsl"));
    VCModule view = show(job, "SGYIN");
    VCSeries records = (VCSeries) component(view, "SGYIN.FFID");
    JobParameter ffid = (JobParameter) records.getJobValue();
    // The starting value: from 1 to 100.
    assertEquals("1/100", ffid.getValue());

    SwingUtilities.invokeLater(records::doClick);
    Window dialog = waitForWindow(SeriesDialog.class);
    onEdt(() -> {
      button(dialog, Translator.translateJobEditor("ORDERED_VALUES") + ":").doClick();
      fieldAfter(dialog, Translator.translateJobEditor("FROM")).setText("10");
      fieldAfter(dialog, Translator.translateJobEditor("TO")).setText("50");
      fieldAfter(dialog, Translator.translateJobEditor("STEP")).setText("2");
      button(dialog, Translator.translateJobEditor("OK")).doClick();
      return null;
    });

    // The result must appear in the parameter, the button text and the GSL line.
    assertEquals("10/50,I2", ffid.getValue());
    assertEquals("10/50,I2", records.getText());
    assertTrue(job.getBuffer().getText(), job.getBuffer().getText().contains("FFID=10/50,I2,"));
  }

  @Test
  public void substitutionTypedIntoTheSeriesDialogIsWrittenToTheParameter() throws Exception {
    Job job = model.addJobFromGSLFile(new File("examples/filter.gsl"));
    VCSeries records = (VCSeries) component(show(job, "SGYIN"), "SGYIN.FFID");
    JobParameter ffid = (JobParameter) records.getJobValue();

    SwingUtilities.invokeLater(records::doClick);
    Window dialog = waitForWindow(SeriesDialog.class);
    onEdt(() -> {
      // Only STEP and FROM are changed, so TO keeps 100 from "1/100" and the result is
      // "#FIRST#/100,I2".
      fieldAfter(dialog, Translator.translateJobEditor("STEP")).setText("2");
      JTextField from = fieldAfter(dialog, Translator.translateJobEditor("FROM"));
      from.selectAll();
      // Sent one character at a time, as typing would be: the first character replaces the
      // selected "1" and the rest are inserted after it.
      for (char c : "#FIRST#".toCharArray())
        from.replaceSelection(String.valueOf(c));
      button(dialog, Translator.translateJobEditor("OK")).doClick();
      return null;
    });

    assertEquals("#FIRST#/100,I2", ffid.getValue());
  }

  // --- helpers

  /** Builds the parameterization view as JobViewsPanel does, shows it and selects the module. */
  private VCModule show(Job job, String moduleName) throws Exception {
    onEdt(() -> {
      // The undo manager is locked under this test object only while the view is built and is
      // unlocked before any edit, because the undo test needs the later typing recorded.
      JobUndoManager.getInstance().lock(this);
      job.getManager().setLock(false);
      Component view = model.findPlugin(ParameterizationJobViewFactory.class).createJobView(job);
      JobUndoManager.getInstance().unlock(this);
      frame = showInFrame(view, 900, 800);
      return null;
    });
    onEdt(() -> {
      // Runs in a second EDT task, after the frame from the first one is showing.
      job.setSelectedModules(List.of(module(job, moduleName)));
      return null;
    });
    // Takes the first VCModule in the frame, the one for the module just selected.
    return onEdt(() -> findAll(frame, VCModule.class).get(0));
  }

  private Map<String, String> componentKinds(Job job, String moduleName) throws Exception {
    VCModule view = show(job, moduleName);
    Map<String, String> kinds = new TreeMap<>();
    onEdt(() -> {
      // Only components bound to a JobParameter are counted, so group components are left out.
      for (VisualizerComponent vc : findAll(view, VisualizerComponent.class))
        if (vc.getJobValue() instanceof JobParameter)
          kinds.put(vc.getJobValue().getDtObject().getId(), vc.getClass().getSimpleName());
      return null;
    });
    // Disposes this module's frame before returning, so repeated calls do not leave windows open.
    closeWindows();
    return kinds;
  }

  private static JobModule module(Job job, String name) {
    // Searches only the last loop of the job.
    for (JobModule m : job.getLoops().get(job.getLoops().size() - 1).getModules())
      if (m.getName().equals(name))
        return m;
    throw new AssertionError("no module " + name);
  }

  /** The repeatable BAND group inside FILTR's BANDS group. */
  private static JobGroup band(Job job) {
    for (JobGroup g : module(job, "FILTR").getGroups())
      if (g.getDtObject().getId().equals("FILTR.BANDS"))
        return (JobGroup) g.getOccurences().get(0).getChildren().get(0);
    throw new AssertionError("no BANDS group");
  }

  private static Component component(VCModule view, String parameterId) throws Exception {
    return onEdt(() -> {
      // Returns the first match in findAll order, skips components with no job value and fails the
      // test if nothing matches.
      for (VisualizerComponent vc : findAll(view, VisualizerComponent.class))
        if (vc.getJobValue() != null && vc.getJobValue().getDtObject().getId().equals(parameterId))
          return (Component) vc;
      throw new AssertionError("no component for " + parameterId);
    });
  }

  /** The text field laid out right after the label with the given text. */
  private static JTextField fieldAfter(Container root, String label) {
    for (JLabel l : findAll(root, JLabel.class)) {
      if (!label.equals(l.getText()))
        continue;
      Container parent = l.getParent();
      // The bound stops one short of the end so that i + 1 is always a valid index; a label in the
      // last position is skipped and the search goes on to the next label.
      for (int i = 0; i < parent.getComponentCount() - 1; i++)
        if (parent.getComponent(i) == l)
          return (JTextField) parent.getComponent(i + 1);
    }
    throw new AssertionError("no field " + label);
  }
}
