/*
 * Entry for one module option, as created by JSModuleChoice for its submenu. The label comes from
 * JSTextGroup.getTitle with the owning document, so it depends on the document as well as the
 * option, and help shows the option itself.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.menus;

import ru.dorroria.dict.DtObject;
import ru.dorroria.dict.DtOption;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;
import ru.telbeza.cluster.xjob.jsTextVisual.visual.JSTextGroup;

@SuppressWarnings("serial")
public class JSModuleOptionChoice extends JSAutoCompleteChoice {
   private final DtOption option;
   private final JSTextJobDocument document;

   public JSModuleOptionChoice(DtOption option, JSTextJobDocument document) {
      this.option= option;
      this.document= document;
   }
   public DtOption getOption() {
      return option;
   }
   @Override
   public String toString() {
      return JSTextGroup.getTitle(document, option);
   }
   @Override
   public DtObject getHelpObject() {
      return getOption();
   }
}
