/*
 * Base for auto-complete entries: the label from toString drives naming, sorting and filtering,
 * while the popup and help hooks default to none until a subclass overrides them.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.menus;

import ru.dorroria.dict.DtObject;

public abstract class JSAutoCompleteChoice implements Comparable
{
	protected boolean comment;

	public JSAutoCompleteChoice()
	{
		comment = false;
	}

	@Override
	public abstract String toString();

	public String getName()
	//same as toString()
	{
		return toString();
	}

	public boolean isComment()
	{
		return comment;
	}

	@Override
	public int compareTo(Object o)
	{
		// Sorts choices by label with case-sensitive String.compareTo; the other object only needs
		// a toString.
		return toString().compareTo(o.toString());
	}

	public String filterWith()
	{
		return toString();
	}

	public boolean hasPopup()
	{
		return false;
	}

	public JSAutoCompleteMenu getPopup()
	{
		return null;
	}

	public DtObject getHelpObject()
	{
		return null;
	}
}
