/*
 * Holds the outcome of one parity run and converts it to and from a JSONObject. The constructor
 * sets the final core fields once; a caller fills the mutable summary fields afterwards. The
 * verdict is always derived from the exit code through verdictFor, so the two always agree, and
 * fromJson rebuilds it the same way rather than reading the stored "verdict" string. toJson writes
 * optional fields only when they are set, and fromJson restores the same defaults for absent keys,
 * so those values survive a round trip.
 */
package com.elnenia.flow.ingest.parity;

import org.json.JSONObject;

/**
 * The result of one parity run: run id, exit code, counts and report path, convertible to and
 * from JSON.
 */
public class ParityRunResult {

    /**
     * Never set directly: each value comes from an exit code through verdictFor.
     */
    public enum Verdict {
        CLEAN, DIVERGENCE, UNVERIFIABLE
    }

    /** The run found no errors. */
    public static final int EXIT_CLEAN = 0;
    /** The run found divergence. */
    public static final int EXIT_DIVERGENCE = 1;
    /** The run could not verify; any exit code other than clean or divergence maps here. */
    public static final int EXIT_UNVERIFIABLE = 2;

    // Mode labels of a run.
    public static final String MODE_FULL = "full";
    public static final String MODE_SAMPLE = "sample";
    public static final String MODE_FAST = "fast";

    public final long runId;
    public final int exitCode;
    /**
     * Always verdictFor(exitCode), computed in the constructor, so it cannot disagree with
     * exitCode.
     */
    public final Verdict verdict;
    public final int errorFindings;
    public final int tablesChecked;
    public final long rowsCompared;
    public final boolean cancelled;
    public final String reportPath;

    // Summary counts, carried in the JSON form.
    public int tablesSkipped;
    public long rowsSkipped;
    public int tablesUnverifiable;
    public int tablesOnboarding;
    public long rowsUnverified;
    public int knownLossy;
    public long totalRows;
    /**
     * -1 marks an unknown duration; toJson always writes it, and fromJson restores -1 when the key
     * is absent.
     */
    public long durationMs = -1L;
    /** The error message, or null. */
    public String error;
    /** The run plan: {@link #MODE_FULL}, {@link #MODE_FAST} or {@link #MODE_SAMPLE}. */
    public String mode = MODE_FULL;

    /** The row budget, for {@link #MODE_SAMPLE} runs. */
    public long sampleRows;
    /**
     * startedAt and finishedAt are written to JSON only when positive, so 0 means unset and reads
     * back as 0.
     */
    public long startedAt;
    public long finishedAt;
    /** Whether known-lossy findings counted as errors. */
    public boolean strictLossy;
    /** The endpoint the run checked, or null. */
    public String endpoint;

    public ParityRunResult(long runId, int exitCode, int errorFindings, int tablesChecked, long rowsCompared, boolean cancelled,
            String reportPath) {
        this.runId = runId;
        this.exitCode = exitCode;
        this.verdict = verdictFor(exitCode);
        this.errorFindings = errorFindings;
        this.tablesChecked = tablesChecked;
        this.rowsCompared = rowsCompared;
        this.cancelled = cancelled;
        this.reportPath = reportPath;
    }

    /**
     * Maps 0 to CLEAN and 1 to DIVERGENCE; every other code, negative ones included, becomes
     * UNVERIFIABLE, e.g. exit code 3 or -1 gives UNVERIFIABLE.
     */
    public static Verdict verdictFor(int exitCode) {
        switch (exitCode) {
            case EXIT_CLEAN:
                return Verdict.CLEAN;
            case EXIT_DIVERGENCE:
                return Verdict.DIVERGENCE;
            default:
                return Verdict.UNVERIFIABLE;
        }
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("runId", runId);
        o.put("exitCode", exitCode);
        // Written as the enum name for readers of the JSON; fromJson ignores this key and
        // recomputes the verdict from exitCode.
        o.put("verdict", verdict.name());
        o.put("errorFindings", errorFindings);
        o.put("tablesChecked", tablesChecked);
        o.put("rowsCompared", rowsCompared);
        o.put("cancelled", cancelled);
        o.put("tablesSkipped", tablesSkipped);
        o.put("rowsSkipped", rowsSkipped);
        o.put("tablesUnverifiable", tablesUnverifiable);
        o.put("tablesOnboarding", tablesOnboarding);
        o.put("rowsUnverified", rowsUnverified);
        o.put("knownLossy", knownLossy);
        o.put("totalRows", totalRows);
        o.put("durationMs", durationMs);
        o.put("mode", mode);
        // From here optional values are omitted when zero, null or false, and fromJson's defaults
        // of 0, null and false reproduce them on reading.
        if (sampleRows > 0) {
            o.put("sampleRows", sampleRows);
        }
        if (reportPath != null) {
            o.put("reportPath", reportPath);
        }
        if (error != null) {
            o.put("error", error);
        }
        if (startedAt > 0) {
            o.put("startedAt", startedAt);
        }
        if (finishedAt > 0) {
            o.put("finishedAt", finishedAt);
        }
        if (strictLossy) {
            o.put("strictLossy", true);
        }
        if (endpoint != null) {
            o.put("endpoint", endpoint);
        }
        return o;
    }

    /**
     * Reconstructs a result from its JSON, the inverse of {@link #toJson}. Missing fields take
     * their defaults.
     */
    public static ParityRunResult fromJson(JSONObject o) {
        // A missing exitCode defaults to EXIT_UNVERIFIABLE, so a record without one reads back
        // with verdict UNVERIFIABLE.
        ParityRunResult r = new ParityRunResult(
                o.optLong("runId", 0), o.optInt("exitCode", EXIT_UNVERIFIABLE), o.optInt("errorFindings", 0),
                o.optInt("tablesChecked", 0), o.optLong("rowsCompared", 0), o.optBoolean("cancelled", false),
                o.has("reportPath") ? o.getString("reportPath") : null);
        r.tablesSkipped = o.optInt("tablesSkipped", 0);
        r.rowsSkipped = o.optLong("rowsSkipped", 0);
        r.tablesUnverifiable = o.optInt("tablesUnverifiable", 0);
        r.tablesOnboarding = o.optInt("tablesOnboarding", 0);
        r.rowsUnverified = o.optLong("rowsUnverified", 0);
        r.knownLossy = o.optInt("knownLossy", 0);
        r.totalRows = o.optLong("totalRows", 0);
        r.durationMs = o.optLong("durationMs", -1);
        // A null default yields null for an absent key, which matches toJson omitting a null error
        // or endpoint.
        r.error = o.optString("error", null);
        r.mode = o.optString("mode", MODE_FULL);
        r.sampleRows = o.optLong("sampleRows", 0);
        r.startedAt = o.optLong("startedAt", 0);
        r.finishedAt = o.optLong("finishedAt", 0);
        r.strictLossy = o.optBoolean("strictLossy", false);
        r.endpoint = o.optString("endpoint", null);
        return r;
    }
}
