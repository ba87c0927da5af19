/*
 * Lists the job text editor settings, each with a default value, the type its stored string
 * converts to, and a translated label. Defaults and labels are fixed when the enum loads. getValue
 * turns a stored string back into a value of the setting's type reflectively.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.settings;

import java.lang.reflect.Constructor;

import ru.telbeza.utils.Translator;

/**
 * general information about JSTextJob properties
 *
 */
public enum JSTextProperty implements JSProperty {
    KeyMapping("ui", String.class, Translator.translateJobEditor("KEY_MAPPING")),
    ParameterNames("text + gsl", String.class, Translator.translateJobEditor("PARAMETER_NAMES")),
    /**
     * These two defaults are themselves translated strings, so the default depends on the
     * translation active when the enum loads.
     */
    ParameterCase(Translator.translateJobEditor("UNCHANGED"), String.class, Translator.translateJobEditor("PARAMETER_NAME_CASE")),
    TextLayout(Translator.translateJobEditor("LOOP"), String.class, Translator.translateJobEditor("TEXT_LAYOUT")),
    FontName("Monospaced", String.class, Translator.translateJobEditor("FONT_NAME")),
    /**
     * The int literals autobox to Integer, which matches the declared value class.
     */
    FontSize(12, Integer.class, Translator.translateJobEditor("FONT_SIZE")),
    ParamIndent(4, Integer.class, Translator.translateJobEditor("PARAMETER_IDENTATION")),
    IfthnIndent(2, Integer.class, Translator.translateJobEditor("INSTRUCTION_INDENTATION")),
    IndentIfthns(Boolean.TRUE, Boolean.class, Translator.translateJobEditor("INDENT_NESTED")),
    SlashedZeroes(Boolean.FALSE, Boolean.class, Translator.translateJobEditor("SLASHED_ZEROES")),
    DisplayDisabled(Boolean.TRUE, Boolean.class, Translator.translateJobEditor("SHOW_DISABLED_PARAMETER_GROUP")),
    AutoToggling(Boolean.TRUE, Boolean.class, Translator.translateJobEditor("AUTO_FOL_TOGGLING")),
    UnfoldSelected(Boolean.TRUE, Boolean.class, Translator.translateJobEditor("UNFOLD_SELECTED_MODULES")),
    UnfoldInserted(Boolean.TRUE, Boolean.class, Translator.translateJobEditor("UNFOLD_INSERTED_MODULES")),
    ShowSwitches(Boolean.FALSE, Boolean.class, Translator.translateJobEditor("SHOW_SWITCHES")),
    ShowCommented(Boolean.TRUE, Boolean.class, Translator.translateJobEditor("SHOW_COMMENTED_OUT_MODULES"));
    private final Object defaultValue;
    private final Class<?> valueClass;
    private final String alias;

    private JSTextProperty(Object defaultValue, Class<?> valueClass, String alias) {
        this.defaultValue = defaultValue;
        this.valueClass = valueClass;
        this.alias = alias;
    }

    @Override
    public Object getValue(String strValue) {
        try {
            // Each valueClass used here is String, Integer or Boolean, and each has a public
            // String constructor. For example, FontSize with "14" gives Integer 14. With "abc",
            // newInstance wraps the NumberFormatException in an InvocationTargetException, which
            // is caught here and gives null. For Boolean, any string other than "true" in any case
            // yields false rather than an error.
            Constructor<?> c = valueClass.getDeclaredConstructor(String.class);
            
            return c.newInstance(strValue);
        } catch (Exception exc) {
            exc.printStackTrace();
            return null;
        }
    }

    @Override
    public Object getDefaultValue() {
        // Returned as created, with the type given by the matching value class.
        return defaultValue;
    }

    public String getAlias() {
        return alias;
    }
}
