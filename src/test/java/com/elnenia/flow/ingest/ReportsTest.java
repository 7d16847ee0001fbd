/*
 * After a full extract and load of a MariaDB table, /status, /graph and every run report
 * topic answer with data from the run through the booted program's API. A table's extract and load
 * rows count once, the batch's load start is recorded, an unknown topic answers valid JSON, and
 * a report without a date takes "today" in the client's time zone from the x-tz-offset header.
 */
package com.elnenia.flow.ingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnenia.flow.ingest.IngestTestApp.Reply;

import java.net.http.HttpResponse;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One full run of rpt_src.t1 (three rows) is shared by both tests through runId.
 */
class ReportsTest {

  static final String TAB = "rpt_src.t1";
  static String runId;

  @BeforeAll
  static void run() throws Exception {
    runId = RunFixture.fullRun("rpt_src");
  }

  @AfterAll
  static void stop() throws Exception {
    RunFixture.stop();
  }

  @Test
  void statusGraphAndReportsShowTheRun() throws Exception {
    JSONObject status = IngestTestApp.api("GET", "/status", null).json();
    assertTrue(status.getString("expiry").contains("Free"), status.toString());
    // optString with a null default returns null when the key is absent, so this checks that
    // lastLoad is present.
    assertNotNull(status.optString("lastLoad", null), status.toString());

    // The plain table name and the name with a default: prefix must give the same graph.
    for (String table : new String[] {TAB, "default:" + TAB}) {
      JSONArray hours = IngestTestApp.api("GET", "/graph/d/" + table, null).array();
      assertEquals(24, hours.length());
      long append = 0;
      for (int i = 0; i < hours.length(); i++) {
        append += hours.getJSONObject(i).getLong("append");
      }
      // Summing appends over the 24 hourly buckets must give the three extracted rows, so each row
      // is counted once.
      assertEquals(3, append, hours.toString());
    }
    assertEquals(12, IngestTestApp.api("GET", "/graph/y", null).array().length());
    // A month graph has one entry per day, so it has at least 28.
    assertTrue(IngestTestApp.api("GET", "/graph/m", null).array().length() >= 28);

    Map<String, String> month = RunFixture.rows(report("RunMonth?tab=" + TAB)).get(0);
    assertEquals("1", month.get("tabCount"), month.toString());
    assertNotNull(month.get("loadDuration"), month.toString());

    // The PerfDay row for this run must carry both load and load-wait durations, which shows the
    // load start was recorded.
    Map<String, String> perf = find(report("PerfDay"), "runId", runId);
    assertNotNull(perf.get("loadDuration"), perf.toString());
    assertNotNull(perf.get("loadWaitDuration"), perf.toString());

    // The row is matched on the exact detail URL, including range=24h.
    assertEquals("SUCCESS", find(report("RunOperation"), "repUrl",
        "/report/RunOperationDetail?id=" + runId + "&range=24h").get("status"));
    assertEquals("3", find(report("RunOperationDetail?id=" + runId), "tabName", TAB).get("srcAppRecCount"));
    assertEquals("SUCCESS", find(report("RunTable"), "tabName", TAB).get("status"));
    // reduce((a, b) -> b) keeps the last row of the table's history.
    assertEquals("Full Extract", RunFixture.rows(report("RunTableDetail?tab=" + TAB)).stream()
        .reduce((a, b) -> b).orElseThrow().get("extractionType"));
    assertEquals("3", find(report("RunDetail?id=" + runId), "tabName", TAB).get("srcAppRecCount"));
    for (String topic : new String[] {"RunDay", "PerfMonth", "RecMonth", "RecDay"}) {
      assertTrue(report(topic).getJSONArray("data").length() > 0, topic);
    }
    for (String topic : new String[] {"ParityOperation", "ParityTable"}) {
      // These topics still answer 200, since report() asserts it, but with error set.
      assertTrue(report(topic).getBoolean("error"), topic);
    }
    JSONObject unknown = report("NoSuchTopic");
    assertTrue(unknown.getBoolean("error"));
    assertEquals("Unknown request </report/NoSuchTopic>", unknown.getString("message"));
  }

  @Test
  void reportWithoutDateUsesTheClientsToday() throws Exception {
    // An offset that puts the client on another calendar day than UTC.
    LocalDateTime utc = LocalDateTime.now(ZoneOffset.UTC);
    // The offset is chosen so the client lands on another calendar day. At 15:00 UTC, +14h gives
    // 05:00 the next day. At 09:00 UTC, -12h gives 21:00 the day before.
    int minutes = utc.getHour() >= 12 ? 14 * 60 : -12 * 60;
    // The raw path is sent here, because the header must be added.
    HttpResponse<String> r = IngestTestApp.send("GET", "/api/ingest/report/RunDay", null,
        "X-Tz-Offset", String.valueOf(minutes));
    String expected = utc.plusMinutes(minutes).toLocalDate().toString();
    JSONArray parameters = new JSONObject(r.body()).getJSONArray("parameters");
    assertEquals(expected, parameters.getJSONObject(0).getString("value"), r.body());
  }

  static JSONObject report(String topic) throws Exception {
    Reply r = IngestTestApp.api("GET", "/report/" + topic, null);
    assertEquals(200, r.status(), topic + ": " + r.body());
    return r.json();
  }

  /**
   * The first row whose column equals value is returned. Otherwise the test fails with every row
   * listed.
   */
  static Map<String, String> find(JSONObject report, String column, String value) {
    List<Map<String, String>> rows = RunFixture.rows(report);
    return rows.stream().filter(row -> value.equals(row.get(column))).findFirst()
        .orElseThrow(() -> new AssertionError(column + "=" + value + " not in " + rows));
  }
}
