/*
 * Drives a table through XL onboarding by editing its onboard_state and related entries in the
 * config table and by calling RdbmsLoader for the STGCDC buffer. register moves an xl-init-mode
 * table to xl_pending and can record a slice column. ensureCdcBufferAfterSyncnew creates the
 * buffer while the table is pending or running. handoff merges the buffer into the destination
 * under the destination-table lock and marks the table active, and cancelPending drops the buffer
 * and resets the CDC anchor. getStatus reports state, anchor and buffer details, and
 * setOnboardState's compare-and-swap retry loop performs the state writes for handoff and its
 * failure handling.
 */
package com.elnenia.flow.ingest.onboard;

import com.elnenia.flow.common.custlog.CustomerLog;
import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.custlog.Operation;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.config.SeqManagable;
import com.elnenia.flow.ingest.custlog.CustomerLogContext;
import com.elnenia.flow.ingest.driver.Loader;
import com.elnenia.flow.ingest.driver.loader.RdbmsLoader;
import com.elnenia.flow.ingest.driver.loader.SITabFile;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.ConfigConflictException;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.TabUtils;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Orchestrates XL onboarding lifecycle operations.
 */
public class XlOnboardService {

    // Bound on optimistic-concurrency retries for the config-table
    // read-modify-write. On exhaustion (each attempt saw a concurrent writer),
    // the caller surfaces ConfigConflictException so the user sees a retryable
    // conflict.
    private static final int MAX_COMMIT_RETRIES = 5;

    /**
     * Key set passed to replaceTabDetailsIfUnchanged, which scopes the compare-and-swap in
     * setOnboardState to the onboard_state entry.
     */
    private static final Set<String> TRANSITION_KEYS = Set.of(
            "onboard_state");

    /**
     * A table already in xl_pending or xl_running keeps its state but can still have its slice
     * column updated. The changes are put into the map returned by getTabDetails and then
     * saveConfig is called; the compare-and-swap used by setOnboardState is not used here.
     */
    public Map<String, Object> register(String db, String sch, String tab, String xlSliceCol) throws Exception {
        validateRegisterArgs(sch, tab);
        ConfigManager cm = Central.getConfigManager();
        ConfigTabList ct = new ConfigTabList(cm);
        String table = toConfigTable(db, sch, tab);
        Map<String, String> map = ct.getTabDetails(table);
        if (map == null) {
            throw new IngestException("Table not found in config: " + table);
        }
        XlOnboardState state = XlOnboardState.fromTableConfig(map);
        // Active or handoff tables return their current status without any write. This check comes
        // before the init-mode test, so such tables pass even without init_mode=xl.
        if (state == XlOnboardState.ACTIVE || state == XlOnboardState.HANDOFF) {
            return getStatus(db, sch, tab);
        }
        if (!XlOnboardState.isXlInitMode(map)) {
            throw new IngestException(
                    "Table must have skip=Y before xl-register (sets init_mode=xl)");
        }
        if (state == XlOnboardState.NONE || state == XlOnboardState.ERROR) {
            // None and error are the only states moved to xl_pending, and only after
            // validateTransitionTo accepts the move.
            state.validateTransitionTo(XlOnboardState.XL_PENDING);
            map.put("onboard_state", XlOnboardState.XL_PENDING.getValue());
        }
        // Persist the slice column; null or blank leaves the existing value unchanged.
        String sliceCol = normalizeXlSliceCol(xlSliceCol);
        if (sliceCol != null) {
            map.put("xl_slice_col", sliceCol);
        }
        cm.saveConfig();
        // The returned status is read back after saving and gains registered=true.
        Map<String, Object> status = getStatus(db, sch, tab);
        status.put("registered", true);
        return status;
    }

