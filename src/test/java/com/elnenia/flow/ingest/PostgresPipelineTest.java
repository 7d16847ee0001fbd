/*
 * Source rds.pgres (test_decoding) and the CDC position routes through the booted program's API:
 * a PostgreSQL source and the destination stand-in are configured, a table with array,
 * timestamptz, numeric and text columns is selected, deltas are scheduled and a full extract run;
 * the rows and then an insert, an update and a delete arrive in MariaDB. The code creates the
 * replication slot itself. The CDC position routes refuse a bookmark while a gate or the source
 * says no, and save a valid one to config/CDCSRC.list, from which extraction resumes.
 */
package com.elnenia.flow.ingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnenia.flow.ingest.IngestTestApp.Reply;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Setup runs once for the class. Both tests share the table, the replication slot, the destination
 * database and the 5s delta schedule.
 */
class PostgresPipelineTest {

  /**
   * pg() opens this URL with the user name also used as the password; pgValue() always connects as
   * flow.
   */
  static final String PG = "jdbc:postgresql://127.0.0.1:5432/flowsrc";
  /**
   * The slot is dropped in setup, so the program must create it again; the first test checks that
   * it did.
   */
  static final String SLOT = "flow_pgtest";
  /**
   * The destination database is the saved prefix pgdst joined to flowsrc and pgpipe with
   * underscores.
   */
  static final String DST = "pgdst_flowsrc_pgpipe.items";

  @BeforeAll
  static void pipeline() throws Exception {
    IngestTestApp.resetConfig();
    // When no slot has this name the query selects nothing and drops nothing, so a first run also
    // works.
    pg("postgres", "SELECT pg_drop_replication_slot(slot_name) FROM pg_replication_slots WHERE slot_name = ?", SLOT);
    pg("flow", "DROP SCHEMA IF EXISTS pgpipe CASCADE");
    pg("flow", "CREATE SCHEMA pgpipe");
    pg("flow", "CREATE TABLE pgpipe.items (id int PRIMARY KEY, tags text[], ts timestamptz,"
        + " amount numeric(12,3), note text)");
    // Row 1 covers an array element with a space, a +02 timestamp, three decimals and quotes in
    // text. Row 2 covers an empty array and a negative numeric.
    pg("flow", "INSERT INTO pgpipe.items VALUES (?, ?::text[], ?::timestamptz, ?::numeric, ?),"
        + " (?, ?::text[], ?::timestamptz, ?::numeric, ?)",
        1, "{a,\"b c\"}", "2024-05-01 10:00:00.123456+02", "12.345", "it's \"quoted\"",
        2, "{}", "2024-01-01 00:00:00+00", "-1.5", "two");
    // Dropping the destination keeps rows from earlier runs from satisfying the waits. pgdst is
    // the database given to saveDestination.
    IngestTestApp.sql("DROP DATABASE IF EXISTS pgdst_flowsrc_pgpipe", "CREATE DATABASE IF NOT EXISTS pgdst");

    assertEquals(204, IngestTestApp.api("PATCH", "/conn-src", IngestTestApp.nameValues(Map.of("type", "rds.pgres",
        "host", "127.0.0.1", "port", "5432", "db", "flowsrc", "uid", "flow", "pwd", "flow", "pwd2", "flow",
        "slot", SLOT, "plugin", "test_decoding"))).status());
    assertEquals(204, RunFixture.saveDestination("pgdst", "pgdst").status());
    // The extractor loads asynchronously after the source is saved, so selecting the table waits
    // until the catalogue lists pgpipe.
    RunFixture.waitForCatalogue("/flowsrc", "pgpipe");
    assertTrue(IngestTestApp.api("POST", "/conn-src/test", null).json().getBoolean("success"));
    assertEquals(200, IngestTestApp.api("PATCH", "/config-tab/flowsrc/pgpipe/items", "{\"select\":\"Y\"}").status());
    assertEquals(204, IngestTestApp.api("PATCH", "/config-sched", "{\"type\":\"periodic\",\"duration\":\"5s\"}").status());
    assertTrue(IngestTestApp.api("POST", "/ops/extract/full", null).json().getBoolean("success"));
    // Full-extract rows are waited for before any test starts.
    IngestTestApp.waitForRows(Duration.ofSeconds(90), "SELECT id FROM " + DST, List.of(List.of("1"), List.of("2")));
  }

  @AfterAll
  static void stop() throws Exception {
    RunFixture.stop();
  }

  @Test
  void fullExtractThenChangesArrive() throws Exception {
    assertEquals("1", pgValue("SELECT count(*) FROM pg_replication_slots WHERE slot_name = ? AND plugin = 'test_decoding'",
        SLOT));
    // Arrays arrive as JSON arrays. Timestamps are shifted to UTC without an offset and keep six
    // fractional digits: +02 gives two hours earlier. Numeric is padded to scale 3, so -1.5
    // becomes -1.500.
    assertEquals(List.of(List.of("1", "[\"a\",\"b c\"]", "2024-05-01 08:00:00.123456", "12.345", "it's \"quoted\""),
        List.of("2", "[]", "2024-01-01 00:00:00.000000", "-1.500", "two")),
        IngestTestApp.rows("SELECT id, tags, ts, amount, note FROM " + DST + " WHERE id IN (1, 2) ORDER BY id"));

    // The array holds an element with a comma and a NULL element, expected as "x,y" and null. The
    // -05 offset moves the time five hours later. 99999.999 is the largest value numeric(12,3)
    // holds in this form.
    pg("flow", "INSERT INTO pgpipe.items VALUES (?, ?::text[], ?::timestamptz, ?::numeric, ?)",
        3, "{\"x,y\",NULL}", "2024-06-01 12:30:00-05", "99999.999", "multi\nline");
    pg("flow", "UPDATE pgpipe.items SET note = ?, tags = ?::text[] WHERE id = ?", "changed", "{z}", 1);
    pg("flow", "DELETE FROM pgpipe.items WHERE id = ?", 2);
    // Expecting only ids 1 and 3 proves the delete of 2 arrived. The id <= 3 filter also leaves
    // out rows 20 and 21 from the other test.
    IngestTestApp.waitForRows(Duration.ofSeconds(90),
        "SELECT id, tags, ts, amount, note FROM " + DST + " WHERE id <= 3 ORDER BY id",
        List.of(List.of("1", "[\"z\"]", "2024-05-01 08:00:00.123456", "12.345", "changed"),
            List.of("3", "[\"x,y\",null]", "2024-06-01 17:30:00.000000", "99999.999", "multi\nline")));
  }

