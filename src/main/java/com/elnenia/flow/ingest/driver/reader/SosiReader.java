/*
 * Loads spool files produced by the writer into the destination, one file at a time. The read loop
 * takes the next file id from the writer and streams that file's gzipped pipe-delimited records
 * into the loader. After the loader closes, it acknowledges the file through the sequence manager,
 * updates reload flags and deletes the spool. A failed load keeps the spool and puts the scheduler
 * into Error, which pauses the loop so the same file can retry later. A static lock keeps loads
 * from overlapping work submitted through runIfNotLoading, and a static set carries skipped
 * initial loads until they are acknowledged.
 */
package com.elnenia.flow.ingest.driver.reader;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ReloadFlags;
import com.elnenia.flow.ingest.db.DbAccess;
import com.elnenia.flow.ingest.driver.Reader;
import com.elnenia.flow.ingest.driver.extractor.DbExtractor;
import com.elnenia.flow.ingest.driver.writer.SosiWriter;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.main.FlowStatus;
import com.elnenia.flow.ingest.main.Main;
import com.elnenia.flow.ingest.main.Monitor;
import com.elnenia.flow.ingest.metrics.FlowMetrics;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.SqlErrorClassifier;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

public class SosiReader extends Reader
{
    /**
     * Sleep in milliseconds between polls, used both while paused and when nothing was loaded.
     */
    private static final long TIME_MS_PAUSED = 2000;

    // Ensures at most one load cycle runs at a time. Other callers coordinate through this
    // gate and skip instead of starting a competing load.
    private static final ReentrantLock LOAD_GATE = new ReentrantLock();

    // File ids whose initial load was skipped after a permanent destination error; their
    // load job is closed as FAILED once the spool is acknowledged.
    static final Set<Integer> pendingSkippedLoads = ConcurrentHashMap.newKeySet();

    SosiWriter writer;
    /**
     * Id of the file being loaded; it also names the thread through setFileId. A value of -1 from
     * the writer means no file is ready.
     */
    int fileId = 0;

    public SosiReader(SosiWriter writer) {
        this.writer = writer;
    }

