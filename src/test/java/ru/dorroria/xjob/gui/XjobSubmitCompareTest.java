/*
 * Drives the running editor's submit and compare actions on two temporary copies of example jobs,
 * and checks the text each action appends to the output console's command history. The class setup
 * copies the files and starts the editor once. It keeps the frame, model and controller in static
 * fields, so all tests share one editor, its current job and its properties. The submit and
 * compare helpers run on the event dispatch thread. Each records the history before triggering its
 * action and returns only the part added after it. A recursive component search finds the compare
 * dialog's list and buttons by type and label.
 */
package ru.dorroria.xjob.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.dorroria.xjob.SwingTestSupport.onEdt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.dorroria.xjob.XjobTestApplication;
import ru.dorroria.xjob.console.OutputConsole;
import ru.dorroria.xjob.main.Xjob;
import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.telbeza.utils.Translator;

/**
 * Submission and compare of jobs open in the editor, with their commands' lines in the output console:
 * the SubmitCommand runs with {JOB} and {LEVEL} in place, through the stand-in lsub of stubs/.
 */
public class XjobSubmitCompareTest {

  /**
   * Shared by every test and set only in openTwoJobs, so a property one test sets, such as
   * CompareTool, is still set for the tests after it.
   */
  private static XjobMainFrame mainFrame;
  private static XjobModel model;
  private static XjobActionsController controller;
  private static File filter;
  private static File merge;

  @BeforeClass
  public static void openTwoJobs() throws Exception {
    // The copies go to a new temporary folder, so the editor can open and change them without
    // touching examples/.
    File dir = Files.createTempDirectory("submit").toFile();
    filter = new File(dir, "filter.gsl");
    merge = new File(dir, "merge.gsl");
    Files.copy(new File("examples/filter.gsl").toPath(), filter.toPath());
    Files.copy(new File("examples/merge.gsl").toPath(), merge.toPath());
    // The folder is registered before its files, and deleteOnExit deletes in reverse order of
    // registration, so the files are removed first and the folder is then empty.
    for (File f : new File[] {dir, filter, merge}) {
      f.deleteOnExit();
    }

    // compare() later selects rows 0 and 1 of the compare dialog's list, expecting them to be
    // these two jobs.
    mainFrame = XjobTestApplication.startEditor(new String[] {filter.getPath(), merge.getPath()}, false);
    model = mainFrame.getXjobModel();
    controller = mainFrame.getXjobController();
  }

  @AfterClass
  public static void closeEditor() throws Exception {
    if (mainFrame != null) {
      // Disposal is done on the event dispatch thread and waited for, so the frame is gone before
      // the next test class runs.
      SwingUtilities.invokeAndWait(() -> mainFrame.dispose());
    }
  }

  @Test
  public void submitRunsTheCommandWithJobAndLevelAndShowsItsOutput() throws Exception {
    String lsub = new File("stubs/lsub").getAbsolutePath();
    // The assertions expect {JOB} to be replaced by the job file's path and {LEVEL} by 2023 before
    // the command runs.
    String out = submit(filter, lsub + " {JOB} anal any -level {LEVEL}");
    assertTrue(out, out.contains("lsub: job file " + filter.getPath() + "\n"));
    assertTrue(out, out.contains("lsub: options anal any -level 2023\n"));
    // The (?s) flag lets .* cross newlines, so the whole added text must end with the
    // submitted-job line and its newline; any job number matches.
    assertTrue(out, out.matches("(?s).*Job <\\d+> would have been submitted\n"));
  }

  @Test
  public void aCommandThatCannotRunShowsItsErrorInTheConsole() throws Exception {
    String out = submit(filter, "/nonexistent/lsub {JOB} -level {LEVEL}");
    // The action must not throw for a program that cannot start; the launch failure appears in the
    // console after the translated execution-error prefix.
    assertTrue(out, out.contains(Translator.translateJobEditor("EXECUTION_ERROR") + " Cannot run program \"/nonexistent/lsub\""));
  }

  /** The compare tool is not a submission: the console shows it only with "Display all command" of its settings panel. */
  @Test
  public void compareRunsTheToolWithBothFilesShownWhenAllCommandsAreDisplayed() throws Exception {
    // The true command exits at once, so the line checked is only the echoed command; the property
    // is not reset, so later compares in the shared editor use it too.
    model.setProperty(XjobPropertyType.CompareTool, "true");
    String line = Translator.translateJobEditor("EXECUTION_OF_THE") + " true " + filter.getPath() + " " + merge.getPath();
    // Before the toggle, the echoed command line must be absent from what compare() adds.
    assertFalse(compare().contains(line));

    AbstractButton displayAll = button((Container) OutputConsole.getInstance().getPropertiesComponent(),
        Translator.translateJobEditor("DISPLAY_ALL_COMMAND"));
    // Clicking toggles the option; the click in finally toggles it back, so later tests see the
    // console as it was.
    SwingUtilities.invokeAndWait(displayAll::doClick);
    try {
      assertTrue(compare().contains(line));
    } finally {
      SwingUtilities.invokeAndWait(displayAll::doClick);
    }
  }

