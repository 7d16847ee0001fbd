/*
 * Tails a MySQL or MariaDB binary log on a background thread and writes each change to a
 * configured table as a pipe-delimited record in numbered spool files. The scheduler calls
 * getNextKey on every tick; that call performs at most one action. It applies a pending rewind,
 * rollback, packet-limit recovery or resume, or it restarts or starts the reader, or it returns
 * the reader's current file.position key. The binlog client's listener runs handleBinlogEvent.
 * That method maps table ids to column types and flags from TABLE_MAP events and renders row
 * events through cleanLogValue. Flags, positions and recovery state shared with the reader thread
 * are volatile and changed under stateLock, while the open spool writer is guarded by fileLock.
 */
package com.elnenia.flow.ingest.driver.extractor.mysql;

import static com.elnenia.flow.common.custlog.ErrorCode.*;

import com.github.shyiko.mysql.binlog.BinaryLogClient;
import com.github.shyiko.mysql.binlog.event.DeleteRowsEventData;
import com.github.shyiko.mysql.binlog.event.Event;
import com.github.shyiko.mysql.binlog.event.EventHeaderV4;
import com.github.shyiko.mysql.binlog.event.QueryEventData;
import com.github.shyiko.mysql.binlog.event.RotateEventData;
import com.github.shyiko.mysql.binlog.event.TableMapEventData;
import com.github.shyiko.mysql.binlog.event.TableMapEventMetadata;
import com.github.shyiko.mysql.binlog.event.UpdateRowsEventData;
import com.github.shyiko.mysql.binlog.event.WriteRowsEventData;
import com.github.shyiko.mysql.binlog.event.deserialization.ColumnType;
import com.github.shyiko.mysql.binlog.event.deserialization.EventDeserializer;
import com.github.shyiko.mysql.binlog.event.deserialization.MissingTableMapEventException;
import com.github.shyiko.mysql.binlog.event.deserialization.json.JsonBinary;
import com.github.shyiko.mysql.binlog.network.SSLMode;
import com.github.shyiko.mysql.binlog.network.ServerException;
import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage.LOG_TYPE;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.config.SeqBatch;
import com.elnenia.flow.ingest.config.SeqManagable;
import com.elnenia.flow.ingest.driver.reader.SosiReader;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.onboard.XlOnboardState;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.TabUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A single instance is shared through getFastThread; it is both the Runnable that keeps the binlog
 * client connected and the holder of every reader, spool and recovery field below.
 */
public class MysqlFastThread implements Runnable {
	
	/**
	 * Keys are built as file + "." + position, for example "mysql-bin.000012.4096"; parseBinlogKey
	 * splits at the last separator, so the file name may itself contain dots.
	 */
	public final static String KEY_SEPARATOR = ".";
	private final static String LEGACY_KEY_SEPARATOR = ":";	// separator of older persisted keys
	static class TabRef {	// to link table_map_event to write_row_event
		long id;
		String db;
		String tab;
		byte[] columnTypes;
		boolean[] columnUnsigned;	// null when unknown -> signed render
		boolean[] columnBinary;	// true for binary MySQL byte-string columns
		int realColumnCount;		// binlog columns minus trailing hidden hash columns
		TabRef(long id,String db,String tab,byte[] colTypes) {
            this(id,db,tab,colTypes,null,null);
        }
		TabRef(long id,String db,String tab,byte[] colTypes, boolean[] colUnsigned) {
            this(id,db,tab,colTypes,colUnsigned,null);
        }
		TabRef(long id,String db,String tab,byte[] colTypes, boolean[] colUnsigned, boolean[] colBinary) {
            // Defaults realColumnCount to the full binlog width, so no trailing columns are
            // dropped when no catalog flags exist.
            this(id,db,tab,colTypes,colUnsigned,colBinary,colTypes == null ? 0 : colTypes.length);
        }
		TabRef(long id,String db,String tab,byte[] colTypes, boolean[] colUnsigned, boolean[] colBinary,
				int realColumnCount) {
			this.id = id;
			this.db = db;
			this.tab = tab;
			columnTypes = colTypes;
			columnUnsigned = colUnsigned;
			columnBinary = colBinary;
			this.realColumnCount = realColumnCount;
		}
	}
	static final int ERR_FATAL_READING_BINLOG = 1236;	// server error that triggers a rollback
	// rollbacks allowed without reading an event before giving up
	static final int MAX_AUTO_ROLLBACKS = 3;
	// attempts to stop the dump thread before a requested rewind gives up
	static final int MAX_SAVEPOINT_REWIND_ATTEMPTS = 3;
	static final int MYSQL_TYPE_TINY = 0x01;
	static final int MYSQL_TYPE_SHORT = 0x02;
	static final int MYSQL_TYPE_LONG = 0x03;
	static final int MYSQL_TYPE_TIMESTAMP = 0x07;
	static final int MYSQL_TYPE_LONGLONG = 0x08;
	static final int MYSQL_TYPE_INT24 = 0x09;
	static final int MYSQL_TYPE_DATE = 0x0a;
	static final int MYSQL_TYPE_TIME = 0x0b;
	static final int MYSQL_TYPE_DATETIME = 0x0c;
	static final int MYSQL_TYPE_VARCHAR = 0x0f;
	static final int MYSQL_TYPE_BIT = 0x10;
	static final int MYSQL_TYPE_TIMESTAMP2 = 0x11;
	static final int MYSQL_TYPE_DATETIME2 = 0x12;
	static final int MYSQL_TYPE_TIME2 = 0x13;
	/**
	 * These codes are compared with the signed bytes from getColumnTypes, which is why codes of
	 * 128 and above are written here as negative numbers.
	 */
	static final int MYSQL_TYPE_ENUM = -9;
	static final int MYSQL_TYPE_JSON = -11;
	static final int MYSQL_TYPE_BLOB = -4;
	static final int MYSQL_TYPE_VAR_STRING = -3;
	static final int MYSQL_TYPE_ENUM2 = -2;
	static final int MYSQL_TYPE_GEOMETRY = -1;				// Unsupported by Extractor
	static final int MYSQL_TYPE_VECTOR = -14;				// Unsupported by Extractor
	// MySQL collation id of the binary character set
	static final int BINARY_COLLATION = 63;

	// per-table column flags (unsigned + binary) memoized by table name, so information_schema is
	// queried once per table rather than per row
	private final HashMap<String, ColumnFlags> columnFlagsCache = new HashMap<String, ColumnFlags>();
	/**
	 * Each of these sets holds a db.table key so that its warning is logged once per table;
	 * getColumnFlags or forgetColumnFlags removes the key so that a later failure is reported
	 * again.
	 */
	private final HashSet<String> columnFlagsMismatchLogged = new HashSet<String>();
	private final HashSet<String> columnFlagsFetchFailedLogged = new HashSet<String>();
	private final HashSet<String> refusedTableLogged = new HashSet<String>();
	// logged once per table when trailing hidden hash columns are ignored
	private final HashSet<String> hiddenHashColumnsLogged = new HashSet<String>();
	// logged once per table when a TABLE_MAP is not proven newer than the catalog definition
	private final HashSet<String> staleMapLogged = new HashSet<String>();

	// unsigned + binary-collation flags for a table's columns, parallel to the binlog column list.
	// hiddenHashCount is the number of MariaDB UNIQUE ... USING HASH indexes (each adds a hidden
	// DB_ROW_HASH_n column), definedAtEpochSec the table's CREATE_TIME or -1, and names the
	// catalog column names or null when they are not all known
	static final class ColumnFlags {
		final boolean[] unsigned;
		final boolean[] binary;
		final int hiddenHashCount;
		final long definedAtEpochSec;
		final String[] names;

		/**
		 * The short constructors leave no hidden hash columns, an unknown definition time (-1) and
		 * no names; flags built from TABLE_MAP metadata use them.
		 */
		ColumnFlags(boolean[] unsigned, boolean[] binary) {
            this(unsigned,binary,0,-1,null);
        }
		ColumnFlags(boolean[] unsigned, boolean[] binary, int hiddenHashCount) {
            this(unsigned,binary,hiddenHashCount,-1,null);
        }
		ColumnFlags(boolean[] unsigned, boolean[] binary, int hiddenHashCount, long definedAtEpochSec, String[] names) {
			this.unsigned = unsigned;
			this.binary = binary;
			this.hiddenHashCount = hiddenHashCount;
			this.definedAtEpochSec = definedAtEpochSec;
			this.names = names;
		}
	}

	/**
	 * The thread running run(); isLiveReaderActive counts it as live only together with
	 * logRunning.
	 */
	Thread thread = null;
	ConfigTabList ct;

	/**
	 * Set to true by startLogReader before the thread exists and set to false as run() exits;
	 * stopLogReader polls it to learn that run() has returned.
	 */
	volatile boolean logRunning = false;
	BinaryLogClient client = null;
	HashSet<String> tabList = new HashSet<String>();
	List<String> removeList;
	/**
	 * Reader position: handleBinlogEvent updates lastPosition from every event header, rotateFile
	 * updates lastFile, and setLastKey sets both from a key.
	 */
	String lastFile;
	long lastPosition;
	String lastDatFile;
	// a write to the open dat failed
	private volatile boolean datFailed = false;
	// the last closed dat had a failed write
	private volatile boolean lastDatFailed = false;
	String lastDatKey;	// file.position of last dat record
	// a discarded window must be re-read from the acked key
	volatile boolean replayRequested = false;
	// the source rejected the binlog position; roll back to an earlier savepoint on the next tick
	volatile boolean rollbackRequested = false;
	// an explicit request to rewind the dump thread to the saved watermark
	volatile boolean savepointRewindRequested = false;
	// what asked for the pending rewind, so the messages name the source
	enum RewindCause {
		SAVEPOINT("Rollback requested", "Rolled Fast CDC back to"),
		OPERATOR_BOOKMARK("CDC bookmark edited", "Re-seeded Fast CDC at");

		final String requested;	// log message for the request
		final String applied;	// log/status message once the rewind is applied

		RewindCause(String requested, String applied) {
			this.requested = requested;
			this.applied = applied;
		}
	}
	private volatile RewindCause rewindCause = RewindCause.SAVEPOINT;
	// the key a completed rewind reopened at; getNextKey holds until the extract has caught up to it
	private volatile String rewoundTo = null;
	// attempts made to stop the dump thread for the pending rewind
	private volatile int savepointRewindAttempts = 0;
	// automatic rollbacks since the reader last read an event
	private volatile int rollbackCount = 0;
	// a rollback could not reach a loaded savepoint
	volatile boolean rollbackGaveUp = false;
	// a requested rewind could not complete
	volatile boolean rewindParked = false;
	// when the reader was restarted, to report a restart that never connects
	private long restartedAtMs = 0;
	// the newest key that has been loaded and committed. guarded by stateLock
	volatile String lastPublishedKey;
	// file.position of the most recent closed dump file; promoted to lastPublishedKey on commit.
	// guarded by stateLock
	volatile String closedDumpKey;
	// the binlog key the current reader was started at. guarded by stateLock
	volatile String readerStartKey;
	// set while the dump thread is suspended
	volatile boolean suspended = false;
	// a key range was handed out and its dump must not be dropped until it is cleared
	volatile boolean keyRangePending = false;
	/**
	 * True only while initThread runs outside stateLock, so that suspendDump and the post-init
	 * check can see a start in progress.
	 */
	volatile boolean starting = false;
	/**
	 * Set on the reader thread and read-and-cleared through the consume methods, which tell the
	 * caller that a window had a bad cell or a failed event.
	 */
	private final AtomicBoolean valueError = new AtomicBoolean(false);
	private final AtomicBoolean eventError = new AtomicBoolean(false);
	// the server rejected a binlog event as larger than max_allowed_packet
	private final AtomicBoolean packetLimitPending = new AtomicBoolean(false);
	// serializes start, suspend and rewind state changes
	private final Object stateLock = new Object();
	long lastDatSourceDate;	// source time of the last dat record
	/**
	 * The server's offset from UTC in seconds, read by initThread and added to TIMESTAMP values;
	 * it stays 0 if that query fails on the first start.
	 */
	int offsetSeconds = 0;
	/**
	 * Filled by TABLE_MAP events and read by row events; refuse removes an id, so rows of a
	 * refused table are skipped until another TABLE_MAP for it succeeds.
	 */
	HashMap<Long,TabRef> tableIdMap = new HashMap<Long,TabRef>();
	// cached deserializer; dropped when the reader is rewound
	EventDeserializer eventDeserializer = null;
	/**
	 * The table of the most recent row event; the deserialization-failure message also uses it to
	 * name the table.
	 */
	TabRef tabRef = null;
	/**
	 * initThread sets these formatters to UTC before each reader starts, so dates and event times
	 * print in UTC.
	 */
	SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat sdfDatetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss.SSS");
	/**
	 * Guards pw, fileInx and datFailed between the reader writing records and the tick side
	 * switching, discarding or deleting the spool file.
	 */
	Object fileLock = new Object();
	/**
	 * Spool files are spool/<fileInx>.dat; switchFile increments before opening, so the first file
	 * written is 1.dat and 0 means none has been opened.
	 */
	int fileInx = 0;
	PrintWriter pw = null;
	String spoolDir = "spool";
	/**
	 * Limits the MFT208 resume message to once per suspension; suspendDump resets it.
	 */
	private boolean resumeAttemptLogged = false;
	/**
	 * Throughput totals that rotateFile rolls over from the per-file counters each time the binlog
	 * file changes.
	 */
	long recCount = 0;
	long logRecCount = 0;
	long logBytes = 0;
	long duration = 0;
	long logDuration = 0;
	int fileCount = 0;
	long fileRecCount = 0;
	long fileLogRecCount = 0;
	long fileStartTime;
	long fileLogStartTime = 0;
	long fileLogBytes = 0;
	/**
	 * reportRestartHealth warns once if the client is still disconnected this many milliseconds
	 * (30 s) after a restart.
	 */
	static final long RESTART_HEALTH_CHECK_MS = 30000;

