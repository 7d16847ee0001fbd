/*
 * The CDC position routes for rds.mysqlfast through the booted program's API: after the initial
 * extract of a MariaDB source, with the scheduler off and the extract idle, GET shows the binlog
 * bookmark; a malformed bookmark and ones in a binlog the source never had or past its end are
 * refused; a newer bookmark (after FLUSH BINARY LOGS) asks for the "newer" acknowledgement, is
 * saved to config/CDCSRC.list, and extraction resumes from it once the scheduler is back on.
 */
package com.elnenia.flow.ingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnenia.flow.ingest.IngestTestApp.Reply;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One pipeline run in pipeline() feeds the single test, which stops the scheduler before it edits
 * the bookmark.
 */
class MysqlFastCdcPositionTest {

  static final String DB = "fastpos_src";

  @BeforeAll
  static void pipeline() throws Exception {
    IngestTestApp.resetConfig();
    // Leaves items with ids 1, 2 and 4 loaded, a 5-second periodic schedule and a current
    // bookmark.
    MariaPipelineTest.pipeline("rds.mysqlfast", DB, "5s");
  }

  @AfterAll
  static void stop() throws Exception {
    RunFixture.stop();
  }

  @Test
  void binlogBookmarkIsRefusedWhenUnservedAndResumesFromANewerOne() throws Exception {
    IngestTestApp.api("PATCH", "/ops/sched", "{\"status\":\"off\"}");
    // read() reports editAllowed false on any error, so waitFor keeps polling until the extract is
    // idle.
    IngestTestApp.waitFor(Duration.ofSeconds(120), () -> read().getBoolean("editAllowed"));
    JSONObject read = read();
    assertEquals("rds.mysqlfast", read.getString("sourceType"));
    String current = read.getString("currentBookmark");
    // A bookmark is the file name, a dot and the position, e.g. binlog.000003.1234.
    assertTrue(current.matches("binlog\\.\\d+\\.\\d+"), current);

    // "zz" fails the bookmark format.
    assertEquals(List.of("malformed"), outcome("/ops/cdcpos/validate", "POST", "zz", null).get("codes"));
    Map<String, Object> purged = outcome("/ops/cdcpos/validate", "POST", "binlog.000000.4", null);
    assertEquals(List.of("bookmark_not_found"), purged.get("codes"));
    assertTrue(purged.get("message").toString().contains("no longer retains"), purged.toString());
    // Appending seven zeros multiplies the position by ten million, far past the file's end, so
    // the change is refused as blocking.
    Map<String, Object> ahead = outcome("/ops/cdcpos", "PATCH", current + "0000000", null);
    assertEquals("blocking", ahead.get("outcome"));
    assertEquals(List.of("bookmark_not_found"), ahead.get("codes"));

    // Row 20 goes into the binlog that is about to be closed, before the new bookmark, so resuming
    // from the bookmark must skip it.
    exec("INSERT INTO " + DB + ".items (id, name) VALUES (?, ?)", 20, "skipped");
    IngestTestApp.sql("FLUSH BINARY LOGS");
    // The first row's first two columns are the current file and position, joined as
    // file.position.
    List<String> master = IngestTestApp.rows("SHOW MASTER STATUS").get(0);
    String bookmark = master.get(0) + "." + master.get(1);
    exec("INSERT INTO " + DB + ".items (id, name) VALUES (?, ?)", 21, "resumed");
    // Without an acknowledgement the PATCH only reports the newer code; the same PATCH with
    // "newer" in acks saves the bookmark.
    assertEquals(List.of("newer"), outcome("/ops/cdcpos", "PATCH", bookmark, null).get("codes"));
    Map<String, Object> saved = outcome("/ops/cdcpos", "PATCH", bookmark, "newer");
    assertEquals("ok", saved.get("outcome"), saved.toString());
    assertEquals(bookmark, read().getString("currentBookmark"));
    // The saved line holds the bookmark twice, between pipes.
    assertTrue(Files.readString(Path.of("config/CDCSRC.list")).contains("|" + bookmark + "|" + bookmark + "|"));

    IngestTestApp.api("PATCH", "/ops/sched", "{\"status\":\"on\"}");
    String query = "SELECT id, name FROM dst_" + DB + ".items WHERE id >= 20";
    // Query errors count as not yet arrived, so polling goes on.
    IngestTestApp.waitFor(Duration.ofSeconds(90), () -> {
      try {
        return !IngestTestApp.rows(query).isEmpty();
      } catch (Exception ex) {
        return false;
      }
    });
    // Only 21 arrives, which proves extraction resumed from the bookmark and not before it.
    assertEquals(List.of(List.of("21", "resumed")), IngestTestApp.rows(query));
  }

  private static JSONObject read() {
    try {
      return IngestTestApp.api("GET", "/ops/cdcpos", null).json();
    } catch (Exception ex) {
      return new JSONObject().put("editAllowed", false);
    }
  }

  /**
   * Sends host, port, bookmark and an optional acks list; refused bookmarks still answer 200, with
   * the verdict in the body, which is returned as a map.
   */
  private static Map<String, Object> outcome(String path, String method, String bookmark, String ack) throws Exception {
    JSONObject b = new JSONObject().put("host", "127.0.0.1").put("port", "3306").put("bookmark", bookmark);
    Reply r = IngestTestApp.api(method, path, (ack == null ? b : b.put("acks", List.of(ack))).toString());
    assertEquals(200, r.status(), r.body());
    return r.json().toMap();
  }

  /**
   * Binds each value by position, starting at 1.
   */
  private static void exec(String sql, Object... values) throws Exception {
    try (Connection c = IngestTestApp.mariadb(); PreparedStatement ps = c.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        ps.setObject(i + 1, values[i]);
      }
      ps.execute();
    }
  }
}
