package ru.dorroria.xjob;

import static org.junit.Assert.assertNotNull;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.rules.ExternalResource;

import ru.dorroria.xjob.gui.XjobMainFrame;
import ru.dorroria.xjob.main.Xjob;

/**
 * The editor started as the program starts it, at Xjob.runApplicationInEDT. As a rule: each test has a user.home of
 * its own (where the user settings are kept) and the windows it opened are disposed after it.
 */
public class XjobTestApplication extends ExternalResource {

  private final Set<Window> windowsBefore = new HashSet<>();
  private final String homePrefix;
  private String userHome;
  private File home;

  /** @param homePrefix the name prefix of the temporary user.home */
  public XjobTestApplication(String homePrefix) {
    this.homePrefix = homePrefix;
  }

  @Override
  protected void before() throws Exception {
    // Windows that already exist are recorded so that after() disposes only the ones this test
    // opened.
    windowsBefore.addAll(Arrays.asList(Window.getWindows()));
    home = Files.createTempDirectory(homePrefix).toFile();
    userHome = System.getProperty("user.home");
    // Set before the test body starts the editor, so the user settings go to the temporary home.
    System.setProperty("user.home", home.getPath());
  }

  @Override
  protected void after() {
    try {
      // Windows are disposed on the EDT.
      SwingUtilities.invokeAndWait(() -> {
        for (Window w : Window.getWindows()) {
          if (!windowsBefore.contains(w)) {
            w.dispose();
          }
        }
      });
    } catch (Exception e) {
      // after() cannot throw checked exceptions, so they are wrapped.
      throw new RuntimeException(e);
    } finally {
      // user.home is restored even if disposal fails.
      System.setProperty("user.home", userHome);
    }
  }

  /** The test's user.home. */
  public File getHome() {
    return home;
  }

  /** Starts the editor with these arguments (not unique) and returns its new main frame. */
  public XjobMainFrame start(String... args) {
    return startEditor(args, false);
  }

  /** Starts the editor with these arguments and returns its new main frame. */
  public static XjobMainFrame startEditor(String[] args, boolean unique) {
    // Frames left by earlier starts are excluded, so only a frame opened by this call is returned.
    Set<Window> before = new HashSet<>(Arrays.asList(Window.getWindows()));
    // The frame is looked up as soon as this returns, so it must exist by then.
    Xjob.runApplicationInEDT(args, unique);
    XjobMainFrame frame = null;
    for (Window w : Window.getWindows()) {
      // isDisplayable skips disposed frames; if several new frames qualify, the last one in
      // getWindows order is kept.
      if (w instanceof XjobMainFrame && w.isDisplayable() && !before.contains(w)) {
        frame = (XjobMainFrame) w;
      }
    }
    assertNotNull("no main frame", frame);
    return frame;
  }
}
