/*
 * Drives the menu bar of the running editor. Each test starts the application through the rule,
 * keeps its frame and model, reaches items by walking the menu bar with translated keys, and
 * clicks them on the event thread with invokeAndWait. Actions that block on a modal dialog, such
 * as a close prompt, a save question or a file chooser, are started with invokeLater; the dialog
 * is then found by polling all windows for a showing component. Checks read the model, the job
 * buffer text, plugin visibility and, for comments, the pixels painted by the flow diagram.
 */
package ru.dorroria.xjob.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.dorroria.xjob.SwingTestSupport.button;
import static ru.dorroria.xjob.SwingTestSupport.find;
import static ru.dorroria.xjob.SwingTestSupport.findAll;
import static ru.dorroria.xjob.SwingTestSupport.onEdt;
import static ru.dorroria.xjob.SwingTestSupport.waitFor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;

import net.infonode.docking.View;

import ru.dorroria.util.DictionariesManager;
import ru.dorroria.util.JXRootWindow;
import ru.dorroria.xjob.XjobTestApplication;
import ru.dorroria.xjob.flowVisual.FlowJobViewFactory;
import ru.dorroria.xjob.gui.XjobActionsController.ActionType;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.main.Xjob;
import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.main.XjobPlugin;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.telbeza.utils.Translator;

/**
 * The menus of the running editor (started at Xjob.runApplicationInEDT, each test with its own user.home):
 * File > New, Select next job and Close, what File > Exit does before System.exit, Edit > Undo / Redo,
 * the View menu, Help > About and the "Toggle comments" button.
 */
public class XjobMenuActionsTest {

  @Rule
  public final XjobTestApplication application = new XjobTestApplication("xjobmenu");

  /**
   * Set by start; a second start in the same test replaces frame and model.
   */
  private XjobMainFrame frame;
  private XjobModel model;

  @Test
  public void fileNewAddsAnEmptyJobOfTheLevelShownInEveryView() throws Exception {
    start();
    // The count before New, since the example arguments or the startup may already have opened
    // jobs.
    int jobs = model.getJobCount();
    click(item("FILE", "NEW"));

    Job job = model.getCurrentJob();
    assertEquals(jobs + 1, model.getJobCount());
    // The name is the failure message if it does not match untitledN.gsl.
    assertTrue(model.getJobName(job), model.getJobName(job).matches("untitled\\d+\\.gsl"));
    assertEquals(DictionariesManager.detectLevel(), job.getDict().getLevel());
    // A new job's text is only the level header.
    assertEquals("** LEVEL " + DictionariesManager.detectLevel(), job.getBuffer().getText().trim());
    assertTrue(job.getLoops().isEmpty());
    // Every plugin has a view for the new job, and that view is on screen.
    for (XjobPlugin plugin : model.getPlugins()) {
      Component view = frame.getPluginsView(job).getJobViewComponent(plugin.getName());
      assertTrue(plugin.getName(), view != null && view.isShowing());
    }
  }

  @Test
  public void selectNextJobGoesRoundAndCloseShowsTheNextJob() throws Exception {
    start(new File("examples/filter.gsl").getAbsolutePath(), new File("examples/merge.gsl").getAbsolutePath());
    Job first = model.getCurrentJob();
    // With two jobs at indices 0 and 1, 1 − index gives the other one.
    Job other = model.getJob(1 - model.indexOf(first));

    click(item("FILE", "SELECT_NEXT_JOB"));
    assertEquals(other, model.getCurrentJob());
    assertTrue(frame.getPluginsView(other).isShowing());
    // A second Select next job wraps back to the first.
    click(item("FILE", "SELECT_NEXT_JOB"));
    assertEquals(first, model.getCurrentJob());

    // Closes the current job, which is the first again.
    click(item("FILE", "CLOSE"));
    assertEquals(1, model.getJobCount());
    assertEquals(other, model.getCurrentJob());
    assertEquals(null, frame.getPluginsView(first));
    assertTrue(frame.getPluginsView(other).isShowing());
  }