    public void read()
    {
        // loader must be configured before read starts; this fails fast instead of failing on the
        // first file.
        if (loader == null)
            throw new IngestException("Loader not yet configured.");

        // The exit flag is checked only between files, so a file already in progress always
        // finishes. It is set by requestExit or by an 'X' record in a loaded spool.
        while (!isExit)
        {
            if (shouldPauseLoad()) {   // scheduler in Error: hold loading so the same files can be retried later
                try {
                    Thread.sleep(TIME_MS_PAUSED);
                }
                catch (InterruptedException ex) {
                }
                // continue skips the gate entirely, so runIfNotLoading actions can run while
                // loading is paused.
                continue;
            }

            boolean loaded = false;
            // The gate is held from fetching the id to the end of the load, so runIfNotLoading
            // actions never overlap a file that is half loaded. lock() waits for any such action
            // to finish.
            LOAD_GATE.lock();
            try {
                fileId = writer.getNextFileId();
                setFileId();
                // The short-circuit keeps -1 from being loaded. loaded is also false when the file
                // was stale or its load or acknowledgement failed, which leads to the sleep below.
                loaded = fileId != -1 && loadOneFile(fileId);
            }
            finally {
                LOAD_GATE.unlock();
            }

            // Backs off only when nothing was loaded; after a successful load the next file is
            // taken at once.
            if (!loaded) {
                try {
                    Thread.sleep(TIME_MS_PAUSED);
                }
                catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * Runs `action` while holding the load gate, so it can't overlap a load. Returns false
     * (without running) if a load is in progress.
     */
    public static boolean runIfNotLoading(Runnable action) {
        // tryLock returns at once with false while a load holds the gate. Because the lock is
        // reentrant, the loading thread itself would get it.
        if (!LOAD_GATE.tryLock())
            return false;
        try {
            action.run();
            return true;
        }
        finally {
            LOAD_GATE.unlock();
        }
    }

    /** True when the scheduler is in Error and new loads must be held back. */
    boolean shouldPauseLoad() {
        return Central.isSchedError();
    }

    /** Asks the read loop to stop. */
    void requestExit() {
        // Takes effect at the next loop check; a load already in progress is not interrupted.
        isExit = true;
    }

    boolean loadOneFile(int id)
    {
        this.fileId = id;

        String inpFile = SosiWriter.getFullFileName("" + id);
        // A stale or already-loaded spool is handled entirely inside discardIfStale and counts as
        // not loaded.
        if (discardIfStale(id, inpFile))
            return false;

        // Runs after the stale check, so a spool that is discarded or already loaded leaves the
        // file's failed-load records untouched.
        Main.getSIProcess().getDbAccess().forgetFailedLoads(id);

        // tabs collects the tables created by 'C' records in this file. pendingTables caches each
        // table's reload check, so the lookup and its warning happen once per table per file.
        Set<String> tabs = new HashSet<>();
        Map<String, Boolean> pendingTables = new HashMap<>();
        // Keeps the last record read. After a failure it holds the record being processed, and
        // tableOf takes the failed table from it.
        String inpLine = null;
        boolean initialized = false;
        // Start time in milliseconds, used for the read rate and for the loading duration in the
        // finally block.
        long spoolStartNs = System.currentTimeMillis();
        long recordCount = 0;
        long bytesRead = 0;
        boolean success = false;
        // True only when the loader was opened and then closed without error. A load counts only
        // when both this and success hold.
        boolean loaderClosed = false;
        boolean discardedStale = false;
        // Errors are captured, not rethrown, and handled after the loader is closed.
        Exception loaderCloseEx = null;
        // Error from opening or reading the file. It decides between skipping the file and pausing
        // the scheduler.
        Exception fatalEx = null;

        try {
            try (
                FileInputStream fin = new FileInputStream(inpFile);
                BufferedReader inp = new BufferedReader(new InputStreamReader(
                        new GZIPInputStream(fin), "utf-8"));
            )
            {
                // A new LOAD job is opened for each attempt. If this throws, initialized stays
                // false, close is skipped, and the failure path keeps the spool and pauses.
                loader.open(Main.getSIProcess().getDbAccess().getNewJob("LOAD", "NORMAL", id), id);
                initialized = true;
                while ((inpLine = inp.readLine()) != null)
                {
                    // Counts characters plus one for the newline stripped by readLine. For
                    // example, "orders|I|5" adds 11.
                    bytesRead += inpLine.length() + 1;
                    recordCount++;
                    // Records have the form TABLE|OP|...; a line without '|' yields one field and
                    // is ignored.
                    String p[] = inpLine.split("\\|");

                    // An 'X' record ends the read loop after this file, but the remaining records
                    // are still loaded. Other rows are skipped only when the table is named, the
                    // op is not a truncate 't', the table was not created in this file, and it is
                    // flagged for reload. Everything else goes to loader.write.
                    if (p.length > 1)
                    {
                        // The table is remembered so its later rows are written even if it is
                        // flagged for reload. After acknowledgement it is cleared from the reload
                        // store.
                        if (p[1].charAt(0) == 'C')
                        {
                            tabs.add(p[0]);
                            loader.create(inpLine);
                        }
                        else if (p[1].charAt(0) == 'X')
                            this.isExit = true;
                        else if (! p[0].isEmpty() &&
                            ! (p[1].charAt(0) == 't') && // not truncate
                            ! tabs.contains(p[0])  &&   // not created in this file
                            pendingTables.computeIfAbsent(p[0], t -> isReloadPending(id, t)))  // flagged for reload
                            ;  //skip;
                        else
                            loader.write(inpLine);
                    }
                }

                // end of record loop: we succeeded up to here
                long elapsedMs = System.currentTimeMillis() - spoolStartNs;
                // Guards against dividing by zero for loads under one millisecond. The rate is
                // characters per second: for example, 14000 read in 500 ms gives 28000.
                if (elapsedMs > 0)
                    FlowMetrics.setSpoolReadRate(bytesRead * 1000.0 / elapsedMs);
                if (recordCount > 0)
                    FlowMetrics.recordBatchSize("load", recordCount);
                // Reached only when every record reached the loader; a failure to close the loader
                // can still make the load fail.
                success = true;
            }
        }
        catch (FileNotFoundException ex)
        {
            // The spool may have been discarded meanwhile; only a file that is not stale is an error.
            discardedStale = discardIfStale(id, inpFile);
            // With the file missing, discardIfStale returns false only when the spool is again a
            // regular file with a known run id and no loaded batch, as with an unreadable file.
            // Only then is this an error.
            if (!discardedStale)
                fatalEx = new IngestException(ErrorCode.SSR62.format("Temp file " + inpFile + " not found"), ex);
        }
        catch (Exception ex)
        {
            // An IngestException is kept as it is; any other error, including SQL errors from the
            // loader, is wrapped with SSR96 and keeps the original as its cause.
            fatalEx = ex instanceof IngestException ? ex : new IngestException(ErrorCode.SSR96.format(ex), ex);
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SSR96, "file id=" + id + ", error=" + ex);
        }
        finally
        {
            try
            {
                // Only an opened loader is closed. A close failure is captured so it can become
                // the reported cause of the pause.
                if (initialized) {
                    loader.close();
                    loaderClosed = true;
                }
            }
            catch (Exception ex)
            {
                loaderCloseEx = ex;
                Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SSR110, "Load of file " + id +" failed - " + ex);
            }

            double spoolDuration = (System.currentTimeMillis() - spoolStartNs) / 1000.0;
            // Labelled success only when every record was read and the loader closed.
            FlowMetrics.recordLoadingDuration(success && loaderClosed ? "success" : "failed", spoolDuration);

            DbAccess da = Main.getSIProcess().getDbAccess();
            // A permanent error on a full-extract spool holding a single table is reported and
            // skipped, so loading continues with the next file.
            String failedTable = tableOf(inpLine);
            // All conditions must hold: the load failed after the loader closed, the file is a
            // full extract, the error is permanent, and the spool holds a single table. The file
            // is then treated as loaded, so it is acknowledged and deleted, its table is recorded
            // for a reload flag, and the id waits in pendingSkippedLoads. If the error came before
            // any record, failedTable is null, hasOtherTable returns true, and nothing is skipped.
            if (!discardedStale && !success && loaderClosed && fatalEx != null
                    && da.isFullExtract(id)
                    && SqlErrorClassifier.isPermanent(fatalEx)
                    && !hasOtherTable(inpFile, failedTable)) {
                reportSkippedInitialLoad(id, fatalEx);
                success = true;
                pendingSkippedLoads.add(id);
                da.noteFailedInitialTable(id, failedTable);
            }
            // A stale spool was already handled by discardIfStale, so neither acknowledgement nor
            // pause applies.
            if (!discardedStale)
            {
                if (success && loaderClosed)
                {
                    try
                    {
                        // flag the failed initial tables for reload and clear the flag of the created ones
                        Set<String> failedTabs = da.failedInitialTables(id);
                        // Failed tables are flagged before being removed from tabs, so a table
                        // created and failed in the same file ends up flagged. Quarantined tables
                        // keep whatever flag they had.
                        setReloadFlag(failedTabs, true);
                        tabs.removeAll(failedTabs);
                        tabs.removeAll(da.takeQuarantinedTables(id));
                        setReloadFlag(tabs, false);
                        // Pending reload flags are saved before the watermark moves past this file.
                        saveReloadFlags();

                        // Advance the watermark; if it cannot be recorded, keep the spool
                        if (!Central.getSeqManager().processedFile(id))
                        {
                            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SSR131,
                                "Keeping spool " + inpFile + " - its load could not be recorded; this delta will be retried");
                            // Clearing success keeps the full-extract flag and makes the method
                            // return false, so read backs off. The scheduler is not paused on this
                            // path.
                            success = false;
                        }
                        else
                        {
                            // Runs only once the watermark is recorded: it closes a skipped file's
                            // job as FAILED and resets its failed tables' initial extract before
                            // the spool is deleted.
                            recordSkippedLoadFailed(da, id);
                            resetFailedInitialTables(da, id);
                            // a failed delete only warns; the spool is removed at the next startup
                            if (!new File(inpFile).delete())
                            {
                                Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SSR133,
                                    "Loaded spool " + inpFile + " was acknowledged but could not be deleted; it will be removed at the next startup");
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SSR120, "Failed to ack loaded file " + id + " - " + e);
                        // Any acknowledgement error keeps the spool and the full-extract flag,
                        // without pausing the scheduler.
                        success = false;
                    }
                }
                else
                {
                    Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SSR121, "Keeping spool " + inpFile + " after load failure; will retry this delta");
                    // After a read or write error the loader's close recorded the batch from part
                    // of the file; record it as failed, or the retry would discard it as loaded.
                    if (loaderClosed && fatalEx != null)
                    {
                        try
                        {
                            da.closeLoadJob(id, "FAILED", 0, 1);
                        }
                        catch (Exception e)
                        {
                            Central.log(LogMessage.LOG_TYPE.WARNING, "Unable to record failed load of file " + id + " - " + e);
                        }
                    }
                    // Reports the close error when there is one, otherwise the read error. On this
                    // path at least one of them is always set.
                    pauseSchedulerAfterLoadFailure(id, loaderCloseEx != null ? loaderCloseEx : fatalEx);
                }
            }
            // The full-extract flag is cleared only for a file that was loaded or skipped and then
            // acknowledged. Any failure keeps it for the retry.
            if (success && loaderClosed)
                da.clearFullExtract(id);
            // Restores the idle thread name on every path.
            resetFileId();
        }

