/*
 * Autocomplete entry for a plain suggested string, shown exactly as given.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.menus;

@SuppressWarnings("serial")
public class JSSuggestedValueChoice extends JSAutoCompleteChoice {
   private final String suggestion;

   public JSSuggestedValueChoice(String suggestion) {
      this.suggestion= suggestion;
   }
   @Override
   public String toString() {
      return suggestion;
   }
}
