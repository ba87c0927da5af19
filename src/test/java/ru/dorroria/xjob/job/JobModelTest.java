/*
 * Tests run against one XjobModel built once for the class with level "2023", so the model's state
 * is shared by all of them. The tests open GSL files through open(), which passes them to
 * model.addJobFromGSLFile, and then walk the returned Job with the static helpers. module() picks
 * a module of a loop by name, parameter(), value() and values() search a module's nested groups
 * through collect(), and describe() flattens a whole job into text so two jobs can be compared as
 * strings. Tests that edit a job first unlock its manager, change the model, then call
 * JobUndoManager.commit before checking the text or undoing. Generated GSL and dictionary files go
 * into the TemporaryFolder rule.
 */
package ru.dorroria.xjob.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.dorroria.dict.Checkable;
import ru.dorroria.dict.DtDictionary;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.dorroria.xjob.paramVisual.ParameterizationJobViewFactory;
import ru.dorroria.xjob.parser.GSLError;
import ru.dorroria.xjob.parser.tree.NodeLeaf;
import ru.dorroria.xjob.visualizers.text.buffer.Line;
import ru.telbeza.utils.Translator;

/**
 * The job model and the GSL parser as the program opens a job: the sample jobs of examples/ read with the
 * level 2023 dictionary of gvr/ through XjobModel; the GSL text written back, the JAXB image of the job,
 * the violations and errors the views show, undo and redo of a parameter change.
 */
public class JobModelTest {

  /**
   * Sample jobs that the round-trip tests walk one by one, resolved under examples/ relative to
   * the working directory of the test run.
   */
  private static final String[] EXAMPLES = {"filter.gsl", "headers_if.gsl", "merge.gsl"};

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Never recreated between tests, so a property set on it must be set back or it leaks into the
   * tests that run after.
   */
  private static XjobModel model;

  @BeforeClass
  public static void createModel() {
    // The level matches the "** LEVEL 2023" line that text() writes at the top of generated jobs.
    model = XjobModel.create(null, "2023");
  }

  @Test
  public void eachExampleGivesTheModulesOptionsBuffersAndValuesWrittenInIt() throws Exception {
    Job filter = open("filter.gsl");
    // The first instruction, ahead of any loop, is the library line; it is taken as a module so
    // value() can search its parameters, and cast to JobLibrary for its type and number.
    JobModule library = (JobModule) filter.getInstructions().get(0);
    assertEquals("FW", ((JobLibrary) library).getType());
    assertEquals(1, ((JobLibrary) library).getNumber());
    // Values are compared as the text written in the file, so the trailing dot of "10." belongs to
    // the value.
    assertEquals("10.", value(library, "LIBFW.TAPER"));
    // Modules come in file order, and the commented-out HDRMT is still one of them.
    assertEquals(List.of("SGYIN", "FILTR", "HDRMT", "SGYOU"), names(filter.getLoops().get(0)));
    JobModule filtr = module(filter, 0, "FILTR");
    assertEquals("FILTR.BP", filtr.getDtOption().getId());
    assertEquals("AA", filtr.getInput().getValue());
    assertEquals("AB", filtr.getOutput().getValue());
    // The file writes PHASE=ZP, yet the value held is the id of the dictionary choice,
    // FILTR.PHASE.ZERO, not the abbreviation.
    assertEquals("FILTR.PHASE.ZERO", value(filtr, "FILTR.PHASE"));
    assertEquals("BANDPASS", value(filtr, "FILTR.TITLE"));
    assertEquals("1", value(filtr, "FILTR.WIN"));
    // FILTR.LO is found in more than one group occurrence; values() returns every match in
    // traversal order, where value() would give only "10.".
    assertEquals(List.of("10.", "45."), values(filtr, "FILTR.LO"));
    assertEquals("band-pass 10-60 Hz, taper window 1 of library FW", filtr.getComments().get(0).getText());
    assertTrue(module(filter, 0, "HDRMT").isCommentedOut());
    assertEquals("1/100", value(module(filter, 0, "SGYIN"), "SGYIN.FFID"));
    assertEquals("B1", filter.getProcs().get(0).getValue());

    Job headers = open("headers_if.gsl");
    // ELSE, ENDIF and the modules of each branch are reached through the IFTHN module itself.
    JobIfthnModule ifthn = (JobIfthnModule) module(headers, 0, "IFTHN");
    assertEquals("FFID.GT.100", value(ifthn, "IFTHN.COND"));
    assertEquals("ELSE", ifthn.getElseModule().getName());
    assertEquals("ENDIF", ifthn.getEndifModule().getName());
    JobModule setHeader = ifthn.getIfModules().get(0);
    JobModule copyHeader = ifthn.getElseModules().get(0);
    assertEquals("HDRMT.SET", setHeader.getDtOption().getId());
    assertEquals("HDRMT.CPY", copyHeader.getDtOption().getId());
    assertEquals("CHAN", value(copyHeader, "HDRMT.FROM"));
    // The first module of the IF branch takes exactly the buffer that IFTHN writes as its one
    // source.
    assertEquals(List.of(ifthn.getOutput()), setHeader.getInput().getOppositeBuffers());
    assertFalse("no flow control is written for HDRMT C", copyHeader.isMatrixFlowControlEnabled());
    assertEquals("AFTERHDR", value(module(headers, 0, "CHPNT"), "CHPNT.TAG"));

    Job merge = open("merge.gsl");
    // The first loop's SGYIN writes the buffer that MERGE in the second loop reads through its
    // first auxiliary buffer.
    assertEquals(2, merge.getLoops().size());
    JobModule mergeModule = module(merge, 1, "MERGE");
    assertEquals("1", value(mergeModule, "MERGE.CALL"));
    JobModule noise = module(merge, 0, "SGYIN");
    assertEquals(List.of(noise.getOutput()), mergeModule.getAuxiliaryBuffers().get(0).getOppositeBuffers());
    assertEquals("1/200,I2", value(module(merge, 1, "SGYIN"), "SGYIN.FFID"));
    assertEquals("B1+B2", merge.getProcs().get(0).getValue());

    // The module name is the assertion message, so a failure names the module that carries a
    // violation.
    for (Job job : List.of(filter, headers, merge))
      for (JobLoop loop : job.getLoops())
        for (JobModule m : loop.getModules())
          assertNull(m.getName(), m.getViolation());
  }

