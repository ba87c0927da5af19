/*
 * Loads the one-module job JOB with the datastore.root system property pointed at the sample
 * catalogue, shows its parameterization view, and reads what the GVER combo offers before and
 * after the GPRJ combo's text changes. The property is set before each test and put back
 * afterwards together with disposing every window. This file has its own onEdt, bounded to 10 s.
 */
package ru.dorroria.xjob.paramVisual;

import static org.junit.Assert.assertEquals;
import static ru.dorroria.xjob.SwingTestSupport.findAll;
import static ru.dorroria.xjob.SwingTestSupport.showInFrame;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.main.XjobModel;

/**
 * The data-base parameters of SGYIN (level 2023 dictionary of gvr/) over the sample catalogue stubs/datastore:
 * the survey grid version GVER offers the versions of the project named by the linked parameter GPRJ.
 */
public class VCDataBaseTest {

  /**
   * One loop holding SGYIN with GPRJ=Alpha and GVER=v2; the final "" makes the joined text end
   * with a newline.
   */
  private static final String JOB = String.join("\n",
      "** LEVEL 2023",
      "* DLOOP            1",
      "* SGYIN               AA      FILE=/data/line1.sgy,GPRJ=Alpha,GVER=v2,",
      "* ENDLP",
      "* PROCS                       B1", "");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private String oldRoot;
  private JFrame frame;

  @Before
  public void pointAtSampleCatalogue() {
    // setProperty returns the previous value, or null if none was set; restore needs it.
    oldRoot = System.setProperty("datastore.root", new File("stubs/datastore").getAbsolutePath());
  }

  @After
  public void restore() throws Exception {
    // A null previous value means the property was unset, so it is cleared; System.setProperty
    // rejects a null value.
    if (oldRoot == null)
      System.clearProperty("datastore.root");
    else
      System.setProperty("datastore.root", oldRoot);
    onEdt(() -> {
      for (Window w : Window.getWindows())
        w.dispose();
      return null;
    });
  }

  @Test
  public void linkedProjectNarrowsTheVersions() throws Exception {
    File file = tmp.newFile("job.gsl");
    Files.write(file.toPath(), JOB.getBytes(StandardCharsets.UTF_8));
    // show looks the factory up through XjobModel.getCreatedInstance, which has to be the model
    // created here.
    Job job = XjobModel.create(null, "2023").addJobFromGSLFile(file);
    show(job);
    VCDataBase project = component("SGYIN.GPRJ");
    VCDataBase version = component("SGYIN.GVER");
    // With project Alpha, both versions are offered.
    assertEquals(List.of("v1", "v2"), offered(version));

    onEdt(() -> {
      JTextField field = (JTextField) project.getEditor().getEditorComponent();
      // Text typed into the editable combo's editor, then committed by postActionEvent as Enter
      // would commit it.
      field.setText("Beta");
      field.postActionEvent();
      return null;
    });
    // After switching to Beta, only v1 remains.
    assertEquals(List.of("v1"), offered(version));
  }

  /** The items the combo lists when its popup opens. */
  private static List<Object> offered(VCDataBase combo) throws Exception {
    return onEdt(() -> {
      combo.showPopup();
      List<Object> items = new ArrayList<>();
      for (int i = 0; i < combo.getModel().getSize(); i++)
        items.add(combo.getModel().getElementAt(i));
      // The popup is closed again so that later calls start from a closed combo.
      combo.hidePopup();
      return items;
    });
  }

  /** Builds the parameterization view as JobViewsPanel does and selects the job's SGYIN. */
  private void show(Job job) throws Exception {
    onEdt(() -> {
      JobUndoManager.getInstance().lock(this);
      job.getManager().setLock(false);
      Component view = XjobModel.getCreatedInstance().findPlugin(ParameterizationJobViewFactory.class).createJobView(job);
      JobUndoManager.getInstance().unlock(this);
      frame = showInFrame(view, 900, 800);
      return null;
    });
    onEdt(() -> {
      // In JOB, loop 0, module 0 is SGYIN.
      job.setSelectedModules(List.of(job.getLoops().get(0).getModules().get(0)));
      return null;
    });
  }

  private VCDataBase component(String parameterId) throws Exception {
    return onEdt(() -> {
      for (VCDataBase vc : findAll(frame, VCDataBase.class))
        if (vc.getJobValue() != null && vc.getJobValue().getDtObject().getId().equals(parameterId))
          return vc;
      throw new AssertionError("no component for " + parameterId);
    });
  }

  /** Runs c on the EDT and waits at most 10 s (a list that never comes must fail the test, not hang it). */
  private static <T> T onEdt(Callable<T> c) throws Exception {
    FutureTask<T> task = new FutureTask<>(c);
    SwingUtilities.invokeLater(task);
    try {
      // After 10 s get throws TimeoutException, which fails the test.
      return task.get(10, TimeUnit.SECONDS);
    } catch (ExecutionException e) {
      // A failure inside c is rethrown as its own exception instead of the ExecutionException
      // wrapper.
      throw (Exception) e.getCause();
    }
  }
}
