package com.fendenex.environet.evo.facilities.svc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads a collection formula token by token. A formula is written as operands joined by
 * operators, e.g. {@code SUM([rack*.kW]) / COUNT({5d6c...}) * 100}:
 * <ul>
 * <li>type 0 - anything that cannot be read (an unknown character, an unclosed bracket, quote or
 * parenthesis); the rest of the formula becomes this token</li>
 * <li>type 1 - operator; sub type 11 +, 12 -, 13 *, 14 /, 15 ^, 16 &amp; (and), 17 | (or)</li>
 * <li>type 2 - a parenthesised group, name is the text inside the parentheses</li>
 * <li>type 3 - numeric literal such as 12 or 0.5</li>
 * <li>type 4 - point name pattern in square brackets, e.g. [Rack*], with '*' and '?' wildcards</li>
 * <li>type 5 - function name, followed by its parameter group; sub type 31 SUM, 32 PRODUCT,
 * 33 MIN, 34 MAX, 35 AVG, 36 COUNT, 37 FACETS (points whose facets match the key,value pairs of
 * the group), 38 AND, 39 OR, 41 CONCAT, 42 PREV (previous value), 43 DELTATIME, 44 NETMTD (net
 * month to date consumption)</li>
 * <li>type 6 - boolean literal true or false</li>
 * <li>type 8 - string literal in double or single quotes</li>
 * <li>type 9 - point uuid in braces, e.g. {5d6c8a6e-...}</li>
 * </ul>
 */
public class CollectionFormulaParser {

    /**
     * Fixed codes, not ordinals; no token of type 7 is ever produced.
     */
    public static final int INVALID = 0;
    public static final int OPERATOR = 1;
    public static final int GROUP = 2;
    public static final int NUMBER = 3;
    public static final int NAME_PATTERN = 4;
    public static final int FUNCTION = 5;
    public static final int BOOLEAN = 6;
    public static final int STRING = 8;
    public static final int UUID = 9;

    /** Sub type of the FACETS function; getTokenValuesByType lists its parameter groups under it. */
    public static final int FACETS = 37;

    /**
     * Operator sub types 11-17 and function sub types 31-44 do not overlap, so a sub type alone
     * names the operator or function.
     */
    private static final Map<Character, Integer> OPERATORS = new HashMap<>();
    private static final Map<String, Integer> FUNCTIONS = new HashMap<>();

    static {
        // '-' is always read as an operator, so -5 gives operator 12 and then number 5; there are
        // no negative literals.
        OPERATORS.put('+', 11);
        OPERATORS.put('-', 12);
        OPERATORS.put('*', 13);
        OPERATORS.put('/', 14);
        OPERATORS.put('^', 15);
        OPERATORS.put('&', 16);
        OPERATORS.put('|', 17);

        FUNCTIONS.put("SUM", 31);
        FUNCTIONS.put("PRODUCT", 32);
        FUNCTIONS.put("MIN", 33);
        FUNCTIONS.put("MAX", 34);
        FUNCTIONS.put("AVG", 35);
        FUNCTIONS.put("COUNT", 36);
        FUNCTIONS.put("FACETS", FACETS);
        FUNCTIONS.put("AND", 38);
        FUNCTIONS.put("OR", 39);
        FUNCTIONS.put("CONCAT", 41);
        FUNCTIONS.put("PREV", 42);
        FUNCTIONS.put("DELTATIME", 43);
        FUNCTIONS.put("NETMTD", 44);
    }

    private final String formula;
    private int position = 0;

    public CollectionFormulaParser(String formula) {
        // Null reads as an empty formula, whose first token is null.
        this.formula = (formula == null) ? "" : formula;
    }

    /**
     * The next token, or null at the end of the formula.
     */
    public CollectionToken getNextToken() {
        int start = position;
        CollectionToken token = readToken();
        if (token == null) {
            // readToken has skipped trailing whitespace before finding the end; going back keeps
            // position unchanged, so later calls keep returning null.
            position = start;
        }
        return token;
    }

