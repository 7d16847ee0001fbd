package com.elnenia.flow.ingest.webapp.bulk;

import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.driver.extractor.DbExtractor;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.onboard.XlOnboardService;
import com.elnenia.flow.ingest.onboard.XlOnboardState;
import com.elnenia.flow.ingest.util.TabUtils;
import com.elnenia.flow.ingest.webapp.TableConfigApplier;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Applies table settings to many resolved targets at once.
 *
 * Each target goes through {@link TableConfigApplier}; a target the source
 * rejects is recorded as a failure and never aborts the run. The config is
 * saved once at the end, and only if something changed. Pending XL onboarding
 * is cancelled after the save for targets that need it.
 *
 * Targets are grouped by source schema so each window of schemas has its
 * column metadata and primary keys prefetched once. One source connection
 * serves the whole run, opened lazily and closed at the end.
 */
public final class BulkApplyService {

    private BulkApplyService() {}

    /**
     * Consecutive per-table failures before the run stops. A target whose
     * source answered resets the streak.
     */
    static final int MAX_CONSECUTIVE_FAILURES = 10;

    /** Default source request timeout in minutes when the option is unset. */
    static final int DEFAULT_TIMEOUT_MINS = 10;

    /**
     * Soft cap on the number of targets per metadata-prefetch window. A window
     * ends at a schema boundary; a single larger schema gets its own window.
     */
    static int MAX_PREFETCH_WINDOW = 5000;

    static final String SOURCE_UNREACHABLE_MESSAGE =
            "Could not connect to the source; nothing was applied: ";

    /** Per-target application outcome used to decide saveConfig + cancelPending. */
    private static final class ApplyOutcome {
        static final ApplyOutcome SKIPPED = new ApplyOutcome(false, false, false, false);
        final boolean mutated;
        final boolean needsCancelPending;
        final boolean failed;
        final boolean sourceAnswered;

        ApplyOutcome(boolean mutated, boolean needsCancelPending,
                     boolean failed, boolean sourceAnswered) {
            this.mutated = mutated;
            this.needsCancelPending = needsCancelPending;
            this.failed = failed;
            this.sourceAnswered = sourceAnswered;
        }
    }

    /**
     * Apply the resolved selection to the in-memory config, saving at most once
     * at the end. Source reads share one connection, opened lazily and closed
     * at the end of the run.
     *
     * @throws BulkSelectException 503 when the source is unreachable, 500 when
     *     XL onboarding cleanup failed after the save.
     */
    public static BulkApplyResult apply(ConfigTabList ct, DbExtractor extractor,
                                        Map<String, Object> body) throws Exception {
        return apply(ct, extractor, body, new XlOnboardService());
    }

