package ru.telbeza.cluster.xjob.jsTextVisual.menus;

import java.util.ArrayList;

import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextPane;
import ru.telbeza.cluster.xjob.jsTextVisual.visual.JSBrowser;
import ru.telbeza.cluster.xjob.jsTextVisual.visual.JSDefaulter;

/**
* Управляет значением, которое задаётся пользователем на основании подсказки.
* Подсказки могут раскрываться в виде всплывающего списка (см. {@link #expand}),
* через браузер (см. {@link #browse()}) либо заполняться значением по
* умолчанию (см. {@link #defau1t()}).
* @see JSChooser
* @see JSAutoCompleteMenu
*/
public class JSHint implements JSAutoCompleteListener {
   /**
    * Маркер места в тексте подсказки, где показывается текущий выбор.
    */
   public static String choiceMarker= "$$";
   private JSAutoCompleteMenu chooser;
   private JSBufferChoice currentChoice;
   private JSHintChoiceListener listener;
   private final String hint;
   private final ArrayList<JSBufferChoice> choices;
   private JSBrowser browser;
   private JSDefaulter defaulter;

   /**
    * Создаёт подсказку с возможностью выбора из предложенных вариантов.
    * {@link #browser}, {@link #defaulter} задаются дополнительно.
    * @param hint собственно подсказка
    * @param choices список выбора
    * @see #choiceMarker
    */
   public JSHint(String hint, ArrayList<JSBufferChoice> choices) {
      this.hint= hint;
      this.choices= choices;
      if (choices != null) {
         chooser= new JSAutoCompleteMenu(
            null, false, true, true, true, null
         );
         chooser.populate(new ArrayList<JSAutoCompleteChoice>(choices));
         currentChoice= choices.get(0);
      }
   }
   /**
    * Задаёт внешнего слушателя смены выбора.
    * @param listener
    * @see JSHintChoiceListener
    */
   public void setListener(JSHintChoiceListener listener) {
      this.listener= listener;
   }
   /**
    * Задаёт браузер для этой подсказки.
    * Даже если браузер задан, он не будет раскрываться автоматически, только
    * через {@link #browse}.
    * @see #browse
    * @param browser
    * @see JSBrowser
    */
   public void setBrowser(JSBrowser browser) {
      this.browser= browser;
   }
   /**
    * Возвращает браузер, назначенный данной подсказке.
    * @return назначенный браузер (возможно <tt>null</tt>).
    * @see JSBrowser
    */
   public JSBrowser getBrowser() {
      return browser;
   }
   public boolean isBrowsable() {
      return browser != null;
   }
   /**
    * Задаёт вставщик данных по умолчанию для этой подсказки.
    * Даже если вставщик задан, он не будет применяться автоматически,
    * только через {@link #defau1t}.
    * @param defaulter
    * @see JSDefaulter
    * @see #defau1t()
    */
   public void setDefaulter(JSDefaulter defaulter) {
      this.defaulter= defaulter;
   }
   /**
    * Возвращает вставщик данных по умолчанию, назначенный данной подсказке.
    * @return назначенный вставщик (возможно <tt>null</tt>).
    * @see JSDefaulter
    */
   public JSDefaulter getDefaulter() {
      return defaulter;
   }
   public boolean isDefaultable() {
      return defaulter != null;
   }
   @Override
   public String toString() {
      return hint;
   }
   public boolean hasChoices() {
      return choices != null;
   }
   public int getChoiceTextOffset() {
      return hint.indexOf(choiceMarker);
   }
   public int getChoiceTextLength() {
      return choiceMarker.length();
   }
   /**
    * Возвращает текущий выбор подсказки.
    * @return выбор или <tt>null</tt>, если подсказка не является интерактивной.
    * @see JSBufferChoice
    */
   public JSBufferChoice getCurrentChoice() {
      return currentChoice;
   }
   /**
    * Раскрывает подсказку в виде списка с выбором.
    * Если подсказка не интерактивна, метод не имеет эффекта.
    * @param invoker инициатор раскрытия
    * @param x координата раскрытия
    * @param y координата раскрытия
    */
   public void expand(JSTextPane invoker, int x, int y) {
      if (chooser != null) {
         chooser.display(
            this, invoker, x, y, currentChoice.toString(), currentChoice.toString(), null, -1
         );
      }
   }
   /**
    * Раскрывает подсказку в виде браузера.
    * Если браузер не назначен, метод ничего не делает.
    * @see #browser
    * @see JSBrowser
    */
   public void browse() {
      if (isBrowsable()) {
         browser.browse();
      }
   }
   /**
    * Применяет вставщик данных по умолчанию для подсказки.
    * Если вставщик не назначен, метод ничего не делает.
    * @see #defaulter
    * @see JSDefaulter
    */
   public void defau1t() {
      if (isDefaultable()) {
         defaulter.defau1t();
      }
   }
   @Override
   public void selectionMade(JSAutoCompleteChoice selection, Enum id, Object context) {
      currentChoice= (JSBufferChoice)selection;
      if (listener != null) {
         listener.choiceChanged(currentChoice);
      }
   }
}
