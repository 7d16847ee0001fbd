/*
 * Structure sync and new-table sync through the booted program's API, on an
 * rds.mysqlfast source: after ALTER TABLE ... ADD COLUMN at the source, /ops/extract/syncstruct gives
 * the destination table the column and keeps its rows; /ops/extract/syncnew then extracts a newly
 * selected table only, leaving the table extracted before as it is in the destination.
 */
package com.elnenia.flow.ingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnenia.flow.ingest.main.Main;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StructureSyncTest {

  static final String SRC = "sync_src";
  static final String DST = "dst_sync_src";

  @BeforeAll
  static void fullExtract() throws Exception {
    IngestTestApp.resetConfig();
    IngestTestApp.sql("DROP DATABASE IF EXISTS " + SRC, "DROP DATABASE IF EXISTS " + DST, "CREATE DATABASE " + SRC,
        "CREATE DATABASE IF NOT EXISTS flowdst",
        "CREATE TABLE " + SRC + ".a (id INT PRIMARY KEY, v VARCHAR(20))",
        "INSERT INTO " + SRC + ".a VALUES (1, 'a1'), (2, 'a2')",
        "CREATE TABLE " + SRC + ".b (id INT PRIMARY KEY, v VARCHAR(20))",
        "INSERT INTO " + SRC + ".b VALUES (1, 'b1')",
        // The binlog client starts at the head of the current binlog: these rows come by the full extract only.
        "FLUSH BINARY LOGS");
    RunFixture.ok(IngestTestApp.api("PATCH", "/conn-src",
        IngestTestApp.nameValues(RunFixture.mariaSource("rds.mysqlfast", SRC))));
    RunFixture.ok(RunFixture.saveDestination("flowdst", "dst"));
    RunFixture.ok(IngestTestApp.api("PATCH", "/config-sched", "{\"type\":\"periodic\",\"duration\":\"3s\"}"));
    RunFixture.waitForCatalogue("/default/" + SRC, "\"b\"");
    RunFixture.ok(IngestTestApp.api("PATCH", "/config-tab/default/" + SRC + "/a", "{\"select\":\"Y\"}"));
    assertTrue(IngestTestApp.api("POST", "/ops/extract/full", null).json().getBoolean("success"));
    IngestTestApp.waitForRows(Duration.ofSeconds(120), "SELECT id, v FROM " + DST + ".a ORDER BY id",
        List.of(List.of("1", "a1"), List.of("2", "a2")));
  }

  @AfterAll
  static void stop() throws Exception {
    RunFixture.stop();
  }

  @Test
  void syncStructAddsTheNewColumnThenSyncNewExtractsOnlyTheNewTable() throws Exception {
    RunFixture.stop();
    IngestTestApp.sql("ALTER TABLE " + SRC + ".a ADD COLUMN w INT");
    assertTrue(IngestTestApp.api("POST", "/ops/extract/syncstruct", null).json().getBoolean("success"));
    IngestTestApp.waitForRows(Duration.ofSeconds(120), "SELECT column_name FROM information_schema.columns"
        + " WHERE table_schema = '" + DST + "' AND table_name = 'a' ORDER BY ordinal_position",
        List.of(List.of("id"), List.of("v"), List.of("w")));
    IngestTestApp.waitForRows(Duration.ofSeconds(120), "SELECT id, v, w FROM " + DST + ".a ORDER BY id",
        List.of(Arrays.asList("1", "a1", null), Arrays.asList("2", "a2", null)));

    // A row changed only in the destination shows whether syncnew extracts table a again.
    IngestTestApp.sql("UPDATE " + DST + ".a SET v = 'kept' WHERE id = 1");
    RunFixture.ok(IngestTestApp.api("PATCH", "/config-tab/default/" + SRC + "/b", "{\"select\":\"Y\"}"));
    assertTrue(IngestTestApp.api("POST", "/ops/extract/syncnew", null).json().getBoolean("success"));
    IngestTestApp.waitForRows(Duration.ofSeconds(120), "SELECT id, v FROM " + DST + ".b ORDER BY id",
        List.of(List.of("1", "b1")));
    IngestTestApp.waitFor(Duration.ofSeconds(60), () -> Main.getSOProcess().isIdle());
    assertEquals(List.of(List.of("1", "kept"), List.of("2", "a2")), IngestTestApp.rows("SELECT id, v FROM " + DST
        + ".a ORDER BY id"));
  }
}