    /**
     * Builds a status map from the config, the sequence manager and, for an RDBMS loader, the
     * STGCDC buffer; only a missing config entry throws. Unlike the methods that change state, it
     * does not call validateRegisterArgs.
     */
    public Map<String, Object> getStatus(String db, String sch, String tab) throws Exception {
        ConfigManager cm = Central.getConfigManager();
        ConfigTabList ct = new ConfigTabList(cm);
        // Look up the decoded config key first, then the joined raw form; both
        // must match exactly.
        String srcDb = ConfigTabList.decode(db);
        String srcSch = ConfigTabList.decode(sch);
        String srcTab = ConfigTabList.decode(tab);
        String table = TabUtils.toConfigTableKey(srcDb, srcSch, srcTab);
        Map<String, String> map = ct.getTabDetails(table);
        if (map == null) {
            // The fallback is the undecoded names joined by toConfigTable; for example db
            // "default", sch "s", tab "t" gives "s.t". When both lookups miss, the error names the
            // decoded key.
            String joined = toConfigTable(db, sch, tab);
            Map<String, String> joinedMap = ct.getTabDetails(joined);
            if (joinedMap != null) {
                table = joined;
                map = joinedMap;
            }
        }
        if (map == null) {
            throw new IngestException("Table not found in config: " + table);
        }
        String srcKey = TabUtils.joinEncodedTable(srcDb, srcSch, srcTab);

        Map<String, Object> status = new HashMap<>();
        status.put("db", db);
        status.put("schema", sch);
        status.put("table", tab);
        // Missing entries fall back to defaults: init_mode "ingest" and onboard_state
        // DEFAULT_ONBOARD_STATE. xl_slice_col may be null.
        status.put("init_mode", map.getOrDefault("init_mode", "ingest"));
        status.put("onboard_state", map.getOrDefault("onboard_state", XlOnboardState.DEFAULT_ONBOARD_STATE));
        status.put("xl_slice_col", map.get("xl_slice_col"));

        SeqManagable sm = Central.getSeqManager();
        // Prefer the srcKey lookup and fall back to the raw config-table form
        // when it differs.
        String anchor = sm.getLastTableExtract(srcKey);
        if (anchor == null) {
            String rawKey = toConfigTable(srcDb, srcSch, srcTab);
            if (!rawKey.equals(srcKey)) {
                anchor = sm.getLastTableExtract(rawKey);
            }
        }
        // The anchor stays null when neither key has a recorded extract.
        status.put("cdc_anchor_key", anchor);

        Loader loader = Central.getLoader();
        // Buffer keys are added only for an RdbmsLoader; with any other loader the map has no
        // buffer_table, buffer_exists or buffer_row_count.
        if (loader instanceof RdbmsLoader) {
            RdbmsLoader rdbmsLoader = (RdbmsLoader) loader;
            // Open a real connection for the TabFile and buffer lookups; it is
            // closed automatically.
            try (java.sql.Connection conn = rdbmsLoader.createOnboardConnection()) {
                SITabFile tf = rdbmsLoader.createOnboardTabFile(srcKey, conn);
                String bufferTable = rdbmsLoader.getCdcBufferTableName(tf);
                status.put("buffer_table", bufferTable);
                boolean exists = rdbmsLoader.cdcBufferTableExists(tf, conn);
                status.put("buffer_exists", exists);
                status.put("buffer_row_count", exists ? rdbmsLoader.getTableRowCount(bufferTable, conn) : 0L);
            } catch (Exception e) {
                // Any failure while probing reports no buffer and 0 rows instead of failing
                // getStatus. A buffer_table put before the failure is kept.
                status.put("buffer_exists", false);
                status.put("buffer_row_count", 0L);
            }
        }
        return status;
    }