    static BulkApplyResult apply(ConfigTabList ct, DbExtractor extractor,
                                 Map<String, Object> body,
                                 XlOnboardService xlOnboardService) throws Exception {
        BulkApplyResult result = new BulkApplyResult();
        ConfigManager cm = Central.getConfigManager();

        // One source connection for the whole run, opened on first use.
        BulkSourceConn src = new BulkSourceConn(() -> {
            try {
                Object opened = extractor.createDbConn();
                applyRequestTimeout(opened);
                return opened;
            } catch (Exception ex) {
                Central.log(LogMessage.LOG_TYPE.ERROR,
                        "Error: bulk apply could not reach the source: " + ex);
                throw new BulkSelectException(503,
                        SOURCE_UNREACHABLE_MESSAGE + messageOf(ex));
            }
        });
        List<String[]> pendingCancels = new ArrayList<>();
        boolean mutatedAny = false;
        try {
            List<BulkSelectResolvedTable> tables =
                    groupBySchema(BulkSelectTargetResolver.resolve(body, extractor, src, ct));
            result.setTotal(tables.size());

            // Open the source connection up front only when a target actually
            // needs the source (an all-deselect run never touches it).
            for (BulkSelectResolvedTable resolved : tables) {
                if (needsSource(ct, resolved)) {
                    src.get();
                    break;
                }
            }

            // Each bounded window of same-schema targets shares one
            // column-metadata map and one pkey map; only targets that need the
            // source participate.
            Map<String, TableConfigApplier.PrefetchedTableMetadata> prefetched = Map.of();
            int prefetchedUntil = -1;
            int consecutiveFailures = 0;
            // Only scopes the prefetch answered reset the failure streak.
            Set<String> answeredScopes = Set.of();
            String walkedScope = null;
            for (int i = 0; i < tables.size(); i++) {
                BulkSelectResolvedTable resolved = tables.get(i);
                if (i >= prefetchedUntil) {
                    int until = prefetchWindowEnd(tables, i);
                    prefetched = prefetchSchema(ct, extractor, src, tables, i, until);
                    prefetchedUntil = until;
                    answeredScopes = answeredScopes(tables, i, until, prefetched);
                }
                // Reset the streak once per scope, when its prefetch answered.
                String scope = scopeOf(resolved);
                if (!scope.equals(walkedScope)) {
                    walkedScope = scope;
                    if (answeredScopes.contains(scope)) consecutiveFailures = 0;
                }
                try {
                    ApplyOutcome outcome = applyOne(ct, extractor, src, resolved,
                            prefetched.get(prefetchKey(resolved)), result);
                    mutatedAny |= outcome.mutated;
                    if (outcome.needsCancelPending) {
                        addPendingCancel(pendingCancels, resolved.db, resolved.schema, resolved.table);
                    }
                    // Failed targets extend the streak; a target whose source
                    // answered resets it.
                    if (outcome.failed) {
                        consecutiveFailures++;
                    } else if (outcome.sourceAnswered) {
                        consecutiveFailures = 0;
                    }
                } catch (Exception ex) {
                    mutatedAny = true;
                    consecutiveFailures++;
                    Central.log(LogMessage.LOG_TYPE.WARNING,
                            "Warning: bulk apply failed for " + resolved.key() + ": " + ex);
                    result.recordFailure(resolved.db, resolved.schema, resolved.table, null, messageOf(ex));
                }
                if (consecutiveFailures >= MAX_CONSECUTIVE_FAILURES) {
                    Central.log(LogMessage.LOG_TYPE.ERROR,
                            "Error: bulk apply stopping after " + consecutiveFailures
                            + " consecutive table failures; " + (tables.size() - i - 1)
                            + " target(s) not attempted");
                    result.setNotAttempted(tables.size() - i - 1);
                    break;
                }
            }

            // One aggregate save, only when something changed.
            if (mutatedAny) cm.saveConfig();

            // Best-effort onboarding cleanup after the save; failed cancels
            // remain in pendingCancels.
            flushCancels(xlOnboardService, pendingCancels);

            result.setTotalSelected(ct.getTableNameList().size());
            if (!pendingCancels.isEmpty()) {
                throw new BulkSelectException(500,
                        "Table settings were saved, but XL onboarding cleanup failed for "
                        + pendingCancels.size() + " table(s); see the log");
            }
            return result;
        } finally {
            Object conn = src.opened();
            if (conn != null) {
                try {
                    extractor.closeDbConn(conn);
                } catch (Exception ex) {
                    Central.log(LogMessage.LOG_TYPE.WARNING,
                            "Warning: failed to close source connection after bulk apply: " + ex);
                }
            }
        }
    }

    /**
     * Apply one resolved target and record its outcome. Deselects are applied
     * without a source connection.
     */
    private static ApplyOutcome applyOne(ConfigTabList ct, DbExtractor extractor,
                                         BulkSourceConn src, BulkSelectResolvedTable resolved,
                                         TableConfigApplier.PrefetchedTableMetadata prefetched,
                                         BulkApplyResult result) throws Exception {
        if (isNoOp(ct, resolved)) {
            result.recordSkipped();
            return ApplyOutcome.SKIPPED;
        }
        boolean deselect = TableConfigApplier.isDeselect(resolved.settings);
        Object conn = deselect ? null : src.get();

        TableConfigApplier.TableConfigApplyResult applied =
                TableConfigApplier.applyTableConfig(ct, extractor, conn,
                        resolved.db, resolved.schema, resolved.table,
                        resolved.settings, prefetched);

        TableConfigApplier.CheckVerdict verdict = TableConfigApplier.verdictOf(applied.errorList);
        if (verdict == TableConfigApplier.CheckVerdict.DESELECT) {
            // The source rejected the table: record it as a failure, labelled
            // table_missing only when the table is really missing.
            boolean missing = TableConfigApplier.hasTableMissingError(applied.errorList);
            String message = missing ? "Source table was not found"
                    : uncodedErrorMessage(applied.errorList);
            Central.log(LogMessage.LOG_TYPE.WARNING,
                    "Warning: bulk apply deselected " + resolved.key() + ": " + message);
            result.recordFailure(resolved.db, resolved.schema, resolved.table,
                    missing ? "table_missing" : null, message);
            return new ApplyOutcome(true, applied.needsCancelPending, !missing, applied.readSource);
        }

        if (verdict == TableConfigApplier.CheckVerdict.UNCHECKED) {
            // The source could not be read, so the table is recorded as a
            // check failure.
            String message = checkFailedMessage(applied.errorList);
            Central.log(LogMessage.LOG_TYPE.WARNING,
                    "Warning: bulk apply could not validate " + resolved.key() + ": " + message);
            result.recordFailure(resolved.db, resolved.schema, resolved.table, "check_failed", message);
            return new ApplyOutcome(true, applied.needsCancelPending, true, false);
        }

        // Warnings are collected only for checked tables.
        if (ct.isChecked(resolved.db, resolved.schema, resolved.table)) {
            collectWarnings(ct, resolved, applied, result);
        }
        result.recordSuccess();
        return new ApplyOutcome(true, applied.needsCancelPending, false, applied.readSource);
    }

