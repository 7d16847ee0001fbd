/*
 * Builds a flat snapshot of one parity run: run times, verdict and counters from ParityRunResult,
 * plus one Table per entry that ReportTable.parse finds in the report. The start time comes from
 * the report's ISO startedAt when it parses, and otherwise from the result or from the duration
 * and the collection time. Each Table sorts its kind counts into four buckets and gets its own
 * verdict from its errors, verifiability and failure.
 */
package com.elnenia.flow.ingest.parity;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The snapshot of a parity run: one run record plus one record per table in the report,
 * built from the run's result and its report document.
 */
public class ParityRunRecord {

    /**
     * Filled only by table(), one per parsed report table.
     */
    public static class Table {
        public String table;
        public String verdict;
        public long rowsCompared;
        public long rowsSkipped;
        public long rowsUnverified;
        public long tableRows;
        public int divergences;
        public int missingRows;
        public int extraRows;
        public int valueDiffs;
        public int otherDiffs;
        public String columns;
        public String message;
        /** How this table was read, as a label (see {@link #planLabel}). */
        public String plan;
    }

    public long runId;
    public long startedAt;
    public long finishedAt;
    public long durationMs;
    public String verdict;
    public int tablesChecked;
    public int tablesDivergent;
    public int tablesUnverifiable;
    public int tablesOnboarding;
    public int tablesSkipped;
    public long rowsCompared;
    public long rowsSkipped;
    public long rowsUnverified;
    public long totalRows;
    public int divergences;
    public int knownLossy;
    public String error;
    /**
     * Filled by of() in the order that ReportTable.parse returns the tables.
     */
    public final List<Table> tables = new ArrayList<>();

    /**
     * Builds the snapshot.
     *
     * @param report      the report document, or null
     * @param collectedAt the writer's idea of "now", used when neither the report nor the
     *                    result gives the run's times
     */
    public static ParityRunRecord of(ParityRunResult result, JSONObject report, long collectedAt) {
        ParityRunRecord r = new ParityRunRecord();
        r.runId = result.runId;
        r.durationMs = result.durationMs;
        // Example: no usable startedAt, result.startedAt 0, durationMs 3000, collectedAt 10000
        // gives started 7000 and, with no finishedAt, finishedAt 7000 + 3000 = 10000.
        long started = report == null ? -1
                : instant(report.optString("startedAt", null));
        if (started < 0) {
            // fall back to the result's own start, then to the duration before the
            // collection time, then to the collection time itself
            started = result.startedAt > 0 ? result.startedAt
                    : result.durationMs >= 0 ? collectedAt - result.durationMs : collectedAt;
        }
        r.startedAt = started;
        // The end time falls back on its own, and becomes collectedAt when neither finishedAt nor
        // a non-negative duration is known.
        r.finishedAt = result.finishedAt > 0 ? result.finishedAt
                : result.durationMs >= 0 ? started + result.durationMs : collectedAt;
        // A cancelled run is recorded as CANCELLED unless it found divergences, the same
        // precedence that verdictText uses.
        r.verdict = result.cancelled && result.verdict != ParityRunResult.Verdict.DIVERGENCE
                ? "CANCELLED" : result.verdict.name();
        r.tablesChecked = result.tablesChecked;
        r.tablesUnverifiable = result.tablesUnverifiable;
        r.tablesOnboarding = result.tablesOnboarding;
        r.tablesSkipped = result.tablesSkipped;
        r.rowsCompared = result.rowsCompared;
        r.rowsSkipped = result.rowsSkipped;
        r.rowsUnverified = result.rowsUnverified;
        r.totalRows = result.totalRows;
        // Taken from the result's count, while tablesDivergent is counted from the report's
        // tables, so the two can come from different sources.
        r.divergences = result.errorFindings;
        r.knownLossy = result.knownLossy;
        r.error = result.error;
        for (ReportTable t : ReportTable.parse(report).values()) {
            r.tables.add(table(t));
            if (t.errors > 0) {
                r.tablesDivergent++;
            }
        }
        return r;
    }

    private static Table table(ReportTable t) {
        Table e = new Table();
        e.table = t.table;
        e.rowsCompared = t.rowsCompared;
        e.rowsSkipped = t.rowsSkipped;
        e.rowsUnverified = t.rowsUnverified;
        e.tableRows = t.tableRows;
        // onboarding, skip, sample and count override the report's plan name
        e.plan = planLabel(t.onboardState != null ? "onboarding"
                : t.skipped ? "skip"
                : t.sampled ? "sample"
                : t.counted ? "count" : t.plan);
        // A table error is preferred over a failure, and the onboarding text below replaces both.
        e.message = t.error != null ? t.error : t.failure;
        if (t.onboardState != null) {
            e.message = "XL onboarding is not finished (onboard_state="
                    + t.onboardState + "): not compared until it is active";
        }
        e.divergences = t.errors;
        // Kinds other than the three named ones, such as ROW_COUNT or SCHEMA, are added to
        // otherDiffs.
        for (Map.Entry<String, Integer> k : t.kinds.entrySet()) {
            switch (k.getKey()) {
                case "MISSING_ROW":
                    e.missingRows += k.getValue();
                    break;
                case "EXTRA_ROW":
                    e.extraRows += k.getValue();
                    break;
                case "VALUE_DIFF":
                    e.valueDiffs += k.getValue();
                    break;
                default:
                    e.otherDiffs += k.getValue();
                    break;
            }
        }
        // null rather than an empty string when there are no columns.
        e.columns = t.columns.isEmpty() ? null : String.join(", ", t.columns);
        // divergences win; else verifiable and not failed is clean, else unverifiable
        if (t.errors > 0) {
            e.verdict = "DIVERGENCE";
        } else if (t.verifiable && t.failure == null) {
            e.verdict = "CLEAN";
        } else {
            e.verdict = "UNVERIFIABLE";
        }
        return e;
    }

    /**
     * Returns -1 for null, empty or unparsable text, which makes of() use its fallbacks.
     */
    private static long instant(String iso) {
        if (iso == null || iso.isEmpty()) {
            return -1;
        }
        try {
            return Instant.parse(iso).toEpochMilli();
        } catch (DateTimeParseException ex) {
            return -1;
        }
    }

    /** The report's internal plan name in the operator's words. */
    static String planLabel(String plan) {
        // Any name not listed here, including an unknown one, reads "All rows".
        switch (plan) {
            case "count":        return "Row count";
            case "sample":       return "Random sample";
            case "skip":         return "Not read (unchanged)";
            case "onboarding":   return "Not read (XL onboarding)";
            case "changed-rows": return "Changed rows";
            default:             return "All rows";
        }
    }

}