  @Test
  public void theTextWrittenBackIsTheTextRead() throws Exception {
    for (String name : EXAMPLES) {
      Job job = open(name);
      // Whole texts are compared, so any change of spacing, order or comment lines made by the
      // writer fails here; the file name is the message.
      assertEquals(name, read(new File("examples", name)), job.getBuffer().getText());
    }
  }

  @Test
  public void theJaxbImageLoadsBackWithTheSameModulesAndValues() throws Exception {
    // Reached by reflection with access checks turned off; it is invoked with a null target, so it
    // is static, and it rebuilds a Job from the XML string of getJobImage.
    Method load = Job.class.getDeclaredMethod("loadJobUnmarshall", String.class);
    load.setAccessible(true);
    for (String name : EXAMPLES) {
      Job job = open(name);
      Job loaded = (Job) load.invoke(null, job.getJobImage());
      assertNotNull(name, loaded);
      // Equal descriptions mean the same out-of-loop modules, loop numbers, modules with option,
      // buffers and commented state, every parameter value in order, and the PROCS values.
      assertEquals(name, describe(job), describe(loaded));
    }
  }

  /** A copied library (Copy, Duplicate) has a number of its own, also where the library is numbered 00. */
  @Test
  public void copyOfALibraryIsRenumberedWithoutTheOriginal() throws Exception {
    JobDefinedLibrary library = (JobDefinedLibrary) open("filter.gsl").getInstructions().get(0);
    // The copy must be a separate object: renumbering it to 2 leaves the original at 1.
    JobDefinedLibrary copy = (JobDefinedLibrary) library.getCopy();
    copy.setNumber((byte) 2);
    assertEquals(1, library.getNumber());
    assertEquals(2, copy.getNumber());

    // With the original numbered 0, the copy reads 0 as well.
    library.setNumber((byte) 0);
    assertEquals(0, ((JobDefinedLibrary) library.getCopy()).getNumber());
  }

