/*
 * Autocomplete entry that carries an option and a draw object alongside a fixed display text.
 * Nothing here reads the option or the object; they are only handed back through the getters.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.menus;

import ru.dorroria.dict.DtDrawObject;
import ru.dorroria.dict.DtOption;

/**
* JSModuleGSLOptionChoice - элемент автодополнения
*/
@SuppressWarnings("serial")
public class JSModuleGSLOptionChoice extends JSAutoCompleteChoice {
   
   private final String text;
   private final DtOption option;
   private final DtDrawObject object;

   public JSModuleGSLOptionChoice(String text, DtOption option, DtDrawObject object) {
      this.text= text;
      this.option= option;
      this.object= object;
   }
   public DtOption getOption() {
      return option;
   }
   /**
    * Declared as Object although it holds a DtDrawObject, so callers must cast to use it.
    */
   public Object getObject() {
  	 return object;
   }
   @Override
   public String toString() {
      // The text is shown unchanged, so a null text gives a null label.
      return text;
   }
}
