/*
 * Builds quoted SQL identifiers for text that must be put into a statement, since identifiers
 * cannot be bound as parameters. The AllowingSpecial variants accept any non-empty name and
 * escape the dialect's quote character by doubling it; the strict variants accept only plain
 * names (a letter or underscore, then letters, digits, underscores or $). requireSafe checks a
 * plain, optionally schema-qualified table name that is used unquoted. Rejected input raises
 * IllegalArgumentException.
 */
package com.elnenia.flow.common.util;

import java.util.regex.Pattern;

public final class SqlIdentifiers {

  /** How a dialect quotes identifiers. */
  public enum Dialect {
    /** "name", with an embedded " written as "". */
    ANSI_DOUBLE_QUOTE('"'),
    /** `name`, with an embedded ` written as ``. */
    BACKTICK('`');

    private final char quote;

    Dialect(char quote) {
      this.quote = quote;
    }
  }

  private static final Pattern PLAIN = Pattern.compile("[A-Za-z_][A-Za-z0-9_$]*");
  private static final Pattern SAFE_TABLE = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");

  private SqlIdentifiers() {
  }

  /**
   * Quotes any non-empty name: with BACKTICK, a`b becomes `a``b`. A null or empty name, or one
   * holding a NUL character, is rejected.
   */
  public static String quoteAllowingSpecial(String name, Dialect dialect) {
    if (name == null || name.isEmpty()) {
      throw new IllegalArgumentException("Empty SQL identifier");
    }
    if (name.indexOf('\0') >= 0) {
      throw new IllegalArgumentException("SQL identifier contains a NUL character");
    }
    String q = String.valueOf(dialect.quote);
    return q + name.replace(q, q + q) + q;
  }

  /** schema.name, each part quoted by quoteAllowingSpecial; a null schema gives the name alone. */
  public static String qualifiedAllowingSpecial(String schema, String name, Dialect dialect) {
    if (schema == null) {
      return quoteAllowingSpecial(name, dialect);
    }
    return quoteAllowingSpecial(schema, dialect) + "." + quoteAllowingSpecial(name, dialect);
  }

  /** Quotes a plain name; any other name is rejected. */
  public static String quote(String name, Dialect dialect) {
    if (name == null || !PLAIN.matcher(name).matches()) {
      throw new IllegalArgumentException("Not a plain SQL identifier: " + name);
    }
    return dialect.quote + name + dialect.quote;
  }

  /** schema.name, each part quoted by quote; a null schema gives the name alone. */
  public static String qualified(String schema, String name, Dialect dialect) {
    if (schema == null) {
      return quote(name, dialect);
    }
    return quote(schema, dialect) + "." + quote(name, dialect);
  }

  /** Returns the table name unchanged when it is a plain name or schema.name; rejects anything else. */
  public static String requireSafe(String tableName) {
    if (tableName == null || !SAFE_TABLE.matcher(tableName).matches()) {
      throw new IllegalArgumentException("Unsafe table name: " + tableName);
    }
    return tableName;
  }
}
