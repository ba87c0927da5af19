/*
 * Copies a module's id, trimmed short help, the four alternative names and the out-of-loop flag
 * once, at construction, so chapters and trees can show them without holding the module. Every
 * string field is non-null: a missing name or help becomes "". Later changes to the module do not
 * reach an existing gist.
 */
package ru.dorroria.dict;

/**
 * Краткие сведения о модуле для глав и деревьев словаря
 */
public class DtModuleGist {

  private final String moduleID;
  private final String shortDesc;
  private final String aslID;
  private final String aslExtID;
  private final String gslExtID;
  private final String cyrillicID;
  private final boolean canOutOfLoop;

  DtModuleGist(DtModule module) {
    this.moduleID = module.getId();
    // The description element and its shorthelp may each be absent in dict.xml, and either case
    // gives "" rather than null.
    this.shortDesc = module.getDescription() != null && module.getDescription().getShorthelp() != null
        ? module.getDescription().getShorthelp().trim() : "";
    this.aslID = emptyIfNull(module.getASLID());
    this.aslExtID = emptyIfNull(module.getASLextID());
    this.gslExtID = emptyIfNull(module.getGSLextID());
    this.cyrillicID = emptyIfNull(module.getCyrillicID());
    this.canOutOfLoop = module.canOutOfLoop();
  }

  private static String emptyIfNull(String s) {
    return s != null ? s : "";
  }

  /**
   * Идентификатор (имя в GSL) модуля
   */
  public String getModuleID() {
    return moduleID;
  }

  public String getShortDesc() {
    return shortDesc;
  }

  /**
   * Имя на площадке ASL; у библиотеки два слова, второе -- тип библиотеки ASL
   */
  public String getASLID() {
    return aslID;
  }

  public String getASLextID() {
    return aslExtID;
  }

  public String getGSLextID() {
    return gslExtID;
  }

  public String getCyrillicID() {
    return cyrillicID;
  }

  public boolean canOutOfLoop() {
    return canOutOfLoop;
  }

  @Override
  public String toString() {
    return moduleID;
  }
}
