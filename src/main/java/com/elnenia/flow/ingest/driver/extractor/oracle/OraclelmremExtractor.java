/*
 * Reads changes for one archived redo log at a time by running Oracle LogMiner in a separate
 * LogMiner database rather than the source database. getNextKey moves to the next log sequence
 * once its archive file shows up in the source archive directory. processKeyOnce then mines that
 * sequence: it registers the matching file from the LogMiner directory, starts LogMiner, and
 * streams V$LOGMNR_CONTENTS rows into a spooled batch through a row processor. Redo split over
 * continuation rows and XML documents are joined first, then each row is routed as a change, a
 * commit, a rollback or an unsupported row. The shared fields list and xmlFetchConn hold state
 * across and within calls.
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage.LOG_TYPE;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.driver.BatchStatistics;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.extractor.RowProcessor;
import com.elnenia.flow.ingest.driver.extractor.RowProcessorIntf;
import com.elnenia.flow.ingest.driver.extractor.SpoolBatch;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.JdbcDriverLoader;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * An extractor that gets parameters from user for oracle logminer.
 * Loads the archive log for a sequence into a separate LogMiner database,
 * then ends the LogMiner session and parses the redo entries to a record output file.
 */
public class OraclelmremExtractor extends OraclelmExtractor {
	/**
	 * Parameter keys for the second connection, the LogMiner database, looked up in params by
	 * createLMDbConn and getLMDbUrl.
	 */
	public static final String CONFIG_LMDB_HOST = "rhost";
	public static final String CONFIG_LMDB_PORT = "rport";
	public static final String CONFIG_LMDB_DB = "rdb";
	public static final String CONFIG_LMDB_UID = "ruid";
	public static final String CONFIG_LMDB_PWD = "rpwd";
	/**
	 * Keys for the source archive directory, the file name template passed to
	 * OracleHelper.getFileForSeq, the directory where the LogMiner database sees the same logs,
	 * and an optional dictionary file; when that file is set, START_LOGMNR reads it instead of the
	 * online catalog.
	 */
	public static final String CONFIG_DB_ARCH_DIR = "arch-dir";
	public static final String CONFIG_DB_ARCH_TEMPLATE = "wcard";
	public static final String CONFIG_LM_ARCH_DIR = "lmdir";
	public static final String CONFIG_DADIC_FILE = "dadic";
	public static final long LOG_ERROR_RETRY_MS = 300000L; // 5 min
	/**
	 * Form definition rows of key, widget type and size, label and a Y/N flag. Source database
	 * keys come first, then LogMiner database keys, then file locations.
	 */
	String fields[][] = { { "host", "text40", "Host name", "N" }, { "port", "text5", "Port", "N" },
			{ "db", "text10", "Database Name", "Y" }, { "uid", "text20", "User Id", "Y" },
			{ "pwd", "pass20", "Password", "Y" },
			{ "pwd2", "pass20", "Confirm Password", "Y" },
			{ CONFIG_LMDB_HOST, "text40", "Host name", "N" }, { CONFIG_LMDB_PORT, "text5", "Port", "N" },
			{ CONFIG_LMDB_DB, "text10", "Database Name", "Y" }, { CONFIG_LMDB_UID, "text20", "User Id", "Y" },
			{ CONFIG_LMDB_PWD, "pass20", "Password", "Y" },
			{ "rpwd2", "pass20", "Confirm Password", "Y" },
			{ CONFIG_DB_ARCH_DIR, "text50", "Archive log directory", "Y" },
			{ CONFIG_DB_ARCH_TEMPLATE, "text5", "Archive file template", "Y" },
			{ CONFIG_LM_ARCH_DIR, "text50", "LogMiner log directory", "Y" },
			{ CONFIG_DADIC_FILE, "text50", "Data dictionary file", "Y" },
			{ "options*", "text50", "JDBC Options(optional)", "Y" }

	};

	@Override
	public String[][] getFields() {
		return fields;
	}

	@Override
	public String testConn() {

		try {
			Connection c = createConn();
			c.close();
		} catch (Exception ex) {
			return "Main DB: " + ex.getMessage();
		}

		try {
			Connection c = createLMDbConn();
			c.close();
		} catch (Exception ex) {
			return "Logmnr DB: " + ex.getMessage();
		}

		File f = new File(params.get(CONFIG_DB_ARCH_DIR));
		if (!f.exists())
			return "Logfile dir " + params.get(CONFIG_DB_ARCH_DIR) + " not found";
		return null;
	}

