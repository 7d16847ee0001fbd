/*
 * Writes records as lines into a gzip-compressed spool file under a staged ".part" name, then on
 * close finishes and syncs it, moves it to its final "file_N.dat" name and records it with the
 * sequence manager. open, writeWriter, flushWriter and close share the fos/gzip/out stream chain
 * and currentFileId, all guarded by writeLock. open must come before any write, and close
 * publishes only when no write failed and the sequence manager allows it. A file that cannot be
 * published is deleted once its discard is recorded, and otherwise kept under a staged name. The
 * static reconcileSpool pass resolves leftover final and staged files against the recorded spool
 * state.
 */
package com.elnenia.flow.ingest.driver.writer;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.SeqManagable;
import com.elnenia.flow.ingest.driver.Writer;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.metrics.FlowMetrics;
import com.elnenia.flow.ingest.util.AtomicFile;
import com.elnenia.flow.ingest.util.IngestException;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Writer to sosi staging area
 *
 */
public class SosiWriter extends Writer {
	
	public static final String spoolDir = "./spool";
	
	/** Suffix marking an in progress spool file. Installed atomically under the
	 * final file name once the file is complete. */
	public static final String PART_SUFFIX = ".part";

	/**
	 * Buffer size handed to GZIPOutputStream: 65536 bytes, or 64 KiB.
	 */
	private static final int GZIP_BUF_BYTES = 65536;
	
	/**
	 * Start time in milliseconds of the current file, set by open and used by close to compute the
	 * write rate.
	 */
	long now = 0;

	private OutputStream fos = null;
	private GZIPOutputStream gzip = null;
	private java.io.Writer out = null;
	/**
	 * Counts characters of written records, not compressed bytes, and excludes line separators;
	 * for example writing "ab" then "c" leaves 3. It is reset to 0 by open.
	 */
	long fileSize = 0;
	
	/**
	 * Drives both partFileName and targetFileName, so changing it changes which files every later
	 * step touches.
	 */
	int currentFileId = 0;

	/** Set when a record fails to write to the current spool file. Once a record is lost
	 * the file must not be published. */
	private boolean writeFailed = false;

	/**
	 * Serializes file create/close and every record write on the shared out/gzip/fos streams.
	 */
	private final Object writeLock = new Object();


	@Override
	public String[][] getFields() {
		return fields;
	}
	
	String[][] fields = new String[0][];

	@Override
	protected void writeWriter(String rec) {
		// Without an open file this throws SSW38 instead of writing. An IOException sets
		// writeFailed, so the next close refuses to publish the file.
		synchronized (writeLock) {
			if (out == null) {
				throw new IngestException("Error (SSW38): No output file opened");
			}
			try {
				out.write(rec + System.lineSeparator());
			} catch (IOException ex) {
				writeFailed = true;
				Central.log(ErrorCode.SSW54, ex);
				throw new IngestException(ErrorCode.SSW54.format(
						"Unable to write record to " + partFileName() + ", error is " + ex.getMessage()), ex);
			}
			// Counted only after the write succeeded, so a failed record is never included.
			fileSize += rec.length();
		}
	}

	@Override
	protected void flushWriter() {
		synchronized (writeLock) {
			if (out == null) {
				throw new IngestException("Error (SSW38): No output file opened");
			}
			try {
				out.flush();
			} catch (IOException ex) {
				// A flush failure also marks the file as failed, with the same effect on close as
				// a failed write.
				writeFailed = true;
				throw new IngestException(ErrorCode.SSW76.format(
						"Unable to flush " + partFileName() + ", error is "
						+ ex.getMessage()), ex);
			}
		}
	}

	@Override
	public String testConn() {
		// Always returns null.
		return null;
	}