    public void setOnboardState(String db, String sch, String tab, XlOnboardState newState) throws Exception {
        validateRegisterArgs(sch, tab);
        ConfigManager cm = Central.getConfigManager();
        ConfigTabList ct = new ConfigTabList(cm);
        String table = toConfigTable(db, sch, tab);
        // Each attempt checks the table still exists, takes a fresh snapshot, validates the
        // transition from that snapshot's state and replaces the entry only if it still matches;
        // only a successful replace is saved. A missing table or a rejected transition throws at
        // once without a retry, and 5 failed swaps end in ConfigConflictException.
        for (int attempt = 0; attempt < MAX_COMMIT_RETRIES; attempt++) {
            if (ct.getTabDetails(table) == null) {
                throw new IngestException("Table not found in config: " + table);
            }
            // CAS write — snapshot/working map scoped to onboard_state
            // only. See replaceTabDetailsIfUnchanged for the concurrency contract.
            Map<String, String> expected = ct.snapshotTabDetails(table);
            XlOnboardState current = XlOnboardState.fromTableConfig(expected);
            current.validateTransitionTo(newState);
            // The copy leaves expected untouched, so it can serve as the comparison baseline.
            Map<String, String> working = new HashMap<>(expected);
            working.put("onboard_state", newState.getValue());
            if (ct.replaceTabDetailsIfUnchanged(table, expected, working, TRANSITION_KEYS)) {
                cm.saveConfig();
                return;
            }
        }
        throw new ConfigConflictException(
                "Concurrent update of table config for " + table
                        + " — onboard_state was not changed, retrying should succeed");
    }

    /**
     * An active table just gets its status back. Only xl_running, xl_pending, handoff and error
     * may proceed, so a retry from handoff or error is allowed and any other state throws
     * ConfigConflictException. Any failure, including the first state write, goes to
     * markHandoffFailed and is then rethrown unchanged.
     */
    public Map<String, Object> handoff(String db, String sch, String tab) throws Exception {
        validateRegisterArgs(sch, tab);
        String table = toConfigTable(db, sch, tab);
        ConfigManager cm = Central.getConfigManager();
        ConfigTabList ct = new ConfigTabList(cm);
        Map<String, String> map = ct.getTabDetails(table);
        if (map == null) {
            throw new IngestException("Table not found in config: " + table);
        }
        XlOnboardState state = XlOnboardState.fromTableConfig(map);
        if (state == XlOnboardState.ACTIVE) {
            return getStatus(db, sch, tab);
        }
        if (state != XlOnboardState.XL_RUNNING
                && state != XlOnboardState.XL_PENDING
                && state != XlOnboardState.HANDOFF
                && state != XlOnboardState.ERROR) {
            throw new ConfigConflictException("Cannot handoff table in onboard_state=" + state.getValue());
        }
        Loader loader = Central.getLoader();
        if (!(loader instanceof RdbmsLoader)) {
            throw new IngestException("XL handoff requires an RDBMS loader");
        }
        final RdbmsLoader rdbmsLoader = (RdbmsLoader) loader;

        // Merge-then-activate, all under the destination lock. 'merged' records
        // whether the STGCDC buffer was merged before a failure, which decides
        // the recovery advice logged by markHandoffFailed.
        final AtomicBoolean merged = new AtomicBoolean(false);
        try {
            // This is written before the lambda runs, so a later failure leaves the table in
            // handoff until markHandoffFailed moves it to error.
            setOnboardState(db, sch, tab, XlOnboardState.HANDOFF);
            rdbmsLoader.runOnboardIsolated(table, tf -> {
                ReentrantLock destLock = rdbmsLoader.getDestTableLock(tf);
                // The lock is taken here and released in finally, so the merge, activation and
                // drop never overlap with cancelPending's buffer drop on the same destination,
                // which takes the same lock.
                destLock.lock();
                try {
                    rdbmsLoader.handoffCdcBufferToMain(tf);
                    // STGCDC is merged — a failure past this point leaves the
                    // rows already in the destination.
                    merged.set(true);
                    // Because the flag is set right after the merge, markHandoffFailed can tell a
                    // failure in afterOnboardHandoff or in the activation write from a failure in
                    // the merge itself.
                    rdbmsLoader.afterOnboardHandoff(tf);
                    setOnboardState(db, sch, tab, XlOnboardState.ACTIVE);
                    // Best-effort cleanup of the now-orphaned buffer. If this drop
                    // fails the merge and activation have still succeeded, so log
                    // the orphaned buffer and leave the table `active`.
                    try {
                        rdbmsLoader.dropCdcBufferTable(tf);
                    } catch (Exception dropEx) {
                        logTable(ErrorCode.XOB_ORPHAN_BUFFER, Operation.XL_HANDOFF, sch, tab,
                                TabUtils.joinEncodedTable(db, sch, tab),
                                "XL handoff merged and activated table " + table
                                        + " but could not drop the STGCDC buffer: " + dropEx
                                        + " — it is now orphaned and safe to drop by hand");
                    }
                } finally {
                    destLock.unlock();
                }
                return null;
            });
        } catch (Exception ex) {
            markHandoffFailed(db, sch, tab, table, rdbmsLoader, ex, merged.get());
            throw ex;
        }
        // Reached only when the whole lambda returned normally, activation included.
        Central.log(LogMessage.LOG_TYPE.INFO,
                "Info(XOB): XL handoff complete for table " + tab + " (config=" + table
                        + ") — onboard_state=active");
        Map<String, Object> status = getStatus(db, sch, tab);
        status.put("handoff", true);
        // Set to active in the returned map regardless of what getStatus read back.
        status.put("onboard_state", XlOnboardState.ACTIVE.getValue());
        return status;
    }

