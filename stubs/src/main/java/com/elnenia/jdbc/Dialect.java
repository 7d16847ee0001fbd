/*
 * Stand-in for the destination's JDBC driver, used in tests and local runs, handing on to MariaDB:
 * the rewrite rules. The loader and the extractor send SQL of the destination's dialect; each rule
 * below turns one form that MariaDB rejects, or reads differently, into MariaDB SQL that does the
 * same, and everything else passes unchanged. A rule never adds, drops or moves a ? parameter
 * marker. The table kind that CREATE ROWSTORE/COLUMNSTORE/REFERENCE TABLE names is kept in the
 * MariaDB table comment as JSON, and the STORAGE_TYPE and DISTRIBUTED columns are read back from
 * it; a table without it reads as a plain CREATE TABLE makes it, COLUMNSTORE and distributed.
 * A bson column is a MariaDB JSON column holding the document as JSON, and the BSON_* functions
 * are the JSON_* functions that do the same on it. LOAD DATA ... FORMAT AVRO is not a text
 * rewrite: AvroLoad runs it.
 */
package com.elnenia.jdbc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Dialect {
  private Dialect() {
  }

  /** One identifier, backtick-quoted or bare. */
  static final String NAME = "(?:`(?:[^`]|``)+`|[\\w$]+)";
  /** A table name, optionally qualified: db.t, `db`.`t`. */
  static final String TABLE = NAME + "(?:\\." + NAME + ")*";

  /**
   * A rule applies to statements whose start matches {@code when} (null: every statement) and
   * replaces each match of {@code match} by what {@code to} returns.
   */
  private record Rule(String name, Pattern when, Pattern match, Function<MatchResult, String> to) {
  }

  private static Rule rule(String name, String when, String match, Function<MatchResult, String> to) {
    return new Rule(name, when == null ? null : Pattern.compile("(?is)\\s*" + when),
        Pattern.compile("(?is)" + match), to);
  }

  /** The table kind columns of INFORMATION_SCHEMA.TABLES, read from the table comment. */
  private static final String TABLES_WITH_KIND = "(SELECT *,"
      + " COALESCE(JSON_VALUE(TABLE_COMMENT, '$.storage_type'), 'COLUMNSTORE') AS STORAGE_TYPE,"
      + " CAST(COALESCE(JSON_VALUE(TABLE_COMMENT, '$.distributed'), 1) AS SIGNED) AS DISTRIBUTED"
      + " FROM INFORMATION_SCHEMA.TABLES) AS `TABLES`";

  /** The rewrite rules, applied in this order. */
  private static final List<Rule> RULES = List.of(
      // CREATE ROWSTORE REFERENCE TABLE t (...) -> CREATE TABLE t (...) COMMENT '{"storage_type":..,"distributed":..}'
      rule("table kind words", null,
          "^(\\s*CREATE\\s+)((?:(?:ROWSTORE|COLUMNSTORE|REFERENCE)\\s+)+)(TABLE\\b.*?)(\\s*;?\\s*)$",
          m -> m.group(1) + m.group(3) + " COMMENT '" + kindComment(m.group(2)) + "'" + m.group(4)),
      // , SHARD KEY [name] (cols)  and  , SORT KEY [name] (cols) -> dropped; MariaDB has neither
      rule("shard and sort keys", "CREATE\\b",
          ",\\s*(?:SHARD|SORT)\\s+KEY\\s*(?:" + NAME + "\\s*)?\\([^)]*\\)", m -> ""),
      // x :> text collate c -> CONVERT(x USING cs) COLLATE c;  x :> type -> CAST(x AS type)
      rule("the :> cast", null,
          "(?<![\\w`$])(" + TABLE + "|\\([^()]*\\))\\s*:>\\s*(\\w+(?:\\s*\\([^)]*\\))?(?:\\s+UNSIGNED)?)"
              + "(?:\\s+COLLATE\\s+(\\w+))?",
          Dialect::cast),
      // DELETE FROM t a WHERE ... -> DELETE a FROM t a WHERE ...
      rule("DELETE with a table alias", null,
          "^(\\s*DELETE\\s+)FROM\\s+(" + TABLE + ")\\s+(?:AS\\s+)?(?!WHERE\\b|USING\\b|ORDER\\b|LIMIT\\b)(\\w+)(\\s+WHERE\\b)",
          m -> m.group(1) + m.group(3) + " FROM " + m.group(2) + " " + m.group(3) + m.group(4)),
      // DELETE FROM t USING u WHERE ... -> DELETE FROM t USING t, u WHERE ...
      rule("DELETE ... USING without the target", null,
          "^(\\s*DELETE\\s+FROM\\s+(" + TABLE + ")\\s+USING\\s+)(?!\\2\\s*,)",
          m -> m.group(1) + m.group(2) + ", "),
      // ALTER TABLE db.t RENAME TO n -> ALTER TABLE db.t RENAME TO db.n (MariaDB would move it
      // into the connection's database)
      rule("RENAME TO keeps the database", null,
          "^(\\s*ALTER\\s+TABLE\\s+(" + NAME + ")\\.(" + NAME + ")\\s+RENAME\\s+TO\\s+)(" + NAME + ")(\\s*;?\\s*)$",
          m -> m.group(1) + m.group(2) + "." + m.group(4) + m.group(5)),
      // AGGREGATOR SYNC AUTO_INCREMENT ON t ALL -> ALTER TABLE t AUTO_INCREMENT = 1, which MariaDB
      // raises to past the highest value in the table
      rule("AGGREGATOR SYNC AUTO_INCREMENT", null,
          "^\\s*AGGREGATOR\\s+SYNC\\s+AUTO_INCREMENT\\s+ON\\s+(" + TABLE + ")(?:\\s+ALL)?(\\s*;?\\s*)$",
          m -> "ALTER TABLE " + m.group(1) + " AUTO_INCREMENT = 1" + m.group(2)),
      // @@table_name_case_sensitivity -> 1 when MariaDB compares table names as given
      rule("table name case sensitivity", null,
          "@@(?:(?:GLOBAL|SESSION)\\.)?table_name_case_sensitivity\\b",
          m -> "(@@lower_case_table_names = 0)"),
      // information_schema.mv_nodes -> the MariaDB server as the one leaf, with its CPU count
      rule("mv_nodes", null,
          "\\binformation_schema\\.mv_nodes\\b",
          m -> "(SELECT 'LEAF' AS TYPE, @@thread_pool_size AS NUM_CPUS) AS mv_nodes"),
      // INFORMATION_SCHEMA.TABLES, where STORAGE_TYPE or DISTRIBUTED is named -> with those columns
      rule("STORAGE_TYPE and DISTRIBUTED", "(?=.*\\b(?:STORAGE_TYPE|DISTRIBUTED)\\b)",
          "\\bINFORMATION_SCHEMA\\.TABLES\\b", m -> TABLES_WITH_KIND),
      // COLUMN_DEFAULT read from INFORMATION_SCHEMA.COLUMNS: MariaDB gives a NULL default as the
      // text NULL and a string default in quotes; the destination gives SQL NULL and the bare text
      rule("COLUMN_DEFAULT as the destination reports it", "(?=.*\\bINFORMATION_SCHEMA\\.COLUMNS\\b)",
          "(?<![\\w.`])((?:\\w+\\.)?)COLUMN_DEFAULT(?=\\s*(?:,|\\bFROM\\b))",
          m -> "CASE WHEN " + m.group(1) + "COLUMN_DEFAULT = 'NULL' THEN NULL WHEN " + m.group(1)
              + "COLUMN_DEFAULT LIKE '''%''' THEN REPLACE(SUBSTRING(" + m.group(1) + "COLUMN_DEFAULT, 2, CHAR_LENGTH("
              + m.group(1) + "COLUMN_DEFAULT) - 2), '''''', '''') ELSE " + m.group(1) + "COLUMN_DEFAULT END AS COLUMN_DEFAULT"),
      // BSON_NORMALIZE_NO_ARRAY(x) -> JSON_NORMALIZE(x): a bson value is kept as a JSON document
      rule("BSON_NORMALIZE_NO_ARRAY", null,
          "\\bBSON_NORMALIZE_NO_ARRAY\\s*\\(", m -> "JSON_NORMALIZE("),
      // BSON_EXCLUDE_MASK(x, '{"a":1,"b":{"c":1}}') -> JSON_REMOVE(x, '$."a"', '$."b"."c"')
      rule("BSON_EXCLUDE_MASK", null,
          "\\bBSON_EXCLUDE_MASK\\s*\\(\\s*((?:[^,()']|\\([^()]*\\))+?)\\s*,\\s*'((?:[^'\\\\]|''|\\\\.)*)'\\s*\\)",
          Dialect::excludeMask),
      // `c` as f(x) PERSISTED type -> `c` type AS (f(x)) STORED INVISIBLE: an INSERT without a
      // column list leaves a computed column out
      rule("computed columns", "(?:CREATE|ALTER)\\b",
          "(" + NAME + ")\\s+AS\\s+([\\w$]+\\s*\\((?:[^()]|\\([^()]*\\))*\\)|" + NAME + ")\\s+PERSISTED\\s+(\\w+(?:\\s*\\([^)]*\\))?)",
          m -> m.group(1) + " " + m.group(3) + " AS (" + m.group(2) + ") STORED INVISIBLE"),
      // `c` bson -> `c` JSON; a document loaded into it as BSON is stored as its JSON (AvroLoad)
      rule("bson columns", "(?:CREATE|ALTER)\\b",
          "(" + NAME + "\\s+)bson\\b", m -> m.group(1) + "JSON"),
      // TO_CHAR(x, 'YYYY-MM-DD HH24:MI:SS.FF3') -> the same text by DATE_FORMAT
      rule("TO_CHAR with FF3", null,
          "\\bTO_CHAR\\(\\s*((?:`(?:[^`]|``)+`|[^,'`])+?)\\s*,\\s*'YYYY-MM-DD HH24:MI:SS\\.FF3'\\s*\\)",
          m -> "LEFT(DATE_FORMAT(" + m.group(1) + ", '%Y-%m-%d %H:%i:%s.%f'), 23)"));

  /** The statement in MariaDB's dialect. */
  static String rewrite(String sql) {
    if (sql == null) {
      return null;
    }
    for (Rule r : RULES) {
      if (r.when() == null || r.when().matcher(sql).lookingAt()) {
        sql = r.match().matcher(sql).replaceAll(m -> Matcher.quoteReplacement(r.to().apply(m)));
      }
    }
    return sql;
  }

  /** The table comment that records the kind words of a CREATE TABLE. */
  private static String kindComment(String words) {
    String w = words.toUpperCase(Locale.ROOT);
    return "{\"storage_type\":\"" + (w.contains("ROWSTORE") ? "INMEMORY_ROWSTORE" : "COLUMNSTORE")
        + "\",\"distributed\":" + (w.contains("REFERENCE") ? 0 : 1) + "}";
  }

  /** JSON_REMOVE of the paths a BSON exclusion mask names (a field set to a true value). */
  private static String excludeMask(MatchResult m) {
    List<String> paths = new ArrayList<>();
    try {
      maskPaths(new ObjectMapper().readTree(m.group(2).replace("''", "'").replace("\\\\", "\\")), "$", paths);
    } catch (java.io.IOException ex) {
      throw new IllegalArgumentException("BSON_EXCLUDE_MASK: the mask is not a JSON document: " + m.group(2), ex);
    }
    return paths.isEmpty() ? m.group(1) : "JSON_REMOVE(" + m.group(1) + ", " + String.join(", ", paths) + ")";
  }

  private static void maskPaths(JsonNode mask, String prefix, List<String> paths) {
    mask.properties().forEach(e -> {
      String path = prefix + ".\"" + e.getKey().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
      if (e.getValue().isObject()) {
        maskPaths(e.getValue(), path, paths);
      } else if (e.getValue().asBoolean()) {
        paths.add("'" + path.replace("\\", "\\\\").replace("'", "''") + "'");
      }
    });
  }

  /** A :> cast: text types to CHAR (in the collation's character set when one is named). */
  private static String cast(MatchResult m) {
    String x = m.group(1);
    String type = m.group(2);
    String collation = m.group(3);
    String base = type.replaceAll("[\\s(].*", "").toUpperCase(Locale.ROOT);
    boolean text = base.endsWith("TEXT") || base.equals("CHAR") || base.equals("VARCHAR");
    if (text && collation != null) {
      int cut = collation.indexOf('_');
      String charset = cut > 0 ? collation.substring(0, cut) : collation;
      return "CONVERT(" + x + " USING " + charset + ") COLLATE " + collation;
    }
    if (text) {
      return "CAST(" + x + " AS CHAR)";
    }
    boolean integer = base.endsWith("INT") || base.equals("INTEGER");
    String to = integer ? (type.toUpperCase(Locale.ROOT).contains("UNSIGNED") ? "UNSIGNED" : "SIGNED") : type;
    return "CAST(" + x + " AS " + to + ")" + (collation == null ? "" : " COLLATE " + collation);
  }
}
