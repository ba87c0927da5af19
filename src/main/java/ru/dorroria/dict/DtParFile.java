/*
 * Text parameter for a file or data-store object name. It adds the kind of project resource to
 * pick from and flags for coding only the name and for picking a directory. Absent attributes read
 * as NONE and false.
 */
package ru.dorroria.dict;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Имя файла или объекта хранилища данных
 */
public class DtParFile extends DtParText {

  /** Откуда выбирается файл */
  public enum DataStoreType {
    /**
     * Each constant keeps a camel-case string that value() returns; for example, INPUT_SDS gives
     * "inputSds".
     */
    NONE("none"),
    INPUT_SDS("inputSds"),
    OUTPUT_SDS("outputSds"),
    INPUT_XPS_I("inputXpsI"),
    INPUT_XPS_P("inputXpsP"),
    INPUT_XPS_V("inputXpsV"),
    OUTPUT_XPS("outputXps"),
    INPUT_SEISMIC_DATAS("inputSeismicDatas"),
    INPUT_TEXT_LIBRARIES("inputTextLibraries"),
    OUTPUT_FILE("outputFile");

    private final String value;

    DataStoreType(String value) {
      this.value = value;
    }

    public String value() {
      return value;
    }
  }

  @XmlAttribute(name = "gctProjectResource")
  protected DataStoreType gctProjectResource;

  /** В GSL пишется только имя файла */
  @XmlAttribute(name = "codedOnlyName")
  protected Boolean codedOnlyName;

  /** Выбирается каталог */
  @XmlAttribute(name = "selectionDir")
  protected Boolean selectionDir;

  public DataStoreType getGctProjectResource() {
    // A missing gctProjectResource gives NONE, never null.
    return gctProjectResource != null ? gctProjectResource : DataStoreType.NONE;
  }

  public boolean isCodedOnlyName() {
    return codedOnlyName != null && codedOnlyName;
  }

  public boolean isSelectionDir() {
    return selectionDir != null && selectionDir;
  }
}
