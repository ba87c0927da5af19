/*
 * Parameter that names a data-store object by business type and store kind. It can be linked to
 * another such parameter in the same module, and resolve swaps that local id for the parameter
 * object.
 */
package ru.dorroria.dict;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Объект хранилища данных (Sds, Xps, Wz)
 */
public class DtParDataBase extends DtParameter {

  /** Что выбирается в хранилище */
  public enum DataBaseIdentifiers {
    SDS_I("Sds_I"),
    SDS_P("Sds_P"),
    SDS_SITE("Sds_Site"),
    SDS_V("Sds_V"),
    WZ_I("Wz_I"),
    WZ_P("Wz_P"),
    WZ_SITE("Wz_Site"),
    WZ_V("Wz_V"),
    XPS_I("Xps_I"),
    XPS_P("Xps_P"),
    XPS_V("Xps_V");

    private final String value;

    DataBaseIdentifiers(String value) {
      this.value = value;
    }

    public String value() {
      return value;
    }

    /**
     * Accepts either the stored string or the constant name, so "Sds_I" and "SDS_I" both give
     * SDS_I. Matching is case-sensitive, so "sds_i" throws IllegalArgumentException.
     */
    public static DataBaseIdentifiers fromValue(String value) {
      for (DataBaseIdentifiers id : values()) {
        if (id.value.equals(value) || id.name().equals(value)) {
          return id;
        }
      }
      throw new IllegalArgumentException(value);
    }
  }

  @XmlAttribute(name = "businessType")
  protected String businessType;

  @XmlAttribute(name = "dataStoreType")
  protected DataBaseIdentifiers dataStoreType;

  /** Локальный идентификатор связанного parDataBase */
  @XmlAttribute(name = "linked")
  protected String linkedRef;

  protected DtParDataBase linked;

  public String getBusinessType() {
    return businessType != null ? businessType : "";
  }

  public DataBaseIdentifiers getDataStoreType() {
    // Returns null when the attribute is absent; no default is applied.
    return dataStoreType;
  }

  /**
   * Параметр, уточняющий этот (например, проект для идентификатора) или null
   */
  public DtParDataBase getLinkedDtParDataBase() {
    return linked;
  }

  @Override
  void resolve() throws DictException {
    // An empty linked attribute counts as absent. Otherwise findLocal throws if the id is unknown
    // or is not a DtParDataBase.
    if (linkedRef != null && !linkedRef.isEmpty()) {
      linked = module.findLocal(linkedRef, DtParDataBase.class);
    }
  }
}
