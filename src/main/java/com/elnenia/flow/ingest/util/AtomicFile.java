/*
 * Writes a file so that readers and crashes only ever see the old complete file or the new one.
 * writeText and writeBytes follow the same order of steps: createTempFor makes a sibling temp
 * file, the content is written, flushed and fsynced, and install renames it over the target. The
 * temp file is removed in a finally block on every path. install retries a denied move with a
 * growing pause, refuses any move that cannot be atomic, and then fsyncs the parent directory
 * through syncDir. Cleanup and directory-sync failures are logged through Central.log and are
 * never thrown.
 */
package com.elnenia.flow.ingest.util;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.main.Central;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * Atomic rename/replace for a spool or checkpoint file.
 *
 * <p>Content is written to a sibling temp file, flushed, fsynced and then atomically renamed over the target.
 * A rename that cannot be done atomically fails loudly ({@link AtomicMoveNotSupportedException}) rather than
 * falling back to a non-atomic copy. Content is UTF-8 and rows end with the JVM line separator.
 */
public final class AtomicFile {
    /**
     * Static methods only; no instances.
     */
    private AtomicFile() {
    }

    /** Builder for the text content of a file whose lines end with the JVM line separator. */
    public static final class LineWriter {
        /**
         * The stream is owned by writeText. LineWriter never flushes or closes it, so writeText
         * must flush before it fsyncs.
         */
        private final Writer out;

        private LineWriter(Writer out) {
            this.out = out;
        }

        /** Writes {@code line} followed by the JVM line separator. */
        public void println(String line) throws IOException {
            out.write(line);
            out.write(System.lineSeparator());
        }

        /** Writes just the JVM line separator without any preceding text. */
        public void println() throws IOException {
            out.write(System.lineSeparator());
        }
    }

    /** Produces the full text content of a file. */
    public interface Content {
        /**
         * writeText calls this once per write. If it throws, install is never reached, the target
         * keeps its previous content, and the partial temp file is deleted.
         */
        void write(LineWriter out) throws IOException;
    }

