/*
 * Loads, completes and saves the editor's settings, kept as an XML file with a root element named
 * settings and read and written through JAXB. A per-user file is read first. If it is missing or
 * unreadable, a shared file found under the cluster.dir system property supplies fallbacks. After
 * loading, the XML property list is turned into a typed map, and the plugin list is repaired so
 * the built-in views are present. Saving goes the other way: the map is flattened back into the
 * list before marshalling. The map is the working copy that getValue and setValue use, and the
 * list is only its serialized form.
 */
package ru.dorroria.xjob.main;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import ru.dorroria.util.Util;
import ru.dorroria.xjob.console.ConsoleProperties;
import ru.dorroria.xjob.dictVisual.XjobDictionaryViewFactory;
import ru.dorroria.xjob.flowVisual.FlowJobViewFactory;
import ru.dorroria.xjob.job.JobViewFactory;
import ru.dorroria.xjob.listingVisual.ListingJobViewFactory;
import ru.dorroria.xjob.paramVisual.ParameterizationJobViewFactory;
import ru.dorroria.xjob.visualizers.text.TextViewFactory;
import ru.telbeza.cluster.xjob.jsTextVisual.JSTextJobViewFactory;
import ru.telbeza.cluster.xjob.masproVisual.MasproJobViewFactory;

@XmlRootElement(name = "settings")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XjobSettings", propOrder = {"plugins", "console", "properties"})
public class XjobSettings {
  // Suffix treated the same as an empty suffix: both select the plain PROPERTIES_FILE_NAME instead
  // of a suffixed file.
  static String DEFAULT_USER_SUFFIX = "default";
  @XmlTransient
  private Map<XjobPropertyType, Object> propertiesMap = new HashMap<XjobPropertyType, Object>();
  @XmlElement(name = "plugin", required = true)
  private List<XjobPlugin> plugins;
  @XmlElement(name = "output-console")
  private ConsoleProperties console;
  @XmlElement(name = "property")
  private List<XjobProperty> properties;
  // Folder paths are computed at construction and are not stored in the XML file.
  @XmlTransient
  private String jobsPath;
  @XmlTransient
  private String librariesPath;

  public static final String PROPERTIES_FILE_NAME = ".jobeditor.xml";
  public static final String SPEC_PROPERTIES_FILE_NAME = ".jobeditor_";

  // Private so instances come only from the constructor here or from JAXB unmarshalling. For a
  // project path /p, jobsPath becomes /p/JOBS if that entry exists, else /p itself; librariesPath
  // is resolved the same way with LIBRIS. With no project path, both fall back to the working
  // directory.
  private XjobSettings() {
    String path = Util.getProjectPath();

    if (path == null || path.equals("")) {
      jobsPath = System.getProperty("user.dir");
      librariesPath = System.getProperty("user.dir");
    } else {
      if (new File(path + System.getProperty("file.separator") + "JOBS").exists()) {
        jobsPath = path + System.getProperty("file.separator") + "JOBS";
      } else {
        jobsPath = path;
      }
      if (new File(path + System.getProperty("file.separator") + "LIBRIS").exists()) {
        librariesPath = path + System.getProperty("file.separator") + "LIBRIS";
      } else {
        librariesPath = path;
      }
    }
  }

  public static XjobSettings loadXjobUserSettings() {
    return loadXjobUserSettings(false);
  }

  static XjobSettings loadXjobUserSettings(boolean lite) {
    // An empty suffix means the default file, .jobeditor.xml.
    String settings_suffix = System.getProperty("cluster.settings", "");
    return loadXjobUserSettings(settings_suffix, lite);
  }

  public static XjobSettings loadXjobUserSettings(String settings_suffix) {
    return loadXjobUserSettings(settings_suffix, false);
  }

  static XjobSettings loadXjobUserSettings(String settings_suffix, boolean lite) {
    XjobSettings userSettings = load(getUserHomeSettingsPath(settings_suffix));

    if (userSettings != null) {
      // A file that was loaded gets missing properties only from the type defaults, with no shared
      // settings consulted.
      userSettings.createPropertiesMap(null);
      userSettings.validateSettings(userSettings, lite);
      System.out.println("JobEditor settings were loaded from " + getUserHomeSettingsPath(settings_suffix) + ".");
    } else {
      System.err.println("JobEditor user settings haven't been loaded.");
      // Fallback: a fresh instance takes its properties from the shared settings, or from defaults
      // only if those also fail to load (distribSettings is null).
      userSettings = new XjobSettings();
      XjobSettings distribSettings = loadXjobDistribSettings();
      userSettings.createPropertiesMap(distribSettings);
      userSettings.validateSettings(distribSettings, lite);
      // Runs after validateSettings, which may have rewritten the shared submit command into its
      // full form. createPropertiesMap copied the value before that rewrite, so this line
      // overwrites it with the normalized one.
      if (distribSettings != null)
        userSettings.setValue(XjobPropertyType.SubmitCommand, distribSettings.getValue(XjobPropertyType.SubmitCommand));
    }

    return userSettings;
  }

