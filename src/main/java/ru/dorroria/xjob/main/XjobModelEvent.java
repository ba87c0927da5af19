/*
 * Event passed to model listeners, carrying a source, one of a fixed set of change kinds and an
 * optional payload whose type depends on the kind.
 */
package ru.dorroria.xjob.main;

import java.util.EventObject;

public class XjobModelEvent extends EventObject {
  private final Type type;
  private final Object data;

  public enum Type {
    Before_Quit, Property_Changed, Job_Added, Job_Removed, Current_Job_Changed, Job_Name_Changed, Plugin_Visible_Changed, Job_Modified, Job_Rebuilded
  }

  /**
   * Package-private, so only classes in this package create events.
   */
  XjobModelEvent(Object source, Type type, Object data) {
    super(source);
    this.type = type;
    this.data = data;
  }

  public Type getType() {
    return type;
  }

  public Object getData() {
    return data;
  }
}
