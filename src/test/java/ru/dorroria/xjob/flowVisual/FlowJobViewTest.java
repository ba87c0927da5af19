/*
 * Drives the flow editor end to end. Most tests write GSL text to a temporary file, load it into a
 * shared XjobModel built once for level 2023, show a FlowJobView in a frame of their own, and act
 * through the view's controllers or through mouse events sent to its layout view. They then check
 * both the job's object model and the GSL text regenerated in the job buffer. All Swing work runs
 * on the event thread through onEdt, and assertions follow only once that call has returned. The
 * frame field carries the window from show to the @After method that disposes it.
 */
package ru.dorroria.xjob.flowVisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ru.dorroria.xjob.SwingTestSupport.find;
import static ru.dorroria.xjob.SwingTestSupport.onEdt;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.dorroria.xjob.XjobTestApplication;
import ru.dorroria.xjob.gui.XjobMainFrame;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobIfthnModule;
import ru.dorroria.xjob.job.JobLibrary;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobREADInstruction;
import ru.dorroria.xjob.job.JobViewFactory;
import ru.dorroria.xjob.job.reconstruction.FlowOperations;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.paramVisual.VCModule;
import ru.dorroria.xjob.visualizers.text.TextViewFactory;

/**
 * The flow editor of a job read with the level 2023 dictionary of gvr/: adding a module dragged from the
 * dictionary, connecting buffers with the mouse, instructions added in the out-of-loop panel,
 * the PROCS field, the "Check" button and a module selected with a click for the parameterization
 * view.
 */
public class FlowJobViewTest {

  /** SGYIN writes AA; FILTR reads BB, which no module writes. */
  private static final String TWO_MODULES = String.join("\n",
      "** LEVEL 2023",
      "* DLOOP            1",
      "* SGYIN               AA      FILE=/data/line1.sgy,",
      "* FILTR  L    BB      BC      F1=5.,F2=80.,",
      "* ENDLP",
      "* PROCS                       B1", "");

  /**
   * Gives each test a fresh directory; newFile fails on a name that already exists, so each test
   * creates job.gsl (and fw.txt) at most once.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Only the test that starts the whole editor on an example job uses this rule's start.
   */
  @Rule
  public final XjobTestApplication application = new XjobTestApplication("flowjobview");

  /**
   * Built once for the class in createModel; every job a test opens is added to this same model.
   */
  private static XjobModel model;
  /**
   * Set by show; JUnit makes a new instance for each test, so it stays null in tests that never
   * call show.
   */
  private JFrame frame;

  /**
   * Runs once before all tests, so the model and the AWT class initialization come ahead of any
   * window.
   */
  @BeforeClass
  public static void createModel() {
    // MouseEvent's class init takes the AWT lock: done here, before any window, it cannot deadlock with the toolkit
    MouseEvent.getMouseModifiersText(0);
    // The level argument matches the "** LEVEL 2023" header of every job text here.
    model = XjobModel.create(null, "2023");
  }

  @After
  public void closeFrame() throws Exception {
    // Disposes on the event thread; the null check covers tests that never showed a frame.
    onEdt(() -> {
      if (frame != null)
        frame.dispose();
      return null;
    });
  }

  @Test
  public void moduleDroppedFromDictionaryGoesIntoJobAndGsl() throws Exception {
    Job job = open(String.join("\n", "** LEVEL 2023", "* DLOOP            1",
        "* SGYIN               AA      FILE=/data/line1.sgy,", "* ENDLP", "* PROCS                       B1", ""));
    FlowJobView view = show(job);
    // The loop's only module, whose output buffer AA is the drop target.
    JobModule sgyin = job.getLoops().get(0).getModules().get(0);
    onEdt(() -> {
      FlowViewController controller = controller(view);
      FlowLayoutView layout = view.getLayoutView();
      // The cursor data's inputDX/inputDY give where the dragged module's input point sits
      // relative to the cursor position.
      ModuleCursorData cursor = new ModuleCursorData(ModuleCursorData.MODULE_CURSOR);
      // the dragged module's input point on SGYIN's output
      Point drop = layout.getBufferPoint(sgyin.getOutput());
      // Shifts the drop point back by the cursor's input offset, so the point plus that offset
      // lands on SGYIN's output; for a buffer point (200,120) and an offset of (10,30), the drop
      // is (190,90).
      drop.translate(-cursor.inputDX, -cursor.inputDY);
      // Calling startDragging and completeDragging at the same point stands in for a mouse drag
      // from the dictionary, with no mouse events.
      controller.startDragging(job.getDict().getModule("SGYOU"), cursor, drop);
      controller.completeDragging(drop);
      return null;
    });

    List<JobModule> modules = job.getLoops().get(0).getModules();
    // SGYOU is appended after SGYIN in the loop.
    assertEquals(2, modules.size());
    JobModule sgyou = modules.get(1);
    assertEquals("SGYOU", sgyou.getName());
    // The drop on SGYIN's output links the new module's input to it.
    assertTrue(sgyou.getInput().getOppositeBuffers().contains(sgyin.getOutput()));
    // The regenerated text has SGYOU reading AA, SGYIN's output name; the text is the failure
    // message.
    assertTrue(job.getBuffer().getText(), job.getBuffer().getText().contains("* SGYOU       AA"));
  }

