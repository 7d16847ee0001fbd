/*
 * Extracts Oracle change data with LogMiner in scheduled batches keyed by SCN. getNextKey picks
 * the end SCN of the next batch. processKeyRange then takes one of two paths. If the current
 * online redo log still covers the start SCN, parseLogFile mines that file directly into a
 * SpoolBatch. Otherwise it queues archived logs in the shared OracleFastMinerPool, and
 * applyCatchupFiles replays their mined txn files through processTxnFile and processTxnLine.
 * Structure changes found while mining refresh the table list and index in place, and the stage
 * field records progress so errors and getStage can report where a batch stopped.
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

import com.elnenia.flow.common.custlog.CustomerLog;
import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage.LOG_TYPE;
import com.elnenia.flow.common.util.SqlIdentifiers;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.custlog.CustomerLogContext;
import com.elnenia.flow.ingest.driver.BatchStatistics;
import com.elnenia.flow.ingest.driver.ScheduledCombinedExtractor;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.extractor.RowProcessor;
import com.elnenia.flow.ingest.driver.extractor.RowProcessorIntf;
import com.elnenia.flow.ingest.driver.extractor.SpoolBatch;
import com.elnenia.flow.ingest.driver.extractor.SpoolPublishException;
import com.elnenia.flow.ingest.driver.extractor.Tokenizer;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.IngestException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The extractor is scheduled (isScheduled is true) and not per-table (isDeltaByTable is false), so
 * one SCN range covers every table in list for each batch.
 */
public class Oraclelmredo19Extractor extends OraclelmExtractor implements Watchable, ScheduledCombinedExtractor {

	/**
	 * Input layout of the two ends of a "from>to" range token; setupLogMiner parses with this
	 * format and reformats with DATE_FMT_ORA for START_LOGMNR.
	 */
	static final String DATE_FMT_INP = "yyyy-MM-dd HH:mm:ss";
	static final String DATE_FMT_ORA = "dd/MMM/yyyy HH:mm:ss";

	/**
	 * Tables to capture, loaded lazily from ConfigTabList. adoptStructure replaces entries in
	 * place, and setTableList resets the list to null so the next batch reloads it.
	 */
	protected List<MDTable> list = null;

	/**
	 * Progress marker that is overwritten at each step of a batch; getStage returns it and
	 * processKeyRange passes it to handleLogParseError when SQL fails.
	 */
	String stage = "none";

	String id = "OraCLM:" + hashCode();

	/**
	 * True while the current batch is served from archived logs rather than the current online
	 * log; inCatchupMode reports it.
	 */
	boolean catchupMode = false;

	/**
	 * Connection form fields. Each row holds a name, an input type with width, a label and a Y/N
	 * flag; pwd2 confirms pwd.
	 */
	String[][] fields = {
		{"host", "text40", "Host name", "N"},
		{"port", "text5", "Port", "N"},
		{"db", "text10", "Database Name", "Y"},
		{"uid", "text20", "User Id", "Y"},
		{"pwd", "pass20", "Password", "Y"},
		{"pwd2", "pass20", "Confirm Password", "Y"},
		{"options*", "text50", "JDBC Options(optional)", "Y"}
	};

	public String[][] getFields() {
		return this.fields;
	}

	public boolean isScheduled() {
		return true;
	}

	public boolean isDeltaByTable() {
		return false;
	}

	/**
	 * The end key trails the database's CURRENT_SCN by this many SCNs, and getNextKey returns null
	 * unless at least SCN_MIN_WINDOW SCNs lie between the previous key and that trailing value.
	 */
	static final long SCN_BACKDATE = 100;
	static final long SCN_MIN_WINDOW = 100;

	// transaction states of the txn file being processed
	HashMap<String, String> xidStatus;

	/**
	 * Example: prevKey "5000" with CURRENT_SCN 5150 gives 5050, a window of 50, so it returns
	 * null. With CURRENT_SCN 5300 it returns "5200". A null prevKey counts from 0. If the query
	 * fails, the SQLException is only logged, currentSCN stays at prevSCN, the window is 0 and
	 * null is returned. A non-numeric prevKey surfaces as an IngestException.
	 */
	public String getNextKey(final String prevKey) {
		try {
			// get highest available SCN
			Connection conn = this.getDBConn(true);

			long prevSCN = 0;
			if (null != prevKey) {
				prevSCN = Long.parseLong(prevKey);
			}

			long currentSCN = prevSCN;

			try {
				this.sql = "SELECT CURRENT_SCN - ? FROM V$DATABASE"; // back date the SCN by this amount
				try (PreparedStatement stmt = conn.prepareStatement(this.sql)) {
					stmt.setLong(1, SCN_BACKDATE);
					try (ResultSet rs = stmt.executeQuery()) {
						if (rs.next()) {
							currentSCN = rs.getLong(1);
						}
					}
				}
				conn.close();
			} catch (SQLException ex) {
				com.elnenia.flow.ingest.main.Central.log(com.elnenia.flow.common.log.LogMessage.LOG_TYPE.ERROR, com.elnenia.flow.common.custlog.ErrorCode.ONE096, ex);
				com.elnenia.flow.ingest.main.Central.log(com.elnenia.flow.common.log.LogMessage.LOG_TYPE.ERROR, com.elnenia.flow.common.custlog.ErrorCode.ONE096, "bindump error " + com.elnenia.flow.ingest.driver.extractor.Tokenizer.dumpLine(this.sql));
				try {
					conn.close();
				} catch (SQLException ignored) {
				}
			}

			// A null result tells the scheduler there is not enough new redo for a batch yet.
			if (currentSCN - prevSCN < SCN_MIN_WINDOW) {
				return null; // window too small
			} else {
				return "" + currentSCN;
			}
		} catch (Exception ex) {
			throw new IngestException(ErrorCode.ORE98.format(ex.toString() + " for " + prevKey), ex);
		}
	}

