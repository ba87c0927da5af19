/*
 * Calls Xjob.fatalError on the event dispatch thread for a job file whose only module line is
 * empty, with a launcher log written beforehand. The test then finds the report dialog by polling
 * the open windows for label text that contains the translated report-location prefix. It cuts the
 * zip path from that text, disposes the dialog and reads the archive's entries back by base name,
 * comparing them with the job file, the log and the stack trace. The log and the zip are deleted
 * afterwards.
 */
package ru.dorroria.xjob.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.telbeza.utils.Translator;

/**
 * The error report of a job that cannot be opened: Xjob.fatalError, called as the open paths call it (no exit),
 * builds the debug zip and shows the report dialog naming it.
 */
public class XjobFatalErrorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The timeout bounds the polling loop, which has no limit of its own.
   */
  @Test(timeout = 60000)
  public void debugZipHoldsTheJobFileAndTheLog() throws Exception {
    File job = tmp.newFile("broken.gsl");
    // Its exact text must come back as the zip's broken.gsl entry.
    Files.write(job.toPath(), "** LEVEL 2023\n* \n".getBytes(StandardCharsets.UTF_8));
    // the launcher sends the program's output to this log
    File log = new File(System.getProperty("java.io.tmpdir"),
        "jobeditor-log-" + System.getProperty("user.name") + "-" + ProcessHandle.current().pid());
    // Known content, so the test can recognise the log inside the zip.
    Files.write(log.toPath(), "launcher log\n".getBytes(StandardCharsets.UTF_8));
    File zip = null;
    try {
      CountDownLatch done = new CountDownLatch(1);
      // invokeLater, not invokeAndWait: the report dialog holds the event-thread task until it is
      // closed, so the latch marks when fatalError has returned after the dispose below.
      SwingUtilities.invokeLater(() -> {
        Xjob.fatalError(new IllegalStateException("broken job"), null, false, new String[] {job.getPath()}, false,
            "Cannot open job " + job.getPath());
        done.countDown();
      });
      // Formatting the translated pattern with an empty argument gives the text that precedes the
      // zip path.
      String prefix = String.format(Translator.translateJobEditor("ERROR_REPORT_LOCATION"), "");
      while (zip == null) {
        Thread.sleep(100);
        for (Window window : Window.getWindows()) {
          String text = window.isShowing() && window instanceof JDialog ? labels((JDialog) window) : "";
          if (text.contains(prefix)) {
            String rest = text.substring(text.indexOf(prefix) + prefix.length());
            // The zip path is the text between the prefix and the next <br> in the joined label
            // text.
            zip = new File(rest.substring(0, rest.indexOf("<br>")));
            window.dispose();
          }
        }
      }
      // Waits until fatalError has returned on the event thread before the zip is read.
      done.await();

      Map<String, String> entries = entries(zip);
      assertEquals("** LEVEL 2023\n* \n", entries.get("broken.gsl"));
      assertEquals("launcher log\n", entries.get("app_log.txt"));
      assertNotNull(entries.get("stack_trace.txt"));
      assertTrue(entries.get("stack_trace.txt").startsWith(IllegalStateException.class.getName()));
    } finally {
      log.delete();
      if (zip != null) {
        zip.delete();
      }
    }
  }

  /** Entries of the zip by file name (without the archive's folder) with their text. */
  private static Map<String, String> entries(File zip) throws IOException {
    Map<String, String> entries = new HashMap<>();
    try (ZipFile file = new ZipFile(zip)) {
      for (ZipEntry entry : Collections.list(file.entries())) {
        // Entry names may include a folder, so only the last path element is kept; entries with
        // the same base name overwrite each other.
        String name = new File(entry.getName()).getName();
        entries.put(name, new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    return entries;
  }

  /**
   * Joins the text of every JLabel in the tree, depth-first, with no separator.
   */
  private static String labels(Container container) {
    StringBuilder text = new StringBuilder();
    for (Component child : container.getComponents()) {
      if (child instanceof JLabel) {
        text.append(((JLabel) child).getText());
      }
      if (child instanceof Container) {
        text.append(labels((Container) child));
      }
    }
    return text.toString();
  }
}
