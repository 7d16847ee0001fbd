/*
 * Checks the ErrorCode rules the engine relies on: byCode finds every code and answers null for
 * unknown or null text, and formatted messages start with the "Word(CODE): " prefix that
 * SqlErrorClassifier and SSThread read back, the word following the code's severity.
 */
package com.elnenia.flow.common.custlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ErrorCodeTest {

  /** The prefix pattern of ingest/util/SqlErrorClassifier (FLOW_CODE_PREFIX), matched with lookingAt. */
  private static final Pattern FLOW_CODE_PREFIX = Pattern.compile("[A-Za-z]+\\(([A-Za-z0-9_]+)\\): ");

  /** SqlErrorClassifier.PERMANENT_FLOW_CODES. */
  private static final Set<ErrorCode> PERMANENT = EnumSet.of(ErrorCode.RL397, ErrorCode.SAF238,
      ErrorCode.SAF239, ErrorCode.SAT005);

  @Test
  void byCodeFindsEveryCodeAndNothingElse() {
    for (ErrorCode code : ErrorCode.values()) {
      assertSame(code, ErrorCode.byCode(code.name()));
    }
    assertSame(ErrorCode.SAT005, ErrorCode.byCode("SAT005"));
    assertNull(ErrorCode.byCode("NOPE123"));
    assertNull(ErrorCode.byCode("sat005"));
    assertNull(ErrorCode.byCode(""));
    assertNull(ErrorCode.byCode(null));
  }

  @Test
  void formattedPrefixIsWhatTheClassifierReads() {
    String msg = ErrorCode.SAT005.format("db.t: a change carries id 0");
    assertEquals("Error(SAT005): db.t: a change carries id 0", msg);
    Matcher m = FLOW_CODE_PREFIX.matcher(msg);
    assertTrue(m.lookingAt());
    assertTrue(PERMANENT.contains(ErrorCode.byCode(m.group(1))));
    // The marker SSThread searches the cause chain for.
    assertTrue(msg.contains("(" + ErrorCode.SAT005.name() + "): "));

    // A code outside the permanent set is read back just as well, and is not permanent.
    Matcher other = FLOW_CODE_PREFIX.matcher(ErrorCode.SOP466.format());
    assertTrue(other.lookingAt());
    assertSame(ErrorCode.SOP466, ErrorCode.byCode(other.group(1)));
    assertTrue(!PERMANENT.contains(ErrorCode.byCode(other.group(1))));
  }

  @Test
  void wordFollowsSeverityAndTextFollowsCaller() {
    assertEquals("Error(SOP466): Extractor not configured", ErrorCode.SOP466.format());
    assertEquals("Warning(BST091): No source date for the batch; using the current time",
        ErrorCode.BST091.format());
    assertEquals("Info(SOP623): Delta extract stopped - stop requested",
        ErrorCode.SOP623.format("Delta extract stopped - stop requested"));
    // An exception gives its message, or its toString when it has none; null gives the default.
    assertEquals("Error(MET073): boom", ErrorCode.MET073.format(new IllegalStateException("boom")));
    assertEquals("Error(MET073): java.lang.IllegalStateException",
        ErrorCode.MET073.format(new IllegalStateException()));
    assertEquals(ErrorCode.SOP466.format(), ErrorCode.SOP466.format((Object) null));
  }
}
