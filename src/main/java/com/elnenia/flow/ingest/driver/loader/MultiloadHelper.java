/*
 * Runs one load batch in parallel. close() sizes a fixed thread pool from the site settings and
 * queues one worker per table, each built by the parent through MultiloadThreadable. It then waits
 * for every worker, closes all pooled connections, settles the staging files, job records and
 * status, and fails the file when its table errors may not be passed over. Workers call startLoad
 * or startLoadTask first and endLoad or endQuarantinedLoad last, and borrow JDBC connections
 * through getConnection and releaseConnection. batchFailed and the parent's table counters are
 * shared between close() and the workers.
 */
package com.elnenia.flow.ingest.driver.loader;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.driver.BatchStatistics;
import com.elnenia.flow.ingest.driver.Driver;
import com.elnenia.flow.ingest.driver.DriverType;
import com.elnenia.flow.ingest.driver.ELResult;
import com.elnenia.flow.ingest.driver.Factory;
import com.elnenia.flow.ingest.driver.Loader;
import com.elnenia.flow.ingest.driver.Mailer;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.main.FlowStatus;
import com.elnenia.flow.ingest.main.Monitor;
import com.elnenia.flow.ingest.util.IngestException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MultiloadHelper {

    /**
     * Thread count used when the site setting is missing or is not an integer.
     */
    static final int MAX_THREADS = 5;

    /**
     * Connections handed out by getConnection and not yet released.
     */
    protected List<Connection> activeConnections = new ArrayList<>();
    /**
     * Free connections that getConnection may hand out again after a validity check.
     */
    protected List<Connection> unusedConnections = new ArrayList<>();
    // Connections that were active during the last reset so we can't put them back in the free pool
    protected List<Connection> disposeConnections = new ArrayList<>();
    /**
     * Guards the three connection lists in getConnection, releaseConnection and resetConnPool.
     */
    protected Object connectionLock = new Object();

    protected RdbmsUtilLoader parent = null;
    /**
     * Base for worker thread names built by setName; it is captured here and again at each
     * close().
     */
    protected String parentThreadName;
    /**
     * Next suffix handed out by getNewId, starting at 1.
     */
    int threadInx = 1;
    ExecutorService executor = null;
    /**
     * Once true, continuePastTableErrors returns false, so any table error fails the file; it is
     * volatile so a value written on one thread is seen by the others.
     */
    volatile boolean batchFailed = false;

    public MultiloadHelper(final RdbmsUtilLoader ldr) {
        this.parentThreadName = Thread.currentThread().getName();
        this.parent = ldr;
    }

    /**
     * Resetting the parent counts and batchFailed first lets each call start a fresh batch. The
     * finally block waits for every worker to end before any connection list is emptied below.
     */
    public void close() {
        parentThreadName = Thread.currentThread().getName();
        parent.initCounts();
        batchFailed = false;
        long fId = parent.getFId();
        // initialize parameters
        String s = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_SITE
                , ConfigManager.CONFIG_ID_CDC_DST, ConfigManager.CONFIG_SETTINGS_DST_OPT_MAX_THREADS, "x");
        // With the fallback "x" or any other non-integer, parseInt throws and mp stays 5; a
        // setting of "8" gives eight threads. Zero or a negative value makes newFixedThreadPool
        // throw IllegalArgumentException.
        int mp = MultiloadHelper.MAX_THREADS;
        try {
            mp = Integer.parseInt(s);
        } catch (Exception ex) {
            // ignore
        }
        executor = Executors.newFixedThreadPool(mp);

        Map<String, String> mapDrv = Central.getConfigManager()
                .getConfigSection(ConfigManager.CONFIG_SECTION_SITE
                        , ConfigManager.CONFIG_ID_CDC_SRC);
        try {
            Driver drv = Factory.getDriver(DriverType.Extractor, mapDrv.get(ConfigManager.CONFIG_PARAM_TYPE));
            drv.setParams(mapDrv);

            // start a thread per load file
            Iterator<String> it = this.parent.getFileList().keySet().iterator();
            // The loop only queues work, because processFileList hands each worker to the executor
            // and returns at once.
            while (it.hasNext()) {
                String tab = it.next();
                List<SIFile> tfList = this.parent.getFileList().get(tab);
                processFileList(tab, tfList);
            }
        } catch (Exception ex) {
            // mark the whole batch as failed
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.REL229, ex);
            // After a dispatch failure, batchFailed stops table errors from being passed over, and
            // at least one error is counted, so the error branch below and failIfTablesErrored
            // both treat the file as failed.
            batchFailed = true;
            // next check will fail the load
            if (parent.getErrTab() == 0) {
                parent.incErrTab();
            }
        } finally {
            // wait for shutdown
            executor.shutdown();
            boolean interrupted = false;
            while (!executor.isTerminated()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                // restore the interrupt flag
                Thread.currentThread().interrupt();
            }
        }

        // clean up active and inactive connections
        while (activeConnections.size() > 0) {
            Connection c = activeConnections.remove(0);
            try {
                c.close();
                Central.log(LogMessage.LOG_TYPE.WARNING, "Warning(RML188): Grabbed connection " + c);
            } catch (Exception ex) {
                Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RML191, "Unable to close connection " + c + " - " + ex.getMessage());
            }
        }
        // Connections that resetConnPool moved here and that were never released.
        while (disposeConnections.size() > 0) {
            Connection c = disposeConnections.remove(0);
            try {
                c.close();
                Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RML198, "Grabbed connection " + c);
            } catch (Exception ex) {
                Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RML201, "Unable to close connection " + c + " - " + ex.getMessage());
            }
        }
        while (unusedConnections.size() > 0) {
            Connection c = unusedConnections.remove(0);
            try {
                c.close();
            } catch (Exception ex) {
                Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RTL211, "Unable to close connection " + c + " - " + ex.getMessage());
            }
        }
        // delete staging files unless table errors stop this file
        deleteStagingFilesUnlessFailed();

        // update load ended for file entry and set status accordingly
        ELResult result = null;
        if (parent.getJobRecord() != null) {
            parent.getJobRecord().closeFile(true, "");
            result = parent.closeRLJob();
        }
        // Any counted table error marks the file as failed, whether or not the load goes on to the
        // next file.
        if (parent.getErrTab() != 0) {
            Central.setSIStatus("E", "Error loading file " + fId);
            if (continuePastTableErrors()) {
                Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SSR136
                        , "Loading file " + fId + " - " + parent.getErrTab() + " table errors; continuing with the next file");
            } else {
                Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.RML188,
                        "Loading file " + fId + " - " + parent.getErrTab() + " table errors");
            }

            // report the error
            Mailer mailer = Central.getMailer();
            if (mailer != null) {
                try {
                    mailer.sendMessage("Flow Error Report: Errors loading " + parent.getErrTab() + " of " + parent.getAllTab() + " tables"
                            , Central.getLoadReport());
                } catch (Exception ex) {
                    Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.RUL133, ex);
                }
            }
            FlowStatus.getFlowStatus().updateLoadError((int) fId, parent.getErrTab() + " table errors", null);
        } else {
            Central.setSIStatus("I", "Loaded file " + fId);
            // result comes from closeRLJob in the job-record branch above, and is null without a
            // job record.
            FlowStatus.getFlowStatus().updateLoadEnd((int) fId, result == null ? null : result.srcDate);
        }
        BatchStatistics.setLoadEnd(fId);
        if (result != null) {
            Central.log(LogMessage.LOG_TYPE.INFO, this.parent.getLoadString(fId, result));
        }
        Central.closeLoadReport();
        try {
            if (this.parent.conn != null) {
                this.parent.conn.close();
                this.parent.conn = null;
            }
        } catch (Exception ex) {
            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.MLH183, "Unable to close parent connection - " + ex.getMessage());
        }
        this.parent.getFileList().clear();
        // Thrown last, so connections, reports, status and the parent connection are all settled
        // before the caller sees the failure.
        failIfTablesErrored(fId);
    }

    // keep the staging files when table errors stop the file so the delta can be retried
    void deleteStagingFilesUnlessFailed() {
        // Files are kept only when errors exist and may not be passed over. With zero errors, or
        // with a full-extract job and no batch failure, every SIFile of every table is deleted.
        if (parent.getErrTab() != 0 && !continuePastTableErrors()) {
            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RML187
                    , "Keeping staging files after " + parent.getErrTab() + " table error(s); will retry this delta");
            return;
        }
        Iterator<String> it = this.parent.getFileList().keySet().iterator();
        while (it.hasNext()) {
            String tab = it.next();
            List<SIFile> tfList = this.parent.getFileList().get(tab);
            for (SIFile tf : tfList) {
                this.parent.deleteFiles(tf);
            }
        }
    }

    /**
     * Thrown by endLoad on the worker thread after the table failure has been counted and
     * recorded.
     */
    static class TableLoadFailedException extends IngestException {
        private static final long serialVersionUID = 1L;

        TableLoadFailedException(String msg) {
            super(msg);
        }
    }

    // fail the file on table errors unless those errors may be passed over
    void failIfTablesErrored(long fId) {
        // With two table errors on a job that is not a full extract, this throws; on a
        // full-extract job it returns, unless batchFailed is set.
        if (parent.getErrTab() != 0 && !continuePastTableErrors()) {
            throw new IngestException(ErrorCode.RML188.format("Loading file " + fId + " - " + parent.getErrTab() + " table errors"));
        }
    }

    private boolean continuePastTableErrors() {
        // Table errors are passed over only for a full-extract job record when the batch has not
        // failed; a null job record always means stop.
        return !batchFailed && parent.getJobRecord() != null && parent.getJobRecord().isFullExtract();
    }

    // marks the whole batch as failed so table errors are not passed over
    void markBatchFailed() {
        batchFailed = true;
    }

    /**
     * Unlike endLoad, this never raises the error count, so a quarantined table alone does not
     * fail the file. It still lowers the pending count and closes the table's job entry.
     */
    public void endQuarantinedLoad(SITabFile tf, String tab, String msg) {
        if (parent.getJobRecord() != null) {
            parent.getJobRecord().noteQuarantinedTable(tab);
        }
        // the table was loaded without its changes, which wait for its reload
        parent.decProcTab();
        parent.closeRLTable(tf.tabJobId, tab, msg, tf);
        Central.log(LogMessage.LOG_TYPE.WARNING, "Loaded table " + parent.getDeltaLoadLogTableName(tf)
                + " without its changes, which wait for its reload (" + parent.getProcTab() + " of " + parent.getAllTab() + " left)");
        Monitor.setTabStatus(tf.getSourceTableName(), Monitor.TabStatus.TAB_STAT_ERROR, tf.getFileId());
    }

    protected void processFileList(String tab, List<SIFile> tfList) {
        // ensure the input files are closed
        if (tfList != null && tfList.size() > 0) {
            // Only the last file of the list is closed, and only if it is an SITabFile; a null or
            // empty list still queues a worker.
            SIFile tf = tfList.get(tfList.size() - 1);
            if (tf instanceof SITabFile) {
                ((SITabFile) tf).close();
            }
        }
        // create load thread and start it
        Runnable worker = ((MultiloadThreadable) parent).getThread(parent, this, tab, tfList);
        executor.execute(worker);
    }

    /**
     * Same closing sequence as in close(), without taking connectionLock, and it also logs each
     * free connection it closes.
     */
    protected void shutdownConnPool() {
        // clean up active and inactive connections
        while (activeConnections.size() > 0) {
            Connection c = activeConnections.remove(0);
            try {
                c.close();
                Central.log(LogMessage.LOG_TYPE.WARNING, "Warning(RML188): Grabbed connection " + c);
            } catch (Exception ex) {
                Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RML191, "Unable to close connection " + c + " - " + ex.getMessage());
            }
        }
        while (disposeConnections.size() > 0) {
            Connection c = disposeConnections.remove(0);
            try {
                c.close();
                Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RML198, "Grabbed connection " + c);
            } catch (Exception ex) {
                Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RML201, "Unable to close connection " + c + " - " + ex.getMessage());
            }
        }
        while (unusedConnections.size() > 0) {
            Connection c = unusedConnections.remove(0);
            try {
                c.close();
                Central.log(LogMessage.LOG_TYPE.INFO, "Closed connection " + c);
            } catch (Exception ex) {
                Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RTL211, "Unable to close connection " + c + " - " + ex.getMessage());
            }
        }
    }

    // Called by thread load routines before the actual load action; tf is used as identifer
    public void startLoad(SITabFile tf) {
        // Renames the worker thread, then opens the table's job entry. The tabJobId set here is
        // what endLoad passes to closeRLTable, and a job record is required.
        setName(parentThreadName);
        tf.tabJobId = parent.getJobRecord().openTable(tf.getSourceTable(), false);
    }

    /* Variation of startLoad that does not require knowledge of the staging file
     * so no tabJobId is assigned.
     */
    public void startLoadTask() {
        setName(parentThreadName);
    }

    // Called by thread load routines at the completion of the load
    // An empty (null) msg indicates that the load completed w/o any errors
    public void endLoad(SITabFile tf, String tab, String msg) {
        if (msg != null) {
            // On failure the error is counted and the table noted on the job record before the
            // common bookkeeping.
            parent.incErrTab();
            if (parent.getJobRecord() != null) {
                parent.getJobRecord().noteFailedTable(tab);
            }
        }
        // Both outcomes lower the pending count and close the table's job entry before logging, so
        // the "left" figure already excludes this table.
        parent.decProcTab();
        parent.closeRLTable(tf.tabJobId, tab, msg, tf);
        if (msg != null) {
            Central.log(LogMessage.LOG_TYPE.INFO, "Loaded table " + parent.getDeltaLoadLogTableName(tf)
                    + " with errors (" + parent.getProcTab() + " of " + parent.getAllTab() + " left)");
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.RSM51, "" + msg);
            Monitor.setTabStatus(tf.getSourceTableName(), Monitor.TabStatus.TAB_STAT_ERROR, tf.getFileId());
            // Thrown only after all bookkeeping, so the failure is already counted when it leaves
            // the worker.
            throw new TableLoadFailedException(msg);
        } else {
            Central.log(LogMessage.LOG_TYPE.INFO, "Loaded table " + parent.getDeltaLoadLogTableName(tf)
                    + "(" + parent.getProcTab() + " of " + parent.getAllTab() + " left)");
            // Only a clean load creates a load entry and marks the table as loaded.
            Loader.createLoadEntry(parent.getFId(), tab);
            Monitor.setTabStatus(tf.getSourceTableName(), Monitor.TabStatus.TAB_STAT_LOADED, tf.getFileId());
        }
    }

    /**
     * Synchronized so that workers renaming themselves at the same time get distinct suffixes.
     */
    public synchronized int getNewId() {
        return threadInx++;
    }

    public void setName(String tName) {
        // Any text after the last colon is replaced: "main:0003" becomes "main:" plus the next id,
        // say "main:0012". A name without a colon, such as "worker", gets the suffix appended,
        // giving "worker:0001".
        int inx = tName.lastIndexOf(":");
        if (inx == -1) {
            inx = tName.length();
        }
        tName = tName.substring(0, inx) + ":" + String.format("%04d", getNewId());

        Thread.currentThread().setName(tName);
    }

    /**
     * Connection pool routines
     */
    public Connection getConnection() {
        synchronized (connectionLock) {
            Connection c;
            // no free connection?
            if (unusedConnections.size() == 0) {
                // With no free connection a new one is made, and any failure is rethrown as
                // IngestException.
                try {
                    c = parent.createConnRetry();
                    Central.log(LogMessage.LOG_TYPE.DEBUG, "Created new connection " + c);
                } catch (Exception ex) {
                    throw new IngestException(ex.getMessage(), ex);
                }
            } else {
                // reuse existing connection
                c = unusedConnections.remove(0);
                try {
                    // isValid waits up to ten seconds. A closed or invalid connection, or one
                    // whose check throws, is dropped and replaced by a new connection.
                    if (c.isClosed() || !c.isValid(10)) {
                        try {
                            c.close();
                        } catch (Exception ex) {
                            Central.logRecoverable(LogMessage.LOG_TYPE.ERROR, "Error in connection " + c + ": " + ex);
                        }
                        c = null;
                    }
                } catch (Exception ex) {
                    Central.logRecoverable(LogMessage.LOG_TYPE.ERROR, "Error in connection " + c + ": " + ex);
                    c = null;
                }
                if (c == null) {
                    c = parent.createConnRetry();
                    Central.log(LogMessage.LOG_TYPE.DEBUG, "Created new connection " + c);
                } else {
                    Central.log(LogMessage.LOG_TYPE.DEBUG, "Reusing connection " + c);
                }
            }
            // Every returned connection is recorded as active so releaseConnection can tell where
            // it belongs.
            activeConnections.add(c);
            return c;
        }
    }

    public void releaseConnection(Connection c) {
        synchronized (connectionLock) {
            // A connection returned as active goes back to the free pool. One moved to disposal by
            // resetConnPool is closed instead, and an unknown one is only logged.
            if (activeConnections.remove(c)) {
                unusedConnections.add(c);
            } else if (disposeConnections.remove(c)) {
                try {
                    c.close();
                } catch (Exception ex) {
                    Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RML237, "Unable to close connection " + c + " - " + ex.getMessage());
                }
            } else {
                // check for connections we did not account for
                Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.RTL548);
            }
        }
    }

    public void resetConnPool() {
        synchronized (connectionLock) {
            // close all available connections
            while (unusedConnections.size() > 0) {
                Connection c = unusedConnections.remove(0);
                try {
                    c.close();
                } catch (Exception ex) {
                    Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RTL291, "Unable to close connection " + c + " - " + ex.getMessage());
                }
            }
            // all active connections must be closed and cannot be re-used until they
            // are released
            disposeConnections.addAll(activeConnections);
            activeConnections.clear();
        }
    }

}
