/*
 * Reads one table's column and table attributes from INFORMATION_SCHEMA and maps them to what a
 * SingleStore destination can take. read runs QUERY and keeps only rows whose echoed schema and
 * table names pass sameName. attributesOf turns each row into ColumnAttrs, with DEFAULT parsing
 * that differs for MySQL and MariaDB. read then drops AUTO_INCREMENT where mayHoldZeroId says a 0
 * id is possible, and stores the table collation. toDest and toDestCollation then turn source
 * attributes into destination collations, fallbacks and loadable date defaults, adding a note for
 * each change.
 */
package com.elnenia.flow.ingest.driver.extractor.mysql;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.util.SqlIdentifiers;
import com.elnenia.flow.ingest.driver.AttributeWarnings;
import com.elnenia.flow.ingest.driver.extractor.ColumnAttrs;
import com.elnenia.flow.ingest.driver.extractor.DefaultSpec;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.extractor.TableAttrs;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Attributes a MySQL or MariaDB source reports in {@code INFORMATION_SCHEMA}: collation,
 * {@code DEFAULT}, {@code AUTO_INCREMENT} and {@code ON UPDATE CURRENT_TIMESTAMP} per column, plus
 * the table's default collation.
 *
 * <p>The schema and table names are bound as parameters and compared against the names the
 * catalog echoes back; the comparison ignores case only when the server's {@code
 * lower_case_table_names} is set.
 */
final class MysqlSourceAttributes {

  /** The column and table attributes of one table, with the echoed names for checking. */
  static final String QUERY =
      "SELECT c.COLUMN_NAME, c.COLUMN_DEFAULT, c.DATA_TYPE, c.EXTRA, c.COLLATION_NAME,"
          // the echoed names and the case-folding setting come back for the name check
          + " t.TABLE_COLLATION, c.TABLE_SCHEMA, c.TABLE_NAME, @@lower_case_table_names,"
          + " t.TABLE_SCHEMA, t.TABLE_NAME "
          + "FROM INFORMATION_SCHEMA.COLUMNS c "
          + "JOIN INFORMATION_SCHEMA.TABLES t"
          + " ON t.TABLE_SCHEMA = c.TABLE_SCHEMA AND t.TABLE_NAME = c.TABLE_NAME "
          + "WHERE c.TABLE_SCHEMA = ? AND c.TABLE_NAME = ?";

  /** The COLUMNS values kept for one column. */
  record Row(String columnDefault, String dataType, String extra, String collation) {}

  // a default meaning the current time, with an optional fractional-seconds argument
  private static final Pattern CURRENT_TS =
      Pattern.compile(
          "(?i)^(current_timestamp|now|localtimestamp|localtime)\\s*(\\(\\s*\\d*\\s*\\))?$");

  // an ON UPDATE current-time clause anywhere in EXTRA
  private static final Pattern ON_UPDATE_CURRENT_TS =
      Pattern.compile("(?i)\\bon update (current_timestamp|now|localtimestamp|localtime)\\b");
  /**
   * A plain numeric literal such as "-1.5e3", "12." or ".5"; it is used only for MariaDB defaults.
   */
  private static final Pattern NUMBER =
      Pattern.compile("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?$");

  /**
   * The star also admits an empty body, so "b''" matches.
   */
  private static final Pattern BIT_LITERAL = Pattern.compile("(?i)^b'[01]*'$");

  /**
   * The leading alphanumeric run up to the first underscore or the end, e.g. "latin1" from
   * "latin1_swedish_ci"; it only matches lowercase text.
   */
  private static final Pattern CHARSET = Pattern.compile("^([a-z0-9]+)(_|$)");

  /**
   * Reads the global mode, not the session one; the LIKE yields 1 or 0.
   */
  static final String ZERO_MODE_QUERY = "SELECT @@GLOBAL.sql_mode LIKE '%NO_AUTO_VALUE_ON_ZERO%'";

  // the indexes the column comes first in
  static final String LEADING_INDEX_QUERY =
      "SELECT TABLE_SCHEMA, TABLE_NAME FROM INFORMATION_SCHEMA.STATISTICS"
          + " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_NAME = ? AND SEQ_IN_INDEX = 1";

  /**
   * Only static helpers; never instantiated.
   */
  private MysqlSourceAttributes() {}

