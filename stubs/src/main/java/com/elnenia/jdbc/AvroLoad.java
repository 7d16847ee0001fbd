/*
 * Stand-in for the destination's JDBC driver, used in tests and local runs, handing on to MariaDB:
 * runs LOAD DATA [LOCAL] INFILE '<file>' INTO TABLE <t> FORMAT AVRO (<bindings>) [SET <assignments>]
 * [ERRORS HANDLE '<name>'], which MariaDB does not have. The Avro file is read with org.apache.avro
 * and its records are inserted by MariaDB, 500 rows to a multi-row INSERT INTO t (...) VALUES ...,
 * on the caller's connection and in its transaction. A binding `col` <- %::field puts the field's
 * value in the column; @var <- %::field holds it for SET. Each SET assignment `col` = expr goes
 * into the row as it is written, with every @var in it passed as a parameter, so MariaDB
 * evaluates it; the row is written in MariaDB's dialect (Dialect.rewrite). A load whose SET calls a
 * BSON_ function carries BSON documents, as hex text: as MariaDB keeps a bson value as JSON (see
 * Dialect), each of its text values that is the hex of one whole BSON document goes in as that
 * document's JSON. The error handle name is accepted and not used: a row MariaDB refuses fails the
 * load.
 */
package com.elnenia.jdbc;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericFixed;
import org.apache.avro.generic.GenericRecord;
import org.bson.BSONException;
import org.bson.RawBsonDocument;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

final class AvroLoad {
  private static final Pattern LOAD = Pattern.compile("(?is)^\\s*LOAD\\s+DATA\\s+(?:LOCAL\\s+)?INFILE\\s+'((?:[^']|'')*)'"
      + "\\s+INTO\\s+TABLE\\s+(" + Dialect.TABLE + ")\\s+FORMAT\\s+AVRO\\s*\\((.*)$");
  private static final Pattern TAIL = Pattern.compile("(?is)^\\s*(?:SET\\s+(.*?))?\\s*(?:ERRORS\\s+HANDLE\\s+'[^']*')?\\s*;?\\s*$");
  private static final Pattern BINDING = Pattern.compile("(?s)^\\s*(@[\\w$]+|" + Dialect.NAME + ")\\s*<-\\s*%::([\\w$]+)\\s*$");
  private static final Pattern ASSIGNMENT = Pattern.compile("(?s)^\\s*(" + Dialect.NAME + ")\\s*=\\s*(.+)$");
  /** Rows per INSERT. */
  private static final int BATCH = 500;

  private static final JsonWriterSettings JSON = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

  final String file;
  /** INSERT INTO t (cols) VALUES (exprs): the statement for one row. */
  final String insert;
  /** (exprs): each further row. */
  final String row;
  /** The Avro field bound to each ? of a row, in order. */
  final List<String> fields = new ArrayList<>();
  /** Whether the rows carry BSON documents (the SET calls a BSON_ function). */
  final boolean bson;

  private AvroLoad(String file, String table, List<String> cols, List<String> exprs) {
    this.file = file;
    this.bson = String.join(",", exprs).matches("(?is).*\\bBSON_\\w+\\s*\\(.*");
    this.row = Dialect.rewrite("(" + String.join(", ", exprs) + ")");
    this.insert = "INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES " + row;
  }

  /** The load a statement asks for, or null when it is not LOAD DATA ... FORMAT AVRO. */
  static AvroLoad parse(String sql) throws SQLException {
    Matcher m = sql == null ? null : LOAD.matcher(sql);
    if (m == null || !m.matches()) {
      return null;
    }
    String rest = m.group(3);
    int close = closingParen(rest);
    Matcher tail = close < 0 ? null : TAIL.matcher(rest.substring(close + 1));
    if (tail == null || !tail.matches()) {
      throw new SQLException("LOAD DATA ... FORMAT AVRO: cannot read the clauses after the column list: " + sql, "42000");
    }
    List<String> cols = new ArrayList<>();
    List<String> exprs = new ArrayList<>();
    List<String> fieldOrder = new ArrayList<>();
    Map<String, String> vars = new HashMap<>();
    for (String b : splitTopLevel(rest.substring(0, close))) {
      Matcher bm = BINDING.matcher(b);
      if (!bm.matches()) {
        throw new SQLException("LOAD DATA ... FORMAT AVRO: unsupported binding '" + b.trim() + "'", "42000");
      }
      if (bm.group(1).startsWith("@")) {
        vars.put(bm.group(1).substring(1).toLowerCase(), bm.group(2));
      } else {
        cols.add(bm.group(1));
        exprs.add("?");
        fieldOrder.add(bm.group(2));
      }
    }
    if (tail.group(1) != null) {
      for (String a : splitTopLevel(tail.group(1))) {
        Matcher am = ASSIGNMENT.matcher(a);
        if (!am.matches()) {
          throw new SQLException("LOAD DATA ... FORMAT AVRO: unsupported SET assignment '" + a.trim() + "'", "42000");
        }
        cols.add(am.group(1));
        exprs.add(bindVariables(am.group(2).trim(), vars, fieldOrder));
      }
    }
    AvroLoad load = new AvroLoad(m.group(1).replace("''", "'"), m.group(2), cols, exprs);
    load.fields.addAll(fieldOrder);
    return load;
  }

