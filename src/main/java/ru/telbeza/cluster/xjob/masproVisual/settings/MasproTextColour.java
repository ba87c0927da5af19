/*
 * Lists the syntax token classes of the editor, each with a default colour, bold and italic flags,
 * the jsyntaxpane TokenType it styles and a translated hint shown in the settings colour table. As
 * a MasproProperty, its default value is its colour, and getValue turns a stored string into a
 * Color through ColorUtils. Parsing failures print the stack trace and yield null, so callers must
 * handle a null colour.
 */
package ru.telbeza.cluster.xjob.masproVisual.settings;

import java.awt.Color;

import jsyntaxpane.TokenType;

import ru.dorroria.util.ColorUtils;
import ru.telbeza.utils.Translator;

/**
 * Enum to encapsulate colours tokens for Mas·pro text editor
 */
public enum MasproTextColour implements MasproProperty {

    /** Script directives colour */
    DirectiveColour(Color.BLACK, true, true, TokenType.TYPE2, "/" + Translator.translateJobEditor("SCRIPT_DIRECTIVES")),

    /** Locate commands and keywords colour */
    LocateKeywordColour(Color.RED.darker(), false, true, TokenType.KEYWORD, Translator.translateJobEditor("LOCATE_COMMANDS_AND_KEYWORDS")),
    
    /** Table work commands colour */
    AsproKeywordColour(Color.BLUE.darker(), true, true, TokenType.KEYWORD2, Translator.translateJobEditor("TABLE_WORK_COMMANDS")),
    
    /** Table work substitutions colour */
    AsproVariableColour(Color.MAGENTA.darker(), false, false, TokenType.TYPE, Translator.translateJobEditor("TABLE_WORK_SUBSTITUTIONS")),
    
    /** Identifier colour */
    IdentifierColour(Color.CYAN.darker().darker(), false, false, TokenType.IDENTIFIER, Translator.translateJobEditor("IDENTIFIERS")),
    
    /** String literal colour */
    StringLiteralColour(Color.GREEN.darker(), false, false, TokenType.STRING, Translator.translateJobEditor("STRING_LITERALS")),
    
    /**
     * Numeric literals share the default colour of string literals, Color.GREEN.darker(), but are
     * a separate constant and can be changed on their own.
     */
    NumericLiteralColour(Color.GREEN.darker(), false, false, TokenType.NUMBER, Translator.translateJobEditor("NUMERIC_LITERALS")),
    
    OperatorColour(Color.BLACK, false, false, TokenType.OPERATOR, Translator.translateJobEditor("OPERATORS")),

    /**
     * Two darker() steps give comments a deeper green than both literal kinds.
     */
    CommentColour(Color.GREEN.darker().darker(), false, false, TokenType.COMMENT, Translator.translateJobEditor("COMMENTS"));

    private final Color colour;

    private final boolean bold;

    private final boolean italic;

    /**
     * Hints are translated once, while the enum class initialises, so they keep the language that
     * was active at that moment.
     */
    private final String hint;

    private final TokenType type;

    private MasproTextColour(Color colour, boolean bold, boolean italic, TokenType type, String hint) {
        this.colour = colour;
        this.bold = bold;
        this.italic = italic;
        this.type = type;
        this.hint = hint;
    }

    public Color getColour() {
        return colour;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public TokenType getType() {
        return type;
    }

    public String getHint() {
        return hint;
    }

    /**
     * The settings panel's defaults button writes this colour back to the factory for each
     * constant.
     */
    @Override
    public Object getDefaultValue() {
        return getColour();
    }

    @Override
    public Object getValue(String strValue) {

        try {
            // Any exception from parsing is caught here, so an unreadable string yields null
            // instead of propagating.
            return ColorUtils.getColorFor(strValue);
        } catch (Exception exc) {
            exc.printStackTrace();
            return null;
        }
    }
}