    /**
     * Records unsupported-column and missing-primary-key warnings for one
     * checked target.
     */
    private static void collectWarnings(ConfigTabList ct, BulkSelectResolvedTable resolved,
                                        TableConfigApplier.TableConfigApplyResult applied,
                                        BulkApplyResult result) {
        if (applied.errorList != null) {
            for (HashMap<String, String> row : applied.errorList) {
                if (TableConfigApplier.isUnsupportedTypeError(row)) {
                    String column = row.get("columnName");
                    result.recordUnsupportedColumn(resolved.db, resolved.schema, resolved.table,
                            column == null ? "" : column, sourceTypeOf(row));
                } else {
                    // Rows that are not unsupported-type errors are only logged.
                    Central.log(LogMessage.LOG_TYPE.WARNING,
                            "Warning: bulk apply ignoring an unclassified checkTable row for "
                            + resolved.key() + " (code=" + row.get("code") + ", type=" + row.get("type")
                            + "): " + row.get("message"));
                }
            }
        }
        Map<String, String> map = ct.getTabDetails(resolved.key(), false);
        if (!XlOnboardState.hasPrimaryKey(map)) {
            result.recordMissingPk(resolved.db, resolved.schema, resolved.table);
        }
    }

    /** Message of the first uncoded error row, or a generic one. */
    private static String uncodedErrorMessage(List<HashMap<String, String>> errorList) {
        for (HashMap<String, String> row : errorList) {
            if ("Error".equals(row.get("type")) && row.get("code") == null) {
                String message = row.get("message");
                if (message != null && !message.isEmpty()) return message;
            }
        }
        return "Source table check returned an unclassified error";
    }

    /** The check_failed row's message, or a generic fallback. */
    private static String checkFailedMessage(List<HashMap<String, String>> errorList) {
        for (HashMap<String, String> row : errorList) {
            if ("check_failed".equals(row.get("code"))) {
                String message = row.get("message");
                if (message != null && !message.isEmpty()) return message;
            }
        }
        return "Could not validate source table";
    }

    /** The row's source type, or "" when absent — never null. */
    static String sourceTypeOf(Map<String, String> row) {
        String sourceType = row.get("sourceType");
        return sourceType == null ? "" : sourceType;
    }

    /** True when the settings only set "select" to the value already stored. */
    static boolean isNoOp(ConfigTabList ct, BulkSelectResolvedTable resolved) {
        if (resolved.settings.size() != 1 || !resolved.settings.containsKey("select")) {
            return false;
        }
        String desired = resolved.settings.get("select");
        Map<String, String> existing = ct.getTabDetails(resolved.key(), false);
        String current = existing == null ? null : existing.get("select");
        if ("Y".equals(desired)) return "Y".equals(current);
        if ("N".equals(desired)) return "N".equals(current);
        return false;
    }

    private static boolean needsSource(ConfigTabList ct, BulkSelectResolvedTable resolved) {
        return !TableConfigApplier.isDeselect(resolved.settings) && !isNoOp(ct, resolved);
    }

    /**
     * True when the pkey is known without a source lookup: the settings carry a
     * non-empty one, or, when they carry none, the stored table has one.
     */
    private static boolean keepsPkeyWithoutLookup(ConfigTabList ct, BulkSelectResolvedTable resolved) {
        String requested = resolved.settings.get("pkey");
        if (requested != null) return !requested.isEmpty();
        Map<String, String> existing = ct.getTabDetails(resolved.key(), false);
        return existing != null && existing.containsKey("pkey");
    }

