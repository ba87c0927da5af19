/*
 * Tests write a copy of examples/filter.gsl into a fresh temporary folder with patch lines
 * inserted after its first line, open it through one XjobModel shared by the class, and ask
 * moduleSource() which dict.xml a module came from. Paths are compared absolute and normalized
 * against constants resolved from the cluster.alt_root system property, which must be set for the
 * class to load. Patch list instructions are tested for the state they take when their file
 * changes and for undo of their host and path through JobUndoManager.
 */
package ru.dorroria.xjob.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.dorroria.dict.DtPatchedDictionary;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.main.XjobModel;

/**
 * Patches of the sample job examples/filter.gsl: the {@code ** PATCH} / {@code ** UNPATCH} lines and the
 * automatic PVR patch list of the job's folder choose where the FILTR module comes from (gvr/lv2023/dict or the
 * sample patch gvr/lv2023/patch/FILTR_FIX1); a patch line of one job does not reach the jobs opened after it.
 */
public class JobPatchesTest {

  /**
   * new File with a null name throws, so the class fails to initialize when cluster.alt_root is
   * not set.
   */
  private static final Path GVR = new File(System.getProperty("cluster.alt_root")).toPath().toAbsolutePath().normalize();
  private static final Path BASE = GVR.resolve("lv2023/dict/dict.xml");
  private static final Path PATCH = GVR.resolve("lv2023/patch/FILTR_FIX1/dict.xml");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static XjobModel model;

  @BeforeClass
  public static void createModel() {
    model = XjobModel.create(null, "2023");
  }

  @Test
  public void patchLineTakesTheModuleOfThePatchAndUnpatchGivesBackTheBaseOne() throws Exception {
    // Each job gets its own folder, because every copy is named filter.gsl.
    assertEquals(BASE, moduleSource(open(tmp.newFolder(), "** UNPATCH FILTR_FIX1\n"), "FILTR"));
    assertEquals(PATCH, moduleSource(open(tmp.newFolder(), "** PATCH FILTR_FIX1\n"), "FILTR"));
  }

  @Test
  public void patchListOfTheNearGeomodIsAppliedWhenTheJobOpens() throws Exception {
    assertEquals(BASE, moduleSource(open(tmp.newFolder(), "** UNPATCH FILTR_FIX1\n"), "FILTR"));

    File project = tmp.newFolder();
    // The list file sits in the project folder and the job one level down in jobs/, so the list is
    // found in the parent of the job's folder.
    Files.write(new File(project, "PVR2023_mod").toPath(), "** PATCH FILTR_FIX1\n".getBytes(StandardCharsets.UTF_8));
    File jobs = new File(project, "jobs");
    assertTrue(jobs.mkdir());
    // No patch line is added, so a FILTR from the patch can only come from the folder list.
    Job job = open(jobs, "");
    assertEquals(PATCH, moduleSource(job, "FILTR"));
    DtPatchedDictionary dict = (DtPatchedDictionary) job.getDict();
    // The dictionary records where the patch came from, and PVRMod reports the patch by name.
    assertTrue(dict.isComingFromPVRModPatch(dict.getPossiblePatch("FILTR_FIX1")));
    assertEquals(Arrays.asList("FILTR_FIX1"), PVRMod.getPVRModPatchesStr(job));
  }

  @Test
  public void aPatchLineOfOneJobLeavesTheNextJobWithTheBaseModule() throws Exception {
    File patches = tmp.newFolder();
    File efix = new File(patches, "SGYOU_EFIX");
    assertTrue(efix.mkdir());
    // A one-module patch: the SGYOU element of the base dictionary is cut up to its "</module>",
    // which substring leaves out, so the tag is added back inside a level 2023 dictionary element.
    String base = new String(Files.readAllBytes(BASE), StandardCharsets.UTF_8);
    int sgyou = base.indexOf("<module id=\"SGYOU\"");
    Files.write(new File(efix, "dict.xml").toPath(), ("<dictionary level=\"2023\">"
        + base.substring(sgyou, base.indexOf("</module>", sgyou)) + "</module></dictionary>").getBytes(StandardCharsets.UTF_8));

    // The folder that holds SGYOU_EFIX follows the patch name on the PATCH line, since the patch
    // is not under gvr/.
    Job patched = open(tmp.newFolder(), "** PATCH SGYOU_EFIX " + patches + "\n");
    // Opened after the patched job on the same model, it must still read SGYOU from the base
    // dictionary.
    Job plain = open(tmp.newFolder(), "");
    assertEquals(efix.toPath().resolve("dict.xml"), moduleSource(patched, "SGYOU"));
    assertEquals(BASE, moduleSource(plain, "SGYOU"));
  }

