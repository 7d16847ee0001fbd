/*
 * Loads one table's spool files in order on a worker thread for a SingleStoreMultiLoader parent,
 * sharing its run id, runtime and params. run() walks the file list: an alter file applies a
 * schema change and sets a flag so each later Avro file first refreshes its destination table
 * definition, while a tab file goes through runTask. runTask runs the staging stages under a
 * per-table lock, retrying transient errors, then commits or rolls back and reports the result to
 * the MultiloadHelper. A SAT005 failure on a table whose reload flag is set quarantines it, so its
 * remaining files are reported without being loaded. A throwable escaping run counts one table
 * error and may mark the batch failed.
 */
package com.elnenia.flow.ingest.driver.loader;

import com.elnenia.flow.common.custlog.CustomerLog;
import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ReloadFlags;
import com.elnenia.flow.ingest.custlog.CustomerLogContext;
import com.elnenia.flow.ingest.db.JobRecord;
import com.elnenia.flow.ingest.driver.TableDef;
import com.elnenia.flow.ingest.driver.extractor.Tokenizer;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.main.Monitor;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.SqlErrorClassifier;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class SSThread extends SingleStoreLoader implements Runnable {

    // Sleep time before the next retry - 60 sec (1 min)
    private static final long ERROR_DELAY_MS = 60000L;

    /**
     * The owning multi-loader; connection creation, null date, stats and the staging drop decision
     * are delegated to it.
     */
    SingleStoreMultiLoader parent;
    MultiloadHelper helper;
    /**
     * Files of this one table, loaded strictly in list order by run().
     */
    List<SIFile> tfList;
    String tabName;
    // Error counted already
    boolean errTabCounted = false;
    /**
     * A load of this table failed and the table waits for its reload - the remaining files are skipped and
     * {@link #errTabCounted} stays false.
     */
    boolean quarantined = false;

    /**
     * The loader must be a SingleStoreMultiLoader, or the cast throws ClassCastException before
     * any field is set.
     */
    public SSThread(RdbmsUtilLoader ldr, MultiloadHelper h, String tab, List<SIFile> stf) {
        parent  = (SingleStoreMultiLoader) ldr;
        helper  = h;
        tfList  = stf;
        runId   = parent.runId;
        tabName = tab;
        runtime = parent.runtime;
        params  = ldr.getParams();
    }

    @Override
    public Connection createConnRetry() {
        return parent.createConnRetry();
    }

    // Loads the files of one table in order
    @Override
    public void run() {
        // Once an alter file sets this, it stays true for the rest of the run, so every later Avro
        // file refreshes its destination table, not just the next one.
        boolean changed = false;
        helper.startLoadTask();
        try {
            for (SIFile tf : tfList) {
                // runTask sets quarantined; from then on the loop still visits every file but only
                // reports it.
                if (quarantined) {
                    // The table waits for its reload - skip its remaining files
                    skipForReload(tf);
                    continue;
                }
                // Each file is loaded under its own Scope
                try (CustomerLog.Scope scope = openCustomerLogScope(tf)) {
                    try {
                        changed = load(tf, changed);
                    } catch (Throwable ex) {
                        // Logged inside the try, so the scope is still open when logLoadFailure
                        // asks whether it already reported the throwable.
                        logLoadFailure(scope, ex);
                        // Rethrowing leaves the loop, so no later file of this table is loaded
                        // after a failure escapes load.
                        throw ex;
                    }
                }
            }
        } catch (Throwable ex) { // Last ditch save attempt - retries are handled separately
            // Unexpected loader failure - an Exception is logged and swallowed, an Error is re-thrown
            if (ex instanceof Exception) {
                Central.logException((Exception)ex);
            }
            // errTabCounted reflects only the last runTask; a table already counted by it as
            // failed is not counted again here.
            if (!errTabCounted) { // Count one table error
                parent.incErrTab();
            }
            // A tracked table-load failure leaves the batch state alone; any other escape marks
            // the batch failed.
            if (!(ex instanceof MultiloadHelper.TableLoadFailedException)) {
                // Mark the batch failed unless the failure came from a tracked table load
                helper.markBatchFailed();
            }
            // An Error is rethrown only after the counting above, while an Exception is swallowed
            // so the thread ends normally.
            if (ex instanceof Error) {
                throw (Error)ex;
            }
        }
    }

    /**
     * Returns the updated schema-change flag: true after an alter file, unchanged otherwise; a
     * file that is neither Avro nor alter is not loaded and leaves the flag as is.
     */
    private boolean load(SIFile tf, boolean changed) {
        if (tf instanceof SIAvroFile saf) {
            // A schema change was applied before - refresh the destination table definition
            if (changed) {
                // A refresh failure does not stop the load; the connection goes back to the helper
                // either way.
                Connection refreshConn = helper.getConnection();
                try {
                    saf.refreshDestTab(refreshConn);
                } catch (SQLException ex) { // Don't give up - just log
                    Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SST051,
                        "Could not refresh destination table " + tf.getDestFullTable() + " - " + ex);
                } finally {
                    helper.releaseConnection(refreshConn);
                }
            }
            runTask(saf);
            return changed;
        }
        if (tf instanceof SIAlterFile) {
            // Apply the schema change
            TableDef chg = ((SIAlterFile)tf).getTableDef();
            // The borrowed connection is kept in the inherited conn field while change runs, and
            // returned in the finally.
            conn = helper.getConnection();
            try {
                change(chg);
                try { // Just in case
                    // Commits only when autocommit is off; any failure of this commit is ignored.
                    if (!conn.getAutoCommit()) {
                        conn.commit();
                    }
                } catch (Exception ignored) {}
            } finally {
                helper.releaseConnection(conn);
            }
            // Signals run() that the destination schema changed, so the following Avro files
            // refresh their definitions.
            return true;
        }
        return changed;
    }

    /**
     * Opens this file's {@link CustomerLog} scope - a schema change scope for an alter file, a load scope otherwise.
     */
    private CustomerLog.Scope openCustomerLogScope(SIFile tf) {
        // Any non-alter file is cast to SITabFile, so another type throws ClassCastException here.
        if (tf instanceof SIAlterFile) {
            return CustomerLogContext.change(runId, parent.getFId(), (SIAlterFile)tf);
        } else {
            return CustomerLogContext.load(runId, (SITabFile)tf);
        }
    }

    /**
     * Logs a load failure caught in {@link #run()} as SST099 - as a formatted message when the scope has already
     * reported the throwable, with the error code otherwise.
     */
    private void logLoadFailure(CustomerLog.Scope scope, Throwable ex) {
        String detail = "Load worker failed for " + tabName + " - " + ex;
        // Both branches log SST099, but the error-code form is used only when the scope has not
        // reported this throwable yet.
        if (scope.reported(ex)) {
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SST099.format(detail));
        } else {
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SST099, detail);
        }
    }

    // Wrapper for file loader with status tracking and retries
    public void runTask(SITabFile tf) {
        // An empty spool is reported as a successful load, with no connection, lock or retry;
        // startLoad and endLoad still run, so the helper sees a complete load.
        if (!hasLoadableSpoolData(tf)) {
            Central.log(LogMessage.LOG_TYPE.INFO,
                "Skipping load for " + tf.getDestFullTable() + " - no spool data in " + tf.getFullFileName());
            helper.startLoad(tf);
            helper.endLoad(tf, tabName, null);
            return;
        }
        // Diagnostics are on when main-section parameter dpack is "y" in any case; the default is
        // "N".
        boolean isDiag = Central.getConfigManager()
                                .getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
                                                 "dpack", "N").toLowerCase().equals("y");
        // The spool is closed before its columns are cleaned and the load reads it.
        tf.close();       // close the spool file - to make sure it's flushed
        tf.cleanCols(this);
        helper.startLoad(tf);
        Monitor.setTabStatus(tf.getSourceTableName(), Monitor.TabStatus.TAB_STAT_LOADING, tf.getFileId());
        // Prepare
        Central.log(LogMessage.LOG_TYPE.INFO,
                    "Loading table " + getDeltaLoadLogTableName(tf) + " with " +
                    String.format("%,d", tf.getRecords()) + " records(" + String.format("%,d", tf.getBytes()) +
                    " bytes)");
        // i counts failed attempts; it is still needed after the loop for the resume message.
        int i;
        String msg = null;
        Exception loadEx = null;
        boolean waits;     // The table waits for its reload - a failure here must not fail the batch
        // Taken per attempt after the session is set up; it is declared outside the loop so the
        // finally can release it.
        ReentrantLock destLock = null;
        // Any stage fails with a transient error - retry as the load retry count allows, up to 5
        // attempts with the default
        for (i = 0; ; i++) {
            try {
                // Initialize
                conn = helper.getConnection();
                setupSession(conn);
                destLock = getDestTableLock(tf);
                destLock.lock();
                // Staging begin <<<<<<<
                if (tf.isDataOnly()) {
                    Central.log(LogMessage.LOG_TYPE.INFO, "Replace data...");
                    stage = "1a";
                    replaceData(tf);
                    stage = "2a";
                    Central.log(LogMessage.LOG_TYPE.INFO, "Replace data completed");
                } else {
                    stage = "1";
                    buildColList(tf);
                    stage = "2";
                    createStagingTable(tf);
                    stage = "3";
                    loadStagingData(tf);
                    stage = "4";
                    processStagingData(tf);
                    stage = "5";
                    unloadData(tf);
                    stage = "6";
                    // Staging end
                }
                // Clears the previous attempt's failure so the finally commits and the outcome
                // below counts as success.
                msg = null;
                loadEx = null;
                if (i > 0) {
                    Central.log(LogMessage.LOG_TYPE.INFO,
                                "Info(PGT54): Table " + tf.getDestFullTable() + " load resumed after " + i +
                                " retries");
                }
                break;
            } catch (Exception ex) { // Keep retrying
                loadEx = ex;
                // A non-null msg marks this attempt failed; the finally then rolls back instead of
                // committing.
                msg = ErrorCode.PGT54.format(tf.getDestFullTable() + " stage " + stage + " - " + ex);
                Central.logException(ex);
                if (isDiag) {
                    Central.log(LogMessage.LOG_TYPE.INFO, "Info(MST097): " + tf.dstTab + ":" + diag);
                }
                Central.log(LogMessage.LOG_TYPE.INFO, "Attempt " + (i + 1) + " failed (Stage " + stage + ")");
                Central.log(LogMessage.LOG_TYPE.ERROR, msg);
                // Last sql statement when available
                if (ex instanceof SQLException) {
                    // sql holds the last statement issued, dumped only for SQL errors.
                    Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.MST098,
                                "bindump error " + Tokenizer.dumpLine(sql));
                }
                // Only an error that is neither fatal nor permanent is retried, and the pool is
                // reset first so the next attempt gets a fresh connection.
                if (isFatalError(ex) == null && !SqlErrorClassifier.isPermanent(ex)) {
                    // Transient error - reset the pool and retry
                    helper.resetConnPool();
                    if (i > parent.retryCount) { // Retries did not help
                        Central.sendTopicMessage("MST500", "Flow: Error - keep retrying",
                                                 "Exception: " + ex.getCause() + "\nStage(MST500): " + stage +
                                                 "\nError connecting to Metadata Database");
                        Central.log(LogMessage.LOG_TYPE.ERROR,
                                    "Failed on " + i + " retries - no more retries");
                        helper.resetConnPool();
                        break;
                    }
                } else {
                    // Fatal or permanent error - no more retries
                    Central.log(LogMessage.LOG_TYPE.ERROR,
                                "Load errors(Stage " + stage + ") - no more retries");
                    helper.resetConnPool();
                    break;
                }
            } finally { // Save
                // The field is cleared before cleanup, so it never points at a connection already
                // returned to the pool.
                Connection acquired = conn;
                conn = null;
                try {
                    if (acquired != null) {
                        try {
                            if (!acquired.getAutoCommit()) {
                                // The commit, and the spool deletion after it, happen only when
                                // the attempt succeeded; a failed deletion only warns because the
                                // data is already committed.
                                if (msg == null) { // All good commit
                                    acquired.commit();
                                    // Remove spool files
                                    try {
                                            deleteFiles(tf);
                                    } catch (Exception delEx) {
                                        // Spool file removal is cleanup only - the load committed above.
                                        Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.MST90,
                                            "Could not delete spool after commit for " + tf.getDestFullTable() + " - " + delEx);
                                    }
                                } else { // Roll back any uncommitted data
                                    acquired.rollback();
                                }
                            }
                        } catch (Exception ex) {
                            // A commit or rollback that throws is answered with a rollback; if
                            // that fails too, the pool is reset.
                            try {
                                acquired.rollback();
                            } catch (Exception rbEx) {
                                Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.MST87,
                                    "Rollback after failed commit on " + tf.getDestFullTable() + " failed - " + rbEx);
                                helper.resetConnPool();
                            }
                            // A commit failure turns a successful attempt into a failure (MST88),
                            // so the after-load steps below are skipped and the outcome counts as
                            // failed.
                            if (msg == null) {
                                msg = ErrorCode.MST88.format(
                                    "Table " + tf.getDestFullTable() + " commit failed after stage " + stage + " - " + ex);
                                Central.log(LogMessage.LOG_TYPE.ERROR, msg);
                            }
                        }
                        // Append-only data gets the initial-load follow-up, anything else the
                        // merge follow-up, both on the still-held connection before its release.
                        try {
                            if (msg == null && tf.isAppendData()) {
                                // Append-only data
                                afterInitialLoad(tf, acquired);
                            } else if (msg == null) {
                                afterMerge(tf, acquired);
                            }
                        } catch (Exception afterEx) {
                            loadEx = afterEx;
                            msg = ErrorCode.PGT54.format(tf.getDestFullTable() + " after stage " + stage + " - " + afterEx);
                            Central.logException(afterEx);
                            Central.log(LogMessage.LOG_TYPE.ERROR, msg);
                        } finally {
                            helper.releaseConnection(acquired); // Return connection to pool
                        }
                    }
                } finally {
                    // In its own finally, so the lock is released even if the cleanup above
                    // throws; the held check covers attempts that failed before lock().
                    if (destLock != null && destLock.isHeldByCurrentThread()) {
                        destLock.unlock();
                    }
                }
            }
            try {
                // Reached only after a failed attempt that will be retried; an interrupt cuts the
                // sleep short and the retry goes on.
                Thread.sleep(ERROR_DELAY_MS);
            } catch (InterruptedException e) {}
        }
        // Quarantine needs all three: a failure, SAT005 somewhere in the failure's cause chain,
        // and the reload flag of the source table.
        waits = msg != null && isSat005(loadEx) && waitsForReload(tf);
        // A failure fails the batch unless the table waits for its reload or the error is permanent
        if (msg != null && !waits && !SqlErrorClassifier.isPermanent(loadEx)) {
            helper.markBatchFailed();
        }
        // A table waiting for its reload is not counted among the failed tables
        errTabCounted = msg != null && !waits;
        if (waits) {
            // Not failed - the table waits for its reload; its remaining files are skipped
            quarantined = true;
            helper.endQuarantinedLoad(tf, tabName, msg);
        } else {
            helper.endLoad(tf, tabName, msg);
        }
    }

    /**
     * Reports a file of a table that waits for its reload as quarantined, or logs a skipped schema change, without
     * loading it.
     */
    private void skipForReload(SIFile tf) {
        // Tab files are still started and ended so the helper records each as quarantined; schema
        // changes are only logged.
        if (tf instanceof SITabFile) {
            helper.startLoad((SITabFile)tf);
            helper.endQuarantinedLoad((SITabFile)tf, tabName, "skipped - the table waits for its reload");
        } else {
            Central.log(LogMessage.LOG_TYPE.INFO,
                "Skipping a schema change of " + tabName + " - the table waits for its reload");
        }
    }

    /**
     * Whether an {@link IngestException} carrying SAT005 is anywhere in the cause chain - it can be several levels down.
     */
    private static boolean isSat005(Throwable ex) {
        // Matches the "(SAT005): " marker in the message of any IngestException down the getCause
        // chain; for example, such an exception wrapped inside a SQLException still matches.
        String code = "(" + ErrorCode.SAT005.name() + "): ";
        for (Throwable cur = ex; cur != null; cur = cur.getCause()) {
            if (cur instanceof com.elnenia.flow.ingest.util.IngestException
                && cur.getMessage() != null && cur.getMessage().contains(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Is the table waiting for its reload? Checks the reload flag of the source table the spool was extracted for.
     */
    protected boolean waitsForReload(SITabFile tf) {
        // No source table means no reload flag, so the table does not wait.
        String table = tf.getSourceTable();
        return table != null && ReloadFlags.isSet(table);
    }

    // Mockery routines to make compiler happy

    @Override
    public String[][] getFields() {
        // getFields, getDbUrl, getDriver, open, write and close always throw IngestException on
        // this worker, while getNullDate, getStats and allowStgDrop defer to the parent.
        throw new IngestException(ErrorCode.MST12.format());
    }

    @Override
    public String getDbUrl() {
        throw new IngestException(ErrorCode.MST15.format());
    }

    @Override
    public String getDriver() {
        throw new IngestException(ErrorCode.MST19.format());
    }

    @Override
    public String getNullDate() {
        return parent.getNullDate();
    }

    @Override
    public String getStats(String tab) {
        return parent.getStats(tab);
    }

    public void open(JobRecord jobRec, String fileId) {
        throw new IngestException(ErrorCode.MST29.format());
    }

    @Override
    public void write(String s) {
        throw new IngestException(ErrorCode.MST34.format());
    }

    @Override
    public void close() {
        throw new IngestException(ErrorCode.MST37.format());
    }

    @Override
    public boolean allowStgDrop() {
        return parent.allowStgDrop();
    }

}
