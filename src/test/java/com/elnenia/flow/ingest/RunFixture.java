/*
 * Test helper: the setup the pipeline tests share through the API (a MariaDB source's settings,
 * the destination stand-in, waiting for the source catalogue, stopping the scheduler after a class),
 * and a ready run: from a clean configuration, a MariaDB source database with one table t1 (three
 * rows) is extracted in full into the destination stand-in (database dst_<db>), and the run is
 * waited for until its batch is recorded as loaded (used by the report and monitor tests).
 */
package com.elnenia.flow.ingest;

import com.elnenia.flow.ingest.main.Main;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class RunFixture {

  private RunFixture() {}

  /** Runs the full extract of db.t1 and returns the run id of its batch. */
  static String fullRun(String db) throws Exception {
    IngestTestApp.resetConfig();
    IngestTestApp.sql("DROP DATABASE IF EXISTS " + db, "DROP DATABASE IF EXISTS dst_" + db, "CREATE DATABASE " + db,
        "CREATE TABLE " + db + ".t1 (id INT PRIMARY KEY, v VARCHAR(20))",
        "INSERT INTO " + db + ".t1 VALUES (1, 'a'), (2, 'b'), (3, 'c')");
    ok(IngestTestApp.api("PATCH", "/config-var/main", IngestTestApp.nameValues(Map.of("mysql_wait", "2"))));
    ok(IngestTestApp.api("PATCH", "/conn-src", IngestTestApp.nameValues(mariaSource("rds.maria", db))));
    ok(saveDestination("mysql", "dst"));
    waitForCatalogue("/default/" + db, "\"t1\"");
    ok(IngestTestApp.api("PATCH", "/config-tab/default/" + db + "/t1", "{\"select\":\"Y\"}"));
    if (!IngestTestApp.api("POST", "/ops/extract/full", null).json().getBoolean("success")) {
      throw new AssertionError("full extract refused");
    }
    String[] runId = new String[1];
    IngestTestApp.waitFor(Duration.ofSeconds(120), () -> IngestTestApp.ok(() -> {
      if (IngestTestApp.rows("SELECT count(*) FROM dst_" + db + ".t1").equals(List.of(List.of("3")))) {
        for (Map<String, String> row : rows(IngestTestApp.api("GET", "/report/RunDay?tab=" + db + ".t1", null).json())) {
          if ("FULL".equals(row.get("extType")) && "SUCCESS".equals(row.get("statCode"))) {
            runId[0] = row.get("runId");
          }
        }
      }
      return runId[0] != null;
    }));
    return runId[0];
  }

  /** The settings of a source of the given type on the local MariaDB, database db, read as user flow. */
  static Map<String, String> mariaSource(String type, String db) {
    return Map.of("type", type, "host", "127.0.0.1", "port", "3306", "db", db, "uid", "flow", "pwd", "flow",
        "pwd2", "flow");
  }

  /**
   * Saves the destination stand-in on the local MariaDB (user flowadm, database db), which writes a
   * source schema S into the database prefix_S, and returns the route's answer.
   */
  static IngestTestApp.Reply saveDestination(String db, String prefix) throws Exception {
    return IngestTestApp.api("PATCH", "/conn-dst", IngestTestApp.nameValues(Map.of("type", "rds.sstorem",
        "host", "127.0.0.1", "port", "3306", "db", db, "uid", "flowadm", "pwd", "flowadm", "pwd2", "flowadm",
        "dst_db_prefix", prefix)));
  }

  /**
   * Waits up to 60 seconds until the source catalogue at /list-db + path answers with text in it:
   * the source extractor is loaded asynchronously after a source is saved.
   */
  static void waitForCatalogue(String path, String text) throws InterruptedException {
    IngestTestApp.waitFor(Duration.ofSeconds(60), () -> IngestTestApp.answer("GET", "/list-db" + path).contains(text));
  }

  /** Turns the scheduler off and waits for the extract thread, leaving the program usable. */
  static void stop() throws Exception {
    IngestTestApp.api("PATCH", "/ops/sched", "{\"status\":\"off\"}");
    IngestTestApp.waitFor(Duration.ofSeconds(120), () -> Main.getSOProcess().isIdle());
  }

  /** The rows of a report's "data" list as column id to value maps. */
  static List<Map<String, String>> rows(JSONObject report) {
    JSONArray data = report.getJSONArray("data");
    List<Map<String, String>> out = new java.util.ArrayList<>();
    for (int i = 0; i < data.length(); i++) {
      Map<String, String> row = new java.util.LinkedHashMap<>();
      JSONArray cols = data.getJSONArray(i);
      for (int k = 0; k < cols.length(); k++) {
        JSONObject c = cols.getJSONObject(k);
        row.put(c.getString("name"), c.isNull("value") ? null : String.valueOf(c.get("value")));
      }
      out.add(row);
    }
    return out;
  }

  /** Fails unless the route answered with a success status (below 300). */
  static void ok(IngestTestApp.Reply r) {
    if (r.status() >= 300) {
      throw new AssertionError(r.toString());
    }
  }
}
