/*
 * Lists the application's settings, each with a default value and the class used to parse its
 * stored text form. getValue turns a saved string into that class, so callers get typed values
 * from text settings. Several defaults are computed once when the enum loads, such as a translated
 * resource URL and file dialog paths that wrap the current working directory in square brackets.
 */
package ru.dorroria.xjob.main;

import java.lang.reflect.Constructor;

import ru.dorroria.util.XjobPropertyRectangle;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;
import ru.telbeza.utils.Translator;

public enum XjobPropertyType {
  DictVisible(Boolean.TRUE, Boolean.class)
  , ViewToolBarVisible(Boolean.TRUE, Boolean.class)
  , PDFReader("evince", String.class)
  , CompareTool("meld", String.class)
  , ModuleNaming(ru.dorroria.xjob.visualizers.text.ModuleNaming.GSL, ru.dorroria.xjob.visualizers.text.ModuleNaming.class)
  , SubmitCommand("lsub {JOB} anal any -level {LEVEL}", String.class)
  , HTMLBrowser("firefox", String.class)
  , WikiUrl(Translator.translate("RESOURCE_URL"), String.class)
  , FrameBounds(new XjobPropertyRectangle(0, 0, 800, 600), XjobPropertyRectangle.class)
  , FrameMaximized(Boolean.TRUE, Boolean.class)
  , ModulesHighlight(Boolean.TRUE, Boolean.class)
  , AutomaticallyDeleteComments(Boolean.FALSE, Boolean.class)
  , LibrariesHighlight(Boolean.TRUE, Boolean.class)
  , PreserveParameters(Boolean.TRUE, Boolean.class)
  , UseLayoutComments(Boolean.FALSE, Boolean.class)
  , AutoParseGSL(Boolean.TRUE, Boolean.class)
  , SaveAsInNewTab(Boolean.FALSE, Boolean.class)
  , CreateBackup(Boolean.FALSE, Boolean.class)
  , FreezeMainPanelLayout(Boolean.FALSE, Boolean.class)
  , JobViewsLayout(null, StringBuffer.class)
  , MainPanelLayout(null, StringBuffer.class)
  , UseEqualsPlusBuffers(Boolean.FALSE, Boolean.class)
  , OpenFileDialogFilePath("[" + ((System.getProperty("user.dir") == null) ? "" : System.getProperty("user.dir")) + "]", String.class)
  , SaveFileDialogFilePath("[" + ((System.getProperty("user.dir")) == null ? "" : System.getProperty("user.dir")) + "]", String.class);

  private final Object defaultValue;
  private final Class valueClass;

  private XjobPropertyType(Object defaultValue, Class valueClass) {
    this.defaultValue = defaultValue;
    this.valueClass = valueClass;
  }

  /**
   * First tries a constructor taking one String, so for Boolean "TRUE" gives true and "yes" gives
   * false; if that throws, it matches the class's enum constants by their toString text, and with
   * no match it logs the bad value and returns null.
   */
  public Object getValue(String strValue) {
    try {
      Constructor constructor = valueClass.getDeclaredConstructor(String.class);
      return constructor.newInstance(strValue);
    } catch (Exception exc) {
      for (Object obj : valueClass.getEnumConstants()) {
        if (obj.toString().equals(strValue)) {
          return obj;
        }
      }
      System.err.println("The xjob property " + this + " has wrong value: " + strValue);
      return null;
    }
  }

  public Object getDefaultValue() {
    return defaultValue;
  }
}
