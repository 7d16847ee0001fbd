/*
 * Source rds.mysqlfast (the in-JVM binlog client staging its windows in spool/) through the booted
 * program's API: the job MariaPipelineTest runs, with the deltas driven by a periodic /config-sched
 * schedule, which this source needs. Then each run's records: the batches and their tables in the
 * state database (s_batches, s_batch_tables), the full, delta and load entries of
 * config/CDCSRC.list, and a spool directory left with nothing but the binlog client's open dump.
 */
package com.elnenia.flow.ingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MysqlFastPipelineTest {

  @BeforeAll
  static void clean() throws Exception {
    IngestTestApp.resetConfig();
  }

  @AfterAll
  static void stop() throws Exception {
    RunFixture.stop();
  }

  @Test
  void fullExtractThenScheduledChangesArriveAndEachRunIsRecorded() throws Exception {
    MariaPipelineTest.pipeline("rds.mysqlfast", "fast_src", "5s");

    // The batches: the full extract and the deltas that brought the changes were loaded.
    IngestTestApp.waitFor(Duration.ofSeconds(60), () -> !derby("SELECT b.file_id FROM s_batches b"
        + " JOIN s_batch_tables t ON t.run_id = b.run_id WHERE b.ext_type = 'DELTA' AND b.stat_code = 'SUCCESS'"
        + " AND t.stat_code = 'SUCCESS' AND t.src_del_rec_count > 0").isEmpty());
    assertEquals(List.of("1"), derby("SELECT load_tab_count FROM s_batches WHERE ext_type = 'FULL'"
        + " AND stat_code = 'SUCCESS'"));
    List<String> counts = derby("SELECT SUM(t.src_ins_rec_count), SUM(t.src_upd_rec_count), SUM(t.src_del_rec_count)"
        + " FROM s_batches b JOIN s_batch_tables t ON t.run_id = b.run_id WHERE b.ext_type = 'DELTA'"
        + " AND t.tab_name LIKE '%fast_src.items'");
    String[] sums = counts.get(0).split(" ");
    assertTrue(Integer.parseInt(sums[0]) >= 1 && Integer.parseInt(sums[1]) >= 1 && Integer.parseInt(sums[2]) == 1,
        counts.toString());

    // config/CDCSRC.list: the full extract, the table's initial load, and binlog windows for the deltas.
    List<String> seq = Files.readAllLines(Path.of("config/CDCSRC.list"));
    assertTrue(seq.stream().anyMatch(l -> l.startsWith("F|")), seq.toString());
    assertTrue(seq.stream().anyMatch(l -> l.startsWith("L|fast_src.items|")), seq.toString());
    assertTrue(seq.stream().anyMatch(l -> l.matches("D\\|\\|binlog\\.\\d+\\.\\d+\\|binlog\\.\\d+\\.\\d+\\|.*")),
        seq.toString());

    // The spool files of loaded batches are deleted: only the binlog client's open dump remains.
    IngestTestApp.waitFor(Duration.ofSeconds(60), () -> {
      String[] left = new File("spool").list();
      return left != null && Arrays.stream(left).allMatch(n -> n.matches("\\d+\\.dat")) && left.length <= 1;
    });
  }

  /** Rows of a query on the program's state database, each row's columns joined by spaces. */
  private static List<String> derby(String query) {
    try (Connection c = DriverManager.getConnection("jdbc:derby:db")) {
      return IngestTestApp.rows(c, query).stream().map(row -> String.join(" ", row)).toList();
    } catch (Exception ex) {
      throw new AssertionError(query, ex);
    }
  }
}