  @Test
  public void clickingOutputThenInputConnectsTheBuffers() throws Exception {
    Job job = open(TWO_MODULES);
    FlowJobView view = show(job);
    JobModule sgyin = job.getLoops().get(0).getModules().get(0);
    JobModule filtr = job.getLoops().get(0).getModules().get(1);
    // Precondition: BB is written by no module, so FILTR's input starts unlinked.
    assertTrue(filtr.getInput().getOppositeBuffers().isEmpty());

    onEdt(() -> {
      FlowLayoutView layout = view.getLayoutView();
      // The first click picks SGYIN's output; the second, on FILTR's input, makes the link.
      click(layout, layout.getBufferPoint(sgyin.getOutput()));
      click(layout, layout.getBufferPoint(filtr.getInput()));
      return null;
    });

    // FILTR's input then has exactly one source, SGYIN's output.
    assertEquals(List.of(sgyin.getOutput()), filtr.getInput().getOppositeBuffers());
    // FILTR's input name in the text changes from BB to AA.
    assertTrue(job.getBuffer().getText(), job.getBuffer().getText().contains("* FILTR  L    AA"));
  }

  @Test
  public void ifCopiedWithoutTheModulesOfItsBranchesIsJoinedToItsEndif() throws Exception {
    Job job = open(String.join("\n", "** LEVEL 2023", "* DLOOP            1",
        "* SGYIN               AA      FILE=/data/line2.sgy,",
        "* IFTHN       AA      AA      COND=FFID.GT.100,",
        "* HDRMT  S    AA      AB      HDR=CDP,VAL=1.,",
        "* HDRMT  S    AB      AC      HDR=CDP,VAL=2.,",
        "* ELSE",
        "* HDRMT  C    AA      AB      FROM=CHAN,TO=CDP,",
        "* HDRMT  C    AB      AC      FROM=CHAN,TO=CDP,",
        "* ENDIF       AC      AC",
        "* SGYOU       AC              FILE=/data/out.sgy,",
        "* ENDLP", "* PROCS                       B1", ""));
    // Index 1 is the IFTHN, right after SGYIN.
    JobModule ifthn = job.getLoops().get(0).getModules().get(1);
    // the popup's Copy on the IF under the mouse
    JobIfthnModule copy = (JobIfthnModule) FlowOperations.duplicateModules(new ArrayList<>(List.of(ifthn))).get(0);

    // The copy gets an ENDIF of its own.
    JobModule endif = copy.getEndifModule();
    // With no branch modules copied, the IF's output feeds its ENDIF's input directly, and its
    // pseudo buffer feeds the ENDIF's first auxiliary buffer.
    assertEquals(List.of(endif.getInput()), copy.getOutput().getOppositeBuffers());
    assertEquals(List.of(endif.getAuxiliaryBuffers().get(0)), copy.getPseudoBuffer().getOppositeBuffers());
  }

  @Test
  public void moduleOfAnInnerIfMovedAwayWithoutItStaysInTheOuterIf() throws Exception {
    Job job = open(String.join("\n", "** LEVEL 2023", "* DLOOP            1",
        "* SGYIN               AA      FILE=/data/line2.sgy,",
        "* IFTHN       AA      AA      COND=FFID.GT.100,",
        "* HDRMT  S    AA      AB      HDR=CDP,VAL=1.,",
        "* IFTHN       AB      AB      COND=FFID.GT.200,",
        "* HDRMT  S    AB      AC      HDR=CDP,VAL=2.,",
        "* ENDIF       AC      AC",
        "* ENDIF       AC      AC",
        "* SGYOU       AC              FILE=/data/out.sgy,",
        "* ENDLP", "* PROCS                       B1", ""));
    // Index 1 is the outer IFTHN and index 3 the inner one; the first HDRMT sits between them.
    JobIfthnModule outer = (JobIfthnModule) job.getLoops().get(0).getModules().get(1);
    JobIfthnModule inner = (JobIfthnModule) job.getLoops().get(0).getModules().get(3);
    // The HDRMT inside the inner IF, which is not part of the moved list.
    JobModule kept = inner.getIfModules().get(0);
    // the inner IF alone dragged aside
    assertTrue(FlowOperations.cutAndInsertModules(inner, new ArrayList<>(List.of(inner)), null, false,
        inner.getX() + 3, inner.getY(), false));

    // After the move, the left-behind module has the outer IF as its IF parent and is listed among
    // its modules.
    assertSame(outer, kept.getIfthnParent());
    assertTrue(outer.getIfModules().contains(kept));
  }