	/**
	 * Called each tick with the key the extract last acknowledged. It returns a key only when a
	 * live reader exists, and in that case it sets keyRangePending. Every other branch takes one
	 * recovery step and returns null, so the caller tries again on the next tick. Order matters:
	 * an explicit rewind comes before everything, a parked or given-up state blocks all else, and
	 * suspension clears a pending packet limit because resuming restarts the reader anyway.
	 */
	public String getNextKey(String prevKey) {
		if (savepointRewindRequested) {
			rewindToSavepoint();
			return null;
		}
		// after a rewind, hold until the extract has caught up to the rewound key
		if (holdingRewind(prevKey)) {
			return null;
		}
		if (rollbackGaveUp || rewindParked)
            return null;
		if (suspended) {
			packetLimitPending.set(false);
			resumeAfterSuspend(prevKey);
			return null;
		}
		if (packetLimitPending.get()) {
			recoverFromPacketLimit(prevKey);
			return null;
		}
		if (rollbackRequested) {
			rollbackToPreviousBinlog(lastDatKey);
			return null;
		}
		// The flag is read once because requestReplay may set it concurrently; decideNextKey and
		// restartReader then act on the same value.
		boolean replay = replayRequested;
		// Moves lastDatKey to the reader's current position, so that decideNextKey compares
		// prevKey with where the reader really is.
		refreshLiveKey();
		reportRestartHealth();
		NextKeyDecision decision = decideNextKey(prevKey,replay);
		if (decision == NextKeyDecision.RESTART_FROM_PREV) {
			restartReader(prevKey,replay);
			return null;
		}
		if (decision == NextKeyDecision.REWIND_TO_CAPTURED) {
			rewindToCaptured(prevKey);
			return null;
		}
		// The table configuration is read again on each tick, and the reader thread uses the new
		// list for later events.
		ct = new ConfigTabList(Central.getConfigManager());
		if (decision == NextKeyDecision.RETURN_LIVE) {
			// Checked again under the lock, so a suspendDump running concurrently cannot slip
			// between the check and the hand-out; keyRangePending then keeps suspend and park from
			// deleting the open dump.
			synchronized (stateLock) {
				if (suspended || !isLiveReaderActive())
	                return null;
				keyRangePending = true;
			}
			return lastDatKey;
		}
		startLogReader(prevKey);
		return null;
	}
	/**
	 * Resumes from the later of the committed key and prevKey; a running reader is stopped first,
	 * because startLogReader refuses to start while logRunning is set.
	 */
	private void resumeAfterSuspend(String prevKey) {
		String resumeKey = keyToResumeFrom(prevKey);
		if (resumeKey == null || resumeKey.isEmpty()) {
			Central.log(LOG_TYPE.WARNING, MFT212);
			return;
		}
		if (!resumeAttemptLogged) {
			Central.log(LOG_TYPE.INFO, "Info(MFT208): Resuming Fast dump thread from " + resumeKey + " (acked " + prevKey + ")");
			resumeAttemptLogged = true;
		}
		try {
			if (logRunning) {
				stopLogReader();
			}
			startLogReader(resumeKey);
		} catch (Exception ex) {
			Central.log(LOG_TYPE.WARNING, MYF102, "Binary log reader failed - " + ex);
		}
	}
	static boolean isPacketLimitError(Exception ex) {
		// A null exception or message counts as no match; the text is compared in lower case, so
		// either spelling of the server message is caught.
		if (ex == null || ex.getMessage() == null)
            return false;
		String msg = ex.getMessage().toLowerCase();
		return msg.contains("max_allowed_packet") || msg.contains("packet too large");
	}

	// the source can no longer serve the requested binlog position
	static boolean isUnusablePositionError(Exception ex) {
		return ex instanceof ServerException && ((ServerException) ex).getErrorCode() == ERR_FATAL_READING_BINLOG;
	}

	/**
	 * Only raises the flag and logs; the actual recovery runs on a later getNextKey tick through
	 * recoverFromPacketLimit.
	 */
	void notePacketLimit(Exception ex) {
		packetLimitPending.set(true);
		Central.log(LOG_TYPE.ERROR, MFT253.format("Source refused a binlog event at "
				+ lastDatKey + " because it is larger than max_allowed_packet ("
				+ ex.getMessage() + "). The row was not written and the binlog position stays at "
				+ "the last loaded window. Raise @@GLOBAL.max_allowed_packet on the source above the "
				+ "row event (1073741824 is enough). Do not re-seed with a full extract; that would skip the "
				+ "row."));
	}

	boolean consumePacketLimit() {
		// getAndSet makes sure that only one caller sees a pending limit; the event error it
		// caused is cleared with it, so the same failure is not reported twice.
		if (!packetLimitPending.getAndSet(false))
            return false;
		eventError.set(false);
		return true;
	}

	// restart the reader from the last loaded position after a packet-limit refusal
	void recoverFromPacketLimit(String prevKey) {
		String resumeKey = keyToResumeFrom(prevKey);
		if (resumeKey == null || resumeKey.isEmpty()) {
			return;
		}
		// The partial dump is discarded because the restarted reader reads the same events again,
		// and the rows already written would otherwise appear twice.
		if (logRunning || isLiveReaderActive())
			stopLogReader();
		discardInProgressDump();
		// The flags are cleared before the start rather than after it, so a new packet-limit
		// failure raised by the restarted reader is not wiped out.
		packetLimitPending.set(false);
		eventError.set(false);
		if (!startLogReader(resumeKey)) {
			// retry on the next tick
			packetLimitPending.set(true);
		}
	}

	// a packet limit is recovered, an unusable position is rolled back, anything else is only warned
	void handleCommunicationFailure(Exception ex) {
		if (isPacketLimitError(ex)) {
			notePacketLimit(ex);
			return;
		}
		if (isUnusablePositionError(ex)) {
			requestRollback(ex);
			return;
		}
		Central.log(LOG_TYPE.WARNING, MFT204.format(
				"Binlog reader connection failed at " + lastDatKey + " - " + ex));
	}

	// an event was read, so the connection works and the rollback budget refills
	void noteReaderProgress() {
		// The check without the lock costs two volatile reads per event; the lock is taken only
		// when there is something to reset.
		if (rollbackCount != 0 || rollbackGaveUp) {
			synchronized (stateLock) {
				rollbackCount = 0;
				rollbackGaveUp = false;
			}
		}
	}

	void requestRollback(Exception ex) {
		// Repeats are ignored while a rollback is pending or after giving up, so a burst of
		// failures produces a single rollback on the next tick.
		if (rollbackRequested || rollbackGaveUp)
            return;
		rollbackRequested = true;
		Central.log(LOG_TYPE.INFO, "Info(MFT203): MySQL rejected the binlog dump at " + lastDatKey + " - "
				+ ex.getMessage() + ". The source no longer holds that position; it was likely restarted "
				+ "(crash recovery truncates the tail of the active binlog), failed over, or had its logs "
				+ "reset. Rolling back to the last loaded savepoint in an earlier binlog file.");
	}

	// restart from the newest loaded savepoint in an earlier binlog file of the same series
	private void rollbackToPreviousBinlog(String rejectedKey) {
		// Cleared first so that every early return leaves no pending request; only the two retry
		// branches set it again.
		rollbackRequested = false;
		SeqManagable sm = Central.getSeqManager();
		// For example, "mysql-bin.000012.4096" parses to series "mysql-bin", sequence 12 and
		// position 4096; a key whose file has no numeric suffix has no sequence and cannot be
		// rolled back.
		BinlogKey bad = parseBinlogKey(rejectedKey);
		if (sm == null || bad == null || !bad.hasSequence()) {
			Central.log(LOG_TYPE.ERROR, MFT191, "Cannot roll back Fast CDC from '" + rejectedKey + "'; no savepoint search is possible");
			reportRollbackExhausted("No usable rollback target for " + rejectedKey, rejectedKey);
			return;
		}
		int spent;
		// The budget grows by one per attempt and resets when noteReaderProgress sees an event;
		// with MAX_AUTO_ROLLBACKS of 3, the fourth attempt without a read event gives up.
		synchronized (stateLock) { spent = ++rollbackCount; }
		if (spent > MAX_AUTO_ROLLBACKS) {
			reportRollbackExhausted("Rolled back " + MAX_AUTO_ROLLBACKS + " times without reconnecting; giving up at " + rejectedKey, rejectedKey);
			return;
		}
		// scan all savepoints, keeping the last processed one before the rejected file
		SeqBatch target = null;
		// Keeps the last match in iteration order: with processed savepoints in files 10 and 11
		// listed in that order and file 12 rejected, the target ends as the savepoint in file 11.
		for (SeqBatch sb : sm.getSavepoints()) {
			BinlogKey k = parseBinlogKey(sb.toKey);
			if (sb.fileProcessed && k != null && k.hasSequence() && k.series.equals(bad.series) && k.sequence < bad.sequence)
                target = sb;
		}
		if (target == null) {
			reportRollbackExhausted("No loaded savepoint earlier than " + rejectedKey, rejectedKey);
			return;
		}
		// The reader must be down before the savepoint changes; if its thread survives
		// stopLogReader, the rollback is re-armed rather than run alongside a live reader.
		stopLogReader();
		if (isLiveReaderActive()) {
			Central.log(LOG_TYPE.ERROR, MFT190, "Dump thread still running, could not roll back from " + rejectedKey + "; retrying on the next tick");
			rollbackRequested = true;
			return;
		}
		Central.log(LOG_TYPE.INFO, "Info(MFT188): Rolling back Fast CDC from " + rejectedKey + " to savepoint " + target.fileId + " (" + target.toKey + ")");
		discardInProgressDump();
		// set the savepoint only while no load is running
		SeqManagable seq = sm;
		int savepointId = target.fileId;
		SeqManagable.SavepointResult[] result = new SeqManagable.SavepointResult[1];
		// runIfNotLoading reports whether the lambda ran; the one-element array carries the
		// lambda's result out, because a lambda cannot assign a local variable.
		boolean ran = SosiReader.runIfNotLoading(() ->
				result[0] = seq.setSavepointUnlessExtracting(savepointId, false));
		if (ran && result[0] == SeqManagable.SavepointResult.APPLIED) {
			// Resumes from the delta key recorded after the savepoint was applied, or else from
			// the savepoint's toKey; the published and closed keys are cleared because they lie
			// past the rolled-back position.
			String resumeKey = sm.getLastDelta();
			synchronized (stateLock) {
				lastPublishedKey = null;
				closedDumpKey = null;
				setLastKey(resumeKey != null && !resumeKey.isEmpty() ? resumeKey : target.toKey);
			}
			return;
		}
		Central.log(LOG_TYPE.INFO, ErrorCode.MFT197.format("Could not roll back Fast CDC from " + rejectedKey + " yet ("
				+ (ran ? "sequence log not written" : "load in progress") + "); retrying on the next tick"));
		// a deferred attempt does not spend the budget
		synchronized (stateLock) { rollbackCount--; }
		rollbackRequested = true;
	}

	/**
	 * Both entry points only record the cause and raise the flag; the rewind itself runs on the
	 * next getNextKey tick.
	 */
	public void requestSavepointRewind() { requestRewind(RewindCause.SAVEPOINT); }
	public void requestOperatorBookmarkRewind() { requestRewind(RewindCause.OPERATOR_BOOKMARK); }
	private void requestRewind(RewindCause cause) {
		// Resetting the count gives every new request the full MAX_SAVEPOINT_REWIND_ATTEMPTS.
		savepointRewindAttempts = 0;
		rewindCause = cause;
		savepointRewindRequested = true;
		Central.log(LOG_TYPE.INFO, ErrorCode.MFT240.format(cause.requested + "; "
				+ "Fast CDC will rewind the dump thread to the saved watermark on the next tick"));
	}

	private void rewindToSavepoint() {
		// The target is the acknowledged delta key; it must parse with a sequence and a
		// non-negative position, or the rewind parks instead of moving the reader.
		savepointRewindRequested = false;
		RewindCause cause = rewindCause;
		String target = ackedDeltaKey();
		BinlogKey parsed = parseBinlogKey(target);
		if (target == null || target.isEmpty() || parsed == null
				|| !parsed.hasSequence() || parsed.position < 0) {
			parkFailedRewind(ErrorCode.MFT241.format("Rollback left no usable binlog watermark ('" + target
					+ "'); Fast CDC stays at " + lastDatKey + " and the rolled-back window is not replayed. "
					+ "Run a full extract for the configured tables to re-seed it."), lastDatKey);
			return;
		}
		stopLogReader();
		if (isLiveReaderActive()) {
			// With a limit of 3, the first and second failed stops log MFT242 and retry on later
			// ticks; the third reaches 3 and parks.
			if (++savepointRewindAttempts >= MAX_SAVEPOINT_REWIND_ATTEMPTS) {
				savepointRewindAttempts = 0;
				parkFailedRewind(ErrorCode.MFT244.format("Dump thread still running after "
						+ MAX_SAVEPOINT_REWIND_ATTEMPTS + " attempts; giving up on the rewind to "
						+ target + ". The watermark is rolled back but the reader is not, so the rolled-back "
						+ "window is not replayed. Restart the pipeline, or run a full extract for the "
						+ "configured tables to re-seed it."), target);
				return;
			}
			Central.log(LOG_TYPE.ERROR, ErrorCode.MFT242.format("Dump thread still running, "
					+ "could not rewind to " + target + "; retrying on the next tick (attempt "
					+ savepointRewindAttempts + " of " + MAX_SAVEPOINT_REWIND_ATTEMPTS + ")"));
			savepointRewindRequested = true;
			return;
		}
		savepointRewindAttempts = 0;
		discardInProgressDump();
		boolean wasParked;
		// All recovery flags are reset together under stateLock, so a concurrent caller sees
		// either the old state or the fully rewound one; rewoundTo makes getNextKey hold until the
		// extract catches up.
		synchronized (stateLock) {
			wasParked = rollbackGaveUp || rewindParked;
			lastPublishedKey = null;
			closedDumpKey = null;
			rollbackRequested = false;
			rollbackCount = 0;
			rollbackGaveUp = false;
			rewindParked = false;
			replayRequested = false;
			setLastKey(target);
			rewoundTo = target;
		}
		// replace the error status left by an earlier failed rewind or rollback
		if (wasParked)
			Central.setSOStatus("I", cause.applied + " " + target);
		Central.log(LOG_TYPE.INFO, ErrorCode.MFT243.format(cause.applied + " "
				+ target + "; the next delta re-extracts from that position"));
	}

