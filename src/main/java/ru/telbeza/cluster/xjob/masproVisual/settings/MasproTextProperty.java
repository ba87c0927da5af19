/*
 * Holds the two editor font settings, each with a default value, the class its stored string
 * converts to and a translated alias shown in the settings table. getValue builds that class
 * through its single-String constructor, e.g. "14" becomes Integer 14 for FontSize, and prints the
 * stack trace and returns null when construction fails, as for "abc".
 */
package ru.telbeza.cluster.xjob.masproVisual.settings;

import java.lang.reflect.Constructor;

import ru.telbeza.utils.Translator;

/**
 * Enum to encapsulate properties for Mas·pro text editor
 */
public enum MasproTextProperty implements MasproProperty {

    FontName("Monospaced", String.class, Translator.translateJobEditor("FONT_NAME")),

    FontSize(12, Integer.class, Translator.translateJobEditor("FONT_SIZE"));

    private final Object defaultValue;

    private final Class<?> valueClass;
    
    private final String alias;

    private MasproTextProperty(Object defaultValue, Class<?> valueClass, String alias) {
        this.defaultValue = defaultValue;
        this.valueClass = valueClass;
        this.alias = alias;
    }

    @Override
    public Object getValue(String strValue) {

        try {

            Constructor<?> c = valueClass.getDeclaredConstructor(String.class);
            return c.newInstance(strValue);
        } catch (Exception exc) {
            exc.printStackTrace();
            return null;
        }
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    public String getAlias() {
        return alias;
    }
}
