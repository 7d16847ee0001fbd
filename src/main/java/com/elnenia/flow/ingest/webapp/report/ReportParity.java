/*
 * Serves four parity-check reports as JSON strings: a list of runs, one run's detail, a per-table
 * summary, and one table's check history. Each entry point loads its JSON template and turns the
 * range argument into two SQL bound expressions with ReportBatch.computeRange. It then queries
 * s_parity_runs and s_parity_tables, stores the results under header and data, and sets a
 * breadcrumb list. List rows carry rep_url links to the run detail report with
 * ReportBatch.normalizeRange(range) appended, so the window is kept while navigating. Header rows
 * are merged with the header2 descriptors into display entries.
 */
package com.elnenia.flow.ingest.webapp.report;

import com.elnenia.flow.ingest.main.Main;
import com.elnenia.flow.ingest.util.JsonUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ReportParity extends Report {
  static String resParityOperation = "/BOOT-INF/classes/static/res/ingest/report/ParityOperation.json";
  static String resParityOperationDetail = "/BOOT-INF/classes/static/res/ingest/report/ParityOperationDetail.json";
  static String resParityTable = "/BOOT-INF/classes/static/res/ingest/report/ParityTable.json";
  static String resParityTableDetail = "/BOOT-INF/classes/static/res/ingest/report/ParityTableDetail.json";
  /**
   * Converts milliseconds to seconds for the run list. The CASE has no ELSE branch, so a negative
   * duration_ms yields NULL.
   */
  static final String DURATION_EXPR = "CASE WHEN r.duration_ms >= 0 THEN r.duration_ms / 1000 END";

  /**
   * The range is used twice: as bounds on start_ts through inWindow, and in normalised form inside
   * each row's rep_url, so the detail page receives the same window.
   */
  public static String reportParityOperation(String range) throws Exception {
    HashMap<String, Object> report = new HashMap<>();
    loadTemplate(report, resParityOperation);
    String[] window = ReportBatch.computeRange(range);
    String rangeQ = ReportBatch.normalizeRange(range);
    report.put("breadcrumb", crumbs(new String[] { "Parity reports for Operation", null }));

    // One row per parity run in the window, newest first, linking to the run's detail report.
    String sql = "SELECT\n"
            + "  r.start_ts AS check_start_timestamp,\n"
            + "  r.stat_code AS status,\n"
            + "  r.tables_checked,\n"
            + "  r.tables_divergent,\n"
            + "  r.tables_unverifiable,\n"
            + "  r.tables_skipped,\n"
            + "  r.rows_compared,\n"
            + "  r.rows_skipped,\n"
            + "  r.rows_unverified,\n"
            + "  r.total_rows,\n"
            + "  r.divergences,\n"
            + "  " + DURATION_EXPR + " AS duration,\n"
            + "  r.stat_msg AS error_message,\n"
            + "  '/report/ParityOperationDetail?id=' || r.run_id || '&range=" + rangeQ + "' AS rep_url\n"
            + "FROM s_parity_runs r\n"
            + "WHERE " + inWindow("r", window) + "\n"
            + "ORDER BY r.start_ts DESC";

    try (PreparedStatement ps = Main.getConn().prepareStatement(sql)) {
      addReportData(report, "data", ps);
    }

    return JsonUtils.getJsonFromObject(report);
  }

  /**
   * id is bound as a parameter in both queries. range does not filter anything here; it only feeds
   * the breadcrumb link back to the run list.
   */
  public static String reportParityOperationDetail(String id, String range) throws Exception {
    HashMap<String, Object> report = new HashMap<>();
    loadTemplate(report, resParityOperationDetail);

    // One run row.
    String headerSql = "SELECT\n"
            + "  r.start_ts AS check_start_timestamp,\n"
            + "  r.end_ts AS check_end_timestamp,\n"
            + "  r.stat_code AS status,\n"
            + "  r.duration_ms AS duration,\n"
            + "  r.tables_checked,\n"
            + "  r.tables_divergent,\n"
            + "  r.tables_unverifiable,\n"
            + "  r.tables_skipped,\n"
            + "  r.rows_compared,\n"
            + "  r.rows_skipped,\n"
            + "  r.rows_unverified,\n"
            + "  r.total_rows,\n"
            + "  r.divergences,\n"
            + "  r.known_lossy,\n"
            + "  r.stat_msg AS error_message\n"
            + "FROM s_parity_runs r\n"
            + "WHERE r.run_id = ?";
    // Per-table detail, failing tables first.
    String dataSql = "SELECT\n"
            + "  t.tab_name,\n"
            + "  t.stat_code AS status,\n"
            + "  t.read_plan,\n"
            + "  t.rows_compared,\n"
            + "  t.rows_skipped,\n"
            + "  t.rows_unverified,\n"
            + "  t.table_rows,\n"
            + "  t.divergences,\n"
            + "  t.missing_rows,\n"
            + "  t.extra_rows,\n"
            + "  t.value_diffs,\n"
            + "  t.other_diffs,\n"
            + "  t.diff_columns,\n"
            + "  t.stat_msg AS error_message\n"
            + "FROM s_parity_tables t\n"
            + "WHERE t.run_id = ?\n"
            + "ORDER BY CASE t.stat_code WHEN 'DIVERGENCE' THEN 0\n"
            + "  WHEN 'UNVERIFIABLE' THEN 1 ELSE 2 END, t.tab_name";

    Connection conn = Main.getConn();
    try (PreparedStatement ps = conn.prepareStatement(headerSql)) {
      ps.setString(1, id);
      addReportRow(report, "header", ps);
    }
    // This scan must run before merge. merge renames each entry's name to id and replaces name
    // with its description, after which checkStartTimestamp could no longer be matched. If no run
    // has this id, header is empty and started stays null.
    String started = null;
    for (Object o : JsonUtils.getList(report, "header")) {
      HashMap<String, Object> m = JsonUtils.getHashMap(o);
      if (m == null) {
        continue;
      }
      Object n = m.get("name");
      // Column names arrive camel-cased from ReportRowProcessor, so start_ts, aliased as
      // check_start_timestamp, is found as checkStartTimestamp.
      if ("checkStartTimestamp".equals(n)) {
        started = (String) m.get("value");
      } else if ("duration".equals(n)) {
        // The detail header selects raw duration_ms, so it is turned into text here; for example,
        // 125400 becomes 2 min 5 s.
        m.put("value", formatMillis((String) m.get("value")));
      }
    }
    merge(report, "header", "header2");

    try (PreparedStatement ps = conn.prepareStatement(dataSql)) {
      ps.setString(1, id);
      addReportData(report, "data", ps);
    }

    // Timestamps come formatted as yyyy-MM-dd HH:mm:ss.SSS, so the first 19 characters drop the
    // milliseconds. With no start time, the label is just Parity check.
    String label = "Parity check"
            + (started != null && started.length() >= 19 ? " at " + started.substring(0, 19) : "");
    // Two crumbs: the run list, linked with the normalised range, then this run as an unlinked
    // label.
    report.put("breadcrumb", crumbs(new String[] { "Parity reports for Operation",
            "/report/ParityOperation?range=" + ReportBatch.normalizeRange(range), label, null }));
    return JsonUtils.getJsonFromObject(report);
  }

  /**
   * These rows carry no rep_url column, and the range is used only as bounds on start_ts.
   */
  public static String reportParityTable(String range) throws Exception {
    HashMap<String, Object> report = new HashMap<>();
    loadTemplate(report, resParityTable);
    String[] window = ReportBatch.computeRange(range);
    report.put("breadcrumb", crumbs(new String[] { "Parity reports for Table", null }));

    // One row per table checked in the window; status, divergences and diff columns
    // come from the table's latest in-window check, ordered by recency.
    String sql = "SELECT\n"
            + "  agg.tab_name,\n"
            + "  agg.last_check_timestamp,\n"
            + "  latest.status,\n"
            + "  agg.total_checks,\n"
            + "  agg.checks_clean,\n"
            + "  agg.checks_divergent,\n"
            + "  agg.checks_unverifiable,\n"
            + "  agg.rows_compared,\n"
            + "  latest.divergences,\n"
            + "  latest.diff_columns\n"
            + "FROM (\n"
            + "  SELECT t.tab_name,\n"
            + "    MAX(r.start_ts) AS last_check_timestamp,\n"
            + "    COUNT(*) AS total_checks,\n"
            + "    SUM(CASE WHEN t.stat_code = 'CLEAN' THEN 1 ELSE 0 END) AS checks_clean,\n"
            + "    SUM(CASE WHEN t.stat_code = 'DIVERGENCE' THEN 1 ELSE 0 END) AS checks_divergent,\n"
            + "    SUM(CASE WHEN t.stat_code = 'UNVERIFIABLE' THEN 1 ELSE 0 END) AS checks_unverifiable,\n"
            + "    SUM(t.rows_compared) AS rows_compared\n"
            + "  FROM s_parity_tables t\n"
            + "  JOIN s_parity_runs r ON r.run_id = t.run_id\n"
            + "  WHERE " + inWindow("r", window) + "\n"
            + "  GROUP BY t.tab_name\n"
            + ") agg\n"
            + "LEFT JOIN (\n"
            + "  SELECT t.tab_name,\n"
            + "    MAX(t.stat_code) AS status,\n"
            + "    MAX(t.divergences) AS divergences,\n"
            + "    MAX(t.diff_columns) AS diff_columns\n"
            + "  FROM s_parity_tables t\n"
            + "  JOIN s_parity_runs r ON r.run_id = t.run_id\n"
            + "  JOIN (\n"
            + "    SELECT t2.tab_name AS tn, MAX(r2.start_ts) AS max_ts\n"
            + "    FROM s_parity_tables t2\n"
            + "    JOIN s_parity_runs r2 ON r2.run_id = t2.run_id\n"
            + "    WHERE " + inWindow("r2", window) + "\n"
            + "    GROUP BY t2.tab_name\n"
            + "  ) m ON m.tn = t.tab_name AND r.start_ts = m.max_ts\n"
            + "  WHERE " + inWindow("r", window) + "\n"
            + "  GROUP BY t.tab_name\n"
            + ") latest ON latest.tab_name = agg.tab_name\n"
            + "ORDER BY agg.last_check_timestamp DESC, agg.tab_name";

    // In the query, agg counts each table's checks in the window. latest finds each table's newest
    // in-window start_ts and keeps that run's rows, and MAX collapses them to one row if several
    // share the timestamp. The window bounds are spliced in three times, once per subquery level.
    try (PreparedStatement ps = Main.getConn().prepareStatement(sql)) {
      addReportData(report, "data", ps);
    }

    return JsonUtils.getJsonFromObject(report);
  }

  /**
   * tab is bound as a parameter in every query, while the window bounds and the normalised range
   * are spliced in as text.
   */
  public static String reportParityTableDetail(String tab, String range) throws Exception {
    HashMap<String, Object> report = new HashMap<>();
    loadTemplate(report, resParityTableDetail);
    String[] window = ReportBatch.computeRange(range);
    String rangeQ = ReportBatch.normalizeRange(range);

    // Summary of the table's checks in the window, with the latest check's status,
    // divergences and diff columns.
    String headerSql = "SELECT\n"
            + "  CAST(? AS VARCHAR(255)) AS tab_name,\n"
            + "  agg.last_check_timestamp,\n"
            + "  lr.last_status,\n"
            + "  lr.divergences,\n"
            + "  lr.diff_columns,\n"
            + "  agg.total_checks,\n"
            + "  agg.checks_clean,\n"
            + "  agg.checks_divergent,\n"
            + "  agg.checks_unverifiable,\n"
            + "  agg.rows_compared\n"
            + "FROM (\n"
            + "  SELECT MAX(r.start_ts) AS last_check_timestamp,\n"
            + "    COUNT(*) AS total_checks,\n"
            + "    SUM(CASE WHEN t.stat_code = 'CLEAN' THEN 1 ELSE 0 END) AS checks_clean,\n"
            + "    SUM(CASE WHEN t.stat_code = 'DIVERGENCE' THEN 1 ELSE 0 END) AS checks_divergent,\n"
            + "    SUM(CASE WHEN t.stat_code = 'UNVERIFIABLE' THEN 1 ELSE 0 END) AS checks_unverifiable,\n"
            + "    SUM(t.rows_compared) AS rows_compared\n"
            + "  FROM s_parity_tables t\n"
            + "  JOIN s_parity_runs r ON r.run_id = t.run_id\n"
            + "  WHERE t.tab_name = ?\n"
            + "    AND " + inWindow("r", window) + "\n"
            + ") agg\n"
            + "CROSS JOIN (\n"
            + "  SELECT t2.stat_code AS last_status,\n"
            + "    t2.divergences,\n"
            + "    t2.diff_columns\n"
            + "  FROM s_parity_tables t2\n"
            + "  JOIN s_parity_runs r2 ON r2.run_id = t2.run_id\n"
            + "  WHERE t2.tab_name = ?\n"
            + "    AND " + inWindow("r2", window) + "\n"
            + "  ORDER BY r2.start_ts DESC\n"
            + "  FETCH FIRST 1 ROW ONLY\n"
            + ") lr";

    // Check history of the table, newest first, with a link to each run's detail report.
    String dataSql = "SELECT\n"
            + "  r.start_ts AS check_start_timestamp,\n"
            + "  t.stat_code AS status,\n"
            + "  t.read_plan,\n"
            + "  t.rows_compared,\n"
            + "  t.rows_skipped,\n"
            + "  t.rows_unverified,\n"
            + "  t.table_rows,\n"
            + "  t.divergences,\n"
            + "  t.missing_rows,\n"
            + "  t.extra_rows,\n"
            + "  t.value_diffs,\n"
            + "  t.other_diffs,\n"
            + "  t.diff_columns,\n"
            + "  t.stat_msg AS error_message,\n"
            + "  '/report/ParityOperationDetail?id=' || r.run_id || '&range=" + rangeQ
            + "' AS rep_url\n"
            + "FROM s_parity_tables t\n"
            + "JOIN s_parity_runs r ON r.run_id = t.run_id\n"
            + "WHERE t.tab_name = ?\n"
            + "  AND " + inWindow("r", window) + "\n"
            + "ORDER BY r.start_ts DESC";

    Connection conn = Main.getConn();
    // The headerSql placeholders are, in order: the echoed tab_name (cast so its type is known),
    // the agg filter and the latest-row filter, all bound to tab. agg has no GROUP BY, so it
    // always yields one row. The CROSS JOIN with lr, which holds at most the single newest check,
    // still leaves the header empty when the table has no check in the window.
    try (PreparedStatement ps = conn.prepareStatement(headerSql)) {
      ps.setString(1, tab);
      ps.setString(2, tab);
      ps.setString(3, tab);
      addReportRow(report, "header", ps);
    }
    // Must follow the header query, because merge consumes header2 and relabels the header entries
    // just stored.
    merge(report, "header", "header2");

    try (PreparedStatement ps = conn.prepareStatement(dataSql)) {
      ps.setString(1, tab);
      addReportData(report, "data", ps);
    }

    // Crumbs: the table list, linked with the normalised range, then the table name unlinked.
    report.put("breadcrumb", crumbs(new String[] { "Parity reports for Table",
            "/report/ParityTable?range=" + rangeQ, tab, null }));
    return JsonUtils.getJsonFromObject(report);
  }

  /**
   * Builds a half-open window on start_ts: inWindow("r", {"A", "B"}) gives r.start_ts >= A AND
   * r.start_ts < B. Both elements of window must therefore be valid SQL expressions.
   */
  private static String inWindow(String alias, String[] window) {
    return alias + ".start_ts >= " + window[0] + " AND " + alias + ".start_ts < " + window[1];
  }

  // Builds breadcrumb entries from name/url pairs; a null url leaves the entry without a link.
  private static List<Object> crumbs(String[] nameUrl) {
    // nameUrl must have even length, with names at even indexes and their urls right after. For
    // example, { "A", "/a", "B", null } gives a linked A followed by an unlinked B.
    List<Object> list = new ArrayList<>();
    for (int i = 0; i < nameUrl.length; i += 2) {
      HashMap<String, Object> m = new HashMap<>();
      m.put("name", nameUrl[i]);
      if (nameUrl[i + 1] != null) {
        m.put("url", nameUrl[i + 1]);
      }
      list.add(m);
    }
    return list;
  }

  /**
   * Returns blank for null, non-numeric or negative input. 850 gives 850 ms; 12345 gives 12.3 s,
   * with Locale.ROOT fixing the decimal point; 125400 rounds to 125 s and gives 2 min 5 s; 3725000
   * gives 1 h 2 min.
   */
  static String formatMillis(String ms) {
    long v;
    try {
      v = Long.parseLong(ms);
    } catch (NumberFormatException | NullPointerException ex) {
      return "";
    }
    if (v < 0) {
      return "";
    }
    if (v < 1000) {
      return v + " ms";
    }
    // 59999 prints as 60.0 s, because %.1f rounds the fraction.
    if (v < 60_000) {
      return String.format(Locale.ROOT, "%.1f s", v / 1000.0);
    }
    // Rounding happens before the hour test, so 3599500 becomes 3600 s and prints 1 h 0 min.
    long sec = Math.round(v / 1000.0);
    return sec < 3600 ? (sec / 60) + " min " + (sec % 60) + " s"
            : (sec / 3600) + " h " + ((sec % 3600) / 60) + " min";
  }
}
