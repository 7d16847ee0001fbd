/*
 * A delta whose spool can't be written for the destination (a value that is not hex, for a
 * column the destination now holds as VARBINARY) fails its load: the scheduler stops and the
 * spool is kept. Once the destination is mended and the scheduler turned on again, the same
 * delta is retried and all its rows arrive, rather than the kept spool being discarded as if its
 * batch had been loaded. The same holds for a delta the destination refuses (a value too long for
 * the column): that failed load's connection is closed, so it holds up neither the retry nor the
 * staging table the retry drops.
 */
package com.elnenia.flow.ingest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class FailedLoadTest {

  @AfterAll
  static void stop() throws Exception {
    IngestTestApp.sql("ALTER TABLE dst_fail_src.t1 MODIFY v VARCHAR(20)");
    RunFixture.stop();
  }

  @Test
  void failedDeltaIsRetriedNotDiscarded() throws Exception {
    RunFixture.fullRun("fail_src");
    String src = "SELECT id, v FROM fail_src.t1 ORDER BY id";
    String dst = "SELECT id, v FROM dst_fail_src.t1 ORDER BY id";
    for (String[] failure : new String[][] {{"VARBINARY(20)", "(4, '4a'), (5, 'five')"}, {"VARCHAR(4)", "(6, 'toolong')"}}) {
      IngestTestApp.sql("ALTER TABLE dst_fail_src.t1 MODIFY v " + failure[0],
          "INSERT INTO fail_src.t1 VALUES " + failure[1], "FLUSH BINARY LOGS");
      IngestTestApp.waitFor(Duration.ofSeconds(120), () -> schedStatus().equals("Error"));

      IngestTestApp.sql("ALTER TABLE dst_fail_src.t1 MODIFY v VARCHAR(20)");
      IngestTestApp.api("PATCH", "/ops/sched", "{\"status\":\"on\"}");
      IngestTestApp.waitFor(Duration.ofSeconds(60), () -> {
        try {
          return IngestTestApp.rows(dst).equals(IngestTestApp.rows(src));
        } catch (Exception ex) {
          return false;
        }
      });
    }
    assertEquals(List.of("6", "toolong"), IngestTestApp.rows(dst).get(5));
  }

  private static String schedStatus() {
    try {
      return IngestTestApp.api("GET", "/ops/sched", null).json().getString("schedStatus");
    } catch (Exception ex) {
      return "";
    }
  }
}
