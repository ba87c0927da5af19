/*
 * Starts the full editor through the XjobTestApplication rule and checks five things: startup with
 * a sample job, Save As, a preference kept across restarts, the question for bad file arguments,
 * and the level chosen for a new job. Dialogs the editor opens are answered from a background
 * daemon thread that polls on the event dispatch thread. Meanwhile the action under test runs with
 * invokeLater or as part of startup. Components are found by walking the content panes of visible
 * dialogs.
 */
package ru.dorroria.xjob.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;

import ru.dorroria.xjob.XjobTestApplication;
import ru.dorroria.xjob.gui.JobViewsPanel;
import ru.dorroria.xjob.gui.XjobActionsController.ActionType;
import ru.dorroria.xjob.gui.XjobMainFrame;
import ru.dorroria.xjob.job.Job;
import ru.telbeza.utils.Translator;

/**
 * The editor started behind the licence check, at Xjob.runApplicationInEDT, with the settings of dist/.
 * Each test has its own user.home, where the user settings are kept.
 */
public class XjobStartTest {

  /**
   * The rule starts the application; its home folder holds the user settings the preference test
   * writes and reads back.
   */
  @Rule
  public final XjobTestApplication application = new XjobTestApplication("xjobstart");

  /**
   * Set by start() and replaced on each call, so after a restart they refer to the new frame.
   */
  private XjobMainFrame frame;
  private XjobModel model;

  @Test
  public void aSampleJobIsShownInEveryView() throws Exception {
    File sample = new File("examples/filter.gsl").getAbsoluteFile();
    start(sample.getPath());

    Job job = model.getCurrentJob();
    assertEquals(sample, model.getFile(job));
    assertTrue(job.isAutoParseMode() && !job.getLoops().isEmpty());
    JobViewsPanel views = frame.getPluginsView(job);
    // Six plugins are expected, and each must be visible with its view component showing in the
    // job's views panel.
    assertEquals(6, model.getPlugins().size());
    for (XjobPlugin plugin : model.getPlugins()) {
      Component view = views.getJobViewComponent(plugin.getName());
      assertTrue(plugin.getName(), plugin.isVisible() && view != null && view.isShowing());
    }
  }

  @Test
  public void saveAsWritesTheTextOfTheJob() throws Exception {
    start(new File("examples/filter.gsl").getAbsolutePath());
    File saved = new File(application.getHome(), "saved.gsl");
    // Set before saving; the written file is then compared with the buffer text.
    model.setProperty(XjobPropertyType.UseLayoutComments, false);

    // Started before the action, so it approves the chooser as soon as it appears; if no chooser
    // appears, the thread gives up after about 10 s.
    Thread chooser = answer(() -> {
      JFileChooser fc = find(JFileChooser.class);
      if (fc != null) {
        fc.setSelectedFile(saved);
        fc.approveSelection();
      }
      return fc != null;
    });
    // invokeLater, because the chooser dialog holds the event-thread task until it is approved.
    SwingUtilities.invokeLater(() -> frame.getXjobController().getAction(ActionType.SaveAsCurrentJob).actionPerformed(null));
    chooser.join(10000);
    // An empty invokeAndWait waits for the event-thread work queued before it, including the rest
    // of the save.
    SwingUtilities.invokeAndWait(() -> { });

    Job job = model.getCurrentJob();
    assertEquals(saved, model.getFile(job));
    assertEquals(job.getBuffer().getText(), new String(Files.readAllBytes(saved.toPath())));
  }

  @Test
  public void aPreferenceSavedOnHidingIsReadByTheNextStart() throws Exception {
    start();
    boolean backup = (Boolean) model.getProperty(XjobPropertyType.CreateBackup);
    SwingUtilities.invokeAndWait(() -> {
      frame.getXjobController().getAction(ActionType.ShowPropertiesDialog).actionPerformed(null);
      JCheckBox box = find(JCheckBox.class, Translator.translateJobEditor("CREATE_BACKUP"));
      box.doClick();
      // Hiding the properties dialog is what the test relies on to save the preference; a
      // window-closing event is sent too, and then the settings file must exist.
      box.getTopLevelAncestor().setVisible(false);
      frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
    });
    assertTrue(new File(XjobSettings.getUserHomeSettingsPath("")).isFile());
    // The first frame is disposed before the second start, which must read the flipped value.
    SwingUtilities.invokeAndWait(frame::dispose);

    start();
    assertEquals(!backup, model.getProperty(XjobPropertyType.CreateBackup));
  }

