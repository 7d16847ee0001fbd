/*
 * Reads the outcome of one parity check and its report, writes engine-log lines through
 * Central.log, and hands event maps to an optional EventSink, returning a Summary of what it
 * counted. ingest fills the counters from the report, or from the result alone when the report is
 * null, and walks the tables in ingestTables. Only after that does it log the summary line and
 * write the ParityRun event, so both see the final counts. Caps on listed divergences, table
 * lines, text length and event JSON size keep the output bounded. The set of earlier reported
 * divergences is fixed at construction and suppresses repeats, and each ingest builds and returns
 * a new set in the Summary.
 */
package com.elnenia.flow.ingest.parity;

import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.Constants;
import com.elnenia.flow.ingest.util.JsonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns one parity check into engine-log lines and a bounded set of events, and produces
 * the one-line run summary.
 *
 * <ul>
 *   <li>events: one {@code ParityRun} event per run, one {@code ParityFinding} event per
 *       listed new divergence (at most {@link #MAX_LISTED_PER_TABLE} per table and
 *       {@link #MAX_LISTED_PER_CHECK} per run) and one per table that could not be
 *       verified;</li>
 *   <li>the engine log: the summary line, the listed new divergences and up to
 *       {@link #MAX_TABLE_LINES} table lines, the remaining tables in one aggregate
 *       line.</li>
 * </ul>
 *
 * Divergences already reported by an earlier run are neither logged nor sent again.
 * Failures of the event sink are logged and swallowed.
 */
public class ParityReportIngestor {

    /** New divergences of one table listed per run, in the engine log and as events. */
    static final int MAX_LISTED_PER_TABLE = 3;

    /** New divergences of one run listed in the engine log and as events; the rest are counted only. */
    static final int MAX_LISTED_PER_CHECK = 10;

    /** Tables listed as separate engine-log lines per run; the rest are one aggregate line. */
    static final int MAX_TABLE_LINES = 10;

    /** Text on engine-log lines is one line and this long; longer values are elided. */
    static final int MAX_LOG_TEXT = 160;

    /** Column names listed per table line in the engine log. */
    static final int MAX_LOG_COLUMNS = 10;

    /** Upper bound of one finding event's JSON length. */
    static final int MAX_EVENT_JSON = 4000;

    /**
     * Where events end up.
     */
    public interface EventSink {
        /**
         * Any exception thrown here is caught by writeEvent and logged as PAR203, and the event is
         * then not counted in eventsWritten.
         */
        void event(Map<String, Object> event) throws Exception;
    }

    /**
     * What was ingested.
     */
    public static class Summary {
        /** Findings over all tables, as the report counts them. */
        public int totalFindings;
        /** Open divergences over all tables. */
        public int errorFindings;
        /** Tables the check could not verify. */
        public int failedTables;
        /** Tables with open divergences. */
        public int divergentTables;
        /** New divergences listed in the engine log and as events. */
        public int logged;
        /** New divergences not listed because of the per-table/per-run caps. */
        public int notListed;
        /** Events handed to the sink during this ingest (divergences + failures + run). */
        public int eventsWritten;
        /** The report the ingest read; null when it was not readable. */
        public JSONObject report;
        /** The divergences known as reported after this run. */
        public ReportedDivergences reported = ReportedDivergences.NONE;
        /**
         * Taken from the report's findingsTruncated flag, and left false when the report is null.
         */
        public boolean truncated;
        /**
         * The result's verdict, copied unchanged.
         */
        public ParityRunResult.Verdict verdict;
    }

    /** Fields of a {@code ParityFinding} event that may carry long values. */
    private static final String[] CLIPPABLE = {
            "srcValue", "dstValue", "pk", "message", "column", "tabName"
    };

    /**
     * Never null after construction and only read. Repeated ingest calls on one instance all
     * compare against this same earlier set, not against each other's output.
     */
    private final ReportedDivergences previous;

    public ParityReportIngestor() {
        this(ReportedDivergences.NONE);
    }

    /**
     * @param previous the divergences already reported (null for none); its matches are
     *                 not logged again
     */
    public ParityReportIngestor(ReportedDivergences previous) {
        // Mapping null to NONE lets contains and toBuilder be called later without null checks.
        this.previous = previous == null ? ReportedDivergences.NONE : previous;
    }

    /**
     * Ingests the result of one parity check.
     *
     * @param result the run result
     * @param report the parity report document, or null if it could not be read
     * @param sink   where the events go; null writes no events
     */
    public Summary ingest(ParityRunResult result, JSONObject report, EventSink sink) {
        Summary s = new Summary();
        s.verdict = result.verdict;
        s.report = report;

        // With no report, totalFindings, failedTables and divergentTables stay 0 and no findings
        // are listed; verdictText then uses the "report unavailable" form with the result's count.
        if (report == null) {
            // the findings behind the counters cannot be shown; the counters are the
            // result's own, and the previously reported divergences are carried on
            s.reported = previous;
            s.errorFindings = result.errorFindings;
            if (result.errorFindings > 0) {
                Central.log(LogMessage.LOG_TYPE.WARNING, "Warning(PAR213): The report of "
                        + "parity run " + result.runId + " could not be read; its "
                        + result.errorFindings + " divergence(s) are counted but not listed"
                );
            }
        } else {
            s.truncated = report.optBoolean("findingsTruncated", false);
            JSONArray findings = report.optJSONArray("findings");
            // An explicit findingsTotal wins. Otherwise the length of the findings array is used,
            // and 0 when neither is present; for example, five findings and no findingsTotal give
            // 5.
            s.totalFindings = report.optInt("findingsTotal",
                    findings == null ? 0 : findings.length());
            // Fills the per-table counters of s and sets s.reported; it must run before
            // logSummary, whose text includes notListed.
            ingestTables(result, ReportTable.parse(report), s, sink);
        }

        // The summary line comes after all table lines. The ParityRun event is written even when
        // the report was null, and it is counted only if the sink accepted it.
        logSummary(result, s);
        if (writeEvent(sink, summaryEvent(result, s))) {
            s.eventsWritten++;
        }
        return s;
    }

    // ===== per-table ingest =====

    private void ingestTables(ParityRunResult result, Map<String, ReportTable> tables, Summary s,
                              EventSink sink) {
        // Starting from the earlier set keeps the recorded signatures of tables absent from this
        // report; each table present is then updated with what it showed.
        ReportedDivergences.Builder next = previous.toBuilder();
        // One line budget is shared by failure lines and divergence lines over all tables, so a
        // run gets at most MAX_TABLE_LINES table lines in total.
        int tableLines = 0;
        int unlistedFailed = 0;
        int unlistedDivergent = 0;

        for (ReportTable t : tables.values()) {
            // A failed table still goes through the findings loop below, so it can produce both a
            // failure line and divergence lines.
            if (t.failure != null) {
                s.failedTables++;
                // With 12 failed tables, for example, the first 10 get PAR206 lines and the other
                // 2 are counted into the aggregate line at the end.
                if (tableLines < MAX_TABLE_LINES) {
                    tableLines++;
                    Central.log(LogMessage.LOG_TYPE.ERROR, "Error(PAR206): Parity run "
                            + result.runId + ": " + logText(t.table) + " could not be verified"
                            + " - " + logText(t.failure)
                    );
                } else {
                    unlistedFailed++;
                }
                // every failed table also becomes an event, whether or not it got a log line
                if (writeEvent(sink, failureEvent(result.runId, t))) {
                    s.eventsWritten++;
                }
            }

            // Holds every listed signature, including ones reported earlier, so divergences that
            // are still open stay in the next set.
            List<String> seen = new ArrayList<>();
            int fresh = 0;
            int listedNew = 0;
            for (JSONObject f : t.listed) {
                String sig = ReportedDivergences.signature(f);
                seen.add(sig);
                // Matching is per table and signature, so the same signature under another table
                // counts as new.
                if (previous.contains(t.table, sig)) {
                    continue; // already reported by an earlier run
                }
                fresh++;
                // Both caps apply at once. Example: four tables with 4 new findings each list 3,
                // 3, 3 and then 1, since s.logged reaches 10; notListed ends at 1 + 1 + 1 + 3 = 6.
                // fresh counts every new finding, listed or not.
                if (listedNew < MAX_LISTED_PER_TABLE && s.logged < MAX_LISTED_PER_CHECK) {
                    listedNew++;
                    s.logged++;
                    Central.log(LogMessage.LOG_TYPE.ERROR, "Error(PAR200): Parity run "
                            + result.runId + ": " + describe(f)
                    );
                    if (writeEvent(sink, findingEvent(result.runId, f))) {
                        s.eventsWritten++;
                    }
                } else {
                    s.notListed++;
                }
            }

            // record what this table showed; the shown set counts as complete only when
            // every row was read and all of the table's findings are listed
            next.update(t.table, seen, t.everyRow && t.allListed());

            // t.errors is the report's count for the table, not the number of listed findings, so
            // errorFindings sums the full counts.
            if (t.errors > 0) {
                s.divergentTables++;
                s.errorFindings += t.errors;
                // Uses the same budget as the failure lines above, so early failed tables can push
                // divergent tables into the aggregate line.
                if (tableLines < MAX_TABLE_LINES) {
                    tableLines++;
                    Central.log(LogMessage.LOG_TYPE.ERROR, "Error(PAR207): Parity run "
                            + result.runId + ": " + tableText(t, fresh, listedNew)
                    );
                } else {
                    unlistedDivergent++;
                }
            }
        }

        // Example: "3 more table(s) with open divergences and 2 more table(s) that could not be
        // verified - the parity report lists every table". The divergent part always comes first.
        if (unlistedFailed + unlistedDivergent > 0) {
            StringBuilder sb = new StringBuilder().append("Error(PAR207): Parity run ")
                    .append(result.runId).append(": ");
            if (unlistedDivergent > 0) {
                sb.append(unlistedDivergent).append(" more table(s) with open divergences");
            }
            if (unlistedFailed > 0) {
                sb.append(unlistedDivergent > 0 ? " and " : "").append(unlistedFailed)
                        .append(" more table(s) that could not be verified");
            }
            Central.log(LogMessage.LOG_TYPE.ERROR,
                    sb.append(" - the parity report lists every table").toString());
        }

        // s.reported is set only here, or from previous when there is no report.
        s.reported = next.build();
    }

    // ===== engine-log summary =====

    private void logSummary(ParityRunResult result, Summary s) {
        // DIVERGENCE is always an ERROR (PAR210). UNVERIFIABLE is an ERROR (PAR211) when tables
        // failed or the run has an error and was not cancelled. Any other run with an error is a
        // WARNING (PAR214), and the rest are INFO (PAR212).
        String msg = summaryText(result, s);
        if (result.verdict == ParityRunResult.Verdict.DIVERGENCE) {
            Central.log(LogMessage.LOG_TYPE.ERROR, "Error(PAR210): " + msg);
            return;
        }
        // A cancelled UNVERIFIABLE run with no failed tables falls through to the warning or info
        // branch below.
        if (result.verdict == ParityRunResult.Verdict.UNVERIFIABLE && (s.failedTables > 0
                || (result.error != null && !result.cancelled))) {
            Central.log(LogMessage.LOG_TYPE.ERROR, "Error(PAR211): " + msg);
            return;
        }
        // a run with an error that is not reported above is a warning; otherwise info
        if (result.error != null) {
            Central.log(LogMessage.LOG_TYPE.WARNING, "Warning(PAR214): " + msg);
        } else {
            Central.log(LogMessage.LOG_TYPE.INFO, "Info(PAR212): " + msg);
        }
    }

    /**
     * The one-line run summary - engine log and the {@code message} of the {@code ParityRun}
     * event.
     *
     * <p>Shape: {@code Parity check finished - run <id>: <VERDICT>. [<scope>: ]<N> table(s)
     * [(<N> unchanged, not read; <N> unverifiable, <N> still in XL onboarding)], <N> row(s)
     * checked, <N> unchanged since last verified, <N> unverified[, <N> known-lossy
     * difference(s)][, <N> new divergence(s) counted but not listed (at most <M> per
     * check)][, took <duration>]}. Fast mode says "counted" instead of "checked".
     */
    static String summaryText(ParityRunResult r, Summary s) {
        // Example: run 7, CLEAN, a mode other than sample or fast, 4 tables checked, 1 skipped,
        // 1000 rows compared, 200 skipped, 0 unverified, 2500 ms gives "Parity check finished -
        // run 7: CLEAN. 4 table(s) (1 unchanged, not read), 1000 row(s) checked, 200 unchanged
        // since last verified, 0 unverified, took 2.5 s".
        StringBuilder sb = new StringBuilder();
        sb.append("Parity check finished - run ").append(r.runId).append(": ")
                .append(verdictText(r, s)).append(". ");
        // the scope is named before the numbers that follow
        if ("sample".equals(r.mode)) {
            sb.append("A random sample of about ").append(r.sampleRows)
                    .append(" rows per table: ");
        } else if ("fast".equals(r.mode)) {
            sb.append("Row counts only: ");
        }
        sb.append(r.tablesChecked).append(" table(s)");
        // tables not read: unchanged ones apart from unverifiable ones, with the tables
        // still in XL onboarding named among the unverifiable
        boolean skipped = r.tablesSkipped > 0;
        // The parentheses appear only when a count is above 0. Onboarding tables are named only
        // inside the unverifiable part, so they are not shown when tablesUnverifiable is 0.
        if (skipped || r.tablesUnverifiable > 0) {
            sb.append(" (");
            if (skipped) {
                sb.append(r.tablesSkipped).append(" unchanged, not read");
            }
            if (r.tablesUnverifiable > 0) {
                sb.append(skipped ? "; " : "").append(r.tablesUnverifiable)
                        .append(" unverifiable");
                if (r.tablesOnboarding > 0) {
                    sb.append(", ").append(r.tablesOnboarding)
                            .append(" still in XL onboarding");
                }
            }
            sb.append(')');
        }
        sb.append(", ").append(r.rowsCompared)
                .append("fast".equals(r.mode) ? " row(s) counted, " : " row(s) checked, ")
                .append(r.rowsSkipped).append(" unchanged since last verified, ")
                .append(r.rowsUnverified).append(" unverified");
        if (r.knownLossy > 0) {
            sb.append(", ").append(r.knownLossy).append(" known-lossy difference(s)");
        }
        // notListed is 0 when the report was null, because only ingestTables raises it.
        if (s.notListed > 0) {
            sb.append(", ").append(s.notListed)
                    .append(" new divergence(s) counted but not listed (at most ")
                    .append(MAX_LISTED_PER_CHECK).append(" per check)");
        }
        // A negative durationMs leaves out the duration part.
        if (r.durationMs >= 0) {
            sb.append(", took ").append(duration(r.durationMs));
        }
        return sb.toString();
    }

    /**
     * One engine-log line per table: what is open there, by kind, and how much of it was
     * new this run.
     *
     * <p>Shape: {@code <table>: <e> open divergence(s) - <n> <kind>[ in <columns>][, <n>
     * <kind>...] (<f> new in this check[, the first <l> listed][; <u> more not listed])}.
     */
    private static String tableText(ReportTable v, int fresh, int listed) {
        // Example: errors 5, kinds {MISSING_ROW: 2, VALUE_DIFF: 3}, columns [a, b], 4 listed,
        // fresh 3, listed 3 gives "t: 5 open divergence(s) - 2 row(s) missing at the destination,
        // 3 value difference(s) in a, b (3 new in this check; 1 more not listed)". Kinds appear in
        // the map's iteration order.
        StringBuilder sb = new StringBuilder();
        sb.append(logText(v.table)).append(": ").append(v.errors)
                .append(" open divergence(s) - ");
        boolean first = true;
        // the columns attach to the value differences, or to the unapplied changes if
        // there are no value differences
        String withColumns = v.kinds.containsKey("VALUE_DIFF")
                ? "VALUE_DIFF" : "UNAPPLIED_CHANGE";
        for (Map.Entry<String, Integer> k : v.kinds.entrySet()) {
            sb.append(first ? "" : ", ").append(k.getValue()).append(' ')
                    .append(kindText(k.getKey()));
            if (withColumns.equals(k.getKey()) && !v.columns.isEmpty()) {
                sb.append(" in ").append(columnsText(v.columns));
            }
            first = false;
        }
        sb.append(" (").append(fresh).append(" new in this check");
        // listed falls below fresh only when the per-table or per-run cap stopped the listing.
        if (listed < fresh) {
            sb.append(", the first ").append(listed).append(" listed");
        }
        // Counts findings the report itself did not list, which is separate from the caps above;
        // e.g. 5 errors with 4 listed leaves 1.
        int unlisted = v.errors - v.listed.size();
        if (unlisted > 0) {
            sb.append("; ").append(unlisted).append(" more not listed");
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Spoken form of one kind for the engine log: missing rows and a changed value are
     * different problems at the same table, and the operator sees both classes from the
     * line alone.
     */
    private static String kindText(String kind) {
        switch (kind) {
            case "MISSING_ROW":      return "row(s) missing at the destination";
            case "EXTRA_ROW":        return "extra row(s) at the destination";
            case "VALUE_DIFF":       return "value difference(s)";
            case "UNAPPLIED_CHANGE": return "source change(s) not applied";
            case "ROW_COUNT":        return "row count difference(s)";
            case "SCHEMA":           return "schema difference(s)";
            case "CDC_LAG":          return "freshness budget breach(es)";
            // Locale.ROOT keeps the lower-casing independent of the default locale. An unknown
            // kind such as "FOO" becomes "foo finding(s)".
            default:                 return kind.toLowerCase(Locale.ROOT) + " finding(s)";
        }
    }

    /**
     * The verdict word for the summary line: DIVERGENCE, CANCELLED, FAILED (an error and no
     * table counted as unverifiable), INCOMPLETE or CLEAN.
     */
    private static String verdictText(ParityRunResult r, Summary s) {
        // DIVERGENCE is checked before cancellation, so a cancelled run with divergences still
        // reads DIVERGENCE.
        if (r.verdict == ParityRunResult.Verdict.DIVERGENCE) {
            if (s.report == null) {
                return "DIVERGENCE - " + r.errorFindings + " divergence(s) (report unavailable)";
            }
            return "DIVERGENCE - " + s.errorFindings + " divergence(s) in " + s.divergentTables
                    + " table(s)";
        }
        if (r.cancelled) {
            return "CANCELLED" + (r.error == null ? "" : " - " + logText(r.error));
        }
        if (r.verdict == ParityRunResult.Verdict.UNVERIFIABLE) {
            // the result's counter and the ingested table failures may differ; the larger
            // one is reported
            int tables = Math.max(r.tablesUnverifiable, s.failedTables);
            // FAILED appears only when there is an error and no table counted. Otherwise it is
            // INCOMPLETE, with the error in parentheses when there is one.
            return r.error != null && tables == 0
                    ? "FAILED - " + logText(r.error)
                    : "INCOMPLETE - " + tables + " table(s) could not be verified"
                    + (r.error == null ? "" : " (" + logText(r.error) + ")");
        }
        // Any verdict not handled above reads CLEAN.
        return "CLEAN";
    }

    /** Human duration: below 10 s with one decimal, below 120 s in whole seconds, above in minutes and seconds. */
    static String duration(long ms) {
        // Examples: 2500 gives "2.5 s". 9999 gives "10.0 s" because the format rounds. 59600
        // rounds to 60 and gives "60 s", and 125400 rounds to 125 and gives "2 min 5 s".
        if (ms < 10_000) {
            return String.format(Locale.ROOT, "%.1f s", ms / 1000.0);
        }
        long sec = Math.round(ms / 1000.0);
        return sec < 120 ? sec + " s" : (sec / 60) + " min " + (sec % 60) + " s";
    }

    // ===== event construction =====

    /** Fields every event shares: type, generation time, source type, run id. */
    private static Map<String, Object> baseEvent(String type, long runId) {
        // A LinkedHashMap keeps the fields in insertion order, with these four first.
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        m.put("type", type);
        // The time the event was built, not a time of the run.
        m.put("generated", Constants.getISODateString(System.currentTimeMillis()));
        m.put("sourceType", "PARITY");
        m.put("runId", runId);
        return m;
    }

    private static Map<String, Object> findingEvent(long runId, JSONObject f) {
        Map<String, Object> m = baseEvent("ParityFinding", runId);
        m.put("tabName", f.optString("table", ""));
        // A divergence is always written with success false.
        m.put("success", false);
        m.put("parityKind", f.optString("kind", ""));
        m.put("parityClass", f.optString("class", ""));
        // Optional fields are copied only when present. src and dst are renamed srcValue and
        // dstValue, which are names listed in CLIPPABLE so that fit can shorten them.
        if (f.has("column")) {
            m.put("column", f.optString("column"));
        }
        if (f.has("pk")) {
            m.put("pk", f.optString("pk"));
        }
        if (f.has("src")) {
            m.put("srcValue", f.optString("src"));
        }
        if (f.has("dst")) {
            m.put("dstValue", f.optString("dst"));
        }
        m.put("message", describe(f));
        return fit(m);
    }

    private static Map<String, Object> failureEvent(long runId, ReportTable v) {
        Map<String, Object> m = baseEvent("ParityFinding", runId);
        m.put("tabName", v.table);
        // Unlike a divergence, an unverifiable table is written with success true and class INFO.
        m.put("success", true);
        m.put("parityKind", "UNVERIFIABLE");
        m.put("parityClass", "INFO");
        m.put("message", "INFO/UNVERIFIABLE " + v.table + " (" + v.failure + ")");
        return fit(m);
    }

    /**
     * Clips the long string fields, halving the allowed length each round, until the
     * event's JSON fits under {@link #MAX_EVENT_JSON} or the length reaches its floor.
     */
    static Map<String, Object> fit(Map<String, Object> m) {
        // Each round clips from the unclipped values, not the previous round's output, so the "(N
        // chars)" suffix always gives the original length and is never nested.
        Map<String, Object> original = new LinkedHashMap<>(m);
        // Limits of 1024, 512, 256, 128, 64, 32 and 16 give at most seven rounds. If the JSON is
        // still too long at 16, the map is returned as it is. jsonLength returns 0 when
        // serialization yields null, so such a map is never clipped.
        for (int max = 1024; max >= 16 && jsonLength(m) > MAX_EVENT_JSON; max /= 2) {
            for (String k : CLIPPABLE) {
                Object v = original.get(k);
                // Values that are not strings, and absent keys, are left untouched.
                if (v instanceof String) {
                    m.put(k, clip((String) v, max));
                }
            }
        }
        return m;
    }

    private static int jsonLength(Map<String, Object> m) {
        String json = JsonUtils.getJsonFromObject(m);
        return json == null ? 0 : json.length();
    }

    /** Elides over-long text and appends the original length - the truncation is visible. */
    static String clip(String s, int max) {
        // The result can be longer than max because of the suffix, e.g. clip("abcdef", 4) gives
        // "abcd...(6 chars)". Every caller passes a max of at least 16, so charAt(max - 1) is in
        // range.
        if (s == null || s.length() <= max) {
            return s;
        }
        // don't split a surrogate pair
        int end = Character.isHighSurrogate(s.charAt(max - 1)) ? max - 1 : max;
        return s.substring(0, end) + "...(" + s.length() + " chars)";
    }

    /**
     * The {@code ParityRun} event: the verdict and counters of the run plus the summary
     * line.
     */
    private Map<String, Object> summaryEvent(ParityRunResult result, Summary s) {
        // This event does not go through fit; only error and message are clipped, to 1024 and 2048
        // chars.
        Map<String, Object> m = baseEvent("ParityRun", result.runId);
        m.put("verdict", result.verdict.name());
        // success is true only for a CLEAN verdict.
        m.put("success", result.verdict == ParityRunResult.Verdict.CLEAN);
        // errorFindings, totalFindings, failedTables and findingsTruncated come from the ingest;
        // the other counters are the result's own.
        m.put("errorFindings", s.errorFindings);
        m.put("totalFindings", s.totalFindings);
        m.put("tablesChecked", result.tablesChecked);
        m.put("rowsCompared", result.rowsCompared);
        m.put("tablesSkipped", result.tablesSkipped);
        m.put("rowsSkipped", result.rowsSkipped);
        m.put("tablesUnverifiable", result.tablesUnverifiable);
        m.put("tablesOnboarding", result.tablesOnboarding);
        m.put("rowsUnverified", result.rowsUnverified);
        m.put("knownLossy", result.knownLossy);
        m.put("failedTables", s.failedTables);
        m.put("findingsTruncated", s.truncated);
        m.put("durationMs", result.durationMs);
        m.put("cancelled", result.cancelled);
        m.put("mode", result.mode);
        // the sample size is written only when there is one
        if (result.sampleRows > 0) {
            m.put("sampleRows", result.sampleRows);
        }
        if (result.error != null) {
            m.put("error", clip(result.error, 1024));
        }
        m.put("message", clip(summaryText(result, s), 2048));
        return m;
    }

    private boolean writeEvent(EventSink sink, Map<String, Object> event) {
        // A null sink writes nothing and logs nothing, and every event counter stays 0.
        if (sink == null) {
            return false;
        }
        try {
            sink.event(event);
            return true;
        } catch (Exception ex) {
            Central.log(LogMessage.LOG_TYPE.ERROR, "Error(PAR203): Could not persist parity event - "
                    + ex
            );
            return false;
        }
    }

    /**
     * One-line description of a finding for engine-log lines and event messages:
     * {@code <class>/<kind> <table>[.<column>][ [pk=<pk>]][ (<detail>)]} - every part only
     * when the finding carries it.
     */
    static String describe(JSONObject f) {
        StringBuilder sb = new StringBuilder();
        // Example: class ERROR, kind VALUE_DIFF, table t, column c, pk 1 gives "ERROR/VALUE_DIFF
        // t.c [pk=1]". A missing class or kind shows "?". Because the text also becomes an event
        // message, its values are cut to MAX_LOG_TEXT.
        sb.append(f.optString("class", "?")).append('/').append(f.optString("kind", "?"))
                .append(' ').append(logText(f.optString("table", "")));
        if (f.has("column")) {
            sb.append('.').append(logText(f.optString("column")));
        }
        if (f.has("pk")) {
            sb.append(" [pk=").append(logText(f.optString("pk"))).append(']');
        }
        if (f.has("detail")) {
            sb.append(" (").append(logText(f.optString("detail"))).append(')');
        }
        return sb.toString();
    }

    /**
     * Makes report content safe for one engine-log line: elided to {@link #MAX_LOG_TEXT},
     * line breaks and tabs folded into spaces (a value must not be able to forge a second
     * log line) and other control characters replaced by '?'.
     */
    static String logText(String s) {
        // null passes through, so callers may append "null".
        if (s == null) {
            return null;
        }
        // Clipping runs before the character replacement, so the result may be MAX_LOG_TEXT plus
        // the length suffix.
        String cut = clip(s, MAX_LOG_TEXT);
        StringBuilder sb = new StringBuilder(cut.length());
        for (int i = 0; i < cut.length(); i++) {
            char c = cut.charAt(i);
            sb.append(c == '\n' || c == '\r' || c == '\t'
                    ? ' ' : (Character.isISOControl(c) ? '?' : c));
        }
        return sb.toString();
    }

    private static String columnsText(Collection<String> columns) {
        List<String> names = new ArrayList<>();
        for (String c : columns) {
            // The check comes before adding a name. Exactly 10 columns are all listed with no
            // suffix, while 12 give the first 10 followed by ", ... (12 columns)".
            if (names.size() == MAX_LOG_COLUMNS) {
                return String.join(", ", names) + ", ... (" + columns.size() + " columns)";
            }
            names.add(logText(c));
        }
        return String.join(", ", names);
    }
}
