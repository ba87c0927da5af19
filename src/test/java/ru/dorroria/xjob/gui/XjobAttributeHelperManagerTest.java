/*
 * Exercises the trace-attribute helper dialog in three ways: started standalone through its main
 * method and found by polling the open windows, asked for help with a word number through a
 * manager bound to the created model, and built for a level whose names file sits in a temporary
 * root that the cluster.alt_root property points to. Each test reads the first column of the
 * helper's table and compares it with the expected names, which come back in alphabetical order.
 */
package ru.dorroria.xjob.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static ru.dorroria.xjob.SwingTestSupport.find;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.dorroria.xjob.main.XjobModel;

/**
 * The attribute helper lists the trace attribute names of gvr/lv2023/data/names: started on its own and
 * filtered by word number as the editor asks for it.
 */
public class XjobAttributeHelperManagerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 60000)
  public void standaloneHelperListsTheNamesOfTheLevel() throws Exception {
    // main returns before the dialog shows, so the loop below polls every 100 ms for up to 20 s.
    XjobAttributeHelperManager.main(new String[0]);
    JDialog dialog = null;
    for (int i = 0; i < 200 && dialog == null; i++) {
      Thread.sleep(100);
      for (Window window : Window.getWindows()) {
        if (window.isShowing() && window instanceof JDialog
            && ((JDialog) window).getContentPane() instanceof XjobAttributeHelper) {
          dialog = (JDialog) window;
        }
      }
    }
    assertNotNull("no attribute helper", dialog);
    JDialog shown = dialog;
    try {
      assertEquals("Attribute helper (level 2023)", shown.getTitle());
      // The names are listed in alphabetical order.
      assertEquals(Arrays.asList("CDP", "CHAN", "FFID", "GX", "OFFSET", "SX"), names(shown.getContentPane()));
    } finally {
      SwingUtilities.invokeAndWait(shown::dispose); // dispose, not close: closing ends the standalone program
    }
  }

  @Test
  public void helpWithAWordNumberKeepsTheNamesOfThatWord() throws Exception {
    XjobAttributeHelperManager manager = new XjobAttributeHelperManager();
    manager.setXjobModel(XjobModel.getCreatedInstance());
    AtomicReference<List<String>> names = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      // Word number "3" keeps only CDP from the level's names.
      manager.helpWith(null, "3", "");
      XjobAttributeHelper helper = manager.getHelper("2023");
      names.set(names(helper));
      // Disposed so the dialog does not stay open for later tests.
      SwingUtilities.getWindowAncestor(helper).dispose();
    });
    assertEquals(Arrays.asList("CDP"), names.get());
  }

  @Test
  public void blankLineInTheNamesFileIsSkipped() throws Exception {
    // lv9999/data matches the level "9999" asked for below.
    File data = tmp.newFolder("lv9999", "data");
    Files.write(new File(data, "names").toPath(), String.join("\n", "# Name | Word | New type | Description",
        "FFID     1      INTEGER    Field file identification number", "",
        "CHAN     2      INTEGER    Channel number in the record", "").getBytes(StandardCharsets.UTF_8));
    // setProperty returns the previous value, which the finally block puts back.
    String root = System.setProperty("cluster.alt_root", tmp.getRoot().getPath());
    AtomicReference<List<String>> names = new AtomicReference<>();
    try {
      SwingUtilities.invokeAndWait(() -> {
        XjobAttributeHelper helper = new XjobAttributeHelperManager().getHelper("9999");
        // An empty word number keeps every name.
        helper.helpWith(null, "", "");
        names.set(names(helper));
      });
    } finally {
      System.setProperty("cluster.alt_root", root);
    }
    // The blank line adds no row, and FFID, CHAN from the file come back sorted as CHAN, FFID.
    assertEquals(Arrays.asList("CHAN", "FFID"), names.get());
  }

  /** Names in the first column of the helper's table. */
  private static List<String> names(Container helper) {
    JTable table = find(helper, JTable.class);
    List<String> names = new ArrayList<>();
    for (int row = 0; row < table.getRowCount(); row++) {
      // The first column holds the attribute name as a String.
      names.add((String) table.getValueAt(row, 0));
    }
    return names;
  }
}
