/*
 * Stand-in for the company's seismic data-store layer (telbeza core IO, not available outside the company).
 * The Sds, Xps and Wz stores are one catalogue kept in plain folders under the root named by the system property
 * "datastore.root" (default: <user.dir>/datastore):
 *   <root>/<project>/<data type id>/<ident>/<version>/               projects of the site "default" (and of Xps)
 *   <root>/sites/<site>/<project>/<data type id>/<ident>/<version>/  projects of the other GCT sites
 * A version folder is one data set; a parameter set keeps its values in "parameters.txt" (see ParameterSetReader).
 */
package ru.telbeza.core.foundation.io;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Менеджер хранилищ данных: выдает базу данных для настройки хранилища.
 */
public class DataBaseManager {

  /** Системное свойство с корнем каталога хранилищ. */
  public static final String ROOT_PROPERTY = "datastore.root";
  /** Каталог сайтов GCT в корне. */
  public static final String SITES_DIRECTORY = "sites";
  /** Сайт, проекты которого лежат прямо в корне. */
  public static final String DEFAULT_SITE = "default";

  private static final DataBaseManager INSTANCE = new DataBaseManager();

  private final Map<DBConfig, WeakReference<DataBase>> dataBases = new WeakHashMap<DBConfig, WeakReference<DataBase>>();

  private DataBaseManager() {
  }

  public static DataBaseManager instance() {
    return INSTANCE;
  }

  /**
   * База данных для настройки (одна на объект настройки). База читает настройку при каждом запросе,
   * так что смена проекта или сайта в настройке сразу видна.
   */
  public synchronized DataBase getAndCreateDataBase(DBConfig config) {
    WeakReference<DataBase> reference = dataBases.get(config);
    DataBase dataBase = reference == null ? null : reference.get();
    if (dataBase == null) {
      dataBase = new DataBase(config);
      dataBases.put(config, new WeakReference<DataBase>(dataBase));
    }
    return dataBase;
  }

  /** Корень каталога хранилищ. */
  public static File getRoot() {
    String root = System.getProperty(ROOT_PROPERTY);
    if (root == null || root.trim().isEmpty())
      return new File(System.getProperty("user.dir"), "datastore");
    return new File(root.trim()).getAbsoluteFile();
  }

  /** Каталог проекта на сайте (null или "default" - сайт по умолчанию); null, если проект не задан. */
  public static File getProjectDirectory(String site, String project) {
    if (project == null || project.trim().isEmpty())
      return null;
    File base = getRoot();
    if (site != null && !site.trim().isEmpty() && !site.trim().equalsIgnoreCase(DEFAULT_SITE))
      base = new File(new File(base, SITES_DIRECTORY), site.trim());
    return new File(base, project.trim());
  }
}