  @Test
  public void patchListTakesThePatchesOfItsNewFileAndUndoGivesBackHostAndPath() throws Exception {
    File one = tmp.newFile("one.list");
    Files.write(one.toPath(), "** PATCH FILTR_FIX1\n".getBytes(StandardCharsets.UTF_8));
    File two = tmp.newFile("two.list");
    Files.write(two.toPath(), "** UNPATCH FILTR_FIX1\n".getBytes(StandardCharsets.UTF_8));
    // "**PLIST" is inserted straight after the first line, so the list is instruction 0.
    Job job = open(tmp.newFolder(), "**PLIST " + one + "\n");
    job.getManager().setLock(false);
    JobPatchList list = (JobPatchList) job.getInstructions().get(0);
    assertTrue(list.getPatchList().get(0).isPatched());

    // First step: the host "far:", committed on its own.
    list.setPathAndHost("far:" + two);
    JobUndoManager.getInstance().commit(job, null);
    // Second step: a plain path, reported back as "localhost:"; two.list unpatches FILTR_FIX1, so
    // its patch already reads as not patched before the commit.
    list.setPathAndHost(two.getPath());
    assertFalse(list.getPatchList().get(0).isPatched());
    JobUndoManager.getInstance().commit(job, null);
    assertEquals("localhost:" + two, list.getPathAndHost());
    // Two undos walk back through both steps in reverse order.
    JobUndoManager.getInstance().undo(job);
    assertEquals("far:" + two, list.getPathAndHost());
    JobUndoManager.getInstance().undo(job);
    assertEquals("localhost:" + one, list.getPathAndHost());
  }

  @Test
  public void patchListGivenLinkedPatchesIsNoLongerBroken() throws Exception {
    File one = tmp.newFile("one.list");
    Files.write(one.toPath(), "** PATCH FILTR_FIX1\n".getBytes(StandardCharsets.UTF_8));
    Job job = open(tmp.newFolder(), "**PLIST " + one + "\n");
    JobPatchList list = (JobPatchList) job.getInstructions().get(0);
    List<JobPatch> patches = list.getPatchList();
    // An empty list file leaves no patches and the Broken state.
    list.setPath(tmp.newFile("empty.list").getPath());
    assertTrue(list.getPatchList().isEmpty());
    assertEquals(JobExternalInstruction.State.Broken, list.getState());

    // Giving back the patch objects read from one.list links the list again, and check() has
    // nothing to report.
    list.setListPatch(patches);
    assertEquals(JobExternalInstruction.State.Linked, list.getState());
    assertNull(list.check());
  }

  /** Opens a copy of examples/filter.gsl in the folder, with the lines after its "** LEVEL" line. */
  private static Job open(File folder, String lines) throws Exception {
    String text = new String(Files.readAllBytes(new File("examples/filter.gsl").toPath()), StandardCharsets.UTF_8);
    File file = new File(folder, "filter.gsl");
    // The inserted lines go right after the first line break, that is after the "** LEVEL" line.
    Files.write(file.toPath(), text.replaceFirst("\n", "\n" + lines).getBytes(StandardCharsets.UTF_8));
    return model.addJobFromGSLFile(file);
  }

  /** The dict.xml the job's module of that name was read from. */
  private static Path moduleSource(Job job, String name) {
    for (JobLoop loop : job.getLoops()) {
      for (JobModule module : loop.getModules()) {
        if (module.getName().equals(name)) {
          // The stored module path is made absolute and normalized so that it can equal the
          // constants whatever form it was kept in.
          return new File(module.getDtModule().getModulePath()).toPath().toAbsolutePath().normalize();
        }
      }
    }
    throw new AssertionError("no " + name + " module");
  }
}
