/*
 * Keeps the CDC sequence list in a single append-only text file, one record per line, and reloads
 * it by replaying only complete lines. Every read, append, backup, restore and archive runs under
 * the shared FILE_LOCK, and each append first trims any unterminated tail and then syncs the file.
 * On the first write in a new month, the whole current file is copied to a month-stamped archive
 * before the append. An operator bookmark is wrapped in a backup-and-restore step. Any other
 * failed append, or a bookmark whose restore fails, halts the scheduler once until
 * clearHaltReported() is called.
 */
package com.elnenia.flow.ingest.config;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.main.FlowStatus;
import com.elnenia.flow.ingest.util.AtomicFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * <p>File-backed persistence for the CDC sequence list. Each line is one {@link SeqEntry}
 * rendered by {@link SeqEntry#getAsString()}.</p>
 */
public class SeqManagerFile extends SeqManager {
    // One lock for every file access keeps appends, restores, backups and reads from
    // interleaving mid-record.
    private static final Object FILE_LOCK = new Object();
    // One-shot guard for the "halt the pipeline" path: if the disk is full, every retry fails
    // too, and only the first failure may drive the scheduler-Error / notification side
    // effects. Reset through clearHaltReported().
    private static final AtomicBoolean haltReported = new AtomicBoolean(false);
    String dir;
    String file;
    /**
     * Year-month string of the last write, compared against the current month on every write to
     * detect a month change. It is static, so every instance shares it, and each constructor
     * resets it to the current month.
     */
    private static String key = null;

    // Diagnostics only: the most torn-tail bytes echoed into the removal message.
    private static final int TORN_TAIL_LOG_BYTES = 512;

    // Block size used when scanning backward from end-of-file for the last line terminator.
    private static final int TAIL_SCAN_BYTES = 8192;

    /**
     * loadSeq() is called only when the inherited seqList is still empty, so a second instance
     * does not read the file again.
     */
    public SeqManagerFile(String dirName, String fileName) {
        dir = dirName;
        file = fileName;
        key = getKey();
        if ( seqList.size() < 1 ) {
            loadSeq();
        }
    }

    /**
     * Durably records an operator CDC bookmark.
     *
     * <p>The sequence log is first copied to a backup under {@link #FILE_LOCK}, then the record
     * is appended. If the append fails, the log is restored from the backup. If the restore
     * also fails, the pipeline is halted, since the log may still hold the unsaved bookmark.</p>
     */
    @Override
    protected boolean persistOperatorBookmark(SeqEntry se) {
        File live = new File(dir, file);
        File bak = new File(dir, file + ".bak");
        // Declared outside the lock so that haltPipeline() can run after FILE_LOCK is released.
        Exception restoreFailure;
        synchronized (FILE_LOCK) {
            boolean backedUp = false;
            try {
                // With no live file there is nothing to back up, and backedUp stays false, which
                // makes both discardBackup() and restoreSeqLog() do nothing.
                if (live.isFile()) {
                    copySeqLog(live, bak);
                    backedUp = true;
                }
            } catch (Exception ex) {
                Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.CMF63.format(
                        "Unable to back up " + live + " to " + bak + " before recording operator "
                                + "CDC bookmark " + se.toKey + ": " + ex));
                // If the backup fails, the append is never tried and the bookmark is reported as
                // not saved.
                return false;
            }
            try {
                // Passing false stops writeSeq from halting by itself; a failed append returns
                // false or throws, and both cases fall through to the restore below.
                if (writeSeq(se, false)) {
                    discardBackup(bak, backedUp);
                    return true;
                }
            } catch (Exception ex) {
                Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.CMF65.format(
                        "Operator CDC bookmark " + se.toKey + " failed unexpectedly after "
                        + live + " was backed up: " + ex));
            }
            // Runs only after the append failed. It returns null both after a successful restore
            // and when no backup was taken.
            restoreFailure = restoreSeqLog(live, bak, backedUp);
        }
        if (restoreFailure != null) {
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.CMF66.format(live + " may still "
                    + "contain operator CDC bookmark " + se.toKey + ", which was reported as not "
                    + "saved - check the last record before resuming"));
            haltPipeline(live, restoreFailure);
        }
        return false;
    }

    private static void discardBackup(File bak, boolean backedUp) {
        if (!backedUp) return;
        if (bak.isFile() && !bak.delete()) {
            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.CMF67.format("Unable to remove "
                    + bak + " after recording the operator CDC bookmark - the sequence log itself "
                    + "is written and the next save replaces it"));
        }
    }

    private Exception restoreSeqLog(File live, File bak, boolean backedUp) {
        if (!backedUp) return null;
        try {
            // If the backup file has disappeared, nothing is copied and the restore still counts
            // as successful.
            if (bak.isFile()) copySeqLog(bak, live);
            return null;
        } catch (Exception ex) {
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.CMF64.format("Unable to restore "
                    + live + " from " + bak + ": " + ex));
            return ex;
        }
    }

    void copySeqLog(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from)) {
            // The destination is written from the source stream through AtomicFile, both for the
            // backup and for the restore direction.
            AtomicFile.writeBytes(to, in);
        }
    }

    @Override
    public void readSeq() {
        try {
            File iFile = new File(dir, file);
            // A missing file is created empty, so a first run replays nothing instead of failing.
            if ( !iFile.exists() )
                iFile.createNewFile();
            // startEntry() and endEntry() bracket the parse so that the inherited list sees the
            // replay as one pass; any exception is logged here and not rethrown.
            startEntry();
            forEachCompleteRecord(iFile, this::parseEntry);
            endEntry();
        } catch ( Exception ex ) {
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.CMF46,
                    "Unable to read " + dir + "/" + file + ": " + ex);
        }
    }

    @Override
    protected boolean writeSeq(SeqEntry se) {
        return writeSeq(se, true);
    }

    // `haltOnFailure` is false for an operator bookmark, whose caller reports "not saved"
    // and handles the failure itself.
    //
    // FILE_LOCK is held across archiveLastMonthFile() and appendRecord(): a monthly-roll
    // archive must not race the first append of the new month.
    private boolean writeSeq(SeqEntry se, boolean haltOnFailure) {
        File iFile = new File(dir, file);
        Exception failure = null;
        synchronized (FILE_LOCK) {
            // Example: if the last write happened in one month and this write is in the next, the
            // keys differ and the file is archived once. The key is updated before the archive is
            // tried, so a failed archive is not retried on later writes.
            if ( !key.equals(getKey())) {
                key = getKey();
                try {
                    archiveLastMonthFile();
                } catch (Exception ex) {
                    // An archive failure only warns, and the record is still appended to the live
                    // file.
                    Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.CMF96,
                            "Unable to archive " + iFile + " for " + getPreviousLogKey() + ": " + ex);
                }
            }
            try {
                appendRecord(iFile, se.getAsString());
                return true;
            } catch (Exception ex) {
                Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.CMF57,
                        "Unable to persist sequence record [" + se.getAsString()
                                + "] to " + iFile + ": " + ex);
                failure = ex;
            }
        }
        // haltPipeline runs outside FILE_LOCK: it turns the scheduler off and sends mail, and a
        // concurrent write must not queue behind that.
        if (failure != null && haltOnFailure) haltPipeline(iFile, failure);
        return false;
    }

    /**
     * The sequence log is the recovery point: a change that cannot be recorded must not be
     * pushed through the rest of the pipeline. Turn the scheduler off and notify. Idempotent:
     * only the first call acts until {@link #clearHaltReported()}.
     */
    private static void haltPipeline(File iFile, Exception cause) {
        // compareAndSet lets exactly one thread pass, even when several writes fail at the same
        // moment.
        if ( !haltReported.compareAndSet(false, true) ) return;
        Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.CMF58,
                "Scheduler set to OFF - could not record CDC progress in " + iFile);
        Central.log(LogMessage.LOG_TYPE.INFO, "Info(CMF59): To resume: free disk space and "
                + "turn the scheduler ON; extraction restarts from the last recorded position");
        try {
            Central.setRunning(FlowStatus.SchedStatus.Error, "Sequence Write Failure",
                    "could not persist a sequence record to " + iFile);
        } catch (Exception ex) {
            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.CMF60, "Unable to set scheduler Error - " + ex);
        } finally {
            try {
                Central.sendMessage("Flow: Error - Scheduler set to OFF", "Exception: " + cause + "\n"
                        + "Could not record CDC progress in " + iFile + ". Continuing would advance past "
                        + "changes whose position was never written down. Free disk space and turn the "
                        + "scheduler ON to resume from the last recorded position.");
            } catch (Exception ex) {
                Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.CMF61, "Unable to send sequence-write failure mail - " + ex);
            }
        }
    }

    /**
     * Clears the halt-reported guard so a later failure halts the pipeline again.
     */
    public static void clearHaltReported() {
        haltReported.set(false);
    }

    /**
     * Durably appends one record (plus its newline).
     *
     * <p>An unterminated tail left by a previously failed append is removed first, so the new
     * record is not glued onto partial bytes. After writing, the file descriptor is synced.</p>
     */
    private static void appendRecord(File iFile, String record) throws IOException {
        // Encoded before the file is opened, so an encoding problem cannot leave the file
        // half-modified.
        byte[] bytes = (record + "\n").getBytes(StandardCharsets.UTF_8);
        try (RandomAccessFile raf = new RandomAccessFile(iFile, "rw")) {
            // Returns the offset to write at: the current length when the tail is clean, otherwise
            // the length after the torn bytes were cut off.
            long end = removeTornTail(raf, iFile);
            raf.seek(end);
            try {
                raf.write(bytes);
                raf.getFD().sync();
            } catch (IOException ex) {
                // A failed append must not leave its own partial bytes behind: roll back to
                // `end` before rethrowing and sync the truncation.
                try {
                    raf.setLength(end);
                    raf.getFD().sync();
                } catch (IOException rollbackEx) {
                    // The original write error is the one rethrown; a rollback failure travels
                    // with it as a suppressed exception.
                    ex.addSuppressed(rollbackEx);
                }
                throw ex;
            }
        }
    }

    /**
     * If the file does not end with a line terminator, truncates it to just past the last
     * terminator and logs the removed bytes.
     *
     * @return the offset at which the next record is appended.
     */
    private static long removeTornTail(RandomAccessFile raf, File iFile) throws IOException {
        long len = raf.length();
        if (len == 0) return 0; // fresh file.
        raf.seek(len - 1);
        int last = raf.read();
        // A trailing '\r' counts as a clean boundary, the same rule that endsWithNewline() applies
        // when reading.
        if (last == '\n' || last == '\r') return len; // clean boundary.
        long keep = endOfLastTerminator(raf, len);
        // Example: len 10000 and keep 9000 leave 1000 torn bytes, of which only the first 512 are
        // logged. The cast to int is safe because the value never exceeds 512.
        byte[] torn = new byte[(int) Math.min(len - keep, TORN_TAIL_LOG_BYTES)];
        raf.seek(keep);
        raf.readFully(torn);
        // The file is truncated and synced before the warning is logged, so the removal does not
        // depend on logging working.
        raf.setLength(keep);
        raf.getFD().sync();
        Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.CMF62,
                "Removed incomplete trailing record from " + iFile
                        + " before appending (written when the disk filled up): "
                        + new String(torn, StandardCharsets.UTF_8));
        return keep;
    }

    /**
     * Walks backward from end-of-file in {@link #TAIL_SCAN_BYTES} blocks looking for the
     * last line terminator. Returns the offset just past it, or zero when the file has none.
     */
    private static long endOfLastTerminator(RandomAccessFile raf, long len) throws IOException {
        byte[] buf = new byte[TAIL_SCAN_BYTES];
        long pos = len;
        // Example: with len 20000, the blocks read are [11808, 20000), then [3616, 11808), then
        // [0, 3616). Each block is scanned from its last byte toward its first.
        while (pos > 0) {
            int size = (int) Math.min(buf.length, pos);
            pos -= size;
            raf.seek(pos);
            raf.readFully(buf, 0, size);
            for (int i = size - 1; i >= 0; i--) {
                if (buf[i] == '\n' || buf[i] == '\r') return pos + i + 1;
            }
        }
        return 0;
    }

    /**
     * Feeds every complete record to `action`, one at a time, streaming the file line by line.
     * A file that does not end with a line terminator loses its incomplete last record, which
     * is logged and not replayed as data.
     */
    private void forEachCompleteRecord(File iFile, Consumer<SeqEntry> action) throws IOException {
        synchronized (FILE_LOCK) {
            // Checked under the same lock that appends hold, so the tail state matches the bytes
            // that the reader then sees.
            boolean lastRecordTorn = !endsWithNewline(iFile);
            try (BufferedReader inp = new BufferedReader(
                    new InputStreamReader(new FileInputStream(iFile), StandardCharsets.UTF_8))) {
                // Each line is held back by one iteration, so that only the final line still needs
                // the torn-tail decision after the loop.
                String pending = null;
                String line;
                while ((line = inp.readLine()) != null) {
                    // The previous pending line was followed by another line, so it is complete.
                    if (pending != null) {
                        acceptRecord(pending, action);
                    }
                    pending = line;
                }
                // An empty file produces no records and no warning.
                if (pending == null) {
                    return;
                }
                // The torn line is only skipped here; the file is not truncated until the next
                // append calls removeTornTail().
                if (lastRecordTorn) {
                    Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.CMF48,
                            "Discarding incomplete last record in " + iFile
                                    + " (written when the disk filled up): " + pending);
                } else {
                    acceptRecord(pending, action);
                }
            }
        }
    }

    private void acceptRecord(String line, Consumer<SeqEntry> action) {
        // Whitespace-only lines are skipped and never passed to SeqEntry.getSeqEntry().
        if (line.trim().length() == 0) {
            return;
        }
        action.accept(SeqEntry.getSeqEntry(line));
    }

    /**
     * True when `iFile` is empty or its last byte is a line terminator.
     */
    private static boolean endsWithNewline(File iFile) throws IOException {
        long len = iFile.length();
        if (len == 0) {
            return true;
        }
        try (RandomAccessFile raf = new RandomAccessFile(iFile, "r")) {
            raf.seek(len - 1);
            int last = raf.read();
            return last == '\n' || last == '\r';
        }
    }

    private void archiveLastMonthFile() throws IOException {
        File oldfile = new File(dir, file);
        // ".list" is removed from the name and put back after the month suffix. Example:
        // "cdc.list" becomes "cdc_<previous yyyy-MM>.list". The live file is copied, not
        // truncated.
        File newfile = new File(dir, file.replace(".list", "") + "_" + getPreviousLogKey() + ".list");
        try (InputStream is = new FileInputStream(oldfile)) {
            AtomicFile.writeBytes(newfile, is);
        }
    }

    private String getKey() {
        // A new formatter is built on each call, since SimpleDateFormat is not thread-safe; the
        // default time zone sets the month boundary.
        SimpleDateFormat sdf =
                new SimpleDateFormat("yyyy-MM");
        return sdf.format(new Date());
    }

    private String getPreviousLogKey() {
        SimpleDateFormat sdf =
                new SimpleDateFormat("yyyy-MM");
        Calendar cal = Calendar.getInstance();
        // Calendar.add rolls the year back correctly, so January yields December of the previous
        // year.
        cal.add(Calendar.MONTH, -1);
        return sdf.format(cal.getTime());
    }

    @Override
    protected void loadSavepoints() {
        try {
            // Uses the same complete-record filter as readSeq(), but without the
            // startEntry()/endEntry() bracket.
            forEachCompleteRecord(new File(dir, file), this::addSavepointEntry);
        } catch (Exception ex) {
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.CMF189,
                    "Unable to read savepoints from " + dir + "/" + file + ": " + ex);
        }
    }
}
