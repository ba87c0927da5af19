/*
 * Lists the parameterization view's properties, each holding a default value and a value class.
 * getValue builds a value through that class's String constructor, so "true" yields a Boolean.
 */
package ru.dorroria.xjob.paramVisual;

import java.lang.reflect.Constructor;

public enum ParameterizationPropertyType {

	/** Видна ли область ввода данных у вьювера параметров. */
	EditAreaVisible(Boolean.FALSE, Boolean.class);

	private final Class<?> valueClass;
	private final Object defaultValue;

	ParameterizationPropertyType(Object defaultValue, Class<?> valueClass)
	{
		this.defaultValue = defaultValue;
		this.valueClass = valueClass;
	}

	Object getValue(String strValue)
	{
		try {
			Constructor<?> c = valueClass.getDeclaredConstructor(String.class);
			return c.newInstance(strValue);
		}
		catch (Exception exc)
		{
			// Any failure, such as a class with no String constructor, prints the stack trace and
			// yields null.
			exc.printStackTrace();
		}
		return null;
	}

	Object getDefaultValue() {
		return defaultValue;
	}

}