	@Override
	public void open(String nextFile) {
		// Validate the id before any file is touched - a non numeric id must not leave
		// currentFileId changed or a partial spool file behind.
		int newFileId;
		try {
			// Parsed before the lock is taken, so a value such as "abc" throws SSW59 with
			// currentFileId and the open streams unchanged.
			newFileId = Integer.parseInt(nextFile);
		} catch (NumberFormatException ex) {
			throw new IngestException(ErrorCode.SSW59.format(
					"Invalid spool file id '" + nextFile + "'"), ex);
		}

		synchronized (writeLock) {
			// Drop an overlapping partial file instead of throwing.
			File current = out != null ? new File(partFileName()) : null;
			currentFileId = newFileId;
			if (current != null) {
				Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SSW57,
						"Spool file " + current + " was still open; dropping it before reopening");
				discardPart(current);
			}

			File fullName = new File(partFileName());
			try {
				// Removes any leftover part file with this id before the new stream is created.
				AtomicFile.deleteQuietly(fullName);
				fos = createPartStream(fullName);
				// Chain order is file stream, then gzip, then UTF-8 writer; records pass through
				// the writer, are compressed and reach the file.
				gzip = new GZIPOutputStream(fos, GZIP_BUF_BYTES);
				out = new OutputStreamWriter(gzip, StandardCharsets.UTF_8);
				fileSize = 0;
				// Clears any failure from the previous file, so it cannot block publishing this
				// one.
				writeFailed = false;
				now = System.currentTimeMillis();
				FlowMetrics.recordSpoolFileCreated("extract");
			} catch (Exception ex) {
				// Closes whatever part of the chain was built and deletes the part file, leaving
				// out null so later writes fail with SSW38.
				discardPart(fullName);
				Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SSW56, ex);
				throw new IngestException(
						ErrorCode.SSW56.format("Unable to create file " + fullName
								+ ", error is " + ex.getMessage()), ex);
			}
		}

	}

	/**
	 * Overridable hook that supplies the raw stream for the part file.
	 */
	protected OutputStream createPartStream(File fi) throws IOException {
		return new FileOutputStream(fi);
	}

	/**
	 * Only a FileOutputStream is synced to disk; for any other stream this does nothing.
	 */
	protected void syncPartStream(OutputStream stream) throws IOException {
		if (stream instanceof FileOutputStream) {
			((FileOutputStream) stream).getFD().sync();
		}
	}

	protected String dirName() {
		return getDirName();
	}

	/**
	 * Content is written here, then the file is installed at the final name and recorded.
	 * The final name only becomes visible once the entire file is complete.
	 */
	private String partFileName() {
		return targetFileName() + PART_SUFFIX;
	}

	/** Final (install) name of the spool file being created. */
	private String targetFileName() {
		return dirName() + "/" + getFileName("" + currentFileId);
	}

	@Override
	public void close() {
		// Both names are built from currentFileId: the part name holds the content, the target
		// name is where it is installed. The id and names are taken under the lock, so an open
		// for the next file cannot change which file this close installs and records.
		int fileId;
		File partFile;
		File targetFile;

		synchronized (writeLock) {
			fileId = currentFileId;
			partFile = new File(partFileName());
			targetFile = new File(targetFileName());
			if (out == null) {
				// With no open file, close is a no-op.
				return;
			}

			// A failed or short write must never be published as a complete spool file.
			if (writeFailed) {
				closePartStreams();
				// Reset before abandoning, so the next file opened starts without the failure.
				writeFailed = false;
				abandonUnpublishedFile(partFile, fileId);
				throw new IngestException(ErrorCode.SSW68.format(
						"Spool file " + partFile + " is incomplete - a record could not be written "
						+ "(check free disk space)"));
			}

			try {
				// The order matters: flush the writer, finish gzip to write its trailer, sync the
				// bytes to disk, then close. Installing without finish would leave a truncated
				// gzip file.
				out.flush();
				gzip.finish();
				syncPartStream(fos);
				out.close();
				// Streams are cleared after a successful close, so later failure paths do not
				// close them again.
				clearStreams();

				// Publishability is explicit: the file may only be published once its
				// extract marker has been recorded.
				if (!Central.getSeqManager().canPublishFile(fileId)) {
					abandonUnpublishedFile(partFile, fileId);
					throw new IngestException(ErrorCode.SSW71.format(
							"Spool file " + partFile + " cannot be published because an extract "
							+ "marker was not recorded"));
				}
				// Install the now-complete file at its final name.
				AtomicFile.install(partFile, targetFile);
			} catch (IngestException ie) {
				// Rethrown unchanged so an SSW71 failure is not rewrapped as SSW67.
				throw ie;
			} catch (Exception ex) {
				// Any other failure closes the remaining streams and abandons the part file.
				closePartStreams();
				abandonUnpublishedFile(partFile, fileId);
				Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SSW67, ex);
				throw new IngestException(
						ErrorCode.SSW67.format("Unable to finalize file " + partFile + ", error is " + ex), ex);
			}
		}

		// Runs outside the lock. If generateFile returns false, the already installed target file
		// is abandoned: deleted if its discard is recorded, otherwise renamed back to a ".part"
		// name.
		try {
			// The file is recorded only after it has been installed at its final name.
			if (!Central.getSeqManager().generateFile(fileId)) {
				abandonUnpublishedFile(targetFile, fileId);
				throw new IngestException(ErrorCode.SSW69.format(
						"Spool file " + targetFile + " could not be published - its sequence record was "
						+ "not recorded, so it was dropped for re-extraction"));
			}

			// The rate uses compressed bytes on disk per second: 2,000,000 bytes over 4000 ms
			// gives 2,000,000 * 1000 / 4000 = 500,000. An elapsed time of 0 is skipped to avoid
			// dividing by zero.
			long onDiskSize = targetFile.length();
			FlowMetrics.recordSpoolFileSize(onDiskSize);
			long elapsedMillis = System.currentTimeMillis() - now;
			if (elapsedMillis > 0) {
				FlowMetrics.setSpoolWriteRate((onDiskSize * 1000.0) / elapsedMillis);
			}
		} catch (IngestException ie) {
			// Any IngestException raised here is logged under SSW69 and rethrown.
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SSW69, ie.getMessage());
			throw ie;
		} catch (Exception ex) {
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SSW66, ex);
			throw new IngestException(
					ErrorCode.SSW66.format("Unable to close file, error is " + ex), ex);
		}
	}

	/**
	 * Matches "file_<digits>.dat" with an optional ".part"; group 1 holds the id, and group 2 is
	 * present only for a staged file.
	 */
	private static final Pattern SPOOL_NAME =
			Pattern.compile("^file_(\\d+)\\.dat(\\.part)?$");

	/**
	 * Startup reconciliation of the on disk spool directory with the sequence table.
	 * Each spool file id is resolved from its final .dat name, its staged .part name
	 * and the state recorded for it.
	 */
	public static void reconcileSpool(SeqManagable sm) {
		reconcileSpool(getDirName(), sm);
	}

	/** Reconcile the supplied spool directory. Package-visible for focused tests. */
	static void reconcileSpool(String spoolDirName, SeqManagable sm) {
		// listFiles returns null when the directory is missing or cannot be read; in that case, or
		// without a manager, nothing is reconciled.
		File[] listing = new File(spoolDirName).listFiles();
		if (listing == null || sm == null) {
			return;
		}
		// The TreeMap processes ids in ascending order. Each pair holds the final file at index 0
		// and the staged file at index 1.
		Map<Integer, File[]> files = new TreeMap<>();
		for (File f : listing) {
			Matcher m = SPOOL_NAME.matcher(f.getName());
			if (!m.matches()) {
				continue;
			}
			int fileId;
			try {
				// A digit run too large for an int, such as file_99999999999.dat, throws here and
				// the file is skipped.
				fileId = Integer.parseInt(m.group(1));
			} catch (NumberFormatException nfe) {
				continue;
			}
			File[] pair = files.computeIfAbsent(fileId, key -> new File[2]);
			pair[m.group(2) == null ? 0 : 1] = f;
		}

		for (Map.Entry<Integer, File[]> entry : files.entrySet()) {
			int fileId = entry.getKey();
			File file = entry.getValue()[0];
			File staged = entry.getValue()[1];
			SeqManagable.SpoolState state = sm.getSpoolState(fileId);

			// A finished file and any staged copy are removed.
			if (state == SeqManagable.SpoolState.Terminal) {
				deleteReconciled(file, "acknowledged");
				deleteReconciled(staged, "discarded");
				continue;
			}
			// For a queued id, an existing final file makes the staged copy redundant. Otherwise
			// the discard is recorded first, and the staged file is kept for a later startup if
			// recording fails.
			if (state == SeqManagable.SpoolState.Queued) {
				if (file != null && file.isFile()) {
					deleteReconciled(staged, "superseded");
				} else if (sm.discardFile(fileId)) {
					deleteReconciled(staged, "incomplete");
				}
				continue;
			}
			// No durable record exists. Classify the file-system object first, then apply the
			// state transition that makes its disposition durable.
			if (file != null && file.isFile()) {
				if (sm.generateFile(fileId)) {
					Central.log(LogMessage.LOG_TYPE.INFO,
							"Info(SSW216): Recovered completed spool " + file
							+ " by publishing file id " + fileId);
					// Final .dat is now the accepted artifact.
					deleteReconciled(staged, "superseded");
				}
				continue;
			}
			// Do not delete a staged file until its logical failure has been recorded.
			if (staged != null && sm.discardFile(fileId)) {
				deleteReconciled(staged, "incomplete");
			}
		}
	}

	/**
	 * A null or missing file is skipped, and a failed delete is logged rather than thrown, so
	 * reconciliation goes on with the next id.
	 */
	private static void deleteReconciled(File file, String reason) {
		if (file == null || !file.exists()) {
			return;
		}
		if (file.delete()) {
			Central.log(LogMessage.LOG_TYPE.INFO,
					"Info(SSW212): Removed " + reason + " spool file " + file
					+ " during startup reconciliation");
		} else {
			Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SSW215,
					"Unable to remove " + reason + " spool file " + file);
		}
	}

	/**
	 * Streams are closed before the file is deleted.
	 */
	private void discardPart(File partFile) {
		closePartStreams();
		AtomicFile.deleteQuietly(partFile);
	}

	private void closePartStreams() {
		// Closed outermost first, and each layer is tried even if an earlier one fails;
		// clearStreams then leaves all three null.
		closeQuietly(out);
		closeQuietly(gzip);
		closeQuietly(fos);
		clearStreams();
	}

	/** Close errors are recorded, but each layer must still be attempted. */
	private static void closeQuietly(Closeable layer) {
		if (layer == null) {
			return;
		}
		try {
			layer.close();
		} catch (Exception ex) {
			Central.log(LogMessage.LOG_TYPE.WARNING,
					"Closing a file gave an exception " + ex.getMessage());
		}
	}

	/**
	 * Discard a file that must not be loaded. The file is deleted only when its discard
	 * was durably recorded; otherwise it is retained under a staged name.
	 */
	private void abandonUnpublishedFile(File abandoned, int fileId) {
		// Any exception while recording the discard counts as not durable. With a null file, only
		// the discard is attempted.
		boolean durablyDiscarded = false;
		try {
			SeqManagable manager = Central.getSeqManager();
			if (manager != null) {
				durablyDiscarded = manager.discardFile(fileId);
			}
		} catch (Exception discardError) {
			Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SSW70,
					"Could not discard unpublished file id " + fileId + " - " + discardError);
		}
		if (abandoned == null) {
			return;
		}
		if (durablyDiscarded) {
			AtomicFile.deleteQuietly(abandoned);
		} else {
			retainUnpublishable(abandoned);
		}
	}

	/**
	 * Keep bytes whose logical discard was not durable without exposing them at the
	 * final spool name; a staged name prevents both loading and publication.
	 */
	private void retainUnpublishable(File abandoned) {
		// A file that already has a staged name is left where it is, with only a warning.
		if (abandoned.getName().endsWith(PART_SUFFIX)) {
			Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SSW72,
					"Retaining unpublished spool " + abandoned + " because its discard "
					+ "record was not durable");
			return;
		}
		// A final name gets the suffix added, so file_7.dat becomes file_7.dat.part, which
		// SPOOL_NAME reads as the staged file for id 7.
		File retained = new File(abandoned.getPath() + PART_SUFFIX);
		try {
			AtomicFile.install(abandoned, retained);
			Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SSW73,
					"Retaining abandoned spool as " + retained + " - its discard record was "
					+ "not durable. It is not loadable; startup clears it once the discard "
					+ "can be recorded");
		} catch (Exception moveError) {
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SSW74,
					"Could not move abandoned spool " + abandoned + " out of the published "
					+ "name (" + moveError + "). Remove it before restarting, or its changes "
					+ "may be applied a second time");
		}
	}

	private void clearStreams() {
		out = null;
		gzip = null;
		fos = null;
	}

	@Override
	public void shutdown() {
		// With nothing open, a new file id is allocated and opened. The fixed record is then
		// written and close publishes the file.
		if (out == null) {
			SeqManagable sm = Central.getSeqManager();
			sm.createNewFileId();
			open(""+sm.getCurrentFileId());
		}
		writeWriter("0|X");
		close();
	}

	public int getNextFileId() {
		// Delegates to the sequence manager.
		return Central.getSeqManager().getNextProcessFileId();
	}

	public static String getFullFileName(String fileId) {
		return getDirName() + "/" + getFileName(fileId);
	}

	public  static String getPartFileName(String fileId) {
		return getFullFileName(fileId) + PART_SUFFIX;
	}

	public static String getDirName() {
		return spoolDir;
	}

	public static String getFileName(String fileId) {
		// For "12" this gives "file_12.dat", and getFullFileName gives "./spool/file_12.dat".
		return "file_"+fileId+".dat";
	}

}
