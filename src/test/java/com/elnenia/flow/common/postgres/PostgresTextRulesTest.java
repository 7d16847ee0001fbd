/*
 * Checks the PostgreSQL text rules of DebeziumArrayParser and PostgresTemporalUtil: array text to
 * JSON (nesting, quoting and escapes, NULL, element typing, the JDBC path giving the same JSON) and
 * the UTC forms of timestamptz, timetz and tstzrange text.
 */
package com.elnenia.flow.common.postgres;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.sql.Array;

import org.junit.jupiter.api.Test;

class PostgresTextRulesTest {

  @Test
  void arraysBecomeTypedJson() {
    // A bare NULL becomes JSON null. Integers come out unquoted with their sign, so {1,2,NULL,-3}
    // gives [1,2,null,-3].
    assertEquals("[1,2,null,-3]", DebeziumArrayParser.parseArrayToJson("{1,2,NULL,-3}", "_int4"));
    // Numeric elements keep their text as written: 1.50 keeps its trailing zero and 2e+30 its
    // exponent. NaN, which JSON cannot hold as a number, becomes null like NULL. The two levels of
    // braces give a nested array.
    assertEquals("[[1.50,2e+30],[null,null]]",
        DebeziumArrayParser.parseArrayToJson("{{1.50,2e+30},{NaN,NULL}}", "_numeric"));
    // The array type may be written with a [] suffix as well as a leading underscore. t and f
    // become JSON booleans.
    assertEquals("[true,false,null]", DebeziumArrayParser.parseArrayToJson("{t,f,NULL}", "boolean[]"));
    // An empty array gives [] rather than null or an error.
    assertEquals("[]", DebeziumArrayParser.parseArrayToJson("{}", "_text"));
  }

  @Test
  void stringsAreQuotedAndUnescaped() {
    // Taken element by element: quotes allow a space. A bare NULL is null, but a quoted "NULL"
    // stays a string. The escapes \" and \\ are undone and then escaped again for JSON. A comma
    // inside quotes does not split the element.
    assertEquals("[\"a\",\"c d\",null,\"NULL\",\"say \\\"hi\\\"\",\"back\\\\slash\",\"x,y\"]",
        DebeziumArrayParser.parseArrayToJson(
            "{a,\"c d\",NULL,\"NULL\",\"say \\\"hi\\\"\",\"back\\\\slash\",\"x,y\"}", "_text"));
    // Braces inside a quoted element are text, not nesting. A quoted empty string stays "" instead
    // of becoming null.
    assertEquals("[[\"a\",\"b\"],[\"{c}\",\"\"]]",
        DebeziumArrayParser.parseArrayToJson("{{a,b},{\"{c}\",\"\"}}", "_varchar"));
    // Timestamptz array elements pass through as the given strings, with no UTC shift and no
    // six-digit padding.
    assertEquals("[\"2024-01-01 10:00:00+00\"]",
        DebeziumArrayParser.parseArrayToJson("{\"2024-01-01 10:00:00+00\"}", "_timestamptz"));
    // Text that ends before its closing brace must throw IllegalArgumentException rather than
    // return partial JSON.
    assertThrows(IllegalArgumentException.class, () -> DebeziumArrayParser.parseArrayToJson("{a,", "_text"));
  }

  @Test
  void jdbcArrayGivesTheSameJson() throws Exception {
    // The proxy's toString gives this same array text, so parseJdbcArray must agree with
    // parseArrayToJson on it.
    String text = "{{1,2},{3,NULL}}";
    assertEquals(DebeziumArrayParser.parseArrayToJson(text, "_int4"),
        DebeziumArrayParser.parseJdbcArray(array(text, new Integer[][] { { 1, 2 }, { 3, null } }), "_int4"));
    // A driver whose toString is not the array text: the elements are read instead.
    assertEquals("[[1,2],[3,null]]",
        DebeziumArrayParser.parseJdbcArray(array("PgArray@1", new Integer[][] { { 1, 2 }, { 3, null } }), "_int4"));
    // Under _text every element comes out as a JSON string: Boolean.TRUE gives "t", not true, and
    // null stays null. This holds even though the proxy reports int4 as its base type.
    assertEquals("[\"a b\",null,\"t\"]",
        DebeziumArrayParser.parseJdbcArray(array("x", new Object[] { "a b", null, Boolean.TRUE }), "_text"));
  }

