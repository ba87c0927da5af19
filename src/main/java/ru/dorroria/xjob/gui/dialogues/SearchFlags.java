/*
 * Holds search options in package-private fields with public read-only getters, so only classes in
 * this package can change them.
 */
package ru.dorroria.xjob.gui.dialogues;

/**
 * Search options.
 */
public class SearchFlags{
    boolean caseSensitive = false;
    boolean wholeWords = false;
    boolean wrapSearch = false;
    boolean regExp = false;
    boolean selected = false;
    /**
     * Every option starts off except direction, which defaults to forward.
     */
    boolean forward = true;

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public boolean isWholeWords() {
        return wholeWords;
    }

    public boolean isWrapSearch() {
        return wrapSearch;
    }

    public boolean isRegExp() {
        return regExp;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isForward() {
        return forward;
    }
}
