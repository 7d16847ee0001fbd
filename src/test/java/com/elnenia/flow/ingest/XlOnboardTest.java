/*
 * Drives an XL onboarding end to end through the onboard routes. The table is registered with a
 * slice column, a skipped full extract builds the buffers, source changes are awaited in
 * STGCDC_big, then the table moves to running and is handed off. After each step the table's state
 * is read from xl-status. status() and post() only wrap those routes and parse their JSON replies.
 */
package com.elnenia.flow.ingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * XL onboarding of a MariaDB table. Deltas wait in the STGCDC_ buffer while the bulk rows
 * are loaded, and merge into the destination table on handoff; skip=N cancels a pending one.
 */
class XlOnboardTest {

  /**
   * Identifies the table as db, schema and table. It is sent as-is, and also with xl_slice_col
   * added by replacing its closing brace.
   */
  static final String BIG = "{\"db\":\"default\",\"schema\":\"xl_src\",\"table\":\"big\"}";

  @BeforeAll
  static void boot() throws Exception {
    IngestTestApp.resetConfig();
    IngestTestApp.sql("DROP DATABASE IF EXISTS xl_src", "DROP DATABASE IF EXISTS xldst_xl_src",
        "CREATE DATABASE xl_src", "CREATE TABLE xl_src.big (id INT PRIMARY KEY, v VARCHAR(20))",
        "CREATE TABLE xl_src.pend (id INT PRIMARY KEY, v VARCHAR(20))",
        "INSERT INTO xl_src.big VALUES (1,'a'),(2,'b'),(3,'c'),(4,'d')");
  }

  @AfterAll
  static void stop() throws Exception {
    // Turns the schedule off so that no run continues once the class is done.
    IngestTestApp.api("PATCH", "/ops/sched", "{\"status\":\"off\"}");
  }

  static JSONObject status(String table) throws Exception {
    return IngestTestApp.api("GET", "/ops/onboard/xl-status/default/xl_src/" + table, null).json();
  }

  static JSONObject post(String route, String body) throws Exception {
    return IngestTestApp.api("POST", "/ops/onboard/" + route, body).json();
  }

  @Test
  void bufferedDeltasMergeOnHandoff() throws Exception {
    IngestTestApp.api("PATCH", "/config-var/main", "[{\"name\":\"mysql_wait\",\"value\":1}]");
    IngestTestApp.api("PATCH", "/conn-src", IngestTestApp.nameValues(RunFixture.mariaSource("rds.maria", "xl_src")));
    RunFixture.saveDestination("xl_src", "xldst");
    RunFixture.waitForCatalogue("/default/xl_src", "big");
    for (String t : new String[] {"big", "pend"}) {
      // Both tables are selected but skipped, so the full extract copies no rows; the check that
      // the destination big is still empty relies on this.
      IngestTestApp.api("PATCH", "/config-tab/default/xl_src/" + t, "{\"select\":\"Y\",\"skip\":\"Y\"}");
    }

    // A GET on the register route answers no success; registration is done by POST.
    assertFalse(IngestTestApp.api("GET", "/ops/onboard/xl-register", null).json().getBoolean("success"));
    // The slice column is sent as " id ", and the reply's "id" shows it is stored trimmed.
    JSONObject reg = post("xl-register", BIG.replace("}", ",\"xl_slice_col\":\" id \"}"));
    assertEquals("xl_pending", reg.getString("onboard_state"), reg.toString());
    assertEquals("id", reg.getString("xl_slice_col"));

    // The full extract skips both tables, sets their CDC anchors and makes their buffers.
    assertTrue(IngestTestApp.api("POST", "/ops/extract/full", null).json().getBoolean("success"));
    IngestTestApp.waitFor(Duration.ofSeconds(120),
        () -> IngestTestApp.ok(() -> status("big").getBoolean("buffer_exists")
            && status("pend").getBoolean("buffer_exists")));
    // The buffers exist by now, so these changes are expected in STGCDC_big rather than in the
    // destination table.
    IngestTestApp.sql("UPDATE xl_src.big SET v='B' WHERE id=2", "DELETE FROM xl_src.big WHERE id=3",
        "INSERT INTO xl_src.big VALUES (5,'e')", "FLUSH BINARY LOGS");
    // Row 5 appearing in the buffer marks the deltas as arrived. The destination table big must
    // still have no rows at that point.
    IngestTestApp.waitFor(Duration.ofSeconds(120),
        () -> IngestTestApp.ok(() -> !IngestTestApp.rows("SELECT id FROM xldst_xl_src.STGCDC_big WHERE id=5").isEmpty()));
    assertEquals(0, IngestTestApp.rows("SELECT id FROM xldst_xl_src.big").size());

    // The table must be in xl_running before the handoff below.
    assertEquals("xl_running", post("xl-running", BIG).getString("onboard_state"));
    // The bulk copy, taken before the changes, lands in the destination table.
    IngestTestApp.sql("INSERT INTO xldst_xl_src.big VALUES (1,'a'),(2,'b'),(3,'c'),(4,'d')");
    JSONObject handoff = post("xl-handoff", BIG);
    assertTrue(handoff.getBoolean("success"), handoff.toString());
    assertEquals("active", status("big").getString("onboard_state"));
    assertFalse(status("big").getBoolean("buffer_exists"));
    // The bulk rows 1 to 4 are merged with the buffered deltas: 2 becomes B, 3 is deleted and 5 is
    // added, giving 1a, 2B, 4d, 5e. The buffer is dropped and the state becomes active.
    assertEquals(List.of(List.of("1", "a"), List.of("2", "B"), List.of("4", "d"), List.of("5", "e")),
        IngestTestApp.rows("SELECT id, v FROM xldst_xl_src.big ORDER BY id"));

    // Turning skip off (here with a deselect) cancels the pending onboarding of the other table.
    IngestTestApp.api("PATCH", "/config-tab/default/xl_src/pend", "{\"select\":\"N\",\"skip\":\"N\"}");
    // Although the full extract gave pend a buffer, turning skip off resets it to none and removes
    // that buffer.
    JSONObject pend = status("pend");
    assertEquals("none", pend.getString("onboard_state"));
    assertFalse(pend.getBoolean("buffer_exists"));
  }
}