  static XjobSettings loadXjobDistribSettings() {
    XjobSettings settings = load(getXjobDistribSettingsPath());

    if (settings == null) {
      System.err.println("Common JobEditor settings haven't been loaded.");
      return null;
    }

    System.out.println("Common JobEditor settings were loaded from " + getXjobDistribSettingsPath() + ".");
    settings.createPropertiesMap(null);
    settings.validateSettings(null, false);
    return settings;
  }

  String getJobsPath() {
    return jobsPath;
  }

  String getLibrariesPath() {
    return librariesPath;
  }

  void setJobsPath(String path) {
    jobsPath = path;
  }

  List<XjobPlugin> getPlugins() {
    return plugins;
  }

  ConsoleProperties getConsoleProperties() {
    if (console == null) {
      console = new ConsoleProperties();
    }

    return console;
  }

  public Object getValue(XjobPropertyType key) {
    return propertiesMap.get(key);
  }

  void setValue(XjobPropertyType key, Object value) {
    propertiesMap.put(key, value);
  }

  // Matches by instance type, so a subclass factory also satisfies the query. The first match in
  // list order wins, and null is returned if none matches.
  public XjobPlugin findPlugin(Class<? extends JobViewFactory> factoryClass) {
    for (XjobPlugin plugin : plugins) {
      if (plugin.getFactory() != null && factoryClass.isInstance(plugin.getFactory())) {
        return plugin;
      }
    }
    return null;
  }

  // Order matters: the map is flattened into the XML list first, the settings folder is created,
  // and plugins prepare their own state. Only then is the file written. The target file is chosen
  // by the same cluster.settings property used when loading.
  void save() {
    createPropertiesList();
    createSettingsDir();
    for (XjobPlugin plugin : getPlugins()) {
      plugin.preparePropertiesForSaving();
    }

    save(getUserHomeSettingsPath(System.getProperty("cluster.settings", "")));
  }

  // Precedence per property is: the value parsed from this file's entries, then the auxiliary
  // settings' value, then the type's default. A key that does not name a constant makes valueOf
  // throw. That exception, or any thrown while parsing the value, is caught and logged, and the
  // entry is skipped.
  private void createPropertiesMap(XjobSettings auxiliarySettings) {
    propertiesMap.clear();
    if (properties != null) {
      for (XjobProperty prop : properties) {
        try {
          XjobPropertyType type = XjobPropertyType.valueOf(prop.key);
          if (type != null)
            propertiesMap.put(type, type.getValue(prop.value));
        } catch (Exception e) {
          System.err.println("Unknown property is defined in JobEditor settings: " + prop.key + ".");
        }
      }
    }

    if (auxiliarySettings != null) {
      for (XjobPropertyType type : XjobPropertyType.values()) {
        if (propertiesMap.get(type) == null && auxiliarySettings.getValue(type) != null) {
          propertiesMap.put(type, auxiliarySettings.getValue(type));
        }
      }
    }

    for (XjobPropertyType type : XjobPropertyType.values()) {
      if (propertiesMap.get(type) == null)
        propertiesMap.put(type, type.getDefaultValue());
    }
  }

  // An empty map leaves properties null, so no property elements are written. Entries whose value
  // is null are dropped rather than written as text.
  private void createPropertiesList() {
    if (propertiesMap == null || propertiesMap.isEmpty()) {
      properties = null;
      return;
    }
    if (properties == null)
      properties = new ArrayList<XjobProperty>();
    else
      properties.clear();

    for (XjobPropertyType type : propertiesMap.keySet()) {
      Object value = propertiesMap.get(type);
      if (value != null)
        properties.add(new XjobProperty(type.toString(), value.toString()));
    }
  }