        return success && loaderClosed;
    }

    /**
     * Decides whether the spool must not be loaded. An already-loaded batch is acknowledged
     * and its spool deleted; a spool that is missing or whose run id is unresolved is
     * discarded without advancing the watermark so it is re-extracted.
     * @return true when the spool is not to be loaded
     */
    boolean discardIfStale(int id, String inpFile) {
        // The run id and file presence are read before the loaded-batch check but are used only
        // when the batch is not yet loaded.
        String fileRunId = Main.getSIProcess().getDbAccess().getRunId(id);
        boolean spoolMissing = !new File(inpFile).isFile();
        // An already-loaded batch takes precedence over the other checks: it is acknowledged
        // rather than reloaded. true is returned even if that acknowledgement fails, leaving the
        // spool for a later call.
        if (Boolean.TRUE.equals(Main.getSIProcess().getDbAccess().isBatchLoaded(id))) {
            Central.log(LogMessage.LOG_TYPE.INFO, "Info(SSR126): Discarding already-loaded spool for file " + id + " (s_batches SUCCESS)");
            try
            {
                // Pending reload flags are saved before the watermark moves past this file.
                saveReloadFlags();
                // do not delete the spool if the watermark cannot be recorded
                if (Central.getSeqManager().processedFile(id))
                {
                    DbAccess da = Main.getSIProcess().getDbAccess();
                    recordSkippedLoadFailed(da, id);
                    resetFailedInitialTables(da, id);
                    da.clearFullExtract(id);
                    deleteSpoolFile(inpFile);
                }
                else
                {
                    Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SSR132, "Keeping already-loaded spool " + inpFile + " - the ack could not be recorded");
                }
            }
            catch (Exception ex)
            {
                Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SSR128, "Could not ack loaded file " + id + " - " + ex);
            }
            return true;
        }
        // Normal case: the spool is present and its run id is known.
        if (fileRunId != null && !spoolMissing)
            return false;   // the spool is here and its run is known - load normally

        // discard without advancing the watermark, then drop the spool file
        String reason = spoolMissing ? "spool file missing" : "extract run id unresolved after restart";
        Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SSR129, "Re-extracting file " + id + " (" + reason +
            "); discarding spool without advancing the CDC watermark so no changes are skipped");
        try
        {
            // Only a recorded discard clears the full-extract flag and deletes the spool; an
            // unrecorded one keeps an existing spool on disk.
            boolean discarded = Central.getSeqManager().discardFile(id);
            if (discarded)
            {
                Main.getSIProcess().getDbAccess().clearFullExtract(id);
                deleteSpoolFile(inpFile);
            }
            else if (!spoolMissing)
            {
                Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SSR134, "Keeping spool " + inpFile +
                    " - its discard could not be recorded; startup reconciliation retries it against the log");
            }
            // The extractor is told whenever this point is reached, even after an unrecorded
            // discard, unless an earlier step threw.
            DbExtractor ext = Central.getExtractor();
            if (ext != null)
                ext.onSpoolDiscarded(id);
        }
        catch (Exception ex)
        {
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SSR130, "Could not discard file " + id + " for re-extraction - " + ex);
        }
        // Always true: the spool is never loaded on this path, even when the discard failed.
        return true;
    }

    /** Deletes the extracted spool file, tolerating an already-missing file. */
    private void deleteSpoolFile(String inpFile) {
        java.io.File spool = new java.io.File(inpFile);
        // The exists check makes an already-missing spool a no-op; only a failed delete of a file
        // that is present logs a warning.
        if (spool.exists() && !spool.delete())
            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SSR127, "Could not delete " + inpFile);
    }

    /** Extracts the TABLE field of a data record ("table|op|..."); null for anything else. */
    static String tableOf(String record) {
        // For example, "orders|I|5" gives "orders". A record starting with '|', a line without
        // '|', or null gives null.
        int inx = record == null ? -1 : record.indexOf('|');
        return inx > 0 ? record.substring(0, inx) : null;
    }

    /**
     * True when the spool holds a data record for a table other than {@code skip}, or when
     * that cannot be determined (unreadable spool -> conservative).
     */
    static boolean hasOtherTable(String inpFile, String skip) {
        // Without a known table the spool can't be shown to hold one table, so it is treated as
        // mixed and the skip is blocked.
        if (skip == null)
            return true;
        try {
            BufferedReader inp = new BufferedReader(new InputStreamReader(
                new GZIPInputStream(new FileInputStream(inpFile)), "utf-8"));
            try {
                String line;
                // Scans the whole spool, including 'C' records; the first record naming another
                // table answers true.
                while ((line = inp.readLine()) != null) {
                    String tab = tableOf(line);
                    if (tab != null && !tab.equals(skip))
                        return true;
                }
                return false;
            }
            finally {
                inp.close();
            }
        }
        catch (Exception ex) {
            // Any read error answers true, which also blocks the skip.
            return true;
        }
    }

    /** Logs, flags and mails a skipped initial load file. */
    private void reportSkippedInitialLoad(int id, Exception ex) {
        Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SSR136, "Initial load file " + id
            + " had load errors - " + ex + "; continuing with the next file");
        // Sets status E and marks the file's tables in error before mailing. A mail failure is
        // only logged, so the skip still goes ahead.
        Central.setSIStatus("E", "Error loading file " + id);
        FlowStatus.getFlowStatus().updateLoadError(id, "Load errors - " + ex, null);
        Monitor.setFullFileTabError(id);
        try {
            Central.sendMessage("Flow: Error loading file " + id, "Exception: " + ex +
                "\nFlow continued with the next file. Fix the destination issue and run a new-table sync or full extract to reload the failed tables; their changes are skipped until then.");
        }
        catch (Exception e) {
            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SSR125, "Unable to send load-failure mail - " + e);
        }
    }

    /**
     * Takes the failed initial tables recorded for the file and resets their initial extract.
     * Returns the table names.
     */
    private Set<String> resetFailedInitialTables(DbAccess da, int id) {
        // Each table's reset is tried on its own; a failure is logged and the remaining tables
        // continue.
        Set<String> tabs = da.takeFailedInitialTables(id);
        for (String tab : tabs) {
            try {
                Central.getSeqManager().resetTableExtract(tab);
            }
            catch (Exception e) {
                Central.log(LogMessage.LOG_TYPE.WARNING, "Unable to reset initial extract of " + tab + " - " + e);
            }
        }
        return tabs;
    }

    /** True when the table is flagged for reload; its changes are then skipped. */
    static boolean isReloadPending(int id, String table) {
        // Called through computeIfAbsent in loadOneFile, so this warning is logged at most once
        // per table per file.
        boolean pending = ReloadFlags.isSet(table);
        if (pending)
            Central.log(LogMessage.LOG_TYPE.WARNING, "Skipping changes for " + table + " in file "
                + id + " - its initial load failed; run a new-table sync or full extract to reload it");
        return pending;
    }

    /** Flags (on) or clears tables in the shared reload store. */
    static void setReloadFlag(Set<String> tabs, boolean on) {
        ReloadFlags.set(tabs, on);
    }

    /** Saves flags set after the last save. */
    static void saveReloadFlags() {
        ReloadFlags.saveUnsaved();
    }

    /** Closes the load job of a skipped initial load as FAILED, once per file. */
    private void recordSkippedLoadFailed(DbAccess da, int id) {
        // remove returns true only while the id is still pending, so the job is closed at most
        // once, even though both the acknowledgement path and discardIfStale call this.
        if (!pendingSkippedLoads.remove(id))
            return;
        try {
            da.closeLoadJob(id, "FAILED", 0, 1);
        }
        catch (Exception e) {
            Central.log(LogMessage.LOG_TYPE.WARNING, "Unable to record failed load of file " + id + " - " + e);
        }
    }

    /**
     * Sets the scheduler to Error after a load failure and mails it; the same spool is retried
     * after the operator fixes the issue.
     */
    void pauseSchedulerAfterLoadFailure(int id, Exception cause) {
        Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SSR122, "Scheduler set to OFF due to load failure of file " + id);
        Central.log(LogMessage.LOG_TYPE.INFO, "Info(SSR123): To resume: Fix the destination issue and turn the scheduler ON; the same spool will retry");
        try
        {
            // Each step is guarded on its own, so a failure to set the Error status still lets the
            // mail go out.
            Central.setRunning(FlowStatus.SchedStatus.Error, "Load Failure", "file " + id + " failed to load");
        }
        catch (Exception e)
        {
            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SSR124, "Unable to set scheduler Error - " + e);
        }
        try
        {
            Central.sendMessage("Flow: Error - Scheduler set to OFF", "Exception: " + cause + "\nError encountered while loading file " + id + ". Fix the destination issue and turn the scheduler ON. The same spool file will retry.");
        }
        catch (Exception e)
        {
            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SSR125, "Unable to send load-failure mail - " + e);
        }
    }

	public void setFileId() {
		// Pads the id to six digits: 42 gives "LDR:000042:0000", and -1 gives "LDR:-00001:0000".
		Thread.currentThread().setName("LDR:" + String.format("%06d", fileId) + ":0000");
	}	
	
	public void resetFileId() {
		// Idle name with an all-zero id, set in loadOneFile's finally block after every load
		// attempt.
		Thread.currentThread().setName("LDR:" + "000000" + ":0000");
	}

	
}
