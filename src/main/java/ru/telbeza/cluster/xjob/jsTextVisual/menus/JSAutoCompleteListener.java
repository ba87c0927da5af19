/*
 * Callback that is told when an auto-complete choice is selected.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.menus;

public interface JSAutoCompleteListener
{
	public void selectionMade(JSAutoCompleteChoice starter, Enum setCode, Object object);
}