    /**
     * Picks the archive destination with the most undeleted, non-standby files and caches it in
     * the static checkedMultDest and destId, so the query runs once for all instances. Ties keep
     * the first destination seen with that count, and the query has no ORDER BY. If every count is
     * 0, destId stays null and processKeyRange leaves the dest_id filter out.
     */
    protected String getDestId(final Connection conn) throws SQLException {
        if (Oraclelmredo19Extractor.checkedMultDest) {
            return Oraclelmredo19Extractor.destId;
        }
        synchronized (Oraclelmredo19Extractor.checkedMultDest) {
            if (!Oraclelmredo19Extractor.checkedMultDest) {
                Central.log(LOG_TYPE.INFO, "Info(OLE061): Checking for multiple log destinations....");
                this.sql = "SELECT dest_id, SUM(CASE WHEN deleted = 'NO' AND standby_dest = 'NO' THEN 1 ELSE 0 END), COUNT(*)\nfrom v$archived_log\nGROUP BY dest_id";
                int maxUndelCount = 0;
                String maxDestId = null;
                int destCount = 0;
                try (final PreparedStatement stmt = conn.prepareStatement(this.sql);
                     final ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        final String destId = rs.getString(1);
                        final int undelCount = rs.getInt(2);
                        final int count = rs.getInt(3);
                        Central.log(LOG_TYPE.INFO, "Info(OLE062): \tDest " + destId + " has " + undelCount + "/" + count + " files");
                        // Strict comparison: a destination only wins by having more undeleted
                        // files than the best so far.
                        if (undelCount > maxUndelCount) {
                            maxUndelCount = undelCount;
                            maxDestId = destId;
                            Central.log(LOG_TYPE.INFO, "Info(OLE063): \tSelect Dest " + destId + " with " + undelCount + " files");
                        }
                        destCount++;
                    }
                }
                Central.log(LOG_TYPE.INFO, "Info(OLE061): Found " + destCount + " log destination(s)");
                Oraclelmredo19Extractor.destId = maxDestId;
                Central.log(LOG_TYPE.INFO, "Info(OLE061): Preferred destination is " + Oraclelmredo19Extractor.destId);
                Oraclelmredo19Extractor.checkedMultDest = true;
            }
        }
        return Oraclelmredo19Extractor.destId;
    }

	protected boolean readsColumnPositions() {
		return true;
	}

	/**
	 * Computes the end key from SCN 0, so it is null only when the backdated current SCN is below
	 * SCN_MIN_WINDOW.
	 */
	public String getToKey() {
		return getNextKey(null);
	}

	/**
	 * Mines SCNs fromKey..toKey and returns statistics whose newToKey is where the next batch
	 * should start. Both connections are opened here and closed in finally. If mining did not
	 * finish, forgetUnfinishedStructures runs so the structures are refreshed again next run.
	 * Drift reporting and finishBatchStructures run only after a successful mine.
	 */
	public BatchStatistics processKeyRange(final String fromKey, final String toKey) throws Exception {
		BatchStatistics result = new BatchStatistics();
		result.fileCount = 0;

		// Stays 0 if neither path ran; it is only used in the summary log line.
		long lastSCN = 0;

		Connection connLM = null;
		Connection connDB = null;

		Central.log(LOG_TYPE.INFO, "Extracting " + fromKey + " to " + toKey);
		Central.setSOStatus("R", "Extracting to " + toKey);

		String sql = null;
		this.stage = "Start";

		long fileSeq = 0;

		boolean mined = false;
		try {
            // Both connections get the redo timeout. connDB serves table and column lookups and,
            // through xmlFetchConn, LOB fetches while rows are processed.
            connLM = withRedoTimeout(this.getLMConn(true));
            connDB = withRedoTimeout(this.getDBConn(true)); //	for table/col
            this.xmlFetchConn = connDB; // used to fetch LOBs

			this.stage = "Struct";
			if (null == this.list) {
				this.list = new ConfigTabList(Central.getConfigManager()).getTableList();
			}

			// The result may be a different list object, so it replaces this.list; the "from-to"
			// string labels the refresh.
			this.list = refreshStructuresBeforeBatch(connDB, this.list, fromKey + "-" + toKey);

			long startSCN = Long.parseLong(fromKey);
			long endSCN = Long.parseLong(toKey);

			// Reads the CURRENT online redo log group: its first SCN, a member file and its
			// sequence. Only the first row is used, so with several members one file is picked.
			sql = "SELECT\n"
				+ " a.first_change# start_scn,\n"
				+ " b.MEMBER file_name, sequence# seq\n"
				+ "FROM v$log a\n"
				+ "JOIN v$logfile b\n"
				+ "ON a.Group# = b.Group#\n"
				+ "WHERE a.status = 'CURRENT'";
			long fileStartSCN = 0;
			String file = null;

			try (final PreparedStatement stmt = connLM.prepareStatement(sql);
				 final ResultSet rs = stmt.executeQuery()) {
				// With no row, fileStartSCN stays 0 and file stays null, which sends the batch
				// down the online branch.
				if (rs.next()) {
					fileStartSCN = rs.getLong("start_scn");
					file = rs.getString("file_name");
					fileSeq = rs.getLong("seq");
				}
			}

			this.stage = "Redo";
			// Example: with startSCN 5000 and a current log that starts at 6000, SCNs 5000..5999
			// exist only in archives, so catchup is used. If the current log started at 4000, it
			// is mined directly.
			if (fileStartSCN > startSCN) {
				// catch up using archive files
				this.catchupMode = true;
				// newToKey starts at startSCN so that, if no archive is applied, the next batch
				// retries from the same SCN.
				result.newToKey = "" + startSCN;
				// Number of archives queued per batch, default 1.
				int catchupLogCount = ConfigManager.getIntOption(ConfigManager.CONFIG_SETTINGS_CATCHUP_COUNT, 1);

				final String destId = this.getDestId(connLM);
				// The dest_id filter and its bind are added only when getDestId found a preferred
				// destination; the SCN bind index shifts by one to match.
				final String sep = destId == null ? "" : "AND   dest_id = ?\n";

				final List<String> seqList = new ArrayList<>();

				this.stage = "Archdo";
				// Selects archives with next_change# > startSCN, which holds every archive
				// containing changes at or after the start, in ascending sequence order.
				sql = "SELECT name, sequence#, first_change#, next_change#\n"
					+ "FROM v$archived_log\n"
					+ "WHERE standby_dest = 'NO'\n"
					+ "AND   deleted = 'NO'\n"
					+ sep
					+ "AND   next_change# > ?\n"
					+ "ORDER BY sequence#";

				OracleFastMinerPool.getPool().setBatchTables(this.list);

				try (final PreparedStatement stmt2 = connLM.prepareStatement(sql)) {

					int bindIdx = 1;

					if (destId != null) {
						stmt2.setInt(bindIdx++, Integer.parseInt(Oraclelmredo19Extractor.destId));
					}
					stmt2.setLong(bindIdx, startSCN);

					try (final ResultSet rs = stmt2.executeQuery()) {
						// Queuing stops at the first archive that begins past endSCN, or after
						// catchupLogCount archives. Example: with a count of 3, i = 0, 1 and 2 are
						// queued and then the loop breaks.
						for (int i = 0; rs.next(); ++i) {
							final String lfFile = rs.getString(1);
							final int lfSeq = rs.getInt(2);
							fileSeq = lfSeq;
							final long lfStartSCN = rs.getLong(3);
							final long lfEndSCN = rs.getLong(4);

							if (lfStartSCN > endSCN) {
								break;
							}

							// queue the archive for mining in the shared pool
							OracleFastMinerPool.getPool().addLMFile(lfFile, null, lfSeq, lfEndSCN, startSCN, lfEndSCN);
							// The pool key is "sequence:startSCN", for example "812:5000";
							// applyCatchupFiles looks up, releases or discards each archive by
							// this key.
							seqList.add(lfSeq + ":" + startSCN);
							if (i + 1 >= catchupLogCount) {
								break;
							}
						}
					}
				}

				this.stage = "Archrun";
				// applyCatchupFiles advances result.newToKey for each archive it applies.
				lastSCN = this.applyCatchupFiles(seqList, result, startSCN, lastSCN);

			} else {
				this.catchupMode = false;
				this.stage = "Redo1";
				// On the online path, newToKey becomes the last SCN parseLogFile saw in range, or
				// startSCN if it saw none.
				lastSCN = this.parseLogFile(connLM, connDB, result, file, startSCN, endSCN);
				result.newToKey = "" + lastSCN;
				this.stage = "Redo2";
			}
			// Head structure records still pending after mining are written to the spool writer
			// before the batch counts as mined.
			this.spoolHeadStructures(rec -> writer.write(rec));
			mined = true;
		} catch (final SQLException ex) {
			// Only SQLExceptions are converted with the current stage; any other exception
			// propagates unchanged.
			throw this.handleLogParseError(this, fromKey, this.stage, ex);
		} finally {
			this.xmlFetchConn = null; // LOB fetch conn - valid only during row processing
			if (!mined) {
				this.forgetUnfinishedStructures(); // batch never mined; re-refresh next run
			}
			// Close failures are swallowed so they never replace an exception already leaving the
			// try block.
			try {
				if (connDB != null) {
					connDB.close();
				}
			} catch (SQLException ignored) {
			}
			;
			try {
				if (connLM != null) {
					connLM.close();
				}
			} catch (SQLException ignored) {
			}
			;
		}
		// srcDate holds the timestamp of the last mined row or applied file, set during mining.
		Date fileDate = this.getSrcDate();
		String sFileDate = "";
		if (null != fileDate) {
			sFileDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(fileDate);
		}

		Central.log(LOG_TYPE.INFO, "Extracted " + fromKey + " to " + result.newToKey + " [" + lastSCN + "/" + fileSeq + "] (" + sFileDate + "/)");

		try {
			// A failure while reporting drift only warns, and the batch still completes.
			this.drift.flush(); // report source structure changes
		} catch (final RuntimeException ex) {
			OracleSchemaDrift.warn(ErrorCode.OLE786, "Unable to report a source structure change - " + ex);
		}

		this.finishBatchStructures();

		Central.setSOStatus("I", "Extracted to " + result.newToKey);
		return result;
	}

	/**
	 * Owns the SpoolBatch, which try-with-resources closes whether or not the inner overload
	 * published it.
	 */
	protected long parseLogFile(final Connection connLM, final Connection connDB,
								final BatchStatistics result, final String logFile,
								final long startSCN, final long endSCN) throws Exception {
		// publishes through a local SpoolBatch
		try (SpoolBatch batch = new SpoolBatch()) {
			return this.parseLogFile(batch, connLM, connDB, result, logFile, startSCN, endSCN);
		}
	}

	// Mines one redo log file into a caller-owned SpoolBatch, publishes it and returns the last SCN seen.
	private long parseLogFile(final SpoolBatch batch, final Connection connLM,
							  final Connection connDB, final BatchStatistics result,
							  final String logFile, final long startSCN, final long endSCN)
			throws Exception {

		// Starting from startSCN means a file with no rows in range returns startSCN.
		long lastSCN = startSCN;

		// Diagnostic interval in minutes; a non-numeric value leaves it at 0, which turns periodic
		// diagnostics off.
		final String s1 = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_LM_DIAG, "0");
		int xlfDiag = 0;

		try {
			xlfDiag = Integer.parseInt(s1);
		} catch (final Exception ignored) {
		}

		boolean useTabs = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_USE_TABS, "Y").toLowerCase().equals("y");

		final ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
		if (null == this.list) {
			this.list = ct.getTableList();
		}

		// Oracle rejects IN lists of more than 1000 items, so above 900 tables the table clause is
		// dropped. All rows are then fetched, and rows for other tables fall out at the tabIndex
		// lookup.
		if (this.list.size() > 900) {
			useTabs = false;
		}

		final HashMap<String, MDTable> tabIndex = new HashMap<>();
		// Example: tables A and B give "AND NVL(table_name, 'x') IN ('x','A','B')". NVL maps a
		// null table name to 'x', so COMMIT and ROLLBACK rows, which carry no table, still pass.
		String tabClause = "AND NVL(table_name, 'x') IN ('x'"; // seed with a dummy value so each table is appended with ','
		for (final MDTable tab : this.list) {
			this.indexCdcTable(tabIndex, tab);
			tabClause += ",'" + tab.table + "'";
		}
		tabClause += ")";

		if (this.list.size() > 1000) {
			useTabs = false;
		}

		final java.util.LinkedHashMap<String, Object> timings = new LinkedHashMap<>();

		// The database date primes srcDate, and the offset is used to convert each row's timestamp
		// to UTC.
		final Date dbDate = this.getUtcDateFromDB(connDB);
		this.srcDate = dbDate; // prime the source date before mining
		final long offset = this.getUtcDbOffsetMs(connDB);

		result.setExtractStart(this.fileId, this.getJobRecord().getFullRunId(), null, "" + startSCN, "" + endSCN);

		long startMs = System.currentTimeMillis();

		// Format "schema:condition", split at the first colon. Example: "S:cond" filters with cond
		// into S."TAB_LOG_FILTER"; without a colon the quoted table is used unqualified.
		String logFilter = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, "log_filter", "");
		int colonPos = logFilter.indexOf(":");
		String filterSchema = null;
		if (colonPos != -1) {
			filterSchema = logFilter.substring(0, colonPos);
			logFilter = logFilter.substring(colonPos + 1);
		}
		final String filterTable = filterSchema == null
			? SqlIdentifiers.quote("TAB_LOG_FILTER", SqlIdentifiers.Dialect.ANSI_DOUBLE_QUOTE)
			: SqlIdentifiers.qualified(filterSchema, "TAB_LOG_FILTER", SqlIdentifiers.Dialect.ANSI_DOUBLE_QUOTE);

		// add a log file
		this.sql = "{CALL DBMS_LOGMNR.ADD_LOGFILE(LOGFILENAME => '" + logFile + "',OPTIONS => DBMS_LOGMNR.NEW)}";
		// DBMS_LOGMNR.NEW starts a fresh file list holding only this log file.
		CallableStatement cs = connLM.prepareCall(this.sql);
		cs.execute();
		cs.close();

		this.stage = "Add";
		// Fixed NLS formats make sql_redo render date and timestamp literals in one layout
		// whatever the session defaults; SYYYY keeps a sign for years BC.
		this.sql = "ALTER SESSION SET nls_date_format = 'DD/MON/SYYYY HH24:MI:SS'";
		try (PreparedStatement stmtAlt = connLM.prepareStatement(this.sql)) {
			stmtAlt.execute();
		}

		this.stage = "Alt1";
		this.sql = "ALTER SESSION SET nls_timestamp_format = 'DD/MON/SYYYY HH:MI:SSXFF AM'";
		try (PreparedStatement stmtAlt = connLM.prepareStatement(this.sql)) {
			stmtAlt.execute();
		}

		this.sql = "ALTER SESSION SET nls_timestamp_tz_format = 'DD/MON/SYYYY HH:MI:SSXFF AM TZH:TZM'";
		try (PreparedStatement stmtAlt = connLM.prepareStatement(this.sql)) {
			stmtAlt.execute();
		}

		// use UTC for timestamps
		this.sql = "ALTER SESSION SET TIME_ZONE = 'UTC'";
		try (PreparedStatement stmtAlt = connLM.prepareStatement(this.sql)) {
			stmtAlt.execute();
		}

		// start logminer
		this.stage = "Alt2";
		// DICT_FROM_ONLINE_CATALOG resolves names against the current dictionary, so rows mined
		// against an older structure are reported with info "Dictionary Mismatch".
		// NO_SQL_DELIMITER drops the trailing semicolon, and NO_ROWID_IN_STMT keeps ROWID out of
		// sql_redo, while row_id is still selected as a column.
		this.sql = "{CALL DBMS_LOGMNR.START_LOGMNR(\n"
			+ "   OPTIONS => DBMS_LOGMNR.DICT_FROM_ONLINE_CATALOG +\n"
			+ "   DBMS_LOGMNR.NO_SQL_DELIMITER +\n"
			+ "   DBMS_LOGMNR.NO_ROWID_IN_STMT\n"
			+ "   )}";
		cs = connLM.prepareCall(this.sql);
		cs.execute();
		cs.close();

		this.stage = "LMStart";
		timings.put("dictLoadMS", System.currentTimeMillis() - startMs);

		// setup fetch size
		int fetchSize = -1;
		// Default fetch size is 1000. An empty value leaves -1, so no fetch size is set; a
		// non-numeric value logs an error and also leaves -1.
		final String s2 = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_FETCH_SIZE, "1000");
		if (s2.length() > 0) {
			try {
				fetchSize = Integer.parseInt(s2);
			} catch (final Exception ex) {
				Central.log(LOG_TYPE.ERROR, ErrorCode.OCT204, "Parameter " + ConfigManager.CONFIG_SETTINGS_FETCH_SIZE
					+ " must be numeric but set to " + s2);
			}
		}

		// record the rows matched by the log filter so the query below excludes them
		final String tstamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		// Rows matching the filter are stored as (tag, ssn, rs_id) so the main query can exclude
		// exactly those rows by the same pair.
		if (logFilter.length() > 0) {
			this.sql = "INSERT INTO " + filterTable + "\n"
				+ "SELECT ?, ssn, rs_id\n"
				+ "FROM V$LOGMNR_CONTENTS\n"
				+ "WHERE " + logFilter;

			try (PreparedStatement psFilter = connLM.prepareStatement(this.sql)) {
				psFilter.setString(1, tstamp);
				psFilter.executeUpdate();
			}
		}

		// process query
		final RowProcessorIntf rowProc = this.openBatch(batch, this.getRowProcessor());
        this.flushHeadStructures(rowProc); // write pending head structure records

		// Columns by index: 1 is the xid as "usn.slt.sqn", 3 is sql_redo, 4 is the timestamp, 5 is
		// the operation, 6 is csf, 7 is info and 8 is scn. ROLLBACK = 0 leaves out rows that undo
		// earlier changes. The NVL keeps rows with no owner, such as commits. Placeholders appear
		// as the container name first, then the filter tag, which matches the bind order below.
		this.sql = "SELECT (XIDUSN || '.' || XIDSLT || '.' || XIDSQN),\n"
			+ "\tseg_owner||'.'||table_name, sql_redo,\tTO_CHAR(timestamp, 'YYYY-MM-DD HH24:MI:SS'), \n"
			+ "\toperation, csf, info, scn, seg_owner, table_name, row_id\n"
			+ "FROM V$LOGMNR_CONTENTS\n"
			+ "WHERE NVL(SEG_OWNER,'x') NOT IN (\n"
			+ "\t'DBSNMP','SYS','SYSTEM','SYSMAN','MDSYS')\n"
			+ "  AND OPERATION IN (\n"
			+ "\t'COMMIT','DELETE','INSERT','ROLLBACK','UPDATE','DDL',\t'LOB_WRITE','LOB_TRIM',\t'UNSUPPORTED','XML DOC BEGIN','XML DOC WRITE','XML DOC END')\n"
			+ "\tAND ROLLBACK = 0"
			+ (this.isPD() ? "\nAND src_con_name = ?" : "")
			+ (useTabs ? "\n\t" + tabClause : "")
			+ (logFilter.length() > 0 ? "\nAND (ssn, rs_id) NOT IN ("
			+ "\nSELECT col2, col3"
			+ "\nFROM " + filterTable
			+ "\nWHERE col1 = ?)" : "")
			+ (logFilter.length() > 0 ? "\nORDER BY scn, sequence#" : "");

		final PreparedStatement ps = connLM.prepareStatement(this.sql);
		int paramIdx = 1;
		// isPD is false in this class, so the container clause and its bind only apply where a
		// subclass overrides it.
		if (this.isPD()) {
			// bind the pluggable database name
			ps.setString(paramIdx++, "" + this.params.get("db"));
		}

		if (logFilter.length() > 0) {
			ps.setString(paramIdx++, tstamp);
		}

		if (fetchSize > 0) {
			ps.setFetchSize(fetchSize);
		}

		if (xlfDiag > 0) {
			Central.log(LOG_TYPE.INFO, "Info(OLE368): Fetch set to " + fetchSize);
		}

		// One row of lookahead: a row read past a LOB_WRITE chain or an XML document is parked in
		// the prev* fields and replayed on the next pass without advancing rs.
		boolean havePrev = false;

		String prevXid = null;
		String prevTab = null;
		String prevSqlRedo = null;
		String prevTs = null;
		String prevOp = null;
		int prevCsf = 0;
		long prevScn = 0;
		String prevInfo = null;
		String prevRowId = null;

		String tsLast = null;

		this.stage = "Prep";
		// index the CDC tables
		for (final MDTable tab : this.list) {
			this.indexCdcTable(tabIndex, tab);
		}

		// mismatch collects tables whose rows could not be re-read; reread counts the rows per
		// table that were re-read by ROWID.
		Set<MDTable> mismatch = new java.util.HashSet<>();
		Map<MDTable, Integer> reread = new LinkedHashMap<>();
		// tables whose structure was already refreshed in this batch
		Set<String> structureChecked = new java.util.HashSet<>();

		ResultSet rs = ps.executeQuery();

		long countCommit = 0;
		long countRback = 0;
		long countOp = 0;
		long countCont = 0;
		long diagStartMs = System.currentTimeMillis();
		// Example: xlfDiag 5 gives 300000 ms between progress lines.
		long diagMs = xlfDiag * 60000L;

		int rows = 0;

		this.stage = "Exec";

		String ts = null;

		// for each row
		while (havePrev || rs.next()) {
			this.stage = "Fetch " + rows;
			String xid, tab, sqlRedo, op, info, rowId;
			int csf;
			long scn;
			if (havePrev) {
				xid = prevXid;
				tab = prevTab;
				sqlRedo = prevSqlRedo;
				ts = prevTs;
				op = prevOp;
				csf = prevCsf;
				info = prevInfo;
				rowId = prevRowId;
				scn = prevScn;
				havePrev = false;
			} else {
				xid = rs.getString(1);
				tab = logMinerTableKey(rs);
				sqlRedo = rs.getString(3);
				ts = rs.getString(4);
				op = rs.getString(5);
				csf = rs.getInt(6);
				info = rs.getString(7);
				rowId = logMinerRowId(rs);
				scn = rs.getLong(8);
			}

			// skip rows outside the requested SCN range
			if ((scn < startSCN) || ((scn > endSCN) && (endSCN > 0))) {
				continue;
			}

			tsLast = ts;
			lastSCN = scn;

			XmlDocEntry xmlDoc = null;
			boolean skipOrphanXmlDoc = false;

			if (XmlDocEntry.isXmlDocBegin(op)) {
				// join the continuation rows of the XML DOC BEGIN row, then read the document payload
				while (csf != 0) {
					if (!rs.next()) {
						Central.log(LOG_TYPE.WARNING, ErrorCode.OCT468, "Incomplete " + scn + " - " + Tokenizer.dumpLine(sqlRedo));
						break;
					}
					csf = rs.getInt(6);
					ts = rs.getString(4);
					sqlRedo += rs.getString(3);
					++countCont;
				}

				final PeekLogMinerRow peek = new PeekLogMinerRow();
				// The payload reader may read one row beyond the document; peek returns it so that
				// row is replayed. If it has no SCN, prevScn keeps its earlier value.
				xmlDoc = this.readXmlDocPayload(rs, xid, sqlRedo, peek, true);
				countCont += peek.consumed;
				if (peek.filled) {
					havePrev = true;
					prevXid = peek.xid;
					prevTab = peek.tab;
					prevSqlRedo = peek.sqlRedo;
					prevTs = peek.ts;
					prevOp = peek.op;
					prevCsf = peek.csf;
					prevInfo = peek.info;
					prevRowId = peek.rowId;
					if (peek.hasScn) {
						prevScn = peek.scn;
					}
				}
			} else if (XmlDocEntry.isXmlDocOp(op)) {
				// XML DOC WRITE/END row without its BEGIN row: nothing to emit
				skipOrphanXmlDoc = true;
			} else {
				// join continuation rows (csf) and consecutive LOB_WRITE rows
				while (csf != 0 || op.equals("LOB_WRITE")) {
					// next physical row
					if (!rs.next()) {
						Central.log(LOG_TYPE.WARNING, ErrorCode.OCT468, "Incomplete " + scn + " - " + Tokenizer.dumpLine(sqlRedo));
						break;
					}

					prevOp = rs.getString(5);
					prevCsf = rs.getInt(6);

					// A complete row ends the chain only when it is not another LOB_WRITE; its op
					// and csf were already stored in prevOp and prevCsf above.
					if (prevCsf == 0 && op.equals("LOB_WRITE")
						&& !prevOp.equals("LOB_WRITE")) {
						// end of the LOB_WRITE chain: keep this row for the next iteration
						havePrev = true;
						prevXid = rs.getString(1);
						prevTab = logMinerTableKey(rs);
						prevSqlRedo = rs.getString(3);
						prevTs = rs.getString(4);
						prevInfo = rs.getString(7);
						prevRowId = logMinerRowId(rs);
						prevScn = rs.getLong(8);
						break;
					}

					op = prevOp;
					csf = prevCsf;

					final String s8 = rs.getString(3);

					sqlRedo += s8;
					++countCont;
				}
			}

			// A null mdt means the row's table is not captured; such rows are only inspected below
			// for COMMIT and ROLLBACK.
			MDTable mdt = tabIndex.get(tab);
			// convert the row timestamp to UTC
			this.srcDate = this.getUtcDateFromStrWithOffset(ts, offset);
			ts = getUtcDateStrFromDate(this.srcDate);

			if ((mdt != null) && !skipOrphanXmlDoc) {

				// The structure is refreshed and the DDL noted once per table per batch, and every
				// mismatched row is then re-read from the source. DELETE and UPDATE pass their
				// sqlRedo, INSERT sets the last flag, and a row that cannot be re-read puts its
				// table in mismatch.
				if (null != info && info.equals("Dictionary Mismatch")) {
                    // refresh the structure once per table in this batch, then re-read the row
                    if (structureChecked.add(tab)) {
                        mdt = this.adoptStructure(tabIndex, mdt, this.refreshStructureOnMismatch(rowProc, connDB, mdt, ts));
						this.noteDdlMined(rowProc, mdt.getFullTable(), ts, scn, null);
					}
					if (this.rereadMismatchedRow(rowProc, xid, mdt, ts, rowId, ("DELETE".equals(op) || "UPDATE".equals(op)) ? sqlRedo : null, "INSERT".equals(op))) {
						reread.merge(mdt, 1, Integer::sum);
					} else {
						mismatch.add(mdt);
					}
				} else if ("DDL".equals(op) && this.isAlterTable(sqlRedo)) {
					// record the ALTER and place it in the redo stream
					this.noteAlter(mdt.getFullTable(), ts);
					if (rowProc instanceof RowLmProcessor) {
						rowProc.writeRecord(mdt.getFullTable(), "-1.-1.-1", ts, "A", "");
					}
					structureChecked.add(tab);
					mdt = this.adoptStructure(tabIndex, mdt, this.refreshStructureOnAlter(rowProc, connDB, mdt, ts));
					this.noteDdlMined(rowProc, mdt.getFullTable(), ts, scn, sqlRedo);
				} else if ("UNSUPPORTED".equals(op)) {
					// sql_redo can't be parsed; read the row from the source
					this.processUnsupportedRow(rowProc, xid, mdt, ts, rowId);
				} else {
					this.applyRedoChange(rowProc, xid, mdt, ts, sqlRedo, xmlDoc);
				}
			} else if (op.equals("COMMIT")) {
                this.onLogMinerCommit(rowProc, xid, ts);
				++countCommit;
			} else if (op.equals("ROLLBACK")) {
                this.onLogMinerRollback(rowProc, xid, ts);
				++countRback;
			}

			// Every in-range row counts, commits and rollbacks included, and the total becomes
			// recCount.
			++rows;

			this.stage = "Fetch2 " + rows;

			// periodic diagnostics
			if (xlfDiag > 0 && System.currentTimeMillis() > diagStartMs + diagMs) {
				diagStartMs = System.currentTimeMillis();
				Central.log(LOG_TYPE.INFO, "Info(OLE368): Stage 2c C=" + countCommit + ",R=" + countRback
					+ ",O=" + countOp + ",L=" + countCont);
			}
		}
		rs.close();
		ps.close();

		Central.log(LOG_TYPE.INFO, "Info(OLE368): Stage 3 C=" + countCommit + ",R=" + countRback
			+ ",O=" + countOp + ",L=" + countCont);
		result.recCount = rows;
		// report any tables that had structural tab mismatches
		for (final MDTable mdt : mismatch) {
			rowProc.writeRecord(mdt.getFullTable(), "0.1", tsLast, "N", "E|Dictionary mismatch");
		}

		this.getTSForSCN(connLM, "" + lastSCN);

		this.setSeq("" + startSCN);

		// The batch is published before LogMiner is ended and filter rows are removed, so failures
		// in those later steps cannot hold back published data.
		batch.publish();

		// row keys are saved here unless the row processor handles them
		if (!(rowProc instanceof RowLmProcessor)) {
			this.saveRowKeys();
		}

		this.stage = "Close";

		this.endLogMiner(connLM, "" + startSCN);

		// remove this batch's log filter rows
		if (logFilter.length() > 0) {
			this.sql = " DELETE FROM " + filterTable + "\n"
				+ "WHERE col1 = ?";

			// not fatal: the batch is already published
			try (PreparedStatement psDel = connLM.prepareStatement(this.sql)) {
				psDel.setString(1, tstamp);
				psDel.executeUpdate();
			} catch (final SQLException ex) {
				Central.log(LOG_TYPE.WARNING, ErrorCode.O1R836.format(ex + " clearing log filter rows for " + tstamp
					+ "; the batch is already published"));
			}
		}

		this.setSeq("" + startSCN);

		// The end date is the timestamp of the last processed row, or the database date if no row
		// was processed.
		result.setExtractEnd(this.srcDate);

		this.stage = "End";
		// Includes dictionary load time, since startMs was taken before ADD_LOGFILE.
		timings.put("parseMS", System.currentTimeMillis() - startMs);

	    if (rowProc instanceof RowLmProcessor) {
            this.reportUnappliedRowReads(); // ROWID re-reads that were not applied
        }

		for (final Map.Entry<MDTable, Integer> e : reread.entrySet()) {
			final MDTable mdt = e.getKey();
			try (CustomerLog.Scope ignored = CustomerLogContext.table(mdt)) {
				Central.log(LOG_TYPE.WARNING, "Warning(OLE784): Changes to " + mdt.getFullTable()
					+ " were mined against a newer structure; re-reading " + e.getValue() + " row(s) from the source by ROWID");
			}
		}
		// Each unresolved table is logged as an error and also recorded as an extract error for
		// the run.
		for (final MDTable mdt : mismatch) {
			try (CustomerLog.Scope ignored = CustomerLogContext.table(mdt)) {
				Central.log(LOG_TYPE.ERROR, ErrorCode.OLR443, "Dictionary mismatch for " + mdt.getFullTable());
			}
			Central.addExtractError("Table " + mdt.getFullTable()
				+ ": Change in table structure. Update data dictionary");

			final LinkedHashMap<String, Object> msgMap = new LinkedHashMap<>();
			msgMap.put("tabName", mdt.getFullTable());
		}
		return lastSCN;
	}

	/**
	 * Catchup from archive logs: applies the txn file of each queued archive from the shared pool
	 * in order. Stops after an archive that changed a table structure; the rest is mined again in
	 * the next batch. Archives that were not applied are discarded from the pool.
	 */
	long applyCatchupFiles(final List<String> seqList, final BatchStatistics result, final long startSCN, long lastSCN) {
		// seqList is in archive sequence order, so the files are applied in the order they were
		// written.
		OracleFastMinerPool pool = OracleFastMinerPool.getPool();
		int applied = 0;
		boolean structureChanged = false;
		try {
			for (final String key : seqList) {
				// the archives after a structure change are mined again in the next batch
				if (structureChanged) {
					Central.log(LOG_TYPE.INFO, "Info(OLE788): Structure change applied before archive " + key
						+ "; the archives after it are mined again in the next batch from SCN " + result.newToKey);
					break;
				}
				final String txnFile;
				try {
					// Example: with three queued archives where the second has no txn file, the
					// first stays applied, newToKey is its last SCN, and the loop breaks. If the
					// first archive fails, the exception is rethrown.
					txnFile = pool.getTxnFileForSeq(key);
				} catch (final IngestException ex) {
					// fail only if nothing of this batch was applied yet
					if (result.fileCount == 0) {
						throw ex;
					}
					Central.log(LOG_TYPE.WARNING, ErrorCode.O1R335.format(
						"Stopping catchup before " + key + " after " + result.fileCount + " files: " + ex.getMessage()));
					break;
				}
                final BatchStatistics txnStats;
                try {
                    txnStats = this.processTxnFile(txnFile);
                } catch (final Exception ex) {
                    // Wrapped so that a failure while applying is reported as a publish failure;
                    // the finally block then discards this archive along with the rest.
                    throw new SpoolPublishException(ex);
                }
                structureChanged = this.lastTxnFileChangedStructure;
                lastSCN = pool.getLastSCNInFileForSeq(key);
				// When the file's last SCN equals startSCN, the archive's own end SCN is used, so
				// an archive with nothing after startSCN still advances the key.
				if (lastSCN == startSCN) {
					lastSCN = pool.getLastSCNForSeq(key); // no changes in the file: use the archive's end SCN
				}
				// applied counts only released keys, so the finally block discards exactly the
				// unreleased tail of seqList.
				pool.release(key);
				++applied;
				result.newToKey = "" + lastSCN;
				result.recCount += txnStats.recCount;
				result.fileCount++;
			}
			return lastSCN;
		} finally {
			// discard the archives that were not applied
			for (final String key : seqList.subList(applied, seqList.size())) {
				pool.discard(key);
			}
		}
	}

	public boolean inCatchupMode() {
		return this.catchupMode;
	}

	String lastSeq = null;

    // set by processTxnFile when the txn file carried a structure record
    boolean lastTxnFileChangedStructure;
	/**
	 * Written by parseLogFile for a mined ALTER; processTxnLine applies it with noteAlter, and
	 * isStructureLine counts it as a structure change.
	 */
	static final char REC_TYPE_ALTER_MINED = 'A';

	// Spool record of a mined DDL; its body is "<scn> <ddl>" with \, CR and LF escaped.
	static final char REC_TYPE_DDL_MINED = 'G';

	// Records a mined DDL for drift reporting and, with a RowLmProcessor, writes it to the spool.
	private void noteDdlMined(final RowProcessorIntf rowProc, final String table, final String ts,
	                          final long scn, final String ddl) {
		// Drift always hears of the DDL. The spool record is written only for a RowLmProcessor,
		// and processTxnLine turns it back into the same drift call.
		this.drift.ddlMined(table, scn, ddl);
		if (rowProc instanceof RowLmProcessor) {
			rowProc.writeRecord(table, "-1.-1.-1", ts, "" + REC_TYPE_DDL_MINED, ddlMinedRecord(scn, ddl));
		}
	}

	/** Body of a {@link #REC_TYPE_DDL_MINED} spool record. */
	static String ddlMinedRecord(final long scn, final String ddl) {
		// Example: scn 42 with the DDL "ALTER T" followed by a newline and "ADD C" gives "42 ALTER
		// T\nADD C", with a literal backslash and n. Backslashes are doubled first so the later
		// escapes stay unambiguous. A null DDL gives just "42", which applyDdlMined reads back as
		// null.
		return scn + (ddl == null ? "" : " " + ddl.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n"));
	}

	/** Applies a 'G' record body to {@link #drift}. */
	void applyDdlMined(final String table, final String data) {
		// A missing space means the body is the SCN alone and the DDL is null.
		final int cut = data.indexOf(' ');
		try {
			final long scn = Long.parseLong(cut < 0 ? data : data.substring(0, cut));
			// undo the escaping of ddlMinedRecord
			String ddl = null;
			if (cut >= 0) {
				final StringBuilder sb = new StringBuilder();
				for (int i = cut + 1; i < data.length(); i++) {
					char c = data.charAt(i);
					// An escape other than n or r yields the character itself, so a doubled
					// backslash becomes one; a trailing lone backslash is kept.
					if (c == '\\' && i + 1 < data.length()) {
						final char n = data.charAt(++i);
						c = n == 'n' ? '\n' : n == 'r' ? '\r' : n;
					}
					sb.append(c);
				}
				ddl = sb.toString();
			}
			this.drift.ddlMined(table, scn, ddl);
		} catch (final NumberFormatException ex) {
			// A body with a bad SCN only warns, and drift is left unchanged.
			Central.log(LOG_TYPE.WARNING, ErrorCode.OMR363, "Bad DDL record <" + data + ">");
		}
	}

	/** {@code <table>|<xid>|<date>|<op>|...} - op is field 3, past 3 '|'s. */
	static boolean isStructureLine(final String line) {
		// Example: "T|1.2.3|ts|c|..." has its third pipe just before 'c', so it returns true.
		// Fewer than three pipes, an empty op field or a line ending at the third pipe all return
		// false. The op letters checked match processTxnLine's structure cases.
		int i = -1;
		for (int k = 0; k < 3; k++) {
			if ((i = line.indexOf('|', i + 1)) < 0) return false;
		}
		final char op = i + 1 < line.length() ? line.charAt(i + 1) : ' ';
		return op == 'c' || op == 't' || op == REC_TYPE_ALTER_MINED;
	}

	/**
	 * Applies one mined txn file: the remain file, the head structure lines and the file's own
	 * lines are written to the out txn file, which is then processed with the transaction states.
	 */
	protected BatchStatistics processTxnFile(final String txnFile) throws IOException {
		final BatchStatistics result = new BatchStatistics();

		// Transaction states start empty for each file; processDatFile later reads the states
		// built from this file's lines.
		this.xidStatus = new HashMap<>();

		// The row-key snapshot is paired with finishRowKeys in finally, which is told whether the
		// file was fully applied.
		final Map<String, String> rowKeys = this.snapshotRowKeys();
		boolean applied = false;
        this.lastTxnFileChangedStructure = false;
		try {
			// The out txn file is rewritten on every call and fed to processDatFile once the
			// writer is closed.
			try (PrintWriter out1 = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(RowProcessor.SPOOL_DIR + RowProcessor.OUT_TXN_FILE), "UTF-8"))) {
				// A missing or unreadable remain file only logs a warning.
				try (BufferedReader inp = new BufferedReader(new InputStreamReader(
					new FileInputStream(RowProcessor.SPOOL_DIR + RowProcessor.REMAIN_FILE), "utf-8"))) {
					String line;
					while ((line = inp.readLine()) != null) {
                        this.processTxnLine(out1, line);
					}
				} catch (final IOException ex) {
					Central.log(LOG_TYPE.WARNING, "Warning: No remain file");
				}

				// head structure records first...
				for (final String head : this.takeHeadStructureLines()) {
                    this.processTxnLine(out1, head);
				}
				// ...then the file's own lines
				try (BufferedReader inp = new BufferedReader(new InputStreamReader(
					new FileInputStream(txnFile), "utf-8"))) {
					String line;
					while ((line = inp.readLine()) != null) {
						try {
							// Only this file's own lines set the flag; remain and head lines do
							// not count as changes made by this file.
							if (isStructureLine(line)) this.lastTxnFileChangedStructure = true;
                            this.processTxnLine(out1, line);
							++result.recCount;
						} catch (final Exception ex) {
							ex.printStackTrace();
							throw ex;
						}
					}
				}
				if (out1.checkError()) {
					throw new IOException("Error writing " + RowProcessor.SPOOL_DIR + RowProcessor.OUT_TXN_FILE);
				}
			}

			final List<String> statRecs = new ArrayList<>();
			RowProcessor.processDatFile(RowProcessor.SPOOL_DIR + RowProcessor.OUT_TXN_FILE, this.xidStatus,
				this.writer, true, statRecs);
			applied = true;

			// The txn file is deleted only after processDatFile returns, so a failed apply leaves
			// it on disk.
			new File(txnFile).delete();
			return result;
		} finally {
			this.finishRowKeys(applied, rowKeys);
		}
	}

	/** Handles one txn file line: copies row and structure records and tracks transaction states. */
	private void processTxnLine(final PrintWriter out1, final String line) {
		// The limit of 5 keeps pipes inside the data field. Example: "T|x|d|I|a|b" gives data
		// "a|b".
		final String[] vals = line.split("\\|", 5);
		if (vals.length < 5) {
			Central.log(LOG_TYPE.WARNING, ErrorCode.OMR363, "Bad line <" + line + ">");
			return;
		}

		final String tab = vals[0];
		final String xid = vals[1];
		final String date = vals[2];
		final String op = vals[3];
		final String data = vals[4];
		// Row ops (D, I, d, i, u, and y, a split LOB part) are copied and mark their xid "O" on
		// first sight. E and e set the state only for xids already seen. N is copied and marks "N"
		// only if the xid is unseen. c and t are copied and set "E", and t also records the worker
		// structure. A and G only update structure and drift, K goes to applyRememberedKey, and any
		// other op is dropped.
		switch (op.charAt(0)) {
			case REC_TYPE_ALTER_MINED:
				this.noteAlter(tab, date);
				break;
			case 'D':
			case 'I':
			case 'd':
			case 'i':
			case 'u':
			case 'y':
				out1.println(tab + "|" + xid + "|" + date + "|" + op + "|" + data);
				if (this.xidStatus.get(xid) == null) {
					this.xidStatus.put(xid, "O");
				}
				break;
			case 'E':
			case 'e':
				if (this.xidStatus.get(xid) != null) {
					this.xidStatus.put(xid, op);
				}
				break;
			case REC_TYPE_DDL_MINED:
				this.applyDdlMined(tab, data);
				break;
			case 'K':
				this.applyRememberedKey(out1, this.xidStatus, tab, xid, date, data);
				break;
			case 'N':
				out1.println(tab + "|" + xid + "|" + date + "|" + op + "|" + data);
				if (this.xidStatus.get(xid) == null) {
					this.xidStatus.put(xid, "N");
				}
				break;
			case 'c':
			case 't':
				out1.println(tab + "|" + xid + "|" + date + "|" + op + "|" + data);
				this.xidStatus.put(xid, "E");
				if (op.charAt(0) == 't') {
					recordWorkerStructure(tab, data);
				}
				break;
			default:
				break;
		}
	}

	// Replaces mdt by its refreshed structure in the table index and the table list.
	private MDTable adoptStructure(final HashMap<String, MDTable> tabIndex, final MDTable mdt, final MDTable fresh) {
		// Identity check: when the refresh returned the same object, there is nothing to replace.
		if (fresh == mdt) return mdt;
		this.indexCdcTable(tabIndex, fresh); // supersedes the old one in the index
		// indexOf uses equals, so an entry equal to mdt is the one replaced.
		final int at = this.list == null ? -1 : this.list.indexOf(mdt);
		if (at >= 0) this.list.set(at, fresh); // supersedes the old entry in the list
		return fresh;
	}

	/**
	 * Both arguments are ignored; clearing list makes the next batch reload the configured tables.
	 */
	public void setTableList(final java.util.List<String> tables, final String fromKey) {
		// force the table list to be read again
		this.list = null;
	}

	@Override
	protected List<MDTable> capturedTables() {
		return this.list;
	}

    /**
     * @return [0] = timestamp of the SCN, [1] = current database time; null on error
     */
    public static String[] getTSForSCN(Connection conn, String scn) {
        // Any SQLException is logged and null returned; callers here ignore the result.
        String sql = null;
        String ts[] = new String[2];
        try {
			sql = "SELECT TO_CHAR(scn_to_timestamp(?), 'YYYY-MM-DD HH24:MI:SS'),\n"
				+ "\tTO_CHAR(SYSDATE, 'YYYY-MM-DD HH24:MI:SS')\n"
				+ "FROM dual";

			try (PreparedStatement stmt = conn.prepareStatement(sql)) {
				stmt.setString(1, scn);

				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
                        ts[0] = rs.getString(1);
                        ts[1] = rs.getString(2);
                    } else {
						Central.log(LOG_TYPE.INFO, "Info(OLE15): Latest archive log file not ready");
					}
				}
			}
            return ts;
        } catch (SQLException ex) {
            Central.log(LOG_TYPE.ERROR, ErrorCode.OLE264, ex);
            return null;
        }
    }

	public String getStage() {
		return this.stage;
	}

	/*
		* Get the end element out of the range token
		*/
	protected String getToken(String seq) {
		// Example: "a>b" gives "b"; a token without '>' throws ArrayIndexOutOfBoundsException.
		String[] range = seq.split(">");
		return range[1];
	}

	/*
		* Start logminer with a time based range
		*/
	protected long[] setupLogMiner(Connection connLM, String seq)
		throws SQLException {
		// Range format "from>to", parsed with DATE_FMT_INP and written with DATE_FMT_ORA. A bad
		// date throws IngestException, and the method always returns null.
		String[] range = seq.split(">");
		String dateRange[] = new String[2];
		SimpleDateFormat inp = new SimpleDateFormat(Oraclelmredo19Extractor.DATE_FMT_INP);
		SimpleDateFormat out = new SimpleDateFormat(Oraclelmredo19Extractor.DATE_FMT_ORA);
		try {
			dateRange[0] = out.format(inp.parse(range[0]));
			dateRange[1] = out.format(inp.parse(range[1]));
		} catch (ParseException ex) {
			throw new IngestException(ErrorCode.ORE429.format(), ex);
		}
		Central.log(LOG_TYPE.INFO, "Extracting to " + range[1]);
		Central.setSOStatus("R", "Extracting to " + range[1]);

		// CONTINUOUS_MINE lets LogMiner locate the needed log files by time rather than by an
		// explicit file list.
		this.sql = "{CALL DBMS_LOGMNR.START_LOGMNR(STARTTIME => '" + dateRange[0] + "',ENDTIME => '" + dateRange[1] + "',OPTIONS => DBMS_LOGMNR.DICT_FROM_ONLINE_CATALOG + DBMS_LOGMNR.CONTINUOUS_MINE + DBMS_LOGMNR.NO_SQL_DELIMITER + DBMS_LOGMNR.NO_ROWID_IN_STMT)}";
		CallableStatement cs = connLM.prepareCall(this.sql);
		cs.execute();
		cs.close();

		return null;
	}

	/*
		* Get the start time from the token to record in batch file
		*/
	protected String[] getTS(Connection conn, String seq) {
		// Only times[0] is filled, with the whole token; times[1] stays null.
		String[] times = new String[2];
		times[0] = seq;
		SimpleDateFormat inp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return times;
	}

	protected boolean showMessage() {
		return true;
	}

	protected boolean isRAC() {
		return false;
	}

	protected boolean isArchLog() {
		return false;
	}

	/**
	 * Returning false keeps the src_con_name filter and its bind out of parseLogFile's query.
	 */
	protected boolean isPD() {
		return false;
	}

	protected boolean worksOnOra19() {
		return true;
	}
}