    /**
     * The token getNextToken would return, without moving past it.
     */
    public CollectionToken peekNextToken() {
        int start = position;
        CollectionToken token = readToken();
        // Restored even after an INVALID token, which would otherwise have moved to the end of the
        // formula.
        position = start;
        return token;
    }

    /**
     * The tokens of the given types anywhere in the formula, groups and function parameters
     * included, by type. Only types that occur are keys, so an empty map means none occurs. Under
     * {@link #FACETS} come the parameter groups of the FACETS functions.
     */
    public static Map<Integer, List<CollectionToken>> getTokenValuesByType(String formula, Integer... types) {
        // Keys come in the order their first token was met. Example: "SUM([a*]) + {u1}" with
        // NAME_PATTERN and UUID gives {4=[a*], 9=[u1]}.
        Map<Integer, List<CollectionToken>> tokensByType = new LinkedHashMap<>();
        collectTokens(formula, Arrays.asList(types), tokensByType);
        return tokensByType;
    }

    /**
     * Splits a parameter list at the commas that are not inside parentheses, brackets, braces or
     * quotes; each part is trimmed.
     */
    public static List<String> paramSplit(String params) {
        List<String> parts = new ArrayList<>();
        // Null gives no parts, but an empty string gives one empty part.
        if (params == null) {
            return parts;
        }
        int depth = 0;
        char quote = 0;
        int start = 0;
        for (int i = 0; i < params.length(); i++) {
            char c = params.charAt(i);
            // Inside quotes everything, commas and brackets included, is text until the same quote
            // character comes again.
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '(' || c == '[' || c == '{') {
                // All three bracket kinds share one depth counter. Example: "a, (b,c), 'x,y'"
                // gives a, (b,c) and 'x,y'.
                depth++;
            } else if (c == ')' || c == ']' || c == '}') {
                depth--;
            } else if (c == ',' && depth == 0) {
                parts.add(params.substring(start, i).trim());
                start = i + 1;
            }
        }
        // The text after the last comma is always added, so "a," gives a and an empty part.
        parts.add(params.substring(start).trim());
        return parts;
    }

    /**
     * Walks one formula level and recurses into each parameter of every group, so nesting depth
     * sets the recursion depth.
     */
    private static void collectTokens(String formula, List<Integer> types, Map<Integer, List<CollectionToken>> tokensByType) {
        CollectionFormulaParser parser = new CollectionFormulaParser(formula);
        CollectionToken token;
        while ((token = parser.getNextToken()) != null) {
            if (token.getTokenType() == FUNCTION && token.getTokenSubType() == FACETS) {
                // Whatever token follows FACETS is taken as its parameters and is not searched, so
                // tokens inside a FACETS group are never collected under other types.
                CollectionToken params = parser.getNextToken();
                // When FACETS is not asked for, its parameters are skipped altogether.
                if (params != null && types.contains(FACETS)) {
                    tokensByType.computeIfAbsent(FACETS, k -> new ArrayList<>()).add(params);
                }
                continue;
            }
            // A requested GROUP is recorded before the tokens inside it.
            if (types.contains(token.getTokenType())) {
                tokensByType.computeIfAbsent(token.getTokenType(), k -> new ArrayList<>()).add(token);
            }
            if (token.getTokenType() == GROUP) {
                // A group may be a function's parameter list, whose parameters are formulas of
                // their own.
                for (String part : paramSplit(token.getName())) {
                    collectTokens(part, types, tokensByType);
                }
            }
        }
    }

    /**
     * Reads one token from position and moves past it; returns null only at the end. An unreadable
     * part ends the formula as one INVALID token.
     */
    private CollectionToken readToken() {
        while (position < formula.length() && Character.isWhitespace(formula.charAt(position))) {
            position++;
        }
        if (position >= formula.length()) {
            return null;
        }
        char c = formula.charAt(position);

        if (OPERATORS.containsKey(c)) {
            position++;
            return new CollectionToken(OPERATOR, OPERATORS.get(c), String.valueOf(c));
        }
        // An unclosed bracket, brace or quote makes the rest of the formula INVALID.
        if (c == '(') {
            // Only brackets of the same kind are counted, so other brackets and quote characters
            // inside are plain text.
            int end = findClosing('(', ')');
            return (end < 0) ? invalid() : enclosed(GROUP, end);
        }
        if (c == '[') {
            int end = findClosing('[', ']');
            return (end < 0) ? invalid() : enclosed(NAME_PATTERN, end);
        }
        if (c == '{') {
            int end = findClosing('{', '}');
            return (end < 0) ? invalid() : enclosed(UUID, end);
        }
        if (c == '"' || c == '\'') {
            // There is no escape: the literal ends at the next quote of the same kind, though the
            // other kind may appear inside.
            int end = formula.indexOf(c, position + 1);
            return (end < 0) ? invalid() : enclosed(STRING, end);
        }
        // Only digits and dots are read; there is no exponent, so 1e3 gives 1 followed by an
        // INVALID token starting at e3.
        if (Character.isDigit(c) || c == '.') {
            int start = position;
            while (position < formula.length()
                    && (Character.isDigit(formula.charAt(position)) || formula.charAt(position) == '.')) {
                position++;
            }
            String text = formula.substring(start, position);
            try {
                CollectionToken token = new CollectionToken(NUMBER, 0, text);
                token.setValue(Double.parseDouble(text));
                return token;
            } catch (NumberFormatException e) {
                // Going back makes the INVALID text start with the bad number, e.g. 1.2.3 or a
                // lone dot, which Double.parseDouble rejects.
                position = start;
                return invalid();
            }
        }
        if (Character.isLetter(c)) {
            int start = position;
            while (position < formula.length()
                    && (Character.isLetterOrDigit(formula.charAt(position)) || formula.charAt(position) == '_')) {
                position++;
            }
            String word = formula.substring(start, position);
            // Locale.ROOT keeps the uppercasing the same on every host, so e.g. min still matches
            // MIN under a Turkish default locale.
            String upper = word.toUpperCase(Locale.ROOT);
            // Checked before functions; the token keeps the word as written and bvalue holds the
            // boolean.
            if ("TRUE".equals(upper) || "FALSE".equals(upper)) {
                CollectionToken token = new CollectionToken(BOOLEAN, 0, word);
                token.setBvalue("TRUE".equals(upper));
                return token;
            }
            if (FUNCTIONS.containsKey(upper)) {
                return new CollectionToken(FUNCTION, FUNCTIONS.get(upper), word);
            }
            // An unknown word is not consumed, so the INVALID text starts with that word.
            position = start;
        }
        // Any other character, a comma outside a group for example, ends reading here.
        return invalid();
    }

    /**
     * The token for the text between the opening character at position and the closing one at
     * end.
     */
    private CollectionToken enclosed(int tokenType, int end) {
        String inner = formula.substring(position + 1, end);
        position = end + 1;
        // String literals keep their inner spaces; every other enclosed token is trimmed, so [
        // Rack* ] gives Rack*.
        return new CollectionToken(tokenType, 0, (tokenType == STRING) ? inner : inner.trim());
    }

    private int findClosing(char open, char close) {
        int depth = 0;
        for (int i = position; i < formula.length(); i++) {
            char c = formula.charAt(i);
            if (c == open) {
                depth++;
            } else if (c == close) {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    private CollectionToken invalid() {
        String rest = formula.substring(position);
        // Consuming the rest makes an INVALID token always the last one; the next getNextToken
        // returns null.
        position = formula.length();
        return new CollectionToken(INVALID, 0, rest);
    }
}