  @Test
  public void comparingWithANewJobAsksToSaveItFirst() throws Exception {
    // Adds a third, unsaved job of level 2023; row 2 of the compare dialog's list is expected to
    // be this job, selected below together with row 0.
    String name = onEdt(() -> model.getJobName(model.addJob("2023")));
    // invokeLater rather than invokeAndWait: the compare click opens a question dialog that holds
    // the event-thread task until it is answered, so this thread must poll for it.
    SwingUtilities.invokeLater(() -> {
      controller.getAction(XjobActionsController.ActionType.ShowCompareDialog).actionPerformed(null);
      XjobCompareDialog dialog = Xjob.getXJobCompareDialog();
      find(dialog, JList.class, null).setSelectedIndices(new int[] {0, 2});
      find(dialog, AbstractButton.class, Translator.translateJobEditor("COMPARE")).doClick();
    });
    JOptionPane pane = null;
    // Polls up to 100 times at 50 ms, about 5 s, for a showing dialog that holds a JOptionPane; if
    // none appears, pane stays null and the next step fails.
    for (int i = 0; i < 100 && pane == null; i++, Thread.sleep(50))
      pane = onEdt(() -> {
        for (Window w : Window.getWindows())
          if (w instanceof JDialog && w.isShowing() && find((Container) w, JOptionPane.class, null) != null)
            return find((Container) w, JOptionPane.class, null);
        return null;
      });
    JOptionPane shown = pane;
    // The message is read before answering, because setting the value closes the dialog.
    String message = onEdt(() -> String.valueOf(shown.getMessage()));
    onEdt(() -> {
      shown.setValue(JOptionPane.OK_OPTION);
      return null;
    });
    // The expected message is the translated prompt followed by a space and the new job's name.
    assertEquals(Translator.translateJobEditor("BEFORE_COMPARING") + " " + name, message);
  }

  /** Submits the open job of the file with Submission > Submit; returns what it added to the console. */
  private static String submit(File file, String command) throws Exception {
    // A one-element array carries the result out of the lambda, since locals captured by a lambda
    // must be effectively final.
    String[] added = new String[1];
    SwingUtilities.invokeAndWait(() -> {
      // Makes the last job whose file equals the given one current; if none matches, the current
      // job stays as it was and that job is submitted.
      for (int i = 0; i < model.getJobCount(); i++) {
        if (file.equals(model.getFile(model.getJob(i)))) {
          model.setCurrentJob(model.getJob(i));
        }
      }
      // The command is set before the history snapshot, so each submit runs the command of its own
      // test.
      model.setProperty(XjobPropertyType.SubmitCommand, command);
      String before = OutputConsole.getInstance().getCommandsHistory();
      controller.getAction(XjobActionsController.ActionType.SubmitCurrentJob).actionPerformed(null);
      // Everything runs in one event-thread task, so the history read here includes what the
      // action wrote synchronously; the substring relies on the history only growing.
      added[0] = OutputConsole.getInstance().getCommandsHistory().substring(before.length());
    });
    return added[0];
  }

  /** Compares the two open jobs with Tools > Compare; returns what it added to the console. */
  private static String compare() throws Exception {
    String[] added = new String[1];
    SwingUtilities.invokeAndWait(() -> {
      String before = OutputConsole.getInstance().getCommandsHistory();
      controller.getAction(XjobActionsController.ActionType.ShowCompareDialog).actionPerformed(null);
      XjobCompareDialog dialog = Xjob.getXJobCompareDialog();
      JList<?> jobs = find(dialog, JList.class, null);
      // Selects the first two rows, expected to be the two opened files.
      jobs.setSelectionInterval(0, 1);
      find(dialog, AbstractButton.class, Translator.translateJobEditor("COMPARE")).doClick();
      added[0] = OutputConsole.getInstance().getCommandsHistory().substring(before.length());
    });
    return added[0];
  }

  private static AbstractButton button(Container container, String text) {
    return find(container, AbstractButton.class, text);
  }

  /**
   * Depth-first search in component order that returns the first match, or null. When text is
   * non-null, each component of the type is cast to AbstractButton, so text may only be given for
   * button types.
   */
  private static <T extends Component> T find(Container container, Class<T> type, String text) {
    for (Component c : container.getComponents()) {
      if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
        return type.cast(c);
      }
      if (c instanceof Container) {
        T found = find((Container) c, type, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
