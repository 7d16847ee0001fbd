/*
 * Turns the captured attributes of a source table and its columns into SingleStore DDL fragments,
 * limited to what the given DestinationCapabilities support. column() appends, in fixed order,
 * collation, AUTO_INCREMENT, DEFAULT and ON UPDATE; each attribute the destination type or table
 * kind cannot take is left out, with a line added to the caller's notes list. tableOptions does
 * the same for the table default collation. Static helpers build staging-column collation clauses,
 * compare collation strictness and check default literals against the destination type with the
 * regexes below.
 */
package com.elnenia.flow.ingest.driver.loader;

import com.elnenia.flow.ingest.driver.extractor.ColumnAttrs;
import com.elnenia.flow.ingest.driver.extractor.DefaultSpec;
import com.elnenia.flow.ingest.driver.extractor.TableAttrs;
import com.elnenia.flow.ingest.util.ColumnDefinitionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders the {@link ColumnAttrs} and {@link TableAttrs} of one table as SingleStore DDL clauses - collation,
 * {@code AUTO_INCREMENT}, {@code DEFAULT} and {@code ON UPDATE CURRENT_TIMESTAMP}.  What is not carried is added to
 * the notes.
 */
public final class SingleStoreAttributeDdl {

    /**
     * Optional sign, then digits with an optional point or a leading point, then an optional
     * exponent: "-1.5e3", ".5" and "7." match, while "1,000" and "0x1F" do not.
     */
    private static final Pattern NUMBER = Pattern.compile("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?$");
    private static final Pattern BIT_LITERAL = Pattern.compile("(?i)^b'[01]+'$");
    /**
     * First parenthesized single integer: "DATETIME(6)" gives 6, while "DECIMAL(10,2)" does not
     * match because of the comma.
     */
    private static final Pattern PRECISION = Pattern.compile("\\(\\s*(\\d+)\\s*\\)");
    private static final Pattern DATE_LITERAL = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}$");
    private static final Pattern DATETIME_LITERAL =
        Pattern.compile("^\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2}(\\.\\d{1,6})?)?$");
    /**
     * Hours take one to three digits and an optional minus, so "-838:59:59" and "12:30" both
     * match.
     */
    private static final Pattern TIME_LITERAL = Pattern.compile("^-?\\d{1,3}:\\d{2}(:\\d{2}(\\.\\d{1,6})?)?$");
    private static final Pattern YEAR_LITERAL = Pattern.compile("^\\d{1,4}$");

    private final DestinationCapabilities caps;

    public SingleStoreAttributeDdl(DestinationCapabilities caps) {
        // A null capabilities object falls back to BASELINE, so caps is never null below.
        this.caps = caps == null ? DestinationCapabilities.BASELINE : caps;
    }

    /**
     * The clause to append to one column's {@code CREATE} definition.  {@code plainTable} is false for a history,
     * append, changes or insert table - only a plain table may carry {@code ON UPDATE CURRENT_TIMESTAMP}.
     */
    public AttributeDdl.Column column(String name, ColumnAttrs attrs, String destType, boolean plainTable,
        boolean allowAutoIncrement, List<String> notes) {
        // Columns with no attributes get the shared empty result at once.
        if (ColumnAttrs.isEmpty(attrs)) {
            return AttributeDdl.Column.NONE;
        }
        StringBuilder sb = new StringBuilder();
        // Every type check below looks only at the first word of this base name, uppercased.
        String base = ColumnDefinitionUtil.baseTypeName(destType);
        // Collation only on string types
        if (isStringType(base)) {
            String collation = resolveCollation(attrs.collation(), attrs.fallbackCollation(), name, notes);
            if (collation != null) {
                sb.append(collationClause(collation));
            }
        }
        // An AUTO_INCREMENT column carries no DEFAULT
        boolean autoInc = false;
        // AUTO_INCREMENT is applied only when the caller allows it and the type is an integer;
        // otherwise a note explains which condition failed.
        if (attrs.autoIncrement()) {
            if (!allowAutoIncrement) {
                notes.add(name + ": AUTO_INCREMENT not applied - only one column of a table with a primary key,"
                    + " that is not a history, append, changes or insert table, can be");
            } else if (!isIntegerType(base)) {
                notes.add(name + ": AUTO_INCREMENT dropped - destination type " + destType + " is not an integer");
            } else {
                sb.append(" AUTO_INCREMENT");
                autoInc = true;
            }
        }
        // autoInc being true suppresses any DEFAULT, even one that was captured.
        if (!autoInc && attrs.columnDefault() != null) {
            String def = defaultClause(name, attrs.columnDefault(), destType, base, notes);
            if (def != null) {
                sb.append(" DEFAULT ").append(def);
            }
        }
        // ON UPDATE needs a plain table, a DATETIME or TIMESTAMP type and a precision of 0 or 6;
        // for example, TIMESTAMP(3) is dropped with a note.
        if (attrs.onUpdateCurrentTs()) {
            if (!plainTable) {
                notes.add(name + ": ON UPDATE CURRENT_TIMESTAMP not applied"
                    + " - a history, append, changes or insert table");
            } else if (!isDateTimeType(base)) {
                notes.add(name + ": ON UPDATE CURRENT_TIMESTAMP dropped - destination type " + destType
                    + " is not DATETIME or TIMESTAMP");
            } else {
                String ts = currentTimestamp(destType);
                if (ts != null) {
                    sb.append(" ON UPDATE ").append(ts);
                } else {
                    notes.add(name + ": ON UPDATE CURRENT_TIMESTAMP dropped - " + destType
                        + " has a precision SingleStore does not support");
                }
            }
        }
        // The flag tells the caller whether AUTO_INCREMENT was actually emitted.
        return new AttributeDdl.Column(sb.toString(), autoInc);
    }

    /**
     * The options to append to the table {@code CREATE} - the table default collation, if any.
     */
    public String tableOptions(TableAttrs attrs, List<String> notes) {
        // A null table attribute set yields no options and no notes.
        if (attrs == null) {
            return "";
        }
        String collation = resolveCollation(attrs.collation(), attrs.fallbackCollation(), "table default", notes);
        return collation == null ? "" : collationClause(collation);
    }

    /**
     * Any collation other than binary gets its character set from the capabilities, which yields
     * "CHARACTER SET cs COLLATE name".
     */
    private String collationClause(String collation) {
        // binary is a character set with no COLLATE clause
        return collation.equals("binary")
            ? " CHARACTER SET binary" : " CHARACTER SET " + caps.charsetOf(collation) + " COLLATE " + collation;
    }

    /**
     * The clause a staging column is created with, so it compares in the destination column's collation.
     *
     * @return the clause to append to the staging CREATE, empty when the destination carries nothing
     */
    public static String stagingClause(ColumnAttrs destAttrs, String destType) {
        // Unlike collationClause, this ignores the capabilities and emits only COLLATE with the
        // trimmed collation; binary matches in any case.
        String collation = destAttrs == null ? null : destAttrs.collation();
        if (collation == null || collation.trim().isEmpty()
            || !isStringType(ColumnDefinitionUtil.baseTypeName(destType))) {
            return "";
        }
        return collation.trim().equalsIgnoreCase("binary") ? " CHARACTER SET binary" : " COLLATE " + collation.trim();
    }

    /**
     * Is the destination collation less case or accent sensitive than the source one?
     */
    public static boolean comparesMoreLoosely(String dest, String source) {
        // Both arguments must be non-null. Example: dest utf8mb4_general_ci and source utf8mb4_bin
        // give true, because the source is case-sensitive and the destination is not.
        String d = dest.toLowerCase(Locale.ROOT);
        String s = source.toLowerCase(Locale.ROOT);
        return caseSensitive(s) && !caseSensitive(d) || accentSensitive(s) && !accentSensitive(d);
    }

    private static boolean caseSensitive(String c) {
        // Name-based only: "utf8mb4_0900_as_cs" ends with _cs, so it counts as case-sensitive.
        return c.equals("binary") || c.endsWith("_bin") || c.endsWith("_cs") || c.contains("_cs_");
    }

    // A case-sensitive collation counts as accent-sensitive too
    private static boolean accentSensitive(String c) {
        return caseSensitive(c) || c.endsWith("_as") || c.contains("_as_");
    }

    /**
     * Tries preferred, then fallback, and returns the first the destination has, in lowercase. A
     * note is added only when the chosen name differs from the wanted one beyond case, so a
     * fallback chosen over an unsupported preferred is always noted.
     */
    private String resolveCollation(String preferred, String fallback, String what, List<String> notes) {
        if (preferred == null && fallback == null) {
            return null;
        }
        for (String c : new String[] {preferred, fallback}) {
            if (caps.hasCollation(c)) {
                String chosen = c.toLowerCase(Locale.ROOT);
                String wanted = preferred != null ? preferred : fallback;
                if (!chosen.equalsIgnoreCase(wanted)) {
                    notes.add(what + ": collation " + wanted + " -> " + chosen);
                }
                return chosen;
            }
        }
        notes.add(what + ": collation " + (preferred != null ? preferred : fallback)
            + " has no destination equivalent; left to the destination default");
        return null;
    }

    private String defaultClause(String name, DefaultSpec dflt, String destType, String base, List<String> notes) {
        // A missing kind is treated as an expression, which is dropped with a note.
        DefaultSpec.Kind kind = dflt.kind() == null ? DefaultSpec.Kind.EXPRESSION : dflt.kind();
        switch (kind) {
        case NULL:
            return "NULL";
        case CURRENT_TIMESTAMP:
            if (!isDateTimeType(base)) {
                notes.add(name + ": DEFAULT " + dflt.value() + " dropped - destination type " + destType
                    + " is not DATETIME or TIMESTAMP");
                return null;
            }
            // Can be null for an unsupported precision; the note is added and the null tells
            // column() to emit no DEFAULT.
            String ts = currentTimestamp(destType);
            if (ts == null) {
                notes.add(name + ": DEFAULT " + dflt.value() + " dropped - " + destType
                    + " has a precision SingleStore does not support");
            }
            return ts;
        case LITERAL:
            return literal(name, dflt.value(), destType, base, notes);
        default:
            notes.add(name + ": expression DEFAULT " + dflt.value()
                + " dropped - only literals, NULL and CURRENT_TIMESTAMP are carried");
            return null;
        }
    }

    /**
     * A null literal becomes NULL, and a number is returned trimmed and unquoted. BOOL and BOOLEAN
     * count as numeric, so a default of "true" is dropped.
     */
    private String literal(String name, String value, String destType, String base, List<String> notes) {
        if (value == null) {
            return "NULL";
        }
        if (isNumericType(base)) {
            if (NUMBER.matcher(value.trim()).matches()) {
                return value.trim();
            }
            notes.add(name + ": DEFAULT '" + value + "' dropped - not a number for " + destType);
            return null;
        }
        // Accepts b'101' or a plain number, both left unquoted.
        if (firstWord(base).equals("BIT")) {
            // BIT literals go unquoted
            String v = value.trim();
            if (BIT_LITERAL.matcher(v).matches() || NUMBER.matcher(v).matches()) {
                return v;
            }
            notes.add(name + ": DEFAULT " + value + " dropped - not a BIT literal");
            return null;
        }
        // String and temporal values are checked untrimmed and quoted only if they fit; any other
        // type, such as BLOB, gets no literal default.
        if (isStringType(base) || isTemporalType(base)) {
            if (fits(value, destType, firstWord(base))) {
                return quote(value);
            }
            notes.add(name + ": DEFAULT '" + value + "' dropped - not a value of " + destType);
            return null;
        }
        // Other types take no literal default
        notes.add(name + ": DEFAULT '" + value + "' dropped - destination type " + destType + " takes no literal default");
        return null;
    }

    /**
     * Is the value a value of the destination type?  Types without a check here answer {@code true}.
     */
    static boolean fits(String value, String destType, String type) {
        // Switches on the first word of the type. For CHAR and VARCHAR, code points are counted
        // against the declared length: VARCHAR(3) rejects "héllo" (5 > 3), and a type with no
        // length accepts anything. An unparseable ENUM or SET accepts anything.
        switch (type) {
        case "DATE":
            return DATE_LITERAL.matcher(value).matches();
        case "DATETIME":
        case "TIMESTAMP":
            return DATETIME_LITERAL.matcher(value).matches();
        case "TIME":
            return TIME_LITERAL.matcher(value).matches();
        case "YEAR":
            return YEAR_LITERAL.matcher(value).matches();
        case "CHAR":
        case "VARCHAR":
            Matcher m = PRECISION.matcher(destType);
            return !m.find() || value.codePointCount(0, value.length()) <= Integer.parseInt(m.group(1));
        case "ENUM":
            List<String> members = members(destType);
            return members == null || members.contains(value);
        case "SET":
            List<String> allowed = members(destType);
            // An empty SET value always fits. The -1 limit keeps empty pieces, so "a," fits only
            // if "" is a member.
            if (allowed == null || value.isEmpty()) {
                return true;
            }
            for (String v : value.split(",", -1)) {
                if (!allowed.contains(v)) {
                    return false;
                }
            }
            return true;
        default:
            return true;
        }
    }

    /**
     * The unquoted members of an {@code ENUM}/{@code SET} type clause, or {@code null} where it cannot be parsed.
     */
    static List<String> members(String type) {
        // Each member may use its own quote character, with a backslash escape or a doubled quote;
        // for example, ENUM('a','it''s') gives [a, it's]. An unquoted member, an unclosed quote or
        // a missing ')' yields null.
        int i = type.indexOf('(');
        if (i < 0) {
            return null;
        }
        List<String> out = new ArrayList<>();
        for (i++; i < type.length(); ) {
            char ch = type.charAt(i);
            if (ch == ' ' || ch == ',') {
                i++;
                continue;
            }
            if (ch == ')') {
                return out;
            }
            if (ch != '\'' && ch != '"') {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            int j;
            for (j = i + 1; j < type.length(); j++) {
                char c = type.charAt(j);
                if (c == '\\' && j + 1 < type.length()) { // Backslash escape
                    j += 1;
                    sb.append(type.charAt(j));
                } else if (c == ch && j + 1 < type.length() && type.charAt(j + 1) == ch) {
                    // A doubled quote is the quote itself
                    sb.append(ch);
                    j += 1;
                } else if (c == ch) {
                    break;
                } else {
                    sb.append(c);
                }
            }
            // The closing quote was never found.
            if (j >= type.length()) {
                return null;
            }
            out.add(sb.toString());
            i = j + 1;
        }
        return null;
    }

    /**
     * Example: it's becomes 'it''s', and a single backslash becomes two.
     */
    static String quote(String value) {
        // Escape backslashes and double single quotes
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /**
     * The current-timestamp spelling for a column's precision, or {@code null} when there is none - only precision 0
     * and 6 are carried.
     */
    static String currentTimestamp(String destType) {
        // A null or unparenthesized type counts as precision 0: "DATETIME" gives
        // CURRENT_TIMESTAMP, "DATETIME(6)" gives CURRENT_TIMESTAMP(6) and "DATETIME(3)" gives
        // null.
        Matcher m = PRECISION.matcher(destType == null ? "" : destType);
        int p = m.find() ? Integer.parseInt(m.group(1)) : 0;
        if (p == 0) {
            return "CURRENT_TIMESTAMP";
        }
        return p == 6 ? "CURRENT_TIMESTAMP(6)" : null;
    }

    /**
     * ENUM and SET count as string types, so they take collations and quoted defaults.
     */
    public static boolean isStringType(String base) {
        String b = firstWord(base);
        return b.equals("CHAR") || b.equals("VARCHAR") || b.equals("TINYTEXT") || b.equals("TEXT") || b.equals(
            "MEDIUMTEXT") || b.equals("LONGTEXT") || b.equals("ENUM") || b.equals("SET");
    }

    public static boolean isIntegerType(String base) {
        String b = firstWord(base);
        return b.equals("TINYINT") || b.equals("SMALLINT") || b.equals("MEDIUMINT") || b.equals(
            "INT") || b.equals("INTEGER") || b.equals("BIGINT");
    }

    private static boolean isNumericType(String base) {
        String b = firstWord(base);
        return isIntegerType(b) || b.equals("DECIMAL") || b.equals("NUMERIC") || b.equals(
            "FLOAT") || b.equals("DOUBLE") || b.equals("FLOAT8") || b.equals("REAL") || b.equals(
            "BOOL") || b.equals("BOOLEAN");
    }

    private static boolean isDateTimeType(String base) {
        String b = firstWord(base);
        return b.equals("DATETIME") || b.equals("TIMESTAMP");
    }

    private static boolean isTemporalType(String base) {
        String b = firstWord(base);
        return isDateTimeType(b) || b.equals("DATE") || b.equals("TIME") || b.equals("YEAR");
    }

    /**
     * "int unsigned" gives "INT", and null gives an empty string, which matches no type.
     */
    private static String firstWord(String base) {
        String b = base == null ? "" : base.trim().toUpperCase(Locale.ROOT);
        int sp = b.indexOf(' ');
        return sp < 0 ? b : b.substring(0, sp);
    }

}
