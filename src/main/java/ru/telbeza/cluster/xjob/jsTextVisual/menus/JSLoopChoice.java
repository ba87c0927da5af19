/*
 * Autocomplete entry wrapping a JobLoop, labelled by the given text or by the loop number.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.menus;

import ru.dorroria.xjob.job.JobLoop;

@SuppressWarnings("serial")
public class JSLoopChoice extends JSAutoCompleteChoice {
   private final JobLoop loop;
   private final String text;

   public JSLoopChoice(JobLoop loop, String text) {
      this.loop= loop;
      this.text= text;
   }
   public JobLoop getLoop() {
      return loop;
   }
   @Override
   public String toString() {
      // Null text falls back to the loop's number, so such a choice needs a non-null loop.
      return text == null ? Short.toString(loop.getNumber()) : text;
   }
}
