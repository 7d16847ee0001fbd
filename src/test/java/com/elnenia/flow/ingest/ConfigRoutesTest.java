/*
 * Config routes through the booted program's API: the source (rds.maria) and destination stand-in
 * connections are read before and after a save, tested with a wrong and a right password, and keep
 * their passwords masked and encrypted; the source catalogue answers in its query and path forms;
 * tables are configured one by one and in bulk, and their list and sizes follow.
 */
package com.elnenia.flow.ingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnenia.flow.ingest.IngestTestApp.Reply;
import com.elnenia.flow.ingest.config.ConfigManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigRoutesTest {

  @BeforeAll
  static void clean() throws Exception {
    // resetConfig boots the program if needed and clears its configuration, so the first read
    // below finds no source connection.
    IngestTestApp.resetConfig();
    // cfg_src gets two tables, where t1 has three columns keyed on id, which the catalogue and
    // bulk checks count on. cfgdst is the database the destination connection names.
    IngestTestApp.sql("DROP DATABASE IF EXISTS cfg_src", "CREATE DATABASE cfg_src",
        "CREATE TABLE cfg_src.t1 (id INT PRIMARY KEY, name VARCHAR(40), amt DECIMAL(10,2))",
        "CREATE TABLE cfg_src.t2 (id INT PRIMARY KEY, note VARCHAR(40))",
        "INSERT INTO cfg_src.t1 VALUES (1, 'a', 1.5), (2, 'b', 2.5)",
        "CREATE DATABASE IF NOT EXISTS cfgdst");
  }

  /**
   * Returns the value of the named entry in a name/value list, or null when no entry has that
   * name. A missing key then fails an assertEquals instead of throwing.
   */
  private static String value(JSONArray list, String name) {
    for (int i = 0; i < list.length(); i++) {
      if (list.getJSONObject(i).getString("name").equals(name)) {
        return list.getJSONObject(i).get("value").toString();
      }
    }
    return null;
  }

  /**
   * The steps share one method because each needs the state the one before leaves: saved
   * connections, a loaded catalogue and configured tables.
   */
  @Test
  void connectionsCatalogueAndTables() throws Exception {
    // Nothing configured yet: an empty list, not a 500.
    Reply empty = IngestTestApp.api("GET", "/conn-src", null);
    assertEquals(200, empty.status(), empty.body());
    assertEquals(0, empty.array().length());

    assertEquals(204, IngestTestApp.api("PATCH", "/conn-src", IngestTestApp.nameValues(Map.of("type", "rds.maria",
        "host", "127.0.0.1", "port", "3306", "db", "cfg_src", "uid", "flow", "pwd", "flow", "pwd2", "flow"))).status());
    JSONArray src = IngestTestApp.api("GET", "/conn-src", null).array();
    // Reads return only the mask ******, never the stored password.
    assertEquals("******", value(src, "pwd"));
    assertEquals("rds.maria", value(src, "type"));
    String xml = Files.readString(Path.of("config/config.xml"));
    // The file must hold the password as a value starting 2: followed by more characters, and
    // never as the plain text flow.
    assertTrue(xml.matches("(?s).*<Param name=\"pwd\" value=\"2:[^\"]+\"/>.*"), xml);
    assertFalse(xml.contains("name=\"pwd\" value=\"flow\""), xml);

    // A wrong password is reported as the driver's error; the masked echo keeps the stored one.
    JSONObject bad = IngestTestApp.api("POST", "/conn-src/test",
        IngestTestApp.nameValues(Map.of("pwd", "wrong"))).json();
    assertFalse(bad.getBoolean("success"));
    // A false success alone is not enough: the reply must carry the driver's Access denied text.
    assertTrue(bad.toString().contains("Access denied"), bad.toString());
    // The password is saved as flow again, so the masked test below does not depend on what the
    // failed test left stored.
    assertEquals(204, IngestTestApp.api("PATCH", "/conn-src", IngestTestApp.nameValues(Map.of("pwd", "flow"))).status());
    // Sending the mask in place of a password tests with the stored one, which succeeds only
    // because it is flow.
    JSONObject good = IngestTestApp.api("POST", "/conn-src/test",
        IngestTestApp.nameValues(Map.of("pwd", "******"))).json();
    assertTrue(good.getBoolean("success"), good.toString());
    // In memory, ConfigManager holds the Site CDCSRC password as plain flow, although the file
    // holds it encrypted.
    assertEquals("flow", ConfigManager.getConfig().getConfigSection("Site", "CDCSRC").get("pwd"));

    assertEquals(204, IngestTestApp.api("PATCH", "/conn-dst", IngestTestApp.nameValues(Map.of("type", "rds.sstorem",
        "host", "127.0.0.1", "port", "3306", "db", "cfgdst", "uid", "flowadm", "pwd", "flowadm",
        "dst_db_prefix", "dcfg"))).status());
    JSONArray dst = IngestTestApp.api("GET", "/conn-dst", null).array();
    assertEquals("******", value(dst, "pwd"));
    // The destination's dst_db_prefix must be echoed back by the read.
    assertEquals("dcfg", value(dst, "dst_db_prefix"));
    // Both passwords are sent only in the test body: the wrong one fails and the right one
    // succeeds.
    assertFalse(IngestTestApp.api("POST", "/conn-dst/test",
        IngestTestApp.nameValues(Map.of("pwd", "nope"))).json().getBoolean("success"));
    assertTrue(IngestTestApp.api("POST", "/conn-dst/test",
        IngestTestApp.nameValues(Map.of("pwd", "flowadm"))).json().getBoolean("success"));

    // The catalogue, once the extract thread has loaded the new source.
    IngestTestApp.waitFor(Duration.ofSeconds(60), () -> {
      try {
        // Any exception from the call counts as not yet. The name t2 appearing shows the new
        // source has been loaded.
        return IngestTestApp.api("GET", "/list-db/default/cfg_src", null).body().contains("\"t2\"");
      } catch (Exception ex) {
        return false;
      }
    });
    // The catalogue answers both as query parameters and as path segments, with default as the
    // level above the schema.
    assertTrue(IngestTestApp.api("GET", "/list-db", null).body().contains("\"default\""));
    assertTrue(IngestTestApp.api("GET", "/list-db?db=default", null).body().contains("\"cfg_src\""));
    assertTrue(IngestTestApp.api("GET", "/list-db/default", null).body().contains("\"cfg_src\""));
    // Listing the schema gives its two tables.
    assertEquals(2, IngestTestApp.api("GET", "/list-db?db=default&schema=cfg_src", null).array().length());
    JSONObject cols = IngestTestApp.api("GET", "/list-db?db=default&schema=cfg_src&table=t1", null).json();
    assertEquals(3, cols.getJSONArray("columns").length());
    // The first of t1's three columns, id, carries isPkey true.
    assertTrue(cols.getJSONArray("columns").getJSONObject(0).getBoolean("isPkey"));
    // The path form must return exactly the query form's JSON, compared as text.
    assertEquals(cols.toString(), IngestTestApp.api("GET", "/list-db/default/cfg_src/t1", null).json().toString());
    // Naming a table without its schema, with or without the database, is a 400, not a lookup.
    assertEquals(400, IngestTestApp.api("GET", "/list-db?table=t1", null).status());
    assertEquals(400, IngestTestApp.api("GET", "/list-db?db=default&table=t1", null).status());

    // One table, then the others in bulk, with a target the source doesn't have.
    JSONObject t1 = IngestTestApp.api("GET", "/config-tab/default/cfg_src/t1", null).json();
    // An unconfigured table reads as select N, with pkey taken from the source key id.
    assertEquals("N", t1.getString("select"));
    assertEquals("id", t1.getString("pkey"));
    Reply patched = IngestTestApp.api("PATCH", "/config-tab/default/cfg_src/t1",
        "{\"select\":\"Y\",\"xfer\":\"DA\",\"mask\":\"name\",\"where\":\"id > 0\"}");
    assertEquals(200, patched.status(), patched.body());
    assertTrue(patched.json().getBoolean("selected"));
    t1 = IngestTestApp.api("GET", "/config-tab?db=default&schema=cfg_src&table=t1", null).json();
    assertEquals("DA", t1.getString("xfer"));
    assertEquals("name", t1.getString("mask"));
    assertEquals("id > 0", t1.getString("where"));
    // A number for select is rejected with 400 rather than coerced.
    assertEquals(400, IngestTestApp.api("PATCH", "/config-tab/default/cfg_src/t1", "{\"select\":1}").status());

    JSONObject bulk = IngestTestApp.api("POST", "/config-tab/bulk", "{\"targets\":["
        + "{\"db\":\"default\",\"schema\":\"cfg_src\",\"tables\":[\"t1\",\"t2\"],\"select\":\"Y\"},"
        + "{\"db\":\"default\",\"schema\":\"cfg_src\",\"tables\":[\"nosuch\"],\"select\":\"Y\"}]}").json();
    // Three tables give three outcomes: one succeeded, one skipped, and one failure. The failure
    // is nosuch with code table_missing, rather than an error for the whole request.
    assertEquals(1, bulk.getInt("succeeded"), bulk.toString());
    assertEquals(1, bulk.getInt("skipped"), bulk.toString());
    JSONArray failures = bulk.getJSONArray("failures");
    assertEquals(1, failures.length(), bulk.toString());
    assertEquals("nosuch", failures.getJSONObject(0).getString("table"));
    assertEquals("table_missing", failures.getJSONObject(0).getString("code"));
    // The bulk route answers GET with 405.
    assertEquals(405, IngestTestApp.api("GET", "/config-tab/bulk", null).status());

    JSONArray list = IngestTestApp.api("GET", "/config-tab/list", null).array();
    assertEquals(2, list.length(), list.toString());
    // Both tables are listed, and the first entry's history is DA, the xfer value set on t1 above.
    assertEquals("DA", list.getJSONObject(0).getString("history"));
    JSONArray sizes = IngestTestApp.api("GET", "/config-tab/sizes", null).array();
    assertEquals(2, sizes.length(), sizes.toString());
    assertEquals("t1", sizes.getJSONObject(0).getString("table"));
    // Sizes come per listed table, t1 first, each with a rowCount and no error key.
    assertTrue(sizes.getJSONObject(0).has("rowCount") && !sizes.getJSONObject(0).has("error"), sizes.toString());
  }
}