  // Iterates backwards so that removing a plugin whose init fails does not shift indices still to
  // be visited.
  private void validateSettings(XjobSettings auxiliarySettings, boolean lite) {
    if (plugins == null) {
      plugins = new ArrayList<XjobPlugin>();
    }

    for (int i = plugins.size() - 1; i >= 0; i--) {
      if (!plugins.get(i).init(auxiliarySettings)) {
        plugins.remove(i);
      }
    }

    if (auxiliarySettings != null) {
      // Adds shared plugins whose factory class is not already represented, so the user's own
      // configuration of a plugin is kept.
      for (XjobPlugin auxPlugin : auxiliarySettings.getPlugins()) {
        if (findPlugin(auxPlugin.getFactory().getClass()) == null) {
          plugins.add(auxPlugin);
        }
      }
    }

    // The dictionary visibility starts from the auxiliary DictVisible property, or true when there
    // is none. An existing dictionary plugin's own flag takes precedence, and the value is
    // re-applied at the end.
    boolean dictVisible;

    if (auxiliarySettings == null)
      dictVisible = true;
    else
      dictVisible = (Boolean) auxiliarySettings.getValue(XjobPropertyType.DictVisible);

    if (findPlugin(XjobDictionaryViewFactory.class) != null){
      dictVisible = findPlugin(XjobDictionaryViewFactory.class).isVisible();
    }

    // Each missing built-in view is inserted at index 0, so later checks end up earlier. When all
    // are missing the list starts Dictionary, Maspro, Flow, Text, JSText, Parameterization,
    // followed by the plugins that were already there.
    if (findPlugin(ParameterizationJobViewFactory.class) == null) {
      plugins.add(0, new XjobPlugin(new ParameterizationJobViewFactory()));
    }
    if (findPlugin(JSTextJobViewFactory.class) == null) {
      plugins.add(0, new XjobPlugin(new JSTextJobViewFactory()));
    }
    if (findPlugin(TextViewFactory.class) == null) {
      plugins.add(0, new XjobPlugin(new TextViewFactory()));
    }
    if (findPlugin(FlowJobViewFactory.class) == null) {
      plugins.add(0, new XjobPlugin(new FlowJobViewFactory()));
    }
    if (findPlugin(MasproJobViewFactory.class) == null) {
      plugins.add(0, new XjobPlugin(new MasproJobViewFactory()));
    }
    if (findPlugin(XjobDictionaryViewFactory.class) == null) {
      plugins.add(0, new XjobPlugin(new XjobDictionaryViewFactory()));
    }


    // The listing view is removed if present, whatever the file says.
    plugins.remove(findPlugin(ListingJobViewFactory.class));

    // Lite mode drops the text and dictionary views. This is why the visibility step below is
    // skipped in lite mode.
    if (lite) {
      plugins.remove(findPlugin(TextViewFactory.class));
      plugins.remove(findPlugin(XjobDictionaryViewFactory.class));
    }

    if (auxiliarySettings != null) {
      String submit_command = (String) auxiliarySettings.getValue(XjobPropertyType.SubmitCommand);
      // Commands without the {JOB} placeholder are expanded in the auxiliary settings. For
      // example, "-q short" becomes "lsub {JOB} -q short -level {LEVEL}", while "-level 3 -q
      // short" becomes "lsub {JOB} -level 3 -q short".
      if (!submit_command.contains("{JOB}")) {
        submit_command = "lsub {JOB} " + submit_command;
        if (!submit_command.contains("-level"))
          submit_command = submit_command + " -level {LEVEL}";
        auxiliarySettings.setValue(XjobPropertyType.SubmitCommand, submit_command);
      }
    }

    if (!lite && auxiliarySettings != null) {
      // The dictionary plugin exists here because it was added above whenever it was missing, and
      // lite mode, which removes it, is excluded.
      findPlugin(XjobDictionaryViewFactory.class).setVisible(dictVisible, false);
    }
  }

  private void createSettingsDir() {
    File f = new File(Xjob.getSettingsDirPath());
    if (f.exists()) {
      return;
    }
    f.mkdir();
  }

  // Returns null when the file is absent, is not a regular file, is unreadable, or fails to
  // unmarshal. Callers treat null as "not loaded".
  private static XjobSettings load(String path) {
    File f = new File(path);

    if (!f.exists() || !f.isFile() || !f.canRead()) {
      System.err.println("Can't read file \"" + path + "\" for loading JobEditor settings.");
      return null;
    }

    try {
      Class[] cls = {
          XjobSettings.class
      };
      JAXBContext jc = JAXBContext.newInstance(cls);

      Unmarshaller unmarshaller = jc.createUnmarshaller();
      InputStream in = Files.newInputStream(f.toPath());
      return (XjobSettings) unmarshaller.unmarshal(in);
    } catch (Exception jaxbe) {
      System.err.println("There was a problem while JobEditor settings were loading:\n" + jaxbe.getMessage());
      return null;
    }
  }

  // For example, suffix "test" gives <settings dir>/.jobeditor_test.xml, while "" or "default"
  // gives <settings dir>/.jobeditor.xml.
  public static String getUserHomeSettingsPath(String setting_suffix) {
    if (setting_suffix.isEmpty() || setting_suffix.equals(DEFAULT_USER_SUFFIX))
      return Xjob.getSettingsDirPath() + System.getProperty("file.separator") + PROPERTIES_FILE_NAME;
    else
      return Xjob.getSettingsDirPath() + System.getProperty("file.separator") + SPEC_PROPERTIES_FILE_NAME + setting_suffix + ".xml";
  }

  private static String getXjobDistribSettingsPath() {
    // Without the cluster.dir property this yields a path of just the separator followed by
    // settings.xml.
    return System.getProperty("cluster.dir", "") + System.getProperty("file.separator") + "settings.xml";
  }

  // I/O and JAXB failures are reported on standard output and not rethrown, so callers cannot tell
  // whether the write succeeded.
  private void save(String path) {
    try {
      try (OutputStream fos = Files.newOutputStream(Paths.get(path));) {
        Class[] cls = {
            XjobSettings.class
        };
        JAXBContext jc = JAXBContext.newInstance(cls);
        Marshaller  marshaller = jc.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

        marshaller.marshal(this, fos);
      }
    } catch (IOException ioe) {
      System.out.println("Can't save job in file \"" + path + "\" because:\n" + ioe.getMessage());
    } catch (JAXBException jaxbe) {
      jaxbe.printStackTrace();
      System.out.println("There was a problem while JobEditor settings were saving:\n" + jaxbe.getMessage());
    }
  }
}
