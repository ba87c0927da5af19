package ru.dorroria.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import ru.dorroria.xjob.main.Xjob;

/**
 * Rules of the utility classes that the jobs rest on: the job file filter that sorts the files given on the command
 * line and in the open dialogs, and the prefix match the parser uses on the GSL parameters.
 */
public class UtilRulesTest {

  @Test
  public void gslFileFilterKeepsJobFilesByExtensionInAnyCase() {
    assertTrue(Xjob.GSL_FILE_FILTER.accept(new File("examples/filter.gsl")));
    // The extension is matched in any case: ".JOB" counts.
    assertTrue(Xjob.GSL_FILE_FILTER.accept(new File("LINE1.JOB")));
    assertTrue(Xjob.GSL_FILE_FILTER.accept(new File("old.mod")));
    assertFalse(Xjob.GSL_FILE_FILTER.accept(new File("gvr/lv2023/doc/modules/FILTR.pdf")));
    assertFalse(Xjob.GSL_FILE_FILTER.accept(new File("README")));
    // Only the last extension counts, here ".bak".
    assertFalse(Xjob.GSL_FILE_FILTER.accept(new File("filter.gsl.bak")));
    // Directories are accepted so the file chooser can step into them.
    assertTrue("folders stay open in the file chooser", Xjob.GSL_FILE_FILTER.accept(new File("examples")));
  }

  @Test
  public void charSequenceComparatorMatchesTheStartOfTheCode() {
    // Any CharSequence is accepted, not only String.
    assertTrue(CharSequenceComparator.includes(new StringBuilder("BAND(LO=10.,HI=40.),"), "BAND("));
    assertTrue(CharSequenceComparator.includes("SW", "SW"));
    // A sequence shorter than the prefix gives false.
    assertFalse(CharSequenceComparator.includes("S", "SW"));
    // The match is case-sensitive and holds only at the start.
    assertFalse(CharSequenceComparator.includes("band(", "BAND("));
    assertFalse(CharSequenceComparator.includes("X,BAND(", "BAND("));
    // A null sequence gives false.
    assertFalse(CharSequenceComparator.includes(null, "SW"));
  }
}
