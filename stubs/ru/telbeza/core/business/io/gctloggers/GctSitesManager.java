/*
 * Stand-in for the company's seismic data-store layer (telbeza core IO, not available outside the company):
 * the stores are a catalogue kept in plain folders, see ru.telbeza.core.foundation.io.DataBaseManager.
 */
package ru.telbeza.core.business.io.gctloggers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.telbeza.core.foundation.io.DataBaseManager;

/**
 * Сайты GCT пользователя: "default" (проекты в корне хранилища) и каталоги в &lt;корень&gt;/sites.
 */
public class GctSitesManager {

  private static GctSitesManager userInstance;

  private final List<String> sites = new ArrayList<String>();

  private GctSitesManager() {
  }

  public static synchronized GctSitesManager getUserInstance() {
    if (userInstance == null)
      userInstance = new GctSitesManager();
    return userInstance;
  }

  /** Перечитывает список сайтов из хранилища. */
  public synchronized void load() {
    sites.clear();
    sites.add(DataBaseManager.DEFAULT_SITE);
    File[] folders = new File(DataBaseManager.getRoot(), DataBaseManager.SITES_DIRECTORY)
        .listFiles(file -> file.isDirectory() && !file.getName().startsWith("."));
    if (folders == null)
      return;
    Arrays.sort(folders);
    for (File folder : folders)
      if (!folder.getName().equalsIgnoreCase(DataBaseManager.DEFAULT_SITE))
        sites.add(folder.getName());
  }

  /** Имена сайтов по последнему load(). */
  public synchronized List<String> getGctSiteNameList() {
    return new ArrayList<String>(sites);
  }
}
