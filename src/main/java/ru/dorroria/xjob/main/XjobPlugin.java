/*
 * Wraps a view factory that is named by class in saved XML settings, created by reflection and
 * given a merged property map. init must run first to build the factory from its class name.
 * setModel then passes the model on to it, and the model must be set before visibility changes
 * send events. Most accessors forward to the factory and return null or a default when it is
 * absent. Before saving, preparePropertiesForSaving copies the factory's current properties back
 * into the XML list.
 */
package ru.dorroria.xjob.main;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import ru.dorroria.xjob.gui.XjobModuleDialog;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobViewFactory;
import ru.dorroria.xjob.paramVisual.ParameterizationJobViewFactory;
import ru.dorroria.xjob.visualizers.text.TextViewFactory;
import ru.telbeza.utils.Translator;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XjobPlugin", propOrder = {"properties"})
public class XjobPlugin {
  // Serialized key/value pairs, read by init and rewritten by preparePropertiesForSaving.
  @XmlElement(name = "property")
  public List<XjobProperty> properties;
  // Class name that init loads through Class.forName.
  @XmlAttribute(name = "class", required = true)
  private String factoryClassName;
  @XmlAttribute
  private boolean visible = false;
  @XmlTransient
  private JobViewFactory factory;
  @XmlTransient
  private XjobModel xjobModel;
  // Single-cell table returned as key help when the factory supplies none.
  @XmlTransient
  private DefaultTableModel defModel = new DefaultTableModel();

  public XjobPlugin() {
    defModel.setColumnCount(1);
    defModel.setRowCount(1);
    defModel.setValueAt(Translator.translateJobEditor("NO_DATA"), 0, 0);
  }

  public XjobPlugin(JobViewFactory jobViewFactory) {
    this();
    factory = jobViewFactory;
    factoryClassName = factory.getClass().getCanonicalName();
  }

  // Returns an empty string when the factory has no property map at all, and null for a key that
  // is not in the map.
  public String getProperty(String key) {
    if (factory.getProperties() == null)
      return "";
    return factory.getProperties().get(key);
  }

  public Component createJobView(Job job) {
    return createJobView(job, false);
  }

  public Component createDummyJobView(Job job) {
    if (factory == null) {
      return null;
    }
    return factory.createDummyJobView(job);
  }

  public Component createJobView(Job job, boolean force) {
    if (factory == null) {
      return null;
    }

    // Unless the job is in auto-parse mode or the view is forced, only the text view factory
    // builds a view; any failure is printed and yields null.
    try {
      if (job.isAutoParseMode() || force) {
        return factory.createJobView(job);
      } else {
        if (!(factory instanceof TextViewFactory))
          return null;
        else
          return factory.createJobView(job);
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public void destroyJobView(Component jobViewComponent) {
    if (factory != null)
      factory.destroyJobView(jobViewComponent);
  }

  public String getName() {
    if (factory == null) {
      return null;
    }

    return factory.getJobViewName();
  }

  public Icon getIcon() {
    if (factory == null) {
      return null;
    }

    return factory.getJobViewIcon();
  }

  public String getDescription() {
    if (factory == null) {
      return null;
    }

    return factory.getJobViewDescription();
  }

  public int getPreferredSize() {
    if (factory == null) {
      // Integer.MIN_VALUE marks a plugin without a factory.
      return Integer.MIN_VALUE;
    }

    return factory.getJobViewPreferredSize();
  }

  public JobViewFactory getFactory() {
    return factory;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean value) {
    setVisible(value, true);
  }

  public void setVisible(boolean value, boolean sendEvent) {
    // Setting the current value again does nothing and sends no event.
    if (value == isVisible()) {
      return;
    }

    // Showing a parameterization view is refused while the module dialog is open; hiding is always
    // allowed.
    if (value) {
      if (
          factory instanceof ParameterizationJobViewFactory && XjobModuleDialog.getInstance().isVisible()
      ) {
        return;
      }
    }

    visible = value;
    // Uses the model from setModel, so setModel must have run before an event is sent.
    if (sendEvent) {
      xjobModel.notifyListeners(new XjobModelEvent(this, XjobModelEvent.Type.Plugin_Visible_Changed, value ? false : true));
    }
  }

  public TableModel getKeyAssistInfo() {
    if (factory != null) {
      TableModel result = factory.getKeyAssistInfo();
      if (result != null) {
        return result;
      }
    }

    return defModel;
  }

  public KeyStroke getKeyCode() {
    KeyStroke result = null;

    if (factory != null) {
      result = factory.getKeyCode();
    }

    return result;
  }

  public boolean canEditParameters() {
    return factory != null && factory.canEditParameters();
  }

  // Forwards to the factory only if it exists, so the factory is wired only when this runs after
  // init.
  void setModel(XjobModel model) {
    xjobModel = model;
    if (factory != null)
      factory.setModel(model);
  }

  boolean init(XjobSettings auxiliarySettings) {
    try {
      Class<?> factoryClass = Class.forName(factoryClassName);

      // Reports a class that is not a view factory through the same failure path as a missing
      // class.
      if (!JobViewFactory.class.isAssignableFrom(factoryClass)) {
        throw new ClassNotFoundException("class " + factoryClassName + " doesn't extend class " + JobViewFactory.class.getName());
      }

      factory = (JobViewFactory) factoryClass.newInstance();
    } catch (Exception e) {
      System.err.println("Cannot implement plugin " + factoryClassName + ": " + e.getMessage());
      return false;
    }

    if (factory == null) {
      return false;
    }

    // Own XML properties win, and auxiliary settings only fill keys that are missing or null; for
    // example, own {a=1} and auxiliary {a=2, b=3} give {a=1, b=3}.
    Map<String, String> propertiesMap = new HashMap<String, String>();

    if (properties != null && !properties.isEmpty()) {
      for (XjobProperty prop : properties) {
        propertiesMap.put(prop.key, prop.value);
      }
    }
    XjobPlugin auxPlugin = auxiliarySettings == null ? null : auxiliarySettings.findPlugin(factory.getClass());
    if (auxPlugin != null && auxPlugin.properties != null && !auxPlugin.properties.isEmpty()) {
      for (XjobProperty auxProperty : auxPlugin.properties) {
        if (propertiesMap.get(auxProperty.key) == null)
          propertiesMap.put(auxProperty.key, auxProperty.value);
      }
    }
    factory.setProperties(propertiesMap);
    return true;
  }

  // Rebuilds the XML list from the factory's current map, dropping keys with null values; entries
  // follow the map's key iteration order.
  void preparePropertiesForSaving() {
    if (factory.getProperties() == null)
      return;
    Map<String, String> propertiesMap = factory.getProperties();
    if (properties == null)
      properties = new ArrayList<XjobProperty>();
    else
      properties.clear();

    for (String key : propertiesMap.keySet()) {
      String value = propertiesMap.get(key);
      if (value != null)
        properties.add(new XjobProperty(key, value));
    }
  }

  public void xjobPropertyChanged(XjobPropertyType xjobPropertyType) {
    if (factory != null)
      factory.xjobPropertyChanged(xjobPropertyType);
  }
}