    /** The grouping and prefetch scope key: db then schema, NUL separator. */
    private static String scopeOf(BulkSelectResolvedTable t) {
        return dbOf(t) + "\u0000" + t.schema;
    }

    /** The scopes of this window with at least one prefetched target. */
    private static Set<String> answeredScopes(List<BulkSelectResolvedTable> tables, int from,
                                              int until,
                                              Map<String, TableConfigApplier.PrefetchedTableMetadata> prefetched) {
        if (prefetched.isEmpty()) return Set.of();
        Set<String> out = new HashSet<>();
        for (int i = from; i < until; i++) {
            if (prefetched.containsKey(prefetchKey(tables.get(i)))) {
                out.add(scopeOf(tables.get(i)));
            }
        }
        return out;
    }

    /** The grouping key for a target's db; a null db gets its own key. */
    private static String dbOf(BulkSelectResolvedTable t) {
        return t.db == null ? "\u0000" : t.db;
    }

    /** The prefetch map key for a target. */
    private static String prefetchKey(BulkSelectResolvedTable t) {
        String db = TabUtils.encodeForMetadata(t.db);
        return (db.isEmpty() || db.equals("default") ? "" : db + ":")
                + TabUtils.encodeForMetadata(t.schema) + "."
                + TabUtils.encodeForMetadata(t.table);
    }

    /**
     * Groups targets by db, then by schema, keeping first-seen order within
     * each group, so each scope's targets are contiguous.
     */
    static List<BulkSelectResolvedTable> groupBySchema(List<BulkSelectResolvedTable> tables) {
        Map<String, Map<String, List<BulkSelectResolvedTable>>> byDb = new LinkedHashMap<>();
        for (BulkSelectResolvedTable t : tables) {
            byDb.computeIfAbsent(dbOf(t), k -> new LinkedHashMap<>())
                    .computeIfAbsent(scopeOf(t), k -> new ArrayList<>())
                    .add(t);
        }
        List<BulkSelectResolvedTable> out = new ArrayList<>(tables.size());
        for (Map<String, List<BulkSelectResolvedTable>> schemas : byDb.values()) {
            for (List<BulkSelectResolvedTable> group : schemas.values()) out.addAll(group);
        }
        return out;
    }

    /**
     * End of the prefetch window starting at {@code from}: whole schema runs
     * within one db, cut at a schema boundary once the window would exceed
     * {@link #MAX_PREFETCH_WINDOW}. A single larger run gets its own window.
     */
    private static int prefetchWindowEnd(List<BulkSelectResolvedTable> tables, int from) {
        int limit = Math.min(from + MAX_PREFETCH_WINDOW, tables.size());
        String db = dbOf(tables.get(from));
        int at = from;
        while (at < tables.size() && db.equals(dbOf(tables.get(at)))) {
            String scope = scopeOf(tables.get(at));
            int runEnd = at;
            while (runEnd < tables.size() && scope.equals(scopeOf(tables.get(runEnd)))) {
                runEnd++;
            }
            if (runEnd > limit) return at > from ? at : runEnd;
            at = runEnd;
        }
        return at;
    }

    /** "db:schema" plus a count of further schemas, for log messages. */
    private static String windowLabel(List<BulkSelectResolvedTable> tables, int from, int until) {
        String first = tables.get(from).db + ":" + tables.get(from).schema;
        int scopes = 1;
        for (int i = from + 1; i < until; i++) {
            if (!scopeOf(tables.get(i)).equals(scopeOf(tables.get(i - 1)))) scopes++;
        }
        return scopes == 1 ? first : first + " and " + (scopes - 1) + " further schema(s)";
    }

