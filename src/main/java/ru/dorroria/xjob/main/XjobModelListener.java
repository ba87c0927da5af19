/*
 * Callback for objects that react to model change events.
 */
package ru.dorroria.xjob.main;

import java.util.EventListener;

public interface XjobModelListener extends EventListener {
  void xjobModelActionPerformed(XjobModelEvent evt);
}
