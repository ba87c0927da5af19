/*
 * Stores the console's named flags as a list bound to XML and falls back to built-in defaults for
 * names not yet stored. It tells registered listeners when a stored value changes. A default that
 * is read is copied into the stored list, so it is written out with the rest on marshalling.
 */
package ru.dorroria.xjob.console;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import ru.dorroria.util.Util;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConsoleProperties", propOrder = {
    "properties",
})
public class ConsoleProperties {

  @XmlElement(name = "property")
  private List<Property> properties;
  // Marks that the defaults have been filled. Without it, each miss would append another copy of
  // both defaults.
  @XmlTransient
  private boolean initing = false;
  @XmlTransient
  private List<Property> defaultProperties = new ArrayList<>();
  @XmlTransient
  private List<PropertyChangeListener> listeners = new ArrayList<>();


  // Returns null when the name is neither stored nor a default.
  String getProperty(String name) {
    Property property = find(name, properties);
    if (property != null) {
      return property.getValue();
    } else {
      init();
      property = find(name, defaultProperties);
      if (property != null) {
        if (this.properties == null) {
          this.properties = new ArrayList<>();
        }
        // Adds the same object that sits in the defaults list, so a later setProperty change to it
        // is also seen there.
        properties.add(property);
        return property.getValue();
      }
    }
    return null;
  }

  // Only a change to an already stored value fires listeners. Adding a name for the first time
  // fires nothing.
  void setProperty(String name, boolean value) {

    if (properties == null) {
      properties = new ArrayList<>();
    }

    Property property = find(name, properties);

    if (property != null) {
      String oldValue = property.getValue();
      String newValue = Boolean.toString(value);
      if (!Util.compare(oldValue, newValue)) {
        property.setValue(newValue);
        propertyChanged(name, oldValue, newValue);
      }
    } else {
      properties.add(new Property(name, value));
    }

  }

  void addListener(PropertyChangeListener listener) {
    if (listener == null) {
      return;
    }
    // Skipping a listener that is already present keeps each listener to one event per change.
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  void removeListener(PropertyChangeListener listener) {
    listeners.remove(listener);
  }

  void propertyChanged(String name, String oldValue, String newValue) {
    PropertyChangeEvent event = new PropertyChangeEvent(this, name, oldValue, newValue);
    for (PropertyChangeListener listener : listeners) {
      listener.propertyChange(event);
    }
  }

  private Property find(String name, List<Property> properties) {
    if (properties == null) return null;
    for (Property property : properties) {
      if (Util.compare(name, property.getKey())) {
        return property;
      }
    }
    return null;
  }

  private void init() {
    if (initing) return;
    defaultProperties.add(new Property("DuplicateOutput", true));
    defaultProperties.add(new Property("DisplayAllCommand", false));

    initing = true;
  }

}
