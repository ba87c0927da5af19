/*
 * Abstract base for choosers of module requests, reacting only to letter keys typed by the user.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.menus;

import ru.dorroria.xjob.job.JobModule;
import ru.telbeza.cluster.xjob.jsTextVisual.visual.JSTextVisualizer;

/**
* Управляет принятием решений по запросам пользователя, относящимся к модулю.
*/
public abstract class JSModuleChooser extends JSChooser {
   /**
    * Bundles a job module with a before flag for subclasses; both fields are filled in the
    * constructor.
    */
   public static class Context {
      protected JobModule module;
      protected boolean before;
      public Context(JobModule module, boolean before) {
         this.module= module;
         this.before= before;
      }
   }
   public JSModuleChooser(JSHint hint,
                          JSTextVisualizer paster)
   {
      super(hint, paster);
   }
   /**
    * Digits, punctuation and whitespace are rejected; Character.isLetter also accepts non-Latin
    * letters such as Cyrillic.
    */
   @Override
   public boolean accepts(char key) {
      return Character.isLetter(key);
   }
}
