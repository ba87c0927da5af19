/*
 * Runs DataBaseUtil.main against the sample catalogue and compares what it prints. The
 * datastore.root system property is set before each test and restored after it.
 */
package ru.dorroria.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The data-store lister over the sample catalogue stubs/datastore, as the README runs it from the checkout root.
 */
public class DataBaseUtilTest {

  private String oldRoot;

  @Before
  public void pointAtSampleCatalogue() {
    // setProperty returns the earlier value, or null when there was none; restoreRoot uses it to
    // choose between clearing the property and setting it back.
    oldRoot = System.setProperty("datastore.root", new File("stubs/datastore").getAbsolutePath());
  }

  @After
  public void restoreRoot() {
    if (oldRoot == null)
      System.clearProperty("datastore.root");
    else
      System.setProperty("datastore.root", oldRoot);
  }

  @Test
  public void listsIdentsAndVersionsOfTheDataTypeInTheLinkedProject() {
    assertEquals("[SurveyGrid_North, SurveyGrid_South]", run("Sds_I", "TYPE_GRIDS", "Sds_P", "Alpha"));
    assertEquals("[v1, v2]", run("Sds_V", "TYPE_GRIDS", "Sds_P", "Alpha"));
  }

  /** What DataBaseUtil.main prints for the arguments. */
  private static String run(String... args) {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Autoflush is on, so all output reaches the buffer before it is read. The finally restores
    // System.out even when main throws.
    System.setOut(new PrintStream(printed, true));
    try {
      DataBaseUtil.main(args);
    } finally {
      System.setOut(out);
    }
    return new String(printed.toByteArray(), StandardCharsets.UTF_8).trim();
  }
}
