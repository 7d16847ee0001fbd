/*
 * Source rds.maria (the mysqlbinlog reader over rotated binlogs) through the booted program's API:
 * a MariaDB source database and the destination stand-in are configured, a table is selected and
 * a full extract run, and its rows arrive in the destination database (dst_ prefix). Then an
 * insert, an update and a delete are made at the source and the binlog rotated: the next delta
 * merges them into the destination by primary key, its table event says the table changed, and
 * no binlog is read twice. These deltas need no schedule; they run while the scheduler is on.
 * pipeline() is shared with MysqlcPipelineTest.
 */
package com.elnenia.flow.ingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnenia.flow.ingest.main.Main;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MariaPipelineTest {

  @BeforeAll
  static void clean() throws Exception {
    IngestTestApp.resetConfig();
  }

  @AfterAll
  static void stop() throws Exception {
    RunFixture.stop();
  }

  @Test
  void fullExtractThenBinlogChangesArrive() throws Exception {
    Path seq = Path.of("config/CDCSRC.list");
    int before = Files.exists(seq) ? Files.readAllLines(seq).size() : 0;
    pipeline("rds.maria", "maria_src", null);
    // The delta that brought the changes reports the table as extracted, not as unchanged.
    Pattern extracted = Pattern.compile("\"type\":\"Delta Extract\"[^}]*\"table\":\"DEFAULT:MARIA_SRC.ITEMS\",\"status\":\"Extracted\"");
    try (Stream<Path> logs = Files.list(Path.of("log"))) {
      assertTrue(logs.filter(p -> p.getFileName().toString().startsWith("sirus"))
          .anyMatch(p -> IngestTestApp.ok(() -> extracted.matcher(Files.readString(p)).find())));
    }
    // Each rotated binlog is read once: a delta does not take the key of an earlier one again.
    IngestTestApp.waitFor(Duration.ofSeconds(120), () -> Main.getSOProcess().isIdle());
    List<String> keys = Files.readAllLines(seq).stream().skip(before)
        .filter(l -> l.startsWith("D|")).map(l -> l.split("\\|")[3]).toList();
    assertFalse(keys.isEmpty());
    assertEquals(new HashSet<>(keys).size(), keys.size(), keys.toString());
  }

  /**
   * Runs the whole job for one source type: source table, configuration through the API, full
   * extract, then one change of each kind; schedule is a periodic delta duration or null.
   */
  static void pipeline(String type, String db, String schedule) throws Exception {
    IngestTestApp.sql("DROP DATABASE IF EXISTS " + db, "DROP DATABASE IF EXISTS dst_" + db,
        "CREATE DATABASE " + db, "CREATE DATABASE IF NOT EXISTS flowdst",
        "CREATE TABLE " + db + ".items (id INT PRIMARY KEY, name VARCHAR(40), qty INT,"
            + " price DECIMAL(10,2), made DATETIME)");
    String insert = "INSERT INTO " + db + ".items VALUES (?, ?, ?, ?, ?)";
    exec(insert, 1, "one", 10, "1.50", "2024-01-01 10:00:00");
    exec(insert, 2, "it's a |pipe| \u00fc", 20, "-2.25", "2024-02-29 23:59:59");
    exec(insert, 3, "three", null, null, null);

    assertEquals(204, IngestTestApp.api("PATCH", "/conn-src",
        IngestTestApp.nameValues(RunFixture.mariaSource(type, db))).status());
    assertEquals(204, RunFixture.saveDestination("flowdst", "dst").status());
    // Polls for the next rotated binlog every second instead of every 60.
    assertEquals(204, IngestTestApp.api("PATCH", "/config-var/main", "[{\"name\":\"mysql_wait\",\"value\":\"1\"}]").status());
    if (schedule != null) {
      assertEquals(204, IngestTestApp.api("PATCH", "/config-sched",
          "{\"type\":\"periodic\",\"duration\":\"" + schedule + "\"}").status());
    }
    RunFixture.waitForCatalogue("/default/" + db, "\"items\"");
    assertTrue(IngestTestApp.api("POST", "/conn-src/test", null).json().getBoolean("success"));
    assertEquals(200, IngestTestApp.api("PATCH", "/config-tab/default/" + db + "/items", "{\"select\":\"Y\"}").status());
    assertTrue(IngestTestApp.api("POST", "/ops/extract/full", null).json().getBoolean("success"));
    List<List<String>> full = waitForSameRows(db);
    assertEquals(3, full.size());

    exec(insert, 4, "four", 40, "4.00", "2024-01-04 10:00:00");
    exec("UPDATE " + db + ".items SET name = ?, qty = ? WHERE id = ?", "TWO", 21, 2);
    exec("DELETE FROM " + db + ".items WHERE id = ?", 3);
    IngestTestApp.sql("FLUSH BINARY LOGS");
    List<List<String>> changed = waitForSameRows(db);
    assertEquals(List.of("1", "2", "4"), changed.stream().map(r -> r.get(0)).toList());
    assertEquals(List.of("2", "TWO", "21", "-2.25", "2024-02-29 23:59:59"), changed.get(1));
  }

  /** Waits until the destination table holds the source table's rows, and returns them. */
  private static List<List<String>> waitForSameRows(String db) throws Exception {
    String cols = "SELECT id, name, qty, price, made FROM ";
    IngestTestApp.waitFor(Duration.ofSeconds(120), () -> IngestTestApp.ok(() -> IngestTestApp.rows(cols + db
        + ".items ORDER BY id").equals(IngestTestApp.rows(cols + "dst_" + db + ".items ORDER BY id"))));
    return IngestTestApp.rows(cols + "dst_" + db + ".items ORDER BY id");
  }

  private static void exec(String sql, Object... values) throws Exception {
    try (Connection c = IngestTestApp.mariadb()) {
      IngestTestApp.exec(c, sql, values);
    }
  }
}