  @Test
  public void libraryLoadedFromATextFileGoesIntoJobAndGsl() throws Exception {
    Job job = open(TWO_MODULES);
    FlowJobView view = show(job, TextViewFactory.class); // the GSL editor parses the text of the library
    File lib = tmp.newFile("fw.txt");
    // A one-line library file of type FW, number 01.
    Files.write(lib.toPath(), "* LIBRI FW 01                 TAPER=10.,LEN=51,\n".getBytes(StandardCharsets.UTF_8));
    outloopAction(view, OutloopViewController.ActionType.AddLoadedLibrary, lib);
    // Polls the job on the event thread for up to 100 × 50 ms, or 5 s, because the instruction may
    // be added after outloopAction returns.
    for (int i = 0; i < 100 && onEdt(() -> job.getInstructions().isEmpty()); i++)
      Thread.sleep(50);

    assertEquals(1, job.getInstructions().size());
    JobLibrary libri = (JobLibrary) job.getInstructions().get(0);
    assertEquals("FW", libri.getType());
    // The "01" of the card is read as the number 1.
    assertEquals(1, libri.getNumber());
    assertTrue(job.getBuffer().getText(), job.getBuffer().getText().contains("* LIBRI FW 01"));
  }

  @Test
  public void libraryLoadedIntoAJobOfTwoLoopsGoesAmongTheInstructions() throws Exception {
    // This job already holds library FW 01 ahead of its two loops.
    Job job = open(String.join("\n", "** LEVEL 2023",
        "* LIBRI FW 01                 TAPER=10.,LEN=51,",
        "* DLOOP            1",
        "* SGYIN               AX      FILE=/data/noise.sgy,",
        "* ENDLP",
        "* DLOOP            2",
        "* SGYIN               AA      FILE=/data/line3.sgy,",
        "* FILTR  B    AA      AB      F1=10.,F2=60.,WIN=2,",
        "* ENDLP",
        "* PROCS                       B1+B2", ""));
    FlowJobView view = show(job, TextViewFactory.class);
    File lib = tmp.newFile("fw.txt");
    Files.write(lib.toPath(), "* LIBRI FW 02                 TAPER=20.,LEN=31,\n".getBytes(StandardCharsets.UTF_8));
    outloopAction(view, OutloopViewController.ActionType.AddLoadedLibrary, lib);
    // Waits for a second instruction, since the first is already there.
    for (int i = 0; i < 100 && onEdt(() -> job.getInstructions().size()) < 2; i++)
      Thread.sleep(50);

    // The loaded library is appended after the existing one.
    assertEquals(2, ((JobLibrary) job.getInstructions().get(1)).getNumber());
    List<JobModule> modules = job.getLoops().get(1).getModules();
    assertEquals(2, modules.size());
    assertNull(onEdt(() -> modules.get(1).getViolation())); // FILTR's WIN=2 names the library
    // The new LIBRI card is written right after the existing library and before the first DLOOP.
    assertTrue(job.getBuffer().getText(), job.getBuffer().getText().contains(
        "TAPER=10.,LEN=51,\n* LIBRI FW 02                 TAPER=20.,LEN=31,\n* DLOOP            1\n"));
  }

  @Test
  public void readLinkedToAFileGoesIntoJobAndGsl() throws Exception {
    Job job = open(TWO_MODULES);
    FlowJobView view = show(job);
    File read = tmp.newFile("cards.txt");
    // An empty file is enough, since the READ instruction only records the path.
    outloopAction(view, OutloopViewController.ActionType.AddRead, read);

    // No polling here, unlike the library tests; outloopAction has already flushed the event
    // queue.
    assertEquals(1, job.getInstructions().size());
    assertEquals(read.getPath(), ((JobREADInstruction) job.getInstructions().get(0)).getPath());
    assertTrue(job.getBuffer().getText(), job.getBuffer().getText().contains("*READ " + read.getPath() + "\n"));
  }

