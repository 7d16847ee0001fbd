/*
 * Parses source column-type text without a full SQL parser. splitBaseTypeAndConstraints trims the
 * text and then peels off three optional suffixes in a fixed order: a final AUTO_INCREMENT,
 * everything from the first DEFAULT that is not inside parentheses, and then a final NULL or NOT
 * NULL. Parenthesis depth is tracked by indexOfMatchingParen and isInsideParentheses, so text such
 * as ENUM or DECIMAL arguments is never cut. The remaining helpers classify a type by its leading
 * token (ENUM, SET) or reduce it to an upper-cased name without its first parenthesised argument
 * list.
 */
package com.elnenia.flow.ingest.util;

import java.util.Locale;

/**
 * Splits source column definitions into base types and supported trailing constraints.
 *
 * <p>The parser is intentionally conservative: it strips only a trailing {@code AUTO_INCREMENT}, a top-level
 * {@code DEFAULT} clause and a trailing {@code NULL}/{@code NOT NULL}, and keeps the rest of the type
 * unchanged.</p>
 */
public final class ColumnDefinitionUtil {
    /** Result of splitting base type from supported trailing constraint attributes. */
    public static final class ParsedColumnDefinition {
        /** Type fragment without constraints, or an empty string for null or blank input. */
        public String baseType;
    }

    /**
     * Static methods only; no instances.
     */
    private ColumnDefinitionUtil() {
    }

    /**
     * Parses a source column-type fragment such as
     * <code>decimal(18,2) NOT NULL DEFAULT 0 AUTO_INCREMENT</code> into its base type.
     */
    public static ParsedColumnDefinition splitBaseTypeAndConstraints(String typeWithConstraints) {
        // A fresh result is built on every call, so callers may keep or change it.
        ParsedColumnDefinition parsed = new ParsedColumnDefinition();
        if (typeWithConstraints == null || typeWithConstraints.trim().isEmpty()) {
            parsed.baseType = "";
            return parsed;
        }

        String remaining = typeWithConstraints.trim();

        // AUTO_INCREMENT is removed only when it is the last word. For INT AUTO_INCREMENT NOT NULL
        // it stays, and only NOT NULL is removed later.
        RemainingToken autoInc = stripTrailingToken(remaining, "AUTO_INCREMENT");
        remaining = autoInc.remaining;

        // The DEFAULT strip runs before the nullability strip because it removes everything after
        // DEFAULT. For decimal(18,2) NOT NULL DEFAULT 0 AUTO_INCREMENT, the steps are: drop
        // AUTO_INCREMENT, cut at DEFAULT to give decimal(18,2) NOT NULL, then drop NOT NULL to
        // give decimal(18,2).
        remaining = stripDefaultClause(remaining);
        remaining = stripNullability(remaining);

        parsed.baseType = remaining.trim();
        return parsed;
    }

    /** Returns only the base type from a column-type fragment. */
    public static String stripConstraints(String typeWithConstraints) {
        // Null or blank input gives an empty string, not null.
        return splitBaseTypeAndConstraints(typeWithConstraints).baseType;
    }

    /**
     * Upper-cased type name with the first parenthesised part removed (the text before it joined with any text
     * after its matching {@code )}), trim-safe and null-safe.
     */
    public static String baseTypeName(String colType) {
        if (colType == null) {
            return "";
        }
        String t = colType.trim();
        // Only the first opening parenthesis matters. Any later parenthesised part remains inside
        // the tail.
        int open = t.indexOf('(');
        if (open < 0) {
            return t.toUpperCase(Locale.ROOT);
        }
        // For varchar(10) the result is VARCHAR, and for decimal(18,2) unsigned it is DECIMAL
        // UNSIGNED. With an unbalanced int(5, close is -1, the tail is empty, and the result is
        // INT.
        int close = indexOfMatchingParen(t, open);
        String head = t.substring(0, open).trim();
        String tail = close < 0 ? "" : t.substring(close + 1).trim();
        if (tail.isEmpty()) {
            return head.toUpperCase(Locale.ROOT);
        }
        if (head.isEmpty()) {
            return tail.toUpperCase(Locale.ROOT);
        }
        return (head + " " + tail).toUpperCase(Locale.ROOT);
    }

