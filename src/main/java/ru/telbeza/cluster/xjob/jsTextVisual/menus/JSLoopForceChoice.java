/*
 * Loop entry built without text, so it is always labelled by its loop number.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.menus;

import ru.dorroria.xjob.job.JobLoop;

@SuppressWarnings("serial")
public class JSLoopForceChoice extends JSLoopChoice {
   public JSLoopForceChoice(JobLoop loop) {
      super(loop, null);
   }
}