    /**
     * Writes {@code target} as text atomically: content goes to a sibling temp file
     * which is flushed, fsynced, then renamed over {@code target}. A crash can only expose no file, the old
     * complete file, or the new complete file, never a partial one.
     */
    public static void writeText(File target, Content content) throws IOException {
        // The temp file is created before the try, so if creation fails there is nothing to
        // delete.
        File tmp = createTempFor(target);
        try {
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                // The writer is never closed itself. Closing fos in try-with-resources closes the
                // file, but only the flush below moves the writer's buffered characters into fos.
                Writer w = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
                content.write(new LineWriter(w));
                // The flush must come before the fsync, or characters still buffered in the writer
                // would be missing from the synced file.
                w.flush();
                // The data reaches disk before the rename. Without this, a crash just after the
                // rename could publish the new name over empty or partial content.
                fos.getFD().sync();
            }
            // install runs inside the outer try, so a failed rename still reaches the finally
            // block and the temp file is removed.
            install(tmp, target);
        } finally {
            // After a successful install the temp file no longer exists, so this does nothing.
            // After a failure it deletes the leftover temp file.
            deleteQuietly(tmp);
        }
    }

    /**
     * Streams {@code source} into {@code target} atomically. Same commit discipline as
     * {@link #writeText(File, Content)}: the copy goes to a sibling temp file which is flushed, fsynced, then
     * renamed over {@code target}, so a reader (or a crash) only ever sees the previous complete file or the new
     * complete file.
     */
    public static void writeBytes(File target, InputStream source) throws IOException {
        File tmp = createTempFor(target);
        try {
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                // The stream is copied in 10000-byte chunks. The source stream is not closed here;
                // the caller owns it.
                byte[] buffer = new byte[10000];
                int len;
                // The loop stops when read returns -1 at end of stream.
                while ((len = source.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                fos.flush();
                fos.getFD().sync();
            }
            install(tmp, target);
        } finally {
            deleteQuietly(tmp);
        }
    }

    /**
     * Atomically moves {@code complete} over {@code target}, retrying an {@link AccessDeniedException} a few
     * times with a growing pause, then fsyncing the parent directory so the rename itself survives a power loss.
     * Throws {@link IOException} when an atomic move is not supported, on any other I/O error, when interrupted
     * while waiting, or after the access retries are exhausted.
     */
    public static void install(File complete, File target) throws IOException {
        // With 5 retries and a 20 ms base, the pauses grow linearly: 20, 40, 60, 80 and 100 ms,
        // 300 ms in total. A sixth denial is rethrown unchanged.
        final int accessDeniedRetries = 5;
        final long accessDeniedRetryMillis = 20;
        int attempt = 0;
        while (true) {
            try {
                // ATOMIC_MOVE together with REPLACE_EXISTING replaces an existing target in a
                // single step.
                Files.move(complete.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
                break;
            } catch (AtomicMoveNotSupportedException ex) {
                // There is no copy fallback. The temp file stays unpublished, and the callers'
                // finally block deletes it.
                throw new IOException("Atomic rename is not supported for " + complete + " -> " + target +
                        "; leaving unpublished", ex);
            } catch (AccessDeniedException ex) {
                // attempt counts the pauses already taken, so the check is made before each new
                // pause.
                if (attempt >= accessDeniedRetries) throw ex;
                try {
                    Thread.sleep(accessDeniedRetryMillis * (attempt + 1));
                    attempt++;
                } catch (InterruptedException ie) {
                    // The interrupt flag is set again so that code further up the stack can still
                    // see the interrupt.
                    Thread.currentThread().interrupt();
                    // Report the interrupt as an IOException, keeping the interrupt flag set.
                    IOException ioEx = new IOException("Interrupted while waiting to atomically rename " +
                            complete + " -> " + target, ie);
                    ioEx.addSuppressed(ex);
                    throw ioEx;
                }
            }
        }
        // This runs only after a successful move. The absolute path is used so that a bare file
        // name still has a parent directory.
        syncDir(target.getAbsoluteFile().getParentFile());
    }

    /**
     * fsyncs the parent directory after the atomic rename so the new directory entry
     * is durably recorded. Best-effort: a failed directory fsync is logged at {@code WARNING} but never fails
     * the commit.
     */
    private static void syncDir(File dir) {
        // A null parent only occurs for a path with no parent, such as a filesystem root, and then
        // there is nothing to sync.
        if (dir == null) return;
        FileChannel channel;
        try {
            channel = FileChannel.open(dir.toPath(), StandardOpenOption.READ);
        } catch (Exception ex) {
            // A directory that cannot be opened for reading is skipped without logging.
            return;
        }
        try (FileChannel open = channel) {
            // force(true) flushes the directory's metadata as well, which is where the new entry
            // lives.
            open.force(true);
        } catch (Exception ex) {
            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.ATF149, "Unable to sync directory " + dir +
                    ", so the rename into it may not survive a power loss (a spool lost that way is "
                    + "re-extracted, not skipped): " + ex);
        }
    }

    /** Deletes a short-lived temp file, logging rather than throwing if cleanup fails. */
    public static void deleteQuietly(File f) {
        try {
            // deleteIfExists makes an already-removed file, the normal case after a rename, a
            // silent no-op.
            Files.deleteIfExists(f.toPath());
        } catch (Exception ex) {
            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.ATF152, "Unable to remove temp file " + f + ": " + ex);
        }
    }

    /** Creates a uniquely-named sibling temp file next to {@code target} so the final rename stays same-filesystem. */
    private static File createTempFor(File target) throws IOException {
        File dir = target.getAbsoluteFile().getParentFile();
        // The result of mkdirs is ignored. If the directory still does not exist, createTempFile
        // below throws IOException.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // For a target named state.json the temp file is state.json.<unique>.tmp, in the same
        // directory, so the later move stays within one filesystem.
        return File.createTempFile(target.getName() + ".", ".tmp", dir);
    }
}