    private static int indexOfMatchingParen(String value, int open) {
        int depth = 0;
        // The count starts at the opening parenthesis itself, so depth is 1 after the first
        // character. The method returns the index where depth falls back to 0, or -1 if that never
        // happens.
        for (int i = open; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns {@code true} when a source type is written as {@code ENUM}, with or without
     * constraints, e.g. {@code ENUM('a','b') NOT NULL DEFAULT 'a'}. Matching is case-insensitive.
     */
    public static boolean isEnumType(String colType) {
        return isLeadingTypeToken(colType, "ENUM");
    }

    /**
     * Returns {@code true} when a source type is written as {@code SET}, with or without constraints,
     * e.g. {@code SET('a','b') NOT NULL}. Matching is case-insensitive.
     */
    public static boolean isSetType(String colType) {
        return isLeadingTypeToken(colType, "SET");
    }

    private static boolean isLeadingTypeToken(String colType, String token) {
        if (colType == null) {
            return false;
        }
        String upper = colType.trim().toUpperCase(Locale.ROOT);
        // The token must be at the start, after trimming.
        if (!upper.startsWith(token)) {
            return false;
        }
        if (upper.length() > token.length()) {
            char next = upper.charAt(token.length());
            // A following letter, digit or underscore means a longer word. SETTINGS or SET_X is
            // rejected, while SET(, SET NOT NULL or a bare SET is accepted.
            if (next == '_' || Character.isLetterOrDigit(next)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns {@code true} when a source type starts with {@code ENUM(} and ends with {@code )}, e.g.
     * {@code ENUM('a','b')}. Matching is case-insensitive.
     */
    public static boolean isCompleteEnumType(String colType) {
        if (!isEnumType(colType)) {
            return false;
        }
        String t = colType.trim();
        // The parenthesis must follow ENUM directly. ENUM ('a') with a space counts as an enum
        // type but not as a complete one.
        return t.toUpperCase(Locale.ROOT).startsWith("ENUM(") && t.endsWith(")");
    }

    private static String stripNullability(String remaining) {
        String upper = remaining.toUpperCase(Locale.ROOT);
        // NOT NULL is tested first because any text ending in NOT NULL also ends in NULL. Testing
        // NULL first would leave a stray NOT behind.
        if (upper.endsWith(" NOT NULL")) {
            return remaining.substring(0, remaining.length() - " NOT NULL".length()).trim();
        }
        if (upper.endsWith(" NULL")) {
            return remaining.substring(0, remaining.length() - " NULL".length()).trim();
        }
        return remaining;
    }

    private static String stripDefaultClause(String remaining) {
        String upper = upperCaseSameLength(remaining);
        // The index is found in the upper-cased copy. It is valid for the original text because
        // upper-casing one char at a time keeps every character in the same position.
        int defaultIdx = indexOfDefaultClause(upper);
        if (defaultIdx < 0) {
            return remaining;
        }
        return remaining.substring(0, defaultIdx).trim();
    }

    private static String upperCaseSameLength(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = Character.toUpperCase(chars[i]);
        }
        return new String(chars);
    }

    /**
     * Finds the first {@code " DEFAULT "} that is not nested inside parentheses, or -1 if there is none.
     */
    private static int indexOfDefaultClause(String upper) {
        int searchFrom = 0;
        while (searchFrom < upper.length()) {
            // The leading and trailing spaces keep DEFAULT from matching inside a longer word or
            // at the very start of the text.
            int idx = upper.indexOf(" DEFAULT ", searchFrom);
            if (idx < 0) {
                return -1;
            }
            if (!isInsideParentheses(upper, idx)) {
                return idx;
            }
            // The search restarts one character later, so a match nested in parentheses, as in
            // ENUM('x DEFAULT y') DEFAULT 'x', is skipped and the later top-level match is found.
            searchFrom = idx + 1;
        }
        return -1;
    }

    private static boolean isInsideParentheses(String upper, int index) {
        int depth = 0;
        for (int i = 0; i < index; i++) {
            char ch = upper.charAt(i);
            if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                // Depth is clamped at 0, so a stray closing parenthesis cannot make later text
                // count as nested.
                depth = Math.max(0, depth - 1);
            }
        }
        return depth > 0;
    }

    private static final class RemainingToken {
        private final String remaining;
        private final boolean found;

        private RemainingToken(String remaining, boolean found) {
            this.remaining = remaining;
            this.found = found;
        }
    }

    private static RemainingToken stripTrailingToken(String value, String token) {
        String upper = value.toUpperCase(Locale.ROOT);
        // The required leading space means a bare AUTO_INCREMENT with nothing before it is not
        // stripped.
        String tokenUpper = " " + token.toUpperCase(Locale.ROOT);
        if (upper.endsWith(tokenUpper)) {
            return new RemainingToken(value.substring(0, value.length() - tokenUpper.length()).trim(), true);
        }
        return new RemainingToken(value, false);
    }
}