  @Test
  public void missingOrWrongFilesAskWhetherToContinue() throws Exception {
    File missing = new File(application.getHome(), "missing.gsl");
    File notAJob = new File(application.getHome(), "notes.dat");
    // An empty file with a non-job name serves as the wrong file.
    notAJob.createNewFile();
    String[] message = new String[1];
    Thread dialog = answer(() -> {
      JOptionPane pane = find(JOptionPane.class);
      if (pane != null) {
        message[0] = String.valueOf(pane.getMessage());
        pane.setValue(JOptionPane.YES_OPTION);
      }
      return pane != null;
    });
    // Startup shows the question while the answerer chooses to continue; afterwards the model
    // holds one job with no file.
    start(missing.getPath(), notAJob.getPath());
    // Waits at most 1 s; the assertions then require that a dialog was seen and that its message
    // names both paths.
    dialog.join(1000);

    assertNotNull("no dialog", message[0]);
    assertTrue(message[0], message[0].contains(missing.getPath()) && message[0].contains(notAJob.getPath()));
    assertEquals(1, model.getJobCount());
    assertNull(model.getFile(model.getCurrentJob()));
  }

  @Test
  public void fileNewAfterTheLevelDialogMakesAJobOfTheChosenLevel() throws Exception {
    String level = System.getProperty("cluster.level");
    // With cluster.level at 1999, startup asks for a level, which the answerer fills with 2023;
    // finally restores the previous value, or clears it if it was unset.
    System.setProperty("cluster.level", "1999");
    try {
      Thread dialog = answer(() -> {
        JOptionPane pane = find(JOptionPane.class);
        if (pane != null) {
          pane.setInputValue("2023");
          pane.setValue(JOptionPane.OK_OPTION);
        }
        return pane != null;
      });
      start();
      dialog.join(1000);
      SwingUtilities.invokeAndWait(() -> frame.getXjobController().getAction(ActionType.NewJob).actionPerformed(null));
      assertEquals("2023", model.getCurrentJob().getDict().getLevel());
    } finally {
      if (level == null)
        System.clearProperty("cluster.level");
      else
        System.setProperty("cluster.level", level);
    }
  }

  /** Starts the editor with these arguments and finds its new main frame. */
  private void start(String... args) {
    frame = application.start(args);
    model = frame.getXjobModel();
  }

  /** Runs the answer on the EDT every 100 ms until it returns true (a dialog was found and answered), for 10 s at most. */
  private static Thread answer(Callable<Boolean> answer) {
    // Each poll runs the answer on the event thread with invokeAndWait; any exception, including
    // an interrupt, ends the thread silently.
    Thread t = new Thread(() -> {
      boolean[] done = new boolean[1];
      for (int i = 0; i < 100 && !done[0]; i++) {
        try {
          Thread.sleep(100);
          SwingUtilities.invokeAndWait(() -> {
            try {
              done[0] = answer.call();
            } catch (Exception e) {
              throw new RuntimeException(e);
            }
          });
        } catch (Exception e) {
          return;
        }
      }
    });
    // Daemon, so a thread that is still polling does not keep the JVM alive.
    t.setDaemon(true);
    t.start();
    return t;
  }

  /** The first component of this class (and text, for check boxes) in a visible dialog. */
  private static <T extends Component> T find(Class<T> type, String... text) {
    // Only visible JDialogs are searched, in Window.getWindows order.
    for (Window w : Window.getWindows()) {
      if (w instanceof JDialog && w.isVisible()) {
        T found = find(((JDialog) w).getContentPane(), type, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private static <T extends Component> T find(Container c, Class<T> type, String... text) {
    for (Component k : c.getComponents()) {
      // When text is given, each component of the type is cast to JCheckBox to compare its label,
      // so text may only be used with check-box types.
      if (type.isInstance(k) && (text.length == 0 || text[0].equals(((JCheckBox) k).getText()))) {
        return type.cast(k);
      }
      T found = k instanceof Container ? find((Container) k, type, text) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }
}
