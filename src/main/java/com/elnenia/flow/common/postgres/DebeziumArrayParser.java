/*
 * Turns PostgreSQL arrays into JSON array text. parseArrayToJson reads the array text form the
 * change stream carries ({a,b,"c d",NULL,{nested}}), and parseJdbcArray reads a java.sql.Array from
 * a full extract; both build the same tree of element texts and write it with one writer, so both
 * paths give the same JSON. Elements are typed by the array's element type: integer, float and
 * numeric elements become JSON numbers, boolean elements true or false, everything else a quoted
 * string. An unquoted NULL becomes JSON null; a quoted "NULL" stays the string NULL.
 */
package com.elnenia.flow.common.postgres;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class DebeziumArrayParser {

  /** Element kinds that decide how a leaf is written. */
  private enum Kind { NUMBER, BOOLEAN, STRING }

  /** A JSON number as the grammar allows it; other numeric texts are written as null. */
  private static final Pattern JSON_NUMBER = Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");

  private DebeziumArrayParser() {
  }

  /**
   * Converts PostgreSQL array text such as {1,2,NULL} or {{"a b",c},{d,e}} into JSON.
   * @param pgArrayText the array text, optionally led by a dimension decoration like [0:1]=
   * @param type the column type, e.g. _int4, _text or integer[]
   * @return the JSON array text, or null for a null input
   * @throws IllegalArgumentException when the text is not a well-formed array
   */
  public static String parseArrayToJson(String pgArrayText, String type) {
    if (pgArrayText == null) {
      return null;
    }
    String elemType = elementType(type);
    Object tree = new TextReader(stripDimensions(pgArrayText.trim()), delimiter(elemType)).read();
    StringBuilder sb = new StringBuilder();
    write(sb, tree, kindOf(elemType));
    return sb.toString();
  }

  /**
   * Converts an array read over JDBC into the same JSON as parseArrayToJson. The driver's array
   * text is used when it gives one; otherwise the elements are read one by one.
   * @param array the column value; null gives null
   * @param colType the column type, e.g. _int4; the array's base type name is used when it is empty
   */
  public static String parseJdbcArray(java.sql.Array array, String colType) throws SQLException {
    if (array == null) {
      return null;
    }
    String type = colType;
    if (type == null || type.trim().isEmpty()) {
      type = "_" + array.getBaseTypeName();
    }
    String text = array.toString();
    if (text != null) {
      String body = stripDimensions(text.trim());
      if (body.startsWith("{") && body.endsWith("}")) {
        return parseArrayToJson(text, type);
      }
    }
    Object tree = fromJava(array.getArray());
    StringBuilder sb = new StringBuilder();
    write(sb, tree, kindOf(elementType(type)));
    return sb.toString();
  }

  /** _int4 gives int4, integer[] gives integer, anything else is returned lower-cased. */
  static String elementType(String type) {
    if (type == null) {
      return "";
    }
    String t = type.trim().toLowerCase(Locale.ROOT);
    while (t.endsWith("[]")) {
      t = t.substring(0, t.length() - 2).trim();
    }
    if (t.startsWith("_")) {
      t = t.substring(1);
    }
    // A quoted catalog name such as "pg_catalog"."int4" keeps only the type part.
    int dot = t.lastIndexOf('.');
    if (dot >= 0) {
      t = t.substring(dot + 1);
    }
    return t.replace("\"", "");
  }

  private static Kind kindOf(String elemType) {
    // A size or precision such as numeric(10,2) does not change the kind.
    String t = elemType;
    int paren = t.indexOf('(');
    if (paren >= 0) {
      t = t.substring(0, paren).trim();
    }
    switch (t) {
      case "int2":
      case "int4":
      case "int8":
      case "smallint":
      case "integer":
      case "int":
      case "bigint":
      case "oid":
      case "float4":
      case "float8":
      case "real":
      case "double precision":
      case "numeric":
      case "decimal":
        return Kind.NUMBER;
      case "bool":
      case "boolean":
        return Kind.BOOLEAN;
      default:
        return Kind.STRING;
    }
  }

  /** Only box arrays use a semicolon between elements; every other built-in type uses a comma. */
  private static char delimiter(String elemType) {
    return elemType.equals("box") ? ';' : ',';
  }

  /** Drops a leading dimension decoration, e.g. [0:2]={1,2,3} gives {1,2,3}. */
  private static String stripDimensions(String s) {
    if (s.startsWith("[")) {
      int eq = s.indexOf('=');
      if (eq > 0) {
        return s.substring(eq + 1).trim();
      }
    }
    return s;
  }

  /**
   * Reads the array text into nested lists whose leaves are element texts, or null for NULL.
   */
  private static final class TextReader {
    private final String s;
    private final char delim;
    private int pos;

    TextReader(String s, char delim) {
      this.s = s;
      this.delim = delim;
    }

    Object read() {
      skipSpace();
      List<Object> list = readArray();
      skipSpace();
      if (pos != s.length()) {
        throw error("unexpected text after the array");
      }
      return list;
    }

    private List<Object> readArray() {
      expect('{');
      List<Object> items = new ArrayList<>();
      skipSpace();
      if (peek() == '}') {
        pos++;
        return items;
      }
      while (true) {
        skipSpace();
        char c = peek();
        if (c == '{') {
          items.add(readArray());
        } else if (c == '"') {
          items.add(readQuoted());
        } else {
          items.add(readUnquoted());
        }
        skipSpace();
        c = peek();
        pos++;
        if (c == '}') {
          return items;
        }
        if (c != delim) {
          throw error("expected '" + delim + "' or '}'");
        }
      }
    }

    private String readQuoted() {
      pos++; // opening quote
      StringBuilder sb = new StringBuilder();
      while (true) {
        if (pos >= s.length()) {
          throw error("unterminated quoted element");
        }
        char c = s.charAt(pos++);
        if (c == '"') {
          return sb.toString();
        }
        if (c == '\\') {
          if (pos >= s.length()) {
            throw error("unterminated escape");
          }
          c = s.charAt(pos++);
        }
        sb.append(c);
      }
    }

    /** An unquoted element ends at the delimiter or a closing brace; outer blanks are dropped. */
    private String readUnquoted() {
      StringBuilder sb = new StringBuilder();
      int keep = 0; // length up to the last character that is not trailing blank
      boolean escaped = false;
      while (pos < s.length()) {
        char c = s.charAt(pos);
        if (c == delim || c == '}') {
          break;
        }
        if (c == '{' || c == '"') {
          throw error("unexpected '" + c + "'");
        }
        pos++;
        if (c == '\\') {
          if (pos >= s.length()) {
            throw error("unterminated escape");
          }
          sb.append(s.charAt(pos++));
          keep = sb.length();
          escaped = true;
          continue;
        }
        sb.append(c);
        if (!Character.isWhitespace(c)) {
          keep = sb.length();
        }
      }
      String text = sb.substring(0, keep);
      if (text.isEmpty() && !escaped) {
        throw error("empty element");
      }
      if (!escaped && text.equalsIgnoreCase("NULL")) {
        return null;
      }
      return text;
    }

    private void skipSpace() {
      while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
        pos++;
      }
    }

    private char peek() {
      if (pos >= s.length()) {
        throw error("unexpected end of array");
      }
      return s.charAt(pos);
    }

    private void expect(char c) {
      if (peek() != c) {
        throw error("expected '" + c + "'");
      }
      pos++;
    }

    private IllegalArgumentException error(String what) {
      return new IllegalArgumentException("Invalid array text at position " + pos + ": " + what);
    }
  }

  /**
   * Builds the same tree from the Java objects of a JDBC array: nested arrays become lists, and
   * leaves become the text PostgreSQL would print for them.
   */
  private static Object fromJava(Object value) throws SQLException {
    if (value == null) {
      return null;
    }
    if (value instanceof java.sql.Array) {
      return fromJava(((java.sql.Array) value).getArray());
    }
    if (value.getClass().isArray() && !(value instanceof byte[])) {
      int n = Array.getLength(value);
      List<Object> items = new ArrayList<>(n);
      for (int i = 0; i < n; i++) {
        items.add(fromJava(Array.get(value, i)));
      }
      return items;
    }
    if (value instanceof Boolean) {
      return ((Boolean) value) ? "t" : "f";
    }
    if (value instanceof BigDecimal) {
      return ((BigDecimal) value).toPlainString();
    }
    if (value instanceof byte[]) {
      // bytea prints as \x followed by lower-case hex
      StringBuilder sb = new StringBuilder("\\x");
      for (byte b : (byte[]) value) {
        sb.append(String.format("%02x", b & 0xff));
      }
      return sb.toString();
    }
    return value.toString();
  }

  @SuppressWarnings("unchecked")
  private static void write(StringBuilder sb, Object node, Kind kind) {
    if (node == null) {
      sb.append("null");
    } else if (node instanceof List) {
      sb.append('[');
      boolean first = true;
      for (Object item : (List<Object>) node) {
        if (!first) {
          sb.append(',');
        }
        first = false;
        write(sb, item, kind);
      }
      sb.append(']');
    } else {
      writeLeaf(sb, (String) node, kind);
    }
  }

  private static void writeLeaf(StringBuilder sb, String text, Kind kind) {
    switch (kind) {
      case NUMBER:
        // NaN and Infinity have no JSON form and become null, as they do for scalar numbers.
        sb.append(JSON_NUMBER.matcher(text).matches() ? text : "null");
        break;
      case BOOLEAN:
        if (text.equalsIgnoreCase("t") || text.equalsIgnoreCase("true")) {
          sb.append("true");
        } else if (text.equalsIgnoreCase("f") || text.equalsIgnoreCase("false")) {
          sb.append("false");
        } else {
          quote(sb, text);
        }
        break;
      default:
        quote(sb, text);
    }
  }

  /** Writes a JSON string literal, escaping quotes, backslashes and control characters. */
  private static void quote(StringBuilder sb, String text) {
    sb.append('"');
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '"':
          sb.append("\\\"");
          break;
        case '\\':
          sb.append("\\\\");
          break;
        case '\n':
          sb.append("\\n");
          break;
        case '\r':
          sb.append("\\r");
          break;
        case '\t':
          sb.append("\\t");
          break;
        case '\b':
          sb.append("\\b");
          break;
        case '\f':
          sb.append("\\f");
          break;
        default:
          if (c < 0x20 || c == '\u2028' || c == '\u2029') {
            sb.append(String.format("\\u%04x", (int) c));
          } else {
            sb.append(c);
          }
      }
    }
    sb.append('"');
  }
}
