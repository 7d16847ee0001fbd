/*
 * warn reads the wall clock, asks shouldLog whether the triple is due, and only then logs "table:
 * text" through Central at the severity the ErrorCode carries. shouldLog takes the time as a
 * parameter so the window can be driven without a real clock. clear empties the shared map, so
 * every triple logs again on its next call.
 */
package com.elnenia.flow.ingest.driver;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.ingest.main.Central;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Rate-limited logging for {@link ErrorCode}-coded warnings that may be raised
 * repeatedly. A (code, table, text) triple is emitted on its first occurrence,
 * then at most once every hour. State lives for the lifetime of the process.
 */
public final class AttributeWarnings {

  // package-private for tests: the suppression window length
  static final long REPEAT_AFTER_MS = TimeUnit.HOURS.toMillis(1);

  // key -> wall-clock millis of the last emission
  private static final Map<String, Long> LOGGED = new ConcurrentHashMap<>();

  private AttributeWarnings() {}

  public static void warn(ErrorCode code, String table, String text) {
    if (shouldLog(code, table, text, System.currentTimeMillis())) {
      Central.log(code.getSeverity(), code, table + ": " + text);
    }
  }

  // Returns true (and stamps the triple) when the warning is due. compute()
  // is atomic per key, so concurrent callers for the same triple see exactly
  // one emission.
  static boolean shouldLog(ErrorCode code, String table, String text, long now) {
    // A one-element array carries the verdict out of the lambda, which cannot assign a local
    // variable.
    boolean[] due = new boolean[1];
    // NUL separators keep triples apart, so table "ab" with text "c" and table "a" with text "bc"
    // never share a key; a null code throws here.
    LOGGED.compute(code.name() + '\0' + table + '\0' + text, (k, at) -> {
      // When the triple is not due, the old stamp is kept, so the hour counts from the last
      // emission: logged at 0 minutes, calls at 30 and 59 minutes are suppressed, and a call at 60
      // minutes logs and restamps.
      due[0] = at == null || now - at >= REPEAT_AFTER_MS;
      return due[0] ? now : at;
    });
    return due[0];
  }

  public static void clear() {
    LOGGED.clear();
  }
}
