/*
 * Builds report maps that are later turned into JSON. loadTemplate seeds a caller-owned HashMap
 * from a JSON resource. addReportRow and addReportData run a prepared query and store its rows
 * under a key, as lists of name/value maps built by ReportRowProcessor. merge rewrites one such
 * list using id/name/displayType descriptors stored under another key, so it must run after both
 * keys have been placed. convertUtcToLocal returns a SQL fragment, not a computed value.
 */
package com.elnenia.flow.ingest.webapp.report;

import com.elnenia.flow.ingest.util.JsonUtils;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Report {

  /**
   * Uses the JVM zone's offset at the moment of the call. With an offset of 3600 s the result is
   * CAST({fn timestampadd(SQL_TSI_SECOND, -3600, ts)} AS VARCHAR(50)), where ts is spliced in as
   * SQL text exactly as given.
   */
  public static String convertUtcToLocal(String ts) {
    ZoneOffset o = OffsetDateTime.now().getOffset();
    long offset = (o.get(ChronoField.OFFSET_SECONDS));
    return "CAST({fn timestampadd(SQL_TSI_SECOND, " + (-offset) + ", " + ts + ")} AS VARCHAR(50))";
  }

  /**
   * Stores one flat list of column maps for the first row only. Any further rows are ignored, and
   * an empty result stores an empty list.
   */
  public static void addReportRow(HashMap<String, Object> report, String key,
      PreparedStatement ps) throws Exception {
    List<Object> row = new ArrayList<>();
    try (ResultSet rs = ps.executeQuery()) {
      ResultSetMetaData rsmd = rs.getMetaData();
      if (rs.next()) {
        new ReportRowProcessor().processRow(rsmd, rs, row);
      }
    }
    report.put(key, row);
  }

  /**
   * Stores a list of rows in result order, each row a list of column maps; a query with no rows
   * stores an empty list.
   */
  public static void addReportData(HashMap<String, Object> report, String key, PreparedStatement ps)
      throws Exception {
    List<Object> reportData = new ArrayList<>();
    try (ResultSet rs = ps.executeQuery()) {
      ResultSetMetaData rsmd = rs.getMetaData();
      while (rs.next()) {
        List<Object> row = new ArrayList<>();
        new ReportRowProcessor().processRow(rsmd, rs, row);
        reportData.add(row);
      }
    }
    report.put(key, reportData);
  }

  /**
   * Example: a key1 entry {name: status, value: CLEAN} with a key2 descriptor {id: status, name:
   * Status} becomes {id: status, name: Status, value: CLEAN}. A name with no descriptor keeps that
   * name as both its id and its name.
   */
  public static void merge(HashMap<String, Object> report, String key1, String key2) {
    List<Object> descList = JsonUtils.getList(report, key2);
    // The descriptor list is consumed here: key2 is removed from the report, so it does not appear
    // in the output.
    report.remove(key2);
    HashMap<String, String> descMap = new HashMap<>();
    HashMap<String, String> displayMap = new HashMap<>();
    for (Object o1 : descList) {
      HashMap<String, Object> map = JsonUtils.getHashMap(o1);
      if (map == null) {
        continue;
      }
      Object id = map.get("id");
      Object name = map.get("name");
      Object displayType = map.get("displayType");
      // Descriptors that are not maps, or that lack an id or a name, are skipped. id, name and
      // displayType must be strings or the casts throw, and a repeated id keeps the last
      // descriptor.
      if (id == null || name == null) {
        continue;
      }
      descMap.put((String) id, (String) name);
      if (displayType != null) {
        displayMap.put((String) id, (String) displayType);
      }
    }

    List<Object> valList = JsonUtils.getList(report, key1);
    for (Object o1 : valList) {
      HashMap<String, Object> map = JsonUtils.getHashMap(o1);
      if (map == null) {
        continue;
      }
      Object name = map.get("name");
      Object desc = descMap.get(name);
      String displayType = displayMap.get(name);
      map.put("id", name);
      map.remove("name");
      map.put("name", desc == null ? name : desc);
      if (displayType != null) {
        map.put("displayType", displayType);
      }
    }
  }

  /**
   * Copies only the top-level keys, replacing any value already stored under the same key.
   */
  public static void loadTemplate(HashMap<String, Object> report, String resource)
      throws IOException {
    HashMap<String, Object> map = JsonUtils.getMapFromJson(JsonUtils.getStringFromResource(resource));
    for (String s : map.keySet()) {
      report.put(s, map.get(s));
    }
  }
}
