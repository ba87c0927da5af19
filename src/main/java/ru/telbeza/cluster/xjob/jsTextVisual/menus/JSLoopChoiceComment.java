/*
 * Loop entry holding only text and no loop, marked through the inherited comment flag.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.menus;

@SuppressWarnings("serial")
public class JSLoopChoiceComment extends JSLoopChoice {
   public JSLoopChoiceComment(String text) {
      super(null, text);
      comment= true;
   }
}
