/*
 * Autocomplete entry for a dictionary patch, where the used flag doubles as the inherited comment
 * flag. Used patches are drawn struck through, entries sort by the patch comparator, and filtering
 * matches against a name that may have its short prefix cut off.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.menus;

import ru.dorroria.dict.DtPatch;

@SuppressWarnings("serial")
public class JSPatchChoice extends JSAutoCompleteChoice {
   private final DtPatch patch;
   private final String filterWith;

   public JSPatchChoice(DtPatch patch, boolean used) {
      this.patch= patch;
      comment= used;
      final String name= patch.getName();
      // A prefix is dropped only when the first underscore sits at index 3, another underscore
      // follows, and the rest does not start with "_xp_": "abc_def_1" filters as "def_1", while
      // "abc_xp_1" and "abc_def" keep the full name.
      final int sep= name.indexOf('_');
      this.filterWith= sep == 3
        && name.lastIndexOf('_')>sep
        && !name.substring(sep).startsWith("_xp_")// exclude xpN patches
        ? name.substring(sep + 1)
        : name;
   }
   public DtPatch getPatch() {
      return patch;
   }
   @Override
   public String toString() {
      return comment ? String.format("<html><strike>%s</strike>", patch.getName()) : patch.getName();
   }
   @Override
   public int compareTo(Object o) {
      // Only other JSPatchChoice objects can be compared; anything else fails the cast.
      DtPatch other= ((JSPatchChoice)o).patch;
      return DtPatch.getComparator().compare(patch, other);
   }
   @Override
   public String filterWith() {
      return filterWith;
   }
}
