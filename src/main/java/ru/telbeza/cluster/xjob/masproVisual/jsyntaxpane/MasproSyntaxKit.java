/*
 * Supplies a jsyntaxpane kit for Mas·pro scripts and the lexer it colours them with. A static
 * block fills the class's shared configuration with undo and redo actions on menu Z and Y and a
 * component list: pair marker, line numbers ruler and token selector. The constructor hands the
 * kit a new lexer. The lexer cuts the segment at newlines and classifies each line on its own, so
 * no state carries from one line to the next. Token starts are ofst plus the index in the segment.
 */
package ru.telbeza.cluster.xjob.masproVisual.jsyntaxpane;

import java.util.List;

import javax.swing.text.Segment;

import jsyntaxpane.DefaultSyntaxKit;
import jsyntaxpane.Lexer;
import jsyntaxpane.Token;
import jsyntaxpane.TokenType;
import jsyntaxpane.util.Configuration;

import ru.telbeza.cluster.xjob.masproVisual.jsyntaxpane.actions.RedoAction;
import ru.telbeza.cluster.xjob.masproVisual.jsyntaxpane.actions.UndoAction;
import ru.telbeza.cluster.xjob.masproVisual.jsyntaxpane.components.TokenSelector;

/**
 * jsyntaxpane kit of the Mas·pro scripts: the Mas·pro lexer, undo and redo through the job,
 * the token selector component (the colours are set by the Mas·pro editor settings)
 */
public class MasproSyntaxKit extends DefaultSyntaxKit {

    static {
        // Runs once when the class loads, before any kit instance exists, so every editor built
        // with this kit reads these same entries.
        Configuration config = DefaultSyntaxKit.getConfig(MasproSyntaxKit.class);
        config.put("Action.undo", UndoAction.class.getName() + ", menu Z");
        config.put("Action.redo", RedoAction.class.getName() + ", menu Y");
        config.put("Components", "jsyntaxpane.components.PairsMarker, jsyntaxpane.components.LineNumbersRuler, "
                + TokenSelector.class.getName());
    }

    public MasproSyntaxKit() {
        super(new MasproLexer());
    }

    /**
     * Lexer of the Mas·pro scripts. Lines starting with {@code /} are script directives, lines
     * starting with {@code *} are comments; the first word of a statement and a word followed
     * by {@code =} are locate commands and keywords, the first word of a {@code {…}} table work
     * block is a table work command, {@code #…#} and {@code %…%} are table work substitutions.
     */
    public static class MasproLexer implements Lexer {

        private static final String OPERATORS = "=+-*/(),;:<>.&|!^[]{}";

        @Override
        public void parse(Segment segment, int ofst, List<Token> tokens) {
            int length = segment.length();
            int lineStart = 0;
            // Each pass takes one line; lineEnd + 1 steps over the newline, and a last line
            // without a newline ends at length.
            while (lineStart < length) {
                int lineEnd = lineStart;
                while (lineEnd < length && segment.charAt(lineEnd) != '\n')
                    ++lineEnd;
                parseLine(segment, ofst, lineStart, lineEnd, tokens);
                lineStart = lineEnd + 1;
            }
        }

        private void parseLine(Segment s, int ofst, int start, int end, List<Token> tokens) {
            int i = start;
            while (i < end && Character.isWhitespace(s.charAt(i)))
                ++i;
            // Blank or whitespace-only lines add no token.
            if (i >= end)
                return;
            // Tests the very first column, not the first non-blank character, so an indented '*'
            // is lexed as an operator rather than as a comment.
            if (s.charAt(start) == '*') {
                tokens.add(new Token(TokenType.COMMENT, ofst + start, end - start));
                return;
            }
            boolean statementStart = true;
            // A directive is '/' followed by a letter: "/MASPRO" gives one TYPE2 token of length
            // 7, and the word after it is not treated as a statement start.
            if (s.charAt(i) == '/' && i + 1 < end && Character.isLetter(s.charAt(i + 1))) {
                int j = i + 1;
                while (j < end && Character.isLetterOrDigit(s.charAt(j)))
                    ++j;
                tokens.add(new Token(TokenType.TYPE2, ofst + i, j - i));
                i = j;
                statementStart = false;
            }
            boolean blockStart = false;
            while (i < end) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    ++i;
                } else if (c == '#' || c == '%') {
                    int j = i + 1;
                    while (j < end && s.charAt(j) != c)
                        ++j;
                    j = Math.min(j + 1, end);
                    tokens.add(new Token(TokenType.TYPE, ofst + i, j - i));
                    i = j;
                    statementStart = false;
                } else if (c == '\'' || c == '"') {
                    int j = i + 1;
                    while (j < end && s.charAt(j) != c)
                        ++j;
                    j = Math.min(j + 1, end);
                    tokens.add(new Token(TokenType.STRING, ofst + i, j - i));
                    i = j;
                    statementStart = false;
                } else if (Character.isDigit(c)) {
                    int j = i + 1;
                    // An exponent sign is taken only right after E or e. For "1.5E-3": '.' is
                    // accepted, 'E' because '-' follows it, '-' because 'E' precedes it, then '3',
                    // which gives length 6.
                    while (j < end && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.'
                            || ((s.charAt(j) == 'E' || s.charAt(j) == 'e') && j + 1 < end
                                && (Character.isDigit(s.charAt(j + 1)) || s.charAt(j + 1) == '-' || s.charAt(j + 1) == '+'))
                            || ((s.charAt(j) == '-' || s.charAt(j) == '+') && (s.charAt(j - 1) == 'E' || s.charAt(j - 1) == 'e'))))
                        ++j;
                    tokens.add(new Token(TokenType.NUMBER, ofst + i, j - i));
                    i = j;
                    statementStart = false;
                } else if (Character.isLetter(c) || c == '_') {
                    int j = i + 1;
                    while (j < end && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_'))
                        ++j;
                    int k = j;
                    // Skips only spaces, not tabs, so "A = 1" still marks A as a keyword.
                    while (k < end && s.charAt(k) == ' ')
                        ++k;
                    TokenType type;
                    // A word right after '{' is KEYWORD2 even when it is also followed by '='.
                    if (blockStart)
                        type = TokenType.KEYWORD2;
                    else if (statementStart || (k < end && s.charAt(k) == '='))
                        type = TokenType.KEYWORD;
                    else
                        type = TokenType.IDENTIFIER;
                    tokens.add(new Token(type, ofst + i, j - i));
                    i = j;
                    statementStart = false;
                    blockStart = false;
                } else if (OPERATORS.indexOf(c) >= 0) {
                    tokens.add(new Token(TokenType.OPERATOR, ofst + i, 1));
                    // Only '{' marks the next word as a table work command and only ';' starts a
                    // new statement; every other operator clears both flags.
                    blockStart = c == '{';
                    statementStart = c == ';';
                    ++i;
                } else {
                    // Any other character is skipped and gets no token.
                    ++i;
                }
            }
        }
    }
}