  /** Closing the tab of a changed job that is not the current one asks about that job; Cancel keeps it open. */
  @Test
  public void closingTheTabOfAChangedJobThatIsNotCurrentAsksToSaveIt() throws Exception {
    start(new File("examples/filter.gsl").getAbsolutePath(), new File("examples/merge.gsl").getAbsolutePath());
    Job other = model.getJob(1 - model.indexOf(model.getCurrentJob()));
    SwingUtilities.invokeAndWait(() -> {
      // Changing PROCS and committing marks the background job as modified.
      other.getProcs().get(0).setValue("B2");
      JobUndoManager.getInstance().commit(other, FlowJobViewFactory.class);
    });
    // The docking View that holds the job's panel is its tab.
    View tab = (View) SwingUtilities.getAncestorOfClass(View.class, frame.getPluginsView(other));
    // closeWithAbort blocks on the prompt, so it is posted; pressing Cancel makes it abort with an
    // exception, ignored here.
    SwingUtilities.invokeLater(() -> {
      try {
        tab.closeWithAbort();
      } catch (Exception aborted) {
      }
    });

    JOptionPane prompt = waitForShowing(JOptionPane.class);
    // The prompt names the changed job and not the current one.
    assertTrue(String.valueOf(prompt.getMessage()).contains(model.getJobName(other)));
    click(button(prompt, Translator.translateJobEditor("CANCEL")));
    assertEquals(2, model.getJobCount());
    // After Cancel, both jobs stay open and the change is kept.
    assertTrue(model.isModified(other));
  }

  /** A changed new job closed with File > Close: Yes, then Cancel in the save dialog keeps the job open. */
  @Test
  public void cancellingTheSaveDialogOfANewJobKeepsItOpen() throws Exception {
    start();
    click(item("FILE", "NEW"));
    Job job = model.getCurrentJob();
    int jobs = model.getJobCount();
    // Marks the job modified directly, so Close asks about saving.
    SwingUtilities.invokeAndWait(() -> model.setModified(job, true));
    // Posted because Close waits on a modal question.
    SwingUtilities.invokeLater(item("FILE", "CLOSE")::doClick);

    // Yes leads to the save chooser, since a new job has no file yet.
    click(button(waitForShowing(JOptionPane.class), Translator.translateJobEditor("YES")));
    JFileChooser chooser = waitForShowing(JFileChooser.class);
    SwingUtilities.invokeAndWait(chooser::cancelSelection);
    // Waits until the chooser has closed before checking that the job stayed.
    waitFor(() -> !chooser.isShowing());
    assertEquals(jobs, model.getJobCount());
    assertTrue(model.isModified(job));
  }

  /** File > Exit ends in XjobModel.quitXjob: Before_Quit, the settings saved, then System.exit; all but the exit. */
  @Test
  public void theExitPathSavesTheFrameBoundsForTheNextStart() throws Exception {
    start(new File("examples/filter.gsl").getAbsolutePath());
    Rectangle bounds = new Rectangle(40, 50, 900, 650);
    // Stops short of System.exit: the frame is only disposed after hideXjob.
    SwingUtilities.invokeAndWait(() -> {
      frame.setBounds(bounds);
      model.hideXjob();
      frame.dispose();
    });

    // A second start with the same home must restore the bounds set above.
    start();
    assertEquals(bounds, frame.getBounds());
  }