    /**
     * Records the outcome of a failed {@code handoff}. If the table already
     * reached 'active', the failure is logged as
     * {@link ErrorCode#XOB_POST_MERGE_FAIL} and the state is left untouched.
     * Otherwise the table is flipped to 'error'; if the merge had already run
     * ('merged=true') it is logged as {@link ErrorCode#XOB_ACTIVATE_FAIL} with the
     * merged-rows advice, else as {@link ErrorCode#XOB} with the advice that the
     * rows are still held in the buffer.
     */
    private void markHandoffFailed(String db, String sch, String tab, String table,
            RdbmsLoader rdbmsLoader, Exception ex, boolean merged) {
        String destKey = TabUtils.joinEncodedTable(db, sch, tab);
        // The state is read again from config, so a failure after the activation write counts as
        // post-merge. currentState turns an unreadable entry into ERROR, which takes the error
        // path below.
        if (currentState(table) == XlOnboardState.ACTIVE) {
            logTable(ErrorCode.XOB_POST_MERGE_FAIL, Operation.XL_HANDOFF, sch, tab,
                    destKey,
                    "XL handoff for table " + table
                            + " completed the merge but failed afterwards: " + ex);
            return;
        }
        // Best-effort; don't let the onboard_state write mask the root cause
        // being propagated to the caller.
        try {
            setOnboardState(db, sch, tab, XlOnboardState.ERROR);
        } catch (Exception stateEx) {
            // handoff rethrows ex afterwards, so the failed state write travels with it as a
            // suppressed exception.
            ex.addSuppressed(stateEx);
        }
        if (merged) {
            logTable(ErrorCode.XOB_ACTIVATE_FAIL, Operation.XL_HANDOFF, sch, tab,
                    destKey,
                    "XL handoff for table " + table
                            + " merged into the destination but could not be activated"
                            + " — onboard_state=error. The rows ARE in the destination"
                            + " table; the STGCDC buffer was not dropped, so retrying"
                            + " the handoff replays " + bufferRowCountForLog(rdbmsLoader, table)
                            + " buffered rows over them. Delta for this table keeps"
                            + " accumulating in the buffer until it is retried."
                            + " Cause: " + ex);
            return;
        }
        logTable(ErrorCode.XOB, Operation.XL_HANDOFF, sch, tab, destKey,
                "XL handoff FAILED for table " + table + " — onboard_state=error."
                        + " " + bufferRowCountForLog(rdbmsLoader, table)
                        + " rows are held in the STGCDC buffer and are NOT in the"
                        + " destination table, and delta for this table keeps"
                        + " accumulating there. Either retry the handoff, or unselect"
                        + " SKIP INITIAL for the table to drop the buffer and force a"
                        + " full re-extract. Cause: " + ex);
    }

    /**
     * Any failure while reading the config gives ERROR instead of an exception, because this runs
     * inside failure handling.
     */
    private XlOnboardState currentState(String table) {
        try {
            ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
            return XlOnboardState.fromTableConfig(ct.getTabDetails(table));
        } catch (Exception ex) {
            return XlOnboardState.ERROR;
        }
    }

