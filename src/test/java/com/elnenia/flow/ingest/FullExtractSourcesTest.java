/*
 * Jobs 24, 25, 26 and 29: the full-extract sources rds.jdbcfe, rds.hanafe, rds.sstfe and
 * rds.oraclefem through the booted program's API. Each test starts from a clean configuration,
 * configures its source and the destination stand-in, lists the table in the catalogue, selects it
 * and runs a full extract; after a source change a second full extract brings the change. H2 in
 * Oracle mode stands in for the "any database" and Oracle sources, H2 in HSQLDB mode (TOP n and
 * SYSDATE()) for SAP HANA, and MariaDB through the destination driver stand-in for rds.sstfe.
 */
package com.elnenia.flow.ingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnenia.flow.ingest.main.Main;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class FullExtractSourcesTest {

  static final String DST_DB = "fe_dst";

  @AfterAll
  static void stop() throws Exception {
    IngestTestApp.api("PATCH", "/ops/sched", "{\"status\":\"off\"}");
    IngestTestApp.waitFor(Duration.ofSeconds(120), () -> Main.getSOProcess().isIdle());
  }

  @Test
  void anyDatabaseFromH2() throws Exception {
    String url = "jdbc:h2:mem:fejdbc;DB_CLOSE_DELAY=-1;MODE=Oracle";
    try (Connection h2 = DriverManager.getConnection(url, "sa", "")) {
      exec(h2, "CREATE SCHEMA IF NOT EXISTS JSRC");
      fullExtractTwice(h2, "JSRC.T1", "CREATE TABLE JSRC.T1 (ID INT PRIMARY KEY, NAME VARCHAR(20), TS TIMESTAMP)",
          Map.of("type", "rds.jdbcfe", "drv", "org.h2.Driver", "url", url, "uid", "sa", "pwd", "", "pwd2", ""),
          "fejd", "/FEJDBC/JSRC/T1", "fejd_FEJDBC_JSRC.T1", "2024-01-02 03:04:05");
    }
  }

  @Test
  void sapHanaFromH2() throws Exception {
    String url = "jdbc:h2:mem:fehana;DB_CLOSE_DELAY=-1;MODE=HSQLDB";
    try (Connection h2 = DriverManager.getConnection(url, "sa", "")) {
      exec(h2, "CREATE SCHEMA IF NOT EXISTS HSRC");
      fullExtractTwice(h2, "HSRC.T1", "CREATE TABLE HSRC.T1 (ID INT PRIMARY KEY, NAME VARCHAR(20), TS TIMESTAMP)",
          Map.of("type", "rds.hanafe", "drv", "org.h2.Driver", "url", url, "uid", "sa", "pwd", "", "pwd2", ""),
          "fehn", "/default/HSRC/T1", "fehn_HSRC.T1", "2024-01-02 03:04:05");
    }
  }

  @Test
  void sstfeFromMariadb() throws Exception {
    IngestTestApp.sql("CREATE DATABASE IF NOT EXISTS fe_sst");
    try (Connection src = IngestTestApp.mariadb()) {
      fullExtractTwice(src, "fe_sst.t1", "CREATE TABLE fe_sst.t1 (id INT PRIMARY KEY, name VARCHAR(20), ts DATETIME(3))",
          Map.of("type", "rds.sstfe", "host", "127.0.0.1", "port", "3306", "db", "fe_sst", "uid", "flow", "pwd", "flow",
              "pwd2", "flow"),
          "fess", "/default/fe_sst/t1", "fess_fe_sst.t1", "2024-01-02 03:04:05");
    }
  }

  @Test
  void oracleFromH2() throws Exception {
    String url = "jdbc:h2:mem:feora;DB_CLOSE_DELAY=-1;MODE=Oracle";
    try (Connection h2 = DriverManager.getConnection(url, "sa", "")) {
      exec(h2, "CREATE SCHEMA IF NOT EXISTS OSRC");
      fullExtractTwice(h2, "OSRC.T1", "CREATE TABLE OSRC.T1 (ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(20), TS TIMESTAMP)",
          Map.of("type", "rds.oraclefem", "url", url, "uid", "sa", "pwd", "", "pwd2", ""),
          "feor", "/default/OSRC/T1", "feor_OSRC.T1", "2024-01-02 03:04:05.678000");
    }
  }

  /**
   * Creates the source table with two rows, configures source and destination from a clean
   * configuration, selects the table listed at path (/db/schema/table) and runs a full extract; then
   * updates, deletes and inserts at the source and runs the full extract again.
   */
  private static void fullExtractTwice(Connection src, String table, String ddl, Map<String, String> source,
      String prefix, String path, String dst, String ts) throws Exception {
    exec(src, "DROP TABLE IF EXISTS " + table);
    exec(src, ddl);
    exec(src, "INSERT INTO " + table + " VALUES (?, ?, ?), (?, ?, ?)",
        1, "one", Timestamp.valueOf("2024-01-02 03:04:05.678"), 2, "two", null);
    IngestTestApp.sql("DROP DATABASE IF EXISTS " + dst.substring(0, dst.indexOf('.')),
        "CREATE DATABASE IF NOT EXISTS " + DST_DB);
    IngestTestApp.resetConfig();

    assertEquals(204, IngestTestApp.api("PATCH", "/conn-dst", IngestTestApp.nameValues(Map.of("type", "rds.sstorem",
        "host", "127.0.0.1", "port", "3306", "db", DST_DB, "uid", "flowadm", "pwd", "flowadm", "pwd2", "flowadm",
        "dst_db_prefix", prefix))).status());
    assertEquals(204, IngestTestApp.api("PATCH", "/conn-src", IngestTestApp.nameValues(source)).status());
    String tab = path.substring(path.lastIndexOf('/') + 1);
    IngestTestApp.waitFor(Duration.ofSeconds(60),
        () -> answer("GET", "/list-db" + path.substring(0, path.lastIndexOf('/'))).contains("\"name\":\"" + tab + "\""));
    assertTrue(answer("GET", "/list-db" + path).contains("\"isPkey\":true"));
    assertEquals(200, IngestTestApp.api("PATCH", "/config-tab" + path, "{\"select\":\"Y\"}").status());
    assertTrue(IngestTestApp.api("POST", "/ops/extract/full", null).json().getBoolean("success"));
    waitForRows("SELECT * FROM " + dst + " ORDER BY 1", List.of(List.of("1", "one", ts), Arrays.asList("2", "two", null)));

    exec(src, "UPDATE " + table + " SET NAME = ? WHERE ID = ?", "uno", 1);
    exec(src, "DELETE FROM " + table + " WHERE ID = ?", 2);
    exec(src, "INSERT INTO " + table + " VALUES (?, ?, ?)", 3, "three", null);
    IngestTestApp.waitFor(Duration.ofSeconds(60), () -> answer("POST", "/ops/extract/full").contains("\"success\":true"));
    waitForRows("SELECT * FROM " + dst + " ORDER BY 1", List.of(List.of("1", "uno", ts), Arrays.asList("3", "three", null)));
  }

  private static void exec(Connection c, String sql, Object... values) throws Exception {
    try (PreparedStatement ps = c.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        ps.setObject(i + 1, values[i]);
      }
      ps.execute();
    }
  }

  private static String answer(String method, String path) {
    try {
      return IngestTestApp.api(method, path, null).body();
    } catch (Exception ex) {
      return "";
    }
  }

  private static void waitForRows(String query, List<List<String>> expected) throws InterruptedException {
    IngestTestApp.waitFor(Duration.ofSeconds(90), () -> {
      try {
        return expected.equals(IngestTestApp.rows(query));
      } catch (Exception ex) {
        return false;
      }
    });
  }
}
