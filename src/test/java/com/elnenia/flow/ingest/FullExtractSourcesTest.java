/*
 * The full-extract sources rds.jdbcfe, rds.hanafe, rds.sstfe and
 * rds.oraclefem through the booted program's API. Each test starts from a clean configuration,
 * configures its source and the destination stand-in, lists the table in the catalogue, selects it
 * and runs a full extract; after a source change a second full extract brings the change. H2 in
 * Oracle mode stands in for the "any database" and Oracle sources, H2 in HSQLDB mode (TOP n and
 * SYSDATE()) for SAP HANA, and MariaDB through the destination driver stand-in for rds.sstfe.
 */
package com.elnenia.flow.ingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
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
    RunFixture.stop();
  }

  @Test
  void anyDatabaseFromH2() throws Exception {
    String url = "jdbc:h2:mem:fejdbc;DB_CLOSE_DELAY=-1;MODE=Oracle";
    fullExtractTwiceFromH2(url, "JSRC.T1", "CREATE TABLE JSRC.T1 (ID INT PRIMARY KEY, NAME VARCHAR(20), TS TIMESTAMP)",
        Map.of("type", "rds.jdbcfe", "drv", "org.h2.Driver", "url", url, "uid", "sa", "pwd", "", "pwd2", ""),
        "fejd", "/FEJDBC/JSRC/T1", "fejd_FEJDBC_JSRC.T1", "2024-01-02 03:04:05");
  }

  @Test
  void sapHanaFromH2() throws Exception {
    String url = "jdbc:h2:mem:fehana;DB_CLOSE_DELAY=-1;MODE=HSQLDB";
    fullExtractTwiceFromH2(url, "HSRC.T1", "CREATE TABLE HSRC.T1 (ID INT PRIMARY KEY, NAME VARCHAR(20), TS TIMESTAMP)",
        Map.of("type", "rds.hanafe", "drv", "org.h2.Driver", "url", url, "uid", "sa", "pwd", "", "pwd2", ""),
        "fehn", "/default/HSRC/T1", "fehn_HSRC.T1", "2024-01-02 03:04:05");
  }

  @Test
  void sstfeFromMariadb() throws Exception {
    IngestTestApp.sql("CREATE DATABASE IF NOT EXISTS fe_sst");
    try (Connection src = IngestTestApp.mariadb()) {
      fullExtractTwice(src, "fe_sst.t1", "CREATE TABLE fe_sst.t1 (id INT PRIMARY KEY, name VARCHAR(20), ts DATETIME(3))",
          RunFixture.mariaSource("rds.sstfe", "fe_sst"), "fess", "/default/fe_sst/t1", "fess_fe_sst.t1",
          "2024-01-02 03:04:05");
    }
  }

  @Test
  void oracleFromH2() throws Exception {
    String url = "jdbc:h2:mem:feora;DB_CLOSE_DELAY=-1;MODE=Oracle";
    fullExtractTwiceFromH2(url, "OSRC.T1", "CREATE TABLE OSRC.T1 (ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(20), TS TIMESTAMP)",
        Map.of("type", "rds.oraclefem", "url", url, "uid", "sa", "pwd", "", "pwd2", ""),
        "feor", "/default/OSRC/T1", "feor_OSRC.T1", "2024-01-02 03:04:05.678000");
  }

  /** As fullExtractTwice, with the source table in the H2 database at url (user sa), in its schema. */
  private static void fullExtractTwiceFromH2(String url, String table, String ddl, Map<String, String> source,
      String prefix, String path, String dst, String ts) throws Exception {
    try (Connection h2 = DriverManager.getConnection(url, "sa", "")) {
      IngestTestApp.exec(h2, "CREATE SCHEMA IF NOT EXISTS " + table.substring(0, table.indexOf('.')));
      fullExtractTwice(h2, table, ddl, source, prefix, path, dst, ts);
    }
  }

  /**
   * Creates the source table with two rows, configures source and destination from a clean
   * configuration, selects the table listed at path (/db/schema/table) and runs a full extract; then
   * updates, deletes and inserts at the source and runs the full extract again.
   */
  private static void fullExtractTwice(Connection src, String table, String ddl, Map<String, String> source,
      String prefix, String path, String dst, String ts) throws Exception {
    IngestTestApp.exec(src, "DROP TABLE IF EXISTS " + table);
    IngestTestApp.exec(src, ddl);
    IngestTestApp.exec(src, "INSERT INTO " + table + " VALUES (?, ?, ?), (?, ?, ?)",
        1, "one", Timestamp.valueOf("2024-01-02 03:04:05.678"), 2, "two", null);
    IngestTestApp.sql("DROP DATABASE IF EXISTS " + dst.substring(0, dst.indexOf('.')),
        "CREATE DATABASE IF NOT EXISTS " + DST_DB);
    IngestTestApp.resetConfig();

    assertEquals(204, RunFixture.saveDestination(DST_DB, prefix).status());
    assertEquals(204, IngestTestApp.api("PATCH", "/conn-src", IngestTestApp.nameValues(source)).status());
    String tab = path.substring(path.lastIndexOf('/') + 1);
    RunFixture.waitForCatalogue(path.substring(0, path.lastIndexOf('/')), "\"name\":\"" + tab + "\"");
    assertTrue(IngestTestApp.answer("GET", "/list-db" + path).contains("\"isPkey\":true"));
    assertEquals(200, IngestTestApp.api("PATCH", "/config-tab" + path, "{\"select\":\"Y\"}").status());
    assertTrue(IngestTestApp.api("POST", "/ops/extract/full", null).json().getBoolean("success"));
    IngestTestApp.waitForRows(Duration.ofSeconds(90), "SELECT * FROM " + dst + " ORDER BY 1",
        List.of(List.of("1", "one", ts), Arrays.asList("2", "two", null)));

    IngestTestApp.exec(src, "UPDATE " + table + " SET NAME = ? WHERE ID = ?", "uno", 1);
    IngestTestApp.exec(src, "DELETE FROM " + table + " WHERE ID = ?", 2);
    IngestTestApp.exec(src, "INSERT INTO " + table + " VALUES (?, ?, ?)", 3, "three", null);
    IngestTestApp.waitFor(Duration.ofSeconds(60),
        () -> IngestTestApp.answer("POST", "/ops/extract/full").contains("\"success\":true"));
    IngestTestApp.waitForRows(Duration.ofSeconds(90), "SELECT * FROM " + dst + " ORDER BY 1",
        List.of(List.of("1", "uno", ts), Arrays.asList("3", "three", null)));
  }
}