	// true while the extract key is still past the rewound key or cannot be ordered against it
	private boolean holdingRewind(String prevKey) {
		String held = rewoundTo;
		if (held == null)
            return false;
		// An empty prevKey cannot be ordered, so the hold is released rather than blocking every
		// later tick.
		if (prevKey == null || prevKey.isEmpty()) {
			rewoundTo = null;
			return false;
		}
		// For example, with held "f.000007.4" and prevKey "f.000008.120" the sequence 8 > 7 keeps
		// the hold; once the extract reports "f.000007.4" or earlier, it is released.
		Integer cmp = compareBinlogKeys(prevKey, held);
		if (cmp == null) {
			logRewindHold(held, "extract key " + prevKey + " is not orderable against it");
			return true;
		}
		if (cmp > 0) {
			logRewindHold(held, "extract is still working from " + prevKey);
			return true;
		}
		rewoundTo = null;
		return false;
	}

	private void logRewindHold(String held, String detail) {
		Central.log(LOG_TYPE.INFO, ErrorCode.MFT245.format("Holding the rollback "
				+ "to " + held + "; " + detail));
	}

	// stop and stay parked after a rewind that could not complete
	private void parkFailedRewind(String detail, String statusKey) {
		// suspended is set before the stop, so writeRecord drops events that arrive while the
		// reader shuts down; getNextKey then returns early because rewindParked is checked before
		// suspended.
		synchronized (stateLock) {
			rollbackGaveUp = true;
			rewindParked = true;
			suspended = true;
		}
		stopLogReader();
		synchronized (stateLock) {
			// A dump covering a key range already handed out stays on disk; clearKeyRangePending
			// deletes it once that range is released.
			if (!keyRangePending) {
				dropInProgressDump();
			}
		}
		Central.setSOStatus("E", "Fast CDC could not rewind" + (statusKey != null ? " to " + statusKey : ""));
		Central.log(LOG_TYPE.ERROR, detail);
	}

	private void reportRollbackExhausted(String detail, String rejectedKey) {
		// Returns early once given up, so the error status and log are set only once; unlike
		// parkFailedRewind, it neither suspends nor drops the dump.
		if (rollbackGaveUp)
            return;
		rollbackGaveUp = true;
		stopLogReader();
		Central.setSOStatus("E", "Fast CDC stuck at " + rejectedKey);
		Central.log(LOG_TYPE.ERROR, MFT189, detail + ". The "
				+ "source binary logs no longer cover this pipeline's position, so CDC cannot advance. "
				+ "Run a full extract for the configured tables to re-seed it.");
	}

	// re-read the window from the acked key after the spool was discarded
	public void requestReplay() {
		if (rewindParked) {
			Central.log(LOG_TYPE.INFO, ErrorCode.MFT246.format("Ignoring the spool discard "
					+ "replay; Fast CDC is parked after a rollback rewind it could not complete. The window is "
					+ "re-read once the rollback is retried or a full extract re-seeds the watermark."));
			return;
		}
		// A live reader is restarted at once at the acknowledged key; otherwise the flag makes
		// decideNextKey choose RESTART_FROM_PREV on the next tick.
		replayRequested = true;
		String ackedKey = ackedDeltaKey();
		if (ackedKey != null && isLiveReaderActive())
			restartReader(ackedKey, true);
	}

