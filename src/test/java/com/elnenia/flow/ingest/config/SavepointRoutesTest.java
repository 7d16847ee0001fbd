/*
 * Savepoint routes through the booted program's API: after a full extract and a few deltas from a
 * MariaDB source, /ops/spoint/list shows the batches newest first with their times, and a rollback
 * to one of them is logged and replayed from the sequence log as a restarted program reads it,
 * keeping the batches extracted after the rollback.
 */
package com.elnenia.flow.ingest.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnenia.flow.ingest.IngestTestApp;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.main.Main;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Both methods share the program's sequence log config/CDCSRC.list in the working directory and
 * the live sequence manager in Central.
 */
class SavepointRoutesTest {

  @BeforeAll
  static void pipeline() throws Exception {
    IngestTestApp.resetConfig();
    IngestTestApp.sql("DROP DATABASE IF EXISTS spt_src", "CREATE DATABASE spt_src",
        "CREATE TABLE spt_src.t (id INT PRIMARY KEY, v VARCHAR(20))", "INSERT INTO spt_src.t VALUES (1, 'a')",
        "DROP DATABASE IF EXISTS dspt_spt_src", "CREATE DATABASE IF NOT EXISTS sptdst");
    // The destination prefix dspt together with source database spt_src gives the destination
    // database dspt_spt_src that waitForCount reads.
    assertEquals(204, IngestTestApp.api("PATCH", "/conn-src", IngestTestApp.nameValues(Map.of("type", "rds.maria",
        "host", "127.0.0.1", "port", "3306", "db", "spt_src", "uid", "flow", "pwd", "flow"))).status());
    assertEquals(204, IngestTestApp.api("PATCH", "/conn-dst", IngestTestApp.nameValues(Map.of("type", "rds.sstorem",
        "host", "127.0.0.1", "port", "3306", "db", "sptdst", "uid", "flowadm", "pwd", "flowadm",
        "dst_db_prefix", "dspt"))).status());
    assertEquals(204, IngestTestApp.api("PATCH", "/config-var/main", "[{\"name\":\"mysql_wait\",\"value\":1}]").status());
    // The catalogue route answers 200 only once the source has been read, so selecting the table
    // before this could fail.
    IngestTestApp.waitFor(Duration.ofSeconds(60), () -> answers("/list-db/default/spt_src"));
    assertEquals(200, IngestTestApp.api("PATCH", "/config-tab/default/spt_src/t", "{\"select\":\"Y\"}").status());
    IngestTestApp.api("POST", "/ops/extract/full", null);
    // Each pass waits for the rows so far (the full extract's row 1, then each delta's), adds one
    // row and asks for a delta. Ids 2 to 4 give three delta batches after the full one, so the
    // count reaches 4.
    for (int id = 2; id <= 4; id++) {
      waitForCount(id - 1);
      IngestTestApp.sql("INSERT INTO spt_src.t VALUES (" + id + ", 'x')", "FLUSH BINARY LOGS");
      IngestTestApp.api("POST", "/ops/extract/delta", null);
    }
    waitForCount(4);
    // The schedule is stopped and the program left idle, so no batch lands while the test reads
    // the list and log.
    IngestTestApp.api("PATCH", "/ops/sched", "{\"status\":\"off\"}");
    IngestTestApp.waitFor(Duration.ofSeconds(120), () -> Main.getSOProcess().isIdle());
  }

  @AfterAll
  static void stop() throws Exception {
    IngestTestApp.api("PATCH", "/ops/sched", "{\"status\":\"off\"}");
    IngestTestApp.waitFor(Duration.ofSeconds(120), () -> Main.getSOProcess().isIdle());
  }

  /**
   * Any failure counts as not yet answering, so waitFor keeps polling instead of aborting.
   */
  private static boolean answers(String path) {
    try {
      return IngestTestApp.api("GET", path, null).status() == 200;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * The check is >= n, not ==. A query error, for example before the destination table exists,
   * counts as not yet.
   */
  private static void waitForCount(int n) throws Exception {
    IngestTestApp.waitFor(Duration.ofSeconds(120), () -> {
      try {
        List<List<String>> rows = IngestTestApp.rows("SELECT count(*) FROM dspt_spt_src.t");
        return Integer.parseInt(rows.get(0).get(0)) >= n;
      } catch (Exception ex) {
        return false;
      }
    });
  }

  /** The sequence state a restarted program builds from config/CDCSRC.list. */
  private static int replayedFileId() {
    // A new manager reads the same file from scratch, as a restarted program would, so its current
    // file id is the replayed state.
    SeqManagerFile fresh = new SeqManagerFile("./config", "CDCSRC.list");
    fresh.loadSeq();
    int id = fresh.getCurrentFileId();
    ((SeqManager) Central.getSeqManager()).loadSeq();
    return id;
  }

  @Test
  void listRollbackAndReplay() throws Exception {
    // start=0 and end=1 give two entries, while count totals all savepoints.
    JSONObject page = IngestTestApp.api("GET", "/ops/spoint/list?start=0&end=1", null).json();
    assertTrue(page.getInt("count") >= 3, page.toString());
    JSONArray list = page.getJSONArray("list");
    assertEquals(2, list.length());
    int newest = list.getJSONObject(0).getInt("fileId");
    int target = list.getJSONObject(1).getInt("fileId");
    // The list is newest first, so the second entry is an older batch to roll back to.
    assertTrue(target < newest);
    // The time format is yyyy-MM-dd HH:mm:ss, for example 2024-05-01 10:00:00.
    assertTrue(list.getJSONObject(0).getString("execDate").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"),
        list.toString());
    // Before any rollback, replaying the log must reach the newest batch.
    assertEquals(newest, replayedFileId());

    assertEquals(204, IngestTestApp.api("POST", "/ops/spoint/exec/" + target, null).status());
    List<String> log = Files.readAllLines(Path.of("config/CDCSRC.list"));
    // The rollback is appended as a last line of the form B||||<fileId>|, which replay must
    // honour.
    assertTrue(log.get(log.size() - 1).startsWith("B||||" + target + "|"), log.get(log.size() - 1));
    assertEquals(target, Central.getSeqManager().getCurrentFileId());
    assertEquals(target, replayedFileId());

    // A batch extracted after the rollback survives a restart as well.
    IngestTestApp.sql("INSERT INTO spt_src.t VALUES (5, 'x')", "FLUSH BINARY LOGS");
    IngestTestApp.api("POST", "/ops/extract/delta", null);
    waitForCount(5);
    IngestTestApp.api("PATCH", "/ops/sched", "{\"status\":\"off\"}");
    IngestTestApp.waitFor(Duration.ofSeconds(120), () -> Main.getSOProcess().isIdle());
    int after = Central.getSeqManager().getCurrentFileId();
    // The new batch gets an id above the rollback target, and replay must reach it rather than
    // stop at the rollback.
    assertTrue(after > target);
    assertEquals(after, replayedFileId());
  }
}