    /**
     * Pre-fetch the column metadata and primary keys for the targets in one
     * window that still need the source. The primary-key prefetch is skipped
     * when the column prefetch resolved nothing. Never throws: targets without
     * prefetched metadata fall back to their own lookups.
     */
    private static Map<String, TableConfigApplier.PrefetchedTableMetadata> prefetchSchema(
            ConfigTabList ct, DbExtractor extractor, BulkSourceConn src,
            List<BulkSelectResolvedTable> tables, int from, int until) {
        List<String> keys = new ArrayList<>();
        List<String> pkeyKeys = new ArrayList<>();
        for (int i = from; i < until; i++) {
            BulkSelectResolvedTable resolved = tables.get(i);
            if (needsSource(ct, resolved)) {
                keys.add(prefetchKey(resolved));
                if (!keepsPkeyWithoutLookup(ct, resolved)) pkeyKeys.add(prefetchKey(resolved));
            }
        }
        if (keys.isEmpty()) return Map.of();

        Object conn;
        try {
            conn = src.get();
        } catch (Exception ex) {
            return Map.of(); // each table reports the outage in its own loop step
        }
        String scopeLabel = windowLabel(tables, from, until);
        boolean wantColumns = extractor.usesPrefetchedColumns();
        Map<String, MDTable> columns = Map.of();
        if (wantColumns) {
            try {
                Map<String, MDTable> got = extractor.getMDTablesFast(conn, keys);
                if (got != null) columns = got;
            } catch (Exception ex) {
                Central.log(LogMessage.LOG_TYPE.WARNING,
                        "Warning: bulk column prefetch failed for " + scopeLabel
                        + ", falling back to one lookup per table: " + ex);
            }
        }
        Map<String, List<String>> pkeys = Map.of();
        // No column metadata resolved: skip the primary-key prefetch.
        if (wantColumns && columns.isEmpty()) {
            Central.log(LogMessage.LOG_TYPE.WARNING,
                    "Warning: bulk prefetch resolved no table of " + scopeLabel
                    + "; skipping the primary key prefetch and falling back to one"
                    + " lookup per table");
        } else if (!pkeyKeys.isEmpty()) {
            try {
                Map<String, List<String>> got = extractor.getPkeysFast(conn, pkeyKeys);
                if (got != null) pkeys = got;
            } catch (Exception ex) {
                Central.log(LogMessage.LOG_TYPE.WARNING,
                        "Warning: bulk primary key prefetch failed for " + scopeLabel
                        + ", falling back to one lookup per table: " + ex);
            }
        }
        Map<String, TableConfigApplier.PrefetchedTableMetadata> out = new HashMap<>();
        for (String key : keys) {
            MDTable md = columns.get(key);
            List<String> pk = pkeys.get(key);
            if (md == null && pk == null) continue;
            out.put(key, new TableConfigApplier.PrefetchedTableMetadata(md, pk));
        }
        return out;
    }

    /** Bounds network reads on a JDBC connection by the configured timeout. */
    static void applyRequestTimeout(Object conn) {
        int millis = requestTimeoutMillis();
        if (millis <= 0 || !(conn instanceof Connection)) return;
        try {
            ((Connection) conn).setNetworkTimeout(Runnable::run, millis);
        } catch (Exception ex) {
            Central.log(LogMessage.LOG_TYPE.WARNING,
                    "Warning: source driver did not accept a "
                    + ConfigManager.CONFIG_SETTINGS_BULK_TOUT + " timeout for bulk apply: " + ex);
        }
    }

    /** Configured timeout minutes -> ms; 0 (unbounded) when not positive. */
    static int requestTimeoutMillis() {
        String s = Central.getConfigManager().getParamDeafult(
                ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
                ConfigManager.CONFIG_SETTINGS_BULK_TOUT, String.valueOf(DEFAULT_TIMEOUT_MINS));
        int mins;
        try {
            mins = Integer.parseInt(s.trim());
        } catch (Exception ex) {
            Central.log(LogMessage.LOG_TYPE.ERROR,
                    "Error: badly formatted number " + s + " for option "
                    + ConfigManager.CONFIG_SETTINGS_BULK_TOUT + ", using " + DEFAULT_TIMEOUT_MINS);
            mins = DEFAULT_TIMEOUT_MINS;
        }
        return mins <= 0 ? 0 : (int) Math.min(mins * 60_000L, Integer.MAX_VALUE);
    }

    /**
     * Best-effort XL onboarding cleanup, one table at a time. Failed cancels
     * remain in {@code pendingCancels}.
     */
    private static void flushCancels(XlOnboardService xlOnboardService, List<String[]> pendingCancels) {
        List<String[]> leftover = new ArrayList<>();
        for (String[] t : pendingCancels) {
            try {
                xlOnboardService.cancelPending(t[0], t[1], t[2]);
            } catch (Exception ex) {
                Central.log(LogMessage.LOG_TYPE.WARNING,
                        "Warning(XOB): onboarding cancel cleanup failed for "
                        + t[0] + ":" + t[1] + "." + t[2] + ": " + ex);
                leftover.add(t);
            }
        }
        pendingCancels.clear();
        pendingCancels.addAll(leftover);
    }

    private static void addPendingCancel(List<String[]> pendingCancels, String db, String schema, String table) {
        pendingCancels.add(new String[]{db, schema, table});
    }

    /** Exception message or class name. */
    static String messageOf(Throwable ex) {
        return ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
    }
}