    /**
     * Returns text that starts a row-count phrase in a log message; for example, a count of "42"
     * reads as "42 rows are held...". A null count or any failure in the isolated lookup gives "An
     * unknown number of".
     */
    private String bufferRowCountForLog(RdbmsLoader rdbmsLoader, String table) {
        try {
            String count = rdbmsLoader.runOnboardIsolated(table,
                    tf -> rdbmsLoader.getCdcBufferRowCountForLog(tf));
            return count == null ? "An unknown number of" : count;
        } catch (Exception ex) {
            return "An unknown number of";
        }
    }

    /**
     * Drops the STGCDC buffer when the loader is an RdbmsLoader, then always resets the CDC anchor
     * for the encoded source key and the config key and logs. onboard_state in config is not changed here, and buffer errors
     * are logged without stopping the reset.
     */
    public void cancelPending(String db, String sch, String tab) throws Exception {
        validateRegisterArgs(sch, tab);
        String table = toConfigTable(db, sch, tab);
        Loader loader = Central.getLoader();
        boolean bufferDropped = false;
        boolean bufferDropAttempted = false;
        if (loader instanceof RdbmsLoader) {
            try {
                final RdbmsLoader rdbmsLoader = (RdbmsLoader) loader;
                bufferDropAttempted = true;
                // Hold the destination-table lock so the buffer isn't dropped
                // while another operation on the same destination is using it.
                Boolean dropped = rdbmsLoader.runOnboardIsolated(table, tf -> {
                    ReentrantLock destLock = rdbmsLoader.getDestTableLock(tf);
                    destLock.lock();
                    try {
                        // Returning false when no buffer exists lets a repeated cancel still
                        // succeed, and it yields the "no buffer to drop" message.
                        if (rdbmsLoader.cdcBufferTableExists(tf)) {
                            rdbmsLoader.dropCdcBufferTable(tf);
                            return true;
                        }
                        return false;
                    } finally {
                        destLock.unlock();
                    }
                });
                // Boolean.TRUE.equals treats a null result from runOnboardIsolated as not dropped.
                bufferDropped = Boolean.TRUE.equals(dropped);
            } catch (Exception ex) {
                // Best-effort; the cancel itself does not fail, but the
                // teardown failure is logged so the orphaned STGCDC_* table
                // doesn't stay silent.
                logTable(ErrorCode.XOB_CANCEL_BUFFER_FAIL, Operation.XL_CANCEL, sch, tab,
                        TabUtils.joinEncodedTable(db, sch, tab),
                        "CDC buffer teardown failed on cancel for table "
                                + table + ": " + ex);
            }
        }
        String srcKey = TabUtils.joinEncodedTable(ConfigTabList.decode(db),
                ConfigTabList.decode(sch), ConfigTabList.decode(tab));
        Central.getSeqManager().resetTableExtract(srcKey);
        if (!srcKey.equals(table)) {
            Central.getSeqManager().resetTableExtract(table);
        }
        // Three outcomes are reported: dropped, nothing to drop, or skipped because the loader is
        // not an RdbmsLoader.
        String bufferMsg = bufferDropAttempted
                ? (bufferDropped ? "buffer dropped" : "no buffer to drop")
                : "buffer drop skipped (non-RDBMS loader)";
        Central.log(LogMessage.LOG_TYPE.INFO,
                "Info(XOB): XL onboarding cancelled for table " + tab + " (config=" + table
                        + ") — " + bufferMsg + ", CDC anchor reset");
    }

    public static void ensureCdcBufferAfterSyncnew(String configTable) {
        // Overload without a DDL connection; the null is passed through to ensureOnboardCdcBuffer.
        ensureCdcBufferAfterSyncnew(configTable, null);
    }

    public static void ensureCdcBufferAfterSyncnew(String configTable, Connection ddlConn) {
        // The config key also serves as the buffer key.
        ensureCdcBufferAfterSyncnew(configTable, configTable, ddlConn);
    }