  @Test
  public void procsTypedInTheFieldIsWrittenAndUndone() throws Exception {
    Job job = open(TWO_MODULES);
    FlowJobView view = show(job);
    onEdt(() -> {
      // setText plus postActionEvent stands in for typing the value and pressing Enter.
      view.procsEditor.setText("2B1");
      view.procsEditor.postActionEvent();
      return null;
    });
    assertEquals("2B1", job.getProcs().get(0).getValue());
    assertTrue(job.getBuffer().getText().contains("* PROCS                       2B1"));

    onEdt(() -> {
      // Undo on the job reverts the field as well as the model.
      JobUndoManager.getInstance().undo(job);
      return null;
    });
    assertEquals("B1", view.procsEditor.getText());
    // The trailing newline makes sure the line ends at B1 and not at a longer value.
    assertTrue(job.getBuffer().getText().contains("* PROCS                       B1\n"));
  }

  @Test
  public void procsSyntaxErrorIsShownInTheField() throws Exception {
    Job job = open(TWO_MODULES);
    FlowJobView view = show(job);
    onEdt(() -> {
      // A trailing plus with no operand after it.
      view.procsEditor.setText("B1+");
      view.procsEditor.postActionEvent();
      return null;
    });
    // The message doubles as the failure text.
    assertTrue(view.procsEditor.getValidationMessage(), !view.procsEditor.getValidationMessage().isEmpty());
    // Exactly one highlight marks the faulty part.
    assertEquals(1, view.procsEditor.getHighlighter().getHighlights().length);
  }

  @Test
  public void checkMarksTheInputThatNoModuleFeeds() throws Exception {
    Job job = open(TWO_MODULES);
    FlowJobView view = show(job);
    JobModule filtr = job.getLoops().get(0).getModules().get(1);
    onEdt(() -> {
      // doClick runs the Check action on the event thread.
      view.bCheckJob.doClick();
      return null;
    });
    Map<?, ?> marks = violationIcons(view.getLayoutView());
    // Only FILTR's unfed BB input is marked; SGYIN's output, which no module reads, gets no mark.
    assertEquals(1, marks.size());
    assertSame(filtr.getInput(), marks.keySet().iterator().next());
  }

  @Test
  public void clickOnAModuleNoPatchCarriesSelectsItForTheParameterization() throws Exception {
    // Starts the full editor on an example job instead of a bare view.
    XjobMainFrame main = application.start(new File("examples/filter.gsl").getAbsolutePath());
    Job job = main.getXjobModel().getCurrentJob();
    JobModule sgyin = job.getLoops().get(0).getModules().get(0);
    VCModule shown = onEdt(() -> {
      FlowLayoutView layout = find(main.getPluginsView(job), FlowJobView.class).getLayoutView();
      Point inside = layout.getBufferPoint(sgyin.getOutput());
      // Moving up by half the icon height takes the point from the output connector into the
      // module's icon; for an icon 40 px high, that is 20 px up.
      inside.translate(0, -FlowInstructionIcon.getIconSize(sgyin).height / 2);
      click(layout, inside);
      // The parameterization view is looked up in the same plugins panel right after the click.
      return find(main.getPluginsView(job), VCModule.class);
    });
    assertNotNull("no module shown for parameterization", shown);
    assertSame(sgyin, shown.getJobModule());
  }

  @Test
  public void moduleMovedInAJobWithAnEmptyLoop() throws Exception {
    // The second loop has no modules at all.
    Job job = open(String.join("\n", "** LEVEL 2023", "* DLOOP            1",
        "* SGYIN               AA      FILE=/data/line1.sgy,", "* ENDLP", "* DLOOP            2", "* ENDLP",
        "* PROCS                       B1+B2", ""));
    FlowJobView view = show(job);
    JobModule sgyin = job.getLoops().get(0).getModules().get(0);
    int x = sgyin.getX();
    onEdt(() -> {
      FlowLayoutView layout = view.getLayoutView();
      Point from = layout.getBufferPoint(sgyin.getOutput());
      from.translate(0, -FlowInstructionIcon.getIconSize(sgyin).height / 2);
      // Exactly one cell width to the right of the press point.
      Point to = new Point(from.x + layout.getCellWidth(), from.y);
      long now = System.currentTimeMillis();
      layout.dispatchEvent(new MouseEvent(layout, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK,
          from.x, from.y, 1, false, MouseEvent.BUTTON1));
      // The first drag at the press point starts the drag; the second moves it to the target.
      for (Point p : new Point[] {from, to})
        layout.dispatchEvent(new MouseEvent(layout, MouseEvent.MOUSE_DRAGGED, now, InputEvent.BUTTON1_DOWN_MASK,
            p.x, p.y, 0, false, MouseEvent.NOBUTTON));
      layout.dispatchEvent(new MouseEvent(layout, MouseEvent.MOUSE_RELEASED, now, 0, to.x, to.y, 1, false,
          MouseEvent.BUTTON1));
      return null;
    });
    // Module x counts in cells, so one cell width of mouse travel adds 1.
    assertEquals(x + 1, (int) sgyin.getX());
  }

