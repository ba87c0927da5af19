/*
 * Builds a dictionary view for one sample job, opened once for the class, and drives it on the
 * event thread. The filter test types the name filter and keyword search, then reads which leaves
 * are left in the tree. The level test switches the level box to its own dict.xml and back. The
 * help test fires F1 and F4 at a selected module, with a shell script set as PDF reader and HTML
 * browser. The model and job are static and shared; each test gets a new view, with that job made
 * current first. Because the level test adds jobs to the shared model, its job counts are relative
 * to the count before it.
 */
package ru.dorroria.xjob.dictVisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.dorroria.xjob.SwingTestSupport.find;
import static ru.dorroria.xjob.SwingTestSupport.onEdt;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.dorroria.dict.DictViewTabbedPane;
import ru.dorroria.util.DictionariesManager;
import ru.dorroria.xjob.SwingTestSupport;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.main.XjobPropertyType;

/**
 * The dictionary view of the sample job examples/filter.gsl with the level 2023 dictionary of gvr/: its module
 * filters, its level box and the module help keys F1/F4.
 */
public class XjobDictionaryViewTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static XjobModel model;
  private static Job job;
  private XjobDictionaryView view;

  @BeforeClass
  public static void openSampleJob() throws Exception {
    job = SwingTestSupport.openSampleJob("filter.gsl");
    // The model is taken from XjobModel after openSampleJob has created one.
    model = XjobModel.getCreatedInstance();
  }

  @Before
  public void createView() throws Exception {
    // The view is built for the current job. The level test leaves a reloaded job current, so the
    // sample job is made current again before each test.
    model.setCurrentJob(job);
    view = onEdt(() -> (XjobDictionaryView) new XjobDictionaryViewFactory().createJobView(job));
  }

  @Test
  public void nameAndDescriptionFiltersSelectModules() throws Exception {
    DictViewTabbedPane tabs = view.getDictViewTabbedPane();
    JTree tree = tabs.getAlphabeticalTree();
    // The filter fields act on the selected tab, so the alphabetical tab is selected first.
    onEdt(() -> { tabs.setSelectedIndex(tabs.indexOfTab(DictViewTabbedPane.ALPHABETICAL_NAME)); return null; });
    // The unfiltered list is kept so the last check can show that clearing both fields brings
    // every module back.
    List<String> all = filter("", "", tree);
    // Name matching ignores case, since "sgy" finds both. In "S*U" the star covers "GYO", so SGYIN
    // drops out. The keyword search narrows further: "writes" leaves only SGYOU.
    assertEquals(Arrays.asList("SGYIN", "SGYOU"), filter("sgy", "", tree));
    assertEquals(Arrays.asList("SGYOU"), filter("S*U", "", tree));
    assertEquals(Arrays.asList("SGYIN", "SGYOU"), filter("", "traces file", tree));
    assertEquals(Arrays.asList("SGYOU"), filter("SGY", "writes", tree));
    assertEquals(all, filter("", "", tree));

    JTree chapters = tabs.getChaptersTree();
    onEdt(() -> { tabs.setSelectedIndex(tabs.indexOfTab(DictViewTabbedPane.CATEGORIES_NAME)); return null; });
    assertEquals(Arrays.asList("FILTR"), filter("", "filter", chapters));
  }

  @Test(timeout = 60000)
  public void switchingTheLevelReloadsTheJobWithTheOtherDictionary() throws Exception {
    // a dictionary of "level 2024" chosen as a dict.xml file, then level 2023 again from the box
    File dir = tmp.newFolder("lv2024dict");
    // The copy differs from the 2023 dictionary only in its level attribute, so every module of
    // the job is still known.
    String xml = new String(Files.readAllBytes(new File("gvr/lv2023/dict/dict.xml").toPath()), StandardCharsets.UTF_8);
    Files.write(new File(dir, "dict.xml").toPath(),
        xml.replace("<dictionary level=\"2023\"", "<dictionary level=\"2024\"").getBytes(StandardCharsets.UTF_8));
    // The first combo box found in the view is the level box.
    JComboBox<?> levels = find(view, JComboBox.class);
    int jobs = model.getJobCount();

    // The last item opens a file chooser. It is selected with invokeLater so the test thread is
    // not held while the chooser is up; the loop then looks for the chooser for up to 20 s.
    SwingUtilities.invokeLater(() -> levels.setSelectedIndex(levels.getItemCount() - 1)); // "from file"
    JFileChooser chooser = null;
    for (int i = 0; i < 200 && chooser == null; i++) {
      Thread.sleep(100);
      for (Window window : Window.getWindows()) {
        if (window.isShowing() && window instanceof JDialog) {
          chooser = find((JDialog) window, JFileChooser.class);
        }
      }
    }
    assertNotNull("no dictionary chooser", chooser);
    JFileChooser dictChooser = chooser;
    // approveSelection accepts the chosen file as if Open had been pressed.
    onEdt(() -> { dictChooser.setSelectedFile(new File(dir, "dict.xml")); dictChooser.approveSelection(); return null; });
    // A reload adds a new job to the model instead of replacing the old one, so a change in the
    // count marks its end; the test timeout bounds this loop.
    while (model.getJobCount() == jobs) {
      Thread.sleep(100);
    }
    Job reloaded = onEdt(() -> model.getCurrentJob());
    assertEquals("2024", reloaded.getDict().getLevel());
    // The reloaded job is named after the sample with the level added: filter.gsl becomes
    // filter_lv2024.gsl.
    assertEquals("filter_lv2024.gsl", model.getJobName(reloaded));
    // Once a file is chosen, the box shows the dictionary's folder.
    assertEquals(dir.getAbsolutePath(), onEdt(() -> levels.getSelectedItem()));

    // The test reads the current job right after this call, so the reload is expected to finish
    // within it. The two reloads together leave two jobs more than at the start.
    onEdt(() -> { levels.setSelectedItem("2023"); return null; });
    Job back = model.getCurrentJob();
    String level2023 = DictionariesManager.getInstance().getDictionary("2023").getPath();
    assertEquals(level2023, back.getDict().getPath());
    assertEquals(level2023, DictionariesManager.getInstance().getCurrentDictionary().getPath());
    assertEquals(jobs + 2, model.getJobCount());
    assertEquals("filter_lv2023.gsl", model.getJobName(back));
  }

  @Test(timeout = 60000)
  public void f1AndF4OpenTheModuleHelpWithTheConfiguredPrograms() throws Exception {
    File log = new File(tmp.getRoot(), "opened.log");
    File program = tmp.newFile("open.sh");
    // The script appends its arguments to the log as one line per call, so each of the two
    // launches adds one line.
    Files.write(program.toPath(), ("#!/bin/sh\necho \"$@\" >> " + log + "\n").getBytes(StandardCharsets.UTF_8));
    assertTrue(program.setExecutable(true));
    File wiki = tmp.newFolder("wiki");
    // A FILTR entry is created in the wiki folder before the keys are sent.
    assertTrue(new File(wiki, "FILTR").createNewFile());
    model.setProperty(XjobPropertyType.PDFReader, program.getPath());
    model.setProperty(XjobPropertyType.HTMLBrowser, program.getPath());
    model.setProperty(XjobPropertyType.WikiUrl, wiki.toURI().toString());

    JTree tree = view.getDictViewTabbedPane().getAlphabeticalTree();
    onEdt(() -> {
      for (int row = 0; row < tree.getRowCount(); row++) {
        if (tree.getPathForRow(row).getLastPathComponent().toString().equals("FILTR")) {
          tree.setSelectionRow(row);
        }
      }
      for (int key : new int[] {KeyEvent.VK_F1, KeyEvent.VK_F4}) {
        for (KeyListener listener : tree.getKeyListeners()) {
          // The keys go straight to the tree's key listeners as keyReleased events, with FILTR
          // selected first.
          listener.keyReleased(new KeyEvent(tree, KeyEvent.KEY_RELEASED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
        }
      }
      return null;
    });
    List<String> opened = new ArrayList<>();
    // The programs run apart from this thread, so the log is polled until both lines are there;
    // the test timeout bounds the wait.
    while (opened.size() < 2) {
      Thread.sleep(100);
      opened = log.isFile() ? Files.readAllLines(log.toPath()) : opened;
    }
    // The lines are sorted so the comparison does not depend on which launch finished first.
    opened.sort(null);
    // The two expected lines are the module's PDF under the cluster.alt_root folder of level 2023,
    // and the wiki URL with the module name appended.
    File pdf = new File(System.getProperty("cluster.alt_root"), "lv2023/doc/modules/FILTR.pdf");
    assertTrue(pdf.isFile());
    assertEquals(Arrays.asList(pdf.getPath(), wiki.toURI() + "FILTR"), opened);
  }

  /** Types the name filter and the keyword search of the selected tab; returns the modules left in the tree. */
  private static List<String> filter(String name, String keywords, JTree tree) throws Exception {
    return onEdt(() -> {
      // Both fields are taken from the tab pane that holds the tree. The keyReleased event sent to
      // the search field's listeners is what makes the filter run.
      DictViewTabbedPane tabs = (DictViewTabbedPane) SwingUtilities.getAncestorOfClass(DictViewTabbedPane.class, tree);
      tabs.createNameFilterField().setText(name);
      JTextField search = tabs.createKeywordsSearchField();
      search.setText(keywords);
      for (KeyListener listener : search.getKeyListeners()) {
        listener.keyReleased(new KeyEvent(search, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_UNDEFINED, 'x'));
      }
      List<String> modules = new ArrayList<>();
      leaves(tree.getModel(), tree.getModel().getRoot(), modules);
      return modules;
    });
  }

  private static void leaves(TreeModel model, Object node, List<String> modules) {
    // Only leaves are collected; inner nodes are walked but not added.
    if (model.isLeaf(node)) {
      modules.add(node.toString());
    }
    for (int i = 0; i < model.getChildCount(node); i++) {
      leaves(model, model.getChild(node, i), modules);
    }
  }
}
