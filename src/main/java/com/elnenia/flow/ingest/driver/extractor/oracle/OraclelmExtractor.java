/*
 * Extracts Oracle changes with LogMiner, one archived redo log sequence per key, and is the base
 * of the other LogMiner extractors. getToKey gives the latest archived sequence and getNextKey the
 * following one once it is archived. processKey runs processKeyOnce and retries it every five
 * minutes while isRetryable allows. processKeyOnce connects (getLMConn for the LogMiner session,
 * getDBConn for lookups and row reads through xmlFetchConn), fixes the session date formats,
 * lets setupLogMiner add the sequence's log and start LogMiner, and streams V$LOGMNR_CONTENTS
 * into a spooled batch: continuation rows are joined, XML documents assembled by
 * readXmlDocPayload, and each row is routed as a change (applyRedoChange), an unsupported row
 * read back by ROWID, a commit or a rollback marker. applyRedoChange parses the redo SQL with
 * Tokenizer into spool records: INSERT gives an 'I' row, DELETE a 'D' row, UPDATE a 'd' row with
 * the WHERE values followed by a 'u' row with the SET values laid over them, and LOB writes 'd'/'u'
 * pairs or 'y' continuation parts. Columns a statement does not name are written as *NULL*. The
 * row-key memory keeps, per table and ROWID, the key of rows read back from the source, so a row
 * gone by the time it is read can still be deleted; worker threads write 'K' records instead and
 * applyRememberedKey replays them in order. The structure helpers queue, spool and take back the
 * structure records that Oraclelmredo19Extractor sends ahead of and inside a batch.
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

import com.elnenia.flow.common.log.LogMessage.LOG_TYPE;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.db.JobRecord;
import com.elnenia.flow.ingest.driver.BatchStatistics;
import com.elnenia.flow.ingest.driver.ContinuousExtractor;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.extractor.RowProcessor;
import com.elnenia.flow.ingest.driver.extractor.RowProcessorIntf;
import com.elnenia.flow.ingest.driver.extractor.SpoolBatch;
import com.elnenia.flow.ingest.driver.extractor.SpoolPublishException;
import com.elnenia.flow.ingest.driver.extractor.TableCache;
import com.elnenia.flow.ingest.driver.extractor.Tokenizer;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.AtomicFile;
import com.elnenia.flow.ingest.util.ExpiredLogException;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.JdbcDriverLoader;
import com.elnenia.flow.ingest.util.SchedulerStoppedException;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OraclelmExtractor extends OracleBaseExtractor implements ContinuousExtractor {

	/** Pause before processKey tries a failed key again. */
	public static final long LOG_ERROR_RETRY_MS = 300000L; // 5 min

	/** Failed attempts after which each further retry also sends the ORE500 topic message. */
	static final int RETRY_MESSAGE_AFTER = 3;

	/** Transaction id of structure records, which close themselves. */
	static final String HEAD_XID = "-1.-1.-1";
	/** Transaction ids of the stats and dictionary mismatch records. */
	static final String STATS_XID = "0";
	static final String MISMATCH_XID = "0.1";

	/** Spool file that keeps the row-key memory across runs. */
	public static final String ROW_KEY_FILE = "rowkeys.dat";
	/** Most row keys remembered; the oldest are dropped first. */
	static final int MAX_ROW_KEYS = 100000;

	/**
	 * Oracle rejects IN lists of more than 1000 items; with the 'x' item that leaves room for 999
	 * tables, and longer table lists are filtered in code.
	 */
	static final int MAX_TAB_FILTER = 1000;

	/** ROW_ID LogMiner reports for rows that belong to no table row. */
	static final String EMPTY_ROW_ID = "AAAAAAAAAAAAAAAAAA";

	static final String NULL_VALUE = "*NULL*";

	/** The info LogMiner gives a row mined against an older table structure. */
	static final String DICTIONARY_MISMATCH = "Dictionary Mismatch";

	/**
	 * Preferred archive destination, found once for all instances by
	 * Oraclelmredo19Extractor.getDestId; checkedMultDest is boxed because that method locks on it.
	 */
	protected static String destId = null;
	protected static Boolean checkedMultDest = Boolean.FALSE;

	/** Warned once per process when a mode needing continuous mining meets Oracle 19 or later. */
	private static volatile boolean versionWarned = false;

	private static final MDColumn TEXT_COLUMN = textColumn();
	private static final Pattern POSITION_NAME = Pattern.compile("COL (\\d+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern ALTER_TABLE = Pattern.compile("^\\s*ALTER\\s+TABLE\\s", Pattern.CASE_INSENSITIVE);
	private static final Pattern BARE_NUMBER = Pattern.compile("[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?");

	String[][] fields = {
		{"host", "text40", "Host name", "N"},
		{"port", "text5", "Port", "N"},
		{"db", "text10", "Database Name", "Y"},
		{"uid", "text20", "User Id", "Y"},
		{"pwd", "pass20", "Password", "Y"},
		{"pwd2", "pass20", "Confirm Password", "Y"},
		{"options*", "text50", "JDBC Options(optional)", "Y"}
	};

	/** Tables to capture, loaded from the configuration on first use; setTableList clears it. */
	protected List<MDTable> list = null;

	/** Step of the current batch, reported with errors. */
	protected String stage = "none";

	/** Source connection for row, LOB and XML reads; set only while a batch is being mined. */
	protected Connection xmlFetchConn = null;

	/** Source structure changes mined in the current batch. */
	protected OracleSchemaDrift drift = new OracleSchemaDrift();

	/** table|ROWID to the spool data of the row's key; loaded lazily from ROW_KEY_FILE. */
	private LinkedHashMap<String, String> rowKeys = null;
	/** True when the memory changed since it was last saved. */
	private boolean rowKeysDirty = false;
	private int unappliedRowReads = 0;

	/** Tables with a mined ALTER, read again before the next batch. */
	private final Set<String> alteredTables = ConcurrentHashMap.newKeySet();
	/** Alters taken up by the running batch, given back if it is not mined. */
	private final Set<String> batchAlters = ConcurrentHashMap.newKeySet();
	/** Structure records waiting to go at the head of the batch: table, op, data, date. */
	private final List<String[]> headStructures = new ArrayList<>();
	/** Tables whose structure was marked as sent by the running batch. */
	private final Set<String> batchStructureKeys = ConcurrentHashMap.newKeySet();

	/** Result set whose labels labelIndex holds. */
	private ResultSet labelRs = null;
	private Map<String, Integer> labelIndex = null;

	/** A row read past the end of an XML document, handed back to the caller's loop. */
	public static class PeekLogMinerRow {
		public boolean filled;
		public boolean hasScn;
		public String xid;
		public String tab;
		public String sqlRedo;
		public String ts;
		public String op;
		public String info;
		public String rowId;
		public int csf;
		/** Rows read into the document, continuation rows included. */
		public int consumed;
		public long scn;

		public PeekLogMinerRow() {
		}
	}

	/** One parsed redo statement: 'I', 'U' or 'D', the values it sets and its WHERE values. */
	static final class RedoStatement {
		char kind;
		String table;
		final LinkedHashMap<String, String> values = new LinkedHashMap<>();
		final LinkedHashMap<String, String> where = new LinkedHashMap<>();
	}

	@Override
	public String[][] getFields() {
		return fields;
	}

	@Override
	public boolean isScheduled() {
		return false;
	}

	/** True when the LogMiner session runs in a container other than the source database. */
	protected boolean isPD() {
		return false;
	}

	/** True when keys are archived log numbers. */
	protected boolean isArchLog() {
		return true;
	}

	/** False for modes that need continuous mining, which Oracle 19 dropped. */
	protected boolean worksOnOra19() {
		return true;
	}

	protected boolean isRAC() {
		return false;
	}

	/** True to log each key as it is extracted. */
	protected boolean showMessage() {
		return false;
	}

	/** True when a column named "COL n" in the redo stands for the n-th column of the table. */
	protected boolean readsColumnPositions() {
		return false;
	}

	/** The next batch reloads the configured tables. */
	@Override
	public void setTableList(List<String> tableList, String fromToken) {
		list = null;
	}

	// ---------------------------------------------------------------------------------------
	// Keys
	// ---------------------------------------------------------------------------------------

	/** The latest archived log sequence, or null when there is none. */
	@Override
	public String getToKey() {
		Connection conn = null;
		try {
			conn = getDBConn(true);
			sql = "SELECT MAX(sequence#)\n"
				+ "FROM v$archived_log\n"
				+ "WHERE standby_dest = 'NO'\n"
				+ "AND   deleted = 'NO'";
			try (PreparedStatement stmt = conn.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (Exception ex) {
			Central.setSOStatus("E", ex.getMessage());
			throw new IngestException("Unable to get the latest archived log sequence - " + ex, ex);
		} finally {
			closeQuietly(conn);
		}
	}

	/**
	 * The sequence after prevKey once its archived log exists, else null. With the lm_ahead option
	 * the log after it must exist too, because setupLogMiner adds it. Example: prevKey "41" gives
	 * "42" when sequence 42 is archived.
	 */
	@Override
	public String getNextKey(String prevKey) {
		int seq;
		try {
			seq = Integer.parseInt(prevKey.trim()) + 1;
		} catch (Exception ex) {
			throw new IngestException("Unable to parse the archived log sequence " + prevKey + " - " + ex, ex);
		}
		boolean lmAhead = ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_SRC_ORALM_AHEAD, false);
		Connection conn = null;
		try {
			conn = getDBConn(true);
			String file = getArchivedLogFile(conn, seq + (lmAhead ? 1 : 0));
			if (showMessage()) {
				Central.log(LOG_TYPE.INFO, "Info: Archived log for " + (seq + (lmAhead ? 1 : 0)) + " is " + file);
			}
			return file == null ? null : "" + seq;
		} catch (Exception ex) {
			throw new IngestException("Unable to look up the archived log after " + prevKey + " - " + ex, ex);
		} finally {
			closeQuietly(conn);
		}
	}

	/** The value recorded as sequence for a key; here the key itself. */
	protected String getToken(String seq) {
		return seq;
	}

	/** Name of an archived log of the sequence, or null when it is not archived (yet). */
	protected String getArchivedLogFile(Connection conn, int seq) throws SQLException {
		String q = "SELECT name\n"
			+ "FROM v$archived_log\n"
			+ "WHERE sequence# = ?\n"
			+ "AND   standby_dest = 'NO'\n"
			+ "AND   deleted = 'NO'\n"
			+ "AND   name IS NOT NULL\n"
			+ "ORDER BY dest_id";
		try (PreparedStatement stmt = conn.prepareStatement(q)) {
			stmt.setInt(1, seq);
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/**
	 * Adds the archived log of the sequence (and, with lm_ahead, the next one) and starts
	 * LogMiner with the online catalog as dictionary. Returns the sequence's SCN range, which
	 * limits the rows read so an added next log is not mined twice.
	 */
	protected long[] setupLogMiner(Connection connLM, String seq) throws SQLException {
		int iSeq;
		try {
			iSeq = Integer.parseInt(seq.trim());
		} catch (NumberFormatException ex) {
			throw new SQLException("Archived log sequence expected, got " + seq, ex);
		}
		String file = null;
		long firstScn = 0L;
		long nextScn = 0L;
		sql = "SELECT name, first_change#, next_change#\n"
			+ "FROM v$archived_log\n"
			+ "WHERE sequence# = ?\n"
			+ "AND   standby_dest = 'NO'\n"
			+ "AND   deleted = 'NO'\n"
			+ "AND   name IS NOT NULL\n"
			+ "ORDER BY dest_id";
		try (PreparedStatement stmt = connLM.prepareStatement(sql)) {
			stmt.setInt(1, iSeq);
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					file = rs.getString(1);
					firstScn = rs.getLong(2);
					nextScn = rs.getLong(3);
				}
			}
		}
		if (file == null) {
			throw new SQLException("No archived log found for sequence " + seq);
		}
		if (showMessage()) {
			Central.log(LOG_TYPE.INFO, "Loading file " + file + " for " + seq);
		}
		sql = "{CALL DBMS_LOGMNR.ADD_LOGFILE(LOGFILENAME => ?,OPTIONS => DBMS_LOGMNR.NEW)}";
		try (CallableStatement cs = connLM.prepareCall(sql)) {
			cs.setString(1, file);
			cs.execute();
		}
		if (ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_SRC_ORALM_AHEAD, false)) {
			String nextFile = getArchivedLogFile(connLM, iSeq + 1);
			if (nextFile != null) {
				sql = "{CALL DBMS_LOGMNR.ADD_LOGFILE(LOGFILENAME => ?,OPTIONS => DBMS_LOGMNR.ADDFILE)}";
				try (CallableStatement cs = connLM.prepareCall(sql)) {
					cs.setString(1, nextFile);
					cs.execute();
				}
			}
		}
		stage = "Add";
		sql = "{CALL DBMS_LOGMNR.START_LOGMNR(\n"
			+ "   OPTIONS => DBMS_LOGMNR.DICT_FROM_ONLINE_CATALOG +\n"
			+ "   DBMS_LOGMNR.NO_SQL_DELIMITER +\n"
			+ "   DBMS_LOGMNR.NO_ROWID_IN_STMT\n"
			+ "   )}";
		try (CallableStatement cs = connLM.prepareCall(sql)) {
			cs.execute();
		}
		return new long[] { firstScn, nextScn - 1 };
	}

	/**
	 * [0] the time the sequence's log ends, [1] the database time, both as
	 * 'YYYY-MM-DD HH24:MI:SS'; null when the key is not a sequence or the query fails.
	 */
	protected String[] getTS(Connection conn, String seq) {
		if (!isArchLog()) {
			return null;
		}
		int iSeq;
		try {
			iSeq = Integer.parseInt(seq.trim());
		} catch (NumberFormatException ex) {
			return null;
		}
		String q = "SELECT TO_CHAR(next_time, 'YYYY-MM-DD HH24:MI:SS'),\n"
			+ "\tTO_CHAR(SYSDATE, 'YYYY-MM-DD HH24:MI:SS')\n"
			+ "FROM v$archived_log\n"
			+ "WHERE sequence# = ?\n"
			+ "AND   standby_dest = 'NO'\n"
			+ "AND   deleted = 'NO'\n"
			+ "ORDER BY dest_id";
		String[] ts = new String[2];
		try (PreparedStatement stmt = conn.prepareStatement(q)) {
			stmt.setInt(1, iSeq);
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					ts[0] = rs.getString(1);
					ts[1] = rs.getString(2);
				}
			}
			return ts;
		} catch (SQLException ex) {
			Central.log(LOG_TYPE.WARNING, "Warning: Unable to read the times of log " + seq + " - " + ex);
			return null;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Processing a key
	// ---------------------------------------------------------------------------------------

	/**
	 * Runs processKeyOnce until it succeeds, waiting LOG_ERROR_RETRY_MS after each failure that
	 * isRetryable accepts; any other failure, or one whose wait is interrupted, is thrown.
	 */
	@Override
	public BatchStatistics processKey(String seq) throws Exception {
		int retryCount = 1;
		while (true) {
			try {
				return processKeyOnce(seq);
			} catch (Exception ex) {
				Central.log(LOG_TYPE.INFO, "Info: Encountered error " + ex + " processing " + seq + " at stage " + stage);
				if (!isRetryable(ex)) {
					throw ex;
				}
				Central.log(LOG_TYPE.INFO, "Info: Retry " + retryCount + " in " + (LOG_ERROR_RETRY_MS / 1000) + " seconds");
				if (retryCount > RETRY_MESSAGE_AFTER) {
					Central.sendTopicMessage("ORE500", "Flow: Error - keep retrying",
							"Exception: " + ex.getCause() + "\nStage(ORE500): " + stage + "\nError encountered processing log " + seq);
				}
				try {
					Thread.sleep(LOG_ERROR_RETRY_MS);
				} catch (InterruptedException ex2) {
					Thread.currentThread().interrupt();
					throw ex;
				}
				retryCount++;
			}
		}
	}

	/**
	 * A failure is retried unless the log expired, the scheduler stopped, a publish went part way,
	 * the redo cannot be parsed whatever the retry, or the service is stopping.
	 */
	protected boolean isRetryable(Exception ex) {
		if (ex instanceof ExpiredLogException || ex instanceof SchedulerStoppedException) {
			return false;
		}
		if (SpoolPublishException.isCauseOf(ex) || RedoParseException.isDeterministic(ex)) {
			return false;
		}
		if (!Central.getRunning()) {
			return false;
		}
		return ex.getMessage() != null;
	}

	/** Mines one key into one published batch. */
	public BatchStatistics processKeyOnce(String seq) throws Exception {
		BatchStatistics result = new BatchStatistics();
		Set<MDTable> mismatch = new LinkedHashSet<>();

		if (list == null) {
			list = new ConfigTabList(Central.getConfigManager()).getTableList();
		}
		HashMap<String, MDTable> tabIndex = new HashMap<>();
		for (MDTable tab : list) {
			indexCdcTable(tabIndex, tab);
		}
		boolean useTabs = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
				ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_USE_TABS, "Y").toLowerCase().equals("y")
				&& list.size() < MAX_TAB_FILTER;

		if (showMessage()) {
			Central.log(LOG_TYPE.INFO, "Extracting " + seq);
		}
		Central.setSOStatus("R", "Extracting " + seq);

		Connection connLM = null;
		Connection connDB = null;
		String ts = null;
		int rows = 0;
		boolean deferKeys = false;
		stage = "Start";
		try (SpoolBatch batch = new SpoolBatch()) {
			connLM = withRedoTimeout(getLMConn(true));
			connDB = withRedoTimeout(getDBConn(true));
			xmlFetchConn = connDB;
			checkOracleVersion(connLM);

			long offset = getUtcDbOffsetMs(connDB);
			srcDate = getUtcDateFromDB(connDB);
			JobRecord job = getJobRecord();
			result.setExtractStart(fileId, job == null ? null : job.getFullRunId(), null, seq, seq);

			stage = "Alt1";
			setSessionFormats(connLM);
			stage = "Alt2";
			long[] scnRange = setupLogMiner(connLM, seq);
			stage = "LMStart";

			RowProcessorIntf rp = openBatch(batch, getRowProcessor());
			deferKeys = rp instanceof RowLmProcessor;

			sql = contentsSql(useTabs ? list.size() : -1, scnRange != null);
			int fetchSize = getFetchSize();
			try (PreparedStatement ps = connLM.prepareStatement(sql)) {
				int p = 1;
				if (isPD()) {
					ps.setString(p++, "" + params.get("db"));
				}
				if (scnRange != null) {
					ps.setLong(p++, scnRange[0]);
					ps.setLong(p++, scnRange[1]);
				}
				if (useTabs) {
					for (MDTable tab : list) {
						ps.setString(p++, tab.table);
					}
				}
				if (fetchSize > 0) {
					ps.setFetchSize(fetchSize);
				}
				stage = "Prep";
				try (ResultSet rs = ps.executeQuery()) {
					stage = "Exec";
					PeekLogMinerRow prev = null;
					while (prev != null || rs.next()) {
						stage = "Fetch " + rows;
						String xid;
						String tab;
						String sqlRedo;
						String rowTs;
						String op;
						String info;
						String rowId;
						int csf;
						if (prev != null) {
							xid = prev.xid;
							tab = prev.tab;
							sqlRedo = prev.sqlRedo;
							rowTs = prev.ts;
							op = prev.op;
							csf = prev.csf;
							info = prev.info;
							rowId = prev.rowId;
							prev = null;
						} else {
							xid = rs.getString(1);
							tab = logMinerTableKey(rs);
							sqlRedo = rs.getString(3);
							rowTs = rs.getString(4);
							op = rs.getString(5);
							csf = rs.getInt(6);
							info = rs.getString(7);
							rowId = logMinerRowId(rs);
						}
						XmlDocEntry xmlDoc = null;
						boolean skipOrphanXmlDoc = false;
						if (XmlDocEntry.isXmlDocBegin(op)) {
							while (csf != 0 && rs.next()) {
								sqlRedo = joinRedo(sqlRedo, rs.getString(3));
								csf = rs.getInt(6);
							}
							PeekLogMinerRow peek = new PeekLogMinerRow();
							xmlDoc = readXmlDocPayload(rs, xid, sqlRedo, peek, true);
							if (peek.filled) {
								prev = peek;
							}
						} else if (XmlDocEntry.isXmlDocOp(op)) {
							// WRITE or END rows without their BEGIN row cannot be assembled
							skipOrphanXmlDoc = true;
						} else {
							while (csf != 0 && rs.next()) {
								sqlRedo = joinRedo(sqlRedo, rs.getString(3));
								csf = rs.getInt(6);
							}
						}

						if (rowTs != null) {
							ts = toUtcTs(rowTs, offset);
						}
						MDTable mdt = tab == null ? null : tabIndex.get(tab);
						if (mdt != null && !skipOrphanXmlDoc && (xmlDoc != null || sqlRedo != null)) {
							if (DICTIONARY_MISMATCH.equals(info)) {
								mismatch.add(mdt);
							} else if ("UNSUPPORTED".equals(op)) {
								processUnsupportedRow(rp, xid, mdt, ts, rowId);
							} else {
								applyRedoChange(rp, xid, mdt, ts, sqlRedo, xmlDoc);
							}
						} else if ("COMMIT".equals(op)) {
							onLogMinerCommit(rp, xid, ts);
						} else if ("ROLLBACK".equals(op)) {
							onLogMinerRollback(rp, xid, ts);
						}
						rows++;
					}
				}
			}

			for (MDTable mdt : mismatch) {
				rp.writeRecord(mdt.getFullTable(), MISMATCH_XID, ts, "N", "E|Dictionary mismatch");
			}

			// without rows the batch is dated by the end of the log
			String[] times = getTS(connLM, seq);
			if (ts == null && times != null && times[0] != null) {
				Date end = getUtcDateFromStrWithOffset(times[0], offset);
				if (end != null) {
					srcDate = end;
				}
			}
			result.recCount = rows;
			if (deferKeys) {
				// a worker's batch is registered by the extractor that applies its file
				result.extractEndTS = System.currentTimeMillis();
				result.extractSourceTS = srcDate == null ? result.extractEndTS : srcDate.getTime();
			} else {
				result.setExtractEnd(srcDate);
			}
			rp.writeRecord("", STATS_XID, ts == null ? getUtcDateStrFromDate(srcDate) : ts, "N", result.getStatsRec());
			setSeq(getToken(seq));

			stage = "Publish";
			batch.publish();
			if (!deferKeys) {
				saveRowKeys();
			}

			stage = "Close";
			endLogMiner(connLM, seq);
			stage = "End";
		} catch (SQLException ex) {
			throw handleLogParseError(this, seq, stage, ex);
		} finally {
			xmlFetchConn = null;
			closeQuietly(connDB);
			closeQuietly(connLM);
		}

		for (MDTable mdt : mismatch) {
			Central.log(LOG_TYPE.ERROR, "Error: Dictionary mismatch for " + mdt.getFullTable());
			Central.addExtractError("Table " + mdt.getFullTable() + ": Change in table structure. Update data dictionary");
		}
		try {
			drift.flush();
		} catch (RuntimeException ex) {
			Central.log(LOG_TYPE.WARNING, "Warning: Unable to report a source structure change - " + ex);
		}
		if (!deferKeys) {
			reportUnappliedRowReads();
		}
		if (showMessage()) {
			Central.log(LOG_TYPE.INFO, "Extracted " + seq + " (" + rows + " rows, " + ts + ")");
		}
		Central.setSOStatus("I", "Extracted " + seq);
		return result;
	}

	/** The V$LOGMNR_CONTENTS query of processKeyOnce; tabCount -1 leaves out the table filter. */
	String contentsSql(int tabCount, boolean withScnRange) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT (XIDUSN || '.' || XIDSLT || '.' || XIDSQN),\n")
			.append("\tseg_owner||'.'||table_name, sql_redo,\tTO_CHAR(timestamp, 'YYYY-MM-DD HH24:MI:SS'),\n")
			.append("\toperation, csf, info, scn, row_id\n")
			.append("FROM V$LOGMNR_CONTENTS\n")
			.append("WHERE NVL(SEG_OWNER,'x') NOT IN (\n")
			.append("\t'DBSNMP','SYS','SYSTEM','SYSMAN','MDSYS')\n")
			.append("  AND OPERATION IN (\n")
			.append("\t'COMMIT','DELETE','INSERT','ROLLBACK','UPDATE','DDL',\t'LOB_WRITE','LOB_TRIM',\t'UNSUPPORTED',")
			.append(XmlDocEntry.OPERATION_SQL_LIST).append(")\n")
			.append("\tAND ROLLBACK = 0");
		if (isPD()) {
			sb.append("\nAND src_con_name = ?");
		}
		if (withScnRange) {
			sb.append("\nAND SCN BETWEEN ? AND ?");
		}
		if (tabCount >= 0) {
			// 'x' keeps the list valid and, through NVL, lets COMMIT and ROLLBACK rows through
			sb.append("\nAND NVL(table_name, 'x') IN ('x'");
			for (int i = 0; i < tabCount; i++) {
				sb.append(",?");
			}
			sb.append(")");
		}
		return sb.toString();
	}

	/** Date formats the redo SQL is written in, and UTC as session time zone. */
	protected void setSessionFormats(Connection connLM) throws SQLException {
		String[] stmts = {
			"ALTER SESSION SET nls_date_format = 'DD/MON/SYYYY HH24:MI:SS'",
			"ALTER SESSION SET nls_timestamp_format = 'DD/MON/SYYYY HH:MI:SSXFF AM'",
			"ALTER SESSION SET nls_timestamp_tz_format = 'DD/MON/SYYYY HH:MI:SSXFF AM TZH:TZM'",
			"ALTER SESSION SET TIME_ZONE = 'UTC'"
		};
		for (String s : stmts) {
			sql = s;
			try (PreparedStatement stmt = connLM.prepareStatement(sql)) {
				stmt.execute();
			}
		}
	}

	private int getFetchSize() {
		String s = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
				ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_FETCH_SIZE, "1000");
		if (s.length() == 0) {
			return -1;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException ex) {
			Central.log(LOG_TYPE.ERROR, "Error: Parameter " + ConfigManager.CONFIG_SETTINGS_FETCH_SIZE + " must be numeric but set to " + s);
			return -1;
		}
	}

	/** Warns once when a mode that needs continuous mining runs against Oracle 19 or later. */
	private void checkOracleVersion(Connection conn) {
		if (worksOnOra19() || versionWarned) {
			return;
		}
		try {
			int major = conn.getMetaData().getDatabaseMajorVersion();
			if (major >= 19) {
				versionWarned = true;
				Central.log(LOG_TYPE.WARNING, "Warning: This LogMiner mode relies on continuous mining, which Oracle "
						+ major + " no longer supports; choose a LogMiner mode that works on Oracle 19");
			}
		} catch (SQLException ex) {
			// version unknown: nothing to warn about
		}
	}

	/** Ends the LogMiner session; a failure is only logged, the batch is already published. */
	protected void endLogMiner(Connection connLM, String seq) {
		try (CallableStatement cs = connLM.prepareCall("{CALL DBMS_LOGMNR.END_LOGMNR()}")) {
			cs.execute();
		} catch (SQLException ex) {
			Central.log(LOG_TYPE.WARNING, "Warning: Unable to end LogMiner for " + seq + " - " + ex);
		}
	}

	/**
	 * The exception to throw for a failure while mining seq at stage: an ExpiredLogException when
	 * an archived log is gone, redo parse failures and stops as they are, anything else as a
	 * RedoLookupException, which a retry may cure.
	 */
	protected static RuntimeException handleLogParseError(OraclelmExtractor ext, String seq, String stage, Exception ex) {
		if (ext != null && ext.isArchLog() && ex.getMessage() != null) {
			ExpiredLogException expired = ExpiredLogException.createException(ex, ext, seq);
			if (expired != null) {
				Central.log(LOG_TYPE.ERROR, "Error: " + expired.getMessage() + " at stage " + stage);
				Central.setSOStatus("E", expired.getMessage());
				return expired;
			}
		}
		if (ex instanceof RedoParseException || ex instanceof SchedulerStoppedException || ex instanceof ExpiredLogException) {
			return (RuntimeException) ex;
		}
		if (SpoolPublishException.isCauseOf(ex)) {
			return ex instanceof RuntimeException ? (RuntimeException) ex : new SpoolPublishException(ex);
		}
		Central.log(LOG_TYPE.ERROR, "Error: Processing log " + seq + " failed at stage " + stage + " - " + ex);
		return new RedoLookupException("Error processing log " + seq + " at stage " + stage + " - " + ex, ex);
	}

	// ---------------------------------------------------------------------------------------
	// Connections
	// ---------------------------------------------------------------------------------------

	/** Connection for the LogMiner session; with retry it waits until one can be made. */
	protected Connection getLMConn(boolean retry) throws Exception {
		return connect(retry);
	}

	/** Connection to the source database for lookups and row reads. */
	protected Connection getDBConn(boolean retry) throws Exception {
		return connect(retry);
	}

	private Connection connect(boolean retry) throws Exception {
		int attempt = 1;
		while (attempt == 1 || retry) {
			try {
				Connection c = createConnection(params.get("host"), params.get("port"), params.get("db"),
						params.get("uid"), params.get("pwd"), params.get("options"), params.get("url"), false);
				if (attempt > 1) {
					Central.log(LOG_TYPE.INFO, "Info: Connection resumed after " + attempt + " retries");
				}
				return c;
			} catch (Exception ex) {
				if (handleConnError(ex, attempt, retry)) {
					return null;
				}
			}
			attempt++;
		}
		return null;
	}

	/**
	 * Connects to an Oracle database, or to url when one is given; quiet leaves the connection
	 * out of the debug log.
	 */
	protected Connection createConnection(String host, String port, String db, String uid, String pwd,
			String options, String url, boolean quiet) throws Exception {
		try {
			JdbcDriverLoader.load(getDriver());
		} catch (ClassNotFoundException ex) {
			throw new Exception("Driver not found for " + ex.getMessage());
		}
		Connection c = DriverManager.getConnection(buildUrl(host, port, db, options, url), uid, pwd);
		if (driverName == null) {
			driverName = c.getMetaData().getDriverName();
		}
		if (!quiet) {
			Central.log(LOG_TYPE.DEBUG, "Connected LM (" + c + ")");
		}
		return c;
	}

	/**
	 * Decides after a failed connection attempt. Returns true to give up (the driver is missing,
	 * or the wait is interrupted),
	 * throws the error when no retry is wanted, and otherwise logs, waits CONN_RETRY_MS and returns
	 * false so the caller tries again.
	 */
	protected boolean handleConnError(Exception ex, int attempt, boolean retry) throws Exception {
		String msg = ex.getMessage();
		if (msg != null && msg.startsWith("Driver not found for ")) {
			Central.log(LOG_TYPE.ERROR, "Error: " + msg);
			return true;
		}
		if (!retry) {
			throw ex;
		}
		Central.setSOStatus("E", "Connection Error (" + msg + ")");
		Central.log(LOG_TYPE.ERROR, "Error: Connection error " + ex);
		Central.log(LOG_TYPE.INFO, "Retry connection attempt " + attempt + " in " + (CONN_RETRY_MS / 1000) + " seconds...");
		if (attempt > CONN_RETRY_COUNT) {
			Central.sendTopicMessage("ORE500", "Flow: Error - keep retrying",
					"Exception: " + ex.getCause() + "\nStage(ORE500): None\nError connecting to the Oracle database");
		}
		try {
			Thread.sleep(CONN_RETRY_MS);
		} catch (InterruptedException ex2) {
			Thread.currentThread().interrupt();
			return true;
		}
		return false;
	}

	/**
	 * Gives every statement made on the connection the redo query timeout (setting
	 * redo_timeout_mins; 0, the default, means none).
	 */
	protected Connection withRedoTimeout(Connection conn) {
		if (conn == null) {
			throw new IngestException("No connection to the Oracle database");
		}
		String s = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
				ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_SRC_REDO_TIMEOUT, "0");
		int mins = 0;
		try {
			mins = Integer.parseInt(s.trim());
		} catch (NumberFormatException ex) {
			Central.log(LOG_TYPE.WARNING, "Warning: Value " + s + " for " + ConfigManager.CONFIG_SETTINGS_SRC_REDO_TIMEOUT + " is not a number");
		}
		if (mins <= 0) {
			return conn;
		}
		final int seconds = mins * 60;
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> {
					Object r;
					try {
						r = method.invoke(conn, args);
					} catch (InvocationTargetException ex) {
						throw ex.getCause();
					}
					if (r instanceof Statement && (method.getName().startsWith("prepare") || method.getName().equals("createStatement"))) {
						((Statement) r).setQueryTimeout(seconds);
					}
					return r;
				});
	}

	private static void closeQuietly(Connection c) {
		if (c != null) {
			try {
				c.close();
			} catch (SQLException ex) {
				// nothing more to do
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// Batches, commits and rollbacks
	// ---------------------------------------------------------------------------------------

	/** Spools to the output file through RowProcessor, which passes on finished transactions. */
	protected RowProcessorIntf getRowProcessor() throws Exception {
		return new RowProcessor(getWriter());
	}

	/**
	 * Opens the batch on the processor; an aborted batch also undoes its row-key changes. A
	 * worker's processor changes no keys (it writes 'K' records), so it needs no undo.
	 */
	protected <T extends RowProcessorIntf> T openBatch(SpoolBatch batch, T rp) {
		if (rp instanceof RowLmProcessor) {
			return batch.open(rp, null);
		}
		final Map<String, String> keys = snapshotRowKeys();
		return batch.open(rp, () -> restoreRowKeys(keys));
	}

	/** Marks the end of a committed transaction. */
	protected void onLogMinerCommit(RowProcessorIntf rp, String xid, String ts) {
		rp.writeRecord("", xid, ts, "E", "");
	}

	/** Marks a rolled back transaction, whose records are then dropped. */
	protected void onLogMinerRollback(RowProcessorIntf rp, String xid, String ts) {
		rp.writeRecord("", xid, ts, "e", "");
	}

	// ---------------------------------------------------------------------------------------
	// Result set columns
	// ---------------------------------------------------------------------------------------

	/** ROW_ID of the current row, or null when there is none or it names no table row. */
	protected String logMinerRowId(ResultSet rs) throws SQLException {
		int idx = columnIndex(rs, "ROW_ID");
		if (idx < 0) {
			return null;
		}
		String rowId = rs.getString(idx);
		if (rowId == null) {
			return null;
		}
		rowId = rowId.trim();
		return (rowId.length() == 0 || rowId.equals(EMPTY_ROW_ID)) ? null : rowId;
	}

	/**
	 * The owner.table key of the current row, read from SEG_OWNER and TABLE_NAME when the query
	 * has them and from column 2 otherwise; null for rows of no table.
	 */
	protected String logMinerTableKey(ResultSet rs) throws SQLException {
		int ownerIdx = columnIndex(rs, "SEG_OWNER");
		int tableIdx = columnIndex(rs, "TABLE_NAME");
		if (ownerIdx < 0 || tableIdx < 0) {
			return rs.getString(2);
		}
		String owner = rs.getString(ownerIdx);
		String table = rs.getString(tableIdx);
		if (owner == null && table == null) {
			return null;
		}
		return (owner == null ? "" : owner) + "." + (table == null ? "" : table);
	}

	/** 1-based index of a column label, -1 when the result set has none. */
	private int columnIndex(ResultSet rs, String label) throws SQLException {
		if (rs != labelRs || labelIndex == null) {
			Map<String, Integer> idx = new HashMap<>();
			ResultSetMetaData md = rs.getMetaData();
			for (int i = md.getColumnCount(); i >= 1; i--) {
				idx.put(md.getColumnLabel(i).toUpperCase(Locale.ROOT), i);
			}
			labelIndex = idx;
			labelRs = rs;
		}
		Integer i = labelIndex.get(label);
		return i == null ? -1 : i;
	}

	private String optString(ResultSet rs, String label) throws SQLException {
		int idx = columnIndex(rs, label);
		return idx < 0 ? null : rs.getString(idx);
	}

	private static String joinRedo(String redo, String more) {
		if (redo == null) {
			return more;
		}
		return more == null ? redo : redo + more;
	}

	// ---------------------------------------------------------------------------------------
	// XML documents
	// ---------------------------------------------------------------------------------------

	protected XmlDocEntry readXmlDocPayload(ResultSet rs, String xid, String sqlRedo, PeekLogMinerRow peek) throws SQLException {
		return readXmlDocPayload(rs, xid, sqlRedo, peek, false);
	}

	/**
	 * Assembles the XML document that the XML DOC BEGIN row sqlRedo opens from the WRITE rows that
	 * follow, up to its END row. A row of anything else ends the document early and is handed back
	 * in peek (with its SCN when readScn). When the redo carries no payload, the current value is
	 * read from the source. Returns null when the BEGIN row cannot be parsed.
	 */
	protected XmlDocEntry readXmlDocPayload(ResultSet rs, String xid, String sqlRedo, PeekLogMinerRow peek, boolean readScn)
			throws SQLException {
		XmlDocEntry xe = XmlDocEntry.parseBegin(sqlRedo, xid);
		if (xe == null) {
			Central.log(LOG_TYPE.WARNING, "Warning: Unable to parse XML DOC BEGIN <" + sqlRedo + ">");
		}
		boolean ended = false;
		while (rs.next()) {
			String op = rs.getString(5);
			String rowXid = rs.getString(1);
			boolean sameXid = xid == null ? rowXid == null : xid.equals(rowXid);
			if (XmlDocEntry.OP_WRITE.equals(op) && sameXid) {
				String redo = rs.getString(3);
				int csf = rs.getInt(6);
				peek.consumed++;
				while (csf != 0 && rs.next()) {
					redo = joinRedo(redo, rs.getString(3));
					csf = rs.getInt(6);
					peek.consumed++;
				}
				if (xe != null) {
					xe.appendWrite(redo);
				}
				continue;
			}
			if (XmlDocEntry.OP_END.equals(op) && sameXid) {
				peek.consumed++;
				ended = true;
				break;
			}
			peek.filled = true;
			peek.xid = rowXid;
			peek.tab = logMinerTableKey(rs);
			peek.sqlRedo = rs.getString(3);
			peek.ts = rs.getString(4);
			peek.op = op;
			peek.csf = rs.getInt(6);
			peek.info = optString(rs, "INFO");
			peek.rowId = logMinerRowId(rs);
			int scnIdx = readScn ? columnIndex(rs, "SCN") : -1;
			if (scnIdx > 0) {
				peek.scn = rs.getLong(scnIdx);
				peek.hasScn = true;
			}
			break;
		}
		if (!ended && !peek.filled && xe != null) {
			Central.log(LOG_TYPE.WARNING, "Warning: XML document " + xe + " has no XML DOC END row");
		}
		if (xe != null && xe.writeCount == 0) {
			fetchXmlValue(xe);
		}
		return xe;
	}

	/** Reads the current value of the document's column from the source through xmlFetchConn. */
	private void fetchXmlValue(XmlDocEntry xe) {
		if (xmlFetchConn == null || xe.table == null || xe.col == null) {
			return;
		}
		LinkedHashMap<String, String> where;
		try {
			where = parseWhereText(xe.where, findCapturedTable(xe.schema, xe.table));
		} catch (RedoParseException ex) {
			return;
		}
		if (where.isEmpty()) {
			return;
		}
		StringBuilder q = new StringBuilder();
		q.append("SELECT XMLSERIALIZE(CONTENT ").append(quoteIdent(xe.col)).append(" AS CLOB)\nFROM ");
		if (xe.schema != null) {
			q.append(quoteIdent(xe.schema)).append('.');
		}
		q.append(quoteIdent(xe.table)).append("\nWHERE ");
		List<String> binds = new ArrayList<>();
		boolean first = true;
		for (Map.Entry<String, String> e : where.entrySet()) {
			q.append(first ? "" : "\nAND ").append(quoteIdent(e.getKey()));
			if (NULL_VALUE.equals(e.getValue())) {
				q.append(" IS NULL");
			} else {
				q.append(" = ?");
				binds.add(e.getValue());
			}
			first = false;
		}
		try (PreparedStatement ps = xmlFetchConn.prepareStatement(q.toString())) {
			for (int i = 0; i < binds.size(); i++) {
				ps.setString(i + 1, binds.get(i));
			}
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					String v = rs.getString(1);
					if (v == null) {
						xe.nullDoc = true;
					} else {
						xe.value.append(v);
					}
				}
			}
		} catch (SQLException ex) {
			Central.log(LOG_TYPE.WARNING, "Warning: Unable to read the XML document " + xe + " from the source - " + ex);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Redo SQL into spool records
	// ---------------------------------------------------------------------------------------

	/** Keys a captured table by owner.table, the form of the mined rows. */
	protected void indexCdcTable(HashMap<String, MDTable> tabIndex, MDTable mdt) {
		tabIndex.put((mdt.schema == null ? "" : mdt.schema) + "." + mdt.table, mdt);
	}

	/**
	 * Turns the redo SQL of one change into spool records: an XML document or a LOB write updates
	 * its column, INSERT, UPDATE and DELETE become row records, an ALTER TABLE is noted, and other
	 * statements are skipped. A DML statement that cannot be parsed throws RedoParseException.
	 */
	protected void applyRedoChange(RowProcessorIntf rp, String xid, MDTable mdt, String ts, String sqlRedo, XmlDocEntry xmlDoc) {
		if (xmlDoc != null) {
			applyXmlDoc(rp, xid, mdt, ts, xmlDoc);
			return;
		}
		if (isBlank(sqlRedo)) {
			return;
		}
		String text = stripDelimiter(sqlRedo.trim());
		String head = text.substring(0, Math.min(text.length(), 12)).toLowerCase(Locale.ROOT);
		if (head.startsWith("insert ") || head.startsWith("update ") || head.startsWith("delete ")) {
			writeStatement(rp, xid, mdt, ts, parseRedo(text, mdt));
		} else if (text.contains("dbms_lob.write(")) {
			applyLobWrites(rp, xid, mdt, ts, sqlRedo);
		} else if (isAlterTable(text)) {
			noteAlter(mdt.getFullTable(), ts);
			drift.ddlMined(mdt.getFullTable(), 0L, text);
		}
		// other statements (LOB trims, other DDL) carry no row change
	}

	/** Writes the records of a parsed statement. */
	void writeStatement(RowProcessorIntf rp, String xid, MDTable mdt, String ts, RedoStatement st) {
		switch (st.kind) {
		case 'I':
			writeRow(rp, mdt, xid, ts, "I", toRow(mdt, st.values, NULL_VALUE));
			break;
		case 'U': {
			if (st.values.isEmpty()) {
				// nothing this table carries was changed
				return;
			}
			LinkedHashMap<String, String> after = new LinkedHashMap<>(st.where);
			after.putAll(st.values);
			writeRow(rp, mdt, xid, ts, "d", toRow(mdt, st.where, NULL_VALUE));
			writeRow(rp, mdt, xid, ts, "u", toRow(mdt, after, NULL_VALUE));
			break;
		}
		case 'D':
			writeRow(rp, mdt, xid, ts, "D", toRow(mdt, st.where, NULL_VALUE));
			break;
		default:
			break;
		}
	}

	/**
	 * Parses one INSERT, UPDATE or DELETE of the redo. Values are kept under the table's column
	 * names; columns the table does not have are dropped, and so are values LogMiner could not
	 * render (Unsupported Type, XMLTYPE).
	 */
	RedoStatement parseRedo(String text, MDTable mdt) {
		String s = stripDelimiter(text.trim());
		Tokenizer tk = new Tokenizer(s);
		RedoStatement st = new RedoStatement();
		try {
			if (keyword(tk, "insert into ")) {
				st.kind = 'I';
				st.table = identifier(tk);
				skipBlanks(tk);
				expect(tk, "(");
				List<String> cols = new ArrayList<>();
				do {
					String c = identifier(tk);
					if (c == null) {
						throw new IllegalArgumentException("column name expected");
					}
					cols.add(c);
					skipBlanks(tk);
				} while (tk.getToken(Tokenizer.TAG_EXACT, ",") != null);
				expect(tk, ")");
				skipBlanks(tk);
				if (!keyword(tk, "values")) {
					throw new IllegalArgumentException("VALUES expected");
				}
				skipBlanks(tk);
				expect(tk, "(");
				for (int i = 0; i < cols.size(); i++) {
					if (i > 0) {
						skipBlanks(tk);
						expect(tk, ",");
					}
					MDColumn mc = resolveColumn(mdt, cols.get(i));
					String v = value(tk, mc);
					if (v == null) {
						throw new IllegalArgumentException("value of " + cols.get(i) + " expected");
					}
					put(st.values, mc, v);
				}
				skipBlanks(tk);
				expect(tk, ")");
			} else if (keyword(tk, "update ")) {
				st.kind = 'U';
				st.table = identifier(tk);
				skipBlanks(tk);
				if (!keyword(tk, "set ")) {
					// an alias after the table name
					identifier(tk);
					skipBlanks(tk);
					if (!keyword(tk, "set ")) {
						throw new IllegalArgumentException("SET expected");
					}
				}
				do {
					String c = identifier(tk);
					if (c == null) {
						throw new IllegalArgumentException("column name expected");
					}
					skipBlanks(tk);
					expect(tk, "=");
					MDColumn mc = resolveColumn(mdt, c);
					String v = value(tk, mc);
					if (v == null) {
						throw new IllegalArgumentException("value of " + c + " expected");
					}
					put(st.values, mc, v);
					skipBlanks(tk);
				} while (tk.getToken(Tokenizer.TAG_EXACT, ",") != null);
				skipBlanks(tk);
				if (keyword(tk, "where ")) {
					parseWhere(tk, mdt, st.where);
				}
			} else if (keyword(tk, "delete from ")) {
				st.kind = 'D';
				st.table = identifier(tk);
				skipBlanks(tk);
				if (!keyword(tk, "where ")) {
					throw new IllegalArgumentException("WHERE expected");
				}
				parseWhere(tk, mdt, st.where);
			} else {
				throw new IllegalArgumentException("INSERT, UPDATE or DELETE expected");
			}
		} catch (IllegalArgumentException ex) {
			throw new RedoParseException("Unable to parse the redo of " + (mdt == null ? "?" : mdt.getFullTable())
					+ " at position " + (s.length() - tk.getRemain()) + ": " + shorten(s), ex);
		}
		return st;
	}

	/** Parses "col = value [and col = value ...]", with or without a leading WHERE. */
	LinkedHashMap<String, String> parseWhereText(String where, MDTable mdt) {
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		if (isBlank(where)) {
			return map;
		}
		String s = stripDelimiter(where.trim());
		Tokenizer tk = new Tokenizer(s);
		try {
			keyword(tk, "where ");
			parseWhere(tk, mdt, map);
		} catch (IllegalArgumentException ex) {
			throw new RedoParseException("Unable to parse the condition <" + shorten(s) + ">", ex);
		}
		return map;
	}

	private void parseWhere(Tokenizer tk, MDTable mdt, LinkedHashMap<String, String> where) {
		do {
			String c = identifier(tk);
			if (c == null) {
				throw new IllegalArgumentException("column name expected");
			}
			skipBlanks(tk);
			MDColumn mc = resolveColumn(mdt, c);
			String v;
			if (keyword(tk, "IS NULL")) {
				v = NULL_VALUE;
			} else if (keyword(tk, "IS NOT NULL")) {
				v = null;
			} else {
				expect(tk, "=");
				v = value(tk, mc);
				if (v == null) {
					throw new IllegalArgumentException("value of " + c + " expected");
				}
			}
			if (v != null && !c.equalsIgnoreCase("ROWID")) {
				put(where, mc, v);
			}
			skipBlanks(tk);
		} while (keyword(tk, "and "));
	}

	/** The table's column of a redo name; "COL n" names the n-th column where readsColumnPositions. */
	MDColumn resolveColumn(MDTable mdt, String name) {
		if (mdt == null || name == null) {
			return null;
		}
		MDColumn mc = mdt.getCol(name);
		if (mc == null && readsColumnPositions()) {
			Matcher m = POSITION_NAME.matcher(name);
			if (m.matches()) {
				int pos = Integer.parseInt(m.group(1));
				if (pos >= 1 && pos <= mdt.colList.size()) {
					mc = mdt.colList.get(pos - 1);
				}
			}
		}
		return mc;
	}

	private static void put(Map<String, String> map, MDColumn mc, String v) {
		// values LogMiner could not render do not change the column
		if (mc != null && !Tokenizer.XML_UNSUPPORTED_PLACEHOLDER.equals(v)) {
			map.put(mc.colName, v);
		}
	}

	/** A value; a bare number (as in PL/SQL LOB blocks) is read when the tokenizer has none. */
	private static String value(Tokenizer tk, MDColumn mc) {
		skipBlanks(tk);
		String v = tk.getValueToken(mc != null && mc.colType != null ? mc : TEXT_COLUMN);
		if (v != null) {
			return v;
		}
		String rest = tk.getRemainLine();
		int n = 0;
		while (n < rest.length() && ",) ".indexOf(rest.charAt(n)) < 0) {
			n++;
		}
		String lit = rest.substring(0, n);
		if (n == 0 || !BARE_NUMBER.matcher(lit).matches()) {
			return null;
		}
		tk.getToken(Tokenizer.TAG_EXACT, lit);
		return lit;
	}

	/**
	 * A quoted or bare identifier; of a dotted name such as "HR"."EMP" or a."DOC" the last part
	 * is returned. Null when there is none.
	 */
	private static String identifier(Tokenizer tk) {
		skipBlanks(tk);
		String name;
		String q = tk.getToken(Tokenizer.TAG_VAR);
		if (q != null) {
			name = q.substring(1, q.length() - 1);
		} else {
			name = bareWord(tk);
			if (name == null) {
				return null;
			}
		}
		while (tk.getToken(Tokenizer.TAG_EXACT, ".") != null) {
			q = tk.getToken(Tokenizer.TAG_VAR);
			if (q != null) {
				name = q.substring(1, q.length() - 1);
			} else {
				name = bareWord(tk);
				if (name == null) {
					throw new IllegalArgumentException("name expected after '.'");
				}
			}
		}
		return name;
	}

	private static String bareWord(Tokenizer tk) {
		String rest = tk.getRemainLine();
		int n = 0;
		while (n < rest.length() && (Character.isLetterOrDigit(rest.charAt(n)) || "_$#".indexOf(rest.charAt(n)) >= 0)) {
			n++;
		}
		if (n == 0) {
			return null;
		}
		String w = rest.substring(0, n);
		tk.getToken(Tokenizer.TAG_EXACT, w);
		return w;
	}

	/** Consumes kw, ignoring case; false leaves the tokenizer where it was. */
	private static boolean keyword(Tokenizer tk, String kw) {
		String rest = tk.getRemainLine();
		if (rest.regionMatches(true, 0, kw, 0, kw.length())) {
			tk.getToken(Tokenizer.TAG_EXACT, rest.substring(0, kw.length()));
			return true;
		}
		return false;
	}

	private static void expect(Tokenizer tk, String s) {
		skipBlanks(tk);
		if (tk.getToken(Tokenizer.TAG_EXACT, s) == null) {
			throw new IllegalArgumentException("'" + s + "' expected");
		}
	}

	private static void skipBlanks(Tokenizer tk) {
		while (tk.getToken(Tokenizer.TAG_EXACT, " ") != null || tk.getToken(Tokenizer.TAG_EXACT, "\n") != null
				|| tk.getToken(Tokenizer.TAG_EXACT, "\t") != null || tk.getToken(Tokenizer.TAG_EXACT, "\r") != null) {
			// blanks between tokens
		}
	}

	private static String stripDelimiter(String s) {
		return s.endsWith(";") ? s.substring(0, s.length() - 1).trim() : s;
	}

	private static String shorten(String s) {
		return s.length() > 500 ? s.substring(0, 500) + "..." : s;
	}

	/** Values in column order, absent for columns the map lacks. */
	static String[] toRow(MDTable mdt, Map<String, String> values, String absent) {
		String[] row = new String[mdt.colList.size()];
		for (int i = 0; i < row.length; i++) {
			String v = values.get(mdt.colList.get(i).colName);
			row[i] = v == null ? absent : v;
		}
		return row;
	}

	/** The spool data of a row: each value cleaned and followed by '|'. */
	String rowData(MDTable mdt, String[] row) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < row.length; i++) {
			String v = row[i] == null ? NULL_VALUE : row[i];
			sb.append(clean(v, mdt.colList.get(i))).append('|');
		}
		return sb.toString();
	}

	void writeRow(RowProcessorIntf rp, MDTable mdt, String xid, String ts, String op, String[] row) {
		rp.writeRecord(mdt.getFullTable(), xid, ts, op, rowData(mdt, row));
	}

	/**
	 * LOB writes: a write from the start of the LOB updates the row ('d' then 'u'); a later part
	 * becomes a 'y' record that is appended to the update before it.
	 */
	private void applyLobWrites(RowProcessorIntf rp, String xid, MDTable mdt, String ts, String sqlRedo) {
		List<LobEntry> entries;
		try {
			entries = LobEntry.parseLobs(sqlRedo, xid);
		} catch (RuntimeException ex) {
			throw new RedoParseException("Unable to parse the LOB write of " + mdt.getFullTable() + " - " + ex, ex);
		}
		for (LobEntry le : entries) {
			if (!le.table.equals(mdt.table) || (mdt.schema != null && !le.schema.equals(mdt.schema))) {
				continue;
			}
			MDColumn lobCol = mdt.getCol(le.col);
			if (lobCol == null) {
				continue;
			}
			int idx = mdt.colList.indexOf(lobCol);
			String value = le.isBinary ? le.value.toUpperCase(Locale.ROOT) : le.value;
			if (le.splitEntry) {
				String[] y = new String[mdt.colList.size()];
				java.util.Arrays.fill(y, "");
				y[idx] = value;
				writeRow(rp, mdt, xid, ts, "y", y);
				continue;
			}
			LinkedHashMap<String, String> where;
			try {
				where = parseWhereText(le.where, mdt);
			} catch (RedoParseException ex) {
				where = new LinkedHashMap<>();
				for (Map.Entry<String, String> e : le.whereValues.entrySet()) {
					put(where, mdt.getCol(e.getKey()), e.getValue());
				}
			}
			if (where.isEmpty()) {
				continue;
			}
			writeColumnUpdate(rp, mdt, xid, ts, where, lobCol, value);
		}
	}

	/**
	 * One column of the row its WHERE names takes a new value: the row as before, with that column
	 * blank, then the row with the value.
	 */
	private void writeColumnUpdate(RowProcessorIntf rp, MDTable mdt, String xid, String ts,
			LinkedHashMap<String, String> where, MDColumn col, String value) {
		String[] d = toRow(mdt, where, NULL_VALUE);
		d[mdt.colList.indexOf(col)] = "";
		LinkedHashMap<String, String> after = new LinkedHashMap<>(where);
		after.put(col.colName, value);
		writeRow(rp, mdt, xid, ts, "d", d);
		writeRow(rp, mdt, xid, ts, "u", toRow(mdt, after, NULL_VALUE));
	}

	/** An assembled XML document updates its column of the row its WHERE names. */
	private void applyXmlDoc(RowProcessorIntf rp, String xid, MDTable mdt, String ts, XmlDocEntry xe) {
		MDColumn col = resolveColumn(mdt, xe.col);
		if (col == null) {
			return;
		}
		LinkedHashMap<String, String> where;
		try {
			where = parseWhereText(xe.where, mdt);
		} catch (RedoParseException ex) {
			Central.log(LOG_TYPE.WARNING, "Warning: Skipped XML document " + xe + " - " + ex.getMessage());
			return;
		}
		if (where.isEmpty()) {
			Central.log(LOG_TYPE.WARNING, "Warning: Skipped XML document " + xe + " - the row is not identified");
			return;
		}
		String value;
		if (xe.isNullDoc()) {
			value = NULL_VALUE;
		} else if (xe.writeCount == 0 && xe.value.length() == 0) {
			Central.log(LOG_TYPE.WARNING, "Warning: Skipped XML document " + xe + " - no content in the redo or the source");
			return;
		} else {
			value = xe.getXmlValue();
		}
		writeColumnUpdate(rp, mdt, xid, ts, where, col, value);
	}

	// ---------------------------------------------------------------------------------------
	// Rows read back from the source and the row-key memory
	// ---------------------------------------------------------------------------------------

	/**
	 * A row LogMiner cannot render is read back by ROWID and written whole as an 'i' row, which
	 * replaces the row of its key. A row no longer there is deleted by its remembered key.
	 */
	protected void processUnsupportedRow(RowProcessorIntf rp, String xid, MDTable mdt, String ts, String rowId) {
		if (rowId == null) {
			noteUnappliedRowRead(mdt, null);
			return;
		}
		String[] row = readRow(mdt, rowId);
		if (row != null) {
			writeRow(rp, mdt, xid, ts, "i", row);
			rememberRowKey(rp, mdt, xid, ts, rowId, row);
		} else if (!deleteByRememberedKey(rp, mdt, xid, ts, rowId)) {
			noteUnappliedRowRead(mdt, rowId);
		}
	}

	/**
	 * A row mined against an older structure. A DELETE is applied by the remembered key or by the
	 * values of its WHERE; an INSERT ('I') or UPDATE ('i', isInsert false) is read back by ROWID.
	 * Returns false when the row could not be applied.
	 */
	protected boolean rereadMismatchedRow(RowProcessorIntf rp, String xid, MDTable mdt, String ts, String rowId,
			String sqlRedo, boolean isInsert) {
		boolean isDelete = sqlRedo != null && sqlRedo.trim().toLowerCase(Locale.ROOT).startsWith("delete");
		if (isDelete) {
			if (rowId != null && deleteByRememberedKey(rp, mdt, xid, ts, rowId)) {
				return true;
			}
			try {
				RedoStatement st = parseRedo(sqlRedo, mdt);
				if (st.kind == 'D' && !st.where.isEmpty()) {
					writeStatement(rp, xid, mdt, ts, st);
					return true;
				}
			} catch (RedoParseException ex) {
				// the old structure's values do not fit the table any more
			}
			return false;
		}
		if (rowId == null) {
			return false;
		}
		String[] row = readRow(mdt, rowId);
		if (row == null) {
			noteUnappliedRowRead(mdt, rowId);
			return false;
		}
		writeRow(rp, mdt, xid, ts, isInsert ? "I" : "i", row);
		rememberRowKey(rp, mdt, xid, ts, rowId, row);
		return true;
	}

	/** The row's values in column order, or null when no row has the ROWID. */
	private String[] readRow(MDTable mdt, String rowId) {
		if (xmlFetchConn == null) {
			throw new RedoLookupException("No source connection to read " + mdt.getFullTable() + " by ROWID",
					new IllegalStateException("row reads need an open source connection"));
		}
		String q = "SELECT 'A'" + getExtractColList(mdt) + "\nFROM " + qualifiedName(mdt) + "\nWHERE ROWID = CHARTOROWID(?)";
		try (PreparedStatement ps = xmlFetchConn.prepareStatement(q)) {
			ps.setString(1, rowId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				String[] row = new String[mdt.colList.size()];
				for (int i = 0; i < row.length; i++) {
					row[i] = readJdbcExtractColumn(rs, i + 2, mdt.colList.get(i));
				}
				return row;
			}
		} catch (SQLException ex) {
			throw new RedoLookupException("Unable to read " + mdt.getFullTable() + " by ROWID " + rowId + " - " + ex, ex);
		}
	}

	private void noteUnappliedRowRead(MDTable mdt, String rowId) {
		synchronized (this) {
			unappliedRowReads++;
		}
		Central.log(LOG_TYPE.DEBUG, "Row " + rowId + " of " + mdt.getFullTable() + " could not be read back from the source");
	}

	/** Logs how many rows could not be read back since the last report. */
	protected void reportUnappliedRowReads() {
		int count;
		synchronized (this) {
			count = unappliedRowReads;
			unappliedRowReads = 0;
		}
		if (count > 0) {
			Central.log(LOG_TYPE.WARNING, "Warning: " + count + " row change(s) could not be applied: the rows could not be read back"
					+ " from the source by ROWID and their keys were not known");
		}
	}

	/** The spool data of the row's key columns (every column when the table has no key). */
	private String keyData(MDTable mdt, String[] row) {
		String pkey = null;
		if (Central.getConfigManager() != null) {
			Map<String, String> details = new ConfigTabList(Central.getConfigManager()).getTabDetails(mdt.getFullTable());
			pkey = details == null ? null : details.get("pkey");
		}
		boolean[] flags = mdt.getPkeyFlags(pkey);
		boolean any = false;
		for (boolean f : flags) {
			any |= f;
		}
		String[] key = new String[row.length];
		for (int i = 0; i < row.length; i++) {
			key[i] = (!any || flags[i]) ? row[i] : NULL_VALUE;
		}
		return rowData(mdt, key);
	}

	private static String rowKeyOf(String table, String rowId) {
		return table + "|" + rowId;
	}

	/** Remembers the key of a row read back; a worker writes it as a 'K' record instead. */
	private void rememberRowKey(RowProcessorIntf rp, MDTable mdt, String xid, String ts, String rowId, String[] row) {
		String kd = keyData(mdt, row);
		if (rp instanceof RowLmProcessor) {
			rp.writeRecord(mdt.getFullTable(), xid, ts, "K", "R|" + rowId + "|" + kd);
			return;
		}
		synchronized (this) {
			rowKeyMap().put(rowKeyOf(mdt.getFullTable(), rowId), kd);
			rowKeysDirty = true;
		}
	}

	/**
	 * Deletes the row by its remembered key. A worker writes a 'K' request that
	 * applyRememberedKey resolves in order, and counts as done.
	 */
	private boolean deleteByRememberedKey(RowProcessorIntf rp, MDTable mdt, String xid, String ts, String rowId) {
		if (rp instanceof RowLmProcessor) {
			rp.writeRecord(mdt.getFullTable(), xid, ts, "K", "D|" + rowId + "|");
			return true;
		}
		String kd;
		synchronized (this) {
			kd = rowKeyMap().remove(rowKeyOf(mdt.getFullTable(), rowId));
			rowKeysDirty |= kd != null;
		}
		if (kd == null) {
			return false;
		}
		rp.writeRecord(mdt.getFullTable(), xid, ts, "D", kd);
		return true;
	}

	/**
	 * Replays a 'K' record of a worker's file: "R|rowid|key" remembers a key, "D|rowid|" writes
	 * the delete of the remembered key to out and opens the transaction in xidStatus.
	 */
	protected void applyRememberedKey(PrintWriter out, HashMap<String, String> xidStatus, String tab, String xid,
			String date, String data) {
		int p = data == null ? -1 : data.indexOf('|');
		if (p < 0) {
			Central.log(LOG_TYPE.WARNING, "Warning: Bad key record <" + tab + "|" + xid + "|" + data + ">");
			return;
		}
		String kind = data.substring(0, p);
		String rest = data.substring(p + 1);
		int q = rest.indexOf('|');
		String rowId = q < 0 ? rest : rest.substring(0, q);
		String keyData = q < 0 ? "" : rest.substring(q + 1);
		String key = rowKeyOf(tab, rowId);
		if (kind.equals("R")) {
			synchronized (this) {
				rowKeyMap().put(key, keyData);
				rowKeysDirty = true;
			}
		} else if (kind.equals("D")) {
			String kd;
			synchronized (this) {
				kd = rowKeyMap().remove(key);
				rowKeysDirty |= kd != null;
			}
			if (kd == null) {
				synchronized (this) {
					unappliedRowReads++;
				}
				Central.log(LOG_TYPE.WARNING, "Warning: Row " + rowId + " of " + tab + " is gone from the source and its key is not known");
				return;
			}
			out.println(tab + "|" + xid + "|" + date + "|D|" + kd);
			if (xidStatus.get(xid) == null) {
				xidStatus.put(xid, "O");
			}
		} else {
			Central.log(LOG_TYPE.WARNING, "Warning: Bad key record <" + tab + "|" + xid + "|" + data + ">");
		}
	}

	/** A copy of the row-key memory, to put back if what follows is not applied. */
	protected Map<String, String> snapshotRowKeys() {
		synchronized (this) {
			return new LinkedHashMap<>(rowKeyMap());
		}
	}

	/** Keeps and saves the row keys when applied, else puts the snapshot back. */
	protected void finishRowKeys(boolean applied, Map<String, String> snapshot) {
		if (applied) {
			saveRowKeys();
		} else {
			restoreRowKeys(snapshot);
		}
	}

	private void restoreRowKeys(Map<String, String> snapshot) {
		if (snapshot == null) {
			return;
		}
		synchronized (this) {
			LinkedHashMap<String, String> m = rowKeyMap();
			m.clear();
			m.putAll(snapshot);
			rowKeysDirty = true;
		}
	}

	/** Writes the row-key memory to the spool directory when it changed. */
	protected void saveRowKeys() {
		final List<Map.Entry<String, String>> entries;
		synchronized (this) {
			if (rowKeys == null || !rowKeysDirty) {
				return;
			}
			rowKeysDirty = false;
			entries = new ArrayList<>(rowKeys.entrySet().size());
			for (Map.Entry<String, String> e : rowKeys.entrySet()) {
				entries.add(Map.entry(e.getKey(), e.getValue()));
			}
		}
		try {
			AtomicFile.writeText(rowKeyFile(), out -> {
				for (Map.Entry<String, String> e : entries) {
					out.println(e.getKey() + "\t" + e.getValue());
				}
			});
		} catch (IOException ex) {
			synchronized (this) {
				rowKeysDirty = true;
			}
			Central.log(LOG_TYPE.WARNING, "Warning: Unable to save the row keys to " + rowKeyFile() + " - " + ex);
		}
	}

	private File rowKeyFile() {
		return new File(RowProcessor.SPOOL_DIR + ROW_KEY_FILE);
	}

	/** The memory, read from the spool directory on first use. Call while holding this. */
	private LinkedHashMap<String, String> rowKeyMap() {
		if (rowKeys == null) {
			rowKeys = new LinkedHashMap<String, String>() {
				static final long serialVersionUID = 1L;

				@Override
				protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
					return size() > MAX_ROW_KEYS;
				}
			};
			File f = rowKeyFile();
			if (f.isFile()) {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
					String line;
					while ((line = in.readLine()) != null) {
						int tab = line.indexOf('\t');
						if (tab > 0) {
							rowKeys.put(line.substring(0, tab), line.substring(tab + 1));
						}
					}
				} catch (IOException ex) {
					Central.log(LOG_TYPE.WARNING, "Warning: Unable to read the row keys from " + f + " - " + ex);
				}
			}
		}
		return rowKeys;
	}

	// ---------------------------------------------------------------------------------------
	// Dates
	// ---------------------------------------------------------------------------------------

	/**
	 * Milliseconds to add to the database's local time to get UTC, rounded to whole quarter hours;
	 * 0 when it cannot be read.
	 */
	protected long getUtcDbOffsetMs(Connection conn) {
		String q = "SELECT TO_CHAR(SYSDATE, 'YYYY-MM-DD HH24:MI:SS'),\n"
			+ "\tTO_CHAR(SYSTIMESTAMP AT TIME ZONE 'UTC', 'YYYY-MM-DD HH24:MI:SS')\n"
			+ "FROM DUAL";
		try (PreparedStatement ps = conn.prepareStatement(q); ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				Date local = getUtcDateFromStr(rs.getString(1));
				Date utc = getUtcDateFromStr(rs.getString(2));
				if (local != null && utc != null) {
					return Math.round((utc.getTime() - local.getTime()) / 900000.0) * 900000L;
				}
			}
		} catch (SQLException ex) {
			Central.log(LOG_TYPE.WARNING, "Warning: Unable to read the database time zone - " + ex);
		}
		return 0L;
	}

	/** The database's local time as 'YYYY-MM-DD HH24:MI:SS'; also sets the source date. */
	protected String getDbDateTimeString(Connection conn) {
		String q = "SELECT TO_CHAR(SYSDATE, 'YYYY-MM-DD HH24:MI:SS') FROM DUAL";
		try (PreparedStatement ps = conn.prepareStatement(q); ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				String s = rs.getString(1);
				Date d = s == null ? null : getUtcDateFromStrWithOffset(s, getUtcDbOffsetMs(conn));
				if (d != null) {
					srcDate = d;
				}
				return s;
			}
		} catch (SQLException ex) {
			Central.log(LOG_TYPE.WARNING, "Warning: Unable to read the database time - " + ex);
		}
		return null;
	}

	/** Milliseconds of a UTC 'yyyy-MM-dd HH:mm:ss' time; 0 when there is none. */
	protected long getLongTime(String ts) {
		if (ts == null) {
			return 0L;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return sdf.parse(ts.trim()).getTime();
		} catch (ParseException ex) {
			return 0L;
		}
	}

	/** A database-local row time as UTC text, which also becomes the source date. */
	private String toUtcTs(String ts, long offset) {
		Date d = getUtcDateFromStrWithOffset(ts, offset);
		if (d == null) {
			return ts;
		}
		srcDate = d;
		return getUtcDateStrFromDate(d);
	}

	// ---------------------------------------------------------------------------------------
	// Structures
	// ---------------------------------------------------------------------------------------

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** True for an ALTER TABLE statement. */
	protected boolean isAlterTable(String sqlRedo) {
		return sqlRedo != null && ALTER_TABLE.matcher(sqlRedo).find();
	}

	/** Notes a mined ALTER; the table's structure is read again before the next batch. */
	protected void noteAlter(String table, String ts) {
		if (table != null) {
			alteredTables.add(table);
			Central.log(LOG_TYPE.INFO, "Info: Table " + table + " was altered at " + ts);
		}
	}

	/**
	 * Reads the structure of each table that is new to this run or was altered, queues the
	 * structure records of those that changed to go at the head of the batch, and returns the list
	 * with the fresh structures in place.
	 */
	protected List<MDTable> refreshStructuresBeforeBatch(Connection conn, List<MDTable> tables, String label) {
		List<MDTable> out = new ArrayList<>(tables.size());
		String ts = getUtcDateStrFromDate(srcDate);
		for (MDTable mdt : tables) {
			String key = mdt.getFullTable();
			boolean altered = alteredTables.remove(key);
			if (altered) {
				batchAlters.add(key);
			}
			if (structureSent(key) != null && !altered) {
				out.add(mdt);
				continue;
			}
			out.add(refreshStructure(null, conn, mdt, ts, "before batch " + label));
		}
		return out;
	}

	/** Reads the structure again after a row mined against an older one and sends it when it changed. */
	protected MDTable refreshStructureOnMismatch(RowProcessorIntf rp, Connection conn, MDTable mdt, String ts) {
		return refreshStructure(rp, conn, mdt, ts, "after a dictionary mismatch");
	}

	/** Reads the structure again after a mined ALTER and sends it when it changed. */
	protected MDTable refreshStructureOnAlter(RowProcessorIntf rp, Connection conn, MDTable mdt, String ts) {
		return refreshStructure(rp, conn, mdt, ts, "after an ALTER");
	}

	/**
	 * Reads the live structure; when it differs from the one sent, its records go through rp, or
	 * to the head of the batch when rp is null. Returns the live structure, or mdt when none could
	 * be read.
	 */
	private MDTable refreshStructure(RowProcessorIntf rp, Connection conn, MDTable mdt, String ts, String reason) {
		String key = mdt.getFullTable();
		MDTable live;
		try {
			live = TableCache.getInstance().getEncoded(conn, key);
		} catch (Exception ex) {
			Central.log(LOG_TYPE.WARNING, "Warning: Unable to read the structure of " + key + " " + reason + " - " + ex);
			if (batchAlters.remove(key)) {
				alteredTables.add(key);
			}
			return mdt;
		}
		if (live == null) {
			return mdt;
		}
		carryConfig(mdt, live);
		MDTable sent = structureSent(key);
		if (sent != null && TableCache.getInstance().isSameStructure(live, sent)) {
			return live;
		}
		List<String[]> recs;
		try {
			recs = structureRecords(live);
		} catch (JsonProcessingException ex) {
			Central.log(LOG_TYPE.WARNING, "Warning: Unable to write the structure of " + key + " - " + ex);
			return live;
		}
		if (rp != null) {
			for (String[] r : recs) {
				rp.writeRecord(r[0], HEAD_XID, ts, r[1], r[2]);
			}
		} else {
			synchronized (headStructures) {
				for (String[] r : recs) {
					headStructures.add(new String[] { r[0], r[1], r[2], ts });
				}
			}
		}
		markStructureSent(key, live);
		batchStructureKeys.add(key);
		if (sent != null) {
			Central.log(LOG_TYPE.INFO, "Info: Change detected for " + key + " " + reason + " - sending structure change ("
					+ live.colList.size() + " columns)");
		}
		return live;
	}

	/** Keeps the configured transfer type and masks on a freshly read structure. */
	private void carryConfig(MDTable from, MDTable live) {
		if (live == from) {
			return;
		}
		live.xferType = from.xferType;
		if (Central.getConfigManager() != null) {
			Map<String, String> details = new ConfigTabList(Central.getConfigManager()).getTabDetails(from.getFullTable());
			String maskCols = details == null ? null : details.get("mask");
			if (maskCols != null) {
				live.setMasks(maskCols);
			}
		}
	}

	/** The create and structure records of a table, each as table, op and data. */
	private List<String[]> structureRecords(MDTable live) throws JsonProcessingException {
		List<String> lines = new ArrayList<>();
		writeCreateRec(live, lines::add, 'c');
		lines.add(TableCache.structRecord(live.getFullTable(), live));
		List<String[]> recs = new ArrayList<>(lines.size());
		for (String line : lines) {
			int a = line.indexOf('|');
			int b = a < 0 ? -1 : line.indexOf('|', a + 1);
			if (a < 0) {
				continue;
			}
			recs.add(b < 0 ? new String[] { line.substring(0, a), line.substring(a + 1), "" }
					: new String[] { line.substring(0, a), line.substring(a + 1, b), line.substring(b + 1) });
		}
		return recs;
	}

	/** Writes the queued head structure records as writer lines. */
	protected void spoolHeadStructures(Consumer<String> out) {
		for (String[] r : takeHeadStructures()) {
			out.accept(r[0] + "|" + r[1] + "|" + r[2]);
		}
	}

	/** Writes the queued head structure records into the batch. */
	protected void flushHeadStructures(RowProcessorIntf rp) {
		for (String[] r : takeHeadStructures()) {
			rp.writeRecord(r[0], HEAD_XID, r[3], r[1], r[2]);
		}
	}

	/** The queued head structure records as txn file lines (table|xid|date|op|data). */
	protected List<String> takeHeadStructureLines() {
		List<String> lines = new ArrayList<>();
		for (String[] r : takeHeadStructures()) {
			lines.add(r[0] + "|" + HEAD_XID + "|" + r[3] + "|" + r[1] + "|" + r[2]);
		}
		return lines;
	}

	private List<String[]> takeHeadStructures() {
		synchronized (headStructures) {
			List<String[]> recs = new ArrayList<>(headStructures);
			headStructures.clear();
			return recs;
		}
	}

	/** A structure record ('t') from a worker's file: that structure counts as sent. */
	protected void recordWorkerStructure(String tab, String data) {
		MDTable mt = TableCache.structFromRecord(data);
		if (mt != null && tab != null) {
			markStructureSent(tab, mt);
			batchStructureKeys.add(tab);
		}
	}

	/** The batch was not mined: its structures count as unsent and its alters as pending again. */
	protected void forgetUnfinishedStructures() {
		takeHeadStructures();
		for (String key : batchStructureKeys) {
			forgetStructureSent(key);
		}
		batchStructureKeys.clear();
		alteredTables.addAll(batchAlters);
		batchAlters.clear();
	}

	/** The batch was mined: its structures and alters are settled. */
	protected void finishBatchStructures() {
		batchStructureKeys.clear();
		batchAlters.clear();
	}

	// ---------------------------------------------------------------------------------------

	private static String quoteIdent(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/** The tables to capture; a subclass that keeps its own list returns that one. */
	protected List<MDTable> capturedTables() {
		return list;
	}

	/** The captured table of that schema and name, or null when it is not in the list. */
	private MDTable findCapturedTable(String schema, String table) {
		List<MDTable> tables = capturedTables();
		if (tables != null) {
			for (MDTable m : tables) {
				if (table.equals(m.table) && (schema == null || schema.equals(m.schema))) {
					return m;
				}
			}
		}
		return null;
	}

	private static MDColumn textColumn() {
		MDColumn mc = new MDColumn();
		mc.colName = "";
		mc.colType = "VARCHAR2";
		return mc;
	}
}
