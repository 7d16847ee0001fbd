/*
 * The loader's strategies through the booted program's API: one source table per transfer
 * code a table's xfer may hold (FT FP FH DP DH DA DI DC), extracted in full from MariaDB by
 * rds.mysqlfast and then given the same insert, update and delete, loaded by scheduled deltas into
 * the destination stand-in. The history settings are src_date, hist_start, hist_end and end_date.
 * Each code gives its result: T and I apply rows by value, P merges by primary key (in DP the
 * deleted key is first updated several times, so the batch's changes are trimmed to max_updates,
 * and another key changes after two updates),
 * H keeps dated versions (the replaced one ends where the next starts), A appends every new row
 * image and C logs every change with its type and sequence.
 */
package com.elnenia.flow.ingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoadStrategiesTest {

  static final String SRC = "strat_src";
  static final String DST = "dst_strat_src";
  static final List<String> CODES = List.of("ft", "fp", "fh", "dp", "dh", "da", "di", "dc");
  static final String OPEN = "9999-12-31 00:00:00";

  @BeforeAll
  static void loadAndChange() throws Exception {
    IngestTestApp.resetConfig();
    List<String> setup = new ArrayList<>(List.of("DROP DATABASE IF EXISTS " + SRC, "DROP DATABASE IF EXISTS " + DST,
        "CREATE DATABASE " + SRC, "CREATE DATABASE IF NOT EXISTS flowdst"));
    for (String code : CODES) {
      setup.add("CREATE TABLE " + SRC + ".t_" + code + " (id INT PRIMARY KEY, v VARCHAR(20))");
      setup.add("INSERT INTO " + SRC + ".t_" + code + " VALUES (1, 'a'), (2, 'b')");
    }
    // The binlog client starts at the head of the current binlog: these rows come by the full extract only.
    setup.add("FLUSH BINARY LOGS");
    IngestTestApp.sql(setup.toArray(String[]::new));

    RunFixture.ok(IngestTestApp.api("PATCH", "/conn-src",
        IngestTestApp.nameValues(RunFixture.mariaSource("rds.mysqlfast", SRC))));
    RunFixture.ok(RunFixture.saveDestination("flowdst", "dst"));
    RunFixture.ok(IngestTestApp.api("PATCH", "/config-var/main", IngestTestApp.nameValues(Map.of("src_date",
        "src_dt", "hist_start", "start_dt", "hist_end", "end_dt", "end_date", OPEN))));
    RunFixture.ok(IngestTestApp.api("PATCH", "/config-sched", "{\"type\":\"periodic\",\"duration\":\"3s\"}"));
    RunFixture.waitForCatalogue("/default/" + SRC, "\"t_dc\"");
    for (String code : CODES) {
      RunFixture.ok(IngestTestApp.api("PATCH", "/config-tab/default/" + SRC + "/t_" + code,
          "{\"select\":\"Y\",\"xfer\":\"" + code.toUpperCase() + "\"}"));
    }
    assertTrue(IngestTestApp.api("POST", "/ops/extract/full", null).json().getBoolean("success"));
    // Each table of a full extract is a batch of its own; all are loaded before the changes are made.
    for (String code : CODES) {
      IngestTestApp.waitForRows(Duration.ofSeconds(120), "SELECT count(*) > 0 FROM " + DST + ".t_" + code,
          List.of(List.of("1")));
    }

    List<String> changes = new ArrayList<>();
    for (String code : CODES) {
      changes.add("INSERT INTO " + SRC + ".t_" + code + " VALUES (3, 'c')");
      changes.add("UPDATE " + SRC + ".t_" + code + " SET v = 'a2' WHERE id = 1");
      for (String v : code.equals("dp") ? List.of("b1", "b2", "b3") : List.<String>of()) {
        changes.add("UPDATE " + SRC + ".t_" + code + " SET v = '" + v + "' WHERE id = 2");
      }
      // In DP key 3 then changes to 4 after two updates: the old key's last change is its delete.
      for (String u : code.equals("dp") ? List.of("v = 'c1'", "v = 'c2'", "id = 4") : List.<String>of()) {
        changes.add("UPDATE " + SRC + ".t_" + code + " SET " + u + " WHERE id = 3");
      }
      changes.add("DELETE FROM " + SRC + ".t_" + code + " WHERE id = 2");
    }
    IngestTestApp.sql(changes.toArray(String[]::new));
  }

  @AfterAll
  static void stop() throws Exception {
    RunFixture.stop();
  }

  @Test
  void transactionAndInsertLoadsApplyRowsByValue() throws Exception {
    for (String code : List.of("ft", "di")) {
      IngestTestApp.waitForRows(Duration.ofSeconds(120), "SELECT id, v FROM " + DST + ".t_" + code + " ORDER BY id",
          List.of(List.of("1", "a2"), List.of("3", "c")));
    }
  }

  @Test
  void keyLoadsMergeByPrimaryKey() throws Exception {
    IngestTestApp.waitForRows(Duration.ofSeconds(120), "SELECT id, v FROM " + DST + ".t_fp ORDER BY id",
        List.of(List.of("1", "a2"), List.of("3", "c")));
    IngestTestApp.waitForRows(Duration.ofSeconds(120), "SELECT id, v FROM " + DST + ".t_dp ORDER BY id",
        List.of(List.of("1", "a2"), List.of("4", "c2")));
  }

  @Test
  void historyLoadsKeepDatedVersions() throws Exception {
    for (String code : List.of("fh", "dh")) {
      String t = DST + ".t_" + code;
      IngestTestApp.waitForRows(Duration.ofSeconds(120),
          "SELECT id, v, end_dt = '" + OPEN + "' FROM " + t + " ORDER BY id, src_dt",
          List.of(List.of("1", "a", "0"), List.of("1", "a2", "1"), List.of("2", "b", "0"), List.of("3", "c", "1")));
      // The closed version of key 1 ends where its successor starts.
      assertEquals(List.of(List.of("1")), IngestTestApp.rows("SELECT count(*) FROM " + t + " o JOIN " + t
          + " n ON n.id = o.id AND n.v = 'a2' WHERE o.v = 'a' AND o.end_dt = n.src_dt"));
    }
  }

  @Test
  void appendLoadAddsEveryNewRowImage() throws Exception {
    IngestTestApp.waitForRows(Duration.ofSeconds(120), "SELECT id, v, end_dt FROM " + DST + ".t_da ORDER BY id, v",
        List.of(List.of("1", "a", OPEN + ".000000"), List.of("1", "a2", OPEN + ".000000"),
            List.of("2", "b", OPEN + ".000000"), List.of("3", "c", OPEN + ".000000")));
  }

  @Test
  void changeLoadLogsEveryChange() throws Exception {
    IngestTestApp.waitForRows(Duration.ofSeconds(120), "SELECT chg_type_, id, v FROM " + DST + ".t_dc ORDER BY seq_no_",
        List.of(List.of("A", "1", "a"), List.of("A", "2", "b"), List.of("I", "3", "c"), List.of("d", "1", "a"),
            List.of("i", "1", "a2"), List.of("D", "2", "b")));
  }
}