  @Test
  void timestamptzBecomesUtcWithSixDigits() {
    // 12:30:45.5 at +02 is 10:30:45.5 UTC, and the fraction is padded to six digits.
    assertEquals("2024-03-10 10:30:45.500000",
        PostgresTemporalUtil.normalizePgTimestamptzText("2024-03-10 12:30:45.5+02"));
    // An offset with minutes can move the value across a day and a year: 23:45 at -05:30, plus
    // 5h30, is 05:15 on 2024-01-01.
    assertEquals("2024-01-01 05:15:00.123456",
        PostgresTemporalUtil.normalizePgTimestamptzText("2023-12-31 23:45:00.123456-05:30"));
    assertEquals("2024-01-01 00:00:00.000000",
        PostgresTemporalUtil.normalizePgTimestamptzText("2024-01-01 00:00:00+00"));
    // infinity and -infinity map to the fixed dates 9999-12-31 and 1000-01-01 instead of failing.
    assertEquals("9999-12-31 00:00:00.000000", PostgresTemporalUtil.normalizePgTimestamptzText("infinity"));
    assertEquals("1000-01-01 00:00:00.000000", PostgresTemporalUtil.normalizePgTimestamptzText("-infinity"));
    // Text that does not parse must throw, though any RuntimeException satisfies the check.
    assertThrows(RuntimeException.class, () -> PostgresTemporalUtil.normalizePgTimestamptzText("soon"));
  }

  @Test
  void timetzAndLocalTimestamp() {
    assertEquals("08:00:00.000000", PostgresTemporalUtil.normalizePgTimetzToUtcTime("10:00:00+02"));
    // Adding 3h30 to 23:00:00.25 wraps past midnight to 02:30:00.25, and no day is carried.
    assertEquals("02:30:00.250000", PostgresTemporalUtil.normalizePgTimetzToUtcTime("23:00:00.25-03:30"));
    // Without an offset the value is not shifted, only padded to six fraction digits.
    assertEquals("2024-03-10 12:30:45.500000",
        PostgresTemporalUtil.normalizePgTimestampLocalText("2024-03-10 12:30:45.5"));
    // Text that does not parse comes back unchanged here, the opposite of
    // normalizePgTimestamptzText.
    assertEquals("not a time", PostgresTemporalUtil.normalizePgTimestampLocalText("not a time"));
  }

  @Test
  void rangesKeepTheirBrackets() {
    // Each bound is shifted to UTC and stays quoted, while the [ and ) marks are kept as given.
    assertEquals("[\"2024-01-01 08:00:00.000000\",\"2024-01-02 00:00:00.000000\")",
        PostgresTemporalUtil.normalizeTstzRangeText("[\"2024-01-01 10:00:00+02\",\"2024-01-02 00:00:00+00\")"));
    // An empty bound and the word infinity pass through untouched, unlike the single timestamptz,
    // where infinity became 9999-12-31.
    assertEquals("(,infinity]", PostgresTemporalUtil.normalizeTstzRangeText("(,infinity]"));
    assertEquals("empty", PostgresTemporalUtil.normalizeTstzRangeText("empty"));
    // Braces hold a multirange: each range is normalised alike and the space after the separating
    // comma is dropped. 2024-01-02 00:00 at +01 is 23:00 UTC the day before.
    assertEquals("{[\"2024-01-01 00:00:00.000000\",\"2024-01-01 01:00:00.000000\"),(,\"2024-01-01 23:00:00.000000\"]}",
        PostgresTemporalUtil.normalizeTstzRangeText(
            "{[\"2024-01-01 01:00:00+01\",\"2024-01-01 02:00:00+01\"), (,\"2024-01-02 00:00:00+01\"]}"));
  }

  /** A java.sql.Array whose toString and getArray return the given values. */
  private static Array array(String text, Object elements) {
    // A proxy also routes Object's toString through the handler, which is how the array text is
    // supplied. Any Array method other than the three answered throws with its name.
    return (Array) Proxy.newProxyInstance(Array.class.getClassLoader(), new Class<?>[] { Array.class },
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "toString":
              return text;
            case "getArray":
              return elements;
            case "getBaseTypeName":
              return "int4";
            default:
              throw new UnsupportedOperationException(method.getName());
          }
        });
  }
}