  /** Inserts every record of the file; returns the number of rows inserted. */
  long run(Connection c) throws SQLException {
    long rows = 0;
    try (DataFileReader<GenericRecord> in = new DataFileReader<>(new File(file), new GenericDatumReader<>())) {
      Schema schema = in.getSchema();
      for (String f : fields) {
        if (schema.getField(f) == null) {
          throw new SQLException("LOAD DATA ... FORMAT AVRO: " + file + " has no field " + f, "42S22");
        }
      }
      List<Object> values = new ArrayList<>();
      GenericRecord r = null;
      while (in.hasNext()) {
        r = in.next(r);
        for (String f : fields) {
          Object v = jdbcValue(r.get(f));
          values.add(bson && v instanceof String ? bsonAsJson((String) v) : v);
        }
        if (++rows % BATCH == 0) {
          insert(c, values);
        }
      }
      insert(c, values);
    } catch (java.io.IOException | org.apache.avro.AvroRuntimeException ex) {
      throw new SQLException("LOAD DATA ... FORMAT AVRO: cannot read " + file + ": " + ex, "HY000", ex);
    }
    return rows;
  }

  /** Inserts the rows whose values are listed, one row after another, and clears the list. */
  private void insert(Connection c, List<Object> values) throws SQLException {
    int n = fields.isEmpty() ? 0 : values.size() / fields.size();
    if (n == 0) {
      return;
    }
    String sql = insert + (", " + row).repeat(n - 1);
    try (PreparedStatement ps = c.prepareStatement(sql)) {
      for (int i = 0; i < values.size(); i++) {
        ps.setObject(i + 1, values.get(i));
      }
      ps.executeUpdate();
    }
    values.clear();
  }

  /** The JSON of the BSON document whose bytes the text spells in hex, or the text itself. */
  private static String bsonAsJson(String s) {
    try {
      byte[] b = HexFormat.of().parseHex(s);
      if (b.length < 5 || ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt() != b.length || b[b.length - 1] != 0) {
        return s;
      }
      return new RawBsonDocument(b).toJson(JSON);
    } catch (IllegalArgumentException | BSONException ex) {
      return s;
    }
  }

  /** An Avro value as JDBC takes it: text as String, bytes and fixed as byte[]. */
  private static Object jdbcValue(Object v) {
    if (v == null || v instanceof Number || v instanceof Boolean) {
      return v;
    }
    if (v instanceof ByteBuffer) {
      ByteBuffer b = ((ByteBuffer) v).duplicate();
      byte[] bytes = new byte[b.remaining()];
      b.get(bytes);
      return bytes;
    }
    if (v instanceof GenericFixed) {
      return ((GenericFixed) v).bytes();
    }
    return v.toString();
  }

  /** expr with each @var replaced by ?, whose field is appended to fieldOrder. */
  private static String bindVariables(String expr, Map<String, String> vars, List<String> fieldOrder)
      throws SQLException {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < expr.length(); i++) {
      char ch = expr.charAt(i);
      if (ch == '\'' || ch == '"' || ch == '`') {
        int end = quoteEnd(expr, i);
        sb.append(expr, i, end + 1);
        i = end;
      } else if (ch == '@' && i + 1 < expr.length() && expr.charAt(i + 1) != '@') {
        int end = i + 1;
        while (end < expr.length() && (Character.isLetterOrDigit(expr.charAt(end)) || "_$".indexOf(expr.charAt(end)) >= 0)) {
          end++;
        }
        String field = vars.get(expr.substring(i + 1, end).toLowerCase());
        if (field == null) {
          throw new SQLException("LOAD DATA ... FORMAT AVRO: SET uses " + expr.substring(i, end) + ", which no binding sets", "42000");
        }
        sb.append('?');
        fieldOrder.add(field);
        i = end - 1;
      } else {
        sb.append(ch);
      }
    }
    return sb.toString();
  }

  /** Index of the ')' closing a list that starts at 0 (its '(' already read), or -1. */
  private static int closingParen(String s) {
    int close = topLevelIndex(s, 0, ')');
    return close < s.length() ? close : -1;
  }

  /** The parts of s between commas outside quotes and parentheses. */
  private static List<String> splitTopLevel(String s) {
    List<String> parts = new ArrayList<>();
    int start = 0;
    for (int comma = topLevelIndex(s, 0, ','); comma < s.length(); comma = topLevelIndex(s, start, ',')) {
      parts.add(s.substring(start, comma));
      start = comma + 1;
    }
    if (!s.substring(start).isBlank()) {
      parts.add(s.substring(start));
    }
    return parts;
  }

  /**
   * Index of the first stop character from start on that stands outside quotes and at the
   * parenthesis depth of start, or s.length().
   */
  private static int topLevelIndex(String s, int start, char stop) {
    int depth = 0;
    for (int i = start; i < s.length(); i++) {
      char ch = s.charAt(i);
      if (ch == '\'' || ch == '"' || ch == '`') {
        i = quoteEnd(s, i);
      } else if (ch == stop && depth == 0) {
        return i;
      } else if (ch == '(') {
        depth++;
      } else if (ch == ')') {
        depth--;
      }
    }
    return s.length();
  }

  /** Index of the quote closing the one at start (a doubled or backslashed quote stays inside). */
  private static int quoteEnd(String s, int start) {
    char q = s.charAt(start);
    for (int i = start + 1; i < s.length(); i++) {
      char ch = s.charAt(i);
      if (ch == '\\' && q != '`') {
        i++;
      } else if (ch == q) {
        if (i + 1 < s.length() && s.charAt(i + 1) == q) {
          i++;
        } else {
          return i;
        }
      }
    }
    return s.length() - 1;
  }
}
