/*
 * Enumerates the flow editor's settings, each pairing a default value with the class that its
 * stored string is parsed into. getValue turns a saved string back into an object. Boolean values
 * go through Boolean.valueOf; other classes go through a constructor taking a String, with a match
 * by toString against enum constants as a fallback. A string that none of these accept is reported
 * on standard error and yields null.
 */
package ru.dorroria.xjob.flowVisual;

import java.awt.Color;
import java.lang.reflect.Constructor;

/**
 * Настройки редактора потока (плагин "Flow editor"). Значения хранятся в {@link FlowJobViewFactory}
 * и сохраняются в настройках JobEditor строками (цвета - через ColorUtils).
 */
public enum FlowPropertyType {
    LibrariesVisible(Boolean.TRUE, Boolean.class)
    , BuffersVisible(Boolean.TRUE, Boolean.class)
    , SwitchesVisible(Boolean.FALSE, Boolean.class)
    , AbbreviationsVisible(Boolean.TRUE, Boolean.class)
    , WarningsVisible(Boolean.TRUE, Boolean.class)
    , CommentsVisible(Boolean.TRUE, Boolean.class)
    , LoopsVisible(Boolean.TRUE, Boolean.class)
    , CommentedVisible(Boolean.TRUE, Boolean.class)
    , ProcsDialogVisible(Boolean.FALSE, Boolean.class)
    , DontTouchScrollBar(Boolean.FALSE, Boolean.class)
    , UndefModuleColor(new Color(255, 170, 170), Color.class)
    , ModuleWithoutDefaultCoding(new Color(255, 240, 160), Color.class)
    , ModuleHighlightColor(new Color(255, 200, 90), Color.class)
    , LibraryHighlightColor(new Color(255, 200, 90), Color.class);

    private final Object defaultValue;
    private final Class<?> valueClass;

    private FlowPropertyType(Object defaultValue, Class<?> valueClass) {
        this.defaultValue = defaultValue;
        this.valueClass = valueClass;
    }

    /**
     * Возвращает значение настройки, записанное строкой, или null, если строка не подходит.
     */
    public Object getValue(String strValue) {
        if (valueClass == Boolean.class)
            return Boolean.valueOf(strValue);
        // Any failure lands in the catch: no String constructor, an inaccessible one, or the
        // constructor itself throwing.
        try {
            Constructor<?> constructor = valueClass.getDeclaredConstructor(String.class);
            return constructor.newInstance(strValue);
        } catch (Exception exc) {
            // Enum fallback: the first constant whose toString equals the string wins, and the
            // comparison is case-sensitive.
            if (valueClass.isEnum()) {
                for (Object obj : valueClass.getEnumConstants()) {
                    if (obj.toString().equals(strValue))
                        return obj;
                }
            }
            // Reaching this line means no conversion applied; the setting name and the raw string
            // go to standard error.
            System.err.println("The flow property " + this + " has wrong value: " + strValue);
            return null;
        }
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
