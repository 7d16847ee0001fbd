/*
 * Checks the identifier rules SQL text depends on: quoting escapes the dialect's own quote
 * character, a null schema leaves the name alone, the strict variants refuse names that need
 * escaping, and requireSafe refuses anything but a plain, optionally qualified table name.
 */
package com.elnenia.flow.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elnenia.flow.common.util.SqlIdentifiers.Dialect;

import org.junit.jupiter.api.Test;

class SqlIdentifiersTest {

  @Test
  void quotingDoublesOnlyTheDialectsQuoteCharacter() {
    assertEquals("`a``b\"c`", SqlIdentifiers.quoteAllowingSpecial("a`b\"c", Dialect.BACKTICK));
    assertEquals("\"a\"\"b`c\"", SqlIdentifiers.quoteAllowingSpecial("a\"b`c", Dialect.ANSI_DOUBLE_QUOTE));
    assertEquals("\"my table\"", SqlIdentifiers.qualifiedAllowingSpecial(null, "my table", Dialect.ANSI_DOUBLE_QUOTE));
    assertEquals("`s`.`t x`", SqlIdentifiers.qualifiedAllowingSpecial("s", "t x", Dialect.BACKTICK));
  }

  @Test
  void strictVariantsRefuseNamesThatNeedEscaping() {
    assertEquals("\"S\".\"TAB_LOG_FILTER\"", SqlIdentifiers.qualified("S", "TAB_LOG_FILTER", Dialect.ANSI_DOUBLE_QUOTE));
    assertThrows(IllegalArgumentException.class, () -> SqlIdentifiers.quote("a\"b", Dialect.ANSI_DOUBLE_QUOTE));
    assertThrows(IllegalArgumentException.class, () -> SqlIdentifiers.qualified("s x", "t", Dialect.BACKTICK));
    assertThrows(IllegalArgumentException.class, () -> SqlIdentifiers.quoteAllowingSpecial("", Dialect.BACKTICK));
  }

  @Test
  void requireSafeRejectsInjection() {
    assertEquals("app.JOB_HIST", SqlIdentifiers.requireSafe("app.JOB_HIST"));
    for (String bad : new String[] { "t; drop table x", "t--", "\"t\"", "a.b.c", "1t", "" }) {
      assertThrows(IllegalArgumentException.class, () -> SqlIdentifiers.requireSafe(bad), bad);
    }
  }
}
