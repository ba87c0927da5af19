/*
 * Menu entry for a dictionary module that opens a submenu of the module's options. The label is
 * the module name followed by an arrow, and hasPopup always reports true. The first getPopup call
 * looks the full module up in the dictionary by name and fills a new menu with one
 * JSModuleOptionChoice per option; that menu is then reused. Help lookups resolve the same name
 * against the dictionary.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.menus;

import java.util.ArrayList;

import ru.dorroria.dict.DtDictionary;
import ru.dorroria.dict.DtModule;
import ru.dorroria.dict.DtModuleGist;
import ru.dorroria.dict.DtObject;
import ru.dorroria.dict.DtOption;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;

@SuppressWarnings("serial")
public class JSModuleChoice extends JSAutoCompleteChoice {
   private final DtModuleGist module;
   private final DtDictionary dict;
   private final JSTextJobDocument document;
   /**
    * Built on the first getPopup call and cached for the life of this entry.
    */
   private JSAutoCompleteMenu optionPopup= null;

   public JSModuleChoice(DtDictionary dict, DtModuleGist module, JSTextJobDocument document) {
      this.dict= dict;
      this.module= module;
      this.document= document;
   }
   public DtModuleGist getModuleGist() {
      return module;
   }
   @Override
   public String toString() {
      return getName() + " \u2192";
   }
   @Override
   public String getName() {
      return module.toString();
   }
   @Override
   public boolean hasPopup() {
      return true;
   }
   @Override
   public JSAutoCompleteMenu getPopup() {
      // Once built, the menu is not refreshed, so later dictionary changes do not reach it.
      if (optionPopup == null) {
         optionPopup= new JSAutoCompleteMenu(
            null, true, true, false, false, null
         );
         final ArrayList<JSAutoCompleteChoice> choices= new ArrayList<JSAutoCompleteChoice>();
         DtModule module= dict.getModule(this.module.toString());
         // An unknown module name still yields a populated, but empty, menu.
         if (module != null) {
            for (DtOption o : module.getOptions()) {
               choices.add(
                  new JSModuleOptionChoice(o, document)
               );
            }
         }
         optionPopup.populate(choices);
      }
      return optionPopup;
   }

   @Override
   public DtObject getHelpObject() {
      return dict.getModule(getName());
   }
}
