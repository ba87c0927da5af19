/*
 * Autocomplete entry for a named identifier tagged with a database identifier type. Its label and
 * its equality both rest on the identifier string, while the type is only kept for callers to read
 * back.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.menus;

import ru.dorroria.dict.DtParDataBase;
import ru.telbeza.utils.Translator;

@SuppressWarnings("serial")
public class JSIdentifierChoice extends JSAutoCompleteChoice {
   private final String identifier;
   private DtParDataBase.DataBaseIdentifiers type;
   public JSIdentifierChoice(String ident,
                             DtParDataBase.DataBaseIdentifiers type)
   {
      this.identifier= ident;
      this.type= type;
   }
   public DtParDataBase.DataBaseIdentifiers getType() {
      return type;
   }
   @Override
   public String toString() {
      // A null or empty identifier is shown as the translated HINT_NONE text instead of a blank
      // entry.
      return identifier == null || identifier.length() == 0
      ? Translator.translateJobEditor("HINT_NONE")
      : identifier;
   }
   @Override
   public boolean equals(Object anObject) {
      // Equality compares identifier strings only and ignores the type; an entry with a null
      // identifier equals nothing, not even itself.
      return identifier == null || !(anObject instanceof JSIdentifierChoice)
      ? false
      : identifier.equals(((JSIdentifierChoice)anObject).identifier);
   }
}
