/*
 * Parity routes through the booted program: it runs with -parity and the parity server address
 * (flow.parity.url) of the parity-server stand-in, which compares a MariaDB table with its copy
 * in the destination stand-in after a full extract. A row changed only in the destination must
 * show up in /ops/parity/status, the finding events and the Parity reports (read from Derby's
 * s_parity_runs and s_parity_tables); /ops/parity/stop must turn the server's schedule off.
 */
package com.elnenia.flow.ingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnenia.flow.ingest.parity.HttpParityChannel;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.parity.ParityServer;

/**
 * One program instance is booted for the class with parity on, after the parity server is up. The
 * test runs a check and then stops it. Teardown stops parity again, then the scheduler, then the
 * server.
 */
class ParityRoutesTest {

  /**
   * Shared by boot, by the test (its port builds the direct channel) and by teardown, which stops
   * it last.
   */
  static ParityServer server;

  @BeforeAll
  static void boot() throws Exception {
    // The server is given port 0 and the real port is read back from server.port(). It compares
    // the one table parity_api.t1 between the source database and the dst_ copy that
    // RunFixture.fullRun fills.
    server = ParityServer.start(Map.of("port", "0", "tables", "parity_api.t1",
        "src.url", IngestTestApp.DB_URL + "parity_api", "src.user", "flowadm", "src.password", "flowadm",
        "dst.url", IngestTestApp.DB_URL + "dst_parity_api", "dst.user", "flowadm", "dst.password", "flowadm"));
    // The address is set before the program is started, so it is already present when the program
    // boots with -parity.
    System.setProperty("flow.parity.url", "http://127.0.0.1:" + server.port());
    IngestTestApp.start("-parity");
  }

  @AfterAll
  static void stop() throws Exception {
    // Stopping again here covers a test that failed before its own stop. The answer is ignored,
    // because a second stop reports success false.
    IngestTestApp.api("POST", "/ops/parity/stop", null);
    RunFixture.stop();
    server.stop();
  }

  @Test
  void scheduledCheckReportsDestinationOnlyChange() throws Exception {
    RunFixture.fullRun("parity_api");
    // The source still holds 'b' for id 2, so exactly one value difference in column v is
    // expected.
    IngestTestApp.sql("UPDATE dst_parity_api.t1 SET v = 'B' WHERE id = 2");
    // The token is taken before the check starts, so the later event query returns only events
    // from this check onward.
    String since = IngestTestApp.api("GET", "/monitor/event", null).json().getString("lastToken");
    JSONObject start = IngestTestApp.api("POST", "/ops/parity/start", "{\"intervalSeconds\":5}").json();
    assertTrue(start.getBoolean("success"), start.toString());
    // The wait ends once the status carries a lastRun, meaning at least one scheduled check has
    // finished.
    IngestTestApp.waitFor(Duration.ofSeconds(60), () -> !parity().isNull("lastRun"));

    JSONObject parity = parity();
    // The schedule keeps going after the first check, so the status is still Running.
    assertEquals("Running", parity.getString("status"));
    JSONObject last = parity.getJSONObject("lastRun");
    assertEquals("Divergence", last.getString("verdict"), parity.toString());
    assertEquals(1, last.getInt("findings"));
    String runId = String.valueOf(last.getLong("runId"));

    JSONArray events = IngestTestApp.api("GET", "/monitor/event?token=" + since, null).json().getJSONArray("records");
    assertTrue(events.toList().stream().map(e -> (Map<?, ?>) e).anyMatch(e -> "ParityFinding".equals(e.get("type"))
        && "VALUE_DIFF".equals(e.get("parityKind")) && "id=2".equals(e.get("pk"))
        && "v".equals(e.get("column")) && "B".equals(e.get("dstValue"))), events.toString());

    // The trailing '&' keeps run 1 from matching the URL of run 12.
    Map<String, String> run = RunFixture.rows(IngestTestApp.api("GET", "/report/ParityOperation", null).json()).stream()
        .filter(r -> r.get("repUrl").contains("id=" + runId + "&")).findFirst().orElseThrow();
    assertEquals(List.of("DIVERGENCE", "1"), List.of(run.get("status"), run.get("divergences")));
    // Following the run row's repUrl gives the per-table detail, whose single row is t1.
    Map<String, String> table = RunFixture.rows(IngestTestApp.api("GET", run.get("repUrl"), null).json()).get(0);
    assertEquals(List.of("parity_api.t1", "1", "v"), List.of(table.get("tabName"), table.get("valueDiffs"), table.get("diffColumns")));

    assertTrue(IngestTestApp.api("POST", "/ops/parity/stop", null).json().getBoolean("success"));
    assertEquals("Idle", parity().getString("status"));
    // Nothing is running any more, so a second stop answers success false.
    assertFalse(IngestTestApp.api("POST", "/ops/parity/stop", null).json().getBoolean("success"));
    // The server is asked directly, not through the program. Its schedule may switch off only
    // after a delay, hence the wait.
    HttpParityChannel channel = new HttpParityChannel("http://127.0.0.1:" + server.port());
    IngestTestApp.waitFor(Duration.ofSeconds(30), () -> !channel.state().schedule().enabled());
    assertTrue(new File("config/parity.json").isFile());
  }

  /**
   * Any failure is rethrown as AssertionError, so callers, including the waiting lambda, handle no
   * checked exception.
   */
  private static JSONObject parity() {
    try {
      return IngestTestApp.api("GET", "/ops/parity/status", null).json().getJSONObject("parity");
    } catch (Exception ex) {
      throw new AssertionError(ex);
    }
  }
}
