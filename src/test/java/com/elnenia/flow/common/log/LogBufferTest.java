/*
 * Checks the contract the SSE log stream relies on: a new message ends a waiting reader's wait
 * with InterruptedException while an idle wait returns normally, and getLogMessageJustBefore
 * gives the message after which the stream for a "from" id continues.
 */
package com.elnenia.flow.common.log;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elnenia.flow.common.log.LogMessage.LOG_TYPE;

import org.junit.jupiter.api.Test;

class LogBufferTest {

  @Test
  void newMessageWakesTheWaitingReader() throws Exception {
    LogBuffer lb = new LogBuffer();
    lb.waitOnLogWithTimeout(20); // nothing arrives: a normal return means timed out

    Thread writer = new Thread(() -> {
      try {
        Thread.sleep(100);
      } catch (InterruptedException ignored) {
        return;
      }
      lb.addMessage(new LogMessage(LOG_TYPE.INFO, "new"));
    });
    writer.start();
    assertThrows(InterruptedException.class, () -> lb.waitOnLogWithTimeout(10_000));
    writer.join();
  }

  @Test
  void justBeforeFindsTheMessagePrecedingFrom() {
    LogBuffer lb = new LogBuffer();
    assertNull(lb.getLogMessageJustBefore(null));
    LogMessage a = message("2024-01-01T00:00:01.000");
    LogMessage b = message("2024-01-01T00:00:02.000");
    LogMessage c = message("2024-01-01T00:00:03.000");
    lb.addMessage(a);
    lb.addMessage(b);
    lb.addMessage(c);

    assertSame(a, lb.getLogMessageJustBefore("2024-01-01T00:00:02.000"));
    assertSame(b, lb.getLogMessageJustBefore("2024-01-01T00:00:02.500"));
    assertSame(c, lb.getLogMessageJustBefore(null)); // no from: only newer messages follow
    assertSame(c, lb.getLogMessageJustBefore("2024-01-02T00:00:00.000"));
    assertSame(a, lb.getLogMessageJustBefore("2023-12-31T00:00:00.000")); // never null once filled
  }

  private static LogMessage message(String utc) {
    LogMessage m = new LogMessage(LOG_TYPE.INFO, utc);
    m.utcDateStr = utc;
    return m;
  }
}