	/**
	 * Creates a LogMiner DB connection, retrying until it succeeds.
	 * 
	 * @return the connection, or null if the JDBC driver is not found or the thread is interrupted
	 */
	public Object createLMConnRetry() {
		int i = 1;
		while (true) {
			try {
				Object conn = createLMDbConn();
				return conn;
			} catch (Exception ex) {
				// createLMDbConn throws this prefix when the JDBC driver class is missing;
				// retrying cannot help then, so null is returned at once.
				if (ex.getMessage() != null && ex.getMessage().startsWith("Driver not found for "))
					return null;
				Central.log(LOG_TYPE.ERROR, ErrorCode.ORE078, "Connection error " + ex);
				Central.log(LOG_TYPE.INFO, "Retry connection attempt " + i + " in 30 seconds...");
				if (i > CONN_RETRY_COUNT) {
					Central.sendTopicMessage("ORE500", "Flow: Error - keep retrying",
							"Exception: " + ex.getCause()
									+ "\nStage(ORE500): None\nError connecting to LogMiner Database");

				}
				try {
					Thread.sleep(CONN_RETRY_MS);
				} catch (InterruptedException ex1) {
					Thread.currentThread().interrupt();
					return null;
				}
				;
				i++;
			}
		}
	}

	public Connection createLMDbConn() throws Exception {

		try {
			JdbcDriverLoader.load(getDriver());
		} catch (ClassNotFoundException ex) {
			throw new Exception("Driver not found for " + ex.getMessage());
		}

		// Credentials are passed both here and inside the URL built by getLMDbUrl.
		Connection c = DriverManager.getConnection(getLMDbUrl(), params.get(CONFIG_LMDB_UID), params.get(CONFIG_LMDB_PWD));
		return c;
	}

	/**
	 * 
	 * @return LOG MINER URL
	 */
	public String getLMDbUrl() {
		// Builds the thin URL for the LogMiner database. Port defaults to 1521 when empty. A
		// database name starting with ':' is appended as is, so ":ORCL" gives "host:1521:ORCL",
		// while "ORCL" gives "host:1521/ORCL". A null name leaves a trailing '/'.
		String port = params.get(CONFIG_LMDB_PORT);
		if (port == null || port.length() == 0)
			port = "1521"; // default
		String dbName = params.get(CONFIG_LMDB_DB);
		if (dbName == null) {
			dbName = "";
		} else if (dbName.startsWith(":")) {
			return "jdbc:oracle:thin:" + params.get(CONFIG_LMDB_UID) + "/" + params.get(CONFIG_LMDB_PWD) + "@"
					+ params.get(CONFIG_LMDB_HOST) + ":" + port + dbName;
		}

		// Does this work for cluster?
		return "jdbc:oracle:thin:" + params.get(CONFIG_LMDB_UID) + "/" + params.get(CONFIG_LMDB_PWD) + "@"
				+ params.get(CONFIG_LMDB_HOST) + ":" + port + "/" + dbName;

	}

	/**
	 * Returns the sequence following prevKey, or null if the archive file for
	 * it is not available yet.
	 */
	@Override
	public String getNextKey(String prevKey) {
		// For prevKey "41" the candidate is 42. When the ahead option is on, the file for 43 must
		// also exist, because processKeyOnce will add that next file too. Returns "42" if the file
		// is found, otherwise null so the caller waits.
		int seq = 0;
		try {
			seq = Integer.parseInt(prevKey) + 1; // increment by one
		} catch (Exception ex) {
			// A non-numeric previous key cannot be advanced and is reported as OE65 instead of
			// being skipped.
			throw new IngestException(ErrorCode.OE65.format(ex.toString() + " on parsing archive file sequence in "+prevKey), ex);
		}

		try {
			boolean lmAhead = ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_SRC_ORALM_AHEAD, false);
			Central.log(LOG_TYPE.INFO, "Info(OLR219): Get file for " + (seq + (lmAhead ?1 : 0)));
			String file = OracleHelper.getFileForSeq(params.get(CONFIG_DB_ARCH_DIR), params.get(CONFIG_DB_ARCH_TEMPLATE),
					(seq + (lmAhead ?1 : 0)));
			Central.log(LOG_TYPE.INFO, "Info(OLR220): File for " + (seq + (lmAhead ?1 : 0)) + " is " + file);

			if (file == null)
				return null; // done
			if (getLMLogFile("" + seq) == null || (lmAhead && getLMLogFile("" + (seq + 1)) == null))
				return null; // not yet in the LogMiner directory

		} catch (Exception ex) {
			throw new IngestException(ErrorCode.OE73.format(ex.toString()), ex);
		}