  // --- helpers

  private Job open(String gsl) throws Exception {
    // One job file per test, since TemporaryFolder refuses a second job.gsl.
    File file = tmp.newFile("job.gsl");
    Files.write(file.toPath(), gsl.getBytes(StandardCharsets.UTF_8));
    // The job is parsed from the file and added to the shared model.
    return model.addJobFromGSLFile(file);
  }

  /** Builds the flow view (and the other views named) as JobViewsPanel does (undo locked, job manager released) and shows it. */
  @SafeVarargs
  private final FlowJobView show(Job job, Class<? extends JobViewFactory>... others) throws Exception {
    FlowJobView view = onEdt(() -> {
      // this is the lock owner; unlock must be called with the same object.
      JobUndoManager.getInstance().lock(this);
      job.getManager().setLock(false);
      // The flow plugin's factory builds the view for this job.
      FlowJobView v = (FlowJobView) model.findPlugin(FlowJobViewFactory.class).createJobView(job);
      frame = new JFrame();
      for (Class<? extends JobViewFactory> other : others)
        frame.add(model.findPlugin(other).createJobView(job), BorderLayout.SOUTH);
      JobUndoManager.getInstance().unlock(this);
      frame.add(v);
      frame.setSize(900, 700);
      frame.setVisible(true);
      return v;
    });
    // Returns only after the events queued by setVisible (layout, painting) have been processed.
    onEdt(() -> null);
    return view;
  }

  /**
   * The controller is found as one of the layout view's mouse listeners; a view without one fails
   * the test.
   */
  private static FlowViewController controller(FlowJobView view) {
    for (Object l : view.getLayoutView().getMouseListeners())
      if (l instanceof FlowViewController)
        return (FlowViewController) l;
    throw new AssertionError("no flow controller");
  }

  /** Runs an action of the out-of-loop panel's popup and chooses this file in the file chooser it opens. */
  private static void outloopAction(FlowJobView view, OutloopViewController.ActionType type, File file) throws Exception {
    // Posted with invokeLater because the action opens a modal chooser, and invokeAndWait would
    // not return until it closed.
    SwingUtilities.invokeLater(() -> controller(view).getOutloopController().getAction(type).actionPerformed(null));
    // Looks for the chooser every 100 ms, for up to 10 s; if it never appears, the loop just ends
    // and the caller's assertions fail.
    for (int i = 0; i < 100; i++) {
      Thread.sleep(100);
      boolean chosen = onEdt(() -> {
        for (Window w : Window.getWindows())
          if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
            JFileChooser chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
            chooser.setSelectedFile(file);
            // Approving closes the dialog and lets the blocked action go on with the chosen file.
            chooser.approveSelection();
            return true;
          }
        return false;
      });
      if (chosen)
        break;
    }
    // Lets the rest of the action's event-thread work finish before the caller checks the job.
    onEdt(() -> null);
  }

  /**
   * Press then release at the same point and time, with no MOUSE_CLICKED event, so the layout view
   * must react to press and release.
   */
  private static void click(FlowLayoutView layout, Point p) {
    long now = System.currentTimeMillis();
    layout.dispatchEvent(new MouseEvent(layout, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK,
        p.x, p.y, 1, false, MouseEvent.BUTTON1));
    layout.dispatchEvent(new MouseEvent(layout, MouseEvent.MOUSE_RELEASED, now, 0, p.x, p.y, 1, false,
        MouseEvent.BUTTON1));
  }

  /** The objects the view marks with a violation sign (its private icon map). */
  private static Map<?, ?> violationIcons(FlowLayoutView layout) throws Exception {
    // The map is private, so it is read by reflection.
    Field f = FlowLayoutView.class.getDeclaredField("icons");
    f.setAccessible(true);
    Map<?, ?> icons = (Map<?, ?>) f.get(layout);
    // A null map means Check marked nothing.
    assertNotNull("no violation shown", icons);
    return icons;
  }
}
