/*
 * Callback that receives the text a suggestion popup accepted.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.dialogs;

public interface JSSuggestionInserter {

	void insertSuggestion(String command);
}