  @Test
  void cdcPositionIsRefusedByGatesAndSavedWhenValid() throws Exception {
    IngestTestApp.api("PATCH", "/ops/sched", "{\"status\":\"on\"}");
    JSONObject read = IngestTestApp.api("GET", "/ops/cdcpos", null).json();
    assertFalse(read.getBoolean("editAllowed"));
    assertTrue(read.getJSONArray("blockers").toString().contains("scheduler_on"), read.toString());
    // The current bookmark is sent unchanged, so scheduler_on is the only reason left for the
    // refusal.
    JSONObject refused = IngestTestApp.api("PATCH", "/ops/cdcpos", body(read.getString("currentBookmark"), null)).json();
    assertEquals("blocking", refused.getString("outcome"));
    assertTrue(refused.getJSONArray("codes").toList().contains("scheduler_on"), refused.toString());

    IngestTestApp.api("PATCH", "/ops/sched", "{\"status\":\"off\"}");
    // editAllowed can lag the switch, so it is polled for up to 120 seconds.
    IngestTestApp.waitFor(Duration.ofSeconds(120),
        () -> new JSONObject(IngestTestApp.answer("GET", "/ops/cdcpos")).getBoolean("editAllowed"));
    // "zz" is not a WAL position, so the validate route answers malformed.
    assertEquals(List.of("malformed"), outcome("/ops/cdcpos/validate", "POST", "zz", null).get("codes"));
    // FFFF/0 lies far beyond the current WAL position, so the source refuses it as
    // bookmark_not_found.
    Map<String, Object> ahead = outcome("/ops/cdcpos", "PATCH", "FFFF/0", null);
    assertEquals(List.of("bookmark_not_found"), ahead.get("codes"));

    pg("flow", "INSERT INTO pgpipe.items (id, note) VALUES (?, ?)", 20, "skipped");
    // The bookmark falls between the two inserts. Resuming from it should skip row 20 and deliver
    // row 21.
    String bookmark = pgValue("SELECT pg_current_wal_lsn()::text");
    pg("flow", "INSERT INTO pgpipe.items (id, note) VALUES (?, ?)", 21, "resumed");
    // Without an ack the PATCH only answers confirmable. Sending the ack "newer" is what saves the
    // bookmark.
    assertEquals("confirmable", outcome("/ops/cdcpos", "PATCH", bookmark, null).get("outcome"));
    Map<String, Object> saved = outcome("/ops/cdcpos", "PATCH", bookmark, "newer");
    assertEquals("ok", saved.get("outcome"), saved.toString());
    assertEquals(bookmark, IngestTestApp.api("GET", "/ops/cdcpos", null).json().getString("currentBookmark"));
    // The saved bookmark must appear as a whole '|'-delimited field in the list file.
    assertTrue(Files.readString(Path.of("config/CDCSRC.list")).contains("|" + bookmark + "|"));

    IngestTestApp.api("PATCH", "/ops/sched", "{\"status\":\"on\"}");
    // With the scheduler on again, only row 21 may appear among ids 20 and up.
    IngestTestApp.waitForRows(Duration.ofSeconds(90), "SELECT id, note FROM " + DST + " WHERE id >= 20",
        List.of(List.of("21", "resumed")));
  }

  /**
   * The acks list is added only when an ack is given.
   */
  private static String body(String bookmark, String ack) {
    JSONObject b = new JSONObject().put("host", "127.0.0.1").put("port", "5432").put("bookmark", bookmark);
    return (ack == null ? b : b.put("acks", List.of(ack))).toString();
  }

  /**
   * Refusals also answer 200; their verdict is in the body's outcome and codes.
   */
  private static Map<String, Object> outcome(String path, String method, String bookmark, String ack) throws Exception {
    Reply r = IngestTestApp.api(method, path, body(bookmark, ack));
    assertEquals(200, r.status(), r.body());
    return r.json().toMap();
  }

  private static void pg(String user, String sql, Object... values) throws Exception {
    try (Connection c = DriverManager.getConnection(PG, user, user)) {
      IngestTestApp.exec(c, sql, values);
    }
  }

  private static String pgValue(String sql, Object... values) throws Exception {
    try (Connection c = DriverManager.getConnection(PG, "flow", "flow");
        PreparedStatement ps = IngestTestApp.prepare(c, sql, values); ResultSet rs = ps.executeQuery()) {
      // The first column of the first row is returned. The result of next() is not checked.
      rs.next();
      return rs.getString(1);
    }
  }
}