		return "" + seq;
	}

	/**
	 * Gates all the diagnostic INFO logs and the found-table tracking in processKeyOnce.
	 */
	static boolean isInfo = true;

	@Override
	protected RowProcessorIntf getRowProcessor() throws Exception {
		return new RowProcessor(getWriter());
	}

	/**
	 * Gets the LogMiner log file for the given sequence
	 * 
	 * @return the file, or null if none is found
	 */
	protected String getLMLogFile(String seq) {
		// Looks up the sequence's file in the LogMiner-side directory, not the source archive
		// directory, using the same template.
		Central.log(LOG_TYPE.INFO, "Info(OLR258): Get file for " + seq);
		String s = OracleHelper.getFileForSeq(params.get(CONFIG_LM_ARCH_DIR), params.get(CONFIG_DB_ARCH_TEMPLATE),
				Integer.parseInt(seq));
		Central.log(LOG_TYPE.INFO, "Info(OLR258): File for " + seq + " is " + s);
		return s;
	}

	/**
	 * Keeps only the base name, drops its last extension and prefixes the LogMiner directory, so
	 * "/arch/1_42_x.arc" becomes lmdir + "/1_42_x". Expects a '.' in the base name.
	 */
	private String getLMFileForFile(String file) {
		int inx = file.lastIndexOf("/");
		String s = file.substring(inx + 1);
		inx = s.lastIndexOf(".");
		return params.get(CONFIG_LM_ARCH_DIR) + "/" + s.substring(0, inx);
	}	
	@Override
	public BatchStatistics processKeyOnce(String seq) throws Exception {
		return processKeyOnce(seq, 0);
	}

	@Override
    protected boolean isRetryable(Exception ex) {
    	// Retries only when the superclass allows it and RedoParseException.isCauseOf accepts the
    	// exception, so other failures are not retried here.
    	return super.isRetryable(ex) && RedoParseException.isCauseOf(ex);
    }

	BatchStatistics processKeyOnce(String seq, int retry) throws Exception {
		BatchStatistics result = new BatchStatistics();
		Set<MDTable> mismatch = new HashSet<MDTable>();

		RowProcessorIntf rp;

		Connection connLM = null;
		Connection connDB = null;
		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
		// Table filtering in SQL is on only when the main use-tabs setting is "y" in any case; the
		// default is "N".
		boolean useTabs = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
				ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_USE_TABS, "N").toLowerCase().equals("y");
		boolean lmAhead = ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_SRC_ORALM_AHEAD, false);

		int iSeq = 0;
		try {
			iSeq = Integer.parseInt(seq);
		} catch (Exception ex) {
			Central.log(LOG_TYPE.ERROR, ErrorCode.OLR267, ex);

		}
		
		// Resolved twice: found in the LogMiner directory by sequence, then rebuilt as lmdir plus
		// base name without extension. This is the name handed to ADD_LOGFILE.
		String file = getLMFileForFile(getLMLogFile(seq));

		String nextFile = null;
		if (lmAhead)
			nextFile = getLMFileForFile(OracleHelper.getFileForSeq(params.get(CONFIG_LM_ARCH_DIR), params.get(CONFIG_DB_ARCH_TEMPLATE),	iSeq+1));
		map.put("fileSeq", seq);
		map.put("file", file);
		String dadic = params.get(CONFIG_DADIC_FILE);
		Central.log(LOG_TYPE.INFO, "Extracting " + file + (lmAhead ? ("+" + nextFile) : ""));

		Central.setSOStatus("R", "Extracting " + seq);

		String sql = null;
		int rows = 0;
		String stage = "Start";
		ConfigTabList ct = new ConfigTabList(Central.getConfigManager());

		// The table list is loaded once and kept in the inherited field for later sequences.
		if (list == null) {
			list = ct.getTableList();
		}
		// Starts with 'x' so the IN list is never empty. Because NVL maps a null table name to
		// 'x', rows with no table such as COMMIT and ROLLBACK still pass the filter. Single quotes
		// in table names are doubled.
		String tabClause = "AND NVL(table_name, 'x') IN ('x'";
		HashMap<String, MDTable> tabIndex = new HashMap<String, MDTable>();
		for (MDTable tab : list) {
			indexCdcTable(tabIndex, tab);
			tabClause += ",'" + tab.table.replace("'", "''") + "'";
		}
		tabClause += ")";
		PreparedStatement ps;

		String ts = null;
		rp = null;

		try (SpoolBatch batch = new SpoolBatch()) {
			connLM = withRedoTimeout((Connection) createLMConnRetry());
			connDB = withRedoTimeout((Connection) createConnRetry());
			// Exposes the source DB connection to the XML payload reading for the duration of this
			// parse; the finally block clears it.
			xmlFetchConn = connDB;

			long now1 = System.currentTimeMillis();
			if (isInfo)
				Central.log(LOG_TYPE.INFO, "Info: Start");
			// NEW starts a fresh log file list for the session; the optional next file is then
			// appended with ADDFILE.
			sql = "{CALL DBMS_LOGMNR.ADD_LOGFILE(LOGFILENAME => ?," + "OPTIONS => DBMS_LOGMNR.NEW)}";
			CallableStatement cs = connLM.prepareCall(sql);
			cs.setString(1, file);
			cs.execute();
			cs.close();
			if (lmAhead) {
				Central.log(LOG_TYPE.INFO, "Appending " + nextFile);
				sql = "{CALL DBMS_LOGMNR.ADD_LOGFILE(LOGFILENAME => ?,"
						+ "OPTIONS => DBMS_LOGMNR.ADDFILE)}";
				cs = connLM.prepareCall(sql);
				cs.setString(1, nextFile);
				cs.execute();
				cs.close();
			}				
			stage = "Add";
			// The dictionary file, when configured, is bound as parameter 1; otherwise the online
			// catalog option is added instead.
			sql = "{CALL DBMS_LOGMNR.START_LOGMNR(\n"
					+ (dadic == null ? "" : "   DICTFILENAME => ?,\n")
					+ "   OPTIONS => DBMS_LOGMNR.NO_SQL_DELIMITER +\n"
					+ (dadic == null ? "\tDBMS_LOGMNR.DICT_FROM_ONLINE_CATALOG +\n" : "")
					+ "   DBMS_LOGMNR.NO_ROWID_IN_STMT\n   )}";

			cs = connLM.prepareCall(sql);
			if (dadic != null)
				cs.setString(1, dadic);
			cs.execute();
			cs.close();
			stage = "LMStart";

			if (isInfo)
				Central.log(LOG_TYPE.INFO, "Info: " + seq + " Dict loaded - " + getTime(now1));
			map.put("dictLoadMS", System.currentTimeMillis() - now1);

			// Fixed date, timestamp and time zone settings make the text LogMiner builds for
			// SQL_REDO and the selected columns independent of the database's defaults.
			sql = "ALTER SESSION SET nls_date_format = 'DD/MON/SYYYY HH24:MI:SS'";
			try (PreparedStatement stmt = connLM.prepareStatement(sql)) {

				stmt.execute();

			}
			stage = "Alt1";
			sql = "ALTER SESSION SET nls_timestamp_format = 'DD/MON/SYYYY HH:MI:SSXFF AM'";
			try (PreparedStatement stmt = connLM.prepareStatement(sql)) {

				stmt.execute();

			}

			sql = "ALTER SESSION SET nls_timestamp_tz_format = 'DD/MON/SYYYY HH:MI:SSXFF AM TZH:TZM'";
			try (PreparedStatement stmt = connLM.prepareStatement(sql)) {

				stmt.execute();

			}

			sql = "ALTER SESSION SET TIME_ZONE = 'UTC'";
			try (PreparedStatement stmt = connLM.prepareStatement(sql)) {

				stmt.execute();

			}

			stage = "Alt2";
			rp = openBatch(batch, getRowProcessor());
			// Skips system schemas and rows marked as rolled back, and keeps only data,
			// transaction, DDL, LOB, unsupported and XML DOC operations. The table filter is
			// appended only when useTabs is on.
			sql = "SELECT (XIDUSN || '.' || XIDSLT || '.' || XIDSQN),\n\tseg_owner||'.'||table_name, sql_redo,"
					+ "\tTO_CHAR(timestamp, 'YYYY-MM-DD HH24:MI:SS'), \n" + "\toperation, csf, info, rbasqn, row_id\n"
					+ "FROM V$LOGMNR_CONTENTS\n" + "WHERE NVL(SEG_OWNER,'x') NOT IN (\n" + "\t'DBSNMP',"
					+ "'SYS','SYSTEM','SYSMAN','MDSYS')\n" + "  AND OPERATION IN (\n"
					+ "\t'COMMIT','DELETE','INSERT','ROLLBACK','UPDATE','DDL',"
					+ "\t'LOB_WRITE','LOB_TRIM',"
					+ "\t'UNSUPPORTED','XML DOC BEGIN','XML DOC WRITE','XML DOC END')\n" 
					+ "\tAND ROLLBACK = 0" 
					+ (useTabs ? "\n\t" + tabClause : "");
			ps = connLM.prepareStatement(sql);

			// Counts rows whose RBA sequence belongs to the appended next file.
			int nextFileRecCount = 0;
			stage = "Prep";
			ResultSet rs = ps.executeQuery();
			stage = "Exec";
			long procCount = 0, procTime = 0, commCount = 0, commTime = 0, rollCount = 0, rollTime = 0, idleCount = 0,
					idleTime = 0;
			long now = System.currentTimeMillis();
			HashMap<String, String> found = new HashMap<String, String>();

			// The parse loop buffers one read-ahead row when reading an
			// XML DOC record group
			boolean havePrev = false;
			String prevXid = null;
			String prevTab = null;
			String prevSqlRedo = null;
			String prevTs = null;
			String prevOp = null;
			int prevCsf = 0;
			String prevInfo = null;
			int prevRbasqn = 0;
			String prevRowId = null;

			while (havePrev || rs.next()) {
				stage = "Fetch " + rows;
				String xid, tab, sqlRedo, op, info, rowId;
				int csf, rbasqn;
				if (havePrev) {
					xid = prevXid;
					tab = prevTab;
					sqlRedo = prevSqlRedo;
					ts = prevTs;
					op = prevOp;
					csf = prevCsf;
					info = prevInfo;
					rbasqn = prevRbasqn;
					rowId = prevRowId;
					havePrev = false;
				} else {
					xid = rs.getString(1);
					tab = rs.getString(2);
					sqlRedo = rs.getString(3);
					ts = rs.getString(4);
					op = rs.getString(5);
					csf = rs.getInt(6);
					info = rs.getString(7);
					rbasqn = rs.getInt(8);
					rowId = logMinerRowId(rs);
				}
				XmlDocEntry xmlDoc = null;
				boolean skipOrphanXmlDoc = false;
				// XML DOC is split over several continuation records, ie the
				// value cannot be assembled without all of them.

				if (XmlDocEntry.isXmlDocBegin(op)) {
					// A nonzero CSF means the statement continues on the next row. Only SQL_REDO
					// and CSF are read from continuation rows; the other columns come from the
					// first row.
					while (csf != 0 && rs.next()) {
						sqlRedo += rs.getString(3);
						csf = rs.getInt(6);
					}
					OraclelmExtractor.PeekLogMinerRow peek = new OraclelmExtractor.PeekLogMinerRow();
					xmlDoc = readXmlDocPayload(rs, xid, sqlRedo, peek);
					if (peek.filled) { // buffer was filled by XML DOC Read
						havePrev = true;
						prevXid = peek.xid;
						prevTab = peek.tab;
						prevSqlRedo = peek.sqlRedo;
						prevTs = peek.ts;
						prevOp = peek.op;
						prevCsf = peek.csf;
						prevInfo = peek.info;
						prevRbasqn = rs.getInt(8);
						prevRowId = peek.rowId;
					}
				} else {
					if (XmlDocEntry.isXmlDocOp(op)) {
						// XML DOC write or end rows that arrive without their begin row cannot be
						// assembled, so they are routed like rows with no table.
						skipOrphanXmlDoc = true;
					} else {
						// Redo split over several continuation rows
						while (csf != 0 && rs.next()) {
						
							sqlRedo += rs.getString(3);
							csf = rs.getInt(6);
						}
					}
				}


				// Rows from the appended next log are not processed and not counted in rows. After
				// 1000 such rows the fetch stops early, since the rest of the result belongs to
				// the next sequence.
				if (rbasqn > iSeq) { // new file?
					if (++nextFileRecCount == 1000) {
						break; // premature
					}
					// Ignore further records
					continue;
				}
				// Logged when a row of this sequence turns up after rows of the next file had
				// already been seen.
				if (nextFileRecCount > 0 && isInfo) {
					Central.log(LOG_TYPE.INFO,
							"Info: " + seq + " Crossfile record found at " + nextFileRecCount);
				}

				if (isInfo)
					if (!found.containsKey(tab))
						found.put(tab, "");
				MDTable mdt = tabIndex.get(tab);
				// Untracked tables, orphan XML DOC rows and rows with no payload only matter as
				// transaction control: COMMIT and ROLLBACK go to the row processor, anything else
				// is counted as idle. Each counter adds the time since the previous row was
				// handled.
				if (mdt == null || skipOrphanXmlDoc || (xmlDoc == null && sqlRedo == null)){
					if (op.equals("COMMIT")) {
						onLogMinerCommit(rp, xid, ts);
						commCount++;
						commTime += System.currentTimeMillis() - now;
						now = System.currentTimeMillis();

					} else if (op.equals("ROLLBACK")) {
						onLogMinerRollback(rp, xid, ts);
						rollCount++;
						rollTime += System.currentTimeMillis() - now;
						now = System.currentTimeMillis();
					} else {
						idleCount++;
						idleTime += System.currentTimeMillis() - now;
						now = System.currentTimeMillis();
					}
				} else {
					// A dictionary mismatch is not applied as a change; the table is only
					// remembered once in the set.
					if (info != null && info.equals("Dictionary Mismatch")) {
						mismatch.add(mdt);
					} else if ("UNSUPPORTED".equals(op)) {
						processUnsupportedRow(rp, xid, mdt, ts, rowId);
						procCount++;
						procTime += System.currentTimeMillis() - now;
						now = System.currentTimeMillis();
					} else {
						applyRedoChange(rp, xid, mdt, ts, sqlRedo, xmlDoc);
						procCount++;
						procTime += System.currentTimeMillis() - now;
						now = System.currentTimeMillis();

					}
				}
		
				rows++;
				stage = "Fetch " + rows;
			}
			// Marks this sequence as processed before the batch is published.
			setSeq("" + iSeq);
			result.recCount = rows;
			rs.close();

			// Writes one error record per mismatched table, stamped with the timestamp of the last
			// fetched row, which is null when no rows were read.
			Iterator<MDTable> it = mismatch.iterator();
			while (it.hasNext()) {
				MDTable mdt = it.next();
				rp.writeRecord(mdt.getFullTable(), "0", ts, "N", "E|Dictionary mismatch");
				
			}
			// The processor is cleared after publish so nothing writes to the published batch
			// afterwards.
			batch.publish();
			rp = null;

			stage = "Close";

			// Ends the LogMiner session only after a full parse; on an SQLException the stage
			// string tells handleLogParseError how far the steps got.
			endLogMiner(connLM, seq);
			stage = "End";
			if (isInfo)
				Central.log(LOG_TYPE.INFO, "Info: " + seq + " Parsed - " + getTime(now1));
			map.put("parseMS", System.currentTimeMillis() - now1);
			if (isInfo) {
				Central.log(LOG_TYPE.INFO, "Info: " + seq + " Diag P=" + procCount + "/" + procTime + ",C=" + commCount
						+ "/" + commTime + ",R=" + rollCount + "/" + rollTime + ",I=" + idleCount + "/" + idleTime);

			}

		} // batch write

		catch (SQLException ex) {
			// The error is rethrown from handleLogParseError's result, with the sequence and the
			// stage reached.
			throw handleLogParseError(this, seq, stage, ex);
		} finally { // close connections safely
			// Runs on success and on failure. Close errors are ignored so that both connections
			// are always attempted.
			xmlFetchConn = null;

			try {
				if (connDB != null)
					connDB.close();
			} catch (SQLException ex) {
			}
			try {
				if (connLM != null)
					connLM.close();
			} catch (SQLException ex) {
			}
		}

		// Log any dictionary mismatch errors
		Iterator<MDTable> it = mismatch.iterator();
		while (it.hasNext()) {
			MDTable mdt = it.next();
			Central.log(LOG_TYPE.ERROR, ErrorCode.OLR443, "Dictionary mismatch for " + mdt.getFullTable());
			LinkedHashMap<String, Object> msgMap = new LinkedHashMap<String, Object>();
			msgMap.put("tabName", mdt.getFullTable());

		}
		Central.log(LOG_TYPE.INFO, "Extracted " + file + "(" + ts + "/" + getLongTime(ts) + ")");
		Central.setSOStatus("I", "Extracted " + seq);
		return result;

	}

	private String getTime(long time) {
		long diff = System.currentTimeMillis() - time;
		diff = diff / 1000; // secs
		long sec = diff % 60;
		long min = diff / 60;
		// Minutes and zero-padded seconds since time. For 125 seconds, sec is 5 and min is 2, so
		// the result is "2m05s"; 72 seconds gives "1m12s".
		return min + "m" + (sec >= 10 ? ("" + (sec / 10)) : "0") + sec % 10 + "s";

	}

}
