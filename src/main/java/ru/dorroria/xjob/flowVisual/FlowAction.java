/*
 * Base Swing action that holds a controller for subclasses to use, which may be null. It adds a
 * varargs putValue that bundles several values into one list, such as under ACCELERATOR_KEYS.
 */
package ru.dorroria.xjob.flowVisual;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;

public abstract class FlowAction extends AbstractAction {

	private static final long serialVersionUID = -8176041251167837286L;
	/**
	 * Key for a list of accelerator keys.
	 */
	public final static String ACCELERATOR_KEYS = "AcceleratorKeys";
	
  protected FlowViewController controller = null;

  public FlowAction() {
  }

  public FlowAction(final FlowViewController controller) {
    this.controller = controller;
  }

  public void putValue(String key, Object...values) {
  	List<Object> list = null;
  	if (values != null && values.length > 0) {
  		list = new ArrayList<>(values.length);
  		Collections.addAll(list, values);
  	}
  	// A null or empty values array reaches this call as a null list, not an empty one.
  	putValue(key, list);
  }
}
