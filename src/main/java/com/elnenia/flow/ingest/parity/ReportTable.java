/*
 * Parses a parity report's JSON into one record per table, keyed by table name in report order,
 * and attaches to each the error findings listed for it. parse works in two passes: it first
 * builds records from the "tables" array, then walks the "findings" array and adds each error
 * finding to its table's record. Findings naming a table absent from the first pass are dropped.
 * The report's mode and strictLossy flag shape the result: a fast report marks non-skipped tables
 * as counted and none as everyRow, and strictLossy makes KNOWN_LOSSY findings count as errors.
 */
package com.elnenia.flow.ingest.parity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One table's outcome parsed from a parity report, with the error findings listed for it.
 */
final class ReportTable {
    final String table;
    long rowsCompared;
    long rowsSkipped;
    long rowsUnverified;
    long tableRows;
    boolean skipped;
    /** The plan label; empty where absent. */
    String plan = "";
    boolean verifiable = true;
    String error;
    /** The failure cause; null where absent. */
    String failure;
    /** The error count, never negative. */
    int errors;
    /** Error counts per kind; empty where absent. */
    final Map<String, Integer> kinds = new TreeMap<>();
    /** The diff columns; empty where absent. */
    final TreeSet<String> columns = new TreeSet<>();
    /** The error findings listed in the report for this table. */
    final List<JSONObject> listed = new ArrayList<>();
    /** Whether every row was verified: verifiable, not sampled and not a fast run. */
    boolean everyRow;
    /** Whether the table was sampled. */
    boolean sampled;
    // A fast run's table that was not skipped: counted only.
    boolean counted;
    String onboardState;

    private ReportTable(String table) {
        this.table = table;
    }

    /** Whether every counted error has a listed finding. */
    boolean allListed() {
        // True when at least as many findings were listed as errors were counted, e.g. 3 errors
        // with two listed gives false; with 0 errors it is always true.
        return listed.size() >= errors;
    }

    /** Table name to ReportTable from a report body, in report order; empty on null. */
    static Map<String, ReportTable> parse(JSONObject report) {
        Map<String, ReportTable> out = new LinkedHashMap<>();
        if (report == null) {
            return out;
        }
        JSONArray tables = report.optJSONArray("tables");
        // Only an explicit "fast" mode makes the report counts-only; a missing mode reads as full.
        boolean countsOnly = "fast".equals(report.optString("mode", "full"));
        for (int i = 0; tables != null && i < tables.length(); i++) {
            JSONObject t = tables.optJSONObject(i);
            if (t != null) {
                ReportTable e = new ReportTable(t.optString("table", ""));
                e.rowsCompared = t.optLong("rowsCompared", 0);
                e.rowsSkipped = t.optLong("rowsSkipped", 0);
                e.rowsUnverified = t.optLong("rowsUnverified", 0);
                // With no tableRows key the size is rowsCompared plus rowsSkipped, e.g. 900
                // compared and 100 skipped gives 1000.
                e.tableRows = t.optLong("tableRows", e.rowsCompared + e.rowsSkipped);
                e.skipped = t.optBoolean("skipped", false);
                e.plan = t.optString("plan", "");
                e.verifiable = t.optBoolean("verifiable", true);
                e.error = t.has("error") ? t.optString("error") : null;
                e.failure = t.has("failure") ? t.optString("failure") : null;
                e.sampled = t.optBoolean("sampled", false);
                e.onboardState = t.has("onboardState") ? t.optString("onboardState") : null;
                e.counted = countsOnly && !e.skipped;
                // everyRow ignores skipped, so a skipped but verifiable table outside a fast
                // report still reads as everyRow.
                e.everyRow = e.verifiable && !e.sampled && !countsOnly;
                // Negative counts are clamped to 0 so allListed never compares against a negative
                // number.
                e.errors = Math.max(0, t.optInt("errors", 0));
                JSONObject kinds = t.optJSONObject("errorKinds");
                if (kinds != null) {
                    for (String k : kinds.keySet()) {
                        e.kinds.put(k, kinds.optInt(k, 0));
                    }
                }
                JSONArray cols = t.optJSONArray("diffColumns");
                for (int c = 0; cols != null && c < cols.length(); c++) {
                    e.columns.add(cols.optString(c));
                }
                // A repeated table name replaces the earlier record but keeps the first one's
                // position in the map.
                out.put(e.table, e);
            }
        }
        boolean strictLossy = report.optBoolean("strictLossy", false);
        JSONArray findings = report.optJSONArray("findings");
        for (int i = 0; findings != null && i < findings.length(); i++) {
            JSONObject f = findings.optJSONObject(i);
            ReportTable e = f == null ? null : out.get(f.optString("table", ""));
            // A finding with no class defaults to INFO, which isError never counts.
            if (e != null && isError(f.optString("class", "INFO"), strictLossy)) {
                e.listed.add(f);
            }
        }
        return out;
    }

    /** A row error: UNEXPLAINED always, KNOWN_LOSSY only under strictLossy. */
    static boolean isError(String classification, boolean strictLossy) {
        return "UNEXPLAINED".equals(classification) || (strictLossy && "KNOWN_LOSSY".equals(classification));
    }
}
