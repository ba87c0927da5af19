/*
 * Autocomplete entry pairing a Byte number with an optional display name.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.menus;

@SuppressWarnings("serial")
public class JSLibriNumberChoice extends JSAutoCompleteChoice {
   private final Byte number;
   private final String name;

   public JSLibriNumberChoice(Byte number, String name) {
      this.number= number;
      this.name= name;
   }
   public Byte getNumber() {
      return number;
   }
   @Override
   public String toString() {
      // Without a name the entry shows the number, so a number of 5 displays as "5".
      return name == null ? number.toString() : name;
   }
}
