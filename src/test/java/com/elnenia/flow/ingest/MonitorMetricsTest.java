/*
 * After a full extract and load of a MariaDB table, the monitor routes (and their
 * ?cmd=croom forms) answer the extract and load statuses, the selected tables and the stored
 * table and job events, and /metrics answers Prometheus text with its own content type while the
 * moved-record counters are written to config/metrics.dat for the next start.
 */
package com.elnenia.flow.ingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Both tests read the result of one full run made once in run(); runId and since are set there.
 */
class MonitorMetricsTest {

  static String runId;
  static String since;

  @BeforeAll
  static void run() throws Exception {
    // Taken before the run, so every event the run generates sorts after this token.
    since = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now());
    runId = RunFixture.fullRun("mon_src");
  }

  @AfterAll
  static void stop() throws Exception {
    RunFixture.stop();
  }

  @Test
  void monitorAnswersStatusTablesAndEvents() throws Exception {
    // The monitor route and its croom form must answer the same four status keys.
    for (String path : new String[] {"/monitor/status", "/control?cmd=croom&func=status"}) {
      JSONObject status = IngestTestApp.api("GET", path, null).json();
      for (String key : new String[] {"soStatus", "soMessage", "siStatus", "siMessage"}) {
        assertTrue(status.has(key), path + ": " + status);
      }
    }
    for (String path : new String[] {"/monitor/list", "/control?cmd=croom&func=list"}) {
      JSONArray tables = IngestTestApp.api("GET", path, null).array();
      assertEquals(1, tables.length(), path);
      assertEquals("default:mon_src.t1", tables.getJSONObject(0).getString("tableName"));
    }

    JSONObject events = IngestTestApp.api("GET", "/monitor/event?token=" + since, null).json();
    List<String> seen = new ArrayList<>();
    JSONArray records = events.getJSONArray("records");
    for (int i = 0; i < records.length(); i++) {
      JSONObject e = records.getJSONObject(i);
      // An event belongs to this run if it carries the run id or names the table.
      if (runId.equals(e.optString("runId")) || "default:mon_src.t1".equals(e.optString("tabName"))) {
        seen.add(e.getString("type"));
      }
    }
    // containsAll ignores order and duplicates; the seen list is printed on failure.
    assertTrue(seen.containsAll(List.of("TableLoaded", "JobExtracted", "JobLoaded")), seen.toString());

    // Feeding lastToken back must return only records generated after it; the string comparison
    // works because both use the same fixed timestamp format, and an empty records array passes.
    String token = events.getString("lastToken");
    JSONObject later = IngestTestApp.api("GET", "/control?cmd=croom&func=event&token=" + token, null).json();
    JSONArray newer = later.getJSONArray("records");
    for (int i = 0; i < newer.length(); i++) {
      assertTrue(newer.getJSONObject(i).getString("generated").compareTo(token) > 0, newer.toString());
    }
  }

  @Test
  void metricsArePrometheusTextAndPersisted() throws Exception {
    HttpResponse<String> r = IngestTestApp.send("GET", "/api/ingest/metrics", null);
    assertEquals(200, r.statusCode());
    // Spaces are removed, so "text/plain; version=0.0.4" also matches.
    String type = r.headers().firstValue("Content-Type").orElse("").replace(" ", "");
    assertTrue(type.startsWith("text/plain;version=0.0.4"), type);
    // The (?m) flag lets ^ and $ match each line; the value is parsed as a double first, so a form
    // such as 3.0 is accepted.
    Matcher m = Pattern.compile("(?m)^flow_records_moved_total\\{operation=\"append\"\\} (\\S+)$").matcher(r.body());
    assertTrue(m.find(), r.body());
    long append = (long) Double.parseDouble(m.group(1));
    assertTrue(append >= 3, r.body());

    // The totals are saved every 30 seconds and on shutdown, and read back at the next start.
    Path saved = Path.of("config/metrics.dat");
    // The 45-second wait exceeds the 30-second save interval; the file is reread until its total
    // reaches the served one, and a missing key counts as 0.
    IngestTestApp.waitFor(Duration.ofSeconds(45), () -> IngestTestApp.ok(() -> {
      Properties p = new Properties();
      p.load(Files.newBufferedReader(saved));
      return Long.parseLong(p.getProperty("records_append", "0")) >= append;
    }));
  }
}