  @Test
  public void editUndoAndRedoAChangeOfTheJob() throws Exception {
    start(new File("examples/filter.gsl").getAbsolutePath());
    Job job = model.getCurrentJob();
    String original = job.getBuffer().getText();
    XjobPlugin flow = model.findPlugin(FlowJobViewFactory.class);
    SwingUtilities.invokeAndWait(() -> {
      // The change is committed with the flow plugin as its source, then that plugin is hidden.
      job.getProcs().get(0).setValue("2B1");
      JobUndoManager.getInstance().commit(job, FlowJobViewFactory.class);
      flow.setVisible(false);
    });
    assertTrue(job.getBuffer().getText().contains("* PROCS                       2B1\n"));

    click(item("EDIT", "UNDO"));
    // Undo restores the exact original text.
    assertEquals(original, job.getBuffer().getText());
    assertTrue("the view that made the change is brought back", flow.isVisible());
    click(item("EDIT", "REDO"));
    assertEquals("2B1", job.getProcs().get(0).getValue());
    assertTrue(job.getBuffer().getText().contains("* PROCS                       2B1\n"));
  }

  @Test
  public void viewMenuHidesAndShowsAPluginAndFreezesTheLayout() throws Exception {
    start(new File("examples/filter.gsl").getAbsolutePath());
    Job job = model.getCurrentJob();
    XjobPlugin flow = model.findPlugin(FlowJobViewFactory.class);
    // The last path entry is the plugin's name as plain text, which item accepts as well as a key.
    AbstractButton box = item("VIEW", "PLUGINS", flow.getName());
    Component view = frame.getPluginsView(job).getJobViewComponent(flow.getName());

    click(box);
    // One click hides the plugin, unchecks the box and removes the view from the screen.
    assertFalse(flow.isVisible() || box.isSelected() || view.isShowing());
    click(box);
    assertTrue(flow.isVisible() && box.isSelected());
    // The view is looked up again after it is shown.
    assertTrue(frame.getPluginsView(job).getJobViewComponent(flow.getName()).isShowing());

    AbstractButton freeze = item("VIEW", "LAYOUT", "FREEZE");
    AbstractButton unfreeze = item("VIEW", "LAYOUT", "UNFREEZE");
    JXRootWindow root = find(frame.getContentPane(), JXRootWindow.class);
    click(freeze);
    // Freeze sets the layout property to true.
    assertEquals(true, model.getProperty(XjobPropertyType.FreezeMainPanelLayout));
    // Freeze disables its own item and docking drag in the root window.
    assertFalse(freeze.isEnabled() || root.getRootWindowProperties().getDockingWindowProperties().getDragEnabled());
    click(unfreeze);
    assertEquals(false, model.getProperty(XjobPropertyType.FreezeMainPanelLayout));
    assertTrue(freeze.isEnabled() && root.getRootWindowProperties().getDockingWindowProperties().getDragEnabled());
  }

  @Test(timeout = 60000)
  public void helpAboutOpensTheManualWithThePdfReader() throws Exception {
    start();
    File log = new File(application.getHome(), "opened.log");
    // A shell script that appends its arguments to the log stands in as the PDF reader.
    File program = new File(application.getHome(), "open.sh");
    Files.write(program.toPath(), ("#!/bin/sh\necho \"$@\" >> " + log + "\n").getBytes(StandardCharsets.UTF_8));
    assertTrue(program.setExecutable(true));
    model.setProperty(XjobPropertyType.PDFReader, program.getPath());

    click(item("HELP", "ABOUT_PVR"));
    // Waits until the script has run; the test's 60 s timeout bounds this loop.
    while (!log.isFile()) {
      Thread.sleep(100);
    }
    // The manual is expected under the cluster.alt_root directory.
    File manual = new File(System.getProperty("cluster.alt_root"), "UIAPPS/Doc/Applications/Редактор Заданий_1.0.pdf");
    assertTrue(manual.isFile());
    // Exactly one line: the reader was run once, with the manual's path as its only argument.
    assertEquals(Collections.singletonList(manual.getPath()), Files.readAllLines(log.toPath(), StandardCharsets.UTF_8));
  }

