/*
 * Counts the outcome of each target in a bulk apply and renders the counts as a nested map for the
 * response. Callers invoke one record method per target outcome. Each record method bumps a
 * counter and, while its list is under the cap, appends an insertion-ordered item map. Counters
 * include every call, so a rendered count can exceed the number of items shown. toMap only reads
 * state and copies each list, so it can be called at any point and called again later.
 */
package com.elnenia.flow.ingest.webapp.bulk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Accumulates the per-table outcomes of a bulk apply and renders the
 * {@code applyToTables} response. Failures are kept with their reason.
 */
public final class BulkApplyResult {

    /** Cap on each persisted warning list. */
    public static final int LIST_CAP = 50;

    /** Cap on the persisted failure list. */
    public static final int FAILURE_LIST_CAP = 5000;

    /** Maximum length of a persisted failure reason. */
    public static final int REASON_MAX_CHARS = 200;

    /**
     * Boxed so that null means never set, in which case toMap omits the key; totalSelected works
     * the same way.
     */
    private Integer total;
    private int succeeded;
    private int skipped;
    private int failed;
    private Integer totalSelected;
    /** Targets never attempted because the run stopped on consecutive failures. */
    private int notAttempted;
    /**
     * Holds at most FAILURE_LIST_CAP entries, while failed counts every recorded failure.
     */
    private final List<Map<String, Object>> failures = new ArrayList<>();
    private final List<Map<String, Object>> unsupportedItems = new ArrayList<>();
    private final List<Map<String, Object>> missingPkItems = new ArrayList<>();
    /**
     * Counts every unsupported column even after unsupportedItems reaches LIST_CAP; after 60 calls
     * the count is 60 and items holds the first 50.
     */
    private int unsupportedCount;
    private int missingPkCount;

    public void setTotal(int total) { this.total = total; }

    public void setTotalSelected(int totalSelected) { this.totalSelected = totalSelected; }

    public void setNotAttempted(int notAttempted) { this.notAttempted = notAttempted; }

    public void recordSuccess() { succeeded++; }

    public void recordSkipped() { skipped++; }

    public void recordFailure(String db, String schema, String table, String code, String reason) {
        failed++;
        // The count keeps the real total while the persisted list stays bounded.
        if (failures.size() < FAILURE_LIST_CAP) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("db", db);
            item.put("schema", schema);
            item.put("table", table);
            item.put("code", code);
            // A 250-character reason keeps only its first 200 characters, and a null reason stays
            // null.
            item.put("reason", truncateReason(reason));
            failures.add(item);
        }
    }

    public void recordUnsupportedColumn(String db, String schema, String table,
                                        String column, String sourceType) {
        unsupportedCount++;
        if (unsupportedItems.size() < LIST_CAP) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("db", db);
            item.put("schema", schema);
            item.put("table", table);
            item.put("column", column);
            item.put("sourceType", sourceType);
            unsupportedItems.add(item);
        }
    }

    public void recordMissingPk(String db, String schema, String table) {
        missingPkCount++;
        if (missingPkItems.size() < LIST_CAP) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("db", db);
            item.put("schema", schema);
            item.put("table", table);
            missingPkItems.add(item);
        }
    }

    /** Renders the response; optional fields are emitted only when meaningful. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (total != null) map.put("total", total);
        map.put("succeeded", succeeded);
        map.put("skipped", skipped);
        map.put("failed", failed);
        // A positive notAttempted also marks the run as aborted; at zero neither key appears.
        if (notAttempted > 0) {
            map.put("notAttempted", notAttempted);
            map.put("aborted", Boolean.TRUE);
        }
        if (totalSelected != null) map.put("totalSelected", totalSelected);
        // The copy keeps later record calls from changing a list that was already rendered, though
        // the item maps inside it are shared.
        map.put("failures", new ArrayList<>(failures));

        Map<String, Object> warnings = new LinkedHashMap<>();
        warnings.put("unsupportedColumns", cappedList(unsupportedCount, unsupportedItems));
        warnings.put("missingPrimaryKey", cappedList(missingPkCount, missingPkItems));
        map.put("warnings", warnings);
        return map;
    }

    /**
     * Pairs the full count with the capped items, so a reader can see how many warnings were left
     * out.
     */
    private static Map<String, Object> cappedList(int count, List<Map<String, Object>> items) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("count", count);
        map.put("items", new ArrayList<>(items));
        return map;
    }

    private static String truncateReason(String reason) {
        if (reason != null && reason.length() > REASON_MAX_CHARS) {
            return reason.substring(0, REASON_MAX_CHARS);
        }
        return reason;
    }
}