  @Test
  public void valueOutsideItsRangeIsTheViolationOfItsModule() throws Exception {
    // The FILTR line becomes line index 3 of the generated text; F1=300. is out of range, and the
    // message names the limit 250.
    Job job = open(text("* FILTR  L    AA      AB      F1=300.,F2=80.,"));
    JobModule filtr = module(job, 0, "FILTR");
    JobViolation violation = filtr.getViolation();
    assertNotNull(violation);
    assertEquals(Checkable.Result.Out_of_range, violation.getType());
    // The violation keeps the values that caused it, and F1 comes first.
    assertEquals("FILTR.F1", violation.getValues().get(0).getDtObject().getId());
    assertTrue(violation.getFullMessage(), violation.getFullMessage().contains("250"));
    // The same full message is attached to the parse leaves of that text line, where the editor's
    // information pane reads it.
    assertTrue(lineErrors(job, 3).toString(), lineErrors(job, 3).contains(violation.getFullMessage()));
  }

  @Test
  public void unknownModuleNameGivesTheUndefinedModuleWithItsError() throws Exception {
    // QQQQQ is not in the dictionary, yet the parser still builds a module for it at index 1,
    // right after SGYIN.
    Job job = open(text("* QQQQQ       AA      AB      F1=5.,"));
    JobModule unknown = job.getLoops().get(0).getModules().get(1);
    assertTrue(unknown instanceof JobUndefinedModule);
    assertEquals("XXXXX", unknown.getDtModule().getName());
    assertEquals("QQQQQ", unknown.getName());
    assertTrue(lineErrors(job, 3).toString(),
        lineErrors(job, 3).contains("QQQQQ " + Translator.translateJobEditor("DICTIONARY_NOT_FOUND")));
  }

  @Test
  public void parameterChangeIsUndoneAndRedone() throws Exception {
    Job job = open("filter.gsl");
    job.getManager().setLock(false); // as JobViewsPanel does when the views of the job are built
    String original = job.getBuffer().getText();
    JobParameter f1 = parameter(module(job, 0, "FILTR"), "FILTR.F1");

    // The change becomes one undo step, committed with the parameterization view class as its
    // source, before the text is checked.
    f1.setValue("20.");
    JobUndoManager.getInstance().commit(job, ParameterizationJobViewFactory.class);
    // Only F1 is rewritten: "F1=20." sits next to the unchanged "F2=60.".
    assertTrue(job.getBuffer().getText(), job.getBuffer().getText().contains("F1=20.,F2=60."));

    // Undo must restore both the parameter and the whole text exactly as read.
    JobUndoManager.getInstance().undo(job);
    assertEquals("10.", f1.getValue());
    assertEquals(original, job.getBuffer().getText());

    JobUndoManager.getInstance().redo(job);
    assertEquals("20.", f1.getValue());
    assertTrue(job.getBuffer().getText(), job.getBuffer().getText().contains("F1=20.,F2=60."));
  }

  @Test
  public void matrixFlowControlThatCannotBeMadeStaysOffAndTheModuleKeepsItsViews() throws Exception {
    File dir = tmp.newFolder();
    // String.replace removes every matrixFlowControl="MXFLC" attribute; the stripped copy is saved
    // under the file name DtDictionary loads from a folder.
    Files.write(new File(dir, DtDictionary.DICT_FILE).toPath(), read(new File("gvr/lv2023/dict/dict.xml"))
        .replace(" matrixFlowControl=\"MXFLC\"", "").getBytes(StandardCharsets.UTF_8));
    // FILTR is built directly from the stripped dictionary, with no job around it.
    JobModule filtr = JobModule.create(DtDictionary.load(dir, DtDictionary.class), "FILTR", null, true);
    try {
      // JobException is the expected outcome, so the empty catch is the passing path.
      filtr.enableMatrixFlowControl();
      fail("a dictionary without matrix flow control gives none");
    } catch (JobException expected) {
    }
    // After the failed attempt the module must still take a visualizer; the test passes if this
    // call does not throw.
    filtr.addVisualizer(open("filter.gsl").getBuffer().getVisualizer());
  }

  @Test
  public void everyValueOfARandomSeriesIsReadAndWrittenBack() throws Exception {
    File file = tmp.newFile("random.gsl");
    // The range 1/100 of the sample becomes the list 1,5,9, and the trailing comma ends the value
    // as elsewhere in the GSL line.
    Files.write(file.toPath(), read(new File("examples", "filter.gsl")).replace("FFID=1/100,", "FFID=1,5,9,")
        .getBytes(StandardCharsets.UTF_8));
    Job job = open(file);
    job.getManager().setLock(false); // as JobViewsPanel does when the views of the job are built
    JobModule sgyin = module(job, 0, "SGYIN");
    assertEquals("1,5,9", value(sgyin, "SGYIN.FFID"));

    // Changing another SGYIN parameter makes the module line be written again, and the FFID list
    // must come out as it was written.
    parameter(sgyin, "SGYIN.NTR").setValue("600");
    JobUndoManager.getInstance().commit(job, ParameterizationJobViewFactory.class);
    assertTrue(job.getBuffer().getText(), job.getBuffer().getText().contains("FFID=1,5,9,"));
  }

