/*
 * The run history in the state database: a startup reset marks batches and tables left extracting
 * or loading by a previous process as failed, a load attempt stamps the batch's load start, a
 * failed extract records its message on a batch still extracting (and never on a finished one),
 * and closing a job stores its event for /monitor/event.
 */
package com.elnenia.flow.ingest.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnenia.flow.ingest.driver.LoadResult;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One in-memory Derby database is shared by both tests, so each query filters by its own run ids
 * (r1 to r4, or the run ids returned by the jobs).
 */
class BatchStateTest {

  static Connection derby;
  static DbAccess db;

  @BeforeAll
  static void open() throws Exception {
    // create=true makes the named in-memory database on first connect; it lives as long as this
    // connection.
    derby = DriverManager.getConnection("jdbc:derby:memory:batchStateTest;create=true");
    db = new DbAccess(derby);
    // tabList holds name and definition pairs, so it is walked two at a time.
    for (int i = 0; i < DbAccess.tabList.length; i += 2) {
      db.createTab(derby, DbAccess.tabList[i], DbAccess.tabList[i + 1]);
    }
  }

  @Test
  void startupResetFailsOnlyUnfinishedRows() throws Exception {
    try (Statement st = derby.createStatement()) {
      st.execute("INSERT INTO s_batches (run_id, stat_code) VALUES ('r1', 'EXTRACTING'), ('r2', 'LOADING'),"
          + " ('r3', 'EXTRACTED'), ('r4', 'SUCCESS')");
      st.execute("INSERT INTO s_batch_tables (run_id, tab_id, stat_code) VALUES ('r2', 't2', 'LOADING'), ('r4', 't4', 'SUCCESS')");
    }
    // Calling createTab again for the second and third pairs, on tables that now hold rows,
    // applies the startup reset checked below.
    for (int i = 2; i < 6; i += 2) {
      db.createTab(derby, DbAccess.tabList[i], DbAccess.tabList[i + 1]);
    }
    // Only the unfinished batches r1 (EXTRACTING) and r2 (LOADING) become FAILURE with the
    // shutdown message. r3 (EXTRACTED) and r4 (SUCCESS) keep their code and a null message.
    assertEquals(List.of("r1 FAILURE Still running on shutdown", "r2 FAILURE Still running on shutdown",
        "r3 EXTRACTED null", "r4 SUCCESS null"),
        rows("SELECT run_id, stat_code, stat_msg FROM s_batches WHERE run_id LIKE 'r_' ORDER BY run_id"));
    assertEquals(List.of("t2 FAILURE", "t4 SUCCESS"),
        rows("SELECT tab_id, stat_code FROM s_batch_tables WHERE run_id LIKE 'r_' ORDER BY tab_id"));
  }

  @Test
  void jobsRecordLoadStartFailuresAndEvents() throws Exception {
    // File id 990001 is far from any other run in the shared database, and the load job below
    // picks up this same file id.
    JobRecord ext = db.getExtractJob("EXTRACT", "DELTA", 990001, 1);
    String runId = ext.getFullRunId();
    ext.closeExtractJob(true, "", new Date(), null, null, null, 0, 1, 990001);
    // A failed close after the extract finished leaves the batch EXTRACTED with no message.
    ext.closeJob(false, "late failure of a finished extract");
    assertEquals(List.of("EXTRACTED null"), rows("SELECT stat_code, stat_msg FROM s_batches WHERE run_id = '" + runId + "'"));

    // Opening a load for the same file id turns the batch to LOADING and stamps load_start_ts.
    JobRecord load = db.getNewJob("LOAD", "NORMAL", 990001);
    assertEquals(List.of("LOADING true"), rows("SELECT stat_code, load_start_ts IS NOT NULL FROM s_batches"
        + " WHERE run_id = '" + runId + "'"));
    LoadResult result = new LoadResult();
    result.success = true;
    result.fileId = 990001;
    result.loadTableCount = 1;
    load.closeLoadJob(result);
    assertEquals(List.of("SUCCESS"), rows("SELECT stat_code FROM s_batches WHERE run_id = '" + runId + "'"));

    JobRecord bad = db.getExtractJob("EXTRACT", "DELTA", 990002, 1);
    // A 300-character failure message is stored as 255 characters, with status FAILED and the
    // extract end time set.
    bad.closeJob(false, "x".repeat(300));
    assertEquals(List.of("FAILED 255 true"), rows("SELECT stat_code, LENGTH(stat_msg), ext_end_ts IS NOT NULL"
        + " FROM s_batches WHERE run_id = '" + bad.getFullRunId() + "'"));

    // The null argument reads all events; the loop checks that the extract, load and close events
    // and the failed run's id are present.
    String events = db.getEvents(null);
    for (String e : new String[] {"\"type\":\"JobExtracted\"", "\"type\":\"JobLoaded\"", "\"type\":\"JobClosed\"",
        "\"runId\":\"" + bad.getFullRunId() + "\""}) {
      assertTrue(events.contains(e), e + " in " + events);
    }
    assertNotNull(runId);
  }

  /**
   * Columns are joined by a space, and SQL NULL reads as the text null, because
   * StringBuilder.append writes null that way.
   */
  static List<String> rows(String sql) throws Exception {
    List<String> out = new ArrayList<>();
    try (Statement st = derby.createStatement(); ResultSet rs = st.executeQuery(sql)) {
      while (rs.next()) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
          sb.append(i > 1 ? " " : "").append(rs.getString(i));
        }
        out.add(sb.toString());
      }
    }
    return out;
  }
}