  /** The comment box of filter.gsl (the comment over FILTR) is drawn in the flow diagram only while comments are displayed. */
  @Test
  public void toggleCommentsHidesAndShowsTheCommentBoxesOfTheFlow() throws Exception {
    start(new File("examples/filter.gsl").getAbsolutePath());
    XjobPlugin flow = model.findPlugin(FlowJobViewFactory.class);
    Container flowView = (Container) frame.getPluginsView(model.getCurrentJob()).getJobViewComponent(flow.getName());
    // The diagram component is found by its class inside the flow plugin's view.
    Component diagram = find(flowView, Class.forName("ru.dorroria.xjob.flowVisual.FlowLayoutView").asSubclass(Component.class));
    // Pixels as drawn while comments are displayed.
    int[] shown = image(diagram);

    click(frame.getXjobController().getAction(ActionType.ToggleComments)::actionPerformed);
    assertFalse(Xjob.getCommentManager().isDisplaying());
    // Hiding comments changes the drawing.
    assertFalse("comment box still drawn", Arrays.equals(shown, image(diagram)));

    click(frame.getXjobController().getAction(ActionType.ToggleComments)::actionPerformed);
    assertTrue(Xjob.getCommentManager().isDisplaying());
    // Showing them again gives back exactly the first drawing.
    assertTrue(Arrays.equals(shown, image(diagram)));
  }

  /** Starts the editor with these arguments and finds its new main frame. */
  private void start(String... args) {
    frame = application.start(args);
    model = frame.getXjobModel();
  }

  /** The item of the frame's menu bar reached through these menus (translation keys), the last one a key or plain text. */
  private AbstractButton item(String... path) {
    // The search starts among the menu bar's top-level menus.
    Component[] items = frame.getJMenuBar().getComponents();
    AbstractButton found = null;
    for (String key : path) {
      // An entry matches either its translated text or the raw string, so plain names such as a
      // plugin's name work too.
      String text = Translator.translateJobEditor(key);
      found = null;
      for (Component c : items) {
        // If several items match, the last one wins.
        if (c instanceof AbstractButton && Arrays.asList(key, text).contains(((AbstractButton) c).getText())) {
          found = (AbstractButton) c;
        }
      }
      assertNotNull(key, found);
      // Descends into a menu's items; a non-menu item ends the path.
      items = found instanceof JMenu ? ((JMenu) found).getMenuComponents() : null;
    }
    return found;
  }

  /** Waits for a showing component of the type in any window (a modal dialog is opened by invokeLater). */
  private static <T extends Component> T waitForShowing(Class<T> type) throws Exception {
    // Polls until a showing component exists, then reads it again on the event thread.
    waitFor(() -> showing(type) != null);
    return onEdt(() -> showing(type));
  }

  private static <T extends Component> T showing(Class<T> type) {
    // Returns the first showing match across all windows, or null if none is showing.
    for (Window w : Window.getWindows())
      for (T c : findAll(w, type))
        if (c.isShowing())
          return c;
    return null;
  }

  private static void click(AbstractButton item) throws Exception {
    // Returns only after the click and its listeners have run on the event thread.
    SwingUtilities.invokeAndWait(item::doClick);
  }

  private static void click(java.awt.event.ActionListener action) throws Exception {
    // The listener gets a null event, so it must not use its argument.
    SwingUtilities.invokeAndWait(() -> action.actionPerformed(null));
  }

  /** The pixels of the component painted as it is now. */
  private static int[] image(Component c) throws Exception {
    // A one-slot holder, because the lambda cannot assign a local variable.
    int[][] pixels = new int[1][];
    SwingUtilities.invokeAndWait(() -> {
      // The image is sized to the component.
      BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
      // Paints the component offscreen, as it is now.
      c.paint(image.getGraphics());
      // getRGB returns the pixels row by row, width ints per row.
      pixels[0] = image.getRGB(0, 0, c.getWidth(), c.getHeight(), null, 0, c.getWidth());
    });
    return pixels[0];
  }
}