  @Test
  public void hostAndPathOfAGeolibAreSetUndoneAndRedoneTogether() throws Exception {
    File lib = tmp.newFile("a.lib");
    File file = tmp.newFile("geolib.gsl");
    // The GEOLIB line goes before the first DLOOP, so it becomes instruction 1, after the library
    // line; it points at an existing empty file, so it reads as Linked.
    Files.write(file.toPath(), read(new File("examples", "filter.gsl")).replace("* DLOOP", "*GEOLIB " + lib + "\n* DLOOP")
        .getBytes(StandardCharsets.UTF_8));
    Job job = open(file);
    job.getManager().setLock(false);
    JobGeoLib geolib = (JobGeoLib) job.getInstructions().get(1);
    assertEquals(JobExternalInstruction.State.Linked, geolib.getState());

    // Host and path form a single change: after the commit the geolib is Broken, and one undo
    // gives back both.
    geolib.setPathAndHost("remote:/nowhere/b.lib");
    JobUndoManager.getInstance().commit(job, null);
    assertEquals("remote:/nowhere/b.lib", geolib.getPathAndHost());
    assertEquals(JobExternalInstruction.State.Broken, geolib.getState());
    JobUndoManager.getInstance().undo(job);
    // The file wrote the path with no host, and getPathAndHost reports it with the "localhost:"
    // prefix.
    assertEquals("localhost:" + lib, geolib.getPathAndHost());
    assertEquals(JobExternalInstruction.State.Linked, geolib.getState());
    JobUndoManager.getInstance().redo(job);
    assertEquals("remote:/nowhere/b.lib", geolib.getPathAndHost());
  }

  @Test
  public void renamedInputBufferShowsEqualsPlusOnlyWhenItStillTakesTheOutputBeforeIt() throws Exception {
    // This changes the shared model, so the finally block turns the property off again for later
    // tests.
    model.setProperty(XjobPropertyType.UseEqualsPlusBuffers, true);
    try {
      Job job = open("filter.gsl");
      job.getManager().setLock(false);
      // Buffer links are refreshed after the property is set and before canUseEqualsPlus is asked.
      job.refreshBuffers(true);
      JobMainBuffer input = module(job, 0, "SGYOU").getInput();
      // In the sample, SGYOU still takes the output of the module before it; renamed to AC, it no
      // longer does.
      assertTrue(input.canUseEqualsPlus());

      input.setValue("AC");
      JobUndoManager.getInstance().commit(job, null);
      assertFalse(input.canUseEqualsPlus());
    } finally {
      model.setProperty(XjobPropertyType.UseEqualsPlusBuffers, false);
    }
  }

  // --- helpers

  private Job open(String example) throws Exception {
    // Relative to the working directory, like EXAMPLES.
    return model.addJobFromGSLFile(new File("examples", example));
  }

  private Job open(File file) throws Exception {
    return model.addJobFromGSLFile(file);
  }

  /** A one-loop job: SGYIN writes AA, then the given module line (line 3), then SGYOU. */
  private File text(String moduleLine) throws Exception {
    // The name is fixed, and TemporaryFolder.newFile throws if the file already exists, so text()
    // can run only once per test.
    File file = tmp.newFile("job.gsl");
    // Lines are joined with "\n", and the final empty string makes the file end with a newline;
    // read zero-based, index 0 is the LEVEL line, 1 DLOOP, 2 SGYIN and 3 the given module line.
    Files.write(file.toPath(), String.join("\n", "** LEVEL 2023", "* DLOOP            1",
        "* SGYIN               AA      FILE=/data/line1.sgy,", moduleLine,
        "* SGYOU       AB              FILE=/data/out.sgy,", "* ENDLP", "* PROCS                       B1", "")
        .getBytes(StandardCharsets.UTF_8));
    return file;
  }

