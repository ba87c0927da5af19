/*
 * Before each test, writes examples/filter.gsl followed by a /MASPRO … /EOF script to a temp file,
 * loads it and shows its Mas·pro view. Keystrokes are dispatched straight to the script editor as
 * KEY_PRESSED and KEY_TYPED events on the event thread. The tests then read the job's GSL buffer,
 * polling for it in waitForGslChange because the view writes its change only after a pause in
 * typing.
 */
package ru.telbeza.cluster.xjob.masproVisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.dorroria.xjob.SwingTestSupport.find;
import static ru.dorroria.xjob.SwingTestSupport.showInFrame;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.main.XjobModel;

/**
 * The Mas·pro view of a job whose GSL ends in a /MASPRO … /EOF script, built by its factory.
 * What is typed in the view is written back into the block of the GSL text; clearing the script
 * removes the block and undo brings it back with its text.
 */
public class MasproJobViewFactoryTest {

  /**
   * This is the whole text the editor shows, marker lines included; the undo test compares the
   * editor against it verbatim.
   */
  private static final String SCRIPT = "/MASPRO\n* table work on the headers\nLOCATE FFID=100 ;\n/EOF\n";

  private JFrame frame;
  private Job job;
  private MasproTextEditor editor;

  @Before
  public void showView() throws Exception {
    // The file is removed when the JVM exits.
    File gsl = File.createTempFile("maspro", ".gsl");
    gsl.deleteOnExit();
    String text = new String(Files.readAllBytes(Paths.get("examples/filter.gsl")), StandardCharsets.UTF_8);
    Files.write(gsl.toPath(), (text + SCRIPT).getBytes(StandardCharsets.UTF_8));
    XjobModel model = XjobModel.create(null, "2023");
    job = model.addJobFromFile(gsl.getPath());
    assertNotNull(job);
    SwingUtilities.invokeAndWait(() -> {
      Component view = model.findPlugin(MasproJobViewFactory.class).createJobView(job);
      frame = showInFrame(view, 700, 500);
      // The editor component is looked up inside the view the factory built.
      editor = find(view, MasproTextEditor.class);
    });
  }

  @After
  public void dispose() throws Exception {
    SwingUtilities.invokeAndWait(() -> frame.dispose());
  }

  @Test
  public void typedTextIsWrittenBetweenMasproAndEof() throws Exception {
    String before = job.getBuffer().getText();
    // The caret goes to the start of the LOCATE line, so the typed line lands between the comment
    // and LOCATE.
    SwingUtilities.invokeAndWait(() -> editor.setCaretPosition(editor.getText().indexOf("LOCATE")));
    for (char c : "PRINT 1 ;".toCharArray())
      key(0, KeyEvent.VK_UNDEFINED, c);
    key(0, KeyEvent.VK_ENTER, '\n');

    String gsl = waitForGslChange(before);
    // The block runs from the start of "/MASPRO" to just before "/EOF".
    String block = gsl.substring(gsl.indexOf("/MASPRO"), gsl.indexOf("/EOF"));
    assertTrue(gsl, block.contains("* table work on the headers\nPRINT 1 ;\nLOCATE FFID=100 ;\n"));
  }

  @Test
  public void undoBringsBackAClearedScript() throws Exception {
    // Ctrl+A selects all and Delete clears it; CHAR_UNDEFINED means only KEY_PRESSED is sent.
    key(InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_A, KeyEvent.CHAR_UNDEFINED);
    key(0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
    // If the block were still there, the loop would give up after 5 s and this assertion would
    // fail.
    assertFalse(waitForGslChange(job.getBuffer().getText()).contains("/MASPRO"));

    key(InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_Z, KeyEvent.CHAR_UNDEFINED);
    // Undo is checked against the buffer with no waiting: the block must be back at once.
    assertTrue(job.getBuffer().getText().contains(SCRIPT));
    SwingUtilities.invokeAndWait(() -> { });
    assertEquals(SCRIPT, editor.getText());
  }

  /** The GSL text once the view has written its change (it waits for a pause in the typing) */
  private String waitForGslChange(String before) throws Exception {
    // The loop polls for up to 50 × 100 ms = 5 s. It returns the text whether it changed or not,
    // so the caller's assertion reports the failure.
    for (int i = 0; i < 50 && job.getBuffer().getText().equals(before); i++)
      Thread.sleep(100);
    SwingUtilities.invokeAndWait(() -> { });
    return job.getBuffer().getText();
  }

  private void key(int modifiers, int code, char c) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      long now = System.currentTimeMillis();
      // VK_UNDEFINED skips the press and CHAR_UNDEFINED skips the typed event; both events share
      // one timestamp.
      if (code != KeyEvent.VK_UNDEFINED)
        editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_PRESSED, now, modifiers, code, c));
      if (c != KeyEvent.CHAR_UNDEFINED)
        editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_TYPED, now, modifiers, KeyEvent.VK_UNDEFINED, c));
    });
  }
}
