/*
 * Job 14: parity checks through the program's own parity code, wired as Main.startParityWatcher
 * wires it (HttpParityChannel, ParityOrchestrator over a ParityStateFile, event and run sinks),
 * against the parity-server stand-in comparing two MariaDB databases. A row changed only at the
 * destination must come back as a divergence in the status, the events and the Derby s_parity_*
 * tables; stop must turn the server's schedule off.
 */
package com.elnenia.flow.ingest.parity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnenia.flow.ingest.db.DbAccess;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.parity.ParityServer;

class ParityRunTest {

  static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/";

  @Test
  void scheduledRunReportsDestinationOnlyChange(@TempDir Path dir) throws Exception {
    try (Connection my = DriverManager.getConnection(MARIADB, "flowadm", "flowadm");
        Statement st = my.createStatement()) {
      for (String db : new String[] {"parity_src", "parity_dst"}) {
        st.execute("CREATE DATABASE IF NOT EXISTS " + db);
        st.execute("CREATE OR REPLACE TABLE " + db + ".items (id INT PRIMARY KEY, name VARCHAR(40))");
        st.execute("INSERT INTO " + db + ".items VALUES (1, 'apple'), (2, 'pear')");
      }
      st.execute("UPDATE parity_dst.items SET name = 'PEAR' WHERE id = 2");
    }
    ParityServer server = ParityServer.start(Map.of("port", "0", "tables", "parity_src.items",
        "src.url", MARIADB + "parity_src", "src.user", "flowadm", "src.password", "flowadm",
        "dst.url", MARIADB + "parity_dst", "dst.user", "flowadm", "dst.password", "flowadm"));
    Connection derby = DriverManager.getConnection("jdbc:derby:memory:parityRunTest;create=true");
    DbAccess.createParityTables(derby);
    HttpParityChannel channel = new HttpParityChannel("http://127.0.0.1:" + server.port());
    ParityOrchestrator orch = new ParityOrchestrator(channel,
        new ParityStateFile(dir.resolve("config/parity.json")));
    List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
    orch.setEventSink(events::add);
    orch.setRunSink(record -> DbAccess.insertParityRun(derby, record));
    try {
      orch.startLoop();
      assertTrue(orch.start(5_000, false).success());
      waitFor(() -> orch.snapshot().lastRun != null);

      ParityOrchestrator.Snapshot snap = orch.snapshot();
      assertEquals(ParityOrchestrator.Status.Running, snap.status);
      assertEquals("Divergence", snap.lastRun.get("verdict"), snap.toMap().toString());
      assertEquals(1, snap.lastRun.get("findings"));
      long runId = ((Number) snap.lastRun.get("runId")).longValue();
      assertTrue(events.stream().anyMatch(e -> "ParityFinding".equals(e.get("type"))
          && "VALUE_DIFF".equals(e.get("parityKind")) && "id=2".equals(e.get("pk"))
          && "name".equals(e.get("column")) && "PEAR".equals(e.get("dstValue"))), events.toString());

      try (PreparedStatement ps = derby.prepareStatement("SELECT r.stat_code, r.divergences, t.tab_name,"
          + " t.value_diffs, t.diff_columns FROM s_parity_runs r JOIN s_parity_tables t ON t.run_id = r.run_id"
          + " WHERE r.run_id = ?")) {
        ps.setString(1, String.valueOf(runId));
        try (ResultSet rs = ps.executeQuery()) {
          assertTrue(rs.next());
          assertEquals("DIVERGENCE", rs.getString(1));
          assertEquals(1, rs.getInt(2));
          assertEquals("parity_src.items", rs.getString(3));
          assertEquals(1, rs.getInt(4));
          assertEquals("name", rs.getString(5));
        }
      }

      assertTrue(orch.stop().success());
      waitFor(() -> {
        ParityChannel.ServerState st = channel.state();
        return st != null && !st.schedule().enabled();
      });
      assertEquals(ParityOrchestrator.Status.Idle, orch.status());
      assertFalse(orch.stop().success());
      assertNotNull(new ParityStateFile(dir.resolve("config/parity.json")).load());
    } finally {
      orch.shutdown();
      server.stop();
      derby.close();
    }
  }

  static void waitFor(BooleanSupplier done) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 30_000;
    while (!done.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < deadline, "timed out");
      Thread.sleep(200);
    }
  }
}