  private static String read(File file) throws Exception {
    // Files are decoded as UTF-8 on both sides of a comparison.
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /** The error messages of a text line, as the information pane of the GSL editor lists them. */
  private static List<String> lineErrors(Job job, int line) {
    List<String> messages = new ArrayList<>();
    // getLine takes a zero-based index; messages come from every leaf of the line that has errors,
    // in leaf order.
    Line l = job.getBuffer().getLine(line);
    for (NodeLeaf leaf : l.getLeafs())
      if (leaf.hasErrors())
        for (GSLError error : leaf.getErrors())
          messages.add(error.message());
    return messages;
  }

  private static JobModule module(Job job, int loop, String name) {
    // The first module of that loop with the name wins; if none has it, an AssertionError fails
    // the test with the name.
    for (JobModule m : job.getLoops().get(loop).getModules())
      if (m.getName().equals(name))
        return m;
    throw new AssertionError("no module " + name);
  }

  private static List<String> names(JobLoop loop) {
    List<String> names = new ArrayList<>();
    for (JobModule m : loop.getModules())
      names.add(m.getName());
    return names;
  }

  private static String value(JobModule module, String id) {
    return parameter(module, id).getValue();
  }

  /**
   * Takes the first match in depth-first order over groups and their occurrences.
   */
  private static JobParameter parameter(JobModule module, String id) {
    List<JobParameter> found = new ArrayList<>();
    collect(module.getGroups(), id, found);
    if (found.isEmpty())
      throw new AssertionError("no parameter " + id);
    return found.get(0);
  }

  private static List<String> values(JobModule module, String id) {
    List<JobParameter> found = new ArrayList<>();
    collect(module.getGroups(), id, found);
    List<String> values = new ArrayList<>();
    for (JobParameter p : found)
      values.add(p.getValue());
    return values;
  }

  /**
   * Descends into every occurrence of every group, so parameters nested in repeated or inner
   * groups are found; a value that is neither a group nor a parameter with the id is skipped.
   */
  private static void collect(List<? extends JobValue> values, String id, List<JobParameter> found) {
    for (JobValue v : values) {
      if (v instanceof JobGroup) {
        for (JobOccurence o : ((JobGroup) v).getOccurences())
          collect(o.getChildren(), id, found);
      } else if (v instanceof JobParameter && v.getDtObject().getId().equals(id)) {
        found.add((JobParameter) v);
      }
    }
  }

  /** Loops, modules (name, option, buffers, commented out) and every parameter value of a job. */
  private static String describe(Job job) {
    StringBuilder s = new StringBuilder();
    // Modules outside loops, such as the library line of filter.gsl, come first with the prefix
    // "out of loop: ".
    for (JobInstruction i : job.getInstructions())
      if (i instanceof JobModule)
        describe((JobModule) i, s.append("out of loop: "));
    for (JobLoop loop : job.getLoops()) {
      s.append("loop ").append(loop.getNumber()).append('\n');
      for (JobModule m : loop.getModules())
        describe(m, s);
    }
    for (JobPROCSInstruction p : job.getProcs())
      s.append("procs ").append(p.getValue()).append('\n');
    return s.toString();
  }

  private static void describe(JobModule m, StringBuilder s) {
    // A FILTR module of filter.gsl starts as "FILTR FILTR.BP AA>AB:", then " id=value" for each
    // parameter.
    s.append(m.getName()).append(' ').append(m.getDtOption().getId()).append(' ').append(m.getInput().getValue())
        .append('>').append(m.getOutput().getValue()).append(m.isCommentedOut() ? " commented" : "").append(':');
    List<JobParameter> all = new ArrayList<>();
    collectAll(m.getGroups(), all);
    for (JobParameter p : all)
      s.append(' ').append(p.getDtObject().getId()).append('=').append(p.getValue());
    s.append('\n');
  }

  /**
   * The same walk as collect() but without the id test, so every parameter is gathered in
   * traversal order.
   */
  private static void collectAll(List<? extends JobValue> values, List<JobParameter> found) {
    for (JobValue v : values) {
      if (v instanceof JobGroup) {
        for (JobOccurence o : ((JobGroup) v).getOccurences())
          collectAll(o.getChildren(), found);
      } else if (v instanceof JobParameter) {
        found.add((JobParameter) v);
      }
    }
  }
}