  /**
   * Reads the attributes onto the {@link MDColumn}s and the {@link MDTable}.
   *
   * <p>Degrades rather than throws: any SQL failure clears all attributes and logs a warning.
   */
  static void read(final Connection conn, final String schema, final String table, final MDTable mt) {
    // Set before the try so the warning in the catch can still name the schema if getCatalog
    // throws.
    String db = schema;
    try {
      // A null or empty schema falls back to the connection's current catalog.
      db = schema == null || schema.isEmpty() ? conn.getCatalog() : schema;

      final boolean mariaDb = isMariaDb(conn);
      // Case-insensitive keys let mc.colName find its row regardless of case; names that differ
      // only by case collapse, and the last one wins.
      final Map<String, Row> rows = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      String tableCollation = null;
      boolean folds = false;
      try (PreparedStatement stmt = conn.prepareStatement(QUERY)) {
        stmt.setString(1, db);
        stmt.setString(2, table);
        try (ResultSet rs = stmt.executeQuery()) {
          while (rs.next()) {
            // Overwritten on every row, so it ends as the last row's value, or false when no rows
            // came back; it is passed on to mayHoldZeroId.
            folds = rs.getInt(9) != 0;
            // The server may compare the bound names case-insensitively, so all four echoed names
            // are checked again here; this rejects rows for a differently cased table unless the
            // server folds names.
            if (sameName(db, rs.getString(7), folds)
                && sameName(table, rs.getString(8), folds)
                && sameName(db, rs.getString(10), folds)
                && sameName(table, rs.getString(11), folds)) {
              rows.put(rs.getString(1), new Row(rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5)));
              // Every row of one table carries the same table collation; it stays null when no row
              // matched.
              tableCollation = rs.getString(6);
            }
          }
        }
      }
      // A column with no matching row gets null attrs.
      for (MDColumn mc : mt.colList) {
        final Row r = rows.get(mc.colName);
        mc.attrs = r == null ? null : attributesOf(r, mariaDb);

        // Rebuilds the attributes with the same values but autoIncrement false, and warns with
        // SAT003.
        if (mc.isAutoIncrement() && mayHoldZeroId(conn, db, table, mc.colName, folds)) {
          final ColumnAttrs a = mc.attrs;
          mc.attrs =
              new ColumnAttrs(
                  a.collation(), a.fallbackCollation(), a.columnDefault(), a.onUpdateCurrentTs(), false);
          AttributeWarnings.warn(
              ErrorCode.SAT003,
              db + "." + table,
              mc.colName
                  + ": AUTO_INCREMENT left out - the column may hold id 0 (a row has it, the server"
                  + " runs NO_AUTO_VALUE_ON_ZERO, or no index it leads could tell), which"
                  + " SingleStore would replace with a generated id");
        }
      }
      // A blank collation counts as none; the TableAttrs fallback is left null on the source side.
      final String tc = blankToNull(tableCollation);
      mt.attrs = tc == null ? null : new TableAttrs(tc, null);
    } catch (SQLException ex) {
      // A failure can come midway through the column loop, so every column is cleared and no
      // partial set remains.
      for (MDColumn mc : mt.colList) {
        mc.attrs = null;
      }
      mt.attrs = null;
      AttributeWarnings.warn(ErrorCode.SAT001, db + "." + table, "reading INFORMATION_SCHEMA - " + ex);
    }
  }

  // ========= AUTO_INCREMENT and id 0 =========

  /**
   * True when the auto-increment column may hold id 0: the server runs NO_AUTO_VALUE_ON_ZERO, the
   * column leads no index, a row with 0 exists, or the check itself fails.
   */
  static boolean mayHoldZeroId(
      final Connection conn, final String schema, final String table, final String column, final boolean folds) {
    try {
      // The probe below runs only when the mode does not keep an inserted 0 and the column leads
      // an index; otherwise a 0 counts as possible without scanning.
      if (keepsInsertedZero(conn) || !leadsAnIndex(conn, schema, table, column, folds)) {
        return true;
      }
      // Identifiers cannot be bound as parameters, so they are quoted with backticks into the
      // text; an IllegalArgumentException from here is caught below and counts as a possible 0.
      final String probe =
          "SELECT 1 FROM " + SqlIdentifiers.qualifiedAllowingSpecial(schema, table, SqlIdentifiers.Dialect.BACKTICK)
              + " WHERE " + SqlIdentifiers.quoteAllowingSpecial(column, SqlIdentifiers.Dialect.BACKTICK)
              + " = 0 LIMIT 1";
      try (PreparedStatement stmt = conn.prepareStatement(probe); ResultSet rs = stmt.executeQuery()) {
        // True when any row holds 0 in the column.
        return rs.next();
      }
    } catch (SQLException | IllegalArgumentException ex) {
      // when it cannot be checked, a 0 counts as possible
      return true;
    }
  }

  /**
   * True when the server runs NO_AUTO_VALUE_ON_ZERO, so an inserted 0 is stored as 0, or when the
   * mode could not be read.
   */
  private static boolean keepsInsertedZero(final Connection conn) throws SQLException {
    try (PreparedStatement stmt = conn.prepareStatement(ZERO_MODE_QUERY);
        ResultSet rs = stmt.executeQuery()) {
      // No row back counts as keeping 0; otherwise the LIKE's 1 or 0 is read as a boolean.
      return !rs.next() || rs.getBoolean(1);
    }
  }

  /**
   * True when the column is first (SEQ_IN_INDEX 1) in some index of the table; the echoed names
   * are rechecked under the same case rule as read.
   */
  private static boolean leadsAnIndex(
      final Connection conn, final String schema, final String table, final String column, final boolean folds)
      throws SQLException {
    try (PreparedStatement stmt = conn.prepareStatement(LEADING_INDEX_QUERY)) {
      stmt.setString(1, schema);
      stmt.setString(2, table);
      stmt.setString(3, column);
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          if (sameName(schema, rs.getString(1), folds) && sameName(table, rs.getString(2), folds)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  // ========= family and spellings =========

  /** True when the driver reports a MariaDB server, by product name or version string. */
  static boolean isMariaDb(final Connection conn) {
    // Any metadata failure treats the server as MySQL.
    try {
      final DatabaseMetaData dmd = conn.getMetaData();
      final String product = dmd.getDatabaseProductName();
      final String version = dmd.getDatabaseProductVersion();
      // Either string containing "mariadb" in any case is enough.
      return product != null && product.toLowerCase(Locale.ROOT).contains("mariadb")
          || version != null && version.toLowerCase(Locale.ROOT).contains("mariadb");
    } catch (SQLException ex) {
      return false;
    }
  }

  /**
   * Maps one row to the attributes the creator re-emits; null when the row carries nothing worth
   * emitting.
   *
   * @param row the column's INFORMATION_SCHEMA row
   * @param mariaDb whether the server is MariaDB, whose spellings differ from MySQL's
   */
  static ColumnAttrs attributesOf(final Row row, final boolean mariaDb) {
    // Lowercased once so the later contains checks ignore case; a null EXTRA becomes empty.
    final String ex = row.extra() == null ? "" : row.extra().toLowerCase(Locale.ROOT);
    final boolean autoIncrement = ex.contains("auto_increment");
    // For example, EXTRA "DEFAULT_GENERATED on update CURRENT_TIMESTAMP" sets onUpdate.
    final boolean onUpdate = ON_UPDATE_CURRENT_TS.matcher(ex).find();

    // auto-increment and generated columns carry no DEFAULT
    DefaultSpec dflt = null;
    // "default_generated" also contains "generated", so it is excluded here; it marks an
    // expression default, not a generated column.
    final boolean generated = ex.contains("generated") && !ex.contains("default_generated");
    if (!autoIncrement && !generated && row.columnDefault() != null) {
      // Lowercased because isDateTimeType and isBinaryType compare against lowercase names.
      final String dt = row.dataType() == null ? "" : row.dataType().toLowerCase(Locale.ROOT);
      dflt = mariaDb ? mariaDbDefault(row.columnDefault(), dt) : mysqlDefault(row.columnDefault(), dt, ex);
    }

    final ColumnAttrs attrs =
        new ColumnAttrs(blankToNull(row.collation()), null, dflt, onUpdate, autoIncrement);
    // Attributes reporting isEmpty are dropped to null, so the column carries none.
    return attrs.isEmpty() ? null : attrs;
  }

  /**
   * Reads a column's {@code DEFAULT} under MySQL semantics.
   */
  private static DefaultSpec mysqlDefault(final String raw, final String dataType, final String extra) {
    // The trimmed text is used for recognition, but a literal keeps the raw text, so spaces in a
    // string default survive.
    final String value = raw.trim();
    final boolean generated = extra.contains("default_generated");
    // Current time is recognized when EXTRA marks the default as generated or the type is
    // timestamp or datetime; "CURRENT_TIMESTAMP(3)" on a datetime gives currentTimestamp.
    if (isCurrentTimestamp(value) && (generated || isDateTimeType(dataType))) {
      return DefaultSpec.currentTimestamp(value);
    }
    // Other generated defaults, and any default on a binary type, are kept as expression text, not
    // as a literal.
    if (generated || isBinaryType(dataType)) {
      return DefaultSpec.expression(value);
    }
    return DefaultSpec.literal(raw);
  }

  /**
   * Reads a column's {@code DEFAULT} under MariaDB semantics.
   */
  private static DefaultSpec mariaDbDefault(final String raw, final String dataType) {
    // MariaDB reports defaults as SQL text: NULL, quoted strings, numbers or expressions.
    final String value = raw.trim();
    // The word NULL in any case is an explicit null default; a null columnDefault instead yields
    // no default at all.
    if (value.equalsIgnoreCase("NULL")) {
      return DefaultSpec.nullDefault();
    }
    // The length check keeps a lone "'" from counting as quoted; "'it''s'" becomes the literal
    // it's.
    if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
      return DefaultSpec.literal(unquoteMariaDb(value.substring(1, value.length() - 1)));
    }
    // On any other type the current-time text falls through to an expression.
    if (isCurrentTimestamp(value) && isDateTimeType(dataType)) {
      return DefaultSpec.currentTimestamp(value);
    }
    // Numbers and bit literals stay literals except on binary types, where they become
    // expressions.
    if (!isBinaryType(dataType) && (NUMBER.matcher(value).matches() || BIT_LITERAL.matcher(value).matches())) {
      return DefaultSpec.literal(value);
    }
    return DefaultSpec.expression(raw);
  }

  /** Undoes doubled quotes and backslash-escaped quotes and backslashes in a quoted default. */
  private static String unquoteMariaDb(final String body) {
    // Each escape pair emits its second character and skips it: "''" becomes "'", and "\\" becomes
    // "\". Other backslash sequences such as "\n" stay as two characters.
    final StringBuilder sb = new StringBuilder(body.length());
    for (int i = 0; i < body.length(); i++) {
      final char ch = body.charAt(i);
      if (i + 1 < body.length()) {
        final char next = body.charAt(i + 1);
        if (ch == '\'' && next == '\'' || ch == '\\' && (next == '\\' || next == '\'')) {
          sb.append(next);
          i++;
          continue;
        }
      }
      sb.append(ch);
    }
    return sb.toString();
  }

  /**
   * Maps a column's attributes to the destination: the collation SingleStore keeps, and a date
   * literal default as the value Flow loads for it.
   */
  static ColumnAttrs toDest(
      final String column, final String type, final ColumnAttrs src, final List<String> notes) {
    // A null source gives null and adds no notes.
    if (src == null) {
      return null;
    }
    // c[0] is the collation to set, c[1] its fallback.
    final String[] c = toDestCollation(src.collation(), column, notes);
    DefaultSpec dflt = src.columnDefault();
    // Only literal defaults are rewritten; DATETIME also passes the DATE prefix check.
    if (dflt != null && dflt.kind() == DefaultSpec.Kind.LITERAL && dflt.value() != null && isDateType(type)) {
      final String loaded = asLoaded(dflt.value());
      // A note is added only when the value actually changes.
      if (!loaded.equals(dflt.value())) {
        notes.add(column + ": DEFAULT '" + dflt.value() + "' -> '" + loaded + "', the value Flow loads for it");
        dflt = DefaultSpec.literal(loaded);
      }
    }
    // The on-update and auto-increment flags carry over unchanged.
    return new ColumnAttrs(c[0], c[1], dflt, src.onUpdateCurrentTs(), src.autoIncrement());
  }

  private static boolean isDateType(final String type) {
    // A null type counts as not a date.
    final String t = type == null ? "" : type.trim().toUpperCase(Locale.ROOT);
    return t.startsWith("DATE") || t.startsWith("TIMESTAMP");
  }

  /**
   * The value a date literal is loaded as: a leading {@code 0} of the year becomes {@code 1}, and a
   * zero month or day becomes {@code 01}.
   */
  static String asLoaded(final String value) {
    // Only the first character is changed, so "0000-00-00 00:00:00" becomes "1000-00-00 00:00:00",
    // and "0099" becomes "1099".
    String v = value.trim();
    if (v.length() >= 4 && v.charAt(0) == '0') {
      v = "1" + v.substring(1);
    }
    final int sp = v.indexOf(' ');
    final String date = sp < 0 ? v : v.substring(0, sp);
    // The lookahead replaces "-00" only before "-" or the end of the date part, so "1000-00-00
    // 00:00:00" gives "1000-01-01 00:00:00" and the time is left alone.
    return date.replaceAll("-00(?=-|$)", "-01") + (sp < 0 ? "" : v.substring(sp));
  }

  /** Maps the table default the same way. */
  static TableAttrs toDest(final TableAttrs src, final List<String> notes) {
    // Without a collation there is nothing to map, and no note is added.
    if (src == null || src.collation() == null) {
      return null;
    }
    final String[] c = toDestCollation(src.collation(), "table default", notes);
    // nothing left to set gives null
    return c[0] == null && c[1] == null ? null : new TableAttrs(c[0], c[1]);
  }

  /** Returns the destination collation and its fallback; both null when there is none to carry. */
  static String[] toDestCollation(final String collation, final String what, final List<String> notes) {
    // A blank collation adds no note.
    if (collation == null || collation.trim().isEmpty()) {
      return new String[] {null, null};
    }
    // Lowercased and respelled before any checks, so "UTF8MB3_GENERAL_CI" is handled as
    // "utf8_general_ci".
    final String c = normalize(collation.trim().toLowerCase(Locale.ROOT));
    // SingleStore takes no COLLATE binary; the destination default applies.
    if (c.equals("binary")) {
      notes.add(what
          + ": character set binary not carried - SingleStore takes no COLLATE binary, so the"
          + " destination default applies");
      return new String[] {null, null};
    }
    // "latin1_swedish_ci" moves to {"utf8mb4_general_ci", "utf8mb4_general_ci"} with a note;
    // "utf8mb4_0900_ai_ci" gives {"utf8mb4_0900_ai_ci", "utf8mb4_unicode_ci"} with no note.
    final String cs = charsetOf(c);
    final boolean keepsCharset = "utf8mb4".equals(cs) || "utf8".equals(cs);
    final String destCs = keepsCharset ? cs : "utf8mb4";
    final String fallback = destCs + "_" + sensitivitySuffix(c);
    if (keepsCharset) {
      return new String[] {c, fallback};
    }
    // other character sets move to utf8mb4 with the fallback collation
    notes.add(what + ": character set " + cs + " -> " + destCs + ", collation " + collation + " -> " + fallback);
    return new String[] {fallback, fallback};
  }

  /**
   * Spells a {@code utf8mb3} collation as {@code utf8}.
   */
  private static String normalize(final String collation) {
    // Only the prefix changes, so "utf8mb3_bin" becomes "utf8_bin".
    return collation.startsWith("utf8mb3") ? "utf8" + collation.substring("utf8mb3".length()) : collation;
  }

  /**
   * Picks the fallback suffix: {@code bin} for case- or accent-sensitive collations, {@code
   * unicode_ci} for Unicode-based ones, else {@code general_ci}.
   */
  private static String sensitivitySuffix(final String collation) {
    // Sensitivity is checked first, so "utf8mb4_0900_as_cs" maps to bin even though it contains
    // "_0900_".
    if (collation.endsWith("_bin") || collation.endsWith("_cs")
        || collation.contains("_cs_") || collation.endsWith("_as")
        || collation.contains("_as_")) {
      return "bin";
    }
    // For example, "utf8mb4_unicode_520_ci" and "utf8mb4_0900_ai_ci" both give unicode_ci.
    if (collation.contains("_unicode") || collation.contains("_0900_")
        || collation.contains("_uca") || collation.contains("_520_")) {
      return "unicode_ci";
    }
    return "general_ci";
  }

  /** True for a default that means the current time. */
  static boolean isCurrentTimestamp(final String defaultValue) {
    // Matches a bare name or one with parentheses and optional digits, such as "now()" or
    // "current_timestamp(6)"; null never matches.
    return defaultValue != null && CURRENT_TS.matcher(defaultValue.trim()).matches();
  }

  /** True for a timestamp or datetime column. */
  private static boolean isDateTimeType(final String dataType) {
    // Exact lowercase match; callers lowercase the type first.
    return dataType.equals("timestamp") || dataType.equals("datetime");
  }

  /** True for a binary, varbinary or blob column. */
  private static boolean isBinaryType(final String dataType) {
    // The blob suffix also covers tinyblob, mediumblob and longblob.
    return dataType.equals("binary") || dataType.equals("varbinary") || dataType.endsWith("blob");
  }

  /**
   * Returns the character-set family a collation name implies, or null.
   */
  static String charsetOf(final String collation) {
    if (collation == null || collation.isEmpty()) {
      return null;
    }
    final Matcher m = CHARSET.matcher(collation.toLowerCase(Locale.ROOT));
    // The pattern is anchored, so find only matches at the start; "utf8mb4_bin" gives "utf8mb4".
    return m.find() ? m.group(1) : null;
  }

  // ignores case only when the server folds names (lower_case_table_names set)
  private static boolean sameName(final String requested, final String returned, final boolean folds) {
    // A null echoed name never matches.
    return returned != null && (folds ? requested.equalsIgnoreCase(returned) : requested.equals(returned));
  }

  private static String blankToNull(final String s) {
    // Otherwise returns the trimmed value.
    return s == null || s.trim().isEmpty() ? null : s.trim();
  }
}