    /**
     * @param configTab key used by ConfigTabList.
     * @param srcTab    key used for the CDC buffer; falls back to configTab when null or empty.
     */
    public static void ensureCdcBufferAfterSyncnew(String configTab, String srcTab, Connection ddlConn) {
        // Nothing happens unless the table is in config, is in xl init mode and in xl_pending or
        // xl_running, supports CDC buffer routing, and the loader is an RdbmsLoader; of these
        // skips, only the routing one is logged. A failed buffer DDL is logged under
        // XOB_BUFFER_CREATE_FAIL and never thrown to the caller.
        ConfigManager cm = Central.getConfigManager();
        ConfigTabList ct = new ConfigTabList(cm);
        Map<String, String> map = ct.getTabDetails(configTab);
        if (map == null || !XlOnboardState.isXlInitMode(map)) {
            return;
        }
        XlOnboardState state = XlOnboardState.fromTableConfig(map);
        if (state != XlOnboardState.XL_PENDING && state != XlOnboardState.XL_RUNNING) {
            return;
        }
        // Tables without CDC buffer routing support skip the buffer creation
        // with an INFO log.
        if (!XlOnboardState.supportsCdcBufferRouting(map)) {
            Central.log(LogMessage.LOG_TYPE.INFO,
                    "Info(XOB): CDC buffer skipped for " + configTab
                            + " — no primary key configured for CDC routing");
            return;
        }
        Loader loader = Central.getLoader();
        if (!(loader instanceof RdbmsLoader)) {
            return;
        }
        RdbmsLoader rdbmsLoader = (RdbmsLoader) loader;
        // Prefer srcTab; fall back to configTab when srcTab is null or empty.
        String destKey = (srcTab != null && !srcTab.isEmpty()) ? srcTab : configTab;
        try {
            rdbmsLoader.ensureOnboardCdcBuffer(destKey, ddlConn);
            // Reached only after the buffer DDL succeeded.
            Central.log(LogMessage.LOG_TYPE.INFO,
                    "Info(XOB): syncnew onboarding registration complete for table "
                            + configTab + " — STGCDC buffer ready");
        } catch (Exception ex) {
            // Non-fatal, but record the failed buffer DDL so it is not just
            // swallowed.
            String[] source = CustomerLogContext.source(configTab);
            // Entries 1 and 2 of the array from CustomerLogContext.source(configTab) serve as
            // schema and table for the log scope.
            logTable(ErrorCode.XOB_BUFFER_CREATE_FAIL, Operation.SYNC_NEW, source[1], source[2],
                    destKey, "CDC buffer not created for " + configTab + ": " + ex.getMessage());
        }
    }

    // Logs the code inside an onboard customer-log scope for the given table.
    private static void logTable(ErrorCode code, Operation operation, String sch, String tab,
            String table, Object extra) {
        // The scope closes right after the single log call, so its table context applies to that
        // entry only.
        try (CustomerLog.Scope ignored =
                CustomerLogContext.onboard(operation, sch, tab, table)) {
            Central.log(code, extra);
        }
    }

    public static String toConfigTable(String db, String sch, String tab) {
        // A null, empty or "default" db (any case) is left out: ("default","s","t") gives "s.t"
        // and ("src","s","t") gives "src:s.t". The parts are joined as given, without encoding.
        if (db == null || db.length() == 0 || db.equalsIgnoreCase("default")) {
            return sch + "." + tab;
        }
        return db + ":" + sch + "." + tab;
    }

    // Normalize the raw --xl-slice input to the shape persisted in the
    // config table — trim user-entered whitespace.
    // null/blank => null (treated by the handler as "leave column untouched").
    static String normalizeXlSliceCol(String xlSliceCol) {
        if (xlSliceCol == null) {
            return null;
        }
        // For example, "  id  " becomes "id", and "   " becomes null.
        String trimmed = xlSliceCol.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Only schema and table are required. db may be null or blank because toConfigTable then
     * builds the two-part key.
     */
    static void validateRegisterArgs(String sch, String tab) {
        if (sch == null || sch.trim().isEmpty()) {
            throw new IngestException("schema is required");
        }
        if (tab == null || tab.trim().isEmpty()) {
            throw new IngestException("table is required");
        }
    }
}
