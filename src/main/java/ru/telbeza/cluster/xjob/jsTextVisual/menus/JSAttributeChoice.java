/*
 * Wraps any object as an auto-complete choice labelled with the object's text, or with the
 * translated HINT_NONE text when that text is empty.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.menus;

import ru.telbeza.utils.Translator;

public class JSAttributeChoice extends JSAutoCompleteChoice
{
	private final Object attribute;
	private final boolean empty;

	public JSAttributeChoice(Object attr)
	{
		attribute = attr;
		// Emptiness is fixed at construction, and a null attribute throws NullPointerException
		// here.
		empty = attribute.toString().isEmpty();
	}

	@Override
	public String toString()
	{
		return empty ? Translator.translateJobEditor("HINT_NONE") : attribute.toString() ;
	}
}