	// the last committed delta key, or null when there is no sequence manager or it cannot be read
	String ackedDeltaKey() {
		// Any exception from the sequence manager becomes null, which callers treat as having no
		// watermark.
		try {
			if (Central.getSeqManager() == null)
                return null;
			return Central.getSeqManager().getLastDelta();
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Synchronized on the instance, like startLogReader and stopLogReader, so restarts from
	 * different callers do not interleave; when rollback is true the partial dump is discarded and
	 * the replay flag is re-armed on failure.
	 */
	synchronized void restartReader(String key, boolean rollback) {
		if (rollback) {
			Central.log(LOG_TYPE.INFO, "Info(MFT200): Replaying discarded window, rewinding from " + lastDatKey + " to acked key " + key);
		} else {
			Central.log(LOG_TYPE.INFO, "Info(MFT198): Seeking dump thread from " + lastDatKey + " to committed key " + key);
		}
		replayRequested = false;
		// Zeroed first so that a failed restart is never health-checked; it is set only after the
		// start succeeds.
		restartedAtMs = 0;
		try {
			if (client != null || isLiveReaderActive()) {
				stopLogReader();
				if (rollback)
					discardInProgressDump();
			}
			if (!startLogReader(key)) {
				Central.log(LOG_TYPE.ERROR, MFT196, "Dump thread still running, could not restart at " + key + "; retrying on the next tick");
				if (rollback) replayRequested = true;
				return;
			}
			restartedAtMs = System.currentTimeMillis();
		} catch (Exception ex) {
			Central.log(LOG_TYPE.WARNING, MYF102, "Binary log reader failed - " + ex);
			if (rollback) replayRequested = true;
		}
	}

	private void reportRestartHealth() {
		// A one-shot check: it fires on the first tick at least 30 s after a restart, then clears
		// the timestamp whether or not it warns.
		if (restartedAtMs == 0)
            return;
		if (System.currentTimeMillis() - restartedAtMs < RESTART_HEALTH_CHECK_MS)
            return;
		restartedAtMs = 0;
		if (client == null || !client.isConnected()) {
			Central.log(LOG_TYPE.WARNING, MFT193, "Dump thread still not connected " + (RESTART_HEALTH_CHECK_MS / 1000)
					+ "s after restarting at " + lastDatKey + "; CDC is not advancing");
		}
	}

	// drop the partial dump and reopen the same file empty
	void discardInProgressDump() {
		// Unlike dropInProgressDump, this keeps fileInx and reopens the same path, and a new
		// FileOutputStream truncates the file; while suspended it stays closed, so nothing is
		// written until the next start.
		synchronized (fileLock) {
			if (pw == null) {
				datFailed = false;
                return;
			}
			pw.close();
			pw = null;
			datFailed = false;
			if (suspended) return;
			try {
				pw = new PrintWriter(
						new OutputStreamWriter(
								new FileOutputStream(datPath(fileInx)), "utf-8"));
			} catch (Exception ex) {
				datFailed = true;
				Central.log(LOG_TYPE.ERROR, MFT295, "Could not reopen staging dump "
						+ datPath(fileInx) + " (check free disk space) - " + ex);
			}
		}
	}

	enum NextKeyDecision { RETURN_LIVE, RESTART_FROM_PREV, START_READER, REWIND_TO_CAPTURED }

	NextKeyDecision decideNextKey(String prevKey) {
		return decideNextKey(prevKey, replayRequested);
	}

	NextKeyDecision decideNextKey(String prevKey, boolean replay) {
		// A pending replay with a known prevKey always restarts there. Otherwise, prevKey
		// "f.000009.500" against lastDatKey "f.000009.300" gives cmp > 0, and the reader restarts
		// at prevKey. Keys that cannot be ordered fall through to RETURN_LIVE or START_READER.
		if (replay && prevKey != null)
            return NextKeyDecision.RESTART_FROM_PREV;
		if (prevKey != null && lastDatKey != null) {
			Integer cmp = compareBinlogKeys(prevKey, lastDatKey);
			// the extract is ahead of the reader
			if (cmp != null && cmp > 0)
                return NextKeyDecision.RESTART_FROM_PREV;
			// the live reader started past the captured position
			if (cmp != null && cmp < 0 && isLiveReaderActive() && startedPastCapture(prevKey))
                return NextKeyDecision.REWIND_TO_CAPTURED;
		}
		return isLiveReaderActive() ? NextKeyDecision.RETURN_LIVE : NextKeyDecision.START_READER;
	}

	boolean isLiveReaderActive() {
		// A live thread alone is not enough, and neither is the flag alone: logRunning is set
		// before the thread exists and is cleared only as run() returns.
		return logRunning && thread != null && thread.isAlive();
	}

	String capturedKey(String prevKey) {
		return keyToResumeFrom(prevKey);
	}

	private boolean startedPastCapture(String prevKey) {
		// True when the key the current reader started from lies past the position the extract
		// captured; keys that cannot be ordered give false.
		String started = readerStartKey;
		if (started == null)
            return false;
		Integer cmp = compareBinlogKeys(started, capturedKey(prevKey));
		return cmp != null && cmp > 0;
	}

	// restart a reader that started past the captured position at that position
	synchronized void rewindToCaptured(String prevKey) {
		// Checked again here because state may have changed since decideNextKey; a pending replay
		// takes precedence over this rewind.
		if (replayRequested || !startedPastCapture(prevKey))
            return;
		String key = capturedKey(prevKey);
		Central.log(LOG_TYPE.WARNING, MFT256, "Fast dump thread started at "
				+ readerStartKey + ", past the captured position " + key
				+ "; restarting it at " + key);
		restartedAtMs = 0;
		try {
			stopLogReader();
			discardInProgressDump();
			if (!startLogReader(key)) {
				Central.log(LOG_TYPE.ERROR, MFT196, "Dump thread still running, could not restart at " + key + "; retrying on the next tick");
				return;
			}
			restartedAtMs = System.currentTimeMillis();
		} catch (Exception ex) {
			Central.log(LOG_TYPE.WARNING, MYF102, "Binary log reader failed - " + ex);
		}
	}
	boolean isDumpNotDown() {
		// Counts a start still in initThread and a thread still exiting as not down, which
		// isLiveReaderActive would not.
		return logRunning || starting || (thread != null && thread.isAlive());
	}

	// point lastDatKey at the reader's current position
	private void refreshLiveKey() {
		// When the reader has never had a position, lastDatKey is left as it is.
		if (lastFile != null)
            lastDatKey = lastFile + KEY_SEPARATOR + lastPosition;
	}

	/**
	 * Parts of a binlog key: the file name, its series (the name before the numeric suffix), the
	 * numeric suffix as sequence, and the position.
	 */
	public static final class BinlogKey {
		public final String file;
		public final String series;
		/**
		 * Set to -1 when the file name has no numeric suffix after its last dot.
		 */
		public final long sequence;	// -1 when absent or not numeric
		public final long position;
		BinlogKey(String file, String series, long sequence, long position) {
			this.file = file;
			this.series = series;
			this.sequence = sequence;
			this.position = position;
		}
		public boolean hasSequence() { return sequence >= 0; }
	}

	/**
	 * Orders two binlog keys. Returns negative, zero or positive like compareTo, or null when the keys
	 * cannot be ordered (either one carries no sequence, or they come from different binlog series).
	 */
	public static Integer compareBinlogKeys(String left, String right) {
		BinlogKey a = parseBinlogKey(left);
		BinlogKey b = parseBinlogKey(right);
		if (a == null || b == null || !a.hasSequence() || !b.hasSequence()) {
			Central.log(LOG_TYPE.WARNING, MFT195, "Fast CDC keys carry no binlog sequence ('" + left + "' vs '" + right + "'); not ordering them");
			return null;
		}
		if (!a.series.equals(b.series)) {
			Central.log(LOG_TYPE.WARNING, MFT194, "Fast CDC keys are from different binlog series ('" + left + "' vs '" + right + "'); not ordering them");
			return null;
		}
		// The sequence decides first: "f.000010.4" orders after "f.000009.900000" whatever the
		// positions; positions are compared only within the same file sequence.
		int seq = Long.compare(a.sequence, b.sequence);
		return seq != 0 ? seq : Long.compare(a.position, b.position);
	}

	public static BinlogKey parseBinlogKey(String key) {
		if (key == null || key.isEmpty())
            return null;
		String file = null;
		long position = -1;
		// legacy form file:position
		int sep = key.lastIndexOf(LEGACY_KEY_SEPARATOR);
		// The legacy colon form is tried first: "f.000003:1200" gives file "f.000003" and position
		// 1200; a colon followed by a non-numeric tail falls back to the dot form.
		if (sep >= 0) {
			try {
				position = Long.parseLong(key.substring(sep + 1));
				file = key.substring(0, sep);
			} catch (NumberFormatException ignore) {
				// not a numeric suffix, try the file.position form
			}
		}
		if (file == null) {
			sep = key.lastIndexOf(KEY_SEPARATOR);
			// Returns null for a key with no separator or a non-numeric position, which callers
			// treat as unparsable.
			if (sep < 0) return null;
			try {
				position = Long.parseLong(key.substring(sep + 1));
			} catch (NumberFormatException ex) {
				return null;
			}
			file = key.substring(0, sep);
		}
		// the sequence is the numeric tail of the file name; everything before it is the series
		int dot = file.lastIndexOf('.');
		// For example, "binlog" and "binlog." keep the whole name as the series with sequence -1;
		// "binlog.abc" does too, through the NumberFormatException branch below.
		if (dot < 0 || dot == file.length() - 1)
            return new BinlogKey(file, file, -1, position);	// no usable suffix, whole name is the series
		try {
			return new BinlogKey(file, file.substring(0, dot), Long.parseLong(file.substring(dot + 1)), position);
		} catch (NumberFormatException ex) {
			return new BinlogKey(file, file, -1, position);
		}
	}

	/**
	 * Whether a string carries a binlog key with a file name, a numeric sequence and a position
	 * past the 4 byte binlog magic.
	 */
	public static boolean isWellFormedBinlogKey(String value) {
		// For example, "f.000001.4" passes and "f.000001.3" fails; a file name without a numeric
		// suffix also fails.
		BinlogKey key = parseBinlogKey(value);
		return key != null
				&& key.file != null && !key.file.isBlank()
				&& key.hasSequence()
				&& key.position >= 4;
	}

	public String getLastDatFile() {
		return lastDatFile;
	}
	public boolean isLastDatFailed() {
		return lastDatFailed;
	}
	public String getLastDatKey() {
		return lastDatKey;
	}
	public long getLastDatSourceDate() {
		return lastDatSourceDate;
	}
	static MysqlFastThread me = null;
	/**
	 * Created lazily on first use; once it exists, the extractor passed by later callers is not
	 * used.
	 */
	public static MysqlFastThread getFastThread(MysqlFastExtractor ext) {
		if (me == null) {
			me = new MysqlFastThread(ext);
		}
		return me;
	}
	MysqlFastExtractor extractor;
	public MysqlFastThread(MysqlFastExtractor ext) {
		extractor = ext;
	}
	@Override
    public void run() {
		// The polling loop keeps the thread alive while the client reports connected; an interrupt
		// from stopLogReader only cuts a sleep short, so leaving the loop depends on the client
		// disconnecting.
		try { // Start the binary log client.
			if (client == null) {
				Central.log(LOG_TYPE.ERROR, MFT102);
				return;
			}
			client.connect();
			while (client.isConnected()) {
				try {
					Thread.sleep(60000);
				} catch (InterruptedException ignore) {
				}
			}
			try {
				client.disconnect();
			} catch (IOException ex) {
				Central.log(LOG_TYPE.WARNING, MYF106, "Log reader disconnect confirmed - " + ex);
			}
		} catch (IOException ex) {
			Central.log(LOG_TYPE.ERROR, MYF107, "Binary log reader failed - " + ex);
			try {
				client.disconnect();
			} catch (Exception disconnectEx) {
				Central.log(LOG_TYPE.WARNING, MYF109, "Log reader disconnect confirmed - " + ex);
			}
		}

		// Reached on every path out, and always last, which is what stopLogReader waits for.
		logRunning = false;
	}
	public synchronized boolean startLogReader(String key) {
		// Returns true only when a reader thread was launched and no suspend or scheduler stop
		// arrived while initThread ran.
		if (key == null || key.isEmpty()) {
			Central.log(LOG_TYPE.WARNING, ErrorCode.MFT209, "Cannot start Fast dump thread; binlog key is " + (key == null ? "null" : "empty"));
			return false;
		}
		boolean initFailed;
		synchronized (stateLock) {
			if (!Central.getRunning()) {
				Central.log(LOG_TYPE.INFO, "Info(MFT207): Not starting Fast dump thread; scheduler is off");
				return false;
			}
			if (logRunning || starting) {
				return false;
			}
			if (thread != null && thread.isAlive()) {
				Central.log(LOG_TYPE.WARNING, MFT114);
				return false;
			}
			suspended = false;
			// Records where the previous reader got to before setLastKey overwrites lastFile and
			// lastPosition, so dropDeserializerOnRewind can tell whether this start goes
			// backwards.
			String readKey = lastFile == null ? null : lastFile + KEY_SEPARATOR + lastPosition;
			setLastKey(key);
			readerStartKey = lastDatKey;
			// a rewound reader must not reuse the old deserializer state
			dropDeserializerOnRewind(readKey, lastDatKey);
			// claim the reader before releasing the lock so concurrent callers fail the running guard
			logRunning = true;
			// starting marks the window in which initThread runs outside the lock, because it
			// opens a database connection.
			starting = true;
			if (ct == null && Central.getConfigManager() != null) ct = new ConfigTabList(Central.getConfigManager());
			initFailed = false;
		}
		try {
			initThread();
		} catch (RuntimeException | Error ex) {
			Central.log(LOG_TYPE.ERROR, MFT213, "Fast dump thread failed to start - " + ex);
			initFailed = true;
		}
		boolean stopAfterInit = false;
		synchronized (stateLock) {
			// Cleared under the lock, so a suspend that arrived during initThread is seen here and
			// the start is backed out.
			starting = false;
			// a suspend or scheduler stop during initThread backs the start out
			if (initFailed || suspended || !Central.getRunning()) stopAfterInit = true;
		}
		if (!stopAfterInit) return true;
		if (!initFailed) Central.log(LOG_TYPE.INFO, "Info(MFT211): Scheduler off during Fast dump start; stopping");
		// A launched thread is stopped in full; if initThread failed before starting it, only the
		// client it created needs disconnecting.
		try { if (thread != null && thread.isAlive()) stopLogReader(); else if (client != null) client.disconnect(); }
		catch (Exception ex) { Central.log(LOG_TYPE.WARNING, MFT206, "suspending Fast dump thread - " + ex); }
		synchronized (stateLock) {
			if (!keyRangePending) dropInProgressDump();
			// logRunning stays true while the thread still runs, so further starts are refused
			// until run() returns.
			if (thread == null || !thread.isAlive()) logRunning = false;
			suspended = true;
		}
		return false;
	}

	public void initLogReader() {
		// Resets every rollback and rewind flag, so a fresh pipeline starts unparked with a full
		// rollback budget.
		ct = new ConfigTabList(Central.getConfigManager());
		synchronized (stateLock) { rollbackRequested = false; rollbackCount = 0; rollbackGaveUp = false;
			rewindParked = false; savepointRewindRequested = false; rewoundTo = null; savepointRewindAttempts = 0; }
	}
	synchronized void stopLogReader() {
		// Waits at most TERMINATE_LOOPS × TERMINATE_WAIT_PER_LOOP, which is 100 × 100 ms = 10 s,
		// for run() to clear logRunning; on a timeout it only warns, and callers check
		// isLiveReaderActive themselves.
		if (client != null) {
			try {
				client.disconnect();
			} catch (Exception ex) {
				Central.log(LOG_TYPE.ERROR, MYF111, "disconnecting - " + ex);
			}
		}
		if (thread != null) thread.interrupt();
		// wait for run() to exit
		for (int j = 0; j < TERMINATE_LOOPS && logRunning; j++) {
			try {
				Thread.sleep(TERMINATE_WAIT_PER_LOOP);
			} catch (InterruptedException ignore) {
			}
		}
		if (logRunning) {
			Central.log(LOG_TYPE.WARNING, MFT113);
		}
	}
	static final long TERMINATE_WAIT_PER_LOOP = 100;
	static final int TERMINATE_LOOPS = 100;
	public void suspendDump(String reason) {
		boolean stopReader = false;
		synchronized (stateLock) {
			// Nothing to do when already suspended with no reader, or when there is no reader, no
			// start in progress and no open dump.
			if (suspended && !logRunning && !starting) return;
			if (!logRunning && !starting && pw==null) return;
			suspended = true;
			// Whether to stop is decided under the lock, but the stop runs outside it, because
			// stopLogReader can wait up to 10 s.
			stopReader = starting || client != null
					|| (thread != null && thread.isAlive());
		}
		Central.log(LOG_TYPE.INFO, "Info(MFT205): Suspending Fast dump thread (" + reason + ")");
		try {
			if (stopReader) stopLogReader();
		} catch (Exception ex) {
			Central.log(LOG_TYPE.WARNING, MFT206, "suspending Fast dump thread - " + ex);
		}
		synchronized (stateLock) {
			if (!keyRangePending) {
				dropInProgressDump();
			}
			// resume from the last committed position
			if (lastPublishedKey != null) setLastKey(lastPublishedKey);
			// Resetting to the committed key means the next start re-reads the discarded,
			// uncommitted window instead of skipping it.
			if (!starting && (thread == null || !thread.isAlive())) logRunning = false;
			restartedAtMs = 0;
			resumeAttemptLogged = false;
		}
	}
	public void suspendOnSchedulerOff() {
		suspendDump("scheduler is off");
	}
	public static void suspendIfRunning(String reason) {
		MysqlFastThread t = me;
		if (t != null) t.suspendDump(reason != null ? reason : "scheduler is off");
	}
	public static void suspendIfRunning() { suspendIfRunning("scheduler is off"); }
	// the later of the committed key and prevKey; prevKey when they cannot be ordered
	String keyToResumeFrom(String prevKey) {
		// For example, published "f.000010.50" and prevKey "f.000010.20" give the published key;
		// keys from different series give prevKey.
		String published = lastPublishedKey;
		if (published == null) return prevKey;
		if (prevKey == null) return published;
		Integer cmp = compareBinlogKeys(published, prevKey);
		return cmp != null && cmp > 0 ? published : prevKey;
	}

	// forget committed positions the source binlogs no longer contain
	void forgetPublishedPast(Map<String, Long> binlogSizes) {
		// An empty or null size map is ignored, so a failed size lookup never clears positions.
		if (binlogSizes == null || binlogSizes.isEmpty()) return;
		synchronized (stateLock) {
			// Skipped while a reader is live, because its positions are still in use.
			if (isLiveReaderActive()) return;
			if (isGoneFromSource(lastPublishedKey, binlogSizes)
					|| isGoneFromSource(closedDumpKey, binlogSizes)) {
				Central.log(LOG_TYPE.INFO, "Info(MFT257): Dropping published Fast CDC tip "
						+ lastPublishedKey + " / " + closedDumpKey + "; the source no longer has "
						+ "that binlog position");
				lastPublishedKey = null;
				closedDumpKey = null;
			}
		}
	}

	private static boolean isGoneFromSource(String key, Map<String, Long> binlogSizes) {
		BinlogKey k = parseBinlogKey(key);
		if (k == null)
            return false;
		Long size = binlogSizes.get(k.file);
		// a missing file is gone; a position past a file's end is gone
		return size == null || (size > 0 && k.position > size);
	}

	public void clearKeyRangePending() {
		// Releases the hand-out made in getNextKey; if a suspension happened meanwhile, the dump
		// it spared is deleted now.
		synchronized (stateLock) {
			keyRangePending = false;
			if (suspended) {
				dropInProgressDump();
			}
		}
	}

	public void commitLastPublishedKey() {
		// Promotes the last closed dump's key only once its load has committed; a second call with
		// no switchFile in between changes nothing.
		synchronized (stateLock) {
			if (closedDumpKey != null) {
				lastPublishedKey = closedDumpKey;
				closedDumpKey = null;
			}
		}
	}

	private File datPath(int inx) {
		// The spool directory is a relative path, resolved against the process working directory.
		return new File(spoolDir, inx+".dat");
	}

	// close and delete the open dump file
	void dropInProgressDump() {
		synchronized (fileLock) {
			if (pw != null) {
				pw.close();
				pw=null;
			}
			datFailed = false;
			// A fileInx of 0 means no spool file has been opened, so there is nothing to delete.
			if (fileInx > 0) {
				File dump = datPath(fileInx);
				if (dump.exists() && !dump.delete())
					Central.log(LOG_TYPE.WARNING, MFT296,
							"Could not delete in-progress dump " + dump.getPath());
			}
		}
	}

	private boolean shouldExtractCdcChange(ConfigTabList ct, String logDb, String logTab) {
		// A change is written only for a table checked under "default" that the onboarding state
		// does not defer; a null ct means nothing is extracted.
		if (ct == null || !ct.isChecked("default", logDb, logTab)) {
			return false;
		}
		String encodedKey = TabUtils.joinEncodedTable("default", logDb, logTab);
		return !XlOnboardState.shouldDeferDeltaUntilSyncnew(
				ct, encodedKey, Central.getSeqManager());
	}

	/** Test seam: seeds the table id → TabRef map a TABLE_MAP would normally establish. */
	public void addTestTabRef(long tableId, TabRef ref) {
		tableIdMap.put(tableId, ref);
	}

	/** Test seam: returns the cached TabRef for introspection. */
	public TabRef getTestTabRef(long tableId) {
		return tableIdMap.get(tableId);
	}

	static EventDeserializer newEventDeserializer() {
		// Dates and times arrive as long microseconds and char or binary values as byte arrays;
		// cleanLogValue's casts and byte decoding depend on both modes, and the compressed-binlog
		// support is installed on the same header.
		MariadbCompressedBinlog.Header binlogHeader = new MariadbCompressedBinlog.Header();
		EventDeserializer deserializer = new EventDeserializer(binlogHeader);
		deserializer.setCompatibilityMode(
				EventDeserializer.CompatibilityMode.DATE_AND_TIME_AS_LONG_MICRO,
				EventDeserializer.CompatibilityMode.CHAR_AND_BINARY_AS_BYTE_ARRAY
		);
		MariadbCompressedBinlog.install(deserializer, binlogHeader);
		return deserializer;
	}

	EventDeserializer getEventDeserializer() {
		// Kept across restarts so that table maps already decoded stay known, unless
		// dropDeserializerOnRewind discards it.
		if (eventDeserializer == null) eventDeserializer = newEventDeserializer();
		return eventDeserializer;
	}

	// drop the cached deserializer when the reader resumes before the last read position or the keys cannot be ordered
	void dropDeserializerOnRewind(String readKey, String resumeKey) {
		if (eventDeserializer == null || readKey == null)
            return;
		Integer cmp = compareBinlogKeys(resumeKey, readKey);
		// For example, a reader that got to "f.000010.900" and resumes at "f.000010.400" gives cmp
		// < 0, and the deserializer is dropped; resuming at that key or later keeps it.
		if (cmp == null || cmp < 0) eventDeserializer = null;
	}

	private void initThread() {
		// Order matters: switchFile opens a fresh spool file before the client is pointed at
		// lastFile and lastPosition, and the thread starts only after both listeners are
		// registered, so no event arrives unhandled.
		sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
		sdfDatetime.setTimeZone(TimeZone.getTimeZone("UTC"));
		sdfTime.setTimeZone(TimeZone.getTimeZone("UTC"));
		// server offset from UTC, applied to TIMESTAMP values
		String sql = "SELECT TIMESTAMPDIFF(SECOND, UTC_TIMESTAMP(), NOW());";
		// If this query fails, offsetSeconds keeps the value from the previous start.
		try (Connection conn = (Connection) extractor.createConnRetry();
		     PreparedStatement stmt = conn.prepareStatement(sql);
		     ResultSet rs = stmt.executeQuery()) {
			if (rs.next())
				offsetSeconds = rs.getInt(1);
		} catch (Exception ex) {
			Central.log(LOG_TYPE.ERROR, MFT306, "Unable to get server timezone - " + ex);
		}
		Central.log(LOG_TYPE.INFO, "Info(MFT317): MySQL server offset is " + (offsetSeconds / 3600.0) + " hours");
		String host = extractor.getParam("host");
		Integer port = null;
		try {
			port = Integer.parseInt(extractor.getParam("port"));
		} catch (Exception ex) {
			Central.log(LOG_TYPE.ERROR, MYF112, "Invalid port value " + ex);
		}
		String uid = extractor.getParam("uid");
		String pwd = extractor.getParam("pwd");
		client = new BinaryLogClient(host, port, uid, pwd);
		client.setServerId(System.currentTimeMillis()); // unique id
		String dburl = extractor.getDbUrl();
		// The SSL mode is taken from the JDBC URL text; a URL naming none of REQUIRED,
		// VERIFY_CA or VERIFY_IDENTITY gets PREFERRED.
		if (dburl.contains("sslMode=REQUIRED"))
			client.setSSLMode(SSLMode.REQUIRED);
		else
		if (dburl.contains("sslMode=VERIFY_IDENTITY"))
			client.setSSLMode(SSLMode.VERIFY_IDENTITY);
		else
		if (dburl.contains("sslMode=VERIFY_CA"))
			client.setSSLMode(SSLMode.VERIFY_CA);
		else
			client.setSSLMode(SSLMode.PREFERRED);
		switchFile();
		client.setEventDeserializer(getEventDeserializer());
		client.setBinlogFilename(lastFile);
		client.setBinlogPosition(lastPosition);
		client.registerEventListener(new BinaryLogClient.EventListener() {
			@Override
			public void onEvent(Event event) {
				dispatchBinlogEvent(event);
			}
		});
		client.registerLifecycleListener(new BinaryLogClient.LifecycleListener() {
			@Override
			public void onEventDeserializationFailure(BinaryLogClient client, Exception ex) {
				// The rows of such an event cannot be decoded without their table map, so they are
				// logged as lost and skipped rather than treated as a general deserialization
				// warning.
				if (isMissingTableMap(ex)) {
					Central.log(LOG_TYPE.ERROR, "Error(MFT255): Row event after " + lastFile + ":" + lastPosition
							+ " was skipped because its TABLE_MAP was read before the reader resumed (reconnect or Ingest restart); those rows were not written. Re-sync the affected table - "
							+ ex);
					return;
				}
				Central.log(LOG_TYPE.WARNING, MFT201, "Deser error on " + (tabRef == null ? "null" : tabRef.db + "." + tabRef.tab) + " at " + lastFile + ":" + lastPosition + " - " + ex);
			}
			@Override
			public void onDisconnect(BinaryLogClient client) {
				Central.log(LOG_TYPE.WARNING, MFT202);
			}
			@Override
			public void onConnect(BinaryLogClient client) {}
			@Override
			public void onCommunicationFailure(BinaryLogClient client, Exception ex) {
				// Packet-limit and unusable-position failures are turned into flags here and are
				// acted on by the next getNextKey tick.
				handleCommunicationFailure(ex);
			}
		});
		thread = new Thread(this);
		thread.start();
	}
	// an event failure is logged and flagged, never passed back to the binlog client
	void dispatchBinlogEvent(Event event) {
		// Progress is noted before handling, so even an event that fails refills the rollback
		// budget, since the connection itself worked.
		noteReaderProgress();
		try {
			handleBinlogEvent(event);
		} catch (Exception ex) {
			Central.log(LOG_TYPE.ERROR, ErrorCode.MFT223,
					"Fast CDC event failed at " + lastFile + ":" + lastPosition + " - " + ex);
			markEventError();
		}
	}

	// whether the cause chain holds a MissingTableMapEventException
	static boolean isMissingTableMap(Throwable ex) {
		for (Throwable t = ex; t != null; t = t.getCause()) {
			if (t instanceof MissingTableMapEventException) return true;
		}
		return false;
	}

	void handleBinlogEvent(Event event) {
			// Runs on the client's reader thread; lastPosition follows every event header,
			// including events for tables that are not configured.
			fileLogRecCount++;
			EventHeaderV4 header = event.getHeader();
			lastPosition = header.getPosition();
			// These start times are set by the first event after the fields are zero; rotateFile
			// resets them from then on.
			if (fileStartTime == 0) fileStartTime = System.currentTimeMillis();
			if (fileLogStartTime == 0) fileLogStartTime = header.getTimestamp();
			switch (header.getEventType()) {
				case TABLE_MAP: {
					TableMapEventData tmed = event.getData();
					byte[] mapColTypes = tmed.getColumnTypes();
					// Flags are fetched for every mapped table, configured or not, so the cache
					// also covers tables added to the configuration later.
					ColumnFlags colFlags = getColumnFlags(tmed.getDatabase(), tmed.getTable(), mapColTypes, tmed.getColumnMetadata(), tmed.getEventMetadata(), header.getTimestamp());
					// configured tables whose columns cannot be rendered are refused
					if (shouldExtractCdcChange(ct, tmed.getDatabase(), tmed.getTable())) {
						// A refusal throws IngestException and the put below is skipped;
						// dispatchBinlogEvent logs MFT223 and marks eventError, and the row events
						// of that table id find no TabRef.
						refuseUnsupportedTable(tmed.getTableId(), tmed.getDatabase(), tmed.getTable(), mapColTypes);
						refuseTableWithoutColumnFlags(tmed.getTableId(), tmed.getDatabase(), tmed.getTable(), mapColTypes, colFlags);
					}
					boolean[] colUnsigned = colFlags == null ? null : colFlags.unsigned;
					boolean[] colBinary = colFlags == null ? null : colFlags.binary;
					// With flags, the width counted is the catalog width, which leaves out ignored
					// hidden hash columns; without flags it is the full binlog width.
					int realColCount = colFlags == null ? (mapColTypes == null ? 0 : mapColTypes.length) : colFlags.binary.length;
					tableIdMap.put(tmed.getTableId(), new TabRef(tmed.getTableId(), tmed.getDatabase(), tmed.getTable(), mapColTypes, colUnsigned, colBinary, realColCount));
					break;
				}
				case WRITE_ROWS:
				case EXT_WRITE_ROWS: {
					WriteRowsEventData wred = event.getData();
					// A row event whose table id has no TabRef is skipped without a message.
					tabRef = tableIdMap.get(wred.getTableId());
					if (tabRef != null && shouldExtractCdcChange(ct, tabRef.db, tabRef.tab)) {
						List<Serializable[]> rows = wred.getRows();
						BitSet included = wred.getIncludedColumns();
						for (Serializable[] row : rows) {
							StringBuilder sb = new StringBuilder();
							// Record layout: encoded table|op|, then each cell followed by |, then
							// the event time and |; for a two-column insert that is
							// "<table>|I|1|abc|<time>|".
							sb.append(TabUtils.joinEncodedTable("default", tabRef.db, tabRef.tab) + "|I|");
							appendRowCells(sb, tabRef, row, included, header.getPosition());
							sb.append(sdfDatetime.format(header.getTimestamp()));
							sb.append("|");
							writeRecord(sb.toString());
						}
					}
					break;
				}
				case UPDATE_ROWS:
				case EXT_UPDATE_ROWS: {
					UpdateRowsEventData ured = event.getData();
					tabRef = tableIdMap.get(ured.getTableId());
					if (tabRef != null && shouldExtractCdcChange(ct, tabRef.db, tabRef.tab)) {
						List<Map.Entry<Serializable[], Serializable[]>> rows = ured.getRows();
						BitSet includedBefore = ured.getIncludedColumnsBeforeUpdate();
						BitSet includedAfter = ured.getIncludedColumns();
						for (Map.Entry<Serializable[], Serializable[]> row : rows) {
							Serializable[] beforeRow = row.getKey();
							Serializable[] afterRow = row.getValue();
							StringBuilder sb = new StringBuilder();
							// An update is written as a "d" record of the before image followed by
							// an "i" record of the after image, in that order.
							sb.append(TabUtils.joinEncodedTable("default", tabRef.db, tabRef.tab) + "|d|");
							appendRowCells(sb, tabRef, beforeRow, includedBefore, header.getPosition());
							sb.append(sdfDatetime.format(header.getTimestamp()));
							sb.append("|");
							writeRecord(sb.toString());
							sb = new StringBuilder();
							sb.append(TabUtils.joinEncodedTable("default", tabRef.db, tabRef.tab) + "|i|");
							appendRowCells(sb, tabRef, afterRow, includedAfter, header.getPosition());
							sb.append(sdfDatetime.format(header.getTimestamp()));
							sb.append("|");
							writeRecord(sb.toString());
						}
					}
					break;
				}
				case DELETE_ROWS:
				case EXT_DELETE_ROWS: {
					DeleteRowsEventData dred = event.getData();
					tabRef = tableIdMap.get(dred.getTableId());
					if (tabRef != null && shouldExtractCdcChange(ct, tabRef.db, tabRef.tab)) {
						List<Serializable[]> rows = dred.getRows();
						BitSet included = dred.getIncludedColumns();
						for (Serializable[] row : rows) {
							StringBuilder sb = new StringBuilder();
							sb.append(TabUtils.joinEncodedTable("default", tabRef.db, tabRef.tab) + "|D|");
							appendRowCells(sb, tabRef, row, included, header.getPosition());
							sb.append(sdfDatetime.format(header.getTimestamp()));
							sb.append("|");
							writeRecord(sb.toString());
						}
					}
					break;
				}
				case QUERY: {
					QueryEventData qed = event.getData();
					String sql = qed.getSql();
					String logTab = null;
					String logDb = qed.getDatabase();
					// getDbTable recognizes only ALTER TABLE statements; other queries are
					// ignored.
					String[] tabs = getDbTable(sql);
					if (tabs != null) {
						logTab = tabs[1];
						// A schema-qualified table name overrides the session database of the
						// query.
						if (tabs[0] != null && tabs[0].length()>0) logDb = tabs[0];
						if (logTab != null) {
							// the table definition changed, so its column flags must be fetched again
							forgetColumnFlags(logDb + "." + logTab);
							if (shouldExtractCdcChange(ct, logDb, logTab)) {
								StringBuilder sb = new StringBuilder();
								sb.append(TabUtils.joinEncodedTable("default", logDb, logTab) + "|t|" + sql.replaceAll("\\R", " "));
								sb.append("|");
								writeRecord(sb.toString());
							}
						}
					}
					break;
				}
				case ROTATE: {
					RotateEventData red = event.getData();
					// Only a rotate event with a nonzero timestamp switches lastFile and rolls the
					// statistics over.
					if (header.getTimestamp() > 0) rotateFile(header, red);
					break;
				}
				default:
					break;
			}
	}

	void markValueError() {
		valueError.set(true);
	}
	void markEventError() {
		eventError.set(true);
	}
	boolean consumeValueError() {
		return valueError.getAndSet(false);
	}
	boolean consumeEventError() {
		return eventError.getAndSet(false);
	}
	// cell written in place of a value that could not be rendered
	static final String ROW_ERROR_CELL = "*NULL*";

	void refuseUnsupportedTable(long tableId, String db, String tab, byte[] colTypes) {
		// The whole table is refused at TABLE_MAP time when any column has a type that cannot be
		// rendered, rather than failing row by row.
		if (colTypes == null) return;
		for (byte type : colTypes) {
			if (isUnsupportedBinlogType(type)) {
				throw refuse(tableId, db, tab, ErrorCode.MFT229.format(
						db + "." + tab + ": column type " + (type & 0xff)
								+ " (" + unsupportedBinlogTypeName(type) + ")"));
			}
		}
	}

	// without column flags a table with byte-string or possible hidden hash columns cannot be rendered
	void refuseTableWithoutColumnFlags(long tableId, String db, String tab,
			byte[] colTypes, ColumnFlags colFlags) {
		if (colFlags != null)
            return;
		// The hidden-hash check comes first, so its message wins when both conditions apply.
		if (hasUnresolvedHiddenHashShape(colTypes))
            throw refuse(tableId, db, tab, ErrorCode.MFT248.format(db + "." + tab));
		if (hasPossibleByteStringColumn(colTypes))
            throw refuse(tableId, db, tab, ErrorCode.MFT228.format(db + "." + tab));
	}

	// drops the table mapping and logs the refusal once per table
	private IngestException refuse(long tableId, String db, String tab, String message) {
		tableIdMap.remove(tableId);
		// The message is logged once per table until getColumnFlags or forgetColumnFlags clears
		// it, but the exception is built on every call.
		if (refusedTableLogged.add(db + "." + tab)) Central.log(LOG_TYPE.ERROR, message);
		return new IngestException(message);
	}

	static boolean hasPossibleByteStringColumn(byte[] colTypes) {
		if (colTypes == null)
            return false;
		for (byte type : colTypes) {
			if (isPossibleByteStringType(type))
                return true;
		}
		return false;
	}

	// trailing LONGLONG columns after a possible hash key column, as hidden DB_ROW_HASH_n columns would look
	static boolean hasUnresolvedHiddenHashShape(byte[] colTypes) {
		// For example, types [VARCHAR, LONGLONG, LONGLONG] stop at index 1 with a VARCHAR before
		// it and give true; an array of only LONGLONG, or one with no trailing LONGLONG, gives
		// false.
		if (colTypes == null || colTypes.length < 2)
			return false;
		int firstTrailingLong = colTypes.length;
		while (firstTrailingLong > 0 && colTypes[firstTrailingLong - 1] == MYSQL_TYPE_LONGLONG)
            firstTrailingLong--;
		if (firstTrailingLong == 0 || firstTrailingLong == colTypes.length)
            return false;
		for (int i = 0; i < firstTrailingLong; i++) {
			if (isHashKeyCandidateType(colTypes[i]))
                return true;
		}
		return false;
	}

	// binlog types whose value may be text or binary bytes
	static boolean isPossibleByteStringType(byte type) {
		return type == MYSQL_TYPE_BLOB || type == MYSQL_TYPE_VAR_STRING || type == MYSQL_TYPE_ENUM2;
	}

	static boolean isHashKeyCandidateType(byte type) {
		return type == MYSQL_TYPE_VARCHAR || isPossibleByteStringType(type);
	}

	String safeCleanLogValue(Object value, TabRef tr, int colInx, long eventPos) {
		// One bad cell becomes ROW_ERROR_CELL, so the row keeps its column count, and valueError
		// is flagged; an unknown column index is rendered with type 0.
		try {
			byte type = (tr != null && tr.columnTypes != null && colInx >= 0 && colInx < tr.columnTypes.length)
					? tr.columnTypes[colInx] : 0;
			return cleanLogValue(value, type, colUnsigned(tr, colInx), colBinaryFlag(tr, colInx));
		} catch (RuntimeException ex) {
			String tab = tr == null ? "?" : tr.db + "." + tr.tab;
			Central.log(LOG_TYPE.ERROR, MFT222, "Fast CDC value at " + tab + " col " + colInx + " at " + lastFile + ":" + eventPos + " - " + ex);
			markValueError();
			return ROW_ERROR_CELL;
		}
	}

	// close the current dat, record its key and open the next one
	public void switchFile() {
		synchronized (fileLock) {
			if (pw != null) {
				pw.close();
				// checkError reports a write failure that the PrintWriter swallowed, so the closed
				// file is marked failed.
				datFailed |= pw.checkError();
				pw = null;
				lastDatFile = datPath(fileInx).getPath();
				if (lastFile != null) {
					lastDatKey = lastFile + KEY_SEPARATOR + lastPosition;
					// The closed file's key waits in closedDumpKey until commitLastPublishedKey
					// promotes it after the load.
					closedDumpKey = lastDatKey;
				}
				lastDatSourceDate = fileLogStartTime;
			} else {
				lastDatFile = null;
			}
			// lastDatFailed describes the file just closed, and datFailed starts clean for the
			// next one.
			lastDatFailed = datFailed;
			datFailed = false;
			fileInx++;
			// While suspended no new file is opened; writeRecord drops records in that state
			// anyway.
			if (suspended) return;
			try {
				pw = new PrintWriter(
						new OutputStreamWriter(
								new FileOutputStream(datPath(fileInx)),"utf-8"));
			} catch (Exception ex) {
				datFailed = true;
				Central.log(LOG_TYPE.ERROR, MFT295, "Could not open staging dump "
						+ datPath(fileInx) + " (check free disk space) - " + ex);
			}
		}
	}
	protected String cleanLogValue(Object value, byte type, boolean unsigned, Boolean binary) {
		// Checks run in this order: null, unsupported type, byte string of unknown binary-ness,
		// hex for binary, unsigned integers, temporal types, then the text cases with escaping.
		if (value == null)
            return "*NULL*";
		if (isUnsupportedBinlogType(type)) {
			int code = type & 0xff;
			throw new IngestException(ErrorCode.MFT227.format("Fast CDC does not support binlog type "
					+ code + " (" + unsupportedBinlogTypeName(type) + ")"));
		}
		// byte-string values cannot be rendered without knowing whether the column is binary
		if (binary == null && isPossibleByteStringType(type) && value instanceof byte[])
            throw new IngestException(ErrorCode.MFT238.format(
					"Fast CDC cannot tell text from binary for binlog type "
							+ (type & 0xff) + " without column metadata"));
		if (shouldHexBinary(binary))
            return hexEncodeBinary(value);
		// unsigned values arrive sign-extended
		if (unsigned && value instanceof Number) {
			// For example, an unsigned TINY 200 arrives as -56, and -56 & 0xFF gives 200; an
			// unsigned LONGLONG of -1 prints as 18446744073709551615.
			long lv = ((Number) value).longValue();
			if (type == MYSQL_TYPE_TINY) return Long.toString(lv & 0xFFL);
			if (type == MYSQL_TYPE_SHORT) return Long.toString(lv & 0xFFFFL);
			if (type == MYSQL_TYPE_INT24) return Long.toString(lv & 0xFFFFFFL);
			if (type == MYSQL_TYPE_LONG) return Long.toString(lv & 0xFFFFFFFFL);
			if (type == MYSQL_TYPE_LONGLONG) return Long.toUnsignedString(lv);
		}
		if (type == MYSQL_TYPE_DATE) {
			// The value is microseconds since the epoch, formatted as a UTC date; a result
			// starting with "0" has that digit replaced by "1".
			long microsSinceEpoch = (long) value;
			Date date = new Date(microsSinceEpoch / 1000);
			String dt = sdfDate.format(date);
			if (dt.startsWith("0")) dt = "1"+dt.substring(1);
			return dt;
		}

		if (type == MYSQL_TYPE_TIMESTAMP || type == MYSQL_TYPE_TIMESTAMP2) {
			long microsSinceEpoch = (long) value;
			// A zero TIMESTAMP is written as the null cell.
			if (microsSinceEpoch == 0) return "*NULL*";
			// shift to the server's local time
			microsSinceEpoch += (offsetSeconds * 1000000L);
			Date date = new Date(microsSinceEpoch / 1000);
			SimpleDateFormat sdfD = new SimpleDateFormat("yyyy-MM-dd");
			sdfD.setTimeZone(TimeZone.getTimeZone("UTC"));
			String dt1 = sdfD.format(date);
			// The date part comes from the millisecond Date, while the time part comes from an
			// Instant built from seconds and nanoseconds, so six fractional digits survive:
			// 1,500,000 µs prints 00:00:01.500000.
			Instant instant = Instant.ofEpochSecond( microsSinceEpoch / 1000000, microsSinceEpoch % 1000000 * 1000 );
			DateTimeFormatter formatter =
					DateTimeFormatter.ofPattern( "HH:mm:ss.SSSSSS" )
							.withZone( ZoneId.of("UTC") );
			String dt2 = formatter.format(instant);
			String dt = dt1 + " " + dt2;
			if (dt.startsWith("0")) dt = "1"+dt.substring(1);
			return dt;
		}
		if (type == MYSQL_TYPE_DATETIME || type == MYSQL_TYPE_DATETIME2)
		{
			// Unlike TIMESTAMP, DATETIME is not shifted by offsetSeconds, and a zero value is not
			// turned into the null cell.
			long microsSinceEpoch = (long) value;
			Date date = new Date(microsSinceEpoch / 1000);
			SimpleDateFormat sdfD = new SimpleDateFormat("yyyy-MM-dd");
			sdfD.setTimeZone(TimeZone.getTimeZone("UTC"));
			String dt1 = sdfD.format(date);
			Instant instant = Instant.ofEpochSecond( microsSinceEpoch / 1000000, microsSinceEpoch % 1000000 * 1000 );
			DateTimeFormatter formatter =
					DateTimeFormatter.ofPattern("HH:mm:ss.SSSSSS")
							.withZone(ZoneId.of("UTC"));
			String dt2 = formatter.format(instant);
			String dt = dt1 + " " + dt2;
			if (dt.startsWith("0")) dt = "1"+dt.substring(1);
			return dt;
		}
		if (type == MYSQL_TYPE_TIME || type == MYSQL_TYPE_TIME2) {
			long microsSinceEpoch = (long) value;
			// The value is taken as microseconds from midnight and printed in UTC; for example,
			// 3,723,000,000 µs prints 01:02:03.000000.
			Instant instant = Instant.ofEpochSecond( microsSinceEpoch / 1000000, microsSinceEpoch % 1000000 * 1000 );
			DateTimeFormatter formatter =
					DateTimeFormatter.ofPattern("HH:mm:ss.SSSSSS")
							.withZone(ZoneId.of("UTC"));
			String dt = formatter.format(instant);
			return dt;
		}
		// BIT arrives as a BitSet and becomes a number, BLOB bytes are read as UTF-8, and JSON
		// bytes are decoded from the binary JSON form to text.
		if (type == MYSQL_TYPE_BIT) value = "" + convert((BitSet) value);
		else if (type == MYSQL_TYPE_BLOB)
			value = decodeText((byte[]) value);
		else if (type == MYSQL_TYPE_JSON) {
			JsonBinary jb = new JsonBinary((byte[]) value);
			value = jb.getString();
		}
		if (value instanceof byte[])
			value = decodeText((byte[]) value);
			// For example, a|b\c becomes a\|b\\c; a tab, newline or carriage return becomes \t, \n
			// or \r, and any other control character becomes a space; a value needing no change is
			// returned as it is.
			String raw = value.toString();
			// escape '|' and '\', and replace control characters
			int len = raw.length();
			int first = -1;
			for (int i = 0; i < len; i++) {
				char c = raw.charAt(i);
				if (c == '|' || c == '\\' || c < ' ') {
					first = i;
					break;
				}
			}
			// nothing to escape
			if (first < 0) return raw;
			StringBuilder sb = new StringBuilder(len + 16);
			sb.append(raw, 0, first);
			int i = first;
			while (i < len) {
				char c = raw.charAt(i);
				if (c == '|' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < ' ') {
					if (c == '\t') sb.append("\\t");
					else if (c == '\n') sb.append("\\n");
					else if (c == '\r') sb.append("\\r");
					else sb.append(' ');
				} else {
					sb.append(c);
				}
				i++;
			}
			return sb.toString();
		}

	static boolean isVirtualColumnExtra(String extra) {
		// Matches any EXTRA text containing VIRTUAL, whatever its case.
		return extra != null && extra.toUpperCase().contains("VIRTUAL");
	}

	static boolean isMysqlByteStringDataType(String dataType) {
		// Only these catalog DATA_TYPE names are flagged as binary; text types with a binary
		// collation are flagged only when the flags come from columnFlagsFromTableMap.
		if (dataType == null) return false;
		String t = dataType.toUpperCase();
		return t.equals("BINARY") || t.equals("VARBINARY")
				|| t.equals("TINYBLOB") || t.equals("BLOB") || t.equals("MEDIUMBLOB") || t.equals("LONGBLOB");
	}

	/** Test seam: binary columns are rendered as hex. Null = unknown. */
	static boolean shouldHexBinary(Boolean binary) {
		return Boolean.TRUE.equals(binary);
	}
	/** Test seam: binlog types Fast CDC cannot render. */
	static boolean isUnsupportedBinlogType(byte type) {
		return type == MYSQL_TYPE_GEOMETRY || type == MYSQL_TYPE_VECTOR;
	}

	/** Test seam: names for the refuse message. */
	static String unsupportedBinlogTypeName(byte type) {
		if (type == MYSQL_TYPE_GEOMETRY) return "GEOMETRY";
		if (type == MYSQL_TYPE_VECTOR) return "VECTOR";
		return "unsupported";
	}

	static String decodeText(byte[] bytes) {
		// Always decoded as UTF-8, whatever the column's character set.
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Test seam: renders a binary value as upper-case hex. */
	static String hexEncodeBinary(Object value) {
		if (value == null) return "*NULL*";
		if (!(value instanceof byte[] bytes)) {
			throw new IngestException(ErrorCode.MFT239.format(
					"binary column value is " + value.getClass().getName() + ", expected byte[]"));
		}
		// Computed as a long so the size check cannot overflow; the warning at 100 MiB of hex
		// characters only logs, and the encoding goes ahead.
		long hexChars = bytes.length * 2L;
		if (hexChars >= 100 * 1024 * 1024) {
			Central.log(LOG_TYPE.WARNING, MFT225, "hex-encoding " + bytes.length + " binary bytes to " + hexChars + " hex chars (~" + (hexChars * 2) + " bytes of UTF-16 char[] plus a String copy); this log is before the allocation, not a size limit. Spool and loader keep extra copies and may OOM");
		}
		char[] hex = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			// Each byte becomes two digits, high nibble first; 0x0F gives "0F" and 0xA5 gives
			// "A5".
			hex[j * 2] = "0123456789ABCDEF".charAt(v >>> 4);
			hex[j * 2 + 1] = "0123456789ABCDEF".charAt(v & 0x0F);
		}
		return new String(hex);
	}

	public static long convert(BitSet bits) {
		// Bit i adds 2^i; for example, bits 0 and 2 set give 5.
		long value = 0L;
		for (int i = 0; i < bits.length(); ++i) {
			value += bits.get(i) ? (1L << i) : 0L;
		}
		return value;
	}

	// false when the table or column flags are unknown
	private static boolean colUnsigned(TabRef tr, int i) {
		return tr != null && tr.columnUnsigned != null && i >= 0 && i < tr.columnUnsigned.length && tr.columnUnsigned[i];
	}

	private static boolean colBinary(TabRef tr, int i) {
		return Boolean.TRUE.equals(colBinaryFlag(tr, i));
	}

	// null when the table has no binary flags; false for a column outside them
	static Boolean colBinaryFlag(TabRef tr, int i) {
		if (tr == null || tr.columnBinary == null)
            return null;
		if (i >= 0 && i < tr.columnBinary.length)
            return tr.columnBinary[i];
		return Boolean.FALSE;
	}

	/**
	 * Column flags for a TABLE_MAP, from information_schema or else from the TABLE_MAP metadata.
	 * Returns null when neither lines up with the binlog column count.
	 */
	private ColumnFlags getColumnFlags(String db, String tab, byte[] colTypes, int[] colMeta,
			TableMapEventMetadata mapMeta, long mapEpochMillis) {
		// Column names are present only when the TABLE_MAP carries them; they are the strongest
		// proof that trailing columns are hidden hash columns.
		List<String> mapColumnNames = mapMeta == null ? null : mapMeta.getColumnNames();
		int colCount = colTypes == null ? 0 : colTypes.length;
		String key = db + "." + tab;
		ColumnFlags flags = columnFlagsCache.get(key);
		// Cached flags are reused across TABLE_MAP events; only a cache miss queries the catalog.
		if (flags == null) flags = fetchColumnFlags(db, tab, key, colCount);
		// trailing binlog columns the catalog does not list may be hidden DB_ROW_HASH_n columns
		int hidden = flags == null ? 0
				: countHiddenTrailingHashColumns(colTypes, flags.binary.length, flags.hiddenHashCount);
		// they are ignored only when this TABLE_MAP is proven to describe the current definition
		if (hidden > 0 && !hiddenHashProvenForMap(mapColumnNames, colCount, hidden,
				flags.names, mapEpochMillis, flags.definedAtEpochSec)) {
			if (staleMapLogged.add(key)) Central.log(LOG_TYPE.WARNING, ErrorCode.MFT251.format(
					"Not ignoring " + hidden + " trailing column(s) on " + key + ": "
					+ "the catalog describes the definition from "
					+ flags.definedAtEpochSec + " (epoch s) but this TABLE_MAP ("
					+ mapEpochMillis / 1000 + ") is not provably newer, so they may be real "
					+ "columns a later ALTER removed. Set binlog_row_metadata=FULL on the source "
					+ "so TABLE_MAP carries column names"));
			hidden = 0;
		}
		// For example, 5 binlog columns with 4 in the catalog, a hiddenHashCount of 1 and a final
		// LONGLONG give hidden = 1, and 5 − 1 = 4 matches.
		if (!columnFlagsMatchBinlog(flags, colCount - hidden)) {
			columnFlagsCache.remove(key);
			// TABLE_MAP metadata is not used when hash columns may be present or are unknown (-1),
			// because flags built from it would count every binlog column, hidden ones included.
			boolean hashUnresolved = flags == null ? hasUnresolvedHiddenHashShape(colTypes) : flags.hiddenHashCount != 0;
			ColumnFlags mapFlags = hashUnresolved ? null : columnFlagsFromTableMap(colTypes, colMeta, mapMeta);
			if (mapFlags != null) {
				if (columnFlagsMismatchLogged.add(key)) {
					Central.log(LOG_TYPE.INFO, "Info(MFT254): Using binlog TABLE_MAP column metadata for " + key
							+ " (binlog=" + colCount + ", information_schema="
							+ (flags == null ? "unavailable" : String.valueOf(flags.binary.length)) + ")");
				}
				return mapFlags;
			}
			if (flags != null && columnFlagsMismatchLogged.add(key)) {
				Central.log(LOG_TYPE.WARNING, MFT221, "Column flag count mismatch for " + key + " (unsigned="
						+ flags.unsigned.length + ", binary=" + flags.binary.length + ", binlog=" + colCount
						+ "); the table cannot be extracted until the flags line up");
			}
			return null;
		}
		if (hidden > 0 && hiddenHashColumnsLogged.add(key)) {
			Central.log(LOG_TYPE.INFO, ErrorCode.MFT247.format("Ignoring " + hidden + " trailing hidden column(s) on "
					+ key + " (binlog=" + colCount + ", " + flags.binary.length + " in information_schema); the source declares "
					+ flags.hiddenHashCount
					+ " UNIQUE ... USING HASH index(es), so that many DB_ROW_HASH_n column(s) are expected"));
		}
		// On a match the flags are cached and every once-only log marker is cleared, so a later
		// mismatch or refusal is reported again.
		columnFlagsCache.put(key, flags);
		columnFlagsMismatchLogged.remove(key);
		columnFlagsFetchFailedLogged.remove(key);
		columnFlagsFetchFailedLogged.remove(key + "#hash");
		refusedTableLogged.remove(key);
		if (hidden > 0) staleMapLogged.remove(key);
		return flags;
	}

	// proven by TABLE_MAP column names when present, else by the map postdating the definition
	static boolean hiddenHashProvenForMap(List<String> mapColumnNames, int colCount, int hidden, String[] catalogNames,
			long mapEpochMillis, long definedAtEpochSec) {
		// For example, catalog [id, name] with map names [id, name, DB_ROW_HASH_1] proves it.
		// Catalog names are compared without regard to case, and trailing names must match
		// DB_ROW_HASH_n. Without names, the proof falls back to the map being newer than the
		// definition.
		if (mapColumnNames != null && mapColumnNames.size() == colCount && catalogNames != null
				&& catalogNames.length == colCount - hidden) {
			for (int i = 0; i < colCount; i++) {
				String name = mapColumnNames.get(i);
				if (name == null) return false;
				if (i < catalogNames.length ? !name.equalsIgnoreCase(catalogNames[i]) : !isHiddenHashColumnName(name))
					return false;
			}
			return true;
		}
		return mapPostdatesDefinition(mapEpochMillis, definedAtEpochSec);
	}

	// number of trailing LONGLONG columns past realCount, when it equals the expected hash column count
	static int countHiddenTrailingHashColumns(byte[] colTypes, int realCount, int hashColumnCount) {
		// For example, 5 types, realCount 4 and hashColumnCount 1 with a final LONGLONG give 1;
		// the same types with hashColumnCount 2 give 0, because the counts must be equal.
		if (hashColumnCount <= 0 || colTypes == null || realCount < 0 || realCount >= colTypes.length)
			return 0;
		int trailing = colTypes.length - realCount;
		if (trailing != hashColumnCount) return 0;
		for (int i = realCount; i < colTypes.length; i++) {
			if (colTypes[i] != MYSQL_TYPE_LONGLONG) return 0;
		}
		return trailing;
	}

	static int emitColumnCount(TabRef tr, int rowLength) {
		// Rows are cut to the real column count, which drops trailing hidden columns; without a
		// known count the whole row is written.
		if (tr != null && tr.realColumnCount > 0)
			return Math.min(rowLength, tr.realColumnCount);
		return rowLength;
	}

	void appendRowCells(StringBuilder sb, TabRef tr, Serializable[] row, BitSet included, long eventPos) {
		// The row array is packed and holds only the columns set in included.
		if (tr == null || row == null) return;
		int tableWidth = tr.columnTypes == null ? 0 : tr.columnTypes.length;
		int real = tr.realColumnCount > 0 ? tr.realColumnCount : tableWidth;
		boolean hasHidden = real > 0 && real < tableWidth;
		if (hasHidden && included != null) {
			// map each column ordinal to its position in the packed row image
			int packed = 0;
			// For example, width 4, real 3 and included {0, 2, 3} map ordinals 0, 2 and 3 to slots
			// 0, 1 and 2; ordinal 1 stays -1, and the table is refused.
			int[] valueAtOrdinal = new int[tableWidth];
			Arrays.fill(valueAtOrdinal, -1);
			for (int ord = included.nextSetBit(0); ord >= 0 && packed < row.length; packed++, ord = included.nextSetBit(ord + 1)) {
				if (ord < tableWidth) valueAtOrdinal[ord] = packed;
			}
			for (int ord = 0; ord < real; ord++) {
				if (valueAtOrdinal[ord] < 0) {
					throw refuse(tr.id, tr.db, tr.tab, ErrorCode.MFT250.format("Fast CDC cannot extract " + tr.db + "." + tr.tab
							+ " from a partial row image: column " + (ord + 1) + " of " + real
							+ " is absent from the event, and the table carries hidden DB_ROW_HASH_n columns from a MariaDB UNIQUE ... USING HASH index, so the absent column cannot be distinguished from a real NULL. Set binlog_row_image=FULL on the source, or move the table to log-based CDC"));
				}
			}
			for (int ord = 0; ord < real; ord++) {
				int idx = valueAtOrdinal[ord];
				sb.append(safeCleanLogValue(row[idx], tr, ord, eventPos));
				sb.append("|");
			}
			return;
		}
		// Without hidden columns, or without an included set, cells are written by position up to
		// emitColumnCount.
		int cols = emitColumnCount(tr, row.length);
		for (int i = 0; i < cols; i++) {
			sb.append(safeCleanLogValue(row[i], tr, i, eventPos));
			sb.append("|");
		}
	}

	private void forgetColumnFlags(String key) {
		// Called after an ALTER TABLE, so the next TABLE_MAP fetches the flags again and every
		// once-only message can appear again.
		columnFlagsCache.remove(key);
		columnFlagsMismatchLogged.remove(key);
		columnFlagsFetchFailedLogged.remove(key);
		columnFlagsFetchFailedLogged.remove(key + "#hash");
		refusedTableLogged.remove(key);
		hiddenHashColumnsLogged.remove(key);
		staleMapLogged.remove(key);
	}

	static boolean columnFlagsMatchBinlog(ColumnFlags flags, int colCount) {
		// A colCount of 0 or less, where the TABLE_MAP had no types, accepts any non-null flags.
		if (flags == null) return false;
		if (colCount <= 0) return true;
		return flags.unsigned.length == colCount && flags.binary.length == colCount;
	}

	private ColumnFlags fetchColumnFlags(String db, String tab, String key, int colCount) {
		// Opens a connection per fetch; a failure is logged once per table and returns null, which
		// leads TABLE_MAP to refuse the table if it has byte-string or hash-shaped columns.
		try (Connection conn = extractor.createConn()) {
			return fetchColumnFlags(conn, db, tab, key, colCount);
		} catch (Exception ex) {
			if (columnFlagsFetchFailedLogged.add(key)) {
				Central.log(LOG_TYPE.WARNING, MFT220, "Could not resolve column metadata for " + db + "." + tab + " - " + ex
						+ "; the table cannot be extracted until it resolves");
			}
			return null;
		}
	}

	ColumnFlags fetchColumnFlags(Connection conn, String db, String tab, String key, int colCount) throws SQLException {
		// Rows are ordered by ordinal position so the flags line up with binlog column order;
		// columnFlagsFromMetadata then drops virtual columns.
		String sql = "SELECT COLUMN_TYPE, DATA_TYPE, EXTRA, COLUMN_NAME FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, db);
			ps.setString(2, tab);
			List<String[]> rows = new ArrayList<String[]>();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					rows.add(new String[]{rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)});
				}
			}
			ColumnFlags flags = columnFlagsFromMetadata(rows);
			// Equal widths need no hidden-column lookup; the definition time is fetched only when
			// hash columns are expected, for use by mapPostdatesDefinition.
			if (flags.binary.length == colCount) return flags;
			// width differs from the binlog; look for hidden hash columns
			int hiddenHash = fetchHiddenHashColumnCount(conn, db, tab, key, userColumnNames(rows));
			long definedAt = hiddenHash > 0 ? fetchDefinitionEpochSec(conn, db, tab) : -1;
			return new ColumnFlags(flags.unsigned, flags.binary, hiddenHash, definedAt, flags.names);
		}
	}

	// number of UNIQUE ... USING HASH indexes, or -1 when it cannot be determined
	int fetchHiddenHashColumnCount(Connection conn, String db, String tab, String key, Set<String> userColumns) {
		String ddl = fetchCreateTable(conn, db, tab);
		// The SHOW CREATE TABLE answer wins, and the InnoDB dictionary views are the fallback; -1
		// makes getColumnFlags skip the TABLE_MAP fallback, so the table stays unresolved.
		if (ddl != null) return countUniqueHashIndexes(ddl);
		int innodb = fetchInnoDbHiddenHashCount(conn, db, tab, userColumns);
		if (innodb >= 0) return innodb;
		if (columnFlagsFetchFailedLogged.add(key + "#hash")) {
			Central.log(LOG_TYPE.WARNING, ErrorCode.MFT249.format("Could not tell whether " + key
					+ " has hidden DB_ROW_HASH_n columns: neither SHOW CREATE TABLE nor the InnoDB dictionary views answered. A binlog/information_schema width mismatch will stall with MFT221 rather than assume a MariaDB UNIQUE ... USING HASH index. Grant SELECT on the table (or global PROCESS for the InnoDB views) to the Fast CDC account to clear this"));
		}
		return -1;
	}

	int fetchHiddenHashColumnCount(Connection conn, String db, String tab, String key) {
		// An empty set excludes no user columns but, unlike null, still lets the InnoDB lookup
		// run.
		return fetchHiddenHashColumnCount(conn, db, tab, key, Set.of());
	}

	// upper-cased catalog column names, or null when there are none
	static Set<String> userColumnNames(List<String[]> rows) {
		// The names exclude real user columns that happen to be named like DB_ROW_HASH_n; null
		// makes the InnoDB lookup return -1.
		if (rows == null || rows.isEmpty()) return null;
		Set<String> names = new HashSet<String>();
		for (String[] row : rows) {
			if (row != null && row.length > 3 && row[3] != null)
				names.add(row[3].toUpperCase(Locale.ROOT));
		}
		return names;
	}

	// the table's CREATE_TIME in epoch seconds, or -1
	static long fetchDefinitionEpochSec(Connection conn, String db, String tab) {
		String sql = "SELECT UNIX_TIMESTAMP(CREATE_TIME) FROM information_schema.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, db);
			ps.setString(2, tab);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) return -1;
				long at = rs.getLong(1);
				// A NULL or non-positive CREATE_TIME gives -1, which never proves a map newer.
				return !rs.wasNull() && at > 0 ? at : -1;
			}
		} catch (Exception ex) {
			return -1;
		}
	}

	static boolean mapPostdatesDefinition(long mapEpochMillis, long definedAtEpochSec) {
		// Whole seconds are compared: a map at 5,000 ms against a definition at 4 s proves it,
		// while a definition at 5 s does not, so a map from the same second is not trusted.
		if (mapEpochMillis <= 0 || definedAtEpochSec <= 0) return false;
		return mapEpochMillis / 1000 > definedAtEpochSec;
	}

	// SHOW CREATE TABLE text, or null when it cannot be read
	private String fetchCreateTable(Connection conn, String db, String tab) {
		// Names are backtick-quoted through quoteName, because SHOW CREATE TABLE takes no bind
		// parameters.
		String sql = "SHOW CREATE TABLE " + quoteName(db) + "." + quoteName(tab);
		try (Statement st = conn.createStatement()) {
			// If the session sql_mode cannot be read or reset, null is returned rather than
			// reading DDL that may lack USING HASH.
			if (!clearNoKeyOptions(conn, st)) return null;
			try (ResultSet rs = st.executeQuery(sql)) {
				return rs.next() && rs.getMetaData().getColumnCount() >= 2 ? rs.getString(2) : null;
			}
		} catch (Exception ex) {
			return null;
		}
	}

	// NO_KEY_OPTIONS would hide USING HASH from SHOW CREATE TABLE
	private static boolean clearNoKeyOptions(Connection conn, Statement st) throws Exception {
		String mode;
		try (ResultSet rs = st.executeQuery("SELECT @@session.sql_mode")) {
			mode = rs.next() ? rs.getString(1) : null;
		} catch (Exception ex) {
			return false;
		}
		String kept = withoutNoKeyOptions(mode);
		if (kept == null) return true;
		try (PreparedStatement ps = conn.prepareStatement("SET SESSION sql_mode = ?")) {
			ps.setString(1, kept);
			ps.execute();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	// the sql_mode without NO_KEY_OPTIONS, or null when it does not contain it
	static String withoutNoKeyOptions(String mode) {
		// For example, "STRICT_TRANS_TABLES,NO_KEY_OPTIONS" gives "STRICT_TRANS_TABLES"; a mode
		// made only of NO_KEY_OPTIONS gives "", and a mode without it gives null, so no SET is
		// issued.
		if (mode == null || !mode.toUpperCase(Locale.ROOT).contains("NO_KEY_OPTIONS")) return null;
		StringBuilder kept = new StringBuilder();
		for (String element : mode.split(",")) {
			String trimmed = element.trim();
			if (!trimmed.isEmpty() && !trimmed.equalsIgnoreCase("NO_KEY_OPTIONS")) {
				if (kept.length() > 0) kept.append(",");
				kept.append(trimmed);
			}
		}
		return kept.toString();
	}

	static String quoteName(String name) {
		// Backticks inside the name are doubled: a`b becomes `a``b`; a null name becomes ``.
		return "`" + (name == null ? "" : name.replace("`", "``")) + "`";
	}

	static int countUniqueHashIndexes(String ddl) {
		// Engines that do not add hidden hash columns count 0; quoted text is stripped first, so
		// names or comments containing UNIQUE or USING HASH do not count.
		if (ddl == null || !addsHiddenColumnForUniqueHash(engineOf(ddl))) return 0;
		int found = 0;
		for (String line : ddl.split("\n")) {
			String bare = stripQuotedText(line).trim().toUpperCase(Locale.ROOT);
			if (isUniqueKeyDefinition(bare) && bare.contains("USING HASH")) found++;
		}
		return found;
	}

	private static final Pattern ENGINE_OPTION = Pattern.compile("(?i)\\bENGINE\\s*=\\s*(\\w+)");

	// the ENGINE option from the closing line of a CREATE TABLE
	static String engineOf(String ddl) {
		if (ddl == null) return null;
		for (String line : ddl.split("\n")) {
			String bare = stripQuotedText(line).trim();
			// Only the closing ")" line of CREATE TABLE output carries the table options such as
			// ENGINE.
			if (bare.startsWith(")")) {
				Matcher m = ENGINE_OPTION.matcher(bare);
				if (m.find()) return m.group(1).toUpperCase(Locale.ROOT);
			}
		}
		return null;
	}

	static boolean addsHiddenColumnForUniqueHash(String engine) {
		// A null engine gives false; any engine not listed here, unknown ones included, gives
		// true.
		if (engine == null) return false;
		switch (engine) {
			case "MEMORY":
			case "HEAP":
			case "NDB":
			case "NDBCLUSTER":
				return false;
			default:
				return true;
		}
	}

	static boolean isUniqueKeyDefinition(String line) {
		String rest = line;
		// Quoted names are stripped beforehand, so CONSTRAINT `k` UNIQUE KEY reads as "UNIQUE KEY
		// ..." after the trim, and "UNIQUE(" counts without a space.
		if (rest.startsWith("CONSTRAINT")) rest = rest.substring("CONSTRAINT".length()).trim();
		return rest.equals("UNIQUE") || rest.startsWith("UNIQUE ") || rest.startsWith("UNIQUE(");
	}

	// the line without quoted identifiers and strings
	static String stripQuotedText(String line) {
		// For example, UNIQUE KEY `k` (`a`) COMMENT 'x' becomes UNIQUE KEY  () COMMENT ; inside
		// quotes a backslash skips the next character, and a doubled quote stays inside.
		StringBuilder out = new StringBuilder(line.length());
		char quote = '\0';
		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if (quote == '\0') {
				if (ch != '`' && ch != '\'' && ch != '"') out.append(ch);
				else quote = ch;
			} else if (ch == '\\' && i + 1 < line.length()) {
				i++;
			} else if (ch == quote) {
				if (i + 1 < line.length() && line.charAt(i + 1) == quote) i++;
				else quote = '\0';
			}
		}
		return out.toString();
	}

	// count hidden hash columns from the InnoDB dictionary views (MariaDB or MySQL naming), or -1
	private int fetchInnoDbHiddenHashCount(Connection conn, String db, String tab, Set<String> userColumns) {
		// Without catalog column names the dictionary rows cannot be told apart from user columns,
		// so the answer is -1.
		if (userColumns == null) return -1;
		String[] views = {"INNODB_SYS_COLUMNS,INNODB_SYS_TABLES", "INNODB_COLUMNS,INNODB_TABLES"};
		String exact = db + "/" + tab;
		// The LIKE pattern also matches dictionary entries whose name continues with # after
		// db/table, and escapeLike keeps underscores in the names literal.
		String parts = escapeLike(exact) + "#%";
		for (String pair : views) {
			String[] view = pair.split(",");
			String sql = "SELECT t.TABLE_ID, c.NAME FROM information_schema." + view[0]
					+ " c INNER JOIN information_schema." + view[1]
					+ " t ON c.TABLE_ID = t.TABLE_ID WHERE (t.NAME = ? OR t.NAME LIKE ? ESCAPE '!') AND c.NAME LIKE 'DB!_ROW!_HASH!_%' ESCAPE '!'";
			try (PreparedStatement ps = conn.prepareStatement(sql)) {
				ps.setString(1, exact);
				ps.setString(2, parts);
				try (ResultSet rs = ps.executeQuery()) {
					// The first view pair that answers returns, even with 0; only an exception
					// moves on to the next naming.
					return maxHiddenHashPerTableId(rs, userColumns);
				}
			} catch (Exception e) {
				// view not available; try the next naming
			}
		}
		return -1;
	}

	private static int maxHiddenHashPerTableId(ResultSet rs, Set<String> userColumns) throws SQLException {
		// Counts are kept per TABLE_ID and the widest is returned, so two entries of 2 columns
		// each give 2, not 4.
		Map<Long, Integer> perEntry = new HashMap<Long, Integer>();
		while (rs.next()) {
			String name = rs.getString(2);
			if (!isHiddenHashColumnName(name) || userColumns.contains(name.toUpperCase(Locale.ROOT))) continue;
			perEntry.merge(rs.getLong(1), 1, Integer::sum);
		}
		int widest = 0;
		for (Integer n : perEntry.values()) {
			widest = Math.max(widest, n);
		}
		return widest;
	}

	private static final Pattern HIDDEN_HASH_NAME = Pattern.compile("(?i)DB_ROW_HASH_[0-9]+");

	static boolean isHiddenHashColumnName(String name) {
		return name != null && HIDDEN_HASH_NAME.matcher(name).matches();
	}

	// escape for LIKE ... ESCAPE '!'
	static String escapeLike(String value) {
		if (value == null) return "";
		// The "!" escape is doubled first, so the escapes added afterwards are not escaped again:
		// a_b% becomes a!_b!%.
		return value.replace("!", "!!").replace("%", "!%").replace("_", "!_");
	}

	// flags from information_schema.COLUMNS rows, skipping virtual columns
	static ColumnFlags columnFlagsFromMetadata(List<String[]> rows) {
		List<Boolean> unsigned = new ArrayList<Boolean>();
		List<Boolean> binary = new ArrayList<Boolean>();
		List<String> names = new ArrayList<String>();
		boolean named = true;
		for (String[] row : rows) {
			String extra = row.length > 2 ? row[2] : null;
			if (isVirtualColumnExtra(extra)) continue;
			String columnType = row[0];
			// Unsigned is read from COLUMN_TYPE text such as "int(10) unsigned"; names become null
			// when any row lacks one.
			unsigned.add(columnType != null && columnType.toUpperCase().contains("UNSIGNED"));
			binary.add(isMysqlByteStringDataType(row.length > 1 ? row[1] : null));
			String name = row.length > 3 ? row[3] : null;
			named &= name != null;
			names.add(name);
		}
		boolean[] uFlags = new boolean[unsigned.size()];
		boolean[] bFlags = new boolean[binary.size()];
		for (int i = 0; i < uFlags.length; i++) uFlags[i] = unsigned.get(i);
		for (int i = 0; i < bFlags.length; i++) bFlags[i] = binary.get(i);
		return new ColumnFlags(uFlags, bFlags, 0, -1, named ? names.toArray(new String[0]) : null);
	}

	// flags from TABLE_MAP optional metadata, or null when it lacks signedness or charsets
	static ColumnFlags columnFlagsFromTableMap(byte[] colTypes, int[] colMeta, TableMapEventMetadata meta) {
		if (colTypes == null || meta == null) return null;
		boolean[] unsigned = new boolean[colTypes.length];
		boolean[] binary = new boolean[colTypes.length];
		// charCol counts only character columns, because charset metadata is indexed by character
		// column rather than by column; other types stay signed and non-binary.
		int charCol = 0;
		for (int i = 0; i < colTypes.length; i++) {
			ColumnType type = ColumnType.byCode(colTypes[i] & 0xff);
			if (isNumericType(type)) {
				if (meta.getSignedness() == null) return null;
				unsigned[i] = meta.getSignedness().get(i);
			} else if (isCharacterType(type, colMeta != null && i < colMeta.length ? colMeta[i] : 0)) {
				Integer collation = columnCollation(meta, charCol++);
				if (collation == null) return null;
				// BINARY_COLLATION marks the binary character set, so only those columns render as
				// hex.
				binary[i] = collation == BINARY_COLLATION;
			}
		}
		return new ColumnFlags(unsigned, binary);
	}

	private static boolean isNumericType(ColumnType type) {
		if (type == null) return false;
		switch (type) {
			case TINY:
			case SHORT:
			case INT24:
			case LONG:
			case LONGLONG:
			case NEWDECIMAL:
			case FLOAT:
			case DOUBLE:
			case YEAR:
				return true;
			default:
				return false;
		}
	}

	// STRING carries ENUM and SET as its real type in the metadata high byte
	private static boolean isCharacterType(ColumnType type, int colMeta) {
		if (type == ColumnType.STRING) {
			// The real type sits in the high byte of the column metadata, so ENUM and SET stored
			// as STRING are not counted as character columns.
			int realType = colMeta >> 8;
			return realType != ColumnType.ENUM.getCode() && realType != ColumnType.SET.getCode();
		}
		return type == ColumnType.VARCHAR || type == ColumnType.VAR_STRING || type == ColumnType.BLOB;
	}

	private static Integer columnCollation(TableMapEventMetadata meta, int charCol) {
		// A per-column charset list wins; otherwise the default collation applies, with per-index
		// overrides; null when neither exists makes columnFlagsFromTableMap return null.
		List<Integer> perColumn = meta.getColumnCharsets();
		if (perColumn != null) return charCol < perColumn.size() ? perColumn.get(charCol) : null;
		TableMapEventMetadata.DefaultCharset dc = meta.getDefaultCharset();
		if (dc == null) return null;
		Map<Integer, Integer> overrides = dc.getCharsetCollations();
		if (overrides != null && overrides.containsKey(charCol)) return overrides.get(charCol);
		return dc.getDefaultCharsetCollation();
	}

	private void setLastKey(String key) {
		BinlogKey parsed = parseBinlogKey(key);
		// An unparsable key leaves the position unchanged and only logs; callers are not told it
		// failed.
		if (parsed == null) {
			Central.log(LOG_TYPE.ERROR, MFT192, "Cannot read a binlog position from Fast CDC key '" + key + "'; staying at " + lastDatKey);
			return;
		}
		lastFile = parsed.file;
		lastPosition = parsed.position;
		lastDatKey = key;
	}

	void writeRecord(String line) {
		// Records are dropped while suspended; a missing writer marks datFailed, so the next
		// switchFile reports the file as failed.
		if (suspended) return;
		synchronized (fileLock) {
			if (pw != null) pw.println(line);
			else datFailed = true;
		}
		fileRecCount++;
	}

	// roll the per-file statistics over to the new binlog file
	private void rotateFile(EventHeaderV4 header, RotateEventData red) {
		lastFile = red.getBinlogFilename();
		fileCount++;
		recCount += fileRecCount;
		logRecCount += fileLogRecCount;
		long fileDuration = (System.currentTimeMillis() - fileStartTime) / 1000;
		long fileLogDuration = (header.getTimestamp() - fileLogStartTime) / 1000;
		// Durations are added only for binlog files that produced records, so idle files do not
		// dilute the rates.
		if (fileRecCount > 0) {
			duration += fileDuration;
			logDuration += fileLogDuration;
		}
		// The byte count comes from the rotate event's next position and is added to logBytes
		// before the per-file value is reset.
		fileLogBytes = header.getNextPosition();
		logBytes += fileLogBytes;
		fileRecCount = 0;
		fileLogRecCount = 0;
		fileStartTime = System.currentTimeMillis();
		fileLogStartTime = header.getTimestamp();
		fileLogBytes = 0;
	}

	/**
	 * Allows IF EXISTS and optional backticks; "ALTER TABLE `shop`.`orders` ADD c INT" gives db
	 * shop and table orders, while "alter table t1 drop x" gives a null db and t1.
	 */
	private static final Pattern ALTER_TABLE_PATTERN = Pattern.compile("(?i)^\\s*ALTER\\s+TABLE\\s+(?:IF\\s+EXISTS\\s+)?(?:`?(?<db>[^`\\s.]+)`?\\.)?`?(?<table>[^`\\s(]+)`?");

	// database and table of an ALTER TABLE statement, or null
	public String[] getDbTable(String sql) {
		// skip a leading comment
		if (sql.trim().startsWith("/*")) {
			// Only one leading block comment is removed, up to its first closing marker.
			int inx = sql.indexOf("*/");
			if (inx != -1) sql = sql.substring(inx + 2);
		}
		Matcher matcher = ALTER_TABLE_PATTERN.matcher(sql);
		// find() with the ^ anchor matches only at the start of the statement, after any leading
		// whitespace.
		if (matcher.find()) {
			String[] tabs = new String[2];
			tabs[0] = matcher.group("db");
			tabs[1] = matcher.group("table");
			return tabs;
		}
		return null;
	}
}
