/*
 * Entry for one item of a parameter menu, tied to the job's menu state and the document. The label
 * is the item's title, greyed out through HTML when the job marks that item disabled, or the
 * translated HINT_NONE text for an item without a name. Help comes from an optional job value,
 * which the shorter constructor leaves out.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.menus;

import ru.dorroria.dict.DtObject;
import ru.dorroria.dict.DtParMenuItem;
import ru.dorroria.xjob.job.JobParMenu;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobValueState;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;
import ru.telbeza.cluster.xjob.jsTextVisual.visual.JSTextGroup;
import ru.telbeza.utils.Translator;

@SuppressWarnings("serial")
public class JSPopupOptionChoice extends JSAutoCompleteChoice {
   private final DtParMenuItem option;
   private final JobValue value;
   private final JobParMenu menu;
   private final JSTextJobDocument document;

   public JSPopupOptionChoice(DtParMenuItem option, JobParMenu menu, JobValue value, JSTextJobDocument document) {
      this.option= option;
      this.value= value;
      this.menu= menu;
      this.document= document;
   }
   public JSPopupOptionChoice(DtParMenuItem option, JobParMenu menu, JSTextJobDocument document) {
      this(option, menu, null, document);
   }
   public DtParMenuItem getOption() {
      return option;
   }
   /**
    * Looks up the job menu's own item by this option's id and compares its state with DISABLED, so
    * the answer follows the current job state.
    */
   public boolean isDisabled() {
      return menu.getItem(option.getId()).getState() == JobValueState.DISABLED;
   }
   @Override
   public String toString() {
      // The name check comes first, so an unnamed item is never tested for being disabled.
      return option.getName() == null || option.getName().length() == 0
      ? Translator.translateJobEditor("HINT_NONE")
      : isDisabled()
        ? String.format("<html><font color=\"e0e0e0\">%s</font>", JSTextGroup.getTitle(document, option))
        : JSTextGroup.getTitle(document, option);
   }
   @Override
   public DtObject getHelpObject() {
      // Help is available only for a named item that was built with a value.
      return option.getName() == null || option.getName().length() == 0
      ? null
      : value == null
        ? null
        : value.getDtObject();
   }
}
