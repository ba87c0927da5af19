/*
 * Loads dictionaries through the DictionariesManager singleton and checks what the parser needs
 * for level 2023: modules, options, groups, parameters and their default GSL code. It also checks
 * that the default patch is applied on load and that an unknown level has no dictionary. Finally,
 * a user dict.xml whose module names an undeclared chapter must raise a DictException. The level
 * tests read the shared instance, while the refusal test writes its own file into a temporary
 * folder.
 */
package ru.dorroria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.dorroria.dict.DictException;
import ru.dorroria.dict.DtDictionary;
import ru.dorroria.dict.DtGroup;
import ru.dorroria.dict.DtModule;
import ru.dorroria.dict.DtOption;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.dict.DtPatch;

/**
 * The module dictionary as the parser and XjobModel get it from DictionariesManager: the 2023 level of gvr/
 * (cluster.alt_root), its default patch, an unknown level and a user dict.xml with a dangling chapter.
 */
public class DictionariesManagerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static DtOption optionByCoding(DtModule module, String coding) {
    for (DtOption option : module.getOptions()) {
      // Codings are trimmed before the comparison, so padded codings still match; the method
      // returns null when no option has the coding.
      if (option.getCoding().trim().equals(coding)) {
        return option;
      }
    }
    return null;
  }

  @Test
  public void levelDictionaryAnswersTheParser() {
    DtDictionary dict = DictionariesManager.getInstance().getDictionary("2023");
    assertNotNull(dict);
    assertTrue(DictionariesManager.checkLevel("2023"));
    assertEquals("2023", dict.getLevel());

    DtModule filtr = dict.getModule("FILTR");
    assertEquals("FILTR", filtr.getId());
    // Unknown module ids are answered with the XXXXX module, so asking for it by name must give
    // one too.
    assertNotNull("unknown modules are parsed with XXXXX", dict.getModule("XXXXX"));
    // The library FW and the module LIBFW are one and the same object.
    assertSame(dict.getModule("LIBFW"), dict.getLibrary("FW"));

    DtOption bandPass = optionByCoding(filtr, "B");
    assertEquals("BP", bandPass.getAbbreviation());
    assertEquals("LP", optionByCoding(filtr, "L").getAbbreviation());
    assertNull(optionByCoding(filtr, "X"));

    assertEquals(2, bandPass.getGroups().size());
    // Index 1 is the option's second group, the bands group.
    DtGroup bands = bandPass.getGroups().get(1);
    assertEquals("FILTR.BANDS", bands.getId());
    assertEquals("BANDS(#),", bands.getDefaultGSLCode().getValue());
    assertTrue("the option's groups are the module's groups",
        filtr.getOptionGroups().containsAll(bandPass.getGroups()));
    DtGroup band = (DtGroup) bands.getChildren().get(0);
    assertEquals(0, band.getMinOccurs());
    // A band may occur any number of times, including none.
    assertEquals(DtGroup.UNBOUNDED, band.getMaxOccurs());

    DtParameter f1 = (DtParameter) filtr.getChild("FILTR.F1");
    assertEquals("F1=#,", f1.getDefaultGSLCode().getValue());
    assertEquals("5", f1.getDefaultValue());
  }

  @Test
  public void unknownLevelHasNoDictionary() {
    assertNull(DictionariesManager.getInstance().getDictionary("1999"));
    assertFalse(DictionariesManager.checkLevel("1999"));
    // All three calls must agree: no dictionary, no valid level and no listed level.
    assertFalse(DictionariesManager.getAvailableLevels().contains("1999"));
  }

  @Test
  public void moduleOfMissingChapterIsRefused() throws Exception {
    File dir = tmp.newFolder("userdict");
    File file = new File(dir, DtDictionary.DICT_FILE);
    // The module ORPHN names chapter NOCHP, but only chapter IO is declared.
    Files.write(file.toPath(), ("<dictionary level=\"2023\">\n"
        + "  <chapter id=\"IO\" name=\"Input\"/>\n"
        + "  <module id=\"ORPHN\" chapter=\"NOCHP\"><option id=\"O1\" name=\"Orphan\"/></module>\n"
        + "</dictionary>\n").getBytes(StandardCharsets.UTF_8));
    try {
      DictionariesManager.getInstance().getDictionary(dir);
      fail("a module of a missing chapter was accepted");
    } catch (DictException e) {
      // The message must name both the file and the module, so the bad entry can be found.
      assertTrue(e.getMessage(), e.getMessage().contains(file.getPath()));
      assertTrue(e.getMessage(), e.getMessage().contains("ORPHN"));
    }
  }

  @Test
  public void defaultPatchIsAppliedOnLoad() {
    DtDictionary dict = DictionariesManager.getInstance().getDictionary("2023");
    DtModule filtr = dict.getModule("FILTR");
    // The version, the module path and the DETR child all come from FILTR_FIX1, so together they
    // show the patch was applied when the dictionary was loaded.
    assertEquals("1.3", filtr.getVersion());
    assertTrue(filtr.getModulePath(), filtr.getModulePath().contains("FILTR_FIX1"));
    assertNotNull("DETR comes only with the patch", filtr.getChild("FILTR.DETR"));
    // The patched module still belongs to the loaded dictionary.
    assertSame(dict, filtr.getDict());
    DtPatch patch = dict.getDefaultPatches().iterator().next();
    assertEquals("FILTR_FIX1", patch.getName());
    assertTrue(dict.containsPatch(patch));
  }
}
